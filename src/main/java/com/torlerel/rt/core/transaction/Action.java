package com.torlerel.rt.core.transaction;

import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;

/**
 * Base for one step of a Transaction. Subclasses report completion through the return value of
 * start and onResult, and report failure by throwing.
 */
public abstract class Action {
    public final static int TIMEOUT_INFINITE = -1;

    protected final String mName;
    protected int mTimeout;
    protected FvDataList mActionParameters;

    public Action(String name, int timeout, FvDataList parameters) {
        mName = name;
        mTimeout = timeout;
        // The action keeps its own "Params" list rather than holding the caller's list.
        mActionParameters = new FvDataList("Params");
        mActionParameters.insertAll(parameters);
    }

    public String getName() {
        return mName;
    }

    public FvDataList getParameters() {
        return mActionParameters;
    }

    /**
     * Only a positive timeout counts down, so 0 and TIMEOUT_INFINITE never expire. With 500 and
     * steps of 200, the third call leaves -100 and returns true. Any later call returns false.
     */
    public boolean triggerTimer(int elapsed) {
        // Decrease timer if >0
        if (mTimeout > 0) {
            mTimeout -= elapsed;
            return (mTimeout <= 0);
        } else {
            return false;
        }
    }

    /**
     * Start the action.
     * @param transaction The transaction the action is running in
     * @param results The results list to write action results to
     * @return True - The action is complete, False - The action is still running
     * @throws ActionFailedException
     */
    public abstract boolean start(Transaction transaction, FvDataList results) throws ActionFailedException;

    /**
     * Called when a response event arrives.
     * @param event The event which arrived
     * @param transaction The transaction the action is running in
     * @param results The results list to write action results to
     * @return True - The action is complete, False - The action is still running
     * @throws ActionFailedException
     */
    public abstract boolean onResult(AppEvent event, Transaction transaction, FvDataList results) throws ActionFailedException;
}
