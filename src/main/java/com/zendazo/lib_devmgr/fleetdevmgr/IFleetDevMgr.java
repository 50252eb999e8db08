package com.zendazo.lib_devmgr.fleetdevmgr;

import eu.ralvara.common.model.DevMgrData;
import eu.ralvara.common.model.DevMgrSystemState;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.ManagedFleetDevConnInfo;

import java.util.ArrayList;

/**
 * Connect and disconnect only record a request, and the connection state follows on later timer
 * ticks. A device returned by connectDevice may therefore not be connected yet.
 */
public interface IFleetDevMgr
{
	static final String COMP_NAME = "FleetDevMgr";

	/**
	 * Returns the data of the device connection manager.
	 */
	public DevMgrData getDevConnData();

	/**
	 * Returns the state of the device connection manager.
	 */
	public DevMgrSystemState getSystemState();

	/**
	 * Turns searching on or off. Discovery runs only while this is on and the system state is
	 * ready; see isSearchEnabled.
	 */
	public void enableSearch(boolean enabled);

	/**
	 * Reset found devices list.
	 */
	public void resetFoundDevices();

	/**
	 * Checks if search is enabled (execution of search)
	 *
	 * @return enabled state
	 */
	public boolean isSearchEnabled();

	/**
	 * Returns list of found devices.
	 *
	 * @return device list
	 */
	public ArrayList<FleetDev> getFoundDevices();

	/**
	 * Returns the connected device.
	 *
	 * @return			connect device
	 */
	public FleetDev geConnectedDevice();

	/**
	 * Connect to the provided device.
	 *
	 * @param  address				address of the device
	 * @param  ssid					ssid of the device
	 * @param  wifi					connect device via WIFI
	 * @return 						Device object which is requested to connect.
	 */
	public FleetDev connectDevice(String address, String ssid, Boolean wifi);

	/**
	 * Disconnect from the device.
	 *
	 * @param  address				address of the device
	 * @param  ssid					ssid of the device
	 * @return						device object which is disconnected.
	 */
	public FleetDev disconnectDevice(String address, String ssid, Boolean wifi);

	/**
	 * Returns the info of the managed fleet device connection.
	 */
	public ManagedFleetDevConnInfo getManagedDevConnInfo();
}
