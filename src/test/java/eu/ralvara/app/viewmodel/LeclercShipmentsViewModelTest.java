/*
 * Tests two things in LeclercShipmentsViewModel. The first is the mapping from shipment status
 * codes to spinner positions: codes come from the adapter for a pickup stop and a "delivery" stop,
 * each must map back to its own index, and unknown code 999 maps to 0. The second is that showing
 * a row sends nothing. The view model gets a callback that records "id:status", one row is
 * created, bound and attached, and a second of main-looper time passes. The recorded list must
 * stay empty.
 */
package eu.ralvara.app.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.adapter.StopShipmentsAdapter;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.TourStop;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeclercShipmentsViewModelTest {

    @Test
    public void spinnerIndexOfEachStatusCodeIsItsPositionForPickupAndDelivery() {
        Application app = Application.getInstance();
        // The pickup type is the localized job_collect string, so it is read from resources rather
        // than written as a literal.
        for (String stopType : new String[]{app.getString(R.string.job_collect), "delivery"}) {
            TourStop stop = new TourStop();
            stop.setStopType(stopType);
            stop.setShipments(new ArrayList<>());
            LeclercShipmentsViewModel viewModel = new LeclercShipmentsViewModel(stop, app, (id, status) -> { });
            // getAdapter returns a plain RecyclerView.Adapter; the cast reaches getStatusCodes,
            // which needs no shipments, so an empty list suffices.
            int[] codes = ((StopShipmentsAdapter) viewModel.getAdapter()).getStatusCodes();
            for (int i = 0; i < codes.length; i++) {
                // Both stop types use the same static mapping, so a code that appears in both
                // lists must sit at the same index in each.
                assertEquals(i, LeclercShipmentsViewModel.getLeclercStateSpinnerIndexFromStatus(codes[i]));
            }
        }
        assertEquals(0, LeclercShipmentsViewModel.getLeclercStateSpinnerIndexFromStatus(999));
    }

    @Test
    public void showingAnOpenShipmentSendsNoStatus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        Shipment shipment = new Shipment();
        shipment.setUniqueId("s1");
        shipment.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC);
        TourStop stop = new TourStop();
        stop.setStopType("delivery");
        stop.setShipments(new ArrayList<>(Arrays.asList(shipment)));
        List<String> sent = new ArrayList<>();
        LeclercShipmentsViewModel viewModel = new LeclercShipmentsViewModel(stop, activity, (id, status) -> sent.add(id + ":" + status));

        // the row is bound and laid out as the list shows it; the driver selects nothing
        RecyclerView.Adapter adapter = viewModel.getAdapter();
        // The row is created with root as its parent and bound by hand, the way RecyclerView would
        // do it.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(root, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        root.addView(holder.itemView);
        // One second of looper time runs every task that binding or attaching posted, including
        // delayed ones up to that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(Collections.emptyList(), sent);
    }
}
