package com.solmetor.lib.proxy.common.appmgr;

import com.torlerel.rt.core.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Functions like single throttled runners, but each runner is invoked based on a unique handle.
 * A default guard time is used.
 */
public class ThrottledRunnerMgr
{
    private int mDefaultGuardTime = 5;

    private HashMap<String, ThrottledRunner> mRunners = new HashMap<>();

    /**
     * Constructor
     * @param defaultGuardTime default guard time to use in case not explicitly set.
     */
    public ThrottledRunnerMgr(Integer defaultGuardTime)
    {
        mDefaultGuardTime = defaultGuardTime;
    }

    /**
     * To be called regularly (e.g. by a timer), decreases the time budget[s] and triggers the execution
     * of the {@link Runnable} if any time budget falls to or below zero.
     *
     * @param deltaMsec time passed since last call (e.g. delta msec)
     */
    public synchronized void onTimer(int deltaMsec)
    {
        // Due runnables run on the calling thread one after another while this manager's lock is
        // held.
        for (Map.Entry<String, ThrottledRunner> entry : new ArrayList<>(mRunners.entrySet()))
        {
            entry.getValue().onTimer(deltaMsec);
        }
    }

    /**
     * Sets the runnable for the given handle.
     * @param runner
     * @param handle a unique handle for the time budget
     */
    public void runThrottled(Runnable runner, String handle)
    {
        runThrottled(runner, handle, mDefaultGuardTime);
    }

    /**
     * Sets the runnable for the given handle.
     *
     * @param runner
     * @param handle a unique handle for the time budget
     * @param guardTime The guard time to set if the handle is used the first time
     */
    public synchronized void runThrottled(Runnable runner, String handle, int guardTime)
    {
        // A null runner or an empty handle is ignored without any effect.
        if (runner == null || StringUtils.isEmpty(handle))
        {
            return;
        }

        ThrottledRunner throttledRunner = mRunners.get(handle);
        // guardTime applies only when a handle is first seen. Later calls reuse that runner and
        // its guard time, and runners are never removed.
        if (throttledRunner == null)
        {
            throttledRunner = new ThrottledRunner(guardTime);
            mRunners.put(handle, throttledRunner);
        }
        if (throttledRunner != null)
        {
            throttledRunner.runThrottled(runner);
        }
    }
}
