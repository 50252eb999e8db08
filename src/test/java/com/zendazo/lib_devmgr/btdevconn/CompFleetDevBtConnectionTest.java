/*
 * Tests the Bluetooth LE data connection to a GW_PRO unit end to end on Robolectric's shadows,
 * with GwProDeviceStandIn playing the unit. Setup grants the Bluetooth permissions, turns the
 * adapter on, starts the unit advertising and loads the connection, the fleet device manager and
 * the temperature-log manager into the shared Runtime. Each test takes the same path: it enables
 * search in the device manager, ticks until the advertised unit is found, connects to it by
 * address, then ticks until the imei the connection read shows in the BLE auth or in the temp
 * log's BLE data. The unit's flags vary the path: an at-once read answer, services offered late,
 * or a required data pin.
 */
package com.zendazo.lib_devmgr.btdevconn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.solmetor.lib.proxy.common.templog.CompTempLogMgr;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.zendazo.lib_devmgr.fleetdevmgr.CompFleetDevMgr;

import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.connect.BleData;
import eu.ralvara.common.model.connect.BtSignal;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CompFleetDevBtConnectionTest {
    /**
     * Used both for the unit's remote device and for connectDevice, so the connection targets the
     * unit that advertises.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The unit serves this value on its imei characteristic and as signal 1 of group 1; the tests
     * compare what arrives at the app against it.
     */
    private static final String IMEI = "356938035643809";

    /**
     * Load, tick and unload all walk this array in the same order.
     */
    private Component[] comps;
    private GwProDeviceStandIn unit;
    private CompFleetDevBtConnection bt;
    private CompFleetDevMgr devMgr;
    private CompTempLogMgr tempLogMgr;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Scanning and connecting need these runtime permissions, so they are granted before any
        // component starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        unit = new GwProDeviceStandIn(ADDRESS, "GWPRO4711", "TRUCK7", IMEI);
        // Advertising starts before the components load, and repeats every 200 ms, so the first
        // search round can already see the unit.
        unit.advertise();
        // The Runtime is shared by every test in the process, so it is initialised only when no
        // earlier test has done it.
        if (!Runtime.isInitialized()) {
            Runtime.init();
        }
        // as ProxyRuntimeMainThread loads them for the app with BLE data connection
        bt = new CompFleetDevBtConnection("DevBtConn", app, false, false, true, new BleRequirement[]{
                new BleRequirement(BtReadSignalsQueue.SIGNALS_SERVICE_GWPRO, new UUID[]{BtReadSignalsQueue.SIGNALS_REQUEST_CHA_GWPRO, BtReadSignalsQueue.SIGNALS_RESPONSE_CHA_GWPRO, BtReadSignalsQueue.READ_IMEI_CHA_GWPRO}),
                new BleRequirement(BtReadSignalsQueue.TEMPLOG_SERVICE_GWPRO, new UUID[]{BtReadSignalsQueue.TEMPLOG_REQEST_CHA_GWPRO, BtReadSignalsQueue.TEMPLOG_RESPONSE_CHA_GWPRO}),
                new BleRequirement(BtReadSignalsQueue.PIN_SERVICE_GWPRO, new UUID[]{BtReadSignalsQueue.PIN_WRITE_CHA_GWPRO, BtReadSignalsQueue.PIN_CHANGE_REQUEST_CHA_GWPRO, BtReadSignalsQueue.PIN_CHANGE_RESPONSE_CHA_GWPRO}),
                new BleRequirement(BtReadSignalsQueue.ACTIVATION_SERVICE_GWPRO, new UUID[]{BtReadSignalsQueue.ACTIVATION_REQUEST_CHA_GWPRO, BtReadSignalsQueue.ACTIVATION_RESPONSE_CHA_GWPRO}),
        });
        devMgr = new CompFleetDevMgr("FleetDevMgr", app, false, true, null, true);
        tempLogMgr = new CompTempLogMgr("TempLogMgr", app, true, true);
        comps = new Component[]{bt, devMgr, tempLogMgr};
        // Each component is loaded here and unloaded in tearDown, so the next test loads fresh
        // instances into the same Runtime.
        for (Component c : comps) {
            Runtime.load(c);
        }
    }

    @After
    public void tearDown() {
        for (Component c : comps) {
            Runtime.unload(c);
        }
        // Stops the unit's radio thread, which ends its advertising and its queued GATT callbacks.
        unit.close();
    }

    /** Runs the runtime's one-second tick (faster) until the condition holds or 20 s have passed. */
    private boolean tickUntil(BooleanSupplier condition) throws InterruptedException {
        // Each round gives every component one timer second and then sleeps 100 ms, so 200 rounds
        // give up after about 20 s of wall time but 200 component seconds. The condition is
        // checked after the tick; a timeout returns false and the caller's assert decides.
        for (int i = 0; i < 200; i++) {
            for (Component c : comps) {
                c.onTimer(1);
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private void connectFromTheScreen() throws InterruptedException {
        devMgr.enableSearch(true);
        // Exactly one found device is expected, as the unit is the only advertiser.
        assertTrue("unit found", tickUntil(() -> devMgr.getDevConnData().mFoundDevices.size() == 1));
        FleetDev found = devMgr.getDevConnData().mFoundDevices.get(0);
        // The asset name reaches the app from the advertisement's manufacturer data, which carries
        // "A" followed by the asset.
        assertEquals("TRUCK7", found.getAssetName());
        devMgr.connectDevice(ADDRESS, null, Boolean.TRUE);
    }

    private BtSignal imeiOnScreen() {
        BleData data = tempLogMgr.getTempLog().getBleData();
        // Searches the temp log's BLE data by signal name; null while the signal has not arrived,
        // which is why the conditions test for null first.
        for (BtSignal s : data.getSignals()) {
            if ("imei".equals(s.getName())) {
                return s;
            }
        }
        return null;
    }

    @Test
    public void imeiSignalReadFromTheUnitReachesTheTempLogData() throws Exception {
        connectFromTheScreen();
        assertTrue("imei signal read", tickUntil(() -> imeiOnScreen() != null && imeiOnScreen().getState() == BtSignal.SignalState.VALID));
        assertEquals(IMEI, imeiOnScreen().getValue());
        // Beyond the data, the device manager must also report the link as connected, and the
        // connection's BLE auth must hold the same imei.
        assertTrue(devMgr.getDevConnData().mConnectedDevice.isConnected());
        assertEquals(IMEI, bt.getBleAuth().getImei());
    }

    /** The unit's answer that comes before the imei read returns is kept, not waited for again. */
    @Test
    public void imeiAnsweredBeforeItsReadReturnsIsRead() throws Exception {
        // The unit now calls the app's read callback on the reading thread, before the read call
        // returns, instead of on its radio thread.
        unit.readsAnsweredAtOnce = true;
        connectFromTheScreen();
        assertTrue("imei read", tickUntil(() -> bt.getBleAuth() != null && IMEI.equals(bt.getBleAuth().getImei())));
    }

    /** A discovery the unit refuses while it starts is asked for again. */
    @Test
    public void discoveryRefusedWhileTheUnitStartsIsAskedAgain() throws Exception {
        // Until offerServices runs, the link has no discoverable services, so the connection's
        // first discovery finds nothing.
        unit.servicesReady = false;
        connectFromTheScreen();
        // Waits only for the link's state to reach the app, not for discovery.
        assertTrue("linked", tickUntil(() -> unit.linked));
        // A one-element array, because the lambda may only capture an effectively final variable.
        int[] ticks = {0};
        // The condition first holds on the 11th round, so 11 timer seconds pass; the false-or-true
        // result is ignored on purpose.
        tickUntil(() -> ++ticks[0] > 10); // past the GW_PRO discovery delay: the discovery is refused
        // From here the imei can only be read if the connection asks for discovery again.
        unit.offerServices();
        assertTrue("imei read", tickUntil(() -> bt.getBleAuth() != null && IMEI.equals(bt.getBleAuth().getImei())));
    }

    @Test
    public void unitAskingForItsPinShowsPinMissingAndAnswersOnceTheRightPinIsEntered() throws Exception {
        // While this is set, the unit answers requests with error 3 until a pin is written and
        // with error 4 for a wrong one.
        unit.requiredPin = "123456";
        connectFromTheScreen();
        assertTrue("pin missing reported", tickUntil(() -> bt.getConnectedDevice().getBleErrorCode() == FleetDev.ble_error_code.PIN_MISSING));
        // Once the unit holds the matching pin, its answers carry error 0 again, so the imei read
        // can succeed.
        bt.enterBleDataPin("123456");
        assertTrue("imei signal read", tickUntil(() -> imeiOnScreen() != null && imeiOnScreen().getState() == BtSignal.SignalState.VALID));
        // The error code must also return to OK, not stay at PIN_MISSING.
        assertEquals(FleetDev.ble_error_code.OK, bt.getConnectedDevice().getBleErrorCode());
    }
}
