/*
 * Stores outgoing messages in a persistent database queue and later delivers them through service
 * components that implement `ICommService`. A "Comm/Msg_REQ/Send" event goes to `sendMessage`,
 * which stores a row and posts a private trigger to the component's own messaging thread. On that
 * thread, `triggerCommQueue` drains rows for each pending URI. It hands each row to the component
 * named in its Service column and publishes a "Msg_IND" event with Sent, SendError or Failed. A
 * timer also drains the queue, and its interval widens while the system is idle on battery.
 * `mIsRunning`, set at the end of `onLoad`, gates both entry points.
 */
package com.torlerel.android.comp.comm;

import android.content.Context;
import android.database.Cursor;

import com.torlerel.android.comp.systemctrl.ISystemCtrl;
import com.torlerel.android.util.DatabaseQueue;
import com.torlerel.android.util.FvDataXmlStreamer;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Date;

public class CompCommunication extends Component implements ICommunication {

    public static final String TAG = "Comm";

    /**
     * Counted in timer ticks, not time. `onTimer` drains the queue once every `mCommInterval`
     * ticks, and this value is the floor.
     */
    private static final int MIN_COMM_INTERVAL = 10;

    private Context mContext;
    private DatabaseQueue mDbQueue;
    private IConnectivityInfo mConnectivityInfo;

    private boolean mIsRunning = false;
    /**
     * The id of the dedicated messaging thread; the timer and private queue triggers are bound to
     * it, so queue draining happens there.
     */
    private long mCommThreadId = -1;

    private int mCommTimerId;
    /**
     * Only ever incremented, never reset, so it is shared across interval changes.
     */
    private int mCommCounter = 0;
    private int mCommInterval = MIN_COMM_INTERVAL;

    public CompCommunication(String aName, Context aContext) {
        super(aName);
        mContext = aContext;
    }

    public void setConnectivityInfo(IConnectivityInfo connectivityInfo) {
        mConnectivityInfo = connectivityInfo;
    }

    @Override
    public IConnectivityInfo getConnectivityInfo() {
        return mConnectivityInfo;
    }

    @Override
    public void onLoad() {
        Messaging.addSubscriber(1, new AppEventSubscriber("Comm", "Msg_REQ", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("Comm", "Cleanup", "REQ", mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("SystemCtrl", "State_IND", mCompId, 0L));

        mDbQueue = new DatabaseQueue(mContext, "comm.db");

        // The thread and timer are created before `mIsRunning` is set, so no event or tick is
        // handled until the queue and thread exist.
        mCommThreadId = Messaging.startMessagingThread(TAG);
        mCommTimerId = Messaging.setTimer(mCommThreadId, 1000);

        mIsRunning = true;
    }

    @Override
    public void onShutdown() {
        // Cleared before closing the queue, so later triggers or ticks return early instead of
        // using a closed database.
        mIsRunning = false;

        mDbQueue.close();
    }

    @Override
    public void trigger(ETFMessage aMessage) {
        if (!mIsRunning) {
            return;
        }

        AppEvent appEvent = (AppEvent)aMessage.getPayload();

        Trace.d(TAG, "trigger: " + appEvent.mService + "/" + appEvent.mElement + "/" + appEvent.mEvent);

        if (appEvent.mService.equals(TAG)) {
            if (appEvent.mElement.equals("Msg_REQ")) {
                if (appEvent.mEvent.equals("Send")) {
                    if (sendMessage(appEvent.mData)) {
                        sendReplyMessage(aMessage, TAG, "Msg_IND", "Queued", appEvent.mData);
                    }
                }
            }
            else if (appEvent.mElement.equals("Cleanup")) {
                if (appEvent.mEvent.equals("REQ")) {
                    // Seven days in milliseconds: 1000*60*60*24*7 = 604,800,000, which still fits
                    // in an int.
                    long olderThan = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7);
                    int num = mDbQueue.cleanup(new Date(olderThan));
                    sendReplyMessage(aMessage, TAG, "Cleanup", "IND", new FvDataList("List").insertItem(new FvDataLong("NumRowsDeleted", num)));
                }
            }
        }
        else if (appEvent.mService.equals("SystemCtrl")) {
            if (appEvent.mElement.equals("State_IND")) {
                if (appEvent.mEvent.equals("Changed")) {
                    updateCommInterval();
                }
            }
        }
        else if (appEvent.mService.equals("Private")) {
            if (appEvent.mElement.equals("CommQueue")) {
                if (appEvent.mEvent.equals("Trigger_REQ")) {
                    // The private trigger is acted on only on the comm thread, which keeps all
                    // queue draining on that thread.
                    if (Thread.currentThread().getId() == mCommThreadId) {
                        if (triggerCommQueue()) {
                            Trace.d(TAG, "Comm Queue is active");
                            sendPublicAppEventMessage("SystemCtrl", "Update_REQ", "Active", null);
                            // Successful delivery resets the interval to the fastest polling rate.
                            mCommInterval = MIN_COMM_INTERVAL;
                        } else {
                            Trace.d(TAG, "Comm Queue is idle");
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onTimer(int aTimerId) {
        if (!mIsRunning) {
            return;
        }

        if (aTimerId == mCommTimerId) {
            // Fires when the running counter is a multiple of the interval. With the counter at 37
            // and the interval changed to 20, the next drain comes at tick 40, not 20 ticks later.
            if (++mCommCounter % mCommInterval == 0) {
                if (triggerCommQueue()) {
                    Trace.d(TAG, "Comm Queue is active");
                    sendPublicAppEventMessage("SystemCtrl", "Update_REQ", "Active", null);
                    mCommInterval = MIN_COMM_INTERVAL;
                } else {
                    Trace.d(TAG, "Comm Queue is idle");
                    // Only an idle queue may widen the interval, through `updateCommInterval`.
                    updateCommInterval();
                }
            }
        }
    }

    /**
     * Returns true only if the message was stored. It needs a "ServiceData" list holding Name and
     * Uri, plus a MessageData item. A missing required item, non-list data or any storage error is
     * logged and gives false.
     */
    @Override
    public boolean sendMessage(IFvData aData) {
        if (aData instanceof FvDataList) {
            FvDataList msg = (FvDataList)aData;

            try {
                FvDataList serviceData = msg.getItemOrThrow("ServiceData", FvDataList.class);
                IFvData messageData = msg.getItemOrThrow("MessageData");

                FvDataLong prioData = serviceData.getItem("Prio", FvDataLong.class);
                // Optional fields fall back to defaults when absent: priority 1, type 0, TTL 0 and
                // a null context.
                int prio = prioData != null ? (int)prioData.mValue : 1;

                FvDataLong typData = serviceData.getItem("Typ", FvDataLong.class);
                int typ = typData != null ? (int)typData.mValue : 0;

                FvDataLong ttlData = serviceData.getItem("TTL", FvDataLong.class);
                long ttl = ttlData != null ? ttlData.mValue : 0;

                FvDataString ctxData = serviceData.getItem("Ctx", FvDataString.class);
                String ctx = ctxData != null ? ctxData.mValue : null;

                String name = serviceData.getItemOrThrow("Name").getValue();
                String uri = serviceData.getItemOrThrow("Uri").getValue();
                String data = FvDataXmlStreamer.stream(messageData);

                mDbQueue.offer(prio, typ, ttl, ctx, name, uri, data);

                // Asks the comm thread to try delivery at once rather than waiting for the next
                // timer drain.
                sendCommThreadMessage("Private", "CommQueue", "Trigger_REQ", null);

                Trace.i(TAG, "Message enqueued: " + msg.toString());

                return true;
            }
            catch (Exception e) {
                Trace.e(TAG, "sendMessage failed", e);
            }
        }
        else {
            Trace.e(TAG, "sendMessage: no data");
        }

        return false;
    }

    /**
     * Returns true if at least one row was delivered in this pass. It returns false immediately if
     * no connectivity info is set or the connectivity check fails.
     */
    private boolean triggerCommQueue() {
        boolean active = false;

        if (mConnectivityInfo == null || !mConnectivityInfo.checkConnectivity()) {
            Trace.d(TAG, "No connectivity");
            return active;
        }

        int msgCount = 0;

        // Each URI is drained in turn by polling until the queue returns no row. A failure ends
        // the loop for that URI only, and the next URI is still processed.
        for (String uri : mDbQueue.getPendingUris()) {
            Cursor msg = mDbQueue.poll(uri);

            while (msg != null) {
                // Counts every polled row, including rows that then fail, so the log line reports
                // attempts, not successes.
                ++msgCount;

                // These start as empty strings so that the indication sent from a failure handler
                // always has values, even when the failure happened before they were read.
                String serviceName = "";
                String msgCtx = "";
                IFvData msgData = null;

                // any failure stops processing of this uri until the next trigger
                try {
                    long id = msg.getLong(msg.getColumnIndex("ID"));

                    try {
                        serviceName = msg.getString(msg.getColumnIndex("Service"));
                        msgCtx = msg.getString(msg.getColumnIndex("Ctx"));

                        String msgDataStr = msg.getString(msg.getColumnIndex("Data"));
                        msgData = FvDataXmlStreamer.unstream(new StringReader(msgDataStr));

                        ICommService commService = findService(serviceName);

                        IFvData resultData = commService.sendMessage(uri, msgData);

                        // ServiceNotFound, InvalidUri and Recoverable failures mark the row STATE_NEW
                        // and report SendError. Format and other errors mark it STATE_FAIL and report
                        // Failed.
                        mDbQueue.mark("ID=" + id, DatabaseQueue.STATE_PROCESSED);

                        sendMsgIndication("Sent", serviceName, uri, msgCtx, msgData, resultData);
                        active = true;
                    }
                    catch (ServiceNotFoundException e) {
                        Trace.e(TAG, "triggerCommQueue: service not found: serviceName", e);
                        mDbQueue.mark("ID=" + id, DatabaseQueue.STATE_NEW);
                        sendMsgIndication("SendError", serviceName, uri, msgCtx, msgData, null);
                        break;
                    }
                    catch (InvalidUriException e) {
                        Trace.e(TAG, "triggerCommQueue: invalid uri", e);
                        mDbQueue.mark("ID=" + id, DatabaseQueue.STATE_NEW, getExceptionString(e));
                        sendMsgIndication("SendError", serviceName, uri, msgCtx, msgData, null);
                        break;
                    }
                    catch (RecoverableException e) {
                        Trace.e(TAG, "triggerCommQueue: recoverable exception", e);
                        mDbQueue.mark("ID=" + id, DatabaseQueue.STATE_NEW, getExceptionString(e));
                        sendMsgIndication("SendError", serviceName, uri, msgCtx, msgData, null);
                        break;
                    }
                    catch (InvalidMessageFormatException e) {
                        Trace.e(TAG, "triggerCommQueue: invalid message format", e);
                        mDbQueue.mark("ID=" + id, DatabaseQueue.STATE_FAIL, getExceptionString(e));
                        sendMsgIndication("Failed", serviceName, uri, msgCtx, msgData, null);
                        break;
                    }
                    catch (Exception e) {
                        Trace.e(TAG, "triggerCommQueue: fatal exception", e);
                        mDbQueue.mark("ID=" + id, DatabaseQueue.STATE_FAIL, getExceptionString(e));
                        sendMsgIndication("Failed", serviceName, uri, msgCtx, msgData, null);
                        break;
                    }
                }
                catch (Exception e) {
                    Trace.e(TAG, "triggerCommQueue: fatal exception", e);
                    break;
                }
                finally {
                    // Runs on every path, including the breaks, so each polled cursor is closed
                    // exactly once.
                    msg.close();
                }

                msg = mDbQueue.poll(uri);
            }
        }

        if (msgCount > 0) {
            Trace.i(TAG, "Trigger Comm Queue: " + msgCount + " msg(s)");
        }

        return active;
    }

    /**
     * Throws `ServiceNotFoundException` when the lookup throws or the component does not implement
     * `ICommService`, so the caller can treat the case as retryable.
     */
    private ICommService findService(String aServiceName) throws ServiceNotFoundException {
        try {
            Component component = com.torlerel.rt.core.Runtime.getComponent(aServiceName);
            if (component instanceof ICommService) {
                return (ICommService) component;
            }
        }
        catch (Exception e) {
            Trace.e(TAG, "findService", e);
        }

        throw new ServiceNotFoundException("Unable to find service: " + aServiceName);
    }

    /**
     * Builds a "MainList" holding a ServiceData sublist, then the message data and the result.
     * Name, Uri and Ctx are added to the sublist only when they are non-null.
     */
    private void sendMsgIndication(String aType, String aName, String aUri, String aCtx, IFvData aMessageData, IFvData aResultData) {
        FvDataList fv = new FvDataList("MainList");
        FvDataList serviceData = new FvDataList("ServiceData");
        fv.insertItem(serviceData);

        fv.insertItem(aMessageData);
        fv.insertItem(aResultData);

        if (aName != null) {
            serviceData.insertItem(new FvDataString("Name", aName));
        }
        if (aUri != null) {
            serviceData.insertItem(new FvDataString("Uri", aUri));
        }
        if (aCtx != null) {
            serviceData.insertItem(new FvDataString("Ctx", aCtx));
        }

        sendPublicAppEventMessage(TAG, "Msg_IND", aType, fv);
    }

    /**
     * Picks the next polling interval from the system state; unknown states or a missing
     * SystemCtrl leave it unchanged.
     */
    private void updateCommInterval() {
        int newCommInterval = mCommInterval;

        ISystemCtrl systemCtrl = (ISystemCtrl)com.torlerel.rt.core.Runtime.getComponent("SystemCtrl");
        if (systemCtrl != null) {
            switch (systemCtrl.getCurrentState()) {

                case ACTIVE:
                case IDLE_CHARGING:
                    newCommInterval = MIN_COMM_INTERVAL;
                    break;

                // Doubles the current interval, capped at half the shutdown timeout and at 120.
                // With a timeout of 100 the cap is 50, so 10 becomes 20, then 40, then 50.
                case IDLE_BATTERY:
                    newCommInterval = mCommInterval * 2;
                    long halfTimeout = systemCtrl.getShutdownTimeout() / 2;
                    int maxCommInterval = (int)(halfTimeout < 120 ? halfTimeout : 120);
                    if (newCommInterval > maxCommInterval) {
                        newCommInterval = maxCommInterval;
                    }
                    break;

                default:
                    break;
            }
        }

        // The interval is assigned only when it changes, so the log line marks real changes.
        if (newCommInterval != mCommInterval) {
            Trace.d(TAG, "Setting comm interval to " + newCommInterval);
            mCommInterval = newCommInterval;
        }
    }

    /**
     * Addresses the event to this component on the comm thread, so `trigger` handles it there.
     */
    private void sendCommThreadMessage(String aService, String aElement, String aEvent, IFvData aData) {
        sendPrivateAppEventMessage(aService, aElement, aEvent, aData, mCompId, mCommThreadId);
    }

    /**
     * Joins the message and the full stack trace, to be stored with a marked row. A null exception
     * gives an empty string.
     */
    private static String getExceptionString(Throwable aException) {
        if (aException == null) {
            return "";
        }

        StringWriter sw = new StringWriter();
        aException.printStackTrace(new PrintWriter(sw));

        return aException.getMessage() + ": " + sw.toString();
    }

}
