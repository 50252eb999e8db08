/*
 * Combines a Bluetooth LE component and a WiFi component, looked up in the runtime as "DevBtConn"
 * and "DevWifiConn", into one fleet-device manager that keeps a merged found-device list, a
 * connected device and a system state. A timer with id 1 first waits until both components report
 * initialized. After that, each tick refreshes the connected device, syncs it with the injected
 * managed connection and fires a change indication; on some ticks it also merges the found lists
 * and pushes the search flag down. Connect and disconnect calls resolve an address or SSID against
 * the found devices and drive both components. Switching to another device disconnects first, and
 * the timer path reconnects once neither component reports a connected device.
 */
package com.zendazo.lib_devmgr.fleetdevmgr;

import android.content.Context;
import android.net.ConnectivityManager;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.util.StringUtils;
import com.zendazo.lib_devmgr.btdevconn.IDevBtConnection;
import com.zendazo.lib_devmgr.wifidevconn.IDevWifiConnection;

import eu.ralvara.common.model.BleSystemState;
import eu.ralvara.common.model.DevMgrData;
import eu.ralvara.common.model.DevMgrSystemState;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.ManagedFleetDevConnInfo;
import eu.ralvara.common.model.WifiSystemState;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class CompFleetDevMgr extends Component implements IFleetDevMgr
{
    private static final String TAG = "CompFleetDevMgr";

    /**
     * Used only to obtain the connectivity service when the mobile-data flag is read.
     */
    private Context mContext;
    private boolean mSupportsWifi = false;
    private boolean mSupportsBle = false;
    /**
     * Stored but not read by any method here.
     */
    private boolean mSendChangeInd = false;

    /**
     * May be null; in that case the sync with the managed connection is skipped entirely and
     * getManagedDevConnInfo returns null.
     */
    private IManagedFleetDevConnection m_pManagedFleetDevConnection = null;

    /**
     * Placeholder built in the same argument order as at 279, so its fifth argument (Android
     * version supported) is false. Until onLoad replaces it, onTimer does nothing.
     */
    private DevMgrSystemState mSystemState = new DevMgrSystemState(false, false, false, false, false, null, false, false, null);
    /**
     * Replaced as a whole by setFoundDevicesInternal rather than edited in place; callers only
     * ever receive copies of its entries.
     */
    private ArrayList<FleetDev> mFoundDevices = new ArrayList<FleetDev>();
    private FleetDev mConnectedDevice = null;
    private FleetDev mRequestedDevice = null;
    /**
     * Tri-state transport flag for the pending request: only TRUE makes WiFi take part in
     * connecting or in reading the connected device; null and false both leave WiFi out.
     */
    private Boolean mRequestedWifi = null;
    /**
     * Set when a disconnect has been sent and cleared by updateConnectedDevice once neither
     * component reports a connected device; while set, the WiFi component is queried even for
     * BLE-only requests.
     */
    private boolean mDisconnectRequested = false;

    private boolean mInitialized = false;
    private boolean mSearchEnabled = false;

    /**
     * Countdown of timer ticks. At 0 the search state is pushed down and it is reloaded with 10,
     * so pushes happen every 11 ticks. The found list is merged when it reads 0, 5 or 10.
     */
    private int	timerCounterSearch = 0;

    public CompFleetDevMgr(String name,
                           Context context,
                           boolean supportsWifi,
                           boolean supportsBle,
                           IManagedFleetDevConnection pManagedFleetDevConnection,
                           boolean sendChangeInd)
    {
        super(name);

        mContext 			= context;
        mSupportsWifi 		= supportsWifi;
        mSupportsBle 		= supportsBle;
        m_pManagedFleetDevConnection = pManagedFleetDevConnection;
        mSendChangeInd 		= sendChangeInd;
    }

    @Override
    public void onLoad()
    {
        // Replaces the placeholder state, which is what lets onTimer start working.
        updateDevMgrSystemState();
    }

    @Override
    public void onShutdown() {

    }

    @Override
    public void trigger(ETFMessage m) {
        // Not used
    }

    @Override
    public void onTimer(int timerId)
    {
        try {
            // Other timer ids are ignored. Any exception is logged and swallowed, so later ticks
            // keep running.
            if (mSystemState.isAndroidVersionSupported()) {
                if (timerId == 1) {
                    if (mInitialized == false) {
                        // Repeated on every tick until both components are initialized; none of
                        // the search or connection work below runs before that.
                        runInit();
                        updateDevMgrSystemState();
                    } else {
                        // With neither a request nor a connected device there is nothing to track,
                        // so the connected-device refresh and the indication are skipped.
                        if (mRequestedDevice != null || mConnectedDevice != null) {
                            // Remember the previously connected device
                            FleetDev lastDevice = mConnectedDevice;

                            // Update the connected device
                            updateConnectedDevice();

                            //
                            // Sync the FleetDevConnection component with the
                            // the new state of the FleetDevMgr component
                            //
                            syncWithFleetDevConnection(null, false);

                            // lastDevice is the object held before the refresh, so comparing it
                            // with the new field detects connected/disconnected transitions.
                            sendChangeIndication(lastDevice);
                        }

                        if (isSearchEnabled()) {
                            // The check happens before the countdown below, so it sees the current
                            // value. Example: a countdown reading 5 merges the found devices and
                            // then drops to 4.
                            if ((timerCounterSearch % 5) == 0) {
                                updateFoundDevices();
                            }
                        }

                        if (timerCounterSearch <= 0) {
                            // Toggle the search state for the underlying components
                            toggleSearchState();

                            updateDevMgrSystemState();

                            // enableSearch sets the countdown to 0, so a change of the search flag
                            // reaches the components on the next tick instead of waiting for the
                            // cycle.
                            timerCounterSearch = 10;
                        } else {
                            timerCounterSearch--;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Trace.e(TAG, "Unexpected exception in onTimer", ex);
        }
    }

    /**
     * Fires only on a transition. Not connected to connected takes the first branch, and connected
     * to not connected takes the second. A switch from one connected device straight to another
     * connected device sends nothing.
     */
    private void sendChangeIndication(FleetDev lastDevice)
    {
        // Device connected but there was no connected device in a previous call
        if (lastDevice == null || lastDevice.isConnected() == false) {
            if (mConnectedDevice != null && mConnectedDevice.isConnected()) {
                //
                // Update the device state so the getter calls
                // contain a fresh state if someone processes the
                // indication by calling getters of the interface
                //
                updateDevMgrSystemState();
                sendPublicAppEventMessage("BoxConnection", "State", "Changed_IND", null);
            }
        } else if (mConnectedDevice == null || mConnectedDevice.isConnected() == false) {
            //
            // Update the device state so the getter calls
            // contain a fresh state if someone processes the
            // indication by calling getters of the interface
            //
            updateDevMgrSystemState();
            sendPublicAppEventMessage("BoxConnection", "State", "Changed_IND", null);
        }
    }

    /**
     * Sets each supported component to mSearchEnabled, and only when its current flag differs. A
     * component missing from the runtime is skipped silently.
     */
    private void toggleSearchState()
    {
        if (mSupportsBle) {
            IDevBtConnection devBtComp = (IDevBtConnection)Runtime.getComponent("DevBtConn");
            if (devBtComp != null) {
                if (devBtComp.isBleSearchEnabled() != mSearchEnabled) {
                    devBtComp.enableBleSearch(mSearchEnabled);
                }
            }
        }

        if (mSupportsWifi) {
            IDevWifiConnection devWifiComp = (IDevWifiConnection)Runtime.getComponent("DevWifiConn");
            if (devWifiComp != null) {
                if (devWifiComp.isWifiSearchEnabled() != mSearchEnabled) {
                    devWifiComp.enableWifiSearch(mSearchEnabled);
                }
            }
        }
    }


    /**
     * A component that is not supported, or not found in the runtime, counts as initialized. Only
     * a present component reporting false keeps mInitialized false for the next tick.
     */
    private void runInit()
    {
        boolean isBleInitialized = true;
        boolean isWifiInitialized = true;

        // BT
        if (mSupportsBle) {
            IDevBtConnection devBtComp = (IDevBtConnection)Runtime.getComponent("DevBtConn");
            if(devBtComp != null) {
                if (!devBtComp.isInitilized()) {
                    isBleInitialized = false;
                }
            }
        }

        // WiFi
        if (mSupportsWifi) {
            IDevWifiConnection devWifiComp = (IDevWifiConnection)Runtime.getComponent("DevWifiConn");
            if(devWifiComp != null) {
                if (!devWifiComp.isInitilized()) {
                    isWifiInitialized = false;
                }
            }
        }

        mInitialized = (isBleInitialized && isWifiInitialized);
    }

    /**
     * Rebuilds the state from scratch on each call and swaps in a new object, so getSystemState
     * callers never see a half-built state.
     */
    public synchronized void updateDevMgrSystemState()
    {
        boolean isBleEnabled = false;
        boolean isAdapterEnabled = false;
        boolean isWifiAdapterEnabled = false;
        boolean wifiScanRequiresManual = true;
        boolean mobileDataEnabled = false;
        boolean isAndroidVersionSupported = true;
        Integer bleScanError = null;
        String missingPermissions[] = null;
        ArrayList<String> totalMissingPermissions = new ArrayList<String>();

        // Query BLE component
        if (mSupportsBle) {
            IDevBtConnection devBtComp = (IDevBtConnection)Runtime.getComponent("DevBtConn");
            BleSystemState bleSysState = (devBtComp != null ? devBtComp.getBleSystemState() : null);
            if (bleSysState != null && bleSysState.getMissingPermissions() != null) {
                for (int i = 0; i < bleSysState.getMissingPermissions().length; i++) {
                    // BLE permissions are added without de-duplication; only the WiFi list below
                    // is checked against what is already collected.
                    totalMissingPermissions.add(bleSysState.getMissingPermissions()[i]);
                }
            }
            // Set whenever BLE is supported, independent of the adapter state reported by the
            // component.
            isBleEnabled = true;
            if (bleSysState != null) {
                isAndroidVersionSupported = bleSysState.isAndroidVersionSupported();
                isAdapterEnabled = bleSysState.isAdapterEnabled();
                bleScanError = bleSysState.getBleScanError();
            }
        }

        // Query WiFi component
        if (mSupportsWifi) {
            IDevWifiConnection devWifiComp = (IDevWifiConnection)Runtime.getComponent("DevWifiConn");
            WifiSystemState wifiSysState = (devWifiComp != null ? devWifiComp.getWifiSystemState() : null);
            missingPermissions = (devWifiComp != null ? wifiSysState.getMissingPermissions() : null);
            if (missingPermissions != null) {
                // Example: BLE missing {A, B} and WiFi missing {B, C} gives {A, B, C}. The check
                // is a linear scan, one comparison per collected entry.
                for (int i = 0; i < missingPermissions.length; i++) {
                    boolean duplicate = false;
                    for (String curMissingPermission : totalMissingPermissions) {
                        if (curMissingPermission.equals(missingPermissions[i])) {
                            duplicate = true;
                            break;
                        }
                    }
                    if (duplicate == false) {
                        totalMissingPermissions.add(missingPermissions[i]);
                    }
                }
            }
            if (wifiSysState != null) {
                isWifiAdapterEnabled = wifiSysState.isWifiAdapterEnabled();
                // ANDed with the BLE result, so either component reporting an unsupported version
                // makes the whole state unsupported.
                isAndroidVersionSupported = isAndroidVersionSupported && wifiSysState.isAndroidVersionSupported();
                wifiScanRequiresManual = wifiSysState.requiresManualWifiConnect();
            }

            ConnectivityManager myConnManager;
            myConnManager = (ConnectivityManager) mContext.getSystemService (Context.CONNECTIVITY_SERVICE);
            try
            {
                // Hidden API, queried via reflection
                Class<?> conmanClass = Class.forName(myConnManager.getClass().getName());
                Method mobileDataEnabledGetter = conmanClass.getDeclaredMethod("getMobileDataEnabled");
                mobileDataEnabledGetter.setAccessible(true);
                // Read from a method that is not part of the public ConnectivityManager API. Any
                // failure (method absent, access denied, null result) leaves mobileDataEnabled
                // false.
                mobileDataEnabled = (Boolean)mobileDataEnabledGetter.invoke(myConnManager);
            }
            catch (Exception er)
            {
                // Not supported on this platform
            }
        }
        
        String totalMissingPermissionsArray[] = null;
        if (totalMissingPermissions.size() > 0) {
            // Stays null when nothing is missing, rather than becoming an empty array.
            totalMissingPermissionsArray = totalMissingPermissions.toArray(new String[totalMissingPermissions.size()]);
        }

        mSystemState = new DevMgrSystemState(isBleEnabled, mSupportsWifi, isAdapterEnabled, isWifiAdapterEnabled, isAndroidVersionSupported, totalMissingPermissionsArray, wifiScanRequiresManual, mobileDataEnabled, bleScanError);
    }

    /**
     * Starts from all BLE devices and then folds in the WiFi ones. A WiFi device matching a BLE
     * entry is merged into that entry via mergeInfo; otherwise it is appended. Example: BLE {X}
     * and WiFi {X', Y}, with X' matching X, give {X merged with X', Y}.
     */
    private void updateFoundDevices()
    {
        ArrayList<FleetDev> foundDevices = new ArrayList<FleetDev>();

        // Using BT
        if (mSupportsBle) {
            IDevBtConnection devBtComp = (IDevBtConnection)Runtime.getComponent("DevBtConn");
            if (devBtComp != null) {
                ArrayList<FleetDev> btDevices = devBtComp.getFoundDevices();
                if (btDevices != null) {
                    for(FleetDev curFleetDev : btDevices) {
                        if (curFleetDev != null) {
                            foundDevices.add(curFleetDev);
                        }
                    }
                }
            }
        }

        // Using WIFI
        if (mSupportsWifi) {
            IDevWifiConnection devWifiComp = (IDevWifiConnection)Runtime.getComponent("DevWifiConn");
            if (devWifiComp != null) {
                ArrayList<FleetDev> wifiDevices = devWifiComp.getFoundDevices();
                if (wifiDevices != null) {
                    for(FleetDev curFleetDev : wifiDevices) {
                        if (curFleetDev != null) {
                            boolean foundDevice = false;

                            for(FleetDev curFoundFleeDev : foundDevices) {
                                if (curFoundFleeDev.isMatchingDevice(curFleetDev)) {
                                    curFoundFleeDev.mergeInfo(curFleetDev);
                                    foundDevice = true;
                                    break;
                                }
                            }

                            if (foundDevice == false) {
                                foundDevices.add(curFleetDev);
                            }
                        }
                    }
                }
            }
        }

        // Copy lists
        setFoundDevicesInternal(foundDevices);
    }

    /**
     * Everything is read under one lock, so the found list, connected device and request form one
     * consistent snapshot; all device objects are copies.
     */
    @Override
    public synchronized DevMgrData getDevConnData()
    {
        DevMgrData devMgrData = new DevMgrData();
        devMgrData.mSystemState = getSystemState();
        devMgrData.mFoundDevices = getFoundDevices();
        devMgrData.mConnectedDevice = geConnectedDevice();
        devMgrData.mDisconnectRequested = mDisconnectRequested;
        devMgrData.mRequestedDevice = (mRequestedDevice == null ? null : mRequestedDevice.getCopy());
        devMgrData.mSearchEnabled = isSearchEnabled();
        return devMgrData;
    }

    @Override
    public DevMgrSystemState getSystemState()
    {
        return mSystemState.getCopy();
    }    

    @Override
    public void enableSearch(boolean enabled)
    {
        // Not synchronized. It only sets the flag and zeroes the countdown; the components are
        // updated on a later timer tick.
        mSearchEnabled = enabled;
        timerCounterSearch = 0;
    }

    @Override
    public synchronized void resetFoundDevices()
    {
        Trace.d(TAG, "resetFoundDevices");

        if (mSupportsBle) {
            IDevBtConnection devBtComp = (IDevBtConnection)Runtime.getComponent("DevBtConn");
            if (devBtComp != null) {
                devBtComp.resetFoundDevices();
            }
        }
        if (mSupportsWifi) {
            IDevWifiConnection devWifiComp = (IDevWifiConnection)Runtime.getComponent("DevWifiConn");
            if (devWifiComp != null) {
                devWifiComp.resetFoundDevices();
            }
        }
        
        // Set value to empty list
        setFoundDevicesInternal(new ArrayList<FleetDev>());
    }

    @Override
    public boolean isSearchEnabled()
    {
        // A requested search also counts as disabled while the system state is not ready, which
        // holds back both the timer's merge of found devices and getDevConnData's flag.
        return ((mSearchEnabled == true) && mSystemState.isReady());
    }
    
    public boolean isBleSearchEnabled()
    {
        return mSearchEnabled;
    }

    private synchronized void setFoundDevicesInternal(ArrayList<FleetDev> devList)
    {
        mFoundDevices = devList;
    }

    @Override
    public synchronized ArrayList<FleetDev> getFoundDevices()
    {
        // Always returns a new list of copies, empty rather than null when nothing has been found.
        ArrayList<FleetDev> retDeviceList = new ArrayList<FleetDev>();

        if ((mFoundDevices != null) && (mFoundDevices.size() > 0)) {
            for (FleetDev curFleetDev : mFoundDevices) {
                retDeviceList.add(curFleetDev.getCopy());
            }
        }

        return retDeviceList;
    }

    @Override
    public synchronized FleetDev geConnectedDevice()
    {
        return ((mConnectedDevice != null) ? mConnectedDevice.getCopy() : null);
    }

    /**
     * Without a pending request or disconnect, the connected device is cleared. WiFi is queried
     * only for a WiFi request or during a disconnect. Outside a disconnect, a BLE device matching the WiFi one absorbs
     * its info (BLE wins). Otherwise WiFi wins, and failing that BLE or null.
     */
    private synchronized void updateConnectedDevice()
    {
        // Returns with mConnectedDevice cleared when there is neither a request nor a pending
        // disconnect.
        if (mRequestedDevice != null || mDisconnectRequested == true) {
            FleetDev wifiConnDev = null;
            FleetDev bleConnDev = null;

            // Using WIFI
            if (mSupportsWifi && (mRequestedWifi == Boolean.TRUE || mDisconnectRequested)) {
                IDevWifiConnection devWifiComp = (IDevWifiConnection)Runtime.getComponent("DevWifiConn");
                if (devWifiComp != null) {
                    wifiConnDev = devWifiComp.getConnectedDevice();
                }
            }

            // Using BLE
            if (mSupportsBle) {
                IDevBtConnection devBleComp = (IDevBtConnection)Runtime.getComponent("DevBtConn");
                if (devBleComp != null) {
                    bleConnDev = devBleComp.getConnectedDevice();
                }
            }

            if (mDisconnectRequested) {
                if (bleConnDev != null) {
                    //
                    // BLE not fully disconnected
                    // - keep the received BLE device
                    //
                    mConnectedDevice = bleConnDev;
                } else if (wifiConnDev != null) {
                    //
                    // WIFI not yet disconnected
                    // - keep the current device
                    //
                } else {
                    //
                    // Both devices are removed
                    // - reset device and disconnect flag
                    //
                    mConnectedDevice = null;
                    // The disconnect is complete. A request still pending means a device switch,
                    // so it is replayed. With mConnectedDevice now null, connectDeviceInternal
                    // takes its connect branch.
                    mDisconnectRequested = false;

                    //
                    // A connection is still requested
                    //
                    if (mRequestedDevice != null) {
                        // Re-connect
                        connectDeviceInternal(mRequestedDevice, mRequestedWifi);
                    }
                }
            } else if (bleConnDev != null && bleConnDev.isMatchingDevice(wifiConnDev)) {
                // Merge info of WIFI and BLE device
                bleConnDev.mergeInfo(wifiConnDev);

                // New device (BLE wins)
                mConnectedDevice = bleConnDev;
            } else if (wifiConnDev != null) {
                // Two devices don't match - WIFI wins
                mConnectedDevice = wifiConnDev;
            } else {
                // Only BLE available (or none)
                mConnectedDevice = bleConnDev;
            }
        } else {
            mConnectedDevice = null;
        }
    }

    /**
     * The requested device takes precedence over the connected one; null when neither exists.
     */
    private ManagedFleetDevConnInfo getAcceptedFleetDevParams()
    {
        ManagedFleetDevConnInfo newParams = null;
        if (mRequestedDevice != null) {
            newParams =
                    new ManagedFleetDevConnInfo(mRequestedDevice.getSerialno(),
                                                mRequestedDevice.getObuType());
        } else if (mConnectedDevice != null) {
            newParams =
                    new ManagedFleetDevConnInfo(mConnectedDevice.getSerialno(),
                                                mConnectedDevice.getObuType());
        }
        return newParams;
    }

    /**
     * Pushes params first: new params when given, empty params when disabling, nothing otherwise
     * (the timer passes null and false). It then reads back what the managed connection actually
     * accepted. The connected device's WiFi flag is copied only when serial number and OBU type
     * match the accepted info; on a mismatch, the expected params are re-sent instead and the flag
     * is left unchanged.
     */
    private synchronized void syncWithFleetDevConnection(ManagedFleetDevConnInfo newParams, boolean disable)
    {
        //
        // Sync the FleetDevConnection component with the
        // the new state of the FleetDevMgr component
        //
        if (m_pManagedFleetDevConnection != null) {
            // Set the params of the device that should be connected
            if (newParams != null) {
                m_pManagedFleetDevConnection.setAcceptedFleetDevParams(newParams);
                Trace.d(TAG, "commst syncWithFleetDevConnection -> newParams");
            } else if (disable == true) {
                m_pManagedFleetDevConnection.setAcceptedFleetDevParams(new ManagedFleetDevConnInfo());
                Trace.d(TAG, "commst syncWithFleetDevConnection -> DISC");
            }

            // Get the latest connection info of FleetDevConnection
            ManagedFleetDevConnInfo acceptedInfo = m_pManagedFleetDevConnection.getManagedDevConnInfo();

            //
            // Set/reset the connected-state of the current fleet
            // device in the FleetDevMgr component depending on the
            // current state FleetDevConnection component
            //
            // - Protect against setting connected flags with null device!
            // - Protect against settings connected flags if the device changed
            //
            if (mConnectedDevice != null) {
                //
                // Protect against setting wrong "connected" flags
                // - In this case the FleetDevConnection is still
                //   working off a different device
                // - Re-send the accepted device params in this case
                //
                if (((mConnectedDevice.getSerialno() != null) && !mConnectedDevice.getSerialno().equals(acceptedInfo.getAcceptedHostname()))
                        || acceptedInfo.getAcceptedObuType() != mConnectedDevice.getObuType()) {
                    Trace.d(TAG, "commst syncWithFleetDevConnection -> re-sync");
                    m_pManagedFleetDevConnection.setAcceptedFleetDevParams(getAcceptedFleetDevParams());
                } else {
                    mConnectedDevice.setWifiConnectedState((acceptedInfo != null) ? acceptedInfo.isAcceptedConnection() : false);
                }

                //
                // Sync WifiConn component with the connection state
                // from the FleetDevConnection component
                //
                if (mSupportsWifi) {
                    IDevWifiConnection devWifiComp = (IDevWifiConnection)Runtime.getComponent("DevWifiConn");
                    if (devWifiComp != null) {
                        // Runs after either branch, so the WiFi component gets the SSID and
                        // whatever WiFi flag the connected device currently holds.
                        devWifiComp.syncWifiConnState(mConnectedDevice.getSsid(), mConnectedDevice.isWifiConnected());
                    }
                }
            }
        }
    }

    /**
     * Records the request before acting, so a switch that must disconnect first can later be
     * replayed by updateConnectedDevice.
     */
    private synchronized void connectDeviceInternal(FleetDev requestedDevice, Boolean wifi)
    {
        if (requestedDevice != null) {
            mRequestedDevice = requestedDevice;
            mRequestedWifi = wifi;

            // Check if requested device is same as connected device
            // If yes:	request the connection
            // If no:	disconnect first from the currently connected device

            // Disconnect is needed first
            if (mConnectedDevice != null && !mConnectedDevice.isMatchingDevice(requestedDevice)) {
                // Disconnect device
                disconnectDeviceInternal(mConnectedDevice, wifi);
            } else {
                boolean connectRequested = false;

                // Disconnect flag has to be reset
                mDisconnectRequested = false;

                // Using WIFI
                if (mSupportsWifi && wifi == Boolean.TRUE) {
                    IDevWifiConnection devWifiComp = (IDevWifiConnection)Runtime.getComponent("DevWifiConn");
                    if (devWifiComp != null) {
                        devWifiComp.connectDevice(requestedDevice);
                        connectRequested = true;
                    }
                }

                // Using BLE
                if (mSupportsBle) {
                    IDevBtConnection devBleComp = (IDevBtConnection)Runtime.getComponent("DevBtConn");
                    if (devBleComp != null) {
                        // Connect
                        devBleComp.connectDevice(requestedDevice, wifi);
                        connectRequested = true;
                    }
                }

                // Set connected state immediatly
                if (connectRequested == true) {
                    //
                    // Get the connection state immediatly after the
                    // request and send the info to FleetDevMgr
                    //
                    updateConnectedDevice();

                    //
                    // Sync the FleetDevConnection component with the
                    // the new state of the FleetDevMgr component
                    //
                    syncWithFleetDevConnection(getAcceptedFleetDevParams(), false);
                }
            }
        }
    }

    /**
     * Returns the stored request object itself, which is a copy of the found-list entry, or null
     * when nothing matched or no component could be asked.
     */
    @Override
    public synchronized FleetDev connectDevice(String deviceAddress,
            String deviceSsid,
            Boolean wifi)
    {
        FleetDev connectDevice = null;

        // Reset values
        mRequestedDevice = null;
        mRequestedWifi = null;

        // Nothing to connect without address or SSID
        if (StringUtils.isEmpty(deviceAddress) && StringUtils.isEmpty(deviceSsid)) {
            return null;
        }

        // Use internal device object
        if (mFoundDevices != null && mFoundDevices.size() > 0) {
            for (FleetDev curDevice : mFoundDevices) {
                if (curDevice != null) {
                    // For each entry the WiFi SSID match is tried before the BLE address match,
                    // and the first entry matching either way wins.
                    if (mSupportsWifi && !StringUtils.isEmpty(deviceSsid) && wifi == Boolean.TRUE && curDevice.isWifiFound()
                            && deviceSsid.equals(curDevice.getSsid())) {
                        connectDevice = curDevice.getCopy();
                        break;
                    }
                    if (mSupportsBle && !StringUtils.isEmpty(deviceAddress) && curDevice.isBleFound()
                            && deviceAddress.equals(curDevice.getAddress())) {
                        connectDevice = curDevice.getCopy();
                        break;
                    }
                }
            }
        }

        connectDeviceInternal(connectDevice, wifi);

        return mRequestedDevice;
    }

    /**
     * Disconnect from the device.
     */
    private synchronized void disconnectDeviceInternal(FleetDev disconnectedDevice, Boolean wifi)
    {
        if (disconnectedDevice != null) {
            boolean disconnectRequested = false;

            // Using WIFI
            if (mSupportsWifi) {
                IDevWifiConnection devWifiComp = (IDevWifiConnection)Runtime.getComponent("DevWifiConn");
                if (devWifiComp != null) {
                    // Disconnect
                    devWifiComp.disconnectDevice(disconnectedDevice);
                    disconnectRequested = true;
                }
            }

            // Using BLE
            if (mSupportsBle) {
                IDevBtConnection devBleComp = (IDevBtConnection)Runtime.getComponent("DevBtConn");
                if (devBleComp != null) {
                    // Disconnect
                    devBleComp.disconnectDevice(disconnectedDevice.getAddress(), wifi);
                    disconnectRequested = true;
                }
            }

            if (disconnectRequested == true) {
                // Set disconnect flag
                mDisconnectRequested = true;

                //
                // Get the connection state immediatly after the
                // request and send the info to FleetDevMgr
                //
                updateConnectedDevice();

                //
                // Disable the FleetDevConnection component
                // immediatly after the disconnect request
                //
                syncWithFleetDevConnection(null, true);
            }
        }
    }

    /**
     * Only devices that are connected or found can be disconnected; unknown identifiers return
     * null and do nothing.
     */
    @Override
    public synchronized FleetDev disconnectDevice(String deviceAddress, String deviceSsid, Boolean wifi)
    {
        FleetDev disconnectedDevice = null;

        if (StringUtils.isEmpty(deviceAddress) && StringUtils.isEmpty(deviceSsid)) {
            return null;
        }

        // Check if connected device matches
        if (mConnectedDevice != null) {
            // The connected device is matched first, by SSID and then by address, so a disconnect
            // works even if the device has left the found list.
            if (mSupportsWifi && !StringUtils.isEmpty(deviceSsid) && mConnectedDevice.isWifiFound()
                    && deviceSsid.equals(mConnectedDevice.getSsid())) {
                disconnectedDevice = mConnectedDevice;
            } else if (mSupportsBle && !StringUtils.isEmpty(deviceAddress) && mConnectedDevice.isBleFound()
                    && deviceAddress.equals(mConnectedDevice.getAddress())) {
                disconnectedDevice = mConnectedDevice;
            }
        }

        // Use internal device object
        if (disconnectedDevice == null) {
            if (mFoundDevices != null && mFoundDevices.size() > 0) {
                for (FleetDev curDevice : mFoundDevices) {
                    if (curDevice != null) {
                        if (mSupportsWifi && !StringUtils.isEmpty(deviceSsid) && curDevice.isWifiFound()
                                && deviceSsid.equals(curDevice.getSsid())) {
                            disconnectedDevice = curDevice.getCopy();
                            break;
                        }
                        if (mSupportsBle && !StringUtils.isEmpty(deviceAddress) && curDevice.isBleFound()
                                && deviceAddress.equals(curDevice.getAddress())) {
                            disconnectedDevice = curDevice.getCopy();
                            break;
                        }
                    }
                }
            }
        }

        if (disconnectedDevice != null) {
            // Clear connect request
            if (mRequestedDevice != null) {
                // Dropping the request stops updateConnectedDevice from reconnecting once the
                // disconnect completes.
                mRequestedDevice = null;
                mRequestedWifi = null;
            }

            // Disconnect
            disconnectDeviceInternal(disconnectedDevice, wifi);
        }

        return disconnectedDevice;
    }

    @Override
    public synchronized ManagedFleetDevConnInfo getManagedDevConnInfo()
    {
        //
        // Get the latest connection info of FleetDevConnection
        //
        if (m_pManagedFleetDevConnection != null) {
            // Passes the managed connection's info straight through, without copying.
            return m_pManagedFleetDevConnection.getManagedDevConnInfo();
        }

        return null;
    }
}
