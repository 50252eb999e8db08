/*
 * Keeps the in-memory list of TCC temperature alarms per asset in step with a REST server, driven
 * by timer 1, whose ticks count down two request counters: one for the alarms each asset may
 * activate and one for their current states. Server replies arrive in onResponse, which merges
 * them into mAssetTccAlarms, stores favourite selections in the FavAlarms SQLite table, posts user
 * notes about lost assets or sensors and sets the next countdowns. UI-facing calls read copies out
 * of the shared list, or change a sensor's selected range, send that selection as a macro and
 * shorten the state countdown so the result is fetched soon. The coupled and decoupled asset names
 * set by updateAlarmList decide whether a missing asset is reported and whether the alarms request
 * is repeated early.
 */
package com.solmetor.lib.proxy.common.tccalarms;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torlerel.android.util.DbToFv;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.android.util.RestRequest;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.R;
import com.solmetor.lib.proxy.common.remoterequest.MacroRestReqMgr;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestMacroRest;

import eu.ralvara.common.model.AssetTccAlarms;
import eu.ralvara.common.model.TemperatureRange;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class represents a FV OS application component. Client components can send messages to it.
 */
public class CompTccAlarmMgr extends Component implements ITccAlarmMgr, MacroRestReqMgr.MrRequest.OnResponseFromServer {

    private static final String TAG = "CompTccAlarmMgr";
    /**
     * Used only to load localized strings for note texts and warning messages.
     */
    private Context mContext = null;
    /**
     * SQLite helper for the FavAlarms table, created in the constructors and closed in onShutdown;
     * the favourite read and write methods below all go through it.
     */
    private final DatabaseHelper mDbHelper;

    //measured in timer ticks
    private static final long TCC_ALARM_MGR_REQUEST_DISABLED = -1;
    /**
     * A counter equal to this value fires its request on the next tick of timer 1. Negative values
     * such as DISABLED are neither decremented nor fired, so that counter stays idle until a
     * non-negative value is assigned.
     */
    private static final long TCC_ALARM_MGR_REQUEST_NOW = 0;
    /**
     * Ticks to wait after updateAlarmList reports a newly coupled asset name before asking for
     * available alarms.
     */
    private static final long TCC_ALARM_MGR_REQUEST_TRAILERCHANGED = 30;
    /**
     * One-off retry delay used by setAvailableAlarmsRequestTimer when an alarms response did not
     * yet contain the coupled asset.
     */
    private static final long TCC_ALARM_MGR_REQUEST_TRAILERCHANGED_INCR = 60;
    /**
     * onTimer starts checking for timed-out confirmations only once
     * mCounterAlarmRequestTimeoutCheck exceeds this. The counter goes from 0 to 31 over the first
     * 31 ticks, so checks run on tick 32 and on every tick after it.
     */
    private static final long TCC_ALARM_MGR_REQUEST_TIMEOUT_CHECK_DELAY = 30;
    /**
     * Shorter state polling interval, used while any asset still awaits confirmation of a
     * requested selection.
     */
    private static final long TCC_ALARM_MGR_REQUEST_STATE_PENDING_DELAY = 30;
    /**
     * Delay before re-reading alarm states after a selection macro was sent; set by
     * requestAlarmValidityChange, requestFavAlarms and clearAllActiveAlarms.
     */
    private static final long TCC_ALARM_MGR_REQUEST_STATE_CHANGED_DELAY = 10;
    /**
     * Passed to requestAtServer as the second argument with each available-alarms request; 15*60
     * gives 900.
     */
    private static final long TCC_ALARM_MGR_REQUEST_TTL_AVAILABLE_ALARMS = 15*60;
    /**
     * Passed to requestAtServer with each alarm-states request, also 900.
     */
    private static final long TCC_ALARM_MGR_REQUEST_TTL_ALARM_STATES = 15*60;
    /**
     * Regular re-request interval for available alarms, 900 ticks. It is restored after every
     * fired request and after each alarms response unless a one-off retry is chosen.
     */
    private static final long TCC_ALARM_MGR_REQUEST_REPEAT_INT_AVAILABLE_ALARMS = 15*60;
    /**
     * Regular state polling interval of 300 ticks, so states are polled three times as often as
     * available alarms.
     */
    private static final long TCC_ALARM_MGR_REQUEST_REPEAT_INT_ALARM_STATES = 5*60;

    /**
     * Name last passed to updateAlarmList, and null after a null call.
     * setAvailableAlarmsRequestTimer looks for it among asset names, not ids.
     */
    private String mCoupledAssetName = null;
    /**
     * Set only when updateAlarmList replaces a non-empty coupled name with a different non-null
     * one. addAsset2LostAssetsWarning then keeps that asset out of the lost-asset note.
     */
    private String mDecoupledAssetName = null;
    /**
     * Shared per-asset alarm data, null until the first successful alarms response. Readers and
     * writers look assets up by getmAssetId. The two update methods replace the list reference
     * instead of editing the list in place.
     */
    private ArrayList<AssetTccAlarms> mAssetTccAlarms = null;
    /**
     * Countdown in ticks to the next available-alarms request. It starts disabled unless the
     * second constructor sets a first delay.
     */
    private long mReqCounterAvailableAlarms = TCC_ALARM_MGR_REQUEST_DISABLED;
    /**
     * Countdown in ticks to the next alarm-states request. It starts disabled and is first armed
     * by an alarms response or a selection change.
     */
    private long mReqCounterAlarmsStates = TCC_ALARM_MGR_REQUEST_DISABLED;
    /**
     * Counts ticks of timer 1 until the timeout check begins; it stops growing once it passes the
     * check delay.
     */
    private long mCounterAlarmRequestTimeoutCheck = 0;

    /**
     * Request ids put into each RestRequest and matched against the "Id" of the reply in
     * onResponse, which tells the two kinds of reply apart.
     */
    private static String TCC_ALARM_MGR_REQUEST_ID_AVAILABLE_ARLAMS = "ReqAlarms";
    private static String TCC_ALARM_MGR_REQUEST_ID_ALARM_STATES = "ReqAlarmStates";

    /**
     * Keeping the last value lets onResponse force an early alarms request only when the set of
     * unexpected asset ids changes. A states reply that still lists the same assets does not force
     * it again.
     */
    private String mNewAssetsFoundInStateResponse = "";//storage for newly added unexpected assets in an alarm state response
    /**
     * True after the single early retry for the coupled asset has been used; updateAlarmList
     * clears it when a new asset name is coupled.
     */
    private boolean mCoupledAssetRequestRepeated = false;

    /**
     * Both request objects send their replies to this component's onResponse, so replies are
     * routed by request id, not by which object sent them.
     */
    private RemoteRequestMacroRest mRemoteReqAvailableAlarms;
    private RemoteRequestMacroRest mRemoteReqAlarmStates;

    /**
     * Both countdowns stay disabled and the alarm list stays null. Nothing is requested from the
     * server until updateAlarmList arms the alarms countdown, because the selection methods do
     * nothing while the list is null.
     */
    public CompTccAlarmMgr(String id, Context context) {
        super(id);
        mContext = context;
        mDbHelper  = new DatabaseHelper(context);
        mRemoteReqAvailableAlarms = new RemoteRequestMacroRest("Alarms", null, this);
        mRemoteReqAlarmStates = new RemoteRequestMacroRest("AlarmStates", null, this);
    }

    /**
     * Arms the alarms countdown right away. With firstRequestDelay 5 the request goes out on the
     * sixth tick of timer 1, with 0 on the first tick, and any negative value leaves it idle as in
     * the other constructor.
     */
    public CompTccAlarmMgr(String id, Context context, long firstRequestDelay) {
        super(id);
        mContext = context;
        mDbHelper  = new DatabaseHelper(context);
        mRemoteReqAvailableAlarms = new RemoteRequestMacroRest("Alarms", null, this);
        mRemoteReqAlarmStates = new RemoteRequestMacroRest("AlarmStates", null, this);
        mReqCounterAvailableAlarms = firstRequestDelay;
    }

    /**
     * Registers an AppEventSubscriber under this component's id so app events reach trigger.
     * Nothing else is set up here; timer ticks alone drive the server requests.
     */
    @Override
    public void onLoad() {
        // subscribe to app events
        Messaging.addSubscriber(1, new AppEventSubscriber("TccAlarmmgr",mCompId,
                0L));

        Log.i(TAG, "loaded.");
    }


    /**
     * Releases the FavAlarms database helper used by the favourite read and write methods.
     */
    @Override
    public void onShutdown() {
        mDbHelper.close();
    }


    @Override
    public void trigger(ETFMessage msg) {
        AppEvent ev = (AppEvent) msg.getPayload();
    }

    /**
     * Only timer 1 is handled. On each tick, each armed countdown is decremented, and a countdown
     * already at zero fires its request and restarts at its repeat interval. For example, a states
     * countdown of 2 becomes 1, then 0, and the request goes out on the third tick. The catch
     * keeps a failing request or note from escaping the timer callback.
     */
    @Override
    public void onTimer(int timerId) {
        if (timerId == 1){
            try {
                if (mReqCounterAvailableAlarms > TCC_ALARM_MGR_REQUEST_NOW) {
                    mReqCounterAvailableAlarms--;
                } else if (mReqCounterAvailableAlarms == TCC_ALARM_MGR_REQUEST_NOW)   {
                    sendRequestAvailableAlarms();
                    // Reset right after sending; an alarms response later overwrites this in
                    // setAvailableAlarmsRequestTimer.
                    mReqCounterAvailableAlarms = TCC_ALARM_MGR_REQUEST_REPEAT_INT_AVAILABLE_ALARMS;
                }
                if (mReqCounterAlarmsStates > TCC_ALARM_MGR_REQUEST_NOW) {
                    mReqCounterAlarmsStates--;
                } else if (mReqCounterAlarmsStates == TCC_ALARM_MGR_REQUEST_NOW)   {
                    sendRequestAlarmStates();
                    // Reset right after sending; a states response replaces it through
                    // setAlarmStatesRequestTimer with 30 or 300.
                    mReqCounterAlarmsStates = TCC_ALARM_MGR_REQUEST_REPEAT_INT_ALARM_STATES;
                }
                // Once the warm-up count is passed, the timeout check runs on every tick and the
                // counter is no longer incremented.
                if(mCounterAlarmRequestTimeoutCheck > TCC_ALARM_MGR_REQUEST_TIMEOUT_CHECK_DELAY)
                {
                    String strAssets = isAlarmRequestTimeoutReached();
                    if (strAssets != null)
                    {
                        // Timed-out assets come back as one comma-separated string, so all of them
                        // share a single note.
                        createNewSysNote(mContext.getResources().getString(R.string.tccalarm_request_timeout) + " " + strAssets);
                    }
                }   else    {
                    mCounterAlarmRequestTimeoutCheck++;
                }
            } catch (Exception ex) {
                Trace.e(TAG, "Unexpected exception in onTimer", ex);
            }
        }
    }

    /**
     * returns a copy of the possible alarm ranges of the given asset and sensor, or null if unknown
     *
     * @param assetId: asset id
     */
    @Override
    public synchronized ArrayList<TemperatureRange> getAlarmList4AssetAndSensor(String assetId, int sensorIndex) {
        // Looks entries up by asset id and returns a fresh list of copied ranges, so callers
        // cannot change the shared alarm data; null entries stay null. An entry whose ranges for
        // that sensor are null does not stop the search. Null comes back when the id is empty, no
        // alarms are loaded yet, or no entry with that id has ranges.
        ArrayList<TemperatureRange> list = null;
        if (mAssetTccAlarms != null && (!StringUtils.isEmpty(assetId))) {
            for (AssetTccAlarms tmpAssetAlarms : mAssetTccAlarms) {
                if (assetId.equals(tmpAssetAlarms.getmAssetId())) {
                    ArrayList<TemperatureRange> values = tmpAssetAlarms.getPossibleRanges(sensorIndex);
                    if (values != null) {
                        list = new ArrayList<TemperatureRange>();
                        for (TemperatureRange range:values){
                            list.add(range != null?range.getCopy():null);
                        }
                        break;
                    }
                }
            }
        }
        return list;
    }

    /**
     * True as soon as any sensor index from 0 to MAX_NUM_TEMPERATURE_SENSORS - 1 of an entry with
     * this id has at least one range. Empty and null lists both count as none.
     */
    @Override
    public synchronized boolean hasPossibleAlarms(String assetId) {
        if (mAssetTccAlarms != null && (!StringUtils.isEmpty(assetId))) {
            for (AssetTccAlarms tmpAssetAlarms : mAssetTccAlarms) {
                if (assetId.equals(tmpAssetAlarms.getmAssetId())) {
                    for (int sensorIndex = 0; sensorIndex < AssetTccAlarms.MAX_NUM_TEMPERATURE_SENSORS; sensorIndex++) {
                        ArrayList<TemperatureRange> values = tmpAssetAlarms.getPossibleRanges(sensorIndex);
                        if (values != null && values.size() > 0) {
                            return true;
                        }//if
                    }//for sensorIndex
                }
            }
        }
        return false;
    }//hasPossibleAlarms(asset_id)

    /**
     * Answers from the first entry with this id; later entries with the same id are not consulted.
     */
    @Override
    public synchronized boolean hasFavoriteAlarms(String assetId) {
        if (mAssetTccAlarms != null && (!StringUtils.isEmpty(assetId))) {
            for (AssetTccAlarms tmpAssetAlarms : mAssetTccAlarms) {
                if (assetId.equals(tmpAssetAlarms.getmAssetId())) {
                    return tmpAssetAlarms.hasFavoriteAlarms();
                }
            }
        }
        return false;
    }

    /**
     * Only sensor 0 is checked: an asset counts as having state information once its first
     * sensor's state is anything other than UNKNOWN.
     */
    @Override
    public synchronized boolean hasAlarmStateInfo(String assetId) {
        if (mAssetTccAlarms != null && (!StringUtils.isEmpty(assetId))) {
            for (AssetTccAlarms tmpAssetAlarms : mAssetTccAlarms) {
                if (assetId.equals(tmpAssetAlarms.getmAssetId())) {
                    if( tmpAssetAlarms.getTemperatureAlarmState(0) != AssetTccAlarms.TccAlarmState.UNKNOWN)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Gives two different empty answers. A known asset with no selection for the sensor yields
     * null. An unknown asset yields a LOADING pseudo range in WAITING state, so callers can show
     * loading instead of no alarm.
     */
    @Override
    public synchronized TemperatureRange getSelectedRange4AssetAndSensor(String assetId, int sensorIndex) {
        TemperatureRange tcur = null;
        if (mAssetTccAlarms != null && (!StringUtils.isEmpty(assetId))) {
            for (AssetTccAlarms oneAsset : mAssetTccAlarms) {
                if (assetId.equals(oneAsset.getmAssetId())) {
                    tcur = oneAsset.getSelectedTemperatureRange(sensorIndex);
                    return tcur != null ? tcur.getCopy() : null;
                }
            }
        }

        //asset not found: setup an alarm pseudo range object to indicate idle / loading / unknown state
        tcur = new TemperatureRange("");
        tcur.setType (TemperatureRange.RangeType.LOADING);
        tcur.setRangeState (AssetTccAlarms.TccAlarmState.WAITING);
        return tcur;
    }//getSelectedRange4AssetAndSensor(String assetId, int nSensorId)

    /**
     * trigger an Update of the avaliable alarm list from server if a relevant data change occurs
     *
     * @param strOnDemandAssetName - asset name
     */
    @Override
    public void updateAlarmList(String strOnDemandAssetName) {
        // A null name fires the alarms request on the next tick. A name delays it by 30 ticks and
        // re-allows the single early retry in setAvailableAlarmsRequestTimer.
        Trace.d(TAG, "updateAlarmList strOnDemandAssetName: " + strOnDemandAssetName);
        if(strOnDemandAssetName == null) {
            //asset was decoupled -> rather force an immediate update of the relevant timer to
            //stay in sync with changing temperature alarms possibilities due to trailer change
            mReqCounterAvailableAlarms = TCC_ALARM_MGR_REQUEST_NOW;
        } else {
            //new asset coupled -> load values after TCC_ALARM_MGR_REQUEST_TRAILERCHANGED ticks
            mReqCounterAvailableAlarms = TCC_ALARM_MGR_REQUEST_TRAILERCHANGED;
            mCoupledAssetRequestRepeated = false;//allow to repeat 1 time
        }
        //check again whether asset was decoupled
        mDecoupledAssetName = null;
        // Example: after coupling TR1, a call with TR2 marks TR1 as decoupled, so its absence from
        // the next reply is not reported. A null call or a repeated call with the same name leaves
        // the decoupled name null.
        if (!StringUtils.isEmpty(mCoupledAssetName) && strOnDemandAssetName != null &&
                !mCoupledAssetName.equals(strOnDemandAssetName)) {
            mDecoupledAssetName = mCoupledAssetName;
        }
        mCoupledAssetName = strOnDemandAssetName;
    }

    /**
     * Ignores empty ids and sensor indices outside 0 to MAX_NUM_TEMPERATURE_SENSORS - 1. The loop
     * has no break, so every entry with the id does the following: it records the requested range,
     * takes a name from the temperature signals if it has none, sends its full selection as a
     * macro and sets the states countdown to 10 ticks, so the server's answer is read soon.
     */
    @Override
    public void requestAlarmValidityChange(String assetId, int sensorIndex, String alarmRangeId) {
        if ((!StringUtils.isEmpty(assetId)) && sensorIndex >= 0 && sensorIndex < AssetTccAlarms.MAX_NUM_TEMPERATURE_SENSORS) {
            if (mAssetTccAlarms != null) {
                for (AssetTccAlarms oneAsset : mAssetTccAlarms) {
                    if (assetId.equals(oneAsset.getmAssetId())) {
                        oneAsset.requestSelectedTemperatureRangeId(sensorIndex, alarmRangeId);
                        if (oneAsset.getAssetName() == null) {
                            oneAsset.setAssetName(findAssetNameFromTemperatureSignals(assetId));
                        }
                        //do not update the complete resulting tcc validity data but send this for selection
                        GatsMacroSender.sendAdvancedAppAlarmValidityMacro31(buildJsonContentAlarmValidityChangeRequest(oneAsset));
                        mReqCounterAlarmsStates = TCC_ALARM_MGR_REQUEST_STATE_CHANGED_DELAY;// request alarm states changes after a short delay
                    }//if found
                }//for oneAsset
            }//if assets != null
        }
    }

    /**
     * Builds the macro body by string concatenation. For asset A7 with range r2 on sensor index 0
     * and nothing on index 1, the result is {"AssetId":"A7","Time":"...","T01":"r2"}, where Time
     * holds the current epoch milliseconds as a quoted string. Keys are one-based and zero-padded
     * to two digits, and sensors with an empty or null selection are left out.
     */
    private String buildJsonContentAlarmValidityChangeRequest(AssetTccAlarms alAssets) {
        String strTmp = "{\"AssetId\":\"" + alAssets.getmAssetId() + "\""
                + ",\"Time\":" + "\"" + Long.toString(new Date().getTime()) + "\"";
        for (int nTemperatureIndex = 0; nTemperatureIndex < AssetTccAlarms.MAX_NUM_TEMPERATURE_SENSORS; nTemperatureIndex++) {
            String strId = alAssets.getSelectedTemperatureRangeId(nTemperatureIndex);
            if (!StringUtils.isEmpty(strId)) {
                strTmp += String.format(",\"T%02d\":\"", nTemperatureIndex + 1) + strId + "\"";
            }
        }
        strTmp += "}";
        return strTmp;
    }

    /***********************************************************************************
     ****************************** TCC - server communication **************************
     ***********************************************************************************/

    private synchronized boolean sendRequestAvailableAlarms() {
        // Hands the request to the alarms request object with the 900 tick TTL; the reply arrives
        // later through onResponse, and the return value is always true.
        Trace.d(TAG, "sendRequestAvailableAlarms");
        mRemoteReqAvailableAlarms.requestAtServer(new RestRequest(TCC_ALARM_MGR_REQUEST_ID_AVAILABLE_ARLAMS, "/REST/v1/alarms/appActivatable"), TCC_ALARM_MGR_REQUEST_TTL_AVAILABLE_ALARMS);
        return true;
    }


    private synchronized boolean sendRequestAlarmStates() {
        // Same pattern for the states request; its reply is recognised by the ReqAlarmStates id.
        Trace.d(TAG, "sendRequestAlarmStates");
        mRemoteReqAlarmStates.requestAtServer(new RestRequest(TCC_ALARM_MGR_REQUEST_ID_ALARM_STATES, "/REST/v1/alarms/alarmStates"), TCC_ALARM_MGR_REQUEST_TTL_ALARM_STATES);
        return true;
    }

    /**
     * Expects a reply shaped like {"R":[{"Id":...,"D":{...}}]}. Only the first element of R is
     * read: its Id picks the handler, and D is passed to TccAlarmMgrHelper for parsing. A missing
     * R or D key, or an empty array, throws before any update and is logged by the catch, leaving
     * the alarm data and countdowns unchanged.
     */
    @Override
    public void onResponse(JSONObject jobData) {

        if(jobData != null){
            String strReqId = null;
            try {
                JSONArray  jr = jobData.getJSONArray("R");
                JSONObject jRequest = jr.getJSONObject(0);
                if (jRequest != null && jRequest.has("Id")) {
                    strReqId = jRequest.getString("Id");
                }
                if (strReqId != null) {
                    if (TCC_ALARM_MGR_REQUEST_ID_AVAILABLE_ARLAMS.equals(strReqId) == true) {
                        // The list is replaced first because setAvailableAlarmsRequestTimer
                        // searches the new list for the coupled asset.
                        ArrayList<AssetTccAlarms> allAlarms = TccAlarmMgrHelper.onResponseAvailableAlarms(jRequest.getJSONObject("D"));
                        if(allAlarms != null) {
                            updateAssetAlarmsList(allAlarms);
                            // False means no early retry was scheduled, either because the coupled
                            // asset is present or because the retry was used up, so states are
                            // fetched on the next tick. While a retry is pending, the states
                            // countdown is left as it was.
                            if(setAvailableAlarmsRequestTimer() == false) {
                                // request the alarm states immediately
                                mReqCounterAlarmsStates = TCC_ALARM_MGR_REQUEST_NOW;
                            }
                        }
                    } else if (TCC_ALARM_MGR_REQUEST_ID_ALARM_STATES.equals(strReqId) == true){
                        boolean unexpectedAssetFound = false;
                        ArrayList<AssetTccAlarms> stateAlarm = TccAlarmMgrHelper.onResponseAlarmStates(jRequest.getJSONObject("D"));
                        if(stateAlarm != null){
                            // Returns the concatenated ids of assets that appear in the states
                            // reply but not in the stored list, and an empty string when there are
                            // none.
                            String strAssetIdNewAssets = updateAssetAlarmStates(stateAlarm);
                            // Comparing with the last value stops the same unexpected assets from
                            // forcing an alarms request on every states reply.
                            if(!StringUtils.isEmpty(strAssetIdNewAssets) && !strAssetIdNewAssets.equals(mNewAssetsFoundInStateResponse)) {
                                //added an asset in TCC without coupling it with an trailer -> force immediate request of available alarms
                                mNewAssetsFoundInStateResponse = strAssetIdNewAssets;
                                mReqCounterAvailableAlarms = TCC_ALARM_MGR_REQUEST_NOW;
                                unexpectedAssetFound = true;//skip the pending confirmation check when setting the alarm state timer
                            }
                            // When an unexpected asset was found, the pending check is skipped and
                            // the states countdown goes to the regular 300 ticks.
                            setAlarmStatesRequestTimer(unexpectedAssetFound);
                        }
                    } else {
                        Trace.d(TAG, "parseRestData: ReqId not supported: " + strReqId);
                    }
                } else {//if(strReqId != null)
                    Trace.d(TAG, "parseRestData: ReqId not found in response: " + jobData.toString());
                }
            } catch (Exception e) {
                Trace.e(TAG, "parseRestData: exception trying to parse rest response", e);
            }
        }
    }


    /**
     * evaluate the content of the available alarms respones and decide whether to repeat soon
     * (see decribtion of TCC_ALARM_MGR_REQUEST_TRAILERCHANGED_INCR) or wait for the standard delay
     * of available alarm requests (see description of TCC_ALARM_MGR_REQUEST_REPEAT_INT_AVAILABLE_ALARMS)
     */
    public synchronized boolean setAvailableAlarmsRequestTimer() {
        // Returns true only when the alarms list lacks an asset named like mCoupledAssetName and
        // the one early retry is still unused; the countdown then becomes 60 ticks. Example: if
        // coupled TR1 is missing from two replies in a row, the first gives 60 ticks and the
        // second 900. With no coupled name, no alarms or a match, the result is false and the
        // countdown is 900.
        boolean bUseTrailerChangedIncrRequestDelay = false;
        if (mAssetTccAlarms != null && !StringUtils.isEmpty(mCoupledAssetName)) {
            for (AssetTccAlarms alarms : mAssetTccAlarms) {
                if (alarms != null) {
                    // Matching is by asset name, which replies may lack; updateAssetAlarmsList
                    // fills names in for the assets it already knew before this runs.
                    if(alarms.getAssetName() != null && mCoupledAssetName.equals(alarms.getAssetName())) {
                        //we got the requested alarm data
                        mReqCounterAvailableAlarms = TCC_ALARM_MGR_REQUEST_REPEAT_INT_AVAILABLE_ALARMS;
                        Trace.d(TAG, "setAvailableAlarmsRequestTimer -> TCC_ALARM_MGR_REQUEST_REPEAT_INT_AVAILABLE_ALARMS 1");
                        return false;
                    }
                }
            }
            //we got no new alarm data for the asset that has "just been" coupled
            //-> repeat the request once with the trailer changed delay
            if (!mCoupledAssetRequestRepeated) {
                mCoupledAssetRequestRepeated = true;
                bUseTrailerChangedIncrRequestDelay = true;
            }//if(mCoupledAssetRequestRepeated == false)
        }//if(mAssetTccAlarms != null && mCoupledAssetName != null)

        if (bUseTrailerChangedIncrRequestDelay) {
            mReqCounterAvailableAlarms = TCC_ALARM_MGR_REQUEST_TRAILERCHANGED_INCR;
            Trace.d(TAG, "setAvailableAlarmsRequestTimer -> TCC_ALARM_MGR_REQUEST_TRAILERCHANGED_INCR");
        } else {
            mReqCounterAvailableAlarms = TCC_ALARM_MGR_REQUEST_REPEAT_INT_AVAILABLE_ALARMS;
            Trace.d(TAG, "setAvailableAlarmsRequestTimer -> TCC_ALARM_MGR_REQUEST_REPEAT_INT_AVAILABLE_ALARMS 2");
        }
        return bUseTrailerChangedIncrRequestDelay;
    }


    /**
     * evaluate the content of the alarm states respones and decide how to repeat (see decribtion of
     * TCC_ALARM_MGR_REQUEST_STATE_PENDING_DELAY or TCC_ALARM_MGR_REQUEST_REPEAT_INT_ALARM_STATES)
     */
    public synchronized void setAlarmStatesRequestTimer(boolean bUnexpectedAssetFound) {
        // Picks 30 ticks while any asset has a selection awaiting confirmation, otherwise 300.
        // When bUnexpectedAssetFound is true, the list is not examined and 300 is used.
        boolean bConfirmationPending = false;

        if ( mAssetTccAlarms != null && !bUnexpectedAssetFound) {
            for (AssetTccAlarms alarms : mAssetTccAlarms) {
                if (alarms != null) {
                    if (alarms.isConfirmationPending() == true) {
                        bConfirmationPending = true;
                        break;
                    }
                }
            }
        }//if(mAssetTccAlarms != null)
        if (bConfirmationPending) {
            mReqCounterAlarmsStates = TCC_ALARM_MGR_REQUEST_STATE_PENDING_DELAY;
            Trace.d(TAG, "setAlarmStatesRequestTimer -> TCC_ALARM_MGR_REQUEST_STATE_PENDING_DELAY");
        } else {
            mReqCounterAlarmsStates = TCC_ALARM_MGR_REQUEST_REPEAT_INT_ALARM_STATES;
            Trace.d(TAG, "setAlarmStatesRequestTimer -> TCC_ALARM_MGR_REQUEST_REPEAT_INT_ALARM_STATES");
        }
    }


    /**
     * check if a previous alarm request timed out and
     * if so reset all matching alarms and return the affected assets for display
     */
    private synchronized String isAlarmRequestTimeoutReached() {
        // Every pending asset whose getLastPendingRequestDuration is at least 600000 is reset
        // through resetTimeout and named in the result. Example: TR1 plus an unnamed asset with id
        // 42 give "TR1, Id=42"; null means nothing timed out.
        String strAssets = null;
        if (mAssetTccAlarms != null) {
            for (AssetTccAlarms alarms : mAssetTccAlarms) {
                if (alarms != null) {
                    if (alarms.isConfirmationPending() == true) {
                        if (600000L <= alarms.getLastPendingRequestDuration()) {
                            alarms.resetTimeout();
                            if (strAssets == null)
                                strAssets = getAssetNameOrId2Display(alarms);
                            else
                                strAssets += ", " + getAssetNameOrId2Display(alarms);
                        }//if timeout reached
                    }//if(isConfirmationPending)
                }//if(alarms != null)
            }//for()
        }//if(mAssetTccAlarms != null)
        return strAssets;
    }


    /**
     * check the alarm selection and drop all selected alarms that may have been removed from the
     * alarm listing due to updated temperature setting with respect to the trailer configuration
     * (note that the selection state of the indivudual mAlarms still is at the receiver side of this data set)
     */
    private synchronized void updateAssetAlarmsList(ArrayList<AssetTccAlarms> serverAlarms) {
        // The server reply becomes the new list; stored entries are used only to carry names over,
        // to merge through mergeAlarmsAndGetListMissingOfSensors and to detect losses. A stored
        // asset absent from the reply is reported only if it had an active alarm and was not just
        // decoupled. A null reply changes nothing.
        Trace.d(TAG, "updateAssetAlarmsList");
        if (serverAlarms == null) {
            return;
        }
        String strLostAlarm = "";
        String strLostAsset = "";
        AssetTccAlarms tFoundAlarm = null;
        AssetTccAlarms tStoredAlarm = null;
        if (mAssetTccAlarms != null) {
            for (AssetTccAlarms storedAlarm : mAssetTccAlarms) {
                tFoundAlarm = null;
                boolean bFound = false;
                String assetNameOrId2Display = getAssetNameOrId2Display(storedAlarm);
                tStoredAlarm = storedAlarm;
                for (AssetTccAlarms serverAlarm : serverAlarms) {
                    tFoundAlarm = serverAlarm;
                    if (tFoundAlarm.getmAssetId().equals(tStoredAlarm.getmAssetId()) == true) {
                        bFound = true;
                        // A stored name wins; otherwise the name is looked up in the
                        // int_temperatures signal, which may also give null.
                        if(!StringUtils.isEmpty(tStoredAlarm.getAssetName())) {
                            tFoundAlarm.setAssetName(tStoredAlarm.getAssetName());
                        } else {
                            //Maybe asset name was available independently via TCC / int_temperatures
                            tFoundAlarm.setAssetName(findAssetNameFromTemperatureSignals(tFoundAlarm.getmAssetId()));
                        }
                        Trace.d(TAG, "updateAssetAlarmsList bFound: " + tFoundAlarm.getAssetName());
                        // The merge runs on the stored entry with the server entry as argument; a
                        // non-null result names the sensors whose selection was lost.
                        String strLostSensor = tStoredAlarm.mergeAlarmsAndGetListMissingOfSensors(tFoundAlarm);
                        if (strLostSensor != null) {
                            if (strLostAlarm.length() > 0) {
                                strLostAlarm += ", ";
                            }
                            strLostAlarm += mContext.getResources().getString(R.string.tccalarm_asset) + ": " +
                                    assetNameOrId2Display + " " + mContext.getResources().getString(R.string.tccalarm_sensor) +
                                    ": " + strLostSensor;
                        }
                        break;
                    }
                }
                if (bFound == false) {
                    if (tStoredAlarm.hasActiveAlarm() == true) {
                        Trace.d(TAG, "updateAssetAlarmsList bFound==false " + tStoredAlarm.getAssetName() + " " + tStoredAlarm.getmAssetId());
                        strLostAsset = addAsset2LostAssetsWarning(strLostAsset, tStoredAlarm.getAssetName(), assetNameOrId2Display);
                    }
                }
            }//for(AssetTccAlarms storedAlarm : mAssetTccAlarms)
        }//if(mAssetTccAlarms != null)
        //check favorite mAlarms list for compatibility with new server
        mergeFavoriteAlarmsList(serverAlarms, true);

        // mergeFavoriteAlarmsList must run before this assignment, because it reads stored
        // favourites from the old list; here it is called with the force flag true.
        mAssetTccAlarms = serverAlarms;
        // Lost assets and lost alarms go out as two separate notes, each only if its text is
        // non-empty.
        if (strLostAsset.length() > 0)
            createNewSysNote(mContext.getResources().getString(R.string.tccalarm_lostasset) + " " + strLostAsset);
        if (strLostAlarm.length() > 0)
            createNewSysNote(mContext.getResources().getString(R.string.tccalarm_lostalarm) + " " + strLostAlarm);
    }


    /**
     * For each server entry, the favourites come from the in-memory entry with the same id when
     * there is one, otherwise from its FavAlarms row. checkAndUpdateFavoriteList then decides
     * whether they must be written back. The inner loop has no break, so with duplicate ids the
     * last match sets bUpdateDb. A matched entry without favourites leaves bUpdateDb false.
     */
    private synchronized void mergeFavoriteAlarmsList(ArrayList<AssetTccAlarms> serverAlarms, boolean bForceUpdate) {
        if (serverAlarms != null) {
            for (AssetTccAlarms tServer : serverAlarms) {
                boolean bFoundStored = false;
                boolean bUpdateDb = false;
                if (mAssetTccAlarms != null) {
                    for (AssetTccAlarms tStored : mAssetTccAlarms) {
                        if (tServer.getmAssetId().equals(tStored.getmAssetId()) == true) {
                            bFoundStored = true;
                            String[] storedFavoriteList = tStored.getFavoriteAlarms();
                            if (tStored.getFavoriteAlarms() != null) {
                                bUpdateDb = tServer.checkAndUpdateFavoriteList(storedFavoriteList, bForceUpdate);
                            }
                        }
                    }
                }//if(mAssetTccAlarms != null)
                // Assets not in memory, such as those in the first reply after start, fall back to
                // the database so that favourites saved earlier are picked up; a missing or
                // malformed row yields null.
                if (bFoundStored == false) {
                    String[] storedFavoriteList = null;
                    String strStoredFavorites = readFavRanges(tServer.getmAssetId());
                    if (strStoredFavorites != null) {
                        storedFavoriteList = translateDbRangeList(strStoredFavorites);
                    }

                    bUpdateDb = tServer.checkAndUpdateFavoriteList(storedFavoriteList, bForceUpdate);
                }
                // The entry's favourites after the check are written as a quoted, comma-separated
                // string, inserting or updating the row.
                if (bUpdateDb) {
                    String strFavorites2Db = null;
                    strFavorites2Db = buildDbRangeList(tServer.getFavoriteAlarms());
                    saveFavs2Db(tServer.getmAssetId(), strFavorites2Db);
                }
            }
        }
    }//mergeFavoriteAlarmsList(ArrayList<AssetTccAlarms> serverAlarms, boolean bForceUpdate)


    /**
     * update mAlarms with current state data received from server
     */
    private synchronized String updateAssetAlarmStates(ArrayList<AssetTccAlarms> serverAlarms) {
        // Unlike updateAssetAlarmsList, this keeps stored entries and updates them in place, so
        // their available ranges survive a states reply. Stored assets absent from the reply are
        // dropped from the new list and reported if they had an active alarm. Reply assets not yet
        // stored are appended as received.
        Trace.d(TAG, "updateAssetAlarmStates");
        if (serverAlarms == null) {
            return null;
        }
        String strLostAlarm = "";
        String strLostAsset = "";
        ArrayList<AssetTccAlarms> updatedAlarmList = new ArrayList<>();
        if (mAssetTccAlarms != null) {
            for (AssetTccAlarms tStoredAlarm : mAssetTccAlarms) {
                boolean bFound = false;
                String strCurLost = "";
                // Display text for notes: the name, or "Id=" plus the id; a name arriving in the
                // reply replaces it below.
                if (tStoredAlarm.getAssetName() != null) {
                    strCurLost = tStoredAlarm.getAssetName();
                }
                else {
                    strCurLost = "Id=" + tStoredAlarm.getmAssetId();
                }
                for (AssetTccAlarms tServerAlarm : serverAlarms) {
                    if (tServerAlarm.getmAssetId().equals(tStoredAlarm.getmAssetId())) {
                        bFound = true;
                        if(tStoredAlarm.getAssetName() == null && tServerAlarm.getAssetName() != null) {
                            tStoredAlarm.setAssetName(tServerAlarm.getAssetName());
                            strCurLost = tServerAlarm.getAssetName();
                        }
                        Trace.d(TAG, "updateAssetAlarmStates found: " + tStoredAlarm.getAssetName());
                        // Sensors named in a non-null result are reported under the
                        // changed-remotely text.
                        String strLostSensor = tStoredAlarm.updateAlarmStates(tServerAlarm);
                        if (strLostSensor != null) {
                            if (strLostAlarm.length() > 0) {
                                strLostAlarm += ", ";
                            }
                            strLostAlarm += mContext.getResources().getString(R.string.tccalarm_asset) + ": " + strCurLost + " " + mContext.getResources().getString(R.string.tccalarm_sensor) + ": " + strLostSensor;
                        }
                        updatedAlarmList.add(tStoredAlarm);
                        break;
                    }
                }//for(AssetTccAlarms tServerAlarm : serverAlarms)
                if (bFound == false) {
                    if (tStoredAlarm.hasActiveAlarm() == true) {
                        Trace.d(TAG, "updateAssetAlarmStates found==false: " + tStoredAlarm.getAssetName());
                        strLostAsset = addAsset2LostAssetsWarning(strLostAsset, tStoredAlarm.getAssetName(), strCurLost);
                    }
                }
            }//for(AssetTccAlarms tStoredAlarm : mAssetTccAlarms)
        }//if(mAssetTccAlarms != null)

        //integrate unknown new assets
        String strNewAssetsFound = "";
        for (AssetTccAlarms tServerAlarm : serverAlarms) {
            boolean bFound = false;
            for (AssetTccAlarms tUpdatedAlarm : updatedAlarmList) {
                if (tServerAlarm.getmAssetId().equals(tUpdatedAlarm.getmAssetId()) == true) {
                    bFound = true;
                    break;
                }
            }
            if (bFound == false) {
                Trace.d(TAG, "updateAssetAlarmStates found new Asset in List: " + tServerAlarm.getAssetName());
                updatedAlarmList.add(tServerAlarm);
                // Ids are appended with no separator: new assets A1 and B2 give "A1B2", which
                // onResponse only compares with its previous value.
                strNewAssetsFound += tServerAlarm.getmAssetId();
            }
        }
        //check favorite mAlarms list for compatibility with new server
        mergeFavoriteAlarmsList(serverAlarms, false);
        // Favourites are merged without the force flag before the list is swapped, because
        // mergeFavoriteAlarmsList reads the stored list being replaced here.
        mAssetTccAlarms = updatedAlarmList;
        if (strLostAsset.length() > 0) {
            createNewSysNote(mContext.getResources().getString(R.string.tccalarm_lostasset) + " " + strLostAsset);
        }
        if (strLostAlarm.length() > 0) {
            createNewSysNote(mContext.getResources().getString(R.string.tccalarm_changed_remotely) + " " + strLostAlarm);
        }
        return strNewAssetsFound;
    }

    /**
     * Appends one asset to the lost-asset text unless its name equals mDecoupledAssetName, so an
     * asset with a null name is always added. Example: an empty text plus TR1 gives the asset
     * label, a colon and TR1; adding TR2 then appends a comma and the same pattern.
     */
    private String addAsset2LostAssetsWarning(String strLostAssets2Enhance, String strCurrentAsset, String strCurrentAssetToDisplay) {
        String strLostResult = strLostAssets2Enhance;

        if (mDecoupledAssetName != null && strCurrentAsset != null && mDecoupledAssetName.equals(strCurrentAsset) == true) {
            Trace.d(TAG, "addAsset2LostAssetsWarning ignoring lost asset because it was decoupled by driver: " + strCurrentAssetToDisplay);
        } else {
            Trace.d(TAG, "addAsset2LostAssetsWarning adding lost asset to warning message: " + strCurrentAssetToDisplay);
            if (StringUtils.isEmpty(strLostResult)) {
                strLostResult = mContext.getResources().getString(R.string.tccalarm_asset) + ": " + strCurrentAssetToDisplay;
            } else {
                strLostResult += ", " + mContext.getResources().getString(R.string.tccalarm_asset) + ": " + strCurrentAssetToDisplay;
            }
        }
        return strLostResult;
    }
    /**
     * create and publish a new SysNotifications event in order to notify the user about TCC alarm specific events
     * (like "changed remotely" or "request timeout...")
     *
     * @param strContent: note content
     */
    private void createNewSysNote(String strContent) {
        // Builds a List holding one message list with a fixed type and level, the localized title,
        // the given content and the current epoch milliseconds. It publishes this as a public
        // SysNotifications Received REQ event and keeps no record of it.
        FvDataList fvNote = new FvDataList.Builder("List")
                .insertList(
                        new FvDataList.Builder("message")
                                .insertString("Type", "4")
                                .insertString("Level", "standard")
                                .insertString("Title", mContext.getResources().getString(R.string.tccalarm_sysnote_title))
                                .insertString("Content", strContent)
                                .insertString("EventTime", Long.toString(new Date().getTime()))//measured in milliseconds
                )
                .toFvList();
        // publish event
        sendPublicAppEventMessage("SysNotifications", "Received", "REQ", fvNote);
    }


    /**
     * simply try to find the asset name in the temperature signals
     * @param strTccAssetId TCC asset id
     * @return asset name or null if not found
     */
    private String findAssetNameFromTemperatureSignals(String strTccAssetId) {
        // Looks the DataMgr component up at call time and reads int_temperatures only when its
        // status is VALID. Assets are searched only when signal_state parses to 0. A null state
        // keeps the default 1 and skips the search, and a non-numeric state makes Integer.valueOf
        // throw NumberFormatException out of this method.
        String strFoundAssetName = null;
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if(dataMgr != null && !StringUtils.isEmpty(strTccAssetId)){
            Signal signal = dataMgr.getSignal("int_temperatures");
            if (signal.getStatus() == SignalStatus.VALID) {
                FvDataList fvTemperaturLInfoLst= (FvDataList) signal.getValue();
                if(fvTemperaturLInfoLst != null){
                    int nNumberOfAssets = fvTemperaturLInfoLst.getNumItems();
                    FvDataString fvSignal_state = (FvDataString) fvTemperaturLInfoLst.getItem("signal_state");
                    if(fvSignal_state != null) {
                        int nTccState = 1;
                        String strTccState = fvSignal_state.getValue();
                        if (strTccState != null)
                            nTccState = Integer.valueOf(strTccState);
                        nNumberOfAssets--;
                        if(nTccState == 0 && nNumberOfAssets > 0) {
                            for(int nAssetIdx = 0; nAssetIdx < nNumberOfAssets;nAssetIdx++){
                                // The int_temperatures list holds one "signal_state" item plus one
                                // "temp_asset_<n>" entry per asset, numbered from 0. That is why
                                // the item count is decremented first: 4 items mean assets
                                // temp_asset_0 to temp_asset_2.
                                FvDataList oneTemperatureInfo = (FvDataList) fvTemperaturLInfoLst.getItem(String.format("temp_asset_%d", nAssetIdx));
                                if(oneTemperatureInfo != null) {
                                    String strRecentAssetId = oneTemperatureInfo.getValueAsString("asset_id", null);
                                    // The first entry whose asset_id matches ends the search; its
                                    // asset_name may itself be null.
                                    if (strRecentAssetId != null && strTccAssetId.equals(strRecentAssetId))
                                    {
                                        strFoundAssetName = oneTemperatureInfo.getValueAsString("asset_name", null);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return strFoundAssetName;
    }


    private String getAssetNameOrId2Display(AssetTccAlarms alAssets) {
        // Falls back to "Id=" plus the id when no name is known, for example Id=42.
        return alAssets.getAssetName() != null?alAssets.getAssetName():"Id=" + alAssets.getmAssetId();
    }


    /**
     * Acts only on the first entry with the id, and only if that entry has favourites. The
     * favourites are applied as requested selections only when there is exactly one per sensor.
     * The macro and the 10 tick state countdown follow either way, sending the entry's current
     * selection.
     */
    @Override
    public void requestFavAlarms(String assetId) {
        if ((!StringUtils.isEmpty(assetId)) && mAssetTccAlarms != null) {
            for (AssetTccAlarms oneAsset : mAssetTccAlarms) {
                if (assetId.equals(oneAsset.getmAssetId())) {
                    if (oneAsset.hasFavoriteAlarms() == true) {
                        if(oneAsset.getAssetName() == null) {
                            oneAsset.setAssetName(findAssetNameFromTemperatureSignals(assetId));
                        }
                        String[] favoriteAlarms = oneAsset.getFavoriteAlarms();
                        if ((favoriteAlarms != null) &&
                                favoriteAlarms.length == AssetTccAlarms.MAX_NUM_TEMPERATURE_SENSORS) {
                            for (int sensorIndex = 0; sensorIndex < AssetTccAlarms.MAX_NUM_TEMPERATURE_SENSORS; sensorIndex++) {
                                oneAsset.requestSelectedTemperatureRangeId(sensorIndex, favoriteAlarms[sensorIndex]);
                            }
                        }
                        //do not update the complete resulting tcc validity data but send this for selection
                        GatsMacroSender.sendAdvancedAppAlarmValidityMacro31(buildJsonContentAlarmValidityChangeRequest(oneAsset));
                        mReqCounterAlarmsStates = TCC_ALARM_MGR_REQUEST_STATE_CHANGED_DELAY;// request alarm states changes after a short delay
                    }
                    break;
                }
            }
        }
    }


    /**
     * Requests no range for every sensor of the first entry with the id, but only when that entry
     * has an active alarm. It then sends the resulting selection as a macro and rechecks the
     * states in 10 ticks.
     */
    @Override
    public void clearAllActiveAlarms(String assetId) {
        if ((!StringUtils.isEmpty(assetId)) && mAssetTccAlarms != null) {
            for (AssetTccAlarms oneAsset : mAssetTccAlarms) {
                if (assetId.equals(oneAsset.getmAssetId())) {
                    if (oneAsset.hasActiveAlarm() == true) {
                        for (int sensorIndex = 0; sensorIndex < AssetTccAlarms.MAX_NUM_TEMPERATURE_SENSORS; sensorIndex++) {
                            oneAsset.requestSelectedTemperatureRangeId(sensorIndex, null);
                        }
                        if(oneAsset.getAssetName() == null) {
                            oneAsset.setAssetName(findAssetNameFromTemperatureSignals(assetId));
                        }
                        //do not update the complete resulting tcc validity data but send this for selection
                        GatsMacroSender.sendAdvancedAppAlarmValidityMacro31(buildJsonContentAlarmValidityChangeRequest(oneAsset));
                        mReqCounterAlarmsStates = TCC_ALARM_MGR_REQUEST_STATE_CHANGED_DELAY;// request alarm states changes after a short delay
                    }
                    break;
                }
            }
        }
    }


    /**
     * Copies the entry's current selection into its favourites and writes them to FavAlarms at
     * once, so mergeFavoriteAlarmsList can also find them through the database.
     */
    @Override
    public synchronized void saveSelectionAsFavAlarms(String assetId) {
        if ((!StringUtils.isEmpty(assetId)) && mAssetTccAlarms != null) {
            for (AssetTccAlarms oneAsset : mAssetTccAlarms) {
                if (assetId.equals(oneAsset.getmAssetId())) {
                    oneAsset.setCurrentSelectionAsFavorites();
                    String strFavorites2Db = null;
                    strFavorites2Db = buildDbRangeList(oneAsset.getFavoriteAlarms());
                    saveFavs2Db(oneAsset.getmAssetId(), strFavorites2Db);
                    //read back for direct confirmation
                    String strStoredFavorites = readFavRanges(oneAsset.getmAssetId());
                    translateDbRangeList(strStoredFavorites);
                    break;
                }
            }
        }
    }

    /**
     * Serialises the favourites, one per sensor, as quoted items joined by commas: {"r1", null,
     * "r3"} becomes "r1","","r3" with the quotes stored. A null array gives null, and so does an
     * empty array, because nothing is appended.
     */
    private String buildDbRangeList(String[] ranges) {
        String strFavorites2Db = null;
        if ((ranges != null)) {
            for (String strRange : ranges) {
                String strFavorites2DbTmp = null;
                if (strRange != null)
                    strFavorites2DbTmp = "\"" + strRange + "\"";
                else
                    strFavorites2DbTmp = "\"\"";

                if (strFavorites2Db == null)
                    strFavorites2Db = strFavorites2DbTmp;
                else
                    strFavorites2Db += "," + strFavorites2DbTmp;
            }
        }
        return strFavorites2Db;
    }

    /**
     * Reverses buildDbRangeList by splitting on commas and stripping the first and last character
     * of each part. Only a string with exactly MAX_NUM_TEMPERATURE_SENSORS parts is accepted,
     * otherwise the result is null, so an id containing a comma makes the whole row unreadable. A
     * stored "" comes back as an empty string rather than null, and parts shorter than two
     * characters become null.
     */
    private String[] translateDbRangeList(String strRangeList) {
        String[] favoriteList = null;
        if (strRangeList != null) {
            String[] storedFavoriteListTmp = strRangeList.split(",");
            if (storedFavoriteListTmp != null && storedFavoriteListTmp.length == AssetTccAlarms.MAX_NUM_TEMPERATURE_SENSORS) {
                favoriteList = new String[AssetTccAlarms.MAX_NUM_TEMPERATURE_SENSORS];
                for (int i = 0; i < AssetTccAlarms.MAX_NUM_TEMPERATURE_SENSORS; i++) {
                    if (storedFavoriteListTmp[i] != null && storedFavoriteListTmp[i].length() >= 2) {
                        favoriteList[i] = storedFavoriteListTmp[i].substring(1, storedFavoriteListTmp[i].length() - 1);
                    } else {
                        favoriteList[i] = null;
                    }
                }
            }
        }
        return favoriteList;
    }

    /*********************************************************************************
     ************************************** Database access **************************
     ********************************************************************************/
    static final String VIEW_FAVE_RANGES_FOR_ASSET_SQL = "select * from FavAlarms where ASSET_ID=?";

    /**
     * Runs the FavAlarms query for the asset and reads FAV_RANGES from the first row as
     * row0/FAV_RANGES. An empty value, or anything that throws along the way, returns null, which
     * callers treat as no stored favourites.
     */
    private String readFavRanges(String assetId) {
        String strFavoriteRanges = null;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        try {
            FvDataList resFv = DbToFv.query(db, VIEW_FAVE_RANGES_FOR_ASSET_SQL, new String[]{assetId}, "FavRanges");
            if (resFv != null) {
                String strRanges = resFv.findItemOrThrow("row0/FAV_RANGES").getValue();
                if (strRanges.length() == 0) {
                    strFavoriteRanges = null;
                } else {
                    strFavoriteRanges = strRanges;
                }
            }
        } catch (Exception ex) {
            strFavoriteRanges = null;
        }
        return strFavoriteRanges;
    }

    /**
     * Insert first; when insert reports false, either from row -1 or from an exception, the row
     * with that ASSET_ID is updated instead.
     */
    private void saveFavs2Db(String assetId, String strFavRanges) {
        if (insertNewAsset(assetId, strFavRanges) == false)
            updateAsset(assetId, strFavRanges);
    }

    private boolean insertNewAsset(String assetId, String strFavoriteRanges) {
        boolean bInserted = false;
        // Epoch milliseconds of this write, stored in ModificationTime.
        long lServerModificationTime = System.currentTimeMillis();
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("ASSET_ID", assetId);
            values.put("FAV_RANGES", strFavoriteRanges);
            values.put("ModificationTime", lServerModificationTime);

            // SQLiteDatabase.insert returns -1 on failure instead of throwing, which is what
            // saveFavs2Db relies on to take the update path.
            long row = db.insert("FavAlarms", null, values);
            if (row != -1)
                bInserted = true;
        } catch (Exception e) {
            Log.e(TAG, "updateFavRanges",e);
            bInserted = false;
        }
        return bInserted;
    }

    /**
     * Returns true whenever update does not throw, even if no row had that ASSET_ID; the number of
     * changed rows is not checked.
     */
    private boolean updateAsset(String assetId, String strFavoriteRanges) {
        boolean bUpdated = false;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("FAV_RANGES", strFavoriteRanges);
            values.put("ModificationTime", System.currentTimeMillis());
            db.update("FavAlarms", values, "ASSET_ID=? ", new String[]{assetId});
            bUpdated = true;
        } catch (Exception e) {
            Log.e(TAG, "updateFavRanges",e);
            bUpdated = false;
        }
        return bUpdated;
    }
}
