package com.solmetor.app.proxy.standalone.appmgr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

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
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.Temperatures;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class CompAppMgr extends CompAppMgrBase
{
    private static final String TAG = "CompAppMgrBase";
    private static final boolean D = true;

    public static final String DRIVER_UNIQUE_ID = "99";

    private DemoAlarms demoAlarms;
    private DemoDrivingLicenceData demoDrivingLicenceData;
    private DemoMessages demoMessages;
    private DemoSysNotes demoSysNotes;

    private boolean mNaviFeedbackEnabled = true;


    private int mDemoState = 0;

    // Preferences listener: updates the driver id when the personalization id changes
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferencesChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            // An empty id is used when the preference has been removed.
            if (key.equals("personalization_id"))
                setDriverId(sharedPreferences.getString("personalization_id", ""));
        }
    };


    // Navi widget handling
    private int                 mNaviWidgetsMaxIndexAllowed = -1;
    private int []              mNaviWidgetTypes = null;

    private int                 mNumTemperatureAssets = -1;
    private boolean             m_bIsScanCtrlMissing = false;
    private boolean             mRestReqDataSet = false;

    private boolean mDemoModeIgurtsAlarmsEnabled = false;

    // remote request: all trailer data
    private final RemoteRequestMacroRest mRemoteReqAll;

    // remote request: asset names
    private final RemoteRequestMacroRest mRemoteReqAssetName;


    public CompAppMgr(String workMenuApplicationAppName, Context context)
    {
        super(workMenuApplicationAppName, context);

        JsonToSignalParserBBV parserBbv = null;
        DriverTaskFactory.registerDriverTasks(context, mDriverTasks);

        JsonToSignalParserTemperatures parserTemperatures = new JsonToSignalParserTemperatures();
        JsonToSignalParserEBS          parserEbs          = new JsonToSignalParserEBS();
        JsonToSignalParserTPMS         parserTpms         = new JsonToSignalParserTPMS();

        if (mBbvHandler != null)
            parserBbv = new JsonToSignalParserBBV();

        // "Fake parser" that only puts a value in "int_trailerdata_received"
        IJsonToSignalParser parserIntTrailerDataReceived = new IJsonToSignalParser() {
            @Override
            public FvDataList parseJsonToFvSignals(JSONObject response, boolean dumpData) {
                return new FvDataList("output").insertItem(new FvDataString("int_trailerdata_received", "true"));
            }

            @Override
            public Set<String> getWhitelistEntries(/*not used*/boolean isConnected) {
                return new HashSet<String>();
            }
        };

        // "All"
        {
            final String restTaskUrl = "/REST/v1/assets/latestData/";
            final String restUrlRequestParams = "?fmt=DP&whitelist=";
            // The "All" whitelist is the union of the parsers' entries in the connected state; the
            // HashSet keeps each signal once, and the join order follows the set's iteration
            // order.
            Set<String> allSignals = new HashSet<String>();
            allSignals.addAll(parserTemperatures.getWhitelistEntries( /*isConnected*/ true));
            allSignals.addAll(parserEbs.getWhitelistEntries(          /*isConnected*/ true));
            allSignals.addAll(parserTpms.getWhitelistEntries(         /*isConnected*/ true));
            if (parserBbv != null)
                allSignals.addAll(parserBbv.getWhitelistEntries(      /*isConnected*/ true));

            mRemoteReqAll = new RemoteRequestMacroRest("All", new RestRequest("ReqAll", restTaskUrl + restUrlRequestParams + TextUtils.join(",", allSignals )));
            mRemoteReqAll.setUseCoupledAssetFilter(FlavorConfig.useCoupledAssetFilters());
            mRemoteReqAll.addReplyParser(parserTemperatures);
            mRemoteReqAll.addReplyParser(parserEbs         );
            mRemoteReqAll.addReplyParser(parserTpms        );
            mRemoteReqAll.addReplyParser(parserBbv         );
            mRemoteReqAll.addReplyParser(parserIntTrailerDataReceived);
            // Trailer data is requested every 5 minutes, asset names only every hour.
            mRemoteReqAll.setRequestInterval(300 /*seconds*/);
        }
        // "AssetName"
        {
            final String restTaskUrl = "/REST/v1/assets/latestData/";
            // Asset names use the KV format and the whitelist for the not-connected state, unlike
            // the DP request above.
            final String restUrlRequestParams = "?fmt=KV&whitelist=";

            JsonToSignalParserAssetName parserAssetName = new JsonToSignalParserAssetName(/*debugTrace*/true);
            Set<String> assetNameSignals = new HashSet<String>();
            assetNameSignals.addAll(parserAssetName.getWhitelistEntries(/*isConnected*/false));
            mRemoteReqAssetName = new RemoteRequestMacroRest("AssetName", new RestRequest("ReqAssetName", restTaskUrl + restUrlRequestParams + TextUtils.join(",", assetNameSignals ) ));
            mRemoteReqAssetName.addReplyParser(parserAssetName);
            mRemoteReqAssetName.setRequestInterval(3600 /*seconds*/);
        }
    }


    @Override
    protected void handleNaviNotification(Intent intent)
    {
        super.handleNaviNotification(intent);
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (dataMgr == null) {
            Trace.e(TAG, "handleNaviNotification: datamgr not found");
            return;
        }

        // Store versions
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Each version is only overwritten when its extra is present; missing extras keep the
        // stored value. apply() writes asynchronously.
        if (intent.hasExtra("navi_version"))
            editor.putString("navi_version", intent.getStringExtra("navi_version"));

        if (intent.hasExtra("map_version_alk"))
            editor.putString("map_version_alk", intent.getStringExtra("map_version_alk"));

        if (intent.hasExtra("map_version_sygic"))
            editor.putString("map_version_sygic", intent.getStringExtra("map_version_sygic"));

        if (intent.hasExtra("map_version_tomtom"))
            editor.putString("map_version_tomtom", intent.getStringExtra("map_version_tomtom"));

        editor.apply();

        // Store ETA and current target
        if(FlavorConfig.isNaviFeedbackEnabled()) {
            mNaviFeedbackEnabled = true;
            if (intent.hasExtra("eta")) {
                long eta = intent.getLongExtra("eta", -1);
                if (D) Trace.d(TAG, "Received Navi Notification with ETA: " + eta);
                // ETA is in epoch milliseconds; 72 * 60 * 60 * 1000 = 259,200,000 ms, which still
                // fits in an int. Later values are treated like a missing ETA.
                if (new Date().getTime() + (72 * 60 * 60 * 1000) < eta) {
                    if (D) Trace.d(TAG, "ETA is more than 72h in the future => mark as invalid");
                    eta = -1;
                }
                // The signal holds seconds: an ETA of 1,700,000,000,000 ms is stored as
                // 1,700,000,000. A missing "eta" extra reads as -1 and marks the signal not
                // available.
                if (eta != -1)
                    dataMgr.setSignal("int_NavDestETA", new FvDataLong("int_NavDestETA", eta / 1000L), "AppMgr");
                else
                    dataMgr.setSignalStatusNotAvailable("int_NavDestETA", "AppMgr");
            }
            if (intent.hasExtra("dest")) {
                String dest = intent.getStringExtra("dest");
                if (D) Trace.d(TAG, "Received Navi Notification with DEST: " + dest);
                if (dest != null) {
                    // StringTokenizer skips empty fields, so "a::b" yields two tokens, not three;
                    // an empty field shifts later fields to lower positions. At most 6 tokens are
                    // kept and any further ones are dropped.
                    StringTokenizer st = new StringTokenizer(dest, ":");
                    String[] destArray = new String[6];
                    int destArrayCount = 0;
                    while (st.hasMoreTokens() && destArrayCount < destArray.length) {
                        destArray[destArrayCount++] = st.nextToken();
                    }
                    // Missing fields become "" so the replace and concatenation below never meet
                    // null.
                    for(int i = 0; i < 6; i++) {
                        if(destArray[i] == null) {
                            destArray[i] = "";
                        }
                    }
                    // Latitude and longitude may use a decimal comma, e.g. "48,13" becomes "48.13"
                    // before parsing.
                    destArray[0] = destArray[0].replace(',', '.');
                    destArray[1] = destArray[1].replace(',', '.');

                    float valueDestLat = 0.0f;
                    float valueDestLong = 0.0f;
                    boolean validDest = false;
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
                    FvDataString fvDataDest = new FvDataString("int_NavDest", destUrlParam);
                    try {
                        // Lat/Long are set only as a pair; if either field was empty or not a
                        // number both are marked invalid, while int_NavDest is always updated.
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
                        Trace.e(TAG, "Could not update signal", e);
                    }
                }
            }
        }
        else
        {
          // Clears the destination signals only once, on the change from enabled to disabled;
          // mNaviFeedbackEnabled starts as true, so the first disabled notification also clears
          // them.
          if(mNaviFeedbackEnabled) {
                dataMgr.setSignalStatusNotAvailable("int_NavDestETA", "AppMgr");
                dataMgr.setSignalStatusInvalid("int_NavDestLat", "AppMgr");
                dataMgr.setSignalStatusInvalid("int_NavDestLong", "AppMgr");
                dataMgr.setSignal("int_NavDest", new FvDataString("int_NavDest", ""), "AppMgr");
            }
            mNaviFeedbackEnabled = false;
        }
    }

    @Override
    protected Intent handleNaviRequestWidget(Intent requestIntent)
    {
        Log.d(TAG, "handleNaviRequestWidget");

        if (FlavorConfig.isDemoModeEnabled())
            return getDemoWidgets(requestIntent);

        RemoteViews view;
        String context = requestIntent.getStringExtra("context");
        int dayNightMode = requestIntent.getIntExtra("daynightmode", 0);
        boolean resetWidgetsAvail = (context != null && context.equals("init"));

        // Analyze how many temperature sensors are available
        int numTemperatures = mTemperaturesHandler.getNumTemperatureAssets();
        if (numTemperatures > 6)
            numTemperatures = 6; // at most 6 temperature widgets


        // mNumTemperatureAssets is -1 until the first request, so the first call always rebuilds
        // the widget list.
        if (mNumTemperatureAssets == -1 || (mNumTemperatureAssets != numTemperatures)) {
            // Reset widgets when the number of temperatures has changed
            mNumTemperatureAssets = numTemperatures;
            mNaviWidgetsMaxIndexAllowed = -1;
        }

        // Set widgets when first initiating
        if (mNaviWidgetsMaxIndexAllowed == -1 || resetWidgetsAvail) {
            // One widget per temperature asset: 3 assets give indices 0..2 with types 2, 3, 4.
            // With no assets a single type 0 "no data" widget is used instead.
            mNaviWidgetsMaxIndexAllowed = mNumTemperatureAssets -1;
            if (mNaviWidgetsMaxIndexAllowed >= 0) {
                mNaviWidgetTypes = new int[mNaviWidgetsMaxIndexAllowed + 1];
                int numWidgets = mTemperaturesHandler.getNumTemperatureAssets();
                if (numWidgets > 6) // at most 6 temperature widgets
                    numWidgets = 6;
                for (int i = 0; i < numWidgets; i++)
                    mNaviWidgetTypes[0 + i] = i + 2; // temperature widget types start at 2
            } else {
                mNaviWidgetsMaxIndexAllowed = 0;
                mNaviWidgetTypes = new int[mNaviWidgetsMaxIndexAllowed + 1];
                mNaviWidgetTypes[0] = 0; // "NO-TEMPERATURES"
            }
        }

        int idx = requestIntent.getIntExtra("index", 0);
        Log.d(TAG, "handleNaviRequestWidget idx=" + Integer.toString(idx) + " maxIdx=" + Integer.toString(mNaviWidgetsMaxIndexAllowed));
        // An index from the navi side may refer to an older widget list, so anything outside
        // 0..max starts again at 0.
        if (idx < 0 || idx > mNaviWidgetsMaxIndexAllowed)
            idx = 0; // The number of widgets may have changed - so accept even an out of range index!
        boolean checkNextIdx = true;
        int endIdx = -1;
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
                    // Types 2..7 map to temperature indices 0..5.
                    int tempIdx = mNaviWidgetTypes[idx] - 2;
                    Temperatures temperaturesObj = null;
                    TemperatureAsset temperatureObj = null;
                    try {
                        temperaturesObj = mTemperaturesHandler.queryTemperatures(tempIdx);
                        if (temperaturesObj.getDataFailure() == false)
                            if (temperaturesObj.getAssets() != null)
                                temperatureObj = temperaturesObj.getAssets()[0]; // Always use first asset (multiple assets should be handled via multiple widgets)
                    }
                    catch (Exception e) {
                        Trace.e(TAG, "handleNaviRequestWidget: error getting temperature widget data ", e);
                    }
                    // During a reset a widget is built even without data, so the navi side learns
                    // all widget slots.
                    if (temperatureObj != null || resetWidgetsAvail) {
                        Log.d(TAG, "getEcoRemoteViews");
                        view = getTemperatureRemoteViews(temperatureObj, tempIdx + 1, mNaviWidgetsMaxIndexAllowed + 1, idx, dayNightMode);
                    }
                    else {
                        Log.d(TAG, "Remoteview -notemps-");
                    }
                    break;
                }

                case 0:
                    view = getNoDataAvailableRemoteView(dayNightMode);
                    break;

                // Stops the loop; view is null here, so nothing is sent for this index.
                default: // Not supported
                    Trace.e(TAG, "handleNaviRequestWidget: unknown NaviWidgetTypes requested: " + Integer.toString(mNaviWidgetTypes[idx]) + " index: " + Integer.toString(idx));
                    checkNextIdx = false;
                    break;
            }

            if (view != null) {
                Intent naviIntent = new Intent("com.zendazo.action.proxy.REPLY");
                // Reply type 1 is a widget; driver, communication state and licence replies use
                // types 2, 3 and 4.
                naviIntent.putExtra("type", 1);
                naviIntent.putExtra("index", idx);
                naviIntent.putExtra("num_widgets", mNaviWidgetsMaxIndexAllowed + 1);
                naviIntent.putExtra("display_time", 10); // Display time in seconds
                naviIntent.putExtra("widget", view);
                naviIntent.putExtra("refresh", 0);
                if (context != null)
                    naviIntent.putExtra("context", context);
                // Only receivers holding this permission get the reply.
                mContext.sendBroadcast(naviIntent, "com.zendazo.permission.NAVI_INTERFACE");
                if (endIdx != -1)
                    endIdx = -1;
            }
            // Loop control for normal requests: a widget without a view advances idx cyclically
            // and endIdx keeps the first index that gave no view. Coming back to that index
            // without having sent anything ends the search, so at most one full round is tried.
            // Sending a view clears endIdx, which ends the loop below, so only one widget is sent
            // per request.
            if (resetWidgetsAvail == false) { // Take care of loops only when sending remoteviews - when resetting, dont stop at no-view-widgets...
                if (view == null) {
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
            // When resetting, every index from the requested one up to the last is sent in order,
            // even temperature widgets without data, and the no-view loop logic above is skipped.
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
        // Widget replies are broadcast above, so no reply intent is returned.
        return null;
    }


    @Override
    protected Intent handleNaviRequestDriver()
    {
        try {
            Driver driverObj;
            // Demo mode replies with generated driver data instead of querying the current driver.
            if (FlavorConfig.isDemoModeEnabled())
                driverObj = getDemoDriver(); // Create fake objects for demo mode
            else
                driverObj = queryCurrentDriver();

            Intent naviIntent = new Intent("com.zendazo.action.proxy.REPLY");
            naviIntent.putExtra("type", 2);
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


    @Override
    protected Intent handleNaviRequestCommunicationState()
    {
        boolean isCommunicationOk = false;

        // Get connection state from DataMgr
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (dataMgr != null) {
            Signal currentSignal = dataMgr.getSignal("int_ServerConnection");
            // Communication counts as OK only for a VALID signal holding a long value of 1; any
            // other status, type or value, or no DataMgr, reports not OK.
            if (currentSignal.getStatus() == SignalStatus.VALID &&
                    currentSignal.getValue() instanceof FvDataLong &&
                    ((FvDataLong)currentSignal.getValue()).mValue == 1) {
                isCommunicationOk = true;
            }
        }
        Intent naviIntent = new Intent("com.zendazo.action.proxy.REPLY");
        naviIntent.putExtra("type", 3);
        naviIntent.putExtra("all_ok", isCommunicationOk);
        naviIntent.putExtra("message", mContext.getString(R.string.no_connection_to_server));
        return naviIntent;
    }

    @Override
    protected Intent handleNaviRequestLicenseInfo()
    {
        Intent naviIntent = new Intent("com.zendazo.action.proxy.REPLY");
        naviIntent.putExtra("type", 4);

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

            // "set" is sent only when all three licence items were read; if any one fails the
            // state is "notset", and "na" means no Config component was found.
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

}
