/*
 * Manages the phone's Wi-Fi link to fleet gateway devices whose SSIDs start with the GW_PRO or
 * GW_BASIC prefix. A periodic onTimer drives the work. It first registers scan-result and
 * network-state broadcast receivers once the Wi-Fi system state is ready. After that it scans
 * every 35 ticks, refreshes permission and Wi-Fi state every 5 ticks, and advances connection work
 * on each tick. Scan results rebuild the found-device list and mark the requested or connected
 * device as found. connectDevice and disconnectDevice set mRequestedDevice and
 * mDisconnectRequested, and updateConnectedDevice turns these into a WifiNetworkSpecifier request
 * on Android 10+ or into WifiManager network configurations below it. Outcomes come back through
 * the broadcast receiver or the network callback, update the connected device's flags and are
 * published as Connected_IND or Disconnected_IND app events.
 */
package com.zendazo.lib_devmgr.wifidevconn;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.WifiDevConnData;
import eu.ralvara.common.model.WifiSystemState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements IDevWifiConnection on top of the runtime Component lifecycle of onLoad, onTimer and
 * onShutdown.
 */
public class CompFleetDevWifiConnection extends Component implements IDevWifiConnection {

    private static final String TAG = "CompFleetDevWifiConnection";

    /**
     * Minimum gap in milliseconds between two connection attempts. For example, with the last
     * attempt at 5,000 ms, a tick at 12,000 ms waits (7,000 < 10,000) and a tick at 15,000 ms
     * retries. Setting mLastConnectionAttempt to 0 makes the gap equal to the current time, so the
     * next check passes at once.
     */
    private static final long MIN_RECONNECT_DEALY = 10 * 1000; /* ms */

    private Context mContext = null;

    //WifSystemState
    private WifiSystemState mWifiSystemState = new WifiSystemState(false, false, null,  false);
    /**
     * Set once runSetupInternal has registered both receivers; until then onTimer keeps retrying
     * setup, and onShutdown clears it again.
     */
    private boolean mInitialized = false;
    /**
     * Search switch controlled from outside through enableWifiSearch.
     */
    private boolean mWifiSearchEnable = false;
    /**
     * Set when the connected device's network became unavailable or was lost, so scanning resumes
     * even while mWifiSearchEnable is off; cleared after each Android 10+ network request.
     */
    private boolean mWifiSearchConnDev = false;

    /**
     * Replaced as a whole on each scan-results broadcast or reset, never edited in place; readers
     * receive copies through getFoundDevices.
     */
    private ArrayList<FleetDev> mFoundDevices = new ArrayList<>();
    /**
     * Device being connected or kept connected. After updateConnectedDevice promotes a request,
     * this field points at the same object as mRequestedDevice until connectDevice stores a new
     * copy.
     */
    private FleetDev mConnectedDevice = null;
    /**
     * Copy of the device last passed to connectDevice. Its SSID may be empty until a scan result
     * whose SSID equals its device name fills it in.
     */
    private FleetDev mRequestedDevice = null;
    /**
     * One-shot flag consumed by updateConnectedDevice, which then forgets the networks and drops
     * mConnectedDevice.
     */
    private boolean mDisconnectRequested = false;
    /**
     * Tick counter after setup. Scans run when it is a multiple of 35 and state refreshes when it
     * is a multiple of 5, so resetting it to 0 makes the next tick do both.
     */
    private int timerCounterSearch = 0;
    private int mConnRetryDelay = 0;
    /**
     * Wall-clock time in ms of the last network request or enable/reconnect, compared against
     * MIN_RECONNECT_DEALY.
     */
    private long mLastConnectionAttempt = 0;
    /**
     * Counts failed removeNetwork calls; above 3 it sets the fourth WifiSystemState argument in
     * updateWifiSystemState.
     */
    private int mRemoveNetworkFailedCounter = 0;
    /**
     * Counts onUnavailable callbacks since the last onAvailable; on Android 10+ a value above 3
     * sets the same WifiSystemState argument.
     */
    private int mNetworkRequestFailedCounter = 0;
    /**
     * The single Android 10+ network callback. It is unregistered before a replacement is created,
     * on disconnect and on shutdown.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback = null;
    /**
     * Registered in runSetupInternal and unregistered in onShutdown, as is the state receiver
     * below.
     */
    private BroadcastReceiver mWifiScanResultsReceiver = null;
    private BroadcastReceiver mWifiConnectionStateReceiver = null;


    public CompFleetDevWifiConnection(String name, Context context) {
        super(name);
        mContext = context;
    }

    /**
     * Takes a first snapshot of permissions and Wi-Fi state, so onTimer can check
     * isAndroidVersionSupported on its first tick.
     */
    @Override
    public void onLoad() {
        updateWifiSystemState();
    }

    /**
     * Only timer id 1 is handled, and nothing runs while isAndroidVersionSupported() is false.
     * Before setup succeeds, each tick refreshes state and retries runSetupInternal. Afterwards
     * the counter schedules scans and state refreshes, and connection work runs on every tick
     * while a device is requested or connected. Exceptions are logged and swallowed, so the next
     * tick runs normally.
     */
    @Override
    public void onTimer(int timerId) {

        try {

            if (mWifiSystemState.isAndroidVersionSupported() && timerId == 1) {
                if (!mInitialized) {

                    updateWifiSystemState();
                    mInitialized = runSetupInternal();
                } else {
                    //re-search GW every 35 timer ticks:
                    if (isWifiSearchEnabledInternal() && (timerCounterSearch % 35) == 0) {
                        scanWifiNetworks();
                    }

                    if ((timerCounterSearch % 5) == 0) { //every 5 timer ticks
                        updateWifiSystemState();
                    }

                    if (mRequestedDevice!=null || mConnectedDevice!=null) {
                        updateConnectedDevice();
                    }

                    // The counter only advances once initialized, so ticks spent on setup do not
                    // shift the schedule.
                    timerCounterSearch++;
                }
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
     * Registers the scan-results and network-state receivers only when isReady() holds and reports
     * whether it did, so onTimer retries until it does. Scan broadcasts go to updateFoundDevices
     * and state broadcasts go to updateConnectionState.
     */
    private boolean runSetupInternal() {

        boolean initialized = false;

        if (mWifiSystemState.isReady()) {
            //register receivers for connection / scan results
            mWifiScanResultsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                        updateFoundDevices();
                    }
                }
            };
            mContext.registerReceiver(mWifiScanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

            mWifiConnectionStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateConnectionState(intent);
                }
            };
            mContext.registerReceiver(mWifiConnectionStateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

            initialized = true;
        }
        return initialized;
    }

    /**
     * Applies a connection state reported from outside. For the connected device's own SSID the
     * flag is set as given; for any other SSID the flag is cleared. An empty SSID, or no connected
     * device, leaves everything unchanged.
     */
    @Override
    public synchronized void syncWifiConnState(String ssid, boolean bConnected)
    {
        if (!StringUtils.isEmpty(ssid) &&
                mConnectedDevice != null)
        {
            if (ssid.equals(mConnectedDevice.getSsid())) {
                Trace.d(TAG, "syncWifiConnState bConnected:" + bConnected);
                mConnectedDevice.setWifiConnectedState(bConnected);
            } else
            {
                Trace.d(TAG, "syncWifiConnState other ssid:" + ssid + " bConnected:" + bConnected);
                mConnectedDevice.setWifiConnectedState(false);
            }
        }
    }

    /**
     * Handles NETWORK_STATE_CHANGED broadcasts. On CONNECTED it strips the quotes WifiInfo puts
     * around SSIDs and syncs the connected device's flag the same way syncWifiConnState does.
     * DISCONNECTED publishes Disconnected_IND with no data, and other states are only logged.
     */
    private synchronized void updateConnectionState(Intent intent) {

        try {
            final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

            if (networkInfo != null) {

                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    final WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    if (wifiInfo != null) {
                        final String ssid = wifiInfo.getSSID().replace("\"", "");

                        if (mConnectedDevice != null) {
                            if (ssid.equals(mConnectedDevice.getSsid())) {
                                Trace.d(TAG, "updateConnectionState: CONNECTED ssid:" + ssid);
                                mConnectedDevice.setWifiConnectedState(true);
                            } else {
                                Trace.d(TAG, "updateConnectionState other ssid connected:" + ssid);
                                mConnectedDevice.setWifiConnectedState(false);
                            }
                        }

                        // Connected_IND is published only for SSIDs starting with a gateway
                        // prefix; any other network is published as Disconnected_IND carrying its
                        // SSID. This prefix check is case-sensitive, whereas isSupportedSsid tests
                        // the upper-cased SSID.
                        if (ssid!=null && (ssid.startsWith(OBU.SSID_PREFIX_GWPRO) || ssid.startsWith(OBU.SSID_PREFIX_GWBASIC))) {
                            sendPublicAppEventMessage("WifiConnection", "Info", "Connected_IND",
                                    new FvDataList("Info").insertItem(new FvDataString("SSID", ssid)));
                        } else {
                            sendPublicAppEventMessage("WifiConnection", "Info", "Disconnected_IND",
                                    new FvDataList("Info").insertItem(new FvDataString("SSID", ssid!=null?ssid:"")));
                        }
                    } else {
                        Trace.d(TAG, "updateConnectionState: CONNECTED no ssid info");
                    }

                } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                    Trace.d(TAG, "updateConnectionState: DISCONNECTED");
                    sendPublicAppEventMessage("WifiConnection", "Info", "Disconnected_IND", null);
                } else {
                    Trace.d(TAG, "updateConnectionState: state:" + networkInfo.getState().toString());
                }
            }
        } catch (Exception e) {
            Trace.e(TAG, "unexpected exception in mWifiConnectionStateReceiver", e);
        }
    }

    /**
     * Starts an asynchronous scan whose results arrive later through mWifiScanResultsReceiver.
     * When the system state is not ready, it only refreshes that state so a later call can scan.
     */
    public void scanWifiNetworks() {

        if (mWifiSystemState.isReady()) {

            final WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiManager != null && isWifiSearchEnabledInternal()) {
                Trace.i(TAG, "starting wifi scan");
                wifiManager.startScan();
            }
        } else {
            updateWifiSystemState();
        }
    }

    /**
     * Rebuilds the found list from the latest scan results, keeping only SSIDs accepted by
     * isSupportedSsid, and replaces the stored list in one step. A missing WifiManager or null
     * results yield an empty list.
     */
    private synchronized void updateFoundDevices() {

        Trace.d(TAG, "updateFoundDevices");

        ArrayList<FleetDev> devices = new ArrayList<>();

        final WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {

            List<ScanResult> scanResults = wifiManager.getScanResults();
            if (scanResults != null) {
                for (ScanResult sr : scanResults) {

                    String ssid = (sr!=null) ? sr.SSID : null;
                    if (isSupportedSsid(ssid)) {

                        Trace.d(TAG, "updateFoundDevices -> found: " + ssid);

                        OBU.OBUType gwType = null;
                        String serialno = null;

                        // Type detection uses the upper-cased SSID, while the serial is cut from
                        // the unchanged SSID by prefix length.
                        if (ssid.toUpperCase().startsWith(OBU.SSID_PREFIX_GWPRO)) {
                            gwType = OBU.OBUType.GW_PRO;
                        } else if (ssid.toUpperCase().startsWith(OBU.SSID_PREFIX_GWBASIC)) {
                            gwType = OBU.OBUType.GW_BASIC;
                        }

                        //parse serial-no from the ssid suffix
                        if (gwType== OBU.OBUType.GW_PRO && (ssid.length() - OBU.SSID_PREFIX_GWPRO.length() > 0)) {

                            serialno = ssid.substring(OBU.SSID_PREFIX_GWPRO.length());
                            Trace.d(TAG, "updateFoundDevices -> parsed GW_PRO serialno: " + serialno);

                        } else if(gwType==OBU.OBUType.GW_BASIC && (ssid.length() - OBU.SSID_PREFIX_GWBASIC.length() > 0)) {

                            serialno = ssid.substring(OBU.SSID_PREFIX_GWBASIC.length());
                            Trace.d(TAG, "updateFoundDevices -> parsed GW_BASIC serialno: " + serialno);
                        } else
                        {
                            Trace.d(TAG, "updateFoundDevices -> failed to parse serialno - ssid: " + ssid);
                        }

                        FleetDev fleetDevice = new FleetDev(ssid, null, ssid, null, null, serialno, gwType);

                        fleetDevice.setWifiEnabled(true);
                        fleetDevice.setWifiFound(true);
                        Date date = new Date();
                        fleetDevice.setUpdatedTS(date.getTime());

                        //if found SSID matches mRequestedDevice mark mRequestedDevice as wifi found
                        if (mRequestedDevice!=null && !mRequestedDevice.isWifiFound()
                                && ssid.equals(mRequestedDevice.getDeviceName())) {
                            // A device requested by name only gets its SSID here, which lets
                            // updateConnectedDevice move past its searching state. Matching uses
                            // the device name, not the SSID.
                            mRequestedDevice.setSsid(ssid);
                            mRequestedDevice.setWifiEnabled(true);
                            mRequestedDevice.setWifiFound(true);
                        }

                        //if found SSID matches mConnectedDevice mark mConnectedDevice as wifi found
                        if (mConnectedDevice!=null && !mConnectedDevice.isWifiFound()
                                && ssid.equals(mConnectedDevice.getDeviceName())) {
                            // Restores the found flag that markWifiAsNotFound cleared, so
                            // reconnect attempts in updateConnectedDevice can resume.
                            mConnectedDevice.setWifiFound(true);
                        }

                        devices.add(fleetDevice);
                    }
                }
            }
        }
        setFoundDevicesInternal(devices);
    }

    /**
     * Each getter takes the lock on its own, so the four fields come from separate reads rather
     * than one atomic snapshot. The search flag is the external switch only.
     */
    @Override
    public WifiDevConnData getWifiDevConnData() {

        WifiDevConnData wifiDevConnData = new WifiDevConnData();

        wifiDevConnData.mWifiSystemState = getWifiSystemState();
        wifiDevConnData.mFoundDevices = getFoundDevices();
        wifiDevConnData.mConnectedDevice = getConnectedDevice();
        wifiDevConnData.mSearchEnabled = isWifiSearchEnabled();

        return wifiDevConnData;
    }

    @Override
    public synchronized WifiSystemState getWifiSystemState() {

        return mWifiSystemState;
    }

    /**
     * Builds a new state object on each call. Missing permissions among ACCESS_WIFI_STATE,
     * CHANGE_WIFI_STATE and ACCESS_FINE_LOCATION are collected into an array that is null when
     * none are missing.
     */
    public synchronized void updateWifiSystemState() {

        ArrayList<String> missingPermissions = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        }

        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.CHANGE_WIFI_STATE);
        }

        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        String permissions[] = (missingPermissions.size()>0)? missingPermissions.toArray(new String[missingPermissions.size()]) : null;

        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        // The last argument is true when, on Android 10+, more than 3 network requests failed
        // since the last success, or when, on any version, more than 3 removals failed, because &&
        // binds tighter than ||. For example, counters 0 and 4 give true.
        mWifiSystemState = new WifiSystemState(wifiManager != null && wifiManager.isWifiEnabled(),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP,
                    permissions,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mNetworkRequestFailedCounter > 3 || mRemoveNetworkFailedCounter > 3);
    }

    @Override
    public void enableWifiSearch(boolean bEnable) {

        mWifiSearchEnable = bEnable;
    }

    /**
     * Scanning also runs while mWifiSearchConnDev is set after the connected device's network went
     * away, even if the caller disabled search.
     */
    private boolean isWifiSearchEnabledInternal() {
        return mWifiSearchEnable || mWifiSearchConnDev;
    }

    /**
     * Reports only the caller's switch, not the internal override.
     */
    @Override
    public boolean isWifiSearchEnabled() {
        return mWifiSearchEnable;
    }

    /**
     * Clears only the found list; found flags already set on the requested or connected device
     * stay as they are.
     */
    @Override
    public synchronized void resetFoundDevices() {

        Trace.d(TAG, "resetFoundDevices");
        ArrayList<FleetDev> devices = new ArrayList<>();
        setFoundDevicesInternal(devices);
    }

    private synchronized void setFoundDevicesInternal(ArrayList<FleetDev> foundDevices) {

        mFoundDevices = foundDevices;
    }

    /**
     * Returns a new list filled with getCopy() results, so later replacement of the stored list
     * does not affect it.
     */
    @Override
    public synchronized ArrayList<FleetDev> getFoundDevices() {

        ArrayList<FleetDev> copy = new ArrayList<>();

        if (mFoundDevices != null && mFoundDevices.size() > 0) {
            for (FleetDev fd:mFoundDevices) {
                copy.add(fd.getCopy());
            }
        }
        return copy;
    }

    @Override
    public synchronized FleetDev getConnectedDevice() {
        return (mConnectedDevice != null) ? mConnectedDevice.getCopy() : null;
    }

    /**
     * Runs under the lock from onTimer, connectDevice and disconnectDevice. A pending disconnect
     * forgets networks and drops the connected device. Otherwise, a connected device that is found
     * but not connected is retried at most once per MIN_RECONNECT_DEALY. With no connected device,
     * a requested device is promoted once its SSID is known and found. Only one branch runs per
     * call, so after a disconnect the request is handled on a later tick.
     */
    private synchronized void updateConnectedDevice() {

        Trace.d(TAG, "updateConnectedDevice");

        if (mConnectedDevice!=null) {

            if (mDisconnectRequested) { //disconnect
                Trace.d(TAG, "updateConnectedDevice mDisconnectRequested->forgetAllOtherWifiNetworks");

                // Passing null keeps no network. Below Android 10 every saved configuration is
                // removed; on Android 10+ the network callback is unregistered, which releases its
                // request.
                forgetAllOtherWifiNetworks(null);
                mDisconnectRequested = false;
                mConnectedDevice = null;
            } else { // connect
                if (!mConnectedDevice.isWifiConnected() && mConnectedDevice.isWifiFound()) {

                    long now = new Date().getTime();

                    if ((now - mLastConnectionAttempt) >= MIN_RECONNECT_DEALY) {

                        Trace.d(TAG, "updateConnectedDevice try to reconnect");
                        // changeWifiAndroid10Plus builds a fresh callback before requesting, while
                        // connectWifi below Android 10 reuses or adds a saved configuration.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            changeWifiAndroid10Plus(mConnectedDevice.getSsid());
                        } else {
                            connectWifi(mConnectedDevice.getSsid());
                        }
                    }
                }
            }

        } else if (mRequestedDevice!=null) {

            //in case of null SSID we need to search for SSID by name
            if (StringUtils.isEmpty(mRequestedDevice.getSsid()) || !mRequestedDevice.isWifiFound()) {
                // Waits for updateFoundDevices to set the SSID and found flag from a scan result
                // whose SSID equals the requested device name.
                Trace.d(TAG, "updateConnectedDevice searching for requested device ssid...");
            } else {
                //update connected device
                long now = new Date().getTime();

                if ((now - mLastConnectionAttempt) >= MIN_RECONNECT_DEALY) {

                    Trace.d(TAG, "updateConnectedDevice try to connect mRequestedDevice");
                    // From here on the next tick takes the connected branch and uses the reconnect
                    // path. mLastConnectionAttempt is stamped only when a request, enable or
                    // reconnect is actually issued.
                    mConnectedDevice = mRequestedDevice;

                    changeWifi(mConnectedDevice.getSsid());
                }
            }
        }
    }

    /**
     * Stores a copy of the request and runs updateConnectedDevice at once. Switching to a
     * different SSID first marks the current device for disconnect and clears the delay. A request
     * without an SSID restarts the search schedule, so the next tick scans. A null device clears
     * only the request. Returns mConnectedDevice itself, which is null right after a switch.
     */
    @Override
    public synchronized FleetDev connectDevice(FleetDev fleetDevice) {

        if (fleetDevice != null) {

            Trace.d(TAG, "connectDevice name:" + fleetDevice.getDeviceName() + " ssid:" + fleetDevice.getSsid() + " bFoundWifi:" + fleetDevice.isWifiFound() );
            if (!StringUtils.isEmpty(fleetDevice.getSsid())) {

                if (mConnectedDevice != null && !fleetDevice.getSsid().equals(mConnectedDevice.getSsid())) {
                    mDisconnectRequested = true;
                    mLastConnectionAttempt = 0L; //allow immediate reconnect
                }

            } else {

                timerCounterSearch = 0; //allow new search attempt right away...
                mLastConnectionAttempt = 0L; //allow immediate reconnect
            }

            mRequestedDevice = fleetDevice.getCopy();
            updateConnectedDevice();
        } else {
            mRequestedDevice = null;
        }

        return mConnectedDevice;
    }

    /**
     * Acts when the given device matches the connected one or when nothing is connected; a
     * non-matching device is ignored. The flag is cleared after the call so that, when nothing
     * consumed it, it cannot tear down a later connection.
     */
    @Override
    public synchronized FleetDev disconnectDevice(FleetDev fleetDevice) {

        if ((mConnectedDevice != null && mConnectedDevice.isMatchingDevice(fleetDevice)) ||
                (mConnectedDevice==null)) {
            mDisconnectRequested = true;
            mRequestedDevice = null;
            updateConnectedDevice();
            mDisconnectRequested = false;
        }
        return mConnectedDevice;
    }


    /**
     * Tests the upper-cased SSID against either gateway prefix and rejects null or empty SSIDs.
     */
    private boolean isSupportedSsid(String ssid) {

        return (!StringUtils.isEmpty(ssid) && (ssid.toUpperCase().startsWith(OBU.SSID_PREFIX_GWPRO) || ssid.toUpperCase().startsWith(OBU.SSID_PREFIX_GWBASIC)));
    }

    /**
     * Below Android 10, removes every saved configuration except ssid2Keep and counts failed
     * removals. On Android 10+ it only unregisters the network callback.
     */
    private void forgetAllOtherWifiNetworks(String ssid2Keep) {

        Trace.d(TAG, "forgetAllOtherWifiNetworks ssid2Keep: " + ssid2Keep);
        // WifiConfiguration stores text SSIDs wrapped in double quotes, so the name to keep is
        // quoted before comparing.
        String ssid2KeepQuoted = ssid2Keep!=null ? "\"" + ssid2Keep + "\"" : null;

        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                if (mNetworkCallback != null) {

                    ConnectivityManager conMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    conMgr.unregisterNetworkCallback(mNetworkCallback);
                    mNetworkCallback = null;
                }

            } else {

                List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
                if (configs == null) {
                    return;
                }

                for (WifiConfiguration config: configs) {

                    if (ssid2KeepQuoted != null && config.SSID.equals(ssid2KeepQuoted)) {
                        continue;
                    }
                    boolean removed = wifiManager.removeNetwork(config.networkId);
                    if (!removed) {
                        mRemoveNetworkFailedCounter++;
                    }
                    Trace.d(TAG, (removed? "removed wifi network: " : "failed to remove wifi network: ") + config.SSID);
                }
            }
        }
    }

    /**
     * Android 10+ goes through a new network request. Older versions first drop every other saved
     * network, leaving the target as the only candidate, and then connect.
     */
    private void changeWifi(final String ssid) {

        Trace.d(TAG, "changeWifi to ssid: " + ssid);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            changeWifiAndroid10Plus(ssid);

        } else  {

            Trace.d(TAG, "changeWifi android < 10 path");

            //remove all other wifi networks before further action:
            forgetAllOtherWifiNetworks(ssid);
            connectWifi(ssid);
        }
    }

    /**
     * Adds a WPA configuration for the SSID and returns the id from addNetwork, or -1 when no
     * WifiManager is available. The passphrase is a fixed prefix plus the SSID text after a
     * gateway prefix. This match is case-sensitive, so an SSID matching neither prefix gets the
     * fixed prefix alone.
     */
    private int addWifiNetwork(String ssid) {
        int networkId = -1;
        final WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {

            String passphrase = "YOUR_WIFI_PASSPHRASE_PREFIX";
            if (ssid.startsWith(OBU.SSID_PREFIX_GWPRO)) {
                passphrase += ssid.substring(OBU.SSID_PREFIX_GWPRO.length());
            } else if (ssid.startsWith(OBU.SSID_PREFIX_GWBASIC)) {
                passphrase += ssid.substring(OBU.SSID_PREFIX_GWBASIC.length());
            }

            WifiConfiguration wifiConfig = new WifiConfiguration();
            wifiConfig.SSID = "\"" + ssid + "\"";
            wifiConfig.preSharedKey = "\"" + passphrase + "\"";

            Trace.d(TAG, "addWifiNetwork -> wifiManager.addNetwork ssid:" + ssid);
            networkId = wifiManager.addNetwork(wifiConfig);
        }
        else
        {
            Trace.e(TAG, "addWifiNetwork -> error:can not get WifiManager");
        }

        return networkId;
    }

    /**
     * Routes by platform; the Android 10+ branch does nothing unless mNetworkCallback exists.
     */
    private void connectWifi(final String ssid) {

        Trace.d(TAG, "connectWifi requested ssid: " + ssid);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            connectWifiAndroid10Plus(ssid);

        } else  {
            connectWifiAndroid9AndBelow(ssid);

        }
    }

    /**
     * Unregisters the previous callback, builds a new one bound to this SSID and submits the
     * request. The callback binds the process to the network when it becomes available and unbinds
     * on loss or unavailability. It updates the connected device's flags and publishes
     * Connected_IND or Disconnected_IND.
     */
    private void changeWifiAndroid10Plus(final String ssid) {

        Trace.d(TAG, "changeWifi android >= 10 path");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            if (mNetworkCallback != null) {

                ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                cm.unregisterNetworkCallback(mNetworkCallback);
            }

            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network)
                {
                    Trace.d(TAG, "NetworkCallback onAvailable: " + ssid);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                        // Binding sends this process's network traffic over the gateway Wi-Fi;
                        // onUnavailable and onLost undo it by binding to null.
                        cm.bindProcessToNetwork(network);

                        markConnectedDeviceAsWifiConnected(ssid);
                        // A success resets the failure count that feeds the last WifiSystemState
                        // argument.
                        mNetworkRequestFailedCounter = 0;
                    }

                    sendPublicAppEventMessage("WifiConnection", "Info", "Connected_IND",
                            new FvDataList("Info").insertItem(new FvDataString("SSID", ssid!=null ? ssid : "")));
                }
                @Override
                public void onUnavailable()
                {
                    Trace.d(TAG, "NetworkCallback onUnavailable: " + ssid);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                        cm.bindProcessToNetwork(null);
                    }

                    // Marks the device not found and turns on scanning, so it must be seen in a
                    // scan again before updateConnectedDevice retries.
                    markWifiAsNotFound(ssid);

                    // More than 3 failures set the WifiSystemState flag at the next
                    // updateWifiSystemState.
                    mNetworkRequestFailedCounter++;

                    sendPublicAppEventMessage("WifiConnection", "Info", "Disconnected_IND",
                            new FvDataList("Info").insertItem(new FvDataString("SSID", ssid!=null ? ssid : "")));
                }
                @Override
                public void onLosing(Network network, int maxMsToLive)
                {
                    Trace.d(TAG, "NetworkCallback onLosing: " + ssid);
                }
                @Override
                public void onLost(Network network)
                {
                    Trace.d(TAG, "NetworkCallback onLost: " + ssid);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                        cm.bindProcessToNetwork(null);
                    }

                    // Same recovery as onUnavailable, but a lost network is not counted as a
                    // failed request.
                    markWifiAsNotFound(ssid);

                    sendPublicAppEventMessage("WifiConnection", "Info", "Disconnected_IND",
                            new FvDataList("Info").insertItem(new FvDataString("SSID", ssid!=null ? ssid : "")));

                }
                @Override
                public void onNetworkSuspended(Network network)
                {
                    Trace.d(TAG, "NetworkCallback onNetworkSuspended: " + ssid);
                }
                @Override
                public void onNetworkResumed(Network network)
                {
                    Trace.d(TAG, "NetworkCallback onNetworkResumed: " + ssid);
                }
            };

            connectWifiAndroid10Plus(ssid);

        }
    }

    /**
     * Only the connected device's own SSID sets the flag; other or null SSIDs are ignored.
     */
    private void markConnectedDeviceAsWifiConnected(String ssid) { //android 10+

        if (mConnectedDevice!=null &&
                ssid!=null && ssid.equals(mConnectedDevice.getSsid())) {

            mConnectedDevice.setWifiConnectedState(true);
        }
    }

    /**
     * Also sets mWifiSearchConnDev, so scanning continues even when the caller disabled search.
     */
    private void markWifiAsNotFound(String ssid) {

        if (mConnectedDevice!=null && !StringUtils.isEmpty(ssid) && ssid.equals(mConnectedDevice.getSsid())) {

            mConnectedDevice.setWifiFound(false);
            mWifiSearchConnDev = true; //overwrite wifi-search-disabled flag!
        }
    }

    /**
     * Without a registered callback nothing happens, and neither the timestamp nor the search
     * override changes. After submission the override is cleared and the attempt time is stamped
     * for MIN_RECONNECT_DEALY.
     */
    private void connectWifiAndroid10Plus(final String ssid) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mNetworkCallback!=null) {

            // Same passphrase derivation as addWifiNetwork.
            String passphrase = "YOUR_WIFI_PASSPHRASE_PREFIX";
            if (ssid.startsWith(OBU.SSID_PREFIX_GWPRO)) {
                passphrase += ssid.substring(OBU.SSID_PREFIX_GWPRO.length());
            } else if (ssid.startsWith(OBU.SSID_PREFIX_GWBASIC)) {
                passphrase += ssid.substring(OBU.SSID_PREFIX_GWBASIC.length());
            }

            WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                    .setSsid(ssid)
                    .setWpa2Passphrase(passphrase)
                    .build();

            // The request asks for a trusted, unrestricted Wi-Fi transport matching the specifier.
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.addCapability( NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED );
            builder.addCapability( NetworkCapabilities.NET_CAPABILITY_TRUSTED );
            builder.setNetworkSpecifier(specifier);

            NetworkRequest networkRequest = builder.build();
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            cm.requestNetwork(networkRequest, mNetworkCallback); // New request is submitted

            mLastConnectionAttempt = new Date().getTime();
            mWifiSearchConnDev = false;
        }
    }


    /**
     * Returns early if already on the target, and disconnects first if currently on a different
     * known SSID. It then removes every other saved network while remembering the target's id, and
     * finally either adds and connects or re-enables and reconnects. Errors are logged, not
     * rethrown.
     */
    private void connectWifiAndroid9AndBelow(final String ssid) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            try {
                final WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {

                    String ssid2Quoted = "\"" + ssid + "\"";

                    WifiInfo currentWifiInfo = wifiManager.getConnectionInfo();
                    String currSsid = (currentWifiInfo != null)? currentWifiInfo.getSSID() : null;
                    boolean currentSsidNotFound = false;

                    if (!StringUtils.isEmpty(currSsid)) {

                        if (currSsid.equals(ssid2Quoted)) {
                            //already connected to ssid:
                            return;
                        }

                        // WifiInfo reports this text when no SSID is available, so there is
                        // nothing to disconnect.
                        if (currSsid.contains("<unknown ssid>")) {
                            currentSsidNotFound = true;
                        } else {

                            Trace.d(TAG, "connectWifi disconnect current ssid because it differs: " + currSsid);

                            wifiManager.disconnect();
                        }
                    }

                    int networkId = -1;

                    List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();

                    // Removing all other configurations leaves the target as the only saved
                    // network, so enableNetwork with disableOthers set has a single candidate.
                    for (WifiConfiguration config : configs) {

                        if (config.SSID != null && config.SSID.equals(ssid2Quoted)) {

                            networkId = config.networkId;
                            continue;
                        }

                        boolean result = wifiManager.removeNetwork(config.networkId);
                        if (!result) {
                            mRemoveNetworkFailedCounter++;
                        }

                        Trace.d(TAG, "connectWifi -> removeNetwork: " + config.SSID + " result:" + result);
                    }

                    // A missing configuration is added and connected even when the current SSID is
                    // unknown.
                    if (networkId == -1) { //add connection if required:

                        networkId = addWifiNetwork(ssid);
                        wifiManager.enableNetwork(networkId, true);
                        wifiManager.reconnect();

                        mLastConnectionAttempt = new Date().getTime();

                        return;

                    } else if (!currentSsidNotFound) { //(re-)connect unless the current ssid is unknown

                        // When the configuration exists but the current SSID is unknown, no enable
                        // or reconnect is issued and the attempt time stays unchanged, so the next
                        // tick may try again.
                        Trace.d(TAG, "connectWifi -> wifiManager trigger (re-)connect");
                        wifiManager.enableNetwork(networkId, true);
                        wifiManager.reconnect();

                        mLastConnectionAttempt = new Date().getTime();

                        return;
                    }
                }
            } catch (Exception e) {
                Trace.e(TAG, "failed to connect wifi", e);
            }
        }
    }

    @Override
    public void trigger(ETFMessage msg) {

    }

    /**
     * Undoes runSetupInternal and releases any network request. Clearing mInitialized makes
     * onTimer run setup again if ticks continue.
     */
    @Override
    public void onShutdown() {

        if (mWifiScanResultsReceiver != null) {
            mContext.unregisterReceiver(mWifiScanResultsReceiver);
            mWifiScanResultsReceiver = null;
        }
        if (mWifiConnectionStateReceiver != null) {
            mContext.unregisterReceiver(mWifiConnectionStateReceiver);
            mWifiConnectionStateReceiver = null;
        }
        if (mNetworkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;
        }
        mInitialized = false;
    }


}
