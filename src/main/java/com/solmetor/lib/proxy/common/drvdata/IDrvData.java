/*
 * Declares the driver data component's operations: clearing and fetching driver data, sending
 * licence check requests, reading check results and driving times, and reading the driver id from
 * the truck.
 */
package com.solmetor.lib.proxy.common.drvdata;

import eu.ralvara.common.model.DrivingLicenceCheck;
import eu.ralvara.common.model.DrivingTimeSL;

public interface IDrvData {
	public static final String SHORT_NAME = "CompDrvData";

	public void clearDriverData();

	public DrvData getDrvData(String id);

	public boolean sendNewDrvLicCheckRequest(String driverId, String driverLicTag);

	DrivingLicenceCheck getDrvLicCheck(String driverId);

	public void refreshRequest();

	public String getDriverIdFromTruck();

	public DrivingTimeSL getDrivingTime(String driverId, boolean includeDrivingStateInRefresh);

}
