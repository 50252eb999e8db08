/*
 * Turns a JSON trailer-data response into an FvDataList named "output" that holds one child list,
 * "int_trailerdata_ebs". The response comes either as a bare "list" array or wrapped as R[0].D.
 * parseJsonToFvSignals takes the first list entry that carries an EBS or EBPMS object and computes
 * a master timestamp, the latest "t" among the configured keys. It then copies each configured key
 * through parseSingleKeyEBS, which drops readings more than 30 minutes older than that master time
 * or outdated by a state entry. The three static EbsKeys tables drive both the parsing and
 * getWhitelistEntries, so a key added to a table changes the whitelist and the output together.
 * Every call adds one signal_state entry: "0" when data was copied, "1" when no usable entry or
 * timestamp was found, and "2" for null input or a parse exception.
 */
package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonToSignalParserEBS implements IJsonToSignalParser
{
    public static final String TAG = "JsonToSignalParserEBS";
    /**
     * Keys read as plain values from the EBS object. The first three are built with
     * checkMasterTimestamp false, so they neither set the master timestamp nor face the 30-minute
     * age check.
     */
    private static final EbsKeys[] EBS_KEY_CONFIG;
    /**
     * Keys also read from the EBS object, but their "v" is a JSON array that is joined into one
     * comma-separated string. They do take part in the master timestamp.
     */
    private static final EbsKeys[] EBS_ERROR_LISTS_KEY_CONFIG;
    /**
     * Keys read from the EBPMS object, all built with the default flag, so each one counts toward
     * the master timestamp and is age-checked.
     */
    private static final EbsKeys[] EBPMS_KEY_CONFIG;
    /**
     * Sample response in the bare shape read when driverApp is false: a top-level "list" whose
     * entries hold EBPMS, EBS, ASSET and EVENT groups, each key being an object with value "v" and
     * time "t".
     */
    private static final String jsonresponse_companion_app = "{\"list\":[{\"v\":13,\"EBPMS\":{\"BD_BRAKE_PERFORMANCE\":{\"v\":\"1\",\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_BRAKE_PERFORMANCE_TREND\":{\"v\":\"2\",\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_BRAKE_MAINTENANCE\":{\"v\":\"false\",\"t\":\"2023-03-01T11:07:40.000+0100\"}},\"EBS\":{\"BD_EBS_OVERLOAD\":{\"v\":false,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_AXLE_LOAD_SUM\":{\"v\":7000,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_TYPE\":{\"v\":\"Wabco\",\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_TOTAL_VEHICLE_DISTANCE\":{\"v\":296785405,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_LOAD_AXLE\":{\"v\":3500,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_CHASSIS_NUMBER\":{\"v\":\"W09TJW218KKM33119\",\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_AMBER_WARNING_SIGNAL\":{\"v\":true,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_NUMBER_LOADED_AXLES\":{\"v\":2,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_OVERLOAD_AXLES\":{\"v\":0,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_RED_WARNING_SIGNAL\":{\"v\":false,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_BRAKE_LINING_SUFFICIENT\":{\"v\":true,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_TRAILER_LOAD\":{\"v\":41,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_WHEEL_BASED_VEHICLE_SPEED\":{\"v\":19.71875,\"t\":\"2023-03-01T11:06:36.000+0100\"},\"BD_EBS_OVERLOAD_SUM\":{\"v\":0,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_OVERLOADED_AXLE\":{\"v\":true,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_DTC_MAJOR_ERROR_LIST\":{\"v\":[\"225\"],\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_DTC_CRITICAL_ERROR_LIST\":{\"v\":[\"1\",\"163\"],\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_DTC_TRIVIAL_ERROR_LIST\":{\"v\":[\"1\",\"42\",\"3431\"],\"t\":\"2023-03-01T11:07:40.000+0100\"}},\"ASSET\":{\"MIN_LOADING_WEIGHT\":{\"v\":3822,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"NAME\":{\"v\":\"Truck-ID BLE\",\"t\":\"2023-03-01T11:07:46.378+0100\"},\"NUMBER_AXLES\":{\"v\":2,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"ID\":{\"v\":4587102,\"t\":\"2023-03-01T11:07:46.378+0100\"},\"NUMBER_LIFTAXLES\":{\"v\":0,\"t\":\"2023-03-01T11:07:40.000+0100\"}},\"EVENT\":{\"AD_COUPLED_ASSETS_TIME\":{\"v\":[],\"t\":\"2023-03-15T14:40:20.000+0100\"},\"AD_COUPLED_ASSET_NAMES\":{\"v\":[],\"t\":\"2023-03-15T14:40:20.000+0100\"},\"AD_LOADING_WEIGHT\":{\"v\":8900,\"t\":\"2023-03-15T14:38:25.000+0100\"},\"AD_COUPLED_ASSET_TYPES\":{\"v\":[],\"t\":\"2023-03-15T14:40:20.000+0100\"},\"AD_COUPLING_TYPES\":{\"v\":[],\"t\":\"2023-03-15T14:40:20.000+0100\"},\"AD_COUPLED_ASSETS\":{\"v\":[],\"t\":\"2023-03-15T14:40:20.000+0100\"}}}]}";
    /**
     * The same content wrapped as R[0].D, the shape read when driverApp is true.
     */
    private static final String jsonresponse_driver_app = "{\"R\":[{\"D\":{\"list\":[{\"v\":13,\"EBPMS\":{\"BD_BRAKE_PERFORMANCE\":{\"v\":\"1\",\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_BRAKE_PERFORMANCE_TREND\":{\"v\":\"2\",\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_BRAKE_MAINTENANCE\":{\"v\":\"false\",\"t\":\"2023-03-01T11:07:40.000+0100\"}},\"EBS\":{\"BD_EBS_OVERLOAD\":{\"v\":false,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_AXLE_LOAD_SUM\":{\"v\":7000,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_TYPE\":{\"v\":\"Wabco\",\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_TOTAL_VEHICLE_DISTANCE\":{\"v\":296785405,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_LOAD_AXLE\":{\"v\":3500,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_CHASSIS_NUMBER\":{\"v\":\"W09TJW218KKM33119\",\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_AMBER_WARNING_SIGNAL\":{\"v\":true,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_NUMBER_LOADED_AXLES\":{\"v\":2,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_OVERLOAD_AXLES\":{\"v\":0,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_RED_WARNING_SIGNAL\":{\"v\":false,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_BRAKE_LINING_SUFFICIENT\":{\"v\":true,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_TRAILER_LOAD\":{\"v\":41,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_WHEEL_BASED_VEHICLE_SPEED\":{\"v\":19.71875,\"t\":\"2023-03-01T11:06:36.000+0100\"},\"BD_EBS_OVERLOAD_SUM\":{\"v\":0,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_EBS_OVERLOADED_AXLE\":{\"v\":true,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_DTC_MAJOR_ERROR_LIST\":{\"v\":[\"225\"],\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_DTC_CRITICAL_ERROR_LIST\":{\"v\":[\"1\",\"163\"],\"t\":\"2023-03-01T11:07:40.000+0100\"},\"BD_DTC_TRIVIAL_ERROR_LIST\":{\"v\":[\"1\",\"42\",\"3431\"],\"t\":\"2023-03-01T11:07:40.000+0100\"}},\"ASSET\":{\"MIN_LOADING_WEIGHT\":{\"v\":3822,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"NAME\":{\"v\":\"Truck-ID BLE\",\"t\":\"2023-03-01T11:07:46.378+0100\"},\"NUMBER_AXLES\":{\"v\":2,\"t\":\"2023-03-01T11:07:40.000+0100\"},\"ID\":{\"v\":4587102,\"t\":\"2023-03-01T11:07:46.378+0100\"},\"NUMBER_LIFTAXLES\":{\"v\":0,\"t\":\"2023-03-01T11:07:40.000+0100\"}},\"EVENT\":{\"AD_COUPLED_ASSETS_TIME\":{\"v\":[],\"t\":\"2023-03-15T14:40:20.000+0100\"},\"AD_COUPLED_ASSET_NAMES\":{\"v\":[],\"t\":\"2023-03-15T14:40:20.000+0100\"},\"AD_LOADING_WEIGHT\":{\"v\":8900,\"t\":\"2023-03-15T14:38:25.000+0100\"},\"AD_COUPLED_ASSET_TYPES\":{\"v\":[],\"t\":\"2023-03-15T14:40:20.000+0100\"},\"AD_COUPLING_TYPES\":{\"v\":[],\"t\":\"2023-03-15T14:40:20.000+0100\"},\"AD_COUPLED_ASSETS\":{\"v\":[],\"t\":\"2023-03-15T14:40:20.000+0100\"}}}]}}]}";
    
    /**
     * Builds the set of JSON entry names this parser consumes. With groupEntries it lists the
     * whole "EBS" and "EBPMS" groups. Otherwise it lists one group-prefixed name per configured
     * key, for example "EBS_BD_EBS_TYPE" or "EBPMS_BD_BRAKE_PERFORMANCE".
     */
    @Override
    public Set<String> getWhitelistEntries(final boolean groupEntries) {
        final HashSet<String> set = new HashSet<String>();
        if (groupEntries) {
            set.add("EBS");
            set.add("EBPMS");
        }
        else {
            final EbsKeys[] ebs_KEY_CONFIG = JsonToSignalParserEBS.EBS_KEY_CONFIG;
            for (int length = ebs_KEY_CONFIG.length, i = 0; i < length; ++i) {
                set.add("EBS_" + ebs_KEY_CONFIG[i].tccKey);
            }
            // Error lists get the "EBS_" prefix because they live inside the EBS object, not in a
            // group of their own.
            final EbsKeys[] ebs_ERROR_LISTS_KEY_CONFIG = JsonToSignalParserEBS.EBS_ERROR_LISTS_KEY_CONFIG;
            for (int length2 = ebs_ERROR_LISTS_KEY_CONFIG.length, j = 0; j < length2; ++j) {
                set.add("EBS_" + ebs_ERROR_LISTS_KEY_CONFIG[j].tccKey);
            }
            final EbsKeys[] ebpms_KEY_CONFIG = JsonToSignalParserEBS.EBPMS_KEY_CONFIG;
            for (int length3 = ebpms_KEY_CONFIG.length, k = 0; k < length3; ++k) {
                set.add("EBPMS_" + ebpms_KEY_CONFIG[k].tccKey);
            }
        }
        // These asset and event names are added in both modes. They cover the NAME,
        // MIN_LOADING_WEIGHT and AD_LOADING_WEIGHT values that the parser reads outside the key
        // tables.
        set.add("EVENT_AD_LOADING_WEIGHT");
        set.add("ASSET_NAME");
        set.add("ASSET_ID");
        set.add("ASSET_NUMBER_AXLES");
        set.add("ASSET_NUMBER_LIFTAXLES");
        set.add("ASSET_MIN_LOADING_WEIGHT");
        // Added as written, with a trailing asterisk, rather than as one entry per coupling key.
        set.add("EVENT_AD_COUPL*");
        return set;
    }
    
    /**
     * Never returns null. Every outcome, including failure, is reported through the signal_state
     * entry inside the returned list.
     */
    @Override
    public FvDataList parseJsonToFvSignals(final JSONObject restData, final boolean driverApp) {
        final FvDataList fvOutput = new FvDataList("output");
        // All signals go into this child list; the caller receives it nested inside fvOutput.
        final FvDataList ebsList = new FvDataList("int_trailerdata_ebs");
        fvOutput.insertItem(ebsList);
        // Holds the state entry once it is inserted, so the catch block can overwrite its value
        // instead of adding a second state entry.
        FvDataString signalState = null;
        try {
            if (restData != null) {
                JSONArray jsonArray;
                if (driverApp) {
                    // Only the first element of "R" is read. A missing "R", "D" or "list" throws
                    // into the catch block and yields state "2".
                    jsonArray = restData.getJSONArray("R").getJSONObject(0).getJSONObject("D").getJSONArray("list");
                }
                else {
                    jsonArray = restData.getJSONArray("list");
                }
                int i = 0;
                while (true) {
                    // Reset on each pass, so that after the loop a null here means no "0" state
                    // was written.
                    signalState = null;
                    if (i >= jsonArray.length()) {
                        break;
                    }
                    final JSONObject entry = jsonArray.getJSONObject(i);
                    JSONObject asset;
                    if (entry.has("ASSET")) {
                        asset = entry.getJSONObject("ASSET");
                    }
                    else {
                        asset = null;
                    }
                    JSONObject event;
                    if (entry.has("EVENT")) {
                        event = entry.getJSONObject("EVENT");
                    }
                    else {
                        event = null;
                    }
                    JSONObject ebs;
                    if (entry.has("EBS")) {
                        ebs = entry.getJSONObject("EBS");
                    }
                    else {
                        ebs = null;
                    }
                    JSONObject ebpms;
                    if (entry.has("EBPMS")) {
                        ebpms = entry.getJSONObject("EBPMS");
                    }
                    else {
                        ebpms = null;
                    }
                    // Only the first entry with EBS or EBPMS data is processed. Entries carrying
                    // only ASSET or EVENT are skipped.
                    if (ebs != null || ebpms != null) {
                        // Stays "n/a" when ASSET, its NAME, or the NAME's "v" is missing.
                        // asset_name is inserted even if no master timestamp is found later.
                        String assetName = "n/a";
                        if (asset != null && asset.has("NAME")) {
                            final JSONObject nameObject = asset.getJSONObject("NAME");
                            if (nameObject.has("v")) {
                                assetName = nameObject.getString("v");
                            }
                        }
                        ebsList.insertItem(new FvDataString("asset_name", assetName));
                        // Null when no checked key has a "t". Then only asset_name is written, the
                        // loop breaks with signalState null, and state "1" follows.
                        final Date masterTimestamp = this.findMasterTimestamp(ebs, ebpms);
                        if (masterTimestamp != null) {
                            ebsList.insertItem(new FvDataString("timestamp", DateTimeUtils.formatMachineReadableDateTime(masterTimestamp)));
                            if (ebs != null) {
                                for (final EbsKeys ebsKeys : JsonToSignalParserEBS.EBS_KEY_CONFIG) {
                                    // Error-list keys are passed with isList true so their arrays
                                    // are joined. Plain keys go through getString.
                                    this.parseSingleKeyEBS(ebsKeys, ebs, ebsList, masterTimestamp, false);
                                }
                                for (final EbsKeys errorListKeys : JsonToSignalParserEBS.EBS_ERROR_LISTS_KEY_CONFIG) {
                                    this.parseSingleKeyEBS(errorListKeys, ebs, ebsList, masterTimestamp, true);
                                }
                            }
                            if (ebpms != null) {
                                final EbsKeys[] ebpmsKeys = JsonToSignalParserEBS.EBPMS_KEY_CONFIG;
                                for (int length = ebpmsKeys.length, k = 0; k < length; ++k) {
                                    this.parseSingleKeyEBS(ebpmsKeys[k], ebpms, ebsList, masterTimestamp, false);
                                }
                            }
                            if (asset != null) {
                                // Built with the two-argument constructor, so this key is
                                // age-checked against the master timestamp even though it did not
                                // help compute it.
                                this.parseSingleKeyEBS(new EbsKeys("MIN_LOADING_WEIGHT", "min_load_weight"), asset, ebsList, masterTimestamp, false);
                            }
                            if (event != null) {
                                this.parseSingleKeyEBS(new EbsKeys("AD_LOADING_WEIGHT", "loading_weight"), event, ebsList, masterTimestamp, false);
                            }
                            // Reached only when a master timestamp exists.
                            signalState = new FvDataString("signal_state", "0");
                            ebsList.insertItem(signalState);
                        }
                        // the first entry with EBS or EBPMS data ends the search
                        break;
                    }
                    ++i;
                }
                // Covers an empty list, no entry with EBS or EBPMS, and a null master timestamp.
                if (signalState == null) {
                    signalState = new FvDataString("signal_state", "1");
                    ebsList.insertItem(signalState);
                }
            }
            else {
                // A null restData is reported as "2", the same state as a parse failure.
                ebsList.insertItem(new FvDataString("signal_state", "2"));
                signalState = null;
            }
        }
        catch (Exception ex) {
            // Items inserted before the failure, such as asset_name or some signals, stay in
            // ebsList alongside the "2" state.
            Trace.e("JsonToSignalParserEBS", "restDataParserEBS::parseRestData: exception trying to parse restData", ex);
            if (signalState == null) {
                ebsList.insertItem(new FvDataString("signal_state", "2"));
            }
            else {
                signalState.mValue = "2";
            }
        }
        return fvOutput;
    }
    
    /**
     * Chains the three key groups, feeding each result into the next. Each step keeps the later of
     * its input and its own keys' times, so the order does not change the result.
     */
    private Date findMasterTimestamp(final JSONObject ebs, final JSONObject ebpms) throws Exception {
        return this.findMasterTimestampForKeyGroup(ebpms, JsonToSignalParserEBS.EBPMS_KEY_CONFIG, this.findMasterTimestampForKeyGroup(ebs, JsonToSignalParserEBS.EBS_ERROR_LISTS_KEY_CONFIG, this.findMasterTimestampForKeyGroup(ebs, JsonToSignalParserEBS.EBS_KEY_CONFIG, null)));
    }
    
    /**
     * Returns the later of date and every checked key's "t" in groupObject. With a null object or
     * an empty array, date comes back unchanged. Keys without a "t" are ignored.
     */
    private Date findMasterTimestampForKeyGroup(final JSONObject groupObject, final EbsKeys[] keyConfig, final Date date) throws Exception {
        // Because & binds tighter than &&, this reads keyConfig != null && (length > 0 &
        // groupObject != null); all three conditions must hold.
        final boolean hasInput = keyConfig != null && keyConfig.length > 0 & groupObject != null;
        Date latest = date;
        if (hasInput) {
            for (final EbsKeys ebsKeys : keyConfig) {
                // Keys built with the flag false, such as the chassis number, never affect the
                // master timestamp.
                if (ebsKeys.checkMasterTimestamp) {
                    if (!groupObject.has(ebsKeys.tccKey)) {
                        continue;
                    }
                    final JSONObject valueObject = groupObject.getJSONObject(ebsKeys.tccKey);
                    Date timestamp = null;
                    if (valueObject.has("t")) {
                        timestamp = DateTimeUtils.parseMachineReadableDateTime(valueObject.getString("t"));
                    }
                    if (timestamp != null) {
                        if (latest != null) {
                            // Uses strict before, so an equal timestamp keeps the current value.
                            if (latest.before(timestamp)) {
                                latest = timestamp;
                            }
                        }
                        else {
                            latest = timestamp;
                        }
                    }
                }
            }
        }
        return latest;
    }
    
    /**
     * Expects a non-null masterTimestamp; the caller only invokes this after checking it at the
     * master-timestamp step.
     */
    private void parseSingleKeyEBS(final EbsKeys ebsKeys, final JSONObject groupObject, final FvDataList ebsList, final Date masterTimestamp, final boolean isList) throws Exception {
        if (!groupObject.has(ebsKeys.tccKey)) {
            return;
        }
        final JSONObject valueObject = groupObject.getJSONObject(ebsKeys.tccKey);
        String value = null;
        Date valueTime = null;
        // A value without "t" is never read, so that key is left out of the output entirely.
        if (valueObject.has("t")) {
            // 1800000 ms is 30 minutes. For example, with a master time of 12:00:00, a value at
            // 11:29:00 is 1,860,000 ms older and is skipped. A value newer than the master gives a
            // negative difference and is kept.
            valueTime = DateTimeUtils.parseMachineReadableDateTime(valueObject.getString("t"));
            // skip values older than 30 minutes relative to the master timestamp
            if (ebsKeys.checkMasterTimestamp && masterTimestamp.getTime() - valueTime.getTime() > 1800000L) {
                return;
            }
            if (valueObject.has("v")) {
                value = (isList ? this.parseJsonArrayToString(valueObject.getJSONArray("v")) : valueObject.getString("v"));
            }
        }
        // Only the red and amber keys have a stateKey. If, for example, the red value and
        // BD_EBS_RED_WARNING_SIGNAL_STATE both carry the same "t", the comparison is >= and the
        // red value is dropped.
        if (valueTime != null && ebsKeys.stateKey != null && groupObject.has(ebsKeys.stateKey)) {
            final JSONObject stateObject = groupObject.getJSONObject(ebsKeys.stateKey);
            if (stateObject.has("t")) {
                if (DateTimeUtils.parseMachineReadableDateTime(stateObject.getString("t")).getTime() >= valueTime.getTime()) {
                    return;
                }
            }
        }
        // Null when "v" is absent or when a list value is an empty array, so no output entry is
        // created.
        if (value != null) {
            ebsList.insertItem(new FvDataString(ebsKeys.fvKey, value));
        }
    }
    
    /**
     * Joins the elements with commas; for example ["1","42","3431"] becomes "1,42,3431". An empty
     * or null array returns null. An element that getString rejects is written as "BADFORMAT" in
     * its place, so the positions of the other elements are kept.
     */
    private String parseJsonArrayToString(final JSONArray jsonArray) {
        String joined = null;
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                try {
                    joined = new StringBuilder().append((joined != null) ? (joined + ",") : "").append(jsonArray.getString(i)).toString();
                }
                catch (Exception ex) {
                    joined = new StringBuilder().append((joined != null) ? (joined + ",") : "").append("BADFORMAT").toString();
                }
            }
        }
        return joined;
    }
    
    static {
        // The two-argument form checks timestamps by default. A third String argument names a
        // state key that can suppress the value. A third boolean false exempts the key from the
        // master timestamp and from age filtering.
        EBS_KEY_CONFIG = new EbsKeys[] { new EbsKeys("BD_EBS_TYPE", "ebs_type", false), new EbsKeys("BD_EBS_CHASSIS_NUMBER", "ch_nr", false), new EbsKeys("BD_EBS_TOTAL_VEHICLE_DISTANCE", "veh_dist", false), new EbsKeys("BD_EBS_WHEEL_BASED_VEHICLE_SPEED", "veh_speed"), new EbsKeys("BD_EBS_RED_WARNING_SIGNAL", "red", "BD_EBS_RED_WARNING_SIGNAL_STATE"), new EbsKeys("BD_EBS_AMBER_WARNING_SIGNAL", "amber", "BD_EBS_AMBER_WARNING_SIGNAL_STATE"), new EbsKeys("BD_EBS_POWER_SUPPLY_VOLTAGE", "voltage"), new EbsKeys("BD_EBS_AXLE_LOAD_SUM", "load_sum"), new EbsKeys("BD_EBS_OVERLOAD", "overload_state"), new EbsKeys("BD_EBS_OVERLOADED_AXLE", "overload_axle_state"), new EbsKeys("BD_EBS_OVERLOAD_SUM", "overload_sum"), new EbsKeys("BD_EBS_OVERLOAD_AXLES", "overload_axles"), new EbsKeys("BD_EBS_LOAD_AXLE", "load_axle"), new EbsKeys("BD_EBS_NUMBER_LOADED_AXLES", "num_loaded_axles"), new EbsKeys("BD_EBS_LIFTAXLE1_STATUS", "lift_axle1"), new EbsKeys("BD_EBS_LIFTAXLE2_STATUS", "lift_axle2"), new EbsKeys("BD_EBS_BRAKE_LINING_SUFFICIENT", "sw_state"), new EbsKeys("BD_DTC_MAJOR_ERROR", "major_error"), new EbsKeys("BD_DTC_CRITICAL_ERROR", "critical_error"), new EbsKeys("BD_DTC_TRIVIAL_ERROR", "trivial_error") };
        // Passing true explicitly gives the same flag as the two-argument default.
        EBS_ERROR_LISTS_KEY_CONFIG = new EbsKeys[] { new EbsKeys("BD_DTC_MAJOR_ERROR_LIST", "error_list_major", true), new EbsKeys("BD_DTC_CRITICAL_ERROR_LIST", "error_list_critical", true), new EbsKeys("BD_DTC_TRIVIAL_ERROR_LIST", "error_list_trivial", true) };
        EBPMS_KEY_CONFIG = new EbsKeys[] { new EbsKeys("BD_BRAKE_PERFORMANCE", "brake_perf"), new EbsKeys("BD_BRAKE_PERFORMANCE_TREND", "brake_trend"), new EbsKeys("BD_BRAKE_MAINTENANCE", "brake_maint_req") };
    }
    
    /**
     * One row of key configuration, describing where a value is read, what it is called in the
     * output, and how its timestamp is treated.
     */
    private static class EbsKeys
    {
        /**
         * Name of the key inside its JSON group object; also the suffix used in the whitelist
         * names.
         */
        final String tccKey;
        /**
         * Name of the FvDataString written to ebsList.
         */
        final String fvKey;
        /**
         * Optional companion key whose newer or equal "t" suppresses this value; null means no
         * such check.
         */
        final String stateKey;
        /**
         * When true, the key counts toward the master timestamp and is skipped if it is more than
         * 30 minutes older than it.
         */
        final boolean checkMasterTimestamp;
        
        private EbsKeys(final String tccKey, final String fvKey) {
            this.tccKey = tccKey;
            this.fvKey = fvKey;
            this.stateKey = null;
            this.checkMasterTimestamp = true;
        }
        
        private EbsKeys(final String tccKey, final String fvKey, final String stateKey) {
            this.tccKey = tccKey;
            this.fvKey = fvKey;
            this.stateKey = stateKey;
            this.checkMasterTimestamp = true;
        }
        
        /**
         * The only constructor that can set checkMasterTimestamp to false.
         */
        private EbsKeys(final String tccKey, final String fvKey, final boolean checkMasterTimestamp) {
            this.tccKey = tccKey;
            this.fvKey = fvKey;
            this.stateKey = null;
            this.checkMasterTimestamp = checkMasterTimestamp;
        }
    }
}
