/*
 * Holds one reading of OBU signals with a timestamp, plus the phone's own GPS position and fix
 * time, a data-failure flag, an update interval, logging info and an access descriptor. init
 * clears the signal list and the GPS data and sets dataFailure to true. getSignal finds a signal
 * by name, getCopy makes a snapshot, and toString writes the signals as a fragment that starts
 * with a comma.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.model.gwproconfig.ObuAccess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class GWProSignals implements Serializable {

    private ArrayList<OBUSignal> mSignals;
    private ObuAccess mObuAccess = null;
    private Date timestamp = null;
    private Float droidLat = null;
    private Float droidLon = null;
    /**
     * 0 means no GPS fix time has been stored; init sets it back to 0.
     */
    private long droidGpsTime = 0;
    private Boolean dataFailure;
    private Integer updateInterval;
    private boolean m_bLoggingIsEnabled;
    private String nameLogfile;

    public GWProSignals() {init();}

    /**
     * timestamp, updateInterval, the logging info and the access descriptor are not reset here.
     */
    public void init() {
        mSignals = null;
        dataFailure = true;
        droidLat = null;
        droidLon = null;
        droidGpsTime = 0;
    }

    public ObuAccess getObuAccess() {
        return mObuAccess;
    }

    public void syncObuAccess (ObuAccess obuAccess) {
        mObuAccess = obuAccess;
    }

    public Date getTimestamp() { return  timestamp; }
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public ArrayList<OBUSignal> getSignals() {
        return mSignals;
    }

    public void setSignals(ArrayList<OBUSignal> signals) {
        mSignals = signals;
    }

    /**
     * Matches on name only and returns the first match; it returns null for a null or empty list,
     * a null or empty id, or no match.
     */
    public OBUSignal getSignal(String id, String topic) {
        if (mSignals!= null && mSignals.size() > 0 && id != null && id.length() > 0) {
            Iterator<OBUSignal> iter = mSignals.iterator();
            while(iter.hasNext()) {
                OBUSignal param = iter.next();
                if (id.equals(param.getName())) return param;
            }
            return null;
        } else
            return null;
    }


    public Float getDroidLat() {
        return droidLat;
    }

    public Float getDroidLon() {
        return droidLon;
    }

    public long getDroidGpsTime() { return droidGpsTime; }


    /**
     * The three values are set together, so latitude, longitude and fix time always come from the
     * same call.
     */
    public void setDroidGpsData(Float droidLat, Float droidLon, long locationTime) {

        this.droidLat = droidLat;
        this.droidLon = droidLon;
        this.droidGpsTime = locationTime;

    }


    // copy of the structure showing the last read state
    public GWProSignals getCopy() {
        // The timestamp Date reference is shared with the copy, and the logging info is not
        // copied.
        GWProSignals pCopy = new GWProSignals();
        pCopy.mObuAccess = (mObuAccess != null) ? mObuAccess.getCopy() : null;
        // The clone is a new list holding the same OBUSignal objects; a null list stays null.
        pCopy.setSignals((mSignals != null) ? (ArrayList<OBUSignal>) mSignals.clone() : null);
        pCopy.setTimestamp(timestamp);
           pCopy.setDataFailure(dataFailure);
        pCopy.setUpdateInterval(updateInterval);
        pCopy.setDroidGpsData(droidLat,droidLon,droidGpsTime);
        return pCopy;
    }

    public Boolean getDataFailure() {
        return dataFailure;
    }

    public void setDataFailure(Boolean dataFailure) {
        this.dataFailure = dataFailure;
    }

    public Integer getUpdateInterval() {return updateInterval; }
    public void setUpdateInterval(Integer interval) {updateInterval = interval; }

    public void setLoggingInfo(boolean loggingIsEnabled, String logfileName ) {
        m_bLoggingIsEnabled = loggingIsEnabled;
        nameLogfile = logfileName;
    }

    public boolean getLoggingEnabled() {
        return m_bLoggingIsEnabled;
    }

    public String getLogfileName() {
        return nameLogfile;
    }

    public String toString() { // serialization
        StringBuilder tableTop = new StringBuilder();
        boolean bFirst = true;

        // Members go comma-separated between ",{" and "}"; a null or empty list gives ",{}".
        tableTop.append(",{");
        if (mSignals != null) {
            Iterator<OBUSignal> iter = mSignals.iterator();
            while(iter.hasNext()) {
                OBUSignal param = iter.next();
                if(bFirst) bFirst = false;
                else tableTop.append(",");
                tableTop.append(param.toString());
            }
        }
        tableTop.append("}");

        return tableTop.toString();
    }
}
