/*
 * Keeps its own sorted copy of the shipments and hands each one to a ShipmentViewHolder, together
 * with the listener, the context and the current ShipmentStates. updateShipments is the only way
 * to fill the list: it stores the states, replaces the contents, sorts them and refreshes every
 * row. The customer shipment type given at construction selects one layout for all rows, and the
 * holder uses the same type to choose its view model.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentStates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShipmentsAdapter extends RecyclerView.Adapter<ShipmentViewHolder> {

    public interface Listener {

        /**
         * Called with the shipment's unique id when a row's view model reports a selection.
         */
        void onShipmentSelected(String uniqueId);
    }

    /**
     * Filled only by copying in updateShipments, so later changes to the caller's list do not show
     * up until the next update.
     */
    private List<Shipment> shipments = new ArrayList<>();
    private final Listener listener;
    private Shipment.CustomerShipmentType shipmentType;
    private Context context;
    /**
     * Null until the first updateShipments. The list starts empty, so no row is bound before the
     * states are set.
     */
    private ShipmentStates possibleStates;

    public ShipmentsAdapter(final Listener listener, Shipment.CustomerShipmentType shipmentType, Context context) {
        this.listener = listener;
        this.shipmentType = shipmentType;
        this.context = context;
    }

    @Override
    public ShipmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ViewDataBinding binding;

        if(shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
            binding = DataBindingUtil.inflate(inflater, R.layout.item_shipment_ft, parent, false);
        } else if(shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN) {
            binding = DataBindingUtil.inflate(inflater, R.layout.item_shipment_lc, parent, false);
        } else { // default layout
            binding = DataBindingUtil.inflate(inflater, R.layout.item_shipment, parent, false);
        }
        // The holder receives the same type so that its view model matches the inflated layout.
        return new ShipmentViewHolder(binding,shipmentType);
    }

    @Override
    public void onBindViewHolder(ShipmentViewHolder holder, int position) {
        holder.bind(shipments.get(position), listener, possibleStates, context);
    }

    @Override
    public int getItemCount() {
        return shipments.size();
    }

    public void updateShipments(final List<Shipment> shipments, ShipmentStates states) {
        this.possibleStates = states;
        this.shipments.clear();
        this.shipments.addAll(shipments);
        // Sort by mapped status, then by ShipmentRef01 descending, then by note as a number
        // descending; notes that are not a number come after numeric ones and count as equal.
        Collections.sort(this.shipments, new Comparator<Shipment>() {
            @Override
            public int compare(final Shipment shipment, final Shipment other) {
                if(shipment == other) {
                    return 0;
                }

                // Rows are ordered by mapped status: status 0 first, unknown statuses next, status
                // 1 last. For example, statuses 1, 7 and 0 map to 2, 1 and 0 and sort as 0, 7, 1.
                if(shipment.getStatus() != other.getStatus()) {
                    return mapStatus(shipment.getStatus()) - mapStatus(other.getStatus());
                }

                // The arguments are swapped for descending order. Because the helper places null
                // first when ascending, a null ShipmentRef01 ends up after all non-null
                // references.
                int i = ShipmentsAdapter.this.compare(other.getShipmentRef01(), shipment.getShipmentRef01());
                if(i != 0) {
                    return i;
                }

                Integer shipmentNote = null;
                Integer otherNote = null;
                try {
                    // A null note also makes Integer.valueOf throw, so it is treated like any
                    // other note that is not a number.
                    shipmentNote = Integer.valueOf(shipment.getNote());
                } catch (Exception e) {
                    shipmentNote = null;
                }
                try {
                    otherNote = Integer.valueOf(other.getNote());
                } catch (Exception e) {
                    otherNote = null;
                }
                if(shipmentNote == null || otherNote == null) {
                    return shipmentNote == null ? (otherNote == null ? 0 : 1) : -1;
                }
                // Sorts numerically and not as text: notes "10" and "3" place "10" first.
                return Integer.compare(otherNote, shipmentNote);
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Null-tolerant string ordering: two nulls are equal, and null comes before any non-null
     * string. Otherwise String.compareTo decides.
     */
    private int compare(String string1, String string2) {
        if((string1 == null) && (string2 == null)) {
            return 0;
        } else if(string1 == null) {
            return -1;
        } else if(string2 == null) {
            return 1;
        } else {
            return string1.compareTo(string2);
        }
    }

    /**
     * Status 0 maps to 0, status 1 maps to 2, and every other status maps to 1, which places
     * unknown statuses between 0 and 1.
     */
    private int mapStatus(int statusIn) {
        switch (statusIn) {
            case 0:
                return 0;
            case 1:
                return 2;
        }
        return 1;
    }

}
