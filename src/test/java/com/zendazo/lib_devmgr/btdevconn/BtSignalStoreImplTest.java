/*
 * Checks which signals BtSignalStoreImpl lists as due to be read. For GW_PRO the name imei can be
 * added, while an unknown name returns null. The imei signal is due until updateSignalData stores
 * a VALID value, and due again after clearData. For GW_BASIC even imei cannot be added, so nothing
 * is ever due.
 */
package com.zendazo.lib_devmgr.btdevconn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.connect.BtSignal;
import eu.ralvara.common.model.connect.BtSignalIds;

import java.util.Date;

import org.junit.Test;

public class BtSignalStoreImplTest {

    @Test
    public void signalIsDueUntilReadAndAgainAfterClear() {
        BtSignalStoreImpl store = new BtSignalStoreImpl();
        // The OBU type is set before adding, because it decides which signal names addSignal
        // accepts.
        store.setObuType(OBU.OBUType.GW_PRO);
        store.addSignal("imei", 30000L);
        assertNull(store.addSignal("nosuchsignal", 1000L));
        // The one due entry is the id of the imei signal just added.
        BtSignalIds due = store.getSignals2Read().get(0);

        store.updateSignalData(due, BtSignal.SignalState.VALID, "356938035643809", new Date().getTime(), (byte) 0);
        assertEquals(0, store.getSignals2Read().size());
        assertEquals("356938035643809", store.getSignal("imei").getValue());

        store.clearData();
        assertEquals(1, store.getSignals2Read().size());
    }

    @Test
    public void otherObuTypesHaveNoSignals() {
        BtSignalStoreImpl store = new BtSignalStoreImpl();
        store.setObuType(OBU.OBUType.GW_BASIC);
        assertNull(store.addSignal("imei", 30000L));
        assertEquals(0, store.getSignals2Read().size());
    }
}
