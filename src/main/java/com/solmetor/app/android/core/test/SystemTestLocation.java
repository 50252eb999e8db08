/*
 * Runs a device self-test that checks location access: the last known network and GPS fixes, then
 * live updates from both providers. runActualTest() verifies the LocationManager and permissions,
 * logs both last known fixes, and registers two listeners with a 10 s interval. It then blocks for
 * 30 s and checks whether each listener recorded a fix newer than the moment setup began. Messages
 * accumulate in one SystemTestMessageBuilder, and every exit returns an error or success result
 * built from it. run() uses the stored context, while runUiTest() uses the given Activity.
 */
package com.solmetor.app.android.core.test;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.PermissionChecker;

import com.solmetor.app.android.core.helper.LocationHelper;

import java.util.Date;

public class SystemTestLocation extends SystemTestBase {
    private Context mContext = null;
    /**
     * Written by the two listener callbacks and read by runActualTest() after its sleep; volatile
     * makes a callback's write visible to the waiting thread. Each holds the fix time (epoch ms)
     * of the latest update, or 0 after a reset.
     */
    volatile long mLastNetworkLocationUpdate = 0;
    volatile long mLastGpsLocationUpdate = 0;

    /**
     * The context is kept only for run(); getCopy() builds instances with null because the copy
     * exists only to carry a result.
     */
    public SystemTestLocation(Context c) {
        id = "LocationHelper";
        description = "tests if we can help ourselves to some location data\nNOTE:this test takes ~30s to finish";
        preconditions = "location permissions and adapter enabled on device";
        mSkipInAllTests = true;
        mContext = c;
    }

    @Override
    public SystemTestLocation getCopy() {

        // The copy takes only the result state and message; the context and update timestamps are
        // not carried over.
        SystemTestLocation cpy = new SystemTestLocation(null);
        cpy.result.setValue(result.getResultState());
        cpy.result.setMessage(result.getMessage());
        return cpy;
    }


    @Override
    public SystemTestResult runUiTest(Activity act) {
        return runActualTest(act);
    }

    @Override
    public SystemTestResult run() {
        return runActualTest(mContext);
    }

    /**
     * Each failed precondition returns at once with an error naming the step, so later steps run
     * only when earlier ones pass. Failures in the live-update phase only set err and are reported
     * together at the end, so the message lists both providers' outcomes.
     */
    public SystemTestResult runActualTest(Context context) {
        SystemTestMessageBuilder msg = new SystemTestMessageBuilder(this);
        try {
            LocationManager locationManager = LocationHelper.getLocationManager(context);


            if (locationManager == null)
                return SystemTestResult.createError(msg.build("can not get LocationManager"));

            // Both fine and coarse permission must be granted; missing either one ends the test
            // before any provider is queried.
            if (PermissionChecker.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    PermissionChecker.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return SystemTestResult.createError(msg.build("can not get LastKnownLocation NETWORK_PROVIDER - PERMISSIONS"));

            Location loc = LocationHelper.getLastKnownLocation(context, locationManager, LocationManager.NETWORK_PROVIDER);
            if (loc == null)
                return SystemTestResult.createError(msg.build("can not get LastKnownLocation NETWORK_PROVIDER"));

            msg.addLine("Last known Network location: " + loc.toString() + " Time: " + new Date(loc.getTime()));

            if (PermissionChecker.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    PermissionChecker.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                return SystemTestResult.createError(msg.build("can not get LastKnownLocation GPS_PROVIDER - PERMISSIONS"));

            loc = LocationHelper.getLastKnownLocation(context, locationManager, LocationManager.GPS_PROVIDER);
            if (loc == null)
                return SystemTestResult.createError(msg.build("can not get LastKnownLocation GPS_PROVIDER"));

            msg.addLine("Last known GPS location: " + loc.toString() + " Time: " + new Date(loc.getTime()));


            // Reset so a timestamp left by an earlier run of this instance cannot count as an
            // update in this run.
            mLastNetworkLocationUpdate = 0;
            mLastGpsLocationUpdate = 0;
            // Baseline for the update checks: only a fix whose time is later than this wall-clock
            // instant counts as received.
            long updateTimeBeforeSetup = new Date().getTime();
            boolean err = false;

            try {
                // The inner if is the body of the permission check, so without both permissions
                // nothing is registered or logged and err stays false; the 30 s wait then ends
                // with "no update" for this provider.
                if (PermissionChecker.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        PermissionChecker.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    if (!LocationHelper.requestLocationUpdates(context, locationManager, LocationManager.NETWORK_PROVIDER, 10 * 1000, 0, mLocationListenerNetwork)) {
                        msg.addLine("Failed: requestLocationUpdates: NETWORK_PROVIDER");
                        err = true;
                    } else {
                        msg.addLine("requestLocationUpdates: NETWORK_PROVIDER");
                    }

            } catch (Exception ex) {
                // Nothing is registered yet when the network request throws, so there is nothing
                // to remove before returning.
                return SystemTestResult.createError(msg.build("can not requestLocationUpdates NETWORK_PROVIDER"));
            }
            try {
                if (PermissionChecker.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        PermissionChecker.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    if (LocationHelper.requestLocationUpdates(context, locationManager, LocationManager.GPS_PROVIDER, 10 * 1000, 0, mLocationListenerGps)) {
                        msg.addLine("requestLocationUpdates: GPS_PROVIDER");
                    } else {
                        msg.addLine("Failed: requestLocationUpdates: GPS_PROVIDER");
                        err = true;
                    }

            } catch (Exception ex) {
                // The network listener may already be registered at this point, so both are
                // removed before returning.
                LocationHelper.removeLocationUpdates(locationManager, mLocationListenerNetwork);
                LocationHelper.removeLocationUpdates(locationManager, mLocationListenerGps);
                return SystemTestResult.createError(msg.build("can not requestLocationUpdates GPS_PROVIDER"));
            }


            msg.addLine("waiting for LocationUpdates");
            try {
                // Blocks the calling thread for the full 30 s with no early exit; the "~30s" in
                // the description refers to this wait.
                Thread.sleep(30 * 1000);
            } catch (InterruptedException ie) {
                // The listeners are removed before the exception is rethrown; the outer catch then
                // turns it into an "exception in test" error.
                LocationHelper.removeLocationUpdates(locationManager, mLocationListenerNetwork);
                LocationHelper.removeLocationUpdates(locationManager, mLocationListenerGps);
                throw ie;
            }
            // Example: setup at 1,000,000 ms and a network fix stamped 1,012,000 ms passes; if no
            // callback ran, the field is still 0 and the check fails.
            if (mLastNetworkLocationUpdate > updateTimeBeforeSetup) {
                msg.addLine("NetworkLocation: received update");
            } else {
                msg.addLine("Failed: NetworkLocation: no update");
                err = true;
            }
            if (mLastGpsLocationUpdate > updateTimeBeforeSetup) {
                msg.addLine("GpsLocation: received update");
            } else {
                msg.addLine("Failed: GpsLocation: no update");
                err = true;
            }

            // Removal runs on this path whether or not the update checks passed, so the listeners
            // never outlive a completed test.
            LocationHelper.removeLocationUpdates(locationManager, mLocationListenerNetwork);
            LocationHelper.removeLocationUpdates(locationManager, mLocationListenerGps);
            msg.addLine("Stopepd LocationUpdates");
            // err collects a failed registration or a missing update from either provider; any one
            // of these fails the whole test.
            if (err)
                return SystemTestResult.createError(msg.build("Failed during update tests"));
        } catch (Exception ex) {
            // Catches anything thrown above, including the InterruptedException rethrown after the
            // sleep, and reports its message.
            return SystemTestResult.createError(msg.build("exception in test: " + ex.getMessage()));
        }

        return SystemTestResult.createSuccess(msg.build("great success!"));
    }

    /**
     * Only onLocationChanged does work: it records the fix's own time. The other callbacks are
     * empty because the test checks only whether an update arrived.
     */
    private LocationListener mLocationListenerGps = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLastGpsLocationUpdate = location.getTime();

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    private LocationListener mLocationListenerNetwork = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLastNetworkLocationUpdate = location.getTime();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

}
