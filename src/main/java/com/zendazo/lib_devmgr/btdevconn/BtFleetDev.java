package com.zendazo.lib_devmgr.btdevconn;

import android.bluetooth.BluetoothDevice;

import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.OBU;

/**
 * A fleet device found by the BLE scan, together with the BluetoothDevice to connect to. Copies
 * handed out are plain FleetDev objects.
 */
public class BtFleetDev extends FleetDev {

    private final transient BluetoothDevice mBtDevice;

    public BtFleetDev(String deviceName, String address, String ssid, String assetName, String licplate,
                      String serialno, OBU.OBUType type, BluetoothDevice btDevice) {
        super(deviceName, address, ssid, assetName, licplate, serialno, type);
        mBtDevice = btDevice;
    }

    public BluetoothDevice getBtDevice() {
        return mBtDevice;
    }
}
