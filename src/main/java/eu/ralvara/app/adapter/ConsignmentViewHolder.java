/*
 * Binds one consignment to a data-binding layout by setting its viewModel variable to a fresh
 * ViewModel or ViewModelFT, chosen by the shipment type fixed at construction. The two view-model
 * classes expose the same values: name, shipment counts, open state and a selection call.
 * Selecting a row reports the consignment's unique id to the adapter's listener.
 */
package eu.ralvara.app.adapter;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.BR;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Shipment;

public class ConsignmentViewHolder extends RecyclerView.ViewHolder {

    private Shipment.CustomerShipmentType shipmentType;
    private final ViewDataBinding binding;

    /**
     * Package-private; ConsignmentsAdapter creates these with the type it was given.
     */
    ConsignmentViewHolder(ViewDataBinding binding, Shipment.CustomerShipmentType shipmentType) {
        super(binding.getRoot());
        this.shipmentType = shipmentType;
        this.binding = binding;
    }

    public void bind(Consignment consignment, ConsignmentsAdapter.Listener listener) {

        // Enum constants compare by identity; every other type, including null, uses ViewModel.
        if(shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
            binding.setVariable(BR.viewModel, new ViewModelFT(consignment, listener));
        } else {
            binding.setVariable(BR.viewModel, new ViewModel(consignment, listener));
        }
        // Applies the new values right away so a recycled row does not briefly show the previous
        // consignment.
        binding.executePendingBindings();
    }

    /**
     * A new instance is created on each bind, and every value is read from the consignment when
     * asked.
     */
    public static class ViewModel {
        private final ConsignmentsAdapter.Listener listener;
        private final Consignment consignment;

        public ViewModel(Consignment consignment, ConsignmentsAdapter.Listener listener) {
            this.listener = listener;
            this.consignment = consignment;
        }

        /**
         * True when a listener was given; without one onSelected does nothing.
         */
        public boolean hasListener() {
            return (listener != null);
        }

        public String getName() {
            return consignment.getName();
        }

        /**
         * A null shipment list counts as zero.
         */
        public int getNumShipments() {

            if(consignment.getShipments() != null) {
                return consignment.getShipments().size();
            }
            return 0;
        }

        /**
         * Counts shipments with status 0, e.g. statuses 0, 2 and 0 give 2; a null list gives 0.
         */
        public int getNumOpenShipments() {

            int result = 0;
            if(consignment.getShipments() != null) {
                for(Shipment shipment: consignment.getShipments()) {
                    // status 0 means open
                    if(shipment.getStatus() == 0) {
                        result++;
                    }
                }

            }
            return result;
        }

        /**
         * Rescans the shipments on every call.
         */
        public boolean isOpen() {
            return getNumOpenShipments() > 0;
        }

        public void onSelected() {
            if (listener != null) {
                listener.onConsignmentSelected(consignment.getUniqueId());
            }
        }
    }

    /**
     * Used only for the frigotrans type; its members compute the same values as ViewModel.
     */
    public static class ViewModelFT {
        private final ConsignmentsAdapter.Listener listener;
        private final Consignment consignment;

        public ViewModelFT(Consignment consignment, ConsignmentsAdapter.Listener listener) {
            this.listener = listener;
            this.consignment = consignment;
        }

        public boolean hasListener() {
            return (listener != null);
        }

        public String getName() {
            return consignment.getName();
        }

        public int getNumShipments() {

            if(consignment.getShipments() != null) {
                return consignment.getShipments().size();
            }
            return 0;
        }

        public int getNumOpenShipments() {

            int result = 0;
            if(consignment.getShipments() != null) {
                for(Shipment shipment: consignment.getShipments()) {
                    // status 0 means open
                    if(shipment.getStatus() == 0) {
                        result++;
                    }
                }

            }
            return result;
        }

        public boolean isOpen() {
            return getNumOpenShipments() > 0;
        }

        public void onSelected() {
            if (listener != null) {
                listener.onConsignmentSelected(consignment.getUniqueId());
            }
        }
    }
}
