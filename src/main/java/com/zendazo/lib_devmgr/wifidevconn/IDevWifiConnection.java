package com.zendazo.lib_devmgr.wifidevconn;

import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.WifiDevConnData;
import eu.ralvara.common.model.WifiSystemState;

import java.util.ArrayList;

/**
 * Contract for scanning for device WiFi networks that match the device filter, and for connecting
 * to and disconnecting from one of them.
 */
public interface IDevWifiConnection {

	/**
	 * Interface fields are implicitly static and final, so every implementation shares this one
	 * name.
	 */
	public static String COMP_NAME = "DevWifiConn";

	/**
	 * This method starts scanning for WiFi networks that match the device filter
	 * @param enable Turn WiFi search on (true) or off (false)
	 */
	public void enableWifiSearch(boolean enable);

	/**
	 * This method returns wether WiFi is in search mode
	 * @return State of WiFi search mode
	 */
	public boolean isWifiSearchEnabled();

	/**
	 * This method returns an list of found WiFi networks
	 * @return A list of found WiFi networks that match the device filter
	 */
	public ArrayList<FleetDev> getFoundDevices();

	/**
	 * This method resets the found devices list
	 */
	public void resetFoundDevices();

	/**
	 * This method tries to connect to the provided WiFi network
	 * @param newDev The network description with credentials that is used for connecting
	 * @return The same/updated device
	 */
	public FleetDev connectDevice(FleetDev newDev);

	/**
	 * Access the current wifi connection data.
	 */
	public WifiDevConnData getWifiDevConnData();

	/**
	 * This method tries to disconnect from the WiFi connection
	 * @param devToDisconnect The WiFi network that should be disconnected
	 * @return The disconnected device
	 */
	public FleetDev disconnectDevice(FleetDev devToDisconnect);

	/**
	 * Returns a single FleetDev, so the contract models at most one connected device at a time.
	 */
	public FleetDev getConnectedDevice();

	public boolean isInitilized();

	/**
	 * Takes a connection state for the network identified by its SSID, given as a plain string.
	 */
	public void syncWifiConnState(String ssid, boolean isConn);

	public WifiSystemState getWifiSystemState();
}
