/*
 * Fetches trailer tire-pressure data through a recurring REST request and turns the resulting
 * DataMgr signal into a TPMS model for the UI. The constructors wire a RemoteRequestMacroRest to
 * the latestData endpoint, with a whitelist taken from the JsonToSignalParserTPMS that also parses
 * the reply, and onTimer drives that request. queryTpms applies the interval, triggers an update,
 * then reads the "int_trailerdata_tpms" signal and converts it with createTPMSDataFromSignal,
 * which builds one Tire per spare and axle position. invalidateTrailerData marks that same signal
 * invalid, so queryTpms reports a data failure until the signal is valid again.
 */
package com.solmetor.lib.proxy.common.appmgr.handler;

import android.text.TextUtils;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.android.util.RestRequest;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.solmetor.lib.proxy.common.remoterequest.JsonToSignalParserTPMS;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestMacroRest;

import eu.ralvara.common.model.AirsaveState;
import eu.ralvara.common.model.TPMS;
import eu.ralvara.common.model.Tire;

import java.util.ArrayList;
import java.util.Date;

/**
 * Handler that is used in order to handle TPMS messages. Its main responsibility is to query the current
 * TPMS data.
 */
public class TpmsHandler {
    private static final String TAG = "TpmsHandler";

    public static class QueryFailedException extends Exception {
        public QueryFailedException() {
            super();
        }
        public QueryFailedException(String message) {
            super(message);
        }
    }

    /**
     * Used when no interval is passed to the constructor; queryTpms reapplies the current interval
     * on every call.
     */
    private static int DEFAULT_REMOTE_REQ_INTERVAL = 300;

    private final RemoteRequestMacroRest mRemoteReqTpms;
    private int mRequestInterval = DEFAULT_REMOTE_REQ_INTERVAL;

    /**
     * Default constructor, we read the whitelist entries and set up everything.
     */
    public TpmsHandler() {
        JsonToSignalParserTPMS parserTPMS = new JsonToSignalParserTPMS();

        // The whitelist parameter comes from the same parser that later reads the reply, joined
        // with commas.
        String params = "?fmt=DP&whitelist=" + TextUtils.join(",", parserTPMS.getWhitelistEntries(false));
        mRemoteReqTpms = new RemoteRequestMacroRest("TPMS", new RestRequest("ReqTpms", "/REST/v1/assets/latestData/" + params));
        mRemoteReqTpms.addReplyParser(parserTPMS);
    }

    /**
     * Alternative constructor where a custom request interval can be set.
     * @param requestInterval interval for the remote TPMS request
     */
    public TpmsHandler(int requestInterval) {
        // Wired the same way as the default constructor; only the interval differs.
        this.mRequestInterval = requestInterval;

        JsonToSignalParserTPMS parserTPMS = new JsonToSignalParserTPMS();
        String params = "?fmt=DP&whitelist=" + TextUtils.join(",", parserTPMS.getWhitelistEntries(false));
        mRemoteReqTpms = new RemoteRequestMacroRest("TPMS", new RestRequest("ReqTpms", "/REST/v1/assets/latestData/" + params));
        mRemoteReqTpms.addReplyParser(parserTPMS);
    }

    public void onTimer() {
        // Passes the caller's timer tick on to the remote request.
        mRemoteReqTpms.onTimer();
    }

    public void invalidateTrailerData(String reason) {
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (dataMgr != null) {
            // Does nothing if DataMgr isn't registered; once the signal is invalid, queryTpms
            // returns a data-failure TPMS.
            dataMgr.setSignalStatusInvalid("int_trailerdata_tpms", "invalidateTrailerData");
        }
    }

    public TPMS queryTpms() throws QueryFailedException {
        // The interval is set again before each update, so both constructors lead to the same
        // request setup.
        mRemoteReqTpms.setRequestInterval(mRequestInterval);
        mRemoteReqTpms.update(null);

        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        // A missing DataMgr or a signal that isn't VALID yields a failure placeholder instead of
        // an exception.
        if (dataMgr == null) {
            return createDataFailureTPMS();
        }

        Signal signal = dataMgr.getSignal("int_trailerdata_tpms");
        if (signal.getStatus() != SignalStatus.VALID) {
            return createDataFailureTPMS();
        }

        // Converts the value the signal holds right now.
        return createTPMSDataFromSignal((FvDataList) signal.getValue());
    }

    private TPMS createDataFailureTPMS() {
        TPMS trailer = new TPMS();
        // Same starting values as createTPMSDataFromSignal: dataFailure true and an update
        // interval of 10.
        trailer.setUpdateInterval(10);
        trailer.setDataFailure(true);
        return trailer;
    }

    /**
     * Temperature and pressure are optional and stay null when absent. State is required: without
     * it Double.valueOf(null) throws and the exception reaches createTPMSDataFromSignal's catch.
     * Status values are parsed as doubles and truncated, so "2.0" gives 2.
     */
    private static Tire createTireFromSignal(int axle, int tireId_in_axle, FvDataList content) throws Exception {
        Double iTemp = null;
        String sTemp = content.getValueAsString("temp", null);
        if (sTemp != null) {
            iTemp = Double.valueOf(sTemp);
        }

        Double iPressure = null;
        String sPressure = content.getValueAsString("pressue", null); // key is spelled this way
        if (sPressure != null) {
            iPressure = Double.valueOf(sPressure);
        }

        Double iPressureStatus = null;

        Integer iState = Double.valueOf(content.getValueAsString("state", null)).intValue();

        Integer iPressure_st = null;
        String sPressure_st = content.getValueAsString("pre_st", null);
        if (sPressure_st != null) {
            iPressure_st = Double.valueOf(sPressure_st).intValue();
        }

        Integer iTemp_st = null;
        String sTemp_st = content.getValueAsString("temp_st", null);
        if (sTemp_st != null) {
            iTemp_st = Double.valueOf(sTemp_st).intValue();
        }

        // flag bits: 1 = clost, 2 = sendef, 4 = leak, 8 = battery
        int iFlags = 0;
        // Only the exact string "true" sets a bit; e.g. clost and leak both "true" give 1|4 = 5.
        String clost = content.getValueAsString("clost", null);
        if (clost != null) {
            if (clost.equals("true")) {
                iFlags |= 1;
            }
        }
        String sendef = content.getValueAsString("sendef", null);
        if (sendef != null) {
            if (sendef.equals("true")) {
                iFlags |= 2;
            }
        }
        String leak = content.getValueAsString("leak", null);
        if (leak != null) {
            if (leak.equals("true")) {
                iFlags |= 4;
            }
        }
        String battery = content.getValueAsString("battery", null);
        if (battery != null) {
            if (battery.equals("true")) {
                iFlags |= 8;
            }
        }

        // Only spares, which are passed with axle 0, get the left flag.
        boolean bLeft = (axle == 0);

        return Tire.createTire(axle, tireId_in_axle, iTemp, iPressure, iPressureStatus, iState, iPressure_st, iTemp_st, iFlags, bLeft);
    }

    /**
     * Returns null for a null signal. A signal_state other than 0 returns early with only that
     * state set and no tires, and a missing one counts as 1. Any parse or cast error sets signal
     * state 2 and dataFailure false and keeps the fields already set; tires are set only when
     * every tire parsed.
     */
    public static TPMS createTPMSDataFromSignal(FvDataList signal) {
        TPMS trailer = null;
        if (signal != null) {

            trailer = new TPMS();
            trailer.setDataFailure(true);
            trailer.setUpdateInterval(10);

            try {
                int signalState;
                String sSignalState = signal.getValueAsString("signal_state", null);
                if (sSignalState != null) {
                    // Integer.valueOf needs a plain integer string, so "0.0" would throw and end
                    // in the catch with state 2.
                    signalState = Integer.valueOf(sSignalState).intValue();
                } else {
                    signalState = 1;
                }
                trailer.setSignalState(signalState);

                if (signalState != 0) {
                    // We return successfully at this point
                    trailer.setDataFailure(false);
                    return trailer;
                }

                trailer.setAssetName(signal.getValueAsString("asset_name", ""));

                String sTimestamp = signal.getValueAsString("timestamp", null);
                Date iTimestamp = null;
                if (sTimestamp != null) {
                    iTimestamp = DateTimeUtils.parseMachineReadableDateTime(sTimestamp);
                }
                trailer.setTimestamp(iTimestamp);

                Date iTimestampAS = null;
                String sTimestampAS = signal.getValueAsString("air_save_timestamp", null);
                if (sTimestampAS != null) {
                    iTimestampAS = DateTimeUtils.parseMachineReadableDateTime(sTimestampAS);
                }
                AirsaveState airsaveState = null;
                String sAirsaveState = signal.getValueAsString("air_save_status", null);
                if (sAirsaveState != null) {
                    airsaveState = new AirsaveState(iTimestampAS, AirsaveState.translateAirSaveStateFromInt(Double.valueOf(sAirsaveState).intValue()));
                    trailer.setAirsaveState(airsaveState);
                }

                String sTpmsState = signal.getValueAsString("warning_global", null);
                if (sTpmsState != null) {
                    int tpmsState = Double.valueOf(sTpmsState).intValue();
                    trailer.setTpmsState(tpmsState);
                } else {
                    // With neither warning_global nor an air-save status, the signal state becomes
                    // 2, but the tires are still parsed.
                    if (airsaveState == null) {
                        signalState = 2;
                        trailer.setSignalState(signalState);
                    }
                }

                ArrayList<Tire> tires = new ArrayList<Tire>();
                // Spare tires
                FvDataList spares = (FvDataList) signal.getItem("spares");
                if (spares != null) {
                    // Spares go on axle 0 as tires 1 and 2.
                    FvDataList spareTire1 = (FvDataList) spares.getItem("1");
                    if (spareTire1 != null) {
                        tires.add(createTireFromSignal(0, 1, spareTire1));
                    }

                    FvDataList spareTire2 = (FvDataList) spares.getItem("2");
                    if (spareTire2 != null) {
                        tires.add(createTireFromSignal(0, 2, spareTire2));
                    }
                }

                // We have dual wheels if at least one axle
                // has a tire at position "6" or "A".
                boolean bDualWheels = false;
                // All six axles are scanned before any tire is numbered, because positions "7" and
                // "9" are numbered differently on dual-wheel trailers.
                for (int i = 1; i <= 6; ++i) {
                    FvDataList axle = (FvDataList) signal.getItem(String.format("axle%d", i));
                    if (axle != null && (axle.getItem("6") != null || axle.getItem("A") != null)) {
                        bDualWheels = true;
                        break;
                    }
                }

                // Iterate thru all axles
                for (int axleIndex = 1; axleIndex <= 6; ++axleIndex) {
                    FvDataList axle = (FvDataList) signal.getItem(String.format("axle%d", axleIndex));
                    if (axle == null) {
                        continue;
                    }

                    // With dual wheels "6"→1, "7"→2, "9"→3 and "A"→4; otherwise no axle has "6" or
                    // "A", so "7"→1 and "9"→4, e.g. an axle with only "7" and "9" gives tires 1
                    // and 4.
                    FvDataList tire6 = (FvDataList) axle.getItem("6");
                    if (tire6 != null) {
                        tires.add(createTireFromSignal(axleIndex, 1, tire6));
                    }

                    FvDataList tire7 = (FvDataList) axle.getItem("7");
                    if (tire7 != null) {
                        tires.add(createTireFromSignal(axleIndex, bDualWheels?2:1, tire7));
                    }

                    FvDataList tire9 = (FvDataList) axle.getItem("9");
                    if (tire9 != null) {
                        tires.add(createTireFromSignal(axleIndex, bDualWheels?3:4, tire9));
                    }

                    FvDataList tireA = (FvDataList) axle.getItem("A");
                    if (tireA != null) {
                        tires.add(createTireFromSignal(axleIndex, 4, tireA));
                    }
                }

                trailer.setTires(tires);

                // Reached only after every spare and axle tire parsed without an exception.
                trailer.setDataFailure(false);
            } catch (Exception e) {
                Trace.e(TAG, "handleRequestTPMS: exception trying to parse data", e);
                trailer.setSignalState(2);
                trailer.setDataFailure(false);
            }
        }
        return trailer;
    }
}
