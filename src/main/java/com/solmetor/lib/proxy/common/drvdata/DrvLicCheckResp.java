/*
 * Carries a licence check result state for a driver id and context string, with a timestamp the
 * caller supplies.
 */
package com.solmetor.lib.proxy.common.drvdata;

import eu.ralvara.common.model.DrivingLicenceCheck;

import java.util.Date;

public class DrvLicCheckResp {
	public String driverId;
	public DrivingLicenceCheck.State state;
	public String ctx;
	public Date timestamp;
	
	DrvLicCheckResp(String driverId, DrivingLicenceCheck.State state, String ctx, Date timestamp) {
		this.driverId = driverId;
		this.state = state;
		this.ctx = ctx;
		this.timestamp = timestamp;
	}
}
