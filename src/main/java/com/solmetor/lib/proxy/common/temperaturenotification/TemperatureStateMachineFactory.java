/*
 * Single creation point for temperature state machines; it passes the range and both hysteresis
 * gaps through unchanged.
 */
package com.solmetor.lib.proxy.common.temperaturenotification;

import eu.ralvara.common.model.TemperatureRange;

class TemperatureStateMachineFactory {
    public static ITemperatureStateMachine create(final TemperatureRange range, final double upperGap, final double lowerGap) {
        return new TemperatureStateMachine(range, upperGap, lowerGap);
    }
}
