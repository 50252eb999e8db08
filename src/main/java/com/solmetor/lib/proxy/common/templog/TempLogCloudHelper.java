/*
 * Builds the query for a temperature chart over a time window for one asset, parses the JSON
 * answer into a TemperatureLog, and maps the log's response type onto a request state.
 * buildRestRequest widens the window and whitelists the fields that parse later reads from the
 * EVENT, REEFER and TEMPERATURES objects of each row. parse first checks the context id, then
 * scans all rows once to learn which of two sensor groups (BD_TEMP1-6 and BD_TEMP7-12) occur at
 * all. It then builds one entry list per group. translateCloudResult turns the resulting response
 * type into a TempLogInterval state. All methods are static and keep no state between calls.
 */
package com.solmetor.lib.proxy.common.templog;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.android.util.RestRequest;

import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogEntry;
import eu.ralvara.common.model.templog.TempLogInterval;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only; no instance state, so calls may come in any order.
 */
public class TempLogCloudHelper {

    /**
     * fromTime and toTime are epoch milliseconds and are auto-unboxed, so passing null throws a
     * NullPointerException before any request is built.
     */
    public static RestRequest buildRestRequest(String tuid, Long fromTime, Long toTime) {

        StringBuilder fields = new StringBuilder();
        // The whitelist limits the response to these field groups; names ending in * are sent
        // verbatim as part of the list.
        fields.append("whitelist=EVENT_BD_TIME,TEMPERATURES");                                              // Zeitstempel und Temperaturen
        fields.append(",REEFER_BD_REEFER_SETPOINT_*");                                                      // Sollwerte
        fields.append(",EVENT_BD_DOOR_OPEN*");                                                              // Tuer auf
        fields.append(",REEFER_BD_REEFER_ON");                                                              // Kuehlaggregat an
        fields.append(",EVENT_AD_GPS_GEO_POSITION");

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // Formatting in UTC makes the appended literal ".000Z" a correct UTC suffix; the pattern
        // has no milliseconds, so sub-second parts are dropped rather than rounded.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The window is widened by 5 s on each side, e.g. fromTime at 12:00:03.750 UTC becomes
        // 11:59:58.750 and is sent as "…T11:59:58.000Z", so the bound moves back a little more
        // than 5 s.
        String from = dateFormat.format(new Date(fromTime - 5000)) + ".000Z";
        long queryEndTime = toTime + 5000;
        // DateFormat.format(Object) accepts a Number as epoch milliseconds, so the boxed long is
        // formatted like a Date here.
        String to = dateFormat.format(queryEndTime) + ".000Z";

        // Both comparisons are strict, so rows exactly on a widened bound are excluded.
        String filter = "[EVENT_BD_TIME] > '" + from + "' AND [EVENT_BD_TIME] < '" + to + "'";
        String urlContent = "/REST/v1/assets/" + tuid + "/reportingData/temperatureChart?filter=" + filter + "&" + fields.toString();

        return new RestRequest("ReqTempLog", urlContent);
    }

    /**
     * Returns null when jo is null; otherwise returns a log whose response type is WRONG_CTX,
     * NO_DATA_RECEIVED, DATA_RECEIVED or DATA_ERROR. queryStartTime and queryEndTime are only
     * passed through to the created log.
     */
    public static TemperatureLog parse(JSONObject jo, String tuid, Date queryStartTime, Date queryEndTime, String ctxID, boolean checkForCtxParam) {
        TemperatureLog result = null;
        JSONArray responseArray;
        JSONObject responseObject;
        JSONObject joEvent;
        JSONObject joTemperatures;
        JSONObject joReefer;
        Date timeStamp;
        String timeStampString;
        JSONArray jaList = null;
        String gps;
        if (jo != null) {
            try {
                String ctxIdFromResponse = null;
                // A response without "Ctx" leaves ctxIdFromResponse null, which then matches only
                // when checking is off or no ctxID was given.
                if (jo.has("Ctx")) {
                    ctxIdFromResponse = jo.getString("Ctx");
                }
                // Example: checkForCtxParam true, ctxID "a", response Ctx "b" or absent → equals
                // is false → WRONG_CTX. A null ctxID accepts any response.
                if (!checkForCtxParam || ctxID == null || ctxID.equals(ctxIdFromResponse)) {
                    // With checking on, the list sits at R[0].D.list; otherwise "list" is a
                    // top-level key. A missing key in either layout throws JSONException and ends
                    // in DATA_ERROR.
                    if (checkForCtxParam) {

                        // Get the array containing the RestResponse objects
                        responseArray = jo.getJSONArray("R");

                        // The RestResponse with index 0 contains all the data.
                        responseObject = responseArray.getJSONObject(0);

                        // Get the object containing the data
                        JSONObject joD = responseObject.getJSONObject("D");

                        // Get the array with the data list
                        jaList = joD.getJSONArray("list");

                    } else {

                        // Get the array with the data list
                        jaList = jo.getJSONArray("list");
                    }
                    // An empty list yields NO_DATA_RECEIVED with no entry lists set.
                    if (jaList.length() == 0) {
                        result = TemperatureLog.createInstance(tuid, queryStartTime, queryEndTime, TemperatureLog.ResponseType.NO_DATA_RECEIVED);
                    } else {

                        // Pruefen, ob mindestens einmal TEMPERATURES/BD_TEMP[n] mit n von 1 bis 6
                        // bzw. mit n von 7 bis 12 vorkommt.
                        boolean hasOne = false;
                        // The first pass over all rows sets these two flags; they decide later
                        // whether a group's temperatures are read at all and which group gets rows
                        // that carry only door, setpoint or cooling values.
                        boolean hasTwo = false;
                        for (int j = 0; j < jaList.length(); j++) {
                            JSONObject curObj = null;
                            // A list element that is not an object throws here, outside the
                            // per-row try blocks, so the whole parse ends in DATA_ERROR.
                            curObj = jaList.getJSONObject(j);
                            if (curObj != null) {
                                JSONObject temperatures = null;
                                temperatures = curObj.has("TEMPERATURES") ? curObj.getJSONObject("TEMPERATURES") : null;
                                if (temperatures != null) {
                                    if (!hasOne) {
                                        for (int i = 1; i <= 6; i++) {
                                            if (temperatures.has("BD_TEMP" + i)) {
                                                hasOne = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!hasTwo) {
                                        for (int i = 7; i <= 12; i++) {
                                            if (temperatures.has("BD_TEMP" + i)) {
                                                hasTwo = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // Once both groups have been seen, the remaining rows cannot change
                            // the flags, so the scan stops early.
                            if (hasOne == true && hasTwo == true) {
                                break;
                            }
                        }

                        // entries1 becomes entry list 0 and entries2 entry list 1 of the result.
                        ArrayList<TemperatureLogEntry> entries1 = new ArrayList<TemperatureLogEntry>();
                        ArrayList<TemperatureLogEntry> entries2 = new ArrayList<TemperatureLogEntry>();

                        for (int i = 0; i < jaList.length(); i++) {
                            JSONObject jsonObject = jaList.getJSONObject(i);
                            timeStampString = null;
                            timeStamp = null;
                            gps = null;
                            // Arrays are created anew for each row because the entries keep these
                            // references; the entries of both groups for the same row share the
                            // door and setpoint arrays.
                            Boolean[] bDoorOpenArray = new Boolean[3];
                            Boolean reeferOn = null;
                            Double[] setpointArray = new Double[6];
                            Double[] temps1 = new Double[6];
                            Double[] temps2 = new Double[6];
                            // Decides whether an entry stores setpointArray or null.
                            boolean hasSetpoints = false;
                            // Mindestens ein Wert (Tuer, Sollwert oder Kuehlaggregat) vorhanden
                            boolean hasValues = false;

                            // Einträge ohne TEMPERATURES-Objekt werden bei der Erstellung des Logs ignoriert.

                            try {

                                // Получить объект EVENT
                                joEvent = jsonObject.has("EVENT") ? jsonObject.getJSONObject("EVENT") : null;
                                // EVENT, REEFER and TEMPERATURES each have their own try block, so
                                // a bad value in one object does not drop the others.
                                if (joEvent != null) {
                                    // Получить время события
                                    try {
                                        timeStampString = joEvent.has("BD_TIME") ? joEvent.getString("BD_TIME") : null;
                                    } catch (JSONException e) {
                                        timeStampString = null;
                                    }
                                    if (timeStampString != null) {
                                        try {
                                            // An unparsable BD_TIME leaves the timestamp null, but
                                            // the row is still used and may produce entries with a
                                            // null timestamp.
                                            timeStamp = DateTimeUtils.parseMachineReadableDateTime(timeStampString);
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                            timeStamp = null;
                                        }
                                    }
                                    // This read has no inner try, so a JSONException here jumps to
                                    // the EVENT catch and all door states stay null.
                                    gps = joEvent.has("AD_GPS_GEO_POSITION") ? joEvent.getString("AD_GPS_GEO_POSITION") : null;

                                    // Состояние двери 1
                                    try {
                                        if (joEvent.has("BD_DOOR_OPEN")) {
                                            // org.json's getBoolean accepts true/false and the
                                            // strings "true"/"false"; any other value throws, is
                                            // swallowed, and leaves this slot null.
                                            bDoorOpenArray[0] = joEvent.getBoolean("BD_DOOR_OPEN");
                                            hasValues = true;
                                        }
                                    } catch (JSONException e) {
                                        // Пока ничего не делаем
                                    }

                                    // Состояние двери 2
                                    try {
                                        if (joEvent.has("BD_DOOR_OPEN_2")) {
                                            bDoorOpenArray[1] = joEvent.getBoolean("BD_DOOR_OPEN_2");
                                            hasValues = true;
                                        }
                                    } catch (JSONException e) {
                                        // Пока ничего не делаем
                                    }

                                    // Состояние двери 3
                                    if (joEvent.has("BD_DOOR_OPEN_3")) {
                                        // Unlike doors 1 and 2, a bad BD_DOOR_OPEN_3 value jumps
                                        // to the EVENT catch; values already read stay set.
                                        bDoorOpenArray[2] = joEvent.getBoolean("BD_DOOR_OPEN_3");
                                        hasValues = true;
                                    }

                                }
                            } catch (JSONException e) {
                                // Например, произошла ошибка синтаксического анализа
                                // Пока ничего не делаем
                            }

                            // Setpoints go into slots 0-5 for BD_REEFER_SETPOINT_1-6; a missing or
                            // unreadable key leaves its slot null.
                            try {
                                // Получить значения REEFER
                                joReefer = jsonObject.has("REEFER") ? jsonObject.getJSONObject("REEFER") : null;
                                if (joReefer != null) {
                                    //Получить значения объекта setpoint
                                    Double setpoint;
                                    for (int j = 1; j <= 6; j++) {
                                        try {
                                            // getDouble accepts numbers and numeric strings;
                                            // failures fall to the catch, which stores null for
                                            // that slot.
                                            setpoint = joReefer.has("BD_REEFER_SETPOINT_" + j) ? joReefer.getDouble("BD_REEFER_SETPOINT_" + j) : null;
                                            if (setpoint != null) {
                                                hasSetpoints = true;
                                                hasValues = true;
                                            }
                                        } catch (JSONException e) {
                                            setpoint = null;
                                        }
                                        setpointArray[j - 1] = setpoint;
                                    }

                                    //Получить значение, действует ли охлаждение
                                    if (joReefer.has("BD_REEFER_ON")) {
                                        // A non-boolean BD_REEFER_ON jumps to the REEFER catch;
                                        // setpoints read before it are kept.
                                        reeferOn = joReefer.getBoolean("BD_REEFER_ON");
                                        hasValues = true;
                                    }
                                }
                            } catch (JSONException e) {
                                // Например, произошла ошибка синтаксического анализа
                                // Пока ничего не делаем
                            }

                            try {
                                // возьмите объект TEMPERATURES
                                joTemperatures = jsonObject.has("TEMPERATURES") ? jsonObject.getJSONObject("TEMPERATURES") : null;
                                // Without a TEMPERATURES object a row adds no entry to either
                                // group, even when door, setpoint or cooling values were read.
                                if (joTemperatures != null) {

                                    // get values of temperature[1-12]
                                    boolean hasTemps1 = false;
                                    boolean hasTemps2 = false;
                                    // A group is read only if the first pass found it in some row,
                                    // so its array stays all null otherwise.
                                    if (hasOne == true) {
                                        for (int j = 1; j <= 6; j++) {
                                            try {
                                                if (joTemperatures.has("BD_TEMP" + j)) {
                                                    // Converting via toString accepts both numbers and
                                                    // numeric strings; a JSON null or text such as "abc"
                                                    // throws NumberFormatException, which is swallowed,
                                                    // so the slot stays null and hasTemps1 is not set by
                                                    // it.
                                                    temps1[j - 1] = Double.valueOf(joTemperatures.get("BD_TEMP" + j).toString());
                                                    hasTemps1 = true;
                                                } else {
                                                    temps1[j - 1] = null;
                                                }
                                            } catch (JSONException | NumberFormatException e) {
                                                // Например, произошла ошибка синтаксического анализа
                                                // Пока ничего не делаем
                                            }
                                        }
                                    }
                                    if (hasTwo == true) {
                                        for (int j = 7; j <= 12; j++) {
                                            try {
                                                if (joTemperatures.has("BD_TEMP" + j)) {
                                                    // j - 7 maps BD_TEMP7 to slot 0 and BD_TEMP12 to
                                                    // slot 5.
                                                    temps2[j - 7] = Double.valueOf(joTemperatures.get("BD_TEMP" + j).toString());
                                                    hasTemps2 = true;
                                                } else {
                                                    temps2[j - 7] = null;
                                                }
                                            } catch (JSONException | NumberFormatException e) {
                                                // Например, произошла ошибка синтаксического анализа
                                                // Пока ничего не делаем
                                            }
                                        }
                                    }

                                    // Проверка, есть ли интересующие значения
                                    if (hasTemps1 == true || (hasOne == true && hasValues == true) || (hasTwo == false && hasValues == true)) {

                                        // create and fill a TemperatureLogEntry-instance
                                        TemperatureLogEntry result1 = new TemperatureLogEntry();
                                        // A group-1 entry is added when the row has group-1
                                        // temperatures, when group 1 exists in the log and the row
                                        // has other values, or when group 2 is absent from the log
                                        // and the row has other values; e.g. a log with neither
                                        // group but a door state still lands in group 1.
                                        result1.setTimestamp(timeStamp);
                                        result1.setPositionDescription(gps);
                                        result1.setDoorOpenStates(bDoorOpenArray);
                                        result1.setCoolunitActive(reeferOn);
                                        // Setpoints stay null unless at least one setpoint was
                                        // read, so an entry never carries an all-null setpoint
                                        // array.
                                        result1.setSetpoints(hasSetpoints ? setpointArray : null);
                                        result1.setTemperatures(hasTemps1 ? temps1 : null);
                                        entries1.add(result1);
                                    }
                                    // Group 2 has no fallback clause: a row with values but no
                                    // group-2 temperatures lands here only if group 2 occurs
                                    // somewhere in the log. E.g. with only BD_TEMP7-12 in the log,
                                    // a door-only row goes to group 2 and not to group 1.
                                    if (hasTemps2 == true || (hasTwo == true && hasValues == true)) {

                                        TemperatureLogEntry result2 = new TemperatureLogEntry();
                                        result2.setTimestamp(timeStamp);
                                        result2.setPositionDescription(gps);
                                        // The same array instance is given to result1 for this
                                        // row, so changing one entry's door states changes the
                                        // other's.
                                        result2.setDoorOpenStates(bDoorOpenArray);
                                        result2.setCoolunitActive(reeferOn);
                                        result2.setSetpoints(hasSetpoints ? setpointArray : null);
                                        result2.setTemperatures(hasTemps2 ? temps2 : null);
                                        entries2.add(result2);
                                    }
                                }
                            } catch (JSONException e) {
                                // Например, произошла ошибка синтаксического анализа
                                // Пока ничего не делаем
                            }
                        }
                        // DATA_RECEIVED is set even when both lists end up empty, e.g. when no row
                        // has a TEMPERATURES object.
                        result = TemperatureLog.createInstance(tuid, queryStartTime, queryEndTime, TemperatureLog.ResponseType.DATA_RECEIVED);
                        result.setLogEntries(entries1, 0);
                        result.setLogEntries(entries2, 1);
                    }
                } else {
                    // Параметр Ctx не соответствует отправленному значению
                    result = TemperatureLog.createInstance(tuid, queryStartTime, queryEndTime, TemperatureLog.ResponseType.WRONG_CTX);
                }
            } catch (JSONException e) {
                // Reached for a missing R, D or list, a non-object list element, or a failure
                // during the group scan; entries built so far are discarded.
                e.printStackTrace();
                result = TemperatureLog.createInstance(tuid, queryStartTime, queryEndTime, TemperatureLog.ResponseType.DATA_ERROR);
            }
        }
        return result;
    }

    /**
     * Both DATA_RECEIVED and NO_DATA_RECEIVED count as CLOUD_SUCCESS, and ABORTED maps to NONE.
     */
    public static TempLogInterval.TempLogReqState translateCloudResult(TemperatureLog.ResponseType cloudState) {
        if (cloudState != null) {
            switch (cloudState) {
                case DATA_RECEIVED:
                    return TempLogInterval.TempLogReqState.CLOUD_SUCCESS;
                case DATA_ERROR:
                    return TempLogInterval.TempLogReqState.CLOUD_ERROR;
                case NO_DATA_RECEIVED:
                    return TempLogInterval.TempLogReqState.CLOUD_SUCCESS;
                case ABORTED:
                    return TempLogInterval.TempLogReqState.NONE;
                case TIMEOUT:
                    return TempLogInterval.TempLogReqState.CLOUD_TIMEOUT;
                default:
                    break;
            }
        }
        // Returned for null input and for any response type not listed, such as WRONG_CTX, so
        // callers must handle null.
        return null;
    }

}
