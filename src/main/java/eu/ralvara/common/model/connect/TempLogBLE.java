/*
 * Tracks a temperature log download over Bluetooth: the request window, the transfer state and the
 * data received so far. request sets the window and clears old data. Each received chunk passes
 * through update, which appends it while the data says more is coming and returns the window for
 * the next request. The copy constructor copies the data and the window, so a copy is not changed
 * by chunks that arrive later.
 */
package eu.ralvara.common.model.connect;

import eu.ralvara.common.model.OBU;

import java.io.Serializable;
import java.util.Date;

public class TempLogBLE  implements Serializable {
    public static long DEFAULT_TEMPLOG_INTERVAL_MS=1000*60*60*8; // by default get the last 8h

    public enum TempLogState {UNKNOWN,NONE,DATA_REQUESTED,DATA_STARTED, DATA_RECEIVING, DATA_RECEIVED,ERROR,ERROR_REQUEST, ERROR_DATA_LEN,ERROR_SERVICE_NOT_ENABLED,ERROR_PIN_MISSING,ERROR_PIN_WRONG,TIMEOUT};

    private TempLogState state=null;
    private String hostname=null;
    private OBU.OBUType obu_type=null;
    private TempLogData data=null;
    /**
     * Time window of the current request in milliseconds; it is null until request is called or a
     * template supplies one.
     */
    private RequestParams requestParams;

    public TempLogBLE(TempLogState state,String hostname,OBU.OBUType obu_type){
        this.state=state;
        this.hostname=hostname;
        this.obu_type=obu_type;
    }

    public TempLogBLE(TempLogBLE template){
        if (template!=null){
            this.state=template.getState();
            this.hostname=template.getHostname();
            this.obu_type=template.getObu_type();
            this.data=(template.getData()!=null ? template.getData().getCopy() :null);
            this.requestParams=(template.getRequestParams()!=null ? new RequestParams(template.getRequestParams().getTimeStart(),template.getRequestParams().getTimeEnd()):null);

        }else{
            this.state=null;
            this.hostname=null;
            this.obu_type=null;
            this.data=null;
            this.requestParams=null;
        }
    }

    public void update(TempLogState state){
        this.state=state;
    }
    /**
     * For DATA_RECEIVED, a chunk is appended only when the earlier data flagged more; otherwise it
     * starts new data. If the result still flags more, the state returns to DATA_REQUESTED. The
     * next window then starts at the last event timestamp times 1000, with the old end, so a last
     * event of 1700 gives a start of 1700000. Without that timestamp or a current window, the
     * state becomes ERROR and null is returned. Any other state is stored as given, and null is
     * returned.
     */
    public RequestParams update(TempLogState state, byte[] data){
        if (state==TempLogState.DATA_RECEIVED){
            if (this.data!=null && this.data.getMoreDataFlag()){
                this.data.addMoreData(data);
            }else{
                this.data=new TempLogData(data);
            }
            if (this.data!=null && this.data.getMoreDataFlag()){
                //more data required
                this.state=TempLogState.DATA_REQUESTED;
                Long timeStartNew=this.data.getLastEventTimestamp();
                if (timeStartNew!=null && requestParams!=null){
                    return new RequestParams(timeStartNew*1000,requestParams.getTimeEnd());
                }else{
                    this.state=TempLogState.ERROR;
                }
                return null;
            }
        }
        this.state=state;

        return null;
    }

    public void request(long time_start, long time_end){
        this.requestParams=new RequestParams(time_start,time_end);
        this.state=TempLogState.DATA_REQUESTED;
        // Clears earlier data, so the first chunk starts a fresh TempLogData instead of being
        // appended.
        resetTempLogData(TempLogState.DATA_REQUESTED);
    }

    /**
     * Drops the received data and sets the state to NONE, but keeps the request window.
     */
    public void resetConnection(){
        resetTempLogData(TempLogState.NONE);
    }

    public void resetTempLogData(TempLogState state){
        this.data=null;
        this.state=state;
    }
    public TempLogBLE getCopy(){
        return new TempLogBLE(this);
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

    public TempLogBLE.RequestParams getRequestParams(){
        return requestParams;
    }

    public static class RequestParams implements Serializable {
        private long timeStart=0;
        private long timeEnd=0;
        public RequestParams(long timeStart, long timeEnd){
            // A non-positive end, or one not after the start, becomes now. Then a non-positive
            // start, or one not before the end, becomes the end minus the default interval. For
            // example, (0, 0) gives [now minus 8h, now], and (5000, 3000) gives an end of now and
            // keeps the start at 5000.
            long timeNow=(new Date()).getTime();
            if (timeEnd<=0 || timeEnd<=timeStart){timeEnd=timeNow;}
            this.timeEnd=timeEnd;
            if (timeStart<=0 || timeEnd<=timeStart){timeStart=timeEnd-TempLogBLE.DEFAULT_TEMPLOG_INTERVAL_MS;}
            this.timeStart=timeStart;
        }

        public long getTimeStart() {
            return timeStart;
        }

        public long getTimeEnd() {
            return timeEnd;
        }

        public String toString(){
            return "start:"+timeStart+" end:"+timeEnd+" duration: "+((timeEnd-timeStart)/1000)+"s";
        }
    }

}
