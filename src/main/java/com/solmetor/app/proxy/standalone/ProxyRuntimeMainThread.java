/*
 * Assembles the standalone proxy runtime by loading components into Runtime in a fixed order,
 * reading flavor flags from FlavorConfig to choose which optional components to include. Default
 * configuration is read from the DefaultConfig.xml asset and stored in the config component, and
 * that component is loaded before any other. Demo mode loads only the data manager, while normal
 * mode also loads the communication stack, which gets a ConnectivityInfo that asks Android for the
 * active network. Once everything is loaded, a ComponentsLoaded indication event is broadcast
 * through Messaging. Helper factories set up individual components, such as the app manager with
 * its UI handlers and the BLE service requirements.
 */
package com.solmetor.app.proxy.standalone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.solmetor.app.android.core.test.CompSystemTests;
import com.torlerel.android.comp.alarmmgr.CompAlarmMgr;
import com.torlerel.android.comp.comm.CompCommunication;
import com.torlerel.android.comp.comm.IConnectivityInfo;
import com.torlerel.android.comp.config.CompConfig;
import com.torlerel.android.comp.datamgr.DbPersistencyProvider;
import com.torlerel.android.comp.location.CompLocation;
import com.torlerel.android.comp.messages.CompMessages;
import com.torlerel.android.comp.orders.CompOrders;
import com.torlerel.android.comp.orderscleanup.CompOrdersCleanUp;
import com.torlerel.android.comp.picmgr.CompPicMgr;
import com.torlerel.android.comp.remotesrv.CompRemoteSrv;
import com.torlerel.android.comp.sysnotifications.CompSysNotifications;
import com.torlerel.android.comp.systemctrl.CompSystemCtrl;
import com.torlerel.android.comp.tourreq.CompTourReq;
import com.torlerel.android.util.FvDataXmlStreamer;
import com.torlerel.lib.fleet.RuntimeMainThread;
import com.torlerel.rt.comp.datamgr.CompDataMgr;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.solmetor.app.proxy.standalone.appmgr.CompAppMgr;
import com.solmetor.app.proxy.standalone.appmgr.FlavorConfig;
import com.solmetor.app.proxy.standalone.connection.CompCommKeepAlive;
import com.solmetor.app.proxy.standalone.connection.CompCommServiceGatsGw;
import com.solmetor.app.proxy.standalone.odometer.CompOdometer;
import com.solmetor.app.proxy.standalone.odometer.LocationRepository;
import com.solmetor.lib.proxy.common.CompUpdaterCom;
import com.solmetor.lib.proxy.common.appmgr.handler.BbvHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.EbsHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.MessagesHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.TemperaturesChartHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.TemperaturesHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.TourHandler;
import com.solmetor.lib.proxy.common.appmgr.handler.TpmsHandler;
import com.solmetor.lib.proxy.common.appmgr.renderer.TourRendererFactory;
import com.solmetor.lib.proxy.common.couplingctrl.CompCouplingCtrl;
import com.solmetor.lib.proxy.common.drvdata.CompDrvData;
import com.solmetor.lib.proxy.common.igurtmgr.CompIGurtMgr;
import com.solmetor.lib.proxy.common.navimgr.CompNaviMgr;
import com.solmetor.lib.proxy.common.svrnavireq.CompSvrNaviReq;
import com.solmetor.lib.proxy.common.tccalarms.CompTccAlarmMgr;
import com.solmetor.lib.proxy.common.temperatureranges.CompTemperatureRanges;
import com.solmetor.lib.proxy.common.templog.CompTempLogMgr;
import com.idemtelemetics.lib_telemetry.telemetry.CompTelemetry;
import com.zendazo.lib_activation.CompActivationStatus;
import com.zendazo.lib_devmgr.btdevconn.BleRequirement;
import com.zendazo.lib_devmgr.btdevconn.BtReadSignalsQueue;
import com.zendazo.lib_devmgr.btdevconn.CompFleetDevBtConnection;
import com.zendazo.lib_devmgr.fleetdevmgr.CompFleetDevMgr;
import com.zendazo.lib_quanotra.CompQuanotraCtrl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.UUID;

class ProxyRuntimeMainThread extends RuntimeMainThread {

    /**
     * Log tag used by loadDefaultConfigs when the asset is missing or cannot be parsed.
     */
    private static final String TAG = "PRMT";

    private static final boolean MOCK_COMM_SERVICE = false;

    /**
     * One instance per runtime thread; it is attached to the communication component only in the
     * non-demo branch of loadComponents.
     */
    private final ConnectivityInfo mConnectivityInfo = new ConnectivityInfo();


    @Override
    protected void loadComponents() {
        // Must run before the FlavorConfig queries that follow, because every optional branch
        // below reads flags from it.
        FlavorConfig.createFlavorConfig();

        CompConfig cmpCfg = new CompConfig("Config", mFleetService.getContext());

        // Null when the asset is missing or unreadable, in which case the config component is
        // loaded with no defaults saved.
        FvDataList defaultConfigs = loadDefaultConfigs(mFleetService.getContext());
        if (defaultConfigs != null) {
            for (IFvData cfgBlock : defaultConfigs) {
                // Only nested lists are saved, each under its own feature name, so entries at the
                // top level that are not lists are skipped.
                if (cfgBlock instanceof FvDataList) {
                    cmpCfg.saveListOfConfigItems(cfgBlock.getFeature(), (FvDataList) cfgBlock, true);
                }
            }
        }

        // Config is loaded before every other component, after the defaults have been written into
        // it.
        Runtime.load(cmpCfg);

        // Demo mode loads the data manager but no communication components, so mConnectivityInfo
        // is never attached in that case.
        if (FlavorConfig.isDemoModeEnabled()) {
            Runtime.load( createCompDataMgr(mFleetService.getContext()) );
        } else {

            // Communication is created and given the connectivity checker first, then loaded after
            // the data manager and the comm service.
            CompCommunication cmpCommunication = new CompCommunication("Comm", mFleetService.getContext());
            cmpCommunication.setConnectivityInfo(mConnectivityInfo);

            Runtime.load( createCompDataMgr(mFleetService.getContext()) );
            Runtime.load( new CompCommServiceGatsGw("CommSrvFleetDev", mFleetService.getContext()) );
            Runtime.load( cmpCommunication );
        }

        // The BLE connection and the fleet device manager are loaded together, and only when this
        // flag is set.
        if (FlavorConfig.isBleDataConnectionEnabled()) {
            Runtime.load(new CompFleetDevBtConnection("DevBtConn", mFleetService.getContext(),
                    false, false, true, buildBleRequirementsForSLApp()));
            Runtime.load(new CompFleetDevMgr("FleetDevMgr", mFleetService.getContext(), false, true,
                    null, true));
        }

        Runtime.load( createCompOrders(mFleetService.getContext()) );
        Runtime.load( new CompTourReq("CompTourReq") );
        Runtime.load( new CompMessages("Messages", mFleetService.getContext()) );
        Runtime.load( createCompLocation() );
        Runtime.load( createCompSystemCtrl() );
        // AppMgr comes with its handlers already injected, and ProxyService later looks it up by
        // the name "AppMgr".
        Runtime.load( createCompAppMgr(mFleetService.getContext()) );

        Runtime.load( new CompCommKeepAlive("KAL", mFleetService.getContext()) );
        Runtime.load( new CompRemoteSrv("RemoteSrv", true, true) );
        Runtime.load( new CompUpdaterCom("CompUpdaterCom", mFleetService.getContext()) );
        Runtime.load( new CompSysStateMsg("SysStateMsg", mFleetService.getContext()) );
        Runtime.load( new CompPicMgr("PicMgr", mFleetService.getContext(), 990) );
        Runtime.load( new CompSysNotifications("SysNotifications", mFleetService.getContext()) );
        Runtime.load( new CompTelemetry("Telemetry") );
        Runtime.load( new CompSystemTests("CompSystemTests", mFleetService.getContext()) );

        if (FlavorConfig.isFleetboardHardware()) {
            Runtime.load( FleetboardNaviCtrlCompLoader.CreateComponent(mFleetService.getContext()) );
        }
        if (FlavorConfig.isOdometerEnabled()) {
            Runtime.load(new CompOdometer("Odometer", mFleetService.getContext(), new LocationRepository()));
        }
        if (!FlavorConfig.isCouplingCtrlDisabled())
        {
            Runtime.load(new CompCouplingCtrl("CouplingCtrl", mFleetService.getContext(), FlavorConfig.isTruckCouplingEnabled(), FlavorConfig.isTrailerCouplingEnabled()));
        }
        if(FlavorConfig.isAlarmsEnabled())
        {
            Runtime.load(new CompAlarmMgr("AlarmMgr", mFleetService.getContext(), FlavorConfig.getAcceptedAlarms()));
        }
        // TempRanges is also loaded whenever TCC alarms are enabled, so CompTccAlarmMgr is never
        // loaded without it, even if no default ranges are configured.
        if (FlavorConfig.getDefaultTemperatureRanges() != null || FlavorConfig.isTccAlarmMgrEnabled())
        {
            Runtime.load(new CompTemperatureRanges("TempRanges", mFleetService.getContext(), FlavorConfig.getDefaultTemperatureRanges()));
        }
        if (FlavorConfig.isTccAlarmMgrEnabled())
        {
            Runtime.load(new CompTccAlarmMgr("CompTccAlarmMgr", mFleetService.getContext(), 30L));
        }
        if(FlavorConfig.showTemperatureLog())
        {
            Runtime.load(new CompTempLogMgr("TempLogMgr",mFleetService.getContext(), true, true));
        }
        if (FlavorConfig.isIGurtEnabled())
        {
            Runtime.load(new CompIGurtMgr("IGurtMgr",mFleetService.getContext()));
        }
        if (FlavorConfig.isDrvDataEnabled())
        {
            Runtime.load(new CompDrvData("CompDrvData", mFleetService.getContext(), true, FlavorConfig.isDrivingTimeEnabled(), FlavorConfig.isDriverIdFromTruckEnabled(),FlavorConfig.isPersonalizationSettings(), FlavorConfig.isDrivingLicenseCheckActivated()));
        }
            // This is an exact, case-sensitive match on the device manufacturer string, so other
            // spellings skip this component.
            if( Build.MANUFACTURER.equals("QuanoTra") ){
                Runtime.load( new CompQuanotraCtrl("QuanotraCtrl", mFleetService.getContext(), FlavorConfig.quanotraShutdownRequiresConfirm(), FlavorConfig.getQuanotraShutdownDelay()) );
            }

        // Order cleanup is always loaded, and the flavor's archive flags and interval are passed
        // straight through.
        Runtime.load(new CompOrdersCleanUp("DeleteOldOrders", FlavorConfig.archiveAllOrdersOnStart(), FlavorConfig.archiveOldOrders(),FlavorConfig.getmArchiveOldOrdersInterval()));

        Runtime.load(CompActivationStatus.create("ActivationStatus", mFleetService.getContext()));

        Runtime.load(new CompNaviMgr());

        if( FlavorConfig.useSvrNaviReq() ) {
            Runtime.load(new CompSvrNaviReq());
        }

        // Sent only after every load call above has returned, to signal that the component set is
        // complete.
        Messaging.trigger(new ETFMessage(1, 0, 0, 0, 0L, 0L,
                new AppEvent("Runtime", "Indication", "ComponentsLoaded", null)));
    }

    private CompLocation createCompLocation() {
        CompLocation lc = new CompLocation( "Location", mFleetService.getContext() );
        lc.enableLocations( FlavorConfig.arelocationsEnabled() );
        return lc;
    }

    /**
     * The shutdown timeout is set to Long.MAX_VALUE, the largest possible long.
     */
    private CompSystemCtrl createCompSystemCtrl() {
        CompSystemCtrl sysCtrl = new CompSystemCtrl( "SystemCtrl", mFleetService );
        sysCtrl.setShutdownTimeout( Long.MAX_VALUE );
        return sysCtrl;
    }

    private TpmsHandler getTpmsHandler(){
        return new TpmsHandler(FlavorConfig.getRemoteTpmsUpdateIntSeconds());
    }

    private EbsHandler getEBSHandler(){
        return new EbsHandler(FlavorConfig.getRemoteEBSUpdateIntSeconds(), true);
    }

    /**
     * The BLE flag passed here is the same one that decides whether the BLE connection components
     * are loaded.
     */
    private TemperaturesHandler getTemperaturesHandler(){
        TemperaturesHandler temperaturesHandler = new TemperaturesHandler(FlavorConfig.getRemoteTemperatureUpdateIntSeconds());
        temperaturesHandler.configure(FlavorConfig.useLocalTemperatureDataEnabled(), FlavorConfig.isBleDataConnectionEnabled());
        return temperaturesHandler;
    }

    /**
     * appMgr is passed twice to the tour and messages handlers, filling two roles. The handlers
     * are injected in one positional call, and the BBV slot receives whatever getBbvHandler
     * returns.
     */
    private Component createCompAppMgr( Context context ) {
        CompAppMgr appMgr = new CompAppMgr( "AppMgr", context);

        appMgr.injectHandlers(new TourHandler(TourRendererFactory.createTourRenderer("cargofleet", context), appMgr, appMgr, FlavorConfig.isToursEnabled()),
                new MessagesHandler(appMgr, appMgr, context), getBbvHandler(), getTpmsHandler(), getEBSHandler(), getTemperaturesHandler(), new TemperaturesChartHandler(appMgr));
        return appMgr;
    }

    /**
     * Result trace: asset missing gives rd == null and a null result; a parse failure gives null;
     * a success gives the parsed list. The reader is closed in every case where it was opened.
     */
    private FvDataList loadDefaultConfigs(Context context) {
        FvDataList result = null;
        Reader rd = null;
        try {
            rd = new InputStreamReader(context.getAssets().open("DefaultConfig.xml"));
        } catch (IOException e) {
            Log.e(TAG, "default config file not found");
        }
        try {
            if (rd != null) {
                // If the parsed root is not an FvDataList, the ClassCastException is caught below
                // and the result becomes null.
                result = (FvDataList) FvDataXmlStreamer.unstream(rd);
            }
        } catch (Exception e) {
            Log.e(TAG, "could not unstream default config", e);
            result = null;
        }
        finally {
            // Errors while closing are ignored and do not change the result that was already
            // computed.
            try {
                if (rd != null) {
                    rd.close();
                }
            } catch (IOException e) {}
        }
        return result;
    }

    private Component createCompOrders( Context context ) {
        CompOrders cmpOrders = new CompOrders("Orders", context);
        cmpOrders.setImmediateViewUpdate(false);
        return cmpOrders;
    }

    /**
     * Exactly one of the two branches in loadComponents calls this, so one data manager is loaded,
     * and it persists to the "signals.db" database.
     */
    private Component createCompDataMgr( Context context ) {
        CompDataMgr dataMgr = new CompDataMgr();
        DbPersistencyProvider persistencyProvider = new DbPersistencyProvider(context, "signals.db");
        dataMgr.setPersistencyProvider(persistencyProvider);
        return dataMgr;
    }

    /**
     * Four GATT services, each listed with the characteristic UUIDs required for it. These are
     * used only when BLE data connection is enabled.
     */
    private static BleRequirement[] buildBleRequirementsForSLApp(){
        return new BleRequirement[]{
                new BleRequirement(BtReadSignalsQueue.SIGNALS_SERVICE_GWPRO, new UUID[]{BtReadSignalsQueue.SIGNALS_REQUEST_CHA_GWPRO, BtReadSignalsQueue.SIGNALS_RESPONSE_CHA_GWPRO, BtReadSignalsQueue.READ_IMEI_CHA_GWPRO}),
                new BleRequirement(BtReadSignalsQueue.TEMPLOG_SERVICE_GWPRO, new UUID[]{BtReadSignalsQueue.TEMPLOG_REQEST_CHA_GWPRO, BtReadSignalsQueue.TEMPLOG_RESPONSE_CHA_GWPRO}),
                new BleRequirement(BtReadSignalsQueue.PIN_SERVICE_GWPRO, new UUID[]{BtReadSignalsQueue.PIN_WRITE_CHA_GWPRO, BtReadSignalsQueue.PIN_CHANGE_REQUEST_CHA_GWPRO, BtReadSignalsQueue.PIN_CHANGE_RESPONSE_CHA_GWPRO}),
                new BleRequirement(BtReadSignalsQueue.ACTIVATION_SERVICE_GWPRO, new UUID[]{BtReadSignalsQueue.ACTIVATION_REQUEST_CHA_GWPRO, BtReadSignalsQueue.ACTIVATION_RESPONSE_CHA_GWPRO}),
        };
    }


    /**
     * Answers connectivity queries from the communication component by asking Android for the
     * active network.
     */
    private class ConnectivityInfo implements IConnectivityInfo {

        private ConnectivityManager mConnectivity = null;


        @Override
        public boolean checkConnectivity() {
            boolean connected = false;
            try {
                // The ConnectivityManager is fetched lazily and cached. If the fleet service is
                // not set yet, the answer is false and nothing is cached, so a later call tries
                // again.
                if (mConnectivity == null) {
                    if (mFleetService == null) {
                        return false;
                    }
                    mConnectivity = (ConnectivityManager) mFleetService.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                }

                NetworkInfo ni = mConnectivity.getActiveNetworkInfo();
                // Counts as connected only if there is an active network and it reports itself as
                // connected.
                if( ni != null && ni.isConnected() ) {
                    connected = true;
                }
            } catch (Exception e) {
            }
            // Any exception thrown above also ends up here as false.
            return connected;
        }
    }

    /**
     * Returns null, so createCompAppMgr passes null in the BBV handler position of injectHandlers.
     */
    private BbvHandler getBbvHandler(){
        return null;
    }
}
