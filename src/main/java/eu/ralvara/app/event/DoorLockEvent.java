/*
 * Wraps a DoorLock object; getDoorLock returns the instance passed to the constructor.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.DoorLock;

public class DoorLockEvent {
    private DoorLock doorLock;

    public DoorLockEvent( DoorLock doorLock ) {
        this.doorLock = doorLock;
    }

    public DoorLock getDoorLock() {
        return doorLock;
    }
}
