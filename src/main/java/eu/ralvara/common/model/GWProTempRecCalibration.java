/*
 * Tracks calibration of an OBU's temperature recorder: a calibration-data object, a pair of host
 * names for noticing an OBU change, its own state, the state mirrored from GWProConfig, and the
 * host for which a calibration can be resumed. A calibration starts only when the config state is
 * CONFIG_READ or CONFIG_CHANGED_RESET and its own state is CONFIG_READ, and it then moves to
 * CALIB_STARTED. UI changes are applied only in that state, and abort clears the data and goes
 * back to CONFIG_READ. init has to run first, since it creates the data object that most calls
 * dereference.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.model.gwproconfig.GWProConfigCategories;
import eu.ralvara.common.model.gwproconfig.ObuAccess;
import eu.ralvara.common.model.gwprotrc.TempRecCalibrationData;

import java.io.Serializable;

public class GWProTempRecCalibration implements Serializable {

    private OBU mObu;
    private ObuAccess mObuAccess = null;
    private String hostName;
    private String lastHostName;        // last known HostName or used as a flag for determining an OBU change

    /**
     * Public static and not final, so every instance shares one value that can be reassigned.
     */
    public static String FRAGMENT_NAME = "temp_rec_calib";

    public enum State {
        UNKNOWN, NOT_CONNECTED, CONFIG_READ, CALIB_STARTED,SAVE_DATA, WAIT_REBOOT
    }
    public enum Cmd {
        START_NEW_CALIBRATION, ABORT_NEW_CALIBRATION, CHANGE_TRC_VALUE, SAVE_CALIBRATION, RESUME_CALIBRATION
    }

    private State state;
    private TempRecCalibrationData mTempRecCalibrationData;
    private GWProConfig.State configState;		// status of GWProConfig

    private String mResumableHostName;

    public OBU getObu() {return mObu; }



    /**
     * Does nothing for a null config or before init has created the data object; otherwise it
     * forwards the recorder part of the config along with the separate parameter object.
     */
    public void setConfigFromObuConfig(GWProConfigCategories config, GWProParams config6011) {
        if (null != config) {
            if (null != mTempRecCalibrationData)
                mTempRecCalibrationData.setConfigFromObuConfig(config.tempRecorderConfig,config6011);
        }
    }

    /**
     * Dereferences the data object directly, so init must have run.
     */
    public void updateSignalsFromObu(GWProSignals signals) {
        mTempRecCalibrationData.updateSignalsFromObu(signals);

    }


    /**
     * hostName is cleared before it is handed on, so the data object also gets a null host. An
     * existing data object is re-initialised and not replaced.
     */
    public void init(OBU obu) {
        hostName = null;
        mObu = obu;
        if (null == mTempRecCalibrationData) {
            (mTempRecCalibrationData = new TempRecCalibrationData()).init(null,mObu);
        } else {
            mTempRecCalibrationData.init(null,mObu);
        }
        mTempRecCalibrationData.setHostName(hostName);

    }


    public ObuAccess getObuAccess() {
        return mObuAccess;
    }
    public void syncObuAccess(ObuAccess obuAccess) { mObuAccess = obuAccess; }



    /*
     *      OBU change interface
     ****************************************/
    public void setHostName(String hostName, boolean bInitialize, boolean bOverwriteLast) {
        // Chooses lastHostName by the same rule as in GWProDiagnostics: the new name, "", or the
        // previous name. It then resets the state to UNKNOWN and passes the new name on to the
        // data object when there is one.
        lastHostName = bOverwriteLast ? hostName : bInitialize ? "" : this.hostName;
        state = State.UNKNOWN;
        this.hostName = hostName;

        if (null != mTempRecCalibrationData)
            mTempRecCalibrationData.setHostName(hostName);
    }

    public boolean isObuChangeDetected() {
        return  ((null != hostName && hostName.length()>0) && null!=lastHostName && !hostName.equals(lastHostName));
    }

    /**
     * Both checks must pass. Example: config state CONFIG_READ with calibration state CONFIG_READ
     * gives false, and only CALIB_STARTED with that config state gives true.
     */
    public boolean canAcceptCalibChange() {
        if (  (configState == GWProConfig.State.CONFIG_READ || configState== GWProConfig.State.CONFIG_CHANGED_RESET )
                && state == State.CALIB_STARTED)

        {
            return true;
        }
        return false;
    }

    // takes over the checked host name as the last known one
    public void confirmHostName(String checkHostName) {
        if (null != hostName && hostName.length()>0 && hostName.equals(checkHostName))
            lastHostName = checkHostName;
    }

    public String getHostName() {
        return hostName;
    }
    public String getLastHostName() {
        return lastHostName;
    }

    public void setState (State state) { this.state = state; }
    public State getState() { return state; }
    /**
     * The same guard as in GWProDiagnostics: CONFIG_READ is accepted only from null, UNKNOWN,
     * NOT_CONNECTED or WAIT_REBOOT, while CALIB_STARTED and SAVE_DATA are always set.
     */
    public void updateState(State state) {
        if (state == State.CONFIG_READ) {
            if (this.state == null || this.state == State.UNKNOWN || this.state == State.NOT_CONNECTED || this.state == State.WAIT_REBOOT)
                this.state = state;
        } else
            this.state = state;
    }

    public void clearValues()
    {
        mTempRecCalibrationData.clearValues(null);
    }

    public void updateConfigFromObu(GWProParams config6011)
    {
        mTempRecCalibrationData.setConfigFromOBU(config6011,null, false, false);

    }

    public TempRecCalibrationData getTempRecCalibrationData()
    {
        return mTempRecCalibrationData;
    }


    // copy of the structure showing the current or latest state
    public GWProTempRecCalibration getCopy() {
        // The calibration data is copied only when access exists and needs no PIN; a null OBU
        // stays null, and the config state and resumable host are carried over.
        GWProTempRecCalibration pCopy = new GWProTempRecCalibration();

        pCopy.mObu = (mObu != null) ? new OBU(mObu.getType()) : null;
        if ( null == mObuAccess )
        {
            pCopy.mObuAccess = null;
            pCopy.mTempRecCalibrationData = null;
        }
        else {
            pCopy.mObuAccess = mObuAccess.getCopy();
            if (mObuAccess.isObuPinRequired()) {
                pCopy.mTempRecCalibrationData = null;
            } else {
                pCopy.mTempRecCalibrationData = getTempRecCalibrationData().getCopy();
            }
        }
        pCopy.hostName = getHostName();
        pCopy.lastHostName = getLastHostName();
        pCopy.state = getState();
        pCopy.configState = getConfigState();
        pCopy.mResumableHostName = getResumeCalibrationHostName();
        return pCopy;
    }


    private void resetCalibrationData()
    {

        mTempRecCalibrationData.clearValues(null);

    }



    /**
     * If the guard fails nothing changes and a snapshot of the old state is still returned, so
     * callers have to read the state of the returned copy to know whether a calibration started.
     */
    public GWProTempRecCalibration startNewTRCalibration(TempRecCalibrationData oldCalibrationData)
    {
        if ( (configState == GWProConfig.State.CONFIG_READ || configState == GWProConfig.State.CONFIG_CHANGED_RESET)
                && state == State.CONFIG_READ)
        {
            mTempRecCalibrationData.startNewCalibration(oldCalibrationData);
            setState(State.CALIB_STARTED);
        }
        return getCopy();
    }

    public GWProTempRecCalibration abortNewTRCalibration()
    {
        // Has effect only during a started calibration; from any other state it returns an
        // unchanged snapshot.
        if (state == State.CALIB_STARTED)
        {
            resetCalibrationData();
            setState(State.CONFIG_READ);
        }
        return getCopy();
    }

    public GWProConfig.State getConfigState() {
        return configState;
    }

    public void setConfigState(GWProConfig.State state) { this.configState = state; }

    public boolean isDataReady4Obu() {
        return mTempRecCalibrationData.isCalibrationComplete();
    }

    /**
     * Returns false outside the calibration-accepting state or when there is no data object;
     * otherwise it returns what the data object reports.
     */
    public boolean applyUiChange(String category, String text_object_name, String text_object_param) {
        if (canAcceptCalibChange())
            if (null!=mTempRecCalibrationData) {
                return mTempRecCalibrationData.applyUiChange(category, text_object_name, text_object_param);
            }
        return false;
    }

    public void setResumeCalibrationHostName(String resumeCalibrationHostName) {
        mResumableHostName = resumeCalibrationHostName;
    }

    public String getResumeCalibrationHostName() {
        return mResumableHostName;
    }

    /**
     * True only when a resumable host was stored and it equals the current host name; a null
     * hostName gives false.
     */
    public boolean isResumable() {
        return null != mResumableHostName && mResumableHostName.equals(hostName);
    }

    public boolean isListening4Signals() {
        // returns true, if listen for dynamic info at the start of fragment
        return true;
    }
}
