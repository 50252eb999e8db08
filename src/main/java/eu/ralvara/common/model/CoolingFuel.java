/*
 * Serializable fuel gauge reading: the actual value, a timestamp, an online/offline status and an
 * update interval in seconds.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.Date;

/**
 * a class to hold / handle / display fuel gauge data 
 */
public class CoolingFuel implements Serializable {
	private static final long serialVersionUID = Constants.serialVersionUID;

	private Integer actual;
	private Date timestamp;
	/**
	 * A primitive int, so it reads 0 when it was never set.
	 */
	private int status; 			// for net status: online offine 												
	private Integer updateInterval; // seconds
	private Boolean dummy; 			// for mobile: is dummy data of demo / trial

	/**
	 * Stamps the current time and a 5-second interval. pctvalue is stored unchecked and may be
	 * null, and dummy is left null.
	 */
	public static CoolingFuel createDummy(Integer pctvalue, int status){
		CoolingFuel fuel = new CoolingFuel();
		fuel.setActual(pctvalue);
		fuel.setTimestamp(new Date());
		fuel.setStatus(status);
		fuel.setUpdateInterval(5); // in seconds
		return fuel;
	}

	public Integer getActual() {
		return actual;
	}
	public void setActual(Integer actual) {
		this.actual = actual;
	}


	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}

	public Integer getUpdateInterval() {
		return updateInterval;
	}

	public void setUpdateInterval(Integer updateInterval) {
		this.updateInterval = updateInterval;
	}

	public Boolean getDummy() {
		return dummy;
	}

	public void setDummy(Boolean dummy) {
		this.dummy = dummy;
	}


}
