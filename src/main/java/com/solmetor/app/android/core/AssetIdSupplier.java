/*
 * Supplies the two activation identifiers. The asset id is read back from the default shared
 * preferences. The device id is taken from DeviceIdHelper sources, IMEI first and then the serial
 * number, and is prefixed with "A!".
 */
package com.solmetor.app.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torlerel.rt.core.Trace;
import com.solmetor.app.android.core.helper.DeviceIdHelper;

public class AssetIdSupplier {

    public static final String TAG = "AssetIdSupplier";

    public static final String ACTIVATION_HOSTID = "activation.hostid";
    public static final String ACTIVATION_DEVICEID = "activation.deviceid";

    /**
     * Returns whatever is stored under the host-id key, or the empty-string default when nothing
     * is stored.
     */
    public static String getBestAssetId(final Context appContext){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        String assetId = sp.getString(ACTIVATION_HOSTID, "");
        return assetId;
    }
    public static String getBestDeviceId(final Context appContext){
        String imei = null;
        try {
            imei = DeviceIdHelper.getImei(appContext);
        } catch(Exception e) {
            Trace.e(TAG, "Error getting IMEI", e);
        }
        // An IMEI wins outright, e.g. "123" gives "A!123"; a failure to read it is only logged, so
        // the serial fallback still runs.
        if (imei != null && !imei.equals("")) {
            return "A!" + imei;
        }

        // Passing true can block this thread on SDK levels from O up to P until phone-state
        // permission is granted; see DeviceIdHelper.getSerial.
        String serialNo = DeviceIdHelper.getSerial(appContext, true);
        // Serial values reading "unknown" in any letter case are rejected here, as are null and
        // empty values.
        if (serialNo != null && !serialNo.equals("") && !serialNo.toUpperCase().equals("UNKNOWN")) {
            return "A!" +serialNo;
        }

        String macAddress = null;
        try {
            macAddress = DeviceIdHelper.getWifiMacAddress();
        } catch(Exception e) {
            Trace.e(TAG, "Error getting wifi MAC address", e);
            serialNo = null;
        }
        if(macAddress != null) macAddress.replace(":", "-");
        if (serialNo != null && !serialNo.equals("")) {
            return "A!" +serialNo;
        }
        return null;
    }
}
