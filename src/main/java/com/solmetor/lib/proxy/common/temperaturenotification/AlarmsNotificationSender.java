/*
 * Turns temperature-range violations and stale-asset events into alarm messages, which it
 * publishes through the calling component to "AlarmMgr". sendNotification builds a JSON payload
 * with the sensor, the violation text, the current temperature and the range.
 * sendAssetNotification builds a two-line plain text instead. Both methods wrap their text as
 * "Content" in the same nested FvDataList record, together with the asset name and the event time.
 * The localized texts come from the resources of the Context held since construction.
 */
package com.solmetor.lib.proxy.common.temperaturenotification;

import android.content.Context;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.solmetor.lib.proxy.common.R;

import eu.ralvara.common.model.TemperatureRange;
import eu.ralvara.common.model.TemperatureSensor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class AlarmsNotificationSender implements INotificationSender {

    private static final String TAG = "AlaNotifSender";

    /**
     * Used only to look up localized string resources for the payload texts.
     */
    private final Context context;

    public AlarmsNotificationSender(final Context context) {
        this.context = context;
    }

    @Override
    public void sendNotification(final Component component, final String assetName, final TemperatureSensor sensor, final ITemperatureStateMachine.TemperatureState newState, final Date timestamp) {


        // Starts empty, so if building the JSON throws, the catch only logs and the record is
        // still sent with empty content.
        String alarmData = "";
        try {

            JSONObject json = new JSONObject();

            String sensorName = context.getString(R.string.temprange_alert_sensor) + " " + Integer.toString(sensor.getIndex());
            json.put("sensor", sensorName);

            String msg = "";
            // Only LOW and HIGH produce an alarm; any other state logs an error and returns before
            // anything is published.
            switch (newState) {
                case TEMPERATURE_STATE_LOW:
                    msg += context.getString(R.string.temprange_alert_low);
                    break;
                case TEMPERATURE_STATE_HIGH:
                    msg += context.getString(R.string.temprange_alert_high);
                    break;
                default:
                    Trace.e(TAG, "sendNotification: no notification defined for state " + newState);
                    return;
            }
            json.put("msg", msg);
            json.put("temp", sensor.getTemperature());

            // The range keys are optional: "range" is added only when the sensor has a range, and
            // "rmin" or "rmax" only for bounds that are set. For example, a range with only a max
            // of 8.0 yields "rmax": 8.0 and no "rmin".
            TemperatureRange temperatureRange = sensor.getTemperatureRange();
            if (temperatureRange != null) {
                json.put("range", temperatureRange.getName());
                if (temperatureRange.getMinTemperature() != null) {
                    json.put("rmin", temperatureRange.getMinTemperature());
                }
                if (temperatureRange.getMaxTemperature() != null) {
                    json.put("rmax", temperatureRange.getMaxTemperature());
                }
            }

            alarmData = json.toString();

        } catch (Exception e) {
            Trace.e(TAG, "sendNotification: Exception trying to create alarm data " + e);
        }

        // The asset name and event time appear both in the DocContext sub-list and at message
        // level, and the time is epoch milliseconds written as a decimal string.
        FvDataList recordList = new FvDataList.Builder("List")
                .insertList(new FvDataList.Builder("message")
                        .insertString("Type", "2")
                        .insertList(new FvDataList.Builder("DocContext")
                                .insertString("Asset", assetName)
                                .insertString("EventTime", Long.toString(timestamp.getTime())))
                        .insertString("Asset", assetName)
                        .insertString("Content", alarmData)
                        .insertString("EventTime", Long.toString(timestamp.getTime())))
                .toFvList();

        component.sendPublicAppEventMessage("AlarmMgr", "Received", "REQ", recordList);
    }

    @Override
    public void sendAssetNotification(final Component component, final String assetName, final Date assetTimestamp, final Date timestamp) {
        // Uses a fixed pattern of two-digit day.month.year, a dash, then hour:minute in 24-hour
        // form; a new formatter per call means no formatter state is shared between calls.
        DateFormat curFormater = new SimpleDateFormat("dd.MM.yyyy - HH:mm", Locale.GERMAN);
        // The content is the surveillance-off text, a newline, then the old-timestamp text and the
        // asset's last timestamp; the timestamp argument is used only for EventTime.
        String alarmData = context.getString(R.string.temprange_surveillance_off) + "\n" +
                context.getString(R.string.temprange_timestamp_old) + " " + curFormater.format(assetTimestamp);

        FvDataList recordList = new FvDataList.Builder("List")
                .insertList(new FvDataList.Builder("message")
                        .insertString("Type", "2")
                        .insertList(new FvDataList.Builder("DocContext")
                                .insertString("Asset", assetName)
                                .insertString("EventTime", Long.toString(timestamp.getTime())))
                        .insertString("Asset", assetName)
                        .insertString("Content", alarmData)
                        .insertString("EventTime", Long.toString(timestamp.getTime())))
                .toFvList();
        component.sendPublicAppEventMessage("AlarmMgr", "Received", "REQ", recordList);
    }
}
