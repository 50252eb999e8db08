/*
 * Feeds a list of consignments into a RecyclerView, inflating every row from one data-binding
 * layout given at construction. Each ConsignmentViewHolder gets the consignment, the shared
 * listener and the shipment type. updateConsignments copies the given items into the adapter's own
 * list and redraws all rows; a null argument keeps the current items.
 */
package eu.ralvara.app.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Shipment;

import java.util.ArrayList;
import java.util.List;

public class ConsignmentsAdapter extends RecyclerView.Adapter<ConsignmentViewHolder> {

    /**
     * Starts empty, so the count is 0 before the first update; the adapter owns this list and only
     * fills it by copying.
     */
    private List<Consignment> consignments = new ArrayList<>();

    private final int layout;
    private final Listener listener;

    private Shipment.CustomerShipmentType shipmentType;

    public ConsignmentsAdapter(int layout, Listener listener, Shipment.CustomerShipmentType shipmentType) {
        this.listener = listener;
        this.layout = layout;
        this.shipmentType = shipmentType;
    }

    @Override
    public ConsignmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so all rows use the same layout.
        ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), layout, parent, false);
        return new ConsignmentViewHolder(binding, shipmentType);
    }

    @Override
    public void onBindViewHolder(ConsignmentViewHolder holder, int position) {
        holder.bind(consignments.get(position), listener);
    }

    @Override
    public int getItemCount() { return consignments.size(); }

    public void updateConsignments(List<Consignment> consignments) {
        if (consignments != null) {
            this.consignments.clear();
            this.consignments.addAll(consignments);
            notifyDataSetChanged();
        }
    }

    /**
     * Receives the unique id of the consignment the user selected.
     */
    public interface Listener {
        void onConsignmentSelected(String consignmentId);
    }


}
