/*
 * Snapshot of the Bluetooth LE prerequisites, set once in the constructor with no setters
 * afterwards: permissions still missing, whether the adapter is enabled, whether the Android
 * version is supported, and an optional scan error code.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class BleSystemState implements Serializable {
    private String[]                     missingPermissions = null;
    private boolean                      adapterEnabled = false;
    private boolean                      androidVersionSupported  = false;
    private Integer                      iBleScanError = null;

    public BleSystemState(String[] missingPermissions,
                          boolean adapterEnabled,
                          boolean androidVersionSupported,
                          Integer iBleScanError) {
        this.missingPermissions = missingPermissions;
        this.adapterEnabled = adapterEnabled;
        this.androidVersionSupported = androidVersionSupported;
        this.iBleScanError = iBleScanError;
    }

    /**
     * Ready requires a null permission array, so an empty array still counts as not ready. The
     * scan error is not consulted.
     */
    public boolean isReady() {
        return (this.missingPermissions == null // all permissions granted
                && this.adapterEnabled
                && this.androidVersionSupported);
    }

    public String[] getMissingPermissions() {
        return this.missingPermissions;
    }
    public boolean isAdapterEnabled() { return this.adapterEnabled; }
    public boolean isAndroidVersionSupported() { return this.androidVersionSupported; }
    public Integer getBleScanError() {
        return this.iBleScanError;
    }
}
