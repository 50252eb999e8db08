/*
 * Answers feature switches for the current driver from the driver's list of numbered config items.
 * Each named accessor maps to one fixed integer key and goes through getDriverConfigValue, which
 * scans the list and returns the flag of the first item with that key. With no driver, no config
 * list or no matching item, the accessors return false. There are two exceptions: workHoursEnabled
 * always returns false, and checkConnectionForCpikNavi defaults to true. The config list is read
 * on every call, not cached here.
 */
package eu.ralvara.app.helper;

import eu.ralvara.common.model.ConfigItem;
import eu.ralvara.common.model.Driver;

public class ConfigHelper {

    /**
     * Set once in the constructor and may be null; every accessor handles a null driver.
     */
    private Driver mDriver;
    // 12 hours
    public static long AUTO_LOGOUT_TIME_LIMIT_MS = 43200000L;

    /**
     * A null driver is accepted; it makes every key-based flag fall back to its default.
     */
    public ConfigHelper(Driver driver) {
        this.mDriver = driver;
    }

    /**
     * Key 1. The mDriver check gives the same false that getDriverConfigValue would return for a
     * null driver; it only skips the lookup.
     */
    public boolean navigationEnabled() {
        return mDriver != null && getDriverConfigValue(1);
    }

    public boolean barcodeEnabled() {
        return mDriver != null && getDriverConfigValue(2);
    }

    public boolean picturesEnabled() {
        return mDriver != null && getDriverConfigValue(3);
    }

    public boolean signatureDriverEnabled() {
        return mDriver != null && getDriverConfigValue(4);
    }

    public boolean signatureCustomerEnabled() {
        return mDriver != null && getDriverConfigValue(5);
    }

    public boolean changeSortOrderEnabled() {
        return mDriver != null && getDriverConfigValue(6);
    }


    public boolean trailersEnabled() {
        return mDriver != null && getDriverConfigValue(8);
    }

    public boolean driverNotesEnabled() {
        return mDriver != null && getDriverConfigValue(9);
    }

    /**
     * Ignores the driver's config entirely and always reports false.
     */
    public boolean workHoursEnabled() {
        return false;
    }

    public boolean voiceMessagesEnabled() {
        return mDriver != null && getDriverConfigValue(10);
    }

    public boolean showTasksInStopEnabled() {
        return mDriver != null && getDriverConfigValue(11);
    }

    public boolean loginCachingEnabled() {
        return mDriver != null && getDriverConfigValue(12);
    }

    public boolean phoneFlagEnabled() {
        return mDriver != null && getDriverConfigValue(13);
    }

    public boolean offlineMapsEnabled() {
        return mDriver != null && getDriverConfigValue(14);
    }

    public boolean viewToursEnabled() {
        return mDriver != null && getDriverConfigValue(15);
    }

    public boolean hideCompletedStopsEnabled() {
        return mDriver != null && getDriverConfigValue(16);
    }

    public boolean logoutEnabled() {
        return mDriver != null && getDriverConfigValue(18);
    }

    public boolean dashboardInitialScreenEnabled() {
        return mDriver != null && getDriverConfigValue(19);
    }

    public boolean reopenStopEnabled() {
        return mDriver != null && getDriverConfigValue(20);
    }

    public boolean completeStopsWithOpenTasksEnabled() {
        return mDriver != null && getDriverConfigValue(21);
    }


    public boolean workStatusInitialScreenEnabled() {
        return mDriver != null && getDriverConfigValue(22);
    }

    public boolean stopSequenceFixed() {
        return mDriver != null && getDriverConfigValue(23);
    }

    public boolean manualWorkHours() {
        return mDriver != null && getDriverConfigValue(24);
    }

    public boolean noMaps() {
        return mDriver != null && getDriverConfigValue(25);
    }

    public boolean noFinishOnBackButton() {
        return mDriver != null && getDriverConfigValue(26);
    }

    public boolean isDebugBuild() {
        // Read from driver config key 27 like the other flags, not from how the app was built.
        return mDriver != null && getDriverConfigValue(27);
    }

    /**
     * Uses false as the default, which every key-based accessor relies on except
     * checkConnectionForCpikNavi.
     */
    public boolean getDriverConfigValue(int key) {
        return getDriverConfigValue(key, false);
    }

    /**
     * Linear scan over the config items; if a key appears twice, the first occurrence decides.
     * Returns defaultValue when the driver or its config list is null or no item carries the key.
     * An item with value false is therefore the only way to get false against a true default.
     */
    public boolean getDriverConfigValue(int key, boolean defaultValue) {
        if (mDriver != null && mDriver.getConfig() != null) {

            for (ConfigItem configItem : mDriver.getConfig()) {
                if (configItem.getKey() == key) {
                    return configItem.isValue();
                }
            }
        }

        return defaultValue;
    }

    public boolean viewEcoAssistEnabled() {
        return mDriver != null && getDriverConfigValue(28);
    }

    public boolean viewTrailerActBtnEnabled() {
        return mDriver != null && getDriverConfigValue(29);
    }

    public boolean useTitlebarWorkstateTheme() {
        return mDriver != null && getDriverConfigValue(30);
    }

    public boolean setConnectionParamsInSettings() {
        return mDriver != null && getDriverConfigValue(31);
    }

    public boolean viewDiagnosticsEnabled() {
        return mDriver != null && getDriverConfigValue(32);
    }

    public boolean isDemoToggleEnabled() {
        return mDriver != null && getDriverConfigValue(33);
    }

    public boolean isDefaultStartOnBootDisabled() {
        return mDriver != null && getDriverConfigValue(34);
    }

    public boolean scanWifiEnabledQuickLaunch() {
        return mDriver != null && getDriverConfigValue(35);
    }

    public boolean scanWifiEnabledPreferences() {
        return mDriver != null && getDriverConfigValue(36);
    }

    /**
     * Inverted default: a null driver or a missing key 37 both give true, so only an explicit
     * false item for key 37 turns this check off.
     */
    public boolean checkConnectionForCpikNavi() {
        return mDriver == null || getDriverConfigValue(37, true);
    }

    public boolean workstateViewEnabled() {
        return mDriver != null && getDriverConfigValue(38);
    }

    public boolean wifiNoteEnabled() {
        return mDriver != null && getDriverConfigValue(39);
    }

    public boolean viewTrailerSelectBtnEnabled() {
        return mDriver != null && getDriverConfigValue(40);
    }

    public boolean viewAlarmsEnabled() {
        return mDriver != null && getDriverConfigValue(41);
    }

    public boolean isTemperatureSurveillanceEnabled() {
        return mDriver != null && getDriverConfigValue(42);
    }

    public boolean allowDeleteAllAlarms() {
        return mDriver != null && getDriverConfigValue(43);
    }

    public boolean areTemperatureRangesAvailable() {
        return mDriver != null && getDriverConfigValue(44);
    }

    public boolean viewSysNotificationsEnabled() {
        return mDriver != null && getDriverConfigValue(45);
    }

    public boolean viewTempMonitorActBtnEnabled() {
        return mDriver != null && getDriverConfigValue(46);
    }

    public boolean isPersonilazationOptionsEnabled() {
        return mDriver != null && getDriverConfigValue(47);
    }

    public boolean isAdvancedSettingsEnabled() {
        return mDriver != null & getDriverConfigValue(48);
    }

    public boolean isLoginEnabled() {
        return mDriver != null & getDriverConfigValue(49);
    }

    public boolean hideNaviSidebar() {
        return mDriver != null & getDriverConfigValue(50);
    }

    public boolean showNaviActionButton() {
        return mDriver != null & getDriverConfigValue(51);
    }

    public boolean viewTourSelectActBtnEnabled() {
        return mDriver != null && getDriverConfigValue(52);
    }

    public boolean isTemperatureLogEnabled() {
        return mDriver != null && getDriverConfigValue(53);
    }

    public boolean viewIGurtEnabled() {
        return mDriver != null && getDriverConfigValue(54);
    }

    public boolean viewTailLiftEnabled() {
        return mDriver != null && getDriverConfigValue(55);
    }

    public boolean isDeviceConfigEnabled() {
        return mDriver != null && getDriverConfigValue(56);
    }

    public boolean showAlarmsActionButton() {
        return mDriver != null && getDriverConfigValue(57);
    }

    public boolean showMessagesActionButton() {
        return mDriver != null && getDriverConfigValue(58);
    }

    public boolean arePermitsDisplayed() {
        return mDriver != null && getDriverConfigValue(59);
    }

    public boolean isEnabled1ClickAckAndDeleteAlarmMsgs() {
        return mDriver != null && getDriverConfigValue(60);
    }

    public boolean isConfigPWRequired() {
        return mDriver != null && getDriverConfigValue(61);
    }

    public boolean isMessagingEnabled() {
        return mDriver != null && getDriverConfigValue(62);
    }

    public boolean isTrailerScanEnabled() {
        return mDriver != null && getDriverConfigValue(63);
    }

    /**
     * Key 64; a config flag set per driver, not a probe of the device's hardware.
     */
    public boolean isFleetboardHardware() {
        return mDriver != null && getDriverConfigValue(64);
    }

    public boolean isDriverLicenceCheckEnabled() {
        return mDriver != null && getDriverConfigValue(65);
    }

    public boolean isGWProSignalsEnabled() {
        return mDriver != null && getDriverConfigValue(66);
    }

    public boolean isGWProParamsEnabled() {
        return mDriver != null && getDriverConfigValue(67);
    }

    public boolean isGWProConfigEnabled() {
        return mDriver != null && getDriverConfigValue(68);
    }

    public boolean isDrivingTimesEnabled() {
        return mDriver != null && getDriverConfigValue(69);
    }

    /**
     * Keys 70 and 80 are independent items, so both can be true at once; this class does not
     * choose between the compact and zoomed views.
     */
    public boolean showCompactTemperatureViewByDefault() {
        return mDriver != null && getDriverConfigValue(70);
    }

    public boolean isTccAlarmMgrEnabled() {
        return mDriver != null && getDriverConfigValue(71);
    }

    public boolean isMilockEnabled() {
        return mDriver != null && getDriverConfigValue(72);
    }

    public boolean isTempRecEnabledAndUsed() {
        return mDriver != null && getDriverConfigValue(73);
    }

    public boolean useSvrNaviReq() {
        return mDriver != null && getDriverConfigValue(74);
    }

    public boolean hideLanguageSelection() {
        return mDriver != null & getDriverConfigValue(75);
    }

    public boolean enableSystemTests() {
        return mDriver != null & getDriverConfigValue(76);
    }

    public boolean isObuConfigActive() {
        return mDriver != null && getDriverConfigValue(77);
    }

    public boolean isObuDiagActive() {
        return mDriver != null && getDriverConfigValue(78);
    }

    public boolean isTempRecCalibrationActive() {
        return mDriver != null && getDriverConfigValue(79);
    }

    public boolean showZoomedTemperatureViewByDefault() {
        return mDriver != null && getDriverConfigValue(80);
    }

    public boolean enableZoomedViewToggle() {
        return mDriver != null && getDriverConfigValue(81);
    }

    public boolean showNFCLoginByDefault() {
        return mDriver != null && getDriverConfigValue(82);
    }

    /**
     * Key 83, taken from driver config rather than detected on the device.
     */
    public boolean hasHardwareScanner() {
        return mDriver != null && getDriverConfigValue(83);
    }

    public boolean isScanCtrlMissing() {
        return mDriver != null && getDriverConfigValue(84);
    }

    public boolean isDrivingTimeSlEnabled() {
        return mDriver != null && getDriverConfigValue(85);
    }

    public boolean isDriverIdFromTruckEnabled() {
        return mDriver != null && getDriverConfigValue(86);
    }

    /**
     * Key 87 only switches auto logout on or off; no duration is read from the driver config here.
     */
    public boolean enableAutoLogout() {
        return mDriver != null && getDriverConfigValue(87);
    }

    public boolean isTruckCouplingEnabled() {
        return mDriver != null && getDriverConfigValue(88);
    }

    public boolean isTrailerCouplingEnabled() {
        return mDriver != null && getDriverConfigValue(89);
    }

    /**
     * True when either key 88 (truck) or key 89 (trailer) is set; with a null driver both parts
     * are false.
     */
    public boolean isVehicleCouplingEnabled() {
        return isTruckCouplingEnabled() || isTrailerCouplingEnabled();
    }

    public boolean isBleDataConnectionEnabled() {
        return mDriver != null && getDriverConfigValue(90);
    }


}
