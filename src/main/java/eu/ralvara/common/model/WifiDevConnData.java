/*
 * Serializable snapshot of a Wi-Fi device search: system state, found and connected devices, and a
 * search flag; Cmd holds start and stop commands.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;

public class WifiDevConnData implements Serializable
{
	public enum Cmd
	{
		WIFIDEV_SEARCH_START,
		WIFIDEV_SEARCH_STOP
	}

	public WifiSystemState mWifiSystemState = null;
	public ArrayList<FleetDev> mFoundDevices = null;
	public FleetDev mConnectedDevice = null;
	public boolean mSearchEnabled = false;
}
