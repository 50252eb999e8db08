/*
 * Turns a JSON reply listing assets into an FvDataList tree of temperature, reefer, event and
 * asset signals. getWhitelistEntries names the groups and keys to request, and
 * parseJsonToFvSignals walks each list item. For each item it opens one temp_asset_N list for box
 * sensors 1 to 6 and any reefer or event data, and another list when sensors 7 to 12 are present.
 * For each list, updateMasteTimestamp first finds the newest "t" of a group; only then do
 * parseTempValues and parseTempAlertArray write values, dropping any more than 25 minutes older
 * than that newest time. A signal_state entry reports 0 when some list was written, 1 when none
 * was, and 2 when the input was null or parsing threw.
 */
package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no per-instance state: each call builds its own set or lists, and the only shared data is
 * the static KEY_MAP, which is only read after class setup, so calls don't depend on each other.
 */
public class JsonToSignalParserTemperatures implements IJsonToSignalParser {

    /**
     * Log tag passed to Trace for the parse exception and for keys without a mapping.
     */
    public static final String TAG = "JsonToSignalParserTemperatures";

    /**
     * Maps each source key read by parseTempValues to the signal name written into a temp_asset
     * list; a key with no entry is logged and skipped. Alert array keys are not listed here
     * because parseTempAlertArray builds its own names.
     */
    private static final Map<String, String> KEY_MAP;

    static {
        KEY_MAP = new HashMap<String, String>();
        KEY_MAP.put("BD_TEMP1", "T1");
        KEY_MAP.put("BD_TEMP2", "T2");
        KEY_MAP.put("BD_TEMP3", "T3");
        KEY_MAP.put("BD_TEMP4", "T4");
        KEY_MAP.put("BD_TEMP5", "T5");
        KEY_MAP.put("BD_TEMP6", "T6");
        // Sensors 7 to 12 are written to a separate temp_asset list (asset_reader_idx 1), so they
        // reuse the names T1 to T6 without clashing with sensors 1 to 6.
        KEY_MAP.put("BD_TEMP7", "T1");
        KEY_MAP.put("BD_TEMP8", "T2");
        KEY_MAP.put("BD_TEMP9", "T3");
        KEY_MAP.put("BD_TEMP10", "T4");
        KEY_MAP.put("BD_TEMP11", "T5");
        KEY_MAP.put("BD_TEMP12", "T6");
        KEY_MAP.put("BD_REEFER_FUEL", "fuellevel");
        KEY_MAP.put("BD_FUEL_ABSOLUTE", "fuelabsolute");
        // TANK_VOLUME is read from the ASSET object of a list item rather than from REEFER or
        // EVENT, and without an age check.
        KEY_MAP.put("TANK_VOLUME", "tankvolume");
        KEY_MAP.put("BD_REEFER_ON", "pwron");
        KEY_MAP.put("BD_REEFER_SETPOINT_1", "SP1");
        KEY_MAP.put("BD_REEFER_SETPOINT_2", "SP2");
        KEY_MAP.put("BD_REEFER_SETPOINT_3", "SP3");
        KEY_MAP.put("BD_REEFER_SETPOINT_4", "SP4");
        KEY_MAP.put("BD_REEFER_SETPOINT_5", "SP5");
        KEY_MAP.put("BD_REEFER_SETPOINT_6", "SP6");
        KEY_MAP.put("BD_REEFER_POWER_ELECTRIC_1", "PE");
        KEY_MAP.put("BD_REEFER_RUN_CONTINUOUS_1", "RC");
        KEY_MAP.put("BD_REEFER_OPERATING_MODE", "OM1");
        KEY_MAP.put("BD_REEFER_OPERATING_MODE_2", "OM2");
        KEY_MAP.put("BD_REEFER_OPERATING_MODE_3", "OM3");
        // RETURN_AIR and RETURN_AIR_2 both feed RA1. The parse reads RETURN_AIR_2 after RETURN_AIR
        // and writes with replaceOrInsertItem, so when both pass the age check the _2 value is
        // kept. The same holds for SA1 and for SA2 with SUPPLY_AIR_3 and _4.
        KEY_MAP.put("BD_REEFER_RETURN_AIR", "RA1");
        KEY_MAP.put("BD_REEFER_RETURN_AIR_2", "RA1");
        KEY_MAP.put("BD_REEFER_RETURN_AIR_3", "RA2");
        KEY_MAP.put("BD_REEFER_RETURN_AIR_9", "RA3");
        KEY_MAP.put("BD_REEFER_SUPPLY_AIR", "SA1");
        KEY_MAP.put("BD_REEFER_SUPPLY_AIR_2", "SA1");
        KEY_MAP.put("BD_REEFER_SUPPLY_AIR_3", "SA2");
        KEY_MAP.put("BD_REEFER_SUPPLY_AIR_4", "SA2");
        KEY_MAP.put("BD_REEFER_SUPPLY_AIR_9", "SA3");
        KEY_MAP.put("BD_REEFER_EVAPORATOR_COIL", "EC1");
        KEY_MAP.put("BD_REEFER_EVAPORATOR_COIL_2", "EC2");
        KEY_MAP.put("BD_TEMP_AMBIENT", "ambient");
        KEY_MAP.put("BD_REEFER_OPERATING_HOURS", "h_diesel");
        KEY_MAP.put("BD_REEFER_SWITCH_ON_HOURS", "h_switch_on");
        KEY_MAP.put("BD_REEFER_STANDBY_HOURS", "h_standby");
        // BD_DOOR_OPEN without a suffix is the first door: parseTempValues reaches it through its
        // singularName argument at index 1, and the suffixed keys at indexes 2 and 3.
        KEY_MAP.put("BD_DOOR_OPEN", "door_open_1");
        KEY_MAP.put("BD_DOOR_OPEN_2", "door_open_2");
        KEY_MAP.put("BD_DOOR_OPEN_3", "door_open_3");
    }

    public JsonToSignalParserTemperatures() {
    }

    /**
     * Returns the names the request should ask for, each a group (REEFER, EVENT, ASSET or
     * TEMPERATURES) joined to a key name, some ending in *. The names follow the keys that
     * parseJsonToFvSignals reads from each list item.
     */
    @Override
    public Set<String> getWhitelistEntries(boolean isMixos) {
        Set<String> whitelist = new HashSet<String>();
        // The Mixos form asks for the whole REEFER group by one name; the other form lists its
        // reefer keys one by one.
        if (isMixos) {
            whitelist.add("REEFER");
        } else {
            whitelist.add("REEFER_BD_TEMP_AMBIENT");
            whitelist.add("REEFER_BD_MITSUBISHI*");
            whitelist.add("REEFER_BD_CARRIER*");
            whitelist.add("REEFER_BD_TK*");
            whitelist.add("REEFER_BD_FRIGOBLOCK_ALARMS");
            whitelist.add("REEFER_BD_FRIGOBLOCK_WARNINGS");
            whitelist.add("REEFER_BD_FRIGOBLOCK_INFOS");
            whitelist.add("REEFER_BD_TRS_ALARMS");
            whitelist.add("REEFER_BD_TRS_WARNINGS");
            whitelist.add("REEFER_BD_TRS_INFOS");
            whitelist.add("REEFER_BD_REEFER_OPERATING*");
            whitelist.add("REEFER_BD_REEFER_STANDBY_HOURS");
            whitelist.add("REEFER_BD_REEFER_SWITCH_ON_HOURS");
            whitelist.add("REEFER_BD_REEFER_EVAPORATOR_COIL*");
            whitelist.add("REEFER_BD_REEFER_SUPPLY_AIR*");
            whitelist.add("REEFER_BD_REEFER_RETURN_AIR*");
            whitelist.add("REEFER_BD_REEFER_RUN_CONTINUOUS*");
            whitelist.add("REEFER_BD_REEFER_POWER_ELECTRIC*");
            whitelist.add("REEFER_BD_REEFER_SETPOINT*");
            whitelist.add("REEFER_BD_REEFER_ON");
            whitelist.add("REEFER_BD_REEFER_FUEL");
        }
        // Added for both forms: fuel, tank volume, the box temperatures, the asset identity fields
        // that fill the asset_* and obu_* entries, and the door events.
        whitelist.add("EVENT_BD_FUEL_ABSOLUTE");
        whitelist.add("ASSET_TANK_VOLUME");
        whitelist.add("TEMPERATURES");
        whitelist.add("ASSET_IS_TRUCK");
        whitelist.add("ASSET_NAME");
        whitelist.add("ASSET_ID");
        whitelist.add("ASSET_BOX_SERIAL_NUMBER");
        whitelist.add("ASSET_BOX_TYPE");
        whitelist.add("EVENT_AD_COUPL*");
        whitelist.add("EVENT_BD_DOOR*");

        return whitelist;
    }

    /**
     * Builds output > int_temperatures > temp_asset_N lists plus one signal_state entry. The JSON
     * has a "list" array whose items may carry TEMPERATURES, REEFER, EVENT and ASSET objects. Each
     * key inside them is an object with a "t" timestamp string and a "v" value. Exceptions from
     * the JSON calls or helpers are caught here, so a failed parse still returns the output list,
     * with signal_state "2".
     */
    @Override
    public FvDataList parseJsonToFvSignals(JSONObject jsonObject, boolean isMixos) {
        // The outer list is what the caller gets back; every signal goes under the
        // int_temperatures child inserted below it.
        FvDataList output = new FvDataList("output");
        FvDataList intTemperatures = new FvDataList("int_temperatures");
        output.insertItem(intTemperatures);

        // Stays null until the first temp_asset list is filled; whether it is still null later
        // decides between states 0, 1 and 2, and the catch block changes its value in place.
        FvDataString signalState = null;

        try {
            if (jsonObject != null) {
                JSONArray arrList;
                if (isMixos) {
                    // Mixos replies wrap the array as R[0].D.list. A missing level makes
                    // getJSONArray or getJSONObject throw, which the catch turns into signal_state
                    // "2".
                    arrList = jsonObject.getJSONArray("R").getJSONObject(0).getJSONObject("D").getJSONArray("list");
                } else {
                    arrList = jsonObject.getJSONArray("list");
                }
                // Counts temp_asset lists across all items, so their names stay unique. For
                // example, item 0 with BD_TEMP1 and BD_TEMP8 makes temp_asset_0 and temp_asset_1,
                // and the next item with data starts at temp_asset_2.
                int tempAssetFvDataIdx = 0;
                for (int index = 0; index < arrList.length(); index++) {
                    JSONObject jsonListItem = arrList.getJSONObject(index);
                    boolean hasKeyToParse = false;

                    JSONObject jsonTemperatures = null;
                    JSONObject jsonReefer = null;
                    JSONObject jsonEvent = null;
                    JSONObject jsonAsset = null;
                    // Defaults used when ASSET or one of its fields is absent. assetId starts
                    // empty, but becomes null if ID is present without "v".
                    String assetId = "";
                    boolean isTruck = false;
                    String assetName = "n/a";
                    String obuSerialNumber = "n/a";
                    String obuType = "n/a";
                    // Each group is optional; a missing one stays null, and the checks below skip
                    // it.
                    if (jsonListItem.has("TEMPERATURES")) {
                        jsonTemperatures = jsonListItem.getJSONObject("TEMPERATURES");
                    }
                    if (jsonListItem.has("REEFER")) {
                        jsonReefer = jsonListItem.getJSONObject("REEFER");
                    }
                    if (jsonListItem.has("EVENT")) {
                        jsonEvent = jsonListItem.getJSONObject("EVENT");
                    }
                    if (jsonListItem.has("ASSET")) {
                        jsonAsset = jsonListItem.getJSONObject("ASSET");
                        if (jsonAsset != null) {
                            if (jsonAsset.has("ID")) {
                                JSONObject idObj = jsonAsset.getJSONObject("ID");
                                if (idObj != null) {
                                    // Each ASSET field is an object whose "v" holds the value, the
                                    // same shape as the sensor keys.
                                    assetId = (idObj.has("v")) ? idObj.getString("v") : null;
                                }
                            }
                            if (jsonAsset.has("IS_TRUCK")) {
                                JSONObject isTruckObj = jsonAsset.getJSONObject("IS_TRUCK");
                                if (isTruckObj != null) {
                                    if (isTruckObj.has("v")) {
                                        // This flag later picks asset_type Truck or Trailer.
                                        isTruck = isTruckObj.getBoolean("v");
                                    }
                                }
                            }
                            if (jsonAsset.has("NAME")) {
                                JSONObject nameObj = jsonAsset.getJSONObject("NAME");
                                if (nameObj != null) {
                                    assetName = (nameObj.has("v")) ? nameObj.getString("v") : "n/a";
                                }
                            }
                            if (jsonAsset.has("BOX_SERIAL_NUMBER")) {
                                JSONObject idObj = jsonAsset.getJSONObject("BOX_SERIAL_NUMBER");
                                if (idObj != null) {
                                    obuSerialNumber = (idObj.has("v")) ? idObj.getString("v") : "n/a";
                                }
                            }
                            if (jsonAsset.has("BOX_TYPE")) {
                                JSONObject idObj = jsonAsset.getJSONObject("BOX_TYPE");
                                if (idObj != null) {
                                    obuType = (idObj.has("v")) ? idObj.getString("v") : "n/a";
                                }
                            }
                        }
                    }
                    // Sets hasKeyToParse when the reefer object has at least one key the parse
                    // reads below. A reefer object holding only other keys does not by itself
                    // produce a list.
                    if (jsonReefer != null && jsonReefer.length() > 0) {
                        if (jsonReefer.has("BD_REEFER_FUEL")
                                || jsonReefer.has("BD_REEFER_ON")
                                || jsonReefer.has("BD_REEFER_SETPOINT_1")
                                || jsonReefer.has("BD_REEFER_SETPOINT_2")
                                || jsonReefer.has("BD_REEFER_SETPOINT_3")
                                || jsonReefer.has("BD_REEFER_SETPOINT_4")
                                || jsonReefer.has("BD_REEFER_SETPOINT_5")
                                || jsonReefer.has("BD_REEFER_SETPOINT_6")
                                || jsonReefer.has("BD_REEFER_POWER_ELECTRIC_1")
                                || jsonReefer.has("BD_REEFER_RUN_CONTINUOUS_1")
                                || jsonReefer.has("BD_REEFER_OPERATING_MODE")
                                || jsonReefer.has("BD_REEFER_OPERATING_MODE_2")
                                || jsonReefer.has("BD_REEFER_OPERATING_MODE_3")
                                || jsonReefer.has("BD_REEFER_RETURN_AIR")
                                || jsonReefer.has("BD_REEFER_RETURN_AIR_2")
                                || jsonReefer.has("BD_REEFER_RETURN_AIR_3")
                                || jsonReefer.has("BD_REEFER_RETURN_AIR_9")
                                || jsonReefer.has("BD_REEFER_SUPPLY_AIR")
                                || jsonReefer.has("BD_REEFER_SUPPLY_AIR_2")
                                || jsonReefer.has("BD_REEFER_SUPPLY_AIR_3")
                                || jsonReefer.has("BD_REEFER_SUPPLY_AIR_4")
                                || jsonReefer.has("BD_REEFER_SUPPLY_AIR_9")
                                || jsonReefer.has("BD_REEFER_EVAPORATOR_COIL")
                                || jsonReefer.has("BD_REEFER_EVAPORATOR_COIL_2")
                                || jsonReefer.has("BD_REEFER_EVAPORATOR_COIL_3")
                                || jsonReefer.has("BD_TEMP_AMBIENT")
                                || jsonReefer.has("BD_REEFER_OPERATING_HOURS")
                                || jsonReefer.has("BD_REEFER_SWITCH_ON_HOURS")
                                || jsonReefer.has("BD_REEFER_STANDBY_HOURS")
                                || jsonReefer.has("BD_CARRIER_ALARMS")
                                || jsonReefer.has("BD_CARRIER_WARNINGS")
                                || jsonReefer.has("BD_CARRIER_INFOS")
                                || jsonReefer.has("BD_TK_ALARMS")
                                || jsonReefer.has("BD_TK_WARNINGS")
                                || jsonReefer.has("BD_TK_INFOS")
                                || jsonReefer.has("BD_MITSUBISHI_ALARMS")
                                || jsonReefer.has("BD_MITSUBISHI_WARNINGS")
                                || jsonReefer.has("BD_MITSUBISHI_INFOS")
                                || jsonReefer.has("BD_FRIGOBLOCK_ALARMS")
                                || jsonReefer.has("BD_FRIGOBLOCK_WARNINGS")
                                || jsonReefer.has("BD_FRIGOBLOCK_INFOS")
                                || jsonReefer.has("BD_TRS_ALARMS")
                                || jsonReefer.has("BD_TRS_WARNINGS")
                                || jsonReefer.has("BD_TRS_INFOS")) {
                            hasKeyToParse = true;
                        }
                    }
                    // Fuel and door keys in EVENT also make the item worth a list, even without
                    // reefer data.
                    if (jsonEvent != null && jsonEvent.length() > 0) {
                        if (jsonEvent.has("BD_FUEL_ABSOLUTE")
                                || jsonEvent.has("BD_DOOR_OPEN")
                                || jsonEvent.has("BD_DOOR_OPEN_2")
                                || jsonEvent.has("BD_DOOR_OPEN_3")) {
                            hasKeyToParse = true;
                        }
                    }

                    // Only sensors 1 to 6 count here; sensors 7 to 12 are handled after this list,
                    // in their own list.
                    boolean hasTempBoxSensors = false;
                    if (jsonTemperatures != null && jsonTemperatures.length() > 0) {
                        for (int index2 = 1; index2 <= 6; index2++) {
                            if (jsonTemperatures.has(String.format("BD_TEMP%d", index2))) {
                                hasTempBoxSensors = true;
                                break;
                            }
                        }
                    }
                    // create new fv data list
                    FvDataList tempAsset = null;
                    // An item with none of these keys gets no first list and leaves the counter
                    // unchanged here.
                    if (hasTempBoxSensors || hasKeyToParse) {
                        tempAsset = new FvDataList(String.format("temp_asset_%d", tempAssetFvDataIdx++));
                        intTemperatures.insertItem(tempAsset);
                    }

                    if (tempAsset != null) {
                        // Truck when IS_TRUCK "v" is true; otherwise Trailer, including when ASSET
                        // or IS_TRUCK is absent.
                        String assetType = (isTruck) ? "Truck" : "Trailer";
                        tempAsset.insertItem(new FvDataString("asset_type", assetType));
                        tempAsset.insertItem(new FvDataString("asset_name", assetName));
                        tempAsset.insertItem(new FvDataString("asset_id", assetId));
                        // Reader index 0 marks the list for sensors 1 to 6 and the reefer data;
                        // the second list, for sensors 7 to 12, uses 1.
                        tempAsset.insertItem(new FvDataString("asset_reader_idx", "0"));
                        // Depends on the item's position in the JSON list, not on the list
                        // counter. Only the item at position 0 is local, even when that item
                        // produced no list.
                        tempAsset.insertItem(new FvDataString("asset_connection", (index == 0) ? "local" : "remote"));
                        tempAsset.insertItem(new FvDataString("obu_sn", obuSerialNumber));
                        tempAsset.insertItem(new FvDataString("obu_type", obuType));

                        // Stays null when no sensor has a "t", which turns off the age check in
                        // parseTempValues.
                        Date lTimestamp = null;

                        // parse jsonsensors
                        if (hasTempBoxSensors) {
                            // Finds the newest "t" over BD_TEMP1 to BD_TEMP6, carrying the running
                            // result from one call to the next.
                            String mastLastSensorUpdate = null;
                            for (int i = 1; i <= 6; i++) {
                                mastLastSensorUpdate = updateMasteTimestamp(String.format("BD_TEMP%d", i), jsonTemperatures, mastLastSensorUpdate, null, null);
                            }
                            // The raw string is written as timestamp; the parsed Date serves as
                            // the reference for the 25-minute age check.
                            if (mastLastSensorUpdate != null) {
                                lTimestamp = DateTimeUtils.parseMachineReadableDateTime(mastLastSensorUpdate);

                                tempAsset.insertItem(new FvDataString("timestamp", mastLastSensorUpdate));
                            }
                            // minValue 0 and valueCount 6 read BD_TEMP1 to BD_TEMP6 into T1 to T6.
                            parseTempValues("BD_TEMP", 0,6, tempAsset, jsonTemperatures, null, lTimestamp);
                        }

                        // parse jsonsensors2
                        if (hasKeyToParse) {
                            // Holds the newest "t" across the reefer keys, or across the event
                            // keys when there is no reefer data. It becomes timestamp_coolunit and
                            // the age reference for every value written below.
                            String lastCoolingUnitUpdate = null;
                            if (jsonReefer != null && jsonReefer.length() > 0) {
                                // The first call passes null, so the first key with a "t" starts
                                // the running newest time.
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_REEFER_FUEL", jsonReefer, null, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_REEFER_ON", jsonReefer, lastCoolingUnitUpdate, null, null);

                                // Expands to BD_REEFER_SETPOINT_1 to BD_REEFER_SETPOINT_6; with no
                                // singularName, even index 1 keeps its suffix.
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_REEFER_SETPOINT_", jsonReefer, lastCoolingUnitUpdate, 6, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_REEFER_POWER_ELECTRIC_1", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_REEFER_RUN_CONTINUOUS_1", jsonReefer, lastCoolingUnitUpdate, null, null);

                                // Index 1 uses the bare BD_REEFER_OPERATING_MODE, then _2 and _3
                                // are appended.
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_REEFER_OPERATING_MODE_", jsonReefer, lastCoolingUnitUpdate, 3, "BD_REEFER_OPERATING_MODE");
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_REEFER_RETURN_AIR", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_REEFER_RETURN_AIR_2", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_REEFER_RETURN_AIR_3", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_REEFER_RETURN_AIR_9", jsonReefer, lastCoolingUnitUpdate, null, null);

                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_REEFER_SUPPLY_AIR", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_REEFER_SUPPLY_AIR_2", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_REEFER_SUPPLY_AIR_3", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_REEFER_SUPPLY_AIR_4", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_REEFER_SUPPLY_AIR_9", jsonReefer, lastCoolingUnitUpdate, null, null);

                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_REEFER_EVAPORATOR_COIL_", jsonReefer, lastCoolingUnitUpdate, 3, "BD_REEFER_EVAPORATOR_COIL");
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_TEMP_AMBIENT", jsonReefer, lastCoolingUnitUpdate, null, null);

                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_REEFER_OPERATING_HOURS", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_REEFER_SWITCH_ON_HOURS", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_REEFER_STANDBY_HOURS", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_CARRIER_ALARMS", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_CARRIER_WARNINGS", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_CARRIER_INFOS", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_TK_ALARMS", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_TK_WARNINGS", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_TK_INFOS", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_MITSUBISHI_ALARMS", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_MITSUBISHI_WARNINGS", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_MITSUBISHI_INFOS", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_FRIGOBLOCK_ALARMS", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_FRIGOBLOCK_WARNINGS", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_FRIGOBLOCK_INFOS", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_TRS_ALARMS", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_TRS_WARNINGS", jsonReefer, lastCoolingUnitUpdate, null, null);
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_TRS_INFOS", jsonReefer, lastCoolingUnitUpdate, null, null);
                            } else if (jsonEvent != null && jsonEvent.length() > 0) {
                                // Reached only when REEFER is missing or empty. With reefer data,
                                // event timestamps do not move the reference, although event
                                // values are still checked against it below.
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_FUEL_ABSOLUTE", jsonEvent, null, null, null);
                                // Covers BD_DOOR_OPEN, BD_DOOR_OPEN_2 and BD_DOOR_OPEN_3.
                                lastCoolingUnitUpdate = updateMasteTimestamp("BD_DOOR_OPEN_", jsonEvent, lastCoolingUnitUpdate, 3, "BD_DOOR_OPEN");
                            }
                            // Remains null when no key in the group had a "t"; the values below
                            // are then written without an age check.
                            Date lTimestampCoolingUnit = null;
                            if (lastCoolingUnitUpdate != null) {
                                lTimestampCoolingUnit = DateTimeUtils.parseMachineReadableDateTime(lastCoolingUnitUpdate);
                                tempAsset.insertItem(new FvDataString("timestamp_coolunit", lastCoolingUnitUpdate));
                            }

                            // Event values are written whenever an EVENT object exists, whether or
                            // not it fed the reference time.
                            if (jsonEvent != null) {
                                // With valueCount null and minValue 0, the key is read once, as
                                // given.
                                parseTempValues("BD_FUEL_ABSOLUTE", 0, null, tempAsset, jsonEvent, null, lTimestampCoolingUnit);
                                parseTempValues("BD_DOOR_OPEN_", 0, 3, tempAsset, jsonEvent, "BD_DOOR_OPEN", lTimestampCoolingUnit);
                            }

                            // Tank volume is written only for items that already got a list from
                            // reefer or event keys. It is passed a null reference, so it is never
                            // dropped for age.
                            if (jsonListItem.has("ASSET")) {
                                jsonAsset = jsonListItem.getJSONObject("ASSET");
                                if (jsonAsset != null) {
                                    parseTempValues("TANK_VOLUME", 0, null, tempAsset, jsonAsset, null, null);
                                }
                            }

                            // Written in the same order as the timestamp pass; that order decides
                            // which value wins where two keys share a signal name.
                            if (jsonReefer != null && jsonReefer.length() > 0) {
                                parseTempValues("BD_REEFER_FUEL", 0, null, tempAsset, jsonReefer, null, lTimestampCoolingUnit);
                                parseTempValues("BD_REEFER_ON", 0, null, tempAsset, jsonReefer, null, lTimestampCoolingUnit);
                                parseTempValues("BD_REEFER_SETPOINT_", 0, 6, tempAsset, jsonReefer, null, lTimestampCoolingUnit);
                                parseTempValues("BD_REEFER_POWER_ELECTRIC_1", 0, null, tempAsset, jsonReefer, null, lTimestampCoolingUnit);
                                parseTempValues("BD_REEFER_RUN_CONTINUOUS_1", 0, null, tempAsset, jsonReefer, null, lTimestampCoolingUnit);
                                parseTempValues("BD_REEFER_OPERATING_MODE_", 0, 3, tempAsset, jsonReefer, "BD_REEFER_OPERATING_MODE", lTimestampCoolingUnit);
                                parseTempValues("BD_REEFER_RETURN_AIR", 0, null, tempAsset, jsonReefer, null, lTimestampCoolingUnit);
                                parseTempValues("BD_REEFER_RETURN_AIR_2", 0, null, tempAsset, jsonReefer, null, lTimestampCoolingUnit);
                                parseTempValues("BD_REEFER_RETURN_AIR_3", 0, null, tempAsset, jsonReefer, null, lTimestampCoolingUnit);
                                parseTempValues("BD_REEFER_RETURN_AIR_9", 0, null, tempAsset, jsonReefer, null, lTimestampCoolingUnit);
                                parseTempValues("BD_REEFER_SUPPLY_AIR", 0, null, tempAsset, jsonReefer, null, lTimestampCoolingUnit);
                                parseTempValues("BD_REEFER_SUPPLY_AIR_2", 0, null, tempAsset, jsonReefer, null, lTimestampCoolingUnit);
                                parseTempValues("BD_REEFER_SUPPLY_AIR_3", 0, null, tempAsset, jsonReefer, null, lTimestampCoolingUnit);
                                parseTempValues("BD_REEFER_SUPPLY_AIR_4", 0, null, tempAsset, jsonReefer, null, lTimestampCoolingUnit);
                                parseTempValues("BD_REEFER_SUPPLY_AIR_9", 0, null, tempAsset, jsonReefer, null, lTimestampCoolingUnit);
                                parseTempValues("BD_REEFER_EVAPORATOR_COIL_", 0, 3, tempAsset, jsonReefer, "BD_REEFER_EVAPORATOR_COIL", lTimestampCoolingUnit);
                                parseTempValues("BD_TEMP_AMBIENT", 0, null, tempAsset, jsonReefer, null, lTimestampCoolingUnit);
                                parseTempValues("BD_REEFER_OPERATING_HOURS", 0, null, tempAsset, jsonReefer, null, lTimestampCoolingUnit);
                                parseTempValues("BD_REEFER_SWITCH_ON_HOURS", 0, null, tempAsset, jsonReefer, null, lTimestampCoolingUnit);
                                parseTempValues("BD_REEFER_STANDBY_HOURS", 0, null, tempAsset, jsonReefer, null, lTimestampCoolingUnit);
                                // Each alert array goes under alarm_, warning_ or info_ names,
                                // with the maker's letter code as a prefix on each element.
                                parseTempAlertArray("BD_CARRIER_ALARMS", "alarm_", tempAsset, jsonReefer, lTimestampCoolingUnit, "c");
                                parseTempAlertArray("BD_CARRIER_WARNINGS", "warning_", tempAsset, jsonReefer, lTimestampCoolingUnit, "c");
                                parseTempAlertArray("BD_CARRIER_INFOS", "info_", tempAsset, jsonReefer, lTimestampCoolingUnit, "c");
                                parseTempAlertArray("BD_TK_ALARMS", "alarm_", tempAsset, jsonReefer, lTimestampCoolingUnit, "t");
                                parseTempAlertArray("BD_TK_WARNINGS", "warning_", tempAsset, jsonReefer, lTimestampCoolingUnit, "t");
                                parseTempAlertArray("BD_TK_INFOS", "info_", tempAsset, jsonReefer, lTimestampCoolingUnit, "t");
                                parseTempAlertArray("BD_MITSUBISHI_ALARMS", "alarm_", tempAsset, jsonReefer, lTimestampCoolingUnit, "m");
                                parseTempAlertArray("BD_MITSUBISHI_WARNINGS", "warning_", tempAsset, jsonReefer, lTimestampCoolingUnit, "m");
                                parseTempAlertArray("BD_MITSUBISHI_INFOS", "info_", tempAsset, jsonReefer, lTimestampCoolingUnit, "m");
                                parseTempAlertArray("BD_FRIGOBLOCK_ALARMS", "alarm_", tempAsset, jsonReefer, lTimestampCoolingUnit, "fb");
                                parseTempAlertArray("BD_FRIGOBLOCK_WARNINGS", "warning_", tempAsset, jsonReefer, lTimestampCoolingUnit, "fb");
                                parseTempAlertArray("BD_FRIGOBLOCK_INFOS", "info_", tempAsset, jsonReefer, lTimestampCoolingUnit, "fb");
                                parseTempAlertArray("BD_TRS_ALARMS", "alarm_", tempAsset, jsonReefer, lTimestampCoolingUnit, "trs");
                                parseTempAlertArray("BD_TRS_WARNINGS", "warning_", tempAsset, jsonReefer, lTimestampCoolingUnit, "trs");
                                parseTempAlertArray("BD_TRS_INFOS", "info_", tempAsset, jsonReefer, lTimestampCoolingUnit, "trs");
                            }
                        }

                        // Set to "0" once, after the first list is filled, so it follows
                        // temp_asset_0 in int_temperatures; later lists leave it as is.
                        if (signalState == null) { // set to ok
                            signalState = new FvDataString("signal_state", "0");
                            intTemperatures.insertItem(signalState);
                        }
                    }

                    // only support 6 more box sensors
                    if (jsonTemperatures != null && jsonTemperatures.length() > 0) {
                        // A second list for BD_TEMP7 to BD_TEMP12, opened only if at least one of
                        // them is present. It carries the same asset fields as the first list.
                        FvDataList tempAsset2 = null;
                        for (int index2 = 7; index2 <= 12; index2++) {
                            if (jsonTemperatures.has(String.format("BD_TEMP%d", index2))) {
                                // Takes the next counter value, after the first list of the same
                                // item if that one was made.
                                tempAsset2 = new FvDataList(String.format("temp_asset_%d", tempAssetFvDataIdx++));
                                intTemperatures.insertItem(tempAsset2);
                                break;
                            }
                        }
                        if (tempAsset2 != null) {
                            String assetType = (isTruck) ? "Truck" : "Trailer";
                            tempAsset2.insertItem(new FvDataString("asset_type", assetType));
                            tempAsset2.insertItem(new FvDataString("asset_name", assetName));
                            tempAsset2.insertItem(new FvDataString("asset_id", assetId));
                            // 1 marks the second sensor list of the same asset.
                            tempAsset2.insertItem(new FvDataString("asset_reader_idx", "1"));
                            tempAsset2.insertItem(new FvDataString("asset_connection", (index == 0) ? "local" : "remote"));
                            tempAsset2.insertItem(new FvDataString("obu_sn", obuSerialNumber));
                            tempAsset2.insertItem(new FvDataString("obu_type", obuType));

                            // Computes its own newest time, over sensors 7 to 12 only, so these
                            // values are aged against their own group.
                            String mastLastSensorUpdate = null;
                            for (int i = 7; i <= 12; i++) {
                                mastLastSensorUpdate = updateMasteTimestamp(String.format("BD_TEMP%d", i), jsonTemperatures, mastLastSensorUpdate, null, null);
                            }
                            Date lTimestamp = null;
                            if (mastLastSensorUpdate != null) {
                                lTimestamp = DateTimeUtils.parseMachineReadableDateTime(mastLastSensorUpdate);

                                tempAsset2.insertItem(new FvDataString("timestamp", mastLastSensorUpdate));
                            }
                            // minValue 6 and valueCount 12 read BD_TEMP7 to BD_TEMP12 into T1 to
                            // T6 of this list.
                            parseTempValues("BD_TEMP", 6, 12, tempAsset2, jsonTemperatures, null, lTimestamp);

                            // Covers items that have only sensors 7 to 12, where no first list was
                            // made.
                            if (signalState == null) { // set to ok
                                signalState = new FvDataString("signal_state", "0");
                                intTemperatures.insertItem(signalState);
                            }
                        }
                    }
                }
                // No item produced a list, which includes an empty "list" array.
                if (signalState == null) { // no asset with data found
                    signalState = new FvDataString("signal_state", "1");
                    intTemperatures.insertItem(signalState);
                }
            } else {
                // A null JSON object is reported with the same state as a failed parse.
                signalState = new FvDataString("signal_state", "2");
                intTemperatures.insertItem(signalState);
            }
        } catch (Exception e) {
            // Lists already inserted stay in the output; only the state becomes "2". It is added
            // as a new entry, or the existing entry's value is changed, so there is still one
            // signal_state.
            Trace.e(TAG, "restDataParserTermperatures::parseRestData: exception trying to parse restData", e);
            if (signalState == null) {
                intTemperatures.insertItem(new FvDataString("signal_state", "2"));
            } else {
                signalState.mValue = "2";
            }
        }

        return output;
    }

    /**
     * Returns the newest "t" string among the keys named by jsonKey, valueCount and singularName, or
     * lastUpdate if none is newer. It returns null when neither lastUpdate nor any key has a "t".
     */
    private String updateMasteTimestamp(String jsonKey, JSONObject jsonSource, String lastUpdate, Integer valueCount, String singularName) throws Exception {
        // Parsed form of the running newest time, used for the comparison.
        Date lDateLastUpdate = null;

        if (lastUpdate != null) {
            lDateLastUpdate = DateTimeUtils.parseMachineReadableDateTime(lastUpdate);
        }

        // A null valueCount makes one pass, with jsonKey itself as the key.
        final int count = (valueCount != null) ? valueCount : 1;
        for (int index = 1; index <= count; index++) {
            // Without valueCount, the key is jsonKey itself. With it, the key is jsonKey plus the
            // index, except that index 1 uses singularName when one is given.
            // ("BD_REEFER_OPERATING_MODE_", 3, "BD_REEFER_OPERATING_MODE") gives
            // BD_REEFER_OPERATING_MODE, BD_REEFER_OPERATING_MODE_2 and BD_REEFER_OPERATING_MODE_3.
            String key = (index == 1 && singularName != null) ? singularName : ((valueCount != null) ? String.format("%s%d", jsonKey, index) : jsonKey);
            // Absent keys are skipped. A key whose value is not an object makes getJSONObject
            // throw, which ends the whole parse through the caller's catch.
            JSONObject jsonKeyObject = (jsonSource.has(key)) ? jsonSource.getJSONObject(key) : null;

            if (jsonKeyObject != null && jsonKeyObject.has("t")) {

                String timestamp = jsonKeyObject.getString("t");
                if (timestamp != null) {
                    Date lTimestamp = DateTimeUtils.parseMachineReadableDateTime(timestamp);
                    // A key replaces the running result when there is no parsed running time yet,
                    // or when its time is strictly later; on a tie, the earlier key's string is
                    // kept. When lDateLastUpdate is null, the key's string is taken without any
                    // comparison.
                    if (lDateLastUpdate == null || (lTimestamp != null && lDateLastUpdate != null && lDateLastUpdate.getTime() < lTimestamp.getTime())) {
                        lastUpdate = timestamp;
                        lDateLastUpdate = lTimestamp;
                    }
                }
            }
        }
        // Returns the string rather than the Date; callers write it unchanged and parse it again
        // for the age check.
        return lastUpdate;
    }

    /**
     * Writes the "v" of each selected key into rowDataList under its KEY_MAP name, replacing any
     * earlier entry of that name. A key is written only if it has both "t" and "v" and, when
     * lTimestamp is given, its "t" is no more than 25 minutes older than lTimestamp.
     */
    private void parseTempValues(String jsonKey, int minValue, Integer valueCount, FvDataList rowDataList, JSONObject jsonSource, String singularName, Date lTimestamp) throws Exception {
        final int count = (valueCount != null) ? valueCount : 1;
        // minValue is an exclusive lower bound and valueCount an inclusive upper bound. For
        // example, ("BD_TEMP", 6, 12) reads BD_TEMP7 to BD_TEMP12. A null valueCount reads the key
        // jsonKey once.
        for (int index = minValue + 1; index <= count; index++) {
            String key = (index == 1 && singularName != null) ? singularName : ((valueCount != null) ? String.format("%s%d", jsonKey, index) : jsonKey);
            JSONObject jsonKeyObject = (jsonSource.has(key)) ? jsonSource.getJSONObject(key) : null;

            if (jsonKeyObject != null) {
                // first: map key
                String mapKey = KEY_MAP.get(key);
                // Unmapped keys are logged and skipped rather than written under their raw name.
                if (mapKey == null) {
                    Trace.w(TAG, "No mapping found for key: " + key);
                    continue;
                }

                if (jsonKeyObject.has("t")) {
                    String timestamp = jsonKeyObject.getString("t");
                    boolean shouldPublish = true;
                    // 25 * 60 * 1000 is 1,500,000 ms. With the reference at minute 40, a value
                    // stamped at minute 15 is kept (40 − 25 is not greater than 15), and one at
                    // minute 14 is dropped. Values newer than the reference are always kept.
                    if (lTimestamp != null) { // discard values older than 25 minutes
                        final long timestampLong = DateTimeUtils.parseMachineReadableDateTime(timestamp).getTime();
                        final long intervalLong = 25 * 60 * 1000;
                        if (lTimestamp.getTime() - intervalLong > timestampLong) {
                            shouldPublish = false;
                        }
                    }
                    if (shouldPublish) {
                        if (jsonKeyObject.has("v")) {
                            String value = jsonKeyObject.getString("v");
                            // replaceOrInsertItem lets a later key with the same mapped name
                            // overwrite an earlier one in the list.
                            rowDataList.replaceOrInsertItem(new FvDataString(mapKey, value));
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the string array "v" of jsonKey as key0, key1, and so on, plus keyCount. Each element
     * gets prefix in front. The same 25-minute age rule applies.
     */
    private void parseTempAlertArray(String jsonKey, String key, FvDataList rowDataList, JSONObject jsonSource, Date lTimestamp, String prefix) throws Exception {
        // A null source writes nothing.
        if (jsonSource != null) {
            JSONObject jsonKeyObject = (jsonSource.has(jsonKey)) ? jsonSource.getJSONObject(jsonKey) : null;

            // As in parseTempValues, a key without "t" writes nothing at all.
            if (jsonKeyObject != null && jsonKeyObject.has("t")) {
                String timestamp = jsonKeyObject.getString("t");
                boolean shouldPublish = true;
                if (lTimestamp != null) { // discard values older than 25 minutes
                    final long timestampLong = DateTimeUtils.parseMachineReadableDateTime(timestamp).getTime();
                    final long intervalLong = 25 * 60 * 1000;
                    if (lTimestamp.getTime() - intervalLong > timestampLong) {
                        shouldPublish = false;
                    }
                }
                if (shouldPublish) {
                    if (jsonKeyObject.has("v")) {
                        // "v" must be an array here; any other type makes getJSONArray throw into
                        // the caller's catch.
                        JSONArray alerts = jsonKeyObject.getJSONArray("v");
                        int index;
                        for (index = 0; index < alerts.length(); index++) {
                            String element = alerts.getString(index);
                            element = (prefix != null) ? prefix + element : element;
                            // For example, BD_CARRIER_ALARMS with v ["A", "B"], key "alarm_" and
                            // prefix "c" gives alarm_0 = cA, alarm_1 = cB and alarm_count = 2.
                            rowDataList.insertItem(new FvDataString(String.format("%s%d", key, index), element));
                        }
                        // The count is written even for an empty array, as a count of 0 with no
                        // indexed entries.
                        rowDataList.insertItem(new FvDataString(String.format("%scount", key), String.format("%d", alerts.length())));
                    }
                }
            }
        }
    }
}
