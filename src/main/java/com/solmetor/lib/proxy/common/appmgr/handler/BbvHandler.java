/*
 * Fetches trailer brake data from a remote REST service and turns the "int_trailerdata_bbv"
 * data-manager signal into a Brakes model. Each constructor builds a REST request whose query
 * carries the parser's whitelist and registers that same parser on the request macro, and onTimer
 * passes ticks on to the macro. queryBrakes applies the interval, triggers an update, then reads
 * the signal and either converts it or returns a failure marker. createBrakesDataFromSignal maps
 * top-level fields and up to six axles into pad entries, with axles 1–3 using the first hub's
 * values and axles 4–6 the second's.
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
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.remoterequest.JsonToSignalParserBBV;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestMacroRest;

import eu.ralvara.common.model.BrakePadWear;
import eu.ralvara.common.model.Brakes;

import java.util.ArrayList;
import java.util.Date;

//BBV electronic brakes support
public class BbvHandler {
    private static final String TAG = "BbvHandler";
    private final RemoteRequestMacroRest mRemoteReqBbv;
    /**
     * Default of 300 (5*60), which mRequestInterval keeps unless the int constructor supplies
     * another value.
     */
    private static int DEFAULT_REMOTE_REQ_INTERVAL = 5*60;

    private int mRequestInterval = DEFAULT_REMOTE_REQ_INTERVAL;

    /**
     * Checked exception declared by queryBrakes; the shown failure paths return a Brakes flagged
     * as data failure instead of throwing.
     */
    public static class QueryFailedException extends Exception {
        public QueryFailedException() {

        }

        public QueryFailedException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Builds the query as fmt=DP plus the parser's whitelist entries joined with commas, then
     * registers that same parser instance as the macro's reply parser.
     */
    public BbvHandler() {
        JsonToSignalParserBBV jsonParserBbv = new JsonToSignalParserBBV();

        String restRequestUriBbv = "/REST/v1/assets/latestData/";
        restRequestUriBbv += "?fmt=DP&whitelist=" + TextUtils.join(",", jsonParserBbv.getWhitelistEntries(false));
        mRemoteReqBbv = new RemoteRequestMacroRest("BBV", new RestRequest("ReqBbv", restRequestUriBbv));

        mRemoteReqBbv.addReplyParser(jsonParserBbv);
    }

    /**
     * Same request setup as the default constructor, but stores the given interval, which
     * queryBrakes pushes to the macro on every call.
     */
    public BbvHandler(int requestInterval) {
        mRequestInterval = requestInterval;

        JsonToSignalParserBBV jsonParserBbv = new JsonToSignalParserBBV();

        String restRequestUriBbv = "/REST/v1/assets/latestData/";
        restRequestUriBbv += "?fmt=DP&whitelist=" + TextUtils.join(",", jsonParserBbv.getWhitelistEntries(false));
        mRemoteReqBbv = new RemoteRequestMacroRest("BBV", new RestRequest("ReqBbv", restRequestUriBbv));

        mRemoteReqBbv.addReplyParser(jsonParserBbv);
    }

    public void onTimer() {
        mRemoteReqBbv.onTimer();
    }

    /**
     * Marks the signal invalid with a fixed reason text, so later queryBrakes calls return a
     * failure marker until the signal is VALID again.
     */
    public void invalidateTrailerData(String traceSource) {
        IDataMgr iDataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (iDataMgr != null)
            iDataMgr.setSignalStatusInvalid("int_trailerdata_bbv", "invalidateTrailerData");
    }

    public Brakes queryBrakes() throws QueryFailedException {
        // Query data from server via remoteRequest
        Brakes brakes = null;

        // The interval is reapplied before each update, so the stored value reaches the macro on
        // every query.
        mRemoteReqBbv.setRequestInterval(mRequestInterval);
        mRemoteReqBbv.update(null);

        IDataMgr iDataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (iDataMgr != null) {
            Signal signal = iDataMgr.getSignal("int_trailerdata_bbv");

            // Any status other than VALID, not only an explicit error, yields the failure marker.
            if (signal.getStatus() == SignalStatus.VALID) {
                FvDataList data = (FvDataList) signal.getValue();
                brakes = createBrakesDataFromSignal(data);
            } else {
                brakes = createDataFailureBBV();
            }
        } else {
            brakes = createDataFailureBBV();
        }

        return brakes;
    }

    /**
     * Failure marker: dataFailure true, update interval 10, and no pads, axles or timestamps set.
     */
    private Brakes createDataFailureBBV() {
        Brakes brakes = new Brakes();
        brakes.setUpdateInterval(10);
        brakes.setDataFailure(true);

        return brakes;
    }

    /**
     * Builds one pad from an axle side's data; a non-numeric lining throws here and is caught by
     * createBrakesDataFromSignal.
     */
    private static BrakePadWear createBrakeFromSignal(int axle, int side, FvDataList fvData, int hubStatus, boolean initialOperation, Date lastTimestamp) throws Exception {
        String szValue = fvData.getValueAsString("lining", null);
        Integer lining = null;
        if (szValue != null) {
            // Lining is scaled by 100 and truncated, e.g. "0.456" gives 45.6 and then 45; a
            // missing key leaves lining null.
            Double v = Double.valueOf(szValue) * 100;
            lining = v != null ? v.intValue() : null;
        }
        // Mobility stays ok when the key is missing or holds any string other than the two named
        // states.
        BrakePadWear.MobilityState mobility = BrakePadWear.MobilityState.ok;
        szValue = fvData.getValueAsString("mobility", null);
        if (szValue != null) {
            if (szValue.equals("constrained"))
                mobility = BrakePadWear.MobilityState.constrained;
            else if (szValue.equals("stuck"))
                mobility = BrakePadWear.MobilityState.stuck;
            // else ok
        }
        // Clearance follows the same rule: missing or unrecognised values leave it ok.
        BrakePadWear.ClearanceState clearance = BrakePadWear.ClearanceState.ok;
        szValue = fvData.getValueAsString("clearance", null);
        if (szValue != null) {
            if (szValue.equals("tooNarrowOrOverheated"))
                clearance = BrakePadWear.ClearanceState.tooNarrowOrOverheated;
            else if (szValue.equals("tooWide"))
                clearance = BrakePadWear.ClearanceState.tooWide;
            // else ok
        }
        // Sensor is unknown when the key is missing, noError when the value is empty or "noError",
        // and unknown for any unrecognised string.
        BrakePadWear.SensorState sensor = BrakePadWear.SensorState.unknown;
        szValue = fvData.getValueAsString("sensor", null);
        if (szValue != null) {
            if (StringUtils.isEmpty(szValue) || szValue.equals("noError"))
                sensor = BrakePadWear.SensorState.noError;
            else if (szValue.equals("shorted"))
                sensor = BrakePadWear.SensorState.shorted;
            else if (szValue.equals("disrupted"))
                sensor = BrakePadWear.SensorState.disrupted;
            else if (szValue.equals("notConnected"))
                sensor = BrakePadWear.SensorState.notConnected;
            else if (szValue.equals("wornOut"))
                sensor = BrakePadWear.SensorState.wornOut;
            else if (szValue.equals("targetError"))
                sensor = BrakePadWear.SensorState.targetError;
            else if (szValue.equals("outlier"))
                sensor = BrakePadWear.SensorState.outlier;
            else if (szValue.equals("unknown"))
                sensor = BrakePadWear.SensorState.unknown;
            else
                sensor = BrakePadWear.SensorState.unknown;
        }

        return BrakePadWear.createBrakePad(axle, side, lining, sensor, mobility, clearance, hubStatus, initialOperation, lastTimestamp);
    }

    /**
     * Returns null for null input; otherwise every path returns a Brakes with dataFailure false,
     * and signal state shows whether it holds axle data.
     */
    public static Brakes createBrakesDataFromSignal(FvDataList data) {
        Brakes brakes = null;

        if (data != null) {
            brakes = new Brakes();
            // Starts flagged as a failure; the flag is cleared on the early return, on normal
            // completion and in the catch.
            brakes.setDataFailure(true);
            brakes.setUpdateInterval(10);

            try {
                String szValue = data.getValueAsString("signal_state", null);
                // A missing signal_state counts as 1; a non-integer string throws and ends in the
                // catch with state 2.
                int hubSignalState = szValue != null ? Integer.valueOf(szValue) : 1; // default = invalid
                brakes.setSignalState(hubSignalState);
                // Any non-zero state returns at once with only the signal state set, so no asset
                // name, timestamps or pads are filled.
                if (hubSignalState != 0) {
                    brakes.setDataFailure(false);
                    return brakes;
                }

                brakes.setAssetName(data.getValueAsString("asset_name", ""));

                Date timeStamp = null;
                szValue = data.getValueAsString("timestamp", null);
                if (szValue != null) {
                    timeStamp = DateTimeUtils.parseMachineReadableDateTime(szValue);
                }
                brakes.setTimestamp(timeStamp);

                Date timeStampAxle1 = null;
                szValue = data.getValueAsString("timestamp1", null);
                if (szValue != null) {
                    timeStampAxle1 = DateTimeUtils.parseMachineReadableDateTime(szValue);
                }

                Date timeStampAxle2 = null;
                szValue = data.getValueAsString("timestamp2", null);
                if (szValue != null) {
                    timeStampAxle2 = DateTimeUtils.parseMachineReadableDateTime(szValue);
                }

                brakes.setHubTimestamps(timeStampAxle1, timeStampAxle2);

                // Hub statuses default to 0; app_state values are parsed as doubles and truncated,
                // e.g. "3.0" becomes 3, and the presence of either app_state key or init_state key
                // marks that hub available.
                Integer hubStatusAxle1 = 0;
                Integer hubStatusAxle2 = 0;
                boolean u1Available = false;
                boolean u2Available = false;
                szValue = data.getValueAsString("app_state", null);
                if (szValue != null) {
                    hubStatusAxle1 = Double.valueOf(szValue).intValue();
                    u1Available = true;
                }
                szValue = data.getValueAsString("app_state2", null);
                if (szValue != null) {
                    hubStatusAxle2 = Double.valueOf(szValue).intValue();
                    u2Available = true;
                }
                brakes.setStatus(hubStatusAxle1, hubStatusAxle2);

                Boolean initialOperationAxle1 = false;
                Boolean initialOperationAxle2 = false;
                szValue = data.getValueAsString("init_state", null);
                if (szValue != null) {
                    // Comparison ignores case, so "TRUE" or "True" count as true and any other
                    // text as false.
                    initialOperationAxle1 = szValue.toLowerCase().equals("true");
                    u1Available = true;
                }
                szValue = data.getValueAsString("init_state2", null);
                if (szValue != null) {
                    initialOperationAxle2 = szValue.toLowerCase().equals("true");
                    u2Available = true;
                }
                brakes.setInitalOperation(initialOperationAxle1, initialOperationAxle2);

                brakes.setBbvType("n/a");

                ArrayList<BrakePadWear> brakePads = new ArrayList();
                int axes = 0;
                FvDataList fdAxle;
                FvDataList fdLeft;
                FvDataList fdRight;
                // Axles 1 to 6 are probed by name; axles 1–3 take hub 1's status, init flag and
                // timestamp, axles 4–6 take hub 2's.
                for (int i = 1; i <= 6; i++) {
                    int hubStatus = i <= 3 ? hubStatusAxle1 : hubStatusAxle2;
                    boolean initialOperation = i <= 3 ? initialOperationAxle1 : initialOperationAxle2;
                    Date lastTimestamp = i <= 3 ? timeStampAxle1 : timeStampAxle2;

                    String szName = String.format("axle%d", i);
                    fdAxle = (FvDataList) data.getItem(szName);
                    // An axle counts toward axes whenever its item exists, even with no pads; e.g.
                    // axle1 and axle4 present gives 2 axes.
                    if (fdAxle != null) {
                        fdLeft = (FvDataList) fdAxle.getItem("left");
                        // Side 1 is left and side 2 is right; a side with no items adds no pad but
                        // does not stop the other side.
                        if (fdLeft != null && fdLeft.getNumItems() > 0) {
                            brakePads.add(createBrakeFromSignal(i, 1, fdLeft, hubStatus, initialOperation, lastTimestamp));
                            if (i <= 3) {
                                u1Available = true;
                            } else {
                                u2Available = true;
                            }
                        }

                        fdRight = (FvDataList) fdAxle.getItem("right");
                        if (fdRight != null && fdRight.getNumItems() > 0) {
                            brakePads.add(createBrakeFromSignal(i, 2, fdRight, hubStatus, initialOperation, lastTimestamp));
                            if (i <= 3) {
                                u1Available = true;
                            } else {
                                u2Available = true;
                            }
                        }

                        axes++;
                    }
                }

                // The hub flags stay false only if a hub had no app_state, no init_state and no
                // pads on its axles.
                brakes.setHubsAvailable(u1Available, u2Available);
                brakes.setCountAxes(axes);
                brakes.setBrakes(brakePads);
                brakes.setDataFailure(false);
            } catch (Exception e) {
                brakes.setDataFailure(false);
                brakes.setSignalState(2); // error
                Trace.e(TAG, "handleRequestBBV: exception trying to parse data", e);
            }
        }

        return brakes;
    }
}
