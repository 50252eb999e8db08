/*
 * Turns a JSON server reply into a list named output that holds one nested list,
 * int_trailerdata_tpms, filled from the first reply element that carries a TPMS object.
 * parseJsonToFvSignals finds the element list, copies the asset name, global warning and air-save
 * values, then calls parseTpmsSubGroup once per tire data group. parseTpmsSubGroup keeps a group
 * only if its timestamp equals the global warning timestamp, and files each tire value through
 * getTireList into per-axle, per-tire sublists. A signal_state entry records the outcome: 0 after
 * a full parse, 1 when no element has TPMS, and 2 for a null reply, an element without timestamps,
 * or any exception.
 */
package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the TPMS data of a server reply into the signal int_trailerdata_tpms.
 */
public class JsonToSignalParserTPMS implements IJsonToSignalParser
{
    public static final String TAG = "JsonToSignalParserTPMS";

    /**
     * Builds a new set on each call; isMacroReply does not change its contents.
     */
    @Override public Set<String> getWhitelistEntries(boolean isMacroReply) {
        Set<String> whitelist = new HashSet<String>();
        whitelist.add("TPMS");  // asset state
        whitelist.add("ASSET_NAME");            // asset state
        whitelist.add("ASSET_ID");              // asset state
        whitelist.add("EVENT_AD_COUPL*");       // coupled asset
        return whitelist;
    }

    /**
     * The outer list is returned on every path, even after an exception, so callers always get
     * int_trailerdata_tpms with a signal_state entry in it.
     */
    @Override public FvDataList parseJsonToFvSignals(JSONObject jReply, boolean isMacroReply) {
        FvDataList fvlOutput = new FvDataList("output");
        FvDataList fvlTpmsData = new FvDataList("int_trailerdata_tpms");
        fvlOutput.insertItem(fvlTpmsData);

        // Declared outside the try so the catch block can tell whether a state entry was already
        // inserted, and change that entry instead of adding a second one.
        FvDataString signalState = null;
        try {
            if (jReply != null) {
                JSONArray jArray;
                // Macro replies wrap the element list as R[0].D.list; a missing key on either path
                // throws and ends in the catch with state 2.
                if (isMacroReply) {
                    jArray = jReply.getJSONArray("R")
                            .getJSONObject(0)
                            .getJSONObject("D")
                            .getJSONArray("list");
                } else {
                    jArray = jReply.getJSONArray("list");
                }
                // At most one element is turned into output, because both exits from the body for
                // a TPMS element end in break; elements without TPMS are skipped.
                for (int iElement = 0; iElement < jArray.length(); ++iElement) {
                    JSONObject jElement = jArray.getJSONObject(iElement);
                    if (!jElement.has("TPMS"))
                        continue;
                    JSONObject jTpmsElement = jElement.getJSONObject("TPMS");
                    // Stays "n/a" unless the element has ASSET.NAME.v.
                    String assetName = "n/a";
                    if (jElement.has("ASSET")) {
                        JSONObject jAsset = jElement.getJSONObject("ASSET");
                        if (jAsset != null && jAsset.has("NAME")) {
                            JSONObject jName = jAsset.getJSONObject("NAME");
                            if (jName != null && jName.has("v")) {
                                assetName = jName.getString("v");
                            }
                        }
                    }
                    String warningGlobal = null;
                    String warningGlobalTimestamp = null;
                    if (jTpmsElement.has("BD_TPMS_WARNING_GLOBAL")) {
                        JSONObject jTpms = jTpmsElement.getJSONObject("BD_TPMS_WARNING_GLOBAL");
                        if (jTpms != null) {
                            if (jTpms.has("v")) {
                                // The numeric value is stored as its decimal text, so 3 becomes
                                // "3"; a value that getInt cannot read throws into the catch.
                                warningGlobal = Integer.toString(jTpms.getInt("v"));
                            }
                            if (jTpms.has("t")) {
                                warningGlobalTimestamp = jTpms.getString("t");
                            }
                        }
                    }
                    String airSaveStatus = null;
                    String airSaveTimestamp = null;
                    if (jTpmsElement.has("BD_AIRSAVE_STATUS")) {
                        JSONObject jAirSave = jTpmsElement.getJSONObject("BD_AIRSAVE_STATUS");
                        if (jAirSave != null) {
                            if (jAirSave.has("v")) {
                                airSaveStatus = Integer.toString(jAirSave.getInt("v"));
                            }
                            if (jAirSave.has("t")) {
                                airSaveTimestamp = jAirSave.getString("t");
                            }
                        }
                    }
                    // With neither timestamp there is nothing to align the tire groups with, so
                    // this element ends the search with its own state instead of state 0.
                    if (warningGlobalTimestamp == null && airSaveTimestamp == null) {
                        signalState = new FvDataString("signal_state", "2"); // valid, but no data for us
                        fvlTpmsData.insertItem(signalState);
                        break;
                    }
                    // Optional entries are inserted only when present, so a reply without
                    // BD_AIRSAVE_STATUS simply lacks the two air_save entries.
                    fvlTpmsData.insertItem(new FvDataString("asset_name", assetName));
                    if (warningGlobal != null)
                        fvlTpmsData.insertItem(new FvDataString("warning_global", warningGlobal));
                    if (warningGlobalTimestamp != null)
                        fvlTpmsData.insertItem(new FvDataString("timestamp", warningGlobalTimestamp));
                    if (airSaveStatus != null)
                        fvlTpmsData.insertItem(new FvDataString("air_save_status", airSaveStatus));
                    if (airSaveTimestamp != null)
                        fvlTpmsData.insertItem(new FvDataString("air_save_timestamp", airSaveTimestamp));

                    // Each group is compared against the global warning timestamp. When only the
                    // air-save timestamp exists, that timestamp is null and all nine groups are
                    // skipped, leaving just the header entries. An exception thrown here, such as
                    // one from a short tire key, reaches the catch while the entries already
                    // inserted stay in the list.
                    parseTpmsSubGroup("BD_TPMS_PRESSURES", "pressue", jTpmsElement, fvlTpmsData, warningGlobalTimestamp);
                    parseTpmsSubGroup("BD_TPMS_TEMPERATURES", "temp", jTpmsElement, fvlTpmsData, warningGlobalTimestamp);
                    parseTpmsSubGroup("BD_TPMS_WARNING_PRESSURE_THRESHOLD_DETECTIONS", "pre_st", jTpmsElement, fvlTpmsData, warningGlobalTimestamp);
                    parseTpmsSubGroup("BD_TPMS_WARNING_TEMPERATURE_THRESHOLD_DETECTIONS", "temp_st", jTpmsElement, fvlTpmsData, warningGlobalTimestamp);
                    parseTpmsSubGroup("BD_TPMS_WARNING_COMMUNICATION_LOST_DETECTIONS", "clost", jTpmsElement, fvlTpmsData, warningGlobalTimestamp);
                    parseTpmsSubGroup("BD_TPMS_WARNING_SENSOR_DEFECT_ALERTS", "sendef", jTpmsElement, fvlTpmsData, warningGlobalTimestamp);
                    parseTpmsSubGroup("BD_TPMS_WARNING_LEAKAGE_DETECTIONS", "leak", jTpmsElement, fvlTpmsData, warningGlobalTimestamp);
                    parseTpmsSubGroup("BD_TPMS_WARNING_SENSOR_BATTERY_ALERTS", "battery", jTpmsElement, fvlTpmsData, warningGlobalTimestamp);
                    parseTpmsSubGroup("BD_TPMS_WARNINGS", "state", jTpmsElement, fvlTpmsData, warningGlobalTimestamp);

                    signalState = new FvDataString("signal_state", "0");   // valid
                    fvlTpmsData.insertItem(signalState);
                    break;
                }
                // Still null here only when no element had a TPMS object, which includes an empty
                // list.
                if (signalState == null) { // no vehicles found
                    signalState = new FvDataString("signal_state", "1");   // invalid
                    fvlTpmsData.insertItem(signalState);
                }
            } else {
                signalState = new FvDataString("signal_state", "2"); // invalid
                fvlTpmsData.insertItem(signalState);
            }
        } catch(Exception e) {
            // signalState is normally still null at this point, since it is set only after all
            // parsing, so the list may hold partial entries followed by state 2.
            Trace.e(TAG, "restDataParserTPMS::parseRestData: exception trying to parse restData", e);
            if (signalState == null) {
                signalState = new FvDataString("signal_state", "2"); // invalid
                fvlTpmsData.insertItem(signalState);
            } else {
                signalState.mValue = "2"; // invalid
            }
        }
        return fvlOutput;
    }

    /**
     * Splits a two-character position key into axle and tire and returns that tire's list,
     * creating the axle and tire lists on first use so that later groups add to the same tire. For
     * "FL" the axle list is "axleF" and the tire list "L"; for "0R" they are "spares" and "R". A
     * key shorter than two characters throws StringIndexOutOfBoundsException, and a null argument
     * returns null.
     */
    private FvDataList getTireList(String pos, FvDataList fvlTirePositions) {
        if (fvlTirePositions != null && pos != null) {
            String axis = pos.substring(0, 1);
            String tire = pos.substring(1, 2);
            String axleListName = null;
            if (axis.equalsIgnoreCase("0"))
                axleListName = "spares";
            else {
                axleListName = String.format("axle%s", axis);
            }
            // The lookup by name reuses lists created by earlier groups; an existing item of that
            // name that is not a list makes the cast throw.
            FvDataList fvlAxle = (FvDataList) fvlTirePositions.getItem(axleListName);
            if (fvlAxle == null) {
                fvlAxle = new FvDataList(axleListName);
                fvlTirePositions.insertItem(fvlAxle);
            }
            if (fvlAxle != null) {
                FvDataList fvlTire = (FvDataList) fvlAxle.getItem(tire);
                if (fvlTire == null) {
                    fvlTire = new FvDataList(tire);
                    fvlAxle.insertItem(fvlTire);
                }
                return fvlTire;
            }
        }
        return null;
    }

    //{D=100} .. { pre_st{t=…20.661Z, vFL=ok, vFR=0, v0L=0, v0R=ok}, temp_st{t=…20.661Z, vFL=ok, vFR=0, v0L=0, v0R=ok}, pressue{t=…20.661Z, vFL=ok, vFR=0, v0L=0, v0R=ok}, temp{t=…20.661Z, vFL=60, vFR=60, v0L=58, v0R=58},
    // clost{t=…20.661Z, vFL=0, vFR=0, v0L=0, v0R=0}, leak{t=…20.661Z, vFL=0, vFR=0, v0L=0, v0R=0}, sendef{t=…20.661Z, vFL=0, vFR=0, v0L=0, v0R=0}, battery{t=…20.661Z, vFL=6, vFR=6, v0L=6, v0R=6}}
    private void parseTpmsSubGroup(String tpmsGroup, String fvlGroup, JSONObject jTpmsElement, FvDataList fvlTpmsData, String timestamp) throws Exception {
        // A group that is missing, has no t, or has a different timestamp adds nothing; a null
        // reference timestamp never equals a group timestamp.
        if (jTpmsElement.has(tpmsGroup)) {
            JSONObject jTpmsGroup = jTpmsElement.getJSONObject(tpmsGroup);
            if (jTpmsGroup != null && jTpmsGroup.has("t")) {
                String groupTimestamp = jTpmsGroup.getString("t");
                if (!groupTimestamp.equals(timestamp))
                    return;                                     // same timestamp needed for all data

                if (jTpmsGroup.has("v")) {
                    JSONObject jTpmsGroupData = jTpmsGroup.getJSONObject("v");
                    // Each key of v is a tire position. Each value is stored as text via toString
                    // under the fvlGroup name, so temp 60 on FL becomes entry temp="60" in
                    // axleF/L.
                    Iterator<?> keys = jTpmsGroupData.keys();
                    while (keys.hasNext()) {
                        String tirePosName = (String) keys.next();
                        String dataValue = jTpmsGroupData.get(tirePosName).toString();
                        FvDataList fvlTire = getTireList(tirePosName, fvlTpmsData);
                        if (fvlTire != null) {
                            fvlTire.insertItem(new FvDataString(fvlGroup, dataValue));
                        }
                    }
                }
            }
        }
    }

}
