/*
 * Scans for gateway Wi-Fi networks whose SSID starts with one of two OBU prefixes and keeps the
 * phone connected to one requested device. A timer drives the work: once onLoad has computed the
 * system state, each tick either retries setup, which registers a scan-results receiver and a
 * network-state receiver, or starts scans, refreshes permissions and Wi-Fi state, and runs
 * updateConnectedDevice. Scan results replace mFoundDevices asynchronously, and network-state
 * broadcasts update the managed device and publish connection events. connectDevice and
 * disconnectDevice only set mRequestedDevice or mDisconnectRequested and run one step; the rest
 * happens on later ticks, limited by a 30-second retry delay.
 */
package com.torlerel.android.comp.wifidevconn;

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
import android.net.wifi.WifiNetworkSuggestion;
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

public class CompFleetDevWifiConnection extends Component implements IDevWifiConnection {
  private static final String TAG = "CompFleetDevWifiConnection";
  // 30 seconds wait between connection retries
  private static final long MIN_RECONNECT_DEALY = 30*1000;

  private BroadcastReceiver mWifiScanResultsReceiver = null;
  private BroadcastReceiver mWifiConnectionStateReceiver = null;
  /**
   * Replaced as a whole by each updateWifiSystemState call and never changed in place; onLoad
   * makes the first replacement.
   */
  private WifiSystemState mWifiSystemState = new WifiSystemState(false, false, null, false);
  private boolean mInitialized = false;
  private boolean mWifiSearchEnable = false;
  private Context mContext = null;
  /**
   * Swapped as a whole list by setFoundDevicesInternal; readers only ever get copies of its
   * entries.
   */
  private ArrayList<FleetDev> mFoundDevices = new ArrayList<>();
  /**
   * Device the state machine manages; it becomes mRequestedDevice once changeWifi succeeds and is
   * cleared after a requested disconnect.
   */
  private FleetDev mConnectedDevice = null;
  /**
   * Private copy of the caller's device; after a successful connect it is the same object as
   * mConnectedDevice.
   */
  private FleetDev mRequestedDevice = null;
  /**
   * Consumed by the next updateConnectedDevice, which forgets the configured networks and clears
   * mConnectedDevice.
   */
  private boolean mDisconnectRequested = false;
  /**
   * Tick counter after setup: multiples of 35 trigger a scan and multiples of 5 a state refresh,
   * so 0 does both.
   */
  private int timerCounterSearch = 0;
  private int mConnRetryDelay = 0;
  /**
   * Set only when connectWifi has enabled a network; 0 means the next retry check passes
   * immediately.
   */
  private long mLastConnectionAttempt = 0;
  // counts failed removeNetwork calls, hint for permission problems
  private int mRemoveNetworkFailedCounter = 0;

  public CompFleetDevWifiConnection(String name, Context appContext) {
    super(name);
    this.mContext = appContext;
  }

  @Override
  public void trigger(ETFMessage msg) {
  }

  @Override
  public void onLoad() {
    // Computes the first real system state, which onTimer checks before doing any work.
    updateWifiSystemState();
  }

  @Override
  public void onTimer(int zTimerID) {
    try {
      // Nothing runs unless the state reports a supported Android version, and only timer ID 1 is
      // handled.
      if (mWifiSystemState.isAndroidVersionSupported()) {
        if (1 == zTimerID) {
          if (!mInitialized) {
            // Setup repeats on every tick until runSetupInternal succeeds, refreshing the state
            // first so a newly granted permission or enabled Wi-Fi is noticed.
            updateWifiSystemState();
            if (runSetupInternal()) {
              mInitialized = true;
            }
          } else {
            // Example: ticks 0, 35 and 70 scan, ticks 0, 5 and 10 refresh the state; connectDevice
            // resets the counter to 0 so the next tick scans.
            if (isWifiSearchEnabled() && timerCounterSearch%35 == 0) {
              scanWifiNetworks();
            }
            if (timerCounterSearch%5 == 0) {
              updateWifiSystemState();
            }
            // The state machine only runs while a request or a managed connection exists.
            if (mRequestedDevice != null || mConnectedDevice != null) {
              updateConnectedDevice();
            }
            timerCounterSearch++;
          }
        }
      }
    } catch (Exception e) {
      // Exceptions are logged instead of propagating, and the next tick runs the same logic again.
      Trace.e(TAG, "Unexpected exception in onTimer", e);
    }
  }

  @Override
  public void onShutdown() {
    // Receivers are nulled after unregistering so a second shutdown does not unregister them
    // again; clearing mInitialized makes the next tick redo setup.
    if (mWifiScanResultsReceiver != null) {
      mContext.unregisterReceiver(mWifiScanResultsReceiver);
      mWifiScanResultsReceiver = null;
    }
    if (mWifiConnectionStateReceiver != null) {
      mContext.unregisterReceiver(mWifiConnectionStateReceiver);
      mWifiConnectionStateReceiver = null;
    }
    mInitialized = false;
  }

  public boolean isInitilized() {
    return mInitialized;
  }

  /**
   * Returns false without registering anything when the state is not ready, so onTimer calls it
   * again on the next tick.
   */
  private boolean runSetupInternal() {
    // checks if everything is ready to start if not the timer will retry this later
    if (mWifiSystemState.isReady()) {
      // Register to Receive WiFi scan results
      mWifiScanResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            // Update the List of found WiFi Networks
            updateFoundDevices();
          }
        }
      };
      // Scan results arrive here after scanWifiNetworks has called startScan.
      mContext.registerReceiver(mWifiScanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

      mWifiConnectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // Every network-state broadcast is handed to updateConnectionState.
          updateConnectionState(intent);
        }
      };
      mContext.registerReceiver(mWifiConnectionStateReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

      return true;
    } else {
      return false;
    }
  }

  /**
   * Lets outside code report connection state; a report for any other non-empty SSID marks the
   * managed device disconnected, which makes updateConnectedDevice retry after the delay. Nothing
   * happens while no device is managed or the SSID is empty.
   */
  public synchronized void syncWifiConnState(String ssid, boolean bConnected) {
    if (!StringUtils.isEmpty(ssid) && mConnectedDevice != null) {
      if (ssid.equals(mConnectedDevice.getSsid())) {
        Trace.d(TAG, "syncWifiConnState bConnected:" + bConnected);
        mConnectedDevice.setWifiConnectedState(bConnected);
      } else {
        Trace.d(TAG, "syncWifiConnState other ssid:" + ssid + " bConnected:" + bConnected);
        mConnectedDevice.setWifiConnectedState(false);
      }
    }
  }

  private synchronized void updateConnectionState(final Intent intent) {
    try {
      // Only CONNECTED and DISCONNECTED change anything; other states are just logged.
      NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
      if (info != null) {
        if (info.getState() == NetworkInfo.State.CONNECTED) {
          WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
          if (wifiInfo != null) {
            // WifiInfo reports the SSID in double quotes, which are stripped to match the unquoted
            // SSIDs stored on devices.
            String ssid = wifiInfo.getSSID().replace("\"", "");
            if (mConnectedDevice != null) {
              if (ssid.equals(mConnectedDevice.getSsid())) {
                Trace.d(TAG, "updateConnectionState: CONNECTED ssid:" + ssid);
                mConnectedDevice.setWifiConnectedState(true);
              } else {
                Trace.d(TAG, "updateConnectionState other ssid connected:" +ssid);
                mConnectedDevice.setWifiConnectedState(false);
              }
            }

            // This prefix test uses the SSID as received, without upper-casing; a connection to
            // any non-gateway network is published as Disconnected_IND carrying that SSID.
            if (ssid != null &&
               (ssid.startsWith(OBU.SSID_PREFIX_GWPRO) || ssid.startsWith(OBU.SSID_PREFIX_GWBASIC))) {
              sendPublicAppEventMessage("WifiConnection", "Info", "Connected_IND", new FvDataList("Info").insertItem(new FvDataString("SSID", ssid)));
            } else {
              sendPublicAppEventMessage("WifiConnection", "Info", "Disconnected_IND", new FvDataList("Info").insertItem(new FvDataString("SSID", ssid == null ? "" : ssid)));
            }
          } else {
            Trace.d(TAG, "updateConnectionState: CONNECTED no ssid info");
          }
        } else if (info.getState() == NetworkInfo.State.DISCONNECTED) {
          Trace.d(TAG, "updateConnectionState: DISCONNECTED");
          // A plain disconnect publishes no SSID, and the managed device's connected flag is left
          // as it is.
          sendPublicAppEventMessage("WifiConnection", "Info", "Disconnected_IND", null);
        } else {
          Trace.d(TAG, "updateConnectionState: state:" + info.getState().toString());
        }
      }
    } catch (Exception e) {
      Trace.e(TAG, "unexpected exception in mWifiConnectionStateReceiver", e);
    }
  }

  public void scanWifiNetworks() {
    // When not ready only the state is refreshed so a later call can scan; results come back
    // asynchronously through the scan receiver.
    if (mWifiSystemState.isReady()) {
      // get a handle to the wifi manager
      WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      // The search flag is checked again because this method is public and can be called outside
      // onTimer.
      if (wifiManager != null && isWifiSearchEnabled()) {
        // scan for wifi networks
        Trace.i(TAG, "starting wifi scan");
        wifiManager.startScan();
      }
    } else {
      updateWifiSystemState();
    }
  }

  /**
   * Rebuilds the list from the latest scan results and replaces the old one, so a network missing
   * from the latest scan disappears; no manager or no results yields an empty list.
   */
  private synchronized void updateFoundDevices() {
    Trace.d(TAG, "updateFoundDevices");
    // new list of networks
    ArrayList<FleetDev> foundDevices = new ArrayList<>();

    WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    if (wifiManager != null) {
      // get the updated list of networks from the WifiManager
      List<ScanResult> scanResults = wifiManager.getScanResults();

      if (scanResults != null) {
        for (ScanResult result : scanResults) {
          String ssid = null;

          if (result != null) {
            ssid = result.SSID;
          }

          if (isSupportedSsid(ssid)) {
            Trace.d(TAG, "updateFoundDevices -> found: " + ssid);

            OBU.OBUType obuType = null;
            // Type detection upper-cases the SSID while the serial number is cut from the
            // original; both strings have the same length, so the offsets agree.
            if (ssid.toUpperCase().startsWith(OBU.SSID_PREFIX_GWPRO)) {
              obuType = OBU.OBUType.GW_PRO;
            } else if (ssid.toUpperCase().startsWith(OBU.SSID_PREFIX_GWBASIC)) {
              obuType = OBU.OBUType.GW_BASIC;
            }

            String serialNo = null;
            // Example: an SSID made of the GW_PRO prefix followed by 1234 yields serialNo 1234; an
            // SSID equal to the prefix alone yields null and is still listed.
            if (obuType == OBU.OBUType.GW_PRO && ssid.length() - OBU.SSID_PREFIX_GWPRO.length() > 0) {
              serialNo = ssid.substring(OBU.SSID_PREFIX_GWPRO.length());
              Trace.d(TAG, "updateFoundDevices -> parsed GW_PRO serialno: " + serialNo);
            } else if (obuType == OBU.OBUType.GW_BASIC && ssid.length() - OBU.SSID_PREFIX_GWBASIC.length() > 0) {
              serialNo = ssid.substring(OBU.SSID_PREFIX_GWBASIC.length());
              Trace.d(TAG, "updateFoundDevices -> parsed GW_BASIC serialno: " + serialNo);
            } else {
              Trace.d(TAG, "updateFoundDevices -> failed to parse serialno - ssid: " + ssid);
            }

            // The SSID is passed in the first and third positions; the other fields stay null
            // because a scan provides nothing more.
            FleetDev tmpDev = new FleetDev(ssid,
                null,
                ssid,
                null,
                null,
                serialNo,
                obuType);
            tmpDev.setWifiEnabled(true);
            tmpDev.setWifiFound(true);
            tmpDev.setUpdatedTS((new Date()).getTime());

            // A request that carried only a name gets its SSID here when a scanned SSID equals
            // that name; updateConnectedDevice then starts the connection on its next run.
            if (mRequestedDevice != null) {
              if (!mRequestedDevice.isWifiFound() && ssid.equals(mRequestedDevice.getDeviceName())) {
                // the requested device was found by its name -> take over the ssid
                mRequestedDevice.setSsid(ssid);
                mRequestedDevice.setWifiEnabled(true);
                mRequestedDevice.setWifiFound(true);
              }
            }

            foundDevices.add(tmpDev);
          }
        }
      }
    }

    setFoundDevicesInternal(foundDevices);
  }

  @Override
  public WifiDevConnData getWifiDevConnData() {
    WifiDevConnData data = new WifiDevConnData();
    data.mWifiSystemState = getWifiSystemState();
    data.mFoundDevices = getFoundDevices();
    data.mConnectedDevice = getConnectedDevice();
    data.mSearchEnabled = isWifiSearchEnabled();
    return data;
  }

  public synchronized WifiSystemState getWifiSystemState() {
    return mWifiSystemState;
  }

  /**
   * Runs from onLoad, on every setup retry and on every fifth tick, so permission and Wi-Fi
   * changes are picked up without a restart.
   */
  public synchronized void updateWifiSystemState() {
    ArrayList<String> missingPerms = new ArrayList<>();

    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_WIFI_STATE)
        != PackageManager.PERMISSION_GRANTED) {
      missingPerms.add(Manifest.permission.ACCESS_WIFI_STATE);
    }

    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CHANGE_WIFI_STATE)
        != PackageManager.PERMISSION_GRANTED) {
      missingPerms.add(Manifest.permission.CHANGE_WIFI_STATE);
    }

    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      missingPerms.add(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // Stays null rather than an empty array when every permission is granted.
    String[] missingPermissions = null;
    if (missingPerms.size() > 0) {
      missingPermissions = missingPerms.toArray(new String[missingPerms.size()]);
    }

    boolean bTmpIsWifiEnabled = false;

    WifiManager wifiManager = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE));
    if (wifiManager != null) {
      if (wifiManager.isWifiEnabled()) {
        bTmpIsWifiEnabled = true;
      }
    }

    // The last flag is true from Android 10 up or once more than three removeNetwork calls have
    // failed, so the fourth failure turns it on at the next refresh.
    mWifiSystemState = new WifiSystemState(bTmpIsWifiEnabled,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP,
        missingPermissions,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || mRemoveNetworkFailedCounter > 3);
  }

  @Override
  public void enableWifiSearch(boolean bEnable) {
    // Read by onTimer and scanWifiNetworks; disabling does not clear devices already found.
    mWifiSearchEnable = bEnable;
  }

  @Override
  public boolean isWifiSearchEnabled() {
    return mWifiSearchEnable;
  }

  @Override
  public synchronized void resetFoundDevices() {
    Trace.d(TAG, "resetFoundDevices");
    setFoundDevicesInternal(new ArrayList<FleetDev>());
  }

  private synchronized void setFoundDevicesInternal(ArrayList<FleetDev> deviceList) {
    mFoundDevices = deviceList;
  }

  @Override
  public synchronized ArrayList<FleetDev> getFoundDevices() {
    // Each device is copied so callers cannot change the stored entries; a null or empty list
    // yields an empty list, never null.
    ArrayList<FleetDev> deviceList = new ArrayList<>();

    if (mFoundDevices != null && mFoundDevices.size() > 0) {
      for (FleetDev dev : mFoundDevices) {
        deviceList.add(dev.getCopy());
      }
    }

    return deviceList;
  }

  @Override
  public synchronized FleetDev getConnectedDevice() {
    // A copy, or null when no device is managed.
    return (mConnectedDevice != null) ? mConnectedDevice.getCopy() : null;
  }

  /**
   * Drives connecting and disconnecting from onTimer and right after connectDevice or
   * disconnectDevice; it holds the lock because the receiver methods also change mConnectedDevice.
   */
  private synchronized void updateConnectedDevice() {
    Trace.d(TAG, "updateConnectedDevice");
    // if a device is/was connected
    if (mConnectedDevice != null) {
      // if there is a request to disconnect
      if (mDisconnectRequested) {
        Trace.d(TAG, "updateConnectedDevice mDisconnectRequested->forgetAllOtherWifiNetworks");
        // forget all
        forgetAllOtherWifiNetworks(null);
        mDisconnectRequested = false;
        // Clearing the managed device lets the else branch pick up a pending mRequestedDevice on
        // the next run.
        mConnectedDevice = null;
      } else {
        // if not connected
        if (!mConnectedDevice.isWifiConnected()) {
          // and delay done
          if ((new Date().getTime()) - mLastConnectionAttempt >= MIN_RECONNECT_DEALY) {
            Trace.d(TAG, "updateConnectedDevice try to reconnect");

            // this will do only a connect
            if (connectWifi(mConnectedDevice.getSsid())) {
              // True only means a connection was started or the SSID is already current; the
              // receiver or syncWifiConnState corrects the flag later.
              mConnectedDevice.setWifiConnectedState(true);
            }
          }
        }
      }
    } else {
      if (mRequestedDevice != null) {
        if (!StringUtils.isEmpty(mRequestedDevice.getSsid())) {
          // a connect was requested, but not yet started - do it now if waiting time is done
          if ((new Date().getTime()) - mLastConnectionAttempt >= MIN_RECONNECT_DEALY) {
            Trace.d(TAG, "updateConnectedDevice try to connect -> forget all others");
            // forget all others
            forgetAllOtherWifiNetworks(mRequestedDevice.getSsid());
            // From Android 10 changeWifi returns true without connecting, so the device becomes
            // managed and is marked connected at once.
            if (changeWifi(mRequestedDevice.getSsid())) {
              mConnectedDevice = mRequestedDevice;
              mConnectedDevice.setWifiConnectedState(true);
            }
          }
        } else {
          // Waits until updateFoundDevices fills in the SSID from a scan that matches the
          // requested name.
          Trace.d(TAG, "updateConnectedDevice searching for requested device ssid...");
        }
      }
    }
  }

  @Override
  public synchronized FleetDev connectDevice(FleetDev device) {
    // A null device only drops a pending request; a managed connection stays as it is.
    if (device != null) {
      if (!StringUtils.isEmpty(device.getSsid())) {
        // if there is a connected device and the request device is not the connected device -> disconnect it first
        if (mConnectedDevice != null) {
          // connect state is not checked
          if (!device.getSsid().equals(mConnectedDevice.getSsid())) {
            mDisconnectRequested = true;
            // reset trigger to do next connect will try to connect immediately
            mLastConnectionAttempt = 0;
          }
        }
      } else {
        // if there is only a device name, try to accelerate finding the ssid
        // set the scan trigger to very soon and reset the control variable to do a connect ASAP
        timerCounterSearch = 0;
        mLastConnectionAttempt = 0;
      }

      // set the new requested device
      mRequestedDevice = device.getCopy();
      updateConnectedDevice();
    } else {
      mRequestedDevice = null;
    }

    return mConnectedDevice;
  }

  @Override
  public synchronized FleetDev disconnectDevice(FleetDev device) {
    // disconnect is executed when the device matches the connected one or no device is connected
    if ((mConnectedDevice != null && mConnectedDevice.isMatchingDevice(device)) || mConnectedDevice == null) {
      mDisconnectRequested = (mConnectedDevice != null);
      mRequestedDevice = null;
      updateConnectedDevice();
    }

    return mConnectedDevice;
  }

  private boolean isSupportedSsid(String ssid) {
    // The SSID is upper-cased before the prefix test; null or empty SSIDs are rejected.
    return !StringUtils.isEmpty(ssid) &&
        (ssid.toUpperCase().startsWith(OBU.SSID_PREFIX_GWPRO) || ssid.toUpperCase().startsWith(OBU.SSID_PREFIX_GWBASIC));
  }

  private void forgetAllOtherWifiNetworks(String ssid2Keep) {
    Trace.d(TAG, "forgetAllOtherWifiNetworks ssid2Keep: " + ssid2Keep);
    // Configured networks store SSIDs in double quotes, so the SSID to keep is quoted before
    // comparing.
    String ssid2KeepURP = null;
    if (ssid2Keep != null) {
      ssid2KeepURP = "\"" + ssid2Keep + "\"";
    }
    // get a handle to the wifi manager
    WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    // Below Android 10 only; from 10 up this method changes nothing.
    if (wifiManager != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      List<WifiConfiguration> allNetworks = wifiManager.getConfiguredNetworks();
      if (allNetworks == null) {
        return;
      }
      for (WifiConfiguration nw : allNetworks) {
        if (ssid2KeepURP == null || !nw.SSID.equals(ssid2KeepURP)) {
          boolean result = wifiManager.removeNetwork(nw.networkId);
          if (!result) {
            // Failures feed the flag that updateWifiSystemState derives from this counter.
            ++mRemoveNetworkFailedCounter;
          }

          Trace.d(TAG, result ? "removed wifi network: " + nw.SSID : "failed to remove wifi network: " + nw.SSID);
        }
      }
    }
  }

  private boolean changeWifi(String ssid) {
    Trace.d(TAG, "changeWifi to ssid: " + ssid);

    // From Android 10 nothing is connected here and true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return true;
    } else {
      Trace.d(TAG, "changeWifi android < 10 path");
      return connectWifi(ssid);
    }
  }

  private int addWifiNetwork(String ssid) {
    WifiManager wifiManager = ((WifiManager) mContext.getApplicationContext().getSystemService(
        Context.WIFI_SERVICE));

    if (wifiManager != null) {
      // WPA
      String passphrase = "<PASSPHRASE_PREFIX>";
      if (ssid.startsWith(OBU.SSID_PREFIX_GWPRO)) {
        passphrase += ssid.substring(OBU.SSID_PREFIX_GWPRO.length());
      } else if (ssid.startsWith(OBU.SSID_PREFIX_GWBASIC)) {
        passphrase += ssid.substring(OBU.SSID_PREFIX_GWBASIC.length());
      }

      WifiConfiguration wifiConfig = new WifiConfiguration();
      // WifiConfiguration expects text SSIDs and passphrases wrapped in double quotes.
      wifiConfig.SSID = String.format("\"%s\"", ssid);
      wifiConfig.preSharedKey = String.format("\"%s\"", passphrase);

      // add the network configuration
      Trace.d(TAG, "addWifiNetwork -> wifiManager.addNetwork ssid:" + ssid);
      // addNetwork returns the new network ID, or -1 when it fails, which connectWifi treats as
      // failure.
      return wifiManager.addNetwork(wifiConfig);
    } else {
      Trace.e(TAG, "addWifiNetwork -> error:can not get WifiManager");
    }

    return -1;
  }

  private boolean connectWifi(String ssid) {
    // Runs up to and including Android 10; above that nothing is done and false is returned.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
      Trace.d(TAG, "connectWifi requested ssid: " + ssid);
      try {
        // get a handle to the wifi manager
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
          String ssidURP = "\"" + ssid + "\"";

          // already connected
          WifiInfo wifiInfo = wifiManager.getConnectionInfo();
          // getSSID returns the SSID in quotes, or <unknown ssid> when it cannot be reported.
          String curConSsid = wifiInfo != null ? wifiInfo.getSSID() : null;
          boolean ssidUnknown = false;
          if (!StringUtils.isEmpty(curConSsid)) {
            if (curConSsid.equals(ssidURP)) {
              // it is already the requested ssid
              return true;
            } else if (curConSsid.contains("<unknown ssid>")){
              ssidUnknown = true;
            } else {
              Trace.d(TAG, "connectWifi disconnect current ssid because it differs: " + curConSsid);
              wifiManager.disconnect();
            }
          }

          int alredyExistingNetId = -1;

          List<WifiConfiguration> allNetworks = wifiManager.getConfiguredNetworks();
          // Every configured network other than the requested one is removed while looking for its
          // ID; failures count toward the removal-failure flag.
          for (WifiConfiguration nw : allNetworks) {
            if (nw.SSID != null && nw.SSID.equals(ssidURP)) {
              alredyExistingNetId = nw.networkId;
            } else {
              // remove all but not the requested one
              boolean result = wifiManager.removeNetwork(nw.networkId);
              if (!result) {
                ++mRemoveNetworkFailedCounter;
              }

              Trace.d(TAG, "connectWifi -> removeNetwork: " + nw.SSID + " result:" + result);
            }

          }

          // A new configuration is always enabled; an existing one is skipped when the current
          // SSID was unknown, and the method then returns false.
          if (alredyExistingNetId == -1) {
            int netId = addWifiNetwork(ssid);
            if (netId == -1) {
              return false;
            }

            wifiManager.enableNetwork(netId, true);
            wifiManager.reconnect();
            // Records the attempt time that the 30-second retry check in updateConnectedDevice
            // measures from.
            mLastConnectionAttempt = (new Date()).getTime();
            // True means a connection was requested, not that it succeeded.
            return true;
          } else if (!ssidUnknown){
            Trace.d(TAG, "connectWifi -> wifiManager trigger (re-)connect");
            // the requested network is already configured
            wifiManager.enableNetwork(alredyExistingNetId, true);
            wifiManager.reconnect();
            mLastConnectionAttempt = (new Date()).getTime();
            return true;
          }
        }
      } catch (Exception e) {
        Trace.e(TAG, "failed to connect wifi", e);
      }
    } else {
      Trace.d(TAG, "connectWifi android 10 plus -> does nothing");
    }

    return false;
  }

  /**
   * Adds the SSID and passphrase as a network suggestion; when that suggestion already exists, it
   * instead asks ConnectivityManager for a Wi-Fi network with that SSID and without the internet
   * capability, with a callback that only logs.
   */
  private void changeWifiAndroid10Plus(WifiManager wifimanager, final String ssid, String pass) {
    Trace.d(TAG, "changeWifi android >= 10 path");

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

      final WifiNetworkSuggestion suggestion = new WifiNetworkSuggestion.Builder()
          .setSsid("\"" + ssid + "\"")
          .setWpa2Passphrase("\"" + pass + "\"")
          .setIsAppInteractionRequired(false)
          .build();

      final List<WifiNetworkSuggestion> suggestionsList = new ArrayList<WifiNetworkSuggestion>();
      suggestionsList.add(suggestion);


      int wifiStatus = wifimanager.addNetworkSuggestions(suggestionsList);

      if (wifiStatus != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
        Trace.d(TAG, "changeWifi addNetworkSuggestions failed status:" + wifiStatus);
        if (wifiStatus == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE) {
          WifiNetworkSpecifier wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder()
              .setSsid(ssid)
              .build();
          NetworkRequest request = new NetworkRequest.Builder()
              .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
              .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
              .setNetworkSpecifier(wifiNetworkSpecifier)
              .build();
          final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
              Trace.d(TAG, "changeWifi NetworkCallback onAvailable: " + ssid);
            }

            @Override
            public void onUnavailable() {
              Trace.d(TAG, "changeWifi NetworkCallback onUnavailable: " + ssid);
            }
          };
          ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
          connectivityManager.requestNetwork(request, networkCallback);
        }

      } else {
        Trace.d(TAG, "changeWifi addNetworkSuggestions " + ssid + "STATUS_NETWORK_SUGGESTIONS_SUCCESS");
      }
      Trace.d("WifiAdapter", "Wifi, change wifi with status = " + wifiStatus);
    }
  }
}
