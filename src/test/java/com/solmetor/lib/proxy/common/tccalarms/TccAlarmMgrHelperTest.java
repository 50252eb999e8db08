/*
 * Feeds CompTccAlarmMgr two JSON responses through onResponse, each built by response() under a
 * request Id. The test expects "ReqAlarms" to load the ranges an asset offers per sensor, and
 * "ReqAlarmStates" to pick one of those ranges per sensor. The ranges are sent before the states,
 * and the manager's answers are checked after each step. A final response with an empty D object
 * must leave the loaded ranges in place.
 */
package com.solmetor.lib.proxy.common.tccalarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.ralvara.common.model.AssetTccAlarms;
import eu.ralvara.common.model.TemperatureRange;

/**
 * The TCC alarm manager fed with server responses: the available ranges per asset and sensor,
 * then the alarm states, which select a range.
 */
@RunWith(RobolectricTestRunner.class)
public class TccAlarmMgrHelperTest {

    /**
     * Builds {"R":[{"Id":id,"D":{"list":[data]}}]}; data is pasted in raw, so it must be one or
     * more JSON objects separated by commas.
     */
    private static JSONObject response(String id, String data) throws Exception {
        return new JSONObject("{\"R\":[{\"Id\":\"" + id + "\",\"D\":{\"list\":[" + data + "]}}]}");
    }

    @Test
    public void availableAlarmsAndStatesReachTheManager() throws Exception {
        CompTccAlarmMgr mgr = new CompTccAlarmMgr("CompTccAlarmMgr", RuntimeEnvironment.getApplication());
        mgr.onResponse(response("ReqAlarms", "{\"AssetId\":\"A1\",\"AssetName\":\"Trailer 1\","
                + "\"T02\":[{\"Id\":\"r5\",\"Name\":\"Frozen\",\"Min\":-25,\"Max\":-18},{\"Id\":\"r6\",\"Name\":\"Fresh\",\"Min\":2,\"Max\":7}]}"));

        assertTrue(mgr.hasPossibleAlarms("A1"));
        assertFalse(mgr.hasPossibleAlarms("A2"));
        // Only T02 was sent, and the test expects its ranges under sensor index 1, leaving index 0
        // with an empty list rather than null.
        assertTrue(mgr.getAlarmList4AssetAndSensor("A1", 0).isEmpty());
        // Index 1 of that list is expected to be the second range given, r6 "Fresh" with a maximum
        // of 7.
        TemperatureRange fresh = mgr.getAlarmList4AssetAndSensor("A1", 1).get(1);
        assertEquals("Fresh", fresh.getName());
        assertEquals(7.0, fresh.getMaxTemperature(), 0.0);
        // Loaded ranges alone do not count as state info for the asset.
        assertFalse(mgr.hasAlarmStateInfo("A1"));

        // T02 names r6, and T03 is an empty string.
        mgr.onResponse(response("ReqAlarmStates", "{\"AssetId\":\"A1\",\"T02\":\"r6\",\"T03\":\"\"}"));
        assertTrue(mgr.hasAlarmStateInfo("A1"));
        TemperatureRange selected = mgr.getSelectedRange4AssetAndSensor("A1", 1);
        assertEquals("r6", selected.getId());
        assertEquals(AssetTccAlarms.TccAlarmState.ACTIVE_REMOTE, selected.getRangeState());
        // Sensor index 2 was sent the empty T03 value and gets a range of type NONE rather than
        // null, so getType can be called on it.
        assertEquals(TemperatureRange.RangeType.NONE, mgr.getSelectedRange4AssetAndSensor("A1", 2).getType());

        // a response without the asset list changes nothing
        mgr.onResponse(new JSONObject("{\"R\":[{\"Id\":\"ReqAlarms\",\"D\":{}}]}"));
        assertTrue(mgr.hasPossibleAlarms("A1"));
    }
}
