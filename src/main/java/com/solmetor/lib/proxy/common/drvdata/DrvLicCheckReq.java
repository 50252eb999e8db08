/*
 * Carries one licence check request: a driver id and tag plus a context string, stamped with its
 * creation time.
 */
package com.solmetor.lib.proxy.common.drvdata;

import java.util.Date;

public class DrvLicCheckReq {

	public String driverId;
	public String driverTag;
	public String ctx;
	public Date timestamp;

	DrvLicCheckReq(String driverId, String tag, String ctx) {
		this.driverId = driverId;
		this.driverTag = tag;
		this.ctx = ctx;
		this.timestamp = new Date();
	}
}
