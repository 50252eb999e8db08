/*
 * Tracks the default driver of the connected OBU. setConnectedObuId clears state when the OBU
 * changes and arms a countdown. On timer 1, onTimer sends the REST request when the countdown
 * reaches zero and then re-arms it. onResponse parses the reply through DefaultDrvHelper.
 * updateData stores the result and, if it differs from the cached copy, saves it to
 * SharedPreferences and calls notifyOnDriverChange, which informs CompDrvData, updates the DataMgr
 * signal and raises an app event. Values cached at onLoad let a reconnect to the same OBU publish
 * its driver straight away.
 */
package com.solmetor.lib.proxy.common.defaultdrv;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torlerel.android.util.RestRequest;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.drvdata.IDrvData;
import com.solmetor.lib.proxy.common.remoterequest.MacroRestReqMgr;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestMacroRest;

import eu.ralvara.common.model.AssetDriverData;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompDefaultDrv extends Component implements IDefaultDrv, MacroRestReqMgr.MrRequest.OnResponseFromServer {

    private static final String TAG = "CompDefaultDrv";
	// rest request/response: user config and constants
    private static final long DEFAULTDRV_REST_REQUEST_TTL_SECONDS       = 30l  * 60l;			// http request time-to-live (seconds)
    /**
     * Counted in timer-1 ticks: 30 * 60 = 1800 ticks between requests.
     */
    private static final long DEFAULTDRV_REST_REQUEST_REPEAT_INT        = 30l  * 60l;			// http request repeat time interval (seconds)
    private static final long DEFAULTDRV_REST_REQUEST_DISABLED          = -1l;					// >= 0 enable, -1 disable request
    private static final long DEFAULTDRV_REST_REQUEST_NOW               =  0l;					// send request on next timer tick
	/**
	 * -1 means disabled, which is the state until an OBU is set. 0 means send on the next tick. A
	 * positive value is the number of ticks left.
	 */
	private long mReqCounterDefaultDriverRestData = DEFAULTDRV_REST_REQUEST_DISABLED;

    private Context mContext = null;
	private String mCurrentDriverName = null;
	private String mCurrentDriverId = null;
	private String mAssetId = null;
	private String mCurObuId = null;

	private String mCachedDriverId = null;
	private String mCachedDriverName = null;
    private String mCachedObuId = null;

    private RemoteRequestMacroRest mRemoteReqDriver;

    
    public CompDefaultDrv(String shortName, Context context) {
        super(shortName);
        mContext = context;
        // Registers this component as the callback, so replies come back through onResponse.
        mRemoteReqDriver = new RemoteRequestMacroRest("DefDrv", null, this);
        resetData();
    }

    @Override
    public void onLoad() {
    	// The same three preference keys are written by updateData, so the cache survives
    	// restarts.
    	mCachedDriverId   = PreferenceManager.getDefaultSharedPreferences(mContext).getString("cache.defdrvid", null);
    	mCachedDriverName = PreferenceManager.getDefaultSharedPreferences(mContext).getString("cache.defdrvname", null);
        mCachedObuId      = PreferenceManager.getDefaultSharedPreferences(mContext).getString("cache.obuid", null);

        IDataMgr DataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
        if (DataMgr != null) {
            // Publishes an empty driver id at load, before any response has arrived.
            DataMgr.setSignal("defaultDriverId", new FvDataString("defaultDriverId", ""), "defdrv");
        }

        Log.i(TAG, "loaded. mCachedObuId: " + mCachedObuId + " mCachedDriverName: " + mCachedDriverName);
    }
    
    @Override
    public void onShutdown() {}

	@Override
	public void trigger(ETFMessage message) {}

	@Override
	public void onTimer(int timerId) {
		// Ticks from any other timer id are ignored.
		if (timerId == 1) {
			try {
				// Do request if needed
                if (mReqCounterDefaultDriverRestData >= DEFAULTDRV_REST_REQUEST_NOW) {
					if (mReqCounterDefaultDriverRestData > DEFAULTDRV_REST_REQUEST_NOW) {
						mReqCounterDefaultDriverRestData--;
					} else {
						// request default driver data
						sendRequest();
						// rearm
						mReqCounterDefaultDriverRestData = DEFAULTDRV_REST_REQUEST_REPEAT_INT; // timeout counter rate (secs)
					}
				}
			} catch (Exception e) {
				Trace.e(TAG, "Unexpected exception in onTimer", e);
			}
		}
	}

	// request asset id, driver name and driver id of the connected asset from the server
    private synchronized boolean sendRequest() {
		RestRequest req = new RestRequest("ReqDefDrv", "/REST/v1/assets/latestData/?fmt=KV&whitelist=ASSET_ID,DRIVER_FULL_NAME,DRIVERSTATE_BD_DRV_ID");
        // The request lives for 1800 seconds, the same as the repeat interval.
        mRemoteReqDriver.requestAtServer(req, DEFAULTDRV_REST_REQUEST_TTL_SECONDS);
        Log.i(TAG, "sendRequest: ReqDefDrv");
        return true;
    }
    
    @Override
    public synchronized void onResponse(JSONObject jsonData) {

    	if (jsonData != null) {
			try {
				// Expects R[0].D.list[0]. A missing key or index throws, is logged below, and
				// leaves the current driver unchanged.
				JSONArray data = jsonData.getJSONArray("R");
				JSONObject subdata = data.getJSONObject(0);
				subdata = subdata.getJSONObject("D");
				JSONArray dataArray = subdata.getJSONArray("list");
				subdata = dataArray.getJSONObject(0);
				if (subdata != null) {
					AssetDriverData driverData = DefaultDrvHelper.getAssetDriverDataFromResponse(subdata);
					// The helper returns null when the asset id is empty. In that case nothing is
					// stored or published.
					if(driverData != null){
						Trace.d(TAG, "onesponse ReqDefDrv => ASSET_ID:" + driverData.getAssetId() +" FULL_NAME:" + driverData.getDriverName() +" BD_DRV_ID:" + driverData.getDriverId());

						updateData(driverData.getAssetId(), driverData.getDriverName(), driverData.getDriverId());
						return;
					}else {
						Trace.d(TAG, "onesponse ReqDefDrv => driverData is null");
					}
				}


			} catch (Exception e) {
				Trace.e(TAG,"parseRestData: exception trying to parse driver name from restData", e);
			}
		}
	}
    
    @Override
    public void setConnectedObuId(String obuId) {
    	
        Trace.d(TAG, "requestRefresh: " + obuId);
    	boolean useCached = false;
    	// The cache is used only when no driver id is known yet and the new OBU id matches the
    	// cached one. This check runs before resetData can clear mCurrentDriverId.
    	if (StringUtils.isEmpty(mCurrentDriverId) && !StringUtils.isEmpty(obuId)) {
    		if (obuId.equals(mCachedObuId)) {
    			useCached = true;
    		}
    	}

        // If the same OBU is set again, nothing is cleared and no new request is made. A different
        // OBU, or the first one, clears the data and requests on the next tick.
        if (StringUtils.isEmpty(mCurObuId) || !mCurObuId.equals(obuId)) {
            resetData();
            mCurObuId = obuId;
            mReqCounterDefaultDriverRestData = DEFAULTDRV_REST_REQUEST_NOW;       	
        }
        
        if (useCached) {
        	// setDataFromCache calls notifyOnDriverChange to send
        	// DefaultDrv.Data.Update_IND event.
        	setDataFromCache();
        }		
	}
    
    private synchronized void setDataFromCache() {

        Trace.d(TAG, "setDataFromCache");
        // useCached implies obuId equals mCachedObuId, so the current OBU id stays the same here.
        mCurrentDriverId = mCachedDriverId;
        mCurrentDriverName = mCachedDriverName;
        mCurObuId = mCachedObuId;
        
    	notifyOnDriverChange();
    }

    @Override
    public String getCurrentDriverName(String request_obuid) {
        // A null id returns the current name for any OBU. A matching id returns it too. Any other
        // id returns null.
        if ((request_obuid != null) && (request_obuid.equals(mCurObuId))) {
            return mCurrentDriverName;
        }
        else if (request_obuid == null) {
            return mCurrentDriverName;
        }
        else {
            return null;
        }
    }

    @Override
    public String getCurrentDriverId() {
        return mCurrentDriverId;
    }
    
    /**
     * Leaves the request counter untouched. Callers set it themselves.
     */
    private synchronized void resetData() {
    	
		mAssetId = null;
		mCurrentDriverName = null;
		mCurrentDriverId = null;
		mCurObuId = null;
    }
    
    private synchronized void updateData(String assetId, String driverName, String driverId) {
    	
    	Trace.d(TAG, "updateData");
    	
        mAssetId = assetId;
        mCurrentDriverName = driverName;
        // The driver id is cleaned before it is compared with the cache and stored, so the cache
        // holds the cleaned form.
        mCurrentDriverId = (driverId != null) ? StringUtils.cleanMoreInvalidCharsFromString(driverId) : null;

        // Compares against the cached values (read in onLoad, updated on each commit). Any null cached value
        // counts as a change.
        if (changeDetected()) {
        	
        	Trace.d(TAG, "cacheNeedsUpdate");

			// commit writes synchronously while the lock is held.
			SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            prefEdit.putString("cache.defdrvid", mCurrentDriverId);
            prefEdit.putString("cache.defdrvname", mCurrentDriverName);
            prefEdit.putString("cache.obuid", mCurObuId);
			prefEdit.commit();
			// Keeps the in-memory cache matched to what was saved, so an identical next response
			// counts as no change.
			mCachedDriverId = mCurrentDriverId;
			mCachedDriverName = mCurrentDriverName;
			mCachedObuId = mCurObuId;
				
			notifyOnDriverChange();
        }         
    }

    private synchronized boolean changeDetected() {
    	
    	// Example: cache ("A", "7", "X") against current ("A", "7", "X") gives false. Changing any
    	// value, or any cached value being null, gives true, so the first response after a fresh
    	// install always saves and notifies.
    	return !((mCachedObuId != null && mCachedObuId.equals(mCurObuId))
    			  && (mCachedDriverId != null && mCachedDriverId.equals(mCurrentDriverId))
    			  && (mCachedDriverName != null && mCachedDriverName.equals(mCurrentDriverName)));
    }
    
	private void notifyOnDriverChange() {
		Trace.d(TAG, "notifyOnDriverChange");

		IDrvData CompDrvData = (IDrvData) Runtime.getComponent("CompDrvData");
		if (CompDrvData != null) {
            // Passes the current id, which may be null after a reply without a driver id.
            CompDrvData.getDrvData(mCurrentDriverId);
        }

        IDataMgr DataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
		if (DataMgr != null) {
            // A null driver id is published as an empty string.
            DataMgr.setSignal("defaultDriverId", new FvDataString("defaultDriverId", mCurrentDriverId != null ? mCurrentDriverId : ""), "defdrv");
        }

        // The event carries no payload. Listeners read the values through the getters.
        super.sendPublicAppEventMessage("DefaultDrv", "Data", "Update_IND", null);            
	}

}
