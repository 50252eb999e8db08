package com.solmetor.app.proxy.standalone.appmgr;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.Messaging;
import com.solmetor.app.android.core.helper.IntentHelper;
import com.solmetor.app.proxy.standalone.R;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import com.solmetor.lib.proxy.common.appmgr.handler.TemperaturesHandler;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestMacroRest;

import eu.ralvara.app.Application;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.TemperatureRange;
import eu.ralvara.common.model.TemperatureSensor;
import eu.ralvara.common.model.Temperatures;
import java.util.Date;
import java.util.List;

public class CompAppMgr extends CompAppMgrBase {

    private final RemoteRequestMacroRest mRemoteReqAssetName;
    private final RemoteRequestMacroRest mRemoteReqAll;


    private boolean m_bIsScanCtrlMissing = false;


    @Override
    protected Intent handleNaviRequestTempAndEco() {
        int numOfAssets = 0;
        int assetNum = 0;
        // Each array holds up to six sensors of one asset, with sensor j written to slot j. -999.0
        // marks a slot with no value, and any slot not filled below is sent with that marker.
        double[] temp_asset1 = { -999.0, -999.0, -999.0, -999.0, -999.0, -999.0 };
        double[] temp_asset2 = { -999.0, -999.0, -999.0, -999.0, -999.0, -999.0 };
        double[] min_range_temp_asset1 = { -999.0, -999.0, -999.0, -999.0, -999.0, -999.0 };
        double[] min_range_temp_asset2 = { -999.0, -999.0, -999.0, -999.0, -999.0, -999.0 };
        double[] max_range_temp_asset1 = { -999.0, -999.0, -999.0, -999.0, -999.0, -999.0 };
        double[] max_range_temp_asset2 = { -999.0, -999.0, -999.0, -999.0, -999.0, -999.0 };

        // range information from TemperatureRange is only read if the flavor config has
        // hardcoded temperature ranges or the TCC alarm manager is enabled
        boolean temp_range_via_tratlas_requested = false;
        // Without a default-range config or the alarm manager, sensor ranges are ignored and both
        // range arrays stay at -999.0.
        if (FlavorConfig.getDefaultTemperatureRanges() != null || FlavorConfig.isTccAlarmMgrEnabled()) {
            temp_range_via_tratlas_requested = true;
        }

        Intent result = new Intent("com.zendazo.action.proxy.REPLY");
        result.putExtra("type", 11);

        result.putExtra("display_time", FlavorConfig.getNaviSidebarSwitchInt());
        Temperatures temp_resource = null;
        // Demo mode replaces the live query entirely.
        if (FlavorConfig.isDemoModeEnabled()) {
            temp_resource = getDemoDataTemperature();
        } else {
            try {
                temp_resource = mTemperaturesHandler.queryTemperatures(null);
            } catch (TemperaturesHandler.QueryFailedException e) {
                e.printStackTrace();
            }
        }
        // check how many assets are available, limit to 2
        numOfAssets = ((temp_resource != null) && (temp_resource.getAssets() != null)) ? temp_resource.getAssets().length : 0;
        // Only the first two assets are reported, because the reply has fields for exactly two.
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
                TemperatureAsset ftAsset = temp_resource.getAssets()[assetNum];
                if (ftAsset != null) {
                    asset = ftAsset.getDisplayName();
                    Date asset_timestamp = ftAsset.getTimestamp();
                    // A missing asset timestamp is sent as 0.
                    timestmap = (asset_timestamp != null) ? asset_timestamp.getTime() : 0;

                    TemperatureSensor[] sensorarray = ftAsset.getTemperatureSensors();
                    Log.d("CompAppMgrBase", "asset " + assetNum + " Anzahl Temp Sensoren " + sensorarray.length);

                    if (sensorarray != null && sensorarray.length > 0) {
                        for (int j = 0; j < sensorarray.length; j++) {
                            if (sensorarray[j] != null) {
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
                                // A range is taken only when both bounds are present. A
                                // half-filled range leaves both slots at -999.0.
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
                    if (ftAsset.getFuelLevel() != null) {
                        fuel_level_percentage = ftAsset.getFuelLevel();
                    }

                    if (ftAsset.getFuelAbsolute() != null) {
                        fuel_level_absolute = ftAsset.getFuelAbsolute();
                    }
                    if (ftAsset.getTemperaturesTimeout() != null) {
                        tempratureNotificationsTimout = ftAsset.getTemperaturesTimeout();
                    }
                    isTempSurveilanceActive = ftAsset.isTemperatureSurveillanceActive();
                }
            } catch (Exception e) {
                Trace.e("CompAppMgrBase", "handleNaviRequestWidget: error getting temperature widget data ", e);
            }
            // These extra keys, including the spellings "timestmap" and the unsuffixed "asset" for
            // the first asset, are what the receiver reads. Renaming any of them breaks the reply.
            if (assetNum == 0) {
                result.putExtra("asset", asset);
                result.putExtra("timestmap1", timestmap);
                result.putExtra("temp_asset1", temp_asset1);
                result.putExtra("temp_timeout1", tempratureNotificationsTimout);
                result.putExtra("temp_surveillance_asset1", (boolean) isTempSurveilanceActive);
                result.putExtra("min_range_temp_asset1", min_range_temp_asset1);
                result.putExtra("max_range_temp_asset1", max_range_temp_asset1);
                result.putExtra("fuel_level_percentage1", fuel_level_percentage);
                result.putExtra("fuel_level_absolute1", fuel_level_absolute);
            } else if (assetNum == 1) {
                result.putExtra("asset2", asset);
                result.putExtra("timestmap2", timestmap);
                result.putExtra("temp_asset2", temp_asset2);
                result.putExtra("temp_timeout2", tempratureNotificationsTimout);
                result.putExtra("temp_surveillance_asset2", (boolean) isTempSurveilanceActive);
                result.putExtra("min_range_temp_asset2", min_range_temp_asset2);
                result.putExtra("max_range_temp_asset2", max_range_temp_asset2);
                result.putExtra("fuel_level_percentage2", fuel_level_percentage);
                result.putExtra("fuel_level_absolute2", fuel_level_absolute);
            }
        }
        return result;
    }


    /**
     * Sets m_bIsScanCtrlMissing when the scanner control package is absent on scanner hardware.
     * The flag is only ever set to true here, and an exception during the check leaves it
     * unchanged.
     */
    private void runScanCtrlMissingCheck() {
        if (FlavorConfig.hasScannerHardware()) {
            try {
                boolean installed = false;
                final List<PackageInfo> packlist = mContext.getPackageManager()
                        .getInstalledPackages(0);
                for (final PackageInfo packInfo : packlist) {
                    if (packInfo.applicationInfo.packageName.equals(
                            "com.zendazo.scanctrl")) {
                        installed = true;
                        break;
                    }
                }

                if (!installed) {
                    m_bIsScanCtrlMissing = true;
                    // The flag is set even when the flavor suppresses the system note.
                    if (FlavorConfig.createScanCtrlMissingSysNote()) {
                        // The note is a single critical message wrapped in a one-element list.
                        // EventTime is the current time in milliseconds since the epoch, as a
                        // string.
                        FvDataList.Builder testMessage = new FvDataList.Builder("message")
                                .insertString("Type", Integer.toString(0))
                                .insertString("Title", mContext.getResources().getString(R.string.sysnote_title_scanctrl_missing))
                                .insertString("Level", "critical")
                                .insertString("Content", mContext.getResources().getString(R.string.sysnote_content_scanctrl_missing))
                                .insertString("EventTime", Long.toString((new Date()).getTime()));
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

    @Override
    public void onLoad() {
        // The base class must initialise first, because everything below uses its context,
        // handlers and component id.
        super.onLoad();  // Base class does initialization etc. !!!

        // On non-Fleetboard hardware, this assigns the app's launcher entry to quick-launch button
        // 0. Any failure is only logged so that loading continues.
        if (!FlavorConfig.isFleetboardHardware()) {
            try {
                Intent quicklaunch = new Intent();
                quicklaunch.setAction("tomtom.intent.action.SET_QUICKLAUNCHBUTTON");
                quicklaunch.putExtra("button", 0);
                String myPackageName = Application.getInstance().getPackageName();
                ComponentName component = IntentHelper.findAppMainEntryComponent(mContext, myPackageName);
                // Without a resolvable main entry, no broadcast is sent.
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
        // DataMgr must be registered before this component. Failing here makes an ordering mistake
        // visible at startup.
        if (dataMgr == null) {
            throw new NullPointerException("AppMgr needs DataMgr loaded. Please adjust order of component registration.");
        }
        // The trailer id is reset before persistency is re-enabled, so the stored value becomes
        // the "automatic" one.
        if (dataMgr.getSignal("int_coupled_assets_app").getStatus() != SignalStatus.VALID) {
            updateTrailerIdSignal("automatic");
            dataMgr.enablePersistency("int_coupled_assets_app"); // Make signal persistent again!
        }

        dataMgr.enablePersistency("int_curTour");
        dataMgr.enablePersistency("int_curTourStop");
        dataMgr.enablePersistency("int_Driv1Id");
        dataMgr.enablePersistency("int_driver_name_cache");
        // The driver name cache is both persisted and reported on change.
        dataMgr.enableChangedNotification("int_driver_name_cache");

        dataMgr.enableChangedNotification("int_asset_name_slapp");

        // The asset-name request is sent only when that request object exists.
        if(mRemoteReqAssetName != null) {
            mRemoteReqAssetName.requestAtServer(null);
        }

        updateDriverInfoAtStartup();

        // All app events listed below are delivered to this component under its id. An event group
        // missing from this list never reaches it.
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
        // The navigation side is notified before listeners are removed and before the base class
        // shuts down.
        sendNaviNotification(6);
        if (FlavorConfig.isPersonalizationSettings()) {
            PreferenceManager.getDefaultSharedPreferences(mContext).unregisterOnSharedPreferenceChangeListener(mSharedPreferencesChangedListener);
        }
        // The base class shuts down last, after this class's own cleanup.
        super.onShutdown();  // Base class does shutdown etc. !!!
    }


    @Override
    public void onTimer(int timerId) {
        // Base timers are handled first. Timer 1 additionally drives the combined remote request.
        super.onTimer(timerId);
        if (timerId == 1) {
            mRemoteReqAll.onTimer();
        }
    }

}
