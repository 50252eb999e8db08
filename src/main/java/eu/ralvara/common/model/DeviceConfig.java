/*
 * Aggregates one device's configuration: its type, its state and four sub-models for temperature,
 * vehicle, header and digital inputs. init creates default sub-models where they are missing.
 * getCopy builds a new config by asking each present sub-model for its own copy.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.model.boxconfig.tct.HeaderModel;

import java.io.Serializable;

public class DeviceConfig implements Serializable {

	public enum Cmd {
		UNDEFINED, CONFIRM_IMEI, CHANGE, DOITNOW
	}

	public enum Type {
		UNDEFINED, TCTRUCK
	}
	public Type type;

	public DeviceConfigTemper devConfigTemper;
	public VehicleModel devConfigVehicle;
	public DeviceConfigDigIn devConfigDigIn;

	public HeaderModel devConfigHeader;



	public enum State {
		UNDEFINED, READ, CHANGED, CHANGED_REQ_REBOOT, WRITING, WRITING_REQ_REBOOT, REBOOTING
	}
	public State state;

	/**
	 * Sub-models compare the toString of these names with the paramName given to their
	 * applyConfigUiChange.
	 */
	public enum ConfigurableParams {
		UNDEFINED,
		TEMP_LOGGER_1,
		TEMP_LOGGER_2,
		TEMP_USE_DIGINS,
		VEH_DRIVERID,
		VEH_USE_TCO8,
		VEH_USE_TCORDL,
		VERH_USE_FMS,
		DIGIN_1,
		DIGIN_2,
		DIGIN_3,
		DIGIN_4,
	}

	/**
	 * Only null sub-models are created, so init on a partly filled config keeps existing values.
	 * The header is built with null arguments and -1 for both numbers.
	 */
	public void init() {
		if (devConfigTemper == null) {
			devConfigTemper = new DeviceConfigTemper();
			devConfigTemper.init();
		}
		if (devConfigVehicle == null) {
			devConfigVehicle = new VehicleModel();
			devConfigVehicle.init();
		}
		if (devConfigHeader == null) {
			devConfigHeader = new HeaderModel(null, null, -1, -1);
		}
		if (devConfigDigIn == null) {
			devConfigDigIn = new DeviceConfigDigIn();
			devConfigDigIn.init();
		}
	}

	// Copies the config, including copies of the sub-models.
	public DeviceConfig getCopy() {
		// The enum values type and state are shared, and null sub-models stay null in the copy.
		DeviceConfig retVal=new DeviceConfig();
		retVal.type=type;
		retVal.state=state;
		retVal.devConfigHeader=(devConfigHeader!=null)? devConfigHeader.getCopy() : null;
		retVal.devConfigTemper=(devConfigTemper!=null)? devConfigTemper.getCopy() : null;
		retVal.devConfigVehicle=(devConfigVehicle!=null)? devConfigVehicle.getCopy() : null;
		retVal.devConfigDigIn=(devConfigDigIn!=null)? devConfigDigIn.getCopy() : null;
		return retVal;
	}
}
