/*
 * Holds a roof state: an integer status, a timestamp, an update interval and a Boolean flag, each
 * a nullable wrapper with a plain getter and setter. createDummy fills them with status 1, the
 * current time, false and an interval of 5.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings("unused")
public class ElevatingRoof implements Serializable {
	
	private static final long serialVersionUID = Constants.serialVersionUID;
	
	private Integer status;
	private Date timestamp;
	private Integer updateInterval;
	private Boolean dummy;
	
	/**
	 * Only the timestamp varies between calls, because it is taken from new Date().
	 */
	public static ElevatingRoof createDummy() {
		ElevatingRoof value = new ElevatingRoof();
		value.setStatus(1);
		value.setTimestamp(new Date());
		value.setDummy(false);
		value.setUpdateInterval(5);
		return value;
	}
	
	public Integer getStatus() {
		return status;
	}
	
	public void setStatus(Integer status) {
		this.status = status;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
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
