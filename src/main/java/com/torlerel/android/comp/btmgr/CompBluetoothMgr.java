/*
 * Bridges the platform Bluetooth adapter to the app's event messaging. onLoad subscribes to
 * "Bluetooth" AppEvents and registers mReceiver for discovery, adapter-state and pairing
 * broadcasts. trigger turns Start, Cancel, Enable and Disable requests into adapter calls, or
 * answers them at once with a public indication. The receiver collects found devices and publishes
 * them as Inquiry Done_IND when discovery finishes, tagged with the context string of the last
 * Start_REQ. callFct looks up a bonded device by exact name, and onShutdown stops discovery and
 * unregisters the receiver.
 */
package com.torlerel.android.comp.btmgr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.util.BluetoothFB;
import com.torlerel.rt.fvcall.IFvCall;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CompBluetoothMgr extends Component implements IFvCall {
    public static final String TAG = "CompBluetoothMgr";

    private BluetoothAdapter mBtAdapter;
    private final Context mContext;
    /**
     * Context string from the last Start_REQ, handed back with the next Done_IND. It is never
     * null, because setCurrentRequestContext maps null to an empty string.
     */
    private String mCurrentRequestContext = "";


    public CompBluetoothMgr(Context context) {
        super("BTMgr");
        mContext = context;
    }


    @Override
    public void onTimer(int timerId) {

    }

    @Override
    public void onLoad() {
        Messaging.addSubscriber(1, new AppEventSubscriber("Bluetooth", mCompId, 0L));

        // getDefaultAdapter yields null on hardware without Bluetooth, so onShutdown and trigger
        // check mBtAdapter for null before using it.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter != null) {
            // Register for discovery, adapter state and pairing broadcasts
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The pairing action is only added from API 19, the same level at which
            // setPinIfPossible can act on it.
            addPairingRequestIfPossible(filter);

            // The receiver is registered only when an adapter exists, yet onShutdown always
            // unregisters it.
            mContext.registerReceiver(mReceiver, filter);
        }
        else {
            Log.e(TAG, "Bluetooth not supported");
        }
        Log.i(TAG, "Loaded.");
    }

    private void addPairingRequestIfPossible(IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 19)
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
    }

    @Override
    public void onShutdown() {
        if (mBtAdapter != null)
            mBtAdapter.cancelDiscovery();
        // TODO Inquiry aktiv? Disconnects aktiv?

        // Unregister broadcast listeners
        try {
            // unregisterReceiver throws if the receiver was never registered, as after onLoad
            // found no adapter. The exception is logged and shutdown goes on.
            mContext.unregisterReceiver(mReceiver);
        } catch(Exception e) {
            Log.e(TAG, "Failed to unregister broadcast receiver", e);
        }

        Log.i(TAG, "Shutdown.");
    }

    @Override
    public void trigger(ETFMessage msg) {
        // The cast assumes every message delivered here carries an AppEvent, as the subscription
        // made in onLoad provides.
        AppEvent ae = (AppEvent)msg.getPayload();

        if(ae.mService.equals("Bluetooth")) {
            if(ae.mElement.equals("Inquiry")) { // Inquiry
                if(ae.mEvent.equals("Start_REQ")) {
                    String reqCtx = null;
                    // Ctx is read only when the data is an FvDataList. Otherwise reqCtx stays null
                    // and is stored as an empty string.
                    if(ae.mData instanceof FvDataList)
                        reqCtx = ((FvDataList) ae.mData).getValueAsString("Ctx", null);
                    if(mBtAdapter != null) {
                        Log.i(TAG, "Start discovery request");
                        if (mBtAdapter.isEnabled()) {
                            // The context is stored even while discovery is already running, so a
                            // repeated Start_REQ replaces the context that the running inquiry's
                            // Done_IND will carry.
                            setCurrentRequestContext(reqCtx);
                            if (!mBtAdapter.isDiscovering())
                                mBtAdapter.startDiscovery();
                            else
                                Log.i(TAG, "Bluetooth adapter is already discovering");
                        }
                        else {
                            Log.w(TAG, "Bluetooth is disabled");
                            sendPublicAppEventMessage("Bluetooth", "Disabled", "IND", null);
                        }
                    } else {
                        Log.e(TAG, "This device has no Bluetooth adapter");
                        sendPublicAppEventMessage("Bluetooth", "Error", "NoAdapter_IND", null);
                    }
                }
                else if(ae.mEvent.equals("Cancel_REQ")) {
                    Log.i(TAG, "Cancel discovery request");
                    // A Cancel_REQ while the adapter is missing or disabled is dropped without any
                    // reply.
                    if (mBtAdapter != null && mBtAdapter.isEnabled())
                        mBtAdapter.cancelDiscovery();
                }
            }
            else if(ae.mElement.equals("Disable")) {
                // If the adapter is already off, Disabled IND is sent at once. Otherwise disable()
                // is called and the indications come later from the ACTION_STATE_CHANGED branch of
                // mReceiver.
                if(ae.mEvent.equals("REQ") && mBtAdapter != null) {
                    if (mBtAdapter.isEnabled())
                        mBtAdapter.disable();
                    else
                        sendPublicAppEventMessage("Bluetooth", "Disabled", "IND", null);
                }
            }
            else if(ae.mElement.equals("Enable")) {
                // Mirror of Disable: an adapter that is already on is reported at once, and
                // otherwise enable() leads to Enabling and Enabled indications from the receiver.
                if(ae.mEvent.equals("REQ") && mBtAdapter != null) {
                    if (mBtAdapter.isEnabled())
                        sendPublicAppEventMessage("Bluetooth", "Enabled", "IND", null);
                    else
                        mBtAdapter.enable();
                }
            }
        }
    }


    @Override
    public IFvData callFct(String fctName, IFvData arg1, IFvData arg2, IFvData arg3) {
        // Only "getBondData" with a string argument is served; any other name or argument type
        // falls through to null.
        if(fctName.equals("getBondData") && arg1 != null && arg1 instanceof FvDataString) {
            try {
                String nameFilter = arg1.getValue();

                Set<BluetoothDevice> bondedDevices = mBtAdapter.getBondedDevices();
		        if (bondedDevices.size() > 0) {
			        for (BluetoothDevice bluetoothDevice : bondedDevices) {
				        Log.v(TAG, "Bonded devices: " + bluetoothDevice.getName());
                        // The match is exact and the first bonded device found wins. With filter
                        // "A", a bonded device named "A " or "a" does not match.
                        if (nameFilter.equals(bluetoothDevice.getName())) {
                            return new FvDataList.Builder("Device").
                                    insertString("Name", bluetoothDevice.getName()).
                                    insertString("BD_Addr", bluetoothDevice.getAddress()).
                                    toFvList();
                        }
                    }
                }
            } catch(Exception e) {
                // Exceptions, including the one raised when mBtAdapter is null, are logged and end
                // in a null result.
                Log.e(TAG, "callFct: getBondData", e);
            }
        }
        return null;
    }


    // Receives discovery, adapter state and pairing request broadcasts
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Starts as an empty list, so a first inquiry that finds nothing still sends a list. After
        // takeDeviceList it stays null until a device is found, so later empty inquiries send
        // null.
        private FvDataList mDeviceList = new FvDataList("DeviceList");
        // Names already sent an SDP fetch during the current inquiry; null when there are none.
        private HashSet<String> mDeviceListForSdpFetch;

        private void addDeviceToList(BluetoothDevice device) {
            if(device == null)
                return;

            if (mDeviceList == null)
                mDeviceList = new FvDataList("DeviceList");

            // Verhindern, dass Adresse in Liste mehrmals landet
            Iterator<IFvData> it = mDeviceList.iterator();
            // Every entry is cast to a Device list and compared by BD_Addr. A device found twice
            // is removed and re-added at the end, so its latest name is the one kept.
            while (it.hasNext()) {
                FvDataList deviceCandidate = (FvDataList) it.next();
                if (deviceCandidate.getItem("BD_Addr").getValue().equals(device.getAddress()))
                    it.remove();
            }

            String deviceName = device.getName();

            // A device without a cached name is stored with an empty Name rather than null.
            FvDataList device2 = new FvDataList.Builder("Device").
                insertString("Name", deviceName == null ? "" : deviceName).
                insertString("BD_Addr", device.getAddress()).
                toFvList();
            mDeviceList.insertItem(device2);
        }

        private FvDataList takeDeviceList() {
            if(mDeviceList != null) {
                // The result is a MainList holding the Ctx string followed by the DeviceList.
                // Taking the context clears it for the next inquiry.
                FvDataList result = new FvDataList.Builder("MainList").
                        insertString("Ctx", takeCurrentRequestContext()).
                        insertList(mDeviceList).
                        toFvList();
                mDeviceList = null;
                return result;
            }
            return null;
        }

        private boolean isInDeviceListForSdpFetch(String name) {
            // The set is keyed by device name, not address, so two devices with the same name get
            // only one fetch per inquiry.
            return mDeviceListForSdpFetch != null && mDeviceListForSdpFetch.contains(name);
        }

        private void addToDeviceListForSdpFetch(String name) {
            if (mDeviceListForSdpFetch == null)
                mDeviceListForSdpFetch = new HashSet<>();
            mDeviceListForSdpFetch.add(name);
        }

        private void clearDeviceListForSdpFetch() {
            mDeviceListForSdpFetch = null;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                addDeviceToList(device);

                /* Für CSR-, Stollmann- und FB-Geräte einmalig pro Inquiry einen SDP Request
                auf das Device senden, um den Namen-Cache zu aktualisieren.
                 */
                String name = device.getName();
                // Only names containing either of the two fixed substrings, or accepted by
                // BluetoothFB.isFBBthName, get a fetch, and at most once per name until discovery
                // finishes.
                if (name != null && (name.contains("CSR") || name.contains("Stollmann") || BluetoothFB.isFBBthName(name))) {
                    if (!isInDeviceListForSdpFetch(name)) {
                        Log.w(TAG, "Found '" + name + "', performing SDP fetch to update device name cache");
                        addToDeviceListForSdpFetch(name);
                        fetchSdp(device);
                    }
                }
            }
            else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.i(TAG, "Discovery finished");
                FvDataList devList = takeDeviceList(); // kann null sein, falls keine Devices gefunden wurden
                // Done_IND is sent even when devList is null.
                sendPublicAppEventMessage("Bluetooth", "Inquiry", "Done_IND", devList);
                // Clearing the set lets the next inquiry fetch the same names again.
                clearDeviceListForSdpFetch();
            }
            else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The default of -1 matches no branch, so an intent without the state extra
                // publishes nothing.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF) {
                    sendPublicAppEventMessage("Bluetooth", "Disabled", "IND", null);
                }
                else if(state == BluetoothAdapter.STATE_TURNING_ON) {
                    sendPublicAppEventMessage("Bluetooth", "Enabling", "IND", null);
                }
                else if(state == BluetoothAdapter.STATE_ON) {
                    sendPublicAppEventMessage("Bluetooth", "Enabled", "IND", null);
                }
                else if(state == BluetoothAdapter.STATE_TURNING_OFF) {
                    sendPublicAppEventMessage("Bluetooth", "Disabling", "IND", null);
                }
            }
            else if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                /* Pairing with FB4000 requires PIN */
                String deviceName = device.getName();
                // Only devices whose name ends with this suffix get a PIN from this code; other
                // pairing requests are ignored here.
                if (deviceName != null && deviceName.endsWith(" FB4000")) {
                    Log.d(TAG, "Pairing Request received");
                    setPinIfPossible(device);
                }
            }
        }

        private void fetchSdp(BluetoothDevice device) {
            // fetchUuidsWithSdp is public from API 15; below that nothing happens.
            if (Build.VERSION.SDK_INT >= 15)
                device.fetchUuidsWithSdp();
        }

        private void setPinIfPossible(BluetoothDevice device) {
            // setPin is public from API 19. Its result is only logged and not reported to the
            // requester.
            if (Build.VERSION.SDK_INT >= 19) {
                if (device.setPin("0000".getBytes()))
                    Log.d(TAG, "Set PIN successful");
                else
                    Log.e(TAG, "Set PIN failed");
            }
        }
    };


    /**
     * Synchronized because trigger writes this field and the receiver reads and clears it through
     * takeCurrentRequestContext.
     */
    private synchronized void setCurrentRequestContext(String reqCtx) {
        mCurrentRequestContext = (reqCtx == null) ? "" : reqCtx;
    }

    /**
     * Take-and-reset: each context goes out with at most one Done_IND, and any later one carries
     * an empty string until a new Start_REQ.
     */
    private synchronized String takeCurrentRequestContext() {
        String result = mCurrentRequestContext;
        mCurrentRequestContext = "";
        return result;
    }

}
