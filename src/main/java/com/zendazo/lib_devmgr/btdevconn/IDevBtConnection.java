/*
 * Connection to a single Bluetooth device: scanning and found devices, connect and disconnect,
 * authentication and PIN handling, and access to the signal and temperature-log stores. It also
 * offers characteristic-level read and write requests. BtWifiConfigHandler builds on those
 * requests and expects the results to come back through its BtClient callbacks.
 */
package com.zendazo.lib_devmgr.btdevconn;

import eu.ralvara.common.model.BleSystemState;
import eu.ralvara.common.model.BtDevConnData;
import eu.ralvara.common.model.BtDevConnDiag;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.connect.BleAuth;

import java.util.ArrayList;
import java.util.UUID;

public interface IDevBtConnection {

	public static final String COMP_NAME = "DevBtConn";

	ArrayList<String> getLogEntries(boolean clear);
    ArrayList<FleetDev> getFoundDevices();
	BtDevConnData getBtDevConnData();
    BtDevConnDiag getDiagData(boolean keep);
	public BleSystemState getBleSystemState();
    public FleetDev getConnectedDevice();
    public FleetDev connectDevice(FleetDev fleetDev, Boolean boolConnect);
    public FleetDev connectDevice(String macAddr, Boolean boolConnect);
	public FleetDev disconnectDevice(String addr, Boolean boolDisconnect);
    void resetBtConn();

	public boolean isInitilized();
    public void setAuthQrCode(String authQrCode);

	public BleAuth getBleAuth();
    void checkAuthQrCode(String qrCode);
    public void resetPinChange();
    public void enterBleDataPin(String pin);
    public void clearBleDataPin();
    public void runPinChange(String newPin);
	public void runAuthServices(String authCode);
    public IBtSignalStore getSignalStore();
    public IBtTempLogStore getTempLogStore();
	/**
	 * BtWifiConfigHandler treats true as a request now in flight and waits for OnReadResult; false
	 * makes it enter its ERROR step.
	 */
	public boolean requestReadBtCha(UUID service, UUID characteristic);
    /**
     * True makes BtWifiConfigHandler wait for OnWriteResult, whose returned bytes it compares with
     * the value it wrote.
     */
    public boolean requestWriteBtCha(UUID service, UUID characteristic, byte[] value);
    public boolean setupBleNotifications(UUID service, UUID characteristic);
    void updateBleErrorCode(byte error);
    void resetFoundDevices();
    public void enableBleSearch(boolean enable);
    public boolean isBleSearchEnabled();
}
