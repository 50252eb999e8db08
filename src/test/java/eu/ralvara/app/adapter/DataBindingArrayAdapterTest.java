package eu.ralvara.app.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import eu.ralvara.app.R;
import eu.ralvara.common.model.ListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataBindingArrayAdapterTest {

    @Test
    public void rowsBindTheDefaultLayoutAndTheOneAnItemNames() {
        Context context = RuntimeEnvironment.getApplication();
        ListItem job = new ListItem();
        job.setUniqueId("1");
        job.setDescription("Job 1");
        job.setAppState("STARTED");
        ListItem stop = new ListItem();
        stop.setUniqueId("2");
        stop.setDescription("4711");
        Map<String, String> tokens = new HashMap<>();
        tokens.put("188", "Dock 3");
        tokens.put("166", "08:00");
        stop.setTokens(tokens);
        stop.setLayoutRes("item_listitem_leclerc");
        DataBindingArrayAdapter adapter = new DataBindingArrayAdapter(context, new ArrayList<>(Arrays.asList(job, stop)), 0);

        FrameLayout parent = new FrameLayout(context);
        View jobRow = adapter.getView(0, null, parent);
        View stopRow = adapter.getView(1, null, parent);
        // the adapter only sets the variables: the rows fill when the posted rebind runs
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("Job 1"), ShipmentsAdapterTest.texts(jobRow));
        assertEquals(context.getColor(R.color.stop_state_blue_dark), ((ColorDrawable) jobRow.findViewById(R.id.stateMarker).getBackground()).getColor());
        // a layout of the common library, bound through its own mapper
        assertEquals(Arrays.asList("4711", "Dock 3", "08:00"), ShipmentsAdapterTest.texts(stopRow));
    }
}
