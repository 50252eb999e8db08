/*
 * Keeps a Bluetooth Low Energy link to one fleet device at a time and moves it forward one step
 * per timer tick. A scan callback fills a list of found devices whose advertised names match the
 * two supported prefixes. Connect and disconnect calls only set flags and a requested address. On
 * each tick, runBleConnection picks a device, opens GATT, discovers services and configures the
 * MTU, then switchBleAccess hands the link to either the Wi-Fi config handler or the signal queue.
 * GATT callbacks update the shared flags (mConnected, mServicesDiscovered, mMtuConfigured,
 * mRequestRunning) and pass results to mCurrentResponseReceiver, which the two handlers use to
 * read, write and subscribe to characteristics.
 */
package com.zendazo.lib_devmgr.btdevconn;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import eu.ralvara.common.model.connect.BleAuth;
import eu.ralvara.common.model.connect.BtSignal;
import eu.ralvara.common.model.connect.BtSignalIds;
import eu.ralvara.common.model.connect.TempLogBLE;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Serves as its own signal store and temp-log store, and hands itself to the signal queue and the
 * Wi-Fi handler. Until onLoad has run updateBleSystemState, the cached state carries false for the
 * version flag, so onTimer does nothing before that.
 */
public class CompFleetDevBtConnection extends Component implements IDevBtConnection, IBtSignalStore, IBtTempLogStore, IBtObuWifiConfig {
    private static final String TAG = "CompFleetDevBtConnection";
    private static final String SEARCHTAG = "CompFleetDevBtConnection BLE_SEARCH";

    /**
     * Scan watchdog: once at least one supported device has been seen, a scan with no further
     * supported result for 15 s is stopped and restarted by runBleScanStateCheck.
     */
    private static final long RESET_BLE_SCAN_CALLBACK_DELAY_MS = 15000L;
    /**
     * Second watchdog, for a scan that has produced no supported result at all within 30 s of its
     * start.
     */
    private static final long RESET_BLE_SCAN_CALLBACK_NO_HITS_DELAY_MS = 30000L;
    /**
     * getFoundDevices hides entries whose last advertisement is 20 s old or more, so a device that
     * stops advertising drops out of the UI list without being removed.
     */
    private static final long FOUND_DEVICE_TIMEOUT_MS = 20000L; //20 seconds
    /**
     * Window after a device switch: inside it the Wi-Fi-disable step before disconnecting is still
     * attempted, and past it a pending reconnect is dropped in the not-connected disconnect
     * branch.
     */
    private static final long MAX_RECONNECT_DELAY_ON_DEVICE_SWTICH = 20000L; //20 seconds
    /**
     * A connect by name keeps the scan running for at most this long after delayedConnectDevice
     * was called.
     */
    private static final long KEEP_SEARCHING_FOR_DELAYED_DEVICE_LIMIT = 120000L; //2 minutes

    /**
     * Compared with '>', so the fourth consecutive status-133 failure, and not the third, allows
     * the full reset in runBleConnection.
     */
    private static final int CONN_ERROR_133_LIMIT = 3;
    /**
     * Also compared with '>': the fourth refused request in a row closes the GATT object, and any
     * accepted request resets the count.
     */
    private static final int MAX_GATT_ISSUE_BEFORE_RECONN = 3;
    /**
     * Reached when three discoveries in a row report no services. The device is then dropped on
     * the next disconnect callback, or the wifi-disable path disconnects instead of rediscovering.
     */
    private static final int ZERO_SERVICES_FOUND_LIMIT = 3;

    /**
     * Asked for once services are found, and only when the signal queue feature makes
     * isMtuConfigRequired true.
     */
    private static final int CONFIGURE_MTU_VALUE = 400;

    //delays (in timer ticks) in front of discoverServices and configure mtu for the gwpro
    private static final int DISCOVERY_DELAY_GWPRO = 5;
    /**
     * Both counts drop by one per runBleConnection tick. With 5, discoverServices runs on the
     * sixth connected tick; with 1, requestMtu runs on the second tick after discovery.
     */
    private static final int CONFIGURE_MTU_DELAY_GWPRO = 1;

    /**
     * Standard client configuration descriptor. setupBleNotifications writes the enable value to
     * it, and onDescriptorWrite only reports results for this UUID.
     */
    private static final UUID BLE_DESCRIPTOR_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Creates the Wi-Fi state and handler in onLoad, and lets switchBleAccess choose wifi mode for
     * supported devices.
     */
    private boolean mFeatureEnableWifiToggle = false;
    /**
     * When set, every new connection asks the device to turn its Wi-Fi on (not kept enabled) right
     * after selection.
     */
    private boolean mFeatureAutoSetWifiToggle = false;
    /**
     * Creates the signal store, read queue and connectivity receiver, and makes MTU configuration
     * part of the connection sequence.
     */
    private boolean mFeatureEnableSignalQueue = false;
    /**
     * When non-null, a discovery counts as successful only if every valid requirement's service
     * and characteristics are present.
     */
    private BleRequirement[] mRequiredBleFeatures = null;

    /**
     * Swapped for a new instance by updateBleSystemState rather than changed in place, so getters
     * hand out whole snapshots.
     */
    private BleSystemState mBleSystemState = new BleSystemState(null, false, false, null);
    private boolean mInitialized = false;

    /**
     * Counts timer ticks. The scan check runs when it is a multiple of 10, and enableBleSearch
     * resets it so the next tick checks at once.
     */
    private int timerCounterScanState = 0;
    private boolean mScanning = false;
    private boolean mBleSearchEnable = false;
    /**
     * One entry per address, refreshed in place by each advertisement. Entries are not removed on
     * ageing; only the reset methods replace the whole list.
     */
    private ArrayList<BtFleetDev> mFoundDevices = new ArrayList<>();
    private FleetDev mConnectedDevice = null;

    /**
     * Wi-Fi target for the device being switched to, applied only after the old device has been
     * fully torn down.
     */
    private Boolean mRequestedDeviceWifiState = null;
    /**
     * Zero means no switch is pending. It is set when a switch is asked for and cleared when
     * connectDeviceInternal selects the requested address.
     */
    private long mTimestampSwitchRequested = 0;

    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothLeScanner mBluetoothLeScanner = null;
    private ScanCallback mLeScanCallback = null;
    private BluetoothGattCallback mGattCallback = null;

    /**
     * Zero means unset. It is only stamped for supported device names, so the watchdog ignores
     * unrelated advertisers.
     */
    private long mLastScanResultTime = 0L;
    private long mLastScanStartTime = 0L;

    /**
     * Last onScanFailed code, published through BleSystemState and cleared by the next scan
     * result.
     */
    private Integer mBleScanError = null;

    /**
     * Null means no device is chosen yet. runBleConnection's first branch then looks the address
     * up in mFoundDevices.
     */
    private BluetoothDevice myDevice = null;
    private BluetoothGatt mGatt = null;
    /**
     * Counts consecutive refused read, write or notification-setup requests, shared across all
     * three methods.
     */
    private int mGattIssue = 0;
    private final boolean mGattAutoConnect = false;
    /**
     * Set while the component's own discovery, MTU or disconnect step awaits its callback. Each
     * GATT completion callback clears it, and the request methods refuse to start while it is set.
     */
    private boolean mRequestRunning = false;
    private boolean mConnected = false;
    private boolean mServicesDiscovered = false;
    private boolean mMtuConfigured = false;
    /**
     * -1 means no connection was asked for. connectBle turns it into 0 for an immediate connect.
     * Failure callbacks raise a 0 to 5 or 2, and runBleConnection counts it back to 0 before
     * calling connectGatt again.
     */
    private int mGattConnectionReqCountdown = -1;
    /**
     * Handled only inside runBleConnection, which chooses between the wifi-disable step, a full
     * teardown or a GATT-only close.
     */
    private boolean mDisconnectRequested = false;
    private boolean mReconnectRequested = false;
    private int mRequestTimeout = -1;
    /**
     * Asks that the device's Wi-Fi be turned off before the link is dropped, and holds the
     * disconnect until the detected state reads DISABLED.
     */
    private boolean mDisableWifiDisconnect = false;

    private BtSignalStoreImpl mSignalStoreImpl;
    private BtReadSignalsQueue mReadSignalsQueue;
    BtObuWifiState mObuWifiState = null;
    private BtWifiConfigHandler mWifiConfigHandler;
    private TempLogBLE mTempLog;

    /**
     * Set by switchBleAccess to the Wi-Fi handler or the signal queue. Every GATT result callback
     * forwards to it, and it is null while neither is attached.
     */
    private BtClient mCurrentResponseReceiver = null;

    /**
     * Diagnostic log, appended to only when non-null. getLogEntries can hand it out and replace
     * it.
     */
    private ArrayList<String> mLogEntries = null;

    /**
     * Non-null means a connection to this address is wanted. It keeps the scan running until the
     * device is chosen, and it selects the target after a switch.
     */
    private String mRequestedAddress;

    private Context mContext;
    /**
     * Registered only together with the signal queue, so onShutdown unregisters it inside the same
     * null check.
     */
    private BroadcastReceiver connectivityReceiver = null;

    /**
     * Name-based connect request, used when a caller has a device name but no address; a matching
     * scan result turns it into connectDevice.
     */
    private Boolean mDelayedConnectTargetWifiState = null;
    private String mDelayedDeviceName2Connect = null;
    private long mDelayedDeviceStarted = 0L;

    //error handling variables
    private int mZeroServices = 0;
    /**
     * Ticks to wait after a connect before discoverServices. Each STATE_CONNECTED resets it to 5
     * for GW_PRO and 0 for other types.
     */
    private int mDiscoveryDelay = DISCOVERY_DELAY_GWPRO;
    /**
     * Unlike the tick delays, this counts failed discovery callbacks. After each connect, five
     * empty or failed discoveries are only retried, and the sixth starts the zero-service count
     * and a forced reconnect.
     */
    private int mDiscoveryReconnDelay = DISCOVERY_DELAY_GWPRO;
    private int mConfigureMtuDelay = CONFIGURE_MTU_DELAY_GWPRO;
    /**
     * Reset by any GATT_SUCCESS state change and by resetBleStatemachine, so only status-133
     * failures with no success in between add up.
     */
    private int mConnError133Coutner = 0; //counting consecutive occurences of disconnect error code 133

    public CompFleetDevBtConnection(String name, Context context, boolean featureEnableWifiToggle,
                                    boolean featureAutoSetWifiToggle, boolean featureEnableSignalQueue,
                                    BleRequirement[] requiredBleFeatures) {
        // Only stores settings; adapter, scanner and callbacks are created later by setupBTLE on
        // the first timer ticks.
        super(name);

        mContext = context;
        mFeatureEnableWifiToggle = featureEnableWifiToggle;
        mFeatureAutoSetWifiToggle = featureAutoSetWifiToggle;
        mFeatureEnableSignalQueue = featureEnableSignalQueue;
        mRequiredBleFeatures = requiredBleFeatures;
    }

    @Override
    public void onLoad() {
        // Runs first so the version check below and in onTimer sees the real SDK test instead of
        // the initial placeholder state.
        updateBleSystemState();
        if (!mBleSystemState.isAndroidVersionSupported()) {
            return; //basic BLE requirements is not fulfilled => do nothing
        }

        if (mFeatureEnableSignalQueue) {
            mSignalStoreImpl = new BtSignalStoreImpl();
            // The queue receives this component for each of its three parameters and is started
            // before any device is connected.
            mReadSignalsQueue = new BtReadSignalsQueue(this, this, this);
            mReadSignalsQueue.start();
            connectivityReceiver = null;
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                        // Forwards whether any network is connected or connecting, so the queue
                        // can react to connectivity changes.
                        updateConnectivity();
                    }
                }
            };
            mContext.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }

        if (mFeatureEnableWifiToggle) {
            mObuWifiState = new BtObuWifiState();
            // Starts from reset data so getConnectedDevice and diagnostics report a defined Wi-Fi
            // state before the first connection.
            mObuWifiState.resetData();
            mWifiConfigHandler = new BtWifiConfigHandler(this, this);
            mWifiConfigHandler.start();
        }
    }

    @Override
    public void onShutdown() {
        // Stops the scan first; scanLeDevice only calls stopScan when mScanning is set.
        scanLeDevice(false);
        if (mReadSignalsQueue != null) {
            mReadSignalsQueue.shutdown();
            if (connectivityReceiver != null) {
                mContext.unregisterReceiver(connectivityReceiver);
            }
        }
        if (mWifiConfigHandler != null) {
            mWifiConfigHandler.shutdown();
        }

        // Disconnects and closes GATT, ignoring any exception so the rest of the teardown still
        // runs.
        if (mGatt != null) {
            try {
                mGatt.disconnect();
                mGatt.close();
            } catch (Exception ex) {
            }
            mGatt = null;
        }
        myDevice = null;

        mGattCallback = null;
        mLeScanCallback = null;
        mBluetoothLeScanner = null;
    }

    /**
     * Below the Android version checks; it treats 'connecting' as connected and returns early when
     * the queue does not exist.
     */
    private void updateConnectivity() {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || mReadSignalsQueue == null) {
            return;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        mReadSignalsQueue.updateConnectivity(isConnected);
    }

    //timer for continous updates
    @Override
    public void onTimer(int timerType) {
        // Exceptions are caught and logged here, so one failing tick does not reach the caller.
        try {
            if (!mBleSystemState.isAndroidVersionSupported()) {
                return; //basic BLE requirements is not fulfilled => do nothing
            }

            switch (timerType) {
                // Timer type 1 drives everything, in this order: set up until initialized, check
                // the scan state every tenth tick, advance the connection state machine, then feed
                // due signals to the queue.
                case 1: {
                    if (!mInitialized) {
                        setupBTLE();
                        updateBleSystemState();
                    }
                    // With the counter starting at 0, the check runs on ticks 0, 10, 20 and so on,
                    // and on the next tick after enableBleSearch.
                    if ((timerCounterScanState % 10) == 0) {
                        runBleScanStateCheck();
                        updateBleSystemState();
                    }
                    timerCounterScanState++;
                    runBleConnection();
                    runSignalStoreTimer();
                }
                break;
            }
        } catch (Exception e) {
            Trace.e(TAG, "Unexpected exception in onTimer", e);
        }

    }

    @Override
    public boolean isInitilized() {
        return mInitialized;
    }

    @Override
    public BtDevConnData getBtDevConnData() {
        // Bundles snapshots from the getters: found devices are copies filtered by age, and the
        // connected device is a copy with live connection and Wi-Fi flags.
        BtDevConnData btDevConnData = new BtDevConnData();
        btDevConnData.mBleSystemState = getBleSystemState();
        btDevConnData.mFoundDevices = getFoundDevices();
        btDevConnData.mConnectedDevice = getConnectedDevice();
        btDevConnData.mSearchEnabled = isBleSearchEnabled();
        return btDevConnData;
    }

    @Override
    public synchronized BleSystemState getBleSystemState() {
        return mBleSystemState;
    }

    private boolean allPermissionsGranted() {
        // Below Android 12 (S) only fine location is needed for BLE scanning; from S on, the
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN runtime permissions are both required.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } else {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    public synchronized void updateBleSystemState() {
        // Collects the permissions still to grant. For example, on an S device lacking only
        // BLUETOOTH_SCAN, the array holds just that one permission.
        ArrayList<String> aPermissions2Grant = new ArrayList<>();
        String[] strPermissions2Grant = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                aPermissions2Grant.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        } else {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                aPermissions2Grant.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                aPermissions2Grant.add(Manifest.permission.BLUETOOTH_SCAN);
            }
        }
        // The missing-permission array stays null rather than empty when all are granted;
        // setupBTLE and scanLeDevice test for null to avoid rebuilding the state every tick.
        if (aPermissions2Grant.size() > 0) {
            strPermissions2Grant = new String[aPermissions2Grant.size()];
            strPermissions2Grant = aPermissions2Grant.toArray(strPermissions2Grant);
        }
        // The state is rebuilt whole from adapter availability, the LOLLIPOP check and the last
        // scan error, and replaces the previous snapshot.
        mBleSystemState = new BleSystemState(strPermissions2Grant,
                mBluetoothAdapter != null && mBluetoothAdapter.isEnabled(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP,
                mBleScanError);
    }

    //this method does ensure that while connecting the BLE scanning gets deactivated
    private void runBleScanStateCheck() {
        Trace.i(TAG, "mScanning:" + mScanning);
        // Scanning is wanted for an explicit search, for a requested address whose device is not
        // chosen yet, or for a name-based connect younger than two minutes.
        long curTime = new Date().getTime();
        boolean bScanWanted = mBleSearchEnable || (mRequestedAddress != null && myDevice == null); //mRequestedAddress != null AND myDevice == null => obu has not been found yet
        if (mDelayedDeviceName2Connect != null) {
            if (curTime - mDelayedDeviceStarted < KEEP_SEARCHING_FOR_DELAYED_DEVICE_LIMIT) { //after two minutes we assume, that the device was not found and we stop
                bScanWanted = true;
            }
        }
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            if (bScanWanted && mInitialized) {
                if (mScanning) {
                    // Watchdog: a stale scan is stopped and mScanning cleared. The start branch
                    // below then restarts it in the same call, which also renews
                    // mLastScanStartTime.
                    if (mLastScanResultTime > 0 && curTime - mLastScanResultTime > RESET_BLE_SCAN_CALLBACK_DELAY_MS) {
                        // Cleared so the next watchdog pass uses the no-hits rule against the
                        // restarted scan instead of firing again at once.
                        mLastScanResultTime = 0; //we reset only once
                        Trace.i(TAG, "BLE scan should be active but last scan result is older than RESET_BLE_SCAN_CALLBACK_DELAY_MS => reset scan callback");
                        if (mBluetoothLeScanner != null) {
                            mBluetoothLeScanner.stopScan(mLeScanCallback);
                        }
                        mScanning = false;
                    } else if (mLastScanStartTime > 0 && mLastScanResultTime == 0 && curTime - mLastScanStartTime > RESET_BLE_SCAN_CALLBACK_NO_HITS_DELAY_MS) {
                        Trace.i(TAG, "BLE scan should be active but we have not scanned any valid devices in RESET_BLE_SCAN_CALLBACK_NO_HITS_DELAY_MS => reset scan callback");
                        if (mBluetoothLeScanner != null) {
                            mBluetoothLeScanner.stopScan(mLeScanCallback);
                        }
                        mLastScanStartTime = 0;
                        mScanning = false;
                    }
                }
            }
        }
        // Stops the scan when the adapter is off or no reason to scan remains. The state is
        // refreshed only if the cached one still shows the adapter enabled, so it updates once per
        // change.
        if (mScanning && ((mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) || !bScanWanted)) {
            Trace.i(TAG, "BT Adapter is disabled OR user stopped scan OR device was found => stop scanning");
            scanLeDevice(false);
            if (mBleSystemState.isAdapterEnabled()) {
                updateBleSystemState();
            }
        } else if (!mScanning && mInitialized && bScanWanted) {
            Trace.i(TAG, "BT Adapter is enabled and scan should run => start scanning");
            scanLeDevice(true);
            if (!mBleSystemState.isAdapterEnabled()) {
                updateBleSystemState();
            }
        }
    }

    public boolean isMtuConfigRequired() {
        // MTU setup is part of the sequence only with the signal queue. Without it, access is
        // granted right after discovery.
        return !mMtuConfigured && mFeatureEnableSignalQueue;
    }

    //set Flag to activate or deactivate BLE-Searching if you are on the correct Activity
    @Override
    public void enableBleSearch(boolean bEnable) {
        // Resetting the counter makes the next tick run runBleScanStateCheck instead of waiting up
        // to ten ticks.
        mBleSearchEnable = bEnable;
        timerCounterScanState = 0;
    }

    @Override
    public boolean isBleSearchEnabled() {
        return mBleSearchEnable;
    }

    @Override
    public synchronized void resetFoundDevices() {
        Trace.d(TAG, "resetFoundDevices");
        // Replaces the list object rather than clearing it. A chosen device already taken from the
        // old list keeps its data.
        mFoundDevices = new ArrayList<BtFleetDev>();
    }

    @Override
    public synchronized ArrayList<FleetDev> getFoundDevices() {
        // Returns copies of devices heard within FOUND_DEVICE_TIMEOUT_MS. For example, an entry
        // updated 25 s ago is left out, while one updated 5 s ago is included.
        long curTime = new Date().getTime();
        ArrayList<FleetDev> fleetDevs = new ArrayList<>();
        if (mFoundDevices != null && mFoundDevices.size() > 0) {
            for (BtFleetDev btFleetDev : mFoundDevices) {
                if (btFleetDev != null) {
                    if (curTime - btFleetDev.getUpdatedTS() < FOUND_DEVICE_TIMEOUT_MS) { //we only want to provide vehicle where we have recent advertisements
                        fleetDevs.add(btFleetDev.getCopy());
                    }
                }
            }
        }
        return fleetDevs;
    }

    @Override
    public FleetDev getConnectedDevice() {
        // Returns a copy. Connected is true only when the system state is ready and the GATT link
        // is up, and the Wi-Fi flag comes from the current Wi-Fi state when one exists.
        FleetDev fleetDev = null;
        if (mConnectedDevice != null) {
            fleetDev = mConnectedDevice.getCopy();
        }
        if (fleetDev != null) {
            fleetDev.setConnectedState(mBleSystemState != null && mBleSystemState.isReady() && mConnected);
            BtObuWifiState wifiState = getObuWifiState();
            if (wifiState != null) {
                fleetDev.setWifiEnabled(wifiState.isWifiEnabled());
            }
        }
        return fleetDev;
    }

    @Override
    public synchronized FleetDev connectDevice(FleetDev device, Boolean bEnableWifiState) {
        // With an address, the call goes straight to connectDevice. Without one, the name is kept
        // for a delayed connect and null is returned, because the device is still unknown.
        if (device != null) {
            if (!StringUtils.isEmpty(device.getAddress())) {
                return connectDevice(device.getAddress(), bEnableWifiState);
            } else {
                delayedConnectDevice(device.getDeviceName(), bEnableWifiState);
            }
        }
        return null;
    }

    public synchronized void delayedConnectDevice(String deviceName, Boolean bEnableWifiState) {
        // A match by name happens in the scan callback. If another device is connected, its
        // disconnect is asked for now, and its Wi-Fi is set to off when the new device should have
        // Wi-Fi on.
        mDelayedConnectTargetWifiState = bEnableWifiState;
        mDelayedDeviceName2Connect = deviceName;
        mDelayedDeviceStarted = new Date().getTime();
        if (mConnectedDevice != null) { //if the user switches the obu start the disconnectrequest
            mDisconnectRequested = true;
            if (bEnableWifiState == Boolean.TRUE) {
                updateTargetWifiState(Boolean.FALSE);
            }
            // Uses the same start time as the delayed request, so the switch window and the search
            // window begin together.
            mTimestampSwitchRequested = mDelayedDeviceStarted;
        }
    }

    private synchronized boolean isDelayedConnectDevice(String deviceName) {
        // Exact, case-sensitive name match against the advertised name.
        return mDelayedDeviceName2Connect != null && mDelayedDeviceName2Connect.equals(deviceName);
    }

    private synchronized void clearDelayedConnectDevice() {
        mDelayedConnectTargetWifiState = null;
        mDelayedDeviceName2Connect = null;
        mDelayedDeviceStarted = 0L;
    }

    @Override
    public synchronized FleetDev connectDevice(String strAddress, Boolean bEnableWifiState) {
        // Three cases: switching from a connected device, re-requesting the same device, or
        // connecting with none connected. Any delayed name connect is cancelled in all three.
        Trace.d(TAG, "connectDevice " + strAddress + " bEnableWifiState:" + bEnableWifiState);
        if (!StringUtils.isEmpty(strAddress)) {
            mDisableWifiDisconnect = false;
            mDisconnectRequested = false;
            //we need to check :
            // → was a connection established before
            // → is there a connection to another device
            if (mConnectedDevice != null) { //if we are already connected to any device
                if (!strAddress.equals(mConnectedDevice.getAddress())) { //and the user wants to change the device
                    // A switch first tears down the old link. The new address is picked up by
                    // runBleConnection only after the teardown has cleared myDevice.
                    mDisconnectRequested = true;
                    clearBleDataPin(); //reset the pin to avoid access to another connected obu
                    if (bEnableWifiState == Boolean.TRUE) {
                        updateTargetWifiState(Boolean.FALSE);
                    }
                    // Kept so the full-reset branch of runBleConnection applies it to the new
                    // device after the old one is gone.
                    mRequestedDeviceWifiState = bEnableWifiState;
                    mRequestedAddress = strAddress; //if mRequestedAddress != null => obu should be connected
                    mTimestampSwitchRequested = new Date().getTime();
                } else { //and the user wants to connect to the same obu (so he wants to reconnect or reset the obu-wifi)
                    // For the same device, no new selection is needed. Only a lost link gets a
                    // reconnect, and the Wi-Fi target is updated for the existing connection.
                    mRequestedAddress = null; //zero the request
                    mRequestedDeviceWifiState = null;
                    mDisconnectRequested = false;
                    if (!mConnected) { //and we haven't connection we want to reconnect
                        mReconnectRequested = true;
                    }
                    updateTargetWifiState(bEnableWifiState);
                }
            } else { //if we are not connected to any device we want to connect
                // With nothing connected, a fresh Wi-Fi state is created for the new device, and
                // connectBle arms the countdown. The device is chosen once its address appears in
                // mFoundDevices.
                mRequestedAddress = strAddress;
                if (mFeatureEnableWifiToggle) { //reset the wifistate
                    mObuWifiState = new BtObuWifiState();
                    updateTargetWifiState(bEnableWifiState);
                }
                connectBle();
            }
            clearDelayedConnectDevice();
            // Returns the device connected at call time, which in the fresh-connect case is still
            // null because the connection is made on later ticks.
            return mConnectedDevice;
        }
        return null;
    }

    private synchronized void updateTargetWifiState(Boolean bEnableWifiState) {
        // Null leaves the target unchanged. TRUE asks for Wi-Fi on without keeping it enabled, and
        // FALSE asks for it off.
        if (bEnableWifiState != null && mObuWifiState != null) {
            if (bEnableWifiState == Boolean.TRUE) {
                mObuWifiState.enableWifi(false);
            } else {
                mObuWifiState.disableWifi();
            }
        }
    }

    @Override
    public synchronized FleetDev disconnectDevice(String strAddress, Boolean bDisableWifi) {
        Trace.d(TAG, "disconnectDevice " + strAddress + " bDisableWifi:" + bDisableWifi);
        // Acts only when a device is connected and the address is empty or matches it. An empty
        // address therefore disconnects whatever is connected.
        if (mConnectedDevice != null && (StringUtils.isEmpty(strAddress) || strAddress.equals(mConnectedDevice.getAddress()))) {
            if (bDisableWifi == Boolean.TRUE) {
                // The wifi-disable-before-disconnect step is armed only when the detected state is
                // not already DISABLED; otherwise the plain disconnect path runs.
                if (mObuWifiState != null && mObuWifiState.getDetectedState() != BtObuWifiState.wifiState.DISABLED) {
                    mObuWifiState.disableWifi();
                    mDisableWifiDisconnect = true;
                }
            } else {
                mDisableWifiDisconnect = false;
            }
            mDisconnectRequested = true;
            mReconnectRequested = false;
            mRequestedAddress = null;
            return mConnectedDevice;
        } else {
            if (!StringUtils.isEmpty(mRequestedAddress)) {
                mDisableWifiDisconnect = false;
                mRequestedAddress = null;
                mRequestedDeviceWifiState = null;
            }
        }
        // Reached only on the path without a matching connected device; the matching path returns
        // above before the pin and delayed request are cleared.
        clearBleDataPin(); //clear the data-pin when disconnecting
        clearDelayedConnectDevice();
        return null;
    }

    /**
     * Merges one advertisement into mFoundDevices by address and returns the entry. Empty name or
     * address yields null and no change.
     */
    private synchronized BtFleetDev updateFoundDeviceList(String devicename, String strAddress, String strAssetOrLic, int rssi, BluetoothDevice btDevice) {
        BtFleetDev foundDevice = null;
        if (!StringUtils.isEmpty(devicename) && !StringUtils.isEmpty(strAddress)) {
            Trace.d(TAG, "updateFoundDevices -> devicename: " + devicename);
            String strAsset = null;
            String strLic = null;
            String strSerialno = null;
            OBU.OBUType obuType = null;

            // The first character of the advertised text picks the field and the rest becomes its
            // value. For example, "LXY12" gives licplate "XY12", and at most one of the three is
            // set.
            if (!StringUtils.isEmpty(strAssetOrLic)) {
                strAsset = strAssetOrLic.startsWith("A") ? strAssetOrLic.substring(1) : null;

                strLic = strAssetOrLic.startsWith("L") ? strAssetOrLic.substring(1) : null;

                strSerialno = strAssetOrLic.startsWith("S") ? strAssetOrLic.substring(1) : null;
            }

            //parse obu type and serial no from devicename
            if (devicename.toUpperCase().startsWith(OBU.SSID_PREFIX_GWPRO)) {
                obuType = OBU.OBUType.GW_PRO;
            } else if (devicename.toUpperCase().startsWith(OBU.SSID_PREFIX_GWBASIC)) {
                obuType = OBU.OBUType.GW_BASIC;
            }

            //parse serialno if not parsed yet
            if (strSerialno != null && strSerialno.length() != 0) {
                Trace.d(TAG, "updateFoundDevices -> already parsed serialno: <" + strSerialno + ">");
            } else if (obuType == OBU.OBUType.GW_PRO &&
                    devicename.length() - OBU.SSID_PREFIX_GWPRO.length() > 0) {

                strSerialno = devicename.substring(OBU.SSID_PREFIX_GWPRO.length());
                Trace.d(TAG, "updateFoundDevices -> parsed GW_PRO serialno: " + strSerialno);
            } else if (obuType == OBU.OBUType.GW_BASIC &&
                    devicename.length() - OBU.SSID_PREFIX_GWBASIC.length() > 0) {

                strSerialno = devicename.substring(OBU.SSID_PREFIX_GWBASIC.length());
                Trace.d(TAG, "updateFoundDevices -> parsed GW_BASIC serialno: " + strSerialno);
            } else {
                Trace.d(TAG, "updateFoundDevices -> failed to parse serialno - devname: " + devicename);
            }

            // The loop does not break, so with several equal addresses the last one would win; the
            // add below only runs when none matched, which keeps addresses unique.
            if (mFoundDevices != null && mFoundDevices.size() > 0) {
                for (BtFleetDev device : mFoundDevices) {
                    if (device.getAddress().equals(strAddress)) {
                        foundDevice = device;
                    }
                }
            }
            if (foundDevice == null) {
                if (mFoundDevices == null) {
                    mFoundDevices = new ArrayList<>();
                }
                // The BluetoothDevice is stored with the entry, because runBleConnection later
                // connects through it.
                foundDevice = new BtFleetDev(devicename, strAddress, null, strAsset, strLic, strSerialno, obuType, btDevice);
                mFoundDevices.add(foundDevice);
            }
            if (foundDevice != null) {
                foundDevice.setBleFound(true);
                foundDevice.setBleRssi(rssi);
                foundDevice.setUpdatedTS(new Date().getTime());
                foundDevice.setDeviceName(devicename);
                // Asset and licplate are only overwritten by non-null values, so a later
                // advertisement without them keeps the earlier ones.
                if (strAsset != null) {
                    foundDevice.setAssetName(strAsset);
                }
                if (strLic != null) {
                    foundDevice.setLicplate(strLic);
                }
                if (strSerialno != null) {
                    String curSerialno = foundDevice.getSerialno();
                    // Only a longer serial replaces the stored one. For example, stored "123"
                    // becomes "12345", but a later "12" is ignored.
                    if (curSerialno == null || (strSerialno.length() > curSerialno.length())) {
                        foundDevice.setSerialno(strSerialno);
                    }
                }
                foundDevice.setBleRssi(rssi);
            }
        }
        return foundDevice;
    }

    @Override
    public synchronized void resetBtConn() {
        // Requests a disconnect of any connected device without the Wi-Fi step, then clears the
        // log when logging is on, the found list and any pending reconnect.
        disconnectDevice(null, null);
        if (mLogEntries != null) {
            mLogEntries = new ArrayList<>();
        }
        mFoundDevices = new ArrayList<>();
        mReconnectRequested = false;
    }

    private void initSignalStore4ObuType() {
        // Starts a fresh signal list for the type set just before by connectDeviceInternal. For
        // GW_PRO, "imei" is registered with a 30000 request delay, and a new temp log is bound to
        // the connected device.
        if (mFeatureEnableSignalQueue) {
            if (mSignalStoreImpl != null) {
                mSignalStoreImpl.resetSignalList();
                if (mSignalStoreImpl.getCurObuType() == OBU.OBUType.GW_PRO) {
                    mSignalStoreImpl.addSignal("imei", 30000L);
                }
            }
            if (mConnectedDevice != null) {
                mTempLog = new TempLogBLE(TempLogBLE.TempLogState.NONE, mConnectedDevice.getBestId4Ui(), mConnectedDevice.getObuType());
            } else {
                mTempLog = new TempLogBLE(TempLogBLE.TempLogState.NONE, null, null);
            }
        }
    }

    /**
     * steps:
     * - check Android version and permissions
     * - set up the adapter, the le scanner and the callbacks
     */
    private synchronized void setupBTLE() {
        // Repeated every tick until mInitialized is set, which needs permissions, an enabled
        // adapter and a scanner. The scan and GATT callbacks are created once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (allPermissionsGranted()) {
                if (mBluetoothAdapter == null) {
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    if (mBluetoothLeScanner == null) {
                        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    }
                    if (mBluetoothLeScanner != null) {
                        setupBleCallback();
                        setupGattCallback();
                        mInitialized = true;
                        if (mLogEntries != null) {
                            mLogEntries.add("Initialized btAdapter and callbacks");
                        }
                    }
                }
            } else {
                // The state is rebuilt only when the cached state reports no missing permissions,
                // so a denied permission is recorded once rather than on every tick.
                if (mBleSystemState.getMissingPermissions() == null) {
                    updateBleSystemState();
                }
            }
        }
    }

    //implement method to toggle bt-scanning
    public void scanLeDevice(boolean enable) {
        // Starting always calls startScan and stamps the start time; stopping calls stopScan only
        // while mScanning is set. Any exception is logged and ignored.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (allPermissionsGranted()) {
                try {
                    if(enable) {
                        // Low-latency mode with an empty filter list sends every advertisement to
                        // the callback, and names are filtered in onScanResult.
                        ScanSettings scanSettings = new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .build();
                        List<ScanFilter> filters = new ArrayList<>();
                        Trace.i(TAG, "Scanning-start");
                        if (mLogEntries != null) {
                            mLogEntries.add("Scanning-start");
                        }
                        mBluetoothLeScanner.startScan(filters, scanSettings, mLeScanCallback);
                        mLastScanStartTime = new Date().getTime();
                        mScanning = true;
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
                } catch (Exception ex) {
                    Trace.i(TAG, "exception in scanLeDevice: ", ex);
                }
            } else {
                if (mBleSystemState.getMissingPermissions() == null) {
                    updateBleSystemState();
                }
            }
        }
    }

    private void setupBleCallback() {
        // Created once; later calls keep the same callback object, so stopScan gets the instance
        // that startScan received.
        if(mLeScanCallback == null) {
            mLeScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    // Any result, supported or not, clears the last scan error.
                    mBleScanError = null;
                    String scanname = result.getScanRecord().getDeviceName();
                    byte[] bytes = result.getScanRecord().getBytes();
                    if (isSupportedDeviceName(scanname)) {
                        mLastScanResultTime = new Date().getTime(); //only set the timestamp of the last scan result if a supported device was found
                        // The advertised text is taken from the raw record bytes, while the device
                        // name comes from the parsed scan record.
                        String strAssetOrLic = parseAssetOrLicFromAdvBytes(bytes);
                        //-GW_OBU- add device and start connect
                        String address = result.getDevice().getAddress();
                        updateFoundDeviceList(scanname, address, strAssetOrLic, result.getRssi(), result.getDevice());
                        // A name-based request becomes an address connect as soon as the named
                        // device is heard, using the Wi-Fi target stored with the request.
                        if (isDelayedConnectDevice(scanname)) {
                            connectDevice(address, mDelayedConnectTargetWifiState);
                            clearDelayedConnectDevice();
                        }
                        Trace.i(SEARCHTAG,"-GW_OBU- name:"+scanname + "strAssetOrLic: \"" + strAssetOrLic +"\"");
                        if (mLogEntries != null) {
                            mLogEntries.add("read DeviceInfo: " + strAssetOrLic);
                        }

                        Trace.i(SEARCHTAG, "scan: " + scanname + " rssi: " + result.getRssi() + " advFlags: " + result.getScanRecord().getAdvertiseFlags() + " txpowerlevel: " + result.getScanRecord().getTxPowerLevel());
                        if (mLogEntries != null) {
                            mLogEntries.add("scan: " + scanname + " rssi: " + result.getRssi() + " advFlags: " + result.getScanRecord().getAdvertiseFlags() + " txpowerlevel: " + result.getScanRecord().getTxPowerLevel());
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // Stops scanning and records the code so BleSystemState reports it; the next
                    // runBleScanStateCheck tries to start scanning again.
                    super.onScanFailed(errorCode);
                    Trace.i(TAG, "BLE-error: " + errorCode );
                    if (mLogEntries != null) {
                        mLogEntries.add("BLE-error: " + errorCode );
                    }
                    scanLeDevice(false);
                    mBleScanError = errorCode;
                    if (mBleScanError != null) {
                        updateBleSystemState();
                    }
                }
            };
        }
    }

    /**
     * Walks length-prefixed advertising structures, skipping the first one whose length is in byte
     * 0. It stops at the first type byte -1 and decodes what follows the type plus two more bytes
     * as ISO-8859-1.
     */
    private String parseAssetOrLicFromAdvBytes(byte[] arrScanRecord) {
        String strAssetOrLic = null;
        if (arrScanRecord != null && arrScanRecord.length > 0) {
            // Example: for record bytes 2,1,6,6,-1,x,x,'L','A','B' the walk starts at index 3. The
            // length there is 6 and the type is -1, so 3 bytes from index 7 are decoded as "LAB".
            int index = (arrScanRecord[0] & 0xFF) + 1;
            byte AdTypel = 0;
            while (AdTypel != -1 && index < arrScanRecord.length) {
                int len = arrScanRecord[index] & 0xFF;
                // A non-zero length at the last byte has no type byte after it, so the walk ends
                // with no result.
                if (len > 0 && index + 1 >= arrScanRecord.length) {
                    break;
                }
                // A zero-length structure gets type 0 and advances the index by one, so padding
                // bytes are stepped over.
                AdTypel = (len > 0) ? arrScanRecord[index + 1] : 0;
                if(AdTypel == -1) {
                    try {
                        // Finding type -1 also ends the loop, because the index is not advanced
                        // and the while condition fails. A bad length makes the String constructor
                        // throw, and the result stays null.
                        strAssetOrLic = new String(arrScanRecord, index + 2 + 2, len -1 - 2, StandardCharsets.ISO_8859_1);
                    }catch(Exception ex){
                    }
                }else{
                    index+=len+1;
                }
            }
        }
        return strAssetOrLic;
    }

    private boolean isSupportedDeviceName(String deviceName) {
        // Case-insensitive check on the name only, against the two prefixes that
        // updateFoundDeviceList also uses to set the type.
        return !StringUtils.isEmpty(deviceName) && (deviceName.toUpperCase().startsWith(OBU.SSID_PREFIX_GWPRO) ||
                deviceName.toUpperCase().startsWith(OBU.SSID_PREFIX_GWBASIC));
    }

    /*
     * requests a (re)connect of the bluetooth device; the connection itself is handled in runBleConnection
     */
    private synchronized void connectBle() {
        // Moves the countdown from -1 to 0 so the first connectGatt is not delayed; a countdown
        // already running after a failure is left as it is.
        if(mGattConnectionReqCountdown == -1) {
            mGattConnectionReqCountdown = 0;
        }
        mReconnectRequested = true;
    }

    private synchronized void resetUiConnInfo() {
        // Clears the data cached for the device, so the UI shows nothing stale once the link is
        // torn down.
        if (mSignalStoreImpl != null) {
            mSignalStoreImpl.clearData();
        }
        if (mTempLog != null) {
            mTempLog.resetConnection();
        }
        if (mReadSignalsQueue != null) {
            mReadSignalsQueue.clearData();
        }
        if (mObuWifiState != null) {
            mObuWifiState.resetData();
        }
    }

    private synchronized void resetBleStatemachine() {
        // Drops the device and GATT references without closing them, so callers disconnect and
        // close first. mConnectedDevice, mGattIssue, mZeroServices and the delay counts are not
        // touched here.
        myDevice = null;
        mGatt = null;
        mRequestRunning = false;
        mConnected = false;
        mServicesDiscovered = false;
        mMtuConfigured = false;
        mDisconnectRequested = false;
        mReconnectRequested = false;
        mRequestTimeout= -1;
        mConnError133Coutner = 0;
    }

    private synchronized void connectDeviceInternal(BluetoothDevice newDevice, BtFleetDev btConnectedDevice) {
        // Selects the device: the signal store and queue are reset for its type, and the Wi-Fi
        // state is reset and turned on when auto-set is enabled. myDevice is set last, which moves
        // runBleConnection to its GATT phase.
        if (newDevice != null && btConnectedDevice != null) {
            Trace.d(TAG, "connectDeviceInternal name:" + btConnectedDevice.getDeviceName());
            OBU.OBUType obuType = (btConnectedDevice != null) ? btConnectedDevice.getObuType() : null;
            mConnectedDevice = btConnectedDevice;
            if (mFeatureEnableSignalQueue) {
                Trace.d(TAG, "connectDeviceInternal reset mReadSignalsQueue and init mSignalStoreImpl");
                if (mReadSignalsQueue != null) {
                    mReadSignalsQueue.clearData();
                }
                mSignalStoreImpl.setObuType(obuType);
                initSignalStore4ObuType();
            }
            if (mFeatureEnableWifiToggle && mObuWifiState != null) {
                mObuWifiState.resetData();
                if (mFeatureAutoSetWifiToggle) {
                    mObuWifiState.enableWifi(false);
                }
            }
            myDevice = newDevice;
            // Selecting the requested device ends the switch, so the switch window no longer
            // limits later disconnects.
            if (mRequestedAddress != null && mRequestedAddress.equals(btConnectedDevice.getAddress())) {
                mTimestampSwitchRequested = 0;
            }
        }
    }

    /* handle the logic to connect and communicate to the gatts
     * gets called on every timer tick
     */
    private synchronized void runBleConnection() {
        // Each tick runs one step: choose a device, open GATT, handle a disconnect request, or run
        // the next discovery or MTU step. Nothing runs while a request awaits its callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }

        if (myDevice == null) {
            String strAddress = null;
            // A reconnect targets the current device. Otherwise a non-empty mRequestedAddress is
            // the target. For example, with a current device and no reconnect but a requested
            // address, the requested address wins.
            if ((mConnectedDevice != null && mReconnectRequested) || StringUtils.isEmpty(mRequestedAddress)) {
                if (mConnectedDevice != null && !StringUtils.isEmpty(mConnectedDevice.getAddress()) && mReconnectRequested) {
                    strAddress = mConnectedDevice.getAddress();
                }
            } else {
                strAddress = mRequestedAddress;
            }
            if (strAddress != null) {
                // The address must already be in mFoundDevices; until the scan has seen it, this
                // branch repeats each tick, and the scan check keeps scanning.
                if (mFoundDevices != null && mFoundDevices.size() > 0) {
                    for (BtFleetDev btFleetDev : mFoundDevices) {
                        if (strAddress.equals(btFleetDev.getAddress())) {
                            connectDeviceInternal(btFleetDev.getBtDevice(), btFleetDev);
                        }
                    }
                }
            }
            if (myDevice != null) {
                Trace.i(SEARCHTAG,"-GW_OBU- address: " + myDevice.getAddress());
                Trace.i(SEARCHTAG,"-GW_OBU- class: " + ((myDevice.getBluetoothClass() != null) ? myDevice.getBluetoothClass().toString() : "n/a"));
                Trace.i(SEARCHTAG,"-GW_OBU- bondstate: " + myDevice.getBondState());
                Trace.i(SEARCHTAG,"-GW_OBU- type: " + myDevice.getType());
                if (mLogEntries != null) {
                    mLogEntries.add("-GW_OBU- address: " + myDevice.getAddress());
                    mLogEntries.add("-GW_OBU- class: " + ((myDevice.getBluetoothClass() != null) ? myDevice.getBluetoothClass().toString() : "n/a"));
                    mLogEntries.add("-GW_OBU- bondstate: " + myDevice.getBondState());
                    mLogEntries.add("-GW_OBU- type: " + myDevice.getType());
                }
            }
        } else if (myDevice != null && mConnectedDevice != null) { //myDevice is available => start the communication
            if (mGatt == null) { //check whether we have a Gatt connection (otherwise we need to connect Gatt)
                // The countdown armed by a failure callback delays the next connectGatt, one tick
                // per step, giving the stack time after a failed attempt.
                if (mGattConnectionReqCountdown > 0) {
                    Trace.i(TAG, " mGatt waiting...");
                    mGattConnectionReqCountdown--;
                } else {
                    // TRANSPORT_LE exists from Android M; on older versions the overload without a
                    // transport is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Trace.i(TAG, "device: " + mConnectedDevice.getAddress() + " -> connectGatt TRANSPORT_LE (auto: " + mGattAutoConnect + ")");
                        if (mLogEntries != null) {
                            mLogEntries.add("device: " + mConnectedDevice.getAddress() + " -> connectGatt TRANSPORT_LE (auto: " + mGattAutoConnect + ")");
                        }
                        mGatt = myDevice.connectGatt(mContext, mGattAutoConnect, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                    } else {
                        Trace.i(TAG, "device: " + mConnectedDevice.getAddress() + " -> connectGatt (auto:" + mGattAutoConnect + ")");
                        if (mLogEntries != null) {
                            mLogEntries.add("device: " + mConnectedDevice.getAddress() + " -> connectGatt (auto:" + mGattAutoConnect + ")");
                        }
                        mGatt = myDevice.connectGatt(mContext, mGattAutoConnect, mGattCallback);
                    }
                    mGatt.connect();
                }
            } else if (!mRequestRunning) { //check whether there is no pending BT0-request - if there is continue
                mRequestTimeout = -1;
                //this part does handle the disconnectionrequest
                if(mConnected && mDisconnectRequested) {
                    Trace.i(TAG, " mConnected + mDisconnectRequested");
                    if (mDisableWifiDisconnect && mFeatureEnableWifiToggle && (mTimestampSwitchRequested == 0 || (new Date().getTime() - mTimestampSwitchRequested) < MAX_RECONNECT_DELAY_ON_DEVICE_SWTICH)) {
                        Trace.i(TAG, " mDisableWifiDisconnect");
                        //we have to discover the services of the obu before we can request disabling the obu-wifi
                        if(!mServicesDiscovered) {
                            mRequestRunning = true; //we requested data
                            if(mZeroServices >= ZERO_SERVICES_FOUND_LIMIT) { //if zero_services have been found three times in a row disconnect
                                // The request flag set above stays on until
                                // onConnectionStateChange reports the drop and clears it.
                                mGatt.disconnect();
                                Trace.i(TAG, "ZERO_SERVICES_FOUND_LIMIT -> disconnect gatts");
                                if (mLogEntries != null) {
                                    mLogEntries.add("ZERO_SERVICES_FOUND_LIMIT -> disconnect gatts");
                                }
                            } else { //as long as no valid service is found => rediscover services
                                boolean res = mGatt.discoverServices();
                                // A refused discoverServices produces no callback, so the flag is
                                // cleared at once and the next tick retries.
                                if (!res) {
                                    mRequestRunning = false;
                                }
                                Trace.i(TAG, "discoverServices: " + res);
                                if (mLogEntries != null) {
                                    mLogEntries.add("discoverServices: " + res);
                                }
                            }
                        } else {
                            if (connectedObuSupportsWifiToggle()) {
                                if (mObuWifiState != null) {
                                    // Asks the Wi-Fi handler to switch off once and returns every
                                    // tick, holding the link, until the detected state reads
                                    // DISABLED. The flag is then cleared and the next tick
                                    // disconnects.
                                    if (mObuWifiState.getTargetState() != BtObuWifiState.wifiState.DISABLED) {
                                        mObuWifiState.disableWifi();
                                        if (mWifiConfigHandler != null) {
                                            mWifiConfigHandler.changeRequestedByUser();
                                        }
                                    }
                                    if (mObuWifiState.getDetectedState() == BtObuWifiState.wifiState.DISABLED) {
                                        mDisableWifiDisconnect = false;
                                    }
                                    return;
                                }
                            }
                            // Reached when the device type or missing Wi-Fi state rules out the
                            // Wi-Fi step, so the next tick takes the plain disconnect path.
                            mDisableWifiDisconnect = false;
                        }
                    } else {
                        // Full teardown: close GATT, clear all flags and cached data, and forget
                        // the device. With myDevice null, the next tick picks up a requested
                        // switch target.
                        Trace.i(TAG, " -> disconnect");
                        mRequestRunning = true; //we requested data
                        mGatt.disconnect();
                        mGatt.close();
                        resetBleStatemachine();
                        resetUiConnInfo();
                        mConnectedDevice = null;
                    }
                }
                else if(!mConnected && mDisconnectRequested) {
                    Trace.i(TAG, " mConnected:false + mDisconnectRequested");
                    mDisconnectRequested = false;
                    mGatt.disconnect();
                    mGatt.close();
                    mGatt=null;
                    // A reconnect during a device switch is abandoned once the switch is older
                    // than 20 s.
                    if (mReconnectRequested && mTimestampSwitchRequested > 0L && (new Date().getTime() - mTimestampSwitchRequested > MAX_RECONNECT_DELAY_ON_DEVICE_SWTICH)) {
                        mReconnectRequested = false;
                    }
                    // More than three status-133 failures in a row start a full reset. The
                    // reconnect flag is set again, so the next tick reselects the device from
                    // mRequestedAddress.
                    if (mConnError133Coutner > CONN_ERROR_133_LIMIT && mReconnectRequested) { //we want to reset the ble connection
                        Trace.i(TAG, "mDisconnectRequested -> FullReset mReconnectRequested:" + mReconnectRequested + " mConnError133Coutner:" + mConnError133Coutner);
                        resetBleStatemachine();
                        resetUiConnInfo();
                        mConnectedDevice = null;
                        String requestedAddress = mRequestedAddress;
                        mReconnectRequested = true;
                    } else if (!mReconnectRequested) { //if you do not want to reset the ble connection
                        Trace.i(TAG, "mDisconnectRequested -> FullReset mReconnectRequested:" + mReconnectRequested);
                        resetBleStatemachine();
                        resetUiConnInfo();
                        mConnectedDevice = null;
                        if (mRequestedAddress != null && mFeatureEnableWifiToggle) { //if we want to switch the obu => reset wifi
                            updateTargetWifiState(mRequestedDeviceWifiState);
                        }
                    }
                } else if(mConnected) { //handling of all connection states...
                    if (!mServicesDiscovered) {
                        // Waits out the discovery delay one tick at a time.
                        if (mDiscoveryDelay > 0) { //first -> delay
                            Trace.i(TAG, "discoverServices->delay: " + mDiscoveryDelay);
                            if (mLogEntries != null) {
                                mLogEntries.add("discoverServices->delay: " + mDiscoveryDelay);
                            }
                            mDiscoveryDelay--;
                        } else { //second -> discoverServices
                            // The delay is reloaded before each discovery, so a rediscovery after
                            // a failed result waits again: five ticks for GW_PRO, none for others.
                            mDiscoveryDelay = (mConnectedDevice != null && mConnectedDevice.getObuType() == OBU.OBUType.GW_PRO) ? DISCOVERY_DELAY_GWPRO : 0;
                            mRequestRunning = true; //we requested data
                            boolean res = mGatt.discoverServices();
                            if (!res) {
                                mRequestRunning = false;
                            }
                            Trace.i(TAG, "discoverServices: " + res);
                            if (mLogEntries != null) {
                                mLogEntries.add("discoverServices: " + res);
                            }
                        }
                    } else if (isMtuConfigRequired()) {
                        if (mConfigureMtuDelay > 0) { //first -> delay
                            Trace.i(TAG, "requestMtu->delay: " + mConfigureMtuDelay);
                            if (mLogEntries != null) {
                                mLogEntries.add("requestMtu->delay: " + mConfigureMtuDelay);
                            }
                            mConfigureMtuDelay--;
                        } else { //second -> configureMtu
                            // As with discovery, the MTU delay is reloaded before each request. A
                            // failed onMtuChanged leaves the flag false, and the step repeats
                            // after the delay.
                            mConfigureMtuDelay = (mConnectedDevice != null && mConnectedDevice.getObuType() == OBU.OBUType.GW_PRO) ? CONFIGURE_MTU_DELAY_GWPRO : 0;
                            mRequestRunning = true; //we requested data
                            // The request flag set above stays on until onMtuChanged reports the
                            // result, which blocks other requests meanwhile.
                            boolean res = mGatt.requestMtu(CONFIGURE_MTU_VALUE);
                            if (!res) {
                                mRequestRunning = false;
                            }
                            Trace.i(TAG, "requestMtu: " + res);
                            if (mLogEntries != null) {
                                mLogEntries.add("requestMtu: " + res);
                            }
                        }
                    }
                } else { //a request is pending for too long => request a disconnect after the timeout
                    // Reached while a request is outstanding. The first tick arms 60, later ticks
                    // count down, and at 0 a disconnect is requested and the pending flag is
                    // released. Example: armed on tick 1, 0 is reached on tick 61 and the
                    // disconnect is requested on tick 62. Every tick without a pending request sets
                    // it back to -1.
                    int timeout = mRequestTimeout;
                    if (timeout == -1) {
                        mRequestTimeout = 60;
                    } else if (timeout > 0) {
                        mRequestTimeout--;
                    } else {
                        mDisconnectRequested = true;
                        mRequestRunning = false;
                    }
                }
            }
        }
    }

    @Override
    public boolean requestWriteBtCha(UUID serviceUuid, UUID characteristicUuid, byte[] bytesWrite) {
        boolean res = false;
        // Runs only on a connected, discovered link with no component request pending. The write
        // result arrives later through onCharacteristicWrite to the current receiver.
        if (myDevice != null && mGatt != null && mConnected && mServicesDiscovered && !mRequestRunning) {
            try {
                BluetoothGattService s = mGatt.getService(serviceUuid);
                if (s != null) {
                    BluetoothGattCharacteristic c = s.getCharacteristic(characteristicUuid);
                    if (c != null) {
                        // Characteristics without PROPERTY_WRITE are rejected without sending, so
                        // write-without-response-only characteristics fail here.
                        if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == BluetoothGattCharacteristic.PROPERTY_WRITE) {
                            res = c.setValue(bytesWrite);
                            boolean bWritten = mGatt.writeCharacteristic(c);
                            // A refused write counts as a GATT issue. The fourth in a row closes
                            // GATT, and runBleConnection reopens it from myDevice after the
                            // countdown.
                            if (res && !bWritten) {
                                mGattIssue++;
                                if(mGattIssue > MAX_GATT_ISSUE_BEFORE_RECONN) {
                                    Trace.i(TAG, "requestWriteBtCha: reached MAX_GATT_ISSUE_BEFORE_RECONN -> closing Gatt conn");
                                    mGatt.close();
                                    mGatt = null;
                                }
                            } else if (bWritten) {
                                mGattIssue = 0;
                            }
                            // True only when both the value was set and the write was accepted by
                            // the stack.
                            res &= bWritten;
                            Trace.i(TAG, "requestWriteBtCha: " + res + " " + c.getUuid().toString());
                            if (mLogEntries != null) {
                                mLogEntries.add("requestWriteBtCha: " + res + " " + c.getUuid().toString());
                            }
                        } else {
                            Trace.i(TAG, "requestWriteBtCha: failed PROPERTY_WRITE cha: " + c.toString());
                            if (mLogEntries != null) {
                                mLogEntries.add("requestWriteBtCha: failed PROPERTY_WRITE cha: " + c.toString());
                            }
                        }
                    } else {
                        Trace.i(TAG, "requestWriteBtCha: failed2find cha: " + characteristicUuid);
                        if (mLogEntries != null) {
                            mLogEntries.add("requestWriteBtCha: failed2find cha: " + characteristicUuid);
                        }
                        // A missing characteristic or service marks discovery as invalid and
                        // detaches the receiver, so the next tick runs discovery again.
                        mServicesDiscovered = false;
                        switchBleAccess(false);
                    }
                } else {
                    Trace.i(TAG, "requestWriteBtCha: failed2find service: " + serviceUuid.toString());
                    if (mLogEntries != null) {
                        mLogEntries.add("requestWriteBtCha: failed2find service: " + serviceUuid.toString());
                    }
                    mServicesDiscovered = false;
                    switchBleAccess(false);
                }
            } catch (Exception ignored) {
                // Any exception drops the GATT object, so runBleConnection opens a new one on a
                // later tick.
                Trace.e(TAG, "requestWriteBtCha: exception", ignored);
                BluetoothGatt gatt = mGatt;
                if (gatt != null) {
                    gatt.close();
                }
                mGatt = null;
            }
        }
        return res;
    }

    @Override
    public boolean requestReadBtCha(UUID serviceUuid, UUID characteristicUuid) {
        boolean res = false;
        // Same rules as requestWriteBtCha: the value arrives later through onCharacteristicRead.
        // Refused reads add to the same shared GATT-issue count.
        if (myDevice != null && mGatt != null && mConnected && mServicesDiscovered && !mRequestRunning) {
            try {
                BluetoothGattService s = mGatt.getService(serviceUuid);
                if (s != null) {
                    BluetoothGattCharacteristic c = s.getCharacteristic(characteristicUuid);
                    if (c != null) {
                        // Only characteristics with PROPERTY_READ are read; others are logged and
                        // reported as false without a request.
                        if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
                            res = mGatt.readCharacteristic(c);
                            if (!res) {
                                mGattIssue++;
                                if(mGattIssue > MAX_GATT_ISSUE_BEFORE_RECONN) {
                                    Trace.i(TAG, "requestReadBtCha: reached MAX_GATT_ISSUE_BEFORE_RECONN -> closing Gatt conn");
                                    mGatt.close();
                                    mGatt = null;
                                }
                            } else {
                                mGattIssue = 0;
                            }
                            Trace.i(TAG, "requestReadBtCha: " + res + " " + c.getUuid().toString());
                            if (mLogEntries != null) {
                                mLogEntries.add("requestReadBtCha: " + res + " " + c.getUuid().toString());
                            }
                        } else {
                            Trace.i(TAG, "requestReadBtCha: failed PROPERTY_READ cha: " + c.toString());
                            if (mLogEntries != null) {
                                mLogEntries.add("requestReadBtCha: failed PROPERTY_READ cha: " + c.toString());
                            }
                        }
                    } else {
                        Trace.i(TAG, "requestReadBtCha: failed2find cha: " + characteristicUuid);
                        if (mLogEntries != null) {
                            mLogEntries.add("requestReadBtCha: failed2find cha: " + characteristicUuid);
                        }
                        mServicesDiscovered = false;
                        switchBleAccess(false);
                    }
                } else {
                    Trace.i(TAG, "requestReadBtCha: failed2find service: " + serviceUuid.toString());
                    if (mLogEntries != null) {
                        mLogEntries.add("requestReadBtCha: failed2find service: " + serviceUuid.toString());
                    }
                    mServicesDiscovered = false;
                    switchBleAccess(false);
                }
            } catch (Exception ignored) {
                Trace.e(TAG, "requestReadBtCha: exception ", ignored);
                BluetoothGatt gatt = mGatt;
                if (gatt != null) {
                    gatt.close();
                }
                mGatt = null;
            }
        }
        return res;
    }

    @Override
    public synchronized void updateBleErrorCode(byte errorCode) {
        // Forwards the code to the connected device record; it is ignored while none is connected.
        if (mConnectedDevice != null) {
            mConnectedDevice.updateBleErrorCode(errorCode);
            Trace.d(TAG, "updateBleErrorCodee: " + mConnectedDevice.getBleErrorCode().toString());
        }
    }

    private void setupGattCallback() {
        // Created once and reused for every connectGatt. Its synchronized methods lock the
        // callback object, not this component, unless they lock the component explicitly.
        if(mGattCallback == null) {
            mGattCallback = new BluetoothGattCallback() {
                @Override
                public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                    super.onPhyUpdate(gatt, txPhy, rxPhy, status);
                }
                @Override
                public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                    super.onPhyRead(gatt, txPhy, rxPhy, status);
                }
                @Override
                public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
                    super.onConnectionStateChange(gatt, status, newState);
                    // Any success status clears the 133 count, which keeps that count to
                    // consecutive failures.
                    if(status == BluetoothGatt.GATT_SUCCESS)
                    {
                        mConnError133Coutner = 0;
                        Trace.d(TAG, "onConnectionStateChange GATT_SUCCESS newState: " + newState);
                        if (mLogEntries != null) {
                            mLogEntries.add("onConnectionStateChange GATT_SUCCESS newState: " + newState);
                        }
                        if(newState == BluetoothProfile.STATE_CONNECTED) {
                            Trace.d(TAG, "onConnectionStateChange GATT_SUCCESS STATE_CONNECTED");
                            if (mLogEntries != null) {
                                mLogEntries.add("onConnectionStateChange GATT_SUCCESS STATE_CONNECTED");
                            }
                            // A new connection restarts both discovery delays, so discovery waits
                            // again after every reconnect.
                            mDiscoveryDelay = (mConnectedDevice != null && mConnectedDevice.getObuType() == OBU.OBUType.GW_PRO) ? DISCOVERY_DELAY_GWPRO : 0;
                            mDiscoveryReconnDelay = DISCOVERY_DELAY_GWPRO;
                            mConnected = true;
                            // After a GATT-only reconnect, mServicesDiscovered can still be true,
                            // and the receiver is reattached at once instead of waiting for
                            // rediscovery.
                            if (mServicesDiscovered && !isMtuConfigRequired()) {
                                switchBleAccess(true);
                            }
                        } else {
                            mConnected = false;
                            // The 5-tick countdown and disconnect request are armed only from 0,
                            // so repeated drop callbacks during one wait do not restart it.
                            if(mGattConnectionReqCountdown == 0) {
                                mGattConnectionReqCountdown = 5; //delay the reconnect of the gatt
                                mDisconnectRequested = true;
                            }
                            mRequestRunning = false;
                            switchBleAccess(false);
                            // Locks the component itself, because this clears fields that
                            // runBleConnection reads under the same lock.
                            synchronized (CompFleetDevBtConnection.this) {
                                // After three zero-service rounds, the device choice is dropped
                                // too, so the next tick selects the address afresh from
                                // mFoundDevices.
                                if (mZeroServices >= ZERO_SERVICES_FOUND_LIMIT) {
                                    Trace.d(TAG, "ZERO SERVICES FOUND => reset myDevice");
                                    mZeroServices = 0;
                                    mGatt.close();
                                    mGatt = null;
                                    myDevice = null;
                                }
                            }
                        }
                    } else { //ERROR-ConnStateChange
                        Trace.d(TAG, "onConnectionStateChange status: " + status + " newState: " + newState);
                        if (mLogEntries != null) {
                            mLogEntries.add("onConnectionStateChange status: " + status + " newState: " + newState);
                        }
                        mConnected = false;
                        if(mGattConnectionReqCountdown == 0) {
                            mGattConnectionReqCountdown = 5; //if we end up here something went wrong, delay the retry
                            mDisconnectRequested = true;
                        }
                        mRequestRunning = false;
                        switchBleAccess(false);
                        // Status 133 counts toward CONN_ERROR_133_LIMIT; other error statuses
                        // leave the count unchanged.
                        if(status == 133) { //only count consecutive 133 disconnects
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

                    List<BluetoothGattService> mySer = null;
                    int numServ = 0;
                    if(status == BluetoothGatt.GATT_SUCCESS) {
                        mySer = gatt.getServices();
                        if (mySer != null) {
                            numServ = mySer.size();
                            Trace.d(TAG, "onServicesDiscovered foundServices:" + mySer.size());
                            if (mLogEntries != null) {
                                mLogEntries.add("onServicesDiscovered foundServices:" + mySer.size());
                            }
                        }
                    } else {
                        Trace.d(TAG, "onServicesDiscovered failed");
                        if (mLogEntries != null) {
                            mLogEntries.add("onServicesDiscovered failed");
                        }
                    }
                    // Services exist. With requirements set, discovery counts only if all are met,
                    // and the device is flagged for missing features. An unmet set leaves
                    // mServicesDiscovered false, so discovery repeats.
                    if (mySer != null && numServ > 0) {
                        if (mRequiredBleFeatures != null) {
                            boolean reqServicesAvailable = checkAllRequiredServicesAreAvailable(mRequiredBleFeatures, mySer);
                            if(!reqServicesAvailable) {
                                mConnectedDevice.setMissingBleFeaturesDetected(true);
                            } else {
                                mConnectedDevice.setMissingBleFeaturesDetected(false);
                            }
                            mServicesDiscovered = reqServicesAvailable;
                        } else {
                            mServicesDiscovered = true;
                            mConnectedDevice.setMissingBleFeaturesDetected(false);
                        }

                        for (BluetoothGattService bluetoothGattService : mySer) {
                            int numChar = 0;
                            List<BluetoothGattCharacteristic> myCha = bluetoothGattService.getCharacteristics();
                            if (myCha != null) {
                                numChar = myCha.size();
                            }
                            Trace.d(TAG, "found Service: " + bluetoothGattService.getUuid().toString() + " numCharacteristics: " + numChar);
                            if (mLogEntries != null) {
                                mLogEntries.add("found Service: " + bluetoothGattService.getUuid().toString() + " numCharacteristics: " + numChar);
                            }
                        }
                        // Access is granted here only when no MTU step remains; otherwise
                        // onMtuChanged grants it.
                        if (mServicesDiscovered && !isMtuConfigRequired()) {
                            switchBleAccess(true);
                        }
                    } else {
                        Trace.d(TAG, "no services found -> try to reconnect");
                        mServicesDiscovered = false;
                        // The first five empty or failed results after a connect are only retried
                        // by the next tick. Later ones count zero-service results and force a
                        // reconnect with a two-tick delay.
                        if (mDiscoveryReconnDelay > 0) {
                            mDiscoveryReconnDelay--;
                        } else {
                            //count consecutive discoveries without any service
                            if (numServ == 0) {
                                mZeroServices++;
                                Trace.d(TAG, "ZERO SERVICES FOUND -> cnt:" + mZeroServices);
                            } else {
                                mZeroServices = 0;
                            }
                            switchBleAccess(false);
                            if (mGattConnectionReqCountdown == 0) {
                                mGattConnectionReqCountdown = 2; //delay the reconnect of the gatt
                                mDisconnectRequested = true;
                            }
                        }
                    }
                    // Cleared on every path so runBleConnection can continue, whether or not
                    // services were found.
                    mRequestRunning = false;
                }
                @Override
                public synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicRead(gatt, characteristic, status);
                    Trace.d(TAG, "onCharacteristicRead status: " + status);
                    if (mLogEntries != null) {
                        mLogEntries.add("onCharacteristicRead status: " + status);
                    }
                    boolean bSuccess = false;
                    byte[] bytesRead = null;
                    // The value is passed only on success; on failure the receiver gets false and
                    // null bytes.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        bSuccess = true;
                        bytesRead = characteristic.getValue();
                    } else {
                        Trace.d(TAG, "onCharacteristicRead failed");
                        if (mLogEntries != null) {
                            mLogEntries.add("onCharacteristicRead failed");
                        }
                    }
                    if (mCurrentResponseReceiver != null) {
                        mCurrentResponseReceiver.OnReadResult(characteristic.getUuid(), bSuccess, bytesRead);
                    }
                    mRequestRunning = false;
                }
                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);
                    Trace.d(TAG, "onCharacteristicWrite status: " + status);
                    if (mLogEntries != null) {
                        mLogEntries.add("onCharacteristicWrite status: " + status);
                    }
                    boolean bSuccess = false;
                    byte[] bytesWritten = null;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        bSuccess = true;
                        bytesWritten = characteristic.getValue();
                    } else {
                        Trace.d(TAG, "onCharacteristicWrite failed");
                        if (mLogEntries != null) {
                            mLogEntries.add("onCharacteristicWrite failed");
                        }
                        // An invalid-offset failure marks the MTU as unconfigured and detaches the
                        // receiver. runBleConnection then redoes the MTU step, when required, and
                        // onMtuChanged reattaches it.
                        if( status == BluetoothGatt.GATT_INVALID_OFFSET ) { // the mtu has to be configured again
                            mMtuConfigured = false;
                            switchBleAccess(false);
                            Trace.d(TAG, "onCharacteristicWrite failed status = GATT_INVALID_OFFSET -> mMtuConfigured=false");
                            if (mLogEntries != null) {
                                mLogEntries.add("onCharacteristicWrite failed status = GATT_INVALID_OFFSET -> mMtuConfigured=false");
                            }
                        }
                    }
                    if (mCurrentResponseReceiver != null) {
                        mCurrentResponseReceiver.OnWriteResult(characteristic.getUuid(), bSuccess, bytesWritten);
                    }
                    mRequestRunning = false;
                }
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicChanged(gatt, characteristic);
                    Trace.d(TAG, "onCharacteristicChanged cha: " + characteristic.getUuid().toString());
                    if (mLogEntries != null) {
                        mLogEntries.add("onCharacteristicChanged cha: " + characteristic.getUuid().toString());
                    }
                    // Notifications go to the current receiver. This callback also clears the
                    // request flag, even though notifications are not replies to a request.
                    if (mCurrentResponseReceiver != null) {
                        mCurrentResponseReceiver.onCharacteristicChanged(characteristic.getUuid(), characteristic.getValue());
                    }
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
                    boolean bSuccess = false;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        bSuccess = true;
                    } else {
                        Trace.d(TAG, "onDescriptorWrite failed");
                        if (mLogEntries != null) {
                            mLogEntries.add("onDescriptorWrite failed");
                        }
                    }
                    // Only results for the client configuration descriptor are reported, as
                    // notification-enable results for the owning characteristic.
                    if (mCurrentResponseReceiver != null && descriptor.getUuid().compareTo(BLE_DESCRIPTOR_CLIENT_CONFIG) == 0) {
                        mCurrentResponseReceiver.OnNotificationEnabledResult(descriptor.getCharacteristic().getUuid(), bSuccess);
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
                    Trace.d(TAG, "onMtuChanged status: " + status);
                    if (mLogEntries != null) {
                        mLogEntries.add("onMtuChanged status: " + status);
                    }
                    // Success grants access once services are also known. Failure leaves the flag
                    // false, so runBleConnection requests the MTU again after its delay.
                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {
                        Trace.d(TAG, "MtuChange success");
                        if (mLogEntries != null) {
                            mLogEntries.add("MtuChange success");
                        }
                        mMtuConfigured = true;
                        if (mServicesDiscovered) {
                            switchBleAccess(true);
                        }
                    } else {
                        mMtuConfigured = false;
                        Trace.d(TAG, "MtuChange failed");
                        if (mLogEntries != null) {
                            mLogEntries.add("MtuChange failed");
                        }
                    }
                    mRequestRunning = false;
                }
            };
        }
    }


    //check whether the required BLE Services are present
    private static boolean checkAllRequiredServicesAreAvailable(BleRequirement[] requiredServices, List<BluetoothGattService> services) {
        // No requirements means success. Otherwise every valid requirement needs its service UUID,
        // and then each listed characteristic UUID within that service.
        if(requiredServices != null && requiredServices.length > 0) {
            if (services == null || services.size() == 0) {
                return false;
            }
            for (BleRequirement service : requiredServices) {
                // Invalid requirements are skipped rather than failing the check.
                if (service.isValidReq()) {
                    BluetoothGattService bleService = null;
                    for (BluetoothGattService service2check : services) {
                        UUID uuid2check = service2check.getUuid();
                        if(service.getService().compareTo(uuid2check) == 0) {
                            bleService = service2check;
                            break;
                        }
                    }
                    if(bleService == null) {
                        return false;
                    }
                    List<BluetoothGattCharacteristic> characteristics = bleService.getCharacteristics();
                    // A matched service that reports no characteristics passes its characteristic
                    // check, because that check only runs over a non-empty list.
                    if(characteristics != null && characteristics.size() > 0) {
                        for (UUID ruuid : service.getCharacteristics()) {
                            boolean chFound = false;
                            for (BluetoothGattCharacteristic c2check : characteristics) {
                                UUID uuid2check = c2check.getUuid();
                                if(ruuid.compareTo(uuid2check) == 0) {
                                    chFound = true;
                                    break;
                                }
                            }
                            if(!chFound) {
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    @Override
    public synchronized BtSignal addSignal(String signalKey, long requestDelay) {
        // These store methods no-op or return null without the signal queue feature, because the
        // store is created only in onLoad under that flag.
        if (mSignalStoreImpl != null) {
            return mSignalStoreImpl.addSignal(signalKey, requestDelay);
        }
        return null;
    }

    @Override
    public synchronized BtSignal getSignal(String signalKey) {
        if (mSignalStoreImpl != null) {
            return mSignalStoreImpl.getSignal(signalKey);
        }
        return null;
    }

    @Override
    public synchronized void updateSignalData(String signalKey, BtSignal.SignalState state, String value, long signalTime, byte qosNum) {
        if (mSignalStoreImpl != null) {
            mSignalStoreImpl.updateSignalData(signalKey, state, value, signalTime, qosNum);
        }
    }

    @Override
    public synchronized void updateSignalData(BtSignalIds signalIds, BtSignal.SignalState state, String value, long signalTime, byte qosNum) {
        if (mSignalStoreImpl != null) {
            mSignalStoreImpl.updateSignalData(signalIds, state, value, signalTime, qosNum);
            // Also logs the group and signal ids with the value, unlike the key-based overload
            // above.
            Trace.i(TAG, "updateSignalData: g" + signalIds.groupId + "_s" + signalIds.signalId + " value: " + value + " status: " + state.toString());
            if (mLogEntries != null) {
                mLogEntries.add("updateSignalData: g" + signalIds.groupId + "_s" + signalIds.signalId + " value: " + value + " status: " + state.toString());
            }
        }
    }

    @Override
    public synchronized void clearData() {
        if (mSignalStoreImpl != null) {
            mSignalStoreImpl.clearData();
        }
    }

    @Override
    public synchronized ArrayList<BtSignalIds> getSignals2Read() {
        if (mSignalStoreImpl != null) {
            return mSignalStoreImpl.getSignals2Read();
        }
        return null;
    }

    private void runSignalStoreTimer() {
        // Each tick, when connected to a GW_PRO with an active queue, every signal the store
        // reports as due is added to the queue.
        if (mConnected && mFeatureEnableSignalQueue && connectedObuSupportsSignals() && mReadSignalsQueue != null && mReadSignalsQueue.isActive()) {
            ArrayList<BtSignalIds> signalIdsIds2Read = getSignals2Read();
            if (signalIdsIds2Read != null && signalIdsIds2Read.size() > 0 ) {
                for (BtSignalIds signalIds2Read:signalIdsIds2Read) {
                    mReadSignalsQueue.addSignal2Queue(signalIds2Read);
                }
            }
        }
    }

    @Override
    public TempLogBLE getTempLog() {
        // Returns a copy so callers cannot change the live log that the signal queue updates.
        if (mTempLog != null) {
            return mTempLog.getCopy();
        }
        return null;
    }

    @Override
    public TempLogBLE requestTempLog(long requestStart, long requestEnd) {
        if (mTempLog != null ) {
            mTempLog.request(requestStart, requestEnd);
            if (mReadSignalsQueue != null) {
                mReadSignalsQueue.updateTempLogRequest(mTempLog.getRequestParams());
            }
            return mTempLog.getCopy();
        }
        return null;
    }

    @Override
    public void resetTempLogData() {
        if (mTempLog != null) {
            // Clears the collected data and sets the state back to NONE, keeping the log object
            // bound to the current device.
            mTempLog.resetTempLogData(TempLogBLE.TempLogState.NONE);
        }
    }

    @Override
    public void updateTempLogState(TempLogBLE.TempLogState state) {
        if (mTempLog != null) {
            mTempLog.update(state);
        }
    }

    @Override
    public TempLogBLE.RequestParams updateTempLogData(TempLogBLE.TempLogState state, byte[] bytesData) {
        // Applies a chunk of data and returns the next request parameters, or null when no temp
        // log exists.
        if (mTempLog != null) {
            return mTempLog.update(state, bytesData);
        }
        return null;
    }

    @Override
    public boolean setupBleNotifications(UUID serviceUuid, UUID characteristicUuid) {
        boolean res = false;
        // Turns on notifications locally, then writes the enable value to the characteristic's
        // configuration descriptor. It is true only when all three steps are accepted; the final
        // result arrives through onDescriptorWrite.
        if (myDevice != null && mGatt != null && mConnected && mServicesDiscovered && !mRequestRunning) {
            try {
                BluetoothGattService s = mGatt.getService(serviceUuid);
                if (s != null) {
                    BluetoothGattCharacteristic c = s.getCharacteristic(characteristicUuid);
                    if (c != null) {
                        boolean bNotificationSet = mGatt.setCharacteristicNotification(c, true);
                        BluetoothGattDescriptor descriptor = c.getDescriptor(BLE_DESCRIPTOR_CLIENT_CONFIG);
                        boolean bValueSet = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        boolean bDescriptorWritten = mGatt.writeDescriptor(descriptor);
                        boolean bSuccess = bValueSet && bDescriptorWritten && bNotificationSet;
                        if (!bSuccess) {
                            mGattIssue++;
                            // Uses the same shared issue count as reads and writes; the fourth
                            // failure in a row closes GATT.
                            if(mGattIssue > MAX_GATT_ISSUE_BEFORE_RECONN) {
                                Trace.i(TAG, "setupBleNotifications: reached MAX_GATT_ISSUE_BEFORE_RECONN -> closing Gatt conn");
                                mGatt.close();
                                mGatt = null;
                            }
                        } else {
                            mGattIssue = 0;
                        }
                        res = bSuccess;
                        Trace.i(TAG, "setupBleNotifications: " + res + " " + c.getUuid().toString());
                        if (mLogEntries != null) {
                            mLogEntries.add("setupBleNotifications: " + res + " " + c.getUuid().toString());
                        }
                    } else {
                        Trace.i(TAG, "setupBleNotifications: failed2find cha: " + characteristicUuid);
                        if (mLogEntries != null) {
                            mLogEntries.add("setupBleNotifications: failed2find cha: " + characteristicUuid);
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
                if (gatt != null) {
                    gatt.close();
                }
                mGatt = null;
            }
        }
        return res;
    }

    private boolean connectedObuSupportsWifiToggle() {
        // Both GW_BASIC and GW_PRO qualify, and only with the Wi-Fi toggle feature on.
        return (mConnectedDevice != null && mFeatureEnableWifiToggle && (mConnectedDevice.getObuType() == OBU.OBUType.GW_BASIC || mConnectedDevice.getObuType() == OBU.OBUType.GW_PRO));
    }

    private boolean connectedObuSupportsSignals() {
        // Only GW_PRO qualifies, and only with the signal queue feature on.
        return (mConnectedDevice != null && mFeatureEnableSignalQueue && mConnectedDevice.getObuType() == OBU.OBUType.GW_PRO);
    }

    private void switchBleAccess(boolean bConnected) {
        Trace.d(TAG, "switchBleAccess bConnected:" + bConnected);
        // Attaching gives wifi mode priority and deactivates the queue. Signals mode serves GW_PRO
        // otherwise. If neither applies, the receiver stays as it was. Detaching deactivates both
        // and clears the receiver.
        if (bConnected) {
            // Wifi mode is chosen when the Wi-Fi state is not ready or reports that no config
            // change is required.
            if (mFeatureEnableWifiToggle && connectedObuSupportsWifiToggle() && (mObuWifiState != null && (!mObuWifiState.isReady() || !mObuWifiState.isConfigChangeRequired()))) {
                // currently only for GW_BASIC or GW_PRO
                Trace.d(TAG, "switchBleAccess -> wifi mode");
                if (mReadSignalsQueue != null) {
                    mReadSignalsQueue.deactivate();
                }
                if (mWifiConfigHandler != null) {
                    mWifiConfigHandler.activate();
                    mCurrentResponseReceiver = mWifiConfigHandler;
                } else {
                    mCurrentResponseReceiver = null;
                }
            } else if (mFeatureEnableSignalQueue && connectedObuSupportsSignals()) {
                // currently only for GW_PRO
                Trace.d(TAG, "switchBleAccess -> signals mode");
                if (mWifiConfigHandler != null) {
                    mWifiConfigHandler.deactivate();
                }
                if (mReadSignalsQueue != null) {
                    mReadSignalsQueue.activate();
                    mCurrentResponseReceiver = mReadSignalsQueue;
                } else {
                    mCurrentResponseReceiver = null;
                }
            }
        } else {
            if (mWifiConfigHandler != null) {
                mWifiConfigHandler.deactivate();
            }
            if (mReadSignalsQueue != null) {
                mReadSignalsQueue.deactivate();
            }
            mCurrentResponseReceiver = null;
        }
    }

    @Override
    public void enableWifi(boolean bKeepEnabled) {
        // Only acts for a connected device that supports the toggle. The handler is told that the
        // user asked for the change.
        if (mFeatureEnableWifiToggle && mObuWifiState != null && connectedObuSupportsWifiToggle()) {
            mObuWifiState.enableWifi(bKeepEnabled);
            if (mWifiConfigHandler != null) {
                mWifiConfigHandler.changeRequestedByUser();
            }
        }
    }

    @Override
    public void disableWifi() {
        // Same checks as enableWifi; the handler then applies the new off target.
        if (mFeatureEnableWifiToggle && mObuWifiState != null && connectedObuSupportsWifiToggle()) {
            mObuWifiState.disableWifi();
            if (mWifiConfigHandler != null) {
                mWifiConfigHandler.changeRequestedByUser();
            }
        }
    }

    @Override
    public synchronized BtObuWifiState getObuWifiState() {
        return mObuWifiState;
    }

    @Override
    public void updateWifiState(BtObuWifiState.wifiState configWifiState, long configUpdatedTS, BtObuWifiState.wifiState detectedWifiState, long detectedUpdatedTS) {
        // Each part is applied only when given, so a caller can update the config state or the
        // detected state alone.
        if (mFeatureEnableWifiToggle && mObuWifiState != null) {
            if (configWifiState != null) {
                mObuWifiState.updateConfigState(configWifiState, configUpdatedTS);
            }
            if (detectedWifiState != null) {
                mObuWifiState.updateDetectedState(detectedWifiState, detectedUpdatedTS);
            }
        }
    }

    @Override
    public void enterBleDataPin(String strPin) {
        // The PIN and authentication calls below do nothing without the signal queue, because the
        // queue holds that state.
        if (mReadSignalsQueue != null) {
            mReadSignalsQueue.enterBleDataPin(strPin);
        }
    }

    @Override
    public void clearBleDataPin() {
        if (mReadSignalsQueue != null) {
            mReadSignalsQueue.clearBleDataPin();
        }
    }

    @Override
    public void setAuthQrCode(String strQrCode) {
        if (mReadSignalsQueue != null) {
            mReadSignalsQueue.setAuthQrCode(strQrCode);
        }
    }

    @Override
    public void checkAuthQrCode(String strQrCode) {
        if (mReadSignalsQueue != null) {
            mReadSignalsQueue.checkAuthQrCode(strQrCode);
        }
    }

    @Override
    public void runAuthServices(String strSN) {
        if (mReadSignalsQueue != null) {
            mReadSignalsQueue.runAuthServices(strSN);
        }
    }

    @Override
    public void runPinChange(String strPwd) {
        if (mReadSignalsQueue != null) {
            mReadSignalsQueue.runPinChange(strPwd);
        }
    }

    @Override
    public void resetPinChange() {
        if (mReadSignalsQueue != null) {
            mReadSignalsQueue.resetPinChange();
        }
    }

    @Override
    public BleAuth getBleAuth() {
        if (mReadSignalsQueue != null) {
            return mReadSignalsQueue.getBleAuth();
        }
        return null;
    }

    @Override
    public synchronized ArrayList<String> getLogEntries(boolean bClearLog) {
        // Returns the current list itself. When clearing, a new list takes its place, so the
        // caller keeps the old entries and later appends go to the new list. Null when logging is
        // off.
        ArrayList<String> entries = mLogEntries;
        if (mLogEntries != null && bClearLog) {
            mLogEntries = new ArrayList<>(); //NEW LOG ARRAYLIST
        }
        return entries;
    }

    @Override
    public synchronized BtDevConnDiag getDiagData(boolean bClearLog) {
        BtDevConnDiag btDevConnDiag = new BtDevConnDiag();

        btDevConnDiag.mLogEntries = getLogEntries(bClearLog);
        btDevConnDiag.mImeiSignalValueFromDevice = "";
        btDevConnDiag.mRTCuTime = "";

        // IMEI and RTC values are read only for a device that supports signals. "n/a" means the
        // signal is not registered, and an empty string means signals do not apply.
        if (mSignalStoreImpl != null && connectedObuSupportsSignals()) {
            BtSignal imeiSignal = mSignalStoreImpl.getSignal("imei");
            btDevConnDiag.mImeiSignalValueFromDevice = (imeiSignal != null) ? imeiSignal.getDiagString() : "n/a";
            BtSignal rtcSignal = mSignalStoreImpl.getSignal("rtc");
            btDevConnDiag.mRTCuTime = (rtcSignal != null) ? rtcSignal.getDiagString() : "n/a";
        }

        btDevConnDiag.mCurWifiState = (mObuWifiState != null) ?  mObuWifiState.getDiagString() : null;

        // An empty string stands for no handler or no handler state.
        btDevConnDiag.mCurWifiHandlerState = (mWifiConfigHandler != null && mWifiConfigHandler.getHandlerState() != null) ? (mWifiConfigHandler.getHandlerState().toString()) : "";

        btDevConnDiag.mBtDevConnData = getBtDevConnData();

        return btDevConnDiag;
    }

    @Override
    public IBtSignalStore getSignalStore() {
        // The component is its own signal store; these two getters return this.
        return this;
    }

    @Override
    public IBtTempLogStore getTempLogStore() {
        return this;
    }

    @Override
    public void trigger(ETFMessage etfMessage) {

    }
}
