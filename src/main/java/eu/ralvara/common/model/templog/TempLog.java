/*
 * Holds one temperature-log request: its interval and request state, the BLE data and cloud
 * TemperatureLog it carries, and an optional update interval. The constructor fixes both data
 * references, while the interval and update interval can be replaced later through their setters.
 */
package eu.ralvara.common.model.templog;

import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.connect.BleData;

import java.io.Serializable;

public class TempLog implements Serializable {
    /**
     * Commands for driving a request; nothing in this class acts on them.
     */
    public enum Cmd {
        TEMPLOG_ABORT_REQ,      // Request cancelled: stop
        TEMPLOG_BLE_REQ,        // Start requesting via BLE
        TEMPLOG_CLOUD_REQ,      // Start requesting via Cloud
        TEMPLOG_RESET_REQ,      // Reset request to initial state
    }

    private TempLogInterval interval = null;
    private final BleData bleData;
    private final TemperatureLog cloudData;

    public Integer getUpdateInterval() {
        return updateInterval;
    }

    public void setUpdateInterval(Integer updateInterval) {
        this.updateInterval = updateInterval;
    }

    /**
     * Boxed so it can stay null until setUpdateInterval is called; the getter returns null in that
     * case.
     */
    private Integer updateInterval = null;

    public TempLog(TempLogInterval interval, BleData bleData, TemperatureLog cloudData) {
        this.interval = interval;
        this.bleData = bleData;
        this.cloudData = cloudData;
    }

    public TempLogInterval getInterval() {
        return interval;
    }

    public void setInterval(TempLogInterval interval) {
        this.interval = interval;
    }

    public BleData getBleData() {
        return bleData;
    }

    public TemperatureLog getCloudData() {
        return cloudData;
    }
}
