/*
 * Tracks one configuration session with a connected unit. It keeps the current and previous host
 * names to spot a unit swap, a State that moves only through the guards in updateState, an
 * ObuAccess that handles PINs, and two GWProConfigCategories: values read from the unit and
 * user-input values checked against them. init must run first, because setHostName uses the access
 * object without a null check. updateConfig then restores the PIN, refreshes both value sets and
 * moves the state to CONFIG_READ, or on to CONFIG_CHANGED when the sets differ.
 * requiresSignalUpdates and updateConfigSignals refresh signals on a timer, and the timer interval
 * is static, so every instance shares it.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.model.gwproconfig.GWProConfigCategories;
import eu.ralvara.common.model.gwproconfig.ObuAccess;

import java.io.Serializable;
import java.util.Date;

public class GWProConfig implements Serializable {
    public enum State {
        // current host is:
        UNKNOWN,                // init state
        NOT_CONNECTED,          // ...unknown
        CONFIG_READ,            // ...OBU was connected, config read and not changed
        CONFIG_CHANGED,         // ...OBU was connected, config read and changed
        CONFIG_CHANGED_RESET,   // OBU config changed and resumed, no more changes detected (internal temp state, not used outside GWProConfig)
        PIN_REQUIRED,           // ...OBU was connected, config read but could not read params cause PIN is required
        SAVE_DATA,              // config changed, and user started to store data
        WAIT_REBOOT,            // config changed, data stored and user started reboot
        DATA_SAVED              // ...config changed, data stored and reboot waited for
    }

    public enum Cmd {
        REFRESH_DATA,
        LOGGING_START,
        LOGGING_END,
        SAVE_TEMPLATE,
        LOAD_TEMPLATE,
        CHANGE_PARAM,
        CHANGE_PARAM_EXT,
        DISCONNECT_OBU,
        ENTER_PIN,
        SET_PIN,
        RESET_CONFIG,
        SAVE_CONFIG_AND_REBOOT,
        REBOOT_OBU,
        REBOOT_GPS,
        SET_REFRESH_MODE,
        SYNC_MILEAGE,
        RESET_EBPMS_LIGHT
    };

    public enum RefreshMode {
        SLOW,
        MEDIUM,
        FAST,
        FAST_FORCED,
        CLEAR_FORCED
    }

    public enum DataReqType {
        UNDEFINED,
        GWPRO_SIGNALS,
        GWPRO_PARAMS,
        GWPRO_CONFIG,
        GWPRO_DIAGNOSTICS,
        GWPRO_TRCALIBRATION,
        GWPRO_TRCALIBRATION_CHECKRESUME,
        GWPRO_BTDEVCONNDIAG
    };

    private OBU mObu;

    private String hostName;
    private String lastHostName;  // empty if last host name was empty, same as hostName if known, null if unknown
    private State state;

    private ObuAccess mObuAccess = null;
    private GWProConfigCategories mObuConfigValues;           // config values read from OBU
    private GWProConfigCategories mUserInputConfigValues;     // current values provided for "changed" entries

    /**
     * setHostName resets this to UNKNOWN whenever the host changes.
     */
    private GWProTempRecCalibration.State mCalibrationState;

    /**
     * Stays 0 until the first updateConfig or updateConfigSignals call, so the first time check in
     * requiresSignalUpdates always passes.
     */
    private long mLastConfigSignalsUpdate = 0l;
    private static final long CONFIG_SIGNALS_UPDATE_INTERVAL_MS = 10000l;
    /**
     * Static: setConfigSignalsUpdateIntervalMs changes the interval for every GWProConfig, until
     * resetConfigSignalsUpdateIntervalMs restores 10000 ms.
     */
    private static long configSignalsUpdateIntervalMs = CONFIG_SIGNALS_UPDATE_INTERVAL_MS;


    public OBU getObu() {
        return mObu;
    }

    /**
     * Existing value sets are kept, even when a different OBU is passed. The ObuAccess is always
     * replaced, which drops any PIN state. hostName is cleared, but lastHostName and state are
     * left as they were.
     */
    public void init(OBU obu) {
        mObu = obu;
        hostName = null;
        if (mObuConfigValues == null)
            mObuConfigValues = new GWProConfigCategories(obu);
        if (mUserInputConfigValues == null)
            mUserInputConfigValues = new GWProConfigCategories(obu);

        mObuAccess = new ObuAccess();
        mObuAccess.init(null, mObu);
    }

    public void setObuConfigValues(GWProConfigCategories values) {
        mObuConfigValues = values;
    }

    public void setUserInputConfigValues(GWProConfigCategories values) {
        mUserInputConfigValues = values;
    }


    public GWProConfigCategories getObuConfigValues() {
        return mObuConfigValues;
    }

    public GWProConfigCategories getUserInputConfigValues() {
        return mUserInputConfigValues;
    }

    public ObuAccess getObuAccess() {
        return mObuAccess == null ? null : mObuAccess;
    }

    public void setHostName(String hostName, boolean hostNameEmpty, boolean firstUpdate) {
        // reset/clear everything as host name changed
        lastHostName = firstUpdate ? hostName : (hostNameEmpty ? "" : this.hostName);
        state = State.UNKNOWN;
        // Throws if init has not run, because mObuAccess is used here without a null check.
        mObuAccess.updateHostInfo(hostName, lastHostName, null, null, null);
        mCalibrationState = GWProTempRecCalibration.State.UNKNOWN;
        this.hostName = hostName;
    }

    public boolean isObuChangeDetected() {
        // do not check pin (should have been 'resumed')
        if (hostName != null && hostName.length() > 0 && lastHostName != null && !hostName.equals((lastHostName)))
            return true;
        else
            return false;
    }

    public String getPin2Write() {
        return mObuAccess != null ? mObuAccess.getPin2Write() : null;
    }

    public boolean isPinCorrect(String pin) {
        return mObuAccess != null ? mObuAccess.isPinCorrect(pin) : false;
    }

    public boolean isObuPinSet() {
        return mObuAccess != null ? mObuAccess.isObuPinSet() : false;
    }

    public boolean isObuPinRequired() {
        return mObuAccess != null ? mObuAccess.isObuPinRequired() : false;
    }

    public void setPinFromConfig(GWProParams gwProParams) {
        if (mObuAccess != null) {
            // try to restore pin from config
            mObuAccess.setPinFromConfig(gwProParams.getObuPin());
            // and if valid, "confirm" it
            if (mObuAccess.isObuPinRequired() && mObuAccess.getPin2Write() != null && mObuAccess.isPinCorrect(mObuAccess.getPin2Write()))
                mObuAccess.confirmObuPin(mObuAccess.getHostName(), mObuAccess.getPin2Write());
        }
    }

    /**
     * A successful PIN change marks the config as changed, but updateState only accepts that from
     * CONFIG_READ, CONFIG_CHANGED or CONFIG_CHANGED_RESET.
     */
    public boolean setObuPin(String oldPin, String newPin) {
        boolean set = mObuAccess != null && mObuAccess.setObuPin(oldPin, newPin);

        if (set) {
            updateState(State.CONFIG_CHANGED);
        }

        return set;
    }

    public boolean resetPin2Write(String oldPin) {
        return mObuAccess != null ? mObuAccess.resetPin2Write(oldPin) : false;
    }

    public boolean confirmObuPin(String hostName, String pin) {
        // On success the state asks for CONFIG_READ. Coming from PIN_REQUIRED, this takes effect
        // only once access no longer reports a required PIN.
        boolean confirmed = mObuAccess != null && mObuAccess.confirmObuPin(hostName, pin);

        if (confirmed) {
            updateState(State.CONFIG_READ);
        }

        return confirmed;
    }

    public boolean canAcceptConfigChange() {
        // CONFIG_CHANGED_RESET accepts edits but, unlike canWriteConfigChange, does not allow
        // writing them.
        return (state == State.CONFIG_READ || state == State.CONFIG_CHANGED || state == State.CONFIG_CHANGED_RESET) && !isObuPinRequired();
    }

    public boolean canWriteConfigChange() {
        return (state == State.CONFIG_READ || state == State.CONFIG_CHANGED) && !isObuPinRequired();
    }

    public void confirmHostName(String hostName) {
        // Only a match with the current non-empty host updates lastHostName, which ends the change
        // reported by isObuChangeDetected.
        if (this.hostName != null && this.hostName.length() > 0 && this.hostName.equals(hostName))
            this.lastHostName = hostName;
    }

    public String getHostName() {
        return hostName;
    }

    public String getLastHostName() {
        return lastHostName;
    }

    /**
     * Skips every guard in updateState.
     */
    public void setState(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public void updateState(State value) {
        // avoid "unconditionally" state changes (states depend on each other -> careful handling required)
        if (value == State.CONFIG_READ) {
            if (state == null || state == State.UNKNOWN || state == State.NOT_CONNECTED || state == State.WAIT_REBOOT || state == State.DATA_SAVED)
                state = value;
            else if (state == State.PIN_REQUIRED && !isObuPinRequired())
                state = value;
        }
        else if (value == State.CONFIG_CHANGED) {
            if (state == State.CONFIG_CHANGED || state == State.CONFIG_READ || state == State.CONFIG_CHANGED_RESET)
                state = value;
        }
        else if (value == State.CONFIG_CHANGED_RESET && (state == State.CONFIG_CHANGED || state == State.CONFIG_READ)) {
            state = State.CONFIG_READ;
        }
        else if (value == State.SAVE_DATA && state == State.CONFIG_CHANGED) {
            state = value;
        }
        else if (value == State.WAIT_REBOOT && state == State.SAVE_DATA) {
            state = value;
        }
        else
            state = value;
    }

    public GWProTempRecCalibration.State getCalibrationState()
    {
        return mCalibrationState;
    }

    public void setCalibrationState(GWProTempRecCalibration.State state)
    {
        mCalibrationState = state;
    }

    public void updateConfig(GWProParams params, GWProSignals signals) {
        if (mObuConfigValues != null && mUserInputConfigValues != null) {
            // update access and pin. Might be 'needed', even if pin request not detected
            setPinFromConfig(params);
            mObuConfigValues.setConfigFromOBU(params, signals);
            mUserInputConfigValues.initConfigFromConfig(mObuConfigValues);
            mLastConfigSignalsUpdate = new Date().getTime();

            // For example, from NOT_CONNECTED the state becomes CONFIG_READ, and then
            // CONFIG_CHANGED if the sets differ. From CONFIG_CHANGED it stays CONFIG_CHANGED. From
            // PIN_REQUIRED with the PIN still required, no change check runs.
            updateState(State.CONFIG_READ);

            // Check for changes between OBU and "internal" config
            if ((state == State.CONFIG_READ || state == State.CONFIG_CHANGED_RESET) && mObuConfigValues.isChangeDetected(mUserInputConfigValues)) {
                updateState(State.CONFIG_CHANGED);
            }
        }
    }

    public boolean requiresSignalUpdates() {
        if (mObuConfigValues != null && mUserInputConfigValues != null) {
            Date now = new Date();
            // Both conditions must hold. With the default 10000 ms, a check 9000 ms after the last
            // update gives false, whatever the value sets report.
            return now.getTime() - mLastConfigSignalsUpdate >= configSignalsUpdateIntervalMs && mObuConfigValues.requiresSignalUpdates(mUserInputConfigValues);
        }
        else
            return false;
    }

    public static void setConfigSignalsUpdateIntervalMs(long intervalMs) {
        configSignalsUpdateIntervalMs = intervalMs;
    }

    public static void resetConfigSignalsUpdateIntervalMs() {
        configSignalsUpdateIntervalMs = CONFIG_SIGNALS_UPDATE_INTERVAL_MS;
    }

    public void updateConfigSignals(GWProSignals signals) {
        if (mObuConfigValues != null && mUserInputConfigValues != null) {
            // Refreshes signals only: with null params the PIN and state are left unchanged, and
            // only the timer restarts.
            mObuConfigValues.setConfigFromOBU(null, signals);
            mUserInputConfigValues.initConfigFromConfig(mObuConfigValues);
            mLastConfigSignalsUpdate = new Date().getTime();
        }
    }

    public GWProConfig getCopy() {
        GWProConfig copy = new GWProConfig();
        // Only the OBU type is carried over, and the copy gets a new OBU instance.
        copy.mObu = new OBU(getObu() != null ? getObu().getType() : null);
        if (mObuAccess != null) {
            copy.mObuAccess = mObuAccess.getCopy();
            // While a PIN is required, the copy gets no config values, so a snapshot exposes none
            // before the PIN is entered. They are also left null when there is no access object.
            if (mObuAccess.isObuPinRequired()) {
                // don't generate "copy"
                copy.mObuConfigValues = null;
                copy.mUserInputConfigValues = null;
            }
            else {
                copy.mObuConfigValues = getObuConfigValues().getCopy();
                copy.mUserInputConfigValues = getUserInputConfigValues().getCopy();
            }
        }
        else {
            copy.mObuAccess = null;
            copy.mObuConfigValues = null;
            copy.mUserInputConfigValues = null;
        }
        // mLastConfigSignalsUpdate is not copied, so the copy's timer starts at 0 and its first
        // time check passes.
        copy.hostName = getHostName();
        copy.lastHostName = getLastHostName();
        copy.state = getState();
        copy.mCalibrationState = getCalibrationState();
        return copy;
    }

}
