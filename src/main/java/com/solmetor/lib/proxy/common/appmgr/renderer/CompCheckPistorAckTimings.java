/*
 * Asks the backend for a stop's JobAckHistory view and checks whether the start and end acks in it
 * lie less than a minute apart. checkTimingsForStopId sends the Update_REQ, and the reply comes
 * back as an Orders/View/Update_IND event, which trigger receives only after onLoad has registered
 * the subscriber. ackTimingIsCritical scans the history and returns a summary string when the gap
 * is short, and trigger then sends that string as an app alarm.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

import java.text.ParseException;
import java.util.Date;

public class CompCheckPistorAckTimings extends Component {

    private static final String TAG = "PistorAckTimings";

    CompCheckPistorAckTimings(String compId) {
        super(compId);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // subscribe for results from backend:
        Messaging.addSubscriber(1,
                new AppEventSubscriber("Orders", "View", "Update_IND", mCompId, 0L));
    }

    /**
     * Message handler. Triggers alarm if necessary
     */
    @Override
    public void trigger(ETFMessage message) {
        AppEvent event = (AppEvent) message.getPayload();
        // Any other event, or one whose data is not an FvDataList, is ignored; the view name check
        // below further limits handling to ack histories.
        if (event.mService.equals("Orders") && event.mElement.equals("View") && event.mEvent.equals("Update_IND") &&
                event.mData instanceof FvDataList) {
            FvDataList data = (FvDataList) event.mData;
            String viewName = data.getValueAsString("ViewName", "n/a");
            if (viewName.equals("JobAckHistory")) {
                // If this lookup yields null, ackTimingIsCritical reports the timing as not
                // critical.
                FvDataList history = data.findItem("ViewBindings/History/Model", FvDataList.class);
                String error = ackTimingIsCritical(history);
                if (error != null) {
                    Trace.w(TAG, "ack timing is critical. Sending alarm message.");
                    GatsMacroSender.sendAppAlarmTriggerMacro31(error);
                } else {
                    Trace.d(TAG, "ack timing is ok");
                }
            }
        }
    }

    /**
     * Triggers check for given stop id
     */
    void checkTimingsForStopId(String stopId) {
        // Only sends the request; the timing is evaluated later in trigger, when an Update_IND for
        // JobAckHistory arrives.
        sendPublicAppEventMessage("Orders", "View", "Update_REQ",
                new FvDataList.Builder("ViewParameters")
                        .insertString("Name", "JobAckHistory")
                        .insertString("Id", stopId)
                        .toFvList());
    }

    /**
     * Returns true if ack timing is critical.
     */
    public boolean ackTimingIsCriticalTest(FvDataList history) {
        // only for testing
        String result = ackTimingIsCritical(history);
        if (result != null) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether start and end acks lie less than a minute apart.
     *
     * @return null if OK, error string if not OK
     */
    public String ackTimingIsCritical(FvDataList history) {

        if (history != null) {
            Trace.d(TAG, "Received ack history: " + history);
            Date startDate = null;
            Date endDate = null;
            // Collects one token per relevant ack, such as _s:6(time) or _e:15(time); _d:<gap> is
            // appended to form the alarm text.
            String error = "";
            for (IFvData data : history) {
                if (data instanceof FvDataList) {
                    FvDataList ackEntry = (FvDataList) data;
                    String ackState = ackEntry.getValueAsString("ackState", "");
                    // States 6 and 9 count as start acks and 15 as the end ack, and all other
                    // states are skipped. Later matching entries overwrite earlier dates, so the
                    // last start and the last end in the list are the ones compared.
                    switch (ackState) {
                        case "6":
                        case "9":
                        case "15":
                            Date ackDate = parseAckDate(ackEntry);
                            if (ackState.equals("15")) {
                                endDate = ackDate;
                                error = error + "_e:" + ackState + "(" + (ackDate != null ? ackDate.getTime() : "n/a") + ")";
                            } else {
                                startDate = ackDate;
                                error = error + "_s:" + ackState + "(" + (ackDate != null ? ackDate.getTime() : "n/a") + ")";
                            }
                            break;
                    }
                }
            }

            // If either date is missing, including when its AckDateTime failed to parse, the
            // timing is reported as not critical.
            if (startDate != null && endDate != null) {
                Trace.d(TAG, "start:" + startDate.getTime() + " end:" + endDate.getTime() + " diff: " + Math.abs(endDate.getTime() - startDate.getTime()));
                // Taking the absolute value makes the order of the two acks irrelevant. For
                // example, a start at 10:00:00 and an end at 10:00:45 give a diff of 45000, so the
                // result ends in _d:45000; a diff of exactly 60000 returns null.
                long diff = Math.abs((endDate.getTime() - startDate.getTime()));
                if (diff < 60000) { // in milliseconds
                    return error + "_d:" + diff;
                }
            }
        }
        return null;
    }


    private Date parseAckDate(FvDataList ackEntry) {
        String ackDate = ackEntry.getValueAsString("AckDateTime", "");
        try {
            // we are using machine readable here!
            return DateTimeUtils.parseMachineReadableDateTime(ackDate);
        } catch (ParseException e) {
            Trace.e(TAG, "could not parse ack date: " + ackDate, e);
            // A null date still overwrites any earlier start or end date in the caller's loop.
            return null;
        }
    }

    @Override
    public void onTimer(int nTimerId) {
        // nothing
    }


}
