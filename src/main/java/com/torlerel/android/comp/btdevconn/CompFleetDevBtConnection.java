/*
 * Manages Bluetooth LE discovery of fleet devices and keeps one of them connected. The component's
 * timer with id 1 is the only clock: each tick sets up the adapter, scanner and both callbacks
 * until that succeeds, checks on every tenth tick whether a scan should run, then steps the GATT
 * connection state machine and queues signals that are due for reading. Scan results update a list
 * of found devices and, when the address matches a requested or reconnecting device, bind that
 * device as the target. GATT callbacks set the shared connected, discovered and request-running
 * flags that the tick and the read, write and notification requests all check. Once services are
 * discovered, switchBleAccess hands the link either to the Wi-Fi config handler or to the signal
 * read queue, and that handler then receives the GATT results.
 */
package com.torlerel.android.comp.btdevconn;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.common.model.BleSystemState;
import eu.ralvara.common.model.BtDevConnData;
import eu.ralvara.common.model.BtDevConnDiag;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.connect.BtSignal;
import eu.ralvara.common.model.connect.BtSignalIds;
import eu.ralvara.common.model.connect.TempLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Implements four interfaces, so one object serves as connection control, signal store,
 * temperature log store and Wi-Fi config target. The read queue and Wi-Fi handler are built with
 * this object as their callbacks, and getSignalStore and getTempLogStore return this same
 * instance.
 */
public class CompFleetDevBtConnection extends Component
        implements IDevBtConnection, IBtSignalStore, IBtTempLogStore, IBtObuWifiConfig {
    private static final String TAG = "CompFleetDevBtConnection";

    /**
     * Separate tag so scan-result logging can be filtered apart from connection logging.
     */
    private static final String SEARCHTAG = "CompFleetDevBtConnection BLE_SEARCH";
    /**
     * Descriptor UUID that setupBleNotifications writes with ENABLE_NOTIFICATION_VALUE.
     * onDescriptorWrite matches against it, so only writes to this descriptor are reported as
     * notification-setup results.
     */
    private static final String BLE_DESCRIPTOR_CLIENT_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Read, write and notification requests increment mGattIssue on each refused call and reset it
     * on each accepted one. When it exceeds this value, which is the fourth refusal in a row, GATT
     * is closed and nulled so that runBleConnection opens a new one.
     */
    private static final int MAX_GATT_ISSUE_BEFORE_RECONN = 3;

    /**
     * Created in onLoad only when the signal queue feature is on and the Android version is
     * supported; it stays null otherwise.
     */
    private BtReadSignalsQueue mReadSignalsQueue;
    private BtSignalStoreImpl mSignalStoreImpl;
    private TempLog mTempLog;

    /**
     * Feature flags are fixed by the constructor. The Wi-Fi toggle flag gates creation of
     * mObuWifiState and the config handler. Auto-set makes each newly bound device request Wi-Fi
     * on. The signal queue flag gates the signal store, the read queue and the temperature log.
     */
    private boolean mFeatureEnableWifiToggle = false;
    private boolean mFeatureAutoSetWifiToggle = false;
    private boolean mFeatureEnableSignalQueue = false;

    /**
     * Starting state with no missing permissions, adapter off and version unsupported (the third
     * argument is the version flag, as in updateBleSystemState). While this placeholder is in
     * place, onTimer returns at once; onLoad replaces it.
     */
    private BleSystemState mBleSystemState = new BleSystemState(null, false, false);
    private boolean mInitialized = false;
    /**
     * Compared with the age of the last supported scan result. The check only runs every tenth
     * tick, so a stalled scan is restarted some ticks after this delay has passed, not exactly
     * when it passes.
     */
    private final static long RESET_BLE_SCAN_CALLBACK_DELAY_MS = 15*1000; // 15s until scan callback should be reseted if there is no scan result
    /**
     * Tick counter. runBleScanStateCheck runs when it is a multiple of 10, so enableBleSearch
     * resets it to 0 to make the check run on the next tick.
     */
    private int timerCounterScanState = 0;
    /**
     * Set by scanLeDevice(true). Cleared by a stop through scanLeDevice and by the stale-scan
     * reset in runBleScanStateCheck.
     */
    private boolean mScanning = false;
    private boolean mBleSearchEnable = false; // flag if scan should be running

    /**
     * Devices seen in scans, looked up by address with a linear search. Entries are only ever
     * added or dropped as a whole list. getFoundDevices hides entries that have not been updated
     * within FOUND_DEVICE_TIMEOUT_MS.
     */
    private ArrayList<FleetDev> mFoundDevices = new ArrayList<>();
    private final static long FOUND_DEVICE_TIMEOUT_MS =  1000 * 20; // 20s

    /**
     * Device the state machine works with. connectDeviceInternal sets it to the live entry from
     * the found list, not a copy, and full resets clear it. The public getters hand out copies.
     */
    private FleetDev mConnectedDevice = null;

    /**
     * Address and Wi-Fi target waiting to be connected. The scan callback binds the device when a
     * result with this address appears. A pending switch holds the Wi-Fi target here until the old
     * device has been removed.
     */
    private String mRequestedAddress;
    private Boolean mRequestedDeviceWifiState = null;

    /**
     * Window after a switch request. Inside it, a Wi-Fi-first disconnect of the old device may
     * still wait for Wi-Fi to go off. Once it has passed, a pending reconnect to the old device is
     * abandoned.
     */
    private final static long MAX_RECONNECT_DELAY_ON_DEVICE_SWTICH = 20000; //20s = FOUND_DEVICE_TIMEOUT_MS;
    /**
     * Time of the last switch request, or 0 when none is pending. connectDeviceInternal zeroes it
     * once the requested address is bound, which closes the window.
     */
    private long mTimestampSwitchRequested = 0;

    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothLeScanner mBluetoothLeScanner = null;

    private Context mContext;
    private ScanCallback mLeScanCallback = null;
    private BluetoothGattCallback mGattCallback = null;
    /**
     * Only results with a supported name update it. A value of 0 turns the stall check off, and
     * the stall reset sets 0, so one stall causes one restart until new results arrive.
     */
    private long mLastScanResultTime = 0;

    /**
     * Platform device chosen from a scan result. Non-null means a target is bound. That stops
     * scan-driven binding and, for a requested address, makes the scan check stop scanning.
     */
    private BluetoothDevice myDevice = null;
    /**
     * Current GATT client. When null, runBleConnection opens one after any countdown. When
     * non-null, the tick drives disconnects and service discovery.
     */
    private BluetoothGatt mGatt = null;
    private int mGattIssue = 0; // counts GATT issues to recover Gatt conn when reaching MAX_GATT_ISSUE_BEFORE_RECONN

    /**
     * Passed as the autoConnect argument of both connectGatt calls in runBleConnection.
     */
    final private boolean mGattAutoConnect = false;          // "Auto connect can be useful to keep connection no matter bluetooth states or signal levels. The callback onConnectionStateChanged() will be called at first connection time and also on any reconnection after it happens"
    /**
     * Set while a GATT operation's callback is outstanding, and cleared by the callbacks. If it
     * stays set through the 60-tick timeout, runBleConnection forces a disconnect.
     */
    private boolean mRequestRunning = false;
    private boolean mConnected = false;
    private boolean mServicesDiscovered = false;
    /**
     * -1 means no connection has been requested yet, and connectBle turns it into 0. After a
     * disconnect, the callbacks set it to 5, or to 2 after failed discovery, but only when it is
     * 0. runBleConnection then waits that many ticks before it reopens GATT.
     */
    private int mGattConnectionReqCountdown = -1;             // secure/empty connections to GATT Server for N loops
    private boolean mDisconnectRequested = false;
    private boolean mReconnectRequested = false;
    /**
     * -1 when no timeout is running; otherwise the ticks left before a stuck request is abandoned.
     */
    private int mRequestTimeout = -1;
    /**
     * When set, a requested disconnect first turns Wi-Fi off on the device and waits until the
     * device reports it disabled, then drops BLE.
     */
    private boolean mDisableWifiDisconnect = false;

    /**
     * Requested and detected Wi-Fi state of the bound device. It exists only with the Wi-Fi toggle
     * feature and is replaced by a fresh object for each connect request made while nothing is
     * bound.
     */
    BtObuWifiState mObuWifiState = null;

    /**
     * Handler that receives GATT read, write, notification and descriptor results. switchBleAccess
     * chooses it and sets it to null whenever BLE access is switched off, so results that arrive
     * then are dropped.
     */
    private BtClient mCurrentResponseReceiver = null;

    /**
     * Diagnostic log. It is replaced by a new list only when it is already non-null, so every
     * append checks it for null first.
     */
    private ArrayList<String> mLogEntries = null;

    /**
     * Pending connect by device name, used when no address is known yet. The scan callback
     * connects when a result with exactly this name arrives; a manual connect or disconnect clears
     * it.
     */
    Boolean mDelayedConnectTargetWifiState = null;
    String mDelayedDeviceName2Connect = null;

    // timers are executed 1x per second
    private final static int CONN_ERROR_133_LIMIT = 3;
    /**
     * Once mZeroServices reaches this value, the tick disconnects instead of running discovery
     * again. The next disconnect callback then drops myDevice, so a later scan result binds a
     * fresh BluetoothDevice.
     */
    private final static int ZERO_SERVICES_FOUND_LIMIT = 3; // max count before resetting BluetoothDevice
    /**
     * Ticks waited after connecting before discoverServices on GW_PRO devices; other types start
     * discovery at once. The same value sets how many empty discovery results are tolerated before
     * zero-service failures are counted.
     */
    private final static int DISCOVERY_DELAY_GWPRO = 5;     // delay between connecting and service discovery

    // working variables
    private int mZeroServices = 0;      // counts how often no service was found
    private int mDiscoveryDelay = DISCOVERY_DELAY_GWPRO;
    private int mDiscoveryReconnDelay = DISCOVERY_DELAY_GWPRO;
    /**
     * Counts failed connection callbacks with status 133. Any success status and
     * resetBleStatemachine reset it. Once it is above CONN_ERROR_133_LIMIT, a finished disconnect
     * does a full reset while keeping the reconnect request.
     */
    private int mConnError133Coutner = 0;

    /**
     * Only stores the context and the feature flags; onLoad and the first timer ticks create the
     * Bluetooth objects and handlers.
     */
    public CompFleetDevBtConnection(String name,
                                    Context context,
                                    boolean enableWifiToggle,
                                    boolean autoSetWifiToggle,
                                    boolean enableSignalQueue) {
        super(name);
        mContext = context;

        mFeatureEnableWifiToggle = enableWifiToggle;
        mFeatureAutoSetWifiToggle = autoSetWifiToggle;
        mFeatureEnableSignalQueue = enableSignalQueue;
    }

    /**
     * Refreshes the system state first, because the version check reads it and gates creating the
     * signal store, read queue, Wi-Fi state and config handler. The queue and handler receive this
     * object for their callbacks and are started here.
     */
    @Override
    public void onLoad() {
        updateBleSystemState();

        if (mBleSystemState.isAndroidVersionSupported()) {
            if (mFeatureEnableSignalQueue) {
                mSignalStoreImpl = new BtSignalStoreImpl();
                mReadSignalsQueue = new BtReadSignalsQueue(this, this, this);
                mReadSignalsQueue.start();
            }

            if (mFeatureEnableWifiToggle) {
                mObuWifiState = new BtObuWifiState();
                mObuWifiState.resetData();
                mWifiConfigHandler = new BtWifiConfigHandler(this, this);
                mWifiConfigHandler.start();
            }
        }
    }

    @Override
    public void onShutdown() {
        // Stops the scan before the scanner and callback references are dropped, because stopScan
        // must be given the same callback instance that started the scan.
        scanLeDevice(false);

        if (mReadSignalsQueue != null)
            mReadSignalsQueue.shutdown();

        if (mWifiConfigHandler != null)
            mWifiConfigHandler.shutdown();

        if (mGatt != null) {
            // GATT errors during disconnect and close are ignored, so the rest of shutdown still
            // runs and the references are cleared.
            try {
                mGatt.disconnect();
                mGatt.close();
            } catch (Exception ignored) {
            }
            mGatt = null;
        }

        myDevice = null;

        mGattCallback = null;
        mLeScanCallback = null;
        mBluetoothLeScanner = null;
    }

    /**
     * Only timer id 1 drives the component. An exception is logged and swallowed, so one failed
     * tick does not stop the ticks after it.
     */
    @Override
    public void onTimer(int timerId) {
        try {
            if (!mBleSystemState.isAndroidVersionSupported())
                return;

            if (timerId ==1) {

                // Setup is retried on each tick until it succeeds, since it needs permissions, an
                // enabled adapter and a scanner.
                if (!mInitialized) {
                    setupBTLE();

                    updateBleSystemState();
                }

                // Example: after enableBleSearch the counter is 0, so the check runs on that tick
                // and then on ticks 10, 20 and so on.
                if (timerCounterScanState % 10 == 0){
                    // check if a scan should be running
                    runBleScanStateCheck();

                    updateBleSystemState();
                }

                timerCounterScanState++;

                // Connection stepping runs on every tick after the scan check, so a device bound
                // by a scan result is acted on at the next tick.
                runBleConnection();

                runSignalStoreTimer();
            }

        } catch (Exception e) {
            Trace.e(TAG, "Unexpected exception in onTimer", e);
        }
    }

    @Override
    public boolean isInitilized() {
        return mInitialized;
    }

    /**
     * Snapshot for callers. The found devices and the connected device are copies; the system
     * state is the current object, which updateBleSystemState replaces rather than edits.
     */
    @Override
    public BtDevConnData getBtDevConnData(){
        BtDevConnData res = new BtDevConnData();

        res.mBleSystemState = getBleSystemState();
        res.mFoundDevices = getFoundDevices();
        res.mConnectedDevice = getConnectedDevice();
        res.mSearchEnabled = isBleSearchEnabled();

        return res;
    }

    @Override
    public synchronized BleSystemState getBleSystemState() {
        return mBleSystemState;
    }

    /**
     * On Android S and later, both the connect and the scan permission are needed; earlier
     * versions need fine location to scan for BLE devices.
     */
    private boolean allPermissionsGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // check BLUETOOTH_CONNECT & BLUETOOTH_SCAN
            return (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED);
        } else {
            // check location permission for BLE scanning
            return (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Rebuilds the state object instead of editing it, and lists missing permissions with the same
     * version split as allPermissionsGranted. setupBTLE and scanLeDevice refresh it only while its
     * missing list is null.
     */
    public synchronized void updateBleSystemState() {
        ArrayList<String> missingPermission = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // check BLUETOOTH_CONNECT & BLUETOOTH_SCAN
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED)
                missingPermission.add(Manifest.permission.BLUETOOTH_CONNECT);

            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED)
                missingPermission.add(Manifest.permission.BLUETOOTH_SCAN);
        } else {
            // check location permission for BLE scanning
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
                missingPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        String[] missingPermissions = null;


        // A null array, not an empty one, signals that every needed permission is granted.
        if (missingPermission.size()>0)
            missingPermissions = missingPermission.toArray(new String[missingPermission.size()]);

        // Adapter-enabled stays false until setupBTLE has obtained the adapter, so the call from
        // onLoad reports Bluetooth as disabled even when it is on.
        mBleSystemState =
                new BleSystemState(missingPermissions,
                        (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Brings the scanner in line with the wanted state. It restarts a stalled scan, stops the scan
     * when Bluetooth is off or nothing needs scanning, and starts one when scanning is needed.
     */
    private void runBleScanStateCheck(){
        Trace.i(TAG, "mScanning:" + mScanning);

        // Scanning is wanted when the user enabled search, or when a requested address has no
        // bound device yet. Example: connectDevice with an address not yet seen and search off
        // still scans until the callback binds myDevice.
        boolean bStartScan = (mBleSearchEnable) || (mRequestedAddress != null && myDevice == null);

        // Stall detection: a scan that is running and wanted, but whose last supported result is
        // older than RESET_BLE_SCAN_CALLBACK_DELAY_MS, is stopped here. Because mScanning drops to
        // false, the start branch below restarts the scan in the same call.
        if (mBluetoothAdapter !=null &&
                mBluetoothAdapter.isEnabled() &&
                bStartScan &&
                mInitialized &&
                mScanning &&
                mLastScanResultTime > 0 &&
                (new Date().getTime() - mLastScanResultTime) > RESET_BLE_SCAN_CALLBACK_DELAY_MS) {

            // Cleared so the stall check stays off until a supported result arrives after the
            // restart.
            mLastScanResultTime = 0;
             Trace.i(TAG, "BLE scan should be active but last scan result is older than RESET_BLE_SCAN_CALLBACK_DELAY_MS => reset scan callback");

            if (mBluetoothLeScanner != null) {
                mBluetoothLeScanner.stopScan(mLeScanCallback);
                mScanning = false;
            }
        }

        if (mScanning) {
            if ((mBluetoothAdapter != null &&
                        !mBluetoothAdapter.isEnabled()) ||
                        (!bStartScan)) {

                // Stopping returns early, so a stop is not followed by a start in the same check.
                // The state is refreshed only when it still reports the adapter enabled, so a
                // disabled adapter gets recorded.
                Trace.i(TAG, "BT Adapter is disabled OR user stopped scan OR device was found => stop scanning");

                // bluetooth is disabled/not available => update state
                scanLeDevice(false);

                // update to eventually disabled ble
                if (mBleSystemState.isAdapterEnabled())
                    updateBleSystemState();

                return;
            }
        }

        if (!mScanning &&
                mInitialized &&
                bStartScan) {

            Trace.i(TAG, "BT Adapter is enabled and scan should run => start scanning");

            // Starts the scan only once setup has finished, because it needs the scanner and
            // callback that setupBTLE creates.
            scanLeDevice(true);

            // Refreshes the state when it still shows the adapter off, so an adapter that has been
            // turned back on is reported as enabled.
            if (!mBleSystemState.isAdapterEnabled())
                updateBleSystemState();
        }
    }

    /**
     * Resetting the tick counter makes runBleScanStateCheck act on the next tick instead of up to
     * ten ticks later.
     */
    @Override
    public void enableBleSearch(boolean enable){
        mBleSearchEnable = enable;
        timerCounterScanState = 0;
   }

    @Override
    public boolean isBleSearchEnabled(){
        return mBleSearchEnable;
    }

    @Override
    public synchronized void resetFoundDevices() {
        Trace.d(TAG, "resetFoundDevices");

        // clear found devices buffer
        mFoundDevices = new ArrayList<>();
    }

    /**
     * Returns copies of entries updated within FOUND_DEVICE_TIMEOUT_MS. Example: a device last
     * seen 25 s ago is left out and one seen 5 s ago is included. Null entries are skipped, and an
     * empty list, not null, comes back when nothing qualifies.
     */
    @Override
    public synchronized ArrayList<FleetDev> getFoundDevices() {
        // add current timestamp
        long currentTs = new Date().getTime();

        ArrayList<FleetDev> arFoundDevices = new ArrayList<>();

        if (mFoundDevices != null && mFoundDevices.size() > 0) {
            for (FleetDev dev : mFoundDevices) {
                if (dev != null) {
                    if (currentTs - dev.getUpdatedTS() < FOUND_DEVICE_TIMEOUT_MS) {
                        arFoundDevices.add(dev.getCopy());
                    }
                }
            }
        }

        return arFoundDevices;
    }

    @Override
    public FleetDev getConnectedDevice() {
        FleetDev res = (mConnectedDevice!=null) ? mConnectedDevice.getCopy() : null;
        if (res != null) {
            res.setConnectedState(mConnected);

            BtObuWifiState wifiState = getObuWifiState();
            if (wifiState != null)
                res.setWifiEnabled(wifiState.isWifiEnabled());
        }

        return res;
    }

    /**
     * Connects by address when the device has one. Otherwise it registers a connect by name that
     * the scan callback completes, and returns null in that case.
     */
    public synchronized FleetDev connectDevice(FleetDev device, Boolean targetWifiState) {
        if (device != null) {
            if (!StringUtils.isEmpty(device.getAddress()))
                return connectDevice(device.getAddress(), targetWifiState);
            else
                delayedConnectDevice(device.getDeviceName(), targetWifiState);
        }
        return null;
    }

    /**
     * Stores the name and Wi-Fi target for the scan callback. If a device is bound, it requests a
     * disconnect and records the switch time. When the new target wants Wi-Fi on, it first sets
     * the bound device's Wi-Fi target to off.
     */
    public synchronized void delayedConnectDevice(String deviceName, Boolean targetWifiState) {
        mDelayedConnectTargetWifiState = targetWifiState;
        mDelayedDeviceName2Connect = deviceName;

        if (mConnectedDevice != null) {
            mDisconnectRequested = true;
            if (targetWifiState == Boolean.TRUE)
                updateTargetWifiState(Boolean.FALSE); // disable Wifi for connection change
            mTimestampSwitchRequested = new Date().getTime();
        }
    }

    @Override
    public synchronized FleetDev connectDevice(String address, Boolean bDeviceWifiState) {
        Trace.d(TAG, "connectDevice " + address + " bEnableWifiState:" +bDeviceWifiState);

        if (StringUtils.isEmpty(address)) {
            return null; // inval. parameters
        }

        // Each new request cancels any earlier disconnect request and any pending wait for Wi-Fi
        // before a disconnect.
        mDisableWifiDisconnect = false;
        mDisconnectRequested = false;
        if (mConnectedDevice != null) {
            if (!address.equals(mConnectedDevice.getAddress())) {
                mDisconnectRequested = true;
                // disable wifi before closing BLE connection
                if (bDeviceWifiState == Boolean.TRUE)
                    updateTargetWifiState(Boolean.FALSE);
                // The new device's Wi-Fi target is held until the old device is removed;
                // runBleConnection applies it after the full reset.
                mRequestedDeviceWifiState = bDeviceWifiState;
                mRequestedAddress = address;
                mTimestampSwitchRequested = new Date().getTime();

            } else {
                // set new Wifi state for the current device ->  most probably for connecting to a better Wifi network
                mRequestedAddress = null;
                mRequestedDeviceWifiState = null;
                updateTargetWifiState(bDeviceWifiState);
            }
        } else {
            // The scan check then scans for this address, and the scan callback binds the device
            // once a result with it arrives.
            mRequestedAddress = address;

            // reset Wifi state for the requested device
            if (mFeatureEnableWifiToggle) {
                // A fresh Wi-Fi state object drops whatever was detected on a previous device
                // before the new target is applied.
                mObuWifiState = new BtObuWifiState();
                updateTargetWifiState(bDeviceWifiState);
            }

            connectBle();
        }

        // reset after requesting a new device manually
        mDelayedConnectTargetWifiState = null;
        mDelayedDeviceName2Connect = null;

        return mConnectedDevice;
    }

    /**
     * Null leaves the target untouched. TRUE requests Wi-Fi on with the flag argument false, and
     * any other value requests it off. Nothing happens without a Wi-Fi state object.
     */
    private synchronized void updateTargetWifiState(Boolean bEnableWifi) {
        if (bEnableWifi != null && mObuWifiState != null) {
            if (bEnableWifi == Boolean.TRUE) {
                mObuWifiState.enableWifi(false);
            } else {
                mObuWifiState.disableWifi();
            }
        }
    }

    @Override
    public synchronized FleetDev disconnectDevice(String address, Boolean bDisableWifi) {
        Trace.d(TAG, "disconnectDevice " + address + " bDisableWifi:" +bDisableWifi);

        FleetDev res = null;

        if ((mConnectedDevice != null) &&
                (StringUtils.isEmpty(address) ||
                     address.equals(mConnectedDevice.getAddress()))) {
            res = mConnectedDevice;

            // TODO: what to do if mDisableWifiDisconnect==false, but was set to true befor.
            if (bDisableWifi == Boolean.TRUE) {
                if (mObuWifiState != null &&
                        mObuWifiState.getDetectedState() != BtObuWifiState.wifiState.DISABLED) {
                    // disable Wifi before Bt disc.
                    mObuWifiState.disableWifi();
                    mDisableWifiDisconnect = true;
                }
            } else {
                mDisableWifiDisconnect = false;
            }

            mDisconnectRequested = true;
            mReconnectRequested = false;
            mRequestedAddress = null;

            return res;
        } else {
            if (!StringUtils.isEmpty(mRequestedAddress)) {
                mDisableWifiDisconnect = false;
                mRequestedAddress = null;
                mRequestedDeviceWifiState = null;
            }
        }

        // reset pending delayed connection
        mDelayedConnectTargetWifiState = null;
        mDelayedDeviceName2Connect = null;

        return res;
    }

    /**
     * Parses identity fields from the advertisement, finds or adds the entry by address, then
     * refreshes its signal strength, timestamp and names. Returns the live entry, not a copy,
     * because the scan callback may bind it.
     */
    private synchronized FleetDev updateFoundDeviceList(String deviceName,
                                                          String address,
                                                          String assetOrLicData,
                                                          int rssi) {
        FleetDev res = null;

        if (StringUtils.isEmpty(deviceName) ||
                StringUtils.isEmpty(address)) {
            return res; // inval. parameters
        }

        Trace.d(TAG, "updateFoundDevices -> devicename: " + deviceName);

        OBU.OBUType obuType = null;

        String asset = null;
        String lic = null;
        String serial = null;

        // test for received asset or license plate
        if (!StringUtils.isEmpty(assetOrLicData)) {
            // The first character of the advertised field selects its meaning: A for asset, L for
            // licence plate, S for serial. Example: "L1234" gives lic "1234". Any other first
            // character leaves all three null.
            if (assetOrLicData.startsWith("A")) {
                asset = assetOrLicData.substring(1);
            }

            if (assetOrLicData.startsWith("L")) {
                lic = assetOrLicData.substring(1);
            }

            if (assetOrLicData.startsWith("S")) {
                serial = assetOrLicData.substring(1);
            }
        }

        // check supported OBU type
        if (deviceName.toUpperCase().startsWith(OBU.SSID_PREFIX_GWPRO)) {
            obuType = OBU.OBUType.GW_PRO;
        } else if (deviceName.toUpperCase().startsWith(OBU.SSID_PREFIX_GWBASIC)) {
            obuType = OBU.OBUType.GW_BASIC;
        }

        // serial number is required for unique identification => parse from name if missing
        if (serial == null || serial.length()==0) {
            // parse string starting at expected prefix
            if (obuType == OBU.OBUType.GW_PRO &&
                    (deviceName.length() - OBU.SSID_PREFIX_GWPRO.length()) > 0) {
                // Without an advertised serial, the part of the name after the type prefix is
                // used, but only when something follows the prefix.
                serial = deviceName.substring(OBU.SSID_PREFIX_GWPRO.length());
                Trace.d(TAG, "updateFoundDevices -> parsed GW_PRO serialno: " + serial);
            } else if (obuType == OBU.OBUType.GW_BASIC &&
                    (deviceName.length() - OBU.SSID_PREFIX_GWBASIC.length()) > 0) {
                serial = deviceName.substring(OBU.SSID_PREFIX_GWBASIC.length());
                Trace.d(TAG, "updateFoundDevices -> parsed GW_BASIC serialno: " + serial);
            } else {
                // unable to extract serial
                Trace.d(TAG, "updateFoundDevices -> failed to parse serialno - devname: " + deviceName);
            }
        } else {
            Trace.d(TAG, "updateFoundDevices -> already parsed serialno: <" + serial + ">");
        }

        // search existing device in buffered list by address
        if (mFoundDevices != null &&
                mFoundDevices.size() > 0) {

            // Linear search; if several entries shared an address, the last one would win.
            for (FleetDev dev : mFoundDevices) {

                if (dev.getAddress().equals(address)) {
                    res = dev;
                }
            }
        }

        // add device if not yet in found device list
        if (res == null) {
            if (mFoundDevices == null) {
                mFoundDevices = new ArrayList<>();
            }

            // A new entry gets null for the third constructor argument, plus whatever identity
            // fields were parsed.
            res = new FleetDev(deviceName, address, null, asset, lic, serial, obuType);
            mFoundDevices.add(res);
        }

        if (res != null) {
            res.setBleFound(true);
            res.setBleRssi(rssi);
            res.setUpdatedTS(new Date().getTime());

            // The name is overwritten on every result. Asset and licence are set only when
            // advertised, so earlier values survive results that lack them.
            res.setDeviceName(deviceName);

            if (asset != null)
                res.setAssetName(asset);

            if (lic != null)
                res.setLicplate(lic);

            // A serial replaces the stored one only when it is longer. Example: a stored "12" is
            // replaced by "1234", but a stored "1234" is not replaced by "12".
            if (serial != null && (res.getSerialno() == null || serial.length() > res.getSerialno().length()))
                res.setSerialno(serial);

            res.setBleRssi(rssi);
        }

        return res;
    }

    @Override
    public synchronized void resetBtConn() {
        disconnectDevice(null, null);

        if (mLogEntries != null) {
            mLogEntries = new ArrayList<>();
        }

        mFoundDevices = new ArrayList<>();

        mReconnectRequested = false;
    }

    /**
     * Rebuilds the list of periodically read signals for the type stored in the signal store:
     * GW_PRO reads imei every 30 s and rtc every 5 s, other types read none. A new temperature log
     * tagged with the bound device's id and type replaces the old one. Callers set the type on the
     * store before calling this.
     */
    private void initSignalStore4ObuType() {
        if (mFeatureEnableSignalQueue) {
            if (mSignalStoreImpl != null) {
                mSignalStoreImpl.resetSignalList();

                if (mSignalStoreImpl.getCurObuType() == OBU.OBUType.GW_PRO) {
                    final long signalReadPeriodMs = 30000;
                    mSignalStoreImpl.addSignal("imei",
                            signalReadPeriodMs);
                    final long rtcReadPeriodMs = 5000;
                    mSignalStoreImpl.addSignal("rtc",
                            rtcReadPeriodMs);
                }
            }

            if (mConnectedDevice != null) {
                mTempLog = new TempLog(TempLog.TempLogState.NONE,
                        mConnectedDevice.getBestId4Ui(),
                        mConnectedDevice.getObuType());
            } else {
                mTempLog = new TempLog(TempLog.TempLogState.NONE,
                        null,
                        null);
            }
        }
    }

    /**
     * Gets the adapter and scanner once, creates both callbacks and marks the component
     * initialized. When a precondition fails, the step is retried on a later tick.
     */
    private synchronized void setupBTLE() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (allPermissionsGranted()) {

                if (mBluetoothAdapter == null)
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {

                    if (mBluetoothLeScanner == null)
                        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

                    if (mBluetoothLeScanner != null) {
                        // setup reading asset/license/s16
                        setupBleCallback();

                        // setup connection to BT-Device
                        setupGattCallback();

                        mInitialized = true;

                        if (mLogEntries != null) {
                            mLogEntries.add("Initialized btAdapter and callbacks");
                        }

                        // trigger scanning by other mecchanism
                    }
                }

            } else {
                // if there are no missing permissions -> trigger again update of BT state
                if (mBleSystemState.getMissingPermissions() == null) {
                    // Permissions are missing but the stored state lists none, so the state is
                    // refreshed to report them. Once they are listed, no further refresh happens
                    // here.
                    updateBleSystemState();
                }
            }
        }
    }

    /**
     * Starts a low-latency scan with no filter, or stops a running one. A stop is skipped while
     * mScanning is false. Exceptions are logged and not passed on.
     */
    public void scanLeDevice(final boolean enable) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (allPermissionsGranted()) {

                try {
                    if (enable) {
                        ScanSettings scanSettings = new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .build();

                        // An empty filter list reports every advertiser; the callback filters by
                        // name prefix instead.
                        List<ScanFilter> filters = new ArrayList<>();

                        // Set before startScan, so the scan check treats the scan as running from
                        // this call on.
                        mScanning = true;

                        Trace.i(TAG, "Scanning-start");
                        if (mLogEntries != null) {
                            mLogEntries.add("Scanning-start");
                        }

                        mBluetoothLeScanner.startScan(filters, scanSettings, mLeScanCallback);

                    } else {
                        Trace.i(TAG, "Scanning-stop");
                        if (mLogEntries != null) {
                            mLogEntries.add("Scanning-stop");
                        }

                        if (mScanning) {
                            mScanning = false;

                            mBluetoothLeScanner.stopScan(mLeScanCallback);
                        }
                    }
                } catch (Exception e) {
                    Trace.i(TAG, "exception in scanLeDevice: ", e);
                }

            } else {
                // if there are no missing permissions -> trigger again update of BT state
                if (mBleSystemState.getMissingPermissions() == null) {
                    updateBleSystemState();
                }
            }

        }
    }

    /**
     * Creates the scan callback once and reuses it for every start and stop, because stopScan
     * needs the same instance that started the scan.
     */
    private void setupBleCallback() {
        if (mLeScanCallback == null) {
            mLeScanCallback =
                    new ScanCallback() {

                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            String deviceName = result.getScanRecord().getDeviceName();

                            byte[] bytes = result.getScanRecord().getBytes();

                            // Only names with a supported prefix are processed and refresh the
                            // stall timer; other advertisers are ignored.
                            if (isSupportedDeviceName(deviceName)) {
                                mLastScanResultTime = new Date().getTime();

                                String strAssetOrLic = parseAssetOrLicFromAdvBytes(bytes);

                                String address = result.getDevice().getAddress();

                                FleetDev dev =
                                    updateFoundDeviceList(deviceName,
                                            address,
                                            strAssetOrLic,
                                            result.getRssi());

                                String advertisingBytes = "";
                                for (int i = 0; i < bytes.length; i++) {
                                    advertisingBytes += " " + Byte.toString(bytes[i]);
                                }

                                Trace.i(SEARCHTAG, "-GW_OBU- name:" + deviceName + "strAssetOrLic: \"" + strAssetOrLic + "\"");
                                Trace.i(SEARCHTAG, "-GW_OBU- deviceinfo: " + strAssetOrLic + " bytes: " + advertisingBytes + " len: " + bytes.length);
                                if (mLogEntries != null) {
                                    mLogEntries.add("read DeviceInfo: " + strAssetOrLic);
                                }

                                // Binding happens only while no platform device is bound, so later
                                // results for the same device only refresh the found list.
                                if (myDevice == null) {

                                    // When nothing is bound, a name match runs connectDevice,
                                    // which stores this address as requested. The check below then
                                    // binds this same result right away.
                                    if (mDelayedDeviceName2Connect != null && mDelayedDeviceName2Connect.equals(deviceName)) {
                                        // execute delayed connection
                                        connectDevice(address, mDelayedConnectTargetWifiState);

                                        mDelayedConnectTargetWifiState = null;
                                        mDelayedDeviceName2Connect = null;
                                    }

                                    // Because && binds tighter than ||, the device is bound in two
                                    // cases. Either the result is the bound device's address and a
                                    // reconnect is pending, or nothing is bound or no reconnect is
                                    // pending and the result is the requested address.
                                    if (mConnectedDevice != null
                                            && address.equals(mConnectedDevice.getAddress())
                                            && mReconnectRequested
                                            || (mConnectedDevice == null || !mReconnectRequested)
                                            && !StringUtils.isEmpty(mRequestedAddress)
                                            && mRequestedAddress.equals(address)) {
                                        // connectDeviceInternal sets myDevice, so runBleConnection
                                        // opens GATT on the next tick and later results skip this
                                        // block.
                                        connectDeviceInternal(result.getDevice(), dev);

                                        Trace.i(SEARCHTAG, "scan: " + deviceName
                                                + " rssi: "
                                                + result.getRssi()
                                                + " advFlags: "
                                                + result.getScanRecord().getAdvertiseFlags()
                                                + " txpowerlevel: "
                                                + result.getScanRecord().getTxPowerLevel());

                                        if (mLogEntries != null) {
                                            mLogEntries.add("scan: " + deviceName
                                                    + " rssi: "
                                                    + result.getRssi()
                                                    + " advFlags: "
                                                    + result.getScanRecord().getAdvertiseFlags()
                                                    + " txpowerlevel: "
                                                    + result.getScanRecord().getTxPowerLevel());
                                        }

                                        // Logs the class, bond state and type of the bound
                                        // platform device for diagnosis.
                                        if (myDevice != null) {
                                            BluetoothClass btClass = myDevice.getBluetoothClass();
                                            int btBondstate = myDevice.getBondState();
                                            int btType = myDevice.getType();

                                            Trace.i(SEARCHTAG, "-GW_OBU- address: " + myDevice.getAddress());
                                            Trace.i(SEARCHTAG, "-GW_OBU- class: " + ((btClass != null) ? btClass.toString() : "n/a"));
                                            Trace.i(SEARCHTAG, "-GW_OBU- bondstate: " + btBondstate);
                                            Trace.i(SEARCHTAG, "-GW_OBU- type: " + btType);

                                            if (mLogEntries != null) {
                                                mLogEntries.add("-GW_OBU- address: " + myDevice.getAddress());
                                                mLogEntries.add("-GW_OBU- class: " + ((btClass != null) ? btClass.toString() : "n/a"));
                                                mLogEntries.add("-GW_OBU- bondstate: " + btBondstate);
                                                mLogEntries.add("-GW_OBU- type: " + btType);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        @SuppressLint("MissingPermission")
                        @Override
                        public void onScanFailed(int errorCode) {
                            super.onScanFailed(errorCode);

                            Trace.i(TAG, "BLE-error: " + errorCode);
                            if (mLogEntries != null) {
                                mLogEntries.add("BLE-error: " + errorCode);
                            }

                            scanLeDevice(false);
                        }
                    };
        }
    }

    /**
     * Walks the raw advertisement as structures that each start with a length byte, skipping the
     * first structure, until it finds one whose type byte is -1. That structure's payload after
     * two further bytes is decoded as ISO-8859-1. Example: bytes 2,1,6,5,-1,x,y,'A','1' give idx 3
     * and type -1, and a string of 5 - 3 = 2 characters from index 7, which is "A1". Returns null
     * when no such structure exists.
     */
    private String parseAssetOrLicFromAdvBytes(byte[] bytes) {
        String res = null;

        if (bytes != null) {
            byte len = bytes[0];

            int idx = len + 1;
            byte type = 0;

            while (type != -1 && idx < bytes.length) {
                len = bytes[idx];

                // A zero length byte sets type 0 and advances the index by one, stepping over
                // padding.
                if (len > 0) {
                    type = bytes[idx + 1];
                } else {
                    type = 0;
                }

                if (type == -1) {
                    try {
                        // The offset skips the length byte, the type byte and two more bytes,
                        // which leaves len - 3 characters. A structure reaching past the end of
                        // the array throws, and the result then stays null.
                        res = new String(bytes, idx + 4, len - 1 - 2, StandardCharsets.ISO_8859_1);
                    } catch (Exception ignored) {
                    }
                } else {
                    idx += 1 + len;
                }
            }
        }

        return res;
    }

    /**
     * A name is supported when it is non-empty and its upper-cased form starts with either device
     * prefix.
     */
    private boolean isSupportedDeviceName(String deviceName) {
        return !StringUtils.isEmpty(deviceName) &&
                (deviceName.toUpperCase().startsWith(OBU.SSID_PREFIX_GWPRO) || deviceName.toUpperCase().startsWith(OBU.SSID_PREFIX_GWBASIC));
    }

    /**
     * Arms the state machine. A countdown of -1 becomes 0 so the first GATT open is not delayed,
     * and the reconnect flag keeps the link wanted across disconnects. A countdown that is already
     * running is left as it is.
     */
    private synchronized void connectBle() {
        if (mGattConnectionReqCountdown == -1)
            mGattConnectionReqCountdown = 0;
        mReconnectRequested = true;
    }

    /**
     * Clears the per-connection data in the signal store, temperature log, read queue and Wi-Fi
     * state, so nothing from the old device is reported for the next one.
     */
    private synchronized void resetUiConnInfo() {
        if (mSignalStoreImpl !=null)
            mSignalStoreImpl.clearData();

        if (mTempLog !=null)
            mTempLog.resetConnection();

        if (mReadSignalsQueue !=null)
            mReadSignalsQueue.clearData();

        if (mObuWifiState != null)
            mObuWifiState.resetData();
    }

    /**
     * Puts the machine back into its unbound state. The countdown, mZeroServices and
     * mConnectedDevice are left to the callers, and mGatt is only dropped here, so callers close
     * it first, as runBleConnection does.
     */
    private synchronized void resetBleStatemachine() {
        myDevice = null;

        mGatt = null;

        mRequestRunning = false;
        mConnected = false;
        mServicesDiscovered = false;
        mDisconnectRequested = false;
        mReconnectRequested = false;
        mRequestTimeout = -1;
        mConnError133Coutner = 0;
    }

    /**
     * Binds a scanned device: records it as the connected device, resets signal reading and Wi-Fi
     * state for its type, and stores the platform device that runBleConnection connects to. The
     * switch timestamp is cleared once the requested address is bound, which ends the switch
     * window.
     */
    private synchronized void connectDeviceInternal(BluetoothDevice device, FleetDev fleetDevice) {
        if (device != null && fleetDevice != null) {
            Trace.d(TAG, "connectDeviceInternal name:" + fleetDevice.getDeviceName());

            OBU.OBUType curObuType = (fleetDevice != null) ? fleetDevice.getObuType() : null;

            mConnectedDevice = fleetDevice;

            if (mFeatureEnableSignalQueue) {
                Trace.d(TAG, "connectDeviceInternal reset mReadSignalsQueue and init mSignalStoreImpl");

                // The queue is cleared and the type set before initSignalStore4ObuType, which
                // reads that type to choose the signals.
                mReadSignalsQueue.clearData();
                mSignalStoreImpl.setObuType(curObuType);
                initSignalStore4ObuType();
            }

            if (mFeatureEnableWifiToggle && mObuWifiState != null) {
                // With auto-set on, every newly bound device gets Wi-Fi requested on after its
                // state has been reset.
                mObuWifiState.resetData();

                if (mFeatureAutoSetWifiToggle)
                    mObuWifiState.enableWifi(false);
            }

            myDevice = device;
            if (mRequestedAddress != null && mRequestedAddress.equals(device.getAddress())) {
                mTimestampSwitchRequested = 0;
            }
        }
    }

    @SuppressLint("MissingPermission")
    private synchronized void runBleConnection() {
        if (myDevice != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (myDevice != null && mConnectedDevice != null) {
                if (mGatt == null) {
                    // connection check

                    if (mGattConnectionReqCountdown > 0) {
                        Trace.i(TAG, " mGatt waiting...");

                        // Example: a countdown of 5 set after a disconnect delays the next
                        // connectGatt by five ticks.
                        mGattConnectionReqCountdown--;
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Trace.i(TAG, "device: " + mConnectedDevice.getAddress() + " -> connectGatt TRANSPORT_LE (auto: " + mGattAutoConnect + ")");
                            if (mLogEntries != null) {
                                mLogEntries.add("device: " + mConnectedDevice.getAddress() + " -> connectGatt TRANSPORT_LE (auto: " + mGattAutoConnect + ")");
                            }

                            mGatt = myDevice.connectGatt(mContext, mGattAutoConnect, mGattCallback, BluetoothDevice.TRANSPORT_LE); // API >= 23 -> always use: BluetoothDevice.TRANSPORT_LE
                        } else {
                            Trace.i(TAG, "device: " + mConnectedDevice.getAddress() + " -> connectGatt (auto:" + mGattAutoConnect + ")");
                            if (mLogEntries != null) {
                                mLogEntries.add("device: " + mConnectedDevice.getAddress() + " -> connectGatt (auto:" + mGattAutoConnect + ")");
                            }

                            mGatt = myDevice.connectGatt(mContext, mGattAutoConnect, mGattCallback);
                        }

                        // The result of the connect attempt arrives in onConnectionStateChange,
                        // which sets mConnected and arms the discovery delay.
                        mGatt.connect();
                    }
                } else {
                    if (!mRequestRunning) {
                        // No request is outstanding, so any running timeout is discarded.
                        mRequestTimeout = -1;
                        // disconnect if disconnect requested
                        if (mConnected && mDisconnectRequested) {
                            Trace.i(TAG, " mConnected + mDisconnectRequested");

                            // The Wi-Fi-first path applies only while no switch is pending or the
                            // switch is younger than MAX_RECONNECT_DELAY_ON_DEVICE_SWTICH.
                            // Example: 25 s after a switch request the link is dropped directly.
                            if (mDisableWifiDisconnect
                                    && mFeatureEnableWifiToggle
                                    && (mTimestampSwitchRequested == 0
                                    || new Date().getTime() - mTimestampSwitchRequested < MAX_RECONNECT_DELAY_ON_DEVICE_SWTICH)) {
                               Trace.i(TAG, " mDisableWifiDisconnect");

                                // Wi-Fi is changed over the discovered services, so discovery runs
                                // first. After too many empty discoveries, the link is dropped
                                // instead.
                                if (!mServicesDiscovered) {
                                    mRequestRunning = true;

                                    if (mZeroServices >= ZERO_SERVICES_FOUND_LIMIT) {
                                        mGatt.disconnect();
                                        Trace.i(TAG, "ZERO_SERVICES_FOUND_LIMIT -> disconnect gatts");
                                        if (mLogEntries != null) {
                                            mLogEntries.add("ZERO_SERVICES_FOUND_LIMIT -> disconnect gatts");
                                        }
                                    } else {

                                        boolean bSuccess = mGatt.discoverServices();

                                        Trace.i(TAG, "discoverServices: " + bSuccess);
                                        if (mLogEntries != null) {
                                            mLogEntries.add("discoverServices: " + bSuccess);
                                        }
                                    }
                                } else {
                                    // disable Wifi before disconnecting
                                    if (connectedObuSupportsWifiToggle() && (mObuWifiState != null)) {
                                        // The target is set to off once and the handler is
                                        // notified. The disconnect itself waits until the device
                                        // reports Wi-Fi disabled on a later tick.
                                        if (mObuWifiState.getTargetState() != BtObuWifiState.wifiState.DISABLED) {
                                            mObuWifiState.disableWifi();

                                            if (mWifiConfigHandler != null)
                                                mWifiConfigHandler.changeRequestedByUser();
                                        }

                                        if (mObuWifiState.getDetectedState() == BtObuWifiState.wifiState.DISABLED) {
                                            mDisableWifiDisconnect = false;

                                            mRequestRunning = true;
                                            mGatt.disconnect();
                                        }

                                        // return and wait for update
                                        return;
                                    }

                                    // A device without Wi-Fi support clears the flag, so the next
                                    // tick takes the plain disconnect path.
                                    mDisableWifiDisconnect = false;
                                }
                            } else {
                                Trace.i(TAG, " -> disconnect");

                                mRequestRunning = true;
                                mGatt.disconnect();
                            }
                        } else if (!mConnected && mDisconnectRequested) {
                            // The link is already down. GATT is closed and dropped, and the steps
                            // below decide between reconnecting to the same device and a full
                            // reset.
                            Trace.i(TAG, " mConnected:false + mDisconnectRequested");

                            mDisconnectRequested = false;

                            mGatt.disconnect();
                            mGatt.close();
                            mGatt = null;

                            // A reconnect still pending longer than
                            // MAX_RECONNECT_DELAY_ON_DEVICE_SWTICH after a switch request is
                            // dropped, so the switch goes ahead as a full reset.
                            if (mReconnectRequested && mTimestampSwitchRequested > 0
                                    && new Date().getTime() - mTimestampSwitchRequested > MAX_RECONNECT_DELAY_ON_DEVICE_SWTICH)
                                mReconnectRequested = false;

                            // More than CONN_ERROR_133_LIMIT status-133 failures (4 or more) with
                            // reconnect wanted unbinds everything but restores the reconnect
                            // request, so the next scan result for the requested address binds a
                            // fresh BluetoothDevice. With fewer failures and reconnect wanted,
                            // myDevice stays bound and later ticks reopen GATT after the
                            // countdown.
                            if (mConnError133Coutner > CONN_ERROR_133_LIMIT && mReconnectRequested) {
                                // full reset (used for handling 133 errors)
                                Trace.i(TAG, "mDisconnectRequested -> FullReset mReconnectRequested:" + mReconnectRequested + " mConnError133Coutner:" + mConnError133Coutner);

                                resetBleStatemachine();

                                resetUiConnInfo();

                                mConnectedDevice = null;

                                // force reconnect
                                String lastRequestLocal = mRequestedAddress;

                                mReconnectRequested = true;
                            } else if (!mReconnectRequested) {
                                // No reconnect is wanted, so the device is unbound and the Wi-Fi
                                // target stored for a pending switch is applied. The scan then
                                // looks for the requested address.
                                Trace.i(TAG, "mDisconnectRequested -> FullReset mReconnectRequested:" + mReconnectRequested);

                                resetBleStatemachine();

                                resetUiConnInfo();

                                mConnectedDevice = null;

                                // reset Wifi state and connect after removing device
                                if (mRequestedAddress != null && mFeatureEnableWifiToggle) {
                                    updateTargetWifiState(mRequestedDeviceWifiState);
                                }
                            }
                        } else if (mConnected && !mServicesDiscovered) {

                            // Example for GW_PRO: a delay of 5 after connecting counts down
                            // through 5, 4, 3, 2 and 1 on five ticks, and discovery starts on the
                            // sixth.
                            if (mDiscoveryDelay > 0) {
                                Trace.i(TAG, "discoverServices->delay: " + mDiscoveryDelay);

                                if (mLogEntries != null)
                                    mLogEntries.add("discoverServices->delay: " + mDiscoveryDelay);

                                mDiscoveryDelay--;
                            } else {
                                // The delay is set again before discovery starts, so a retry after
                                // a failed discovery waits the same number of ticks.
                                mDiscoveryDelay = ((mConnectedDevice != null) && (mConnectedDevice.getObuType() == OBU.OBUType.GW_PRO)) ? DISCOVERY_DELAY_GWPRO : 0;

                                mRequestRunning = true;
                                boolean bSuccess = mGatt.discoverServices();

                                Trace.i(TAG, "discoverServices: " + bSuccess);
                                if (mLogEntries != null)
                                    mLogEntries.add("discoverServices: " + bSuccess);
                            }
                        }
                    } else {
                        // wait for mRequestRunning to be reset
                        // check timeout
                        if (mRequestTimeout == -1) {
                            // The first waiting tick sets 60 ticks. When they run out, a
                            // disconnect is forced and the request flag cleared, so a callback
                            // that never arrives does not hold up later steps.
                            mRequestTimeout = 60;
                        } else if (mRequestTimeout > 0) {
                            mRequestTimeout--;
                        } else {
                            mDisconnectRequested = true;
                            mRequestRunning = false;
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean requestWriteBtCha(UUID aService, UUID aCharacteristic, byte[] writeValue) {
        boolean bRes = false;

        if (myDevice != null &&
                mGatt != null &&
                mConnected &&
                mServicesDiscovered &&
                !mRequestRunning) {

            try {
                // bind service
                BluetoothGattService mService = mGatt.getService(aService);
                if (mService != null) {

                    // bind characateristic
                    BluetoothGattCharacteristic cha = mService.getCharacteristic(aCharacteristic);
                    if (cha != null) {

                        // Characteristics without the plain write property are refused before any
                        // value is set.
                        if ((cha.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != BluetoothGattCharacteristic.PROPERTY_WRITE) {
                            Trace.i(TAG, "requestWriteBtCha: failed PROPERTY_WRITE cha: " + cha.toString());
                            if (mLogEntries != null) {
                                mLogEntries.add("requestWriteBtCha: failed PROPERTY_WRITE cha: " + cha.toString());
                            }

                            return bRes;
                        }

                        // set value entered in code
                        boolean bSetValue = cha.setValue(writeValue);
                        // result if writing throws
                        bRes = bSetValue;
                        boolean bWriteCha = mGatt.writeCharacteristic(cha);

                        // Only a write refused after the value was set counts as a GATT issue.
                        // Four such refusals in a row close GATT, and any accepted write resets
                        // the count.
                        if (bSetValue && !bWriteCha) {
                            mGattIssue++;

                            if (mGattIssue > MAX_GATT_ISSUE_BEFORE_RECONN) {
                                Trace.i(TAG, "requestWriteBtCha: reached MAX_GATT_ISSUE_BEFORE_RECONN -> closing Gatt conn");

                                mGatt.close();
                                mGatt = null;
                            }
                        } else if (bWriteCha) {
                            mGattIssue = 0;
                        }

                        // Non-short-circuit & of both flags: true only when the value was set and
                        // the write was queued.
                        bRes = bSetValue & bWriteCha;

                        Trace.i(TAG, "requestWriteBtCha: " + bRes + " " + cha.getUuid().toString());
                        if (mLogEntries != null) {
                            mLogEntries.add("requestWriteBtCha: " + bRes + " " + cha.getUuid().toString());
                        }
                    } else {
                        Trace.i(TAG, "requestWriteBtCha: failed2find cha: " + aCharacteristic.toString());
                        if (mLogEntries != null) {
                            mLogEntries.add("requestWriteBtCha: failed2find cha: " + aCharacteristic.toString());
                        }

                        // With services no longer marked discovered, runBleConnection runs
                        // discovery again on the next idle tick.
                        mServicesDiscovered = false;
                        switchBleAccess(false);
                    }
                } else {
                    Trace.i(TAG, "requestWriteBtCha: failed2find service: " + aService.toString());
                    if (mLogEntries != null) {
                        mLogEntries.add("requestWriteBtCha: failed2find service: " + aService.toString());
                    }

                    mServicesDiscovered = false;
                    switchBleAccess(false);
                }
            } catch (Exception e) {
                Trace.e(TAG, "requestWriteBtCha: exception", e);

                // The field is copied into a local, so the null check and the close act on the
                // same object.
                BluetoothGatt gatt = mGatt;
                if (gatt != null)
                    gatt.close();
                mGatt = null;
            }
        }

        return bRes;
    }

    @Override
    public boolean requestReadBtCha(UUID aService, UUID aCharacteristic) {
        boolean bRes = false;

        if (myDevice != null &&
                mGatt != null &&
                mConnected &&
                mServicesDiscovered &&
                !mRequestRunning) {

            try {
                // bind service
                BluetoothGattService mService = mGatt.getService(aService);
                if (mService != null) {

                    // bind characateristic
                    BluetoothGattCharacteristic cha = mService.getCharacteristic(aCharacteristic);
                    if (cha != null) {

                        if ((cha.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != BluetoothGattCharacteristic.PROPERTY_READ) {
                            Trace.i(TAG, "requestReadBtCha: failed PROPERTY_READ cha: " + cha.toString());
                            if (mLogEntries != null) {
                                mLogEntries.add("requestReadBtCha: failed PROPERTY_READ cha: " + cha.toString());
                            }

                            return bRes;
                        }

                        bRes = mGatt.readCharacteristic(cha);

                        // A refused read adds to the issue count that writes and notification
                        // setup share, and a queued read resets it.
                        if (!bRes) {
                            mGattIssue++;

                            if (mGattIssue > MAX_GATT_ISSUE_BEFORE_RECONN) {
                                Trace.i(TAG, "requestReadBtCha: reached MAX_GATT_ISSUE_BEFORE_RECONN -> closing Gatt conn");

                                mGatt.close();
                                mGatt = null;
                            }
                        } else {
                            mGattIssue = 0;
                        }

                        Trace.i(TAG, "requestReadBtCha: " + bRes + " " + cha.getUuid().toString());
                        if (mLogEntries != null) {
                            mLogEntries.add("requestReadBtCha: " + bRes + " " + cha.getUuid().toString());
                        }
                    } else {
                        Trace.i(TAG, "requestReadBtCha: failed2find cha: " + aCharacteristic.toString());
                        if (mLogEntries != null) {
                            mLogEntries.add("requestReadBtCha: failed2find cha: " + aCharacteristic.toString());
                        }

                        mServicesDiscovered = false;
                        switchBleAccess(false);
                    }
                } else {
                    Trace.i(TAG, "requestReadBtCha: failed2find service: " + aService.toString());
                    if (mLogEntries != null) {
                        mLogEntries.add("requestReadBtCha: failed2find service: " + aService.toString());
                    }

                    mServicesDiscovered = false;
                    switchBleAccess(false);
                }
            } catch (Exception e) {
                Trace.e(TAG, "requestReadBtCha: exception ", e);

                BluetoothGatt gatt = mGatt;
                if (gatt != null)
                    gatt.close();
                mGatt = null;
            }
        }

        return bRes;
    }

    @Override
    public synchronized void updateBleErrorCode(byte bleErrorCode) {
        if (mConnectedDevice != null) {
            mConnectedDevice.updateBleErrorCode(bleErrorCode);
            Trace.d(TAG, "updateBleErrorCodee: " + mConnectedDevice.getBleErrorCode().toString());
        }
    }

    @SuppressLint("MissingPermission")
    private void setupGattCallback() {
        if (mGattCallback == null) {
            // Implements callback methods for GATT events that the app cares about.  For example,
            // connection change and services discovered.
            mGattCallback =
                    new BluetoothGattCallback() {

                        @Override
                        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
                        }

                        @Override
                        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                            super.onPhyRead(gatt, txPhy, rxPhy, status);
                        }

                        @Override
                        public synchronized void onConnectionStateChange(
                                BluetoothGatt gatt, int status, int newState) {
                            super.onConnectionStateChange(gatt, status, newState);

                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                // Any success status resets the status-133 counter, even when the
                                // new state is disconnected.
                                mConnError133Coutner = 0;

                                Trace.d(
                                        TAG,
                                        "onConnectionStateChange " + "GATT_SUCCESS newState: " + newState);
                                if (mLogEntries != null) {
                                    mLogEntries.add(
                                            "onConnectionStateChange " + "GATT_SUCCESS newState: " + newState);
                                }

                                if (newState == BluetoothProfile.STATE_CONNECTED) {
                                    Trace.d(TAG, "onConnectionStateChange GATT_SUCCESS STATE_CONNECTED");
                                    if (mLogEntries != null) {
                                        mLogEntries.add(
                                                "onConnectionStateChange " + "GATT_SUCCESS STATE_CONNECTED");
                                    }

                                    // GW_PRO waits DISCOVERY_DELAY_GWPRO ticks before discovery
                                    // and other types do not wait. For this connection, up to
                                    // DISCOVERY_DELAY_GWPRO empty discovery results are tolerated.
                                    mDiscoveryDelay = ((mConnectedDevice != null) && (mConnectedDevice.getObuType() == OBU.OBUType.GW_PRO)) ? DISCOVERY_DELAY_GWPRO : 0;
                                    mDiscoveryReconnDelay = DISCOVERY_DELAY_GWPRO;

                                    mConnected = true;
                                    // After a reconnect while services are still marked as
                                    // discovered, access is switched back on without running
                                    // discovery again.
                                    if (mServicesDiscovered) {
                                        switchBleAccess(true);
                                    }

                                } else {
                                    mConnected = false;

                                    // set disconnect
                                    if (mGattConnectionReqCountdown == 0) {
                                        // Only when no countdown is running: wait 5 ticks before
                                        // reopening GATT, and request a disconnect so that the
                                        // tick closes the dead GATT object first.
                                        mGattConnectionReqCountdown = 5;
                                        mDisconnectRequested = true;
                                    }

                                    mRequestRunning = false;

                                    switchBleAccess(false);

                                    // Locks the component, not just the callback. After
                                    // ZERO_SERVICES_FOUND_LIMIT empty discoveries, GATT and the
                                    // platform device are dropped, so the next matching scan
                                    // result binds the device anew.
                                    synchronized (CompFleetDevBtConnection.this) {
                                        if (mZeroServices >= ZERO_SERVICES_FOUND_LIMIT) {
                                            Trace.d(TAG, "ZERO SERVICES FOUND => reset myDevice");

                                            mZeroServices = 0;
                                            if (mGatt != null)
                                                mGatt.close();
                                            mGatt = null;

                                            myDevice = null;
                                        }
                                    }
                                }
                            } else {
                                Trace.d(TAG, "onConnectionStateChange status: " + status + " newState: " + newState);
                                if (mLogEntries != null) {
                                    mLogEntries.add(
                                            "onConnectionStateChange status: " + status + " newState: " + newState);
                                }

                                mConnected = false;

                                // set disconnect
                                if (mGattConnectionReqCountdown == 0) {
                                    mGattConnectionReqCountdown = 5;
                                    mDisconnectRequested = true;
                                }

                                mRequestRunning = false;

                                switchBleAccess(false);

                                // Failures with status 133 are counted; runBleConnection does a
                                // full reset once the count exceeds CONN_ERROR_133_LIMIT.
                                if (status == 133) {
                                    mConnError133Coutner++;
                                    Trace.i(TAG, "onConnectionStateChange: mConnError133Coutner:" + mConnError133Coutner);
                                }
                            }
                        }

                        @Override
                        public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) {

                            super.onServicesDiscovered(gatt, status);

                            Trace.d(TAG, "onServicesDiscovered status: " + status);
                            if (mLogEntries != null) {
                                mLogEntries.add("onServicesDiscovered status: " + status);
                            }

                            List<BluetoothGattService> gattServices = null;

                            int foundServices = 0;

                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                gattServices = gatt.getServices();
                                if (gattServices != null) {
                                    foundServices = gattServices.size();

                                    Trace.d(TAG, "onServicesDiscovered foundServices:" + gattServices.size());
                                    if (mLogEntries != null) {
                                        mLogEntries.add("onServicesDiscovered foundServices:" + gattServices.size());
                                    }
                                }
                            } else {
                                Trace.d(TAG, "onServicesDiscovered failed");
                                if (mLogEntries != null) {
                                    mLogEntries.add("onServicesDiscovered failed");
                                }
                            }

                            if (gattServices != null && foundServices > 0) {
                                mServicesDiscovered = true;

                                for (BluetoothGattService gattService : gattServices) {

                                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

                                    int cntGattCha = (gattCharacteristics != null) ? gattCharacteristics.size() : 0;

                                        Trace.d(TAG, "found Service: " + gattService.getUuid().toString() + " numCharacteristics: " + cntGattCha);
                                        if (mLogEntries != null) {
                                            mLogEntries.add("found Service: " + gattService.getUuid().toString() + " numCharacteristics: " + cntGattCha);
                                        }
                                }

                                switchBleAccess(true);

                            } else {
                                Trace.d(TAG, "no services found -> try to reconnect");
                                mServicesDiscovered = false;

                                // Example: with mDiscoveryReconnDelay at 5, the first five failed
                                // discoveries only decrement it and keep the link up, so the tick
                                // runs discovery again after its delay; the sixth failure is
                                // counted.
                                if (mDiscoveryReconnDelay > 0) {
                                    mDiscoveryReconnDelay--;
                                } else {

                                    if (foundServices == 0) {
                                        mZeroServices++;
                                        Trace.d(TAG, "ZERO SERVICES FOUND -> cnt:" + mZeroServices);
                                    } else {
                                        mZeroServices = 0;
                                    }

                                    switchBleAccess(false);

                                    // set disconnect
                                    if (mGattConnectionReqCountdown == 0) {
                                        // A 2-tick countdown makes the reopen after this
                                        // disconnect quicker than the 5 ticks used after a lost
                                        // connection.
                                        mGattConnectionReqCountdown = 2;
                                        mDisconnectRequested = true;
                                    }
                                }
                            }

                            mRequestRunning = false;
                        }

                        @Override
                        public synchronized void onCharacteristicRead(
                                BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                            super.onCharacteristicRead(gatt, characteristic, status);

                            Trace.d(TAG, "onCharacteristicRead status: " + status);

                            if (mLogEntries != null) {
                                mLogEntries.add("onCharacteristicRead status: " + status);
                            }

                            boolean bRes = false;

                            byte[] value = null;
                            // check status and value if callback came through...

                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                bRes = true;
                                value = characteristic.getValue();
                            } else {
                                Trace.d(TAG, "onCharacteristicRead failed");
                                if (mLogEntries != null) {
                                    mLogEntries.add("onCharacteristicRead failed");
                                }
                            }

                            if (mCurrentResponseReceiver != null)
                                mCurrentResponseReceiver.OnReadResult(characteristic.getUuid(), bRes, value);

                            mRequestRunning = false;
                        }

                        @Override
                        public void onCharacteristicWrite(
                                BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                            super.onCharacteristicWrite(gatt, characteristic, status);

                            Trace.d(TAG, "onCharacteristicWrite status: " + status);
                            if (mLogEntries != null) {
                                mLogEntries.add("onCharacteristicWrite status: " + status);
                            }

                            boolean bRes = false;

                            byte[] value = null;
                            // check status and value if callback came through...
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                bRes = true;
                                value = characteristic.getValue();
                            } else {
                                Trace.d(TAG, "onCharacteristicWrite failed");

                                if (mLogEntries != null) {
                                    mLogEntries.add("onCharacteristicWrite failed");
                                }
                            }

                            if (mCurrentResponseReceiver != null)
                                mCurrentResponseReceiver.OnWriteResult(characteristic.getUuid(), bRes, value);

                            mRequestRunning = false;
                        }

                        @Override
                        public void onCharacteristicChanged(
                                BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                            super.onCharacteristicChanged(gatt, characteristic);

                            Trace.d(TAG, "onCharacteristicChanged cha: " + characteristic.getUuid().toString());
                            if (mLogEntries != null) {
                                mLogEntries.add("onCharacteristicChanged cha: " + characteristic.getUuid().toString());
                            }

                            if (mCurrentResponseReceiver != null)
                                mCurrentResponseReceiver.onCharacteristicChanged(characteristic.getUuid(), characteristic.getValue());

                            mRequestRunning = false;
                        }

                        @Override
                        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                            super.onDescriptorRead(gatt, descriptor, status);
                        }

                        @Override
                        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                            super.onDescriptorWrite(gatt, descriptor, status);

                            Trace.d(TAG, "onDescriptorWrite status: " + status);

                            if (mLogEntries != null) {
                                mLogEntries.add("onDescriptorWrite status: " + status);
                            }

                            boolean bRes = false;
                            // check status and value if callback came through...
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                bRes = true;
                            } else {
                                Trace.d(TAG, "onDescriptorWrite failed");
                                if (mLogEntries != null) {
                                    mLogEntries.add("onDescriptorWrite failed");
                                }
                            }

                            if (mCurrentResponseReceiver != null) {
                                if (descriptor.getUuid().compareTo(UUID.fromString(BLE_DESCRIPTOR_CLIENT_CONFIG)) == 0)
                                    mCurrentResponseReceiver.OnNotificationEnabledResult(descriptor.getCharacteristic().getUuid(), bRes);
                            }


                            mRequestRunning = false;
                        }

                        @Override
                        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                            super.onReliableWriteCompleted(gatt, status);
                        }

                        @Override
                        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                            super.onReadRemoteRssi(gatt, rssi, status);
                        }

                        @Override
                        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                            super.onMtuChanged(gatt, mtu, status);
                        }
                    };
        }
    }

    @Override
    public synchronized BtSignal addSignal(String sigName, long readPeriodMs) {
        if (mSignalStoreImpl != null)
            return mSignalStoreImpl.addSignal(sigName, readPeriodMs);

        return null;
    }

    @Override
    public synchronized BtSignal getSignal(String sigName) {
        if (mSignalStoreImpl != null)
            return mSignalStoreImpl.getSignal(sigName);

        return null;
    }

    @Override
    public synchronized void updateSignalData(String sigName,
                                              BtSignal.SignalState state,
                                              String value,
                                              long timestamp,
                                              byte swVersion){
        if (mSignalStoreImpl != null)
            mSignalStoreImpl.updateSignalData(sigName,
                    state,
                    value,
                    timestamp,
                    swVersion);
    }

    @Override
    public synchronized void updateSignalData(BtSignalIds sigIds,
                                              BtSignal.SignalState state,
                                              String value,
                                              long timestamp,
                                              byte swVersion){
        if (mSignalStoreImpl != null) {
            mSignalStoreImpl.updateSignalData(sigIds,
                    state,
                    value,
                    timestamp,
                    swVersion);

            Trace.i(TAG, "updateSignalData: g" + (int) sigIds.groupId + "_s" + (int) sigIds.signalId + " value: " + value + " status: " + state.toString());
            if (mLogEntries != null) {
                mLogEntries.add("updateSignalData: g" + (int) sigIds.groupId + "_s" + (int) sigIds.signalId + " value: " + value + " status: " + state.toString());
            }
        }
    }


    @Override
    public synchronized void clearData() {
        if (mSignalStoreImpl != null)
            mSignalStoreImpl.clearData();
    }

    @Override
    public synchronized ArrayList<BtSignalIds> getSignals2Read() {
        if (mSignalStoreImpl != null)
            return mSignalStoreImpl.getSignals2Read();
        else
            return null;
    }

    /**
     * On each tick, while connected to a device with signal support and the queue is active,
     * queues every signal the store reports as due. The queue is active only in the signals mode
     * that switchBleAccess sets.
     */
    private void runSignalStoreTimer() {
        if(mConnected &&
                mFeatureEnableSignalQueue &&
                connectedObuSupportsSignals() &&
                mReadSignalsQueue != null &&
                mReadSignalsQueue.isActive()) {

            ArrayList<BtSignalIds> arSignals2Read =
                    getSignals2Read();

            if (arSignals2Read != null && arSignals2Read.size() > 0) {
                for (BtSignalIds signals : arSignals2Read) {
                    mReadSignalsQueue.addSignal2Queue(signals);
                }
            }

        }
    }

    @Override
    public TempLog getTempLog() {
        return (mTempLog != null) ? mTempLog.getCopy() : null;
    }

    @Override
    public TempLog requestTempLog(long timestampStart, long timestampEnd) {
        if (mTempLog != null) {
            mTempLog.request(timestampStart, timestampEnd);

            if (mReadSignalsQueue != null)
                mReadSignalsQueue.updateTempLogRequest(mTempLog.getRequestParams());

            return mTempLog.getCopy();
        } else {
            return null;
        }
    }

    @Override
    public void updateTempLogState(TempLog.TempLogState state) {
        if (mTempLog !=null) {
            mTempLog.update(state);
        }
    }

    @Override
    public TempLog.RequestParams updateTempLogData(TempLog.TempLogState state, byte[] data) {
        if (mTempLog !=null) {
            return mTempLog.update(state, data);
        } else {
            return null;
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean setupBleNotifications(UUID serviceUuid, UUID characteristicsUuid) {
        boolean bRes = false;

        if (myDevice != null &&
                mGatt != null &&
                mConnected &&
                mServicesDiscovered &&
                !mRequestRunning) {

            try {
                // bind service
                BluetoothGattService mService = mGatt.getService(serviceUuid);
                if (mService != null) {

                    // bind characateristic
                    BluetoothGattCharacteristic cha = mService.getCharacteristic(characteristicsUuid);
                    if (cha != null) {
                        // setup Notifications
                        boolean bRegister = mGatt.setCharacteristicNotification(cha, true);
                        BluetoothGattDescriptor descriptor =
                                cha.getDescriptor(UUID.fromString(BLE_DESCRIPTOR_CLIENT_CONFIG));
                        boolean bSetValue =
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        boolean bWriteDescr = mGatt.writeDescriptor(descriptor);

                        boolean bSuccess = bSetValue && bWriteDescr && bRegister;

                        if (!bSuccess) {
                            mGattIssue++;

                            if (mGattIssue > MAX_GATT_ISSUE_BEFORE_RECONN) {
                                Trace.i(TAG, "setupBleNotifications: reached MAX_GATT_ISSUE_BEFORE_RECONN -> closing Gatt conn");

                                mGatt.close();
                                mGatt = null;
                            }
                        } else {
                            mGattIssue = 0;
                        }

                        bRes = bSuccess;

                        Trace.i(TAG, "setupBleNotifications: " + bRes + " " + cha.getUuid().toString());
                        if (mLogEntries != null) {
                            mLogEntries.add("setupBleNotifications: " + bRes + " " + cha.getUuid().toString());
                        }
                    } else {
                        Trace.i(TAG, "setupBleNotifications: failed2find cha: " + characteristicsUuid.toString());
                        if (mLogEntries != null) {
                            mLogEntries.add("setupBleNotifications: failed2find cha: " + characteristicsUuid.toString());
                        }

                        mServicesDiscovered = false;
                        switchBleAccess(false);
                    }
                } else {
                    Trace.i(TAG, "setupBleNotifications: failed2find service: " + serviceUuid.toString());
                    if (mLogEntries != null) {
                        mLogEntries.add("setupBleNotifications: failed2find service: " + serviceUuid.toString());
                    }

                    mServicesDiscovered = false;
                    switchBleAccess(false);
                }
            } catch (Exception e) {
                Trace.e(TAG, "setupBleNotifications: exception", e);

                BluetoothGatt gatt = mGatt;
                if (gatt != null)
                    gatt.close();
                mGatt = null;
            }
        }

        return bRes;
    }

    /**
     * Created in onLoad only with the Wi-Fi toggle feature. It shares the GATT receiver slot with
     * the read queue, and switchBleAccess decides which of the two holds it.
     */
    private BtWifiConfigHandler mWifiConfigHandler;

    /**
     * A bound device of either known type qualifies when the feature is on; a device with an
     * unknown type does not.
     */
    private boolean connectedObuSupportsWifiToggle() {
        return (mConnectedDevice != null) && mFeatureEnableWifiToggle &&
                (mConnectedDevice.getObuType() == OBU.OBUType.GW_BASIC ||
                 mConnectedDevice.getObuType() == OBU.OBUType.GW_PRO);
    }

    /**
     * Only GW_PRO devices take part in periodic signal reading.
     */
    private boolean connectedObuSupportsSignals() {
        return (mConnectedDevice != null) && mFeatureEnableSignalQueue &&
                (mConnectedDevice.getObuType() == OBU.OBUType.GW_PRO);
    }

    /**
     * Gives the link to at most one consumer. The Wi-Fi handler takes it while the Wi-Fi state is
     * not ready or reports no config change required; otherwise the signal queue takes it for
     * GW_PRO. If neither mode applies on connect, the previous receiver is kept. On disconnect
     * both are deactivated and results are dropped.
     */
    private void switchBleAccess(boolean bConnected) {
        Trace.d(TAG, "switchBleAccess bConnected:" + bConnected);

        if (bConnected) {

            // 1st check for Wifi config access
            if (mFeatureEnableWifiToggle &&
                    connectedObuSupportsWifiToggle() &&
                    (mObuWifiState != null &&
                            (!mObuWifiState.isReady() ||
                                    !mObuWifiState.isConfigChangeRequired()))) {

                Trace.d(TAG, "switchBleAccess -> wifi mode");

                if (mReadSignalsQueue !=null) {
                    mReadSignalsQueue.deactivate();
                }

                if (mWifiConfigHandler != null) {
                    mWifiConfigHandler.activate();
                    mCurrentResponseReceiver = mWifiConfigHandler;
                } else {
                    mCurrentResponseReceiver = null;
                }
            } else {
                // 2nd allow signal access to gwpro
                if (mFeatureEnableSignalQueue && connectedObuSupportsSignals()) {

                    Trace.d(TAG, "switchBleAccess -> signals mode");

                    if (mWifiConfigHandler != null) {
                        mWifiConfigHandler.deactivate();
                    }

                    if (mReadSignalsQueue !=null) {
                        mReadSignalsQueue.activate();
                        mCurrentResponseReceiver = mReadSignalsQueue;
                    } else {
                        mCurrentResponseReceiver = null;
                    }
                }
            }
        } else {
            // dont access BLE if not connected
            if (mWifiConfigHandler !=null)
                mWifiConfigHandler.deactivate();

            if (mReadSignalsQueue !=null)
                mReadSignalsQueue.deactivate();

            mCurrentResponseReceiver = null;
        }
    }

    @Override
    public void enableWifi(boolean bSetFota) {
        if (mFeatureEnableWifiToggle &&
                mObuWifiState != null &&
                connectedObuSupportsWifiToggle()) {

            mObuWifiState.enableWifi(bSetFota);

            if (mWifiConfigHandler !=null) {
                mWifiConfigHandler.changeRequestedByUser();
            }
        }
    }

    @Override
    public void disableWifi() {
        if (mFeatureEnableWifiToggle &&
                mObuWifiState != null &&
                connectedObuSupportsWifiToggle()) {

            mObuWifiState.disableWifi();

            if (mWifiConfigHandler !=null) {
                mWifiConfigHandler.changeRequestedByUser();
            }
        }
    }

    @Override
    public synchronized BtObuWifiState getObuWifiState() {
        return mObuWifiState;
    }

    @Override
    public  void updateWifiState(BtObuWifiState.wifiState configState,
                                 long configStateTs,
                                 BtObuWifiState.wifiState detectedState,
                                 long detectedStateTs) {
        if (mFeatureEnableWifiToggle && mObuWifiState != null) {
            if (configState != null)
                mObuWifiState.updateConfigState(configState, configStateTs);

            if (detectedState != null)
                mObuWifiState.updateDetectedState(detectedState, detectedStateTs);
        }
    }

    @Override
    public void trigger(ETFMessage msg) {
    }

    @Override
    public void enterBleDataPin(String pin) {
        mReadSignalsQueue.enterBleDataPin(pin);
    }

    @Override
    public synchronized ArrayList<String> getLogEntries(boolean bRemove) {
        ArrayList<String> res = mLogEntries;
        if (res != null && bRemove) {
            mLogEntries = new ArrayList<>();
        }

        return res;
    }

    @Override
    public synchronized BtDevConnDiag getDiagData(boolean bRemoveLogEntries) {
        BtDevConnDiag res = null;

        res = new BtDevConnDiag();

        res.mLogEntries = getLogEntries(bRemoveLogEntries);

        res.mImeiSignalValueFromDevice = "";

        res.mRTCuTime = "";

        if (mSignalStoreImpl != null && connectedObuSupportsSignals()) {
            BtSignal signalIMEI = mSignalStoreImpl.getSignal("imei");
            res.mImeiSignalValueFromDevice = ((signalIMEI != null) ? signalIMEI.getDiagString() : "n/a");

            BtSignal signalRtc = mSignalStoreImpl.getSignal("rtc");
            res.mRTCuTime = ((signalRtc != null) ? signalRtc.getDiagString() : "n/a");
        }

        res.mCurWifiState = (mObuWifiState != null) ?
                mObuWifiState.getDiagString() : null;

        res.mCurWifiHandlerState = (mWifiConfigHandler != null && mWifiConfigHandler.getHandlerState() != null)
                ? mWifiConfigHandler.getHandlerState().toString() : "";

        res.mBtDevConnData = getBtDevConnData();

        return res;
    }

    @Override
    public IBtSignalStore getSignalStore() {
        return this;
    }

    @Override
    public IBtTempLogStore getTempLogStore() {
        return this;
    }
}
