package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.Date;

/**
 * One live temperature reading in °C with the time it was taken.
 */
public class Temperature implements Serializable {

	private static final long serialVersionUID = Constants.serialVersionUID;

	private double temperature;
	private Date timestamp;

	public double getTemperature() {
		return temperature;
	}

	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}
