/*
 * Holds temperature-log data fetched over Bluetooth; updateTempLogData takes a state and raw bytes
 * and returns request parameters.
 */
package com.zendazo.lib_devmgr.btdevconn;

import eu.ralvara.common.model.connect.TempLogBLE;

public interface IBtTempLogStore
{
	public TempLogBLE.RequestParams updateTempLogData(TempLogBLE.TempLogState state, byte[] value);
	public void resetTempLogData();

	public TempLogBLE requestTempLog(long StartTimestampUtcMSec, long EndTimestampUtcMSec);
	public TempLogBLE getTempLog();

	public void updateTempLogState(TempLogBLE.TempLogState state);
}
