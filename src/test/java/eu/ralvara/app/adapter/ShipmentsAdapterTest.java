/*
 * Tests the shipment list adapter in three ways. A bound row must show product, note, reference
 * and state text, with a marker coloured by state. A recycled holder must pick up the next
 * shipment in full. Rows must be ordered by numeric note, with a note that is not a number placed
 * last. The texts helper here is also used by the other adapter tests to read a row's TextViews in
 * layout order.
 */
package eu.ralvara.app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.ralvara.app.R;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShipmentsAdapterTest {

    /**
     * Builds a shipment whose note is "7" and whose first reference is REF- followed by the id, so
     * the row texts are predictable. Callers may overwrite the note and the reference.
     */
    private static Shipment shipment(String id, String product, int status) {
        Shipment s = new Shipment();
        s.setUniqueId(id);
        s.setProductName(product);
        s.setStatus(status);
        s.setNote("7");
        s.setShipmentRef01("REF-" + id);
        return s;
    }

    /** Texts of the row's TextViews, depth first. */
    static List<String> texts(View view) {
        // Leaves that are not TextViews add nothing, so the list holds only text values, in the
        // order a depth-first walk meets them.
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    @Test
    public void rowShowsShipmentAndFollowsRebindToAnother() {
        Context context = RuntimeEnvironment.getApplication();
        String[] selected = new String[1];
        ShipmentsAdapter adapter = new ShipmentsAdapter(id -> selected[0] = id, Shipment.CustomerShipmentType.VIEW_TYPE_NA, context);
        ShipmentStates states = new ShipmentStates();
        // Only one state is registered, and it carries Android's ok string. Shipment b, with
        // status 1, shows that text in the content_ok colour. Shipment a, with status 0, finds no
        // match and shows the unknown-state text in the alarm colour.
        states.addState(new ShipmentState(0, 1, 1, android.R.string.ok, 1));
        adapter.updateShipments(Arrays.asList(shipment("a", "Pallets", 0), shipment("b", "Crates", 1)), states);

        ShipmentViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        View row = holder.itemView;
        String unknown = context.getString(R.string.haecker_shipment_state_unknown);
        assertEquals(Arrays.asList("Pallets", "7", "REF-a", unknown), texts(row));
        View marker = row.findViewById(R.id.stateMarker);
        assertEquals(context.getColor(R.color.content_alarm), ((ColorDrawable) marker.getBackground()).getColor());

        // the same row, recycled for the second shipment, which has a known state
        adapter.onBindViewHolder(holder, 1);
        assertEquals(Arrays.asList("Crates", "7", "REF-b", context.getString(android.R.string.ok)), texts(row));
        assertEquals(context.getColor(R.color.content_ok), ((ColorDrawable) marker.getBackground()).getColor());
        // The click on the rebound row reports b, so the listener follows the current binding
        // rather than the first one.
        assertTrue(row.performClick());
        assertEquals("b", selected[0]);
    }

    @Test
    public void noteThatIsNoNumberKeepsTheNumericNotesInOrder() {
        Context context = RuntimeEnvironment.getApplication();
        ShipmentsAdapter adapter = new ShipmentsAdapter(id -> { }, Shipment.CustomerShipmentType.VIEW_TYPE_NA, context);
        ShipmentStates states = new ShipmentStates();
        states.addState(new ShipmentState(0, 1, 1, android.R.string.ok, 1));
        List<Shipment> shipments = new ArrayList<>();
        // The notes go in as 1, x, 2. The expected order 2, 1, x shows that numeric notes are
        // sorted highest first, with the note that is not a number after them.
        for (String note : new String[]{"1", "x", "2"}) {
            Shipment s = shipment(note, "Pallets", 0);
            s.setNote(note);
            s.setShipmentRef01("REF");
            shipments.add(s);
        }
        adapter.updateShipments(shipments, states);

        ShipmentViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        List<String> notes = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.onBindViewHolder(holder, i);
            // Index 1 is the note, since a row's texts come in the order product, note, reference,
            // state.
            notes.add(texts(holder.itemView).get(1));
        }
        assertEquals(Arrays.asList("2", "1", "x"), notes);
    }
}
