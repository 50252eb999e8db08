package eu.ralvara.app.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.common.model.TemperatureLogEntry;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TemperatureReportDataAdapterTest {

    @Test
    public void rowShowsTemperaturesSetpointsAndAddress() {
        TemperatureLogEntry entry = new TemperatureLogEntry();
        entry.setTemperatures(new Double[]{4.5, -18.0});
        entry.setSetpoints(new Double[]{5.0});
        entry.setPositionDescription("Hauptstr. 1, Berlin");
        entry.setTimestamp(new Date(0));
        Application app = RuntimeEnvironment.getApplication();
        TemperatureReportDataAdapter adapter =
                new TemperatureReportDataAdapter(Collections.singletonList(entry), app);

        // as RecyclerView does: createViewHolder sets the view type that onBindViewHolder reads
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(app), 0);
        adapter.bindViewHolder(holder, 0);

        LinearLayout temps = holder.itemView.findViewById(R.id.temperatures);
        LinearLayout setpoints = holder.itemView.findViewById(R.id.setpoints);
        assertEquals(2, temps.getChildCount());
        assertEquals("*T 1: -18.0 \u00b0C", ((TextView) temps.getChildAt(1)).getText().toString());
        assertEquals("*Set 0: 5.0 \u00b0C", ((TextView) setpoints.getChildAt(0)).getText().toString());
        assertEquals("Hauptstr. 1, Berlin",
                ((TextView) holder.itemView.findViewById(R.id.adress)).getText().toString());
        assertEquals(new Date(0).toString(),
                ((TextView) holder.itemView.findViewById(R.id.timestamp)).getText().toString());
    }
}
