/*
 * Serializable record of one manual driver action: its type, the driver's id, an action id, three
 * free-form string values and a text timestamp. It can be filled in four ways: the no-argument
 * constructor plus setters, the positional constructors, the static createDummy, or the nested
 * Builder, whose build() hands itself to a constructor that copies each field through the setters.
 * DATE_FORMAT is a single static formatter shared by every caller, with its zone fixed to UTC once
 * when the class loads.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Class representing driver's manual action, e.g. signature, picture
 */

public class DriverAction implements Serializable {

	private static final long serialVersionUID = Constants.serialVersionUID;
	/**
	 * The quoted T and Z are printed as literal characters; the pattern has no zone letter, so the
	 * formatter's own time zone is set to UTC below to match the Z.
	 */
	public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static {
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Java serialization writes enum constants by name, so renaming a constant stops stored
	 * objects from being read back, while reordering or appending does not.
	 */
	public enum Type {
		UNDEFINED,
		SIGNATURE_CLIENT,
		SIGNATURE_DRIVER,
		PICTURE,
		CHANGE_OF_STATUS,
		DRIVER_REMARK,
		CHECKLIST_ITEM,
		CHANGE_OF_WORK_STATUS,
		LOGIN,
		CHANGE_OF_SORT_ORDER,
		NEW_DRIVER_SELECTED,
		NEW_VEHICLE_SELECTED,
		NEW_TRAILER_RECEIVED,
		DEVICE_DETACHED_FROM_VEHICLE,
		SELECTED_DRIVER_ITEM_CHANGED,
		ASSET_NAME_CHANGED,
		CHAT_MESSAGE,
		EXT_CHAT_MESSAGE,
		LOGOUT,
		SIGNATURE_TEMPERATURE_LOG,
		TRAILER_DECOUPLED,
		COUPLING_REQ,
		ALERT_CONFIRMED,
		DIAGNOSTICS_OFF,
		AUDIO_MESSAGE,
		TEMPERATURE_LOG,
		ALK_ETA_CHANGED,
		ALK_DISTANCE_TO_DESTINATION_CHANGED,
		ALK_DESTINATION_CHANGED,
		NEW_MANUAL_VEHICLE_OR_TRAILER,
		ASSET_SELECTED,
		ALARM_REQ,
		SET_TEMPERATURE_RANGE,
		SET_TEMP_RANGE_FAVS,
		SYSNOTE_REQ,
		ARCHIVE_FINISHED_TOUR,
		REQUEST_TOURS_FROM_SERVER,
		CHANGE_SHIPMENT_DATA,
		REQUEST_TEMP_LOG,
		REQUEST_TEMP_CHART,
		DEBUG_REQUEST_REST_MACRO,
		DEBUG_REQUEST_DEMO_TOGGLE,
		DELETE_ALL_MESSAGE_REQUEST,
		DELETE_MESSAGE_REQUEST,
		TOGGLE_IGURT_ALARMS,
		LIFT_DATA_LOCK_UNLOCK,
		DEVCFGMGR,
		DEVRPTMGR,
		NAVI_CANCEL_ROUTE_CONFIRMED,
		DRIVING_LICENCE_CHECK_TAG,
		DRIVING_TIME_DETAILS,
		PERMISSION_CHECK_REQ,
		MAINTENANCE_ACTION,
		DEVCONN_ACTION,
		SYSTEM_TESTS,
		SEND_SHIPMENT_ACK,
		ADD_SHIPMENT_AND_SEND_ACK,
		SVR_NAVI_REQ,
		TELEMETRY_ACTION
	}


	private String uniqueIdDriver;
	private Type type;
	private String id; // id in order to recognize later
	private String value1;
	private String value2;
	private String value3;
	/**
	 * Kept as plain text; this class never parses or checks it against DATE_FORMAT.
	 */
	private String timeStamp;

	/**
	 * Leaves every field null; createDummy starts from this.
	 */
	public DriverAction() {

	}

	/**
	 * Any field not set on the builder arrives here as null and stays null.
	 */
	public DriverAction(Builder builder) {
		this.setId(builder.id);
		this.setType(builder.type);
		this.setTimeStamp(builder.timeStamp);
		this.setUniqueIdDriver(builder.uniqueIdDriver);
		this.setValue1(builder.value1);
		this.setValue2(builder.value2);
		this.setValue3(builder.value3);
	}


	/**
	 * The jpeg argument lands in value1 and value in value2; timeStamp and value3 are left null.
	 */
	public DriverAction(String ownerId, Type type, String id, String jpeg, String value) {
		this.uniqueIdDriver = ownerId;
		this.type = type;
		this.id = id;
		this.value1 = jpeg;
		this.value2 = value;
	}

	public DriverAction(String ownerId, Type type, String id, String jpeg, String value, String timeStamp) {
		this.uniqueIdDriver = ownerId;
		this.type = type;
		this.id = id;
		this.value1 = jpeg;
		this.value2 = value;
		this.timeStamp = timeStamp;
	}

	/**
	 * The argument order differs from the field order: timeStamp comes before shipmentId, and
	 * shipmentId is stored in value3.
	 */
	public DriverAction(String ownerId, Type type, String id, String jpeg, String value, String timeStamp, String shipmentId) {
		this.uniqueIdDriver = ownerId;
		this.type = type;
		this.id = id;
		this.value1 = jpeg;
		this.value2 = value;
		this.value3 = shipmentId;
		this.timeStamp = timeStamp;
	}

	/**
	 * Sets neither uniqueIdDriver nor timeStamp, so both stay null. The other driver's id goes to
	 * value1 and the change to value2. Setting value3 to null only restates the default.
	 */
	public static DriverAction createDummy(Type type, String id, String otherDriverId, String change) {
		DriverAction res = new DriverAction();
		res.setType(type);
		res.setId(id);
		res.setValue1(otherDriverId);
		res.setValue2(change);
		res.setValue3(null);
		return res;
	}

	public Type getType() {
		return type;
	}



	public void setType(Type type) {
		this.type = type;
	}



	public String getId() {
		return id;
	}



	public void setId(String id) {
		this.id = id;
	}



	public String getValue1() {
		return value1;
	}



	public void setValue1(String value1) {
		this.value1 = value1;
	}



	public String getValue2() {
		return value2;
	}



	public void setValue2(String value2) {
		this.value2 = value2;
	}



	public String getValue3() {
		return value3;
	}



	public void setValue3(String value3) {
		this.value3 = value3;
	}



	public String getUniqueIdDriver() {
		return uniqueIdDriver;
	}

	public void setUniqueIdDriver(String uniqueIdDriver) {
		this.uniqueIdDriver = uniqueIdDriver;
	}



	public String getTimeStamp() {
		return timeStamp;
	}



	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}


	/**
	 * Mutable collector with one field per DriverAction field, where each setter returns this so
	 * calls can be chained. Unset fields stay null.
	 */
	public static class Builder {
		private String uniqueIdDriver;
		private DriverAction.Type type;
		private String id;
		private String value1;
		private String value2;
		private String value3;
		private String timeStamp;

		public Builder uniqueIdDriver(String uniqueIdDriver) {
			this.uniqueIdDriver = uniqueIdDriver;
			return this;
		}

		public Builder type(DriverAction.Type type) {
			this.type = type;
			return this;
		}

		public Builder id(String id) {
			this.id = id;
			return this;
		}

		public Builder value1(String value1) {
			this.value1 = value1;
			return this;
		}

		public Builder value2(String value2) {
			this.value2 = value2;
			return this;
		}

		public Builder value3(String value3) {
			this.value3 = value3;
			return this;
		}

		public Builder timeStamp(String timeStamp) {
			this.timeStamp = timeStamp;
			return this;
		}

		/**
		 * Each call makes a new DriverAction from the builder's current values, so the builder can
		 * be reused or changed between calls.
		 */
		public DriverAction build() {
			return new DriverAction(this);
		}
	}
}
