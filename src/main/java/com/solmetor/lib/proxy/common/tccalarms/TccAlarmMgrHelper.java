package com.solmetor.lib.proxy.common.tccalarms;

import eu.ralvara.common.model.AssetTccAlarms;
import eu.ralvara.common.model.TemperatureRange;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the "D" objects of the TCC alarm responses. Both hold a "list" of assets with "AssetId",
 * an optional "AssetName" and one key per sensor, "T01" to "T12", like the validity request that
 * CompTccAlarmMgr sends:
 * <ul>
 * <li>available alarms: each key holds the ranges of that sensor,
 * [{"Id":"r5","Name":"Deep frozen","Min":-25,"Max":-18}, ...]</li>
 * <li>alarm states: each key holds the id of the range active on that sensor; a missing or empty
 * id means no alarm is active there.</li>
 * </ul>
 */
public class TccAlarmMgrHelper {

    public static ArrayList<AssetTccAlarms> onResponseAvailableAlarms(JSONObject data) throws JSONException {
        ArrayList<AssetTccAlarms> result = new ArrayList<>();
        JSONArray assets = data.getJSONArray("list");
        for (int i = 0; i < assets.length(); i++) {
            JSONObject jAsset = assets.getJSONObject(i);
            AssetTccAlarms asset = createAsset(jAsset);
            for (int sensorIndex = 0; sensorIndex < AssetTccAlarms.MAX_NUM_TEMPERATURE_SENSORS; sensorIndex++) {
                JSONArray jRanges = jAsset.optJSONArray(sensorKey(sensorIndex));
                if (jRanges != null) {
                    for (int r = 0; r < jRanges.length(); r++) {
                        JSONObject jRange = jRanges.getJSONObject(r);
                        TemperatureRange range = new TemperatureRange(jRange.getString("Id"));
                        range.setName(jRange.optString("Name", jRange.getString("Id")));
                        range.setTemperatures(jRange.has("Min") ? jRange.getDouble("Min") : null,
                                jRange.has("Max") ? jRange.getDouble("Max") : null);
                        asset.addPossibleRange(sensorIndex, range);
                    }
                }
            }
            result.add(asset);
        }
        return result;
    }

    public static ArrayList<AssetTccAlarms> onResponseAlarmStates(JSONObject data) throws JSONException {
        ArrayList<AssetTccAlarms> result = new ArrayList<>();
        JSONArray assets = data.getJSONArray("list");
        for (int i = 0; i < assets.length(); i++) {
            JSONObject jAsset = assets.getJSONObject(i);
            AssetTccAlarms asset = createAsset(jAsset);
            for (int sensorIndex = 0; sensorIndex < AssetTccAlarms.MAX_NUM_TEMPERATURE_SENSORS; sensorIndex++) {
                String rangeId = jAsset.optString(sensorKey(sensorIndex), "");
                if (rangeId.length() > 0) {
                    asset.setSelectedRangeAndState(sensorIndex, rangeId, AssetTccAlarms.TccAlarmState.ACTIVE);
                } else {
                    asset.setSelectedRangeAndState(sensorIndex, null, AssetTccAlarms.TccAlarmState.INACTIVE);
                }
            }
            result.add(asset);
        }
        return result;
    }

    private static AssetTccAlarms createAsset(JSONObject jAsset) throws JSONException {
        AssetTccAlarms asset = new AssetTccAlarms();
        asset.init(jAsset.getString("AssetId"));
        if (jAsset.has("AssetName")) {
            asset.setAssetName(jAsset.getString("AssetName"));
        }
        return asset;
    }

    private static String sensorKey(int sensorIndex) {
        return String.format("T%02d", sensorIndex + 1);
    }
}
