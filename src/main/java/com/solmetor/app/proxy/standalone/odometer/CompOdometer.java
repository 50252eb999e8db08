package com.solmetor.app.proxy.standalone.odometer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

/**
 * Creates a simple odometer tracking the driven kilometers of the vehicle using
 * GPS. Mapping the motion of the car can be used to calculate the kilometres
 * driven in order to duplicate the odometer values tracked by the CAN bus.
 */

public class CompOdometer extends Component implements LocationListener {

	static final String TAG = "Odo";

	/**
	 * Minimum time in milliseconds between requested GPS updates.
	 *
	 * @value
	 */
	private static final int UPDATES_MIN_MILLISECONDS = 1000;

	/**
	 * Minimum position change in metres between requested GPS updates.
	 *
	 * @value
	 */
	private static final int UPDATES_MIN_DISTANCE = 30;

	/**
	 * Phone needs to have at least X meters accuracy. Otherwise the position shall
	 * be discarded.
	 *
	 * @value
	 */
	private static final float REQUIRED_MIN_ACCURACY = 30;

	/**
	 * When stationary and the distance between two positions is below X meters,
	 * the position shall be discarded.
	 *
	 * @value
	 */
	private static final float REQUIRED_MIN_STATIONARY_DISTANCE = 100;

	/**
	 * When the GPS reported speed is lower than X m/s, the stationary requirement
	 * discards positions which are not more than REQUIRED_MIN_STATIONARY_DISTANCE
	 * away.
	 *
	 * @value
	 */
	private static final float STATIONARY_MAX_SPEED = 3.0f;

	/**
	 * When the distance between two positions corresponds to a velocity of more
	 * than X m/s, the calculated speed seems implausible.
	 *
	 * @value
	 */
	private static final float PLAUSIBLE_MAX_VELOCITY = 70.0f;

	/**
	 * If the driven distance corresponds to a velocity of more than
	 * PLAUSIBLE_MAX_VELOCITY, the position is saved anyway, but the distance is
	 * only added to the odometer value if it is below X meters.
	 *
	 * @value
	 */
	private static final float MAX_DISTANCE_TO_ACCEPT = 10_000;

	private final Context context;
	private final LocationRepository locationRepository;

	public CompOdometer(String id, Context context, LocationRepository locationRepository) {
		super(id);
		this.context = context;
		this.locationRepository = locationRepository;
	}

	@Override
	public void onTimer(int timerId) {
	}

	@Override
	public void onLoad() {
		super.onLoad();
		locationRepository.configure();

		/* Get permission and LocationManager from context */
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			Trace.i(TAG, "Odometer active. requesting location updates from GPS provider.");
			int hasFineLocationPermission = ContextCompat.checkSelfPermission(context,
					Manifest.permission.ACCESS_FINE_LOCATION);
			int hasCourseLocationPermission = ContextCompat.checkSelfPermission(context,
					Manifest.permission.ACCESS_COARSE_LOCATION);
			if (hasFineLocationPermission != PackageManager.PERMISSION_GRANTED) {
				Trace.w(TAG, "fine location permission not granted (coarse=" + hasCourseLocationPermission
						+ "). odometer not available.");
			} else {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATES_MIN_MILLISECONDS,
						UPDATES_MIN_DISTANCE, this, context.getMainLooper());
			}
		} else {
			Trace.e(TAG, "could not get location manager. odometer not available.");
		}

		Messaging.addSubscriber(1, new AppEventSubscriber("Odometer", mCompId, 0));
	}

	@Override
	public void onShutdown() {
		super.onShutdown();
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
			Trace.i(TAG, "Stopping location updates.");
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void trigger(ETFMessage msg) {
		AppEvent appEvent = (AppEvent) msg.getPayload();
		if (appEvent.mService.equals("Odometer") && appEvent.mElement.equals("Reset")
				&& appEvent.mEvent.equals("REQ")) {
			resetGpsOdometer();
			sendReplyMessage(msg, appEvent.mService, appEvent.mElement, "RESP", null);
		}
	}

	/**
	 * Status changes of the provider are ignored.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 *
	 * A location change necessitates two steps:<br>
	 * First step:<br>
	 * - calculate the difference between the last saved location and the newly
	 * acquired one<br>
	 * - suppress unwanted changes which are invalid because of<br>
	 * - movement to slow (low accuracy, stationary, implausible store time)<br>
	 * - movement to fast (implausible velocity for usual cars)<br>
	 * Second step:<br>
	 * - either else-branch saves a distance, here<br>
	 * - or before we add the distance in the movement to fast check
	 */
	@Override
	public void onLocationChanged(Location location) {
		saveLastLocationAndKm(location);
	}

	@Override
	public void onProviderEnabled(String provider) {
		Trace.i(TAG, "location provider enabled: " + provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
		Trace.i(TAG, "location provider disabled: " + provider);
	}

	private void resetGpsOdometer() {
		LocationDAO dao = locationRepository.accessData();
		if (dao != null) {
			dao.saveMetresDriven(0);
			Trace.i(TAG, "resetGpsOdometer to 0");
		}
	}

	private void saveLastLocationAndKm(Location newLastLocation) {
		// read old values
		LocationDAO dao = locationRepository.accessData();
		if (dao == null) {
			Trace.e(TAG, "saveLastLocationAndKm: could not access data");
			return;
		}
		Location lastLocation = dao.loadLastLocation();

		// determine the values for the new points and use them in order to exclude
		// movements
		if (lastLocation != null) {
			// here we are in a gps-movement update phase,
			// so filter additional gps movements for:
			// - low accuracy
			// - stationary (velocity from position signals is low and distance is low)
			// - too fast (velocity from position signals is to high)
			float distance = newLastLocation.distanceTo(lastLocation);
			long elapsedTimeMsec = newLastLocation.getTime() - lastLocation.getTime();
			float durationSeconds = elapsedTimeMsec / 1_000f;
			float averageVelocity = distance / durationSeconds;

			if (suppressLowAccuracy(newLastLocation)) {
				Trace.d(TAG, "location update suppressed with low accuracy: lastLocation=" + lastLocation
						+ ", currentLocation=" + newLastLocation);
			} else if (suppressStationary(distance, lastLocation, newLastLocation)) {
				// this suppression rule checks not only for stationary movements (current and
				// last position have low speed),
				// but also for low distance, which corresponds to the gps updates when
				// stationary.
				Trace.d(TAG, "location update suppressed while stationary: lastLocation=" + lastLocation
						+ ", currentLocation=" + newLastLocation);
			} else if (hasTimestampIssues(averageVelocity)) {
				// this check should be unnecessary, but when having a calculating error leading
				// to negative velocity the odometer
				// always increases (instead of alternating)
				Trace.w(TAG, "hasTimestampIssues check failed. lastLocation=" + lastLocation + ", currentLocation="
						+ newLastLocation + ", distance=" + distance + ", durationSeconds=" + durationSeconds
						+ ", averageVelocity=" + averageVelocity);
			} else if (isMovingTooFast(averageVelocity)) {
				Trace.w(TAG, "isMovingTooFast check failed. lastLocation=" + lastLocation + ", currentLocation="
						+ newLastLocation + ", distance=" + distance + ", durationSeconds=" + durationSeconds
						+ ", averageVelocity=" + averageVelocity);
				// have the newly acquired location as valid starting position for the next
				// calculation, nevertheless
				dao.saveLastLocation(newLastLocation);
				if (distance < MAX_DISTANCE_TO_ACCEPT) {
					// when the distance is to high, we accept building up such a phantom velocity,
					// but do not somehow create phantom kilometres
					dao.saveMetresDriven(distance + dao.loadMetresDriven());
					Trace.w(TAG, "isMovingTooFast but we will still accept the distance");
				}
			} else {
				// odometer works fine from here, put the new distance on top of the last
				// position value as success
				float t_MetresDriven = distance + dao.loadMetresDriven();
				Trace.d(TAG, "setting odometer value: " + t_MetresDriven);
				dao.saveMetresDriven(t_MetresDriven);
				// and make the update the valid location, again
				dao.saveLastLocation(newLastLocation);
			}

		} else {
			// here we are in the application start phase without any memorized location
			Trace.d(TAG, "initializing odometer with current location");
			// first call: store the current location
			dao.saveLastLocation(newLastLocation);
			// .. and set the consumed metres to zero
			dao.saveMetresDriven(0);
		}

	}

	/**
	 * Suppress updates with low accuracy
	 */
	private boolean suppressLowAccuracy(Location currentLocation) {
		return !currentLocation.hasAccuracy() || currentLocation.getAccuracy() > REQUIRED_MIN_ACCURACY;
	}

	/**
	 * Suppress location updates when stationary in the first place, and when the
	 * distance travelled is below 100 meters moreover.
	 *
	 */
	private boolean suppressStationary(float distance, Location lastLocation, Location currentLocation) {
		return lastLocation.hasSpeed() && lastLocation.getSpeed() < STATIONARY_MAX_SPEED //
				&& (!currentLocation.hasSpeed() || currentLocation.getSpeed() < STATIONARY_MAX_SPEED) //
				&& distance < REQUIRED_MIN_STATIONARY_DISTANCE;
	}

	/**
	 * The time stamps are positive. Otherwise the driven kilometres could be
	 * negative, which then would be reversible...
	 *
	 */
	private boolean hasTimestampIssues(float averageVelocity) {
		return averageVelocity < 0;
	}

	private boolean isMovingTooFast(float averageVelocity) {
		return averageVelocity > PLAUSIBLE_MAX_VELOCITY;
	}
}
