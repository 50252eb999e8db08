/*
 * Converts a JSON temperature-chart response into a TemperatureLog with two entry lists: list 0
 * for sensors 1–6 and list 1 for sensors 7–12. parse first checks the response context when asked
 * to, then finds the records array. It scans every record once to learn which sensor module
 * reports anywhere. Only then does it build entries from each record's event, reefer and
 * temperature data. The outcome kind is also left in mType for the caller to read after parse
 * returns. loadJSONFromAsset supplies a response object read from the bundled tempchart.json
 * asset.
 */
package com.solmetor.lib.proxy.common.appmgr;

import android.content.Context;

import com.torlerel.android.util.DateTimeUtils;
import com.solmetor.lib.proxy.common.appmgr.handler.TemperaturesChartHandler;

import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogEntry;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class for parsing temperature chart responses; tempchart.json can be loaded from the assets as test data
 */

public class TempChartJsonResponseParser {

    /**
     * Outcome of the most recent parse call: WRONG_CTX, NO_DATA_RECEIVED, DATA_RECEIVED or
     * DATA_ERROR. parse leaves it untouched when the response is null, so an earlier value can
     * remain.
     */
    public TemperaturesChartHandler.ResponseType mType;

    public TempChartJsonResponseParser(){

    }

    /**
     * Reads the asset into a buffer sized by available(), decodes it as UTF-8 and parses it into a
     * JSONObject. Returns null both when the asset cannot be read and when its text is not valid
     * JSON.
     */
    public JSONObject loadJSONFromAsset(Context ctx){
        JSONObject tempobj=null;
        String json = null;
        try {

            InputStream is = ctx.getAssets().open("tempchart.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        // A JSONException leaves tempobj null, so a malformed file yields the same null result as
        // a read failure.
        try {
            tempobj=new JSONObject(json);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return tempobj;
    }

    /**
     * Returns null for a null response, a context mismatch or a JSON structure error. Returns a
     * NO_DATA_RECEIVED log for an empty record list, and otherwise a DATA_RECEIVED log. nodeUid,
     * fromDate and toDate are only passed through to TemperatureLog.createInstance. asString
     * selects both the context check and where the records array is looked up.
     */
    public TemperatureLog parse(
            JSONObject response,
            String nodeUid,
            Date fromDate,
            Date toDate,
            String ctx,
            Context asset_ctx,
            boolean asString){

        TemperatureLog tmplog=null;

        JSONObject jActNode;
        JSONArray jActRecords;

        if (response != null) {

            boolean has_tm1 = false;
            boolean has_tm2 = false;
            ArrayList<TemperatureLogEntry> etrs1 = null;
            ArrayList<TemperatureLogEntry> etrs2 = null;

            try {

                // respCtx stays null when the response has no Ctx key. In string mode with a
                // non-null ctx, such a response therefore counts as the wrong context.
                String respCtx = null;
                if (response.has("Ctx")) {
                    respCtx = response.getString("Ctx");
                }

                // The context check runs only in string mode, and a null ctx disables it. Example:
                // ctx "a" against a response Ctx of "b" sets WRONG_CTX and returns null, because
                // tmplog is never assigned.
                if (asString && ctx != null && !ctx.equals(respCtx)) {
                    mType = TemperaturesChartHandler.ResponseType.WRONG_CTX;
                } else {

                    // In string mode the records sit at R[0].D.list; otherwise they are the
                    // top-level list. A missing key here throws JSONException, which the outer
                    // catch turns into DATA_ERROR.
                    if (asString) {
                        jActNode = response.getJSONArray("R").getJSONObject(0).getJSONObject("D");
                        jActRecords = jActNode.getJSONArray("list");
                    } else {
                        jActRecords = response.getJSONArray("list");
                    }

                    // An empty list returns early with a NO_DATA_RECEIVED log, and no entry lists
                    // are set on it.
                    if (jActRecords.length() == 0) {
                        mType = TemperaturesChartHandler.ResponseType.NO_DATA_RECEIVED;
                        return TemperatureLog.createInstance(nodeUid, fromDate, toDate, TemperatureLog.ResponseType.NO_DATA_RECEIVED);
                    } else {

                        JSONArray nodes_records = jActRecords;

                        // find out which temperature modules (sensors 1-6 and 7-12) deliver data at all
                        for (int tj = 0; tj < nodes_records.length(); tj++) {

                            // getJSONObject throws if an element is not an object, which aborts
                            // the whole parse as DATA_ERROR.
                            JSONObject jResponse_m = nodes_records.getJSONObject(tj);
                            if (jResponse_m != null) {

                                JSONObject temps = null;
                                if (jResponse_m.has("TEMPERATURES")) {
                                    // optJSONObject yields null when TEMPERATURES is not an
                                    // object, so such a record is ignored by this scan instead of
                                    // failing it.
                                    temps = jResponse_m.optJSONObject("TEMPERATURES");
                                }

                                if (temps != null) {
                                    // Each module is probed only until a first key is found. Later
                                    // records cannot unset the flag.
                                    if (has_tm1 == false) {
                                        for (int tk = 1; tk <= 6; tk++) {
                                            if (temps.has("BD_TEMP" + tk)) {
                                                has_tm1 = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (has_tm2 == false) {
                                        for (int tk = 7; tk <= 12; tk++) {
                                            if (temps.has("BD_TEMP" + tk)) {
                                                has_tm2 = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // Once both modules are known, the remaining records cannot change
                            // anything, so the scan stops early.
                            if (has_tm1 == true && has_tm2 == true) {
                                break;
                            }

                        }

                        // The lists are created only after the empty-list return, so they exist
                        // just for the DATA_RECEIVED path.
                        etrs1 = new ArrayList<>();
                        etrs2 = new ArrayList<>();

                        for (int j = 0; j < jActRecords.length(); j++) {
                            // A non-object element throws JSONException here too. This discards
                            // every entry built so far and reports DATA_ERROR.
                            JSONObject jResponse_m = jActRecords.getJSONObject(j);

                            // All per-record values are declared inside the loop, so a field
                            // missing from one record never inherits the previous record's value.
                            String sTime = null;

                            String sDesc = null;
                            Double tempb1a_setpoint1_reefer = null;
                            Double tempb1a_setpoint2_reefer = null;
                            Double tempb1a_setpoint3_reefer = null;
                            Double tempb1a_setpoint4_reefer = null;
                            Double tempb1a_setpoint5_reefer = null;
                            Double tempb1a_setpoint6_reefer = null;
                            Boolean tempb1a_isrefeeroon = null;
                            Boolean tempb1a_isdooropen = null;
                            Boolean tempb1b_isdooropen = null;
                            Boolean tempb1c_isdooropen = null;
                            Date timestamp = null;
                            Double tempb1a = null;
                            Double tempb1b = null;
                            Double tempb2a = null;
                            Double tempb2b = null;
                            Double tempb3a = null;
                            Double tempb3b = null;
                            Double tempb4a = null;
                            Double tempb4b = null;
                            Double tempb5a = null;
                            Double tempb5b = null;
                            Double tempb6a = null;
                            Double tempb6b = null;
                            Boolean has_tm1_data = false;
                            Boolean has_tm2_data = false;
                            Boolean has_reefer_data = false;
                            Boolean has_setpoints = false;

                            JSONObject jResponse_m_event = null;
                            // An EVENT value that is not an object is treated as if the key were
                            // absent.
                            try {
                                if (jResponse_m.has("EVENT")) {
                                    jResponse_m_event = jResponse_m.getJSONObject("EVENT");
                                }
                            } catch (JSONException ex) {
                                jResponse_m_event = null;
                            }

                            if (jResponse_m_event != null) {
                                try {
                                    try {
                                        if (jResponse_m_event.has("BD_TIME")) {
                                            sTime = jResponse_m_event.getString("BD_TIME");
                                        }
                                    } catch (JSONException ex) {
                                        sTime = null;
                                    }

                                    // A time string that DateTimeUtils cannot parse leaves
                                    // timestamp null. The entry is still built, just without a
                                    // time.
                                    try {
                                        timestamp = null;
                                        if (sTime != null) {
                                            timestamp = DateTimeUtils.parseMachineReadableDateTime(sTime);
                                        }
                                    } catch (ParseException ex) {
                                        ex.printStackTrace();
                                    }

                                    // This read has no try of its own, so a failure jumps to the
                                    // outer catch. That skips all three door states, which then
                                    // stay null.
                                    if (jResponse_m_event.has("AD_GPS_GEO_POSITION")) {
                                        sDesc = jResponse_m_event.getString("AD_GPS_GEO_POSITION");
                                    }

                                    try {
                                        // Door states 1 and 2 each have their own try, so one bad
                                        // value does not hide the other. Door state 3 relies on
                                        // the outer catch. Any door key found marks the record as
                                        // having reefer data, even though it comes from EVENT.
                                        if (jResponse_m_event.has("BD_DOOR_OPEN")) {
                                            tempb1a_isdooropen = Boolean.valueOf(
                                                    jResponse_m_event.getBoolean("BD_DOOR_OPEN"));
                                            has_reefer_data = true;
                                        }
                                    } catch (JSONException ex) {
                                        // an unreadable door state stays null
                                    }
                                    try {
                                        if (jResponse_m_event.has("BD_DOOR_OPEN_2")) {
                                            tempb1b_isdooropen = Boolean.valueOf(
                                                    jResponse_m_event.getBoolean("BD_DOOR_OPEN_2"));
                                            has_reefer_data = true;
                                        }
                                    } catch (JSONException ex) {
                                        // an unreadable door state stays null
                                    }
                                    if (jResponse_m_event.has("BD_DOOR_OPEN_3")) {
                                        tempb1c_isdooropen = Boolean.valueOf(
                                                jResponse_m_event.getBoolean("BD_DOOR_OPEN_3"));
                                        has_reefer_data = true;
                                    }
                                } catch (JSONException ex) {
                                    // the remaining event fields stay unset
                                }
                            }

                            JSONObject jResponse_m_reefer = null;
                            try {
                                if (jResponse_m.has("REEFER")) {
                                    jResponse_m_reefer = jResponse_m.getJSONObject("REEFER");
                                }
                            } catch (JSONException ex) {
                                jResponse_m_reefer = null;
                            }

                            if (jResponse_m_reefer != null) {
                                // Each of the six setpoints is read in its own try, so one
                                // unreadable setpoint leaves only its slot null.
                                int i = 1;
                                while (i <= 6) {
                                    try {
                                        if (jResponse_m_reefer.has("BD_REEFER_SETPOINT_" + i)) {
                                            switch (i) {
                                                case 1:
                                                    tempb1a_setpoint1_reefer = Double.valueOf(
                                                            jResponse_m_reefer.getDouble("BD_REEFER_SETPOINT_" + i));
                                                    break;
                                                case 2:
                                                    tempb1a_setpoint2_reefer = Double.valueOf(
                                                            jResponse_m_reefer.getDouble("BD_REEFER_SETPOINT_" + i));
                                                    break;
                                                case 3:
                                                    tempb1a_setpoint3_reefer = Double.valueOf(
                                                            jResponse_m_reefer.getDouble("BD_REEFER_SETPOINT_" + i));
                                                    break;
                                                case 4:
                                                    tempb1a_setpoint4_reefer = Double.valueOf(
                                                            jResponse_m_reefer.getDouble("BD_REEFER_SETPOINT_" + i));
                                                    break;
                                                case 5:
                                                    tempb1a_setpoint5_reefer = Double.valueOf(
                                                            jResponse_m_reefer.getDouble("BD_REEFER_SETPOINT_" + i));
                                                    break;
                                                case 6:
                                                    tempb1a_setpoint6_reefer = Double.valueOf(
                                                            jResponse_m_reefer.getDouble("BD_REEFER_SETPOINT_" + i));
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // This is reached only when getDouble succeeded,
                                            // because an exception skips it. has_setpoints
                                            // therefore means at least one setpoint actually
                                            // parsed.
                                            has_setpoints = true;
                                            has_reefer_data = true;
                                        }
                                    } catch (JSONException ex) {
                                        // an unreadable setpoint stays null
                                    }

                                    i++;
                                }

                                try {
                                    if (jResponse_m_reefer.has("BD_REEFER_ON")) {
                                        tempb1a_isrefeeroon = Boolean.valueOf(
                                                jResponse_m_reefer.getBoolean("BD_REEFER_ON"));
                                        has_reefer_data = true;
                                    }
                                } catch (JSONException ex) {
                                    tempb1a_isrefeeroon = null;
                                }
                            }

                            // records without temperatures are skipped
                            JSONObject temps = null;
                            try {
                                if (jResponse_m.has("TEMPERATURES")) {
                                    temps = jResponse_m.getJSONObject("TEMPERATURES");
                                }
                            } catch (JSONException ex) {
                                continue;
                            }

                            if (temps == null) {
                                continue;
                            }

                            // Sensors are read only for modules found in the first pass. When
                            // has_tm1 is false, no record carries keys 1–6 anyway.
                            if (has_tm1 == true) {
                                for (int tk = 1; tk <= 6; tk++) {
                                    try {
                                        if (temps.has("BD_TEMP" + tk)) {
                                            switch (tk) {
                                                case 1:
                                                    // Values go through toString and then
                                                    // Double.valueOf, so both JSON numbers and numeric
                                                    // strings are accepted; for example "-18.5" becomes
                                                    // -18.5. A JSON null or non-numeric text throws
                                                    // NumberFormatException, which leaves that slot
                                                    // null.
                                                    tempb1a = Double.valueOf(temps.get("BD_TEMP" + tk).toString());
                                                    break;
                                                case 2:
                                                    tempb2a = Double.valueOf(temps.get("BD_TEMP" + tk).toString());
                                                    break;
                                                case 3:
                                                    tempb3a = Double.valueOf(temps.get("BD_TEMP" + tk).toString());
                                                    break;
                                                case 4:
                                                    tempb4a = Double.valueOf(temps.get("BD_TEMP" + tk).toString());
                                                    break;
                                                case 5:
                                                    tempb5a = Double.valueOf(temps.get("BD_TEMP" + tk).toString());
                                                    break;
                                                case 6:
                                                    tempb6a = Double.valueOf(temps.get("BD_TEMP" + tk).toString());
                                                    break;
                                            }
                                            // This is set only if the value parsed. A record with
                                            // only unreadable module 1 values therefore counts as
                                            // having no module 1 data.
                                            has_tm1_data = true;
                                        }
                                    } catch (JSONException | NumberFormatException ex) {
                                        // an unreadable temperature stays null
                                    }
                                }

                            }

                            if (has_tm2 == true) {
                                // Keys 7–12 map to slots 0–5 of the second array. For example,
                                // BD_TEMP9 lands in tempb3b, which is slot 2.
                                for (int tk = 7; tk <= 12; tk++) {
                                    try {
                                        if (temps.has("BD_TEMP" + tk)) {
                                            switch (tk) {
                                                case 7:
                                                    tempb1b = Double.valueOf(temps.get("BD_TEMP" + tk).toString());
                                                    break;
                                                case 8:
                                                    tempb2b = Double.valueOf(temps.get("BD_TEMP" + tk).toString());
                                                    break;
                                                case 9:
                                                    tempb3b = Double.valueOf(temps.get("BD_TEMP" + tk).toString());
                                                    break;
                                                case 10:
                                                    tempb4b = Double.valueOf(temps.get("BD_TEMP" + tk).toString());
                                                    break;
                                                case 11:
                                                    tempb5b = Double.valueOf(temps.get("BD_TEMP" + tk).toString());
                                                    break;
                                                case 12:
                                                    tempb6b = Double.valueOf(temps.get("BD_TEMP" + tk).toString());
                                                    break;
                                            }
                                            has_tm2_data = true;
                                        }
                                    } catch (JSONException | NumberFormatException ex) {
                                        // an unreadable temperature stays null
                                    }
                                }

                            }

                            // A record goes to list 0 when it has its own module 1 readings. It
                            // also goes there when module 1 exists somewhere and this record has
                            // reefer or door data, or when module 2 exists nowhere and the record
                            // has such data. Example: if only module 2 reports anywhere, a record
                            // with a door state but no readings goes only to list 1.
                            if ((has_tm1_data == true)
                                    || (has_tm1 == true && has_reefer_data == true)
                                    || (has_tm2 == false && has_reefer_data == true)) {

                                TemperatureLogEntry entry1 = new TemperatureLogEntry();
                                entry1.setTimestamp(timestamp);
                                entry1.setPositionDescription(sDesc);
                                // The door array always has three slots, in key order 1, 2, 3,
                                // with null for any state not read.
                                entry1.setDoorOpenStates(new Boolean[]{
                                        tempb1a_isdooropen,tempb1b_isdooropen,tempb1c_isdooropen
                                });
                                entry1.setCoolunitActive(tempb1a_isrefeeroon);
                                // The setpoint array is null unless at least one setpoint parsed.
                                // Otherwise it has six slots in key order, with null for any
                                // missing setpoint.
                                entry1.setSetpoints((has_setpoints)?new Double[]{tempb1a_setpoint1_reefer,
                                        tempb1a_setpoint2_reefer,
                                        tempb1a_setpoint3_reefer,
                                        tempb1a_setpoint4_reefer,
                                        tempb1a_setpoint5_reefer,
                                        tempb1a_setpoint6_reefer}:null);
                                // The temperature array is null when none of this module's sensors
                                // parsed. The entry can still exist because of reefer data.
                                entry1.setTemperatures((has_tm1_data)?new Double[]{tempb1a,tempb2a,
                                        tempb3a,tempb4a,tempb5a,tempb6a}:null);

                                etrs1.add(entry1);
                            }

                            // entry2 repeats the event and reefer values of entry1. A record that
                            // qualifies for both modules therefore appears in both lists with the
                            // same timestamp.
                            if ((has_tm2_data == true)
                                    || (has_tm2 == true && has_reefer_data == true)) {

                                TemperatureLogEntry entry2 = new TemperatureLogEntry();
                                entry2.setTimestamp(timestamp);
                                entry2.setPositionDescription(sDesc);
                                entry2.setDoorOpenStates(new Boolean[]{
                                        tempb1a_isdooropen,tempb1b_isdooropen,tempb1c_isdooropen
                                });
                                entry2.setCoolunitActive(tempb1a_isrefeeroon);
                                entry2.setSetpoints((has_setpoints)?new Double[]{tempb1a_setpoint1_reefer,
                                        tempb1a_setpoint2_reefer,
                                        tempb1a_setpoint3_reefer,
                                        tempb1a_setpoint4_reefer,
                                        tempb1a_setpoint5_reefer,
                                        tempb1a_setpoint6_reefer}:null);
                                entry2.setTemperatures((has_tm2_data)?new Double[]{tempb1b,tempb2b,
                                        tempb3b,tempb4b,tempb5b,tempb6b}:null);

                                etrs2.add(entry2);
                            }
                        }

                        // The log is created only after every record is processed. It can report
                        // DATA_RECEIVED with both lists empty when every record lacked
                        // TEMPERATURES.
                        tmplog = TemperatureLog.createInstance(nodeUid, fromDate, toDate, TemperatureLog.ResponseType.DATA_RECEIVED);
                        tmplog.setLogEntries(etrs1, 0);
                        tmplog.setLogEntries(etrs2, 1);

                        mType = TemperaturesChartHandler.ResponseType.DATA_RECEIVED;
                    }
                }

            }
            catch (JSONException ex){
                ex.printStackTrace();
                mType = TemperaturesChartHandler.ResponseType.DATA_ERROR;
            }
        }

        return tmplog;

    }

}
