/*
 * Keeps the current driver's data, driving-licence check state and driving-time (driver states)
 * data, and refreshes them from a REST backend through three countdown counters advanced by timer
 * 1. The accessors getDrvData, getDrvLicCheck and sendNewDrvLicCheckRequest first pass the driver
 * id to resetDriverDataCheck, so a changed driver drops pending licence checks and rearms the
 * matching counters. onTimer sends a request when a counter reaches zero, and onResponse routes
 * each reply by its Id to update mDrvData, mDrivingTime and the counters. Licence checks go out as
 * a macro 31, and their replies come back as a DrvData/DrvLicCheck/IND app event handled in
 * trigger.
 */
package com.solmetor.lib.proxy.common.drvdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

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
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.remoterequest.MacroRestReqMgr;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestMacroRest;

import eu.ralvara.common.model.DrivingLicenceCheck;
import eu.ralvara.common.model.DrivingTimeSL;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements IDrvData for callers and OnResponseFromServer, so all three RemoteRequestMacroRest
 * instances deliver their replies to onResponse.
 */
public class CompDrvData extends Component implements IDrvData, MacroRestReqMgr.MrRequest.OnResponseFromServer
{
    private final static String TAG = "CompDrvData";

    /**
     * Counter values shared by all three counters: -1 stops a counter, 0 makes the next tick send,
     * and a positive value is the number of ticks left. The repeat value is loaded after each
     * send, and the *1000 conversions elsewhere treat one tick as one second.
     */
    private final static long DRVDATA_REST_REQUEST_DISABLED = -1;
    private final static long DRVDATA_REST_REQUEST_NOW = 0;
    private final static long DRVDATA_REST_REQUEST_REPEAT_INT = 900;
    /**
     * Seconds value handed to requestAtServer with each driver-data request.
     */
    private final static long DRVDATA_REST_REQUEST_TTL_SECONDS = 900;

    private final static long DRVSTATES_REST_REQUEST_DISABLED = -1;
    private final static long DRVSTATES_REST_REQUEST_NOW = 0;
    private final static long DRVSTATES_REST_REQUEST_REPEAT_INT = 300;
    /**
     * Minimum gap, in seconds, between the last sent states request and one forced by
     * refreshRequest.
     */
    private final static long DRVSTATES_REST_REQUEST_REPEAT_INT_MIN = 60;
    /**
     * Used after a states reply whose state is neither OK, null nor ERROR_NOT_REQ, so incomplete
     * data is fetched again sooner than the 300 s repeat.
     */
    private final static long DRVSTATES_REST_REQUEST_REPEAT_INT_FASTER = 180;
    /**
     * Loaded in onLoad: the counter reaches 0 after 20 ticks, and the first request goes out on
     * the 21st tick.
     */
    private final static long DRVSTATES_REST_REQUEST_DELAY_STARTUP = 20; // 20 sec

    private final static long DRVSTATES_REST_REQUEST_TTL_SECONDS = 900;

    private final static long DRVLD_REST_REQUEST_DISABLED = -1;
    private final static long DRVLD_REST_REQUEST_NOW = 0;
    /**
     * Repeat after each send, and also the retry delay after a latest-data reply that names no
     * matching driver.
     */
    private final static long DRVLD_REST_REQUEST_REPEAT_INT = 120;
    private final static long DRVLD_REST_REQUEST_TTL_SECONDS = 120;

    /**
     * Current driver's id, name and licence-check data; getDrvData hands out the result of getCopy
     * rather than this field.
     */
    private DrvData mDrvData;
    /**
     * Driver id read from the truck's driver states reply; set only in standalone mode with
     * driver-from-truck enabled, and reset to null by clearDriverData.
     */
    private String mDriver1IdFromTruck;
    /**
     * Latest driving-time data; null unless driving time is enabled or a states reply or
     * clearDriverData has set it. Each states reply replaces it outright.
     */
    private DrivingTimeSL mDrivingTime;

    /**
     * Licence-check requests sent as macro 31 and not yet answered; replies are matched to them by
     * ctx. Cleared when the driver changes or when a reply for the current driver arrives.
     */
    private ArrayList<DrvLicCheckReq> mDlcrList;

    private Context mContext;

    private boolean mbIsStandaloneApp;
    private boolean mbEnableDrivingTime;
    private boolean mEnableDriverFromTruck; // only for GATS: driver1Id and driver1Name from driver states m125 request
    private boolean mEnableDriverLicenceCheck;
    private boolean mUseFixedDriver;

    /**
     * Epoch milliseconds of the first and latest user requests for driving time; null until one is
     * recorded. Both are passed to DrvDataHelper when parsing states replies, and a non-null first
     * timestamp lets a driver change force a states refresh.
     */
    private Long mFirstUserRequest;
    private Long mLastUserRequest;
    /**
     * Epoch milliseconds when the last states request was sent; refreshRequest uses it to enforce
     * the 60 s minimum gap.
     */
    private Long mLastDrvStatesRequestTime;

    /**
     * Each remote request below pairs with the countdown counter declared after it.
     */
    private RemoteRequestMacroRest mRemoteReqDriver;
    private long mReqCounterDriverRestData;

    private RemoteRequestMacroRest mRemoteReqDriverStates;
    private long mReqCounterDriverStatesRestData;

    private RemoteRequestMacroRest mRemoteReqDriverLD;
    private long mReqCounterDriverLDRestData;




    /**
     * All counters start disabled; onLoad and resetDriverDataCheck arm them later. Each remote
     * request reports back to this object's onResponse.
     */
    public CompDrvData(String name, Context context, boolean bIsStandaloneApp, boolean bIsEnableDrivingTime, boolean enableDriverFromTruck, boolean useFixedDriver, boolean enableDriverLicenceCheck)
    {
        super(name);

        // assign constructor parameters
        mContext = context;
        mbIsStandaloneApp = bIsStandaloneApp;
        mDrvData = new DrvData();
        mDlcrList = new ArrayList<DrvLicCheckReq>();

        mEnableDriverLicenceCheck = enableDriverLicenceCheck;
        mEnableDriverFromTruck = enableDriverFromTruck;
        mUseFixedDriver = useFixedDriver;
        mDriver1IdFromTruck = null;
        mFirstUserRequest = null;
        mLastUserRequest = null;
        mLastDrvStatesRequestTime = null;
        mReqCounterDriverStatesRestData = DRVSTATES_REST_REQUEST_DISABLED;
        mReqCounterDriverLDRestData = DRVLD_REST_REQUEST_DISABLED;
        mReqCounterDriverRestData = DRVDATA_REST_REQUEST_DISABLED;


        mbEnableDrivingTime = bIsEnableDrivingTime;
        // Without driving time, mDrivingTime stays null, so getDrivingTime returns null until a
        // states reply or clearDriverData sets it.
        if (bIsEnableDrivingTime == true)
        {
            mDrivingTime = new DrivingTimeSL();
        }

        mRemoteReqDriver = new RemoteRequestMacroRest("Drv", null, this);

        mRemoteReqDriverStates = new RemoteRequestMacroRest("DrvSt", null, this);

        mRemoteReqDriverLD = new RemoteRequestMacroRest("DrvLD",  null, this);
    }



    /**
     * Subscribes to app events for the DrvData service so that trigger receives licence-check
     * replies. When driving time or driver-from-truck is enabled, it also schedules the first
     * states request after the startup delay and records a user request, which lets a later driver
     * change force a states refresh.
     */
    @Override
    public void onLoad()
    {
        // subscribe to system events
        Messaging.addSubscriber(1,
                new AppEventSubscriber ("DrvData", mCompId, 0));

        Log.i(TAG, "loaded.");


        // only at startup:
        if ((mbEnableDrivingTime == true) || (mEnableDriverFromTruck == true))
        {
            mReqCounterDriverStatesRestData = DRVSTATES_REST_REQUEST_DELAY_STARTUP;
            updateUserRequestTimestamp();
        }
    }

    @Override
    public void onShutdown()
    {
    }

    /**
     * Handles only DrvData/DrvLicCheck/IND events, whose data carries the macro 31 reply JSON. The
     * payload is cast to AppEvent without a type check, relying on the subscription made in
     * onLoad.
     */
    @Override
    public void trigger(ETFMessage message)
    {
        AppEvent ev = (AppEvent) message.getPayload();

        if (ev.mService.equals("DrvData") && ev.mElement.equals("DrvLicCheck") && ev.mEvent.equals("IND"))
        {
            onM31ResponseReceived (ev.mData);
        }
    }

	
	// =====================================
	// timer
	
    @Override
    public void onTimer (int timerId)
    {
        // Only timer 1 is handled, and each tick advances the three counters independently. An
        // exception ends the rest of that tick's work, but not later ticks.
        switch (timerId)
        {
            case 1:
            {
                try
                {
                    // -----------------------------------
                    // DRVDATA_REST_REQUEST  (driver licence check data)

                    if (mReqCounterDriverRestData > DRVDATA_REST_REQUEST_NOW)
                    {
                        // Counting down: a counter that reaches 0 here sends on the following
                        // tick, not this one. For example, a value of 1 becomes 0 now, and the
                        // request goes out one tick later.
                        mReqCounterDriverRestData -= 1;
                    }
                    else if (mReqCounterDriverRestData == DRVDATA_REST_REQUEST_NOW)
                    {
                        /* request now driver data */
                        sendRequestDrvData();
                        // Repeats after 900 ticks unless a matching ReqDrv reply disables the
                        // counter first.
                        mReqCounterDriverRestData = DRVDATA_REST_REQUEST_REPEAT_INT;
                    }



                    // -----------------------------------
                    // DRVSTATES_REST_REQUEST  (driving time SL data)

                    if (mReqCounterDriverStatesRestData > DRVSTATES_REST_REQUEST_NOW)
                    {
                        // Logs the remaining count whenever it is a multiple of 30.
                        if (mReqCounterDriverStatesRestData % 30 == 0) // each 30 seconds
                        {
                            Log.d(TAG, "onTimer: " + String.valueOf(mReqCounterDriverStatesRestData));
                        }

                        mReqCounterDriverStatesRestData -= 1;
                    }
                    else if (mReqCounterDriverStatesRestData == DRVSTATES_REST_REQUEST_NOW)
                    {
                        /* request now driver states (and driver id from truck) */
                        sendRequestDrvStates();
                        // Default repeat; onResponse may shorten it to 180 when the reply is
                        // incomplete.
                        mReqCounterDriverStatesRestData = DRVSTATES_REST_REQUEST_REPEAT_INT;
                    }


                    // -----------------------------------
                    // DRVLD_REST_REQUEST  (only driver fullname from asset latest data)

                    if (mReqCounterDriverLDRestData > DRVLD_REST_REQUEST_NOW)
                    {
                        if (mReqCounterDriverLDRestData % 30 == 0) // each 30 seconds
                        {
                            Log.d(TAG, "onTimer: " + String.valueOf(mReqCounterDriverLDRestData));
                        }

                        mReqCounterDriverLDRestData -= 1;
                    }
                    else if (mReqCounterDriverLDRestData == DRVLD_REST_REQUEST_NOW)
                    {
                        /* request only driver name from latest data */
                        sendRequestDrvLD();
                        // Repeats every 120 ticks until a reply names the current driver and
                        // disables this counter.
                        mReqCounterDriverLDRestData = DRVLD_REST_REQUEST_REPEAT_INT;
                    }
                }
                catch(Exception e)
                {
                    Trace.e(TAG, "Unexpected exception in onTimer", e);
                }

                break;
            }
        }
    }


	// =====================================
	// helpers
	
    private synchronized boolean resetDriverDataCheck(String driver1Id)
    {
        // The single-argument form treats the id as coming from a caller, so a driver change may
        // also force a states request.
        Log.d(TAG, "resetDriverDataCheck: " + driver1Id);
        return resetDriverDataCheck (driver1Id, false);
    }

    /**
     * Returns true only when driver1Id differs from the current driver; the driver is then
     * switched, its name looked up, pending licence checks dropped and the counters rearmed.
     * bFromServerResp is true when the id came from a states reply, which keeps that reply from
     * scheduling another states request for the same change.
     */
    private synchronized boolean resetDriverDataCheck(String driver1Id, boolean bFromServerResp)
    {
        Log.d(TAG, "resetDriverDataCheck: " + driver1Id + " asr:" + bFromServerResp);
        if(!mDrvData.isCurrentDriverId(driver1Id))
        {
            /* Driv1Id changed, reset all data, request new driver data */
            String driver1Name = null;

            // A fixed driver takes its name from preferences; otherwise the name comes from the
            // DataMgr cache, and an empty id leaves the name null.
            if (mUseFixedDriver == true)
            {
                driver1Name = getFixDriverName();
            }
            else if (StringUtils.isEmpty(driver1Id) == false)
            {
                driver1Name = getDriverNameFromCache (driver1Id);
            }

            mDrvData.changeDriver(driver1Id, driver1Name);
            // Pending checks belong to the previous driver, so their replies must no longer match.
            mDlcrList.clear();

            // reset all ----------------------------------------------------------------------

            if ((StringUtils.isEmpty(driver1Id) == true) && (mEnableDriverFromTruck == false))
            {
                // no driver data exists: stop the driver data request
                mReqCounterDriverRestData = DRVDATA_REST_REQUEST_DISABLED;  // no driver, no driverData
            }
            else
            {
                // Reached with a driver id, or with driver-from-truck enabled; driver data is
                // fetched on the next tick when licence checks are enabled. An empty id without
                // driver-from-truck only stops the driver-data counter and leaves the other
                // counters as they are.
                if (mEnableDriverLicenceCheck == true)
                    mReqCounterDriverRestData = DRVDATA_REST_REQUEST_NOW;

                // The latest-data name lookup is used only when no other source supplies the
                // driver: no fixed driver, no driver-from-truck and no driving time.
                if ((mUseFixedDriver == false) && (mEnableDriverFromTruck == false) && (mbEnableDrivingTime == false))
                    mReqCounterDriverLDRestData = DRVLD_REST_REQUEST_NOW;


                // Only a change coming from a caller, and only after a user request has been
                // recorded, triggers an immediate states request.
                if (bFromServerResp == false)
                {
                    if (mFirstUserRequest != null)  // user request statistics collected: refresh driver states
                        mReqCounterDriverStatesRestData = DRVSTATES_REST_REQUEST_NOW;
                }
            }


            return true;
        }
        return false;
    }

    /**
     * Syncs the current driver with driver1Id before returning the snapshot from getCopy.
     */
    public synchronized DrvData getDrvData(String driver1Id)
    {
        Log.d(TAG, "getDrvData: " + driver1Id);
        resetDriverDataCheck(driver1Id);
        return mDrvData.getCopy();
    }

    /**
     * Unlike the other accessors, it does not sync the driver. A user request with an empty driver
     * id schedules a states request two ticks ahead if no user request was recorded yet, and every
     * user request updates the timestamps passed to the states parser.
     */
    public synchronized DrivingTimeSL getDrivingTime (String driver1Id, boolean byUser)
    {
        Log.d(TAG, "getDrivingTime: " + driver1Id + " rbu:" + byUser);
        {
            // User request: call of REST-Request function for Driving Time Data (Driving States)
            if (byUser == true)
            {
                if (StringUtils.isEmpty(driver1Id) == true)
                {
                    if (mFirstUserRequest == null)  // first user request: start sending the request
                        mReqCounterDriverStatesRestData = DRVSTATES_REST_REQUEST_NOW + 1;

                }

                updateUserRequestTimestamp();
            }
        }

        if (mDrivingTime != null)
            return mDrivingTime.getCopy();
        else
            return null;
    }

    /**
     * Sets the first timestamp only once until clearDriverData resets it, and sets the last
     * timestamp on every call.
     */
    private void updateUserRequestTimestamp()
    {
        Log.d(TAG, "updateUserRequestTimestamp");
        Long curTime = new Date().getTime();
        if (mFirstUserRequest == null)
        {
            mFirstUserRequest = curTime;
        }
        mLastUserRequest = curTime;
    }

    /**
     * Syncs the current driver, then builds the licence-check view from the current fields of
     * mDrvData.
     */
    public synchronized DrivingLicenceCheck getDrvLicCheck (String driver1Id)
    {
        resetDriverDataCheck(driver1Id);
        return DrivingLicenceCheck.createDrivingLicenceCheck(mDrvData.getCurDriver1Id(), mDrvData.getCurDriverName(), mDrvData.getLastDrvLicCheck(), mDrvData.getCurDrvLicTag(), mDrvData.getCurDrvLicCheckState(), mDrvData.getDrvLicCheckInt());
    }


    /**
     * Finds a pending request with the same driver id and tag, or returns null. The ctx is
     * ignored, so a new request with a fresh ctx still matches an older one.
     */
    private DrvLicCheckReq check4ActiveDLCR (DrvLicCheckReq parDlcr)
    {
        if (mDlcrList.size() > 0)
        {
            for (DrvLicCheckReq dlcr : mDlcrList)
            {
                if (dlcr.driverId.equals(parDlcr.driverId))
                {
                    if (dlcr.driverTag.equals(parDlcr.driverTag))
                    {
                        return dlcr;
                    }
                }
            }
        }

        return null;
    }


    /**
     * Starts a licence check for driver1Id with the scanned tag and returns true only when a macro
     * 31 was sent. Returns false for an empty id or tag, a tag that differs from the stored one, a
     * check already successful today, or a matching request sent less than 30 minutes ago.
     */
    public synchronized boolean sendNewDrvLicCheckRequest (String driver1Id, String driverTagId)
    {
        if ((StringUtils.isEmpty(driver1Id) == false) && (StringUtils.isEmpty(driverTagId) == false))
        {
            Log.d(TAG, "sendNewDrvLicCheckRequest");
            resetDriverDataCheck(driver1Id);

            if ((!StringUtils.isEmpty(mDrvData.getCurDrvLicTag())) && (!mDrvData.getCurDrvLicTag().equals(driverTagId)))
            {
                // compare with old tag id: if the same tag DO: request is executed (see below)
                //                          if not the same tag: reset
                if (mDrvData.getCurDrvLicCheckState() != null)
                {
                    // A stored tag that differs from the scanned one is marked ERROR_WRONG_TAG,
                    // but only if a check state already exists; no request is sent.
                    mDrvData.updateDrvLicCheckData(driver1Id, null, null, null, null, DrivingLicenceCheck.State.ERROR_WRONG_TAG);
                }

                return false;
            }


            if ((mDrvData.getCurDrvLicCheckState() != null) && (mDrvData.getCurDrvLicCheckState() == DrivingLicenceCheck.State.CONTROL_SUCCESSFUL) && (mDrvData.getLastDrvLicCheck() != null))
            {
                // check for successful check of the day!
                SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
                // Days are compared as dd.MM.yyyy strings in the default time zone, so a success
                // at 23:50 does not block a new check at 00:10 the next day.
                String lastCheckDay = df.format(mDrvData.getLastDrvLicCheck());

                df = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
                String today = df.format(new Date());

                if (today.equals(lastCheckDay))
                {
                    return false;   // nothing to do for today: already done
                }
            }


            // Built before the duplicate check so that its timestamp serves as now; a fresh ctx is
            // drawn from DrvDataHelper even when the request is then dropped.
            DrvLicCheckReq parDlcr = new DrvLicCheckReq(driver1Id, driverTagId, DrvDataHelper.getNextCtx());

            // check shadow of repeated req
            DrvLicCheckReq dlcr = check4ActiveDLCR (parDlcr);
            if (dlcr != null)
            {
                // request active for the same data: check the time: if less 30 min then quit, if not override
                Date now = parDlcr.timestamp;
                long diffInMillis = now.getTime() - dlcr.timestamp.getTime();

                // Whole minutes by integer division: a gap of 29 min 59 s gives 29 and the new
                // request is dropped, while a gap of 30 minutes or more replaces the old entry.
                long minutes = diffInMillis / (1000 * 60);
                if (minutes < 30)
                    return false;

                mDlcrList.remove(dlcr);
            }


            // send own internal macro-31 to unitcom
            String gatsMacro31Json = DrvDataHelper.buildDrvDataM31JsonString(parDlcr.ctx, parDlcr.driverId, parDlcr.driverTag, parDlcr.timestamp);
            // The JSON carries the ctx that onM31ResponseReceived later matches against mDlcrList.
            GatsMacroSender.sendDrivingLicenceCheckMacro31(parDlcr.driverId, gatsMacro31Json);

            mDlcrList.add(parDlcr);


            // drvdata: loop through
            if (mDlcrList.size() > 0)
            {
                // Marks the check as in progress until its reply arrives.
                mDrvData.updateDrvLicCheckData(driver1Id, null, null, null, null, DrivingLicenceCheck.State.CHECK_DATA);
            }

            return true;
        }
        return false;
    }


    /**
     * Handles a macro 31 reply; the data must be an FvDataString with feature content that holds
     * JSON. The first pending request with the same ctx decides the outcome: the state is stored
     * only when the reply's driver is both that request's driver and the current driver, and
     * otherwise the reply is dropped and the list kept.
     */
    private synchronized void onM31ResponseReceived (IFvData ifd)
    {
        Log.d(TAG, "onM31ResponseReceived");
        // inspect the indication, if driver id is not cur driver id ignore

        if ((ifd != null) && (ifd instanceof FvDataString) && ("content".equals(((FvDataString)ifd).getFeature())))
        {
            String jsonContent = ((FvDataString)ifd).getValue();
            if (!StringUtils.isEmpty(jsonContent))
            {
                try
                {
                    DrvLicCheckResp respdata = DrvDataHelper.getDrvDataM31Response (jsonContent);

                    if (respdata != null)
                    {
                        if (mDlcrList.size() > 0)
                        {
                            for (DrvLicCheckReq dlcr : mDlcrList)
                            {
                                if (dlcr.ctx.equals(respdata.ctx))      // for response sure we need the compare the driver id
                                {
                                    // TODO ? in case of ctx and not the same driver
                                    if ((dlcr.driverId.equals(respdata.driverId)) && (mDrvData.isCurrentDriverId(respdata.driverId) == true))
                                    {
                                        if (respdata.state == DrivingLicenceCheck.State.CONTROL_SUCCESSFUL)
                                        {
                                            if (mbIsStandaloneApp == true)
                                            {
                                                // In standalone mode, a successful check also
                                                // fetches driver data at once; onResponse accepts
                                                // the licence fields in standalone mode only after
                                                // such a success. Only a success stores the tag and
                                                // the check timestamp.
                                                sendRequestDrvData();
                                            }

                                            mDrvData.updateDrvLicCheckData(respdata.driverId, dlcr.driverTag, respdata.timestamp, null, null, respdata.state);
                                        }
                                        else
                                            mDrvData.updateDrvLicCheckData(respdata.driverId, null, null, null, null, respdata.state);


                                        // Any reply for the current driver ends all pending
                                        // checks.
                                        mDlcrList.clear();

                                        // even if are different data to read from cache for installed app ...
                                        sendPublicAppEventMessage("DrvData", "DrvLicCheck", "Update_IND", new FvDataString("driver", respdata.driverId));
                                    }
                                    // Stops at the first ctx match, whether or not its driver
                                    // matched.
                                    return;
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    Trace.e(TAG, "Unexpected exception in onM31ResponseReceived", e);
                }
            }
        }
    }


    /**
     * Requests driver and licence data by chipOrTcoId for the current driver; without a driver id
     * it sends nothing and returns false.
     */
    private synchronized boolean sendRequestDrvData()
    {
        if (StringUtils.isEmpty(mDrvData.getCurDriver1Id()) == false)
        {
            Log.d(TAG, "sendRequestDrvData");
            String url = "/REST/v1/drivers/driverAndLicense/?chipOrTcoId=" + mDrvData.getCurDriver1Id();
            mRemoteReqDriver.requestAtServer(new RestRequest("ReqDrv", url), DRVDATA_REST_REQUEST_TTL_SECONDS);
            return true;
        }
        return false;
    }


    /**
     * Fetches asset latest data for the driver's full name, but only under the same conditions
     * that onResponse uses to accept the ReqDrvLD reply; the reply is matched to the current
     * driver there.
     */
    private synchronized boolean sendRequestDrvLD()
    {
        if ( (StringUtils.isEmpty(mDrvData.getCurDriver1Id()) == false) && (mUseFixedDriver == false) && (mEnableDriverFromTruck == false) && (mbEnableDrivingTime == false))
        {
            Log.d(TAG, "sendRequestDrvLD");

            String url = "/REST/v1/assets/latestData/?fmt=KV&whitelist=ASSET_TYPE,ASSET_ID,ASSET_NAME,DRIVER_FULL_NAME,DRIVERSTATE_BD_DRV_ID";
            mRemoteReqDriverLD.requestAtServer(new RestRequest("ReqDrvLD", url), DRVLD_REST_REQUEST_TTL_SECONDS);
            return true;
        }
        return false;
    }




    /**
     * Sends when there is a current driver, or when driver-from-truck or driving time is enabled;
     * the driver id is not part of the URL. With driver-from-truck but no driving time,
     * DRIVERSTATE_BD_DRV_ID replaces DRIVERSTATE in the whitelist.
     */
    private synchronized boolean sendRequestDrvStates()
    {
        if ((StringUtils.isEmpty(mDrvData.getCurDriver1Id()) == false) || (mEnableDriverFromTruck == true) || (mbEnableDrivingTime == true))
        {
            Log.d(TAG, "sendRequestDrvStates");

            String additionalWhiteListEntry = "DRIVERSTATE";

            if ((mbEnableDrivingTime == false) && (mEnableDriverFromTruck == true))       // get the time needed fields
            {
                additionalWhiteListEntry = "DRIVERSTATE_BD_DRV_ID";
            }

            String url = "?fmt=KV&whitelist=ASSET_TYPE,ASSET_ID,ASSET_NAME,DRIVER_FULL_NAME,EVENT_BD_TIME,EVENT_AD_COUPL*," + additionalWhiteListEntry;

            mRemoteReqDriverStates.requestAtServer(new RestRequest("ReqDrvSt", "/REST/v1/assets/latestData/" + url), DRVSTATES_REST_REQUEST_TTL_SECONDS);

            // Recorded for the minimum-gap check in refreshRequest.
            mLastDrvStatesRequestTime = new Date().getTime();

            return true;
        }
        return false;
    }


    /**
     * Routes a server reply by the Id of its first R element to the driver, states or latest-data
     * handler. A parse failure ends the call, and a null reply or a missing Id leaves id null, so
     * nothing is done.
     */
    @Override
    public synchronized void onResponse(JSONObject jo)
    {
        String id = null;
        try
        {
            if (jo != null)
            {
                JSONArray rJsonArray = jo.getJSONArray("R");
                JSONObject r0 = rJsonArray.getJSONObject(0);
                if (r0 != null && r0.has("Id"))
                {
                    id = r0.getString("Id");
                }
            }
        }
        catch(Exception e)
        {
            Trace.e(TAG, "Unexpected exception in M125 onResponse", e);
            return;
        }


        if ("ReqDrv".equals(id))
        {
            // cross check 1. if driver id in response is the current one,
            //             2. if driver id in response is the current one, only update the driver data if there are decoded and if it is standalone mode
            //                (if it is backend mode: data are from backend mode, data from backend are valid, refresh in any case)
            Log.d(TAG, "onResponse:ReqDrv");
            DrvData dd = DrvDataHelper.getDrvDataFromM125Response(jo);
            // Replies for any driver other than the current one are ignored, so a late reply for a
            // previous driver cannot overwrite the new driver's data.
            if ((dd != null) && (StringUtils.isEmpty(dd.getCurDriver1Id()) == false) && (dd.getCurDriver1Id().equals(mDrvData.getCurDriver1Id())))
            {
                updateDriverNameInternal (dd.getCurDriver1Id(), dd.getCurDriverName());

                // Licence fields are taken from the server in backend mode, and in standalone mode
                // only after the local check succeeded; no new check state is passed.
                if ((mbIsStandaloneApp == false) || (mDrvData.getCurDrvLicCheckState() == DrivingLicenceCheck.State.CONTROL_SUCCESSFUL))
                    mDrvData.updateDrvLicCheckData (dd.getCurDriver1Id(), dd.getCurDrvLicTag(), dd.getLastDrvLicCheck(), dd.getDrvLicCheckInt(), dd.getDrvLicValidTo(), null);

                // driver data refreshed, we don't need request it again
                mReqCounterDriverRestData = DRVDATA_REST_REQUEST_DISABLED;



                // -------------------------------------------------------------------------------

                // if the found data (driver id matching) are valid, post indication even if are different data to read from cache for installed app ...
                sendPublicAppEventMessage("DrvData", "Data", "Update_IND", new FvDataString("driver", dd.getCurDriver1Id()));
            }
        }
        else if ("ReqDrvSt".equals(id))
        {
            Log.d(TAG, "onResponse:ReqDrvSt");
            // driving time data
            DrivingTimeSL thDriverStates = DrvDataHelper.getDrivingTimeFromM125Response(jo, mbIsStandaloneApp, getFixDriverId(), mFirstUserRequest, mLastUserRequest, mEnableDriverFromTruck, mbEnableDrivingTime);

            if (thDriverStates != null)
            {

                Log.d(TAG, "onResponse:ReqDrvSt:State:" + thDriverStates.getDataReceivedState());
                // In standalone mode with driver-from-truck, the truck's driver id becomes the
                // current driver. Passing true keeps resetDriverDataCheck from scheduling another
                // states request for this same reply.
                if ((mbIsStandaloneApp == true) && (mEnableDriverFromTruck == true))        // received the name of the driver 1 from asset latest data in order to fill correct the gats drvInd json structur
                {
                    String thDrvId = thDriverStates.getBdDrvId();

                    mDriver1IdFromTruck = thDrvId;
                    Log.d(TAG, "mDriver1IdFromTruck="+mDriver1IdFromTruck);

                    {
                        // Only on an actual change are the name, the int_Driv1Id signal and the
                        // Update_IND event refreshed; a null id is published as an empty string.
                        if (resetDriverDataCheck(thDrvId, true) == true)
                        {
                            updateDriverNameInternal (thDrvId, thDriverStates.getDriverName());

                            setDriverIdInDataMgr (mDriver1IdFromTruck);


                            sendPublicAppEventMessage("DrvData", "Data", "Update_IND", new FvDataString("driver", (thDrvId == null ? "" : thDrvId)));

                        }
                    }
                }


                // An OK state waits 300 ticks, and any other non-null state except ERROR_NOT_REQ
                // waits 180. A null state or ERROR_NOT_REQ keeps the counter as onTimer left it.
                if (thDriverStates.getDataReceivedState() == DrivingTimeSL.DataReceivedState.OK)
                {
                    // request done and data received: update only each 5 min
                    mReqCounterDriverStatesRestData = DRVSTATES_REST_REQUEST_REPEAT_INT;
                }
                else
                {
                    // request done: but set update timer faster for more data if there are some
                    if ((thDriverStates.getDataReceivedState() != null) && (thDriverStates.getDataReceivedState() != DrivingTimeSL.DataReceivedState.ERROR_NOT_REQ))
                    {
                        mReqCounterDriverStatesRestData = DRVSTATES_REST_REQUEST_REPEAT_INT_FASTER;
                    }
                }

                // set next update time based on the request counter
                if (mReqCounterDriverStatesRestData > DRVSTATES_REST_REQUEST_NOW)
                {
                    // For example, a counter of 180 gives now + 180000 ms as the next update time
                    // stored in the returned data.
                    long updateTime = new Date().getTime() + (mReqCounterDriverStatesRestData * 1000);
                    thDriverStates.setNextUpdateTime (updateTime);
                }


            }
            // Replaces the driving time even when parsing gave null, so getDrivingTime then
            // returns null.
            mDrivingTime = thDriverStates;





        }
        else if ("ReqDrvLD".equals(id))
        {
            Log.d(TAG, "onResponse:ReqDrvLD");

            // Ignored when another driver source is configured, matching the condition in
            // sendRequestDrvLD.
            if ((mUseFixedDriver == false) && (mEnableDriverFromTruck == false) && (mbEnableDrivingTime == false))
            {

                DrvData dd = DrvDataHelper.getDrvNameFromM125Response(jo);
                if ((dd != null) && (StringUtils.isEmpty(dd.getCurDriver1Id()) == false) && (dd.getCurDriver1Id().equals(mDrvData.getCurDriver1Id())))
                {
                    updateDriverNameInternal(dd.getCurDriver1Id(), dd.getCurDriverName());

                    mReqCounterDriverLDRestData = DRVLD_REST_REQUEST_DISABLED;

                    // if the found data (driver id matching) are valid, post indication even if are different data to read from cache for installed app ...
                    sendPublicAppEventMessage("DrvData", "Data", "Update_IND", new FvDataString("driver", dd.getCurDriver1Id()));
                }
                else
                {
                    // No matching name yet, so the request is tried again in 120 ticks.
                    mReqCounterDriverLDRestData = DRVLD_REST_REQUEST_REPEAT_INT;
                }
            }

        }

        return;
    }


    /**
     * Writes the name into the int_driver_name_cache list in DataMgr, keyed by driver id, so that
     * getDriverNameFromCache can restore it after a driver change, then updates mDrvData. If
     * DataMgr is missing, only mDrvData changes.
     */
    private void updateDriverNameInternal (String driver1Id, String driver1Name)
    {
        // first update the cache
        IDataMgr iDataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        FvDataList driverNameCache = null;
        if (iDataMgr != null)
        {
            Signal sd = iDataMgr.getSignal("int_driver_name_cache");
            if (sd.getStatus() == SignalStatus.VALID)
            {
                IFvData ifd = sd.getValue();
                if (ifd instanceof FvDataList)
                {
                    driverNameCache = (FvDataList) ifd;
                }
            }

            // An invalid or non-list signal is replaced by a new list, which drops any earlier
            // entries.
            if (driverNameCache == null)   // create new list
            {
                driverNameCache = new FvDataList("int_driver_name_cache");
            }

            driverNameCache.replaceOrInsertItem(new FvDataString(driver1Id, driver1Name));
            iDataMgr.setSignal("int_driver_name_cache", driverNameCache, null);
        }


        // last update the driver data
        mDrvData.updateDrvData (driver1Id, driver1Name);
    }

    /**
     * A null id publishes an empty string and then marks the signal invalid.
     */
    private void setDriverIdInDataMgr (String driver1Id)
    {
        IDataMgr iDataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (iDataMgr != null)
        {
            if (driver1Id != null)
                iDataMgr.setSignal("int_Driv1Id", new FvDataString("int_Driv1Id", driver1Id), null);
            else
            {
                iDataMgr.setSignal("int_Driv1Id", new FvDataString("int_Driv1Id", ""), null);
                iDataMgr.setSignalStatusInvalid("int_Driv1Id", null);
            }
        }
        else
        {
            Trace.e(TAG, "DataMgr not found!");
        }
    }




    @Override
    synchronized public String getDriverIdFromTruck()
    {
        return mDriver1IdFromTruck;
    }

    /**
     * Looks up the name stored by updateDriverNameInternal, with null as the default; returns null
     * when DataMgr, a valid list or the entry is missing.
     */
    private String getDriverNameFromCache (String driver1Id)
    {
        IDataMgr iDataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        FvDataList driverNameCache = null;
        if (iDataMgr != null)
        {
            Signal sd = iDataMgr.getSignal("int_driver_name_cache");
            if (sd.getStatus() == SignalStatus.VALID)
            {
                IFvData ifd = sd.getValue();
                if (ifd instanceof FvDataList)
                {
                    driverNameCache = (FvDataList) ifd;

                    return driverNameCache.getValueAsString(driver1Id, null);
                }
            }
        }
        return null;
    }


    /**
     * Reads personalization_id from the default shared preferences; returns null unless a fixed
     * driver is configured and the value is non-empty.
     */
    synchronized private String getFixDriverId ()
    {
        if (mUseFixedDriver == true)
        {
            SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
            if (mSettings.contains("personalization_id"))
            {
                String s = mSettings.getString("personalization_id", "");
                if (StringUtils.isEmpty(s) == false)
                {
                    return s;
                }
            }
        }

        return null;
    }

    /**
     * Reads personalization_name the same way as getFixDriverId reads the id, with the same null
     * cases.
     */
    synchronized private String getFixDriverName ()
    {
        if (mUseFixedDriver == true)
        {
            SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);

            if (mSettings.contains("personalization_name"))
            {
                String s = mSettings.getString("personalization_name", "");
                if (StringUtils.isEmpty(s) == false)
                {
                    return s;
                }
            }
        }

        return null;
    }






    /**
     * Forces a states request two ticks ahead when the counter is active (0 or more) and the last
     * request was over 60 s ago, and moves the next update time to match. A request that was never
     * sent counts as long ago, because 0 is used as its time. Otherwise it only records a user
     * request, starting a request if none was recorded before; for example, a last request 45 s
     * ago leaves an active counter unchanged.
     */
    @Override
    synchronized public void refreshRequest()
    {
        Log.d(TAG, "refreshRequest");
        long curTime = new Date().getTime();


        long lastRDRequestDiff = (curTime - ((mLastDrvStatesRequestTime != null) ? mLastDrvStatesRequestTime : 0));
        if ((mReqCounterDriverStatesRestData > DRVSTATES_REST_REQUEST_DISABLED) && (lastRDRequestDiff > (DRVSTATES_REST_REQUEST_REPEAT_INT_MIN * 1000)))
        {
            mReqCounterDriverStatesRestData= DRVSTATES_REST_REQUEST_NOW + 1;

            if (mDrivingTime != null)
                mDrivingTime.setNextUpdateTime(new Date().getTime() + (mReqCounterDriverStatesRestData * 1000));
        }
        else
        {
            if (mFirstUserRequest == null)  // first user request: start sending the request
                mReqCounterDriverStatesRestData = DRVSTATES_REST_REQUEST_NOW + 1;

            updateUserRequestTimestamp();
        }
    }


    /**
     * Drops the driver and all timestamps, stops every counter and publishes an empty driver.
     * Afterwards mDrivingTime is an empty object rather than null, and a driver change through the
     * accessors, a user request or refreshRequest can rearm the counters.
     */
    @Override
    synchronized public void clearDriverData()
    {
        Log.d(TAG, "clearDriverData");
        mDrvData.changeDriver(null, null);

        setDriverIdInDataMgr (null);

        mDriver1IdFromTruck = null;
        mDrivingTime = new DrivingTimeSL();

        mFirstUserRequest = null;
        mLastUserRequest = null;
        mLastDrvStatesRequestTime = null;


        mReqCounterDriverRestData = DRVDATA_REST_REQUEST_DISABLED;
        mReqCounterDriverStatesRestData = DRVSTATES_REST_REQUEST_DISABLED;
        mReqCounterDriverLDRestData = DRVLD_REST_REQUEST_DISABLED;


        sendPublicAppEventMessage("DrvData", "Data", "Update_IND", new FvDataString("driver", ""));
    }

}
