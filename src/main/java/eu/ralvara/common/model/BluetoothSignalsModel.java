/*
 * Plain holder of two public string fields; init does nothing.
 */
package eu.ralvara.common.model;

public class BluetoothSignalsModel {
    public String ble_Scan;
    public String bt_TruckID;

    public void init() {
    }
}
