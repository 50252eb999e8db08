/*
 * Shows the temperature log of one asset: an interval view for choosing what to fetch, plus cloud
 * and BLE result views. The factory methods store their values in the argument Bundle, and
 * onCreate copies them into fields. Data then comes in as event-bus events. onResume sends a
 * TEMP_LOG request and starts the BLE device search. Each TempLogEvent updates all three views and
 * schedules another request until the interval reports data. In connect-app mode the header,
 * search and disconnect steps are skipped, and the BLE address is taken from the connected device
 * in each log instead.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.DevMgrDataEvent;
import eu.ralvara.app.event.TempLogEvent;
import eu.ralvara.app.event.TempLogUpdateEvent;
import eu.ralvara.app.event.TemperaturesEvent;
import eu.ralvara.app.helper.BleViewHelper;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.app.widget.TempLogBleWrapper;
import eu.ralvara.app.widget.TempLogCloudWrapper;
import eu.ralvara.app.widget.TempLogIntervalView;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DevConnData;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogFilter;
import eu.ralvara.common.model.Temperatures;
import eu.ralvara.common.model.connect.TempLogConfig;
import eu.ralvara.common.model.connect.TempLogEntry;
import eu.ralvara.common.model.templog.TempLog;
import eu.ralvara.common.model.templog.TempLogFocusReqHandler;
import eu.ralvara.common.model.templog.TempLogInterval;
import eu.ralvara.common.model.templog.TempLogResultsListener;

import java.util.ArrayList;

/**
 * Acts as the focus handler for the result views, so they can ask it to scroll, and as the results
 * listener for the interval view.
 */
public class TempLogFragment extends EventBusFragment implements TempLogFocusReqHandler, TempLogResultsListener {

    public static final String FRAGMENT_TAG = "tempLog";

    // ARGUMENTS
    private static final String ARG_CONNAPP = "connect_app";
    /**
     * These keys must match between the writer newInstance and the reader onCreate; a renamed key
     * silently reads back null or false.
     */
    private static final String ARG_ASSET_TYPE = "asset_type";
    private static final String ARG_ASSET_NAME = "asset_name";
    private static final String ARG_ASSET_INDEX = "asset_idx";
    private static final String ARG_ASSET_OBU_SN = "obu_sn";
    private static final String ARG_ASSET_CONN_TYPE = "conn_type";
    private static final String ARG_ASSET_BT_ADDR = "bt_addr";
    private static final String ARG_ENABLE_CLOUD = "enable_cloud";
    private static final String ARG_ENABLE_BLE = "enable_ble";

    private static final String ARG_ASSET_ID = "asset_id";


    /**
     * The view fields are looked up in onCreateView and stay null before that, or when the layout
     * lacks the id, which is why most uses check them first.
     */
    private TempLogIntervalView mTempLogIntervalView = null;
    private TempLogCloudWrapper mTempLogCloudView = null;
    private TempLogBleWrapper mTempLogBleView = null;
    private NestedScrollView mScrollView = null;

    private String assetType = null;
    private String assetName = null;
    private String obuSerialNumber = null;
    private String assetId = null;
    /**
     * A value of BOTH with no btAddress makes the fragment poll the TEMPERATURES data until it
     * finds this asset's address.
     */
    private TemperatureAsset.AssetConnectionType connType = null;
    /**
     * Starts as the argument value. It is later filled from a matching TemperaturesEvent asset or,
     * in connect-app mode, from the device connected in the latest log.
     */
    private String btAddress = null;
    /**
     * Set by toggleBleSearch. While true, each DevMgrDataEvent schedules another device-list
     * request.
     */
    private boolean btSearchActive = false;
    /**
     * Address of the device the latest TempLog reports as connected; onDestroy uses it to send
     * DEV_DISCONNECT.
     */
    private String mConnBleDeviceAdress = null;
    private boolean enableCloud = false;
    private boolean enableBle = false;

    private View ble_error_wrapper;
    private TextView ble_error_msg;

    private boolean isConnectApp = false;


    public TempLogFragment() {
        // Required empty public constructor
    }


    public static TempLogFragment newInstance() {
        return new TempLogFragment();
    }

    /**
     * Creates a BLE-only, connect-app instance with no asset name or id, so TEMP_LOG requests
     * carry a null asset id and the header stays hidden.
     */
    public static TempLogFragment newInstanceBleOnly() {
        return newInstance(null, null, null, 0, null, TemperatureAsset.AssetConnectionType.BLE_DATA, null,
                false, true, true);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment with the provided parameters.
     *
     * @return A new instance of fragment TempLogFragment.
     */
    public static TempLogFragment newInstance(String assetType, String assetName, String assetId, int assetIndex, String obuSerialNumber,
                                              TemperatureAsset.AssetConnectionType connType, String btAddress, boolean enableCloud, boolean enableBle) {
        // Same as the full factory, with connect-app mode off.
        return newInstance(assetType, assetName, assetId, assetIndex, obuSerialNumber, connType, btAddress, enableCloud, enableBle, false);
    }

    /**
     * connType goes in as a Serializable, so the enum is kept when the system recreates the
     * fragment from its arguments.
     */
    public static TempLogFragment newInstance(String assetType, String assetName, String assetId, int assetIndex, String obuSerialNumber,
                                              TemperatureAsset.AssetConnectionType connType, String btAddress, boolean enableCloud, boolean enableBle, boolean isConnectApp) {
        TempLogFragment fragment = new TempLogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_CONNAPP, isConnectApp);
        args.putString(ARG_ASSET_TYPE, assetType);
        args.putString(ARG_ASSET_NAME, assetName);
        args.putString(ARG_ASSET_ID, assetId);
        args.putInt(ARG_ASSET_INDEX, assetIndex);
        args.putString(ARG_ASSET_OBU_SN, obuSerialNumber);
        args.putSerializable(ARG_ASSET_CONN_TYPE, connType);
        args.putString(ARG_ASSET_BT_ADDR, btAddress);
        args.putBoolean(ARG_ENABLE_CLOUD, enableCloud);
        args.putBoolean(ARG_ENABLE_BLE, enableBle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment made by newInstance() has no arguments, so every field keeps its default:
        // null strings, cloud and BLE disabled, connect-app mode off.
        if (getArguments() != null) {
            isConnectApp = getArguments().getBoolean(ARG_CONNAPP);
            assetType = getArguments().getString(ARG_ASSET_TYPE);
            assetName = getArguments().getString(ARG_ASSET_NAME);
            assetId = getArguments().getString(ARG_ASSET_ID);
            obuSerialNumber = getArguments().getString(ARG_ASSET_OBU_SN);
            // A missing key gives null here, and casting null to the enum is allowed, so connType
            // can be null.
            connType = (TemperatureAsset.AssetConnectionType) getArguments().getSerializable(ARG_ASSET_CONN_TYPE);
            btAddress = getArguments().getString(ARG_ASSET_BT_ADDR);
            enableCloud = getArguments().getBoolean(ARG_ENABLE_CLOUD);
            enableBle = getArguments().getBoolean(ARG_ENABLE_BLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_templog, container, false);

        mScrollView = rootView.findViewById(R.id.scrollView);

        // Header
        LinearLayout headerWrapper = rootView.findViewById(R.id.header_wrapper);
        // Connect-app mode hides the header, because that mode may have no asset name or type to
        // show.
        if (headerWrapper != null) {
            if (isConnectApp) {
                headerWrapper.setVisibility(View.GONE);
            } else {
                headerWrapper.setVisibility(View.VISIBLE);
                ImageView tempAssetIconView = rootView.findViewById(R.id.header_tempasset_type);
                if (tempAssetIconView != null) {
                    // The icon is picked by exact string match: "Truck" gives the truck icon and
                    // "BLE_DEV" the Bluetooth icon. Any other value, including null or "truck",
                    // falls through to the trailer icon.
                    int iconResId = ("Truck".equals(assetType)) ? R.drawable.ic_truck_asset : (("BLE_DEV".equals(assetType)) ? R.drawable.ic_bluetooth : R.drawable.ic_trailer_asset);
                    tempAssetIconView.setImageResource(iconResId);
                }
                TextView assetNameView = rootView.findViewById(R.id.header_tempasset_name);
                if (assetNameView != null) {
                    assetNameView.setText((assetName == null) ? "" : assetName);
                }
            }
        }

        // Interval
        mTempLogIntervalView = rootView.findViewById(R.id.temp_log_interval_view);
        // The interval view gets the asset and mode flags before any data arrives; updateAsset and
        // the TemperaturesEvent handler call initAsset again once btAddress becomes known.
        if (mTempLogIntervalView != null) {
            mTempLogIntervalView.setVisibility(View.VISIBLE);
            mTempLogIntervalView.initAsset(assetId, btAddress, connType, enableCloud, enableBle, isConnectApp);
            mTempLogIntervalView.setTempLogResultsListener(this);
        }

        // BLE results
        mTempLogBleView = rootView.findViewById(R.id.temp_log_ble_wrapper);
        // Both result views start hidden. requestFocus scrolls to the cloud view only when it is
        // visible and otherwise to the BLE view.
        if (mTempLogBleView != null) {
            mTempLogBleView.setVisibility(View.GONE);
            mTempLogBleView.setFocusReqHandler(this);
        }
        // These two views are handed to BleViewHelper on every visible DevMgrDataEvent.
        ble_error_wrapper = rootView.findViewById(R.id.ble_error_wrapper);
        ble_error_msg = rootView.findViewById(R.id.ble_error_msg);

        // Cloud results
        mTempLogCloudView = rootView.findViewById(R.id.temp_log_cloud_wrapper);
        if (mTempLogCloudView != null) {
            mTempLogCloudView.setVisibility(View.GONE);
            mTempLogCloudView.setFocusReqHandler(this);
            mTempLogCloudView.initAsset(assetId, assetName, obuSerialNumber);
        }


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the interval view with null data, so state from before the pause is not shown
        // until fresh data arrives.
        invalidateTempLogIntervalView();
        Common.updateActionbarTitle(getActivity(), getString(R.string.cfc_temp_log_short), true);

        // Request temp log data, and device data if bluetooth search is enabled
        ServiceConnectedActivity rtActivity = (ServiceConnectedActivity)getActivity();

        // The reply callback is empty, so nothing is done with the direct reply to this request.
        if (rtActivity != null) {
            rtActivity.setDrawerIndicatorEnabled(false);
            rtActivity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TEMP_LOG, assetId)), message -> {
            }, 30000);
        }

        // Starts the asset-address lookup loop that continues in the TemperaturesEvent handler.
        requestTempAssetUpdate();

        // In connect-app mode this sends nothing and btSearchActive stays false, so the
        // device-list request below is skipped.
        toggleBleSearch(enableBle);

        // This check must follow toggleBleSearch, which sets btSearchActive; checked earlier, it
        // would see the previous state. The request starts the device-list polling that the
        // DevMgrDataEvent handler keeps going.
        if (btSearchActive && rtActivity != null) {
            rtActivity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DEVCONN_DATA, DevConnData.DataReqType.DEVICES.toString())), message -> {
            }, 30000);
        }

    }


    /**
     * The search is stopped only when the driver config enables the BLE data connection; otherwise
     * btSearchActive and the running search are left as they are.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Stop BLE search if BLE data connection is enabled
        if (!isConnectApp) {
            ConfigHelper configHelper = new ConfigHelper(Application.getInstance().getDriver());
            if (configHelper.isBleDataConnectionEnabled()) {
                toggleBleSearch(false);
            }
        }
    }

    /**
     * The device is disconnected before the reset command is sent, and both result views are
     * cleared before super.onDestroy. The reset is sent in both modes; only the disconnect depends
     * on isConnectApp.
     */
    @Override
    public void onDestroy() {
        if (!isConnectApp) {
            disconnectBleDevice();
        }

        ServiceConnectedActivity rtActivity = (ServiceConnectedActivity)getActivity();
        if (rtActivity != null) {
            rtActivity.sendMessage(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.REQUEST_TEMP_LOG, TempLog.Cmd.TEMPLOG_RESET_REQ.toString(), null, null)));
        }

        if (mTempLogCloudView != null) {
            mTempLogCloudView.clearData();
        }
        if (mTempLogBleView != null) {
            mTempLogBleView.clearData();
        }
        super.onDestroy();
    }


    /**
     * The flag changes before the activity null check, so it can say true or false even when no
     * start or stop command went out.
     */
    private void toggleBleSearch(boolean enable) {
        if (!isConnectApp) {
            if (enable) {
                btSearchActive = true;
                ServiceConnectedActivity rtActivity = (ServiceConnectedActivity)getActivity();
                if (rtActivity != null) {
                    DriverAction action = new DriverAction(null, DriverAction.Type.DEVCONN_ACTION, DevConnData.Cmd.DEV_SEARCH_START.toString(), null, null);
                    rtActivity.sendMessage(MessageHelper.createMessage(action));
                }
            } else {
                btSearchActive = false;
                ServiceConnectedActivity rtActivity = (ServiceConnectedActivity)getActivity();
                if (rtActivity != null) {
                    DriverAction action = new DriverAction(null, DriverAction.Type.DEVCONN_ACTION, DevConnData.Cmd.DEV_SEARCH_STOP.toString(), null, null);
                    rtActivity.sendMessage(MessageHelper.createMessage(action));
                }

            }
        }
    }

    /**
     * Does nothing when no connected device was seen in a TempLog, because the address is then
     * null or empty.
     */
    private void disconnectBleDevice() {
        if (!StringUtils.isEmpty(mConnBleDeviceAdress)) {
            ServiceConnectedActivity rtActivity = (ServiceConnectedActivity) getActivity();
            if (rtActivity != null) {
                DriverAction action = new DriverAction(null, DriverAction.Type.DEVCONN_ACTION, DevConnData.Cmd.DEV_DISCONNECT.toString(), mConnBleDeviceAdress, null);
                rtActivity.sendMessage(MessageHelper.createMessage(action));
            }
        }

    }

    /**
     * Passing null clears the interval view; onResume uses this to drop stale state.
     */
    public void invalidateTempLogIntervalView() {
        if (mTempLogIntervalView != null) {
            mTempLogIntervalView.updateData(null);
        }
    }


    /**
     * Temp log upates
     *
     */
    public void onEventMainThread(TempLogUpdateEvent event) {
        // A hidden fragment ignores this notice, so no TEMP_LOG request is sent for an off-screen
        // log.
        if (isVisible()) {
            ServiceConnectedActivity rtActivity = (ServiceConnectedActivity) getActivity();
            if (rtActivity != null) {
                rtActivity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TEMP_LOG, assetId)), message -> {
                }, 30000);
            }
        }

    }

    public void onEventMainThread(TempLogEvent event) {
        TempLog tempLog = event.getTempLog();

        // updateAsset runs first so that, in connect-app mode, the interval view is re-initialised
        // with the new address before updateTempIntervalView feeds it the interval. The search
        // state is checked before updateBleDev records the connected address.
        if (isVisible()) {
            updateAsset(tempLog);
            checkBleSearchState(tempLog);
            updateBleDev(tempLog);
            updateTempIntervalView(tempLog);
            updateTempLogCloudView(tempLog);
            updateTempLogBleView(tempLog);
        }

        // Post delayed update request if interval state received no data yet
        if ((tempLog == null) || (tempLog.getInterval() == null) || !tempLog.getInterval().hasReceivedData()) {
            // The delay is the log's own update interval when present, otherwise 5 seconds. For
            // example, a null log gives 5, and a log with update interval 15 gives 15. This
            // scheduling also runs when the fragment is not visible.
            int delaySeconds = ((tempLog != null) && (tempLog.getUpdateInterval() != null)) ? tempLog.getUpdateInterval() : 5;
            Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.TEMP_LOG, assetId), delaySeconds);
        }
    }

    public void onEventMainThread(DevMgrDataEvent event) {
        // When the fragment is hidden nothing is reposted, so the 10-second device polling chain
        // ends there as well.
        if (isVisible()) {
            // While the search is active this reposts itself, so the device list is polled every
            // 10 seconds until btSearchActive turns false.
            BleViewHelper.updateBleErrorMessage(getContext(), ble_error_wrapper, ble_error_msg, event.getDevMgrData(), btSearchActive);

            // Post delayed update request to periodically get updates
            if (btSearchActive) {
                Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.DEVCONN_DATA, DevConnData.DataReqType.DEVICES.toString()), 10);
            }

        }
    }


    /**
     * Stops the search once the interval request has entered one of the five BLE states:
     * requested, user-interrupted, success, timeout or error. A null log or interval leaves the
     * search running.
     */
    private void checkBleSearchState(TempLog log) {
        if (!isConnectApp) {
            // Stop bluetooth search if user initiated or fetching results from device
            if ((log != null) && (log.getInterval() != null)) {
                if (btSearchActive && (log.getInterval().getReqState() == TempLogInterval.TempLogReqState.BLE_REQUESTED
                        || log.getInterval().getReqState() == TempLogInterval.TempLogReqState.BLE_USER_INT
                        || log.getInterval().getReqState() == TempLogInterval.TempLogReqState.BLE_SUCCESS
                        || log.getInterval().getReqState() == TempLogInterval.TempLogReqState.BLE_TIMEOUT
                        || log.getInterval().getReqState() == TempLogInterval.TempLogReqState.BLE_ERROR)
                ) {
                    toggleBleSearch(false);
                }
            }
        }
    }

    /**
     * Becomes null when the log has no BLE data or no connected device. A null log keeps the
     * previous address, so a later disconnect still targets it.
     */
    private void updateBleDev(TempLog log) {
        if (log != null) {
            mConnBleDeviceAdress = ((log.getBleData() != null) && (log.getBleData().getConnectedDevice() != null)) ?
                    log.getBleData().getConnectedDevice().getAddress() : null;
        }
    }


    /**
     * A null log reaches the interval view as null, which is the same value
     * invalidateTempLogIntervalView uses to clear it.
     */
    public void updateTempIntervalView(TempLog log) {
        if (mTempLogIntervalView != null) {
            mTempLogIntervalView.updateData((log != null) ? log.getInterval() : null);
        }
    }

    public void updateTempLogCloudView(TempLog log) {
        if (mTempLogCloudView != null) {
            mTempLogCloudView.updateData(log);
        }
    }

    public void updateTempLogBleView(TempLog log) {
        if (mTempLogBleView != null) {
            mTempLogBleView.updateData(log);
        }
    }

    /**
     * INTERVAL scrolls to the top of the interval view. Any other target scrolls to the top of the
     * cloud view if it is visible, else the BLE view, plus that view's own offset for focusId. If
     * either result view is missing the position stays 0, and a null focusView does nothing.
     */
    @Override
    public void requestFocus(TempLogViews focusView, int focusId) {
        int scrollPos = 0;

        if (focusView != null) {
            switch (focusView) {
                case INTERVAL:
                    scrollPos = mTempLogIntervalView.getTop();
                    break;
                default:
                    if ((mTempLogCloudView != null) && (mTempLogBleView != null)) {
                        if (mTempLogCloudView.getVisibility() == View.VISIBLE) {
                            scrollPos = mTempLogCloudView.getTop() + mTempLogCloudView.getScrollOffset(focusView, focusId);
                        } else {
                            scrollPos = mTempLogBleView.getTop() + mTempLogBleView.getScrollOffset(focusView, focusId);
                        }
                    }
                    break;
            }

            if ((mScrollView != null)) {
                final int targetY = scrollPos;

                // The scroll is posted rather than done now, so it runs after pending layout
                // passes that may still move the views' tops.
                mScrollView.post(new Runnable() {
                    public void run() {
                        mScrollView.scrollTo(0, targetY);
                    }
                });
            }
        }

    }

    /**
     * The fragment adds no offset of its own; the offsets come from the result views in
     * requestFocus.
     */
    @Override
    public int getScrollOffset(TempLogViews focusView, int position) { return 0; }


    /**
     * Results from search
     */
    public void OnUpdateFilteredResults(long intervalSeconds, boolean[] sensorsSelected, ArrayList<TempLogEntry> filteredEntries,
                                        ArrayList<TempLogConfig> configs, FleetDev connectedDevice, String connectedSerialNumber) {
    }

    public void OnUpdateFilteredResultsCloud(TemperatureLog temperatureLog, Integer assetIdx, TemperatureLogFilter filter, TemperatureLog filteredLog) {
    }

    /**
     * Clears both result views the same way onDestroy does, but leaves the BLE connection and the
     * search untouched.
     */
    public void clearResults() {
        if (mTempLogCloudView != null) {
            mTempLogCloudView.clearData();
        }
        if (mTempLogBleView != null) {
            mTempLogBleView.clearData();
        }
    }

    /**
     * Only in connect-app mode, and only when the log carries BLE data: btAddress follows the
     * connected device and becomes null when none is connected. A log without BLE data keeps the
     * old address.
     */
    private void updateAsset(TempLog log) {
        if (isConnectApp) {
            if ((log != null) && (log.getBleData() != null)) {
                FleetDev fleetDev = log.getBleData().getConnectedDevice();
                btAddress = (fleetDev != null) ? fleetDev.getAddress() : null;
                if (mTempLogIntervalView != null) {
                    mTempLogIntervalView.initAsset(assetId, btAddress, connType, enableCloud, enableBle, isConnectApp);
                }
            }
        }
    }

    /**
     * Schedules a TEMPERATURES request with parameter "0" after 5 seconds, only when a BOTH asset
     * has a name but no known address. Once btAddress is set the condition fails and the loop
     * stops.
     */
    private void requestTempAssetUpdate() {
        if (!isConnectApp) {
            if ((connType == TemperatureAsset.AssetConnectionType.BOTH) && (btAddress == null) && (assetName != null)) {
                RequestData request = new RequestData(RequestData.Type.TEMPERATURES, "0");
                Common.postDelayedUpdate(getView(), request, 5);
            }
        }
    }

    public void onEventMainThread(TemperaturesEvent event) {

        // Every TemperaturesEvent is examined, including ones this fragment did not ask for, but
        // only while the address is still unknown.
        if ((connType == TemperatureAsset.AssetConnectionType.BOTH) && (btAddress == null) && (assetName != null)) {
            Temperatures temperatures = event.getTemperatures();
            if ((temperatures != null) && (temperatures.getAssets() != null) && (temperatures.getAssets().length > 0)) {
                for (TemperatureAsset asset : temperatures.getAssets()) {
                    // The first asset with the same name and type BOTH wins. For assets [T1 as
                    // BLE_DATA, T1 as BOTH] with assetName "T1", the second one supplies the
                    // address. assetName cannot be null here because the outer condition checked
                    // it.
                    if (assetName.equals(asset.getAssetName()) && (asset.getConnType() == TemperatureAsset.AssetConnectionType.BOTH)) {
                        btAddress = asset.getBtAddress();
                        if (mTempLogIntervalView != null) {
                            mTempLogIntervalView.initAsset(assetId, btAddress, connType, enableCloud, enableBle, isConnectApp);
                        }
                        break;
                    }
                }
            }
        }
        // Runs after every event, so a missing match, or a match whose address is still null,
        // schedules another lookup in 5 seconds.
        requestTempAssetUpdate();
    }


}
