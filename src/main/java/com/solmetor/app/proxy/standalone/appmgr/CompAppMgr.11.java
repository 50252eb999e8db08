package com.solmetor.app.proxy.standalone.appmgr;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import eu.ralvara.common.model.Alarm;
import eu.ralvara.common.model.Alarms;
import eu.ralvara.common.model.DriverAction;
import java.util.Date;

public class CompAppMgr extends CompAppMgrBase {

    /**
     * A non-static inner class because addAlarm and handleAlarmReq call
     * sendDriverUpdateNotification on the enclosing CompAppMgr instance.
     */
    private class DemoAlarms {
        private final Alarms alarms;

        /**
         * Builds the default set without notifying, since construction happens before anything can
         * listen for an update.
         */
        DemoAlarms() {
            this.alarms = new Alarms();
            this.resetAlarms(false);
        }

        /**
         * Replaces the whole list with the default set plus one extra alarm, then notifies; it
         * does not add to whatever the list held before.
         */
        public void addAlarm() {
            this.resetAlarms(true);
            sendDriverUpdateNotification();
        }

        /**
         * The list is cleared first, so repeated calls rebuild the same demo set instead of
         * appending duplicates. All offsets below are subtracted from one captured now, which
         * keeps their spacing fixed; for example 2 * 60 * 60 * 1000 = 7,200,000 ms places the last
         * two fixed alarms two hours back.
         */
        public void resetAlarms(boolean withNewAlarm) {
            this.alarms.clearAlarms();

            final long now = new Date().getTime();
            if (withNewAlarm) {
                // The optional extra alarm is stamped with a fresh new Date() rather than now, so
                // it can be a few milliseconds newer than the others.
                this.alarms.addAlarm(Alarm.createInstance("42", "1337", 8, 1, "", "{\n" +
                        "  \"assetId\": \"3720661\",\n" +
                        "  \"assetName\": \"AB-CD 1234\",\n" +
                        "  \"time\": \"2019-06-03T12:12:00.000+0200\",\n" +
                        "  \"alarmDescription\": \"Demo Alarm nach Wechsel zur Navi ist eingetreten.\"\n" +
                        "}\n", new Date()));
            }
            // On Fleetboard hardware these five alarms are left out, and only the alarms added
            // outside this block remain.
            if (!FlavorConfig.isFleetboardHardware()) {
                this.alarms.addAlarm(Alarm.createInstance("1", "1234", 1, 1, "AB-CD 1234", "124;Temperatursensor des Verdampferschlangenauslasses (CR) überprüfen", new Date(now)));
                this.alarms.addAlarm(Alarm.createInstance("2", "1235", 2, 1, "AB-CD 1234", "{\"sensor\":\"Temp 3\",\"msg\":\"Temperatur zu hoch\",\"temp\":42.0,\"range\":\"Tiefkühl\",\"rmin\":-35.0,\"rmax\":-18.0}", new Date(now - (10 * 60 * 1000))));
                this.alarms.addAlarm(Alarm.createInstance("5", "9868", 7, 1, "", "{\"igurtID\":\"A1-B2-C3\",\"msg\":\"Spannkraft zu niedrig\",\"igurtAdr\":\"AA:BB:CC:DD:EE:FF\",\"curTension\":\"42\",\"tarTension\":\"150\",\"timestamp\":\"20.09.2017 - 18:00:42\"}", new Date(now - (30 * 60 * 1000))));
                this.alarms.addAlarm(Alarm.createInstance("3", "1236", 1, 3, "AB-CD 1234", "112;Abgesetzte Ventilatoren überprüfen", new Date(now - (90 * 60 * 1000))));
                this.alarms.addAlarm(Alarm.createInstance("4", "1237", 2, 3, "AB-CD 1234", "Temperaturüberwachung außer Funktion\nMesszeitpunkt veraltet: 20.09.2017 - 18:00", new Date(now - (2 * 60 * 60 * 1000))));
            }
            this.alarms.addAlarm(Alarm.createInstance("6", "1238", 8, 1, "", "{\n" +
                    "  \"assetId\": \"3720661\",\n" +
                    "  \"assetName\": \"AB-CD 1234\",\n" +
                    "  \"alarmDescription\": \"Temperature deviation: TEMPERATURES.BD_TEMP7=0.0 °C (greater than -5.0 °C)\\nTemperature deviation: TEMPERATURES.BD_TEMP10=0.0 °C (greater than -1.0 °C)\\n\",\n" +
                    "  \"alarms\": [\n" +
                    "    {\n" +
                    "      \"type\": \"temp\",\n" +
                    "      \"firstSensorName\": \"TEMPERATURES_BD_TEMP7\",\n" +
                    "      \"timestamp\": \"Wed Feb 20 15:08:28 CET 2019\",\n" +
                    "      \"actualFirstTemperature\": \"-3.2\",\n" +
                    "      \"thresholdTemperature\": \"-5.0\",\n" +
                    "      \"violationType\": \"GREATER_THAN\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"type\": \"temp\",\n" +
                    "      \"firstSensorName\": \"TEMPERATURES_BD_TEMP10\",\n" +
                    "      \"timestamp\": \"Wed Feb 20 15:08:28 CET 2019\",\n" +
                    "      \"actualFirstTemperature\": \"2.4\",\n" +
                    "      \"thresholdTemperature\": \"-1.0\",\n" +
                    "      \"violationType\": \"GREATER_THAN\"\n" +
                    "    }\n" +
                    "  ]\n" +
                    "}\n", new Date(now - (2 * 60 * 60 * 1000))));

            this.alarms.addAlarm(Alarm.createInstance("7", "1239", 8, 1, "", "{\n" +
                    "  \"assetId\": \"3720661\",\n" +
                    "  \"assetName\": \"AB-CD 1234\",\n" +
                    "  \"alarmDescription\": \"Temperature deviation: TEMPERATURES.BD_TEMP7=0.0 °C (greater than -5.0 °C)\\n\",\n" +
                    "  \"alarms\": [\n" +
                    "    {\n" +
                    "      \"firstSensorName\": \"TEMPERATURES_BD_TEMP7\",\n" +
                    "      \"timestamp\": \"Wed Feb 20 15:08:28 CET 2019\",\n" +
                    "      \"actualFirstTemperature\": \"-2.4\",\n" +
                    "      \"thresholdTemperature\": \"-5.0\",\n" +
                    "      \"violationType\": \"GREATER_THAN\"\n" +
                    "    }\n" +
                    "  ]\n" +
                    "}\n", new Date(now - (125 * 60 * 1000))));

            // Placed 110 minutes back, between the 90-minute and 2-hour entries built above, so
            // the demo list covers a spread of ages.
            this.alarms.addAlarm(Alarm.createInstance("8", "1240", 8, 1, "", "{\n" +
                    "  \"assetId\": \"3720661\",\n" +
                    "  \"assetName\": \"AB-CD 1234\",\n" +
                    "  \"time\": \"2019-04-10T12:17:00.000+0200\",\n" +
                    "  \"alarmDescription\": \"Tpms Alarm2Replace\",\n" +
                    "  \"alarms\": [\n" +
                    "    {\n" +
                    "      \"type\": \"tpms\",\n" +
                    "      \"tireId\": \"17\",\n" +
                    "      \"hasTwinTires\": \"false\",\n" +
                    "      \"tirePressure\": \"6.4\",\n" +
                    "      \"setPressure\": \"9.0\",\n" +
                    "      \"thresholdPressureMin\": \"7.0\",\n" +
                    "      \"tireTemperature\": \"42.0\",\n" +
                    "      \"tpmsAlarmType\": \"PRESSURE_VALUE_LOW\",\n" +
                    "      \"time\": \"2019-04-10T12:16:10.000+0200\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"type\": \"tpms\",\n" +
                    "      \"tireId\": \"17\",\n" +
                    "      \"hasTwinTires\": \"false\",\n" +
                    "      \"tirePressure\": \"6.4\",\n" +
                    "      \"tireTemperature\": \"42.0\",\n" +
                    "      \"tpmsAlarmType\": \"EVENT_LOW_PRESSURE_ALERT\",\n" +
                    "      \"time\": \"2019-04-10T12:16:10.000+0200\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"type\": \"tpms\",\n" +
                    "      \"tireId\": \"01\",\n" +
                    "      \"hasTwinTires\": \"false\",\n" +
                    "      \"tirePressure\": \"12.0\",\n" +
                    "      \"setPressure\": \"9.0\",\n" +
                    "      \"thresholdPressureMax\": \"11.0\",\n" +
                    "      \"tireTemperature\": \"42.0\",\n" +
                    "      \"tpmsAlarmType\": \"EVENT_SENSOR_DEFECT\",\n" +
                    "      \"time\": \"2019-04-10T12:16:10.000+0200\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"type\": \"tpms\",\n" +
                    "      \"tireId\": \"01\",\n" +
                    "      \"hasTwinTires\": \"false\",\n" +
                    "      \"tirePressure\": \"12.0\",\n" +
                    "      \"setPressure\": \"9.0\",\n" +
                    "      \"thresholdPressureMax\": \"11.0\",\n" +
                    "      \"tireTemperature\": \"42.0\",\n" +
                    "      \"tpmsAlarmType\": \"EVENT_BATTERY_ALERT\",\n" +
                    "      \"time\": \"2019-04-10T12:16:10.000+0200\"\n" +
                    "    },\n" +
                    "    {\n" +
                    "      \"type\": \"tpms\",\n" +
                    "      \"tireId\": \"19\",\n" +
                    "      \"hasTwinTires\": \"false\",\n" +
                    "      \"tirePressure\": \"12.0\",\n" +
                    "      \"setPressure\": \"9.0\",\n" +
                    "      \"thresholdPressureMax\": \"11.0\",\n" +
                    "      \"tireTemperature\": \"42.0\",\n" +
                    "      \"tpmsAlarmType\": \"EVENT_BATTERY_ALERT\",\n" +
                    "      \"time\": \"2019-04-10T12:16:10.000+0200\"\n" +
                    "    }\n" +
                    "  ]\n" +
                    "}\n", new Date(now - (110 * 60 * 1000))));

            this.alarms.addAlarm(Alarm.createInstance("9", "1241", 8, 1, "", "{\n" +
                    "    \"assetId\": \"3720661\",\n" +
                    "    \"assetName\": \"demo\",\n" +
                    "    \"alarmDescription\": \"Temperaturbereich: Temperatur 7=0,0 °C (Temperatur liegt außerhalb des Temperaturbereichs: -10,0 °C - -1,0 °C)\\n\",\n" +
                    "    \"time\": \"2019-09-02T17:22:41.000+0200\",\n" +
                    "    \"alarms\": [\n" +
                    "        {\n" +
                    "            \"type\": \"temp\",\n" +
                    "            \"firstSensorName\": \"TEMPERATURES_BD_TEMP7\",\n" +
                    "            \"actualFirstTemperature\": \"0.0\",\n" +
                    "            \"time\": \"2019-09-02T17:17:43.000+0200\",\n" +
                    "            \"timestamp\": \"Mon Sep 02 17:17:43 CEST 2019\",\n" +
                    "            \"thresholdTemperature\": \"-10.0\",\n" +
                    "            \"violationType\": \"NOT_IN\",\n" +
                    "            \"firstRangeValue\": \"-10.0\",\n" +
                    "            \"secondRangeValue\": \"-1.0\",\n" +
                    "            \"alarmId\": \"7738\",\n" +
                    "            \"alarmName\": \"demo_range\"\n" +
                    "        }\n" +
                    "    ]\n" +
                    "}", new Date(now - (125 * 60 * 1000))));
        }

        /**
         * Returns the live Alarms object, not a copy, so changes made by callers act directly on
         * this demo state.
         */
        Alarms getAlarms() {
            return this.alarms;
        }

        /**
         * A null or empty value1 and any unlisted command are ignored without error. Only the
         * setState branch sends a driver update notification; the delete branches change the list
         * silently.
         */
        void handleAlarmReq(DriverAction driverAction) {
            String todo = driverAction.getValue1();
            if (!StringUtils.isEmpty(todo)) {
                switch(todo) {
                    case "deleteAll":
                        this.alarms.clearAlarms();
                        break;
                    case "delete":
                    // Handled exactly like "delete": value2 is not read, so no state is set before
                    // removal.
                    case "setStateAndDelete": {
                        Alarm al = this.findAlarm(driverAction.getId());
                        if (al != null) {
                            this.alarms.getAlarms().remove(al);
                        }
                        break;
                    }
                    case "setState": {
                        // With an empty value2 the request is dropped and the alarm keeps its
                        // current state.
                        String ack = driverAction.getValue2();
                        if (!StringUtils.isEmpty(ack)) {
                            Alarm al = this.findAlarm(driverAction.getId());
                            if (al != null) {
                                al.setState(ack2State(ack));
                                sendDriverUpdateNotification();
                            }
                        }
                        break;
                    }
                }
            }
        }

        // maps an acknowledge value to an alarm state: 2 = read, 3 = ack sent, 1 otherwise
        private int ack2State(String ack) {
            switch (ack) {
                case "Ack":
                    return 1;
                case "Read":
                    return 2;
                case "AckSent":
                    return 3;
                default:
                    return 1;
            }
        }

        private Alarm findAlarm(String dbId) {
            for (Alarm al : this.alarms.getAlarms()) {
                // A null dbId argument never matches; an alarm whose own getDbId() is null would
                // throw here. When several alarms share an id, only the first in list order is
                // returned and acted on.
                if (al.getDbId().equals(dbId)) {
                    return al;
                }
            }
            return null;
        }

        /**
         * Only state 1 counts as new, and ack2State maps both "Ack" and any unrecognised value to
         * 1, so acknowledging with those values leaves the alarm in this count.
         */
        int getNumNewAlarms() {
            int numNewAlarms = 0;
            for (Alarm al : this.alarms.getAlarms()) {
                if (al.getState() == 1) {
                    ++numNewAlarms;
                }
            }
            return numNewAlarms;
        }
    }

    /**
     * Immutable holder: all three values are final and set once in the constructor.
     */
    private static class DemoDriverParameters {
        final int workStatus, workStatusHourOffset, workStatusMinuteOffset;

        private DemoDriverParameters(int workStatus, int workStatusHourOffset, int workStatusMinuteOffset) {
            this.workStatus = workStatus;
            this.workStatusHourOffset = workStatusHourOffset;
            this.workStatusMinuteOffset = workStatusMinuteOffset;
        }
    }

}
