package eu.ralvara.common.model.connect;

import eu.ralvara.common.model.OBU;

import java.io.Serializable;
import java.util.Date;

public class TempLog implements Serializable {
    /**
     * 24*60*60*1000 = 86,400,000 fits in an int, so dividing by 3 gives exactly 28,800,000 ms.
     */
    public static long DEFAULT_TEMPLOG_INTERVAL_MS = 24*60*60*1000/3; // default 8h in msec

    public enum TempLogState {
        UNKNOWN,
        NONE,
        DATA_REQUESTED,
        DATA_STARTED,
        DATA_RECEIVING,
        DATA_RECEIVED,
        ERROR,
        ERROR_REQUEST,
        ERROR_DATA_LEN,
        ERROR_SERVICE_NOT_ENABLED,
        ERROR_PIN_MISSING,
        ERROR_PIN_WRONG,
        TIMEOUT
    }

    /**
     * This is an inner, non-static class. Every instance holds its enclosing TempLog, and it is
     * serialized together with it.
     */
    public class RequestParams implements Serializable {
        // Start/end timestamp in msec UTC
        private long timeStart = 0;
        private long timeEnd = 0;

        /**
         * The end is fixed first, and the start check uses the adjusted end. For example, (0, 0)
         * gives end = now and start = now - 28,800,000. For (5000, 3000), end becomes now and
         * start stays 5000.
         */
        public RequestParams(long timeStart, long timeEnd) {
            long now =  new Date().getTime();

            // if end not set or time end no older than timeStart then assume we want to end now
            if (timeEnd <= 0 || timeEnd <= timeStart)
                timeEnd = now;
            this.timeEnd = timeEnd;

            // if start not set or time start no older than timeEnd then assume we want to start at end minus default interval
            if (timeStart <= 0 || timeEnd <= timeStart)
                timeStart = timeEnd - DEFAULT_TEMPLOG_INTERVAL_MS;
            this.timeStart = timeStart;
        }

        public long getTimeStart() {
            return timeStart;
        }

        public long getTimeEnd() {
            return timeEnd;
        }

        @Override
        public String toString() {
            return "start:" + timeStart + " end:" + timeEnd +
                    " duration: " + (timeEnd-timeStart)/1000 + "s";
        }
    }

    private TempLogState state = null;
    private String hostname = null;
    private OBU.OBUType obu_type = null;
    private TempLogData data = null;
    private RequestParams requestParams;

    public TempLog(TempLogState state, String hostname, OBU.OBUType obuType) {
        this.state = state;
        this.hostname = hostname;
        this.obu_type = obuType;
    }

    /**
     * A null source leaves every field null. Request params are rebuilt through the constructor,
     * which keeps values where start > 0 and end > start.
     */
    public TempLog(TempLog other) {
        if(other != null) {
            this.state = other.getState();
            this.hostname = other.getHostname();
            this.obu_type = other.getObu_type();
            this.data = (other.getData() != null)?other.getData().getCopy():null;
            this.requestParams = (other.getRequestParams() != null)?new RequestParams(other.getRequestParams().getTimeStart(), other.getRequestParams().getTimeEnd()):null;
        }
    }

    public void update(TempLogState state) {
        this.state = state;
    }

    /**
     * States other than DATA_RECEIVED only replace the state and keep any data already received.
     */
    public RequestParams update(TempLogState state, byte[] data_copy) {
        if(state == TempLogState.DATA_RECEIVED)
        {
            // Handle multipart data
            if(this.data != null && this.data.getMoreDataFlag()) {
                this.data.addMoreData(data_copy);
            } else {
                this.data = new TempLogData(data_copy);
            }

            // Check if more data is expected
            if(this.data != null && this.data.getMoreDataFlag()) {
                // continuing needs the last event timestamp and the original request params
                Long lastTsSeconds;
                // The stored requestParams is not replaced, so every continuation keeps the
                // original end time. The last event timestamp is multiplied by 1000 to form the
                // new start.
                if((lastTsSeconds = this.data.getLastEventTimestamp()) != null && requestParams != null) {
                    // new state is waiting for more data
                    this.state = TempLog.TempLogState.DATA_REQUESTED;
                    // return start and end of newParams
                    return new RequestParams(lastTsSeconds * 1000, requestParams.getTimeEnd());
                } else {
                    // more data expected but nothing to continue from... clean up
                    this.state = TempLog.TempLogState.ERROR;
                    return null;
                }
            }
        }
        this.state = state;
        return null;
    }

    public void request(long timeStart, long timeEnd) {
        // A new request always discards previously received data.
        this.requestParams = new RequestParams(timeStart, timeEnd);
        this.state = TempLogState.DATA_REQUESTED;
        resetTempLogData(TempLog.TempLogState.DATA_REQUESTED);
    }

    public void resetConnection() {
        resetTempLogData(TempLogState.NONE);
    }

    private void resetTempLogData(TempLog.TempLogState state) {
        this.data = null;
        this.state = state;
    }

    public TempLog getCopy() {
        return new TempLog(this);
    }

    public TempLogState getState() {
        return state;
    }

    public String getHostname() {
        return hostname;
    }

    public OBU.OBUType getObu_type() {
        return obu_type;
    }

    public TempLogData getData() {
        return data;
    }

    public RequestParams getRequestParams() {
        return requestParams;
    }
}
