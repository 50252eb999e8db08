package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.Locale;

/**
 * A request from the app to the proxy for one kind of data. The type selects the handler, the id
 * names the object asked for (driver, tour, asset ...), and the filter narrows the answer where
 * the type knows one.
 */
public class RequestData implements Serializable {

	private static final long serialVersionUID = Constants.serialVersionUID;

	/**
	 * Java serialization stores enum constants by name, so renaming one breaks requests between
	 * app and proxy builds of different age.
	 */
	public enum Type {
		UNDEFINED,
		INIT,
		LOGIN_STATE,
		DRIVER,
		VEHICLE,
		TRAILER,
		TOUR,
		TASK,
		PARTNER,
		DIAGNOSTICS,
		COMMUNICATION_STATE,
		ECO_RESPONSE,
		EBS,
		CHAMBER,
		TIRES_TPMS,
		BBV_BRAKE_PAD_WEAR,
		TEMPERATURES,
		TEMP_LOG,
		TEMPERATURE_LOG,
		ALARMS,
		SYSNOTIFICATIONS,
		IGURTS,
		LIFT_DATA,
		ELEVATING_ROOF,
		DOOR_LOCK,
		COOLING_FUEL,
		MAP,
		DEVCFGUI,
		DEVRPTUI,
		DRIVINGTIMES,
		DRIVING_LICENCE_DATA,
		MAINTENANCE_DATA,
		DEVCONN_DATA,
		SYSTEM_TESTS,
		BLE_DATA_REQ
	}

	private Type type = Type.UNDEFINED;
	private String id;
	private String filter;
	/**
	 * The language of the side that built the request.
	 */
	private String language = Locale.getDefault().getLanguage();

	public RequestData() {
	}

	public RequestData(Type type, String id) {
		this.type = type;
		this.id = id;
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

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getLanguage() {
		return language;
	}
}
