/*
 * Wraps a BtDevConnData object in an event; the single constructor sets the field, and only the
 * getter reads it.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.BtDevConnData;

public class BtDevConnDataEvent {
    private BtDevConnData btDevConnData;

    public BtDevConnDataEvent( BtDevConnData btDevConnData ) {
        this.btDevConnData = btDevConnData;
    }

    public BtDevConnData getBtDevConnData() {
        return btDevConnData;
    }
}
