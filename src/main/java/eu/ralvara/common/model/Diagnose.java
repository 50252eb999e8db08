/*
 * A serializable diagnostic result: a list of strings, the time it was taken and an optional
 * update interval. createDummy builds a sample result.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Diagnose implements Serializable {
	/**
	 * Uses a shared constant instead of a computed version id, so the serialized form depends on
	 * that constant.
	 */
	private static final long serialVersionUID = Constants.serialVersionUID;
	private ArrayList<String> values;
	private Date timestamp;
	private Integer updateInterval;
	
	/**
	 * Each entry is a label and a status joined by "##". The sample has eleven entries, the
	 * current time and a null update interval.
	 */
	public static Diagnose createDummy() {
		Diagnose d = new Diagnose();
		ArrayList<String> values = new ArrayList<String>();
		values.add("Verbindung zur Telematikbox##ok");
		values.add("Verbindung zum Fahrzeug##ok");
		values.add("Verbindung zum Tachograph##ok");
		values.add("Verbindung zum Server##nok");
		values.add("Verbindung zum Remote-Download##nok");
		values.add("Digitaler Eingang 1##ok");
		values.add("Digitaler Eingang 2##ok");
		values.add("Digitaler Eingang 3##ok");
		values.add("Digitaler Eingang 4##ok");
		values.add("Digitaler Eingang 5##ok");
		values.add("Digitaler Eingang 6##ok");
		d.setValues(values);
		d.setTimestamp(new Date());
		return d;
	}
	
	public Diagnose() {
		
	}

	/**
	 * Returns the stored list itself, so changes made by a caller also change this object.
	 */
	public ArrayList<String> getValues() {
		return values;
	}

	public void setValues(ArrayList<String> values) {
		this.values = values;
	}
	
	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public Integer getUpdateInterval() {
		return updateInterval;
	}

	public void setUpdateInterval(Integer updateInterval) {
		this.updateInterval = updateInterval;
	}
}
