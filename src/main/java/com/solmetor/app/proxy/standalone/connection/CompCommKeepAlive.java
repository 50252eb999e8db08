/*
 * Sends a keep-alive macro with driver, navigation and tour data on a schedule counted in ticks of
 * timer 1. The spacing between sends comes from a server config item, and which item is used
 * depends on whether the phone is roaming. The roaming flag bRoaming and the cached mConfig are
 * shared by three paths: the timer, the config-change trigger and the connectivity broadcast
 * receiver. checkRoamingState and updateConfig call each other: a roaming change rebuilds the
 * config, and building the config first resolves the roaming flag if it is still unknown. onLoad
 * must run before onShutdown, since the receiver registered in one is unregistered in the other.
 */
package com.solmetor.app.proxy.standalone.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.torlerel.android.comp.config.ConfigErrorCodes;
import com.torlerel.android.comp.config.IConfig;
import com.torlerel.android.util.DriverIdHelper;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.util.StringUtils;

/**
 * Component which periodically sends KAL messages to the server.
 *
 * The interval of sending KAL messages can be set on the server. The roaming state is checked every KAL_ROAMING_CHECK timer ticks.
 * p_hTrackInterval.....interval when not roaming
 * p_rTrackInterval.....interval when roaming
 *
 * If p_*TrackInterval is not set on the server for some reason, the following defaults are used:
 * DEFAULT_KAL_INTERVAL.....default interval when not roaming
 * DEFAULT_KAL_INTERVAL_ROAMING.....default interval when roaming
 *
 * A configured interval is limited to the range MIN_KAL_INTERVAL..MAX_KAL_INTERVAL.
 */
public class CompCommKeepAlive extends Component {

    public static final String TAG = "KAL";

    // time after start of comp (to make sure, signals. etc are initialized)
    private static final int KAL_OFFSET = 10;

    // timer ticks between two roaming checks
    private static final int KAL_ROAMING_CHECK = 30;


    /**
     * Fallback intervals in timer ticks, used when the interval item is missing, not a long, or
     * the Config component is absent; a bare KeepAliveConfig also starts at the non-roaming value.
     */
    private static final int DEFAULT_KAL_INTERVAL = 60;
    private static final int DEFAULT_KAL_INTERVAL_ROAMING = 300;

    /**
     * A configured value outside this range is clamped to the nearest bound, e.g. 10 becomes 30
     * and 5000 becomes 3600.
     */
    private static final int MIN_KAL_INTERVAL = 30;
    private static final int MAX_KAL_INTERVAL = 3600;

    private static final int MIN_KAL_INTERVAL_ROAMING = 30;
    private static final int MAX_KAL_INTERVAL_ROAMING = 3600;


    // counts the timer ticks
    private int mCommCounter = 0;
    /**
     * Null until the first roaming check; while null, getConfig and updateConfig resolve it before
     * choosing which interval item to read.
     */
    Boolean bRoaming = null;

    /**
     * Interval for the current roaming state; replaced with a new object each time updateConfig
     * runs with a known roaming flag.
     */
    private KeepAliveConfig mConfig;

    private Context mContext;

    /**
     * Created once so that the same instance is registered in onLoad and unregistered in
     * onShutdown.
     */
    private final RoamingListener mRoamingListener;


    /**
     * @param id      Component ID chosen by the application developer
     * @param context the android context to interact with
     */
    public CompCommKeepAlive(String id, Context context) {
        super(id);
        mContext = context;
        mRoamingListener = new RoamingListener();
    }


    /**
     * Subscribes to config changes
     */
    @Override
    public void onLoad() {
        // need to subscribe to config changes
        Messaging.addSubscriber(1,
                new AppEventSubscriber("Config", "DB", "Changed_IND", mCompId, 0L));

        // New_IND is subscribed as well as Changed_IND, so an interval item first created on the
        // server after start also takes effect.
        Messaging.addSubscriber(1,
                new AppEventSubscriber("Config", "DB", "New_IND", mCompId, 0L));

        IntentFilter f = new IntentFilter();
        f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Every connectivity change leads to a roaming check, but the config is rebuilt only if
        // the roaming flag actually flips.
        mContext.registerReceiver(mRoamingListener, f);
    }



    @Override
    public void onShutdown() {
        // Android throws IllegalArgumentException for a receiver that was never registered, so
        // this relies on onLoad having run.
        mContext.unregisterReceiver(mRoamingListener);
    }



    /**
     * If any of the "*TrackInterval" config items has changed, fetch the new interval
     *
     * @param msg incoming message
     */
    @Override
    public void trigger(ETFMessage msg) {

        AppEvent evt = (AppEvent) msg.getPayload();
        // Events other than creation or change of a config DB item are ignored.
        if (!evt.mService.equals("Config")
                || !evt.mElement.equals("DB")
                || !(evt.mEvent.equals("Changed_IND") || evt.mEvent.equals("New_IND"))) {
            return;
        }

        if (evt.mData instanceof FvDataList) {

            FvDataList fvDataList = (FvDataList) evt.mData;
            String cfgItemName = fvDataList.getValueAsString("Name", "n/a");

            // Either item causes a reload, but updateConfig reads only the item that matches the
            // current roaming state, so a change to the other item has no effect until roaming
            // flips.
            if (cfgItemName.equals("p_hTrackInterval") || cfgItemName.equals("p_rTrackInterval")) {
                updateConfig();
            }
        }

    }


    @Override
    public void onTimer(int timerId) {

        // Only timer 1 drives the keep-alive schedule.
        if (timerId != 1) {
            return;
        }

        // The counter advances before the null checks, so ticks keep counting while config or
        // DataMgr are missing and the send schedule does not shift.
        mCommCounter ++;

        KeepAliveConfig kalConfig = getConfig();
        IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");

        if (kalConfig == null) {
            Trace.e(TAG, "kalConfig == null");
            return;
        }

        if (dataMgr == null) {
            Trace.e(TAG, "dataMgr == null");
            return;
        }

        // Polls roaming at ticks 30, 60, 90 and so on, in addition to the broadcast-driven checks.
        if (mCommCounter % KAL_ROAMING_CHECK == 0) {
            checkRoamingState();
        }

        // a bit of offset to make sure all other comp are initialized
        if (mCommCounter == KAL_OFFSET
                || (((mCommCounter - KAL_OFFSET) % kalConfig.interval) == 0)) {

            // Reached at tick 10 and then every interval ticks after it, e.g. with interval 60 at
            // ticks 10, 70 and 130. If the interval changes to 300 at tick 100, the next send is
            // at tick 310. Before tick 10 the remainder is negative and never zero, since every
            // path leaves the interval at 30 or more.
            try {
                Trace.d(TAG, "KAL Timer: ");
                sendKeepalive(dataMgr);
            } catch (Exception e) {
                // Any exception while reading signals or sending, such as a signal holding a value
                // of an unexpected type, skips only this tick's keep-alive.
                Trace.e(TAG, "Exception in KAL Timer", e);
            }
        }

    }

    /**
     * Sends the Keepalive.
     */
    private void sendKeepalive(IDataMgr dataMgr) {

        // Each value below keeps its default when its signal is absent or not VALID, so the macro
        // is still built with every field.
        String driverId = "";
        String driverId1 = DriverIdHelper.getDriver1IdFromDataMgr();
        int distNav = 0;
        String dest = "";
        float lat = 181;
        float lon = 91;
        long eta = 0;
        String activeTrip = "";
        String activeGoal = "";

        // driverId stays empty when the helper returns null.
        if (driverId1 != null) {
            driverId = DriverIdHelper.getDriver1IdFromDataMgr();
        }

        Signal sigDist = dataMgr.getSignal("int_NavDistToDest");
        Signal sigDest = dataMgr.getSignal("int_NavDest");
        Signal sigDestLat = dataMgr.getSignal("int_NavDestLat");
        Signal sigDestLon = dataMgr.getSignal("int_NavDestLong");
        Signal sigDestETA = dataMgr.getSignal("int_NavDestETA");

        Signal sigActiveTour = dataMgr.getSignal("int_curTour");
        Signal sigActiveStop = dataMgr.getSignal("int_curTourStop");

        if (sigDist != null
                && sigDist.getStatus() == SignalStatus.VALID) {
            // The long signal value is narrowed to int.
            distNav = (int) ((FvDataLong) sigDist.getValue()).mValue;
        }

        if (sigDest != null
                && sigDest.getStatus() == SignalStatus.VALID) {
            IFvData fvData = sigDest.getValue();
            dest = fvData.getValue();
            dest = StringUtils.cleanInvalidCharsFromString(dest);
        }

        if (sigDestLat != null
                && sigDestLat.getStatus() == SignalStatus.VALID) {
            lat = ((FvDataFloat) sigDestLat.getValue()).mValue;
        }

        if (sigDestLon != null
                && sigDestLon.getStatus() == SignalStatus.VALID) {
            lon = ((FvDataFloat) sigDestLon.getValue()).mValue;
        }

        if (sigDestETA != null
                && sigDestETA.getStatus() == SignalStatus.VALID) {
            eta = ((FvDataLong) sigDestETA.getValue()).mValue;
        }

        if (sigActiveTour != null
                && sigActiveTour.getStatus() == SignalStatus.VALID) {
            IFvData fvData = sigActiveTour.getValue();
            activeTrip = fvData.getValue();
            // remove invalid chars
            activeTrip = StringUtils.cleanInvalidCharsFromString(activeTrip);

            // get only the string after the last '.'
            try {
                // Keeps only the text after the last dot; a trailing dot yields an empty string,
                // and any exception in this step also leaves it empty.
                int idx = activeTrip.lastIndexOf('.');
                if (idx >= 0 && idx < activeTrip.length()) {
                    activeTrip = activeTrip.substring(idx + 1);
                }
            } catch (Exception ignored) {
                activeTrip = "";
            }

            // cut from the end
            int lastNChars = 12;
            int startIndex = Math.max(0, activeTrip.length() - lastNChars);
            // Keeps at most the last 12 characters, e.g. "A.tour.0000123456789" becomes
            // "0000123456789" (13 characters) after the dot step and "000123456789" here.
            activeTrip = activeTrip.substring(startIndex);
        }

        if (sigActiveStop != null
                && sigActiveStop.getStatus() == SignalStatus.VALID) {
            IFvData fvData = sigActiveStop.getValue();
            activeGoal = fvData.getValue();
            // remove invalid chars
            activeGoal = StringUtils.cleanInvalidCharsFromString(activeGoal);

            // get only the string after the last '.'
            try {
                // Same trimming as for the active tour: the part after the last dot, then at most
                // the last 12 characters.
                int idx = activeGoal.lastIndexOf('.');
                if (idx >= 0 && idx < activeGoal.length()) {
                    activeGoal = activeGoal.substring(idx + 1);
                }
            } catch (Exception ignored) {
                activeGoal = "";
            }

            // cut from the end
            int lastNChars = 12;
            int startIndex = Math.max(0, activeGoal.length() - lastNChars);
            activeGoal = activeGoal.substring(startIndex);
        }

        GatsMacroSender.sendKeepAliveAsMacro58(driverId, distNav, dest, lat, lon, eta, activeTrip, activeGoal);

    }


    /**
     * Builds the config on first use and caches it; synchronized on this instance, together with
     * updateConfig, so the two do not build mConfig at the same time.
     */
    private synchronized KeepAliveConfig getConfig() {
        if (mConfig == null) {
            if (bRoaming == null) {
                // When the flag changes this already calls updateConfig, so the following call
                // rebuilds the config a second time with the same result.
                checkRoamingState();
            }

            updateConfig();
            if (mConfig == null) {
                Trace.w(TAG, "Using default config values");
                // A default object with the non-roaming interval that is not stored in mConfig, so
                // the next tick tries again.
                return new KeepAliveConfig();
            }
        }
        return mConfig;
    }

    private synchronized void updateConfig() {
        if (bRoaming == null) {
            // the roaming check sets bRoaming and then calls updateConfig again
            checkRoamingState();
            // The nested call has already built mConfig for the resolved state, so building it
            // here again is not needed.
            return;
        }

        // mConfig is replaced before the lookup, so every branch below leaves a non-null config.
        mConfig = new KeepAliveConfig();

        IConfig configService = (IConfig) Runtime.getComponent("Config");
        if (configService != null) {

            IConfig.ConfigResult configItemResult;
            if (bRoaming) {
                // roaming
                configItemResult = configService.getConfigItem("CPARAMS", "p_rTrackInterval");
            } else {
                // home network
                configItemResult = configService.getConfigItem("CPARAMS", "p_hTrackInterval");
            }

            // Only a long-valued item is accepted; any other error code or value type falls back
            // to the default for the current roaming state.
            if (configItemResult.mResultCode == ConfigErrorCodes.OK
                    && configItemResult.mFvConfigItem instanceof FvDataLong) {

                int interval = (int) ((FvDataLong) configItemResult.mFvConfigItem).mValue;

                if (interval < MIN_KAL_INTERVAL) {
                    Trace.e(TAG, "Configured KAL interval too low: " + interval + ", setting interval to min: " + MIN_KAL_INTERVAL);
                    interval = MIN_KAL_INTERVAL;
                } else if (interval > MAX_KAL_INTERVAL) {
                    Trace.e(TAG, "Configured KAL interval too high: " + interval + ", setting interval to max: " + MAX_KAL_INTERVAL);
                    interval = MAX_KAL_INTERVAL;
                }
                mConfig.interval = interval;

            } else {
                // fallback to default when nothing is configured
                if (bRoaming) {
                    // Roaming falls back to 300 ticks, the home network to 60.
                    mConfig.interval = DEFAULT_KAL_INTERVAL_ROAMING;
                } else {
                    mConfig.interval = DEFAULT_KAL_INTERVAL;
                }
                Trace.e(TAG, "Server config not found -> using defaults");
            }
        } else {
            if (bRoaming) {
                mConfig.interval = DEFAULT_KAL_INTERVAL_ROAMING;
            } else {
                mConfig.interval = DEFAULT_KAL_INTERVAL;
            }
            Trace.e(TAG, "Config component not found -> using defaults");
        }
    }


    /**
     * Reads the roaming flag from TelephonyManager and rebuilds the config only when it differs
     * from the stored flag; the first call always differs because bRoaming starts as null.
     */
    private void checkRoamingState() {
        TelephonyManager telMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        // without telephony service only the first check is done (roaming assumed)
        if (bRoaming != null && telMgr == null) {
            return;
        }

        // Boxing a boolean yields Boolean.TRUE or Boolean.FALSE, so the reference comparison below
        // acts as value equality, and a null bRoaming always differs.
        Boolean isRoaming = (telMgr != null) ? telMgr.isNetworkRoaming() : true;
        if (bRoaming != isRoaming) {
            bRoaming = isRoaming;
            updateConfig();
        }
    }


    /**
     * Mutable holder for the interval in timer ticks, starting at the non-roaming default.
     */
    private static class KeepAliveConfig {
        int interval = DEFAULT_KAL_INTERVAL;
    }

    public class RoamingListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent contents are ignored; only the current TelephonyManager roaming flag
            // decides whether the config changes.
            checkRoamingState();
        }

    }

}
