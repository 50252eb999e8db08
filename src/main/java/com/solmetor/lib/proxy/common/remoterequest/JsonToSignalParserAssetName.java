/*
 * Reads the box serial number and asset name from the first entry of a reply's "list" array and
 * emits them under an "output" root. The isSlApp argument only selects the JSON layout
 * (R[0].D.list or list). The flag given to the constructor selects the output. If set, the name
 * goes into "int_asset_name_slapp". If not, the pair is put into a copy of the
 * "int_asset_name_cache" list fetched from the DataMgr component, keyed by serial number, which
 * keeps the other cached pairs. Any parse failure is logged and leaves the output empty.
 */
package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonToSignalParserAssetName implements IJsonToSignalParser {
    private static final String TAG = "AssetName";

    /**
     * Set once per instance; it picks the output signal independently of the isSlApp argument
     * passed at parse time.
     */
    private boolean mIsSlApp = false;

    public JsonToSignalParserAssetName(boolean isSlApp) {
        mIsSlApp = isSlApp;
    }
    @Override
    public Set<String> getWhitelistEntries(boolean isSlApp) {
        // The same two entries are returned for either value of isSlApp.
        Set<String> whitelistEntries = new HashSet<>();
        whitelistEntries.add("ASSET_BOX_SERIAL_NUMBER");
        whitelistEntries.add("ASSET_NAME");
        return whitelistEntries;
    }

    @Override
    public FvDataList parseJsonToFvSignals(JSONObject restData, boolean isSlApp) {
        FvDataList fvOutput = new FvDataList("output");

        try {
            JSONArray listArray;
            if (isSlApp) {
                JSONArray jsonRContent = restData.getJSONArray("R");
                JSONObject jsonR0Content = jsonRContent.getJSONObject(0);
                JSONObject jsonDContent = jsonR0Content.getJSONObject("D");
                listArray = jsonDContent.getJSONArray("list");
            } else {
                listArray = restData.getJSONArray("list");
            }
            // Only the first list entry is read; an empty list or a missing ASSET,
            // BOX_SERIAL_NUMBER or NAME throws and lands in the catch.
            JSONObject assetObject = listArray.getJSONObject(0);
            JSONObject assetInfoObject = assetObject.getJSONObject("ASSET");
            String boxSerialNumber = assetInfoObject.getString("BOX_SERIAL_NUMBER");
            String assetName = assetInfoObject.getString("NAME");
            Trace.d(TAG, "boxSerialNumber:" + boxSerialNumber + ", assetName:" + assetName);

            if(mIsSlApp) {
                // save the asset name to an internal signal
                if(assetName != null && assetName.length() > 0) {
                    fvOutput.insertItem(new FvDataString("int_asset_name_slapp", assetName));
                }
            } else {
                // The change is made on a clone rather than on the value held by DataMgr; the new
                // pair replaces an earlier name stored under the same serial number.
                FvDataList cacheList = (FvDataList) getAssetNameCacheSignal().clone();
                cacheList.replaceOrInsertItem(new FvDataString(boxSerialNumber, assetName));
                Trace.d(TAG, "Setting asset name cache: " + cacheList);
                if(cacheList != null) {
                    fvOutput.insertItem(cacheList);
                }
            }
        } catch (Exception e) {
            Trace.w(TAG, "Could not extract asset name info from JSON data: " + restData, e);
        }

        return fvOutput;
    }

    /**
     * Returns the cached list when the DataMgr signal is VALID and holds an FvDataList. Otherwise,
     * or when no DataMgr component is found, it returns a new empty list with the same name, so
     * the caller always gets a list.
     */
    private FvDataList getAssetNameCacheSignal() {
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        FvDataList cacheList = null;
        if (dataMgr != null) {
            Signal cacheSignal = dataMgr.getSignal("int_asset_name_cache");
            if (cacheSignal.getStatus() == SignalStatus.VALID) {
                IFvData value = cacheSignal.getValue();
                if (value instanceof FvDataList) {
                    cacheList = (FvDataList) value;
                }
            }
        }
        if (cacheList == null) {
            cacheList = new FvDataList("int_asset_name_cache");
        }
        return cacheList;
    }
}
