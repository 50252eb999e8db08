/*
 * Keeps the diagnostics side of one OBU: a report-values object, an access descriptor, a pair of
 * host names for noticing that a different OBU is attached, a state enum, and two timestamps that
 * throttle direct config changes and routine calls. init has to run before config or signals are
 * passed in, because it creates the report-values object that those calls forward to. setHostName
 * moves the previous name into lastHostName, isObuChangeDetected compares the two names, and
 * confirmHostName accepts the current name. getCopy builds a snapshot for display, and drops the
 * report values whenever there is no access descriptor or it asks for a PIN.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.model.gwproconfig.GWProConfigCategories;
import eu.ralvara.common.model.gwproconfig.ObuAccess;
import eu.ralvara.common.model.gwprodiagnostics.GWProDiagnosticsCategories;

import java.io.Serializable;
import java.util.Date;

public class GWProDiagnostics implements Serializable {

    /**
     * Minimum gap between direct config changes, in milliseconds, so 10000 means 10 s; it is
     * static and not final, so a change applies to every instance.
     */
    public static long MIN_DELAY_MS_DIRECT_CONFIG_CHANGE = 10000;
    public static long MIN_DELAY_MS_DIRECT_ROUTINE_CALL = 10000;

    private OBU mObu;
    private ObuAccess mObuAccess = null;
    private Date lastDirectConfigChange = null;
    private Date lastDirectRoutineCall = null;
    private String hostName;
    private String lastHostName;        // last known HostName or used as a flag for determining an OBU change

    public enum State {
        UNKNOWN, NOT_CONNECTED, CONFIG_READ, SIGNALS_UPDATED, REPORT_CHANGED, REPORT_CHANGED_RESET, SAVE_REPORT, REPORT_SAVED, WAIT_REBOOT
    }
    public enum Cmd {
        CHANGE_DIAG_VALUE, RESET_DIAGNOSTICS, DIRECT_CONFIG_CHANGE, DIRECT_ROUTINE_CALL, SAVE_REPORT_ON_OBU
    }

    private State state;
    private GWProDiagnosticsCategories mDiagReportValues;

    public OBU getObu() {return mObu; }


    /**
     * mDiagReportValues stays null until init has run, so calling this earlier throws
     * NullPointerException.
     */
    public void setConfigFromObuConfig(GWProConfigCategories config) {
        mDiagReportValues.setConfigFromObuConfig(config);

    }

    public void updateSignalsFromObu(GWProSignals signals) {
        mDiagReportValues.updateSignalsFromObu(signals);

    }


    /**
     * The existing report-values object is re-initialised instead of replaced, so references to it
     * held elsewhere stay the same object. hostName and both throttle timestamps are cleared,
     * which lets the next direct call through at once; lastHostName, state and mObuAccess keep
     * their values.
     */
    public void init(OBU obu) {
        mObu = obu;
        hostName = null;
        if (null == mDiagReportValues) {
            mDiagReportValues = new GWProDiagnosticsCategories(mObu);
        } else {
            mDiagReportValues.init();
        }
        lastDirectConfigChange = null;
        lastDirectRoutineCall = null;
    }

    public ObuAccess getObuAccess() {
        return mObuAccess;
    }

    public void syncObuAccess (ObuAccess obuAccess) {
        mObuAccess = obuAccess;
    }


    /*
     *      OBU change interface
     ****************************************/
    public void setHostName(String hostName, boolean bInitialize, boolean bOverwriteLast) {
        lastHostName = bOverwriteLast ? hostName : bInitialize ? "" : this.hostName;
        state = State.UNKNOWN;
        this.hostName = hostName;
    }
    /**
     * A null lastHostName or an empty hostName never counts as a change, only two differing names
     * do.
     */
    public boolean isObuChangeDetected() {
        return  ((null != hostName && hostName.length()>0) && null!=lastHostName && !hostName.equals(lastHostName));
    }

    /**
     * Only these four states accept a diagnostics change; null, UNKNOWN, NOT_CONNECTED,
     * SIGNALS_UPDATED, REPORT_CHANGED_RESET and SAVE_REPORT refuse it.
     */
    public boolean canAcceptDiagChange() {
        if (state == State.CONFIG_READ ||
                state == State.REPORT_CHANGED || state == State.REPORT_SAVED || state == State.WAIT_REBOOT) {
            return true;
        }
        return false;
    }

    // takes over the checked host name as the last known one
    public void confirmHostName(String checkHostName) {
        // After a successful confirm, isObuChangeDetected returns false until the host name
        // changes again.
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
     * A CONFIG_READ is taken only from null, UNKNOWN, NOT_CONNECTED or WAIT_REBOOT, so a late
     * config read cannot pull a state such as REPORT_CHANGED back; any other target is set as is,
     * like setState.
     */
    public void updateState(State state) {
        if (state == State.CONFIG_READ) {
            if (this.state == null || this.state == State.UNKNOWN || this.state == State.NOT_CONNECTED || this.state == State.WAIT_REBOOT)
                this.state = state;
        } else
            this.state = state;
    }



    public GWProDiagnosticsCategories getDiagReportValues() {
        return mDiagReportValues;
    }

    // copy of the structure showing the current or latest state
    public GWProDiagnostics getCopy() {
        // The report values are copied only when access exists and needs no PIN. Host names, state
        // and both Date references are carried over as they are.
        GWProDiagnostics pCopy = new GWProDiagnostics();

        // Only the OBU type is kept; with no OBU a new OBU with a null type is still made, so the
        // copy's getObu never returns null.
        pCopy.mObu = new OBU((getObu()!=null)? getObu().getType() : null);
        if (null == mObuAccess) {
            pCopy.mObuAccess = null;
            pCopy.mDiagReportValues = null;
        } else {
            pCopy.mObuAccess = mObuAccess.getCopy();
            if (mObuAccess.isObuPinRequired()) {
                pCopy.mDiagReportValues = null;
            } else {
                pCopy.mDiagReportValues = getDiagReportValues().getCopy();
            }
        }
        pCopy.hostName = getHostName();
        pCopy.lastHostName = getLastHostName();
        pCopy.state = getState();
        pCopy.lastDirectConfigChange = lastDirectConfigChange;

        pCopy.lastDirectRoutineCall = lastDirectRoutineCall;
        return pCopy;
    }


    // is a further direct config change allowed
    synchronized public boolean configChangeAllowed() {
        if (null != lastDirectConfigChange) {
            // check if last was long ago
            Date nowTime = new Date();
            long diffMillis = nowTime.getTime() - lastDirectConfigChange.getTime();

            if (diffMillis < MIN_DELAY_MS_DIRECT_CONFIG_CHANGE) {
                return false;
            }
        }
        return true;
    }

    synchronized public void requestDirectConfigChange() {
        // Starts a new throttle window measured from now.
        lastDirectConfigChange = new Date();
    }

    synchronized public void resetDirectConfigChange() {
        lastDirectConfigChange = null;
    }

    // is a further direct routine call allowed
    synchronized public boolean routineCallAllowed() {
        if (null != lastDirectRoutineCall) {
            // check if last was long ago
            Date nowTime = new Date();
            long diffMillis = nowTime.getTime() - lastDirectRoutineCall.getTime();

            if (diffMillis < MIN_DELAY_MS_DIRECT_ROUTINE_CALL) {
                return false;
            }
        }
        return true;
    }

    synchronized public void requestDirectRoutineCall() {
        lastDirectRoutineCall = new Date();
    }

    synchronized public void resetDirectRoutineCall() {
        lastDirectRoutineCall = null;
    }

    public boolean isListening4Signals() {
        // returns true, if listen for dynamic info at the start of fragment
        return true;
    }
}
