package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Class to handle all different Device and Connection informations.
 */
public class DevConnData implements Serializable {

	/**
	 * This set has DEV_LIST_RESET, which DevMgrData.Cmd lacks. The two enums are separate types
	 * and cannot be used in place of each other.
	 */
	public enum Cmd {
		DEV_CONNECT, 		/** Command to connect to a specific device **/
		DEV_DISCONNECT, 	/** Command to disconnect from the current device **/
		DEV_SEARCH_START,	/** Command to start a search for available devices **/
		DEV_SEARCH_STOP,	/** Command to end the current device search **/
		DEV_LIST_RESET		/** Command to reset the currently available device list to an empty one **/
	}
	
	/**
	 * UNDEFINED is the first constant, so it has ordinal 0.
	 */
	public enum DataReqType {
		UNDEFINED,
		DEVICES,
		WIFI_DEVICES,
		BLE_DEVICES,
		BTDEVCONN_DIAG,		/** Request or indicate that diagnose infos should be displayed or shown **/
	}
	
	public boolean mSearchEnabled = false;
}
