package com.solmetor.app.proxy.standalone.appmgr;

import android.content.Intent;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torlerel.android.comp.config.IConfig;
import com.torlerel.android.util.FvDataXmlStreamer;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.transaction.ActionFailedException;
import com.torlerel.rt.core.transaction.SimpleRequestResponseAction;
import com.torlerel.rt.core.transaction.Transaction;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.proxy.standalone.ActivationRevokedActivity;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import com.solmetor.lib.proxy.common.couplingctrl.ICouplingCtrl;
import com.solmetor.lib.proxy.common.drvdata.IDrvData;
import com.solmetor.lib.proxy.common.remoterequest.MacroAndTokenData;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestBase;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestMacroRest;
import com.solmetor.lib.proxy.common.tccalarms.ITccAlarmMgr;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.StatusNotification;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class CompAppMgr extends CompAppMgrBase
{
    private final RemoteRequestMacroRest mRemoteReqAll;

    @Override
    public void trigger(ETFMessage msg) {
        super.trigger(msg);
        AppEvent evt = (AppEvent) msg.getPayload();

        if (evt.mService.equals("Runtime"))
        {
            if (evt.mElement.equals("Indication"))
            {
                if(evt.mEvent.equals("ComponentsLoaded"))
                {
                    // Register for connection and activation status updates
                    IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
                    if(dataMgr != null)
                    {
                        dataMgr.enableChangedNotification("int_ServerConnection");
                        dataMgr.enableChangedNotification("int_activation_status");
                    }

                    // Send cleanup request
                    sendPublicAppEventMessage("Messages", "Cleanup", "REQ", null);
                    sendPublicAppEventMessage("Comm", "Cleanup", "REQ", null);

                    // Explicitly call the cleanup of message pictures
                    if(mMessagesHandler != null) {
                        mMessagesHandler.cleanupMsgPictures();
                    }

                    // Handle scan ctrl configuration issues
                    runScanCtrlMissingCheck();

                }
            }
        }
        else if(evt.mService.equals("DataMgr"))
        {
            if (evt.mElement.equals("Signal") && evt.mEvent.equals("Changed_IND") && evt.mData instanceof FvDataList) {
                String signalName = ((FvDataList) evt.mData).getValueAsString("Name", "");
                if(signalName.equals("int_ServerConnection"))
                {
                    sendConnectionStatus();
                }
                else if(signalName.equals("int_activation_status"))
                {
                    IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
                    if(dataMgr == null)
                        return;
                    Signal activationSignal = dataMgr.getSignal("int_activation_status");
                    if(activationSignal.getStatus() == SignalStatus.VALID && activationSignal.getValue() instanceof FvDataLong && ((FvDataLong) activationSignal.getValue()).mValue == 0l)
                    {
                        Trace.w("CompAppMgrBase", "activation revoked. closing app!");
                        Intent closeIntent = new Intent(mContext, ActivationRevokedActivity.class);
                        closeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(closeIntent);
                    }
                }
                else if (signalName.equals("int_driver_name_cache"))
                {
                    sendDriverUpdateNotification();
                }
            }
        }
        else if (evt.mService.equals("DrvData"))
        {
            if (evt.mElement.equals("Data") && evt.mEvent.equals("Update_IND")) {
                sendDriverUpdateNotification();
            }
        }
        else if (evt.mService.equals("CouplingCtrl"))
        {
            if (evt.mElement.equals("State") && evt.mEvent.equals("Changed_IND")) {
                sendDriverUpdateNotification();
            }
        }
        else if (evt.mService.equals("Comm"))
        {
            if (evt.mElement.equals("GatsMsg") && evt.mEvent.equals("Received_IND") && evt.mData instanceof FvDataList)
            {
                FvDataList gatsMsg = (FvDataList) evt.mData;

                try {
                    long messageType = gatsMsg.getItemOrThrow("MessageType", FvDataLong.class).mValue;
                    if(messageType == 1) {
                        Trace.d("CompAppMgrBase", "GATS Macro " + gatsMsg.getItemOrThrow("Macro", FvDataLong.class).mValue +
                                " Data received: " + StringUtils.bytesToHex(gatsMsg.getItemOrThrow("Binary", FvDataArray.class).mValue));


                        // read macro number and tokens
                        MacroAndTokenData macroData = new MacroAndTokenData(evt.mData);
                        if(macroData.hasError() == false) {
                            // trigger general remote request handling
                            if(macroData.mMacroNumber == 124l || macroData.mMacroNumber == 125l) {
                                mRemoteReqAll.saveServerAnswerToDataMgr(macroData.mFvTokens);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    Trace.e("CompAppMgrBase", "GatsMsg format error", e);
                }
            }
        }
        else if (evt.mService.equals("Messages"))
        {
            if (evt.mElement.equals("Received")) {
                if (evt.mEvent.equals("Success_IND")) {
                    sendDriverUpdateNotification();
                }
            } else if (evt.mElement.equals("Update") && evt.mEvent.equals("IND")) {
                sendDriverUpdateNotification();
            }
        }
        else if (evt.mService.equals("AlarmMgr"))
        {
            if (evt.mElement.equals("Received")) {
                if (evt.mEvent.equals("Success_IND")) {
                    sendDriverUpdateNotification();
                }
            } else if (evt.mElement.equals("Update")) {
                if (evt.mEvent.equals("IND")) {
                    sendDriverUpdateNotification();
                }
            } else if (evt.mElement.equals("DeleteAll")) {
                sendDriverUpdateNotification();
            }
        }
        else if (evt.mService.equals("SysNotifications"))
        {
            if (evt.mElement.equals("Received")) {
                if (evt.mEvent.equals("Success_IND")) {
                    sendNewSysNotificationNotification();
                    sendDriverUpdateNotification();
                }
            } else if (evt.mElement.equals("Update")) {
                if (evt.mEvent.equals("IND")) {
                    sendDriverUpdateNotification();
                }
            } else if (evt.mElement.equals("DeleteAll")) {
                sendDriverUpdateNotification();
            }
        }
        else if(evt.mService.equals("IGurtMgr"))
        {
            if (evt.mElement.equals("View") && evt.mEvent.equals("Update_IND")) {
                if(FlavorConfig.isDemoModeEnabled() == false) {
                    handleIGurtUpdateInd(evt.mData);
                }
            }
        }
        else if(evt.mService.equals("Debug")) {
            if (evt.mElement.equals("Export")) {
                if (evt.mEvent.equals("Databases")) {
                    copy(mContext.getDatabasePath("comm.db"), new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/comm.db"));
                    copy(mContext.getDatabasePath("orders.db"), new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/orders.db"));
                    copy(mContext.getDatabasePath("messages.db"), new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/messages.db"));
                    copy(mContext.getDatabasePath("config.db"), new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/config.db"));
                    copy(mContext.getDatabasePath("signals.db"), new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/signals.db"));
                }
            }
            else if(evt.mElement.equals("Import")) {
                if (evt.mEvent.equals("Messages")) {
                    copy(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/messages.db"), mContext.getDatabasePath("messages.db"));
                }
                else if(evt.mEvent.equals("Orders")){
                    copy(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/orders.db"), mContext.getDatabasePath("orders.db"));
                }
                else if(evt.mEvent.equals("Config")){
                    copy(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/config.db"), mContext.getDatabasePath("config.db"));
                }
            }
            else if (evt.mElement.equals("Test")){
                if(evt.mEvent.equals("ActivationRevokedDlg"))
                {
                    Intent closeIntent = new Intent(mContext, ActivationRevokedActivity.class);
                    closeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(closeIntent);
                }
            }
        }
        else if(evt.mService.equals("UpdaterComm")) {
            if (evt.mElement.equals("Permissions")
                    && evt.mEvent.equals("IND")) {
                sendDriverUpdateNotification();
                Log.d("CompAppMgrBase", "UpdaterComm sendDriverUpdateNotification");
            }
        }
    }

    private void sendNewSysNotificationNotification() {
        // execute the runnable throttled
        mThrottledRunner.runThrottled(new Runnable() {

            @Override
            public void run() {
                sendToAllClients(new StatusNotification(StatusNotification.Type.NEW_SYSNOTIFICATION_RECEIVED, "99"));
            }
        }, "SYSNOTE");
    }

    public boolean copy(File src, File dst) {
        try
        {
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);

            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (Exception ex) {
            Trace.e("CompAppMgrBase", "copy file src:" + src + ", dst:" + dst, ex);
            return false;
        }
    }

    @Override
    protected void handleLogin(Messenger client2App, DriverAction request, int id){
        Trace.d("CompAppMgrBase", "APP: -> DriverAction: Login Driver");
        setDriverId(request.getValue1());

        // Send response to the client
        Message msg = MessageHelper.createMessage(new StatusNotification(StatusNotification.Type.LOGIN_RESULT, "99"));
        msg.arg2 = id;
        try {
            client2App.send(msg);
        }
        catch (Exception e) {
            Trace.e("CompAppMgrBase", "Error sending message", e);
        }
    }

    @Override
    protected void handleLogout(Messenger client2App, DriverAction request, int id){

        // clear signals
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if(dataMgr != null) {
            dataMgr.setSignalStatusNotAvailable("int_Driv1Id", "Logout");
        } else {
            Trace.e("CompAppMgrBase", "DataMgr not found!");
        }

        // clear cached driver data
        IDrvData compDrvData = (IDrvData) com.torlerel.rt.core.Runtime.getComponent("CompDrvData");
        if(compDrvData != null) {
            compDrvData.clearDriverData();
        }

        // clear personalization store
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove("personalization_id").commit();
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove("personalization_name").commit();

        // send navi notification
        sendNaviNotification(6);
    }

    @Override
    protected void handleActionAssetNameChanged(final Messenger client2App, final DriverAction request, int id)
    {
        Trace.d("CompAppMgrBase", "APP: -> DriverAction: Asset Name Changed");

        // write the new asset name to the dynamic cfg via a transaction;
        // on success the result is sent to the backend
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");

        try
        {
            FvDataList appCfgSet = new FvDataList("Data");

            appCfgSet.insertItem(new FvDataString("Ctx", "AppCfg"));
            FvDataList cfgItem = new FvDataList("DYNCFG");
            FvDataList cfgParams = new FvDataList("CPARAMS");
            cfgParams.insertItem(new FvDataString("p_AssetName", request.getValue1()));
            cfgItem.insertItem(cfgParams);
            appCfgSet.insertItem(cfgItem);

            mTransactionMgr.startTransaction(new Transaction.Builder()
                    .setName("TA_ANC")
                    .addAction(new SimpleRequestResponseAction.Builder("AssetNameCh", 10000, mCompId)
                            .setRequest("SrvConfWriteParams", "ConfigDB", "Write_REQ", appCfgSet)
                            .addResponse("SrvConfWriteParams", "", "", 1)
                            .create())
                    .setListener(new Transaction.Listener() {
                        @Override
                        public void onTransactionSuccess(String transactionName, FvDataList resultList)
                        {
                            try
                            {
                                FvDataList result = resultList.findItemOrThrow("Actions/AssetNameCh/Results", FvDataList.class);
                                FvDataList resRfValList = (FvDataList)result.getItemAt(0);
                                List rfItems = StringUtils.splitAtChar(resRfValList.getFeature(), '-', 3);

                                String xmlFvMessage = "xml::fv::srv::" + FvDataXmlStreamer.streamLight(new FvDataList.Builder("Message").insertString("Srv", (String) rfItems.get(0)).insertString("Elem", (String) rfItems.get(1)).insertString("Evnt", (String) rfItems.get(2)).insertList(resRfValList).toFvList());
                                Trace.i("CompAppMgrBase", "sending response: " + xmlFvMessage);

                                GatsMacroSender.sendGatsMessageToBackend(127L, 2L, "ANameSL", 0, new FvDataArray("Content", xmlFvMessage.getBytes("ISO-8859-1")));
                            }
                            catch (Exception e)
                            {
                                Trace.e("CompAppMgrBase", "Failed to parse result of transaction '" + transactionName + "': " + resultList.toString(), e);
                            }
                        }

                        @Override
                        public void onTransactionFailed(String transactionName, FvDataList resultList, ActionFailedException cause)
                        {
                            Trace.e("CompAppMgrBase", "Transaction '" + transactionName + "' failed: " + resultList.toString(), cause);
                        }

                        @Override
                        public void onTransactionTimeout(String transactionName, FvDataList resultList)
                        {
                            Trace.e("CompAppMgrBase", "Transaction '" + transactionName + "' timed out: " + resultList.toString());
                        }
                    })
                    .create(), null);

        }
        catch (Exception e)
        {
            Trace.e("CompAppMgrBase", "onXmlFvSrv: failed to handle", e);
        }

    }

    @Override
    protected void requestAllLatestData() {
        if(RemoteRequestBase.isConnectedToServer()) {
            mRemoteReqAll.requestAtServer(null);
        }
    }

    @Override
    protected void handleCouplingRequest(Messenger client2App, DriverAction request, int id){

        ICouplingCtrl couplingCtrlComp = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");

        if (couplingCtrlComp != null && request != null)
        {
            String actions = request.getId();
            String[] actionArray = null;
            if(actions != null)
            {
                actionArray = actions.split("_");
            }
            CouplingRequest.CouplingAction truckAction = CouplingRequest.CouplingAction.NONE;
            CouplingRequest.CouplingAction trailerAction = CouplingRequest.CouplingAction.NONE;

            if (actionArray != null)
            {
                if (actionArray.length > 0)
                {
                    try
                    {
                        truckAction = CouplingRequest.CouplingAction.valueOf(actionArray[0]);
                    }
                    catch (Exception e)
                    {
                        // string not found
                    }
                }

                if (actionArray.length > 1)
                {
                    try
                    {
                        trailerAction = CouplingRequest.CouplingAction.valueOf(actionArray[1]);
                    }
                    catch (Exception e)
                    {
                        // string not found
                    }
                }
            }

            // do coupling
            couplingCtrlComp.couple(request.getValue1(), null, truckAction, request.getValue2(), null, trailerAction);

            // update trailer signal
            String trailerId = "";
            if (request.getValue2() != null)
            {
                trailerId = request.getValue2();
            }
            updateTrailerIdSignal(trailerId);

            ITccAlarmMgr itccAlarmMgr = (ITccAlarmMgr) com.torlerel.rt.core.Runtime.getComponent("CompTccAlarmMgr");
            if (itccAlarmMgr != null)
            {
                itccAlarmMgr.updateAlarmList(trailerId);
            }
        }
    }

    @Override
    protected void handleTrailerDecoupled(Messenger client2App, DriverAction request, int id) {
        decoupleTrailer();
        replyWithTrailer(client2App, "", id);
    }

    @Override
    protected void handleTrailerChangeRequestInternal(String trailerId) {
        Trace.d("CompAppMgrBase", "handleTrailerChangeRequestInternal: this should no longer be happening");
        return;
    }

    @Override
    protected void handleNewManualTrailer(Messenger client2App, DriverAction request, int id) {
        Trace.d("CompAppMgrBase", "APP: -> DriverAction: New Manual Trailer");
        String value2 = request.getValue2();
        updateTrailerIdSignal(value2);
        updateMostRecentlyUsedTrailers(value2);
        coupleTrailer(value2);

        ITccAlarmMgr itccAlarmMgr = (ITccAlarmMgr) com.torlerel.rt.core.Runtime.getComponent("CompTccAlarmMgr");
        if (itccAlarmMgr != null) {
            itccAlarmMgr.updateAlarmList(value2);
        }

        replyWithTrailer(client2App, value2, id);
    }

    @Override
    protected void handleRequestToursFromServer(Messenger client2App, DriverAction request, int id) {
        Trace.d("CompAppMgrBase", "APP: -> handleRequestToursFromServer");
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if(dataMgr != null) {
            Signal driverSignal = dataMgr.getSignal("int_Driv1Id");
            String driver = "";
            if(driverSignal.getStatus() == SignalStatus.VALID) {
                driver = driverSignal.getValue().getValue();
            }
            double distanceKm = 0;
            String driverIdFilter = driver;

            int filterType = FlavorConfig.getTourRequestFilterType();

            FvDataList msgData = new FvDataList.Builder("List")
                    .insertString("driver1Id", driver)
                    .insertString("distance", String.format("%d", Math.round(distanceKm)))
                    .insertString("driverIdFilter", driverIdFilter)
                    .insertString("filterType", String.format("%d", filterType))
                    .toFvList();

            String reqEvent = "Mine_REQ";
            if("TOUR_REQ_ALL".equals(request.getValue1())) {
                reqEvent = "All_REQ";
            }


            sendPublicAppEventMessage("TourReq", "Tours", reqEvent, msgData);
        } else {
            Trace.e("CompAppMgrBase", "handleRequestToursFromServer: datamgr not found");
        }
    }

    @Override
    protected void handleActionLiftData(final Messenger client2App,
                                        final DriverAction request, final int requestId) {
        Trace.d("CompAppMgrBase", "APP: -> DriverAction: LiftData => Not supported!");
    }

    @Override
    protected void handleRequestLiftData(Messenger client2App, RequestData request, int id) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: LiftData => Not supported!");
    }

    @Override
    protected void handleRequestDriver(Messenger client2App, RequestData request, int id) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: Driver");
        try {
            sendReplySuccess(client2App, queryCurrentDriver(), id);
        } catch (QueryUtilities.QueryFailedException e) {
            Trace.e("CompAppMgrBase", "Error Request Driver", e);
            sendReplyFailure(client2App);
        }
    }

    @Override
    protected String[] getRequiredPermissions() {
        return FlavorConfig.getRequiredPermissions();
    }
}
