/*
 * Requests temperature-chart data for an asset and time range from a driver action and reports how
 * the request ended. handleDriverAction either cancels the pending request or builds a REST query,
 * sends it through RemoteRequestMacroRest with this object as the response callback, and records
 * the start time. onResponse parses the reply into mTemperatureLog and onTimer expires it after
 * the TTL; both report the outcome to all clients as a status notification. mRequestStarted marks
 * a pending request, and once it is cleared, later responses and timer ticks are only logged.
 */
package com.solmetor.lib.proxy.common.appmgr.handler;

import android.os.Messenger;
import android.util.Log;

import com.torlerel.android.util.RestRequest;
import com.solmetor.lib.proxy.common.appmgr.TempChartJsonResponseParser;
import com.solmetor.lib.proxy.common.appmgr.UiController;
import com.solmetor.lib.proxy.common.remoterequest.MacroRestReqMgr;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestMacroRest;

import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.StatusNotification;
import eu.ralvara.common.model.TemperatureLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Handler responsible for transferring TEMPERATURES_CHART data
 */
public class TemperaturesChartHandler implements MacroRestReqMgr.MrRequest.OnResponseFromServer {

    private final UiController mUiController;
    private DriverAction mDriverAction;
    private ResponseType mType;
    /**
     * Non-null only while a request is pending: countDownTtl sets it, and an abort, a timeout or a
     * non-WRONG_CTX response clears it.
     */
    private Date mRequestStarted = null;
    private TemperatureLog mTemperatureLog;
    /**
     * Sentinel compared with value3 of a driver action; any other value3 is used as the asset id
     * in the request path.
     */
    public static String TEMPCHART_REQUEST_ABORT = "ABORT_REQUEST";
    /**
     * In seconds: 900 here, passed as the TTL to requestAtServer and multiplied by 1000 in
     * onTimer.
     */
    public static long TEMPCHART_REQUEST_MAX_TTL = 15 * 60; // 15 minutes

    public TemperaturesChartHandler(UiController uiController){

        mUiController = uiController;
    }

    /**
     * value1 and value2 must be epoch-millisecond strings for the range start and end; value3 is
     * the asset id or the abort sentinel.
     */
    public void handleDriverAction(Messenger replyTo, DriverAction driverAction, int requestId){

        mDriverAction = driverAction;
        // An abort with no pending request changes nothing except storing the action; an effective
        // abort sends no notification.
        if (TEMPCHART_REQUEST_ABORT.equals(mDriverAction.getValue3())) {
            if (mRequestStarted != null) {
                Log.d("TmpLog", "Aborting Request: " + mDriverAction.getId());
                mRequestStarted = null;
                mDriverAction = null;
                mType = ResponseType.ABORTED;
            }

        } else {
            Log.d("TmpLog", "New Request: " + mDriverAction.getId());
            // Fields the server should return; entries ending in * are passed as prefixes in the
            // whitelist.
            String attributes = "whitelist=EVENT_BD_TIME,TEMPERATURES";
            attributes += ",REEFER_BD_REEFER_SETPOINT_*";
            attributes += ",EVENT_BD_DOOR_OPEN*";
            attributes += ",REEFER_BD_REEFER_ON";
            attributes += ",EVENT_AD_GPS_GEO_POSITION";
            // widen the requested range by 5 seconds on each side
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Non-numeric value1 or value2 throws NumberFormatException here; value1 = 1000000
            // gives a start of 995000 ms.
            Date filterStart = new Date(Long.parseLong(mDriverAction.getValue1()) - 5000);
            Date filterEnd = new Date(Long.parseLong(mDriverAction.getValue2()) + 5000);
            // The pattern has no milliseconds, so any sub-second part is dropped and ".000Z" is
            // appended.
            String start = sdf.format(filterStart) + ".000Z";
            String end = sdf.format(filterEnd.getTime()) + ".000Z";
            // Strict bounds on both ends, which the 5-second margin compensates for.
            String filter = "[EVENT_BD_TIME] > '"+start+"' AND [EVENT_BD_TIME] < '"+end+"'";

            String serverQuery = "/REST/v1/assets/" + mDriverAction.getValue3() + "/reportingData/temperatureChart?filter="+filter+"&"+attributes;
            RestRequest restReq = new RestRequest("ReqTempLog", serverQuery);

            RemoteRequestMacroRest macroRestReqMgr = new RemoteRequestMacroRest("ReqTempLogX", restReq, this);

            macroRestReqMgr.requestAtServer(null, TEMPCHART_REQUEST_MAX_TTL, mDriverAction.getId());
            // Starting a new request while one is pending overwrites the action and start time, so
            // only the newest request is tracked.
            countDownTtl();
        }
    }


    /**
     * Returns whatever log was last parsed, which is null before any response or demo request.
     */
    public void handleDataRequest(Messenger replyTo, RequestData requestData, int requestId) {
        mUiController.sendReplySuccess(replyTo, mTemperatureLog, requestId);
    }

    /**
     * Passes the value3 of the last driver action to the parser, or null when there is none (none
     * yet, or an abort cleared it). Both dates are the current time.
     */
    public void handleDataRequestDemoMode(Messenger replyTo, RequestData requestData, int requestId) {
        TempChartJsonResponseParser parser = new TempChartJsonResponseParser();
        final JSONObject temperaturesChartDataDemo = parser.loadJSONFromAsset(mUiController.getContext());
        mTemperatureLog = parser.parse(temperaturesChartDataDemo, mDriverAction != null ? mDriverAction.getValue3() : null, new Date(), new Date(), null, mUiController.getContext(), false);

        mUiController.sendReplySuccess(replyTo, mTemperatureLog, requestId);
    }

    private void countDownTtl(){
        mRequestStarted = new Date();
        Log.d("TmpLog", "countDownTtl: " + mRequestStarted);
    }

    /**
     * Expiry is only noticed when the owner calls this, so its accuracy depends on the caller's
     * tick interval.
     */
    public void onTimer(){

        Date now = new Date();
        // With the 900-second TTL, the request times out once 900000 ms have elapsed since
        // countDownTtl.
        if (mRequestStarted != null && now.getTime() - mRequestStarted.getTime() >= TEMPCHART_REQUEST_MAX_TTL * 1000) {
            Log.d("TmpLog", "timeout reached");
            mRequestStarted = null;
            mType = ResponseType.TIMEOUT;
            sendResultStatusNotification();
        }
    }

    @Override
    public void onResponse(JSONObject rawResponse) {

        Log.d("TmpLog", "onResponseRaw: " + rawResponse.toString());
        if (mRequestStarted != null) {
            Date now = new Date();
            TempChartJsonResponseParser parser = new TempChartJsonResponseParser();
            // The parser gets the unwidened range from the original action, not the
            // 5-second-padded query bounds.
            long since = Long.valueOf(mDriverAction.getValue1());
            long till = Long.valueOf(mDriverAction.getValue2());
            String ecu = mDriverAction.getId();
            mTemperatureLog = parser.parse(rawResponse, mDriverAction.getValue3(), new Date(since), new Date(till), ecu, mUiController.getContext(), true);
            mType = parser.mType;
            // Measures only the parse time, for the log line below.
            long deltaT = new Date().getTime() - now.getTime();
            // WRONG_CTX leaves the request pending, so a later response or the timeout can still
            // finish it.
            if (mType != ResponseType.WRONG_CTX) {
                mRequestStarted = null;
                sendResultStatusNotification();
            }
            Log.d("TmpLog", "onResponse: " + ((mType != null)?mType.toString():"UNKOWN :(") + " deltaT=" + Long.toString(deltaT));
        } else {
            Log.d("TmpLog", "onResponse -> received unhandled response: " + ((mType != null)?mType.toString():"UNKOWN :("));
        }
    }

    private void sendResultStatusNotification() {

        // mType must be set before this is called; value2 carries the action id so clients can
        // match the result to their request.
        StatusNotification resultNotification = new StatusNotification(StatusNotification.Type.TEMPERATURE_LOG_RESULT, mType.toString());
        resultNotification.setValue2(mDriverAction.getId());
        mUiController.sendToAllClients(resultNotification);
    }


    /**
     * Outcomes reported to clients; this class sets only TIMEOUT and ABORTED itself, and other
     * values arrive through the parser's mType.
     */
    public enum ResponseType{
        DATA_RECEIVED,
        NO_DATA_RECEIVED,
        TIMEOUT,
        DATA_ERROR,
        WRONG_CTX,
        ABORTED
    }
}
