package com.zendazo.lib_activation;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.AssetIdSupplier;

import eu.ralvara.common.android.helper.PermissionHelper;

/**
 * Class to check if Android Device has same Preferences as Logged in before
 */
public class ActivationDeviceCheckHelper {

    /**
     * Returns {@code true}, if and only if an activated hostId is stored in preferences,
     * and if the current deviceId is equal to the one in preferences (or none is stored yet),
     * and the device's permission of READ_PHONE_STATE is granted.
     * <p/>
     * If there is no such preference stored yet, {@code false} is returned (the app should then show the activation screen).
     */
    public static boolean hasHostAndDeviceCheckIsOk(final Context context) {
        // Only the presence of the hostId key counts here, so an empty stored value still passes
        // this step.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // check if the user has set it's device in the past
        if (!preferences.contains("activation.hostid")) {
            return false;
        }

        // check if the user allowed the phone state(imei)
        if (PermissionHelper.getMissingPermissions(context, new String[]{Manifest.permission.READ_PHONE_STATE}) != null) {
            // The user denied read phone state,
            return false;
        }

        // Get the current suggestion for a deviceId
        final String deviceId = AssetIdSupplier.getBestDeviceId(context);

        // Without a deviceId there is nothing to compare or store, so the check fails.
        if (StringUtils.isEmpty(deviceId)){
            return false;
        }

        // check if this was previously stored
        if (!preferences.contains("activation.deviceid")) {
            // Store the new mapping
            preferences.edit().putString("activation.deviceid", deviceId).apply();
            // A hostId is stored but no deviceId yet: the current deviceId is adopted and the
            // check passes.
            return true;
        }
        else{
            // compare the stored deviceId with the suggested one
            String storedDeviceId = preferences.getString("activation.deviceid","");
            // Any difference from the stored deviceId fails the check.
            return deviceId.equals(storedDeviceId);
        }
    }
}
