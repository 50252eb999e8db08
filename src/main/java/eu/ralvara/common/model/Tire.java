/*
 * Holds one tire reading: axle and location, nullable temperature, pressure and target pressure,
 * and integer state codes for pressure, temperature and other conditions. Two factories build
 * either a sample tire or a tire from supplied values, and the Integer setters map null to
 * defaults. The has... methods interpret the state codes and the stateOther bit mask, and
 * hasSensorError combines several of them.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;

public class Tire implements Serializable {

    private static final long serialVersionUID = Constants.serialVersionUID;

    /**
     * Temperature codes form their own number space apart from pressure codes, so 1 means OK here
     * but warn-high for pressure.
     */
    public static final int STATE_TEMP_WARN_HIGH = 0;
    public static final int STATE_TEMP_OK = 1;

    /**
     * Codes 0, 5 and 7 have no constant and are counted by hasUnknownPressureState.
     */
    public static final int STATE_PRESSURE_WARN_HIGH = 1;
    public static final int STATE_PRESSURE_OK = 2;
    public static final int STATE_PRESSURE_WARN_LOW = 3;
    public static final int STATE_PRESSURE_ALERT_LOW = 4;
    public static final int STATE_PRESSURE_ACQ_ERROR = 6;

    private int axle;
	private int location;
	private Double temperature;
	private Double pressure;
	private Double setPressure;
	private int status;
    private int statePressure;
	private int stateTemperature;
	private int stateOther;
	private Boolean spareTire;
    private Integer updateInterval;

	/**
	 * Both states are set to OK, no other flags are set and the tire is not a spare; set pressure
	 * and update interval stay null.
	 */
	public static Tire createDummy(int axle, int location, double temperature, double pressure, int status) {
		Tire t = new Tire();
		t.setAxle(axle);
		t.setLocation(location);
		t.setTemperature(temperature);
		t.setPressure(pressure);
		t.setStatus(status);
		t.setStatePressure(STATE_PRESSURE_OK);
		t.setStateTemperature(STATE_TEMP_OK);
		t.setStateOther(0);
		t.setSpareTire(false);
		return t;
	}

	/**
	 * Null status and stateO become 0, null stateP becomes STATE_PRESSURE_OK and null stateT
	 * becomes STATE_TEMP_OK, through the setters. The update interval stays null.
	 */
	public static Tire createTire(int axle, int location, Double temperature, Double pressure, Double setPressure,
			Integer status, Integer stateP, Integer stateT, Integer stateO, boolean spareTire) {
		Tire t = new Tire();
		t.setAxle(axle);
		t.setLocation(location);
		t.setTemperature(temperature);
		t.setPressure(pressure);
		t.setSetPressure(setPressure);
		t.setStatus(status);
		t.setStatePressure(stateP);
		t.setStateTemperature(stateT);
		t.setStateOther(stateO);
		t.setSpareTire(spareTire);
		return t;
	}

	public int getAxle() {
		return axle;
	}

	public void setAxle(int axle) {
		this.axle = axle;
	}

	public int getLocation() {
		return location;
	}

	public void setLocation(int location) {
		this.location = location;
	}

	public Double getTemperature() {
		return temperature;
	}

	public void setTemperature(Double temperature) {
		this.temperature = temperature;
	}

	public Double getPressure() {
		return pressure;
	}

	public void setPressure(Double pressure) {
		this.pressure = pressure;
	}

	public Double getSetPressure() {
		return setPressure;
	}

	public void setSetPressure(Double setPressure) {
		this.setPressure = setPressure;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status != null ? status : 0;
	}

	public int getStatePressure() {
		return statePressure;
	}

	/**
	 * Matches exactly 0, 5 or 7; any other code, including an unnamed one such as 8, returns
	 * false.
	 */
	public boolean hasUnknownPressureState() {
		return statePressure == 0 ||  statePressure == 5 || statePressure == 7;
	}

	public void setStatePressure(Integer statePressure) {
		this.statePressure = statePressure != null ? statePressure : STATE_PRESSURE_OK;
	}

	public int getStateTemperature() {
		return stateTemperature;
	}

	/**
	 * Any code above STATE_TEMP_OK counts; for example 2 is unknown, while 0 (warn high) and 1 are
	 * not.
	 */
	public boolean hasUnknownTemperatureState() {
		return stateTemperature > (STATE_TEMP_OK);
	}

	public void setStateTemperature(Integer stateTemperature) {
		this.stateTemperature = stateTemperature != null ? stateTemperature : STATE_TEMP_OK;
	}

	public int getStateOther() {
		return stateOther;
	}

	public void setStateOther(Integer stateOther) {
		this.stateOther = stateOther != null ? stateOther : 0;
	}

	/**
	 * stateOther is a bit mask using bits 0 to 3. For example, 5 (binary 101) sets bits 0 and 2,
	 * so this method and hasLeakageDetected return true and the other two return false.
	 */
	public boolean hasCommunicationLostDetected() {
		return (stateOther & 1) != 0;
	}

	public boolean hasSensorDefectAlerts() {
		// The shift binds tighter than the bitwise and, so this tests the mask value 2.
		return (stateOther & 1 << 1) != 0;
	}

	public boolean hasLeakageDetected() {
		return (stateOther & 1 << 2) != 0;
	}

	public boolean hasBatteryAlert() {
		return (stateOther & 1 << 3) != 0;
	}

	/**
	 * Leakage and battery bits do not count here; for example, statePressure 2 with stateOther 4
	 * gives false.
	 */
	public boolean hasSensorError() {
		return statePressure == STATE_PRESSURE_ACQ_ERROR || hasUnknownPressureState()
				|| hasCommunicationLostDetected() || hasSensorDefectAlerts();
	}

	/**
	 * Boxed and null until set, although both factories set it.
	 */
	public Boolean isSpareTire() {
		return spareTire;
	}

	public void setSpareTire(Boolean spareTire) {
		this.spareTire = spareTire;
	}

    public Integer getUpdateInterval() {
        return updateInterval;
    }

    public void setUpdateInterval(Integer updateInterval) {
        this.updateInterval = updateInterval;
    }
}
