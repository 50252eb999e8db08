/*
 * Bundles one Bluetooth read-out for a connected device: its signal list, error code, temperature
 * log and authentication state, with an optional update interval. Only the temperature log and the
 * update interval can change after construction. The other fields are set once and handed out by
 * reference through the getters.
 */
package eu.ralvara.common.model.connect;

import eu.ralvara.common.model.FleetDev;

import java.io.Serializable;
import java.util.ArrayList;

public class BleData implements Serializable {

    public static enum Cmd {UNDEFINED, BLE_DATA_ENTER_PIN, BLE_DATA_REQ_TEMPLOG, BLE_DATA_AUTH_SET_QR, BLE_DATA_AUTH_CHECK_QR, BLE_DATA_AUTH_SERVICES, BLE_DATA_AUTH_PIN,BLE_DATA_AUTH_RESET_PINCHANGE};
    public static enum DataReqType {UNDEFINED,GWPRO_DASHBOARD,TEMPLOG,STATEDATA};

    private ArrayList<BtSignal> signals;
    private FleetDev.ble_error_code error_code;
    private TempLogBLE tempLog;
    private FleetDev connectedDevice;
    private BleAuth bleAuth=null;
    /**
     * Stays null unless setUpdateInterval is called, because the constructor does not set it.
     */
    private Integer updateInterval=null;

    public BleData(ArrayList<BtSignal> signals,
                   FleetDev.ble_error_code error_code,
                   TempLogBLE tempLog,
                   FleetDev connetedDevice,
                   BleAuth bleAuth) {
        this.signals=signals;
        this.error_code=error_code;
        this.tempLog=tempLog;
        this.connectedDevice=connetedDevice;
        this.bleAuth=bleAuth;
    }

    public ArrayList<BtSignal> getSignals() {
        return signals;
    }

    public FleetDev.ble_error_code getErrorCode() {
        return error_code;
    }

    /**
     * Replaces the held reference without copying it, so later changes to the passed log are
     * visible through getTempLog.
     */
    public void updateTempLog(TempLogBLE tempLog) {
        this.tempLog=tempLog;
    }

    public TempLogBLE getTempLog() {
        return tempLog;
    }

    public FleetDev getConnectedDevice() {
        return connectedDevice;
    }

    public BleAuth getBleAuth() {
        return bleAuth;
    }

    public Integer getUpdateInterval() {
        return updateInterval;
    }

            public void setUpdateInterval(Integer updateInterval) {
        this.updateInterval = updateInterval;
    }
}
