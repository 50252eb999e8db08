package com.solmetor.lib.proxy.common.temperaturenotification;

import eu.ralvara.common.model.TemperatureSensor;

/**
 * One instance per sensor, bound to the range it was created with.
 */
public interface ITemperatureStateMachine {

    enum TemperatureState {
        TEMPERATURE_STATE_UNKNOWN,  /* initial state */
        TEMPERATURE_STATE_OK,       /* The sensor is within the given temperature range */
        TEMPERATURE_STATE_LOW,      /* The sensor is below the given lower temperature range */
        TEMPERATURE_STATE_HIGH,     /* The sensor is above the given upper temperature range */
        TEMPERATURE_STATE_CHANGING  /* to detect the low and high temperatureRange violations and notification for each transition (low to high and vice versa) */
    }

    /*
    Updates the state from the given sensor and returns true if a new range violation was detected
     */
    boolean update(TemperatureSensor sensor);

    TemperatureState getState();

    /**
     * Counts violations reported since creation or the last reset. A range change also zeroes it.
     */
    int getNumViolations();
    void resetNumViolations();
}
