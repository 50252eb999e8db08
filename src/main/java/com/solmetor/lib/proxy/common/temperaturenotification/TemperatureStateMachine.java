/*
 * Classifies a sensor's readings against a temperature range with hysteresis and reports only
 * fresh violations. update first syncs the held range with the sensor's range, resetting the state
 * and violation count when it differs. It then moves between OK, HIGH, LOW and a transient
 * CHANGING state. It returns true only on entering HIGH or LOW.
 */
package com.solmetor.lib.proxy.common.temperaturenotification;

import eu.ralvara.common.model.TemperatureRange;
import eu.ralvara.common.model.TemperatureSensor;

class TemperatureStateMachine implements ITemperatureStateMachine {

    private TemperatureRange mRange;

    /**
     * Hysteresis widths: HIGH clears only at max minus mUpperGap, and LOW clears only at min plus
     * mLowerGap.
     */
    private double mUpperGap = 0;
    private double mLowerGap = 0;

    private TemperatureState mLastState = TemperatureState.TEMPERATURE_STATE_UNKNOWN;

    /**
     * Counts entries into HIGH or LOW since construction or the last reset.
     */
    private int mNumRangeViolations;

    TemperatureStateMachine(final TemperatureRange range, final double upperGap, final double lowerGap) {
        mRange = range;
        mUpperGap = upperGap;
        mLowerGap = lowerGap;
    }

    public TemperatureState getState() {
        return mLastState;
    }

    @Override
    public int getNumViolations() {
        return mNumRangeViolations;
    }

    @Override
    public void resetNumViolations() {
        mNumRangeViolations = 0;
    }

    /*
    Updates the state from the given sensor and returns true if it has entered the high or low state, otherwise it returns false
    */
    @Override
    public boolean update(final TemperatureSensor sensor) {

        if (sensor == null || sensor.getTemperature() == null) {
            return false;
        }
        // If a range is held and the sensor's range differs by equals, or the sensor has no range,
        // the state is reset to the sensor's range. With no range held, the sensor's range is
        // adopted.
        if (mRange != null)

            if (sensor.getTemperatureRange() != null) {
                if (!sensor.getTemperatureRange().equals(mRange)) {
                    reset(sensor.getTemperatureRange());
                }
            } else {
                reset(null);
            }
        else {
            reset(sensor.getTemperatureRange());
        }

        if (mRange == null) {
            return false;
        }

        Double temp = sensor.getTemperature();

        // A range with neither bound is always OK and never alarms.
        if (mRange.getMaxTemperature() == null && mRange.getMinTemperature() == null) {
            mLastState = TemperatureState.TEMPERATURE_STATE_OK;
            return false;
        }

        if (mRange.getMaxTemperature() != null) {
            if (mLastState != TemperatureState.TEMPERATURE_STATE_HIGH && temp > mRange.getMaxTemperature()) {
                mLastState = TemperatureState.TEMPERATURE_STATE_HIGH;
                ++mNumRangeViolations;
                return true;
            } else if (mLastState == TemperatureState.TEMPERATURE_STATE_HIGH && temp <= (mRange.getMaxTemperature() - mUpperGap)) {
                // Leaving HIGH goes to CHANGING when a min exists, so the block below can still
                // catch a direct drop into LOW. For example, with range 2..8 in HIGH, a reading of
                // 1.0 is at or below 7.5, giving CHANGING; then 1.0 is below 2, giving LOW and
                // returning true.
                mLastState = mRange.getMinTemperature() == null ? TemperatureState.TEMPERATURE_STATE_OK : TemperatureState.TEMPERATURE_STATE_CHANGING;
            }
        }

        if (mRange.getMinTemperature() != null) {
            if (mLastState != TemperatureState.TEMPERATURE_STATE_LOW && temp < mRange.getMinTemperature()) {
                mLastState = TemperatureState.TEMPERATURE_STATE_LOW;
                ++mNumRangeViolations;
                return true;
            } else if (mLastState == TemperatureState.TEMPERATURE_STATE_LOW && temp >= (mRange.getMinTemperature() + mLowerGap)) {
                mLastState = TemperatureState.TEMPERATURE_STATE_OK;
            } else if (mLastState == TemperatureState.TEMPERATURE_STATE_CHANGING) {
                mLastState = TemperatureState.TEMPERATURE_STATE_OK;
            }
        }

        return false;
    }

    /**
     * The state becomes null, which the checks in update treat as neither HIGH nor LOW, so the
     * next reading outside the range counts as a new violation.
     */
    private void reset(final TemperatureRange newRange) {
        mRange = newRange;
        mLastState = null;
        mNumRangeViolations = 0;
    }
}
