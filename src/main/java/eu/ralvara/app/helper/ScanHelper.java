/*
 * Routes the result of a barcode scan to the action chosen before the scan started.
 * requestScancode stores a context string and an optional coupling callback, then opens the ZXing
 * scanner; the result comes back later as a BarcodeScannedEvent on the main thread through
 * EventBus. onEventMainThread chooses a handler from the context string: trailer coupling, joining
 * a WiFi network, maintenance parameters, device-connection QR auth or system tests. The handled
 * branches clear the context, so a stored context serves one scan only. The handlers cast the host
 * activity to ServiceConnectedActivity to send DriverActions, so the fragment must live in such an
 * activity.
 */
package eu.ralvara.app.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;
import com.google.zxing.integration.android.IntentIntegrator;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.BarcodeScannedEvent;
import eu.ralvara.app.fragment.TrailerFragment;
import eu.ralvara.app.fragment.VehicleCouplingCallback;
import eu.ralvara.common.MessageCodes;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.GWProConfig;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Response;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.connect.BleData;
import eu.ralvara.common.model.gwproconfig.GWProConfigCategories;
import eu.ralvara.common.model.gwproconfig.InstallConfig;
import eu.ralvara.common.model.gwproconfig.TPMSSensor;

import java.util.List;
import java.util.regex.Pattern;

public class ScanHelper extends Fragment {

    /**
     * Log tag passed to every Trace call in this class, including the static WiFi helpers.
     */
    private static final String TAG = "ScanHelper";

    /**
     * Chooses which handler takes the next scan result; null means no scan is expected and
     * incoming events are dropped. Values that match no branch in onEventMainThread are left in
     * place.
     */
    private String mScanHelpContext = null;
    /**
     * Used only by the "trailerscan" branch, which clears it together with the context; the other
     * branches leave it as it is.
     */
    private VehicleCouplingCallback mCallback = null;

    public ScanHelper() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps the pending context and callback while the scanner activity
        // is in front; registering here pairs with the unregister in onDestroy.
        super.onCreate(savedInstanceState);
        // retain this fragment
        setRetainInstance(true);
        // EventBus
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // The isRegistered guard means a fragment that never got registered does not fail when it
        // is destroyed.
        super.onDestroy();
        // EventBus
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * Without a callback, a trailer scan is treated as a manually added trailer and sent to the
     * service, instead of being coupled directly.
     */
    public void requestScancode(String context, Activity parent) {
        requestScancode(context, parent, null);
    }

    /**
     * The context and callback are stored before the scan is started so that the later event finds
     * them; a second call before a result arrives overwrites both.
     */
    public void requestScancode(String context, Activity parent, VehicleCouplingCallback callback) {
        mScanHelpContext = context;
        mCallback = callback;
        IntentIntegrator integrator = new IntentIntegrator(parent);
        integrator.initiateScan();
    }

    /**
     * Sets the context without opening the scanner, so a BarcodeScannedEvent posted from another
     * scan source is still routed here; mCallback is left unchanged.
     */
    public void setPassiveContext(String context) {
        mScanHelpContext = context;
    }

    /**
     * A null or empty barcode returns early and keeps the context, so the next scan result is
     * still routed. "trailerscan" and "truckscan" must match exactly, while the other contexts
     * match by prefix because they carry a suffix that their handlers read.
     */
    public void onEventMainThread(BarcodeScannedEvent scEvent) {
        if (mScanHelpContext == null || TextUtils.isEmpty(scEvent.getBarcode())) {
            return;
        }
        if (mScanHelpContext.equals("trailerscan")) {
            String scancode = scEvent.getBarcode();
            Trace.d(TAG, "Scanned: " + scancode);

            // May be null if the fragment is detached; the trailer branch checks for that before
            // using it.
            ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();

            // 8 is the length of "trailer:"; for example "trailer:ABC12" gives the id "ABC12". A
            // bare "trailer:" is rejected and falls through to the not-a-trailer toast.
            if (scancode.startsWith("trailer:") && scancode.length() > 8) {
                // With a callback, coupling is requested right away; otherwise a manual-add
                // DriverAction is sent and the reply goes to handleNewTrailer.
                if(mCallback != null) {
                    mCallback.onSelectTruckTrailer(false, CouplingRequest.CouplingAction.COUPLE, scancode.substring(8));
                }
                else if (activity != null) {
                    // emulate driver added trailer manually, so we get it into the driver's list
                    DriverAction action = new DriverAction(Application.getInstance().getDriver().getUniqueId(),
                            DriverAction.Type.NEW_MANUAL_VEHICLE_OR_TRAILER, null, "trailer", scancode.substring(8));
                    activity.sendMessage(MessageHelper.createMessage(action), this::handleNewTrailer);
                }
            } else if (activity != null) {
                Toast.makeText(activity, activity.getString(R.string.scancode_notatrailer), Toast.LENGTH_SHORT).show();
            }
            // Cleared whether or not the code was accepted, so a rejected scan needs a new
            // request.
            mScanHelpContext = null;
            mCallback = null;
        } else if (mScanHelpContext.equals("truckscan")) {
            String scancode = scEvent.getBarcode();
            Trace.d(TAG, "Scanned: " + scancode);
            // IllegalArgumentException means the code or its credentials were rejected; other
            // exceptions, such as the NullPointerException from a missing WiFi service or from the
            // retry loop giving up, get the generic error toast.
            try {
                String ssid = handleWifiScan(scancode);
                // The SSID shown is the quoted form returned by selectWifiNetwork.
                Toast.makeText(getActivity(), getString(R.string.msg_selected_wifi, ssid), Toast.LENGTH_SHORT).show();
            } catch (IllegalArgumentException e) {
                Toast.makeText(getActivity(), getString(R.string.scancode_notawifi), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Trace.e(TAG, "Failed to add WifiNetwork", e);
                Toast.makeText(getActivity(), getString(R.string.scan_wifi_error), Toast.LENGTH_SHORT).show();
            }
            mScanHelpContext = null;
        } else if(mScanHelpContext.startsWith("maint_scan")) {
            // The handler reads mScanHelpContext, so the context is cleared only after it returns.
            handleMaintenanceScan(scEvent.getBarcode());
            mScanHelpContext = null;
        } else if(mScanHelpContext.startsWith("connect_scan")) {
            handleConnectScan(scEvent.getBarcode());
            mScanHelpContext = null;
        } else if(mScanHelpContext.startsWith("system_test")) {
            handleSystemTestScan(scEvent.getBarcode());
            mScanHelpContext = null;
        }
    }

    /**
     * Only "connect_scan_qr" does anything; any other "connect_scan" context consumes the scan
     * without acting. The raw scan text is sent as the QR auth value.
     */
    private void handleConnectScan(String scancode) {
        if(mScanHelpContext.equals("connect_scan_qr")) {
            Trace.d(TAG, "Scanned qr code: " + scancode);
            ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
            DriverAction action = new DriverAction(Application.getInstance().getDriver().getUniqueId(),
                    DriverAction.Type.DEVCONN_ACTION, BleData.Cmd.BLE_DATA_AUTH_SET_QR.toString(), scancode, null, null, null);
            activity.sendMessage(MessageHelper.createMessage(action));
        }
    }

    /**
     * The context suffix after "maint_scan_tpms_" is the sensor position, and it is sent along
     * with the id. The id is the text after the last "ID:" and before the first comma that
     * follows.
     */
    private void handleMaintenanceScan(String scancode) {
        if(mScanHelpContext.startsWith("maint_scan_tpms_")) {
            String sensorId = "";
            if(scancode != null) {
                // When there is no "ID:" in the scan, sensorId stays empty and later fails
                // validation, which leads to the invalid-id toast with an empty id.
                if(scancode.length() >= "ID:".length() && scancode.contains("ID:")) {
                    sensorId = scancode.substring(scancode.lastIndexOf("ID:") + "ID:".length()); //like: ID:D2C29A2F,FREQ:315MHZ or ID:01234567
                    int commaPos = sensorId.indexOf(",");
                    if (commaPos >= 0) {
                        sensorId = sensorId.substring(0, commaPos); //like: D2C29A2F or 01234567
                    }
                }
            }
            Trace.d(TAG, "Scanned TPMS sensor id with prefix: " + scancode + " sensor id without prefix: " + sensorId);

            try {
                Pattern p = Pattern.compile("\\p{XDigit}+");
                // The id must be exactly eight hex digits, as long as "01234567", and must also
                // pass TPMSSensor.isValidSensorId; it is sent in upper case.
                boolean isHex = (sensorId != null && sensorId.length() == "01234567".length() && p.matcher(sensorId.toUpperCase()).matches());
                boolean isValidSensorId = isHex && TPMSSensor.isValidSensorId(sensorId);
                // The substring is never null, so the position check comes down to exactly three
                // characters; a longer or shorter suffix is rejected.
                String tpmsSensorPos = mScanHelpContext.substring("maint_scan_tpms_".length());
                boolean isValidSensorPos = tpmsSensorPos != null && tpmsSensorPos.length() == 3;

                if(isValidSensorId && isValidSensorPos) {
                    ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
                    DriverAction action = new DriverAction(Application.getInstance().getDriver().getUniqueId(),
                            DriverAction.Type.MAINTENANCE_ACTION, GWProConfig.Cmd.CHANGE_PARAM_EXT.toString(),
                            GWProConfigCategories.UserInputFields.TPMS_SENSOR_ID.toString(), sensorId.toUpperCase(), null, tpmsSensorPos);
                    activity.sendMessage(MessageHelper.createMessage(action));
                } else {
                    // On an invalid id or position nothing is sent; the user only sees the
                    // rejected id.
                    Toast.makeText(getActivity(),
                            getContext().getResources().getString(R.string.gw_pro_tpms_invalid_sensorid) + ": " + sensorId,
                            Toast.LENGTH_SHORT).show();
                }
            } catch(Exception e) {
                // Any failure here, such as a detached fragment, is logged and otherwise ignored.
                Trace.e(TAG, "Failed trying to scan TPMS sensor id", e);
            }
        } else if(mScanHelpContext.equals("maint_scan_sn")) {
            // The SN, VIN and job branches send the raw scan without any checks and differ only in
            // the install parameter they name.
            Trace.d(TAG, "Scanned VIN: " + scancode);
            ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
            DriverAction action = new DriverAction(Application.getInstance().getDriver().getUniqueId(),
                    DriverAction.Type.MAINTENANCE_ACTION, GWProConfig.Cmd.CHANGE_PARAM_EXT.toString(),
                    GWProConfigCategories.UserInputFields.INSTALL_VALUE.toString(), scancode, null, InstallConfig.install_param.SN_OLD.toString());
            activity.sendMessage(MessageHelper.createMessage(action));
        } else if(mScanHelpContext.equals("maint_scan_vin")) {
            Trace.d(TAG, "Scanned VIN: " + scancode);
            ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
            DriverAction action = new DriverAction(Application.getInstance().getDriver().getUniqueId(),
                    DriverAction.Type.MAINTENANCE_ACTION, GWProConfig.Cmd.CHANGE_PARAM_EXT.toString(),
                    GWProConfigCategories.UserInputFields.INSTALL_VALUE.toString(), scancode, null, InstallConfig.install_param.VIN.toString());
            activity.sendMessage(MessageHelper.createMessage(action));
        } else if(mScanHelpContext.equals("maint_scan_job")) {
            Trace.d(TAG, "Scanned job id: " + scancode);
            ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
            DriverAction action = new DriverAction(Application.getInstance().getDriver().getUniqueId(),
                    DriverAction.Type.MAINTENANCE_ACTION, GWProConfig.Cmd.CHANGE_PARAM_EXT.toString(),
                    GWProConfigCategories.UserInputFields.INSTALL_VALUE.toString(), scancode, null, InstallConfig.install_param.JOB.toString());
            activity.sendMessage(MessageHelper.createMessage(action));
        }
    }

    private void handleSystemTestScan(String scancode) {
        // The suffix after "system_test_idx_" is forwarded as the test tag together with the scan
        // text; it can be empty but never null. Other "system_test" contexts do nothing.
        if(mScanHelpContext.startsWith("system_test_idx_")) {
            String tag = mScanHelpContext.substring("system_test_idx_".length());
            Trace.d(TAG, "system_test_scan idx: " + tag + " scancode: " + scancode);
            if(tag != null) {
                ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
                DriverAction action = new DriverAction(Application.getInstance().getDriver().getUniqueId(),
                        DriverAction.Type.SYSTEM_TESTS, "ITS_AN_OLDER_CODE", tag, scancode, null, null);
                activity.sendMessage(MessageHelper.createMessage(action));
            }
        }
    }

    /**
     * @param scancode the scancode
     * @return the selected wifi SSID
     * @throws IllegalArgumentException when not an WIFI scancode has been scanned
     * Request wifi change with "WIFI:S:SSID;P:<WPA-PASSWORD>;T:WPA;;"
     */
    public static String handleWifiScan(String scancode) throws IllegalArgumentException {
        // Static, so it can be used without the fragment. Example: "WIFI:S:Depot;P:abc;T:WPA;;"
        // gives the SSID "Depot", the password "abc" and WPA. Tokens with other prefixes are
        // ignored, and a repeated key keeps its last value.
        if (!scancode.startsWith("WIFI:")) {
            throw new IllegalArgumentException();
        }
        String wifiSsid = null;
        String wifiPassword = null;
        String wifiProtection = null;
        List<String> tokenlist = StringUtils.splitAtChar(scancode.substring(5), ';', 0);
        for (String token : tokenlist) {
            if (token.startsWith("S:")) {
                wifiSsid = token.substring(2);
            } else if (token.startsWith("P:")) {
                wifiPassword = token.substring(2);
            } else if (token.startsWith("T:")) {
                wifiProtection = token.substring(2);
            }
        }
        // A missing or empty T: is treated as an open network; any value other than "WPA" is
        // rejected.
        if (!TextUtils.isEmpty(wifiProtection) && !wifiProtection.equals("WPA")) {
            Trace.e(TAG, "Only open or WPA protected WIFI allowed");
            throw new IllegalArgumentException();
        }
        // openAuth only says that the T: token is missing; if a password was still given, it is
        // stored as the pre-shared key.
        return selectWifiNetwork(wifiSsid, wifiPassword, TextUtils.isEmpty(wifiProtection));
    }

    @SuppressLint("MissingPermission")
    private static String selectWifiNetwork(String ssid, String wpaPassword, boolean openAuth) throws IllegalArgumentException {
        // The SSID is always required, and the password only for WPA; both failures reach the
        // caller as the not-a-WiFi toast.
        if (TextUtils.isEmpty(ssid)) {
            Trace.e(TAG, "Invalid WIFI ssid:" + ssid);
            throw new IllegalArgumentException();
        }
        if (!openAuth && TextUtils.isEmpty(wpaPassword)) {
            Trace.e(TAG, "Invalid WIFI wpapsk:" + wpaPassword);
            throw new IllegalArgumentException();
        }
        // The password is masked in the log; only whether one was given can be seen.
        Trace.d(TAG, "Selecting WIFI network: ssid:" + ssid + " wpapsk:" + (TextUtils.isEmpty(wpaPassword) ? "" : "***"));
        // Looked up on the application context, so this works without an activity.
        WifiManager wifiManager = (WifiManager) Application.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            throw new NullPointerException("Could not getSystemService WIFI_SERVICE");
        }
        // we probably have to enable wifi
        wifiManager.setWifiEnabled(true);
        // check whether we have previously saved networks configured
        int retryCounter = 0;
        // The list can be null right after WiFi was switched on, so it is polled every 100 ms;
        // once the retry counter reaches 10 the method gives up with a NullPointerException.
        // Interrupts are swallowed and polling goes on.
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        while (list == null) {
            try {
                Thread.sleep(100L); // allow async getConfiguredNetworks to fetch the data
            } catch (InterruptedException ex) {
            }
            list = wifiManager.getConfiguredNetworks();
            retryCounter++;
            if (10 == retryCounter) {
                throw new NullPointerException("Could not getConfiguredNetworks (10 times)");
            }
        }
        Trace.d(TAG, "getConfiguredNetworks retry counter: " + retryCounter);

        WifiConfiguration wifiConfig = null;
        // The SSID is compared exactly as passed in. Every other configured network with a
        // non-null SSID is removed, so afterwards the device keeps only entries for the scanned
        // SSID.
        for (WifiConfiguration w : list) {
            if (ssid.equals(w.SSID)) {
                wifiConfig = w;
            } else if (w.SSID != null) {
                Trace.d(TAG, "Removing WIFI network: " + w.SSID);
                wifiManager.removeNetwork(w.networkId);
            }
        }
        if (wifiConfig == null) {
            // we have to add the network first time on this device
            wifiConfig = new WifiConfiguration();
            // WifiConfiguration expects SSID and key strings in double quotes; without a password,
            // key management is set to NONE for an open network.
            wifiConfig.SSID = encloseInQuotes(ssid);
            if (!TextUtils.isEmpty(wpaPassword)) {
                wifiConfig.preSharedKey = encloseInQuotes(wpaPassword);
            } else {
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            wifiConfig.networkId = wifiManager.addNetwork(wifiConfig);
            // addNetwork reports failure with a negative id, which is turned into the not-a-WiFi
            // error for the caller.
            if (wifiConfig.networkId < 0) {
                Trace.e(TAG, "Failed to add WIFI: " + wifiConfig);
                throw new IllegalArgumentException();
            }
            Trace.d(TAG, "added WIFI network id:" + wifiConfig.networkId);
        }

        // disableOthers is true, so the device connects only to this network; the result is only
        // logged, and the SSID is returned even when enabling fails.
        if (wifiManager.enableNetwork(wifiConfig.networkId, true)) {
            Trace.d(TAG, "enableNetwork " + wifiConfig.SSID + " succeeded");
        } else {
            Trace.d(TAG, "enableNetwork " + wifiConfig.SSID + " failed");
        }
        // For a new entry this is the quoted form, for example "\"Depot\""; for an existing entry
        // it is the SSID as stored.
        return wifiConfig.SSID;
    }

    private static String encloseInQuotes(String s) {
        // Only the leading character is checked, so "Depot" becomes "\"Depot\"" and a value that
        // already starts with a quote is returned as it is.
        if (s.startsWith("\"")) {
            // already enclosed in quotes
            return s;
        } else {
            return '"' + s + '"';
        }
    }

    /**
     * handle newly added vehicles on-the-fly
     */
    private void handleNewTrailer(Message msg) {
        // Only RESPONSE replies are handled. Any other reply is ignored.
        if (msg.what == MessageCodes.RESPONSE) {
            // The reply value is cast to Trailer; a RESPONSE carrying anything else fails with a
            // ClassCastException.
            Response response = (Response) MessageHelper.extractData(msg);
            Trailer trailer = (Trailer) response.getValue();

            // add the newly added vehicle to the cached driver's trailers list
            Driver mDriver = Application.getInstance().getDriver();
            // Select the added trailer
            ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
            // Makes the new trailer the driver's selected item on the service side.
            DriverAction driverAction = new DriverAction(mDriver.getUniqueId(),
                    DriverAction.Type.SELECTED_DRIVER_ITEM_CHANGED, trailer.getUniqueId(), "trailer", trailer.getUniqueId());
            activity.sendMessage(MessageHelper.createMessage(driverAction));

            // Pops the top back-stack entry right away, before the detail fragment is pushed.
            activity.getSupportFragmentManager().popBackStackImmediate();

            ListItem newlyAdded = new ListItem();
            newlyAdded.setUniqueId(trailer.getUniqueId());
            newlyAdded.setDescription(trailer.getName());
            // Appends to the cached driver's trailer list so the trailer shows up without
            // reloading the driver.
            mDriver.getTrailers().add(newlyAdded);
            //display the trailer details
            ((ServiceConnectedActivity) getActivity()).getSupportFragmentManager().beginTransaction().replace(R.id.container, TrailerFragment.newInstance(trailer.getUniqueId()), "trailer").addToBackStack("trailer").commit();
        }
    }
}
