/*
 * Tracks which truck and trailer this asset is coupled to, and moves coupling and decoupling
 * requests through their states. A timer counter regularly asks the server for the latest coupling
 * data. onResponse parses that data and compares the reported truck and trailer against the
 * pending CouplingRequest to advance its state, then publishes a Changed_IND app event when
 * anything moved. The couple and decouple calls build a CouplingRequest, send it as a macro, store
 * it in the shared current CouplingState and switch polling to the fast interval. Coupled names
 * are also kept in two most-recently-used lists, saved as JSON string arrays in default shared
 * preferences and loaded in onLoad.
 */
package com.solmetor.lib.proxy.common.couplingctrl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.android.util.RestRequest;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solmetor.lib.proxy.common.remoterequest.MacroRestReqMgr;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestMacroRest;

import eu.ralvara.common.model.BaseAsset;
import eu.ralvara.common.model.CoupledAsset;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.CouplingState;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs as a framework Component: onLoad arms polling, onTimer counts it down, and as the listener
 * of its RemoteRequestMacroRest it receives server data in onResponse. onResponse and the coupling
 * entry points run synchronized on this instance, so a new request and a state update do not
 * interleave.
 */
public class CompCouplingCtrl extends Component implements ICouplingCtrl, MacroRestReqMgr.MrRequest.OnResponseFromServer {
    private static final String TAG = "CouplingCtrl";

    /**
     * Used only to reach the default SharedPreferences that hold the MRU lists.
     */
    private Context mContext = null;

    //Rest request intervals
    private static final long COUPLING_STATE_REST_REQUEST_NOW = 0;
    /**
     * Loaded into the counter after each sent request and after a response with no open request.
     * onTimer takes one off per timer-1 tick, which the field comment below counts as seconds.
     */
    private static final long COUPLING_STATE_REST_REQUEST_REPEAT_INT = 5*60; //We repeat requesting the CouplingState every 5 minutes
    /**
     * Loaded while a request is open, so the outcome or timeout of that request is seen within
     * about 30 ticks.
     */
    private static final long COUPLING_STATE_REST_REQUEST_REPEAT_INT_FAST = 30; //If a coupling is requested, repeat fast (=30 seconds)
    /**
     * Lifetime in seconds passed to requestAtServer with each coupling state request.
     */
    private static final long COUPLING_STATE_REST_REQUEST_TTL_SECONDS = 5*60;
    /**
     * At this value or below, onTimer neither counts down nor sends. The counter starts here, so
     * nothing is sent before onLoad.
     */
    private static final long COUPLING_STATE_REST_REQUEST_DISABLED = -1;

    // This the timeout to wait for either a successful or failed coupling before we give up.
    private static final long TIMEOUT_MS_UNTIL_COUPLING_REQUEST_FAILED = 10*60*1000;

    //Seconds until the next coupling state request; -1 disables the requests
    private long mReqCounterCouplingStateRestData = COUPLING_STATE_REST_REQUEST_DISABLED;

    // which coupling types (truck, trailer) are enabled
    private boolean mTruckCouplingEnabled = false;
    /**
     * Checked in coupleInternal and updateMruLists, like mTruckCouplingEnabled. When false, names
     * of this asset kind are left out of outgoing requests and are not added to the MRU list.
     */
    private boolean mTrailerCouplingEnabled = false;

    /**
     * Assigned only in the constructor. onResponse replaces its own asset, and coupleInternal
     * stores the active CouplingRequest in it, so the request carries over from one response to
     * the next.
     */
    private CouplingState mCurrentCouplingState = null;

    //MRU for Trucks & Trailers.
    private final ArrayList<BaseAsset> trucksMRU = new ArrayList<>();
    /**
     * Both lists are filled by initMruLists and grown by updateMruLists, with index 0 holding the
     * most recently added name.
     */
    private final ArrayList<BaseAsset> trailersMRU = new ArrayList<>();
    /**
     * Size cap for each MRU list: an insert that brings a list to 6 entries is followed by
     * removing its last entry.
     */
    private static final int MAX_SIZE_TRAILERS_MRU = 5;
    private static final int MAX_SIZE_TRUCKS_MRU = 5;
    private static final String PREF_TRUCKS_MRU_EXT = "p_mru_trucks";
    /**
     * Older key for the trailer list. initMruLists copies its content to PREF_TRAILERS_MRU_EXT and
     * removes it.
     */
    private static final String PREF_TRAILERS_MRU = "p_trailers_mru";
    private static final String PREF_TRAILERS_MRU_EXT = "p_mru_trailers";

    /**
     * Built with this as its listener, so server answers to sendRequest arrive in onResponse.
     */
    private final RemoteRequestMacroRest mRemoteReqCouplingState;

    /**
     * Polling stays disabled until onLoad. The CouplingState built here keeps the field non-null,
     * but coupleInternal still does nothing until getOwnAsset() returns an asset.
     */
    public CompCouplingCtrl(String name, Context ctx, boolean truckEnabled, boolean trailerEnabled) {
        super(name);
        mContext = ctx;
        mRemoteReqCouplingState = new RemoteRequestMacroRest("CouSt", null, this);

        mCurrentCouplingState = new CouplingState(null);

        mTruckCouplingEnabled = truckEnabled;
        mTrailerCouplingEnabled = trailerEnabled;
    }

    /**
     * Setting the counter to 0 makes the next timer-1 tick send the first request at once. The MRU
     * lists are read from preferences here rather than in the constructor.
     */
    @Override
    public void onLoad() {
        mReqCounterCouplingStateRestData = COUPLING_STATE_REST_REQUEST_NOW;

        initMruLists();
    }

    /**
     * Incoming messages are ignored: this component reacts only to timer ticks, server responses
     * and interface calls.
     */
    @Override
    public void trigger(ETFMessage msg) {
    }

    /**
     * Only timer id 1 is handled. Trace: after onLoad the counter is 0, so the first tick sends
     * and loads 300. The next 300 ticks bring it back to 0, and the 301st tick sends again. A
     * response or a new coupling request can overwrite the counter with 30 or 300 in between.
     */
    @Override
    public void onTimer(int idTim) {
        switch (idTim) {
            case 1: {
                try {
                    //coupling State Rest Data
                    if (mReqCounterCouplingStateRestData > COUPLING_STATE_REST_REQUEST_DISABLED) {
                        //Issue REST-DATA periodically
                        if (mReqCounterCouplingStateRestData > COUPLING_STATE_REST_REQUEST_NOW) {
                            mReqCounterCouplingStateRestData--;
                        } else { //Send a new request:
                            // sendRequest runs before the reload. If it throws, the reload is
                            // skipped and the counter stays 0, so the next tick tries again.
                            sendRequest();
                            mReqCounterCouplingStateRestData = COUPLING_STATE_REST_REQUEST_REPEAT_INT;
                        }
                    }
                } catch (Exception ex) {
                    // Any exception is logged and only this tick is abandoned.
                    Trace.e(TAG, "Unexpected exception in onTimer", ex);
                }
                break;
            }
        }
    }

    @Override
    public void onShutdown() {
    }

    /**
     * Asks for the latest asset data in key-value format. The whitelist limits it to asset id,
     * name, type, the truck flag and every field starting with EVENT_AD_COUPL. The reply arrives
     * later through onResponse, and this method always returns true.
     */
    private synchronized boolean sendRequest() {
        final RestRequest request = new RestRequest("ReqCouSt", "/REST/v1/assets/latestData/?fmt=KV&whitelist=ASSET_ID,ASSET_NAME,ASSET_TYPE,ASSET_IS_TRUCK,EVENT_AD_COUPL*");
        mRemoteReqCouplingState.requestAtServer(request, COUPLING_STATE_REST_REQUEST_TTL_SECONDS);

        Log.i(TAG, "sendRequest: ReqCouSt");
        return true;
    }


    /**
     * Expects the column list at R[0].D.list. A null argument is ignored and leaves the counter
     * alone. If parsing throws, the exception is logged and the counter keeps its current value,
     * normally the 300 that onTimer loaded when the request went out.
     */
    @Override
    public synchronized void onResponse(JSONObject jsnRestData) {
        if (jsnRestData != null) {
            try {
                Log.i(TAG, "onResponse: " + jsnRestData.toString());

                JSONArray jsnArrColumns = jsnRestData.getJSONArray("R").getJSONObject(0).getJSONObject("D").getJSONArray("list");
                CouplingState couplingState = CouplingCtrlHelper.getCouplingStateFromResponse(jsnArrColumns);

                //check if the CouplingState or the state of the current CouplingRequest changed
                boolean couplingStateChanged = hasCouplingStateChanged(couplingState);
                // Runs even when the state string is unchanged, because request timeouts depend on
                // elapsed time. It changes the stored request in place, and the notification below
                // reports that change.
                boolean couplingRequestStateChanged = updateCurrentRequestWithNewState(couplingState);

                //update the current state no matter what, but notify UI only if something changed
                mCurrentCouplingState.updateAsset(couplingState.getOwnAsset());
                // The own asset is replaced only after both comparisons above have seen the
                // previous state. A notification goes out only when one of them reported a change.
                if (couplingStateChanged || couplingRequestStateChanged) {
                    notifyOnCouplingStateChange();
                }
                //update intervals and timeouts
                if (mCurrentCouplingState.getCouplingRequest() != null && mCurrentCouplingState.getCouplingRequest().containsRequests()) {
                    // containsRequests on the stored request decides between fast polling (30) and
                    // the normal interval (300).
                    mReqCounterCouplingStateRestData = COUPLING_STATE_REST_REQUEST_REPEAT_INT_FAST;
                } else {
                    mReqCounterCouplingStateRestData = COUPLING_STATE_REST_REQUEST_REPEAT_INT;
                }
            } catch (Exception e) {
                Trace.e(TAG, "parseRestData: exception trying to parse CouplingState from restData", e);
            }
        }
    }

    /**
     * Compares the state strings of the stored state and the new one. A null on either side counts
     * as an empty string, so a null state and a state whose string is empty compare as unchanged.
     */
    private boolean hasCouplingStateChanged(CouplingState newState) {
        String currentStateString = "";
        if (mCurrentCouplingState != null) {
            currentStateString = mCurrentCouplingState.getStateString();
        }

        String newStateString = "";
        if (newState != null) {
            newStateString = newState.getStateString();
        }
        return !currentStateString.equals(newStateString);
    }

    //StateUpdate: returns true as soon as the state of the current request changed
    private boolean updateCurrentRequestWithNewState(CouplingState couplingState) {
        // Works on the request stored in mCurrentCouplingState, not on the parsed state. The
        // trailer (on-demand) half runs first and the truck (child fixed mobile) half second. Any
        // transition returns true at once, so a truck transition in the same response is only
        // evaluated on the next response.
        CouplingRequest curRequest = mCurrentCouplingState.getCouplingRequest();
        if(curRequest != null) {
            // The check timestamp is set on every response, even when no transition follows.
            curRequest.updateCheckTimestamp(new Date().getTime());

            //Only check the trailer if the request has a trailer name or id:
            if(!(StringUtils.isEmpty(curRequest.getOnDemandName()) && StringUtils.isEmpty(curRequest.getOnDemandId()))) {
                Log.d(TAG, "updateCurrentRequestWithNewState: curRequest.getOnDemandName:" + curRequest.getOnDemandName() + " state:" + curRequest.getOnDemandState().toString() + " time:" + curRequest.getTimestampLastRequest());

                // The trailer and its coupling mode come from the new state; either may be null,
                // and a null mode falls into the final else branch.
                CoupledAsset coupledAsset = CouplingCtrlHelper.getCurrentTrailerFromCouplingState(couplingState);
                CoupledAsset.CouplingMode couplingMode = CouplingCtrlHelper.getCurrentTrailerCouplingModeFromCouplingState(couplingState);
                Long timeSinceRequest = null;
                // timeSinceRequest stays null when no request time is recorded, and every timeout
                // check below treats null as expired. Example: a request run 11 minutes ago gives
                // 660000 ms, which is above 600000, so REQUESTED becomes FAILED if the wanted
                // asset is still not coupled.
                if (curRequest.getTimestampLastRequest() != null) {
                    timeSinceRequest = new Date().getTime() - curRequest.getTimestampLastRequest();
                }

                Log.d(TAG, "updateCurrentRequestWithNewState: newTrailer:" + ((coupledAsset != null) ? coupledAsset.getAssetName() : "null") + " newTrailerMode:" + ((couplingMode != null) ? couplingMode.toString() : "null") + " timeSinceRequest:" + timeSinceRequest);

                // In FIXED mode a pending couple or a pending decouple is marked DENIED right
                // away; other states are left alone.
                if(couplingMode == CoupledAsset.CouplingMode.FIXED) {
                    if(curRequest.getOnDemandState() == CouplingRequest.CouplingRequestState.REQUESTED) {
                        curRequest.updateOnDemandState(CouplingRequest.CouplingRequestState.DENIED);
                        return true;
                    } else if(curRequest.getOnDemandState() == CouplingRequest.CouplingRequestState.DECOUPLE_REQUESTED) {
                        curRequest.updateOnDemandState(CouplingRequest.CouplingRequestState.DENIED);
                        return true;
                    }
                } else if(couplingMode == CoupledAsset.CouplingMode.AUTOMATIC) {
                    // In AUTOMATIC mode, REQUESTED succeeds only when the reported trailer passes
                    // isSameAsset; otherwise it waits until the timeout. DECOUPLE_REQUESTED
                    // becomes DECOUPLE_SUCCESS without looking at the trailer.
                    if(curRequest.getOnDemandState() == CouplingRequest.CouplingRequestState.REQUESTED) {
                        if(coupledAsset == null || !coupledAsset.isSameAsset(curRequest.getOnDemandName(), curRequest.getOnDemandId())) {
                            //Check if timeout was reached
                            if(timeSinceRequest == null || timeSinceRequest > (TIMEOUT_MS_UNTIL_COUPLING_REQUEST_FAILED)) {
                                Log.d(TAG, "updateCurrentRequestWithNewState: wait for new coupling -> failed (a)");
                                curRequest.updateOnDemandState(CouplingRequest.CouplingRequestState.FAILED);
                                return true;
                            } else {
                                Log.d(TAG, "updateCurrentRequestWithNewState: wait for new coupling");
                            }
                        } else {
                            Log.d(TAG, "updateCurrentRequestWithNewState: couple -> success (a)");
                            curRequest.updateOnDemandState(CouplingRequest.CouplingRequestState.SUCCESS);
                            return true;
                        }
                    } else if(curRequest.getOnDemandState() == CouplingRequest.CouplingRequestState.DECOUPLE_REQUESTED) {
                        Log.d(TAG, "updateCurrentRequestWithNewState: decouple -> automatic");
                        curRequest.updateOnDemandState(CouplingRequest.CouplingRequestState.DECOUPLE_SUCCESS);
                        return true;
                    }
                } else { // coupling mode is ON_DEMAND
                    // Any other mode, including null: when a trailer is reported, the outcome
                    // depends on whether it is the requested one.
                    if(coupledAsset != null) {
                        if(curRequest.getOnDemandState() == CouplingRequest.CouplingRequestState.REQUESTED) {
                            //If we requested a pairing and the requested trailer is coupled, the coupling succeeded
                            if(coupledAsset.isSameAsset(curRequest.getOnDemandName(), curRequest.getOnDemandId())) {
                                Log.d(TAG, "updateCurrentRequestWithNewState: couple -> success");
                                curRequest.updateOnDemandState(CouplingRequest.CouplingRequestState.SUCCESS);
                                return true;
                            } else {
                                //Check if timeout was reached
                                if(timeSinceRequest == null || timeSinceRequest > TIMEOUT_MS_UNTIL_COUPLING_REQUEST_FAILED) {
                                    Log.d(TAG, "updateCurrentRequestWithNewState: wait for new coupling -> failed (o)");
                                    curRequest.updateOnDemandState(CouplingRequest.CouplingRequestState.FAILED);
                                    return true;
                                } else {
                                    Log.d(TAG, "updateCurrentRequestWithNewState: wait for new coupling");
                                }
                            }
                        } else if(curRequest.getOnDemandState() == CouplingRequest.CouplingRequestState.DECOUPLE_REQUESTED) {
                            //If we requested an unpairing and another trailer is coupled, the decoupling failed
                            if (!coupledAsset.isSameAsset(curRequest.getOnDemandName(), curRequest.getOnDemandId())) {
                                Log.d(TAG, "updateCurrentRequestWithNewState: wait for decoupling -> failed (o)");
                                curRequest.updateOnDemandState(CouplingRequest.CouplingRequestState.DECOUPLE_FAILED);
                                return true;
                            } else {
                                //Check if timeout was reached
                                if(timeSinceRequest == null || timeSinceRequest > TIMEOUT_MS_UNTIL_COUPLING_REQUEST_FAILED) {
                                    Log.d(TAG, "updateCurrentRequestWithNewState: wait for decoupling -> failed");
                                    curRequest.updateOnDemandState(CouplingRequest.CouplingRequestState.DECOUPLE_FAILED);
                                    return true;
                                } else {
                                    Log.d(TAG, "updateCurrentRequestWithNewState: wait for decoupling");
                                }
                            }
                        } else if(curRequest.getOnDemandState() == CouplingRequest.CouplingRequestState.SUCCESS) {
                            //if state is success and coupling changes, we set the change state:
                            if (!coupledAsset.isSameAsset(curRequest.getOnDemandName(), curRequest.getOnDemandId())) {
                                Log.d(TAG, "updateCurrentRequestWithNewState: coupled -> changed");
                                curRequest.updateOnDemandState(CouplingRequest.CouplingRequestState.CHANGED);
                                return true;
                            }
                        } else if(curRequest.getOnDemandState() == CouplingRequest.CouplingRequestState.DECOUPLE_SUCCESS) {
                            // DECOUPLE_SUCCESS moves to CHANGED as soon as any trailer is
                            // reported, whether or not it is the one that was decoupled.
                            Log.d(TAG, "updateCurrentRequestWithNewState: decoupled -> changed");
                            curRequest.updateOnDemandState(CouplingRequest.CouplingRequestState.CHANGED); //We set it to changed for the decouple button not to show:
                            return true;
                        }
                    } else {  //no coupledAsset
                        // With no trailer reported, a pending decouple succeeds at once, a pending
                        // couple fails only after the timeout, and a former SUCCESS becomes LOST.
                        if(curRequest.getOnDemandState() == CouplingRequest.CouplingRequestState.DECOUPLE_REQUESTED) {
                            Log.d(TAG, "updateCurrentRequestWithNewState: wait for decoupling -> success");
                            curRequest.updateOnDemandState(CouplingRequest.CouplingRequestState.DECOUPLE_SUCCESS);
                            return true;
                        } else if(curRequest.getOnDemandState() == CouplingRequest.CouplingRequestState.REQUESTED) {
                            //Check if timeout was reached
                            if(timeSinceRequest == null || timeSinceRequest > (TIMEOUT_MS_UNTIL_COUPLING_REQUEST_FAILED)) {
                                Log.d(TAG, "updateCurrentRequestWithNewState: wait for new coupling -> failed");
                                curRequest.updateOnDemandState(CouplingRequest.CouplingRequestState.FAILED);
                                return true;
                            } else {
                                Log.d(TAG, "updateCurrentRequestWithNewState: wait for new coupling");
                            }
                        } else if(curRequest.getOnDemandState() == CouplingRequest.CouplingRequestState.SUCCESS) {
                            Log.d(TAG, "updateCurrentRequestWithNewState: conn lost after success");
                            curRequest.updateOnDemandState(CouplingRequest.CouplingRequestState.LOST);
                            return true;
                        }
                    }
                }
                // Reached only when the trailer half made no transition; the truck half below
                // still runs in this call.
                Log.d(TAG, "updateCurrentRequestWithNewState: newState:" + curRequest.getOnDemandState().toString());
            }



            //Only check the truck if the request has a truck name or id:
            if(!(StringUtils.isEmpty(curRequest.getChildFixedMobileName()) && StringUtils.isEmpty(curRequest.getChildFixedMobileId()))) {
                // The truck half follows the same state rules without a coupling mode, looking
                // only at the truck reported in the new state.
                Log.d(TAG, "updateCurrentRequestWithNewState: curRequest.getChildFixedMobileName:" + curRequest.getChildFixedMobileName() + " state:" + curRequest.getChildFixedMobileState().toString() + " time:" + curRequest.getTimestampLastRequest());


                CoupledAsset coupledAsset = CouplingCtrlHelper.getCurrentTruckFromCouplingState(couplingState);   //check only truckcoupling state
                Long timeSinceRequest = null;
                if (curRequest.getTimestampLastRequest() != null) {
                    timeSinceRequest = new Date().getTime() - curRequest.getTimestampLastRequest();
                }

                Log.d(TAG, "updateCurrentRequestWithNewState: newTruck:" + ((coupledAsset != null) ? coupledAsset.getAssetName() : "null") + " timeSinceRequest:" + timeSinceRequest);

                // Unlike the trailer branch, DECOUPLE_REQUESTED with a truck still reported does
                // not compare identities. It keeps waiting and becomes DECOUPLE_FAILED only after
                // the timeout.
                if (coupledAsset != null) {
                    if (curRequest.getChildFixedMobileState() == CouplingRequest.CouplingRequestState.REQUESTED) {
                        //If we requested a pairing and the requested truck is coupled, the coupling succeeded
                        if (coupledAsset.isSameAsset(curRequest.getChildFixedMobileName(), curRequest.getChildFixedMobileId())) {
                            Log.d(TAG, "updateCurrentRequestWithNewState: couple -> success");
                            curRequest.updateChildFixedMobileState(CouplingRequest.CouplingRequestState.SUCCESS);
                            return true;
                        } else {
                            //Check if timeout was reached
                            if (timeSinceRequest == null || timeSinceRequest > TIMEOUT_MS_UNTIL_COUPLING_REQUEST_FAILED) {
                                Log.d(TAG, "updateCurrentRequestWithNewState: wait for new coupling -> failed (o)");
                                curRequest.updateChildFixedMobileState(CouplingRequest.CouplingRequestState.FAILED);
                                return true;
                            } else {
                                Log.d(TAG, "updateCurrentRequestWithNewState: wait for new coupling");
                            }
                        }
                    } else if (curRequest.getChildFixedMobileState() == CouplingRequest.CouplingRequestState.DECOUPLE_REQUESTED) {
                        //Check if timeout was reached
                        if (timeSinceRequest == null || timeSinceRequest > TIMEOUT_MS_UNTIL_COUPLING_REQUEST_FAILED) {
                            Log.d(TAG, "updateCurrentRequestWithNewState: wait for decoupling -> failed");
                            curRequest.updateChildFixedMobileState(CouplingRequest.CouplingRequestState.DECOUPLE_FAILED);
                            return true;
                        } else {
                            Log.d(TAG, "updateCurrentRequestWithNewState: wait for decoupling");
                        }
                    } else if (curRequest.getChildFixedMobileState() == CouplingRequest.CouplingRequestState.SUCCESS) {
                        //if state is success and coupling changes, we set the change state:
                        if (!coupledAsset.isSameAsset(curRequest.getChildFixedMobileName(), curRequest.getChildFixedMobileId())) {
                            Log.d(TAG, "updateCurrentRequestWithNewState: coupled -> changed");
                            curRequest.updateChildFixedMobileState(CouplingRequest.CouplingRequestState.CHANGED);
                            return true;
                        }
                    } else if (curRequest.getChildFixedMobileState() == CouplingRequest.CouplingRequestState.DECOUPLE_SUCCESS) {
                        Log.d(TAG, "updateCurrentRequestWithNewState: decoupled -> changed");
                        curRequest.updateChildFixedMobileState(CouplingRequest.CouplingRequestState.CHANGED); //We set it to changed for the decouple button not to show:
                        return true;
                    }
                } else {  //no coupledAsset
                    // With no truck reported, a pending decouple succeeds, a pending couple fails
                    // only after the timeout, and SUCCESS turns into LOST.
                    if (curRequest.getChildFixedMobileState() == CouplingRequest.CouplingRequestState.DECOUPLE_REQUESTED) {
                        Log.d(TAG, "updateCurrentRequestWithNewState: wait for decoupling -> success");
                        curRequest.updateChildFixedMobileState(CouplingRequest.CouplingRequestState.DECOUPLE_SUCCESS);
                        return true;
                    } else if (curRequest.getChildFixedMobileState() == CouplingRequest.CouplingRequestState.REQUESTED) {
                        //Check if timeout was reached
                        if (timeSinceRequest == null || timeSinceRequest > (TIMEOUT_MS_UNTIL_COUPLING_REQUEST_FAILED)) {
                            Log.d(TAG, "updateCurrentRequestWithNewState: wait for new coupling -> failed");
                            curRequest.updateChildFixedMobileState(CouplingRequest.CouplingRequestState.FAILED);
                            return true;
                        } else {
                            Log.d(TAG, "updateCurrentRequestWithNewState: wait for new coupling");
                        }
                    } else if (curRequest.getChildFixedMobileState() == CouplingRequest.CouplingRequestState.SUCCESS) {
                        Log.d(TAG, "updateCurrentRequestWithNewState: conn lost after success");
                        curRequest.updateChildFixedMobileState(CouplingRequest.CouplingRequestState.LOST);
                        return true;
                    }
                }
            }
        }
        // Reached when there is no request, neither half names an asset, or neither half made a
        // transition.
        return false;
    }

    /**
     * The event carries no payload, so receivers have to fetch the new state through
     * getCurrentCouplingState.
     */
    private void notifyOnCouplingStateChange() {
        Trace.d(TAG, "notifyOnCouplingStateChange");
        sendPublicAppEventMessage(TAG, "State", "Changed_IND", null);
    }

    //Interface functions
    @Override
    public synchronized CouplingState getCurrentCouplingState() {
        // Returns the result of getCopy() rather than the stored object itself.
        if(mCurrentCouplingState != null) {
            return mCurrentCouplingState.getCopy();
        }   //else return null
        return null;
    }

    /**
     * Only the truck side carries DECOUPLE here; the trailer action and name are null, so the
     * trailer half adds nothing.
     */
    public boolean decoupleTruck(String childFixedMobileName) {
        return coupleInternal(childFixedMobileName, null, CouplingRequest.CouplingAction.DECOUPLE, null, null, null);
    }

    @Override
    public boolean decoupleTrailer(String onDemandName) {
        // Mirror of decoupleTruck: only the trailer side carries DECOUPLE.
        return coupleInternal(null, null, null, onDemandName, null, CouplingRequest.CouplingAction.DECOUPLE);
    }

    @Override
    public synchronized boolean couple(String truckName, String truckId, String trailerName, String trailerId) {
        // Each side gets COUPLE when its name or id is non-empty and NONE otherwise, so this
        // overload never decouples. Example: couple(null, null, "T1", null) gives truck NONE and
        // trailer COUPLE.
        return coupleInternal(truckName, truckId, StringUtils.isEmpty(truckName) && StringUtils.isEmpty(truckId) ? CouplingRequest.CouplingAction.NONE : CouplingRequest.CouplingAction.COUPLE, //Never decouple
                              trailerName, trailerId, StringUtils.isEmpty(trailerName) && StringUtils.isEmpty(trailerId) ? CouplingRequest.CouplingAction.NONE : CouplingRequest.CouplingAction.COUPLE);
    }

    /**
     * Passes the caller's actions straight through, so unlike the overload above it can also
     * request DECOUPLE.
     */
    @Override
    public synchronized boolean couple(String truckName, String truckId, CouplingRequest.CouplingAction truckAction, String trailerName, String trailerId, CouplingRequest.CouplingAction trailerAction) {
        return coupleInternal(truckName, truckId, truckAction, trailerName, trailerId, trailerAction);
    }

    /**
     * Acts only when the stored state has an own asset. Returns true only after the macro was sent
     * and the request stored; otherwise it returns false and changes nothing.
     */
    private synchronized boolean coupleInternal(String truckName, String truckId, CouplingRequest.CouplingAction truckAction, String trailerName, String trailerId, CouplingRequest.CouplingAction trailerAction) {
        boolean ret = false;

        if(mCurrentCouplingState != null) {
            if(mCurrentCouplingState.getOwnAsset() != null) {
                CouplingRequest.CouplingRequestState newTruckState = null;
                CouplingRequest.CouplingRequestState newTrailerState = null;

                // The request state is derived before the name checks, which is why a dropped
                // COUPLE must also clear newTruckState.
                newTruckState = CouplingCtrlHelper.getRequestStateFromAction(truckAction);

                //Without a truck or with truck coupling disabled, no truck name is sent and a couple action is dropped:
                if((StringUtils.isEmpty(truckName) && StringUtils.isEmpty(truckId)) || !mTruckCouplingEnabled) {
                    // A COUPLE without a truck, or with truck coupling disabled, is dropped
                    // entirely. Any other action keeps its state but loses the name:
                    // decoupleTruck("X") with truck coupling disabled still sends DECOUPLE, with a
                    // null truck name.
                    if(truckAction == CouplingRequest.CouplingAction.COUPLE) {
                        truckAction = CouplingRequest.CouplingAction.NONE;
                        truckName = null;
                        newTruckState = null;
                    } else {
                        truckName = null;
                    }
                }


                //Trailer state with the same code
                newTrailerState = CouplingCtrlHelper.getRequestStateFromAction(trailerAction);
                //Without a trailer or with trailer coupling disabled, no trailer name is sent and a couple action is dropped:
                if((StringUtils.isEmpty(trailerName) && StringUtils.isEmpty(trailerId)) || !mTrailerCouplingEnabled) {
                    // The trailer side follows the same rule.
                    if(trailerAction == CouplingRequest.CouplingAction.COUPLE) {
                        trailerAction = CouplingRequest.CouplingAction.NONE;
                        trailerName = null;
                        newTrailerState = null;
                    } else {
                        trailerName = null;
                    }
                }


                // Ids are not passed on: the request and the macro carry names only, and truckId
                // and trailerId serve just the emptiness checks above.
                CouplingRequest request = new CouplingRequest(truckName, null, newTruckState, trailerName, null, newTrailerState);
                // When the request reports nothing to do, no macro is sent, the stored request
                // stays as it was and false is returned.
                if (request.containsRequests()) {
                    Log.d(TAG, "coupleInternal: truck:" + truckName + "->" + truckAction + "   trailer:" + trailerName + "->" + trailerAction);

                    // The action strings come from the helper, and the names are the possibly
                    // nulled values from the checks above.
                    GatsMacroSender.sendCoupleDecoupleTrailerMacro31Extended(null, null, CouplingCtrlHelper.getStringFromAction(truckAction), truckName, null, CouplingCtrlHelper.getStringFromAction(trailerAction), trailerName, null);
                    request.onRunRequest(new Date().getTime()); //Set the request to the current request
                    // Replaces any earlier request, so a previously pending one is no longer
                    // tracked.
                    mCurrentCouplingState.setRequest(request);
                    // Fast polling starts at once instead of waiting for the next response to set
                    // it.
                    mReqCounterCouplingStateRestData = COUPLING_STATE_REST_REQUEST_REPEAT_INT_FAST;

                    //Update the lists of trucks/trailers:
                    updateMruLists(
                            (truckName!=null && truckAction == CouplingRequest.CouplingAction.COUPLE) ? truckName : null,
                            (trailerName!=null && trailerAction == CouplingRequest.CouplingAction.COUPLE) ? trailerName : null);

                    notifyOnCouplingStateChange();
                    ret = true;
                }
            }
        }
        return ret;
    }

    //MRU Lists:
    @Override
    public ArrayList<BaseAsset> getTrailerMruList() {
        return getMruListCopy(false);
    }

    @Override
    public ArrayList<BaseAsset> getTruckMruList() {
        return getMruListCopy(true);
    }

    /**
     * Returns a new list holding getCopy() of each entry in the same order, so adding to or
     * removing from it leaves the internal list unchanged.
     */
    private ArrayList<BaseAsset> getMruListCopy(boolean returnTrucks) {
        ArrayList<BaseAsset> returnedList;
        final ArrayList<BaseAsset> internalList = returnTrucks ? trucksMRU : trailersMRU;
        returnedList = new ArrayList<>();
        for (BaseAsset asset : internalList) {
            returnedList.add(asset.getCopy());
        }
        return returnedList;
    }

    /**
     * Each of the three keys defaults to an empty JSON array, which parses to an empty list.
     */
    private void initMruLists() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String oldTrailersMru = prefs.getString(PREF_TRAILERS_MRU, "[]");
        String trucksMru = prefs.getString(PREF_TRUCKS_MRU_EXT, "[]");
        String trailersMru = prefs.getString(PREF_TRAILERS_MRU_EXT, "[]");

        // migrate the trailers list from the old preference key
        String json = trailersMru;
        // Migration happens only when the new key is empty and the old one is not. The old content
        // is copied across and the old key removed with apply(), and the content is then used
        // directly rather than read back.
        if ("[]".equals(trailersMru) && !"[]".equals(oldTrailersMru)) {
            prefs.edit()
                    .putString(PREF_TRAILERS_MRU_EXT, oldTrailersMru)
                    .remove(PREF_TRAILERS_MRU)
                    .apply();
            json = oldTrailersMru;
        }

        // Same builder settings as updateMruLists; pretty printing only changes the layout of the
        // stored text.
        Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .serializeSpecialFloatingPointValues()
                .create();

        List<String> tmpList;

        // Clearing first means a repeated call replaces the lists rather than appending to them.
        trailersMRU.clear();
        tmpList = gson.fromJson(json, new TypeToken<List<String>>() {}.getType());
        for (String name : tmpList) {
            // Each stored string becomes an asset with the name as both id and name; the trailing
            // flag is FALSE for trailers and TRUE for trucks.
            BaseAsset baseAsset = new BaseAsset(name, name, null, null, Boolean.FALSE);
            trailersMRU.add(baseAsset);
        }

        trucksMRU.clear();
        tmpList = gson.fromJson(trucksMru, new TypeToken<List<String>>() {}.getType());
        for (String name : tmpList) {
            BaseAsset baseAsset = new BaseAsset(name, name, null, null, Boolean.TRUE);
            trucksMRU.add(baseAsset);
        }
    }

    /**
     * truckName and trailerName are compared with getAssetName and stored as
     * both ID and name. A name already in the list is not moved to the front, so the order
     * reflects first use, not latest use. New names go to the front, and once there are more than
     * 5 the last entry is dropped.
     */
    private void updateMruLists(String truckName, String trailerName) {
        boolean updateTrucks = false;
        boolean updateTrailers = false;

        // A null or empty name is skipped. Only a name not yet in the list sets the update flag.
        if(!StringUtils.isEmpty(truckName)) {
            boolean found = false;
            for (BaseAsset asset : trucksMRU) {
                if(truckName.equals(asset.getAssetName())) {
                    found = true;
                    break;
                }
            }
            if(!found) {
                updateTrucks = true;
            }
        }
        if(!StringUtils.isEmpty(trailerName)) {
            boolean found = false;
            for (BaseAsset asset : trailersMRU) {
                if(trailerName.equals(asset.getAssetName())) {
                    found = true;
                    break;
                }
            }
            if(!found) {
                updateTrailers = true;
            }
        }

        //if we have to update either trucks or trailers:
        if(updateTrucks || updateTrailers) {
            // Preferences are opened only when at least one list may change.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = prefs.edit();

            Gson gson = new GsonBuilder()
                    .setPrettyPrinting()
                    .serializeSpecialFloatingPointValues()
                    .create();

            // updateTrucks alone is not enough: with truck coupling disabled nothing is added.
            // Example: [A,B,C,D,E] plus F becomes [F,A,B,C,D,E], and removing the last entry
            // leaves [F,A,B,C,D].
            if(updateTrucks && mTruckCouplingEnabled) { //only truck coupling if enabled:

                trucksMRU.add(0, new BaseAsset(truckName, truckName, null, null, Boolean.TRUE));
                if (trucksMRU.size() > MAX_SIZE_TRUCKS_MRU) {
                    trucksMRU.remove(trucksMRU.size() - 1);
                }
                ArrayList<String> tmpList = new ArrayList<>();
                for (BaseAsset t : trucksMRU) {
                    tmpList.add(t.getAssetName());
                }
                // The whole list is stored again as a JSON array of names under the key that
                // initMruLists reads.
                editor.putString(PREF_TRUCKS_MRU_EXT, gson.toJson(tmpList));
            }
            if(updateTrailers && mTrailerCouplingEnabled) { //only trailer coupling if enabled:
                trailersMRU.add(0, new BaseAsset(trailerName, trailerName, null, null, Boolean.FALSE));
                if (trailersMRU.size() > MAX_SIZE_TRAILERS_MRU) {
                    trailersMRU.remove(trailersMRU.size() - 1);
                }
                ArrayList<String> tmpList = new ArrayList<>();
                for (BaseAsset t : trailersMRU) {
                    tmpList.add(t.getAssetName());
                }
                editor.putString(PREF_TRAILERS_MRU_EXT, gson.toJson(tmpList));
            }
            // apply() writes asynchronously. If neither enabled branch ran, the editor holds no
            // changes.
            editor.apply();
        }
    }
}
