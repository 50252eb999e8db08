package com.solmetor.lib.proxy.common.appmgr;

/**
 * Supports restricting the invocation of a {@link Runnable} to a simple time budget.
 * The {@link Runnable} {@link #runThrottled(Runnable) can be set} at any point, if the current time budget is not 0 its
 * execution is throttled, otherwise it is invoked immediately.
 * The max rate that the runnable is invoked is one per time budget length.
 * The {@link #onTimer(int)} function must be regularly called. The timer and the time budget must be the same value (e.g. msec per timer).
 */
public class ThrottledRunner
{
    /**
     * -1 means no budget is running, so the first call runs at once. With a guardTime of 0 or less
     * the timer is never positive, so every call runs immediately.
     */
    private int timer = -1;
    private final int guardTime;
    private Runnable retainedRunnable;

    /**
     * Constructor
     *
     * @param guardTime guardTime (e.g. msec per timer).
     */
    public ThrottledRunner(int guardTime)
    {
        this.guardTime = guardTime;
    }

    /**
     * To be called regularly (e.g. by a timer), decrease the runner's time budget and triggers the execution
     * of the {@link Runnable} if the time budget falls to or below zero.
     *
     * @param deltaMsec time passed since last call (e.g. delta msec)
     */
    public void onTimer(int deltaMsec)
    {
        Runnable r = onTimerImpl(deltaMsec);
        if (r != null)
        {
            r.run();
        }
    }

    /**
     * Only picks the runnable under the lock. onTimer runs it afterwards without holding the lock.
     */
    private synchronized Runnable onTimerImpl(int deltaMsec)
    {
        // Counts down only while positive and stops at zero or below until the next runThrottled
        // or the next retained run, which both restart the budget.
        // Example: guardTime 5 with ticks of 1: a call at tick 2 is retained and runs at tick 7.
        if (timer > 0 && (timer -= deltaMsec) <= 0 && retainedRunnable != null)
        {
            Runnable ret = retainedRunnable;
            retainedRunnable = null;
            timer = guardTime;
            return ret;
        }
        else
        {
            return null;
        }
    }

    /**
     * Executes runnable throttled.
     *
     * @param runnable runnable to execute
     */
    public void runThrottled(Runnable runnable)
    {
        Runnable r = runThrottledImpl(runnable);
        if (r != null)
        {
            r.run();
        }
    }

    private synchronized Runnable runThrottledImpl(Runnable runnable)
    {
        if (runnable == null)
        {
            return null;
        }
        if (timer > 0)
        {
            retainedRunnable = runnable;
            runnable = null;
        }
        // Even a retained call restarts the budget, so calls arriving faster than guardTime keep
        // postponing the run. Only the latest retained runnable survives.
        timer = guardTime;
        return runnable;
    }
}
