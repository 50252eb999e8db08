package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;

/**
 * A change the proxy reports to the app. The value names the object concerned (tour id, partner
 * id, stop number ...) and may be null; value2 carries a second text where a type needs one (the request id of a temperature log result).
 */
public class StatusNotification implements Serializable {

	private static final long serialVersionUID = Constants.serialVersionUID;

	/**
	 * Java serialization stores enum constants by name, so renaming one breaks notifications
	 * between app and proxy builds of different age.
	 */
	public enum Type {
		LOGIN_RESULT,
		LOGOUT_RESULT,
		NEW_DRIVER_RECEIVED,
		CHANGED_OR_NEW_TOUR_RECEIVED,
		NEW_TOUR,
		ACTUAL_TOUR_CHANGED,
		TOUR_OTHER_THEN_ACTUAL_TOUR_CHANGED,
		TOUR_OR_JOB_CANCELLED,
		NEW_STOP_RECEIVED,
		TOUR_REQUEST_TOURS_AVAILABLE,
		TOUR_REQUEST_NO_TOURS,
		TOUR_REQUEST_TIMEOUT,
		TOUR_REQUEST_TOUR_RECEIVED,
		TASK_UPDATED,
		ASSET_SELECTION,
		NEW_MESSAGE_RECEIVED,
		MESSAGE_STATUS_CHANGED,
		NEW_ALARM_RECEIVED,
		ALERT_REVOKED,
		NEW_SYSNOTIFICATION_RECEIVED,
		NEW_COMMUNICATION_STATE,
		TEMPERATURE_LOG_UPDATE,
		TEMPERATURE_LOG_RESULT,
		DEVICE_CONFIG_UPDATED,
		DEVICE_CONFIG_REPORT_UPDATED,
		MAINTENANCE_DATA_UPDATED,
		NAVI_CANCEL_ROUTE_REQUEST
	}

	private Type type;
	private String value;
	private String value2;

	public StatusNotification() {
	}

	public StatusNotification(Type type, String value) {
		this.type = type;
		this.value = value;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue2() {
		return value2;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}
}
