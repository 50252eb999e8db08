/*
 * Reads the driver's full name and TCO id from the first asset of a REST JSON response. It records
 * them as one entry in the driver-name cache list, taken from the data manager or newly created.
 * That list is returned inside a list named "output". When parsing fails or no driver is present,
 * the output list is empty.
 */
package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonToSignalParserDriver implements IJsonToSignalParser
{
    public final static String TAG = "JsonToSignalParserDriver";

    @Override
    public Set<String> getWhitelistEntries(boolean bShortFilter)
    {
        // bShortFilter is ignored, so both filters get the same two entries.
        Set<String> res = new HashSet<String>();

        res.add("DRIVER_FULL_NAME");
        res.add("DRIVER_TCO_ID");

        return res;
    }


    @Override
    public FvDataList parseJsonToFvSignals(JSONObject restData, FvDataList listAssetInfo, boolean isMacroRestResponse)
    {
        FvDataList driverNameCacheFv = null;

        if (restData != null)
        {
            try
            {
                JSONArray jsonAssetArray = null;

                if (isMacroRestResponse)
                {
                    // A macro response nests the asset list as R[0].D.list, while a plain response
                    // has it at the top level as list.
                    jsonAssetArray = restData.getJSONArray("R").getJSONObject(0).getJSONObject("D").getJSONArray("list");
                }
                else
                {
                    jsonAssetArray = restData.getJSONArray("list");
                }

                // Only the first asset is read. An empty or missing array throws here, and the
                // catch below turns that into an empty output.
                JSONObject jsonAsset = jsonAssetArray.getJSONObject(0);
                if (jsonAsset != null &&  jsonAsset.has("DRIVER"))
                {
                    JSONObject jsonDriver = jsonAsset.getJSONObject("DRIVER");
                    if (jsonDriver != null)
                    {
                        String strFullName = null;
                        String strTcoId = null;

                        JSONObject jsonCurObj = null;

                        if (jsonDriver.has("FULL_NAME"))
                        {
                            jsonCurObj = jsonDriver.getJSONObject("FULL_NAME");

                            // Without a "v" value the field stays null and is still stored in the
                            // cache entry.
                            if (jsonCurObj.has("v"))
                            {
                                strFullName = jsonCurObj.getString("v");
                            }
                            if (jsonCurObj.has("t"))
                            {
                                jsonCurObj.getString("t");
                            }
                        }

                        if (jsonDriver.has("TCO_ID"))
                        {
                            jsonCurObj = jsonDriver.getJSONObject("TCO_ID");

                            if (jsonCurObj.has("v"))
                            {
                                strTcoId = jsonCurObj.getString("v");
                            }
                            if (jsonCurObj.has("t"))
                            {
                                jsonCurObj.getString("t");
                            }
                        }

                        Trace.d(TAG, "driverTcoId:" + strTcoId + ", driverName:" + strFullName);

                        // This runs inside the try, so any exception while fetching the cache,
                        // including a null signal, is logged and yields an empty output.
                        driverNameCacheFv = getDriverNameCacheSignal();
                        // The entry is an FvDataString built from the TCO id and the full name.
                        // Either may be null when its field was absent.
                        driverNameCacheFv.replaceOrInsertItem(new FvDataString(strTcoId, strFullName));
                    }
                }
            }
            catch (Exception e)
            {
                Trace.e(TAG, "parseRestData: exception trying to parse driver name from restData", e);
            }
        }

        // A list is returned in every case, holding at most the single cache list.
        FvDataList out = new FvDataList("output");

        if (driverNameCacheFv != null)
        {
            out.insertItem(driverNameCacheFv);
        }

        return out;
    }

    /**
     * Returns the current value of the int_driver_name_cache signal when it is VALID and holds a
     * list. Otherwise, including when DataMgr is absent, it returns a new empty list of that name.
     */
    private FvDataList getDriverNameCacheSignal()
    {
        FvDataList driverNameCacheFv = null;

        IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");

        if (null != dataMgr)
        {
            Signal assetNameCache = dataMgr.getSignal("int_driver_name_cache");

            if (assetNameCache.getStatus() == SignalStatus.VALID)
            {
                IFvData value = assetNameCache.getValue();
                if (value instanceof FvDataList)
                {
                    driverNameCacheFv = (FvDataList) value;
                }
            }
        }

        if (driverNameCacheFv == null)
        {
            driverNameCacheFv = new FvDataList("int_driver_name_cache");
        }

        return driverNameCacheFv;
    }
}
