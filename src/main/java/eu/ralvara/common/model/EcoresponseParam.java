/*
 * Describes one scored evaluation parameter: its name, a numeric value with a reference value and
 * unit, a timestamp, an integer status, an HTML details string and an optional numeric detail
 * table. The three factory methods build fixed instances. Each gets a name, value, unit, current
 * time, status and an HTML table of actual and target figures ending in a points line. The
 * reference value and detail table are left at their defaults by every factory.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings("unused")
public class EcoresponseParam implements Serializable {
	
	private static final long serialVersionUID = Constants.serialVersionUID;
	
	private String name;
	/**
	 * The field is a primitive double while getValue/setValue use Double, so the getter boxes it
	 * (never null) and setValue(null) throws NullPointerException when it unboxes.
	 */
	private double value;
	/**
	 * No factory sets this value, so their instances keep 0.0.
	 */
	private double valueREference; // valueSOLL
	private String unit;
	private Date timestamp;
	/**
	 * The factories use statuses 1, 3 and 2; nothing in this class interprets the number.
	 */
	private int status;
	
	private String details;
	/**
	 * Reached through setDetailTable/getDetailTable; the array is stored and returned by
	 * reference, and no factory fills it, so it stays null for them.
	 */
	private Number[][] mEcoDetailRows;
	
	public static EcoresponseParam createDummy1() {
		EcoresponseParam ecoresponseParam = new EcoresponseParam();
		ecoresponseParam.setName("Eco Drive");
		ecoresponseParam.setValue(114.3);
		ecoresponseParam.setUnit("Punkte");
		ecoresponseParam.setTimestamp(new Date());
		ecoresponseParam.setStatus(1);
		// The details markup is a three-column table with a blank label header, "Ist" and "Soll".
		// The first value cell of each row carries a bgcolor attribute, and a right-aligned
		// paragraph with a points figure follows the table.
		String details = "<table width=\"100%\">" +
				"<tr><th width=\"70%\"></th><th width=\"15%\">Ist</th><th width=\"15%\">Soll</th></tr>" +
				"<tr><td>Komplett [l/100km]</td><td bgcolor=\"#7FFF7F\">29.8</td><td>33.0</td></tr>" +
				"<tr><td>Fahrt [l/100km]</td><td bgcolor=\"#7FFF7F\">29.2</td><td>33.0</td></tr>" +
				"<tr><td>Leerlauf im Stand [%]</td><td bgcolor=\"#FF7F7F\">1.5</td><td>2.0</td></tr>" +
				"<tr><td>Geschw. &#62; 85km/h</td><td bgcolor=\"#7FFF7F\">7.4</td><td>5.0</td></tr>" +
				"</table><br/><p align=\"right\">43.6 Punkte</p>";
		ecoresponseParam.setDetails(details);
		return ecoresponseParam;
	}
	
	public static EcoresponseParam createDummy2() {
		EcoresponseParam ecoresponseParam = new EcoresponseParam();
		ecoresponseParam.setName("Vorausschauendes Fahren");
		ecoresponseParam.setValue(62.4);
		ecoresponseParam.setUnit("Punkte");
		ecoresponseParam.setTimestamp(new Date());
		// Status 3 here differs from 1 and 2 in the other factories, so the three instances
		// together cover three status values.
		ecoresponseParam.setStatus(3);
		String details = "<table width=\"100%\">" +
				"<tr><th width=\"70%\"></th><th width=\"15%\">Ist</th><th width=\"15%\">Soll</th></tr>" +
				"<tr><td>Schubbetrieb [%]</td><td bgcolor=\"#7FFF7F\">22.3</td><td>15.0</td></tr>" +
				"<tr><td>Bremsverhalten [%]</td><td bgcolor=\"#FF7F7F\">15.0</td><td>5.0</td></tr>" +
				"<tr><td>Anzahl Bremsungen/100km</td><td bgcolor=\"#7FFF7F\">39</td><td>70</td></tr>" +
				"</table><br/><p align=\"right\">12.3 Punkte</p>";
		ecoresponseParam.setDetails(details);
		return ecoresponseParam;
	}
	
	public static EcoresponseParam createDummy3() {
		EcoresponseParam ecoresponseParam = new EcoresponseParam();
		ecoresponseParam.setName("Motorenkennwerte");
		ecoresponseParam.setValue(84.9);
		ecoresponseParam.setUnit("Punkte");
		ecoresponseParam.setTimestamp(new Date());
		ecoresponseParam.setStatus(2);
		String details = "<table width=\"100%\">" +
				"<tr><th width=\"70%\"></th><th width=\"15%\">Ist</th><th width=\"15%\">Soll</th></tr>" +
				"<tr><td>Drehzahl opt. Bereich [%]</td><td bgcolor=\"#7FFF7F\">87.6</td><td>63.0</td></tr>" +
				"</table><br/><p align=\"right\">70.0 Punkte</p>";
		ecoresponseParam.setDetails(details);
		return ecoresponseParam;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Double getValue() {
		return value;
	}
	
	/**
	 * Unboxes the argument into the primitive field, so a null value throws instead of being
	 * stored.
	 */
	public void setValue(Double value) {
		this.value = value;
	}
	
	public double getValueREference() {
		return valueREference;
	}
	
	public void setValueREference(double valueREference) {
		this.valueREference = valueREference;
	}
	
	public String getUnit() {
		return unit;
	}
	
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	public Date getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	/**
	 * The accessor pair is named DetailTable while the field is mEcoDetailRows; the rows are kept
	 * as given, with no copy or size check.
	 */
	public void setDetailTable(Number[][] mEcoDetailRows) {
		this.mEcoDetailRows = mEcoDetailRows;
	}

	public Number[][] getDetailTable() {
		return mEcoDetailRows;
	}
}
