/*
 * Tracks three views of the WiFi state: the configured state with its timeout, a requested target
 * state, and the detected state with its timeout. Callers request a target with enableWifi or
 * disableWifi and feed readings in through updateConfigState and updateDetectedState.
 * isConfigChangeRequired, isReady and isWifiEnabled then compare these views. resetData returns
 * every state to UNDEFINED and both timeouts to zero.
 */
package com.zendazo.lib_devmgr.btdevconn;

import java.io.Serializable;

public class BtObuWifiState implements Serializable {

    public enum wifiState {
        UNDEFINED, DISABLED, ENABLED_TIMED, ENABLED_PERMANENT, ERROR
    }

    static public long TIMED_WIFI_DEFAULT_TIMEOUT = 28800l;           // 8h default runtime for a explicitly enabled temporary WiFi
    static public long TIMED_WIFI_DEFAULT_REREQUEST_TRESHOLD = 3600l; // 1h default renewal threshold

    /**
     * Every state starts as UNDEFINED, which the checks below read as not yet known or not yet
     * requested.
     */
    private wifiState mConfiguredState = wifiState.UNDEFINED;
    private wifiState mTargetState = wifiState.UNDEFINED;
    private wifiState mDetectedState = wifiState.UNDEFINED;
    /**
     * Timeouts are stored exactly as given; this class never interprets their unit.
     */
    private long mTimeoutConfigured = 0;
    private long mTimeoutDetected = 0;

    public void resetData() {
        mConfiguredState = wifiState.UNDEFINED;
        mTargetState = wifiState.UNDEFINED;
        mDetectedState = wifiState.UNDEFINED;
        mTimeoutConfigured = 0;
        mTimeoutDetected = 0;
    }

    public void enableWifi(boolean keepEnabled) {
        // keepEnabled requests permanent WiFi; otherwise the timed state is requested.
        if (keepEnabled)
            mTargetState = wifiState.ENABLED_PERMANENT;
        else
            mTargetState = wifiState.ENABLED_TIMED;
    }

    public void disableWifi() {
        mTargetState = wifiState.DISABLED;
    }

    /**
     * The target state is not consulted, so a fresh or reset object is not ready until both
     * readings arrive.
     */
    public boolean isReady() {
        return mConfiguredState != wifiState.UNDEFINED && mDetectedState != wifiState.UNDEFINED;
    }

    public boolean isWifiEnabled() {
        // DISABLED, ERROR and UNDEFINED all count as not enabled.
        return mDetectedState == wifiState.ENABLED_PERMANENT || mDetectedState == wifiState.ENABLED_TIMED;
    }

    // True once a target state is set and it differs from the configured state
    public boolean isConfigChangeRequired() {
        // For example, configured ENABLED_TIMED with target ENABLED_PERMANENT gives true, while
        // configured DISABLED with target UNDEFINED gives false because nothing was requested.
        return mConfiguredState != mTargetState && mTargetState != wifiState.UNDEFINED;
    }

    // Stores the configured WiFi state together with its timeout
    public void updateConfigState(wifiState currentWifiConfiguration, long wifiTimeout) {
        mConfiguredState = currentWifiConfiguration;
        mTimeoutConfigured = wifiTimeout;
    }

    public void updateDetectedState(wifiState detectedWifiState, long wifiDetectedTimeout) {
        mDetectedState = detectedWifiState;
        mTimeoutDetected = wifiDetectedTimeout;
    }

    public wifiState getConfiguredState() {
        return mConfiguredState;
    }

    public wifiState getTargetState() {
        return mTargetState;
    }

    public wifiState getDetectedState() { return mDetectedState; }

    public long getTimeoutConfigured() {
        return mTimeoutConfigured;
    }

    public long getTimeoutDetected() {
        return mTimeoutDetected;
    }

    public String getDiagString() {
        // Timeouts appear only for the configured and detected lines, since the target state
        // carries none.
        return "  config:"  + mConfiguredState.toString() + " t:" + mTimeoutConfigured  + "\n" +
               "  target: "+ mTargetState.toString() +
               "\n  detected: " + mDetectedState.toString() +" t:" + mTimeoutDetected;
    }
}
