/*
 * Immutable snapshot of one signal: name, timestamp, status, cycle time, note and value. Every
 * write in the data manager builds a new instance instead of changing one, so a reference handed
 * to readers or subscribers never changes afterwards. Only the name is checked; status, note and
 * value may be null.
 */
package com.torlerel.rt.comp.datamgr;

import com.torlerel.rt.core.fvdata.IFvData;

/**
 * Signal object. This object is immutable.
 */
public class Signal {
    private final String name;
    private final long timestamp;
    private final SignalStatus status;
    private final int cycleTimeMs;
    private final String note;
    private final IFvData value;

    /**
     * Creates a null object with specific signal name, status NOT_AVAILABLE and no value
     * @param name Signal name
     * @return Signal object
     */
    public static Signal createNullObject(String name) {
        // Timestamp and cycle time are 0, and note and value are null, so code that reads the
        // value must check the status first.
        return new Signal(name, 0L, SignalStatus.NOT_AVAILABLE, 0, null, null);
    }

    public Signal(String name, long timestamp, SignalStatus status, int cycleTimeMs,
                  String note, IFvData value) {
        if (name == null)
            throw new NullPointerException("signal name may not be null");
        this.name = name;
        this.timestamp = timestamp;
        this.status = status;
        this.cycleTimeMs = cycleTimeMs;
        this.note = note;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public SignalStatus getStatus() {
        return status;
    }

    public int getCycleTime() {
        return cycleTimeMs;
    }

    public String getNote() {
        return note;
    }

    public IFvData getValue() {
        return value;
    }

    @Override
    public String toString() {
        // NOT_AVAILABLE and INVALID print only name and status; TIMEOUT, VALID and a null status
        // also print the value, for example a:VALID:[value].
        if (status != null)
        switch (status) {
            case NOT_AVAILABLE:
            case INVALID:
                return name + ":" + status;
        }
        return name + ":" + status + ":[" + value + "]";
    }
}
