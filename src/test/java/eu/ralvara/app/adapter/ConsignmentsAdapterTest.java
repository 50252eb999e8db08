package eu.ralvara.app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import eu.ralvara.app.R;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Shipment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConsignmentsAdapterTest {

    @Test
    public void rowsShowOpenOfAllShipmentsAndOnlyListenedRowsClick() {
        Context context = RuntimeEnvironment.getApplication();
        Shipment open = new Shipment();
        Shipment done = new Shipment();
        done.setStatus(1);
        Consignment consignment = new Consignment("c1", "Depot North");
        consignment.setShipments(Arrays.asList(open, done));

        String[] selected = new String[1];
        ConsignmentsAdapter adapter = new ConsignmentsAdapter(R.layout.item_consignment, id -> selected[0] = id, Shipment.CustomerShipmentType.VIEW_TYPE_NA);
        adapter.updateConsignments(Collections.singletonList(consignment));
        ConsignmentViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        View row = holder.itemView;
        assertEquals(Arrays.asList("Depot North", "1 / 2"), ShipmentsAdapterTest.texts(row));
        assertEquals(context.getColor(R.color.content_darkgrey), ((ColorDrawable) row.findViewById(R.id.stateMarker).getBackground()).getColor());
        assertTrue(row.performClick());
        assertEquals("c1", selected[0]);

        // the stop's small frigotrans rows have no listener
        ConsignmentsAdapter small = new ConsignmentsAdapter(R.layout.item_consignment_small_ft, null, Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS);
        small.updateConsignments(Collections.singletonList(consignment));
        ConsignmentViewHolder smallHolder = small.onCreateViewHolder(new FrameLayout(context), 0);
        small.onBindViewHolder(smallHolder, 0);
        assertEquals(Arrays.asList("Depot North", "1 / 2"), ShipmentsAdapterTest.texts(smallHolder.itemView));
        assertFalse(smallHolder.itemView.isClickable());
    }
}
