/*
 * Holds one named signal reading as text together with a state and a group name, and renders the
 * value and state pair for display or as a JSON-like fragment. The two-argument constructor leaves
 * value and state null, which the display text shows as "--".
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class OBUSignal implements Serializable {

	private String name;
	private String value;

	private signalState state;

	private String group;

	public static enum signalState {
		UNKOWN,
		VALID,
		INVALID,
		TIMEOUT,
		NOT_AVAILABLE,
		ERROR,
		TARGETTIME
	}

	public OBUSignal() {
	}

	public OBUSignal( String signalname, String signalvalue, signalState signalstate, String signalgroup ) {
		name = signalname;
		value = signalvalue;
		state = signalstate;
		group = signalgroup;
	}

	public OBUSignal( String signalname, String signalgroup ) {
		name = signalname;
		value = null;
		state = null;
		group = signalgroup;
	}

	public String getName() {
		return name;
	}

	public void setName( String name ) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue( String value ) {
		this.value = value;
	}

	public signalState getState() {
		return state;
	}

	public void setState( signalState state ) {
		this.state = state;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup( String group ) {
		this.group = group;
	}

	public OBUSignal getCopy() {
		return new OBUSignal( name, value, state, group );
	}

	/**
	 * A null state yields "--" whatever the value. VALID returns the raw value, and TIMEOUT and
	 * TARGETTIME append a tag, so value "80" with TIMEOUT gives "80(TIMEOUT)". UNKOWN falls to the
	 * default text.
	 */
	public String getValueAndStateText(){
		if( state != null ) {
			switch ( state ) {
				case VALID:
					return value;

				case INVALID:
					return "INVALID";

				case NOT_AVAILABLE:
					return "NOT_AVAILABLE";

				case ERROR:
					return "ERROR";

				case TARGETTIME:
					return value + "(TARGETTIME)";

				case TIMEOUT:
					return value + "(TIMEOUT)";

				default:
					return "UNKONW STATE";
			}
		} else {
			return "--";
		}
	}

	@Override
	public String toString() {

		// Name "speed", value "80" and state VALID give "speed":{"value":"80","state":"VALID"};
		// null fields print as null.
		return "\"" + name + "\":{\"value\":\"" + value + "\",\"state\":\"" + state + "\"}";
	}
}
