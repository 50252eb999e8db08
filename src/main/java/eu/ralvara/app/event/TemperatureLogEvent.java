/*
 * Carries one TemperatureLog; TemperatureLogFilterFragment.onEventMainThread receives it and opens
 * the log screen.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.TemperatureLog;

public class TemperatureLogEvent {

    private TemperatureLog temperatureLog;

    public TemperatureLogEvent(TemperatureLog temperatureLog) {
        this.temperatureLog = temperatureLog;
    }

    public TemperatureLog getTemperatureLog() {
        return temperatureLog;
    }
}
