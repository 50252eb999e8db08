/*
 * Serializable value object for the activation answer: a success flag, a host id and an int error
 * code drawn from the NO_ERROR, ERROR_NOT_FOUND and ERROR_IN_USE constants. Equality and the hash
 * code cover all three fields.
 */
package com.solmetor.app.proxy.standalone.activation;

import java.io.Serializable;

/**
 * Response for the activation of the cf-app.
 */
public final class ActivationResult implements Serializable {

    public static final int NO_ERROR = 0;
    public static final int ERROR_NOT_FOUND = 1;
    public static final int ERROR_IN_USE = 2;

    private boolean success;
    private String hostId;
    private int errorCode;

    /**
     * The public no-argument constructor lets reflection-based deserializers such as Gson create
     * instances before filling in the fields.
     */
    public ActivationResult() {
    }

    ActivationResult(boolean success, String hostId, int errorCode) {
        this.success = success;
        this.hostId = hostId;
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    /**
     * The int field is boxed on return and unboxed on set, so passing null to setErrorCode throws
     * NullPointerException.
     */
    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ActivationResult result = (ActivationResult) o;

        return success == result.success && errorCode == result.errorCode && !(hostId != null ? !hostId.equals(result.hostId) : result.hostId != null);

    }

    @Override
    public int hashCode() {
        int result = (success ? 1 : 0);
        result = 31 * result + (hostId != null ? hostId.hashCode() : 0);
        result = 31 * result + errorCode;
        return result;
    }
}
