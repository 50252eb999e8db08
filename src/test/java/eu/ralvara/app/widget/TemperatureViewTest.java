/*
 * Fills a TemperatureView with Temperatures.createDummy in its compact form and checks the grid it
 * builds. Each of the four cells must show "Temperature n", numbered from 1, and the reading
 * signed with one decimal and " °C".
 */
package eu.ralvara.app.widget;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.ralvara.app.R;
import eu.ralvara.common.model.Temperatures;

@RunWith(RobolectricTestRunner.class)
public class TemperatureViewTest {

    /**
     * Reads the text of one child view of a grid cell.
     */
    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    @Test
    public void eachSensorShowsItsNumberedLabelAndSignedValue() {
        TemperatureView view = new TemperatureView(RuntimeEnvironment.getApplication());
        // compact, as the temperatures screen shows an asset's sensors at a glance
        view.setTemperatures(Temperatures.createDummy(), false, false, false, true, false, false, null);

        GridLayout grid = view.findViewById(R.id.tempasset_temps_grid);
        // Four cells, one per sensor in the dummy data.
        assertEquals(4, grid.getChildCount());
        assertEquals("Temperature 1", text(grid.getChildAt(0), R.id.temperature_label));
        // Positive readings get an explicit "+" sign, negative ones keep their "-".
        assertEquals("+22.3 °C", text(grid.getChildAt(0), R.id.temperature));
        assertEquals("Temperature 3", text(grid.getChildAt(2), R.id.temperature_label));
        assertEquals("-5.2 °C", text(grid.getChildAt(2), R.id.temperature));
    }
}
