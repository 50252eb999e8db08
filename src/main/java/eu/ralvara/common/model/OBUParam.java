package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;

/**
 * One parameter read from an OBU: its name, its value as text, and the type the value had on the
 * unit.
 */
public class OBUParam implements Serializable {

	private static final long serialVersionUID = Constants.serialVersionUID;

	public enum fv_type {
		STRING,
		LONG
	}

	private String name;
	private String value;
	private fv_type orgType;

	public OBUParam(String name, String value, fv_type orgType) {
		this.name = name;
		this.value = value;
		this.orgType = orgType;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public fv_type getOrgType() {
		return orgType;
	}
}
