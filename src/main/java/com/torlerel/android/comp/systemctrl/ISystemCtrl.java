package com.torlerel.android.comp.systemctrl;

/**
 * Read-only view of CompSystemCtrl; the shutdown values are seconds counted in timer ticks.
 */
public interface ISystemCtrl {

    /**
     * This service name is used for the subscriptions, requests and State_IND events. Changing
     * CompSystemCtrl.TAG changes it too.
     */
    public static final String SHORT_NAME = CompSystemCtrl.TAG;

    /**
     * The State of the overall System State Machine.
     */
    public enum State {

        /**
         * There is activity, e.g. user interaction.
         */
        ACTIVE,
        /**
         * Running on car battery while charging.
         */
        IDLE_CHARGING,
        /**
         * Running on internal batteries solely.
         */
        IDLE_BATTERY
    }

    /**
     * @return The current state of the System. 
     */
    public abstract State getCurrentState();

    /**
     * @return true if the service is bound, otherwise false.
     */
    public abstract boolean isServiceBound();

    /**
     * @return True if the system is charging, false otherwise.
     */
    public abstract boolean isCharging();

    /**
     * @return True if the system is active, false otherwise.
     */
    public abstract boolean isActive();

    /**
     * Set the ActiveState timeout.
     *
     * @param millis The timeout to set the {@link State#ACTIVE} state to false.
     */
    public abstract void setActiveTimeout(long millis);

    /**
     * @return The IsActive timeout.
     */
    public abstract long getActiveTimeout();

    /**
     * Set the Shutdown Timeout. Set to {@link CompSystemCtrl#SHUTDOWN_TIMEOUT_INFINITE} to disable the
     * shutdown timer.
     *
     * @param secs The Shutdown Timeout in seconds.
     */
    public abstract void setShutdownTimeout(long secs);

    /**
     * @return The Shutdown timeout.
     */
    public abstract long getShutdownTimeout();

    /**
     * Is the Shutdown Timer running.
     *
     * @return true if it is running, false if
     * {@link #setShutdownTimeout(long)}} is set to
     * {@link CompSystemCtrl#SHUTDOWN_TIMEOUT_INFINITE}.
     */
    public abstract boolean isShutdownTimerRunning();

    /**
     * @return The time to shutdown in seconds or
     * {@link CompSystemCtrl#SHUTDOWN_TIMEOUT_INFINITE} if set to {@link CompSystemCtrl#SHUTDOWN_TIMEOUT_INFINITE}.
     */
    public abstract long getTimeToShutdown();
    
}
