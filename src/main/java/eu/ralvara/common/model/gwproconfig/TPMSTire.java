/*
 * Holds one tire's configuration: its position index, the mounted sensor, a tpmsTireState, an
 * optional nominal pressure, a configuration string and the latest diagnostics. Only the position
 * is set at construction; the rest start out null (state NONE) and are filled in through setters.
 */
package eu.ralvara.common.model.gwproconfig;

import java.io.Serializable;

/**
 * Class which holds all information for a tire (mounted sensor, nominal pressure, diagnostics, etc.)
 *
 */
public class TPMSTire implements Serializable {

    public enum tpmsTireState {UNKNOWN, NONE, SET, CHANGED_EMPTY, CHANGED_NEW}

    /**
     * tire position index
     */
    private int tirePos = -1;

    /**
     * TPMS Sensor reference
     */
    private TPMSSensor sensor = null;

    /**
     * status of the tire
     */
    private tpmsTireState tireState = tpmsTireState.NONE;

    /**
     * Nominal Pressure
     */
    private Integer nominalPressure = null;
    private String tyreConfString = null;

    private TPMSTireDiagnostics tireData = null;


    /**
     * Sensor, pressure and diagnostics stay null and the state stays NONE until their setters are
     * called.
     */
    public TPMSTire(int tirePos) {
        this.tirePos = tirePos;
    }

    /**
     * Returns the stored object itself, so changes made through it also change this tire's
     * diagnostics.
     */
    public TPMSTireDiagnostics getTireDiagnostics() {
        return tireData;
    }

    public void setTireDiagnostics(TPMSTireDiagnostics tireData) {
        this.tireData = tireData;
    }

    public int getTirePos() {
        return tirePos;
    }

    public void setTirePos(int tirePos) {
        this.tirePos = tirePos;
    }

    public TPMSSensor getSensor() {
        return sensor;
    }

    public void setSensor(TPMSSensor sensor) {
        this.sensor = sensor;
    }

    public tpmsTireState getTireState() {
        return tireState;
    }

    public void setTireState(tpmsTireState tireState) {
        this.tireState = tireState;
    }


    /**
     * Gives an empty string instead of null when no sensor is mounted, so the result can be
     * compared or shown without a null check.
     */
    public String getSensorID() {
        return sensor != null ? sensor.getSensorID() : "";
    }

    /**
     * Null means no nominal pressure has been set.
     */
    public Integer getNominalPressure() {
        return nominalPressure;
    }

    public void setNominalPressure(Integer nominalPressure) {
        this.nominalPressure = nominalPressure;
    }

    public String getTyreConfString() {
        return tyreConfString;
    }

    public void setTyreConfString(String tyreConfString) {
        this.tyreConfString = tyreConfString;
    }
}
