/*
 * Builds an AssetDriverData from one list entry of the latestData reply. It reads the nested
 * objects ASSET, DRIVER and DRIVERSTATE, each optional. It returns null for null input, an empty
 * asset id, or any exception while parsing.
 */
package com.solmetor.lib.proxy.common.defaultdrv;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.common.model.AssetDriverData;

import org.json.JSONObject;

public class DefaultDrvHelper {

    private static final String TAG = "CompDefaultDrv";

    public static AssetDriverData getAssetDriverDataFromResponse(JSONObject driverData) {

        // Stays null on every failure path, so callers only need a null check.
        AssetDriverData obj = null;
        try {
            String assetId = null;
            String driverId = null;

            // Reads ASSET.ID, DRIVER.FULL_NAME and DRIVERSTATE.BD_DRV_ID; the asset id is required.
            if ((null != driverData)) {

                JSONObject linearData = null;
                if (driverData.has("ASSET")) {
                    linearData = driverData.getJSONObject("ASSET");
                    if (linearData != null) {
                        // The has() checks make each section optional. A missing DRIVER section
                        // leaves the name null without failing.
                        if (linearData.has("ID")) {
                            assetId = linearData.getString("ID");
                        }
                    }
                }

                String name = null;
                if (driverData.has("DRIVER")) {
                    linearData       = driverData.getJSONObject("DRIVER");
                    if (linearData != null) {
                        if (linearData.has("FULL_NAME")) {
                            name = linearData.getString("FULL_NAME");
                        }
                    }
                }

                if (driverData.has("DRIVERSTATE")) {
                    linearData       = driverData.getJSONObject("DRIVERSTATE");
                    if (linearData != null) {
                        if (linearData.has("BD_DRV_ID")) {
                            driverId = linearData.getString("BD_DRV_ID");
                        }
                    }
                }

                // Example: {"ASSET":{"ID":"42"}} gives AssetDriverData("42", null, null). An entry
                // with only DRIVER data gives null.
                if (!StringUtils.isEmpty(assetId)) {
                    // The constructor takes the driver id before the name, the reverse of the
                    // order they are read.
                    obj = new AssetDriverData(assetId, driverId, name);
                }

            }
            else {
                Trace.d(TAG, "getAssetDriverDataFromResponse: no asset data provided");
            }
        } catch (Exception e) {
            Trace.e(TAG, "getAssetDriverDataFromResponse: exception trying to parse driver name from restData", e);
        }

        return obj;
    }

}
