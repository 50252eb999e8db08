/*
 * Wraps Android location calls so that failures never reach the caller: each method swallows
 * exceptions and falls back to null or false. Callers first obtain a LocationManager with
 * getLocationManager and then pass it to the other methods, which check it for null.
 * getLastKnownLocation and requestLocationUpdates both act only when fine and coarse location
 * permission are both granted. locationIsEnabled looks up its own manager instead.
 */
package com.solmetor.app.android.core.helper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.PermissionChecker;

public class LocationHelper {
    /**
     * Returns null when the system service lookup throws, so any later call must handle a null
     * manager.
     */
    public static LocationManager getLocationManager(Context context) {
        LocationManager retval = null;

        try {
            retval = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        } catch (Exception ex) { }

        return retval;
    }

    public static Location getLastKnownLocation(Context context, LocationManager locationManager, String locationProvider) {
        Location retval = null;

        try {
            // Both permissions must be granted; if either is denied the manager is never queried
            // and the result stays null.
            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED &&
                    PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) {
                if (locationManager != null) {
                    retval = locationManager.getLastKnownLocation(locationProvider);
                }
            }
        } catch (Exception ex) { }

        return retval;
    }

    /**
     * Any exception, including one from a null manager or listener, is discarded and the call just
     * returns.
     */
    public static void removeLocationUpdates(LocationManager locationManager, LocationListener locationListener) {
        try {
            locationManager.removeUpdates(locationListener);
        } catch (Exception ex) { }
    }

    /**
     * The permission checks inside the method justify suppressing the lint warning. The method
     * returns true only when registration was reached and did not throw.
     */
    @SuppressLint("MissingPermission")
    public static boolean requestLocationUpdates(Context context, LocationManager locationManager, String locationProvider, long minTime, float minDistance, LocationListener locationListener) {
        boolean retval = false;

        try {
            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED &&
                    PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) {
                if (locationManager != null) {
                    // Passing the main looper makes the listener callbacks arrive on the main
                    // thread, whichever thread registered them.
                    locationManager.requestLocationUpdates(locationProvider, minTime, minDistance, locationListener, Looper.getMainLooper());
                    retval = true;
                }
            }
        } catch (Exception ex) { }

        return retval;
    }

    /**
     * Only the GPS provider is checked, so a device with only network location enabled reports
     * false; any exception also gives false.
     */
    public static boolean locationIsEnabled(Context context) {
        boolean retval = false;
        try {
            LocationManager locationMananger = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            retval = locationMananger.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex){ }
        return retval;
    }
}
