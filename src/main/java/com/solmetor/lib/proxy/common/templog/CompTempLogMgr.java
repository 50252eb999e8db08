/*
 * Runs one temperature-log request at a time, as allowed by mInterval.canRequest, fetched either
 * from the server through a macro REST request or from a connected BLE device, and tracks its
 * progress in mInterval. requestTempLogCloud and requestTempLogBle check canRequest, start a
 * wall-clock deadline and set the starting state. onTimer then advances the BLE polling machine
 * and expires the deadline, while onResponse finishes a cloud request. Changes are announced by an
 * "Update" event that carries no data, after which callers read getTempLog. The ITempLogMgr
 * methods and the state-machine helpers synchronize on this instance.
 */
package com.solmetor.lib.proxy.common.templog;

import android.content.Context;
import android.util.Log;

import com.torlerel.android.util.RestRequest;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.msg.ETFMessage;
import com.solmetor.lib.proxy.common.remoterequest.MacroRestReqMgr;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestMacroRest;
import com.zendazo.lib_devmgr.btdevconn.IBtSignalStore;
import com.zendazo.lib_devmgr.btdevconn.IBtTempLogStore;
import com.zendazo.lib_devmgr.btdevconn.IDevBtConnection;
import com.zendazo.lib_devmgr.fleetdevmgr.IFleetDevMgr;

import eu.ralvara.common.model.DevMgrData;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.connect.BleAuth;
import eu.ralvara.common.model.connect.BleData;
import eu.ralvara.common.model.connect.BtSignal;
import eu.ralvara.common.model.connect.TempLogBLE;
import eu.ralvara.common.model.templog.TempLog;
import eu.ralvara.common.model.templog.TempLogInterval;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public class CompTempLogMgr
extends
Component
implements
ITempLogMgr,
MacroRestReqMgr.MrRequest.OnResponseFromServer
{
    // --------------------------------------
    // -- constant fields ---

    private static final String TAG = "TempLogMgr";

    // --------------------------------------
    // -- configuration parameters ---

    private boolean mIsCloudReqSupported = false;
    /**
     * Set only by the constructor; canRequest refuses a cloud or BLE request whose flag is false,
     * so a disabled channel leaves the state untouched.
     */
    private boolean mIsBleReqSupported = false;

    // --------------------------------------
    // -- data and transient fields ---

    private final TempLogInterval mInterval = new TempLogInterval( TempLogInterval.TempLogReqState.NONE, null, null);
    /**
     * Absolute deadline in epoch milliseconds of the running request, or null when no request is
     * timed. onTimer calls mInterval.timeout() once it passes, and finishing, aborting or
     * resetting clears it. onResponse also takes a non-null value as a sign that a cloud request
     * is still open.
     */
    private Long mRequestTimeout = null;
    /**
     * Asset id and request UUID of the latest cloud request, passed to TempLogCloudHelper.parse
     * when the answer arrives.
     */
    private String mAssetIdCloudReq = null;
    private String mCloudReqUuid = null;
    /**
     * Parsed cloud answer; set to null when a new cloud request starts, on abort and on reset, and
     * handed out only as a copy through getTempLogCloudCopy.
     */
    private TemperatureLog mTemperatureLogCloud = null;
    /**
     * Target device of the BLE request. Every BLE branch calls btAddress.equals(...) on it, so
     * requestBleInternal must set it before the state machine first runs.
     */
    private String btAddress = null;
    /**
     * Latest BLE snapshot. updateBleData replaces it on every state check and on every getTempLog
     * call, and sets it to null when no DevBtConn component exists.
     */
    private BleData mBleData = null;

    // --------------------------------------
    // -- timeout constants  ---

    private static final int BLE_LIMIT_USER_INT_UI_UPDATE = 10;
    /**
     * Both timeouts are in seconds and become milliseconds in startRequestTimeout; the cloud value
     * is also sent to the server with the request.
     */
    public static long TEMPLOG_REQUEST_TIMEOUT_BLE = 310;              // seconds
    public static long TEMPLOG_REQUEST_TIMEOUT_CLOUD = 900;            // seconds

    // --------------------------------------
    // -- helper fields

    // timer ticks until the next ble state check
    private int ble_counter_state_check = 5;
    /**
     * The counter is incremented before it is compared. With a limit of 3 or 5, a counter set to 3
     * or 5 triggers a check on the very next tick (4 >= 3, 6 >= 5), while a counter set to 0 waits
     * the full limit, for example three ticks with a limit of 3.
     */
    private int ble_limit_state_check = 5;

    /**
     * Counts consecutive checks that end in BLE_USER_INT; it is cleared whenever a check ends in
     * another state.
     */
    private int ble_counter_user_int_ui_update = 0;

    // --------------------------------------
    // -- constructors  ---

    public CompTempLogMgr(String name, Context context, boolean isCloudReqSupported, boolean isBleReqSupported)
    {
        super(name);
        this.mIsCloudReqSupported = isCloudReqSupported;
        this.mIsBleReqSupported = isBleReqSupported;
    }

    // --------------------------------------
    // -- Runtime override methods ---

    @Override
    public void onTimer( int timerId )
    {
        // The BLE machine runs first and the deadline is checked after it, so one tick can send
        // two notifications. timerId is not read, so every call drives both steps.
        if(runBleStateMachine()) {
            sendStatusUpdateNotification();
        }

        if(mRequestTimeout != null) {
            long now = (new Date()).getTime();
            long diff = mRequestTimeout - now;
            // Zero or less means the deadline has passed. Clearing mRequestTimeout before calling
            // mInterval.timeout() makes the timeout fire only once per request.
            if (diff <= 0) {
                Log.d("TmpLog", "timeout reached");
                mRequestTimeout = null;
                mInterval.timeout();
                sendStatusUpdateNotification();
            }
        }
    }

    @Override
    public void onLoad() 
    {
// nothing todo
    }

    @Override
    public void onShutdown()
    {
// nothing todo
    }

    @Override
    public void trigger(ETFMessage msg)
    {
        // not needed
    }

    // --------------------------------------
    // -- state machine ---

    private void sendStatusUpdateNotification() {
        // The event has no payload, so receivers learn only that something changed and must read
        // the state through getTempLog.
        sendPublicAppEventMessage(ITempLogMgr.SHORT_NAME, "Update", "IND", null);
    }

    /**
     * Returns true when a state check changed the request state or forced a UI refresh. It acts
     * only in the active BLE states and only once ble_limit_state_check is reached. Each check
     * rebuilds mBleData and looks up the FleetDevMgr and DevBtConn components. If the device data
     * or the templog store is missing, the check does nothing and reports no change.
     */
    private synchronized boolean runBleStateMachine() {

        boolean changed = false;

        // is ble aktive
        if(TempLogBleHelper.isActiveBleState( mInterval.getReqState() )) {
            ble_counter_state_check++;
            if( ble_counter_state_check >= ble_limit_state_check ) {
                // time to check ble state

                // read the ble data
                updateBleData();

                BleAuth ba = (mBleData != null) ? mBleData.getBleAuth() : null;
                // Kept to compute changed at the end; the BLE_USER_INT branch sets it to null to
                // force a notification.
                TempLogInterval.TempLogReqState orig_state = mInterval.getReqState();

                // get signal store of connected device
                IFleetDevMgr fleetDevMgr = (IFleetDevMgr) com.torlerel.rt.core.Runtime.getComponent("FleetDevMgr");
                DevMgrData dmd = null;
                if(fleetDevMgr != null) {
                    dmd = fleetDevMgr.getDevConnData();
                }

                // get templog store for connected device
                IDevBtConnection devBtConn = (IDevBtConnection) com.torlerel.rt.core.Runtime.getComponent("DevBtConn");
                IBtTempLogStore tempLogStore = null;
                if (devBtConn != null) {
                    tempLogStore = devBtConn.getTempLogStore();
                }

                if( dmd != null && tempLogStore != null ) {

                    // The connected device here comes from the fleet manager's data, while
                    // updateBleData reads DevBtConn's connected device. Only this one decides the
                    // branches below.
                    FleetDev connectedDeviceMainThread = dmd.mConnectedDevice;

                    // Stays NOT_CONNECTED unless the device is connected, in which case the
                    // device's own code replaces it.
                    FleetDev.ble_error_code mBleErrorCode = FleetDev.ble_error_code.NOT_CONNECTED;
                    {
                        // update bleErrorCode
                        if( connectedDeviceMainThread != null && connectedDeviceMainThread.isConnected() ) {
                            mBleErrorCode = connectedDeviceMainThread.getBleErrorCode();
                        }
                    }

                    // Three cases. If the target device is connected, authorisation is checked. If
                    // a connection to the target is already requested, the machine waits.
                    // Otherwise a connection is started.
                    if (mInterval.getReqState() == TempLogInterval.TempLogReqState.BLE_CONNECTING ) {
                        Trace.d(TAG, "BLE_CONNECTING::");
                        // btAddress is the receiver of equals, so the request must have set it. A
                        // device connected under another address falls through to the connect
                        // case.
                        if( connectedDeviceMainThread != null && btAddress.equals(connectedDeviceMainThread.getAddress())
                                && connectedDeviceMainThread.isConnected() ) {
                            // connected -> check authorization aka BleAuth
                            if (ba != null && ba.getBleError() == FleetDev.ble_error_code.OK) {
                                Trace.d(TAG, "BLE_CONNECTING::connected:BleAuth:ok -> switch to BLE_REQUESTED");
                                // With the limit set to 3 below, a counter of 3 makes the next
                                // tick check again at once (4 >= 3).
                                ble_counter_state_check = 3;
                                mInterval.onBleState(TempLogInterval.TempLogReqState.BLE_REQUESTED);

                                // request data
                                TempLogBLE tlr = tempLogStore.requestTempLog(mInterval.getStartTime(), mInterval.getEndTime());
                                mBleData.updateTempLog( tlr );

                            } else if( mBleErrorCode != null && ba != null ) {
                                Trace.d(TAG, "BLE_CONNECTING::connected -> switch to BLE_USER_INT");
                                ble_counter_state_check = 3;

                                // switch to user interaction
                                mInterval.onBleState(TempLogInterval.TempLogReqState.BLE_USER_INT);

                            } else {
                                Trace.d(TAG, "BLE_CONNECTING::connected -> wait for ble_error_code and bleAuth");
                            }

                        } else if( dmd.mRequestedDevice != null && btAddress.equals(dmd.mRequestedDevice.getAddress())) {
                            Trace.d(TAG, "BLE_CONNECTING::waiting");
                            // A counter of 0 with a limit of 5 leaves five ticks for the pending
                            // connection before the next check.
                            ble_counter_state_check = 0;

                        } else {
                            Trace.d(TAG, "BLE_CONNECTING::connecting to:"+ btAddress);
                            ble_counter_state_check = 0;

                            // fleetDevMgr is not null here, since dmd is only set when it exists.
                            fleetDevMgr.connectDevice(btAddress, null, null);
                        }

                    } else if (mInterval.getReqState() == TempLogInterval.TempLogReqState.BLE_USER_INT) {
                        Trace.d(TAG, "BLE_USER_INT::");
                        if( connectedDeviceMainThread != null && btAddress.equals(connectedDeviceMainThread.getAddress())
                                && connectedDeviceMainThread.isConnected() ) {

                            Trace.d(TAG, "BLE_USER_INT::connected");

                            // connected -> check authorization aka BleAuth
                            if (ba != null && ba.getBleError() == FleetDev.ble_error_code.OK) {
                                Trace.d(TAG, "BLE_USER_INT::connected:BleAuth:ok -> switch to BLE_REQUESTED");
                                ble_counter_state_check = 3;
                                mInterval.onBleState(TempLogInterval.TempLogReqState.BLE_REQUESTED);

                                // request templog
                                TempLogBLE tlr = tempLogStore.requestTempLog(mInterval.getStartTime(), mInterval.getEndTime());
                                mBleData.updateTempLog(tlr);

                            } else {
                                ble_counter_state_check = 0;
                            }

                        } else {
                            Trace.d(TAG, "BLE_USER_INT::not connected -> switch to BLE_CONNECTING");
                            // A counter of 5 with the limit of 5 set below makes the next tick
                            // check again at once (6 >= 5).
                            ble_counter_state_check = 5;

                            // switch to connecting, checked again on the next tick
                            mInterval.onBleState(TempLogInterval.TempLogReqState.BLE_CONNECTING);
                        }

                        // While the state stays BLE_USER_INT, every tenth check clears orig_state
                        // so that changed becomes true. With a check every three ticks, that is
                        // one notification about every 30 ticks.
                        if(mInterval.getReqState() == TempLogInterval.TempLogReqState.BLE_USER_INT) {
                            ble_counter_user_int_ui_update++;
                            if(ble_counter_user_int_ui_update >= BLE_LIMIT_USER_INT_UI_UPDATE) {
                                ble_counter_user_int_ui_update = 0;

                                // force ui update
                                orig_state = null;
                            }
                        } else {
                            ble_counter_user_int_ui_update = 0;
                        }

                    } else if (mInterval.getReqState() == TempLogInterval.TempLogReqState.BLE_REQUESTED) {
                        Trace.d(TAG, "BLE_REQUESTED::");
                        if (connectedDeviceMainThread != null && btAddress.equals(connectedDeviceMainThread.getAddress())
                                && connectedDeviceMainThread.isConnected()) {

                            // connected -> check authorization aka BleAuth
                            if (ba != null && ba.getBleError() == FleetDev.ble_error_code.OK) {
                                Trace.d(TAG, "BLE_REQUESTED::connected:BleAuth:ok ");

                                TempLogBLE tlr = tempLogStore.getTempLog();
                                if (tlr != null) {
                                    Trace.d(TAG, "BLE_REQUESTED::connected:BleAuth:ok ");

                                    if (tlr.getState() == TempLogBLE.TempLogState.NONE) {
                                        // nothing requested yet -> request templog
                                        tlr = tempLogStore.requestTempLog(mInterval.getStartTime(), mInterval.getEndTime());
                                        mBleData.updateTempLog(tlr);

                                    } else {
                                        // error case
                                        if (tlr.getState() == TempLogBLE.TempLogState.ERROR ||
                                                tlr.getState() == TempLogBLE.TempLogState.ERROR_REQUEST ||
                                                tlr.getState() == TempLogBLE.TempLogState.ERROR_DATA_LEN ||
                                                tlr.getState() == TempLogBLE.TempLogState.ERROR_SERVICE_NOT_ENABLED ||
                                                tlr.getState() == TempLogBLE.TempLogState.ERROR_PIN_MISSING ||
                                                tlr.getState() == TempLogBLE.TempLogState.ERROR_PIN_WRONG) {
                                            Trace.d(TAG, "BLE_REQUESTED::connected:tempLog.getState():" + tlr.getState().toString() + " switching to BLE_USER_INT");
                                            ble_counter_state_check = 3;

                                            mInterval.onBleState(TempLogInterval.TempLogReqState.BLE_USER_INT);
                                        } else {
                                            if (tlr.getState() == TempLogBLE.TempLogState.DATA_RECEIVED) {
                                                Trace.d(TAG, "BLE_REQUESTED::connected:tempLog.getState():DATA_RECEIVED switching to BLE_SUCCESS");
                                                ble_counter_state_check = 3;

                                                mInterval.onBleState(TempLogInterval.TempLogReqState.BLE_SUCCESS);
                                            } else if (tlr.getState() == TempLogBLE.TempLogState.TIMEOUT) {
                                                Trace.d(TAG, "BLE_REQUESTED::connected:tempLog.getState():BLE_TIMEOUT switching to BLE_TIMEOUT");
                                                ble_counter_state_check = 3;

                                                mInterval.onBleState(TempLogInterval.TempLogReqState.BLE_TIMEOUT);

                                                // A device timeout ends the request, so the local
                                                // deadline is dropped and onTimer will not also call
                                                // mInterval.timeout().
                                                mRequestTimeout = null;
                                            }
                                        }
                                    }
                                }
                                // Runs after every outcome of the authorised branch and replaces
                                // the 3 set by a transition above. The next check therefore
                                // follows after the full limit of three ticks.
                                ble_counter_state_check = 0;

                            } else {
                                // no auth -> user intervention
                                ble_counter_state_check = 3;

                                mInterval.onBleState(TempLogInterval.TempLogReqState.BLE_USER_INT);
                            }
                        } else {
                            Trace.d(TAG, "BLE_REQUESTED::not connected -> switch to BLE_CONNECTING");
                            ble_counter_state_check = 5;

                            mInterval.onBleState(TempLogInterval.TempLogReqState.BLE_CONNECTING);
                        }

                    }

                    // set limit interval here
                    if (mInterval.getReqState() == TempLogInterval.TempLogReqState.BLE_CONNECTING) {
                        ble_limit_state_check = 5;
                    } else if (mInterval.getReqState() == TempLogInterval.TempLogReqState.BLE_USER_INT) {
                        ble_limit_state_check = 3;
                    } else {
                        ble_limit_state_check = 3;
                    }

                    // Enum constants are singletons, so comparing references is enough; the forced
                    // null makes this true whenever a state is set.
                    changed = (orig_state != mInterval.getReqState());
                }
            }
        } else {
            // default
            ble_counter_state_check = 0;
            ble_limit_state_check = 5;
        }

        return changed;
    }

    // --------------------------------------
    // --- protected methods  ---

    private synchronized void requestBleInternal(final String btAddress, final Long startTime, final Long endTime) {

        // reset
        {
            IDevBtConnection devBtConn = (IDevBtConnection) com.torlerel.rt.core.Runtime.getComponent("DevBtConn");
            if (devBtConn != null) {
                IBtTempLogStore tempLogStore = devBtConn.getTempLogStore();
                if (tempLogStore != null) {
                    tempLogStore.resetTempLogData();
                }
            }
        }

        this.btAddress = btAddress;
        startRequestTimeout(TEMPLOG_REQUEST_TIMEOUT_BLE);
        mInterval.startRequest( TempLogInterval.TempLogReqState.BLE_CONNECTING, startTime, endTime);
        // Setting the counter to the limit lets the increment in runBleStateMachine pass it at
        // once (limit 5 gives counter 6 >= 5), so the first check happens within this call.
        ble_counter_state_check = ble_limit_state_check;

        // start it
        runBleStateMachine();
    }

    /**
     * Builds a new BleData from DevBtConn: the device's error code (NOT_CONNECTED unless
     * connected), BleAuth, the store's current templog and a signal list. The list is null without
     * a signal store; otherwise it holds only the imei signal if present, so it can be empty.
     */
    private synchronized void updateBleData() {

        IDevBtConnection devBtConn = (IDevBtConnection) com.torlerel.rt.core.Runtime.getComponent("DevBtConn");
        if( devBtConn != null ) {
            FleetDev connectedDeviceMainThread = devBtConn.getConnectedDevice();

            FleetDev.ble_error_code mBleErrorCode = FleetDev.ble_error_code.NOT_CONNECTED;
            {
                // update bleErrorCode
                if( connectedDeviceMainThread != null && connectedDeviceMainThread.isConnected() ) {
                    mBleErrorCode = connectedDeviceMainThread.getBleErrorCode();
                }
            }

            BleAuth ba = devBtConn.getBleAuth();

            ArrayList<BtSignal> signals = null;
            IBtSignalStore signalStore = devBtConn.getSignalStore();
            if(signalStore != null) {
                signals = new ArrayList<>();
                BtSignal imei = signalStore.getSignal("imei");
                if(imei != null) {
                    signals.add( imei );
                }
            }

            TempLogBLE tlr = null;
            IBtTempLogStore tempLogStore = devBtConn.getTempLogStore();
            if( tempLogStore != null ) {
                tlr = tempLogStore.getTempLog();
            }

            mBleData = new BleData(signals, mBleErrorCode, tlr, connectedDeviceMainThread, ba);

        } else {
            mBleData = null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // ITempLogMgr
    // ---------------------------------------------------------------------------------------------

    // --------------------------------------
    // --- predicates  ---

    private synchronized TempLogInterval getIntervalCopy() {

        // A new object with the same state and times, so callers cannot change mInterval through
        // it.
        return new TempLogInterval( mInterval.getReqState(), mInterval.getStartTime(), mInterval.getEndTime());
    }

    private synchronized BleData getBleDataCopy() {

        // Returns the freshly built snapshot itself rather than a copy, and as a side effect
        // replaces mBleData used by the state machine.
        updateBleData();

        if( mBleData != null) {
            return mBleData;
        }
        return null;
    }

    private synchronized TemperatureLog getTempLogCloudCopy() {

        if(mTemperatureLogCloud != null) {

            return mTemperatureLogCloud.getCopy();
        }

        return null;
    }

    @Override
    public synchronized TempLog getTempLog() {
        // Each call rebuilds the BLE snapshot, so the returned TempLog reflects the device at the
        // time of the call.
        return new TempLog( getIntervalCopy(), getBleDataCopy(), getTempLogCloudCopy());
    }

    // ---------------------------------------------------------------------------------------------
    // MacroRestReqMgr.MrRequest.OnResponseFromServer
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onResponse(JSONObject resp)
    {
        boolean changed = false;
        Log.d("TmpLog", "onResponseRaw: "+resp.toString());

        // check timer and state
        if (mRequestTimeout != null && mInterval.getReqState() == TempLogInterval.TempLogReqState.CLOUD_REQUESTED) {
            // Start and end come from the running interval as milliseconds. The result replaces
            // any earlier parsed answer, even when its type does not end the request.
            mTemperatureLogCloud = TempLogCloudHelper.parse(resp, mAssetIdCloudReq, new Date(mInterval.getStartTime()), new Date(mInterval.getEndTime()), mCloudReqUuid, true );
            if (mTemperatureLogCloud != null) {

                // filter events by state
                switch (mTemperatureLogCloud.getResponseType()) {
                    case DATA_RECEIVED:
                    case DATA_ERROR:
                    case NO_DATA_RECEIVED:
                        // stop timer
                        mRequestTimeout = null;

                        mInterval.onResult(TempLogCloudHelper.translateCloudResult(mTemperatureLogCloud.getResponseType()));
                        changed = true;
                        break;
                    default:
                        break;
                }
            }

            if(changed) {
                sendStatusUpdateNotification();
            }

            Log.d(TAG, "onResponse -> resType: " + ((mTemperatureLogCloud != null && mTemperatureLogCloud.getResponseType() != null) ? mTemperatureLogCloud.getResponseType().toString() : "null"));

        } else {
            Log.d(TAG, "onResponse -> received unhandled response -> reqState: " + ((mInterval.getReqState() != null) ? mInterval.getReqState().toString() : "null"));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // CompTempLogMgr
    // ---------------------------------------------------------------------------------------------

    private synchronized void requestCloudInternal(final String assetId, final Long startTime, final Long endTime) {

        // Sends the REST request with a fresh UUID and the cloud timeout. It then records the
        // asset id and UUID for parsing, starts a local deadline of the same length, sets
        // CLOUD_REQUESTED and drops the previous cloud result.
        RestRequest request = TempLogCloudHelper.buildRestRequest(assetId, startTime, endTime );

        RemoteRequestMacroRest remReq = new RemoteRequestMacroRest("ReqTempLogX", request, this);
        final String requestUuid = UUID.randomUUID().toString();

        remReq.requestAtServer(null, TEMPLOG_REQUEST_TIMEOUT_CLOUD, requestUuid);

        mAssetIdCloudReq = assetId;
        mCloudReqUuid = requestUuid;

        startRequestTimeout(TEMPLOG_REQUEST_TIMEOUT_CLOUD);
        mInterval.startRequest( TempLogInterval.TempLogReqState.CLOUD_REQUESTED, startTime, endTime);
        mTemperatureLogCloud = null;

    }

    private void startRequestTimeout(long sec) {
        // Converts seconds to an absolute epoch deadline: 310 seconds at now = 1,000,000 ms gives
        // 1,310,000 ms.
        mRequestTimeout = (new Date()).getTime() + sec * 1000;
        Log.d("TmpLog", "startRequestTimeout: "+mRequestTimeout);
    }

    // --------------------------------------
    // --- commands ---

    @Override
    public synchronized TempLog abortActiveRequest() {

        try {
            // check if a request is active
            if (mRequestTimeout != null) {

                // Only a timed request in CLOUD_REQUESTED or BLE_REQUESTED is aborted.
                // BLE_CONNECTING, BLE_USER_INT or no pending deadline leave everything unchanged,
                // and the snapshot is returned either way.
                if (mInterval.getReqState() == TempLogInterval.TempLogReqState.CLOUD_REQUESTED ||
                        mInterval.getReqState() == TempLogInterval.TempLogReqState.BLE_REQUESTED) {
                    // reset
                    mRequestTimeout = null;
                    mAssetIdCloudReq = null;
                    mCloudReqUuid = null;
                    mTemperatureLogCloud = null;
                    mInterval.reset();
                }
            }
        } catch(Exception e) {
            Trace.e(TAG, "failed to request cloud templog", e);
        }

        return getTempLog();
    }

    @Override
    public synchronized TempLog resetData() {

        try {
            // Clears the interval and all cloud request data unconditionally, even in the middle
            // of a request. btAddress keeps its value, and getTempLog rebuilds the BLE snapshot
            // anyway.
            mInterval.reset();

            mAssetIdCloudReq = null;
            mCloudReqUuid = null;
            mTemperatureLogCloud = null;
            mRequestTimeout = null;

        } catch(Exception e) {
            Trace.e(TAG, "failed to reset data", e);
        }

        return getTempLog();
    }

    @Override
    public synchronized TempLog requestTempLogCloud(String assetId, String startTime, String endTime) {

        try {
            if (canRequest(true)) {
                // The times are parsed as decimal longs and later used as Date milliseconds. A
                // malformed string throws before the request starts, is logged, and the unchanged
                // snapshot is returned.
                requestCloudInternal(assetId, Long.parseLong(startTime), Long.parseLong(endTime));
            }
        } catch(Exception e) {
            Trace.e(TAG, "failed to request cloud templog", e);
        }

        return getTempLog();
    }

    @Override
    public synchronized TempLog requestTempLogBle(String btAddress, String startTime, String endTime) {

        try {
            if (canRequest(false)) {
                // Same parsing and error handling as the cloud request; the request starts only
                // when BLE is supported and mInterval accepts a new request.
                requestBleInternal(btAddress, Long.parseLong(startTime), Long.parseLong(endTime));
            }
        } catch(Exception e) {
            Trace.e(TAG, "failed to request cloud templog", e);
        }

        return getTempLog();
    }

    /**
     * Checks the channel's support flag first, then mInterval; either refusal makes the calling
     * command return the unchanged snapshot.
     */
    private boolean canRequest(boolean isCloud) {
        if(isCloud && !mIsCloudReqSupported) {
            return false;
        }
        if(!isCloud && !mIsBleReqSupported) {
            return false;
        }

        if( !mInterval.canRequest() ) {
            // templog request in already progress
            return false;
        }
        return true;
    }
}
