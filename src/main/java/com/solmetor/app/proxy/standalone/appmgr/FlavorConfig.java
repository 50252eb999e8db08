/*
 * Holds the app's feature switches, display options, polling intervals and default data lists as
 * static state that callers read through static getters. createFlavorConfig must run first: it
 * builds the accepted-alarm list and the default temperature ranges, fills the custom message list
 * once, and overrides several field initializers; until then the list getters return null. Many
 * getters read a CPARAMS item from the runtime's "Config" component on every call instead of
 * returning their field directly. A stored 0 or 1 replaces the field value, while any other value,
 * a missing component or a non-OK result keeps the field. Interval getters accept a stored value
 * only from 30 to 3600 seconds, and some answers depend on the device through Build.MANUFACTURER
 * or the SDK level.
 */
package com.solmetor.app.proxy.standalone.appmgr;

import android.Manifest;
import android.os.Build;

import com.torlerel.android.comp.config.ConfigErrorCodes;
import com.torlerel.android.comp.config.IConfig;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.solmetor.app.proxy.standalone.R;
import com.solmetor.lib.proxy.common.temperatureranges.model.RealmTemperRange;

import eu.ralvara.common.model.Alarm;

import java.util.ArrayList;

/**
 * All members are static and there is no instance state, so every caller shares one copy of each
 * setting; the only method here that writes fields after class load is createFlavorConfig.
 */
public class FlavorConfig {

    /**
     * Alarm type codes stored boxed as Integer; createFlavorConfig fills this with two entries,
     * and it stays null before that call.
     */
    private static ArrayList<Integer> mAcceptedAlarms;
    /**
     * String resource ids for preset messages; the list is built only while this is still null, so
     * later createFlavorConfig calls keep the first list object and anything callers added to it.
     */
    private static ArrayList<Integer> mCustomMessages;
    /**
     * Unlike mCustomMessages, this list is replaced on every createFlavorConfig call, so a caller
     * that kept the old reference keeps reading the old objects.
     */
    private static ArrayList<RealmTemperRange> mDefaultTemperRanges;
    /**
     * No code in this class assigns this field, so getDefaultTourSelected returns null, and a
     * caller that unboxes it to int would throw NullPointerException.
     */
    private static Integer mDefaultTourSelected;
    /**
     * Fallback polling intervals in seconds, 300 each, returned when the matching CPARAMS item is
     * absent, not OK, or outside 30 to 3600.
     */
    private static int mRemoteTemperatureUpdateIntSeconds = 300;
    private static int mRemoteEBSUpdateIntSeconds = 300;
    private static int mRemoteTpmsUpdateIntSeconds = 300;
    private static int mRemoteBbvUpdateIntSeconds = 300;

    /**
     * These initializers apply only before createFlavorConfig, which sets the refresh interval
     * from 10 to 0 and the switch interval from 0 to 30.
     */
    private static int mNaviSidebarRefreshInt = 10;
    private static int mNaviSidebarSwitchInt = 0;
    private static boolean mNaviSidebarEco = true;
    private static boolean mNaviSidebarTemper = true;

    private static boolean mIsDefaultDriverEnabled = false;

    private static boolean mEnableSysNotifications = true;
    private static boolean mEnableCoupledAssetFilters = false;
    private static boolean mEnableTruckCoupling = false;
    private static boolean mEnableDriverIdFromTruck = false;
    private static boolean mDisableCouplingCtrl = false;

    private static boolean mEnableEcoAssist = false;
    private static boolean mEnableRemDrvTime = false;
    private static boolean mEnableWifiScan = false;

    private static boolean mEnableDemoMode = false;
    private static boolean mDisableDefaultStartOnBoot = false;

    private static boolean mEnableDrivingTimes = false;

    private static boolean mShowNaviActionButton = false;
    private static boolean mShowAlarmsActionButton = false;
    private static boolean mShowMessagesActionButton = false;

    /**
     * False at class load, set to true by createFlavorConfig, and overridable at read time through
     * p_enable_alarms in isAlarmsEnabled.
     */
    private static boolean mEnableAlarms = false;
    private static boolean mEnableOdometer = false;

    private static boolean mEnableTemperatureSurveillance = false;
    private static boolean mShowTemperatureLog = false;

    private static boolean mEnableIGurt = false;

    /**
     * Only one of three terms in isTrailerScanEnabled; setting it true does not enable scanning on
     * its own.
     */
    private static boolean mEnableTrailerScan = true;
    private static boolean mEnableTrailerCoupling = true;

    private static boolean mShowDocuments = false;

    private static boolean mIsDrivingLicenseCheckActivated = false;

    private static boolean mEnableMessaging = true;
    private static boolean mEnableNaviFeedback = true;
    private static boolean mEnableLocations = true;

    /**
     * Gates both showTrailerActionButton and, together with mShowTempMonitorActionButton,
     * isTrailerScanEnabled.
     */
    private static boolean mEnableTrailers = true;
    private static boolean mShowTrailerActionButton = true;
    private static boolean mShowTrailerSelectActionButton = true;
    private static boolean mShowTrailerTemperature = true;
    private static boolean mShowTrailerEBS = true;
    private static boolean mShowTrailerTPMS = true;

    private static boolean mShowTempMonitorActionButton = false;

    private static boolean mIsToursEnabled = true;
    /**
     * True here, and isDrvDataEnabled ORs it as its last term, so that method returns true
     * whatever the three config-backed checks before it return.
     */
    private static boolean mIsDrvDataEnabled = true;

    private static int mTourRequestFilterType = 1;

    private static boolean mAdvancedConfigSettingsEnabled = false;

    private static boolean mEnable1ClickAckAndDeleteAlarmMsgs = false;

    private static boolean mIsConfigPasswordRequired = true;

    private static boolean mSetConnectionParamsInSettings = false;

    private static boolean mEnableZoomedTemperatureViewToggle = false;

    private static boolean mShowCompactTemperaturesByDefault = false;
    private static boolean mZoomedTemperaturesByDefault = false;

    private static boolean mEnableAutoLogout = false;

    private static boolean mIsNFCLoginEnabled = false;

    private static boolean mEnableTccAlarmMgr = false;

    private static boolean mCreateScanCtrlMissingSysNote = false;

    private static boolean mUseSvrNaviReq = false;

    private static boolean mHideNaviSidebar = false;

    private static boolean mHideLanguageSelection = false;

    /**
     * Starts false, but createFlavorConfig sets it to true, so isLoginEnabled returns true once
     * setup has run.
     */
    private static boolean mEnableLogin = false;
    private static boolean mEnableLoginAutoCorrect = true;
    private static boolean mEnableLoginCaching = false;

    private static boolean mShowWorkstate = true;

    private static long mQuanotraShutdownDelay = 10;
    private static boolean mQuanotraShutdownRequiresConfirm = true;

    private static long mArchiveOldOrdersInterval = 3600;
    private static boolean archiveOldOrders = false;
    private static boolean mArchiveAllOrdersOnStart = false;

    private static boolean mAllowDeleteAllAlarms = false;
    private static int mCustomStatusColor = 0;

    private static boolean personalizationSettings = false;

    private static boolean mIsMiLockEnabled = false;

    /**
     * Builds the lists and reapplies the field overrides below; call it before any getter that
     * returns a list. Running it again creates fresh alarm and range lists and resets the
     * overridden fields to these values, but it leaves mCustomMessages untouched once that list
     * exists.
     */
    public static void createFlavorConfig() {
        //accepted alarm codes
        mAcceptedAlarms = new ArrayList<>();
        // Entries keep insertion order, so getAcceptedAlarms returns the IGURT code first and the
        // TCC text code second.
        mAcceptedAlarms.add(Alarm.ALARM_TYPE_IGURT);
        mAcceptedAlarms.add(Alarm.ALARM_TYPE_TCC_TEXT);

        //default temperature ranges
        mDefaultTemperRanges = new ArrayList<>();

        // The variable tr is reassigned to a new instance before each block, so every list entry
        // is a distinct object and changing one range later does not affect another. Each range
        // stores a resource name string rather than a resolved label, plus min and max bounds;
        // this first entry spans 4.0 to 8.0.
        RealmTemperRange tr = new RealmTemperRange();
        tr.id = "obstgemüseId1";
        tr.setNameResource("temprange_std_veg1");
        tr.minTemp = 4.0;
        tr.maxTemp = 8.0;
        mDefaultTemperRanges.add(tr);

        tr = new RealmTemperRange();
        tr.id = "obstgemüseId2";
        tr.setNameResource("temprange_std_veg2");
        tr.minTemp = 6.0;
        tr.maxTemp = 10.0;
        mDefaultTemperRanges.add(tr);

        tr = new RealmTemperRange();
        tr.id = "frischeId1";
        tr.setNameResource("temprange_std_cool1");
        tr.minTemp = 2.0;
        tr.maxTemp = 7.0;
        mDefaultTemperRanges.add(tr);

        tr = new RealmTemperRange();
        tr.id = "freezer1";
        tr.setNameResource("temprange_std_freezer1");
        // Bounds may be negative, and adjacent ranges can share an edge: this one ends at -18.0,
        // and the next one starts at -18.0.
        tr.minTemp = -35.0;
        tr.maxTemp = -18.0;
        mDefaultTemperRanges.add(tr);

        tr = new RealmTemperRange();
        tr.id = "freezer2";
        tr.setNameResource("temprange_std_freezer2");
        tr.minTemp = -18.0;
        tr.maxTemp = -10.0;
        mDefaultTemperRanges.add(tr);

        tr = new RealmTemperRange();
        tr.id = "pharma1";
        tr.setNameResource("temprange_std_pharma1");
        // Ranges may overlap. This 2.0 to 8.0 entry lies inside the 2.0 to 25.0 entry that
        // follows, so a reading of 5.0 falls into several entries of the list.
        tr.minTemp = 2.0;
        tr.maxTemp = 8.0;
        mDefaultTemperRanges.add(tr);

        tr = new RealmTemperRange();
        tr.id = "pharma2";
        tr.setNameResource("temprange_std_pharma2");
        tr.minTemp = 2.0;
        tr.maxTemp = 25.0;
        mDefaultTemperRanges.add(tr);

        tr = new RealmTemperRange();
        tr.id = "pharma3";
        tr.setNameResource("temprange_std_pharma3");
        tr.minTemp = 15.0;
        tr.maxTemp = 25.0;
        mDefaultTemperRanges.add(tr);

        // Last of nine entries, added in this order; its name resource differs from the naming
        // pattern used by the others.
        tr = new RealmTemperRange();
        tr.id = "coolingLevel";
        tr.setNameResource("temprange_generic");
        tr.minTemp = 5.0;
        tr.maxTemp = 30.0;
        mDefaultTemperRanges.add(tr);

        // These assignments override the field initializers. Only the sidebar intervals,
        // mEnableLogin and mEnableAlarms actually change value; the rest repeat what the fields
        // already hold.
        mNaviSidebarRefreshInt = 0;
        mNaviSidebarSwitchInt = 30;
        mNaviSidebarEco = true;
        mNaviSidebarTemper = true;
        mEnableTruckCoupling = false;
        mEnableTrailerCoupling = true;
        mShowTrailerActionButton = true;
        mShowTrailerTemperature = true;
        mShowTrailerEBS = true;
        mShowTrailerTPMS = true;
        mShowTempMonitorActionButton = false;
        mEnableLogin = true;
        mEnableAlarms = true;

        // The null check makes this block run once per process, so repeated setup calls do not
        // append the five messages again.
        if (mCustomMessages == null){
            mCustomMessages = new ArrayList<>();
            mCustomMessages.add(R.string.police_check);
            mCustomMessages.add(R.string.break_start);
            mCustomMessages.add(R.string.break_end);
            mCustomMessages.add(R.string.accident);
            mCustomMessages.add(R.string.customs);
        }

    }

    /**
     * Returns the shared list itself, not a copy, so changes a caller makes are seen by every
     * other caller; returns null before createFlavorConfig.
     */
    public static ArrayList<Integer> getCustomMessages()
    {
        return mCustomMessages;
    }

    /**
     * Returns 0 after createFlavorConfig and 10 before it.
     */
    public static int getNaviSidebarRefreshInt(){
        return mNaviSidebarRefreshInt;
    }

    public static int getNaviSidebarSwitchInt(){
        return mNaviSidebarSwitchInt;
    }

    public static boolean getNaviSidebarEcoAssist(){
        return mNaviSidebarEco;
    }

    public static boolean getNaviSidebarTemperature(){
        return mNaviSidebarTemper;
    }

    /**
     * Reads p_tab_temperature on every call, so a changed config value takes effect at the next
     * call. With no component, a non-OK result, a null item or a value other than 0 or 1,
     * mShowTrailerTemperature is returned.
     */
    public static boolean showTrailerTemperature(){
        // A null from getComponent skips the lookup entirely and falls back to the field value.
        IConfig config = (IConfig) Runtime.getComponent("Config");
        boolean enabled = mShowTrailerTemperature;

        if (config != null) {
            IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_tab_temperature");
            // Any result code other than OK leaves the field value in place; mFvConfigItem is read
            // only after this check.
            if (result.mResultCode == ConfigErrorCodes.OK) {
                // The cast assumes a long-valued item; an item of another FvData type would throw
                // ClassCastException here instead of falling back.
                FvDataLong fvData = (FvDataLong) result.mFvConfigItem;

                if (fvData != null) {
                    // Only 0 and 1 decide the result; a stored 2 or -1 leaves enabled at the field
                    // value.
                    if (fvData.mValue == 0)
                        enabled = false;
                    else if (fvData.mValue == 1)
                        enabled = true;
                }
            }
        }

        return enabled;
    }

    /**
     * Same lookup and 0/1 rule as showTrailerTemperature, using p_tab_ebs with mShowTrailerEBS as
     * the fallback.
     */
    public static boolean showTrailerEBS(){
        IConfig config = (IConfig) Runtime.getComponent("Config");
        boolean enabled = mShowTrailerEBS;

        if (config != null) {
            IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_tab_ebs");
            if (result.mResultCode == ConfigErrorCodes.OK) {
                FvDataLong fvData = (FvDataLong) result.mFvConfigItem;

                if (fvData != null) {
                    if (fvData.mValue == 0)
                        enabled = false;
                    else if (fvData.mValue == 1)
                        enabled = true;
                }
            }
        }

        return enabled;
    }

    /**
     * Same lookup and 0/1 rule, using p_tab_tpms with mShowTrailerTPMS as the fallback.
     */
    public static boolean showTrailerTPMS(){
        IConfig config = (IConfig) Runtime.getComponent("Config");
        boolean enabled = mShowTrailerTPMS;

        if (config != null) {
            IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_tab_tpms");
            if (result.mResultCode == ConfigErrorCodes.OK) {
                FvDataLong fvData = (FvDataLong) result.mFvConfigItem;

                if (fvData != null) {
                    if (fvData.mValue == 0)
                        enabled = false;
                    else if (fvData.mValue == 1)
                        enabled = true;
                }
            }
        }

        return enabled;
    }

    /**
     * Both flags must be true; mEnableTrailers is never written in this class, so it holds its
     * initial true.
     */
    public static boolean showTrailerActionButton(){
        return mShowTrailerActionButton && mEnableTrailers;
    }

    public static boolean showTrailerSelectActionButton(){
        return false;
    }

    public static boolean showTrailerBBV(){ return false; }

    /**
     * Exact, case-sensitive comparison of Build.MANUFACTURER against two fixed strings; a
     * differently cased or padded value returns false.
     */
    public static boolean hasScannerHardware(){
        return Build.MANUFACTURER.equals("Zebra Technologies") || Build.MANUFACTURER.equals("Datalogic");
    }

    /**
     * The parentheses matter: scanning needs mEnableTrailerScan and either trailers or the
     * temperature-monitor button, and isFleetboardHardware must return false.
     */
    public static boolean isTrailerScanEnabled(){
        return mEnableTrailerScan && (mEnableTrailers || mShowTempMonitorActionButton) && !isFleetboardHardware();
    }

    public static boolean showTempMonitorActionButton(){
        return mShowTempMonitorActionButton;
    }

    /**
     * Reads p_enable_tours and applies the 0/1 rule, with mIsToursEnabled (true) as the fallback.
     */
    public static boolean isToursEnabled(){
        boolean enabled = mIsToursEnabled;

        IConfig config = (IConfig) Runtime.getComponent("Config");

        if (config != null) {
            IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_enable_tours");
            if (result.mResultCode == ConfigErrorCodes.OK) {
                FvDataLong fvData = (FvDataLong) result.mFvConfigItem;

                if (fvData != null) {
                    if (fvData.mValue == 0)
                        enabled = false;
                    else if (fvData.mValue == 1)
                        enabled = true;
                }
            }
        }

        return enabled;
    }

    public static boolean isDemoModeEnabled(){
        return mEnableDemoMode;
    }

    public static boolean isDefaultStartOnBootDisabled(){
        return mDisableDefaultStartOnBoot;
    }

    public static boolean isWifiScanEnabled(){ return mEnableWifiScan; }

    /**
     * After createFlavorConfig the fallback is true, so alarms stay on unless p_enable_alarms is
     * stored as 0.
     */
    public static boolean isAlarmsEnabled(){
        boolean enabled = mEnableAlarms;

        IConfig config = (IConfig) Runtime.getComponent("Config");

        if (config != null) {
            IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_enable_alarms");
            if (result.mResultCode == ConfigErrorCodes.OK) {
                FvDataLong fvData = (FvDataLong) result.mFvConfigItem;

                if (fvData != null) {
                    if (fvData.mValue == 0)
                        enabled = false;
                    else if (fvData.mValue == 1)
                        enabled = true;
                }
            }
        }

        return enabled;
    }

    public static boolean isTemperatureSurveillanceEnabled(){
        return mEnableTemperatureSurveillance;
    }

    /**
     * Accepts a stored value only from 30 to 3600 inclusive: a stored 20 or 7200 returns 300, and
     * a stored 600 returns 600. Because of that bound, the long-to-int cast at the end cannot
     * overflow.
     */
    public static int getRemoteTemperatureUpdateIntSeconds(){
        IConfig config = (IConfig) Runtime.getComponent("Config");
        long value = mRemoteTemperatureUpdateIntSeconds;

        if (config != null) {
            IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_update_interval_temp");
            if (result.mResultCode == ConfigErrorCodes.OK) {
                FvDataLong fvData = (FvDataLong) result.mFvConfigItem;

                if (fvData != null) {
                    if (fvData.mValue >= 30 && fvData.mValue <= 3600 )
                        value = fvData.mValue;
                }
            }
        }

        return (int)value;
    }

    /**
     * Same 30 to 3600 rule as the temperature interval, read from p_update_interval_ebs.
     */
    public static int getRemoteEBSUpdateIntSeconds(){
        IConfig config = (IConfig) Runtime.getComponent("Config");
        long value = mRemoteEBSUpdateIntSeconds;

        if (config != null) {
            IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_update_interval_ebs");
            if (result.mResultCode == ConfigErrorCodes.OK) {
                FvDataLong fvData = (FvDataLong) result.mFvConfigItem;

                if (fvData != null) {
                    if (fvData.mValue >= 30 && fvData.mValue <= 3600 )
                        value = fvData.mValue;
                }
            }
        }

        return (int)value;
    }

    /**
     * Same 30 to 3600 rule, read from p_update_interval_tpms.
     */
    public static int getRemoteTpmsUpdateIntSeconds(){
        IConfig config = (IConfig) Runtime.getComponent("Config");
        long value = mRemoteTpmsUpdateIntSeconds;

        if (config != null) {
            IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_update_interval_tpms");
            if (result.mResultCode == ConfigErrorCodes.OK) {
                FvDataLong fvData = (FvDataLong) result.mFvConfigItem;

                if (fvData != null) {
                    if (fvData.mValue >= 30 && fvData.mValue <= 3600 )
                        value = fvData.mValue;
                }
            }
        }

        return (int)value;
    }

    /**
     * Same 30 to 3600 rule, read from p_update_interval_bbv.
     */
    public static int getRemoteBbvUpdateIntSeconds(){
        IConfig config = (IConfig) Runtime.getComponent("Config");
        long value = mRemoteBbvUpdateIntSeconds;

        if (config != null) {
            IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_update_interval_bbv");
            if (result.mResultCode == ConfigErrorCodes.OK) {
                FvDataLong fvData = (FvDataLong) result.mFvConfigItem;

                if (fvData != null) {
                    if (fvData.mValue >= 30 && fvData.mValue <= 3600 )
                        value = fvData.mValue;
                }
            }
        }

        return (int)value;
    }

    /**
     * Returns the live list, not a copy, or null if createFlavorConfig has not yet run.
     */
    public static ArrayList<Integer> getAcceptedAlarms() {
        return mAcceptedAlarms;
    }

    /**
     * Returns the live list of nine ranges, or null before createFlavorConfig; a later setup call
     * swaps in a new list, so callers should fetch it again instead of caching it.
     */
    public static ArrayList<RealmTemperRange> getDefaultTemperatureRanges(){
        return mDefaultTemperRanges;
    }

    public static boolean isSysNotificationsEnabled(){
        return mEnableSysNotifications;
    }

    public static boolean isAdvancedSettingsEnabled(){
        return mAdvancedConfigSettingsEnabled;
    }

    public static boolean isEcoAssistEnabled(){
        return mEnableEcoAssist;
    }

    public static boolean isRemDrvTimeEnabled(){
        return mEnableRemDrvTime;
    }

    public static boolean showWorkstate(){
        return mShowWorkstate;
    }

    public static boolean isTrailersEnabled(){
        return mEnableTrailers;
    }

    public static boolean hideNaviSidebar(){ return mHideNaviSidebar; }

    public static boolean showNaviActionButton(){ return mShowNaviActionButton; }

    /**
     * Returns the boxed field, which is null here because nothing in this class assigns it.
     */
    public static Integer getDefaultTourSelected(){
        return mDefaultTourSelected;
    }

    /**
     * Below KITKAT this returns false without touching the Config component; from KITKAT on, it
     * applies the 0/1 rule to p_enable_templog.
     */
    public static boolean showTemperatureLog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            boolean enableLog = mShowTemperatureLog;

            IConfig config = (IConfig) Runtime.getComponent("Config");

            if (config != null) {
                IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_enable_templog");
                if (result.mResultCode == ConfigErrorCodes.OK) {
                    FvDataLong fvData = (FvDataLong) result.mFvConfigItem;

                    if (fvData != null) {
                        if (fvData.mValue == 0)
                            enableLog = false;
                        else if (fvData.mValue == 1)
                            enableLog = true;
                    }
                }
            }

            return enableLog;
        }
        else
            return false;
    }

    public static boolean useCoupledAssetFilters() {
        return mEnableCoupledAssetFilters;
    }

    /**
     * The early return skips the config lookup, so on that hardware p_enable_igurt has no effect.
     */
    public static boolean isIGurtEnabled(){
        if (FlavorConfig.isFleetboardHardware())
            return false;

        boolean enabled = mEnableIGurt;

        IConfig config = (IConfig) Runtime.getComponent("Config");

        if (config != null) {
            IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_enable_igurt");
            if (result.mResultCode == ConfigErrorCodes.OK) {
                FvDataLong fvData = (FvDataLong) result.mFvConfigItem;

                if (fvData != null) {
                    if (fvData.mValue == 0)
                        enabled = false;
                    else if (fvData.mValue == 1)
                        enabled = true;
                }
            }
        }

        return enabled;
    }

    public static int getTourRequestFilterType() {
        return mTourRequestFilterType;
    }

    public static boolean showAlarmsActionButton() {
        return mShowAlarmsActionButton;
    }

    public static boolean showMessagesActionButton() {
        return mShowMessagesActionButton;
    }

    public static boolean displayDocumentsEnabled() { return mShowDocuments; }

    public static boolean isOdometerEnabled(){ return mEnableOdometer;}

    public static boolean isEnabled1ClickAckAndDeleteAlarmMsgs(){
        return mEnable1ClickAckAndDeleteAlarmMsgs;
    }

    public static boolean isPasswordForConfigRequired(){return mIsConfigPasswordRequired;}

    public static boolean setConnectionParamsInSettings(){return mSetConnectionParamsInSettings;}

    /**
     * Applies the 0/1 rule to p_enable_drvliccheck. isDrvDataEnabled calls this first, so each of
     * its calls performs this lookup.
     */
    public static boolean isDrivingLicenseCheckActivated() {
        boolean enabled = mIsDrivingLicenseCheckActivated;

        IConfig config = (IConfig) Runtime.getComponent("Config");

        if (config != null) {
            IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_enable_drvliccheck");
            if (result.mResultCode == ConfigErrorCodes.OK) {
                FvDataLong fvData = (FvDataLong) result.mFvConfigItem;

                if (fvData != null) {
                    if (fvData.mValue == 0)
                        enabled = false;
                    else if (fvData.mValue == 1)
                        enabled = true;
                }
            }
        }

        return enabled;
    }

    /**
     * Applies the 0/1 rule to p_enable_msgs, with true as the fallback.
     */
    public static boolean isMessagingEnabled() {
        IConfig config = (IConfig) Runtime.getComponent("Config");
        boolean enabled = mEnableMessaging;

        if (config != null) {
            IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_enable_msgs");
            if (result.mResultCode == ConfigErrorCodes.OK) {
                FvDataLong fvData = (FvDataLong) result.mFvConfigItem;

                    if (fvData != null) {
                        if (fvData.mValue == 0)
                            enabled = false;
                        else if (fvData.mValue == 1)
                            enabled = true;
                    }
            }
        }

        return enabled;
    }

    /**
     * Applies the 0/1 rule to p_enable_navi_fb, with true as the fallback.
     */
    public static boolean isNaviFeedbackEnabled() {
        IConfig config = (IConfig) Runtime.getComponent("Config");
        boolean enabled = mEnableNaviFeedback;

        if (config != null) {
            IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_enable_navi_fb");
            if (result.mResultCode == ConfigErrorCodes.OK) {
                FvDataLong fvData = (FvDataLong) result.mFvConfigItem;

                if (fvData != null) {
                    if (fvData.mValue == 0)
                        enabled = false;
                    else if (fvData.mValue == 1)
                        enabled = true;
                }
            }
        }

        return enabled;
    }

    /**
     * Applies the 0/1 rule to p_enable_locations, with true as the fallback.
     */
    public static boolean arelocationsEnabled() {
        IConfig config = (IConfig) Runtime.getComponent("Config");
        boolean enabled = mEnableLocations;

        if (config != null) {
            IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_enable_locations");
            if (result.mResultCode == ConfigErrorCodes.OK) {
                FvDataLong fvData = (FvDataLong) result.mFvConfigItem;

                if (fvData != null) {
                    if (fvData.mValue == 0)
                        enabled = false;
                    else if (fvData.mValue == 1)
                        enabled = true;
                }
            }
        }

        return enabled;
    }

    /**
     * Returns a new array on each call, and the contents depend on the hardware check and the SDK
     * level. For example, SDK 28 gives five permissions, SDK 30 gives six (adding background
     * location), and SDK 31 gives eight (adding Bluetooth scan and connect).
     */
    public static String[] getRequiredPermissions(){
        if (isFleetboardHardware()){
            return new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }
        else {
            // The S check is nested inside the Q check because S is the higher level, so S and
            // above return before reaching the Q-only array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    return new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                    };
                }
                // Reached for Q up to below S: background location is added, but no Bluetooth
                // runtime permissions.
                return new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE

                };
            }
            // Below Q there is no background location permission, so the list drops to five
            // entries.
            return new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE
            };
        }
    }

    /**
     * Delegates to showTemperatureLog, so it shares that method's KITKAT gate and p_enable_templog
     * override.
     */
    public static boolean isBleDataConnectionEnabled(){
        return showTemperatureLog();
    }

    public static boolean isDeviceConfigEnabled(){
        return false;
    }
    public static boolean isLiftDataEnabled(){ return false; }
    public static boolean showCompactTemperaturesByDefault() { return mShowCompactTemperaturesByDefault; }
    public static boolean showZoomedTemperaturesByDefault() { return mZoomedTemperaturesByDefault; }
    public static boolean enableZoomedTemperatureViewToggle() { return mEnableZoomedTemperatureViewToggle; }
    public static boolean enableAutoLogout(){return mEnableAutoLogout;}

    public static boolean isMiLockEnabled(){
        // Requires the manufacturer to be exactly "QuanoTra" as well as the flag. This also forces
        // hideLanguageSelection to true.
        return android.os.Build.MANUFACTURER.equals("QuanoTra") && mIsMiLockEnabled;
    }


    /**
     * Applies the 0/1 rule to p_enable_tcc_alarm_mgr, with false as the fallback.
     */
    public static boolean isTccAlarmMgrEnabled() {
        IConfig config = (IConfig) Runtime.getComponent("Config");
        boolean enabled = mEnableTccAlarmMgr;

        if (config != null) {
            IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_enable_tcc_alarm_mgr");
            if (result.mResultCode == ConfigErrorCodes.OK) {
                FvDataLong fvData = (FvDataLong) result.mFvConfigItem;

                if (fvData != null) {
                    if (fvData.mValue == 0)
                        enabled = false;
                    else if (fvData.mValue == 1)
                        enabled = true;
                }
            }
        }

        return enabled;
    }

    /**
     * Because of the && operator the manufacturer check runs first, and the flag matters only on
     * the two matched manufacturers.
     */
    public static boolean createScanCtrlMissingSysNote(){ return (hasScannerHardware() && mCreateScanCtrlMissingSysNote); }

    public static boolean useSvrNaviReq(){
        return mUseSvrNaviReq;
    }

    /**
     * Returns true if either isMiLockEnabled or the local flag is true, so the flag alone cannot
     * switch the hiding off.
     */
    public static boolean hideLanguageSelection(){
        return isMiLockEnabled() || mHideLanguageSelection;
    }

    /**
     * Returns false, so getRequiredPermissions, isTrailerScanEnabled and isIGurtEnabled all take
     * their non-hardware paths.
     */
    public static boolean isFleetboardHardware(){
        return false;
    }

    public static boolean isLoginEnabled(){ return mEnableLogin; }
    public static boolean isLoginAutoCorrectEnabled(){ return mEnableLoginAutoCorrect;}
    public static boolean isLoginCachingEnabled(){ return mEnableLoginCaching;}
    /**
     * The getter name keeps the field's m prefix; it returns the stored interval unchanged, with
     * no config override.
     */
    public static long getmArchiveOldOrdersInterval() { return mArchiveOldOrdersInterval; }
    public static boolean archiveAllOrdersOnStart() { return mArchiveAllOrdersOnStart; }
    public static boolean archiveOldOrders() { return archiveOldOrders; }

    public static boolean allowDeleteAllAlarms() { return mAllowDeleteAllAlarms; }

    public static boolean quanotraShutdownRequiresConfirm() { return mQuanotraShutdownRequiresConfirm; }
    public static long getQuanotraShutdownDelay() { return mQuanotraShutdownDelay; }
    public static int getCustomStatusColor() { return mCustomStatusColor; }

    /**
     * Applies the 0/1 rule to p_enable_nfc_login, with mIsNFCLoginEnabled (false) as the fallback.
     */
    public static boolean showNFCLoginByDefault(){
        IConfig config = (IConfig) Runtime.getComponent("Config");
        boolean enabled = mIsNFCLoginEnabled;

        if (config != null) {
            IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_enable_nfc_login");
            if (result.mResultCode == ConfigErrorCodes.OK) {
                FvDataLong fvData = (FvDataLong) result.mFvConfigItem;

                if (fvData != null) {
                    if (fvData.mValue == 0)
                        enabled = false;
                    else if (fvData.mValue == 1)
                        enabled = true;
                }
            }
        }

        return enabled;
    }

    public static boolean isPersonalizationSettings(){ return personalizationSettings;}
    public static boolean isDefaultDriverEnabled(){return mIsDefaultDriverEnabled;}

    /**
     * Applies the 0/1 rule to p_enable_drv_times, with false as the fallback.
     */
    public static boolean isDrivingTimeEnabled(){
        IConfig config = (IConfig) Runtime.getComponent("Config");
        boolean enabled = mEnableDrivingTimes;

        if (config != null) {
            IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_enable_drv_times");
            if (result.mResultCode == ConfigErrorCodes.OK) {
                FvDataLong fvData = (FvDataLong) result.mFvConfigItem;

                if (fvData != null) {
                    if (fvData.mValue == 0)
                        enabled = false;
                    else if (fvData.mValue == 1)
                        enabled = true;
                }
            }
        }

        return enabled;
    }

    /**
     * Evaluated left to right with short-circuit: each config-backed check runs only if the ones
     * before it returned false. Since mIsDrvDataEnabled is true, the result is always true.
     */
    public static boolean isDrvDataEnabled(){
        return isDrivingLicenseCheckActivated() || isDrivingTimeEnabled() || isDriverIdFromTruckEnabled() || mIsDrvDataEnabled;
    }

    /**
     * Applies the 0/1 rule to p_drv_id_from_truck, with false as the fallback.
     */
    public static boolean isDriverIdFromTruckEnabled() {
        IConfig config = (IConfig) Runtime.getComponent("Config");
        boolean enabled = mEnableDriverIdFromTruck;

        if (config != null) {
            IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_drv_id_from_truck");
            if (result.mResultCode == ConfigErrorCodes.OK) {
                FvDataLong fvData = (FvDataLong) result.mFvConfigItem;

                if (fvData != null) {
                    if (fvData.mValue == 0)
                        enabled = false;
                    else if (fvData.mValue == 1)
                        enabled = true;
                }
            }
        }

        return enabled;
    }

    /**
     * Short-circuit OR: the trailer lookup runs only when truck coupling is off.
     */
    public static boolean isVehicleCouplingEnabled() {
        return isTruckCouplingEnabled() || isTrailerCouplingEnabled();
    }

    /**
     * Applies the 0/1 rule to p_enable_coupling_truck; the fallback stays false after
     * createFlavorConfig.
     */
    public static boolean isTruckCouplingEnabled() {
        IConfig config = (IConfig) Runtime.getComponent("Config");
        boolean enabled = mEnableTruckCoupling;

        if (config != null) {
            IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_enable_coupling_truck");
            if (result.mResultCode == ConfigErrorCodes.OK) {
                FvDataLong fvData = (FvDataLong) result.mFvConfigItem;

                if (fvData != null) {
                    if (fvData.mValue == 0)
                        enabled = false;
                    else if (fvData.mValue == 1)
                        enabled = true;
                }
            }
        }

        return enabled;
    }

    /**
     * Applies the 0/1 rule to p_enable_coupling_trailer; the fallback is true, so
     * isVehicleCouplingEnabled returns true unless that item is stored as 0.
     */
    public static boolean isTrailerCouplingEnabled(){
        IConfig config = (IConfig) Runtime.getComponent("Config");
        boolean enabled = mEnableTrailerCoupling;

        if (config != null) {
            IConfig.ConfigResult result = config.getConfigItem("CPARAMS", "p_enable_coupling_trailer");
            if (result.mResultCode == ConfigErrorCodes.OK) {
                FvDataLong fvData = (FvDataLong) result.mFvConfigItem;

                if (fvData != null) {
                    if (fvData.mValue == 0)
                        enabled = false;
                    else if (fvData.mValue == 1)
                        enabled = true;
                }
            }
        }

        return enabled;
    }

    public static boolean isCouplingCtrlDisabled(){
        return mDisableCouplingCtrl;
    }

    public static boolean useLocalTemperatureDataEnabled(){
        return false;
    }
}
