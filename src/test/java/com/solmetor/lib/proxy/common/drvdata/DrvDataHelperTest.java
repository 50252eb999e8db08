/*
 * Checks that getDrivingTimeFromM125Response reads a DRIVERSTATE BD_TCO_STATE given as the JSON
 * number 3 as the Long 3.
 */
package com.solmetor.lib.proxy.common.drvdata;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrvDataHelperTest {

    @Test
    public void tcoStateIsReadAsANumber() throws Exception {
        JSONObject response = new JSONObject("{\"R\":[{\"D\":{\"list\":[{\"DRIVERSTATE\":{\"BD_TCO_STATE\":3}}]}}]}");
        assertEquals(Long.valueOf(3),
                DrvDataHelper.getDrivingTimeFromM125Response(response, false, null, null, null, false, true).getBdTcoState());
    }
}
