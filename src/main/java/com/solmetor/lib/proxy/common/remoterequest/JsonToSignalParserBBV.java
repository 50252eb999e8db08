/*
 * Converts the brake-pad data ("BPW") of the first trailer in a reply's list into an
 * "int_trailerdata_bbv" tree under "output". The tree holds the asset name, the latest hub
 * timestamp, per-hub states, and left and right pad values for three axles per hub. Each hub's
 * reference time is the "t" of its APPLICATION_STATE key. parseBrakePad and parseSingleKeyBBV keep
 * only values whose "t" equals it, dropping readings from other times. signal_state is "0" on
 * success, "1" when no trailer has BPW, and "2" for null input, no hub timestamp or any exception.
 */
package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.util.StringUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonToSignalParserBBV implements IJsonToSignalParser {
    public static final String TAG = "JsonToSignalParserBBV";

    @Override
    public Set<String> getWhitelistEntries(boolean isSlApp) {
        Set<String> whitelistEntries = new HashSet<>();
        whitelistEntries.add("BPW");
        whitelistEntries.add("ASSET_NAME");
        whitelistEntries.add("ASSET_ID");
        whitelistEntries.add("EVENT_AD_COUPL*");
        return whitelistEntries;
    }

    @Override
    public FvDataList parseJsonToFvSignals(JSONObject restData, boolean isSlApp) {
        FvDataList fvOutput = new FvDataList("output");
        FvDataList fvTrailerBBValues = new FvDataList("int_trailerdata_bbv");
        // Attached before filling so the trailer list, with its signal_state, is always part of
        // the result.
        fvOutput.insertItem(fvTrailerBBValues);

        FvDataString fvSignalState = null;

        try {
             if(restData != null) {
                // Get list of trailer(s)...
                JSONArray listArray;
                // isSlApp replies nest the list as R[0].D.list; any missing level throws and
                // yields signal_state "2".
                if (isSlApp) {
                    JSONArray jsonRContent = restData.getJSONArray("R");
                    JSONObject jsonR0Content = jsonRContent.getJSONObject(0);
                    JSONObject jsonDContent = jsonR0Content.getJSONObject("D");
                    listArray = jsonDContent.getJSONArray("list");
                } else {
                    listArray = restData.getJSONArray("list");
                }

                // Walk through all entries in the trailer list and stop at the first valid entry, only consider the first valid entry
                // anything else is ignored
                for(int trailer = 0; trailer< listArray.length(); trailer++) {
                    JSONObject trailerData = listArray.getJSONObject(trailer);
                    if(trailerData.has("BPW")) {
                        // Stays "n/a" unless ASSET holds a NAME object with a "v" field.
                        String assetName = "n/a";
                        if(trailerData.has("ASSET")) {
                            JSONObject jsonAssetContent = trailerData.getJSONObject("ASSET");
                            if(jsonAssetContent!=null && jsonAssetContent.has("NAME")) {
                                JSONObject jsonNameContent = jsonAssetContent.getJSONObject("NAME");
                                if(jsonNameContent!=null && jsonNameContent.has("v")) {
                                    assetName = jsonNameContent.getString("v");
                                }
                            }
                        }
                        JSONObject jsonBrakePadContent = trailerData.getJSONObject("BPW");

                        // These hub timestamps become the reference that every value of the same
                        // hub must match.
                        String hub1timestamp = null;
                        if(jsonBrakePadContent.has("BD_HUB1_APPLICATION_STATE")) {
                            JSONObject jsonKeyObject = jsonBrakePadContent.getJSONObject("BD_HUB1_APPLICATION_STATE");
                            if(jsonKeyObject!=null && jsonKeyObject.has("t")) {
                                hub1timestamp = jsonKeyObject.getString("t");
                            }
                        }

                        String hub2timestamp = null;
                        if(jsonBrakePadContent.has("BD_HUB2_APPLICATION_STATE")) {
                            JSONObject jsonKeyObject = jsonBrakePadContent.getJSONObject("BD_HUB2_APPLICATION_STATE");
                            if(jsonKeyObject!=null && jsonKeyObject.has("t")) {
                                hub2timestamp = jsonKeyObject.getString("t");
                            }
                        }

                        // could be single hub or doubled hub...
                        // get uis single timestamp from here
                        String uisTimestamp = null;
                        if(hub1timestamp==null && hub2timestamp==null) {
                            uisTimestamp = null;
                        } else {
                            Date hub1date = hub1timestamp != null ? DateTimeUtils.parseMachineReadableDateTime(hub1timestamp) : null;
                            Date hub2date = hub2timestamp != null ? DateTimeUtils.parseMachineReadableDateTime(hub2timestamp) : null;
                            // Picks the later of the two hub times, taking hub2 on a tie or when
                            // hub1 has no date. For example, if only hub1 is present and parses,
                            // hub2date is null and hub1's timestamp is used. If hub1 has no date
                            // and hub2 is absent, the result is null, giving signal_state "2".
                            if (hub1date == null || (hub2date != null && (hub1date.getTime() <= hub2date.getTime()))) {
                                uisTimestamp = hub2timestamp;
                            } else {
                                uisTimestamp = hub1timestamp;
                            }
                        }
                        if(uisTimestamp!=null) {
                            fvTrailerBBValues.insertItem(new FvDataString("asset_name", assetName));
                            fvTrailerBBValues.insertItem(new FvDataString("timestamp", uisTimestamp));
                            // hubCount becomes 2 whenever a hub2 timestamp exists, even without
                            // hub1. In that case hub 1's axles are still built with a null
                            // timestamp and stay empty, because no "t" equals null.
                            int hubCount = 1;
                            if (hub1timestamp != null) {
                                fvTrailerBBValues.insertItem(new FvDataString("timestamp1", hub1timestamp));
                            }
                            if (hub2timestamp != null) {
                                fvTrailerBBValues.insertItem(new FvDataString("timestamp2", hub2timestamp));
                                hubCount = 2;
                            }

                            // The hub-level states go directly into the trailer list; a hub
                            // without a timestamp adds none of its states.
                            parseSingleKeyBBV("BD_HUB1_APPLICATION_STATE", "app_state", jsonBrakePadContent, fvTrailerBBValues, hub1timestamp, null);
                            parseSingleKeyBBV("BD_HUB1_INITIAL_OPERATION", "init_state", jsonBrakePadContent, fvTrailerBBValues, hub1timestamp, null);
                            parseSingleKeyBBV("BD_HUB2_APPLICATION_STATE", "app_state2", jsonBrakePadContent, fvTrailerBBValues, hub2timestamp, null);
                            parseSingleKeyBBV("BD_HUB2_INITIAL_OPERATION", "init_state2", jsonBrakePadContent, fvTrailerBBValues, hub2timestamp, null);
                            for (int hub = 1; hub <= hubCount; hub++) {
                                for (int axle = 1; axle <= 3; axle++) {
                                    // Axle numbers continue across hubs: hub 1 gives axle1 to
                                    // axle3, and hub 2, axle 1 gives (2-1)*3+1 = axle4. Every axle
                                    // gets a left and a right list, even an empty one.
                                    FvDataList fvAxle = new FvDataList(String.format("axle%d", (hub - 1) * 3 + axle));
                                    fvTrailerBBValues.insertItem(fvAxle);
                                    FvDataList fvBrakePadLeft = new FvDataList("left");
                                    fvAxle.insertItem(fvBrakePadLeft);
                                    parseBrakePad(axle, "LEFT", jsonBrakePadContent, fvBrakePadLeft, hub == 1 ? hub1timestamp : hub2timestamp, hub);
                                    FvDataList fvBrakePadRight = new FvDataList("right");
                                    fvAxle.insertItem(fvBrakePadRight);
                                    parseBrakePad(axle, "RIGHT", jsonBrakePadContent, fvBrakePadRight, hub == 1 ? hub1timestamp : hub2timestamp, hub);
                                }
                            }

                            fvSignalState = new FvDataString("signal_state", "0");
                        } else {
                            fvSignalState = new FvDataString("signal_state", "2");
                        }
                        fvTrailerBBValues.insertItem(fvSignalState);
                        // Only the first trailer that has BPW is used, even if its state is "2".
                        break;
                    }
                }

                // No trailer with BPW data was found
                if(fvSignalState == null) {
                    fvTrailerBBValues.insertItem(new FvDataString("signal_state", "1"));
                }
            } else {
                fvSignalState = new FvDataString("signal_state", "2");
                fvTrailerBBValues.insertItem(fvSignalState);
            }

        } catch (Exception e) {
            Trace.e(TAG, "restDataParserBBV::parseRestData: exception trying to parse restData", e);
            if(fvSignalState == null) {
                fvTrailerBBValues.insertItem(new FvDataString("signal_state", "2"));
            } else {
                // Overwrites the state already inserted instead of adding a second signal_state
                // item.
                fvSignalState.mValue = "2";
            }
        }

        return fvOutput;
    }

    private void parseBrakePad(int axle, String side, JSONObject jsonBrakePadContent, FvDataList fvBrakePadData, String keyTimestamp, int hubNumber) throws Exception {
        // For hub 2, axle 3, RIGHT this gives "BD_HUB2_AXLE3_RIGHT_". LINING is passed its
        // LINING_WARNING key, so a current, non-empty warning suppresses the lining value.
        String keyPrefix = String.format("BD_HUB%d_AXLE%d_%s_", hubNumber, axle, side);
        parseSingleKeyBBV(keyPrefix + "LINING", "lining", jsonBrakePadContent, fvBrakePadData, keyTimestamp, keyPrefix + "LINING_WARNING");
        parseSingleKeyBBV(keyPrefix + "CLEARANCE_WARNING", "clearance", jsonBrakePadContent, fvBrakePadData, keyTimestamp, null);
        parseSingleKeyBBV(keyPrefix + "MOBILITY_WARNING", "mobility", jsonBrakePadContent, fvBrakePadData, keyTimestamp, null);
        parseSingleKeyBBV(keyPrefix + "SENSORSTATE", "sensor", jsonBrakePadContent, fvBrakePadData, keyTimestamp, null);
    }

    /**
     * Adds tempKey=value only if the key exists, its "t" equals keyTimestamp and it has a "v". A
     * key that exists but is not a JSON object throws and aborts the whole parse with signal_state
     * "2".
     */
    private void parseSingleKeyBBV(String key, String tempKey, JSONObject jsonBrakePadContent, FvDataList fvBrakePadData, String keyTimestamp, String optionalWarningKey) throws Exception {
        if(jsonBrakePadContent.has(key)) {
            JSONObject jsonKeyObject = null;
            boolean ignoreKey = false;
            if(optionalWarningKey != null && jsonBrakePadContent.has(optionalWarningKey)) {
                JSONObject jsonWarningObject = jsonBrakePadContent.getJSONObject(optionalWarningKey);
                // The warning counts only if it carries the same timestamp and a non-empty value;
                // in that case the main key is skipped.
                if(jsonWarningObject!=null && jsonWarningObject.has("t") && jsonWarningObject.getString("t").equals(keyTimestamp) && jsonWarningObject.has("v") && !StringUtils.isEmpty(jsonWarningObject.getString("v"))) {
                    ignoreKey = true;
                }
            }
            if(!ignoreKey) {
                jsonKeyObject = jsonBrakePadContent.getJSONObject(key);
            }
            if(jsonKeyObject!=null && jsonKeyObject.has("t")) {
                String timestamp = jsonKeyObject.getString("t");
                // only check this key if timestamp matches the latest timestamp in this BPW list...
                if (timestamp.equals(keyTimestamp)) {
                    if(jsonKeyObject.has("v")) {
                        String value = jsonKeyObject.getString("v");
                        fvBrakePadData.insertItem(new FvDataString(tempKey, value));
                    }
                }
            }
        }
    }


}
