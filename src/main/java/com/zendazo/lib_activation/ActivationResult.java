/*
 * The outcome of an activation call, compared by value. It holds a success flag, the host id that
 * later checks are matched against, and an int error code from the constants below.
 */
package com.zendazo.lib_activation;

import java.io.Serializable;

public final class ActivationResult implements Serializable {

	/**
	 * ActivationFragmentViewModel gives its own error state only to ERROR_NOT_FOUND and
	 * ERROR_IN_USE; any other non-zero code shows neither of them.
	 */
	public static final int NO_ERROR = 0;
	public static final int ERROR_NOT_FOUND = 1;
	public static final int ERROR_IN_USE = 2;
	public static final int ERROR_WRONG_TYPE = 3;

	private boolean success;
	private String hostId;
	private int errorCode;

	/**
	 * Leaves success false, hostId null and errorCode NO_ERROR (0).
	 */
	public ActivationResult() {
	}

	public ActivationResult(boolean success, String hostId, int errorCode) {
		this.success = success;
		this.hostId = hostId;
		this.errorCode = errorCode;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(@SuppressWarnings("SameParameterValue") boolean success) {
		this.success = success;
	}

	public String getHostId() {
		return hostId;
	}

	public void setHostId(@SuppressWarnings("SameParameterValue") String hostId) {
		this.hostId = hostId;
	}

	/**
	 * Boxes the int field, so this never returns null.
	 */
	public Integer getErrorCode() {
		return errorCode;
	}

	/**
	 * Unboxes on assignment, so passing null throws NullPointerException.
	 */
	public void setErrorCode(@SuppressWarnings("SameParameterValue") Integer errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		ActivationResult that = (ActivationResult) o;

		if (success != that.success) {
			return false;
		}
		if (errorCode != that.errorCode) {
			return false;
		}
		return hostId != null ? hostId.equals(that.hostId) : that.hostId == null;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals.
		int result = (success ? 1 : 0);
		result = 31 * result + (hostId != null ? hostId.hashCode() : 0);
		result = 31 * result + errorCode;
		return result;
	}
}
