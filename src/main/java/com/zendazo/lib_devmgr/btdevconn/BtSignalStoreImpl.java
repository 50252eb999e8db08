package com.zendazo.lib_devmgr.btdevconn;

import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.connect.BtSignal;
import eu.ralvara.common.model.connect.BtSignalIds;

import java.util.ArrayList;
import java.util.Date;

/**
 * The signals read from the connected OBU. Each signal has a name, the group and signal id the
 * OBU knows it by, and a refresh interval after which it is read again.
 */
public class BtSignalStoreImpl implements IBtSignalStore {

    // signal name -> group id, signal id on the GW_PRO
    private static final Object[][] SIGNAL_IDS_GWPRO = {
            {"imei", (byte) 1, (byte) 1},
            {"rtc", (byte) 1, (byte) 2},
    };

    private OBU.OBUType mCurObuType = null;
    private final ArrayList<BtSignal> mSignals = new ArrayList<>();

    public synchronized void setObuType(OBU.OBUType obuType) {
        mCurObuType = obuType;
    }

    public synchronized OBU.OBUType getCurObuType() {
        return mCurObuType;
    }

    public synchronized void resetSignalList() {
        mSignals.clear();
    }

    private static BtSignalIds findIds(OBU.OBUType obuType, String name) {
        if (obuType == OBU.OBUType.GW_PRO) {
            for (Object[] entry : SIGNAL_IDS_GWPRO) {
                if (entry[0].equals(name)) {
                    return new BtSignalIds((Byte) entry[1], (Byte) entry[2]);
                }
            }
        }
        return null;
    }

    private BtSignal find(String name) {
        for (BtSignal signal : mSignals) {
            if (signal.getName().equals(name)) {
                return signal;
            }
        }
        return null;
    }

    private BtSignal find(BtSignalIds ids) {
        for (BtSignal signal : mSignals) {
            if (signal.getIds().groupId == ids.groupId && signal.getIds().signalId == ids.signalId) {
                return signal;
            }
        }
        return null;
    }

    /**
     * Returns null for a name the current OBU type has no ids for.
     */
    @Override
    public synchronized BtSignal addSignal(String name, long timeoutMSec) {
        BtSignal signal = find(name);
        if (signal == null) {
            BtSignalIds ids = findIds(mCurObuType, name);
            if (ids == null) {
                return null;
            }
            signal = new BtSignal(ids, name, timeoutMSec);
            mSignals.add(signal);
        }
        return signal.getCopy();
    }

    @Override
    public synchronized BtSignal getSignal(String tag) {
        BtSignal signal = find(tag);
        return (signal != null) ? signal.getCopy() : null;
    }

    @Override
    public synchronized void updateSignalData(BtSignalIds ids, BtSignal.SignalState state, String value, long timestamp, byte errorcode) {
        BtSignal signal = (ids != null) ? find(ids) : null;
        if (signal != null) {
            signal.updateData(state, value, timestamp, errorcode);
        }
    }

    @Override
    public synchronized void updateSignalData(String signalTag, BtSignal.SignalState state, String value, long valueTimestampUtc, byte errorcode) {
        BtSignal signal = find(signalTag);
        if (signal != null) {
            signal.updateData(state, value, valueTimestampUtc, errorcode);
        }
    }

    /**
     * The ids of all signals that are due for reading now.
     */
    @Override
    public synchronized ArrayList<BtSignalIds> getSignals2Read() {
        long now = new Date().getTime();
        ArrayList<BtSignalIds> ids = new ArrayList<>();
        for (BtSignal signal : mSignals) {
            if (signal.requiresUpdate(now)) {
                ids.add(signal.getIds().getCopy());
            }
        }
        return ids;
    }

    @Override
    public synchronized void clearData() {
        for (BtSignal signal : mSignals) {
            signal.clearData();
        }
    }
}
