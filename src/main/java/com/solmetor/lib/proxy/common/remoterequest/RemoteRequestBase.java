package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataLong;

/**
 * logic for server requests:
 * - use a timer update to call {@link #update}
 * - {@link #update} starts {@link #requestAtServer} if no request is active
 * - {@link #onTimer} increments the counter and releases the next request after the update interval
 */
public abstract class RemoteRequestBase implements IRemoteRequest
{
    public static final String TAG = "RemoteRequestBase";
    public static boolean mIsFleetdevApp;

    /**
     * Counts onTimer ticks, not time. It equals seconds only when onTimer runs once per second.
     */
    protected int mInterval = 20;
    private int mCounter = 0;
    private boolean mReqActive = false;

    public void setRequestInterval(int seconds) {
        mInterval = seconds;
    }


    /**
     * @param dataMgrObject
     * should be called by the update-timer
     */
    public void update(final Object dataMgrObject)
    {
        // Checked before taking the lock, so an offline state never marks a request active.
        if (!isConnectedToServer())
            return;

        synchronized (this) {
            Trace.d(TAG, "update() mReqActive is " + Boolean.toString(mReqActive));
            if (mReqActive == false) {
                // try to get data from server
                Trace.d(TAG, "update() set mReqActive to true and send data request to server");
                mReqActive = true;
                // Runs while holding the lock on this, so onTimer waits until the send call
                // returns.
                requestAtServer(dataMgrObject);
            }
        }
    }

    /**
     * Check if the DataMgr indicates that we have a connection to the server.
     * If we have no connectivity then no requests should be send to the server.
     * @return true for the fleetdev app, or if DataMgr is present, int_ServerConnection is valid and != 0
     */
    public static boolean isConnectedToServer() {
        if (mIsFleetdevApp)
            return true;
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (dataMgr == null)
            return false;
        Signal signal = dataMgr.getSignal("int_ServerConnection");
        // Anything but VALID counts as disconnected.
        if (signal.getStatus() != SignalStatus.VALID)
            return false;
        try {
            FvDataLong valLong = (FvDataLong) signal.getValue();
            return (valLong.mValue != 0) ? true : false;
        } catch(Exception e) {
            return false;
        }
    }

    /** activates the next update which will call {@link #requestAtServer}.
     * should be called periodically to build in an automatic timer
     */
    public void onTimer()
    {
        // if mReqActive was set during the last timer, but the {@link #update} was
        // not called during the mInterval, we clear mReqActive to send a new
        // data request the next time update is called
        synchronized (this) {
            // Logs once per active period, on the fifth tick, to limit trace output.
            if (mCounter == 4)
                Trace.d(TAG, "onTimer() mReqActive is " + Boolean.toString(mReqActive) + ", mCounter = " + Integer.toString(mCounter));
            if (mReqActive) {
                // The counter advances only while a request is active. With the default 20, the
                // 20th tick after a send allows the next one. >= also covers an interval lowered
                // below the current count.
                if(++mCounter >= mInterval)  {
                    // reset timercounter only if mInterval ticks have passed
                    // until we got here, else call to {@link #update} would send a new request
                    // to the server although the last request is not yet handled by the server.
                    mCounter = 0;
                    mReqActive = false; // send a new request with the next {@link #update}
                    Trace.d(TAG, "onTimer() the next call to update() will request the data");
                }
            }
        }
    }

    public abstract void requestAtServer(Object dataMgrObject);
    public abstract void requestAtServer(Object dataMgrObject, long timeToLiveSeconds);
    public abstract void requestAtServer(Object dataMgrObject, long timeToLiveSeconds, String clientCtx);
}
