/*
 * Pairs the group id and signal id that identify a signal; getCopy returns a new instance holding
 * the same two bytes.
 */
package eu.ralvara.common.model.connect;

import java.io.Serializable;

public class BtSignalIds implements Serializable {
    public byte groupId = 0;
    public byte signalId = 0;

    public BtSignalIds(byte groupId, byte signalId){
        this.groupId = groupId;
        this.signalId = signalId;
    }

    public BtSignalIds getCopy(){
        return new BtSignalIds(groupId,signalId);
    }
}
