/*
 * Checks how TccAlarmDataGsonDeserializer turns alarm JSON into a TccAlarm with typed entries.
 * parse registers the deserializer for TccAlarm on a fresh Gson, so every test reads through it.
 * EBS entries must keep their signal fields as strings and map a missing signal name to UNKOWN. An
 * entry with no type field must get the type "temp".
 */
package eu.ralvara.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.GsonBuilder;

import org.junit.Test;

import eu.ralvara.common.helper.TccAlarmDataGsonDeserializer;

public class TccEbsAlarmDataTest {

    private static TccAlarm parse(String json) {
        return new GsonBuilder().registerTypeAdapter(TccAlarm.class, new TccAlarmDataGsonDeserializer()).create()
                .fromJson(json, TccAlarm.class);
    }

    @Test
    public void ebsEntriesAreReadWithTheirSignalAndDefaultToUnknown() {
        // The first entry fills every EBS field; the second has only a type and a value, so it
        // exercises the missing signal name.
        TccAlarm alarm = parse("{\"assetId\":\"1\",\"assetName\":\"AB 1\",\"alarmDescription\":\"d\",\"alarms\":["
                + "{\"type\":\"ebs\",\"signalName\":\"EBS_BRAKEPADWEAR_MINVALUE\",\"signalValue\":\"12\",\"valueThreshold\":\"15\","
                + "\"violationType\":\"LESS_THAN\",\"time\":\"2019-04-10T12:16:10.000+0200\"},"
                + "{\"type\":\"ebs\",\"signalValue\":\"on\"}]}");
        assertEquals(TccAlarm.tccAlarmType.EBS, alarm.getType());
        TccEbsAlarmData first = (TccEbsAlarmData) alarm.getAlarms().get(0);
        assertEquals(TccEbsAlarmData.ebsSignalNames.EBS_BRAKEPADWEAR_MINVALUE, first.getSignalName());
        assertEquals("12", first.getSignalValue());
        assertEquals("15", first.getValueThreshold());
        assertEquals("LESS_THAN", first.getViolationType());
        // The time field is expected back as the raw JSON string, not as a parsed date.
        assertEquals("2019-04-10T12:16:10.000+0200", first.getTimestamp());
        assertEquals("ebs", first.getType());
        // isLast is expected to be false for the first of the two entries.
        assertFalse(first.isLast);
        assertEquals(TccEbsAlarmData.ebsSignalNames.UNKOWN, ((TccEbsAlarmData) alarm.getAlarms().get(1)).getSignalName());
    }

    @Test
    public void temperatureEntriesWithoutTypeGetTemp() {
        TccAlarm alarm = parse("{\"assetId\":\"1\",\"assetName\":\"AB 1\",\"alarmDescription\":\"d\",\"alarms\":["
                + "{\"firstSensorName\":\"T7\",\"timestamp\":\"x\",\"actualFirstTemperature\":\"-2.4\"}]}");
        assertEquals("temp", alarm.getAlarms().get(0).getType());
    }
}
