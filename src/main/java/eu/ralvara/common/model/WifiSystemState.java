/*
 * Immutable snapshot of the conditions for Wi-Fi use; the constructor fixes the values and the
 * getters only read them.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class WifiSystemState implements Serializable
{
	private String[] missingPermissions = null;
	private boolean wifiAdapterEnabled = false;
	private boolean androidVersionSupported = false;
	private boolean manualWifiConnectRequired = false;
	
	public WifiSystemState(boolean wifiAdapterEnable, boolean androidVersionSupported, String[] missingPermissions, boolean manualWifiConnectRequired)
	{
		this.missingPermissions = missingPermissions;
		this.wifiAdapterEnabled = wifiAdapterEnable;
		this.androidVersionSupported = androidVersionSupported;
		this.manualWifiConnectRequired = manualWifiConnectRequired;
	}
	
	/**
	 * Ready requires a null permissions array, an enabled adapter and a supported version. An
	 * empty but non-null array still counts as not ready, and manualWifiConnectRequired does not
	 * affect the result.
	 */
	public boolean isReady()
	{
		return this.missingPermissions == null	&& this.wifiAdapterEnabled	&& this.androidVersionSupported;
	}

	public String[] getMissingPermissions()
	{
		return missingPermissions;
	}

	public boolean isWifiAdapterEnabled()
	{
		return wifiAdapterEnabled;
	}

	public boolean isAndroidVersionSupported()
	{
		return androidVersionSupported;
	}

	public boolean requiresManualWifiConnect()
	{
		return manualWifiConnectRequired;
	}
}
