/*
 * Tracks the best location fix for other components by passing fixes from a network listener, a
 * GPS listener and both providers' last known locations through isBetterLocation into the shared
 * mCurrentBestLocation. onLoad starts the listeners and onShutdown removes them, while onTimer
 * with id 1 restarts them when the GPS request has not succeeded. getCurrentBestLocation reads the
 * shared field, and enableLocations only gates that read: listeners keep running and updating the
 * field while it is disabled. Every request needs both fine and coarse location permission.
 */
package com.torlerel.android.comp.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.PermissionChecker;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.msg.ETFMessage;
import com.solmetor.app.android.core.helper.LocationHelper;

import java.util.Date;

/**
 * Component for location provision to others.
 *
 */
public class CompLocation extends Component implements ILocation {

	public static final String TAG = "CompLocation";

	private boolean mEnableLocations = true; 
	
    private Location mCurrentBestLocation = null;

    /**
     * 2 * 60 * 1000 = 120000 milliseconds, compared against differences of Location.getTime()
     * values, which are also in milliseconds.
     */
    private static final int MAX_TIME_DIFF = 2*60*1000;

    private final Context mContext;

    public CompLocation(String name, Context context) {
        super(name);
        this.mContext = context;
    }

    @Override
    public void trigger(ETFMessage msg) {
    }

    /* (non-Javadoc)
	 * @see com.torlerel.android.comp.location.ILocation#getCurrentBestLocation()
	 */
    @Override
	public Location getCurrentBestLocation() {
        if (mEnableLocations) {
            // Can still be null while enabled, before any provider has delivered a fix or a last
            // known location.
            return mCurrentBestLocation;
        } else
        	return null;
    }

    /* (non-Javadoc)
	 * @see com.torlerel.android.comp.location.ILocation#enableLocations(boolean)
	 */
    @Override
	public void enableLocations(boolean enable) {
    	mEnableLocations = enable;
    }
  
    /* (non-Javadoc)
	 * @see com.torlerel.android.comp.location.ILocation#areLocationsEnabled()
	 */
    @Override
	public boolean areLocationsEnabled() {
    	return mEnableLocations;
    }
    
   // -------------------------------------------------------------------------------
    
    private final LocationListener mLocationListenerGps = new LocationListener() {
        // Both listeners write the same field, so a later network fix replaces a GPS fix only when
        // isBetterLocation accepts it against that GPS fix.
        public void onLocationChanged(Location location) {
            Log.d(TAG, "GPS location changed: " + location.toString()+ " Time: " + new Date(location.getTime()));
            if (isBetterLocation(location, mCurrentBestLocation)) {
                mCurrentBestLocation = location;
                Log.d(TAG, "Updating current best location");
            }
        }
		public void onProviderDisabled(String provider) {
			Log.i(TAG, "GPS Provider disabled.");
		}
		public void onProviderEnabled(String provider) {
			Log.i(TAG, "GPS Provider enabled.");
		}
		// Status codes are turned into names only for the log; any other code logs as UNKNOWN.
		public void onStatusChanged(String provider, int status, Bundle extras) {
			String sStatus;
			switch (status) {
			case LocationProvider.AVAILABLE: sStatus = "AVAILABLE"; break; 
			case LocationProvider.OUT_OF_SERVICE: sStatus = "OUT_OF_SERVICE"; break; 
			case LocationProvider.TEMPORARILY_UNAVAILABLE: sStatus = "TEMPORARILY_UNAVAILABLE"; break; 
			default: sStatus = "UNKNOWN"; break;
			}
            Log.d(TAG, "GPS Provider status changed: "+ sStatus);
		}
	};

	private final LocationListener mLocationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            Log.d(TAG, "Network location changed: " + location.toString()+ " Time: " + new Date(location.getTime()));
            if (isBetterLocation(location, mCurrentBestLocation)) {
                mCurrentBestLocation = location;
                Log.d(TAG, "Updating current best location");
            }
        }
        public void onProviderDisabled(String provider) {
			Log.i(TAG, "Network Provider disabled.");
        }
        public void onProviderEnabled(String provider) {
			Log.i(TAG, "Network Provider enabled.");
        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Set only when the GPS update request reports success; it alone decides whether
     * startLocationListener returns early and whether onTimer retries.
     */
    boolean mIsLocationListenerStarted = false;
    /**
     * Set once the network request call returns without an exception, whatever that call reported.
     */
    boolean mIsNetworkListenerStarted = false;
    /**
     * Counts onTimer calls with id 1 while GPS is not started; it is reset only after a restart,
     * so a count reached before GPS came up is kept.
     */
    int m_iCntRetryStartUp = 0;
    /**
     * 2 * 60 = 120 such timer calls before a restart is attempted.
     */
    int m_iRetryStartUpDelay = 2*60;
    
    @Override
    public void onLoad() {
    	startLocationListener();
    }
    
    @Override
    public void onShutdown() {
    	stopLocationListener();
    }
    
	@Override
	public void onTimer(int iId) {
		if(iId == 1){
			if (!mIsLocationListenerStarted) {
				// Example: starting from 0, the 120th call made while GPS is not started stops
				// both listeners, starts them again and sets the counter back to 0.
				if (++m_iCntRetryStartUp >= m_iRetryStartUpDelay) {
					Trace.e(TAG, "LocationListerner didn't start properly => will try to stop and restart");
					stopLocationListener();
					startLocationListener();
					m_iCntRetryStartUp = 0;
				}
			}
		}
	}

    private void startLocationListener() {
        // Keyed on the GPS flag only: if just the network listener started, a further call
        // requests network updates again, which is why onTimer stops the listeners first.
        if (mIsLocationListenerStarted) {
        	return;
        }

        try {
	    	Log.i(TAG, "Start listening for location updates");

            LocationManager locationManager = LocationHelper.getLocationManager(mContext);

            // Initialize the location fields
            Location lastKnownLocation = null;
	        // Both permissions must be granted; otherwise lastKnownLocation stays null and
	        // isBetterLocation leaves the best location unchanged.
	        if (PermissionChecker.checkSelfPermission(mContext, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && 
	        	PermissionChecker.checkSelfPermission(mContext, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) { 
	        	lastKnownLocation = LocationHelper.getLastKnownLocation(mContext, locationManager, LocationManager.NETWORK_PROVIDER);
	        }
	        if (lastKnownLocation != null) {
                Log.d(TAG, "Last known Network location: " + lastKnownLocation + " Time: " + new Date(lastKnownLocation.getTime()));
            }
            // The network fix is checked first, and the GPS fix below is then compared against
            // whichever won, so the best of the earlier best, the network fix and the GPS fix is
            // kept.
            if (isBetterLocation(lastKnownLocation, mCurrentBestLocation)) {
                mCurrentBestLocation = lastKnownLocation;
                Log.d(TAG, "Updating current best location");
            }

	        if (PermissionChecker.checkSelfPermission(mContext, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && 
	        	PermissionChecker.checkSelfPermission(mContext, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) { 
	        	// The permission check is the same as above, so without permissions both steps see
	        	// null rather than a leftover network fix.
	        	lastKnownLocation = LocationHelper.getLastKnownLocation(mContext, locationManager, LocationManager.GPS_PROVIDER);
	        }
	        if (lastKnownLocation != null) {
                Log.d(TAG, "Last known GPS location: " + lastKnownLocation + " Time: " + new Date(lastKnownLocation.getTime()));
            }
            if (isBetterLocation(lastKnownLocation, mCurrentBestLocation)) {
                mCurrentBestLocation = lastKnownLocation;
                Log.d(TAG, "Updating current best location");
            }

            // Each provider has its own try, so an IllegalArgumentException from the network
            // request still lets the GPS request run.
            try {
    	        if (PermissionChecker.checkSelfPermission(mContext, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && 
    	        	PermissionChecker.checkSelfPermission(mContext, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					LocationHelper.requestLocationUpdates(mContext, locationManager, LocationManager.NETWORK_PROVIDER, 10 * 1000, 0, mLocationListenerNetwork);
					mIsNetworkListenerStarted = true;
    	        }

            } catch (java.lang.IllegalArgumentException ex) {
            	Log.w(TAG, "Failed to request location updates from network provider", ex);
            }

            try {
    	        if (PermissionChecker.checkSelfPermission(mContext, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && 
    	        	PermissionChecker.checkSelfPermission(mContext, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// The helper's boolean result decides the GPS flag, unlike the network request
					// above, whose result is not checked.
					if (!LocationHelper.requestLocationUpdates(mContext, locationManager, LocationManager.GPS_PROVIDER, 10 * 1000, 0, mLocationListenerGps)) {
                        mIsLocationListenerStarted = false;
					} else {
	                    mIsLocationListenerStarted = true;
					}
    	        } else {
                    mIsLocationListenerStarted = false;
    	        }

            } catch (java.lang.IllegalArgumentException ex) {
            	Log.w(TAG, "Failed to request location updates from gps provider", ex);
                mIsLocationListenerStarted = false;
            }
            
        } catch (Exception ex) {
        	// Any other failure, including one from getLocationManager, leaves GPS marked as not
        	// started, which lets onTimer retry later.
        	Log.e(TAG, "startLocationListener() failed", ex);
        	mIsLocationListenerStarted = false;
        }
    }
        
	private void stopLocationListener() {
		try {
			// Does nothing unless the GPS request succeeded or the network listener was requested.
			if (!mIsLocationListenerStarted && !mIsNetworkListenerStarted) {
				return;
			}
	    	Log.i(TAG, "Stop listening for location updates");
			// Remove the location listeners
	        LocationManager locationManager = LocationHelper.getLocationManager(mContext);
			// Both listeners are removed whichever one was requested; the flags below are cleared
			// even when no LocationManager is available.
			if (locationManager != null) {
		        if (mLocationListenerNetwork != null) {
		        	Log.d(TAG, "removing location listener: Network");
		            LocationHelper.removeLocationUpdates(locationManager, mLocationListenerNetwork);
		        }
		        if (mLocationListenerGps != null) {
		        	Log.d(TAG, "removing location listener: GPS");
		            LocationHelper.removeLocationUpdates(locationManager, mLocationListenerGps);
		        }
			}
			
            mIsLocationListenerStarted = false;
            mIsNetworkListenerStarted = false;
			
		} catch (Exception ex) {
			// If a removal throws, the flags keep their values, so a following
			// startLocationListener may return early.
			Log.e(TAG, "stopLocationListener() failed", ex);
		}
	}

    /** Determines whether one Location reading is better than the current Location fix
      * @param location  The new Location that you want to evaluate
      * @param currentBestLocation  The current Location fix, to which you want to compare the new one
      */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        
    	// Decision order: null inputs first, then a time gap of more than two minutes either way,
    	// then accuracy, then recency combined with accuracy and provider.
    	if (location == null) {
            // No new location is never better
            Log.v(TAG, "no location");
            return false;
        }
        if (currentBestLocation == null) {
            // A new location is always better than no location
            Log.v(TAG, "no best location");
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // The comparisons are strict: a fix exactly 120000 ms newer is not significantly newer and
        // falls through to the accuracy checks.
        boolean isSignificantlyNewer = timeDelta > MAX_TIME_DIFF;
        boolean isSignificantlyOlder = timeDelta < -MAX_TIME_DIFF;
        boolean isNewer = timeDelta > 0;

        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            Log.v(TAG, "new location is significantly newer");
            return true;
        // If the new location is more than two minutes older, it must be worse
        } else if (isSignificantlyOlder) {
            Log.v(TAG, "new location is significantly older");
        	return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
        	Log.v(TAG, "new location is more accurate");
            return true;
        } else if (isNewer && !isLessAccurate) {
        	Log.v(TAG, "new location is newer and equally accurate");
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
        	Log.v(TAG, "new location is newer and not significantly less accurate and from same provider");
            return true;
        }
        // Also reached for equal time and equal accuracy, because isNewer needs a positive time
        // delta.
        Log.v(TAG, "new location is not better than current best location");
        return false;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null provider names count as the same provider.
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }

}
