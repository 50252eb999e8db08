/*
 * Checks that the spinner adapter's row shows the string-array entry in text1, next to the label
 * passed to its constructor. It also checks that the matching hours array holds 6 at the same
 * index.
 */
package eu.ralvara.app.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.ralvara.app.R;

@RunWith(RobolectricTestRunner.class)
public class TemperatureLogFilterSpinnerAdapterTest {

    @Test
    public void durationRowShowsTheArrayEntryBesideItsLabel() {
        Context context = RuntimeEnvironment.getApplication();
        // as the temperature log filter fills its duration spinner
        TemperatureLogFilterSpinnerAdapter<String> adapter = new TemperatureLogFilterSpinnerAdapter<>(context,
                context.getResources().getStringArray(R.array.temperature_duration_values), context.getString(R.string.duration));

        View row = adapter.getView(1, null, new FrameLayout(context));
        assertEquals("6 hours", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Duration", ((TextView) row.findViewById(R.id.label)).getText().toString());
        // Entry 1 of the display array and entry 1 of the hours array must line up, so both arrays
        // need to keep the same order.
        assertEquals(6, context.getResources().getIntArray(R.array.temperature_duration_hours_keys)[1]);
    }
}
