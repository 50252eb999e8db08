/*
 * Serializable BLE diagnostics bundle that wraps a BtDevConnData together with log lines and
 * strings reported by the device (mImeiSignalValueFromDevice, mRTCuTime, Wi-Fi and Wi-Fi handler
 * state); Cmd lists reset, advertising and Wi-Fi control commands.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * data model for bluetooth (BLE) diagnostics data  
 *
 */
public class BtDevConnDiag implements Serializable{
	public enum Cmd{
		BTDEVDIAG_RESET,
		BTDEVDIAG_START_BLE_ADV,
		BTDEVDIAG_ENABLE_WIFI_TIMED,
		BTDEVDIAG_ENABLE_WIFI,
		BTDEVDIAG_DISABLE_WIFI
	}
	
	public BtDevConnData mBtDevConnData = null; 
	
	public ArrayList<String> mLogEntries = null;
	public String mImeiSignalValueFromDevice = null;
	public String mRTCuTime  = null;
	public String mCurWifiState = null;
	public String mCurWifiHandlerState = null;
}
