/*
 * Carries the code, the device id and an optional type, which ActivationClientImpl posts as the
 * body of the activation call; equality compares all three fields by value.
 */
package com.zendazo.lib_activation;

import java.io.Serializable;

/**
 * Gets sent to the activation service.
 */
public final class ActivationRequest implements Serializable {

    ActivationRequest(String code, String deviceId) {
        this.code = code;
        this.deviceId = deviceId;
        this.type = null;
    }

    /**
     * ActivationClientImpl always uses this constructor, passing a null type from the two-argument
     * activate.
     */
    ActivationRequest(String code, String deviceId, String type) {
        this.code = code;
        this.deviceId = deviceId;
        this.type = type;
    }

	private String code;
	private String deviceId;
	/**
	 * This initializer runs before either constructor body, so the value set in the constructor is
	 * the one kept.
	 */
	private String type = null;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		ActivationRequest request = (ActivationRequest) o;

		// Two null fields compare equal; a null on only one side makes the requests unequal.
		if (code != null ? !code.equals(request.code) : request.code != null) {
			return false;
		}
		if (deviceId != null ? !deviceId.equals(request.deviceId) : request.deviceId != null) {
			return false;
		}
		return type != null ? type.equals(request.type) : request.type == null;
	}

	@Override
	public int hashCode() {
		// Combines the fields with the usual 31 multiplier and uses 0 for a null field, so three
		// null fields hash to 0, consistent with equals.
		int result = code != null ? code.hashCode() : 0;
		result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
		result = 31 * result + (type != null ? type.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// Includes all three fields; a null field prints as 'null' inside the quotes.
		return "ActivationRequest{" +
				"code='" + code + '\'' +
				", deviceId='" + deviceId + '\'' +
				", type='" + type + '\'' +
				'}';
	}
}
