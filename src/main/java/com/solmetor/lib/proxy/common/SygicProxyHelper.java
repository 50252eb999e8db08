/*
 * Builds a device identifier for activation: the SSAID on Android P and later, otherwise the Wi-Fi
 * MAC address with separators removed, a string resource when that address equals a fixed value,
 * or "n/a" when no address can be read.
 */
package com.solmetor.lib.proxy.common;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.torlerel.rt.core.Trace;
import com.solmetor.app.android.core.helper.DeviceIdHelper;

public class SygicProxyHelper {

    public static String getSygicActivationId(Context context){
        // asset id required for sygic activation
        String assetID;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            assetID = DeviceIdHelper.getSSAID(context);
        } else {
            String macAddress;
            // Any exception is logged and treated as no address, which leads to the "n/a" result.
            try {
                macAddress = DeviceIdHelper.getWifiMacAddress();
            } catch (Exception e) {
                Trace.e("AssetIdSupplier", "Error getting wifi MAC address", e);
                macAddress = null;
            }
            if (macAddress != null) {
                macAddress = macAddress.replace(":", "");
                // The comparison runs on the colon-free form, so an address given as
                // "02:00:00:00:00:00" is caught here.
                if (macAddress.equals("020000000000")) { //$NON-NLS-1$
                    // if mac address can't be used for whatever reason
                    final Resources remoteResources = context.getResources();
                    macAddress = remoteResources.getString(R.string.sygic_no_wifi);
                } else {
                    // Hyphens are removed only in this branch, after the comparison, so a
                    // hyphenated address is never matched against the fixed value.
                    macAddress = macAddress.replace("-", ""); //$NON-NLS-1$
                }
                assetID = macAddress;
            } else {
                assetID = "n/a";
            }
        }
        return assetID;
    }
}
