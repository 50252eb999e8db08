/*
 * Wraps a TPMS object; the constructor stores it and getTpms returns it.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.TPMS;

public class TPMSEvent {
    private TPMS tpms;

    public TPMSEvent( TPMS tpms ) {
        this.tpms = tpms;
    }

    public TPMS getTpms() {
        return tpms;
    }
}
