/*
 * Checks that BrakePadWearView creates one child per axle that has pads and skips axle numbers
 * with none. Clicking a pad in the child for axle 3 must report that axle and the pad's location
 * through the click callback.
 */
package eu.ralvara.app.widget;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import eu.ralvara.app.R;
import eu.ralvara.common.model.BrakePadWear;

@RunWith(RobolectricTestRunner.class)
public class BrakePadWearViewTest {

    /**
     * Every pad gets the same fixed wear values and states; only axle and location vary.
     */
    private static BrakePadWear pad(int axle, int location) {
        return BrakePadWear.createBrakePad(axle, location, 80, BrakePadWear.SensorState.noError, BrakePadWear.MobilityState.ok,
                BrakePadWear.ClearanceState.ok, 0, false, new Date());
    }

    @Test
    public void padOfAxleAfterAGapOpensItsDetail() {
        BrakePadWearView view = new BrakePadWearView(RuntimeEnvironment.getApplication());
        List<String> clicked = new ArrayList<>();
        // hubs available, as the brakes screen passes it; the second axle has no pads
        view.setBrakes(Arrays.asList(pad(1, 1), pad(1, 2), pad(3, 1), pad(3, 2)), true, new Date(),
                (axle, location, allBrakes) -> clicked.add(axle + "/" + location));

        // Axles 1 and 3 give two children; axle 2 gets none.
        assertEquals(2, view.getChildCount());
        // The second child is titled "3", so the title is the axle number, not the child's
        // position.
        assertEquals("3", ((TextView) view.getChildAt(1).findViewById(R.id.bbv_axleTitle)).getText().toString());
        // bbv_brake2 is the pad at location 2, hence "3/2".
        view.getChildAt(1).findViewById(R.id.bbv_brake2).performClick();
        assertEquals(Arrays.asList("3/2"), clicked);
    }
}
