/*
 * Tracks at most one outstanding tour request through the single mTourReqStarted timestamp.
 * Requests for all tours, own tours or a tour number each get a Req_IND reply that echoes the
 * request data. Only a request arriving while none is pending sends a tour-request macro and
 * stamps the start time. A pending request ends in one of three ways: a tour or job indication
 * arrives, an M247 indication reports a non-negative tour count (published as Available_IND or
 * NoTours_IND), or the periodic timer finds it too old and publishes Timeout_IND.
 */
package com.torlerel.android.comp.tourreq;

import android.util.Log;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

import java.util.Date;

/**
 * Component for requesting tours. Listens to message Requests and
 * starts respective macros. On completions, TourReq will send messages to its
 * public message subscribers.
 *
 */
public class CompTourReq extends Component {

    private static final String TAG = "CompTourReq";
    /**
     * Measured from the same start time as MSG_TIMEOUT_MS, so a request is cancelled 60000 ms
     * after the 120000 ms expiry handed to the macro.
     */
    private static final long TOUR_REQ_TIMEOUT_MS = 180000;
    private static final long MSG_TIMEOUT_MS = 120000;
    /**
     * Null means no request is pending; otherwise it holds the pending request's start, and new
     * requests then send no further macro.
     */
    private Date mTourReqStarted = null;

    public CompTourReq(String shortname) {
        super(shortname);
    }

    @Override
    public void onLoad() {
        Messaging.addSubscriber(1,
                new AppEventSubscriber("TourReq", mCompId, 0L));
        Log.i(TAG, "loaded.");
    }

    @Override
    public void trigger(ETFMessage msg) {
        AppEvent event = (AppEvent) msg.getPayload();
        if (event.mService.equals("TourReq")) {
            if (event.mElement.equals("Tours")) {
                if (event.mEvent.equals("All_REQ")) {
                    // The flag decides whether driverIdFilter is read, so All_REQ always sends a
                    // null filtered driver.
                    onToursReq(msg, event, false);
                } else if (event.mEvent.equals("Mine_REQ")) {
                    onToursReq(msg, event, true);
                } else if (event.mEvent.equals("ByNo_REQ")) {
                    onTourByNumberReq(msg, event);
                }
            } else if (event.mElement.equals("Received")) {
                if (event.mEvent.equals("Tour_IND")) {
                    // Either received indication clears the pending request without publishing
                    // anything.
                    onTourReceived();
                } else if (event.mEvent.equals("JobWOTour_IND")) {
                    onTourReceived();
                } else if (event.mEvent.equals("M247_IND")) {
                    onM247I(event);
                }
            }
        }
    }

    @Override
    public void onShutdown() {
    }

    /**
     * periodically checks for timeouts.
     */
    @Override
    public void onTimer(int timerId) {
        final int TIMER_ID_TOUR_REQ = 1;
        if (timerId == TIMER_ID_TOUR_REQ) {
            checkTimeout();
        }
    }

    /**
     * Handles TourReq.Tours.All_REQ and TourReq.Tours.Mine_REQ MSG
     */
    private void onToursReq(ETFMessage msg, AppEvent event, boolean currentDriverFilter) {
        if (event.mData instanceof FvDataList) {
            FvDataList driverListFvd = (FvDataList) event.mData;

            String driver1Id = driverListFvd.getValueAsString("driver1Id", null);
            String distance = driverListFvd.getValueAsString("distance", null);
            // A missing filterType falls back to "1", while missing driver or distance values stay
            // null.
            String filterType = driverListFvd.getValueAsString("filterType", "1");
            String filteredDriver1Id = null;
            if (currentDriverFilter) {
                filteredDriver1Id = driverListFvd.getValueAsString("driverIdFilter", null);
            }

            // A second request while one is pending still gets its Req_IND reply below but starts
            // no new macro.
            if (mTourReqStarted == null) {
                // Send macro 246
                mTourReqStarted = new Date();
                // Absolute expiry time, for example a start at 5000 ms gives 125000 ms.
                long msgTimeout = mTourReqStarted.getTime() + MSG_TIMEOUT_MS;
                GatsMacroSender.sendTourRequestMacro246(filteredDriver1Id, driver1Id, distance, msgTimeout, filterType);
            }

            // send Req command IND
            sendReplyMessage(msg, "TourReq", "Tours", "Req_IND", driverListFvd);
        }
    }

    /**
     * Handles TourReq.Tours.ByNo_REQ msgs
     */
    private void onTourByNumberReq(ETFMessage msg, AppEvent event) {
        if (event.mData instanceof FvDataList) {
            FvDataList tourNumberListFvd = (FvDataList) event.mData;
            // A missing number is sent as an empty string rather than null.
            String tourNumber = tourNumberListFvd.getValueAsString("tourNumber", "");

            if (mTourReqStarted == null) {
                // Send macro 247
                mTourReqStarted = new Date();
                long msgTimeout = mTourReqStarted.getTime() + MSG_TIMEOUT_MS;
                GatsMacroSender.sendTourRequestMacro247(tourNumber, msgTimeout);
            }

            // send Req command IND
            sendReplyMessage(msg, "TourReq", "Tours", "Req_IND", tourNumberListFvd);
        }
    }

    private void onTourReceived() {
        if (mTourReqStarted != null) {
            mTourReqStarted = null;
        }
    }

    /**
     * Called periodically, checks if last tour request was a longer time ago.
     *
     * Cancels tour request and notifies subscribers if the request timed out.
     */
    private void checkTimeout() {
        if (mTourReqStarted != null) {
            Date now = new Date();
            // For example, a start at 1000 ms times out at the first tick at or after 181000 ms,
            // since the difference then reaches 180000.
            if ((now.getTime() - mTourReqStarted.getTime()) >= TOUR_REQ_TIMEOUT_MS) {
                // timed out
                mTourReqStarted = null;
                sendPublicAppEventMessage("TourReq", "Notify", "Timeout_IND", null);
            }
        }
    }

    /**
     * Handles the M247 indication.
     */
    private void onM247I(AppEvent event) {
        // Indications that arrive with no pending request are dropped.
        if (mTourReqStarted == null) {
            return;
        }
        if (event.mData instanceof FvDataList) {
            FvDataList m247List = (FvDataList) event.mData;

            String strNumTours = m247List.getValueAsString("NumTours", null);

            try {
                // Integer.valueOf throws on a null or non-numeric value; the catch below logs it,
                // and the request stays pending until another indication or the timeout ends it.
                int intNumTours = Integer.valueOf(strNumTours);
                // A negative count also leaves the request pending.
                if (intNumTours >= 0) {
                    mTourReqStarted = null;
                    // For example, NumTours "3" publishes Available_IND and "0" publishes
                    // NoTours_IND, both carrying the M247 list.
                    String indName = intNumTours > 0 ? "Available_IND" : "NoTours_IND";
                    sendPublicAppEventMessage("TourReq", "Notify", indName, m247List);
                }
            } catch (Exception e) {
                Trace.e(TAG, "Unexpected", e);
            }
        }
    }
}
