/*
 * Serializable reading for one chamber: up to two temperatures, setpoint, supply air, return air
 * and evaporator values in °C, plus status, lock status, mode, alert and update interval. Setters
 * store values unchecked, so the code ranges in the field comments are kept only by callers.
 * createDummy builds an online, locked example chamber.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Chamber implements Serializable {
	/**
	 * Shared with the other model classes through Constants; changing it makes previously
	 * serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = Constants.serialVersionUID;

	private int number;										// 1 or 2
	/**
	 * A primitive int, so an instance whose status was never set reads 0, i.e. offline.
	 */
	private int status; 									// 0=offline 1=online 2=sim 3=dummy 4=error

	private String pictureUrl;
	/**
	 * Set and returned by reference, not copied, so the "max. 2" limit is not enforced here.
	 */
	private ArrayList<Double> temperatures;					// max. 2 per chamber
	private Date timestamp;	 							
	private Integer lockStatus;								// 1=normal 2=locked
	
	private Double setpoint;								// in °C
	private Double supplyAir;								// in °C
	private Double returnAir;								// in °C
	private Double evaporator;								// in °C
	
	private Integer mode;									// See Modes.java
	private Alert alert;
	private Integer updateInterval; 						// seconds
	/**
	 * createDummy never sets this field, so getDummy returns null unless a caller sets it.
	 */
	private Boolean dummy; 									// for mobile: is dummy data of demo / trial
	
	/**
	 * The chamber number is stored as given without a range check. The dummy holds one temperature
	 * (6.4) and leaves alert and dummy null.
	 */
	public static Chamber createDummy(int chamber){
		Chamber chamberobj = new Chamber();
		chamberobj.setNumber(chamber);
		chamberobj.setStatus(1); // 0=offline 1=online 2=sim 3=dummy 4=error 
		chamberobj.setPictureUrl("http://pictures.example/pubpix/Carrier_alarm_gruen.png");
		chamberobj.setTimestamp(new Date());
		chamberobj.setLockStatus(2); 		// 1=normal 2=locked
		chamberobj.setMode(1); 				// Continuous, see Modes.java
		chamberobj.setSetpoint(5.08); 		// in °C
		chamberobj.setSupplyAir(3.41); 		// in °C
		chamberobj.setReturnAir(6.77); 		// in °C
		ArrayList<Double> temperatures = new ArrayList<Double>();
		temperatures.add(6.4);
		chamberobj.setTemperatures(temperatures);
		chamberobj.setUpdateInterval(5); 	// in seconds 
		chamberobj.setEvaporator(23.12);
		return chamberobj;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}	
	
	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public ArrayList<Double> getTemperatures() {
		return temperatures;
	}

	public void setTemperatures(ArrayList<Double> temperatures) {
		this.temperatures = temperatures;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public Double getSetpoint() {
		return setpoint;
	}

	public void setSetpoint(Double setpoint) {
		this.setpoint = setpoint;
	}

	public Double getSupplyAir() {
		return supplyAir;
	}

	public void setSupplyAir(Double supplyAir) {
		this.supplyAir = supplyAir;
	}

	public Double getReturnAir() {
		return returnAir;
	}

	public void setReturnAir(Double returnAir) {
		this.returnAir = returnAir;
	}

	public Integer getMode() {
		return mode;
	}

	public void setMode(Integer mode) {
		this.mode = mode;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Integer getLockStatus() {
		return lockStatus;
	}

	public void setLockStatus(Integer lockStatus) {
		this.lockStatus = lockStatus;
	}

	public Alert getAlert() {
		return alert;
	}

	public void setAlert(Alert alert) {
		this.alert = alert;
	}

	public Integer getUpdateInterval() {
		return updateInterval;
	}

	public void setUpdateInterval(Integer updateInterval) {
		this.updateInterval = updateInterval;
	}

	public Boolean getDummy() {
		return dummy;
	}

	public void setDummy(Boolean dummy) {
		this.dummy = dummy;
	}

	public Double getEvaporator() {
		return evaporator;
	}

	public void setEvaporator(Double evaporator) {
		this.evaporator = evaporator;
	}

}
