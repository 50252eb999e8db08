/*
 * Tracks a stationary installation position as a state plus two candidate coordinate pairs, the
 * obu pair and the droid pair, each with a time. New data is taken only after requestRefresh:
 * updateNewPosData then stores both pairs and picks the obu pair if it is recent and filled, else
 * the droid pair, else keeps REFRESH_REQUESTED. The two sub-item checks compare states with a
 * second instance.
 */
package eu.ralvara.common.model.gwproconfig;

import java.util.Date;

public class stationaryInstallPos {
    /**
     * 900 seconds; it is compared with now in epoch seconds minus a stored position time, so the
     * stored times have to be epoch seconds as well.
     */
    public static final long STATIONARY_LIMIT_OBU_POS_SECONDS = 60*15;   // if the update time of obu pos is older take it as non valid


    public enum stationary_state {
        NONE,
        DISABLED,
        SET,
        OBU_POS,
        DROID_POS,
        REFRESH_REQUESTED,
        MISSING_POS
    }

    private String obuLat = null;
    private String obuLon = null;
    private long obuPosTime = 0;
    private String droidLat = null;
    private String droidLon = null;
    private long droidPosTime = 0;
    private stationary_state curState;

    stationaryInstallPos( stationary_state _state ) {
        // A null state becomes NONE, so curState is never null after construction.
        curState = _state != null ? _state : stationary_state.NONE;
    }

    stationaryInstallPos( stationary_state _state, String _obuLat , String _obuLon ) {
        curState = _state != null ? _state : stationary_state.NONE;
        obuLat = _obuLat;
        obuLon = _obuLon;
    }

    public stationaryInstallPos getCopy() {
        // Passing null only sets NONE; init then overwrites every field from this object.
        stationaryInstallPos copy = new stationaryInstallPos(null);
        copy.init( this );
        return copy;
    }

    private void init( stationaryInstallPos _other ) {
        // A null source resets the object to its empty state instead of failing.
        if( _other != null ) {
            curState = _other.getCurState();
            obuLat = _other.getObuLat();
            obuLon = _other.getObuLon();
            obuPosTime = _other.getObuPosTime();
            droidLat = _other.getDroidLat();
            droidLon = _other.getDroidLon();
            droidPosTime = _other.getDroidPosTime();
        } else {
            curState = stationary_state.NONE;
            obuLat = null;
            obuLon = null;
            obuPosTime = 0;
            droidLat = null;
            droidLon = null;
            droidPosTime = 0;
        }
    }

    /**
     * Arms the next updateNewPosData call; without it, new position data is ignored.
     */
    public void requestRefresh() {
        curState = stationary_state.REFRESH_REQUESTED;
    }

    /**
     * Stores both pairs as given and leaves the state unchanged, unlike updateNewPosData.
     */
    public void initNewPosData(String _obuLat, String _obuLon, long _obuPosTime, String _droidLat, String _droidLon, long _droidPosTime) {
        obuLat = _obuLat;
        obuLon = _obuLon;
        obuPosTime = _obuPosTime;
        droidLat = _droidLat;
        droidLon = _droidLon;
        droidPosTime = _droidPosTime;
    }

    public void updateNewPosData(String _obuLat, String _obuLon, long _obuPosTime, String _droidLat, String _droidLon, long _droidPosTime) {
        // Outside REFRESH_REQUESTED the call does nothing, so positions are not replaced once a
        // state has been chosen.
        if(curState == stationary_state.REFRESH_REQUESTED) {
            initNewPosData(_obuLat,_obuLon,_obuPosTime, _droidLat, _droidLon, _droidPosTime);
            updateState();
        }
    }

    private void updateState() {
        // Example: now 10000 and obuPosTime 9500 give 500, under 900, so with both obu strings
        // non-empty the state becomes OBU_POS; obuPosTime 0 is far too old, so the droid pair is
        // tried. If neither pair qualifies, the state stays REFRESH_REQUESTED.
        long iTimeNow = new Date().getTime() / 1000;
        if( ((iTimeNow - obuPosTime) < STATIONARY_LIMIT_OBU_POS_SECONDS) && (obuLat != null) && (obuLon != null) && (obuLat.length() > 0) && (obuLon.length() > 0) ) {
            curState = stationary_state.OBU_POS;
        } else {
            if(((iTimeNow - droidPosTime) < STATIONARY_LIMIT_OBU_POS_SECONDS) && (droidLat != null) && (droidLon != null) && (droidLat.length() > 0) && (droidLon.length() > 0)) {
                curState = stationary_state.DROID_POS;
            }
        }
    }


    public String getObuLat() { return obuLat; }
    public String getObuLon() { return obuLon; }
    public long getObuPosTime() { return obuPosTime; }
    public String getDroidLat() { return droidLat; }
    public String getDroidLon() { return droidLon; }
    public long getDroidPosTime() { return droidPosTime; }
    public stationary_state getCurState() { return curState; }

    public boolean isChangeDetectedSubItems( stationaryInstallPos _otherSubItem ) {
        // A null other never counts as a change.
        return _otherSubItem != null && _otherSubItem.getCurState() != curState;
    }

    public boolean isConfigCompleteSubItmes( stationaryInstallPos _otherSubItem ) {
        // SET is complete on its own, and DISABLED only when no other is given; otherwise the
        // other instance must hold OBU_POS or DROID_POS, whatever this one's state is.
        if( curState == stationary_state.SET || (curState == stationary_state.DISABLED && _otherSubItem == null) ) return true;
        return  _otherSubItem != null &&(_otherSubItem.getCurState() == stationary_state.OBU_POS || _otherSubItem.getCurState() == stationary_state.DROID_POS);
    }
}
