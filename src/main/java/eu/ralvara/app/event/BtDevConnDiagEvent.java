/*
 * Wraps a BtDevConnDiag object in an event; the field is set by the constructor and read back
 * through getBtDevConnDiag.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.BtDevConnDiag;

public class BtDevConnDiagEvent {
    private BtDevConnDiag btDevConnDiag;

    public BtDevConnDiagEvent(BtDevConnDiag btDevConnDiag) {
        this.btDevConnDiag = btDevConnDiag;
    }

    public BtDevConnDiag getBtDevConnDiag() {
        return btDevConnDiag;
    }

}
