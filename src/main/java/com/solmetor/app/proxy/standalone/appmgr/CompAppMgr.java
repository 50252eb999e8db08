/*
 * Serves the driver-facing client apps and a navigation app from one runtime component. Requests
 * arrive through the base class's handle methods, and each answer is built from DataMgr signals,
 * Config items, asynchronous database queries and the coupling, driver-data and device components,
 * which are looked up by name in the runtime. When the flavor's demo mode is on, many handlers
 * reply with generated data instead, and the variant is picked by the counter mDemoState, which
 * handleRequestDemoToggle advances and the inner demo classes read when they reset. trigger turns
 * the app events subscribed in onLoad into throttled status notifications to all clients and
 * intents to the navigation app, so both sides reload what changed. Two REST requests built in the
 * constructor fetch trailer data and the asset name from the server. onLoad needs DataMgr to be
 * loaded first, and onShutdown removes the preference listener that onLoad may register.
 */
package com.solmetor.app.proxy.standalone.appmgr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Message;
import android.os.Messenger;
import android.os.Build;

import com.torlerel.android.comp.config.CompConfig;
import com.torlerel.android.comp.config.ConfigErrorCodes;
import com.torlerel.android.comp.config.IConfig;
import com.torlerel.android.util.RestRequest;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.solmetor.app.proxy.standalone.R;
import com.solmetor.app.proxy.standalone.appmgr.drivertask.DriverTaskFactory;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import com.solmetor.lib.proxy.common.remoterequest.IJsonToSignalParser;
import com.solmetor.lib.proxy.common.remoterequest.JsonToSignalParserAssetName;
import com.solmetor.lib.proxy.common.remoterequest.JsonToSignalParserBBV;
import com.solmetor.lib.proxy.common.remoterequest.JsonToSignalParserEBS;
import com.solmetor.lib.proxy.common.remoterequest.JsonToSignalParserTPMS;
import com.solmetor.lib.proxy.common.remoterequest.JsonToSignalParserTemperatures;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestMacroRest;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.Messaging;
import com.solmetor.app.android.core.helper.IntentHelper;
import com.solmetor.lib.proxy.common.appmgr.handler.TemperaturesHandler;
import com.torlerel.android.util.FvDataXmlStreamer;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.transaction.ActionFailedException;
import com.torlerel.rt.core.transaction.SimpleRequestResponseAction;
import com.torlerel.rt.core.transaction.Transaction;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.proxy.standalone.ActivationRevokedActivity;
import com.solmetor.lib.proxy.common.couplingctrl.ICouplingCtrl;
import com.solmetor.lib.proxy.common.drvdata.IDrvData;
import com.solmetor.lib.proxy.common.remoterequest.MacroAndTokenData;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestBase;
import com.solmetor.lib.proxy.common.tccalarms.ITccAlarmMgr;
import com.torlerel.rt.core.fvdata.IFvData;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib.proxy.common.appmgr.drivertask.DriverTask;
import com.solmetor.lib.proxy.common.couplingctrl.CouplingCtrlHelper;
import com.solmetor.lib.proxy.common.drvdata.DrvData;
import com.solmetor.app.android.core.AssetIdSupplier;
import com.solmetor.app.android.core.helper.DeviceIdHelper;
import com.solmetor.lib.proxy.common.SygicProxyHelper;
import com.solmetor.app.proxy.standalone.ICompDrivingTime;
import com.solmetor.lib.proxy.common.appmgr.renderer.DemoTourRenderer;
import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.solmetor.lib.proxy.common.temperatureranges.ITemperatureRanges;
import com.solmetor.lib.proxy.common.ConstantValues;
import com.zendazo.lib_devmgr.btdevconn.IBtSignalStore;
import com.zendazo.lib_devmgr.btdevconn.IBtTempLogStore;
import com.zendazo.lib_devmgr.btdevconn.IDevBtConnection;
import com.zendazo.lib_devmgr.fleetdevmgr.IFleetDevMgr;
import com.zendazo.navi.common.IntentType;

import org.json.JSONObject;

import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.Temperatures;
import eu.ralvara.app.Application;
import eu.ralvara.common.model.TemperatureRange;
import eu.ralvara.common.model.TemperatureSensor;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.StatusNotification;
import eu.ralvara.app.helper.AlarmHelper;
import eu.ralvara.common.model.CouplingState;
import eu.ralvara.common.model.DrivingTimeSL;
import eu.ralvara.common.model.HistoryItem;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.CommunicationState;
import eu.ralvara.common.model.ConfigItem;
import eu.ralvara.common.model.Diagnose;
import eu.ralvara.common.model.InitResponse;
import eu.ralvara.common.model.LoginState;
import eu.ralvara.common.model.Vehicle;
import eu.ralvara.common.model.Alarm;
import eu.ralvara.common.model.DrivingTime;
import eu.ralvara.common.model.Ebs;
import eu.ralvara.common.model.SystNotification;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.AirsaveState;
import eu.ralvara.common.model.BrakePadWear;
import eu.ralvara.common.model.Brakes;
import eu.ralvara.common.model.TPMS;
import eu.ralvara.common.model.Tire;
import eu.ralvara.common.model.IGurt;
import eu.ralvara.common.model.IGurts;
import eu.ralvara.common.model.Partner;
import eu.ralvara.common.model.DevConnData;
import eu.ralvara.common.model.DevMgrData;
import eu.ralvara.common.model.DrivingLicenceCheck;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.SysNotifications;
import eu.ralvara.common.model.connect.BleAuth;
import eu.ralvara.common.model.connect.BleData;
import eu.ralvara.common.model.connect.BtSignal;
import eu.ralvara.common.model.connect.TempLogBLE;
import eu.ralvara.common.model.Alarms;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.List;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.Future;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.text.ParseException;
import java.io.Serializable;

/**
 * Application Manager Component
 */
public class CompAppMgr extends CompAppMgrBase
{
    /**
     * Tag for Trace and Log output. Many calls below pass the same text as a literal instead of
     * this constant, so all output of this component shares one tag, and renaming it here changes
     * only part of the log.
     */
    private static final String TAG = "CompAppMgrBase";
    /**
     * Debug switch checked before the ETA and destination traces in handleNaviNotification. With
     * false those traces are skipped; error traces are written either way.
     */
    private static final boolean D = true;

    /**
     * Unique id of the one driver this component reports. It is set on the Driver built by
     * queryCurrentDriver and on the demo driver, on InitResponse, and returned by
     * getCurrentDriverUniqueId. The literal "99" sent with the driver, login, alarm and sysnote
     * status notifications equals it, so changing one without the others splits the ids clients
     * see.
     */
    public static final String DRIVER_UNIQUE_ID = "99";

    /**
     * Demo data holders, created on first use by getDemoAlarms, getDemoDrivingLicenceData,
     * getDemoMessages and getDemoSysNotes and then kept. Their state (deleted or acknowledged
     * entries, the licence check step) therefore lasts between requests until
     * handleRequestDemoToggle resets alarms, sysnotes and messages; the toggle does not touch the
     * licence check step. demoMessages stays null while messaging is disabled in the flavor.
     */
    private DemoAlarms demoAlarms;
    private DemoDrivingLicenceData demoDrivingLicenceData;
    private DemoMessages demoMessages;
    private DemoSysNotes demoSysNotes;

    /**
     * Remembers whether navi feedback was on at the last notification, so the destination signals
     * are cleared once when the flavor has it off. It starts as true, so the first notification
     * with feedback off clears them, and later ones skip the clearing.
     */
    private boolean mNaviFeedbackEnabled = true;


    /**
     * Demo scenario counter, raised only by handleRequestDemoToggle. Each demo generator picks its
     * variant with its own modulus: % 2 for driving time, EBS and communication state, % 4 for the
     * demo driver, temperatures, BBV, iGurts and sysnotes, % 5 for licence data and the demo work
     * status, and % 7 for TPMS. Example: state 5 gives driving-time variant 1, temperature variant
     * 1, and TPMS without tires but with airsave state index 1.
     */
    private int mDemoState = 0;

    // Preferences listener: updates the driver id when the personalization id changes
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferencesChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // Only the personalization id key is acted on, and the new value is written to
            // int_Driv1Id. When the key was removed, getString returns its empty default, so the
            // signal becomes a valid empty string rather than not available.
            if (key.equals("personalization_id"))
                setDriverId(sharedPreferences.getString("personalization_id", ""));
        }
    };


    // Navi widget handling
    private int                 mNaviWidgetsMaxIndexAllowed = -1;
    /**
     * Widget type per sidebar slot. Type 0 is the no-temperatures view, and types 2 to 7 show
     * temperature assets 0 to 5 (type minus 2). It is always rebuilt together with
     * mNaviWidgetsMaxIndexAllowed, so its length is the max index plus one.
     * handleNaviRequestWidget and getDemoWidgets share it.
     */
    private int []              mNaviWidgetTypes = null;

    /**
     * Temperature asset count (at most 6) seen at the last widget request, or -1 before the first
     * one. When a later request sees a different count, the widget table is rebuilt.
     */
    private int                 mNumTemperatureAssets = -1;
    /**
     * Set by runScanCtrlMissingCheck when the scanner control app is not installed and sent to
     * clients as config item 84. Once true it stays true for the component's lifetime.
     */
    private boolean             m_bIsScanCtrlMissing = false;
    private boolean             mRestReqDataSet = false;

    /**
     * Demo-only iGurt alarm switch. handleToggleIGurtAlarms writes it and getDemoDataIGurt reports
     * it.
     */
    private boolean mDemoModeIgurtsAlarmsEnabled = false;

    // remote request: all trailer data
    private final RemoteRequestMacroRest mRemoteReqAll;

    // remote request: asset names
    private final RemoteRequestMacroRest mRemoteReqAssetName;


    /**
     * Registers the flavor's driver tasks and builds the two REST requests. The parsers are
     * created first because each one both adds its whitelist entries to the request URL and is
     * registered to turn the JSON reply into signals. Both requests are final and set only here,
     * so changing which signals are fetched means changing the parsers used below.
     */
    public CompAppMgr(String name, Context context)
    {
        super(name, context);

        // Stays null unless the base class provides a BBV handler. In that case the All whitelist
        // gets no BBV entries.
        JsonToSignalParserBBV parserBbv = null;
        // Fills the inherited mDriverTasks list. queryCurrentDriver and the demo driver later call
        // createTask on each entry, in list order, to build the driver's task list.
        DriverTaskFactory.registerDriverTasks(context, mDriverTasks);

        // One instance of each parser serves both purposes: its getWhitelistEntries feeds the URL,
        // and the same object is added as a reply parser.
        JsonToSignalParserTemperatures parserTemperatures = new JsonToSignalParserTemperatures();
        JsonToSignalParserEBS          parserEbs          = new JsonToSignalParserEBS();
        JsonToSignalParserTPMS         parserTpms         = new JsonToSignalParserTPMS();

        if (mBbvHandler != null)
            parserBbv = new JsonToSignalParserBBV();

        // "Fake parser" that only puts a value in "int_trailerdata_received"
        IJsonToSignalParser parserIntTrailerDataReceived = new IJsonToSignalParser() {
            @Override
            public FvDataList parseJsonToFvSignals(JSONObject response, boolean dumpData) {
                // Ignores the response and returns a one-item list that sets
                // int_trailerdata_received to "true". Every reply handled by the All request
                // therefore also marks that trailer data arrived, even when the other parsers find
                // nothing to set.
                return new FvDataList("output").insertItem(new FvDataString("int_trailerdata_received", "true"));
            }

            @Override
            public Set<String> getWhitelistEntries(/*not used*/boolean isConnected) {
                // An empty set: this parser asks the server for no signals, so it adds nothing to
                // the whitelist.
                return new HashSet<String>();
            }
        };

        // "All"
        {
            final String restTaskUrl = "/REST/v1/assets/latestData/";
            final String restUrlRequestParams = "?fmt=DP&whitelist=";
            // A set, so a signal named by two parsers appears only once in the whitelist. HashSet
            // has no defined iteration order, so the order of names in the URL is not fixed; only
            // the content is.
            Set<String> allSignals = new HashSet<String>();
            allSignals.addAll(parserTemperatures.getWhitelistEntries( /*isConnected*/ true));
            allSignals.addAll(parserEbs.getWhitelistEntries(          /*isConnected*/ true));
            allSignals.addAll(parserTpms.getWhitelistEntries(         /*isConnected*/ true));
            if (parserBbv != null)
                allSignals.addAll(parserBbv.getWhitelistEntries(      /*isConnected*/ true));

            // Example: if the parsers contribute a and b, the request path is the latestData path
            // followed by ?fmt=DP&whitelist=a,b. TextUtils.join puts a comma between names and
            // none at either end.
            mRemoteReqAll = new RemoteRequestMacroRest("All", new RestRequest("ReqAll", restTaskUrl + restUrlRequestParams + TextUtils.join(",", allSignals )));
            // Whether the request filters by the currently coupled assets is a flavor setting.
            mRemoteReqAll.setUseCoupledAssetFilter(FlavorConfig.useCoupledAssetFilters());
            mRemoteReqAll.addReplyParser(parserTemperatures);
            mRemoteReqAll.addReplyParser(parserEbs         );
            mRemoteReqAll.addReplyParser(parserTpms        );
            mRemoteReqAll.addReplyParser(parserBbv         );
            mRemoteReqAll.addReplyParser(parserIntTrailerDataReceived);
            // The interval is given in seconds, as the inline note says. The request gets its
            // ticks from onTimer with timer id 1 and can also be forced through
            // requestAllLatestData.
            mRemoteReqAll.setRequestInterval(300 /*seconds*/);
        }
        // "AssetName"
        {
            final String restTaskUrl = "/REST/v1/assets/latestData/";
            // KV format here, unlike the DP format of the All request. The asset name parser's
            // whitelist is taken with isConnected false.
            final String restUrlRequestParams = "?fmt=KV&whitelist=";

            // The debugTrace flag is on for this parser only.
            JsonToSignalParserAssetName parserAssetName = new JsonToSignalParserAssetName(/*debugTrace*/true);
            Set<String> assetNameSignals = new HashSet<String>();
            assetNameSignals.addAll(parserAssetName.getWhitelistEntries(/*isConnected*/false));
            mRemoteReqAssetName = new RemoteRequestMacroRest("AssetName", new RestRequest("ReqAssetName", restTaskUrl + restUrlRequestParams + TextUtils.join(",", assetNameSignals ) ));
            mRemoteReqAssetName.addReplyParser(parserAssetName);
            // One hour between requests. onLoad and handleRequestDiagnostics call requestAtServer
            // on it directly, while onTimer forwards ticks only to mRemoteReqAll.
            mRemoteReqAssetName.setRequestInterval(3600 /*seconds*/);
        }
    }


    /**
     * Runs the base handling first, then reads the navigation app's notification intent. Version
     * extras are saved to the default preferences. If the flavor enables navi feedback, the ETA
     * and destination extras become DataMgr signals owned by "AppMgr". Without DataMgr the method
     * returns early, so in that case the versions are not stored either.
     */
    @Override
    protected void handleNaviNotification(Intent intent)
    {
        super.handleNaviNotification(intent);
        // DataMgr is looked up on every notification, not cached, so the method works after a late
        // registration and fails softly before it.
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (dataMgr == null) {
            Trace.e(TAG, "handleNaviNotification: datamgr not found");
            return;
        }

        // Store versions
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Each version key is written only when its extra is present. A missing extra keeps the
        // previously stored value instead of clearing it.
        if (intent.hasExtra("navi_version"))
            editor.putString("navi_version", intent.getStringExtra("navi_version"));

        if (intent.hasExtra("map_version_alk"))
            editor.putString("map_version_alk", intent.getStringExtra("map_version_alk"));

        if (intent.hasExtra("map_version_sygic"))
            editor.putString("map_version_sygic", intent.getStringExtra("map_version_sygic"));

        if (intent.hasExtra("map_version_tomtom"))
            editor.putString("map_version_tomtom", intent.getStringExtra("map_version_tomtom"));

        // apply writes all four keys in one edit. The change is visible in this process at once
        // and written to disk asynchronously.
        editor.apply();

        // Store ETA and current target
        if(FlavorConfig.isNaviFeedbackEnabled()) {
            // Set on every notification while the flavor allows feedback, so the else branch below
            // knows the signals may hold values that must be cleared once.
            mNaviFeedbackEnabled = true;
            if (intent.hasExtra("eta")) {
                // The ETA extra is in epoch milliseconds. An extra of another type also reads as
                // -1 and is handled like a rejected ETA.
                long eta = intent.getLongExtra("eta", -1);
                if (D) Trace.d(TAG, "Received Navi Notification with ETA: " + eta);
                // An ETA later than now plus 72 hours (259,200,000 ms) is dropped. Example: with
                // now at 1,000,000 ms, an eta of 260,300,000 is rejected, because 1,000,000 +
                // 259,200,000 = 260,200,000 is smaller.
                if (new Date().getTime() + (72 * 60 * 60 * 1000) < eta) {
                    if (D) Trace.d(TAG, "ETA is more than 72h in the future => mark as invalid");
                    eta = -1;
                }
                // The signal holds seconds: eta / 1000 drops the milliseconds, so 90,500 becomes
                // 90. A rejected ETA sets the signal to not available instead of leaving the old
                // value.
                if (eta != -1)
                    dataMgr.setSignal("int_NavDestETA", new FvDataLong("int_NavDestETA", eta / 1000L), "AppMgr");
                else
                    dataMgr.setSignalStatusNotAvailable("int_NavDestETA", "AppMgr");
            }
            if (intent.hasExtra("dest")) {
                // A present extra holding null is skipped entirely and leaves all destination
                // signals as they were.
                String dest = intent.getStringExtra("dest");
                if (D) Trace.d(TAG, "Received Navi Notification with DEST: " + dest);
                if (dest != null) {
                    // Splits at ':' into at most six fields; extra fields are dropped, and missing
                    // ones become empty strings below, so indices 0 to 5 are always filled.
                    // StringTokenizer returns no empty tokens, so "a::b" yields the fields a and b
                    // with nothing between them, and later fields move forward.
                    StringTokenizer st = new StringTokenizer(dest, ":");
                    String[] destArray = new String[6];
                    int destArrayCount = 0;
                    while (st.hasMoreTokens() && destArrayCount < destArray.length) {
                        destArray[destArrayCount++] = st.nextToken();
                    }
                    for(int i = 0; i < 6; i++) {
                        if(destArray[i] == null) {
                            destArray[i] = "";
                        }
                    }
                    // Fields 0 and 1 feed the latitude and longitude signals. A comma decimal
                    // separator is turned into a point so that Float.parseFloat accepts it: "48,1"
                    // becomes 48.1.
                    destArray[0] = destArray[0].replace(',', '.');
                    destArray[1] = destArray[1].replace(',', '.');

                    float valueDestLat = 0.0f;
                    float valueDestLong = 0.0f;
                    boolean validDest = false;
                    // Both fields must be non-empty before parsing. If either parse throws,
                    // validDest stays false even when the latitude had already parsed, so the pair
                    // is never half valid.
                    try {
                        // there are empty strings and commas, we only care about valid numbers
                        if(!destArray[0].isEmpty() && !destArray[1].isEmpty()) {
                            valueDestLat = Float.parseFloat(destArray[0]);
                            valueDestLong = Float.parseFloat(destArray[1]);
                            validDest = true;
                        }
                    }
                    catch (NumberFormatException e){
                        Trace.e(TAG, "Can not convert ALK Lat/Lon to Float", e );
                    }

                    FvDataFloat fvDataDestLat = new FvDataFloat("int_NavDestLat", valueDestLat);
                    FvDataFloat fvDataDestLong = new FvDataFloat("int_NavDestLong", valueDestLong);
                    // Destination text built from fields 5, 3, 4 and 2, each followed by ':';
                    // if all of them are empty, an empty string is sent
                    String destUrlParam = destArray[5] + ":" + destArray[3] + ":" + destArray[4] + ":" + destArray[2] + ":";
                    if(destUrlParam.equals("::::")) {
                        destUrlParam = "";
                    }
                    // Order of the destination text, as an example: fields 2 to 5 holding A, B, C
                    // and D give "D:B:C:A:".
                    FvDataString fvDataDest = new FvDataString("int_NavDest", destUrlParam);
                    try {
                        // Latitude and longitude are written or invalidated as a pair. The
                        // destination text is written after them in both cases.
                        if (validDest) {
                            dataMgr.setSignal("int_NavDestLat", fvDataDestLat, "AppMgr");
                            dataMgr.setSignal("int_NavDestLong", fvDataDestLong, "AppMgr");
                        } else {
                            dataMgr.setSignalStatusInvalid("int_NavDestLat", "AppMgr");
                            dataMgr.setSignalStatusInvalid("int_NavDestLong", "AppMgr");
                        }
                        dataMgr.setSignal("int_NavDest", fvDataDest, "AppMgr");
                    }
                    catch ( Exception e ) {
                        // A failing DataMgr call is logged, and the signals after it in this
                        // notification are skipped; the next notification writes all of them
                        // again.
                        Trace.e(TAG, "Could not update signal", e);
                    }
                }
            }
        }
        else
        {
          // Clears the four destination signals only on the change from enabled to disabled. Later
          // notifications with feedback off find the flag already false and skip this.
          if(mNaviFeedbackEnabled) {
                dataMgr.setSignalStatusNotAvailable("int_NavDestETA", "AppMgr");
                dataMgr.setSignalStatusInvalid("int_NavDestLat", "AppMgr");
                dataMgr.setSignalStatusInvalid("int_NavDestLong", "AppMgr");
                dataMgr.setSignal("int_NavDest", new FvDataString("int_NavDest", ""), "AppMgr");
            }
            mNaviFeedbackEnabled = false;
        }
    }

    /**
     * Sends sidebar widgets to the navigation app by broadcast rather than by return value, so
     * every path returns null. A normal request sends the first widget with data, starting at the
     * requested index. A request with context "init" sends every widget from that index to the
     * last, including placeholders for assets without data. Demo mode hands the whole request to
     * getDemoWidgets.
     */
    @Override
    protected Intent handleNaviRequestWidget(Intent requestIntent)
    {
        Log.d(TAG, "handleNaviRequestWidget");

        if (FlavorConfig.isDemoModeEnabled())
            return getDemoWidgets(requestIntent);

        RemoteViews view;
        String context = requestIntent.getStringExtra("context");
        int dayNightMode = requestIntent.getIntExtra("daynightmode", 0);
        // "init" switches to the send-all mode. Any other or missing context sends at most one
        // widget.
        boolean resetWidgetsAvail = (context != null && context.equals("init"));

        // Analyze how many temperature sensors are available
        int numTemperatures = mTemperaturesHandler.getNumTemperatureAssets();
        if (numTemperatures > 6)
            numTemperatures = 6; // at most 6 temperature widgets


        // Example: the last request saw 3 assets and this one sees 2. The count becomes 2 and the
        // max index is reset to -1, so the table is rebuilt below.
        if (mNumTemperatureAssets == -1 || (mNumTemperatureAssets != numTemperatures)) {
            // Reset widgets when the number of temperatures has changed
            mNumTemperatureAssets = numTemperatures;
            mNaviWidgetsMaxIndexAllowed = -1;
        }

        // Set widgets when first initiating
        if (mNaviWidgetsMaxIndexAllowed == -1 || resetWidgetsAvail) {
            // For n assets the table has n slots and the max index is n-1. With zero assets the
            // max index is first -1, and the else branch turns it into a single slot 0 holding
            // type 0, so the loop below always has a slot to read.
            mNaviWidgetsMaxIndexAllowed = mNumTemperatureAssets -1;
            if (mNaviWidgetsMaxIndexAllowed >= 0) {
                mNaviWidgetTypes = new int[mNaviWidgetsMaxIndexAllowed + 1];
                int numWidgets = mTemperaturesHandler.getNumTemperatureAssets();
                if (numWidgets > 6) // at most 6 temperature widgets
                    numWidgets = 6;
                // Example: 3 assets give the table {2, 3, 4}. Slot i holds type i + 2, which the
                // switch maps back to asset index i.
                for (int i = 0; i < numWidgets; i++)
                    mNaviWidgetTypes[0 + i] = i + 2; // temperature widget types start at 2
            } else {
                mNaviWidgetsMaxIndexAllowed = 0;
                mNaviWidgetTypes = new int[mNaviWidgetsMaxIndexAllowed + 1];
                mNaviWidgetTypes[0] = 0; // "NO-TEMPERATURES"
            }
        }

        // The index comes from the request so the navigation app can step through the slots; a
        // missing extra starts at slot 0.
        int idx = requestIntent.getIntExtra("index", 0);
        Log.d(TAG, "handleNaviRequestWidget idx=" + Integer.toString(idx) + " maxIdx=" + Integer.toString(mNaviWidgetsMaxIndexAllowed));
        if (idx < 0 || idx > mNaviWidgetsMaxIndexAllowed)
            idx = 0; // The number of widgets may have changed - so accept even an out of range index!
        boolean checkNextIdx = true;
        int endIdx = -1;
        // Search loop. In normal mode, endIdx remembers the first slot that gave no view. The
        // index then moves forward, wrapping from the max index to 0, until a view is sent or it
        // comes back to endIdx. Example: max index 2, start at 1, no data at 1 and 2 but data at
        // 0: slot 1 sets endIdx to 1, slot 2 is skipped, slot 0 is sent and the loop ends.
        while (checkNextIdx) {
            view = null;
            switch (mNaviWidgetTypes[idx]) {
                case 2: // TEMPERATURE
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                {
                    // Type 2 maps to asset 0 and type 7 to asset 5. Each widget queries the
                    // handler for its one asset and shows the first entry of the result.
                    int tempIdx = mNaviWidgetTypes[idx] - 2;
                    Temperatures temperaturesObj = null;
                    TemperatureAsset temperatureObj = null;
                    try {
                        temperaturesObj = mTemperaturesHandler.queryTemperatures(tempIdx);
                        // No view is made when the query reports a data failure or has no assets.
                        // An empty assets array throws inside the try and ends the same way after
                        // logging.
                        if (temperaturesObj.getDataFailure() == false)
                            if (temperaturesObj.getAssets() != null)
                                temperatureObj = temperaturesObj.getAssets()[0]; // Always use first asset (multiple assets should be handled via multiple widgets)
                    }
                    catch (Exception e) {
                        Trace.e(TAG, "handleNaviRequestWidget: error getting temperature widget data ", e);
                    }
                    // An init request builds the view even without data, so the navigation app
                    // learns every slot; getTemperatureRemoteViews then receives a null asset.
                    if (temperatureObj != null || resetWidgetsAvail) {
                        Log.d(TAG, "getEcoRemoteViews");
                        // Arguments: the asset number counted from 1, the total widget count, the
                        // slot index and the day/night mode from the request.
                        view = getTemperatureRemoteViews(temperatureObj, tempIdx + 1, mNaviWidgetsMaxIndexAllowed + 1, idx, dayNightMode);
                    }
                    else {
                        Log.d(TAG, "Remoteview -notemps-");
                    }
                    break;
                }

                case 0:
                    // Slot type 0 exists only when no temperature assets are known. It always
                    // yields a view, so such a request sends one no-data widget.
                    view = getNoDataAvailableRemoteView(dayNightMode);
                    break;

                default: // Not supported
                    // An unknown type stops the search, and nothing is sent for that slot.
                    Trace.e(TAG, "handleNaviRequestWidget: unknown NaviWidgetTypes requested: " + Integer.toString(mNaviWidgetTypes[idx]) + " index: " + Integer.toString(idx));
                    checkNextIdx = false;
                    break;
            }

            if (view != null) {
                // The slot index and widget count let the navigation app page through the widgets.
                // The display time is fixed at 10 seconds here, unlike the flavor interval used by
                // getDemoWidgets, and refresh is 0.
                Intent naviIntent = new Intent("com.zendazo.action.proxy.REPLY");
                naviIntent.putExtra("type", IntentType.WIDGET);
                naviIntent.putExtra("index", idx);
                naviIntent.putExtra("num_widgets", mNaviWidgetsMaxIndexAllowed + 1);
                naviIntent.putExtra("display_time", 10); // Display time in seconds
                naviIntent.putExtra("widget", view);
                naviIntent.putExtra("refresh", 0);
                if (context != null)
                    naviIntent.putExtra("context", context);
                // Sent with a receiver permission, so only receivers that hold the navi interface
                // permission get the widget.
                mContext.sendBroadcast(naviIntent, "com.zendazo.permission.NAVI_INTERFACE");
                // A sent widget clears the wrap-around marker, and in normal mode that ends the
                // loop at the check below.
                if (endIdx != -1)
                    endIdx = -1;
            }
            if (resetWidgetsAvail == false) { // Take care of loops only when sending remoteviews - when resetting, dont stop at no-view-widgets...
                if (view == null) {
                    // The first empty slot is remembered as endIdx; later empty slots only move
                    // the index on.
                    if (idx != endIdx) {
                        int prevIdx = idx;
                        idx = (idx < mNaviWidgetsMaxIndexAllowed) ? idx + 1 : 0; // Increase "idx"
                        if (endIdx == -1) // Only update first occurance
                            endIdx = prevIdx;
                    } else {
                        // all checked... - stop.
                        checkNextIdx = false;
                        endIdx = -1;
                    }
                }
            }
            // Init mode visits each slot once, from the requested index up to the max index,
            // without wrapping; slots before the requested index are not sent in that request.
            if (resetWidgetsAvail) {
                if (idx < mNaviWidgetsMaxIndexAllowed) {
                    idx++;
                } else
                    checkNextIdx = false;
            }
            else if (endIdx == -1) {
                checkNextIdx = false; // All checked (no more loops)
            }
        }
        // The replies were already broadcast, so the caller gets no intent to send.
        return null;
    }


    /**
     * Builds the DRIVER reply intent for the navigation app from the same Driver object that
     * clients receive: the custom status, the new-item counters and the critical sysnote message.
     * A failed query is logged and returns null instead of an intent.
     */
    @Override
    protected Intent handleNaviRequestDriver()
    {
        try {
            Driver driverObj;
            if (FlavorConfig.isDemoModeEnabled())
                driverObj = getDemoDriver(); // Create fake objects for demo mode
            else
                driverObj = queryCurrentDriver();

            Intent naviIntent = new Intent("com.zendazo.action.proxy.REPLY");
            naviIntent.putExtra("type", IntentType.DRIVER);
            // The display time is the flavor's sidebar switch interval, the same value the
            // temperature reply uses.
            naviIntent.putExtra("display_time", FlavorConfig.getNaviSidebarSwitchInt());
            naviIntent.putExtra("custom_status", driverObj.getCustomStatus());
            naviIntent.putExtra("num_new_alarms", driverObj.getNumNewAlarms());
            naviIntent.putExtra("num_new_messages", driverObj.getNumNewMsgs());
            naviIntent.putExtra("num_new_jobs", driverObj.getNumNewJobs());
            naviIntent.putExtra("num_new_sysnotes", driverObj.getNumNewSysNotes());
            naviIntent.putExtra("num_crit_new_sysnotes", driverObj.getNumCriticalNewSysNotes());
            naviIntent.putExtra("crit_sysnote_msg", driverObj.getCriticalSysNoteMsg());

            return naviIntent;
        } catch (QueryUtilities.QueryFailedException e) {
            Trace.e(TAG, "handleNaviRequestDriver: Failed to query current driver", e);
            return null;
        }
    }


    /**
     * Answers the navigation app's connection query from the server connection signal.
     */
    @Override
    protected Intent handleNaviRequestCommunicationState()
    {
        // The result is ok only when int_ServerConnection is valid, holds an FvDataLong and equals
        // 1. Any other status, type or value, or a missing DataMgr, reports no connection.
        boolean isCommunicationOk = false;

        // Get connection state from DataMgr
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (dataMgr != null) {
            Signal currentSignal = dataMgr.getSignal("int_ServerConnection");
            if (currentSignal.getStatus() == SignalStatus.VALID &&
                    currentSignal.getValue() instanceof FvDataLong &&
                    ((FvDataLong)currentSignal.getValue()).mValue == 1) {
                isCommunicationOk = true;
            }
        }
        Intent naviIntent = new Intent("com.zendazo.action.proxy.REPLY");
        naviIntent.putExtra("type", IntentType.COMMUNICATION_STATE);
        naviIntent.putExtra("all_ok", isCommunicationOk);
        // The no-connection text is attached whatever all_ok is, unlike
        // handleRequestCommunicationState, which sets a message only when disconnected.
        naviIntent.putExtra("message", mContext.getString(R.string.no_connection_to_server));
        return naviIntent;
    }

    /**
     * Answers the navigation app's licence query from three CPARAMS config items.
     */
    @Override
    protected Intent handleNaviRequestLicenseInfo()
    {
        Intent naviIntent = new Intent("com.zendazo.action.proxy.REPLY");
        naviIntent.putExtra("type", IntentType.NAVI_LICENSE);

        // Config is looked up by name each time, so a missing component is reported as "na"
        // instead of failing.
        CompConfig configMgr = (CompConfig)com.torlerel.rt.core.Runtime.getComponent("Config");
        if (configMgr != null) {
            String navLicMaps = null, navLicTruck = null, navLicTraffic = null;

            // Get the navigation licence of the device
            IConfig.ConfigResult result;
            result = configMgr.getConfigItem("CPARAMS", "p_navlicALK_maps");
            if (result.mResultCode == ConfigErrorCodes.OK)
                navLicMaps = result.mFvConfigItem.getValue();
            result = configMgr.getConfigItem("CPARAMS", "p_navlicALK_truck");
            if (result.mResultCode == ConfigErrorCodes.OK)
                navLicTruck = result.mFvConfigItem.getValue();
            result = configMgr.getConfigItem("CPARAMS", "p_navlicALK_traffic");
            if (result.mResultCode == ConfigErrorCodes.OK)
                navLicTraffic = result.mFvConfigItem.getValue();

            // navi_state is "set" only when all three items read OK. One missing item gives
            // "notset" with no licence extras.
            if (navLicMaps != null && navLicTruck != null && navLicTraffic != null){
                naviIntent.putExtra("navi_state", "set");
                naviIntent.putExtra("navi_maps", navLicMaps);
                naviIntent.putExtra("navi_truck", navLicTruck);
                naviIntent.putExtra("navi_traffic", navLicTraffic);
            } else
                naviIntent.putExtra("navi_state", "notset");
        } else
            naviIntent.putExtra("navi_state", "na");

        return naviIntent;
    }


    /**
     * Builds the TEMP_DATA reply for the navigation app. For up to two temperature assets it sends
     * the display name, timestamp, six temperature slots, optional min/max ranges per slot, fuel
     * values, the surveillance flag and the notification timeout. Absent values keep the sentinel
     * -999.0, or 0 and false for timestamp, timeout and surveillance. Demo mode reads
     * getDemoDataTemperature instead of the handler.
     */
    @Override
    protected Intent handleNaviRequestTempAndEco() {
        int numOfAssets = 0;
        int assetNum = 0;
        // Each array has one slot per sensor position and starts at -999.0, which is what the
        // receiver gets for a sensor or range that is absent.
        double[] temp_asset1 = { -999.0, -999.0, -999.0, -999.0, -999.0, -999.0 };
        double[] temp_asset2 = { -999.0, -999.0, -999.0, -999.0, -999.0, -999.0 };
        double[] min_range_temp_asset1 = { -999.0, -999.0, -999.0, -999.0, -999.0, -999.0 };
        double[] min_range_temp_asset2 = { -999.0, -999.0, -999.0, -999.0, -999.0, -999.0 };
        double[] max_range_temp_asset1 = { -999.0, -999.0, -999.0, -999.0, -999.0, -999.0 };
        double[] max_range_temp_asset2 = { -999.0, -999.0, -999.0, -999.0, -999.0, -999.0 };

        // range information from TemperatureRange is only read if the flavor config has
        // hardcoded temperature ranges or the TCC alarm manager is enabled
        boolean temp_range_via_tratlas_requested = false;
        // The same condition as config item 44 in getConfigItems. When it is false, the range
        // arrays are sent with every slot at -999.0.
        if (FlavorConfig.getDefaultTemperatureRanges() != null || FlavorConfig.isTccAlarmMgrEnabled()) {
            temp_range_via_tratlas_requested = true;
        }

        Intent result = new Intent("com.zendazo.action.proxy.REPLY");
        result.putExtra("type", IntentType.TEMP_DATA);

        result.putExtra("display_time", FlavorConfig.getNaviSidebarSwitchInt());
        Temperatures temp_resource = null;
        if (FlavorConfig.isDemoModeEnabled()) {
            temp_resource = getDemoDataTemperature();
        } else {
            try {
                // null asks the handler for all assets. A failed query is printed and leaves
                // temp_resource null, which gives zero assets below.
                temp_resource = mTemperaturesHandler.queryTemperatures(null);
            } catch (TemperaturesHandler.QueryFailedException e) {
                e.printStackTrace();
            }
        }
        // check how many assets are available, limit to 2
        numOfAssets = ((temp_resource != null) && (temp_resource.getAssets() != null)) ? temp_resource.getAssets().length : 0;
        // Example: three assets are cut to 2. A null result or a null array gives 0, and the reply
        // then carries only type and display_time.
        if (numOfAssets > 2) {
            numOfAssets = 2;
        }

        for (assetNum = 0; assetNum < numOfAssets; assetNum++) {
            // per-asset values start from their defaults for each asset
            String asset = "";
            long timestmap = 0;
            int tempratureNotificationsTimout = 0;
            boolean isTempSurveilanceActive = false;
            double fuel_level_percentage = -999.0;
            double fuel_level_absolute = -999.0;
            try {
                // The whole asset is read inside one try. An exception part way through is logged,
                // and the values gathered up to that point are still put into the reply below.
                TemperatureAsset ftAsset = temp_resource.getAssets()[assetNum];
                if (ftAsset != null) {
                    asset = ftAsset.getDisplayName();
                    Date asset_timestamp = ftAsset.getTimestamp();
                    // Epoch milliseconds, or 0 when the asset has no timestamp.
                    timestmap = (asset_timestamp != null) ? asset_timestamp.getTime() : 0;

                    TemperatureSensor[] sensorarray = ftAsset.getTemperatureSensors();
                    Log.d("CompAppMgrBase", "asset " + assetNum + " Anzahl Temp Sensoren " + (sensorarray != null ? sensorarray.length : 0));

                    if (sensorarray != null && sensorarray.length > 0) {
                        for (int j = 0; j < sensorarray.length; j++) {
                            if (sensorarray[j] != null) {
                                // Sensor j fills slot j of its asset's array, and a null sensor
                                // leaves -999.0 there, so slots keep sensor positions instead of
                                // being packed. Example: sensors {-12.4, null, 3.0} give {-12.4,
                                // -999.0, 3.0, -999.0, -999.0, -999.0}.
                                if (assetNum == 0) {
                                    temp_asset1[j] = sensorarray[j].getTemperature();
                                    Log.d("CompAppMgrBase", "asset " + assetNum + "Temp: " + j + " = " + temp_asset1[j]);
                                } else if (assetNum == 1) {
                                    temp_asset2[j] = sensorarray[j].getTemperature();
                                    Log.d("CompAppMgrBase", "asset " + assetNum + "Temp: " + j + " = " + temp_asset2[j]);
                                }
                            }
                            if (temp_range_via_tratlas_requested && sensorarray[j] != null) {
                                TemperatureRange tempRange = sensorarray[j].getTemperatureRange();
                                // A range is used only when both bounds are set; a single missing
                                // bound leaves both slots at -999.0.
                                if (tempRange != null && tempRange.getMinTemperature() != null && tempRange.getMaxTemperature() != null) {
                                    if (assetNum == 0) {
                                        min_range_temp_asset1[j] = tempRange.getMinTemperature();
                                        max_range_temp_asset1[j] = tempRange.getMaxTemperature();
                                    } else if (assetNum == 1) {
                                        min_range_temp_asset2[j] = tempRange.getMinTemperature();
                                        max_range_temp_asset2[j] = tempRange.getMaxTemperature();
                                    }
                                }
                            }
                        }
                    }
                    // The fuel values are Double objects. A null keeps -999.0 instead of being
                    // unboxed.
                    if (ftAsset.getFuelLevel() != null) {
                        fuel_level_percentage = ftAsset.getFuelLevel();
                    }

                    if (ftAsset.getFuelAbsolute() != null) {
                        fuel_level_absolute = ftAsset.getFuelAbsolute();
                    }
                    if (ftAsset.getTemperaturesTimeout() != null) {
                        tempratureNotificationsTimout = ftAsset.getTemperaturesTimeout();
                    }
                    // Read on its own, outside the null checks above, so it is always set when the
                    // asset exists.
                    isTempSurveilanceActive = ftAsset.isTemperatureSurveillanceActive();
                }
            } catch (Exception e) {
                Trace.e("CompAppMgrBase", "handleNaviRequestWidget: error getting temperature widget data ", e);
            }
            // Asset 0 uses the key "asset" and the suffix 1 on the other keys; asset 1 uses suffix
            // 2 throughout. Intent extras are looked up by exact name, so these keys, spelled as
            // they stand (timestmap included), must match the receiver.
            if (assetNum == 0) {
                result.putExtra("asset", asset);
                result.putExtra("timestmap1", timestmap);
                result.putExtra("temp_asset1", temp_asset1);
                result.putExtra("temp_timeout1", tempratureNotificationsTimout);
                result.putExtra("temp_surveillance_asset1", isTempSurveilanceActive);
                result.putExtra("min_range_temp_asset1", min_range_temp_asset1);
                result.putExtra("max_range_temp_asset1", max_range_temp_asset1);
                result.putExtra("fuel_level_percentage1", fuel_level_percentage);
                result.putExtra("fuel_level_absolute1", fuel_level_absolute);
            } else if (assetNum == 1) {
                result.putExtra("asset2", asset);
                result.putExtra("timestmap2", timestmap);
                result.putExtra("temp_asset2", temp_asset2);
                result.putExtra("temp_timeout2", tempratureNotificationsTimout);
                result.putExtra("temp_surveillance_asset2", isTempSurveilanceActive);
                result.putExtra("min_range_temp_asset2", min_range_temp_asset2);
                result.putExtra("max_range_temp_asset2", max_range_temp_asset2);
                result.putExtra("fuel_level_percentage2", fuel_level_percentage);
                result.putExtra("fuel_level_absolute2", fuel_level_absolute);
            }
        }
        return result;
    }


    /**
     * Runs only on flavors with scanner hardware. It looks through the installed packages for the
     * scanner control app. If the app is absent, the flag behind config item 84 is set and, when
     * the flavor asks for it, a critical system notification goes to SysNotifications as a
     * Received request. An exception is logged and leaves the flag as it was. trigger calls this
     * on ComponentsLoaded, so config items built earlier report the flag as false.
     */
    private void runScanCtrlMissingCheck() {
        if (FlavorConfig.hasScannerHardware()) {
            try {
                boolean installed = false;
                // Flag 0 asks for the basic package list, which is enough to compare package
                // names.
                final List<PackageInfo> packlist = mContext.getPackageManager()
                        .getInstalledPackages(0);
                for (final PackageInfo packInfo : packlist) {
                    if (packInfo.applicationInfo.packageName.equals(
                            "com.zendazo.scanctrl")) {
                        installed = true;
                        break;
                    }
                }

                // The flag is set even when the flavor sends no notification, so clients still
                // learn of the missing app through config item 84.
                if (!installed) {
                    m_bIsScanCtrlMissing = true;
                    if (FlavorConfig.createScanCtrlMissingSysNote()) {
                        // The note has Type "0", the localized title and content, Level
                        // "critical", and EventTime as the current epoch milliseconds in text
                        // form.
                        FvDataList.Builder testMessage = new FvDataList.Builder("message")
                                .insertString("Type", Integer.toString(0))
                                .insertString("Title", mContext.getResources().getString(R.string.sysnote_title_scanctrl_missing))
                                .insertString("Level", "critical")
                                .insertString("Content", mContext.getResources().getString(R.string.sysnote_content_scanctrl_missing))
                                .insertString("EventTime", Long.toString((new Date()).getTime()));
                        // The single note is wrapped in a list named List and published as a
                        // SysNotifications Received request.
                        sendPublicAppEventMessage("SysNotifications", "Received", "REQ",
                                new FvDataList.Builder("List")
                                        .insertList(testMessage)
                                        .toFvList());
                    }
                }
            } catch (Exception e) {
                Log.e("CompAppMgrBase", "exception trying to check for scanctrl: ", e);
            }
        }
    }

    /**
     * Base initialization must run first. Then, unless isFleetboardHardware is set, a
     * SET_QUICKLAUNCHBUTTON broadcast asks for button 0 to open this app's launcher entry. The
     * remaining steps need DataMgr: the coupled-assets signal is repaired, persistency and change
     * notifications are switched on for chosen signals, the asset name is requested, the driver id
     * is set up, and this component subscribes to the app events that trigger handles.
     */
    @Override
    public void onLoad() {
        super.onLoad();  // Base class does initialization etc. !!!

        // Any exception in the quick-launch broadcast is logged, and loading continues.
        if (!FlavorConfig.isFleetboardHardware()) {
            try {
                Intent quicklaunch = new Intent();
                quicklaunch.setAction("tomtom.intent.action.SET_QUICKLAUNCHBUTTON");
                quicklaunch.putExtra("button", 0);
                String myPackageName = Application.getInstance().getPackageName();
                // Without a resolvable main entry no broadcast is sent. The URI has the form
                // #Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;component=<package>/<class>;end,
                // where the component part comes from flattenToString.
                ComponentName component = IntentHelper.findAppMainEntryComponent(mContext, myPackageName);
                if (component != null) {
                    String uri = "#Intent" + ";action=android.intent.action.MAIN" + ";category=android.intent.category.LAUNCHER" + ";component=" + component.flattenToString() + ";end";
                    quicklaunch.putExtra("intent_uri", uri);
                    mContext.sendBroadcast(quicklaunch);
                }
            } catch (Exception e) {
                Log.e("CompAppMgrBase", "TomTom exception, trying to SET_QUICKLAUNCHBUTTON: ", e);
            }
        }


        // If the coupled assets signal is not valid, reset it and make it persistent again
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        // DataMgr must be registered before this component. The thrown exception makes a wrong
        // registration order fail at load instead of later.
        if (dataMgr == null) {
            throw new NullPointerException("AppMgr needs DataMgr loaded. Please adjust order of component registration.");
        }
        // An invalid coupled-assets signal is reset to "automatic" before its persistency is
        // switched on again.
        if (dataMgr.getSignal("int_coupled_assets_app").getStatus() != SignalStatus.VALID) {
            updateTrailerIdSignal("automatic");
            dataMgr.enablePersistency("int_coupled_assets_app"); // Make signal persistent again!
        }

        // These signals get DataMgr persistency. The driver name cache also gets change
        // notifications, which trigger answers with a driver update notification.
        dataMgr.enablePersistency("int_curTour");
        dataMgr.enablePersistency("int_curTourStop");
        dataMgr.enablePersistency("int_Driv1Id");
        dataMgr.enablePersistency("int_driver_name_cache");
        dataMgr.enableChangedNotification("int_driver_name_cache");

        // Change notifications for the server-supplied asset name are enabled here, next to the
        // signals that trigger watches.
        dataMgr.enableChangedNotification("int_asset_name_slapp");
        // Already here, not on ComponentsLoaded: CompActivationStatus sets the status on that same
        // broadcast, which reaches the components in no fixed order.
        dataMgr.enableChangedNotification("int_activation_status");

        // Fetches the asset name once at load. Later fetches come from the REFRESH_ASSET_NAME
        // diagnostics request.
        if(mRemoteReqAssetName != null) {
            mRemoteReqAssetName.requestAtServer(null);
        }

        // In personalization flavors this registers the preference listener that onShutdown
        // removes.
        updateDriverInfoAtStartup();

        // Each subscriber routes matching app events (a service, optionally with element and
        // event) to this component's trigger. This class has no branch of its own for Config,
        // Orders or TourReq events, so those are handled only by the base class trigger.
        Messaging.addSubscriber(1, new AppEventSubscriber("Config", "DB", "Changed_IND", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("Orders", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("Debug", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("Comm", "GatsMsg", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("Messages", "Update", "IND", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("DataMgr", "Signal", "Changed_IND", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("AlarmMgr", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("SysNotifications", mCompId, 0L));                // System Notes
        Messaging.addSubscriber(1, new AppEventSubscriber("IGurtMgr", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("TourReq", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("UpdaterComm", "Permissions", "IND", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("DrvData", "Data", "Update_IND", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("CouplingCtrl", "State", "Changed_IND", mCompId, 0L));
    }


    @Override
    public void onShutdown() {
        // The navigation app gets KILL first, then the listener is removed, and the base shutdown
        // runs last. The listener is removed only in the flavors that registered it in
        // updateDriverInfoAtStartup.
        sendNaviNotification(IntentType.KILL);
        if (FlavorConfig.isPersonalizationSettings()) {
            PreferenceManager.getDefaultSharedPreferences(mContext).unregisterOnSharedPreferenceChangeListener(mSharedPreferencesChangedListener);
        }
        super.onShutdown();  // Base class does shutdown etc. !!!
    }


    @Override
    public void onTimer(int timerId) {
        super.onTimer(timerId);
        // Timer id 1 drives the All request. The base class sees every tick first, and other ids
        // reach only the base class.
        if (timerId == 1) {
            mRemoteReqAll.onTimer();
        }
    }

    /**
     * Dispatches app events by service, then by element and event, after the base class has
     * handled them. Many branches end in sendDriverUpdateNotification, which tells clients and the
     * navigation app to reload the driver.
     */
    @Override
    public void trigger(ETFMessage msg) {
        super.trigger(msg);
        // The payload is cast to AppEvent for every message this component receives.
        AppEvent evt = (AppEvent) msg.getPayload();

        if (evt.mService.equals("Runtime"))
        {
            if (evt.mElement.equals("Indication"))
            {
                // Work that needs every component loaded: enabling connection-state notifications,
                // cleanup requests to Messages and Comm, cleanup of message pictures, and the
                // scanner-app check.
                if(evt.mEvent.equals("ComponentsLoaded"))
                {
                    // Register for connection status updates
                    IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
                    if(dataMgr != null)
                    {
                        // From here on, each change of the server connection signal reaches the
                        // DataMgr branch below and pushes the connection status.
                        dataMgr.enableChangedNotification("int_ServerConnection");
                    }

                    // Send cleanup request
                    sendPublicAppEventMessage("Messages", "Cleanup", "REQ", null);
                    sendPublicAppEventMessage("Comm", "Cleanup", "REQ", null);

                    // Explicitly call the cleanup of message pictures
                    if(mMessagesHandler != null) {
                        // The picture cleanup runs only when the base class created a messages
                        // handler.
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
                // The changed signal's name comes from the Name entry of the event data. A missing
                // entry reads as empty and matches no branch.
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
                    // Re-reads the signal instead of trusting the event data, so the decision uses
                    // the current value.
                    Signal activationSignal = dataMgr.getSignal("int_activation_status");
                    // Only a valid FvDataLong equal to 0 means revoked; a not-available or invalid
                    // status does nothing.
                    if(activationSignal.getStatus() == SignalStatus.VALID && activationSignal.getValue() instanceof FvDataLong && ((FvDataLong) activationSignal.getValue()).mValue == 0l)
                    {
                        Trace.w("CompAppMgrBase", "activation revoked. closing app!");
                        Intent closeIntent = new Intent(mContext, ActivationRevokedActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is
                        // not an activity.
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
                    // getItemOrThrow throws on a missing or wrongly typed entry, and the catch
                    // below logs it, so a malformed message is skipped. Only MessageType 1 is
                    // examined.
                    long messageType = gatsMsg.getItemOrThrow("MessageType", FvDataLong.class).mValue;
                    if(messageType == 1) {
                        Trace.d("CompAppMgrBase", "GATS Macro " + gatsMsg.getItemOrThrow("Macro", FvDataLong.class).mValue +
                                " Data received: " + StringUtils.bytesToHex(gatsMsg.getItemOrThrow("Binary", FvDataArray.class).mValue));


                        // read macro number and tokens
                        MacroAndTokenData macroData = new MacroAndTokenData(evt.mData);
                        // A token parse error drops the message silently, without a log line.
                        if(macroData.hasError() == false) {
                            // trigger general remote request handling
                            if(macroData.mMacroNumber == 124l || macroData.mMacroNumber == 125l) {
                                // Macros 124 and 125 are passed to the All request, which writes
                                // their tokens to DataMgr. Other macros are ignored here.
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
            // A successful receive and an update both refresh the driver, whose counters and
            // history include messages.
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
            // AlarmMgr receive, update and delete-all events all refresh the driver. DeleteAll
            // does so for any event name.
            if (evt.mElement.equals("Received")) {
                if (evt.mEvent.equals("Success_IND")) {
                    sendDriverUpdateNotification();
                }
            } else if (evt.mElement.equals("Update")) {
                if (evt.mEvent.equals("IND")) {
                    sendDriverUpdateNotification();
                }
            } else if (evt.mElement.equals("DeleteAll")) {
                // DeleteAll is matched on the element alone, so any event under it refreshes the
                // driver.
                sendDriverUpdateNotification();
            }
        }
        else if (evt.mService.equals("SysNotifications"))
        {
            if (evt.mElement.equals("Received")) {
                if (evt.mEvent.equals("Success_IND")) {
                    // A newly received system notification also sends its own status notification
                    // before the driver refresh; updates and deletes refresh only the driver.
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
                // In demo mode real iGurt updates are dropped; the demo iGurt data comes from
                // getDemoDataIGurt.
                if(FlavorConfig.isDemoModeEnabled() == false) {
                    handleIGurtUpdateInd(evt.mData);
                }
            }
        }
        else if(evt.mService.equals("Debug")) {
            if (evt.mElement.equals("Export")) {
                if (evt.mEvent.equals("Databases")) {
                    // Export copies five databases into the app's external files directory,
                    // overwriting earlier copies. copy logs a failure and returns false, and the
                    // results are not checked here.
                    copy(mContext.getDatabasePath("comm.db"), new File(mContext.getExternalFilesDir(null).getAbsolutePath() + "/comm.db"));
                    copy(mContext.getDatabasePath("orders.db"), new File(mContext.getExternalFilesDir(null).getAbsolutePath() + "/orders.db"));
                    copy(mContext.getDatabasePath("messages.db"), new File(mContext.getExternalFilesDir(null).getAbsolutePath() + "/messages.db"));
                    copy(mContext.getDatabasePath("config.db"), new File(mContext.getExternalFilesDir(null).getAbsolutePath() + "/config.db"));
                    copy(mContext.getDatabasePath("signals.db"), new File(mContext.getExternalFilesDir(null).getAbsolutePath() + "/signals.db"));
                }
            }
            else if(evt.mElement.equals("Import")) {
                if (evt.mEvent.equals("Messages")) {
                    // Import copies one of three databases from external storage back over its
                    // database file. The event name picks which one: Messages, Orders or Config.
                    copy(new File(mContext.getExternalFilesDir(null).getAbsolutePath() + "/messages.db"), mContext.getDatabasePath("messages.db"));
                }
                else if(evt.mEvent.equals("Orders")){
                    copy(new File(mContext.getExternalFilesDir(null).getAbsolutePath() + "/orders.db"), mContext.getDatabasePath("orders.db"));
                }
                else if(evt.mEvent.equals("Config")){
                    copy(new File(mContext.getExternalFilesDir(null).getAbsolutePath() + "/config.db"), mContext.getDatabasePath("config.db"));
                }
            }
            else if (evt.mElement.equals("Test")){
                if(evt.mEvent.equals("ActivationRevokedDlg"))
                {
                    // A test hook that opens the same activity as a real revocation, without
                    // looking at the signal.
                    Intent closeIntent = new Intent(mContext, ActivationRevokedActivity.class);
                    closeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(closeIntent);
                }
            }
        }
        else if(evt.mService.equals("UpdaterComm")) {
            if (evt.mElement.equals("Permissions")
                    && evt.mEvent.equals("IND")) {
                // Changed updater permissions alter the missing-permission lists in the Driver, so
                // the driver is refreshed.
                sendDriverUpdateNotification();
                Log.d("CompAppMgrBase", "UpdaterComm sendDriverUpdateNotification");
            }
        }
    }

    /**
     * Notifies every client that a system notification arrived. It runs through mThrottledRunner
     * under the key "SYSNOTE", a different key from the "DRV" used by
     * sendDriverUpdateNotification.
     */
    private void sendNewSysNotificationNotification() {
        // execute the runnable throttled
        mThrottledRunner.runThrottled(new Runnable() {

            @Override
            public void run() {
                // Carries the fixed driver id "99", the same as DRIVER_UNIQUE_ID.
                sendToAllClients(new StatusNotification(StatusNotification.Type.NEW_SYSNOTIFICATION_RECEIVED, "99"));
            }
        }, "SYSNOTE");
    }

    /**
     * Copies src to dst in 1 KiB blocks and reports success as a boolean instead of throwing. A
     * missing source, an output that cannot be opened, a read or write error, or a failing close
     * is logged and returns false. FileOutputStream truncates an existing dst, so a copy that
     * fails part way leaves dst cut short.
     */
    public boolean copy(File src, File dst) {
        try
        {
            // The input is opened first. If the output cannot be opened, the input is closed here
            // before the exception is rethrown to the outer catch, because the finally below is
            // not yet in effect.
            InputStream in = new FileInputStream(src);
            OutputStream out;
            try {
                out = new FileOutputStream(dst);
            } catch (Exception e) {
                in.close();
                throw e;
            }

            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop; each pass writes exactly
                // the bytes just read.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                // Both streams are closed even when the copy throws; an exception from close
                // itself also lands in the outer catch.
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
        // value1 is taken as the driver id as given and written to int_Driv1Id.
        setDriverId(request.getValue1());

        // Send response to the client
        Message msg = MessageHelper.createMessage(new StatusNotification(StatusNotification.Type.LOGIN_RESULT, "99"));
        // arg2 carries the request id so the client can pair this reply with its request. The
        // reply is always LOGIN_RESULT, and a failed send is only logged.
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
            // Logout marks int_Driv1Id as not available with owner "Logout". It also clears cached
            // driver data, removes the stored personalization id and name, and sends KILL to the
            // navigation app. No reply goes to the client.
            dataMgr.setSignalStatusNotAvailable("int_Driv1Id", "Logout");
        } else {
            Trace.e("CompAppMgrBase", "DataMgr not found!");
        }

        // clear cached driver data
        IDrvData compDrvData = (IDrvData) com.torlerel.rt.core.Runtime.getComponent("CompDrvData");
        if(compDrvData != null) {
            // The driver data component is optional here, and without it the cache is left alone.
            compDrvData.clearDriverData();
        }

        // clear personalization store
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove("personalization_id").commit();
        // Both removals use commit, which writes synchronously, so the entries are gone before
        // KILL is sent.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove("personalization_name").commit();

        // send navi notification
        sendNaviNotification(IntentType.KILL);
    }

    /**
     * Writes the asset name from value1 into the dynamic config through a one-action transaction.
     * On success it forwards the config reply to the backend as a GATS message. Failure and
     * timeout are only logged, and the client gets no reply in any case.
     */
    @Override
    protected void handleActionAssetNameChanged(final Messenger client2App, final DriverAction request, int id)
    {
        Trace.d("CompAppMgrBase", "APP: -> DriverAction: Asset Name Changed");

        // write the new asset name to the dynamic cfg via a transaction;
        // on success the result is sent to the backend
        IConfig config = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");

        try
        {
            // Payload layout: Data { Ctx = AppCfg, DYNCFG { CPARAMS { p_AssetName = value1 } } },
            // sent as the ConfigDB Write_REQ below.
            FvDataList appCfgSet = new FvDataList("Data");

            appCfgSet.insertItem(new FvDataString("Ctx", "AppCfg"));
            FvDataList cfgItem = new FvDataList("DYNCFG");
            FvDataList cfgParams = new FvDataList("CPARAMS");
            cfgParams.insertItem(new FvDataString("p_AssetName", request.getValue1()));
            cfgItem.insertItem(cfgParams);
            appCfgSet.insertItem(cfgItem);

            // A single request/response action named AssetNameCh sends Write_REQ to ConfigDB and
            // waits for one SrvConfWriteParams response, with 10000 as its timeout value. The
            // listener's success, failure and timeout callbacks are the only results; the call
            // itself returns nothing.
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
                                // The first result entry is the config reply. Its feature name is
                                // split at '-', and parts 0, 1 and 2 become Srv, Elem and Evnt.
                                // Example: the feature A-B-C gives Srv A, Elem B, Evnt C. Fewer
                                // than three parts make rfItems.get throw; that is logged and
                                // nothing is sent.
                                FvDataList result = resultList.findItemOrThrow("Actions/AssetNameCh/Results", FvDataList.class);
                                FvDataList resRfValList = (FvDataList)result.getItemAt(0);
                                List<String> rfItems = StringUtils.splitAtChar(resRfValList.getFeature(), '-', 3);

                                // The backend text is the prefix xml::fv::srv:: followed by the
                                // light XML form of a Message list holding the three parts and the
                                // reply list.
                                String xmlFvMessage = "xml::fv::srv::" + FvDataXmlStreamer.streamLight(new FvDataList.Builder("Message").insertString("Srv", rfItems.get(0)).insertString("Elem", rfItems.get(1)).insertString("Evnt", rfItems.get(2)).insertList(resRfValList).toFvList());
                                Trace.i("CompAppMgrBase", "sending response: " + xmlFvMessage);

                                // Sent as GATS macro 127 with the values passed here. The text is
                                // encoded as ISO-8859-1, so characters outside that set become '?'
                                // in the bytes sent.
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
                            // A failed write is only logged; nothing is sent to the backend and
                            // the client gets no reply.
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
        // Asks the server only while connected; offline, the call does nothing.
        if(RemoteRequestBase.isConnectedToServer()) {
            mRemoteReqAll.requestAtServer(null);
        }
    }

    /**
     * Couples a truck and a trailer as named in value1 and value2, with the actions taken from the
     * request id. Afterwards it sets the trailer signal and points the TCC alarm list at the
     * trailer. Without the coupling component or a request, nothing happens, and no reply is sent
     * in any case.
     */
    @Override
    protected void handleCouplingRequest(Messenger client2App, DriverAction request, int id){

        ICouplingCtrl couplingCtrlComp = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");

        if (couplingCtrlComp != null && request != null)
        {
            String actions = request.getId();
            String[] actionArray = null;
            if(actions != null)
            {
                // The request id holds the truck action and the trailer action joined by '_'.
                // Example: "NONE_X" gives NONE for the truck and X for the trailer, if X is a
                // CouplingAction name. An unknown or missing name leaves NONE, because valueOf
                // throws and the catch ignores it.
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
            // A null trailer id becomes the empty string for both the signal and the alarm list.
            if (request.getValue2() != null)
            {
                trailerId = request.getValue2();
            }
            updateTrailerIdSignal(trailerId);

            ITccAlarmMgr itccAlarmMgr = (ITccAlarmMgr) com.torlerel.rt.core.Runtime.getComponent("CompTccAlarmMgr");
            if (itccAlarmMgr != null)
            {
                // The alarm list follows the requested trailer id, even when that id is empty.
                itccAlarmMgr.updateAlarmList(trailerId);
            }
        }
    }

    @Override
    protected void handleTrailerDecoupled(Messenger client2App, DriverAction request, int id) {
        // Decouples, then replies with the trailer state read back from the coupling controller.
        // replyWithTrailer does not use the empty asset argument.
        decoupleTrailer();
        replyWithTrailer(client2App, "", id);
    }

    @Override
    protected void handleTrailerChangeRequestInternal(String trailerId) {
        // An override that only logs and does nothing else.
        Trace.d("CompAppMgrBase", "handleTrailerChangeRequestInternal: this should no longer be happening");
        return;
    }

    @Override
    protected void handleNewManualTrailer(Messenger client2App, DriverAction request, int id) {
        Trace.d("CompAppMgrBase", "APP: -> DriverAction: New Manual Trailer");
        // The order matters. coupleTrailer ends with updateAlarmList(""), so the
        // updateAlarmList(trailerId) call after it is what leaves the alarm list on the new
        // trailer. coupleTrailer also sets the trailer signal again, and it too ends at trailerId.
        // An empty trailerId makes coupleTrailer decouple instead.
        String trailerId = request.getValue2();
        updateTrailerIdSignal(trailerId);
        updateMostRecentlyUsedTrailers(trailerId);
        // Couples without a user profile and invalidates the cached data of that trailer.
        coupleTrailer(trailerId);

        ITccAlarmMgr itccAlarmMgr = (ITccAlarmMgr) com.torlerel.rt.core.Runtime.getComponent("CompTccAlarmMgr");
        if (itccAlarmMgr != null) {
            itccAlarmMgr.updateAlarmList(trailerId);
        }

        replyWithTrailer(client2App, trailerId, id);
    }

    @Override
    protected void handleRequestToursFromServer(Messenger client2App, DriverAction request, int id) {
        Trace.d("CompAppMgrBase", "APP: -> handleRequestToursFromServer");
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if(dataMgr != null) {
            Signal driverSignal = dataMgr.getSignal("int_Driv1Id");
            String driver = "";
            // Without a valid driver signal, both the driver id and the driver filter are sent
            // empty.
            if(driverSignal.getStatus() == SignalStatus.VALID) {
                driver = driverSignal.getValue().getValue();
            }
            // The distance is fixed at 0 km and sent as "0"; Math.round gives a long, which %d
            // accepts.
            double distanceKm = 0;
            String driverIdFilter = driver;

            // The filter type is taken from the flavor as a number and sent as its decimal text.
            int filterType = FlavorConfig.getTourRequestFilterType();

            FvDataList msgData = new FvDataList.Builder("List")
                    .insertString("driver1Id", driver)
                    .insertString("distance", String.format("%d", Math.round(distanceKm)))
                    .insertString("driverIdFilter", driverIdFilter)
                    .insertString("filterType", String.format("%d", filterType))
                    .toFvList();

            // value1 picks the request: TOUR_REQ_ALL gives All_REQ, TOUR_REQ_BY_NO gives ByNo_REQ
            // with value2 added as tourNumber, and anything else gives Mine_REQ.
            String reqEvent = "Mine_REQ";
            if("TOUR_REQ_ALL".equals(request.getValue1())) {
                reqEvent = "All_REQ";
            } else if("TOUR_REQ_BY_NO".equals(request.getValue1())) {
                reqEvent = "ByNo_REQ";
                msgData.insertItem(new FvDataString("tourNumber", request.getValue2()));
            }


            // Published to TourReq; this component also subscribes to TourReq events in onLoad.
            sendPublicAppEventMessage("TourReq", "Tours", reqEvent, msgData);
        } else {
            Trace.e("CompAppMgrBase", "handleRequestToursFromServer: datamgr not found");
        }
    }

    @Override
    protected void handleActionLiftData(final Messenger client2App,
                                        final DriverAction request, final int requestId) {
        // Lift data is not supported here. The action is logged and no reply is sent.
        Trace.d("CompAppMgrBase", "APP: -> DriverAction: LiftData => Not supported!");
    }

    @Override
    protected void handleRequestLiftData(Messenger client2App, RequestData request, int id) {
        // Logged only; the client gets no reply.
        Trace.d("CompAppMgrBase", "APP: -> RequestData: LiftData => Not supported!");
    }

    @Override
    protected void handleRequestDriver(Messenger client2App, RequestData request, int id) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: Driver");
        try {
            // Replies with the full Driver from queryCurrentDriver. A query failure sends a
            // failure reply.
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
	/**
	 * Resolves each string resource id in order, so the result holds one text per id at the same
	 * position. An unknown id throws from getString.
	 */
	private ArrayList<String> transformResourcesToStrings(ArrayList<Integer> resourceIds)
	{
		ArrayList<String> msgs = new ArrayList<>();

		for (Integer id : resourceIds)
		{
			msgs.add(mContext.getString(id));
		}

		return msgs;
	}

	//--------------------------------------------------------------
	// Data Requests
	//--------------------------------------------------------------
	@Override
	protected Driver queryCurrentDriver() throws QueryUtilities.QueryFailedException
	{
		// Demo mode returns the generated driver without touching the database or DataMgr.
		if (FlavorConfig.isDemoModeEnabled())
		{
			return getDemoDriver();
		}
		else {
			// Every needed query is started before any result is read, so they can run at the same
			// time through the transaction manager. Each is gated by its flavor flag, and the
			// matching extract below checks the same flag, so a disabled feature leaves its list
			// null.
			Future<FvDataList> tourQuery = null;
			Future<FvDataList> jobsQuery = null;
			if (FlavorConfig.isToursEnabled()) {
				// Both tour queries run only when tours are enabled. The list view name comes from
				// the tour renderer.
				tourQuery = QueryUtilities.startQueryTourView(mTransactionMgr, 1, mTourHandler.getTourRenderer().getTourListViewName());
				// TourId 1 is a dummy value. In this case it is not used.
				jobsQuery = QueryUtilities.startQueryTourView(mTransactionMgr, 1, "JobHistory");
			}

			Future<FvDataList> msgsQuery = null;
			if( FlavorConfig.isMessagingEnabled() )
				msgsQuery = QueryUtilities.startQueryReceivedMessages(mTransactionMgr, mCompId);

			Future<FvDataList> cntNewMsgsQuery = null;
			if( FlavorConfig.isMessagingEnabled() )
				cntNewMsgsQuery = QueryUtilities.startQueryCntNewReceivedMessages(mTransactionMgr, mCompId);

			Future<FvDataList> cntNewAlarmsQuery = null;
			if( FlavorConfig.isAlarmsEnabled() )
				cntNewAlarmsQuery = QueryUtilities.startQueryCntNewReceivedAlarms(mTransactionMgr, mCompId);

			Future<FvDataList> alarmsQuery = null;
			if( FlavorConfig.isAlarmsEnabled() )
				alarmsQuery = QueryUtilities.startQueryReceivedAlarms(mTransactionMgr, mCompId);

			Future<FvDataList> cntNewSysNotesQuery = null;
			if( FlavorConfig.isSysNotificationsEnabled() )
				cntNewSysNotesQuery = QueryUtilities.startQueryCntNewReceivedSysNotes(mTransactionMgr, mCompId);

			Future<FvDataList> sysNotesQuery = null;
			if( FlavorConfig.isSysNotificationsEnabled() )
				sysNotesQuery = QueryUtilities.startQueryReceivedSysNotes(mTransactionMgr, mCompId);

			Future<FvDataList> currentTourQuery = null;
			// The actual tour id is a string, and Integer.valueOf turns it into the query id. A
			// non-numeric id throws NumberFormatException out of this method, not
			// QueryFailedException.
			if (mTourHandler.getActualTourId() != null) {
				currentTourQuery = QueryUtilities.startQueryTourView(mTransactionMgr, Integer.valueOf(mTourHandler.getActualTourId()), mTourHandler.getTourRenderer().getTourViewName(mTourHandler.getActualTourId()));
			}



			FvDataList tour = null;
			FvDataList jobs = null;
			FvDataList msgs = null;
			FvDataList cntNewMsgs = null;
			FvDataList cntNewAlarms = null;
			FvDataList alarms = null;
			FvDataList cntNewSysNotes = null;
			FvDataList sysNotes = null;
			FvDataList currentTour = null;

			// Results are read in a fixed order after all queries have started. The tour pair is
			// read only when both of its queries were started.
			if (tourQuery != null && jobsQuery != null) {
				tour = QueryUtilities.extractTourView(tourQuery);
				jobs = QueryUtilities.extractTourView(jobsQuery);
			}
			if (FlavorConfig.isMessagingEnabled())
				msgs = QueryUtilities.extractReceivedMessages(msgsQuery);
			if ( FlavorConfig.isMessagingEnabled())
				cntNewMsgs = QueryUtilities.extractCntNewReceivedMessages(cntNewMsgsQuery);
			if ( FlavorConfig.isAlarmsEnabled())
				cntNewAlarms = QueryUtilities.extractCntNewReceivedAlarms(cntNewAlarmsQuery);
			if ( FlavorConfig.isAlarmsEnabled())
				alarms = QueryUtilities.extractReceivedAlarms(alarmsQuery);
			if ( FlavorConfig.isSysNotificationsEnabled())
				cntNewSysNotes = QueryUtilities.extractCntNewReceivedSysNotes(cntNewSysNotesQuery);
			if ( FlavorConfig.isSysNotificationsEnabled())
				sysNotes = QueryUtilities.extractReceivedSysNotes(sysNotesQuery);
			if (currentTourQuery != null) {
				currentTour = QueryUtilities.extractTourView(currentTourQuery);
			}


			// The driver id is the value of int_Driv1Id when valid and empty otherwise.
			String driverId = "";
			IDataMgr dataMgr = (IDataMgr)com.torlerel.rt.core.Runtime.getComponent("DataMgr");
			if( dataMgr != null )
			{
				Signal signalDriver = dataMgr.getSignal("int_Driv1Id");
				if (signalDriver.getStatus() == SignalStatus.VALID) {
					driverId = signalDriver.getValue().getValue();
				}
			}

			IDrvData drvData = (IDrvData)com.torlerel.rt.core.Runtime.getComponent("CompDrvData");
			// A driver id from the truck replaces it when the flavor enables that and the truck
			// supplies one.
			if(FlavorConfig.isDriverIdFromTruckEnabled() && drvData != null)
			{
				String driverIdFromTruck = drvData.getDriverIdFromTruck();
				if(driverIdFromTruck != null)
				{
					driverId = driverIdFromTruck;
				}
			}

			Driver driver = new Driver();
			driver.setUniqueId(DRIVER_UNIQUE_ID); // single driver
			driver.setDriverCardNumber(driverId);

			// The custom status is always the online text, with its colour taken from the flavor.
			driver.setCustomStatus(mContext.getString(R.string.status_online));
			driver.setCustomStatusColor(FlavorConfig.getCustomStatusColor());

			// The missing permissions of this app and of the updater are sent so clients can show
			// them.
			driver.setMissingPermissions(getMissingPermissions());
			driver.setMissingUpdaterPermissions(getMissingUpdaterPermissions());

			// Driver data is looked up by the card number set above.
			DrvData currentDrvData = drvData != null ? drvData.getDrvData(driver.getDriverCardNumber()) : null;
			if (currentDrvData != null) {
				driver.setName(currentDrvData.getCurDriverName());
				driver.setTagIdDLCheck(currentDrvData.getCurDrvLicTag());

				Date lastCheckDate = null;
				if (currentDrvData.getLastDrvLicCheck() != null) {
					lastCheckDate = currentDrvData.getLastDrvLicCheck();
				}
				Integer checkIntervalDays = null;
				if (currentDrvData.getDrvLicCheckInt() != null) {
					checkIntervalDays = currentDrvData.getDrvLicCheckInt();
				}
				// The next licence check is the last check plus the interval in days. Example: a
				// last check on day 100 of a year with a 14-day interval gives day 114. A licence
				// tag without both values makes the check due now, and no tag gives no date.
				if (lastCheckDate != null && checkIntervalDays != null) {
					Calendar calc = Calendar.getInstance();
					calc.setTime(lastCheckDate);
					calc.add(Calendar.DAY_OF_YEAR, checkIntervalDays);
					driver.setDateNextDLCheck(calc.getTime());
				} else if (!StringUtils.isEmpty(currentDrvData.getCurDrvLicTag())) {
					driver.setDateNextDLCheck(new Date());
				} else {
					driver.setDateNextDLCheck(null);
				}
			} else {
				driver.setName(null);
				driver.setTagIdDLCheck(null);
				driver.setDateNextDLCheck(null);
			}

			driver.setDrivingTimeData(getDrivingTimeData());
			// Driving time comes from the DRVTime component first. setDriveTimes may then
			// overwrite today's remaining time and the remaining block time from the server
			// signal, when that signal belongs to this driver and is recent.
			if (dataMgr != null)
				setDriveTimes(driver, new FvDataList.Builder("Signals").insertItem(dataMgr.getSignal("int_RemainingDriveTimeData").getValue()).toFvList());

			ICouplingCtrl couplingCtrl = (ICouplingCtrl)com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
			if (couplingCtrl != null) {
				// The actual trailer and vehicle are set only with a coupling state; the MRU lists
				// are set whenever the coupling component exists.
				CouplingState couplingState = couplingCtrl.getCurrentCouplingState();
				if (couplingState != null) {
					driver.setActualTrailer(getCurrentTrailer(couplingState));
					driver.setActualVehicle(getCurrentVehicle(couplingState));
				}
				// The recently used trailers and trucks come from the coupling controller,
				// converted to the legacy list form clients take.
				driver.setTrailers(CouplingCtrlHelper.getLegacyAssetList(couplingCtrl.getTrailerMruList()));
				driver.setVehicles(CouplingCtrlHelper.getLegacyAssetList(couplingCtrl.getTruckMruList()));
			}

			// Only the enabling flags are set here; otherwise the Driver's defaults stand.
			if (FlavorConfig.isTruckCouplingEnabled()) {
				driver.setTruckCouplingEnabled(true);
			}
			if (FlavorConfig.isTrailerCouplingEnabled()) {
				driver.setTrailerCouplingEnabled(true);
			}

			// The renderer builds the tour list even when tours are disabled and tour is null.
			driver.setTours(mTourHandler.getTourRenderer().createTourList(tour));

			if (currentTour != null) {
				// The actual tour is built against the tour list created just above.
				driver.setActualTour(mTourHandler.getTourRenderer().createTour(currentTour, driver.getTours()));
			}

			// History collects messages, jobs, alarms and system notes in that order, and is
			// sorted by date before it is set.
			ArrayList<HistoryItem> history = new ArrayList<HistoryItem>();
			int numNewMsgs = 0;
			// For each count query, every row's cnt replaces the value, so the last row wins. A
			// row that cannot be read is logged and keeps the previous count.
			if (cntNewMsgs != null) {
				for (IFvData rowData : cntNewMsgs) {
					try {
						FvDataList row = (FvDataList) rowData;
						numNewMsgs = Integer.valueOf(row.getValueAsString("cnt", "0"));
					} catch (Exception e ) {
						Trace.e(CompAppMgrBase.class.getSimpleName(), "Failed to read new message count", e);
					}
				}
			}
				if( msgs != null )
				{
					for (IFvData rowData : msgs) {
					try {
						FvDataList row = (FvDataList) rowData;
						String text = row.getValueAsString("Content", "");

						// A message history entry takes the creation time as epoch milliseconds
						// from text, the summary cut to its first 100 characters, and State "1" as
						// the read flag. A row with a non-numeric time is logged and skipped.
						HistoryItem item = new HistoryItem(
								new Date(Long.valueOf(row.getValueAsString("CreationTime", "0"))), // DateTime
								HistoryItem.MESSAGE, // Type
								text.substring(0, Math.min(100, text.length())), // Summary
								row.getValueAsString("State", "2").equals("1"), // isRead
								null, // ObjectNumber
								null); // ObjectStateID

						// Add the entry
						history.add(item);
					}
					catch (Exception e)
					{
						Trace.e(CompAppMgrBase.class.getSimpleName(), "Failed to insert message in history", e);
					}
				}
			}


			FvDataList jobList = null;
			// The job list sits at ViewBindings/JobList/Model in the JobHistory view. Without it
			// no jobs enter history and the new-job count stays 0.
			if (jobs != null)
				jobList = jobs.findItem("ViewBindings/JobList/Model", FvDataList.class);

			TourRenderer tourRenderer;
			int numNewJobs = 0;

			if (jobList != null && (tourRenderer = mTourHandler.getTourRenderer()) != null) {
				for (IFvData rowData : jobList) {
					try {
						FvDataList row = (FvDataList) rowData;
						int jobType;
						// ClassID "1", or a missing one, makes a tour entry; anything else makes a
						// job entry. The name comes from the renderer's tour or stop naming over
						// Doc and ItemNo.
						if (row.getValueAsString("ClassID", "1").equals("1"))
							jobType = HistoryItem.TOUR;
						else
							jobType = HistoryItem.JOB; // stop

						String jobName = "";
						if (jobType == HistoryItem.TOUR) {
							jobName = tourRenderer.createTourName(row, "Doc", "ItemNo");
						} else {
							jobName = tourRenderer.createStopName(row, "Doc", "ItemNo");
						}

						// A StateID of "0", or a missing one, sets the fourth HistoryItem argument
						// and also counts the row as a new job below; the StateID text is kept as
						// the object state.
						HistoryItem item = new HistoryItem(
								new Date(Long.valueOf(row.getValueAsString("CreationTime", "0"))), // DateTime
								jobType, // Type
								jobName, // Summary, concatenate doc number and item number
								row.getValueAsString("StateID", "0").equals("0"), // isRead
								row.getValueAsString("ItemNo", ""), // ObjectNumber
								row.getValueAsString("StateID", "0")); // ObjectStateID

						// Add the entry
						history.add(item);

						// Count the new jobs
						if (row.getValueAsString("StateID", "0").equals("0")) {
							numNewJobs++;
						}
					}
					catch (Exception e)
					{
						Trace.e(CompAppMgrBase.class.getSimpleName(), "Failed to insert job in history", e);
					}
				}
			}

			int numNewAlarms = 0;
			if (cntNewAlarms != null) {
				for (IFvData rowData : cntNewAlarms) {
					try {
						FvDataList row = (FvDataList) rowData;
						numNewAlarms = Integer.valueOf(row.getValueAsString("cnt", "0"));
					} catch (Exception e) {
						Trace.e(CompAppMgrBase.class.getSimpleName(), "Failed to read new alarm count", e);
					}
				}
			}
				// Alarm rows enter history only when the flavor enables alarms; their count comes
				// separately from the count query above.
				if (FlavorConfig.isAlarmsEnabled() && alarms != null) {
					for (IFvData rowData : alarms) {
						try {
							FvDataList row = (FvDataList) rowData;
							String customMsg = row.getValueAsString("Asset", "");
							String content = row.getValueAsString("Content", "");
							// A non-numeric Type throws here, and the row is skipped after
							// logging.
							int alarmType = Integer.valueOf(row.getValueAsString("Type", "0"));
							// Every other alarm type maps to ALARM_UNKNOWN.
							int type = HistoryItem.ALARM_UNKNOWN;
							if (alarmType == Alarm.ALARM_TYPE_COOLUNIT) {
								type = HistoryItem.ALARM_COOLUNIT;
							} else if (alarmType == Alarm.ALARM_TYPE_TEMPERATURE_APP) {
								type = HistoryItem.ALARM_TEMPERATURE_APP;
							} else if (alarmType == Alarm.ALARM_TYPE_TCC_TEXT) {
								type = HistoryItem.ALARM_TCC_TEXT;
							}
							// The summary text is built by AlarmHelper from type, asset and
							// content, then cut to 100 characters.
							String summary = AlarmHelper.getAlarmSummaryText(getContext(), alarmType, customMsg, content);

							HistoryItem item = new HistoryItem(
									new Date(Long.valueOf(row.getValueAsString("CreationTime", "0"))), // Date
									type, // type
									summary.substring(0, Math.min(100, summary.length())), // Summary
									row.getValueAsString("State", "0").equals("1"), // isRead
									null, // ObjectNumber
									null); // ObjectStateID

							// Add the entry
							history.add(item);
						} catch (Exception e) {
							Trace.e(CompAppMgrBase.class.getSimpleName(), "Failed to insert alarm in history", e);
						}
					}
				}

			int numNewSysNotes = 0;
			if (cntNewSysNotes != null) {
				for (IFvData rowData : cntNewSysNotes) {
					try {
						FvDataList row = (FvDataList) rowData;
						numNewSysNotes = Integer.valueOf(row.getValueAsString("cnt", "0"));
					} catch (Exception e) {
						Trace.e(CompAppMgrBase.class.getSimpleName(), "Failed to read new sysnote count", e);
					}
				}
			}

			int numNewSysNotesCritical = 0;
			String summaryLastCritical = null;
				// A row counts as critical when its State is "1" and its Level is critical. The
				// first such row makes the summary the critical prefix plus its content, and any
				// later one replaces it with the multiple-notes text. Example: two matching rows
				// give a count of 2 and the multiple-notes text.
				if (FlavorConfig.isSysNotificationsEnabled() && sysNotes != null) {
					for (IFvData rowData : sysNotes) {
						try {
							FvDataList row = (FvDataList) rowData;
							String content = row.getValueAsString("Content", "");
							String level = row.getValueAsString("Level", "standard");
							// Type "1" maps to SYSNOTE_ORDERS; any other value, including a
							// missing one, maps to SYSNOTE_UNKNOWN.
							int type = (row.getValueAsString("Type", "0").equals("1") ?
									HistoryItem.SYSNOTE_ORDERS :
									HistoryItem.SYSNOTE_UNKNOWN);
							// State "1" is both the read flag of the history entry and part of the
							// critical test below.
							boolean isRead = row.getValueAsString("State", "0").equals("1");
							if (isRead && !StringUtils.isEmpty(level) && level.equals("critical")) {
								numNewSysNotesCritical++;
								if (summaryLastCritical == null) {
									summaryLastCritical = mContext.getResources().getString(R.string.sysnote_critical) + " " + content;
								} else {
									summaryLastCritical = mContext.getResources().getString(R.string.sysnote_critical_multiple);
								}
							}

							HistoryItem item = new HistoryItem(
									new Date(Long.valueOf(row.getValueAsString("CreationTime", "0"))), // Date
									type, // type
									content.substring(0, Math.min(100, content.length())), // Summary
									isRead, // isRead
									null, // ObjectNumber
									null); // ObjectStateID

							// Add the entry
							history.add(item);
						} catch (Exception e) {
							Trace.e(CompAppMgrBase.class.getSimpleName(), "Failed to insert sysnote in history", e);
						}
					}
				}

			// sort lists
			Collections.sort(history, new HistoryItem.DateComparator());

			// set lists
			driver.setEventHistory(history);

			// set counters
			driver.setNumNewMsgs(numNewMsgs);
			driver.setNumNewJobs(numNewJobs);
			driver.setNumNewAlarms(numNewAlarms);
			// The critical count and summary come from the loop above; the new-note count comes
			// from the count query.
			driver.setNumNewSysNotes(numNewSysNotes, numNewSysNotesCritical, summaryLastCritical);


			// One task per registered driver task, in registration order.
			ArrayList<Task> taskList = new ArrayList<>();
			for ( DriverTask driverTask : mDriverTasks)
			{
				taskList.add(driverTask.createTask());
			}
			driver.setTasks(taskList);

			// The same config list that getConfigItems builds for init replies.
			driver.setConfig(getConfigItems());

			driver.setAppFlavor("standard");

			// The custom message texts are flavor resource ids resolved in the current locale. A
			// flavor without them leaves the Driver's value unset.
			if (FlavorConfig.getCustomMessages() != null)
				driver.setCustomMessages(transformResourcesToStrings(FlavorConfig.getCustomMessages()));

			ArrayList<ListItem> chatPartners = new ArrayList<>();
			// One fixed chat partner with id "1", the same id getDemoPartner uses.
			chatPartners.add(ListItem.createDummy("1", mContext.getString(R.string.dispatch), null));
			driver.setChatPartners(chatPartners);

			// A side effect: every driver query also pushes a communication-state notification to
			// all clients and the navigation app.
			sendConnectionStatus();

			return driver;
		}
	}


	//--------------------------------------------------------------
	// Driving Times
	//--------------------------------------------------------------
	@Override
	protected void handleRequestDrivingTimes(Messenger _replyTo, RequestData _requestData, int _requestId)
	{
		Trace.d(CompAppMgrBase.class.getSimpleName(), "APP: -> RequestData: DrivingTimes");
		try
		{
			// Demo mode replies with generated driving times. Otherwise, a request id of INIT sets
			// the second getDrivingTime argument to true. Any exception becomes a failure reply.
			if (FlavorConfig.isDemoModeEnabled())
				sendReplySuccess(_replyTo, getDemoDrivingData(), _requestId);
			else
			{
				IDrvData drvData = (IDrvData)com.torlerel.rt.core.Runtime.getComponent("CompDrvData");
				// A missing driver-data component still replies with success, with null data.
				sendReplySuccess(_replyTo,
						drvData != null
						? drvData.getDrivingTime(null, DrivingTimeSL.DataRequests.INIT.toString().equals(_requestData.getId()))
						: null, _requestId);
			}
		}
		catch (Exception e)
		{
			Trace.e(CompAppMgrBase.class.getSimpleName(), "Error Request DrivingTimes", e);
			sendReplyFailure(_replyTo);
		}
	}//handleRequestDrivingTimes()


	//--------------------------------------------------------------
	// Trailer
	//--------------------------------------------------------------
	@Override
	protected void handleRequestTrailer(Messenger _replyTo, RequestData _requestData, int _requestId)
	{
		Trace.d(CompAppMgrBase.class.getSimpleName(), "APP: -> RequestData: Trailer");
		// TODO implement usage of assetId from data
		replyWithTrailer(_replyTo, _requestData.getId(), _requestId);
	}

	//--------------------------------------------------------------
	// Trailer Handling
	//--------------------------------------------------------------
	private void coupleTrailer(String trailerId)
	{
		// Couples the given trailer without a user profile and invalidates its cached data; an
		// empty or null id decouples instead. In both cases the trailer signal is then set to
		// trailerId and the TCC alarm list is reset to the empty id, so a caller that wants the
		// list on the trailer calls updateAlarmList after this. Without the coupling component
		// only the signal and the alarm list change.
		ICouplingCtrl couplingCtrl = (ICouplingCtrl)com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
		if (couplingCtrl != null) {
			// An empty id does not go through couple at all; decoupleTrailer handles it, which
			// also clears the signal before it is set again below.
			if (!StringUtils.isEmpty(trailerId)) {
				// couple without a user profile
				couplingCtrl.couple(null, null, trailerId, null);

				// explicitly invalidate the trailer data
				invalidateTrailerData(trailerId);
			} else {
				decoupleTrailer();
			}
		}

		// Runs whether or not the coupling component exists, so the signal always reflects the
		// request.
		updateTrailerIdSignal(trailerId);

		ITccAlarmMgr alarmMgr = (ITccAlarmMgr)com.torlerel.rt.core.Runtime.getComponent("CompTccAlarmMgr");
		if (alarmMgr != null) {
			// The empty id here is overwritten by callers that follow with
			// updateAlarmList(trailerId).
			alarmMgr.updateAlarmList("");
		}
	}//coupleTrailer()

	private void decoupleTrailer()
	{
		// Decouples the current trailer when one is named, otherwise a requested one, and
		// invalidates its data. It then clears the trailer signal and the alarm list in every
		// case, even when there was nothing to decouple.
		ICouplingCtrl couplingCtrl = (ICouplingCtrl)com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
		CouplingState couplingState = couplingCtrl != null ? couplingCtrl.getCurrentCouplingState() : null;
		if (couplingState != null) {
			String currentTrailerName = CouplingCtrlHelper.getCurrentTrailerNameFromCouplingState(couplingState);
			String requestedTrailerName = CouplingCtrlHelper.getRequestedTrailerNameFromCouplingState(couplingState);
			// The current trailer takes precedence, so a pending request for another trailer is
			// left as it is when a trailer is already coupled.
			if (!StringUtils.isEmpty(currentTrailerName)) {
				couplingCtrl.decoupleTrailer(currentTrailerName);

				// explicitly invalidate the trailer data
				invalidateTrailerData(currentTrailerName);
			} else if (!StringUtils.isEmpty(requestedTrailerName)) {
				couplingCtrl.decoupleTrailer(requestedTrailerName);

				// explicitly invalidate the trailer data
				invalidateTrailerData(requestedTrailerName);
			}
		}

		// Cleared even without a coupling component or state.
		updateTrailerIdSignal("");

		ITccAlarmMgr alarmMgr = (ITccAlarmMgr)com.torlerel.rt.core.Runtime.getComponent("CompTccAlarmMgr");
		if (alarmMgr != null) {
			alarmMgr.updateAlarmList("");
		}
	}//decoupleTrailer()

	private Trailer getCurrentTrailer(CouplingState couplingState)
	{
		// Builds the Trailer sent to clients; with a null state it asks the coupling component
		// itself. The requested name and state come from the coupling state, and the current
		// trailer name serves as both unique id and name. Without any coupling state the trailer
		// carries only the tabs.
		Trailer trailer = new Trailer();
		if (couplingState == null) {
			ICouplingCtrl couplingCtrl = (ICouplingCtrl)com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
			couplingState = couplingCtrl != null ? couplingCtrl.getCurrentCouplingState() : null;
		}
		if (couplingState != null) {
			String currentTrailerName = CouplingCtrlHelper.getCurrentTrailerNameFromCouplingState(couplingState);

			trailer.setRequestedName(CouplingCtrlHelper.getRequestedTrailerNameFromCouplingState(couplingState));
			trailer.setRequestedState(CouplingCtrlHelper.getRequestedTrailerStateFromCouplingState(couplingState));
			// Marks the trailer as managed through the coupling controller, which the demo trailer
			// does not set.
			trailer.setUseCouplingCtrl(true);

			if (currentTrailerName != null) {
				trailer.setUniqueId(currentTrailerName);
				trailer.setName(currentTrailerName);
			} else {
				trailer.setUniqueId(null);
				trailer.setName(null);
			}
		}

		// Tabs are added in a fixed order by flavor flags: 8 for temperature, 1 for EBS, 4 for
		// TPMS and 5 for BBV. All four flags give [8, 1, 4, 5].
		ArrayList<Integer> tabs = new ArrayList<>();
		if (FlavorConfig.showTrailerTemperature()) {
			tabs.add(Integer.valueOf(8));
		}
		if (FlavorConfig.showTrailerEBS()) {
			tabs.add(Integer.valueOf(1));
		}
		if (FlavorConfig.showTrailerTPMS()) {
			tabs.add(Integer.valueOf(4));
		}
		if (FlavorConfig.showTrailerBBV()) {
			tabs.add(Integer.valueOf(5));
		}
		trailer.setTabs(tabs);

		return trailer;
	}//getCurrentTrailer()

	private void replyWithTrailer(Messenger replyTo, String asset, int requestId)
	{
		// The asset argument is not used; the reply is always the current trailer, looked up
		// afresh.
		sendReplySuccess(replyTo, getCurrentTrailer(null), requestId);
	}//replyWithTrailer()

    private Vehicle getCurrentVehicle(CouplingState cplSt ) {
        // Same scheme as getCurrentTrailer, applied to the truck, without tabs or
        // setUseCouplingCtrl. With no coupling state the Vehicle is sent empty.
        Vehicle currentVeh = new Vehicle();

        // Without a given coupling state, ask the coupling controller for the current one
        if(cplSt == null)
        {
            ICouplingCtrl ctrl = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent( "CouplingCtrl" );
            if(ctrl != null) {
                cplSt = ctrl.getCurrentCouplingState();
            }
        }

        if(cplSt != null) {
            String vehName = CouplingCtrlHelper.getCurrentTruckNameFromCouplingState( cplSt );
            currentVeh.setRequestedName( CouplingCtrlHelper.getRequestedTruckNameFromCouplingState(cplSt) );
            currentVeh.setRequestedState( CouplingCtrlHelper.getRequestedTruckStateFromCouplingState(cplSt) );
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

        // Personalization flavors take the driver id from the stored personalization id, empty if
        // there is none, and follow later changes through the listener. Flavors without app login,
        // or with the driver id from the truck, mark the id not available and drop the cached
        // login name and time. Other flavors leave int_Driv1Id unchanged.
        if (FlavorConfig.isPersonalizationSettings()) {
            setDriverId(sharedPref.getString("personalization_id", ""));
            sharedPref.registerOnSharedPreferenceChangeListener(mSharedPreferencesChangedListener);

        } else if (!FlavorConfig.isLoginEnabled() || FlavorConfig.isDriverIdFromTruckEnabled()) {
            // No login in the app: mark the driver id as not available
            IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
            if (dataMgr != null) {
                // The owner text "no_app_login" records why the id is not available.
                dataMgr.setSignalStatusNotAvailable("int_Driv1Id", "no_app_login");
            }

            // REMOVE FURTHER APP DATA
            sharedPref.edit().remove("cache.username").remove("cache.logintime").apply();
        }
    }

    @Override
    protected void handleRequestInit(Messenger replyTo, RequestData reqData, int uid) {
        InitResponse init = new InitResponse();
        // Login is required only when the flavor enables login and the driver id does not come
        // from the truck.
        init.setLoginRequired(FlavorConfig.isLoginEnabled() && !FlavorConfig.isDriverIdFromTruckEnabled());
        init.setDriverId(DRIVER_UNIQUE_ID);

        if (!FlavorConfig.isDemoModeEnabled()) {
            // The same value as the line above, so the driver id is DRIVER_UNIQUE_ID in demo mode
            // as well.
            init.setDriverId(DRIVER_UNIQUE_ID);
        }

        // Clients get the same config list here as inside the Driver.
        init.setConfig(getConfigItems());
        sendReplySuccess(replyTo, init, uid);
    }

    /**
     * Fills the diagnostics slots: server connection, the asset name from the server signal and
     * from config, asset and activation ids, the SIM id, server address and port, build info and
     * the GPS odometer. It replies with an update interval of 3.
     */
    @Override
    protected void handleRequestDiagnostics(Messenger replyTo, RequestData reqData, int uid) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: Diagnostics");
        DiagnoseValues diagValues = new DiagnoseValues(mContext);

        // Connection to Server
        String serverConnStr = mContext.getString(R.string.notconnected);
        // The connection text follows RemoteRequestBase's view of the server link, not the
        // int_ServerConnection signal used elsewhere.
        if (RemoteRequestBase.isConnectedToServer()) {
            serverConnStr = mContext.getString(R.string.connected);
        }
        diagValues.value[diagValues.iConnectionToServer] = serverConnStr;

        String assetName = null;
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");

        //  in case of button refresh AssetName: REQUEST ASSET NAME AGAIN FROM SERVER
        if ("REFRESH_ASSET_NAME".equals(reqData.getId()) && mRemoteReqAssetName != null) {
            // A refresh invalidates the asset name signal and asks the server again, so this reply
            // carries no server asset name.
            if(dataMgr != null){
                dataMgr.setSignalStatusInvalid("int_asset_name_slapp","reset");
                Trace.d("CompAppMgrBase","reset asset name signal for sl app");
            }
            mRemoteReqAssetName.requestAtServer(null);
        }
        else if(dataMgr != null){
            // Current Asset Name (transmitted from server)
            Signal assetNameSignal = dataMgr.getSignal("int_asset_name_slapp");
            // The name is read only from a valid signal with a value; otherwise the slot stays
            // null.
            if( assetNameSignal != null && assetNameSignal.getStatus()== SignalStatus.VALID && assetNameSignal.getValue() != null )
                assetName = assetNameSignal.getValue().getValue();
        }
        diagValues.value[diagValues.iAssetName] = assetName;

        // Current Asset Name (from config param in app)
        IConfig configSvc = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");
        if (configSvc != null) {
            IConfig.ConfigResult cr = configSvc.getConfigItem("CPARAMS", "p_AssetName");
            // The app's own asset name comes from the p_AssetName config item, the one
            // handleActionAssetNameChanged writes.
            if (cr != null && cr.mResultCode == ConfigErrorCodes.OK && cr.mFvConfigItem != null) {
                diagValues.value[diagValues.iAssetNameApp] = cr.mFvConfigItem.getValue();
            }
        }

        // ASSET ID
        diagValues.value[diagValues.iAssetId] = AssetIdSupplier.getBestAssetId(mContext).toUpperCase();
        // SYGIC ACTIVATION ID
        diagValues.value[diagValues.iSygicActivationId] = SygicProxyHelper.getSygicActivationId(mContext).toUpperCase();

        String simCardID = null;
        try {
            // A failure to read the SIM id is traced only at debug level and leaves the slot null.
            simCardID = DeviceIdHelper.getSimCardID(mContext);
        } catch (Exception e) {
            Trace.d("CompAppMgrBase", "DeviceIdHelper.getSimCardID ", e);
        }
        diagValues.value[diagValues.iSimCardID] = simCardID;

        // Current Config: Server
        if (configSvc != null) {
            IConfig.ConfigResult cr = configSvc.getConfigItem("CPARAMS", "p_ServerName");
            // The server address and port come from config; a failed lookup leaves the slot unset.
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
            // The odometer slot is filled only from a valid signal.
            Signal signal = dataMgr.getSignal("int_TotalVehDist");
            if (signal.getStatus() == SignalStatus.VALID) {
                FvDataFloat fvOdometer = (FvDataFloat) signal.getValue();
                // One decimal place through DecimalFormat "0.0", with the default locale's decimal
                // separator: 12345.67 becomes 12345.7, or 12345,7 in a locale with a decimal
                // comma.
                diagValues.value[diagValues.iGpsOdometer] = new DecimalFormat("0.0").format(fvOdometer.mValue);
            }
        }

        Diagnose diag = new Diagnose();
        // Update interval value sent with the diagnostics.
        diag.setUpdateInterval(3);
        diag.setValues(diagValues.getValues());
        sendReplySuccess(replyTo, diag, uid);
    }

    @Override
    protected void handleRequestCommunicationState(Messenger replyTo, RequestData reqData, int uid) {
        // The communication state always has unique id "1", the same value sendConnectionStatus
        // puts in its notification.
        final String ID = "1";
        boolean connectedToServer = false;

        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if(dataMgr != null) {
            Signal signal = dataMgr.getSignal("int_ServerConnection");
            // Connected only when int_ServerConnection is valid, holds an FvDataLong and equals 1.
            if (signal.getStatus() == SignalStatus.VALID
                    && signal.getValue() instanceof FvDataLong
                    && ((FvDataLong) signal.getValue()).mValue == 1L) {
                connectedToServer = true;
            }
        }

        CommunicationState cs;
        if (FlavorConfig.isDemoModeEnabled()) {
            // Demo mode ignores the real connection and sends the generated state.
            cs = getDemoCommunicationState();
        } else {
            cs = new CommunicationState();
            cs.setUniqueId(ID);
            cs.setAllOk(connectedToServer);
            // The no-connection message is set only while disconnected.
            if (!connectedToServer) {
                cs.setMessage(mContext.getString(R.string.no_connection_to_server));
            }
        }
        sendReplySuccess(replyTo, cs, uid);
    }

    @Override
    protected void handleRequestLoginState(Messenger replyTo, RequestData reqData, int uid) {
        // Always answers LOGIN_READY with an empty text; this class keeps no login state.
        sendReplySuccess(replyTo, new LoginState(LoginState.LoginStateError.LOGIN_READY, ""), uid);
    }

    @Override
    protected void handleActionDrivingLicenceData(Messenger replyTo, DriverAction drvAction, int uid) {
        // Demo mode advances the demo licence check one step and replies with its data; otherwise
        // the base class handles the action.
        if (FlavorConfig.isDemoModeEnabled()) {
            getDemoDrivingLicenceData().handleDrivingLicenceDataAction(drvAction);
            sendReplySuccess(replyTo, getDemoDrivingLicenceData().getDrivingLicenceData(), uid);
        } else {
            super.handleActionDrivingLicenceData(replyTo, drvAction, uid);
        }
    }

    @Override
    protected void handleRequestDrivingLicenceData(Messenger replyTo, RequestData reqData, int uid) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: Driving Licence Data");

        try {
            // Any exception, including one from the base class, becomes a failure reply.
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
        // Returns the switches sent to clients as an id with an enabled flag. Ids run from 1 to
        // 90, but 17 and 77 to 79 are not sent. Some are fixed, and the rest follow flavor
        // settings, the tour renderer (23) or the scanner-app check (84). The list is built fresh
        // on each call.
        ArrayList<ConfigItem> configItems = new ArrayList<ConfigItem>();

        // config item id and whether the item is enabled for the client apps
        configItems.add(ConfigItem.createDummy(1, true));
        // Fixed false entries are still sent, so clients receive the complete id set.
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
        // Evaluated as (login enabled and driver id not from the truck) or demo mode, because &&
        // binds tighter than ||. Item 49 is the same test without the demo part.
        configItems.add(ConfigItem.createDummy(18, FlavorConfig.isLoginEnabled() && !FlavorConfig.isDriverIdFromTruckEnabled() || FlavorConfig.isDemoModeEnabled()));
        configItems.add(ConfigItem.createDummy(19, true));
        configItems.add(ConfigItem.createDummy(20, false));
        configItems.add(ConfigItem.createDummy(21, false));
        configItems.add(ConfigItem.createDummy(22, false));
        // Depends on the tour renderer being set in the base class.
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
        // The same test that handleNaviRequestTempAndEco uses to send temperature ranges.
        configItems.add(ConfigItem.createDummy(44, FlavorConfig.getDefaultTemperatureRanges() != null || FlavorConfig.isTccAlarmMgrEnabled()));
        configItems.add(ConfigItem.createDummy(45, FlavorConfig.isSysNotificationsEnabled()));
        configItems.add(ConfigItem.createDummy(46, FlavorConfig.showTempMonitorActionButton()));
        configItems.add(ConfigItem.createDummy(47, FlavorConfig.isPersonalizationSettings()));
        configItems.add(ConfigItem.createDummy(48, FlavorConfig.isAdvancedSettingsEnabled()));

        // Matches the loginRequired value of handleRequestInit.
        configItems.add(ConfigItem.createDummy(49, FlavorConfig.isLoginEnabled() && !FlavorConfig.isDriverIdFromTruckEnabled()));

        configItems.add(ConfigItem.createDummy(50, FlavorConfig.hideNaviSidebar()));
        configItems.add(ConfigItem.createDummy(51, FlavorConfig.showNaviActionButton()));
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
        // Reads the flag set by runScanCtrlMissingCheck; before that check has run, it is false.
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
        // The notification carries only "1", the id of the communication state, not the state
        // itself; handleRequestCommunicationState builds the state. The navigation app gets a
        // COMMUNICATION_STATE notification as well.
        sn.setValue("1");
        sendToAllClients(sn);
        // send also to navi app...
        sendNaviNotification(IntentType.COMMUNICATION_STATE);
    }

    private void setDriverId(String driverId){
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (dataMgr != null) {
            // Writes the id as a valid string signal with a null owner, where other writes here
            // pass "AppMgr" or a reason. An empty string is still written as a value.
            dataMgr.setSignal("int_Driv1Id", new FvDataString("int_Driv1Id", driverId), null);
        } else {
            Trace.e("CompAppMgrBase", "DataMgr not found!");
        }
    }

    @Override
    public void sendDriverUpdateNotification() {
        // Runs through mThrottledRunner under the key "DRV"; how calls with the same key are
        // merged is up to mThrottledRunner. Clients get NEW_DRIVER_RECEIVED with the driver id
        // "99", and the navigation app gets a DRIVER notification.
        mThrottledRunner.runThrottled(new Runnable() {
            public void run() {
                sendToAllClients(new StatusNotification(StatusNotification.Type.NEW_DRIVER_RECEIVED, "99"));
                // send also to navi app...
                sendNaviNotification(IntentType.DRIVER);
            }}, "DRV");
    }

    @Override
    public void sendTourJobCancelledNotification(final String changedObjId) {
        // The same pattern under its own key "ORDERS_CANCEL", carrying the id of the cancelled
        // object.
        mThrottledRunner.runThrottled(new Runnable() {
            public void run() {
                sendToAllClients(new StatusNotification(StatusNotification.Type.TOUR_OR_JOB_CANCELLED, changedObjId));
                // send also to navi app...
                sendNaviNotification(IntentType.DRIVER);
            }}, "ORDERS_CANCEL");
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    private Driver getDemoDriver() {
        // Four parameter sets, picked with mDemoState % 4.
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

        // Example: state 7 gives index 3, whose work status 4 adds one critical system note to the
        // counters.
        return getSpecificDemoDriver(demoDrivers.get(mDemoState % demoDrivers.size()));
    }

    private static class DemoDriverParameters {
        /**
         * Per-scenario values. getSpecificDemoDriver reads workStatus, where 4 adds a critical
         * system note.
         */
        final int workStatus;
        final int workStatusHourOffset;
        final int workStatusMinuteOffset;

        private DemoDriverParameters(int workStatus, int workStatusHourOffset, int workStatusMinuteOffset) {
            this.workStatus = workStatus;
            this.workStatusHourOffset = workStatusHourOffset;
            this.workStatusMinuteOffset = workStatusMinuteOffset;
        }
    }



    private Driver getSpecificDemoDriver(DemoDriverParameters params) {
        // Builds the demo Driver: a fixed vehicle and trailer, a history merged from the demo
        // tour, alarms, sysnotes and messages, counters from the same demo holders, all tasks and
        // config, and five custom messages. It also writes the demo trailer to the trailer signal
        // and pushes a connection status notification, so calling it has effects beyond building
        // the object.
        Driver drv = new Driver();
        drv.setUniqueId(DRIVER_UNIQUE_ID);
        drv.setMissingPermissions(this.getMissingPermissions());
        drv.setAppFlavor("standard");
        // The name is the cached login name, or "n/a" when none is stored.
        drv.setName(PreferenceManager.getDefaultSharedPreferences(mContext).getString("cache.username", "n/a"));
        drv.setDriverCardNumber(null);
        drv.setCustomStatus(this.mContext.getString(R.string.status_online));
        drv.setDrivingTimeData(getDemoDrivingData());
        // Demo trailer
        updateTrailerIdSignal("GM-BA 2016");
        // The demo trailer has no tabs, unlike a trailer from getCurrentTrailer.
        Trailer trailer = new Trailer();
        trailer.setUniqueId("GM-BA 2016");
        trailer.setName("GM-BA 2016");
        trailer.setTabs(new ArrayList<>());
        drv.setActualTrailer(trailer);
        // Trailer list
        ArrayList<ListItem> trailers = new ArrayList<>();
        // The trailer list offers only the automatic entry.
        trailers.add(ListItem.createDummy("automatic", mContext.getString(R.string.automatic), null));
        drv.setTrailers(trailers);
        // Demo vehicle
        Vehicle vehicle = new Vehicle();
        vehicle.setUniqueId("UL-ET 1008");
        vehicle.setName("UL-ET 1008");
        drv.setActualVehicle(vehicle);
        ArrayList<HistoryItem> hlist = new ArrayList<>();
        Tour activeTour = mTourHandler.getTourRenderer().createTour(null, null);
        // The demo tour entry counts as read when its status is 12 or lower.
        hlist.add(new HistoryItem(new Date(), HistoryItem.TOUR, activeTour.getName(), activeTour.getStatus() <= 12, null, null));
        DemoAlarms alarms = getDemoAlarms();
        // Only a non-empty alarm list is walked; an empty or null list adds nothing.
        if (alarms.getAlarms().getAlarms() != null && alarms.getAlarms().getAlarms().size() > 0) {
            for (Alarm a : alarms.getAlarms().getAlarms()) {
                // Alarm types without their own mapping fall back to ALARM_UNKNOWN.
                int alarmEntryType = HistoryItem.ALARM_UNKNOWN;
                if (a.getType() == Alarm.ALARM_TYPE_COOLUNIT) {
                    alarmEntryType = HistoryItem.ALARM_COOLUNIT;
                } else if (a.getType() == Alarm.ALARM_TYPE_TEMPERATURE_APP) {
                    alarmEntryType = HistoryItem.ALARM_TEMPERATURE_APP;
                } else if (a.getType() == Alarm.ALARM_TYPE_IGURT) {
                    alarmEntryType = HistoryItem.ALARM_IGURT;
                } else if (a.getType() == Alarm.ALARM_TYPE_TCC_TEXT) {
                    alarmEntryType = HistoryItem.ALARM_TCC_TEXT;
                }
                String summaryText = AlarmHelper.getAlarmSummaryText(this.getContext(), a.getType(), a.getAsset(), a.getMessage());
                // An alarm history entry is marked read when the alarm is in state RECEIVED, and
                // the same test is applied to sysnotes below.
                boolean readState = a.getState() == Alarm.ALARM_STATE_RECEIVED;
                String shorterSummary =  summaryText.substring(0, Math.min(100, summaryText.length()) );
                hlist.add(new HistoryItem(a.getTimestamp(), alarmEntryType, shorterSummary, readState, null, null));
            }
        }
        DemoSysNotes sysNotes = this.getDemoSysNotes();
        if (sysNotes.getSysNotes().getSysNotes() != null && sysNotes.getSysNotes().getSysNotes().size() > 0) {
            for (SystNotification s : sysNotes.getSysNotes().getSysNotes()) {
                // Orders-type notes map to SYSNOTE_ORDERS; any other type maps to SYSNOTE_UNKNOWN.
                int sysNotesEntryType = s.getType() == SystNotification.SYSNOTE_TYPE_ORDERS ? HistoryItem.SYSNOTE_ORDERS : HistoryItem.SYSNOTE_UNKNOWN;
                boolean sysReadState = s.getState() == SystNotification.SYSNOTE_STATE_RECEIVED;
                String summaryText = s.getMessage();
                String shorterSummary =  summaryText.substring(0, Math.min(100, summaryText.length()) );
                hlist.add(new HistoryItem(s.getTimestamp(), sysNotesEntryType, shorterSummary, sysReadState, null, null));
            }
        }
        DemoMessages msgs = this.getDemoMessages();
        // With messaging disabled, getDemoMessages returns null, and the history and new-message
        // count have no messages.
        if (msgs != null && msgs.getMessages() != null && msgs.getMessages().size() > 0) {
            for (eu.ralvara.common.model.Message m : msgs.getMessages()) {
                int msgEntryType = HistoryItem.MESSAGE;
                boolean msgReadState = m.getState() == 1;
                String summaryText = m.getContent();
                String shorterSummary =  summaryText.substring(0, Math.min(100, summaryText.length()) );
                hlist.add(new HistoryItem(m.getCreateTime(), msgEntryType, shorterSummary, msgReadState, null, null));
            }
        }
        // The same date ordering as the real driver's history.
        Collections.sort(hlist, new HistoryItem.DateComparator());
        drv.setEventHistory(hlist);
        // Set new items summary
        drv.setNumNewJobs(DemoTourRenderer.getNumNewTours());
        drv.setNumNewAlarms(this.getDemoAlarms().getNumNewAlarms());
        drv.setNumNewMsgs(msgs != null ? msgs.getNumNewMessages() : 0);
        // Work status 4 adds one critical note with a fixed text to the sysnote counters;
        // otherwise there are none.
        if (params.workStatus == 4) {
            drv.setNumNewSysNotes(this.getDemoSysNotes().getNumNewSysNotes(), 1, "Der aktive Auftrag wurde storniert!");
        } else {
            drv.setNumNewSysNotes(this.getDemoSysNotes().getNumNewSysNotes(), 0, null);
        }
        // Demo tasks
        ArrayList<Task> taskList = new ArrayList<>();
        for (DriverTask driverTask : mDriverTasks) {
            taskList.add(driverTask.createTask());
        }
        drv.setTasks(taskList);
        // Demo config
        drv.setConfig(getConfigItems());
        // Demo custom messages
        ArrayList<String> customMsg = new ArrayList<>();
        customMsg.add(this.mContext.getString(R.string.police_check));
        customMsg.add(this.mContext.getString(R.string.break_start));
        customMsg.add(this.mContext.getString(R.string.break_end));
        customMsg.add(this.mContext.getString(R.string.accident));
        customMsg.add(this.mContext.getString(R.string.customs));
        drv.setCustomMessages(customMsg);
        // Demo chat partners
        ArrayList<ListItem> cp = new ArrayList<>();
        cp.add(ListItem.createDummy("1", this.mContext.getString(R.string.dispatch), null));
        drv.setChatPartners(cp);

        // The demo tour list and actual tour come from the renderer with null data, the same calls
        // the real path makes without tour results.
        drv.setTours(mTourHandler.getTourRenderer().createTourList(null));
        drv.setActualTour(mTourHandler.getTourRenderer().createTour(null, null));

        // A side effect, as in queryCurrentDriver: clients and the navigation app get a connection
        // status notification.
        sendConnectionStatus();
        return drv;
    }

    private DrivingTime getDrivingTimeData() {
        // Asks the DRVTime component for the current driving time.
        ICompDrivingTime comp = (ICompDrivingTime) com.torlerel.rt.core.Runtime.getComponent("DRVTime");
        DrivingTime dt = comp != null ? comp.getCurrentDrivingTimeData() : null;
        if (dt != null) {
            dt.setUpdateInterval(10);
        } else {
            // Create empty dt with "data failed" flag
            dt = new DrivingTime();
            // When the component is missing or returns null, an empty object flagged as a data
            // failure is sent instead; both cases get update interval 10.
            dt.setDataFailure(true);
            dt.setUpdateInterval(10);
        }
        return dt;
    }

    private DrivingTime getDemoDrivingData() {
        // Two demo value sets, picked by mDemoState % 2.
        DrivingTime data = new DrivingTime();
        data.setUpdateInterval(1);
        data.setDataFailure(false);
        // While the counter is non-negative the remainder is 0 or 1, so one of the two branches
        // always runs.
        if ((mDemoState % 2) == 0) {
            // Sample values for demo driving time
            data.setBlockDrivingTimeLeft(160);
            data.setDrivingTimeTodayLeft(402);
            data.setAddDrivingTimeLeft(1);
            data.setBlockBreakTimeLeft(45);
            data.setRestTimeDay(660);
            data.setRestTimeReductionLeft(1);
            data.setSumWorkTimeToday(98);
            data.setSumWorkTimeAndDriveToday(428);
            data.setDrivingTimeWeekLeft(612);
            data.setDrivingTime2WeeksLeft(1423);
            data.setWorkTimeWeek(234);
            data.setBlockWorkDriveUsed(133);
            data.setBlockWorkTimeLeft(160);
            // Current working status (for app)
            int state = mDemoState % 5;
            // The work status shown is mDemoState % 5 in both sets, used for both the OBU and the
            // TCO status.
            data.setOBUWorkStatus(state);
            data.setOBUWorkStatusTimestamp(new Date().getTime());
            data.setTCOWorkStatus(state);
            data.setTcoStateSince(new Date().getTime());
            data.setDayWorkDrvLeft(320);
            data.setBlockWorkDriveLeft(120);
            data.setBlockWorkUsed(89);
            Calendar curScheduleStart = Calendar.getInstance();
            curScheduleStart.add(Calendar.HOUR_OF_DAY, -6);
            Calendar curScheduleEnd = Calendar.getInstance();
            curScheduleEnd.add(Calendar.HOUR_OF_DAY, 3);
            // The shift runs from 6 hours before now to 3 hours after, in epoch seconds: at now =
            // 36,000 s it spans 14,400 to 46,800.
            data.setShiftStart(curScheduleStart.getTimeInMillis() / 1000);
            data.setShiftEnd(curScheduleEnd.getTimeInMillis() / 1000);
        } else if ((mDemoState % 2) == 1) {
            data.setBlockDrivingTimeLeft(87);
            data.setDrivingTimeTodayLeft(123);
            data.setAddDrivingTimeLeft(0);
            data.setBlockBreakTimeLeft(13);
            data.setRestTimeDay(786);
            data.setRestTimeReductionLeft(2);
            data.setSumWorkTimeToday(156);
            data.setSumWorkTimeAndDriveToday(574);
            data.setDrivingTimeWeekLeft(454);
            data.setDrivingTime2WeeksLeft(876);
            data.setWorkTimeWeek(143);
            data.setBlockWorkDriveUsed(183);
            data.setBlockWorkTimeLeft(53);
            data.setDayWorkDrvLeft(123);
            data.setBlockWorkDriveLeft(53);
            data.setBlockWorkUsed(0);
            // Current working status (for app)
            int state = mDemoState % 5;
            data.setOBUWorkStatus(state);
            data.setOBUWorkStatusTimestamp(new Date().getTime());
            data.setTCOWorkStatus(state);
            data.setTcoStateSince(new Date().getTime());
            Calendar curScheduleStart = Calendar.getInstance();
            curScheduleStart.add(Calendar.HOUR_OF_DAY, -6);
            Calendar curScheduleEnd = Calendar.getInstance();
            curScheduleEnd.add(Calendar.HOUR_OF_DAY, 3);
            data.setShiftStart(curScheduleStart.getTimeInMillis() / 1000);
            data.setShiftEnd(curScheduleEnd.getTimeInMillis() / 1000);
        }
        return data;
    }

    private void setDriveTimes(Driver driver, FvDataList data) {
        String methodName = "setDriveTimes";
        // Checks the server's remaining drive time data in a fixed order and returns at the first
        // problem, leaving the Driver's values untouched. The data must exist, belong to this
        // driver, be no more than 24 hours old and hold two numeric times.
        FvDataList fvRemainingDriveTimeData = data.getItem("int_RemainingDriveTimeData", FvDataList.class);
        if (fvRemainingDriveTimeData == null) {
            Trace.e("CompAppMgrBase", methodName + ": fvRemainingDriveTimeData == null");
            return;
        }
        // The driver id in the data is read here and compared with the card number below.
        String drvCardNbr = fvRemainingDriveTimeData.getValueAsString("DriverId", null);
        if (drvCardNbr == null) {
            Trace.e("CompAppMgrBase", methodName + ": driverId == null");
            return;
        } else {
            // The id is cleaned of invalid characters before it must equal the card number set on
            // the Driver; a mismatch keeps the values from the DRVTime component.
            drvCardNbr = StringUtils.cleanMoreInvalidCharsFromString(drvCardNbr);
            if (!drvCardNbr.equals(driver.getDriverCardNumber())) {
                Trace.e("CompAppMgrBase", methodName + ": driver id mismatch");
                return;
            }
        }
        // The default passed here is the text "null", which the date format below cannot parse.
        String srvCalcTimeStr = fvRemainingDriveTimeData.getValueAsString("SrvCalcTime", "null");
        long srvTime = 0;
        if (srvCalcTimeStr != null) {
            if (srvCalcTimeStr.equals("-")) {
                Trace.e("CompAppMgrBase", methodName + ": SrvCalcTime invalid");
                return;
            }
            // The format is dd.MM.yyyy HH:mm, read as UTC; the text "-" or unparsable text ends
            // the method.
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                srvTime = format.parse(srvCalcTimeStr).getTime() / 1000;
            } catch (Exception e) {
                Trace.e("CompAppMgrBase", "Could not parse SrvCalcTime: " + srvCalcTimeStr, e);
                return;
            }
        }
        long now = System.currentTimeMillis() / 1000;
        // Data older than 24 hours (86,400 s) is rejected. Example: at now = 200,000 s, a server
        // time of 100,000 fails since 113,600 > 100,000, while 120,000 passes.
        if (now - 24 * 3600 > srvTime) {
            Trace.e("CompAppMgrBase", methodName + ": SrvCalcTime outdated: " + srvTime);
            return;
        }
        String remainingDrvTimeStr = fvRemainingDriveTimeData.getValueAsString("RemainingDRVTime", "null");
        long remainingDrvTime = 0;
        if (remainingDrvTimeStr != null) {
            if (remainingDrvTimeStr.equals("-")) {
                Trace.e("CompAppMgrBase", methodName + ": RemainingDRVTime invalid");
                return;
            }
            try {
                // Both remaining times must be whole numbers; "-" or other text ends the method
                // before anything is written.
                remainingDrvTime = Long.valueOf(remainingDrvTimeStr);
            } catch (Exception e) {
                Trace.e("CompAppMgrBase", "Could not convert RemainingDRVTime=" + remainingDrvTimeStr + " to Long", e);
                return;
            }
        }
        String remainingDrvTimeUntilBreakStr = fvRemainingDriveTimeData.getValueAsString("RemainingDRVTimeUntilBreak", "null");
        long remainingDrvTimeUntilBreak = 0;
        if (remainingDrvTimeUntilBreakStr != null) {
            if (remainingDrvTimeUntilBreakStr.equals("-")) {
                Trace.e("CompAppMgrBase", methodName + ": RemainingDRVTimeUntilBreak invalid");
                return;
            }
            try {
                remainingDrvTimeUntilBreak = Long.valueOf(remainingDrvTimeUntilBreakStr);
            } catch (Exception e) {
                Trace.e("CompAppMgrBase", "Could not convert RemainingDRVTimeUntilBreak=" + remainingDrvTimeUntilBreakStr + " to Long", e);
                return;
            }
        }
        // Without driving time data on the Driver there is nothing to overwrite, and the checked
        // values are dropped.
        DrivingTime drivingTimeData = driver.getDrivingTimeData();
        if (drivingTimeData != null) {
            // The cast applies before the multiplication: RemainingDRVTime 7 becomes 7 * 60 = 420,
            // while the until-break value is stored unchanged.
            drivingTimeData.setDrivingTimeTodayLeft((int) remainingDrvTime * 60);
            drivingTimeData.setBlockDrivingTimeLeft((int) remainingDrvTimeUntilBreak);
        }
    }

    private Ebs getDemoDataEBS() {
        // Demo EBS data for the demo trailer. mDemoState % 2 picks a stopped state with the red
        // lamp or a moving one with the yellow lamp.
        Ebs ebs = new Ebs();
        ebs.setDataFailure(false);
        ebs.setSignalState(0);
        ebs.setUpdateInterval(1);

        ebs.setAssetName("GM-BA 2016");
        // While the counter is non-negative the remainder is 0 or 1, so the default branch is not
        // reached.
        switch (mDemoState % 2) {
            case 0: {
                ebs.setTimestamp(new Date());
                ebs.setType("WABCO EBS E");
                ebs.setMileage(234711);
                ebs.setControlLampRed(true);
                ebs.setControlLampYellow(false);
                ebs.setAxleLoadSum(9050);
                ebs.setVoltageOut(23.7);
                ebs.setLoadStatus("30%");
                ebs.setChassisNumber("12345678901234567");
                ebs.setSpeed(0);
                break;
            }
            case 1: {
                ebs.setTimestamp(new Date());
                ebs.setType("WABCO EBS E");
                ebs.setMileage(234711);
                ebs.setControlLampRed(false);
                ebs.setControlLampYellow(true);
                ebs.setAxleLoadSum(9050);
                ebs.setVoltageOut(23.7);
                ebs.setLoadStatus("30%");
                ebs.setChassisNumber("12345678901234567");
                ebs.setSpeed(42);
                break;
            }
            default: {
                Date d = new Date();
                d.setTime(new Date().getTime() - 3600000);
                ebs.setTimestamp(d);
                ebs.setType("Eh bee es");
                ebs.setMileage(234711);
                ebs.setControlLampRed(false);
                ebs.setControlLampYellow(true);
                ebs.setAxleLoadSum(9050);
                ebs.setVoltageOut(9000.123);
                ebs.setLoadStatus("10%");
                ebs.setChassisNumber("K.I.T.T.");
                ebs.setSpeed(42);
                break;
            }
        }
        return ebs;
    }


    @Override
    protected void handleRequestPartner(Messenger replyTo, RequestData tsRequestData, int clientMsgSeq) {
        // Demo mode answers with the demo dispatch partner and its messages.
        if (FlavorConfig.isDemoModeEnabled()) {
            sendReplySuccess(replyTo, getDemoPartner(), clientMsgSeq);
        } else {
            super.handleRequestPartner(replyTo, tsRequestData, clientMsgSeq);
        }
    }

    @Override
    protected void handleChangeStatusChatMessage(Messenger replyTo, DriverAction drvAction, int clientMsgSeq) {
        // Demo mode applies the status change to the demo messages and sends no reply; otherwise
        // the base class handles it.
        if (FlavorConfig.isDemoModeEnabled()) {
            DemoMessages msgs = this.getDemoMessages();
            if (msgs != null) {
                msgs.handleMessageReq("setState", drvAction);
            }
        } else {
            super.handleChangeStatusChatMessage(replyTo, drvAction, clientMsgSeq);
        }
    }

    @Override
    protected void handleDeleteMessage(Messenger replyTo, DriverAction drvAction, int clientMsgSeq) {
        // Demo mode deletes from the demo messages and sends no reply.
        if (FlavorConfig.isDemoModeEnabled()) {
            DemoMessages msgs = this.getDemoMessages();
            if (msgs != null) {
                msgs.handleMessageReq("delete", drvAction);
            }
        } else {
            super.handleDeleteMessage(replyTo, drvAction, clientMsgSeq);
        }
    }

    @Override
    protected void handleDeleteAllMessages(Messenger replyTo, DriverAction drvAction, int clientMsgSeq) {
        // Demo mode clears the demo messages. Outside demo mode, deleting all messages goes
        // straight to mMessagesHandler instead of the base class; neither path sends a reply.
        if (FlavorConfig.isDemoModeEnabled()) {
            DemoMessages msgs = this.getDemoMessages();
            if (msgs != null) {
                msgs.handleMessageReq("deleteAll", drvAction);
            }
        } else {
            // Calls the messages handler without a null check, unlike the picture cleanup in
            // trigger.
            mMessagesHandler.handleDeleteAllMessages();
        }
    }


    @Override
    protected void handleRequestEbs(Messenger replyTo, RequestData tsRequestData, int clientMsgSeq) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: EBS");
        // Demo mode answers with the generated EBS data.
        if (FlavorConfig.isDemoModeEnabled()) {
            sendReplySuccess(replyTo, this.getDemoDataEBS(), clientMsgSeq);
        } else {
            super.handleRequestEbs(replyTo, tsRequestData, clientMsgSeq);
        }
    }

    @Override
    protected void handleRequestTPMS(Messenger replyTo, RequestData tsRequestData, int clientMsgSeq) {
        // Demo mode answers with the generated TPMS data.
        if (FlavorConfig.isDemoModeEnabled()) {
            sendReplySuccess(replyTo, this.getDemoDataTPMS(), clientMsgSeq);
        } else {
            super.handleRequestTPMS(replyTo, tsRequestData, clientMsgSeq);
        }
    } // for cycling demo data changes
	/**
	 * mDemoState % 7 picks the scenario: 0 gives 8 tires, 1 gives 12, 2 gives 12 with alerts, 3
	 * gives 20, and 4 to 6 give no tires but an airsave state.
	 */
	private TPMS getDemoDataTPMS() {

		TPMS tpms = new TPMS();

		tpms.setDataFailure(false);
		tpms.setSignalState(0);
		tpms.setUpdateInterval(1);

		TPMS.TpmsSetPressures pressures = new TPMS.TpmsSetPressures();
		// Five set pressure values, shared by every variant.
		pressures.setValues(9d, 8d, 10d, 6d, 12d);
		tpms.setSetPressures(pressures);
		tpms.setAssetName("GM-BA 2016");

		// cycle changes
		if (mDemoState % 7 <= 1) {
			// Variants 0 and 1 share these eight tires; variant 1 appends two more axles below.
			tpms.setTimestamp(new Date());
			tpms.setTpmsState(0);
			tpms.setTpmsType("tpmsDemo");

			ArrayList<Tire> tires = new ArrayList<Tire>();

			tires.add(Tire.createTire(0, 1, 21.4, 9.1, 9.0, 0, 2, 1, 0, true));
			tires.add(Tire.createTire(0, 2, 21.3, 9.2, 9.0, 0, 2, 1, 0, true));
			tires.add(Tire.createTire(1, 1, 21.0, 8.9, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(1, 4, 41.1, 8.8, 9.0, 1, 2, 0, 0, false));
			tires.add(Tire.createTire(2, 1, 21.2, 8.7, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(2, 4, 21.3, 8.6, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(3, 1, 21.4, 8.5, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(3, 4, 21.5, 8.4, 9.0, 0, 2, 1, 0, false));

			// Adds axles 4 and 5 with two tires each, giving 12.
			if (mDemoState % 7 == 1) {
				// additional axles
				tires.add(Tire.createTire(4, 1, 21.4, 8.5, 9.0, 0, 2, 1, 0, false));
				tires.add(Tire.createTire(4, 4, 21.5, 8.4, 9.0, 0, 2, 1, 0, false));
				tires.add(Tire.createTire(5, 1, 21.4, 8.5, 9.0, 0, 2, 1, 0, false));
				tires.add(Tire.createTire(5, 4, 21.5, 8.4, 9.0, 0, 2, 1, 0, false));

			}

			tpms.setTires(tires);
		}

		else if (mDemoState % 7 <= 3) {
			// Variants 2 and 3 use twelve tires on three axles, some carrying non-zero alert
			// values; variant 3 appends eight more, giving 20.
			tpms.setTimestamp(new Date());
			tpms.setTpmsState(0);
			tpms.setTpmsType("tpmsDemo");

			ArrayList<Tire> tires = new ArrayList<Tire>();

			tires.add(Tire.createTire(1, 1, 21.0, 8.9, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(1, 2, 21.1, 8.8, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(1, 3, 21.2, 8.7, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(1, 4, 21.3, 8.6, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(2, 1, 22.0, 8.5, 9.0, 0, 2, 1, 8, false));
			tires.add(Tire.createTire(2, 2, 22.1, 7.9, 9.0, 1, 3, 1, 0, false));
			tires.add(Tire.createTire(2, 3, 22.2, 8.7, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(2, 4, 22.3, 8.8, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(3, 1, 23.0, 8.9, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(3, 2, 23.1, 8.8, 9.0, 0, 2, 1, 0, false));
			tires.add(Tire.createTire(3, 3, 23.2, 8.4, 9.0, 2, 2, 1, 4, false));
			tires.add(Tire.createTire(3, 4, 23.3, 6.0, 9.0, 2, 4, 1, 0, false));

			if (mDemoState % 7 == 3) {
				// additional axles
				tires.add(Tire.createTire(4, 1, 23.0, 8.9, 9.0, 0, 2, 1, 0, false));
				tires.add(Tire.createTire(4, 2, 23.1, 8.8, 9.0, 0, 2, 1, 0, false));
				tires.add(Tire.createTire(4, 3, 23.2, 8.4, 9.0, 2, 2, 1, 4, false));
				tires.add(Tire.createTire(4, 4, 23.3, 6.0, 9.0, 2, 4, 1, 0, false));
				tires.add(Tire.createTire(5, 1, 23.0, 8.9, 9.0, 0, 2, 1, 0, false));
				tires.add(Tire.createTire(5, 2, 23.1, 8.8, 9.0, 0, 2, 1, 0, false));
				tires.add(Tire.createTire(5, 3, 23.2, 8.4, 9.0, 2, 2, 1, 4, false));
				tires.add(Tire.createTire(5, 4, 23.3, 6.0, 9.0, 2, 4, 1, 0, false));
			}

			tpms.setTires(tires);
		}

		// Variants 4 to 6 send no tires and an airsave state instead, taking the enum values at
		// positions 0, 1 and 2 in declaration order.
		if (mDemoState % 7 == 4) {
			tpms.setAirsaveState(new AirsaveState(new Date(System.currentTimeMillis()), AirsaveState.State
				.values()[0]));
		}
		else if (mDemoState % 7 == 5) {
			tpms.setAirsaveState(new AirsaveState(new Date(System.currentTimeMillis()), AirsaveState.State
				.values()[1]));
		}
		else if (mDemoState % 7 == 6) {
			tpms.setAirsaveState(new AirsaveState(new Date(System.currentTimeMillis()), AirsaveState.State
				.values()[2]));
		}

		return tpms;
	}

	@Override
	protected void handleRequestBBV(final Messenger replyTo, RequestData reqData, final int messageId) {
		// Demo mode answers with the generated brake data.
		if (FlavorConfig.isDemoModeEnabled()) {
				// demo mode: reply with generated brake data
				sendReplySuccess(replyTo, getDemoDataBBV(), messageId);
		}
		else {
			super.handleRequestBBV(replyTo, reqData, messageId);
		}
	}

	/**
	 * mDemoState % 4 picks a brake-pad scenario. Variants 0 and 1 have two hubs and six axles,
	 * with the pads of axles 1 to 3 on hub 1 and of axles 4 to 6 on hub 2. Variants 2 and 3 have
	 * only hub 1, with three axles.
	 */
	private Brakes getDemoDataBBV() {
		Brakes result = new Brakes();
		result.setDataFailure(false);
		result.setUpdateInterval(1);
		result.setSignalState(0);

		result.setAssetName("GM-BA 2016");

		Date d = new Date();

		// Example: state 6 gives variant 2, a single hub.
		switch(mDemoState % 4) {
			case 0:
				result.setTimestamp(d);
				result.setHubTimestamps(d, d);
				
				result.setStatus(0,0);
				result.setInitalOperation(false, false);
				result.setHubsAvailable(true, true);
				result.setCountAxes(6);
				result.setBbvType("bbvDemo");

				ArrayList<BrakePadWear> brakesA1 = new ArrayList<BrakePadWear>();
				// Each pad copies its hub's status, first-operation flag and timestamp when it is
				// created, so those must be set on result before the pads are built.
				brakesA1.add(BrakePadWear.createBrakePad(1, 1, 85, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));
				brakesA1.add(BrakePadWear.createBrakePad(1, 2, 75, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.tooNarrowOrOverheated, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));
				brakesA1.add(BrakePadWear.createBrakePad(2, 1, 62, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));
				brakesA1.add(BrakePadWear.createBrakePad(2, 2, 83, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.constrained, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));

				brakesA1.add(BrakePadWear.createBrakePad(3, 1, 91, BrakePadWear.SensorState.notConnected, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));
				brakesA1.add(BrakePadWear.createBrakePad(3, 2, 98, BrakePadWear.SensorState.notConnected, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));

				ArrayList<BrakePadWear> brakesA2 = new ArrayList<BrakePadWear>();

				brakesA2.add(BrakePadWear.createBrakePad(4, 1, 80, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));
				brakesA2.add(BrakePadWear.createBrakePad(4, 2, 95, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));
				brakesA2.add(BrakePadWear.createBrakePad(5, 1, 37, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));
				brakesA2.add(BrakePadWear.createBrakePad(5, 2, 95, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));

				brakesA2.add(BrakePadWear.createBrakePad(6, 1, 78, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));
				brakesA2.add(BrakePadWear.createBrakePad(6, 2, 82, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));

				ArrayList<BrakePadWear> brakes = new ArrayList<BrakePadWear>();
				brakes.addAll(brakesA1);
				brakes.addAll(brakesA2);

				result.setBrakes(brakes);

				break;
			case 1:
				// Edge case: data of the second hub one day old
				Date dOld = new Date(d.getTime() - 1000 * 60 * 60 * 24);
				// One day is 1000 * 60 * 60 * 24 = 86,400,000 ms, and the overall timestamp is the
				// older one.
				result.setTimestamp(dOld);
				result.setHubTimestamps(d, dOld);
				
				result.setStatus(0,0);
				result.setInitalOperation(false, true);
				result.setHubsAvailable(true, true);
				result.setCountAxes(6);
				result.setBbvType("bbvDemo");

				ArrayList<BrakePadWear> brakesB1 = new ArrayList<BrakePadWear>();
				brakesB1.add(BrakePadWear.createBrakePad(1, 1, 40, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));
				brakesB1.add(BrakePadWear.createBrakePad(1, 2, 75, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.tooNarrowOrOverheated, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));
				brakesB1.add(BrakePadWear.createBrakePad(2, 1, 62, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));
				brakesB1.add(BrakePadWear.createBrakePad(2, 2, 83, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.constrained, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));
				
				brakesB1.add(BrakePadWear.createBrakePad(3, 1, 91, BrakePadWear.SensorState.notConnected, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));
				brakesB1.add(BrakePadWear.createBrakePad(3, 2, 98, BrakePadWear.SensorState.notConnected, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp1()));


				ArrayList<BrakePadWear> brakesB2 = new ArrayList<BrakePadWear>();

				brakesB2.add(BrakePadWear.createBrakePad(4, 1, 80, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));
				brakesB2.add(BrakePadWear.createBrakePad(4, 2, 95, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));
				brakesB2.add(BrakePadWear.createBrakePad(5, 1, 90, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));
				brakesB2.add(BrakePadWear.createBrakePad(5, 2, 95, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));

				brakesB2.add(BrakePadWear.createBrakePad(6, 1, 78, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));
				brakesB2.add(BrakePadWear.createBrakePad(6, 2, 82, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus2(), result.getInitalOperation2(), result.getTimestamp2()));

				ArrayList<BrakePadWear> brakesB = new ArrayList<BrakePadWear>();
				brakesB.addAll(brakesB1);
				brakesB.addAll(brakesB2);

				result.setBrakes(brakesB);

				break;
			case 2:
				// Edge case: only the first hub available
				result.setTimestamp(d);
				// The second hub's status and first-operation values are null because that hub is
				// absent; pads use the overall timestamp.
				result.setStatus(0,null);
				result.setInitalOperation(false, null);
				result.setHubsAvailable(true, false);
				result.setCountAxes(3);
				result.setBbvType("bbvDemo");

				ArrayList<BrakePadWear> brakesC = new ArrayList<BrakePadWear>();
				brakesC.add(BrakePadWear.createBrakePad(1, 1, 10, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));
				brakesC.add(BrakePadWear.createBrakePad(1, 2, 30, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));
				brakesC.add(BrakePadWear.createBrakePad(2, 1, 42, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));
				brakesC.add(BrakePadWear.createBrakePad(2, 2, 40, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.constrained, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));

				brakesC.add(BrakePadWear.createBrakePad(3, 1, 61, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));
				brakesC.add(BrakePadWear.createBrakePad(3, 2, 98, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));

				result.setBrakes(brakesC);

				break;
			case 3:
			default:
				// Edge case: only the first hub available
				result.setTimestamp(d);
				result.setStatus(0,null);
				result.setInitalOperation(false, null);
				result.setHubsAvailable(true, false);
				result.setCountAxes(3);
				result.setBbvType("bbvDemo");

				ArrayList<BrakePadWear> brakesD = new ArrayList<BrakePadWear>();
				brakesD.add(BrakePadWear.createBrakePad(1, 1, 85, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));
				brakesD.add(BrakePadWear.createBrakePad(1, 2, 75, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.tooWide, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));
				brakesD.add(BrakePadWear.createBrakePad(2, 1, 42, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.constrained, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));
				brakesD.add(BrakePadWear.createBrakePad(2, 2, 20, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.stuck, BrakePadWear.ClearanceState.tooNarrowOrOverheated, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));
				brakesD.add(BrakePadWear.createBrakePad(3, 1, 3, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));
				// A disrupted sensor carries no wear value, so null is passed.
				brakesD.add(BrakePadWear.createBrakePad(3, 2, null, BrakePadWear.SensorState.disrupted, BrakePadWear.MobilityState.ok, BrakePadWear.ClearanceState.ok, result.getStatus1(), result.getInitalOperation1(), result.getTimestamp()));

				result.setBrakes(brakesD);

				break;
		}
		return result;
	}

    // builds one of four demo temperature scenarios, chosen by the current demo state
    private Temperatures getDemoDataTemperature() {
        // Ranges come from the TempRanges component when it exists and are attached both to the
        // whole result and to each sensor. Variants 0 and 1 have one trailer with four or six
        // sensors. Variant 3 has a truck and a trailer on reader indices 0 and 1, and variant 2
        // has both on reader index 0.
        Temperatures temperatures = new Temperatures();

        Boolean bTrue = Boolean.TRUE;
        Boolean bFalse = Boolean.FALSE;
        Integer zero = 0;
        Integer one = 1;
        Integer two = 2;
        TemperatureAsset[] assets;

        temperatures.setDataFailure(bFalse);
        temperatures.setSignalState(zero);
        temperatures.setUpdateInterval(one);

        // Without TempRanges, no ranges are set, and the sensors below get null ranges.
        ITemperatureRanges tempRanges = (ITemperatureRanges)com.torlerel.rt.core.Runtime.getComponent("TempRanges");
        if (tempRanges != null) {
            List<TemperatureRange> ranges = tempRanges.getRanges();
            temperatures.setTemperatureRanges(ranges.toArray(new TemperatureRange[ranges.size()]));
        }

        // Only variant 0 sets door states and local-data flags.
        if (mDemoState % 4 == 0) {
            assets = new TemperatureAsset[1];
            assets[0] = new TemperatureAsset();
            assets[0].setDoorStatusOpen(new Boolean[] {bTrue, bFalse, bTrue});
            assets[0].setTemperatureIndex(1);
            assets[0].setAssetType("Trailer");
            assets[0].setAssetName("GM-BA 2016");
            assets[0].setAssetId("12345");
            assets[0].setAssetReaderIdx(0);
            assets[0].setTimestamp(new Date());
            assets[0].setTimestampCoolUnit(new Date());
            assets[0].setIsTemperatureLocalData(bTrue);
            TemperatureSensor[] temperagureSensors = new TemperatureSensor[6];
            temperagureSensors[0] = new TemperatureSensor(1);
            temperagureSensors[0].setTemperature(-12.4);
            temperagureSensors[1] = new TemperatureSensor(2);
            temperagureSensors[1].setTemperature(-2.5);
            temperagureSensors[2] = new TemperatureSensor(3);
            temperagureSensors[2].setTemperature(-2.1);
            temperagureSensors[3] = new TemperatureSensor(4);
            temperagureSensors[3].setTemperature(8.7);
            temperagureSensors[4] = null;
            temperagureSensors[5] = null;
            assets[0].setTemperatureSensors(temperagureSensors);
            assets[0].setFuelLevel(62.0);
            assets[0].setAmbientTemperature(12.2);
            assets[0].setSetPoints(new Double[]{20.0, 10.0});
            assets[0].setSupplyAirTemperatures(new Double[]{21.0, 21.0, 21.0, 21.0});
            assets[0].setReturnAirTemperatures(new Double[]{22.0, 23.0, -5.0, -11.0});
            assets[0].setEvaporatorTemperatures(new Double[]{22.0, 22.0, -5.0, -10.0});
            assets[0].setCoolUnitActive(bTrue);
            assets[0].setPowerElectric(bFalse);
            assets[0].setRunContinuous(bTrue);
            assets[0].setOperatingModes(new Integer[]{zero, one, two});
            assets[0].setDurations(42, 9001, 11);
            ArrayList<String> suspectErrorMsgs1 = new ArrayList<>();
            suspectErrorMsgs1.add("c16");
            ArrayList<String> suspectErrorMsgs2 = new ArrayList<>();
            suspectErrorMsgs2.add("c11");
            suspectErrorMsgs2.add("c12");
            ArrayList<String> suspectErrorMsgs3 = new ArrayList<>();
            suspectErrorMsgs3.add("c3");
            assets[0].setErrorMsgs(suspectErrorMsgs1, suspectErrorMsgs2, suspectErrorMsgs3);
        } else if (mDemoState % 4 == 1) {
            assets = new TemperatureAsset[1];
            assets[0] = new TemperatureAsset();
            assets[0].setTemperatureIndex(1);
            assets[0].setAssetType("Trailer");
            assets[0].setAssetName("GM-BA 2016");
            assets[0].setAssetId("12345");
            assets[0].setAssetReaderIdx(0);
            assets[0].setTimestamp(new Date());
            assets[0].setTimestampCoolUnit(new Date());
            TemperatureSensor[] temperagureSensors = new TemperatureSensor[6];
            temperagureSensors[0] = new TemperatureSensor(1);
            temperagureSensors[0].setTemperature(-12.4);
            temperagureSensors[1] = new TemperatureSensor(2);
            temperagureSensors[1].setTemperature(-2.5);
            temperagureSensors[2] = new TemperatureSensor(3);
            temperagureSensors[2].setTemperature(-2.1);
            temperagureSensors[3] = new TemperatureSensor(4);
            temperagureSensors[3].setTemperature(8.7);
            temperagureSensors[4] = new TemperatureSensor(5);
            temperagureSensors[4].setTemperature(4.6);
            temperagureSensors[5] = new TemperatureSensor(6);
            temperagureSensors[5].setTemperature(2.9);
            assets[0].setTemperatureSensors(temperagureSensors);
            assets[0].setFuelLevel(8.0);
            assets[0].setAmbientTemperature(12.2);
            assets[0].setSetPoints(new Double[]{20.0, 10.0, -5.0, -10.0});
            assets[0].setSupplyAirTemperatures(new Double[]{21.0, 21.0, null});
            assets[0].setReturnAirTemperatures(new Double[]{null, 23.0, null});
            assets[0].setEvaporatorTemperatures(new Double[]{22.0, 22.0, null});
            assets[0].setCoolUnitActive(bFalse);
            assets[0].setPowerElectric(bTrue);
            assets[0].setRunContinuous(bFalse);
            assets[0].setOperatingModes(new Integer[]{null, one, null});
            assets[0].setDurations(42, 9001, 11);
            ArrayList<String> suspectErrorMsgs1 = new ArrayList<>();
            suspectErrorMsgs1.add("c16");
            ArrayList<String> suspectErrorMsgs2 = new ArrayList<>();
            suspectErrorMsgs2.add("c11");
            suspectErrorMsgs2.add("c12");
            ArrayList<String> suspectErrorMsgs3 = new ArrayList<>();
            suspectErrorMsgs3.add("c3");
            assets[0].setErrorMsgs(suspectErrorMsgs1, suspectErrorMsgs2, suspectErrorMsgs3);
        } else if (mDemoState % 4 != 2) {
            // Reached for variant 3 only, since 0 and 1 are handled above and 2 goes to the else
            // branch.
            assets = new TemperatureAsset[2];
            assets[0] = new TemperatureAsset();
            assets[0].setTemperatureIndex(1);
            assets[0].setAssetType("Truck");
            assets[0].setAssetName("UL-ET 1008");
            assets[0].setAssetId("123456");
            assets[0].setAssetReaderIdx(0);
            assets[0].setTimestamp(new Date());
            assets[0].setTimestampCoolUnit(new Date());
            TemperatureSensor[] temperagureSensors = new TemperatureSensor[6];
            temperagureSensors[0] = new TemperatureSensor(1);
            temperagureSensors[0].setTemperature(-12.4);
            temperagureSensors[1] = new TemperatureSensor(2);
            temperagureSensors[1].setTemperature(-2.5);
            temperagureSensors[2] = new TemperatureSensor(3);
            temperagureSensors[2].setTemperature(-2.1);
            temperagureSensors[3] = new TemperatureSensor(4);
            temperagureSensors[3].setTemperature(8.7);
            temperagureSensors[4] = null;
            temperagureSensors[5] = null;
            assets[0].setTemperatureSensors(temperagureSensors);
            assets[0].setFuelLevel(100.0);
            assets[0].setAmbientTemperature(12.2);
            assets[0].setSetPoints(new Double[]{20.0, 10.0, -5.0, -10.0});
            assets[0].setSupplyAirTemperatures(new Double[]{21.0, 21.0, 21.0, 21.0});
            assets[0].setReturnAirTemperatures(new Double[]{22.0, 23.0, -5.0, -11.0});
            assets[0].setEvaporatorTemperatures(new Double[]{22.0, 22.0, -5.0, -10.0});
            assets[0].setCoolUnitActive(bFalse);
            assets[0].setPowerElectric(bFalse);
            assets[0].setRunContinuous(bFalse);
            assets[0].setOperatingModes(new Integer[]{zero, one, two});
            assets[0].setDurations(42, 9001, 11);
            ArrayList<String> suspectErrorMsgs1 = new ArrayList<>();
            suspectErrorMsgs1.add("c16");
            ArrayList<String> suspectErrorMsgs2 = new ArrayList<>();
            suspectErrorMsgs2.add("c11");
            suspectErrorMsgs2.add("c12");
            ArrayList<String> suspectErrorMsgs3 = new ArrayList<>();
            suspectErrorMsgs3.add("c3");
            assets[0].setErrorMsgs(suspectErrorMsgs1, suspectErrorMsgs2, suspectErrorMsgs3);

            assets[1] = new TemperatureAsset();
            assets[1].setTemperatureIndex(2);
            assets[1].setAssetType("Trailer");
            assets[1].setAssetName("GM-BA 2016");
            assets[1].setAssetId("12345");
            assets[1].setAssetReaderIdx(1);
            assets[1].setTimestamp(new Date());
            assets[1].setTimestampCoolUnit(new Date());
            TemperatureSensor[] temperagureSensors2 = new TemperatureSensor[6];
            temperagureSensors2[0] = new TemperatureSensor(1);
            temperagureSensors2[0].setTemperature(-12.4);
            temperagureSensors2[1] = new TemperatureSensor(2);
            temperagureSensors2[1].setTemperature(-2.5);
            temperagureSensors2[2] = new TemperatureSensor(3);
            temperagureSensors2[2].setTemperature(-2.1);
            temperagureSensors2[3] = new TemperatureSensor(4);
            temperagureSensors2[3].setTemperature(8.7);
            temperagureSensors2[4] = new TemperatureSensor(5);
            temperagureSensors2[4].setTemperature(4.6);
            temperagureSensors2[5] = new TemperatureSensor(6);
            temperagureSensors2[5].setTemperature(2.9);
            assets[1].setTemperatureSensors(temperagureSensors2);
            assets[1].setFuelAbsolute(142.0);
        } else {
            assets = new TemperatureAsset[2];
            assets[0] = new TemperatureAsset();
            assets[0].setTemperatureIndex(1);
            assets[0].setAssetType("Truck");
            assets[0].setAssetName("UL-ET 1008");
            assets[0].setAssetId("123456");
            assets[0].setAssetReaderIdx(0);
            assets[0].setTimestamp(new Date());
            assets[0].setTimestampCoolUnit(new Date());
            TemperatureSensor[] temperagureSensors = new TemperatureSensor[6];
            temperagureSensors[0] = new TemperatureSensor(1);
            temperagureSensors[0].setTemperature(-12.4);
            temperagureSensors[1] = new TemperatureSensor(2);
            temperagureSensors[1].setTemperature(-2.5);
            temperagureSensors[2] = new TemperatureSensor(3);
            temperagureSensors[2].setTemperature(-2.1);
            temperagureSensors[3] = new TemperatureSensor(4);
            temperagureSensors[3].setTemperature(8.7);
            temperagureSensors[4] = new TemperatureSensor(5);
            temperagureSensors[4].setTemperature(4.6);
            temperagureSensors[5] = new TemperatureSensor(6);
            temperagureSensors[5].setTemperature(2.9);
            assets[0].setTemperatureSensors(temperagureSensors);
            assets[0].setFuelLevel(null);
            assets[0].setAmbientTemperature(12.2);
            assets[0].setSetPoints(new Double[]{20.0, 10.0, -5.0, -10.0});
            assets[0].setSupplyAirTemperatures(new Double[]{21.0, 21.0, 21.0, 21.0});
            assets[0].setReturnAirTemperatures(new Double[]{22.0, 23.0, -5.0, -11.0});
            assets[0].setEvaporatorTemperatures(new Double[]{22.0, 22.0, -5.0, -10.0});
            assets[0].setCoolUnitActive(bFalse);
            assets[0].setPowerElectric(bFalse);
            assets[0].setRunContinuous(bFalse);
            assets[0].setOperatingModes(new Integer[]{zero, one, two});
            assets[0].setDurations(42, 9001, 11);
            ArrayList<String> suspectErrorMsgs1 = new ArrayList<>();
            suspectErrorMsgs1.add("c16");
            ArrayList<String> suspectErrorMsgs2 = new ArrayList<>();
            suspectErrorMsgs2.add("c11");
            suspectErrorMsgs2.add("c12");
            ArrayList<String> suspectErrorMsgs3 = new ArrayList<>();
            suspectErrorMsgs3.add("c3");
            assets[0].setErrorMsgs(suspectErrorMsgs1, suspectErrorMsgs2, suspectErrorMsgs3);

            assets[1] = new TemperatureAsset();
            assets[1].setTemperatureIndex(2);
            assets[1].setAssetType("Trailer");
            assets[1].setAssetName("GM-BA 2016");
            assets[1].setAssetId("12345");
            // Variant 2 puts the trailer on reader index 0, like the truck, so both assets look up
            // the same range numbers.
            assets[1].setAssetReaderIdx(0);
            assets[1].setTimestamp(new Date());
            assets[1].setTimestampCoolUnit(new Date());
            TemperatureSensor[] temperagureSensors2 = new TemperatureSensor[6];
            temperagureSensors2[0] = new TemperatureSensor(1);
            temperagureSensors2[0].setTemperature(-12.4);
            temperagureSensors2[1] = new TemperatureSensor(2);
            temperagureSensors2[1].setTemperature(-2.5);
            temperagureSensors2[2] = new TemperatureSensor(3);
            temperagureSensors2[2].setTemperature(-2.1);
            temperagureSensors2[3] = new TemperatureSensor(4);
            temperagureSensors2[3].setTemperature(8.7);
            temperagureSensors2[4] = null;
            temperagureSensors2[5] = null;
            assets[1].setTemperatureSensors(temperagureSensors2);
            assets[1].setFuelAbsolute(42.0);
            assets[1].setCoolUnitActive(bTrue);
        }

        if (assets.length > 0) {

            // The guard on the length is always true here, since every variant builds at least one
            // asset.
            for (int i = 0, n = assets.length; i < n; i++) {
                TemperatureAsset asset = assets[i];

                TemperatureSensor[] sensors = asset.getTemperatureSensors();
                // Each asset must have six sensor slots. Sensor j on reader index r is looked up
                // as range number 6 * r + j, so reader 1, sensor 3 asks for range 9. Null sensors
                // get no range.
                for (int j = 1; j <= 6; j++) {
                    if (sensors[j-1] != null) {

                        eu.ralvara.common.model.TemperatureRange range=null;
                        if (tempRanges != null) {
                            // Ranges are matched by asset name, so the truck and trailer names
                            // decide which ranges apply.
                            range = tempRanges.getTemperatureRange(asset.getAssetName(), 6*asset.getAssetReaderIdx() + j);
                        }

                        sensors[j - 1].setTemperatureRange(range);
                    }
                }
            }
        }

        temperatures.setAssets(assets);

        return temperatures;
    }

    @Override
    protected void handleRequestTemperatures(Messenger msgFrom, RequestData requestData, int messageId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: Temperatures");

        // Demo mode answers with the generated temperatures.
        if (FlavorConfig.isDemoModeEnabled()) { // for demo
            sendReplySuccess(msgFrom, getDemoDataTemperature(), messageId);
        } else {
            super.handleRequestTemperatures(msgFrom, requestData, messageId);
        }
    }

    // reads the timestamp stored under int_RTMP_DataT1/179
    private Date getTemperatureTimestamp(FvDataList fvDataList) {
        // Returns null when the item is missing, has another type, or holds text that is not a
        // machine-readable date time; the error is logged.
        try {
            FvDataString dataString = fvDataList.findItemOrThrow("int_RTMP_DataT1/179", FvDataString.class);
            return DateTimeUtils.parseMachineReadableDateTime(dataString.mValue);
        } catch (FvDataException | ParseException e) {
            Trace.e("CompAppMgrBase", "Could not extract temperature timestamp from: " + fvDataList, e);
        }
        return null;
    }

    @Override
    protected void handleRequestDemoToggle(Messenger msgFrom, DriverAction driverAction, int messageId) {
        // Acts only in demo mode; otherwise the request is ignored and no reply is sent.
        if (FlavorConfig.isDemoModeEnabled()) {
            Trace.d("CompAppMgrBase", "APP: -> handleRequestDemoToggle");
            // request_alarm_notification adds a new alarm. addAlarm resets the demo alarms with it
            // included and triggers a driver update, and the NEW_ALARM_RECEIVED notification
            // follows under the throttle key "ALARM".
            if ("request_alarm_notification".equals(driverAction.getValue1())) {
                // a new alarm just arrived within the system
                getDemoAlarms().addAlarm();
                // send notification to show to the user
                mThrottledRunner.runThrottled(new Runnable() {
                    @Override
                    public void run() {
                        sendToAllClients(new StatusNotification(StatusNotification.Type.NEW_ALARM_RECEIVED, "99"));
                    }
                }, "ALARM");
            } else {
                // The counter is raised before the resets, because resetSysNotes reads mDemoState
                // (variant 3 adds a critical note). Alarms and messages are rebuilt fresh,
                // dropping earlier deletes and acknowledgements.
                mDemoState++;
                getDemoAlarms().resetAlarms(false);
                getDemoSysNotes().resetSysNotes();
                DemoMessages demoMessages = getDemoMessages();
                if (demoMessages != null) {
                    demoMessages.resetMessages();
                }
                sendDriverUpdateNotification();
            }
        }
    }

    @Override
    protected void handleRequestAlarms(Messenger msgFrom, RequestData requestData, int messageId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: Alarms");
        // Demo mode answers with the whole demo alarm list.
        if (FlavorConfig.isDemoModeEnabled()) {
            sendReplySuccess(msgFrom, getDemoAlarms().getAlarms(), messageId);
        } else {
            super.handleRequestAlarms(msgFrom, requestData, messageId);
        }
    }

    @Override
    protected void handleRequestSysNotifications(Messenger msgFrom, RequestData requestData, int messageId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: SysNotifications");
        // Demo mode answers with the whole demo system note list.
        if (FlavorConfig.isDemoModeEnabled()) {
            sendReplySuccess(msgFrom, getDemoSysNotes().getSysNotes(), messageId);
        } else {
            super.handleRequestSysNotifications(msgFrom, requestData, messageId);
        }
    }

    @Override
    protected void handleToggleIGurtAlarms(Messenger msgFrom, DriverAction driverAction, int messageId) {
        Trace.d("CompAppMgrBase", "APP: -> handleToggleIGurtAlarms");
        if (FlavorConfig.isDemoModeEnabled()) {
            // Demo mode only stores the flag: value1 request_alarms_on turns alarms on, and any
            // other value turns them off. getDemoDataIGurt reports it, and no reply is sent.
            mDemoModeIgurtsAlarmsEnabled = "request_alarms_on".equals(driverAction.getValue1());
        } else {
            super.handleToggleIGurtAlarms(msgFrom, driverAction, messageId);
        }
    }

    @Override
    protected void handleRequestIGurts(Messenger msgFrom, RequestData requestData, int messageId) {
        Trace.d("CompAppMgrBase", "APP: -> RequestData: iGurts");
        // Demo mode answers with the generated iGurt list.
        if (FlavorConfig.isDemoModeEnabled()) {
            sendReplySuccess(msgFrom, getDemoDataIGurt(), messageId);
        } else {
            super.handleRequestIGurts(msgFrom, requestData, messageId);
        }
    }

    private IGurts getDemoDataIGurt() {
        // Eleven demo entries picked by mDemoState % 4; the variants differ in the third
        // constructor value of some entries and in the final flag.
        IGurts iGurts = new IGurts();
        iGurts.setUpdateInterval(1);
        // The timeout value, 300000, is passed as a long.
        iGurts.setTimeoutInterval(300000L);

        iGurts.setAlarmsEnabled(mDemoModeIgurtsAlarmsEnabled);
        Date demoZeroTime = new Date();
        // The second times are 06:00 to 06:10 today in local time; setHours and setMinutes keep
        // the current seconds and milliseconds.
        demoZeroTime.setHours(6);
        demoZeroTime.setMinutes(0);

        Date demoTime1 = new Date();
        demoTime1.setHours(6);
        demoTime1.setMinutes(1);

        Date demoTime2 = new Date();
        demoTime2.setHours(6);
        demoTime2.setMinutes(2);

        Date demoTime3 = new Date();
        demoTime3.setHours(6);
        demoTime3.setMinutes(3);

        Date demoTime4 = new Date();
        demoTime4.setHours(6);
        demoTime4.setMinutes(4);

        Date demoTime5 = new Date();
        demoTime5.setHours(6);
        demoTime5.setMinutes(5);

        Date demoTime6 = new Date();
        demoTime6.setHours(6);
        demoTime6.setMinutes(6);

        Date demoTime7 = new Date();
        demoTime7.setHours(6);
        demoTime7.setMinutes(7);

        Date demoTime8 = new Date();
        demoTime8.setHours(6);
        demoTime8.setMinutes(8);

        Date demoTime9 = new Date();
        demoTime9.setHours(6);
        demoTime9.setMinutes(9);

        Date demoTime10 = new Date();
        demoTime10.setHours(6);
        demoTime10.setMinutes(10);

        // 30 minutes before now: 1000 * 60 * 30 = 1,800,000 ms.
        Date demoTime11 = new Date(new Date().getTime()-(1000*60*30));


        // Example: state 5 gives variant 1.
        switch (mDemoState % 4) {
            case 0: {
                ArrayList<IGurt> iGurtList = new ArrayList<>();
                iGurtList.add(new IGurt("65-B7-8A", "12345", 0,    130, 66, 95,  demoTime11, demoZeroTime, false));
                iGurtList.add(new IGurt("33-F8-A2", "12346", 500,  500, 70, 42,  new Date(),  demoTime1,    false));
                iGurtList.add(new IGurt("AC-C5-04", "12347", 182,  200, 57, 78,  new Date(),  demoTime2,    false));
                iGurtList.add(new IGurt("CD-A2-03", "12348", 220,  245, 87, 80,  new Date(),  demoTime3,    false));
                iGurtList.add(new IGurt("D7-66-36", "12349", 62,   100, 90, 30,  new Date(),  demoTime4,    false));
                iGurtList.add(new IGurt("B1-24-E7", "12350", 320,  320, 85, 10,  new Date(),  demoTime5,    false));
                iGurtList.add(new IGurt("FF-D7-F0", "12351", 450,  455, 42, 34,  new Date(),  demoTime6,    false));
                iGurtList.add(new IGurt("E9-E3-D5", "12352", 80,   60,  56, 77,  new Date(),  demoTime7,    false));
                iGurtList.add(new IGurt("1C-C9-73", "12353", 287,  322, 46, 52,  new Date(),  demoTime8,    false));
                iGurtList.add(new IGurt("3B-19-1F", "12354", 140,  160, 58, 40,  new Date(),  demoTime9,    false));
                iGurtList.add(new IGurt("8A-77-B6", "12355", 220,  280, 40, 90,  demoTime11,  demoTime10,   false));
                iGurts.setIGurts(iGurtList);
            }
            break;

            case 1: {
                ArrayList<IGurt> iGurtList = new ArrayList<>();
                iGurtList.add(new IGurt("65-B7-8A", "12345", 100,  130, 66, 95,  demoTime11, demoZeroTime, false));
                iGurtList.add(new IGurt("33-F8-A2", "12346", 176,  180, 70, 42,  new Date(),  demoTime1,   false));
                iGurtList.add(new IGurt("AC-C5-04", "12347", 182,  200, 57, 78,  new Date(),  demoTime2,   false));
                iGurtList.add(new IGurt("CD-A2-03", "12348", 112,  245, 87, 80,  new Date(),  demoTime3,   true));
                iGurtList.add(new IGurt("D7-66-36", "12349", 62,   100, 90, 30,  new Date(),  demoTime4,   false));
                iGurtList.add(new IGurt("B1-24-E7", "12350", 320,  320, 85, 10,  new Date(),  demoTime5,   false));
                iGurtList.add(new IGurt("FF-D7-F0", "12351", 450,  455, 42, 34,  new Date(),  demoTime6,   false));
                iGurtList.add(new IGurt("E9-E3-D5", "12352", 60,   60,  56, 77,  new Date(),  demoTime7,   false));
                iGurtList.add(new IGurt("1C-C9-73", "12353", 75,   322, 46, 52,  new Date(),  demoTime8,   true));
                iGurtList.add(new IGurt("3B-19-1F", "12354", 140,  160, 58, 40,  new Date(),  demoTime9,   false));
                iGurtList.add(new IGurt("8A-77-B6", "12355", 130,  280, 40, 90,  demoTime11,  demoTime10,  true));
                iGurts.setIGurts(iGurtList);
            }
            break;

            case 2: {
                ArrayList<IGurt> iGurtList = new ArrayList<>();
                iGurtList.add(new IGurt("65-B7-8A", "12345", 90,   130, 66, 95,  demoTime11, demoZeroTime, false));
                iGurtList.add(new IGurt("33-F8-A2", "12346", 176,  180, 70, 42,  new Date(),  demoTime1,   false));
                iGurtList.add(new IGurt("AC-C5-04", "12347", 182,  200, 57, 78,  new Date(),  demoTime2,   false));
                iGurtList.add(new IGurt("CD-A2-03", "12348", 112,  245, 87, 80,  new Date(),  demoTime3,   true));
                iGurtList.add(new IGurt("D7-66-36", "12349", 42,   100, 90, 30,  new Date(),  demoTime4,   false));
                iGurtList.add(new IGurt("B1-24-E7", "12350", 320,  320, 85, 10,  new Date(),  demoTime5,   false));
                iGurtList.add(new IGurt("FF-D7-F0", "12351", 450,  455, 42, 34,  new Date(),  demoTime6,   false));
                iGurtList.add(new IGurt("E9-E3-D5", "12352", 60,   60,  56, 77,  new Date(),  demoTime7,   false));
                iGurtList.add(new IGurt("1C-C9-73", "12353", 75,   322, 46, 52,  new Date(),  demoTime8,   true));
                iGurtList.add(new IGurt("3B-19-1F", "12354", 140,  160, 58, 40,  new Date(),  demoTime9,   false));
                iGurtList.add(new IGurt("8A-77-B6", "12355", 130,  280, 40, 90,  demoTime11,  demoTime10,  true));
                iGurts.setIGurts(iGurtList);
            }
            break;

            default: {
                ArrayList<IGurt> iGurtList = new ArrayList<>();
                iGurtList.add(new IGurt("65-B7-8A", "12345", 92,  130, 66, 95,  demoTime11, demoZeroTime, false));
                iGurtList.add(new IGurt("33-F8-A2", "12346", 176,  180, 70, 42,  new Date(),  demoTime1,   false));
                iGurtList.add(new IGurt("AC-C5-04", "12347", 182,  200, 57, 78,  new Date(),  demoTime2,   false));
                iGurtList.add(new IGurt("CD-A2-03", "12348", 112,  245, 87, 80,  new Date(),  demoTime3,   true));
                iGurtList.add(new IGurt("D7-66-36", "12349", 62,   100, 90, 30,  new Date(),  demoTime4,   false));
                iGurtList.add(new IGurt("B1-24-E7", "12350", 320,  320, 85, 10,  new Date(),  demoTime5,   false));
                iGurtList.add(new IGurt("FF-D7-F0", "12351", 450,  455, 42, 34,  new Date(),  demoTime6,   false));
                iGurtList.add(new IGurt("E9-E3-D5", "12352", 60,   60,  56, 77,  new Date(),  demoTime7,   false));
                iGurtList.add(new IGurt("1C-C9-73", "12353", 75,   322, 46, 52,  new Date(),  demoTime8,   true));
                iGurtList.add(new IGurt("3B-19-1F", "12354", 140,  160, 58, 40,  new Date(),  demoTime9,   false));
                iGurtList.add(new IGurt("8A-77-B6", "12355", 130,  280, 40, 90,  demoTime11,  demoTime10,  true));
                iGurts.setIGurts(iGurtList);
            }
            break;

        }

        return iGurts;
    }


    private CommunicationState getDemoCommunicationState() {
        // The demo state always reports all ok, while the connected flag alternates with
        // mDemoState: even values connected, odd values not.
        CommunicationState cs = new CommunicationState();
        cs.setUniqueId("1");
        cs.setAllOk(true);
        cs.setConnectedToServer((mDemoState % 2) == 0);
        return cs;
    }

    @Override
    public boolean isDemoModeEnabled() {
        return FlavorConfig.isDemoModeEnabled();
    }

    private DemoAlarms getDemoAlarms()
    {
        // Created on first use. The constructor resets the alarms, so the first instance already
        // holds the demo set.
        if (demoAlarms==null)
        {
            demoAlarms = new DemoAlarms();
        }
        return demoAlarms;
    }

    private DemoSysNotes getDemoSysNotes()
    {
        // The constructor resets the notes from the current mDemoState.
        if (demoSysNotes==null)
        {
            demoSysNotes = new DemoSysNotes();
        }
        return demoSysNotes;
    }

    @Override
    protected void handleArchiveFinishedTourOrJob(Messenger replyTo, DriverAction action, int requestId) {

        // In demo mode only value1 Tour is answered from DemoTourRenderer. Any other value still
        // goes to the base class, even in demo mode.
        if ( FlavorConfig.isDemoModeEnabled() )
        {
            // The demo reply is whatever DemoTourRenderer.deleteTour returns; the base class is
            // not called.
            if ("Tour".equals(action.getValue1()) )
            {
                sendReplySuccess(replyTo, DemoTourRenderer.deleteTour(), requestId);
                return;
            }
        }
        super.handleArchiveFinishedTourOrJob(replyTo, action, requestId);
    }

    private DemoMessages getDemoMessages()
    {
        // Returns null when messaging is disabled. Every caller checks for null, so the demo
        // driver and partner then show no messages.
        if (FlavorConfig.isMessagingEnabled()) {
            if (demoMessages == null) {
                demoMessages = new DemoMessages();
            }
            return demoMessages;
        }

        return null;
    }

    private Partner getDemoPartner()
    {
        // The demo dispatch partner, with the same id "1" as the chat partner in the Driver.
        Partner partner = new Partner();
        partner.setName(mContext.getString(R.string.dispatch));
        partner.setUniqueId("1");
        DemoMessages msgs = getDemoMessages();
        // clone copies the list but not the messages, so later deletes from the demo list leave
        // the partner's list as it is, while the message objects themselves are shared.
        if (msgs != null)
            partner.setMessages((ArrayList)msgs.getMessages().clone());
        return partner;
    }

    /**
     * get the current work status -> app values
     */
    private int getWorkStatus(FvDataList fvd3ds)
    {
        // interessante feature
        final int UNKNOWN = -999;
        // feature read just before: 0 = work state, 1 = clamp 15, -1 = none
        int lastFeature = -1;
        // Reads a flat list in which a feature entry is followed by its "st" status entry.
        // Example: [int_Driv1WorkState 3, st 0, hw_clamp15 1, st 0] gives work state 3 with status
        // 0, so the result is the app value mapped from 3. A status other than 0 returns 0, except
        // status 30 when clamp 15 is off and its status is 0 or unknown.
        int st_workStatus = UNKNOWN;
        int st_clamp15 = UNKNOWN;
        int truckboxWorkStatus = UNKNOWN;
        // Any non-zero clamp value counts as on.
        boolean clamp15On = false;


        // ermittle die relevanten Daten
        for (IFvData fvD3 : fvd3ds)
        {
            // A feature entry of another type than FvDataLong is not matched and is treated as an
            // ordinary entry.
            if (fvD3.getFeature().equals("int_Driv1WorkState") && fvD3 instanceof FvDataLong)
            {
                FvDataLong fvd = (FvDataLong)fvD3;
                truckboxWorkStatus = (int)fvd.mValue;
                // lastFeature tells the next entry which status it belongs to.
                lastFeature = 0;
                continue;
            }

            if (fvD3.getFeature().equals("hw_clamp15") && fvD3 instanceof FvDataLong)
            {
                FvDataLong fvd = (FvDataLong)fvD3;
                clamp15On = fvd.mValue != 0;
                lastFeature = 1;
                continue;
            }

            // the "st" entry following a feature holds its state
            if (lastFeature == 0)
            {
                // An entry after a feature that is not an FvDataLong st sets that status to 255,
                // which later counts as invalid.
                if (fvD3.getFeature().equals("st") && fvD3 instanceof FvDataLong)
                    st_workStatus = (int)((FvDataLong)fvD3).mValue;
                else
                    st_workStatus = 255;
            }
            else if (lastFeature == 1)
            {
                if (fvD3.getFeature().equals("st") && fvD3 instanceof FvDataLong)
                    st_clamp15 = (int)((FvDataLong)fvD3).mValue;
                else
                    st_clamp15 = 255;
            }
            else if (st_workStatus != UNKNOWN && st_clamp15 != UNKNOWN)
            {
                // ggf. nun abbrechen
                break;
            }
            // Reset after each non-feature entry, so only the entry directly after a feature is
            // read as its status.
            lastFeature = -1;

        } // for

        // check if feature valid
        if (st_workStatus == 0 || st_workStatus == UNKNOWN || (st_workStatus == 30 && !clamp15On && (st_clamp15 == 0 || st_clamp15 == UNKNOWN)))
        {
            // An unknown work state also passes this test, and the truck box value, possibly still
            // -999, is mapped as it is.
            return ConstantValues.workStatusTruckBoxValueToAppValue(truckboxWorkStatus);
        }

        return 0;
    }

    /**
     * get the time of the current work status in ms
     */
    private Long getWorkStatusTime(FvDataList fvd3ds)
    {
        // Finds the first int_Driv1WorkStateTime and converts its seconds to milliseconds. The
        // entry right after it is read as its status, and the loop stops there. Example:
        // [int_Driv1WorkStateTime 120, st 0] gives 120,000.
        Long timeValue = null;

        // interessante feature
        final int UNKNOWN = -999;
        int st = UNKNOWN;

        // ermittle die relevanten Daten
        for (IFvData fvD3 : fvd3ds)
        {
            // Until the time is found, every entry is skipped; a time entry that is not an
            // FvDataLong leaves timeValue null, and the search goes on.
            if (timeValue == null)
            {
                if (fvD3.getFeature().equals("int_Driv1WorkStateTime"))
                {
                    if ( fvD3 instanceof FvDataLong)
                    {
                        FvDataLong fvd = (FvDataLong)fvD3;
                        timeValue = fvd.mValue*1000;
                    }
                }
                continue;
            }

            // A following entry that is not st leaves the status unknown, which is accepted below.
            if (fvD3.getFeature().equals("st"))
            {
                if ( fvD3 instanceof FvDataLong)
                {
                    FvDataLong fvd = (FvDataLong)fvD3;
                    st = (int)fvd.mValue;
                }
            }

            break;
        } // for

        // check if feature valid
        if (timeValue!=null && (st == 0 || st==UNKNOWN))
        {
            // A non-zero status returns null, as does a list without the time entry.
            return timeValue;
        }

        return null;
    }

    /**
     * Builds the demo temperature widgets of the navi sidebar and broadcasts them to the navi interface.
     * @param intent from caller:
     *               "context"          "init" on the first request
     *               "daynightmode"
     *               "index"            requested widget index
     * @return always null
     */
    private Intent getDemoWidgets(Intent intent)
    {
        // Unlike handleNaviRequestWidget, it takes all assets from one demo result, counts them
        // only when the flavor shows temperatures in the sidebar, sends no no-data widget and uses
        // the flavor's switch and refresh intervals.
        String		context	= intent.getStringExtra ("context");
        int	dayNightmode	= intent.getIntExtra("daynightmode", 0);

        // As in handleNaviRequestWidget, "init" sends every widget from the requested index on.
        boolean isInit = (context != null) && (context.equals("init"));
        int naviSidebarRefreshInt = FlavorConfig.getNaviSidebarRefreshInt();
        int naviSidebarSwitchInt = FlavorConfig.getNaviSidebarSwitchInt();

        Temperatures temps			= getDemoDataTemperature();
        int nNumTemperatureAssets 	= 0;
        // Zero when the sidebar temperature flag is off.
        nNumTemperatureAssets = ((FlavorConfig.getNaviSidebarTemperature())?(temps.getAssets().length):0);
        if (nNumTemperatureAssets > 6)
            nNumTemperatureAssets = 6; // at most six temperature widgets

        // "Register" aufbereiten, wenn init (d.h. erster durchlauf, mit Bilddaten)
        if ( (mNumTemperatureAssets == -1) || (mNumTemperatureAssets != nNumTemperatureAssets) )
        {
            // Shares mNumTemperatureAssets and the widget table with handleNaviRequestWidget; a
            // changed count forces a rebuild here too.
            mNumTemperatureAssets 		= nNumTemperatureAssets;
            mNaviWidgetsMaxIndexAllowed = -1;
        }

        // The max index is set to n-1 for n assets. For example, 3 assets
        // give max index 2 and a table of 3 slots holding types 2, 3, 4.
        if ( (mNaviWidgetsMaxIndexAllowed == -1) || isInit )
        {
            // Zahl der Temperatur-assets hinzuzählen
            mNaviWidgetsMaxIndexAllowed = ((FlavorConfig.getNaviSidebarTemperature())?(mNumTemperatureAssets):0) - 1;

            if (mNaviWidgetsMaxIndexAllowed >= 0)
            {
                // The table holds only temperature types here, one per asset.
                mNaviWidgetTypes = new int[mNaviWidgetsMaxIndexAllowed+1];

                int j = 0;
                if (FlavorConfig.getNaviSidebarTemperature())
                    for (int i=0; i < nNumTemperatureAssets; i++)
                        mNaviWidgetTypes[j++] = 2 + i; // temperature widget types start at 2
            }

        }

        // With no assets there is no no-data widget, so nothing is broadcast.
        if (mNaviWidgetsMaxIndexAllowed < 0)
            return null; // no widgets to send

        // Marks the first index that gave no widget, in the same way as endIdx in
        // handleNaviRequestWidget.
        int lastRequestedIndex = -1;
        int index = intent.getIntExtra("index", 0);

        // boundary check
        if (index > mNaviWidgetsMaxIndexAllowed)
            index = 0;

        boolean loop = true;

        // Normal requests send at most one widget; init requests send one per index up to the max.
        while (loop) {
            RemoteViews widget = null;

            switch (mNaviWidgetTypes[index])
            {
                // Type 1 ends the search without sending; the table built here holds only types 2
                // to 7.
                case 1:
                {
                    // truck widget: nothing is sent
                    loop = false;
                }
                break;

                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                {
                    int nTemperatureAssetIndex = mNaviWidgetTypes[index] - 2;

                    TemperatureAsset tempData	= null;
                    try
                    {
                        if ((temps.getDataFailure() != true) && (temps.getAssets() != null))
                        {
                            // Picks the asset by index straight from the one demo result, where
                            // handleNaviRequestWidget queries each asset separately.
                            tempData = temps.getAssets()[nTemperatureAssetIndex];
                        }
                    }
                    catch (Exception e)
                    {
                        Trace.e("CompAppMgrBase", "handleNaviRequestWidget: error getting temperature widget data ", e);
                    }

                    // "Blind-Senden"
                    if ((tempData != null) || (isInit == true))
                    {
                        // Arguments: the asset number counted from 1, the total widget count, the
                        // index and the day/night mode.
                        widget = getTemperatureRemoteViews(
                                tempData,
                                nTemperatureAssetIndex+1,
                                mNaviWidgetsMaxIndexAllowed+1,
                                index,
                                dayNightmode);
                    } // if
                }
                break;

                default:
                {
                    Trace.e("CompAppMgrBase", "handleNaviRequestWidget: unknown NaviWidgetTypes requested: " + mNaviWidgetTypes[index] + " index: " + index);
                    loop = false;
                }
            } // switch

            // Denotifizierte Widgets werden nicht ans Interface geschickt
            if (widget != null)
            {
                Intent reply = new Intent ("com.zendazo.action.proxy.REPLY");
                reply.putExtra("type", 			IntentType.WIDGET);
                reply.putExtra("index", 			index);
                reply.putExtra("num_widgets", 	mNaviWidgetsMaxIndexAllowed+1);
                // Display time and refresh come from the flavor, unlike the fixed 10 and 0 in
                // handleNaviRequestWidget.
                reply.putExtra("display_time",	naviSidebarSwitchInt); // Zeit bis zum nächsten Widget
                reply.putExtra("widget", 			widget);
                reply.putExtra("refresh", 	naviSidebarRefreshInt); // aktualisieren

                if (context != null)
                    reply.putExtra("context", context);
                // Sent with the navi interface permission, so only receivers that hold it get the
                // widget.
                mContext.sendBroadcast(reply, "com.zendazo.permission.NAVI_INTERFACE");

                // Reset des Indikators, wenn Erfolg
                if (lastRequestedIndex != -1)
                    lastRequestedIndex = -1;
            }
            else
            {
                // Wenn wir nichts an Broadcast schicken (d.h. init=false und keine Daten),
                // "weitermachen" - ans nächste noch nicht versendete Bild - nur wenn das nächste
                // Widget noch nicht auf den Interface-Schirm geschickt wurde.
                if (isInit == false)
                {
                    // The same wrap-around search as in handleNaviRequestWidget: the first empty
                    // index is remembered, the index advances and wraps to 0, and arriving back at
                    // the remembered index stops the loop.
                    if (index != lastRequestedIndex)
                    {
                        if (lastRequestedIndex == -1)
                            lastRequestedIndex = index;	// initial

                        index = (index < mNaviWidgetsMaxIndexAllowed)?(index+1):(0);
                    }
                    else
                    {
                        // Back at the first empty index: every widget was empty, so the loop ends
                        // with nothing sent.
                        index 			  = lastRequestedIndex;
                        lastRequestedIndex  = -1;
                        loop 				= false;
                    }
                }
            }

            // Init mode sends every index from the requested one up to the max; continue skips the
            // stop test until the last index is done.
            if ( (isInit == true) && (index < mNaviWidgetsMaxIndexAllowed) )
            {
                ++index;
                continue;
            }

            // A sent widget or finished init run leaves no marker, which ends the loop.
            if (lastRequestedIndex == -1)
                loop = false; // Ende, wenn kein Handling
        } // while

        // The replies were already broadcast.
        return null;
    }

    // --------- message handling

    /**
     * In demo mode the message is handed to the demo messages and the demo partner is sent as reply.
     */
    @Override
    protected void handleChatMessage(Messenger replyTo, DriverAction driverAction, int requestId) {

        // The demo reply is the whole updated partner, not just the new message.
        if ( FlavorConfig.isDemoModeEnabled() )
        {
            DemoMessages dm = getDemoMessages();
            if (dm!=null)
                dm.handleMessageReq("newmsg", driverAction);
            sendReplySuccess(replyTo, getDemoPartner(), requestId);
            return;
        }

        super.handleChatMessage(replyTo, driverAction, requestId);
    }

    @Override
    protected void handleAlarmReq(Messenger replyTo, DriverAction driverAction, int requestId)
    {
        Trace.d("CompAppMgrBase","APP: -> DriverAction: AlarmRequest");

        if ( FlavorConfig.isDemoModeEnabled() )
        {
            // Demo alarm actions change the demo list, and the reply is the whole updated list.
            getDemoAlarms().handleAlarmReq(driverAction);
            sendReplySuccess(replyTo, getDemoAlarms().getAlarms(), requestId);
            return;
        }
        super.handleAlarmReq(replyTo, driverAction, requestId);
    }

    @Override
    protected void handleSysNotificationReq( Messenger replyTo, DriverAction driverAction, int requestId)
    {
        Trace.d("CompAppMgrBase","APP: -> DriverAction: SysNoteRequest");

        if ( FlavorConfig.isDemoModeEnabled() )
        {
            // Demo sysnote actions change the demo list, and the reply is the whole updated list.
            getDemoSysNotes().handleSysNoteReq(driverAction);
            sendReplySuccess(replyTo, getDemoSysNotes().getSysNotes(), requestId);
            return;
        }
        super.handleSysNotificationReq(replyTo, driverAction, requestId);
    }


    private DemoDrivingLicenceData getDemoDrivingLicenceData()
    {
        // Created on first use and kept, so the check step advances across requests.
        if (demoDrivingLicenceData == null)
        {
            demoDrivingLicenceData = new DemoDrivingLicenceData();
        }
        return demoDrivingLicenceData;
    }

    protected void handleRequestDevMgrData(Messenger msgFrom, RequestData data, int requestId) {
        // Replies with FleetDevMgr's connection data, or with success and null when that component
        // is missing. An exception sends a failure reply.
        try{
            DevMgrData devMgrData = null;
            IFleetDevMgr fleetDevMgr = (IFleetDevMgr) com.torlerel.rt.core.Runtime.getComponent("FleetDevMgr");
            if (fleetDevMgr != null){
                devMgrData = fleetDevMgr.getDevConnData();
            }
            sendReplySuccess(msgFrom, devMgrData, requestId);
        }
        catch (Exception e){
            Trace.e("CompAppMgrBase", "handleRequestBtDevConnData: failed to get data", e);
            sendReplyFailure(msgFrom);
        }
    }    

    protected void logObject(String msg, Serializable data){

    }

    protected void handleActionDevConn(Messenger msgFrom, DriverAction data, int requestId){

        if (data != null){
            // The id prefix routes the action: DEV_ to FleetDevMgr, BLE_DATA_ to DevBtConn. Any
            // other id, or a null action, gets no reply.
            if (data.getId().startsWith("DEV_")){
            IFleetDevMgr mFleetDevMgr = (IFleetDevMgr) com.torlerel.rt.core.Runtime.getComponent("FleetDevMgr");
            if (mFleetDevMgr != null){
                // DEV_ commands act on FleetDevMgr and then reply with its current data when there
                // is any. value1 and value2 name the device for connect and disconnect, and an
                // unknown DEV_ id only replies.
                if (DevConnData.Cmd.DEV_CONNECT.toString().equals(data.getId())){
                    mFleetDevMgr.connectDevice(data.getValue1(), data.getValue2(), Boolean.TRUE);
                }
                else if (DevConnData.Cmd.DEV_DISCONNECT.toString().equals(data.getId())){
                    mFleetDevMgr.disconnectDevice(data.getValue1(), data.getValue2(), Boolean.TRUE);
                }
                else if (DevConnData.Cmd.DEV_SEARCH_START.toString().equals(data.getId())){
                    mFleetDevMgr.enableSearch(true);
                }
                else if (DevConnData.Cmd.DEV_SEARCH_STOP.toString().equals(data.getId())){
                    mFleetDevMgr.enableSearch(false);
                }
                    else if (DevConnData.Cmd.DEV_LIST_RESET.toString().equals(data.getId())){
                        mFleetDevMgr.resetFoundDevices();
                        // A list reset returns before the reply, so the client gets no answer for
                        // it.
                        return;
                    }



                // No reply is sent when FleetDevMgr has no data, or when the component is missing.
                DevMgrData devData = mFleetDevMgr.getDevConnData();
                if (devData != null){
                    sendReplySuccess(msgFrom, devData, requestId);
                }
            }
            }
            else if (data.getId().startsWith("BLE_DATA_")){
                // Every BLE_DATA_ command is answered with a fresh BleData when DevBtConn exists,
                // and with nothing when it is missing.
                IDevBtConnection btDevConn = (IDevBtConnection) com.torlerel.rt.core.Runtime.getComponent("DevBtConn");
                BleData bleData;

                if (btDevConn != null){
                    TempLogBLE tempLogBLE = null;
                    if (BleData.Cmd.BLE_DATA_ENTER_PIN.toString().equals(data.getId())){
                        btDevConn.enterBleDataPin(data.getValue1());
                    }
                    else if (BleData.Cmd.BLE_DATA_AUTH_SET_QR.toString().equals(data.getId())){
                        btDevConn.setAuthQrCode(data.getValue1());
                    }
                    else if (BleData.Cmd.BLE_DATA_AUTH_CHECK_QR.toString().equals(data.getId())){
                        btDevConn.checkAuthQrCode(data.getValue1());
                    }
                    else if (BleData.Cmd.BLE_DATA_AUTH_SERVICES.toString().equals(data.getId())){
                        btDevConn.runAuthServices(data.getValue1());
                    }
                    else if (BleData.Cmd.BLE_DATA_AUTH_PIN.toString().equals(data.getId())){
                        btDevConn.runPinChange(data.getValue1());
                    }
                    else if (BleData.Cmd.BLE_DATA_AUTH_RESET_PINCHANGE.toString().equals(data.getId())){
                        btDevConn.resetPinChange();
                    }
                    else if (BleData.Cmd.BLE_DATA_REQ_TEMPLOG.toString().equals(data.getId())){
                        IBtTempLogStore btTempLogStore = btDevConn.getTempLogStore();
                        if (btTempLogStore != null){
                            try {
                                // Start and end times are value1 and value2 read as longs, 0 when
                                // absent.
                                long startTime = (data.getValue1() != null) ? Long.parseLong(data.getValue1()) : 0;
                                long endTime = (data.getValue2() != null) ? Long.parseLong(data.getValue2()) : 0;
                                tempLogBLE = btTempLogStore.requestTempLog(startTime, endTime);
                            }
                            catch (Exception e){
                                Trace.e("CompAppMgrBase", "handleActionDevConn: failed to parse templog request", e);
                                // Text that is not a number falls back to the stored temperature
                                // log instead of a new range request.
                                tempLogBLE = btTempLogStore.getTempLog();
                            }
                        }
                    }

                    // The error code stays NOT_CONNECTED unless a device is connected, in which
                    // case the device supplies it.
                    FleetDev mFleetDev = btDevConn.getConnectedDevice();
                    FleetDev.ble_error_code errorCode = FleetDev.ble_error_code.NOT_CONNECTED;
                    if (mFleetDev != null){
                        if (mFleetDev.isConnected()){
                            errorCode = mFleetDev.getBleErrorCode();
                        }
                    }
                    // The reply has no signal list, and the temperature log is set only for the
                    // templog command; update interval 5.
                    bleData = new BleData(null, errorCode, tempLogBLE, mFleetDev, btDevConn.getBleAuth());
                    bleData.setUpdateInterval(5);
                    sendReplySuccess(msgFrom, bleData, requestId);
                }
            }
        }
    }

    protected void handleRequestBleData(Messenger msgFrom, RequestData data, int requestId){
        // A null request gets no reply at all.
        if (data == null){
            return; // nothing to do
        }
        try{
            BleData bleData = null;
            IDevBtConnection btDevConn = (IDevBtConnection) com.torlerel.rt.core.Runtime.getComponent("DevBtConn");
            ArrayList<BtSignal> btSignals = null;
            TempLogBLE tempLogBLE = null;
            FleetDev mFleetDev = null;
            BleAuth mBleAuth = null;
            FleetDev.ble_error_code errorCode = FleetDev.ble_error_code.NOT_CONNECTED;
            if (btDevConn!=null) {
                // The error code is worked out the same way as in handleActionDevConn:
                // NOT_CONNECTED unless a device is connected.
                mFleetDev = btDevConn.getConnectedDevice();
                if (mFleetDev != null){
                    if (mFleetDev.isConnected()){
                        errorCode = mFleetDev.getBleErrorCode();
                    }
                }
                mBleAuth = btDevConn.getBleAuth();
                // GWPRO_DASHBOARD sends the imei and rtc signals; TEMPLOG sends the imei signal
                // plus the stored temperature log; STATEDATA adds nothing beyond device, error
                // code and auth. Signals missing from the store are skipped.
                if (BleData.DataReqType.GWPRO_DASHBOARD.toString().equals(data.getId())){
                    IBtSignalStore btSignalStore = btDevConn.getSignalStore();
                    if (btSignalStore != null){
                        // add needed signals to list
                        btSignals = new ArrayList<>();
                        BtSignal signal = btSignalStore.getSignal("imei");
                        if (signal != null){
                            btSignals.add(signal);
                        }
                        signal = btSignalStore.getSignal("rtc");
                        if (signal != null){
                            btSignals.add(signal);
                        }
                    }
                }
                else if (BleData.DataReqType.TEMPLOG.toString().equals(data.getId())){
                    IBtSignalStore btSignalStore = btDevConn.getSignalStore();
                    if (btSignalStore != null){
                        // add needed signals to list
                        btSignals = new ArrayList<>();
                        BtSignal signal = btSignalStore.getSignal("imei");
                        if (signal != null){
                            btSignals.add(signal);
                        }
                    }
                    // The temperature log is the stored one; this request starts no new read,
                    // unlike BLE_DATA_REQ_TEMPLOG.
                    IBtTempLogStore btTempLogStore = btDevConn.getTempLogStore();
                    if (btTempLogStore != null){
                        tempLogBLE = btTempLogStore.getTempLog();
                    }

                }
                else if (BleData.DataReqType.STATEDATA.toString().equals(data.getId())){
                }
                // An unknown request id still gets a reply, carrying device, error code and auth
                // only.
                bleData = new BleData(btSignals, errorCode, tempLogBLE, mFleetDev, mBleAuth);
                bleData.setUpdateInterval(5);
            }
            else{
                // Without DevBtConn, the reply reports BLE_NOT_AVAILABLE with update interval 10
                // instead of 5.
                bleData = new BleData(null, FleetDev.ble_error_code.BLE_NOT_AVAILABLE, null, null, null);
                bleData.setUpdateInterval(10);
            }
            sendReplySuccess(msgFrom, bleData, requestId);
        }
        catch (Exception e){
            Trace.e("CompAppMgrBase", "handleRequestBleData: failed to get data", e);
            sendReplyFailure(msgFrom);
        }
    }

    protected void handleActionMaintenance(Messenger msgFrom, DriverAction data, int requestId){

    }

    /**
     * Always the fixed driver id, in demo mode too.
     */
    public String getCurrentDriverUniqueId() {
        return DRIVER_UNIQUE_ID;
    }

    protected void handleNewManualVehicle(Messenger msgFrom, DriverAction data, int requestId) {
    }

    protected void handleActionDeviceConfigMgr(Messenger msgFrom, DriverAction data, int requestId) {
    }

    protected void handleActionDeviceConfigReportMgr(Messenger msgFrom, DriverAction data, int requestId) {
    }

    protected void handleRequestChamber(Messenger msgFrom, RequestData data, int requestId) {

    }

    protected void handleRequestEcoresponse(Messenger msgFrom, RequestData data, int requestId) {
    }

    protected void handleRequestDeviceConfigUi(Messenger msgFrom, RequestData data, int requestId) {
    }

    protected void handleRequestDeviceConfigReportUi(Messenger msgFrom, RequestData data, int requestId) {
    }

    @Override
    protected void handleRequestMaintenanceConfigData(Messenger msgFrom, RequestData data, int requestId) {

    }

    @Override
    protected void handleRequestMaintenanceData(Messenger msgFrom, RequestData data, int requestId) {

    }

    @Override
    protected void handleRequestMaintenanceDiagnosticsData(Messenger msgFrom, RequestData data, int requestId) {

    }

    @Override
    protected void handleRequestMaintenanceParamsData(Messenger msgFrom, RequestData data, int requestId) {

    }

    @Override
    protected void handleRequestMaintenanceSignalsData(Messenger msgFrom, RequestData data, int requestId) {

    }

    @Override
    protected void handleRequestMaintenanceTRCalibrationData(Messenger msgFrom, RequestData data, int requestId) {

    }

    @Override
    protected void handleRequestRestMacro(Messenger msgFrom, DriverAction data, int requestId) {

    }

    protected void handleRequestVehicle(Messenger msgFrom, RequestData data, int requestId) {
        // Replies with the vehicle read from the current coupling state; the request content is
        // not used.
        sendReplySuccess(msgFrom, getCurrentVehicle(null), requestId);
    }

    /**
     * Demo licence check that moves through five states on each action, while the last control
     * date is recomputed from mDemoState on every read. The same DrivingLicenceCheck object is
     * changed and returned each time.
     */
    private class DemoDrivingLicenceData{
        private DrivingLicenceCheck.State mCurState;
        private DrivingLicenceCheck drivingLicenceCheck;

        /**
         * Created in the REQUEST_TAG state with a last control 20 days back; getDrivingLicenceData
         * overwrites that date on every read.
         */
        DemoDrivingLicenceData(){
            final Calendar c1 = Calendar.getInstance();
            c1.add(Calendar.DAY_OF_YEAR, -20);
            mCurState = DrivingLicenceCheck.State.REQUEST_TAG;
            drivingLicenceCheck =
                    DrivingLicenceCheck.createDrivingLicenceCheck("3100000005474000", "Horst W. Tester", c1.getTime(), "12345", mCurState, 14);

        }

        /**
         * mDemoState % 5 picks the last control: 0 none, then 5, 12, 14 and 20 days before now.
         */
        DrivingLicenceCheck getDrivingLicenceData(){
            Calendar c1 = Calendar.getInstance();
            if (mDemoState %5 == 1){
                c1.add(Calendar.DAY_OF_YEAR, -5);
            }
            else if (mDemoState %5 == 2){
                c1.add(Calendar.DAY_OF_YEAR, -12);
            }
            else if (mDemoState %5 == 3){
                c1.add(Calendar.DAY_OF_YEAR, -14);
            }
            else if (mDemoState %5 == 4){
                c1.add(Calendar.DAY_OF_YEAR, -20);
            }

            // Variant 0 sends no last control date at all.
            if (mDemoState %5 != 0) {
                drivingLicenceCheck.setLastControl(c1.getTime());
            }
            else{
                drivingLicenceCheck.setLastControl(null);
            }
            drivingLicenceCheck.setControlState(mCurState);
            return drivingLicenceCheck;
        }

        /**
         * The cycle is REQUEST_TAG, CHECK_DATA, CONTROL_SUCCESSFUL, ERROR_LICENCE_EXPIRED,
         * ERROR_WRONG_TAG and back to REQUEST_TAG. The content of the action is ignored.
         */
        public void handleDrivingLicenceDataAction(DriverAction data) {
            if (mCurState == DrivingLicenceCheck.State.REQUEST_TAG){
                mCurState = DrivingLicenceCheck.State.CHECK_DATA;
                return;
            }
            else if (mCurState == DrivingLicenceCheck.State.CHECK_DATA){
                mCurState = DrivingLicenceCheck.State.CONTROL_SUCCESSFUL;
                return;
            }
            else if (mCurState == DrivingLicenceCheck.State.CONTROL_SUCCESSFUL){
                mCurState = DrivingLicenceCheck.State.ERROR_LICENCE_EXPIRED;
                return;
            }
            else if (mCurState == DrivingLicenceCheck.State.ERROR_LICENCE_EXPIRED){
                mCurState = DrivingLicenceCheck.State.ERROR_WRONG_TAG;
                return;
            }
            else if (mCurState == DrivingLicenceCheck.State.ERROR_WRONG_TAG){
                mCurState = DrivingLicenceCheck.State.REQUEST_TAG;
                return;
            }
        }
    }

    /**
     * Demo chat messages, kept in one list that the message actions change and the demo toggle
     * rebuilds.
     */
    private class DemoMessages{
        /**
         * Numbers new messages from 1336 upward. A reset puts back three fixed messages with ids
         * 42 to 44 and restarts the numbering.
         */
        private int mLastNewId;
        private ArrayList<eu.ralvara.common.model.Message> messages;

        DemoMessages(){
            messages = new ArrayList<>();
            resetMessages();
        }

        /**
         * Clears the list in place, so references held elsewhere to this list see the reset.
         */
        public void resetMessages(){
            mLastNewId = 1336;
            messages.clear();
            long curTime = new Date().getTime();
            // Creation times are set relative to now: 24 hours, 18 hours and 6 minutes ago.
            messages.add(
                    eu.ralvara.common.model.Message.createInstance("42", "sender", "you", 1, 4, new Date(curTime -1000 * 60 * 60 * 24), new Date(), new Date(), "Zugmaschine heute Abend vor Werkstatt abstellen.", 55));
            messages.add(
                    eu.ralvara.common.model.Message.createInstance("43", "you", "sender", 1, 4, new Date(curTime -1000 * 60 * 60 * 18), new Date(), new Date(), "Wurde erledigt", 55));
            messages.add(
                    eu.ralvara.common.model.Message.createInstance("44", "sender", "you", 1, 1, new Date(curTime -1000 * 60 * 6), new Date(), new Date(), "Bitte schnellstmöglich in der Zentrale melden!", 55));
       }

        public ArrayList<eu.ralvara.common.model.Message> getMessages(){
            return messages;
        }

        /**
         * An empty or null request name does nothing.
         */
        void handleMessageReq(String req, DriverAction data){
            if (!StringUtils.isEmpty(req)){
                switch (req){
                    case "setState":
                        // setState parses value2 as an int, so a non-numeric value throws. Only
                        // state 4 is applied, to the message whose id is the action id, and any
                        // other state is ignored.
                        int state = Integer.parseInt(data.getValue2());
                        if (state == 4){
                            eu.ralvara.common.model.Message message = findMessage(data.getId());
                            if (message != null){
                                message.setState(state);
                            }
                        }
                        break;

                    case "delete":
                        // delete takes a comma-separated id list from value1 and removes each
                        // message it finds; unknown ids are skipped.
                        for (String messageId : StringUtils.splitAtChar(data.getValue1(), ',',0)){
                            eu.ralvara.common.model.Message tmp = findMessage(messageId);
                            if (tmp != null){
                                messages.remove(tmp);
                            }
                        }
                        break;

                    case "deleteAll":
                        messages.clear();
                        break;

                    case "newmsg":
                        // A new message gets the next id as text, its content from value1, and the
                        // current time.
                        messages.add(
                                eu.ralvara.common.model.Message.createInstance(Integer.toString(mLastNewId++), "you", "sender", 1, 4, new Date(), new Date(), new Date(), data.getValue1(),55
                        ));
                        break;

                    default:
                        break;
                }
            }
        }
        /**
         * A linear search that returns the first message with an equal unique id, or null.
         */
        private eu.ralvara.common.model.Message findMessage(String uniqueId) {
            if (messages.size() > 0){
                for (eu.ralvara.common.model.Message message : messages){
                    if (message.getUniqueId().equals(uniqueId)){
                        return message;
                    }
                }
            }
            return null;
        }

        /**
         * Counts messages in state 1 as new.
         */
        int getNumNewMessages() {
            int newMessages = 0;
            if (messages.size() > 0){
                for (eu.ralvara.common.model.Message message : messages){
                    if (message.getState() == 1){
                        newMessages++;
                    }
                }
            }
            return newMessages;
        }
    }

    /**
     * Demo system notifications, rebuilt from mDemoState on each reset and changed by the actions
     * from handleSysNotificationReq.
     */
    private class DemoSysNotes{
        private final SysNotifications sysnotes;

        /**
         * The list object is created once and refilled by each reset.
         */
        DemoSysNotes(){
            sysnotes = new SysNotifications();
            resetSysNotes();
        }

        public void resetSysNotes(){
            sysnotes.clearSysNotes();
            // generate some sample data
            long curTime = new Date().getTime();
            // Variant 3 of mDemoState % 4 adds a critical note. Every variant has notes 2 and 3
            // received and note 4 read, so getNumNewSysNotes returns 3 in variant 3 and 2
            // otherwise.
            if (mDemoState % 4 == 3){
                // add a critical notification
                SystNotification sysNote = SystNotification.createInstance("1", "1", SystNotification.SYSNOTE_TYPE_ORDERS, SystNotification.SYSNOTE_STATE_RECEIVED,"Auftragsänderung", "Der aktive Auftrag wurde storniert.", new Date(curTime - 1000 * 60 * 10), "critical");
                sysnotes.addSysNote(sysNote);
            }
            SystNotification sysNote = SystNotification.createInstance("2", "2", SystNotification.SYSNOTE_TYPE_ORDERS, SystNotification.SYSNOTE_STATE_RECEIVED, "Auftragsänderung", "Der Auftrag Nr. 12345 wurde storniert.", new Date(curTime - 1000 * 60 * 60), "standard");
            sysnotes.addSysNote(sysNote);
            sysNote = SystNotification.createInstance("3", "3", SystNotification.SYSNOTE_TYPE_ORDERS, SystNotification.SYSNOTE_STATE_RECEIVED, "Auftragsänderung", "Die Tour TH01245 wurde storniert.", new Date(curTime - 1000 * 60 * 70), "standard");
            sysnotes.addSysNote(sysNote);

            sysNote = SystNotification.createInstance("4", "4", SystNotification.SYSNOTE_TYPE_ORDERS, SystNotification.SYSNOTE_STATE_READ, "Auftragsänderung", "Der Auftrag Nr. 54321 wurde storniert.", new Date(curTime - 1000 * 60 * 60 * 5), "standard");
            sysnotes.addSysNote(sysNote);
        }

        SysNotifications getSysNotes(){
            return sysnotes;
        }

        /**
         * The action name comes from value1, and the note is the one whose db id equals the action
         * id.
         */
        void handleSysNoteReq(DriverAction data) {
            String req = data.getValue1();
            if (!StringUtils.isEmpty(req)){
                switch (req){
                    // setState maps value2 through ack2State and sends a driver update; an empty
                    // value2 does nothing.
                    case "setState":
                        String state = data.getValue2();
                        if (!StringUtils.isEmpty(state)){
                            SystNotification sysNote = findSysNote(data.getId());
                            if (sysNote != null){
                                sysNote.setState(ack2State(state));
                                sendDriverUpdateNotification();
                            }
                        }
                        break;

                    case "setStateAll":
                        // set all sysnotes having the state from Value3 to state from Value2
                        state = data.getValue2();
                        String state3 = data.getValue3();
                        // As an example, Value3 "Read" and Value2 "New" turn every note in
                        // SYSNOTE_STATE_READ back to SYSNOTE_STATE_RECEIVED. ack2State switches on
                        // the string, so a null Value2 or Value3 throws NullPointerException here.
                        int ist = ack2State(state3);
                        int soll = ack2State(state);
                        if (sysnotes.getSysNotes() != null && sysnotes.getSysNotes().size() > 0){
                            for (SystNotification sysNote : sysnotes.getSysNotes()){
                                if (sysNote.getState() == ist){
                                    sysNote.setState(soll);
                                }
                            }
                        }
                        break;

                    // Unknown db ids do nothing; unknown action names fall through the switch.
                    case "delete":
                        SystNotification sysNote = findSysNote(data.getId());
                        if (sysNote != null){
                            sysnotes.getSysNotes().remove(sysNote);
                        }
                        break;

                    case "deleteAll":
                        sysnotes.clearSysNotes();
                        break;
                }
            }
        }

        /**
         * "Read" maps to SYSNOTE_STATE_READ. Every other non-null string maps to
         * SYSNOTE_STATE_RECEIVED, which getNumNewSysNotes counts as new.
         */
        private int ack2State(String ack) {
            switch (ack){
                case "Read":
                    return SystNotification.SYSNOTE_STATE_READ;

                default:
                    return SystNotification.SYSNOTE_STATE_RECEIVED;
            }
        }

        /**
         * Returns the first note whose db id equals dbId, or null.
         */
        private SystNotification findSysNote(String dbId){
            for (SystNotification sysNotification : sysnotes.getSysNotes()){
                if (sysNotification.getDbId().equals(dbId)){
                    return sysNotification;
                }
            }
            return null;
        }

        /**
         * Counts notes in state RECEIVED.
         */
        int getNumNewSysNotes() {
            int newSysNotes = 0;
            for (SystNotification systNotification : sysnotes.getSysNotes()){
                if (systNotification.getState() == SystNotification.SYSNOTE_STATE_RECEIVED){
                    newSysNotes++;
                }
            }
            return newSysNotes;
        }
    }

    /**
     * Demo alarm list, rebuilt by resetAlarms and changed by handleAlarmReq.
     */
    private class DemoAlarms {
        private final Alarms alarms;

        /**
         * The list object is created once and refilled by each reset.
         */
        DemoAlarms() {
            this.alarms = new Alarms();
            this.resetAlarms(false);
        }

        /**
         * The new alarm is made by rebuilding the whole list with it, so earlier deletes and
         * acknowledgements are undone as well.
         */
        public void addAlarm() {
            this.resetAlarms(true);
            sendDriverUpdateNotification();
        }

        /**
         * Always rebuilds from scratch; withNewAlarm adds one alarm at the top.
         */
        public void resetAlarms(boolean withNewAlarm) {
            this.alarms.clearAlarms();

            final long now = new Date().getTime();
            // withNewAlarm first adds an extra TCC text alarm with db id 42, created with the
            // current time.
            if (withNewAlarm) {
                this.alarms.addAlarm(Alarm.createInstance("42", "1337", Alarm.ALARM_TYPE_TCC_TEXT, Alarm.ALARM_STATE_RECEIVED, "", "{\n" +
                        "  \"assetId\": \"3720661\",\n" +
                        "  \"assetName\": \"AB-CD 1234\",\n" +
                        "  \"time\": \"2019-06-03T12:12:00.000+0200\",\n" +
                        "  \"alarmDescription\": \"Demo Alarm nach Wechsel zur Navi ist eingetreten.\"\n" +
                        "}\n", new Date()));
            }
            // Unless isFleetboardHardware is set, five more alarms follow (ids 1 to 5), two of
            // them already in ACK_SENT. The four TCC text alarms 6 to 9 are added on every flavor.
            // So without the flag 7 alarms are new and with it 4, one more each when withNewAlarm
            // is set.
            if (!FlavorConfig.isFleetboardHardware()) {
                this.alarms.addAlarm(Alarm.createInstance("1", "1234", Alarm.ALARM_TYPE_COOLUNIT, Alarm.ALARM_STATE_RECEIVED, "AB-CD 1234", "124;Temperatursensor des Verdampferschlangenauslasses (CR) überprüfen", new Date(now)));
                this.alarms.addAlarm(Alarm.createInstance("2", "1235", Alarm.ALARM_TYPE_TEMPERATURE_APP, Alarm.ALARM_STATE_RECEIVED, "AB-CD 1234", "{\"sensor\":\"Temp 3\",\"msg\":\"Temperatur zu hoch\",\"temp\":42.0,\"range\":\"Tiefkühl\",\"rmin\":-35.0,\"rmax\":-18.0}", new Date(now - (10 * 60 * 1000))));
                this.alarms.addAlarm(Alarm.createInstance("5", "9868", Alarm.ALARM_TYPE_IGURT, Alarm.ALARM_STATE_RECEIVED, "", "{\"igurtID\":\"A1-B2-C3\",\"msg\":\"Spannkraft zu niedrig\",\"igurtAdr\":\"AA:BB:CC:DD:EE:FF\",\"curTension\":\"42\",\"tarTension\":\"150\",\"timestamp\":\"20.09.2017 - 18:00:42\"}", new Date(now - (30 * 60 * 1000))));
                this.alarms.addAlarm(Alarm.createInstance("3", "1236", Alarm.ALARM_TYPE_COOLUNIT, Alarm.ALARM_STATE_ACK_SENT, "AB-CD 1234", "112;Abgesetzte Ventilatoren überprüfen", new Date(now - (90 * 60 * 1000))));
                this.alarms.addAlarm(Alarm.createInstance("4", "1237", Alarm.ALARM_TYPE_TEMPERATURE_APP, Alarm.ALARM_STATE_ACK_SENT, "AB-CD 1234", "Temperaturüberwachung außer Funktion\nMesszeitpunkt veraltet: 20.09.2017 - 18:00", new Date(now - (2 * 60 * 60 * 1000))));
            }
            // The TCC text alarms carry their details as JSON text in the content, which
            // AlarmHelper turns into the summary.
            this.alarms.addAlarm(Alarm.createInstance("6", "1238", Alarm.ALARM_TYPE_TCC_TEXT, Alarm.ALARM_STATE_RECEIVED, "", "{\n" +
                    "  \"assetId\": \"3720661\",\n" +
                    "  \"assetName\": \"AB-CD 1234\",\n" +
                    "  \"alarmDescription\": \"Temperature deviation: TEMPERATURES.BD_TEMP7=0.0 °C (greater than -5.0 °C)\\nTemperature deviation: TEMPERATURES.BD_TEMP10=0.0 °C (greater than -1.0 °C)\\n\",\n" +
                    "  \"alarms\": [\n" +
                    "    {\n" +
                    "      \"type\": \"temp\",\n" +
                    "      \"firstSensorName\": \"TEMPERATURES_BD_TEMP7\",\n" +
                    "      \"timestamp\": \"Wed Feb 20 15:08:28 CET 2019\",\n" +
                    "      \"actualFirstTemperature\": \"-3.2\",\n" +
                    "      \"thresholdTemperature\": \"-5.0\",\n" +
                    "      \"violationType\": \"GREATER_THAN\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"type\": \"temp\",\n" +
                    "      \"firstSensorName\": \"TEMPERATURES_BD_TEMP10\",\n" +
                    "      \"timestamp\": \"Wed Feb 20 15:08:28 CET 2019\",\n" +
                    "      \"actualFirstTemperature\": \"2.4\",\n" +
                    "      \"thresholdTemperature\": \"-1.0\",\n" +
                    "      \"violationType\": \"GREATER_THAN\"\n" +
                    "    }\n" +
                    "  ]\n" +
                    "}\n", new Date(now - (2 * 60 * 60 * 1000))));

            this.alarms.addAlarm(Alarm.createInstance("7", "1239", Alarm.ALARM_TYPE_TCC_TEXT, Alarm.ALARM_STATE_RECEIVED, "", "{\n" +
                    "  \"assetId\": \"3720661\",\n" +
                    "  \"assetName\": \"AB-CD 1234\",\n" +
                    "  \"alarmDescription\": \"Temperature deviation: TEMPERATURES.BD_TEMP7=0.0 °C (greater than -5.0 °C)\\n\",\n" +
                    "  \"alarms\": [\n" +
                    "    {\n" +
                    "      \"firstSensorName\": \"TEMPERATURES_BD_TEMP7\",\n" +
                    "      \"timestamp\": \"Wed Feb 20 15:08:28 CET 2019\",\n" +
                    "      \"actualFirstTemperature\": \"-2.4\",\n" +
                    "      \"thresholdTemperature\": \"-5.0\",\n" +
                    "      \"violationType\": \"GREATER_THAN\"\n" +
                    "    }\n" +
                    "  ]\n" +
                    "}\n", new Date(now - (125 * 60 * 1000))));

            this.alarms.addAlarm(Alarm.createInstance("8", "1240", Alarm.ALARM_TYPE_TCC_TEXT, Alarm.ALARM_STATE_RECEIVED, "", "{\n" +
                    "  \"assetId\": \"3720661\",\n" +
                    "  \"assetName\": \"AB-CD 1234\",\n" +
                    "  \"time\": \"2019-04-10T12:17:00.000+0200\",\n" +
                    "  \"alarmDescription\": \"Tpms Alarm2Replace\",\n" +
                    "  \"alarms\": [\n" +
                    "    {\n" +
                    "      \"type\": \"tpms\",\n" +
                    "      \"tireId\": \"17\",\n" +
                    "      \"hasTwinTires\": \"false\",\n" +
                    "      \"tirePressure\": \"6.4\",\n" +
                    "      \"setPressure\": \"9.0\",\n" +
                    "      \"thresholdPressureMin\": \"7.0\",\n" +
                    "      \"tireTemperature\": \"42.0\",\n" +
                    "      \"tpmsAlarmType\": \"PRESSURE_VALUE_LOW\",\n" +
                    "      \"time\": \"2019-04-10T12:16:10.000+0200\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"type\": \"tpms\",\n" +
                    "      \"tireId\": \"17\",\n" +
                    "      \"hasTwinTires\": \"false\",\n" +
                    "      \"tirePressure\": \"6.4\",\n" +
                    "      \"tireTemperature\": \"42.0\",\n" +
                    "      \"tpmsAlarmType\": \"EVENT_LOW_PRESSURE_ALERT\",\n" +
                    "      \"time\": \"2019-04-10T12:16:10.000+0200\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"type\": \"tpms\",\n" +
                    "      \"tireId\": \"01\",\n" +
                    "      \"hasTwinTires\": \"false\",\n" +
                    "      \"tirePressure\": \"12.0\",\n" +
                    "      \"setPressure\": \"9.0\",\n" +
                    "      \"thresholdPressureMax\": \"11.0\",\n" +
                    "      \"tireTemperature\": \"42.0\",\n" +
                    "      \"tpmsAlarmType\": \"EVENT_SENSOR_DEFECT\",\n" +
                    "      \"time\": \"2019-04-10T12:16:10.000+0200\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"type\": \"tpms\",\n" +
                    "      \"tireId\": \"01\",\n" +
                    "      \"hasTwinTires\": \"false\",\n" +
                    "      \"tirePressure\": \"12.0\",\n" +
                    "      \"setPressure\": \"9.0\",\n" +
                    "      \"thresholdPressureMax\": \"11.0\",\n" +
                    "      \"tireTemperature\": \"42.0\",\n" +
                    "      \"tpmsAlarmType\": \"EVENT_BATTERY_ALERT\",\n" +
                    "      \"time\": \"2019-04-10T12:16:10.000+0200\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"type\": \"tpms\",\n" +
                    "      \"tireId\": \"19\",\n" +
                    "      \"hasTwinTires\": \"false\",\n" +
                    "      \"tirePressure\": \"12.0\",\n" +
                    "      \"setPressure\": \"9.0\",\n" +
                    "      \"thresholdPressureMax\": \"11.0\",\n" +
                    "      \"tireTemperature\": \"42.0\",\n" +
                    "      \"tpmsAlarmType\": \"EVENT_BATTERY_ALERT\",\n" +
                    "      \"time\": \"2019-04-10T12:16:10.000+0200\"\n" +
                    "    }\n" +
                    "  ]\n" +
                    "}\n", new Date(now - (110 * 60 * 1000))));

            this.alarms.addAlarm(Alarm.createInstance("9", "1241", Alarm.ALARM_TYPE_TCC_TEXT, Alarm.ALARM_STATE_RECEIVED, "", "{\n" +
                    "    \"assetId\": \"3720661\",\n" +
                    "    \"assetName\": \"demo\",\n" +
                    "    \"alarmDescription\": \"Temperaturbereich: Temperatur 7=0,0 °C (Temperatur liegt außerhalb des Temperaturbereichs: -10,0 °C - -1,0 °C)\\n\",\n" +
                    "    \"time\": \"2019-09-02T17:22:41.000+0200\",\n" +
                    "    \"alarms\": [\n" +
                    "        {\n" +
                    "            \"type\": \"temp\",\n" +
                    "            \"firstSensorName\": \"TEMPERATURES_BD_TEMP7\",\n" +
                    "            \"actualFirstTemperature\": \"0.0\",\n" +
                    "            \"time\": \"2019-09-02T17:17:43.000+0200\",\n" +
                    "            \"timestamp\": \"Mon Sep 02 17:17:43 CEST 2019\",\n" +
                    "            \"thresholdTemperature\": \"-10.0\",\n" +
                    "            \"violationType\": \"NOT_IN\",\n" +
                    "            \"firstRangeValue\": \"-10.0\",\n" +
                    "            \"secondRangeValue\": \"-1.0\",\n" +
                    "            \"alarmId\": \"7738\",\n" +
                    "            \"alarmName\": \"demo_range\"\n" +
                    "        }\n" +
                    "    ]\n" +
                    "}", new Date(now - (125 * 60 * 1000))));
        }

        Alarms getAlarms() {
            return this.alarms;
        }

        /**
         * The action name comes from value1; an empty or null one does nothing.
         */
        void handleAlarmReq(DriverAction driverAction) {
            String todo = driverAction.getValue1();
            if (!StringUtils.isEmpty(todo)) {
                switch(todo) {
                    case "deleteAll":
                        this.alarms.clearAlarms();
                        break;
                    case "delete":
                    case "setStateAndDelete": {
                        Alarm al = this.findAlarm(driverAction.getId());
                        if (al != null) {
                            this.alarms.getAlarms().remove(al);
                        }
                        break;
                    }
                    // setState maps value2 through ack2State, then sends a driver update; an empty
                    // value2 or an unknown id does nothing. delete and setStateAndDelete both only
                    // remove the alarm, and deleteAll empties the list.
                    case "setState": {
                        String ack = driverAction.getValue2();
                        if (!StringUtils.isEmpty(ack)) {
                            Alarm al = this.findAlarm(driverAction.getId());
                            if (al != null) {
                                al.setState(ack2State(ack));
                                sendDriverUpdateNotification();
                            }
                        }
                        break;
                    }
                }
            }
        }

        // maps an acknowledge value to an alarm state
        private int ack2State(String ack) {
            // Ack and any unknown value give RECEIVED, Read gives READ and AckSent gives ACK_SENT.
            switch (ack) {
                case "Ack":
                    return Alarm.ALARM_STATE_RECEIVED;
                case "Read":
                    return Alarm.ALARM_STATE_READ;
                case "AckSent":
                    return Alarm.ALARM_STATE_ACK_SENT;
                default:
                    return Alarm.ALARM_STATE_RECEIVED;
            }
        }

        /**
         * Returns the first alarm with an equal db id, or null.
         */
        private Alarm findAlarm(String dbId) {
            for (Alarm al : this.alarms.getAlarms()) {
                if (al.getDbId().equals(dbId)) {
                    return al;
                }
            }
            return null;
        }

        /**
         * Only ALARM_STATE_RECEIVED counts as new, and ack2State maps both "Ack" and any
         * unrecognised value to it, so acknowledging with those values leaves the alarm in this
         * count.
         */
        int getNumNewAlarms() {
            int numNewAlarms = 0;
            for (Alarm al : this.alarms.getAlarms()) {
                if (al.getState() == Alarm.ALARM_STATE_RECEIVED) {
                    ++numNewAlarms;
                }
            }
            return numNewAlarms;
        }
    }

}
