package com.solmetor.app.proxy.standalone.appmgr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Messenger;
import android.preference.PreferenceManager;
import com.torlerel.android.comp.config.ConfigErrorCodes;
import com.torlerel.android.comp.config.IConfig;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.solmetor.app.android.core.AssetIdSupplier;
import com.solmetor.app.android.core.helper.DeviceIdHelper;
import com.solmetor.app.proxy.standalone.R;
import com.solmetor.lib.proxy.common.SygicProxyHelper;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import com.solmetor.lib.proxy.common.couplingctrl.CouplingCtrlHelper;
import com.solmetor.lib.proxy.common.couplingctrl.ICouplingCtrl;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestBase;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestMacroRest;
import eu.ralvara.common.model.CommunicationState;
import eu.ralvara.common.model.ConfigItem;
import eu.ralvara.common.model.CouplingState;
import eu.ralvara.common.model.Diagnose;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.InitResponse;
import eu.ralvara.common.model.LoginState;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.StatusNotification;
import eu.ralvara.common.model.Vehicle;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Application Manager Component
 */
public class CompAppMgr extends CompAppMgrBase {

    private final RemoteRequestMacroRest mRemoteReqAssetName;

    private boolean m_bIsScanCtrlMissing;
    private int mDemoState = 0;

    private Vehicle getCurrentVehicle(CouplingState cplSt ) {
        Vehicle currentVeh = new Vehicle();

        // Without a given coupling state, ask the coupling controller for the current one
        if(cplSt == null)
        {
            // If the coupling controller is not registered, cplSt stays null and an empty Vehicle
            // is returned.
            ICouplingCtrl ctrl = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent( "CouplingCtrl" );
            if(ctrl != null) {
                cplSt = ctrl.getCurrentCouplingState();
            }
        }

        if(cplSt != null) {
            String vehName = CouplingCtrlHelper.getCurrentTruckNameFromCouplingState( cplSt );
            // Requested name and state are copied even when no current truck is known.
            currentVeh.setRequestedName( CouplingCtrlHelper.getRequestedTruckNameFromCouplingState(cplSt) );
            currentVeh.setRequestedState( CouplingCtrlHelper.getRequestedTruckStateFromCouplingState(cplSt) );
            // Without a current truck, id and name are set to null explicitly rather than left at
            // the Vehicle defaults.
            if( vehName != null ) {
                currentVeh.setUniqueId(vehName);
                currentVeh.setName(vehName);
            }
            else {
                currentVeh.setUniqueId(null);
                currentVeh.setName(null);
            }
        }
        return currentVeh;
    }

    /** set up the user/driver id at startup */
    private void updateDriverInfoAtStartup() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

        if (FlavorConfig.isPersonalizationSettings()) {
            // With no stored id the empty string is written as the driver id.
            String id_from_shared_pref = sharedPref.getString("personalization_id", "");
            setDriverId(id_from_shared_pref);
            // Android keeps these listeners as weak references, so the listener must stay
            // referenced by a field to keep receiving changes.
            sharedPref.registerOnSharedPreferenceChangeListener(mSharedPreferencesChangedListener);

        } else if (!FlavorConfig.isLoginEnabled() || FlavorConfig.isDriverIdFromTruckEnabled()) {
            // No login in the app: mark the driver id as not available
            IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
            if (dataMgr != null) {
                dataMgr.setSignalStatusNotAvailable("int_Driv1Id", "no_app_login");
            }

            // REMOVE FURTHER APP DATA
            sharedPref.edit().remove("cache.username").remove("cache.logintime").apply();
        }
    }

    @Override
    protected void handleRequestInit(Messenger replyTo, RequestData reqData, int uid) {
        InitResponse init = new InitResponse();
        // Login is required only when app login is enabled and the driver id does not come from
        // the truck; item 49 in getConfigItems uses the same condition, so change both together.
        init.setLoginRequired(FlavorConfig.isLoginEnabled() && !FlavorConfig.isDriverIdFromTruckEnabled());
        // "99" is also the value sent with NEW_DRIVER_RECEIVED in sendDriverUpdateNotification.
        init.setDriverId("99");

        if (!FlavorConfig.isDemoModeEnabled()) {
            init.setDriverId("99");
        }

        init.setConfig(getConfigItems());
        sendReplySuccess(replyTo, init, uid);
    }

    @Override
    protected void handleRequestDiagnostics(Messenger replyTo, RequestData reqData, int uid) {
        // Traces under the base class tag, like the other handlers here.
        Trace.d("CompAppMgrBase", "APP: -> RequestData: Diagnostics");
        DiagnoseValues diagValues = new DiagnoseValues(mContext);

        // Connection to Server
        String serverConnStr = mContext.getString(R.string.notconnected);
        if (RemoteRequestBase.isConnectedToServer()) {
            serverConnStr = mContext.getString(R.string.connected);
        }
        diagValues.value[diagValues.iConnectionToServer] = serverConnStr;

        String assetName = null;
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");

        //  in case of button refresh AssetName: REQUEST ASSET NAME AGAIN FROM SERVER
        if ("REFRESH_ASSET_NAME".equals(reqData.getId()) && mRemoteReqAssetName != null) {
            if(dataMgr != null){
                dataMgr.setSignalStatusInvalid("int_asset_name_slapp","reset");
                Trace.d("CompAppMgrBase","reset asset name signal for sl app");
            }
            mRemoteReqAssetName.requestAtServer(null);
        }
        else if(dataMgr != null){
            // Current Asset Name (transmitted from server)
            Signal assetNameSignal = dataMgr.getSignal("int_asset_name_slapp");
            // Only a valid signal with a value is shown; otherwise the asset name stays null.
            if( assetNameSignal != null && assetNameSignal.getStatus()== SignalStatus.VALID && assetNameSignal.getValue() != null )
                assetName = assetNameSignal.getValue().getValue();
        }
        diagValues.value[diagValues.iAssetName] = assetName;

        // Current Asset Name (from config param in app)
        IConfig configSvc = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        if (configSvc != null) {
            IConfig.ConfigResult cr = configSvc.getConfigItem("CPARAMS", "p_AssetName");
            // The app-side asset name is set only when the lookup succeeds, otherwise the field
            // keeps its default.
            if (cr != null && cr.mResultCode == ConfigErrorCodes.OK && cr.mFvConfigItem != null) {
                diagValues.value[diagValues.iAssetNameApp] = cr.mFvConfigItem.getValue();
            }
        }

        // ASSET ID
        diagValues.value[diagValues.iAssetId] = AssetIdSupplier.getBestAssetId(mContext).toUpperCase();
        // SYGIC ACTIVATION ID
        diagValues.value[diagValues.iSygicActivationId] = SygicProxyHelper.getSygicActivationId(mContext).toUpperCase();

        String simCardID = null;
        // A failing SIM lookup is only traced; the field stays null and the diagnostics reply is
        // still sent.
        try {
            simCardID = DeviceIdHelper.getSimCardID(mContext);
        } catch (Exception e) {
            Trace.d("CompAppMgrBase", "DeviceIdHelper.getSimCardID ", e);
        }
        diagValues.value[diagValues.iSimCardID] = simCardID;

        // Current Config: Server
        if (configSvc != null) {
            IConfig.ConfigResult cr = configSvc.getConfigItem("CPARAMS", "p_ServerName");
            if (cr.mResultCode == ConfigErrorCodes.OK) {
                diagValues.value[diagValues.iCurrentServerAddress] = cr.mFvConfigItem.getValue();
            }
            cr = configSvc.getConfigItem("CPARAMS", "p_ServerPort");
            if (cr.mResultCode == ConfigErrorCodes.OK) {
                diagValues.value[diagValues.iCurrentServerPort] = cr.mFvConfigItem.getValue();
            }
        }

        // Info
        diagValues.value[diagValues.iBuildInfo] = mContext.getString(R.string.diag_device_info_manu) + ": " + " " + Build.MANUFACTURER + "\n" +
                mContext.getString(R.string.diag_device_info_model) + ": " + " " + Build.MODEL + "\n" +
                mContext.getString(R.string.diag_device_info_device) + ": " + " " + Build.DEVICE + "\n" +
                mContext.getString(R.string.diag_device_info_android) + ": " + " " + Build.VERSION.RELEASE;

        // GPS Odometer
        if( dataMgr != null )
        {
            Signal signal = dataMgr.getSignal("int_TotalVehDist");
            if (signal.getStatus() == SignalStatus.VALID) {
                FvDataFloat fvOdometer = (FvDataFloat) signal.getValue();
                // DecimalFormat built from a pattern uses the default locale's symbols, so
                // 12345.67 may show as "12345.7" or "12345,7".
                diagValues.value[diagValues.iGpsOdometer] = new DecimalFormat("0.0").format(fvOdometer.mValue);
            }
        }

        Diagnose diag = new Diagnose();
        diag.setUpdateInterval(3);
        diag.setValues(diagValues.getValues());
        sendReplySuccess(replyTo, diag, uid);
    }

    @Override
    protected void handleRequestCommunicationState(Messenger replyTo, RequestData reqData, int uid) {
        final String ID = "1";
        boolean connectedToServer = false;

        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if(dataMgr != null) {
            Signal signal = dataMgr.getSignal("int_ServerConnection");
            // Counts as connected only for a valid FvDataLong signal whose value is exactly 1; any
            // other value, type or status is reported as not connected.
            if (signal.getStatus() == SignalStatus.VALID
                    && signal.getValue() instanceof FvDataLong
                    && ((FvDataLong) signal.getValue()).mValue == 1L) {
                connectedToServer = true;
            }
        }

        CommunicationState cs;
        // In demo mode the signal reading above is ignored and the demo state is sent instead.
        if (FlavorConfig.isDemoModeEnabled()) {
            cs = getDemoCommunicationState();
        } else {
            cs = new CommunicationState();
            cs.setUniqueId(ID);
            cs.setAllOk(connectedToServer);
            if (!connectedToServer) {
                // A message is attached only when there is no server connection.
                cs.setMessage(mContext.getString(R.string.no_connection_to_server));
            }
        }
        sendReplySuccess(replyTo, cs, uid);
    }

    @Override
    protected void handleRequestLoginState(Messenger replyTo, RequestData reqData, int uid) {
        // Always reports LOGIN_READY with empty text, whatever the flavor settings.
        LoginState ls = new LoginState(LoginState.LoginStateError.LOGIN_READY, "");
        sendReplySuccess(replyTo, ls, uid);
    }

    @Override
    protected void handleActionDrivingLicenceData(Messenger replyTo, DriverAction drvAction, int uid) {
        if (FlavorConfig.isDemoModeEnabled()) {
            getDemoDrivingLicenceData().handleDrivingLicenceDataAction(drvAction);
            // The action is applied to the demo data first, so the reply carries the updated demo
            // state.
            sendReplySuccess(replyTo, getDemoDrivingLicenceData().getDrivingLicenceData(), uid);
        } else {
            super.handleActionDrivingLicenceData(replyTo, drvAction, uid);
        }
    }

    @Override
    protected void handleRequestDrivingLicenceData(Messenger replyTo, RequestData reqData, int uid) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: Driving Licence Data");

        // Any exception from either path ends in a failure reply instead of propagating to the
        // caller.
        try {
            if (FlavorConfig.isDemoModeEnabled()) {
                sendReplySuccess(replyTo, getDemoDrivingLicenceData().getDrivingLicenceData(), uid);
            } else {
                super.handleRequestDrivingLicenceData(replyTo, reqData, uid);
            }
        } catch (Exception ex) {
            Trace.e("CompAppMgrBase", "Error Request Driving Licence Data", ex);
            sendReplyFailure(replyTo);
        }
    }

    @Override
    protected ArrayList<ConfigItem> getConfigItems() {
        // Ids ascend 1..16, 18..76 and 80..90; 17 and 77..79 are never sent, so clients get no
        // entry for them.
        ArrayList<ConfigItem> configItems = new ArrayList<ConfigItem>();

        // config item id and whether the item is enabled for the client apps
        configItems.add(ConfigItem.createDummy(1, true));
        configItems.add(ConfigItem.createDummy(2, false));
        configItems.add(ConfigItem.createDummy(3, false));
        configItems.add(ConfigItem.createDummy(4, false));
        configItems.add(ConfigItem.createDummy(5, false));
        configItems.add(ConfigItem.createDummy(6, false));
        configItems.add(ConfigItem.createDummy(7, false));
        configItems.add(ConfigItem.createDummy(8, FlavorConfig.isTrailersEnabled()));
        configItems.add(ConfigItem.createDummy(9, false));
        configItems.add(ConfigItem.createDummy(10, false));
        configItems.add(ConfigItem.createDummy(11, true));
        configItems.add(ConfigItem.createDummy(12, false));
        configItems.add(ConfigItem.createDummy(13, false));
        configItems.add(ConfigItem.createDummy(14, true));
        configItems.add(ConfigItem.createDummy(15, FlavorConfig.isToursEnabled()));
        configItems.add(ConfigItem.createDummy(16, false));
        // && binds tighter than ||, so demo mode enables item 18 on its own, whatever the login
        // flags say; otherwise it follows the same login rule as item 49.
        configItems.add(ConfigItem.createDummy(18, FlavorConfig.isLoginEnabled() && !FlavorConfig.isDriverIdFromTruckEnabled() || FlavorConfig.isDemoModeEnabled()));
        configItems.add(ConfigItem.createDummy(19, true));
        configItems.add(ConfigItem.createDummy(20, false));
        configItems.add(ConfigItem.createDummy(21, false));
        configItems.add(ConfigItem.createDummy(22, false));
        // Needs mTourHandler and its tour renderer to be set whenever config items are built,
        // since both are dereferenced here without a check.
        configItems.add(ConfigItem.createDummy(23, mTourHandler.getTourRenderer().IsStopSequenceFixed()));
        configItems.add(ConfigItem.createDummy(24, false));
        configItems.add(ConfigItem.createDummy(25, true));
        configItems.add(ConfigItem.createDummy(26, false));
        configItems.add(ConfigItem.createDummy(27, false));
        configItems.add(ConfigItem.createDummy(28, false));
        configItems.add(ConfigItem.createDummy(29, FlavorConfig.showTrailerActionButton()));
        configItems.add(ConfigItem.createDummy(30, false));
        configItems.add(ConfigItem.createDummy(31, FlavorConfig.setConnectionParamsInSettings()));
        configItems.add(ConfigItem.createDummy(32, true));
        configItems.add(ConfigItem.createDummy(33, FlavorConfig.isDemoModeEnabled()));
        configItems.add(ConfigItem.createDummy(34, FlavorConfig.isDefaultStartOnBootDisabled()));
        configItems.add(ConfigItem.createDummy(35, false));
        configItems.add(ConfigItem.createDummy(36, false));
        configItems.add(ConfigItem.createDummy(37, false));
        configItems.add(ConfigItem.createDummy(38, false));
        configItems.add(ConfigItem.createDummy(39, false));
        configItems.add(ConfigItem.createDummy(40, FlavorConfig.showTrailerSelectActionButton()));
        configItems.add(ConfigItem.createDummy(41, FlavorConfig.isAlarmsEnabled()));
        configItems.add(ConfigItem.createDummy(42, false));
        configItems.add(ConfigItem.createDummy(43, FlavorConfig.allowDeleteAllAlarms()));
        // Enabled when default temperature ranges exist or the TCC alarm manager is on.
        configItems.add(ConfigItem.createDummy(44, FlavorConfig.getDefaultTemperatureRanges() != null || FlavorConfig.isTccAlarmMgrEnabled()));
        configItems.add(ConfigItem.createDummy(45, FlavorConfig.isSysNotificationsEnabled()));
        configItems.add(ConfigItem.createDummy(46, FlavorConfig.showTempMonitorActionButton()));
        configItems.add(ConfigItem.createDummy(47, FlavorConfig.isPersonalizationSettings()));
        configItems.add(ConfigItem.createDummy(48, FlavorConfig.isAdvancedSettingsEnabled()));

        configItems.add(ConfigItem.createDummy(49, FlavorConfig.isLoginEnabled() && !FlavorConfig.isDriverIdFromTruckEnabled()));

        configItems.add(ConfigItem.createDummy(50, FlavorConfig.hideNaviSidebar()));
        configItems.add(ConfigItem.createDummy(51, FlavorConfig.showNaviActionButton()));
        // Item 52 is enabled only when no default tour is configured.
        configItems.add(ConfigItem.createDummy(52, FlavorConfig.getDefaultTourSelected() == null));
        configItems.add(ConfigItem.createDummy(53, FlavorConfig.showTemperatureLog()));

        configItems.add(ConfigItem.createDummy(54, FlavorConfig.isIGurtEnabled()));
        configItems.add(ConfigItem.createDummy(55, FlavorConfig.isLiftDataEnabled()));
        configItems.add(ConfigItem.createDummy(56, FlavorConfig.isDeviceConfigEnabled()));
        configItems.add(ConfigItem.createDummy(57, FlavorConfig.showAlarmsActionButton()));
        configItems.add(ConfigItem.createDummy(58, FlavorConfig.showMessagesActionButton()));
        configItems.add(ConfigItem.createDummy(59, FlavorConfig.displayDocumentsEnabled()));
        configItems.add(ConfigItem.createDummy(60, FlavorConfig.isEnabled1ClickAckAndDeleteAlarmMsgs()));
        configItems.add(ConfigItem.createDummy(61, FlavorConfig.isPasswordForConfigRequired()));
        configItems.add(ConfigItem.createDummy(62, FlavorConfig.isMessagingEnabled()));
        configItems.add(ConfigItem.createDummy(63, FlavorConfig.isTrailerScanEnabled()));
        configItems.add(ConfigItem.createDummy(64, FlavorConfig.isFleetboardHardware()));
        configItems.add(ConfigItem.createDummy(65, FlavorConfig.isDrivingLicenseCheckActivated()));
        configItems.add(ConfigItem.createDummy(66, false));
        configItems.add(ConfigItem.createDummy(67, false));
        configItems.add(ConfigItem.createDummy(68, false));
        configItems.add(ConfigItem.createDummy(69, false));
        configItems.add(ConfigItem.createDummy(70, FlavorConfig.showCompactTemperaturesByDefault()));
        configItems.add(ConfigItem.createDummy(71, FlavorConfig.isTccAlarmMgrEnabled()));
        configItems.add(ConfigItem.createDummy(72, FlavorConfig.isMiLockEnabled()));
        configItems.add(ConfigItem.createDummy(73, false));
        configItems.add(ConfigItem.createDummy(74, FlavorConfig.useSvrNaviReq()));
        configItems.add(ConfigItem.createDummy(75, FlavorConfig.hideLanguageSelection()));
        configItems.add(ConfigItem.createDummy(76, false));

        configItems.add(ConfigItem.createDummy(80, FlavorConfig.showZoomedTemperaturesByDefault()));
        configItems.add(ConfigItem.createDummy(81, FlavorConfig.enableZoomedTemperatureViewToggle()));

        configItems.add(ConfigItem.createDummy(82, FlavorConfig.showNFCLoginByDefault()));
        configItems.add(ConfigItem.createDummy(83, FlavorConfig.hasScannerHardware()));
        // Sends the flag as it is when the items are built; it starts as false.
        configItems.add(ConfigItem.createDummy(84, m_bIsScanCtrlMissing));
        configItems.add(ConfigItem.createDummy(85, FlavorConfig.isDrivingTimeEnabled()));
        configItems.add(ConfigItem.createDummy(86, FlavorConfig.isDriverIdFromTruckEnabled()));
        configItems.add(ConfigItem.createDummy(87, FlavorConfig.enableAutoLogout()));
        configItems.add(ConfigItem.createDummy(88, FlavorConfig.isTruckCouplingEnabled()));
        configItems.add(ConfigItem.createDummy(89, FlavorConfig.isTrailerCouplingEnabled()));
        configItems.add(ConfigItem.createDummy(90, FlavorConfig.isBleDataConnectionEnabled()));

        return configItems;
    }

    private void sendConnectionStatus() {
        StatusNotification sn = new StatusNotification();
        sn.setType(StatusNotification.Type.NEW_COMMUNICATION_STATE);
        // "1" matches the unique id of the CommunicationState built in
        // handleRequestCommunicationState.
        sn.setValue("1");
        sendToAllClients(sn);
        // send also to navi app...
        sendNaviNotification(3);
    }

    private void setDriverId(String driverId){
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (dataMgr != null) {
            // driverId may be the empty string when read from preferences.
            dataMgr.setSignal("int_Driv1Id", new FvDataString("int_Driv1Id", driverId), null);
        } else {
            // No signal is written when DataMgr is missing; only an error is traced.
            Trace.e("CompAppMgrBase", "DataMgr not found!");
        }
    }

    @Override
    public void sendDriverUpdateNotification() {
        // Driver updates and tour/job cancellations use different throttle keys ("DRV" and
        // "ORDERS_CANCEL").
        mThrottledRunner.runThrottled(new Runnable() {
            public void run() {
                sendToAllClients(new StatusNotification(StatusNotification.Type.NEW_DRIVER_RECEIVED, "99"));
                // send also to navi app...
                sendNaviNotification(2);
            }}, "DRV");
    }

    @Override
    public void sendTourJobCancelledNotification(final String changedObjId) {
        mThrottledRunner.runThrottled(new Runnable() {
            public void run() {
                sendToAllClients(new StatusNotification(StatusNotification.Type.TOUR_OR_JOB_CANCELLED, changedObjId));
                // send also to navi app...
                sendNaviNotification(2);
            }}, "ORDERS_CANCEL");
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * Work status plus hour and minute offsets for one demo driver; all shown entries use offsets
     * of zero or below.
     */
    private static class DemoDriverParameters {

        final int workStatus;
        final int workStatusHourOffset;
        final int workStatusMinuteOffset;

        private DemoDriverParameters(int workStatusVal, int workStatusHourOffsetVal, int workStatusMinuteOffsetVal) {
            this.workStatus = workStatusVal;
            this.workStatusHourOffset = workStatusHourOffsetVal;
            this.workStatusMinuteOffset = workStatusMinuteOffsetVal;
        }

    }

    private Driver getDemoDriver() {
        ArrayList<DemoDriverParameters> demoDrivers = new ArrayList<>();
        demoDrivers.add(new DemoDriverParameters(
                1,
                0,
                -53
        ));

        demoDrivers.add(new DemoDriverParameters(
                2,
                -2,
                -25
        ));

        demoDrivers.add(new DemoDriverParameters(
                3,
                -1,
                -27
        ));

        demoDrivers.add(new DemoDriverParameters(
                4,
                -2,
                -23
        ));

        // The modulo cycles through the four entries, so mDemoState 5 picks index 1 (status 2,
        // offsets -2 h and -25 min); the index stays in 0..3 while mDemoState is not negative.
        return getSpecificDemoDriver(demoDrivers.get(mDemoState % demoDrivers.size()));
    }

}
