package com.torlerel.android.comp.location;

import android.location.Location;

/**
 * Interface for location provision from CompLocation to others.
 * 
 */
public interface ILocation {

	String SHORT_NAME = "Location";
	
	/**
	 * Returns null while locations are disabled; see enableLocations.
	 */
	Location getCurrentBestLocation();

	/**
	 * @param enable When set to false, location data are no longer provided and {@link #getCurrentBestLocation()} returns null
	 */
	void enableLocations(boolean enable);

	boolean areLocationsEnabled();

}
