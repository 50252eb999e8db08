/*
 * An immutable snapshot of the device-manager preconditions: missing permissions, BLE and Wi-Fi
 * presence and enablement, Android version support, mobile data and a BLE scan error. Only the
 * constructor sets fields. isReady combines them into one verdict, and getCopy rebuilds an equal
 * instance.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class DevMgrSystemState implements Serializable {

	private String[] missingPermissions = null;
	private boolean bleAdapterEnabled = false;
	private boolean wifiAdapterEnabled = false;
	private boolean androidVersionSupported = false;
	private boolean bleAdapterRequired = true;
	private boolean wifiAdapterRequired = true;
	private boolean manualWifiConnectRequired = false;
	private boolean mobileDataConnected = false;
	private Integer iBleScanError = null;

	public DevMgrSystemState(boolean blePresent, boolean wifiPresent, boolean bleEnabled, boolean wifiEnabled, boolean androidVersionSupported,
							 String[] missingPermissions, boolean wifiRequiresManualConnect, boolean mobileDataConnected, Integer iBleScanError) {
		// A "present" flag becomes a "required" flag, so a false blePresent makes isReady ignore
		// whether BLE is enabled.
		this.bleAdapterRequired = blePresent;
		this.wifiAdapterRequired = wifiPresent;
		this.missingPermissions = missingPermissions;
		this.bleAdapterEnabled = bleEnabled;
		this.wifiAdapterEnabled = wifiEnabled;
		this.androidVersionSupported = androidVersionSupported;
		this.manualWifiConnectRequired = wifiRequiresManualConnect;
		this.mobileDataConnected = mobileDataConnected;
		this.iBleScanError = iBleScanError;
	}

	/**
	 * Ready means no permissions array is set, each adapter is either not required or enabled, and
	 * the version is supported. For example, BLE required but disabled gives false even with Wi-Fi
	 * on. An empty but non-null array still blocks readiness. The manual-connect, mobile-data and
	 * scan-error values play no part.
	 */
	public boolean isReady() {
		return ((missingPermissions == null) && (!bleAdapterRequired || bleAdapterEnabled) &&
				(!wifiAdapterRequired || wifiAdapterEnabled) && androidVersionSupported);
	}

	public String[] getMissingPermissions() {
		return missingPermissions;
	}

	public boolean isBleAdapterRequired() {
		return bleAdapterRequired;
	}

	public boolean isBleAdapterEnabled() {
		return bleAdapterEnabled;
	}

	public boolean isWifiAdapterRequired() {
		return wifiAdapterRequired;
	}

	public boolean isWifiAdapterEnabled() {
		return wifiAdapterEnabled;
	}

	public boolean isAndroidVersionSupported() {
		return androidVersionSupported;
	}

	public boolean requiresManualWifiConnect() {
		return manualWifiConnectRequired;
	}

	public boolean isMobileDataConnected() {
		return mobileDataConnected;
	}

	/**
	 * The required flags go into the "present" slots, which the constructor maps back onto the
	 * same fields. The copy therefore matches field for field, and it shares the permissions array
	 * reference.
	 */
	public DevMgrSystemState getCopy() {
		return new DevMgrSystemState(bleAdapterRequired, wifiAdapterRequired, bleAdapterEnabled, wifiAdapterEnabled,
								androidVersionSupported, missingPermissions, manualWifiConnectRequired, mobileDataConnected, iBleScanError);
	}

	public Integer getBleScanError() {
		return iBleScanError;
	}
}
