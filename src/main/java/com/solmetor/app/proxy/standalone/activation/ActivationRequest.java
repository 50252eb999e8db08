/*
 * Serializable value object holding the activation code and device id sent in the POST body.
 * Equality and the hash code compare both fields, and a null field equals only null.
 */
package com.solmetor.app.proxy.standalone.activation;

import java.io.Serializable;

/**
 * Request for the activation of the cf-app.
 */
public final class ActivationRequest implements Serializable {

    private String code;
    private String deviceId;

    /**
     * Package-private, so only code in this package can construct one, as ActivationClientImpl
     * does.
     */
    ActivationRequest(String code, String deviceId) {
        this.code = code;
        this.deviceId = deviceId;
    }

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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ActivationRequest that = (ActivationRequest) o;

        if (code != null ? !code.equals(that.code) : that.code != null) return false;
        return deviceId != null ? deviceId.equals(that.deviceId) : that.deviceId == null;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination with a null field contributing 0, which keeps it
        // consistent with equals.
        int result = code != null ? code.hashCode() : 0;
        result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ActivationRequest{" +
                "code='" + code + '\'' +
                ", deviceId='" + deviceId + '\'' +
                '}';
    }


}
