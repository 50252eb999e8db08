/*
 * Serializable holder of BLE connection state: the system state, the devices found by a search,
 * the connected device and whether searching is enabled; Cmd lists the connect, disconnect and
 * search start/stop commands.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * data model for bluetooth (BLE) connection data  
 *
 */
public class BtDevConnData implements Serializable {
	public enum Cmd{
		BTDEV_CONNECT,
		BTDEV_DISCONNECT,
		BTDEV_SEARCH_START,
		BTDEV_SEARCH_STOP
	}
	
	public BleSystemState mBleSystemState = null;
	public ArrayList<FleetDev> mFoundDevices = null;
	public FleetDev mConnectedDevice = null;
	public boolean mSearchEnabled = false;
	
}
