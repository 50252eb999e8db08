/*
 * Wraps a BleData object in an event; getBleData returns the instance given to the constructor.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.connect.BleData;

public class BleDataEvent {
    private BleData bleData;

    public BleDataEvent( BleData bleData ) {
        this.bleData = bleData;
    }

    public BleData getBleData() {
        return bleData;
    }
}
