/*
 * Runs a fixed list of actions one after another and builds an FvDataList context record as it
 * goes. start() resets the context with the name, the parameters and an empty "Actions" list, then
 * nextAction() starts the actions in order; an action that completes at start or through onResult
 * leads to the next one, an ActionFailedException fails the whole transaction, and an expired
 * action timer times it out. The outcome is written as a Status at the top of the context and
 * reported to the optional Listener and to the future from startWithFuture. A non-null action
 * iterator marks the transaction as running, and end() clears it along with the per-action state.
 */
package com.torlerel.rt.core.transaction;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.util.SettableFuture;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;

public class Transaction {
    public static final String TAG = "Transaction";

    private final List<Action> mActions;
    private final String mName;
    private final String mGroup;
    private final Listener mListener;

    /**
     * Only created by startWithFuture; end() does not clear it.
     */
    private SettableFuture<FvDataList> mPromise;
    private Iterator<Action> mActionIterator;
    private FvDataList mParameters;

    /**
     * The action now running, the results list handed to it, and its record inside the context's
     * "Actions" list.
     */
    private Action mCurrentAction;
    private FvDataList mCurrentActionResults;
    private FvDataList mCurrentActionCtx;
    private FvDataList mContext;

    private Transaction(String name, String group, Listener listener, List<Action> actions) {
        mName = name;
        mGroup = group;
        mListener = listener;
        mActions = actions;
    }

    public FvDataList getParameters() {
        return mParameters;
    }

    String getName() {
        return mName;
    }

    String getGroup() {
        return mGroup;
    }

    FvDataList getContext() {
        return mContext;
    }

    /**
     * A call made while running is logged and ignored; otherwise the previous context is replaced,
     * so each run gets a fresh record.
     */
    void start(FvDataList parameters) {
        if (isRunning()) {
            Trace.e(TAG, "start(): already running!");
            return;
        }
        mContext = new FvDataList("Transaction");
        mContext.insertItem(new FvDataString("Name", mName));
        mParameters = new FvDataList("Params");
        mParameters.insertAll(parameters);
        mContext.insertItem(mParameters);
        mContext.insertItem(new FvDataList("Actions"));
        mActionIterator = mActions.iterator();
        // If every action completes at start, the whole chain, including success(), finishes
        // before this call returns.
        nextAction();
    }

    Future<FvDataList> startWithFuture(FvDataList parameters) {
        // The promise is created before start() so that a chain finishing synchronously can still
        // set it.
        mPromise = new SettableFuture<>();
        start(parameters);
        return mPromise;
    }

    /**
     * Events arriving when no action is current are dropped; only the current action sees the
     * event.
     */
    void onResult(AppEvent result) {
        if (mCurrentAction != null) {
            try {
                if (mCurrentAction.onResult(result, this, mCurrentActionResults)) {
                    // Action finished successfully
                    // start next one
                    mCurrentActionCtx.insertItem(new FvDataString("Status", "Success"));
                    // The status is written into the finished action's record before the next
                    // action's record is created.
                    nextAction();
                }
            } catch (ActionFailedException e) {
                // Action failed --> Fail transaction
                mCurrentActionCtx.insertItem(new FvDataString("Status", "Failure"));
                failure(e);
            }
        }
    }

    /**
     * Only the current action's countdown advances. For example, with a timeout of 500, three
     * ticks of 200 leave 300, then 100, then -100, and the third tick times out; TIMEOUT_INFINITE
     * never fires because only positive values count down.
     */
    void onTimer(int elapsedMs) {
        if (mCurrentAction != null) {
            if (mCurrentAction.triggerTimer(elapsedMs)) {
                // Timeout for action --> Fail
                mCurrentActionCtx.insertItem(new FvDataString("Status", "Timeout"));
                timeout();
            }
        }
    }

    /**
     * A cancel writes the Canceled status and completes the future only when a future exists and
     * the transaction is running; the Listener is not called, and end() runs in every case.
     */
    void onCancel() {
        Trace.i(TAG, "Transaction canceled: " + mName);
        if (isRunning() && mPromise != null) {
            mContext.insertItemOnTop(new FvDataString("Status", "Canceled"));
            mPromise.set(mContext);
        }
        end();
    }

    boolean isRunning() {
        return (mActionIterator != null);
    }

    /**
     * Recursive: each action that completes at start adds one call level before the next action or
     * success().
     */
    private void nextAction() {
        if (!mActionIterator.hasNext()) {
            success();
        } else {
            mCurrentAction = mActionIterator.next();
            mCurrentActionResults = new FvDataList("Results");
            // Each action gets a record named after it, built from its parameters and its fresh
            // results list, and appended to the context's "Actions" list.
            mCurrentActionCtx = (FvDataList) mContext.getItem("Actions", FvDataList.class).insertAndReturnItem(
                    new FvDataList.Builder(mCurrentAction.getName())
                            .insertList(mCurrentAction.getParameters())
                            .insertList(mCurrentActionResults).toFvList());

            try {
                if (mCurrentAction.start(this, mCurrentActionResults)) {
                    // Action finished without waiting
                    // start next one
                    mCurrentActionCtx.insertItem(new FvDataString("Status", "Success"));
                    nextAction();
                }
            } catch (ActionFailedException e) {
                // Action failed --> Fail transaction
                mCurrentActionCtx.insertItem(new FvDataString("Status", "Failure"));
                failure(e);
            }
        }
    }

    /**
     * Inserting on top makes the overall status the first item of the context; end() runs after
     * the callbacks, so isRunning() is still true inside them.
     */
    private void success() {
        mContext.insertItemOnTop(new FvDataString("Status", "Success"));
        if (mListener != null) {
            mListener.onTransactionSuccess(mName, mContext);
        }
        if (mPromise != null) {
            mPromise.set(mContext);
        }
        end();
    }

    private void failure(ActionFailedException e) {
        mContext.insertItemOnTop(new FvDataString("Status", "Failure"));
        if (mListener != null) {
           mListener.onTransactionFailed(mName, mContext, e);
        }
        if (mPromise != null) {
            mPromise.set(mContext);
        }
        end();
    }

    private void timeout() {
        mContext.insertItemOnTop(new FvDataString("Status", "Timeout"));
        if (mListener != null) {
            mListener.onTransactionTimeout(mName, mContext);
        }
        if (mPromise != null) {
            mPromise.set(mContext);
        }
        end();
    }

    /**
     * The context and parameters are kept so the final record stays readable; a null current
     * action turns onResult and onTimer into no-ops.
     */
    private void end() {
        mActionIterator = null;
        mCurrentAction = null;
        mCurrentActionCtx = null;
        mCurrentActionResults = null;
    }

    public interface Listener {
        void onTransactionSuccess(String transaction, FvDataList ctxData);
        void onTransactionFailed(String transaction, FvDataList ctxData, ActionFailedException ae);
        void onTransactionTimeout(String transaction, FvDataList ctxData);
    }

    /**
     * A name is required, the group defaults to "" and the Listener is optional.
     */
    public static class Builder {
        private final List<Action> mActions = new LinkedList<>();
        private String mName;
        private String mGroup = "";
        private Listener mListener;

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Builder setGroup(String group) {
            mGroup = group;
            return this;
        }

        public Builder setListener(Listener listener) {
            mListener = listener;
            return this;
        }

        public Builder addAction(Action action) {
            mActions.add(action);
            return this;
        }

        public Transaction create() {
            if (mName == null) {
                throw new NullPointerException("Name required for Transaction");
            }
            return new Transaction(mName, mGroup, mListener, mActions);
        }
    }

}
