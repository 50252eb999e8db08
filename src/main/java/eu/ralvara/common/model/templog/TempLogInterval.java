package eu.ralvara.common.model.templog;

import java.io.Serializable;

public class TempLogInterval implements Serializable {
    public enum TempLogReqState {
        UNKNOWN,                // Unknown request: finished
        NONE,                   // No request: offer user to start
        CLOUD_REQUESTED,        // Requesting cloud data: ask user for cancel
        CLOUD_TIMEOUT,          // Cloud request timeout: done
        CLOUD_SUCCESS,          // Got cloud data: done
        CLOUD_ERROR,            // Other cloud request error: done
        BLE_CONNECTING,         // Trying to connect: ask user for cancel
        BLE_REQUESTED,          // Requesting BLE data: ask user for cancel
        BLE_USER_INT,           // User interaction is required: ask user for cancel
        BLE_TIMEOUT,            // BLE request timeout: done
        BLE_SUCCESS,            // Got BLE data: done
        BLE_ERROR,              // Other BLE request error: done
    }

    private TempLogReqState reqState = null;
    private Long startTime = null;
    private Long endTime = null;

    public TempLogInterval(TempLogReqState reqState, Long startTime, Long endTime) {
        this.reqState = reqState;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public TempLogReqState getReqState() {
        return reqState;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    /**
     * Only NONE or a finished state allows a new request. Null, UNKNOWN and every in-progress
     * state block it.
     */
    public boolean canRequest() {
        return reqState != null && (
                   reqState == TempLogReqState.NONE
                || reqState == TempLogReqState.CLOUD_TIMEOUT
                || reqState == TempLogReqState.CLOUD_SUCCESS
                || reqState == TempLogReqState.CLOUD_ERROR
                || reqState == TempLogReqState.BLE_TIMEOUT
                || reqState == TempLogReqState.BLE_SUCCESS
                || reqState == TempLogReqState.BLE_ERROR);
    }

    public boolean hasReceivedData() {
        return reqState == TempLogReqState.CLOUD_SUCCESS
            || reqState == TempLogReqState.BLE_SUCCESS;
    }

    /**
     * Silently ignored unless canRequest() holds and the new state is CLOUD_REQUESTED or
     * BLE_CONNECTING. Times are replaced only when accepted.
     */
    public void startRequest(TempLogReqState reqState, Long startTime, Long endTime) {
        if (canRequest() && (reqState == TempLogReqState.CLOUD_REQUESTED
                          || reqState == TempLogReqState.BLE_CONNECTING)) {
            this.reqState = reqState;
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    /**
     * Only the two *_REQUESTED states time out. BLE_CONNECTING and BLE_USER_INT are left
     * unchanged.
     */
    public void timeout() {
        if (reqState == TempLogReqState.CLOUD_REQUESTED) {
            reqState = TempLogReqState.CLOUD_TIMEOUT;
        } else if (reqState == TempLogReqState.BLE_REQUESTED) {
            reqState = TempLogReqState.BLE_TIMEOUT;
        }
    }

    /**
     * Results arriving after a timeout or reset are dropped. Any state passed in is stored as is.
     */
    public void onResult(TempLogReqState reqState) {
        if (this.reqState == TempLogReqState.CLOUD_REQUESTED
         || this.reqState == TempLogReqState.BLE_REQUESTED) {
            this.reqState = reqState;
        }
    }

    /**
     * BLE progress is taken only while a BLE request is active, so it cannot revive a finished
     * request.
     */
    public void onBleState(TempLogReqState reqState) {
        if (this.reqState == TempLogReqState.BLE_CONNECTING
         || this.reqState == TempLogReqState.BLE_USER_INT
         || this.reqState == TempLogReqState.BLE_REQUESTED) {
            this.reqState = reqState;
        }
    }

    /**
     * Also leaves UNKNOWN, which canRequest() rejects.
     */
    public void reset() {
        reqState = TempLogReqState.NONE;
        startTime = null;
        endTime = null;
    }
}
