package com.torlerel.android.comp.systemctrl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.torlerel.lib.fleet.IFleetService;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

/**
 * Implement the SystemCtrl Component that determines the overall state of the
 * system from its activity and its charging state.
 *
 * <p> If the system runs on the batteries while idle and no service is bound,
 * the fleet service is stopped once the shutdown timeout has expired.
 */
public class CompSystemCtrl extends Component implements ISystemCtrl {

    /**
     * Sentinel for "never shut down": onTick stops counting and getTimeToShutdown returns this
     * value, so it never reaches 0.
     */
    public static final long SHUTDOWN_TIMEOUT_INFINITE = Long.MAX_VALUE;
    public static final String TAG = "SystemCtrl";
    private IFleetService mFleetService;
    private final SystemState mSystemState;
    private final PowerConnectionReceiver mPowerConnReceiver;
    private final ShutdownTimer mShutdownTimer;

    /*
     * Check if the Intent received is a charging or a discharging event.
     *
     * @param intentCharging The Intent to check.
     * @return true if it is a charging event, false otherwise.
     */
    boolean checkIsCharging(Intent intentCharging) {
        // A missing status only logs; getIntExtra then yields -1, which counts as not charging.
        if (!intentCharging.hasExtra(BatteryManager.EXTRA_STATUS)) {
            Log.w(TAG, "checkIsCharging: ACTION_BATTERY_CHANGED - no extra status");
        }

        // Are we charging / charged?
        int status = intentCharging.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Both CHARGING and FULL count as on external power; any other status, including -1, means
        // battery.
        return status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * Constructor
     *
     * @param name the component name
     * @param fleetService the fleet service this component runs in
     */
    public CompSystemCtrl(String name, IFleetService fleetService) {
        // SystemState starts as charging and active, so the initial state is ACTIVE until onLoad
        // and the active timeout change it.
        super(name);
        mFleetService = fleetService;
        mSystemState = new SystemState();
        mPowerConnReceiver = new PowerConnectionReceiver();
        mShutdownTimer = new ShutdownTimer();
    }

    /**
     * Implementation of super#onLoad()
     */
    @Override
    public void onLoad() {
        // These two subscriptions are the only requests trigger acts on; the service name is
        // SHORT_NAME, which equals TAG.
        Messaging.addSubscriber(1,
                new AppEventSubscriber(SHORT_NAME, "Update_REQ", mCompId, 0L));

        Messaging.addSubscriber(1,
                new AppEventSubscriber(SHORT_NAME, "Info_REQ", mCompId, 0L));

        // Retrieve the current Charging State
        IntentFilter filter = new
                IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // Register the receiver
        Intent curCharging = mFleetService.getContext().registerReceiver(null, filter);

        // Set the charging state
        mSystemState.setCharging(checkIsCharging(curCharging));

        // Register all PowerConnectionEvents
        IntentFilter powerfilter = new IntentFilter();
        // The earlier registerReceiver call has a null receiver and only reads the sticky battery
        // intent. Later plug and unplug changes arrive only through this receiver.
        powerfilter.addAction(Intent.ACTION_POWER_CONNECTED);
        powerfilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        mFleetService.getContext().registerReceiver(mPowerConnReceiver, powerfilter);
    }

    /**
     * Implementation of super#onShutdown()
     */
    @Override
    public void onShutdown() {
        Log.d(TAG, "unregistering Power Connection Receiver");

        // Only mPowerConnReceiver is registered, so it is the only receiver to remove here.
        mFleetService.getContext().unregisterReceiver(mPowerConnReceiver);
    }

    /**
     * Implementation of super#trigger(com.torlerel.rt.core.msg.ETFMessage)
     */
    @Override
    public void trigger(ETFMessage msg) {

        // Assumes every message delivered to this component carries an AppEvent payload.
        AppEvent event = (AppEvent) msg.getPayload();
        Log.d(TAG, "trigger: " + event.mService + "/"
                + event.mElement + "/"
                + event.mEvent);

        if (event.mService.equals(SHORT_NAME)) {
            if (event.mElement.equals("Update_REQ")) {
                // Only "Active" is honoured. Each one restarts the active timer, and the return to
                // idle happens only through the timeout in onTimer.
                if (event.mEvent.equals("Active")) {
                    // Set to Active
                    mSystemState.setActive(true);
                }
            } else if (event.mElement.equals("Info_REQ")) {
                if (event.mEvent.equals("State")) {
                    FvDataList fvdll = new FvDataList("List");
                    // Any data sent with the request is echoed back first in the reply, followed
                    // by the State entry.
                    if (event.mData != null) {
                        fvdll.insertItem(event.mData);
                    }
                    // The state is sent as the enum constant name: ACTIVE, IDLE_CHARGING or
                    // IDLE_BATTERY.
                    fvdll.insertItem(new FvDataString("State", mSystemState.getSystemState().name()));
                    sendReplyMessage(msg, SHORT_NAME, "Info_IND", "State", fvdll);
                }
            }
        }
    }

    /**
     * Implementation of super#onTimer(int)
     */
    @Override
    public void onTimer(int timerId) {
        // Assumes timer 1 fires once per second: the active timer gets 1000 ms per call and the
        // shutdown counter counts one second per call.
        final int TIMER_ID_SYSTEMCTRL = 1;
        if (timerId == TIMER_ID_SYSTEMCTRL) {
            // This runs before the shutdown check, so a tick that drops ACTIVE to IDLE_BATTERY
            // already counts toward shutdown.
            mSystemState.onTimer(1000L);
            // The bound flag is refreshed on every tick, before it is used in the shutdown
            // condition.
            mSystemState.setServiceBound(mFleetService.isBound());
            if (mSystemState.getSystemState() == State.IDLE_BATTERY && !mSystemState.isServiceBound()) {
                mShutdownTimer.onTick();
                // The counter starts at -1, so with the default 600 the time reaches 0 on the
                // 601st consecutive tick. It stays 0 afterwards, so stop() repeats on every later
                // tick while the condition holds.
                if (mShutdownTimer.getTimeToShutdown() == 0) {
                    // stop fleetservice
                    Log.i(TAG, "Shutdown timeout expired. Stopping service");
                    mFleetService.stop();
                }
            } else {
                // reset shutdown counter
                mShutdownTimer.reset();
            }
        }
    }

    // --- ISystemCtrl implementation -----------------------------------------
    /**
     * Implementation of
     * {@link ISystemCtrl#getCurrentState()}
     */
    @Override
    public State getCurrentState() {
        return mSystemState.getSystemState();
    }

    /**
     * Implementation of
     * {@link ISystemCtrl#isServiceBound()}
     */
    @Override
    public boolean isServiceBound() {
        return mSystemState.isServiceBound();
    }

    /**
     * Implementation of
     * {@link ISystemCtrl#isCharging()}
     */
    @Override
    public boolean isCharging() {
        return mSystemState.isCharging();
    }

    /**
     * Implementation of
     * {@link ISystemCtrl#isActive()}
     */
    @Override
    public boolean isActive() {
        return mSystemState.isActive();
    }

    /**
     * Implementation of
     * {@link ISystemCtrl#setActiveTimeout(long)}
     */
    @Override
    public void setActiveTimeout(long millis) {
        mSystemState.setActiveTimeout(millis);
    }

    /**
     * Implementation of
     * {@link ISystemCtrl#getActiveTimeout()}
     */
    @Override
    public long getActiveTimeout() {
        return mSystemState.getActiveTimeout();
    }

    /**
     * Implementation of
     * {@link ISystemCtrl#setShutdownTimeout(long)}
     */
    @Override
    public void setShutdownTimeout(long secs) {
        // ShutdownTimer treats this value as seconds, one per onTimer tick.
        mShutdownTimer.setShutdownTimeout(secs);
    }

    /**
     * Implementation of
     * {@link ISystemCtrl#getShutdownTimeout()}
     */
    @Override
    public long getShutdownTimeout() {
        return mShutdownTimer.getShutdownTimeout();
    }

    /**
     * Implementation of
     * {@link ISystemCtrl#isShutdownTimerRunning()}
     */
    @Override
    public boolean isShutdownTimerRunning() {
        return mShutdownTimer.isShutdownTimerRunning();
    }

    /**
     * Implementation of
     * {@link ISystemCtrl#getTimeToShutdown()}
     */
    @Override
    public long getTimeToShutdown() {
        return mShutdownTimer.getTimeToShutdown();
    }

    // --- Internal classes ---------------------------------------------------
    /**
     * Receiver to catch PowerConnectionEvents
     */
    public class PowerConnectionReceiver extends BroadcastReceiver {

        /**
         * Implementation of
         * {@link android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent) }
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter delivers only POWER_CONNECTED and POWER_DISCONNECTED; any action other
            // than CONNECTED counts as battery.
            mSystemState.setCharging(intent.getAction()
                    .equals(Intent.ACTION_POWER_CONNECTED));
        }
    }

    /**
     * Implement the ShutdownTimer
     *
     */
    private static class ShutdownTimer {

        /**
         * -1 means reset. The first tick makes it 0, so the full timeout is counted from that
         * tick.
         */
        private long mShutdownCounter = -1;
        /**
         * 600 ticks of one second each, about 10 minutes.
         */
        private long mShutdownTimeout = 600;    // seconds; default == 10min

        /**
         * Set the Shutdown Timeout. Set to {@link #SHUTDOWN_TIMEOUT_INFINITE}
         * to disable the shutdown timer.
         *
         * @param shutdownTimeoutSecs The Shutdown Timeout in seconds.
         */
        synchronized void setShutdownTimeout(long shutdownTimeoutSecs) {
            mShutdownTimeout = shutdownTimeoutSecs;
        }

        /**
         * @return The Shutdown timeout.
         */
        synchronized long getShutdownTimeout() {
            return mShutdownTimeout;
        }

        /**
         * Is the Shutdown Timer running.
         *
         * @return true if it is running, false if
         * {@link #setShutdownTimeout(long)}} is set to
         * {@link #SHUTDOWN_TIMEOUT_INFINITE}.
         */
        synchronized boolean isShutdownTimerRunning() {
            if (mShutdownTimeout == SHUTDOWN_TIMEOUT_INFINITE) {
                return false;
            }

            // Reports false right after a reset (-1) and on the first tick (0); it is true only
            // from the second tick on.
            return mShutdownCounter > 0;
        }

        /**
         * @return The time to shutdown in seconds or
         * {@link #SHUTDOWN_TIMEOUT_INFINITE} if set to {@link #SHUTDOWN_TIMEOUT_INFINITE}.
         */
        synchronized long getTimeToShutdown() {
            if (mShutdownTimeout == SHUTDOWN_TIMEOUT_INFINITE) {
                return SHUTDOWN_TIMEOUT_INFINITE;
            } else if (mShutdownCounter > mShutdownTimeout) {
                // Clamps any overshoot so callers never see a negative time.
                return 0;
            } else {
                // With a timeout of 600, counter -1 gives 601 and counter 0 gives 600.
                return mShutdownTimeout - mShutdownCounter;
            }
        }

        /**
         * Count 1 shutdown timeout period up. Will have no effect if set to
         * {@link #SHUTDOWN_TIMEOUT_INFINITE}.
         */
        synchronized void onTick() {
            if (mShutdownTimeout != SHUTDOWN_TIMEOUT_INFINITE) {
                // While the timeout is infinite the counter stays put, so the time never reaches
                // 0.
                mShutdownCounter++;
            }
        }

        /**
         * Resets the shutdown counter.
         */
        synchronized void reset() {
            mShutdownCounter = -1;
        }
    }

    /**
     * Holds the SystemState
     */
    private class SystemState {

        private boolean mIsServiceBound = false;
        /**
         * This default only seeds the constructor; onLoad overwrites it with the real battery
         * status.
         */
        private boolean mIsCharging = true;
        private boolean mIsActive = true;
        private State mSystemState;
        private long mActiveTimer = 0;
        private long mActiveTimeout = 60000;

        /**
         * Constructor, determines the initial system state.
         */
        public SystemState() {
            // The initial state is assigned directly, so no State_IND is sent for it.
            mSystemState = determineSystemState();
        }

        /**
         * Sets a boolean value indicating that a component is bound to right
         * system service.
         *
         * @param bound <code>true</code> when a component is bound, otherwise
         * <code>false</code>.
         */
        synchronized void setServiceBound(boolean bound) {
            // Logs only on a change, but the value is stored on every tick.
            if (bound != mIsServiceBound) {
                Log.d(TAG, "Set Service Bind State: "
                        + (bound ? "bound" : "unbound"));
            }
            mIsServiceBound = bound;
        }

        /**
         * @return <code>true</code> if a component is bound to something to
         * stop the local service. When a value of <code>false</code> is
         * returned the system is in a state where the service can be stopped.
         */
        synchronized boolean isServiceBound() {
            return mIsServiceBound;
        }

        /**
         * Set the Charging State of the system. Will update the system state if
         * necessary.
         *
         * @param charging The charging state.
         */
        synchronized void setCharging(boolean charging) {
            Log.d(TAG, "Set Charging State: "
                    + (charging ? "charging" : "battery"));
            mIsCharging = charging;

            // A resulting State_IND is sent while this object's lock is held.
            updateSystemState();
        }

        /**
         * @return True if the system is charging, false otherwise.
         */
        synchronized boolean isCharging() {
            return mIsCharging;
        }

        /**
         * Set if the system is in active state (e.g. due to user interaction).
         * Will update the system state if necessary.
         *
         * @param active True if it is active.
         */
        synchronized void setActive(boolean active) {
            Log.d(TAG, "Set Active State: "
                    + (active ? "active" : "idle"));
            mIsActive = active;
            // Both directions zero the timer, so every Active request restarts the full timeout.
            mActiveTimer = 0;

            updateSystemState();
        }

        /**
         * @param millis The timeout to disable IsActive state.
         */
        synchronized void setActiveTimeout(long millis) {
            Log.d(TAG, "Set Active Timeout: "
                    + millis);
            mActiveTimeout = millis;
        }

        /**
         * @return The IsActive timeout.
         */
        synchronized long getActiveTimeout() {
            return mActiveTimeout;
        }

        /**
         * @return True if the system is active, false otherwise.
         */
        synchronized boolean isActive() {
            return mIsActive;
        }

        /**
         * To be called periodically to check if IsActive flag should be reset.
         *
         * @param millis milliseconds passed since last call.
         */
        synchronized void onTimer(long millis) {
            if (mIsActive) {
                mActiveTimer += millis;
                // Strictly greater: with 60000 ms and 1000 ms ticks, the state goes idle on the
                // 61st tick. A timeout of 0 goes idle on the first tick.
                if (mActiveTimer > mActiveTimeout) {
                    Log.d(TAG, "Active State timed out");
                    // setActive is synchronized on the same object; Java locks are reentrant, so
                    // this call does not block.
                    setActive(false);
                }
            }
        }

        /**
         * @return system state object
         */
        synchronized State getSystemState() {
            return mSystemState;
        }

        /**
         * @return current state determined from underlying state values
         */
        private State determineSystemState() {
            State s;
            // Activity takes precedence, so the charging state only matters once the system is
            // idle.
            if (mIsActive) {
                s = State.ACTIVE;
            } else if (mIsCharging) {
                s = State.IDLE_CHARGING;
            } else {
                s = State.IDLE_BATTERY;
            }
            return s;
        }

        /**
         * update current state, inform about state change, if applicable.
         */
        private void updateSystemState() {
            State oldState = mSystemState;
            State newState = determineSystemState();

            // An event is sent only on a real change; a repeated Active or an unchanged charging
            // value sends nothing.
            if (newState != oldState) {
                mSystemState = newState;

                onSystemStateChanged(oldState, newState);
            }
        }
    }

    /**
     * Notify that the System State changed. Fires an IND-Message to notify.
     *
     * @param from The System State changed from.
     * @param to The System State changed to.
     */
    void onSystemStateChanged(State from, State to) {
        Log.i(TAG, "System State changed from " + from.toString() + " to " + to.toString());

        FvDataList fvdll = new FvDataList("List");
        fvdll.insertItem(new FvDataString("OldState", from.name()));
        fvdll.insertItem(new FvDataString("NewState", to.name()));

        // Public broadcast to all subscribers, carrying both states as enum names.
        sendPublicAppEventMessage(SHORT_NAME, "State_IND", "Changed", fvdll);
    }
}
