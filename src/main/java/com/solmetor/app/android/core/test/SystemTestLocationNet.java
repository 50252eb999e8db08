/*
 * Checks network-based location in the same two stages as the GPS test. It first requires a last
 * known NETWORK_PROVIDER fix; then it registers mLocationListenerNetwork, sleeps 30 seconds on the
 * calling thread and passes only if a fix arrived with a timestamp after the test started.
 * mLastNetworkLocationUpdate is shared between the listener and runActualTest: it is cleared
 * before registration and read after the wait, and the listener is unregistered afterwards. Both
 * run() and runUiTest() route into runActualTest, with the stored context or the activity
 * respectively.
 */
package com.solmetor.app.android.core.test;

import android.Manifest;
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

public class SystemTestLocationNet extends SystemTestBase
{
    /**
     * Context used by run(); copies made by getCopy() have it set to null.
     */
    private Context mContext = null;
    public SystemTestLocationNet(Context context)
    {
        id = "LocationHelperNet";
        description = "tests if we can help ourselves to some NETWORK location data\nNOTE:this test takes ~30s to finish";
        preconditions =
                "location permissions and adapter enabled on device";
        mSkipInAllTests = true;
        mContext = context;
    }

    public SystemTestLocationNet getCopy() {
        SystemTestLocationNet newTest = new SystemTestLocationNet(null);
        newTest.result.setValue(result.getResultState());
        newTest.result.setMessage(result.getMessage());
        return newTest;
    }

    @Override
    public SystemTestResult runUiTest(Activity activity)
    {
        return runActualTest(activity);
    }

    @Override
    public SystemTestResult run()
    {
        return runActualTest(mContext);
    }

    /**
     * Millisecond timestamp of the most recent network fix seen by the listener; 0 means nothing
     * has been received since the last reset.
     */
    long mLastNetworkLocationUpdate = 0;
    /**
     * Only onLocationChanged matters to the test; it stores the fix time, and the other callbacks
     * do nothing.
     */
    private LocationListener mLocationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            mLastNetworkLocationUpdate = location.getTime();
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) {}
    };

    public SystemTestResult runActualTest(Context context)
    {
        SystemTestMessageBuilder msgBuilder = new SystemTestMessageBuilder(this);
        try
        {
            LocationManager locationManager;
            locationManager = LocationHelper.getLocationManager(context);
            if (locationManager == null)
            {
                return SystemTestResult.createError(msgBuilder.build("can not get LocationManager"));
            }
            boolean hasError = false;
            // Both fine and coarse permission are required; if either is denied the test returns
            // NOK before reading the last known location.
            if(PermissionChecker.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || PermissionChecker.checkSelfPermission(context,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
            )
            {
                return SystemTestResult.createError(msgBuilder.build("can not get LastKnownLocation NETWORK_PROVIDER - PERMISSIONS"));
            }
            // A missing last known network fix ends the test as NOK, so the update phase is
            // reached only when some earlier fix exists.
            Location networkLocation = LocationHelper.getLastKnownLocation(context, locationManager, LocationManager.NETWORK_PROVIDER);
            if(networkLocation == null)
            {
                return SystemTestResult.createError(msgBuilder.build("can not get LastKnownLocation NETWORK_PROVIDER"));
            }
            msgBuilder.addLine("Last known Network location: " + networkLocation + " Time: " + new Date(networkLocation.getTime()));

            /*
            starting test code for location updates
             */
            mLastNetworkLocationUpdate = 0L;
            // The timestamp was reset just above so that a value from an earlier run cannot pass.
            // A delivered fix counts only if it is newer than this moment: starting at 2000000, a
            // fix at 2015000 passes and one at 1999000 does not.
            long testStartTime = new Date().getTime();
            try
            {
                if(PermissionChecker.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && PermissionChecker.checkSelfPermission(context,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                )
                {
                    // Asks for updates at least 10 * 1000 = 10000 ms apart with a 0 m minimum
                    // distance, which gives three intervals within the 30 s wait. A false return
                    // is logged and sets hasError, and the wait still follows.
                    boolean requestStatus = LocationHelper.requestLocationUpdates(context, locationManager, LocationManager.NETWORK_PROVIDER, 10 * 1000L, 0.0f, mLocationListenerNetwork);
                    if(requestStatus)
                    {
                        msgBuilder.addLine("requestLocationUpdates: NETWORK_PROVIDER");
                    }
                    else
                    {
                        msgBuilder.addLine("Failed: requestLocationUpdates: NETWORK_PROVIDER");
                        hasError = true;
                    }
                }
            }
            catch(Exception e)
            {
                // If requesting updates throws, the test returns NOK immediately without the 30 s
                // wait.
                return SystemTestResult.createError(msgBuilder.build("can not requestLocationUpdates NETWORK_PROVIDER"));
            }

            msgBuilder.addLine("waiting for LocationUpdates");
            // Sleeps 30000 ms on the calling thread while the listener collects updates.
            Thread.sleep(30000L);

            // The comparison is strictly greater, so an untouched value of 0 or a fix timed
            // exactly at the start counts as no update.
            if(mLastNetworkLocationUpdate > testStartTime)
                msgBuilder.addLine("NetworkLocation: received update");
            else
            {
                msgBuilder.addLine("Failed: NetworkLocation: no update");
                hasError = true;
            }

            // Updates are removed after the check regardless of its outcome.
            LocationHelper.removeLocationUpdates(locationManager,mLocationListenerNetwork);
            msgBuilder.addLine("Stopepd LocationUpdates");

            // A failed request or a missing update ends here as NOK, and the message lists every
            // failed step.
            if(hasError)
            {
                return SystemTestResult.createError(msgBuilder.build("Failed during update tests"));
            }
        } catch (Exception e) {
            return SystemTestResult.createError(msgBuilder.build("exception in test: " + e.getMessage()));
        }

        // Success is returned only when nothing above returned early or set hasError.
        return SystemTestResult.createSuccess(msgBuilder.build("great success!"));

    }
}
