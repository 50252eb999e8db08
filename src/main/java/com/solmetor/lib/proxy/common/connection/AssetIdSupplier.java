/*
 * Static helpers that derive identifiers for the device. One reads the stored activation host id
 * from default shared preferences. Another returns an "A!"-prefixed IMEI or serial. The third
 * builds an activation id from the SSAID on API 28 and above, or from the Wi-Fi MAC below that.
 */
package com.solmetor.lib.proxy.common.connection;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import com.torlerel.rt.core.Trace;
import com.solmetor.app.android.core.helper.DeviceIdHelper;
import com.solmetor.lib.proxy.common.R;

public class AssetIdSupplier {

    public static final String TAG = "AssetIdSupplier";

    public static String getBestAssetId(Context context) {

        // Returns an empty string when no host id has been stored.
        String assetId = PreferenceManager.getDefaultSharedPreferences(context).getString("activation.hostid", "");
        return assetId;
    }

    // tries IMEI first, then the device serial
    public static String getBestDeviceId(Context context) {
        String bestDeviceId = null;

        try {
            String imei = DeviceIdHelper.getImei(context);
            if (imei != null && !imei.equals("")) {
                return "A!" + imei;
            }
        } catch (Exception e) {
            Trace.e(TAG, "Error getting IMEI", e);
        }

        String phoneSerial = DeviceIdHelper.getSerial(context, true);
        // A serial equal to "unknown" in any letter case is skipped here.
        if (phoneSerial != null && !phoneSerial.equals("") && !phoneSerial.toUpperCase().equals("UNKNOWN")) {
            return "A!" + phoneSerial;
        }

        String hostId = null;
        try {
            hostId = DeviceIdHelper.getWifiMacAddress();
        } catch (Exception e) {
            Trace.e(TAG, "Error getting wifi MAC address", e);
            phoneSerial = null;
            hostId = null;
        }

        if (hostId != null) {
            hostId = hostId.replace(":", "-");
        }

        // Returns null when the serial is null or empty, or when the MAC lookup threw, since that
        // clears the serial.
        if (phoneSerial != null && !phoneSerial.equals("")) {
            bestDeviceId = "A!" + phoneSerial;
        }

        return bestDeviceId;
    }

    public static String getSygicActivationId(Context context) {
        String phoneHostId = null;
        //Android 9 and above do not allow a gps-app to access the wifi-mac address
        //(this makes the GPS-activation code appear 020000000000 every time!)
        //so use the android id there
        if (Build.VERSION.SDK_INT >= 28) {
            // The SSAID is returned as-is, without the separator handling below.
            phoneHostId = DeviceIdHelper.getSSAID(context);
        } else {
            try {
                phoneHostId = DeviceIdHelper.getWifiMacAddress();
            } catch (Exception e) {
                Trace.e(TAG, "Error getting wifi MAC address", e);
                phoneHostId = null;
            }

            if (phoneHostId != null) {
                phoneHostId = phoneHostId.replace(":", "");
                // This one value is replaced by the localized R.string.sygic_no_wifi text.
                if (phoneHostId.equals("020000000000")) {
                    phoneHostId = context.getResources().getString(R.string.sygic_no_wifi);
                } else {
                    // Dashes are removed too, so both colon- and dash-separated forms end up as a
                    // plain run of characters.
                    phoneHostId = phoneHostId.replace("-", "");
                }
            } else {
                // A MAC lookup that returned null or threw yields "n/a".
                phoneHostId = "n/a";
            }
        }
        return phoneHostId;
    }
}
