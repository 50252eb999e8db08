/*
 * Store of Bluetooth signal values, updated by signal id or by string tag with state, value,
 * timestamp and error code, and emptied by clearData.
 */
package com.zendazo.lib_devmgr.btdevconn;

import eu.ralvara.common.model.connect.BtSignal;
import eu.ralvara.common.model.connect.BtSignalIds;

import java.util.ArrayList;

public interface IBtSignalStore
{
	void updateSignalData(BtSignalIds signal, BtSignal.SignalState state, String value, long timestamp, byte errorcode);
	void updateSignalData(String signalTag, BtSignal.SignalState state, String value, long valueTimestampUtc, byte errorcode);
	BtSignal addSignal(String name, long timeoutMSec);
	BtSignal getSignal(String tag);
	ArrayList<BtSignalIds> getSignals2Read();
	void clearData();
}
