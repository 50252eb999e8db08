/*
 * Represents one readable signal, with a fixed identity (ids, name, refresh interval) and a
 * changing reading (value, state, timestamp, type byte). updateData stores a reading,
 * requiresUpdate decides from its timestamp whether the signal should be read again, and clearData
 * returns it to the unread state.
 */
package eu.ralvara.common.model.connect;

import java.io.Serializable;

public class BtSignal  implements Serializable {
    public static enum SignalState {UNKOWN,VALID,INVALID,TIMEOUT,NOT_AVAILABLE,ERROR,TARGETTIME};

    private BtSignalIds ids=null; // GroupId and ID of the Signal
    private String name=null;
    private long refreshInterval=0;

    private long signalTimestamp=0;
    private String value=null;
    private SignalState state=null;
    private byte type=0;

    public BtSignal(BtSignalIds ids, String name, long refreshInterval) {
        this.ids=ids;
        this.name=name;
        this.refreshInterval=refreshInterval;
    }

    public void updateData(SignalState state, String value, long signalTimestamp,byte type) {
        this.value = value;
        this.state = state;
        this.signalTimestamp = signalTimestamp;
        this.type=type;
    }

    /**
     * A timestamp of 0 means the signal was never read, so an update is always required.
     * Otherwise, with timestamp 10000 and interval 5000, it asks again from time 15000 on; time
     * and timestamp must use the same unit.
     */
    public boolean requiresUpdate(long time) {
        if (signalTimestamp==0 || time-signalTimestamp>=refreshInterval){
            return true;
        }
        return false;
    }

    /**
     * Returns the signal to the unread state, so the next requiresUpdate call returns true.
     */
    public void clearData(){
        this.value = null;
        this.state = null;
        this.signalTimestamp = 0;
        this.type=0;
    }

    public String getDiagString() {
        return ((value != null ? value : "") + " (" + (state != null ? state.toString() : "n/a") + ")");
    }

    public BtSignalIds getIds() {
        return ids;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public SignalState getState() {
        return state;
    }

    public long getRefreshInterval() {
        return refreshInterval;
    }

    /**
     * Builds a new ids object as well, so the copy does not share it with the original.
     */
    public BtSignal getCopy(){
        BtSignal copy=new BtSignal(this.ids.getCopy(),this.name,this.refreshInterval);
        copy.updateData(this.state, this.value, this.signalTimestamp,this.type);
        return copy;
    }
}
