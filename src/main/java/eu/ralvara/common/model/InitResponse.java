package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The proxy's answer to the app's INIT request: whether the driver must log in, the driver id to
 * use when not, and the app configuration.
 */
public class InitResponse implements Serializable {

	private static final long serialVersionUID = Constants.serialVersionUID;

	private boolean loginRequired = true;
	private String driverId;
	private ArrayList<ConfigItem> config;

	public boolean isLoginRequired() {
		return loginRequired;
	}

	public void setLoginRequired(boolean loginRequired) {
		this.loginRequired = loginRequired;
	}

	public String getDriverId() {
		return driverId;
	}

	public void setDriverId(String driverId) {
		this.driverId = driverId;
	}

	public ArrayList<ConfigItem> getConfig() {
		return config;
	}

	public void setConfig(ArrayList<ConfigItem> config) {
		this.config = config;
	}
}
