package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class to handle all different Device Manager informations.
 */
public class DevMgrData implements Serializable {

	/**
	 * This is a separate enum from DevConnData.Cmd and has no list-reset command.
	 */
	public enum Cmd {
		DEV_CONNECT, 		/** Command to connect to a specific device **/
		DEV_DISCONNECT, 	/** Command to disconnect from the current device **/
		DEV_SEARCH_START,	/** Command to start a search for available devices **/
		DEV_SEARCH_STOP,	/** Command to end the current device search **/
	}
	
	/**
	 * Every field is public and starts as null or false. Consumers must expect a null state, a
	 * null device list and no connected device.
	 */
	public DevMgrSystemState mSystemState = null;
	public ArrayList<FleetDev> mFoundDevices = null;
	public FleetDev mConnectedDevice = null;
	public boolean mDisconnectRequested = false;
	public FleetDev mRequestedDevice = null;
	public boolean mSearchEnabled = false;
}
