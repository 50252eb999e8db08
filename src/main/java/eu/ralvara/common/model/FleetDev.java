/*
 * Holds what is known about one device found over BLE, WiFi or both: its broadcast name, BLE
 * address, WiFi SSID, three descriptive identifiers (asset name, licence plate, serial number),
 * link flags, RSSI, a timestamp and a BLE error code. The id helpers treat null and empty strings
 * alike and choose which identifier to show. isSameDevice and isMatchingDevice compare two
 * records, and mergeInfo folds a record seen on the other link into this one. getCopy gives a
 * detached snapshot, since instances are mutable and have no synchronisation.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class FleetDev implements Serializable {
    /**
     * updateBleErrorCode only ever yields OK, SERVICE_NOT_ENABLED, PIN_MISSING, PIN_WRONG or
     * UNKONW_ERROR; NOT_CONNECTED and BLE_NOT_AVAILABLE can only get in through setBleErrorCode,
     * getCopy or mergeInfo.
     */
    public enum ble_error_code  {
        OK,
        UNKONW_ERROR,
        SERVICE_NOT_ENABLED,
        PIN_MISSING,
        PIN_WRONG,
        NOT_CONNECTED,
        BLE_NOT_AVAILABLE
    };

    private String deviceName = null;    // real device name (broadcaster name)
    private String address = null;       // ble address
    private String ssid = null;          // wifi ssid

    private String assetName = null;
    private String licplate = null;
    private String serialno = null;

    private OBU obu = null;

    /**
     * May be null, and getCopy and mergeInfo pass null on unchanged.
     */
    private Integer bleRssi = null;
    /**
     * Starts at 0; mergeInfo keeps whichever of the two records has the larger value.
     */
    private long timestamp = 0l;

    private boolean connected = false;

    private boolean wifiConnected = false;
    private boolean bleFound = false;
    private Boolean wifiEnabled = null;  // true: is available and enabled, false: is available but not enabled, null: cannot detect
    private boolean wifiFound = false;

    private boolean missingBleFeaturesDetected = false;

    /**
     * Stays null until an error code is set, so getBleErrorCode can return null.
     */
    private ble_error_code ble_error = null;

    public FleetDev(String deviceName, String address, String ssid, String assetName, String licplate, String serialno, OBU.OBUType type) {
        this.deviceName = deviceName;
        this.address = address;
        this.ssid = ssid;

        this.assetName = assetName;
        this.licplate = licplate;
        this.serialno = serialno;

        // A null type falls back to UNKOWN. No other code assigns obu, so it is never null after
        // construction.
        if (type != null)
            obu = new OBU(type);
        else
            obu = new OBU(OBU.OBUType.UNKOWN);
    }

    public FleetDev getCopy() {
        // Only the OBU type is carried over, and the copy builds its own OBU from it. The flags
        // are then set one by one, because the constructor takes only identifiers.
        FleetDev data = new FleetDev(deviceName, address, ssid, assetName, licplate, serialno, obu != null ? obu.getType() : null);
        data.setConnectedState(connected);
        data.setBleFound(bleFound);
        data.setWifiEnabled(wifiEnabled);
        data.setWifiFound(wifiFound);
        data.setWifiConnectedState(wifiConnected);
        data.setBleRssi(bleRssi);
        data.setUpdatedTS(timestamp);
        data.setBleErrorCode(ble_error);
        data.setMissingBleFeaturesDetected(missingBleFeaturesDetected);
        return data;
    }

    public ble_error_code getBleErrorCode() {
        return ble_error;
    }

    public void updateBleErrorCode(byte error)
    {
        // The byte is matched exactly: 0x03 gives PIN_MISSING and 0x04 gives PIN_WRONG, while 0x01
        // or any byte not listed gives UNKONW_ERROR.
        if (error == 0x00)
            ble_error = ble_error_code.OK;
        else if (error == 0x02)
            ble_error = ble_error_code.SERVICE_NOT_ENABLED;
        else if (error == 0x03)
            ble_error = ble_error_code.PIN_MISSING;
        else if (error == 0x04)
            ble_error = ble_error_code.PIN_WRONG;
        else
            ble_error = ble_error_code.UNKONW_ERROR;
    }

    protected void setBleErrorCode(ble_error_code error)
    {
        ble_error = error;
    }

    public void setMissingBleFeaturesDetected(boolean value) {
        missingBleFeaturesDetected = value;
    }

    public boolean isMissingBleFeaturesDetected() {
        return missingBleFeaturesDetected;
    }

    public boolean hasScanData() {
        // Needs a device id plus at least one non-empty descriptive field. For example, address
        // "AA", licplate "" and serialno "12" gives true, but the same fields with no address or
        // ssid give false.
        if (hasDeviceId() && ((assetName != null && assetName.length() > 0) || (licplate != null && licplate.length() > 0) || (serialno != null && serialno.length() > 0)))
            return true;
        else
            return false;
    }

    public boolean hasDeviceId() {
        // deviceName does not count here, so a record with only a broadcast name has no device id.
        if ((address != null && address.length() > 0) || (ssid != null && ssid.length() > 0))
            return true;
        else
            return false;
    }

    public String getBestId4Ui() {
        return getBestId4Ui(false);
    }

    /**
     * Scan data is preferred in the order licplate, assetName, serialno, and hasScanData
     * guarantees one of them is non-empty. Without scan data, passing false falls back to
     * getBestDeviceId, while passing true returns null. For example, with only address "AA" and
     * deviceName "X", false gives "X" and true gives null.
     */
    public String getBestId4Ui(boolean fallback2DeviceId) {
        if (hasScanData()) {
            if (licplate != null && licplate.length() > 0) {
                return licplate;
            }

            if (assetName != null && assetName.length() > 0) {
                return assetName;
            }

            if (serialno != null && serialno.length() > 0) {
                return serialno;
            }
        }
        else if (!fallback2DeviceId && hasDeviceId())
        {
            return getBestDeviceId();
        }

        return null;
    }

    public String getBestDeviceId() {
        // The priority is deviceName, then ssid, then address, so the broadcast name wins even
        // though hasDeviceId ignores it.
        if (deviceName != null && deviceName.length() > 0) {
            return deviceName;
        } else if (ssid != null && ssid.length() > 0) {
            return ssid;
        } else if (address != null && address.length() > 0) {
            return address;
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        // A null deviceName prints as "null". Example output: "X( <type> w:- a:AA n:- l:- s:12 )".
        String text = deviceName + "(";
        if (obu != null)
            text += " " + obu.getType().toString();
        if (ssid != null && ssid.length() > 0)
            text += " w:" + ssid;
        else
            text += " w:-";
        if (address != null && address.length() > 0)
            text += " a:" + address;
        else
            text += " a:-";
        if (assetName != null  && assetName.length() > 0)
            text += " n:" + assetName;
        else
            text += " n:-";
        if (licplate != null  && licplate.length() > 0)
            text += " l:" + licplate;
        else
            text += " l:-";
        if (serialno != null  && serialno.length() > 0)
            text += " s:" + serialno;
        else
            text += " s:-";
        text += " )";
        return text;
    }

    public void setConnectedState(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isBleFound() {
        return bleFound;
    }

    public void setBleFound(boolean bleFound) {
        this.bleFound = bleFound;
    }

    public void setBleRssi(Integer rssi) {
        this.bleRssi = rssi;
    }

    public Integer getBleRssi() {
        return bleRssi;
    }

    public void setUpdatedTS(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getUpdatedTS() {
        return timestamp;
    }

    public Boolean isWifiEnabled() {
        return wifiEnabled;
    }

    public void setWifiEnabled(Boolean wifiEnabled) {
        this.wifiEnabled = wifiEnabled;
    }

    public boolean isWifiFound() { return wifiFound; }

    public void setWifiFound(boolean wifiFound) { this.wifiFound = wifiFound; }

    public void setWifiConnectedState(boolean connected) {
        this.wifiConnected = connected;
    }

    public boolean isWifiConnected() {
        return wifiConnected;
    }

    public void setDeviceName(String name) { this.deviceName = name; }

    public void setAssetName(String name) { this.assetName = name; }

    public void setLicplate(String licplate) { this.licplate = licplate; }

    public void setSerialno(String serialno) { this.serialno = serialno; }

    public String getDeviceName() {
        return deviceName;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) { this.ssid = ssid; }

    public String getAddress() {
        return address;
    }

    public String getAssetName() {
        return assetName;
    }

    public String getLicplate() {
        return licplate;
    }

    public String getSerialno() {
        return serialno;
    }

    public OBU getObu() {
        return obu;
    }

    public OBU.OBUType getObuType() {
        return obu != null ? obu.getType() : null;
    }

    public boolean isSameDevice(FleetDev otherDevice) {
        if (otherDevice != null) {
            // Only this record's found flags gate each comparison, and the other record's flags
            // are ignored, so a.isSameDevice(b) can differ from b.isSameDevice(a). Either an
            // address match or an SSID match is enough.
            if (bleFound && address != null && address.length() > 0) {
                if (address.equals(otherDevice.getAddress()))
                    return true;
            }
            if (wifiFound && ssid != null && ssid.length() > 0) {
                if (ssid.equals(otherDevice.getSsid()))
                    return true;
            }
        }
        return false; // none is properly set
    }

    public boolean isMatchingDevice(FleetDev otherDevice) {
        if (otherDevice != null) {
            if (deviceName != null && deviceName.length() > 0) {
                // Compares names and SSIDs crosswise, so one record's deviceName may match the
                // other's ssid, and the reverse. Unlike isSameDevice, no found flag is required.
                if (deviceName.equals(otherDevice.getSsid()) || deviceName.equals(otherDevice.getDeviceName()))
                    return true;
            }
            if (ssid != null && ssid.length() > 0) {
                if (ssid.equals(otherDevice.getDeviceName()) || ssid.equals(otherDevice.getSsid()))
                    return true;
            }
        }
        return false; // none is properly set
    }

    public void mergeInfo(FleetDev otherDevice)
    {
        if (otherDevice != null) {
            // Which branch runs depends on this record's own ids, and a non-empty address wins
            // even when ssid is also set. If neither is set, only the timestamp is merged. Neither
            // branch changes deviceName or obu.
            if (address != null && address.length() > 0) {
                // BLE dev, update wifi info from other dev
                ssid                = otherDevice.getSsid();
                wifiFound           = otherDevice.isWifiFound();
                wifiConnected       = otherDevice.isWifiConnected();
                wifiEnabled         = otherDevice.isWifiEnabled();

                if (serialno == null || serialno.length() == 0)
                    serialno = otherDevice.getSerialno();       // possibly set serial number from WIFI
            }else if (ssid != null && ssid.length() > 0) {
                // WIFI dev, update ble info from other dev
                address             = otherDevice.getAddress();
                bleFound            = otherDevice.isBleFound();
                connected           = otherDevice.isConnected();
                wifiEnabled         = otherDevice.isWifiEnabled();
                assetName           = otherDevice.getAssetName();
                licplate            = otherDevice.getLicplate();
                serialno            = otherDevice.getSerialno();    // possibly override serial number from BLE

                bleRssi             = otherDevice.getBleRssi();
                ble_error           = otherDevice.getBleErrorCode();
                missingBleFeaturesDetected = otherDevice.isMissingBleFeaturesDetected();
            }

            // update timestamp (use most recent)
            if (otherDevice.getUpdatedTS() > timestamp) {
                timestamp = otherDevice.getUpdatedTS();
            }
        }
    }
}
