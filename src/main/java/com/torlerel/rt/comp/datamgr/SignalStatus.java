package com.torlerel.rt.comp.datamgr;

/**
 * Signal status. Note: a signal becomes SignalStatus.VALID as soon as a valid value is set via
 * setSignal. An invalid value can be set via setSignalStatusInvalid (in this case the signal value
 * is kept, but the signal status gets invalid).
 */
public enum SignalStatus {
    /**
     * Signal has no value available
     */
    NOT_AVAILABLE,
    /**
     * Signal has invalid value
     */
    INVALID,
    /**
     * Signal has timed out
     */
    TIMEOUT,
    /**
     * Signal is valid (has valid value)
     */
    VALID
}
