/*
 * Contract for a component that scans for gateway Wi-Fi networks, reports system state and found
 * devices, and connects to or disconnects from one.
 */
package com.torlerel.android.comp.wifidevconn;

import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.WifiDevConnData;
import eu.ralvara.common.model.WifiSystemState;

import java.util.ArrayList;

public interface IDevWifiConnection {
  String COMP_NAME = "DevWifiConn";

  WifiDevConnData getWifiDevConnData();

  boolean isInitilized();

  WifiSystemState getWifiSystemState();

  void enableWifiSearch(boolean bEnable);

  boolean isWifiSearchEnabled();

  void resetFoundDevices();

  ArrayList<FleetDev> getFoundDevices();

  /**
   * Returns the managed device after the request, or null; the connection itself may complete on
   * later timer ticks.
   */
  FleetDev connectDevice(FleetDev device);

  FleetDev disconnectDevice(FleetDev device);

  FleetDev getConnectedDevice();

  void syncWifiConnState(String ssid, boolean bConnected);
}
