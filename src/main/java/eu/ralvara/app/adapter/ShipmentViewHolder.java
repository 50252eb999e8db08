/*
 * Binds one shipment row through data binding and picks one of three view-model classes by the
 * customer shipment type fixed when the holder was created. This type must match the layout that
 * ShipmentsAdapter inflated for the same type, because each layout reads the getters of its own
 * view model. Each view model wraps the shipment, the selection listener and the ShipmentStates.
 * It looks up the state by shipment type and status to get string and colour resource ids, and it
 * reports a row selection as the shipment's unique id.
 */
package eu.ralvara.app.adapter;

import android.content.Context;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.BR;
import eu.ralvara.app.R;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;

public class ShipmentViewHolder extends RecyclerView.ViewHolder {

    /**
     * Set once in the constructor. It decides which view model bind creates, so it has to agree
     * with the layout that the binding was inflated from.
     */
    private Shipment.CustomerShipmentType shipmentType;
    private final ViewDataBinding binding;

    public ShipmentViewHolder(ViewDataBinding binding, Shipment.CustomerShipmentType shipmentType) {
        super(binding.getRoot());
        this.shipmentType = shipmentType;
        this.binding = binding;
    }

    /**
     * A new view model is built on every bind, so a recycled row never keeps the previous
     * shipment's model. The status getters call possibleStates without a null check, so it must be
     * non-null before the layout reads them. The listener may be null, because onSelected checks
     * for it.
     */
    public void bind(Shipment shipment, ShipmentsAdapter.Listener listener, ShipmentStates possibleStates, Context context) {

        if(shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
            ViewModelFT viewModel = new ViewModelFT(shipment, listener, possibleStates);
            binding.setVariable(BR.viewModel, viewModel);
        } else if(shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN) {
            ViewModelLc viewModel = new ViewModelLc(shipment, listener, possibleStates, context);
            binding.setVariable(BR.viewModel, viewModel);
        } else { // default view model
            ViewModel viewModel = new ViewModel(shipment, listener, possibleStates);
            binding.setVariable(BR.viewModel, viewModel);
        }
        // Applies the new variable right away instead of on the next frame, so a recycled row is
        // measured and drawn with this shipment's values and not the old ones.
        binding.executePendingBindings();
    }

    public static class ViewModel
    {
        private final Shipment shipment;
        private final ShipmentsAdapter.Listener listener;
        private final ShipmentStates possibleStates;

        public ViewModel(Shipment shipment, ShipmentsAdapter.Listener listener, ShipmentStates possibleStates) {
            this.shipment = shipment;
            this.listener = listener;
            this.possibleStates = possibleStates;
        }

        public String getProductName() {
            return shipment.getProductName();
        }

        public int getStatusText() {
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            // Falls back to the unknown-state string when ShipmentStates has no entry for this
            // type and status, or when the entry's string id is 0, which is not a valid resource
            // id.
            return (state != null && state.getStringResId() != 0) ? state.getStringResId() : R.string.haecker_shipment_state_unknown;
        }

        /**
         * Maps uiState 0 to dark grey, 1 to content_ok, and any other value or a missing state to
         * content_alarm; for example uiState 2 gives content_alarm. getStatusColor uses the same
         * mapping, so the two colours always match.
         */
        public int getStatusTextColor() {
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            if(state != null) {
                switch (state.getUiState()) {
                    case 0:
                        return R.color.content_darkgrey;
                    case 1:
                        return R.color.content_ok;
                    default:
                        return R.color.content_alarm;
                }
            }
            return R.color.content_alarm;
        }

        public int getStatusColor() {
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            if(state != null) {
                switch (state.getUiState()) {
                    case 0:
                        return R.color.content_darkgrey;
                    case 1:
                        return R.color.content_ok;
                    default:
                        return R.color.content_alarm;
                }
            }
            return R.color.content_alarm;
        }

        /**
         * The default row shows the shipment note in the position slot, whereas ViewModelFT shows
         * the product unit there.
         */
        public String getPosition() {
            return shipment.getNote();
        }

        public String getConsignment() {
            return shipment.getShipmentRef01();
        }

        public void onSelected() {
            if (listener != null) {
                listener.onShipmentSelected(shipment.getUniqueId());
            }
        }
    }

    public static class ViewModelFT
    {
        private final Shipment shipment;
        private final ShipmentsAdapter.Listener listener;
        private final ShipmentStates possibleStates;

        public ViewModelFT(Shipment shipment, ShipmentsAdapter.Listener listener, ShipmentStates possibleStates) {
            this.shipment = shipment;
            this.listener = listener;
            this.possibleStates = possibleStates;
        }

        public String getNveOrCustomer() {
            // Prefers the product barcode, then name1, then "-". StringUtils.isEmpty is used, so
            // an empty barcode falls through to the next choice.
            return !StringUtils.isEmpty(shipment.getProductBarcode()) ? shipment.getProductBarcode() : !StringUtils.isEmpty(shipment.getName1()) ? shipment.getName1() : "-";
        }

        public String getProductName() {
            return shipment.getProductName();
        }

        public int getStatusText() {
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            return (state != null && state.getStringResId() != 0) ? state.getStringResId() : R.string.haecker_shipment_state_unknown;
        }

        public int getStatusTextColor() {
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            if(state != null) {
                switch (state.getUiState()) {
                    case 0:
                        return R.color.content_darkgrey;
                    case 1:
                        return R.color.content_ok;
                    default:
                        return R.color.content_alarm;
                }
            }
            return R.color.content_alarm;
        }

        public int getStatusColor() {
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            if(state != null) {
                switch (state.getUiState()) {
                    case 0:
                        return R.color.content_darkgrey;
                    case 1:
                        return R.color.content_ok;
                    default:
                        return R.color.content_alarm;
                }
            }
            return R.color.content_alarm;
        }

        /**
         * For this layout, the position slot shows the product unit instead of the note.
         */
        public String getPosition() {
            return shipment.getProductUnit();
        }

        public String getConsignment() {
            return shipment.getShipmentRef01();
        }

        public void onSelected() {
            if (listener != null) {
                listener.onShipmentSelected(shipment.getUniqueId());
            }
        }
    }

    public static class ViewModelLc
    {
        private final Shipment shipment;
        private final ShipmentsAdapter.Listener listener;
        private final ShipmentStates possibleStates;
        /**
         * Only getProductName reads this. When it is null, the raw product name is always
         * returned.
         */
        private Context context;

        public ViewModelLc(Shipment shipment, ShipmentsAdapter.Listener listener, ShipmentStates possibleStates, Context context) {
            this.shipment = shipment;
            this.listener = listener;
            this.possibleStates = possibleStates;
            this.context = context;
        }

        public String getNve() {
            return !StringUtils.isEmpty(shipment.getProductBarcode()) ? shipment.getProductBarcode() : "-";
        }

        public String getProductName() {
            // Shows the localized label only for added shipments: the product name is "addship"
            // and SendungNr1 ends in "_bc_" plus the barcode. For example, barcode "123" with
            // SendungNr1 "X_bc_123" gives the label, while any other case returns the product name
            // as it stands.
            if(context != null && "addship".equals(shipment.getProductName()) && shipment.getSendungNr1().endsWith("_bc_" + shipment.getProductBarcode())) {
                return context.getResources().getString(R.string.lc_added_shipment_label);
            } else {
                return shipment.getProductName();
            }
        }

        /**
         * Returns the TempMin value alone as the range text.
         */
        public String getTempRange() {
            return shipment.getTempMin();
        }

        public int getStatusText() {
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            return (state != null && state.getStringResId() != 0) ? state.getStringResId() : R.string.haecker_shipment_state_unknown;
        }

        public int getStatusTextColor() {
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            if(state != null) {
                switch (state.getUiState()) {
                    case 0:
                        return R.color.content_darkgrey;
                    case 1:
                        return R.color.content_ok;
                    default:
                        return R.color.content_alarm;
                }
            }
            return R.color.content_alarm;
        }

        public int getStatusColor() {
            ShipmentState state = possibleStates.getState(shipment.getType(), shipment.getStatus());
            if(state != null) {
                switch (state.getUiState()) {
                    case 0:
                        return R.color.content_darkgrey;
                    case 1:
                        return R.color.content_ok;
                    default:
                        return R.color.content_alarm;
                }
            }
            return R.color.content_alarm;
        }

        public void onSelected() {
            if (listener != null) {
                listener.onShipmentSelected(shipment.getUniqueId());
            }
        }

        /**
         * Null parts are skipped, and a separator is added only when text already precedes it. For
         * example, name1 "A", name2 null, country "DE", ZIP "1" and town "T" give "A\nDE 1 T",
         * while only a town "T" gives "T". An all-null address gives "".
         */
        public String getCustomer() {
            String consigneeAddress = "";
            if(shipment.getName1() != null) consigneeAddress += shipment.getName1();
            if(shipment.getName2() != null) consigneeAddress += (consigneeAddress.length() > 0 ? " " : "") + shipment.getName2();
            if(shipment.getCountry() != null) consigneeAddress += (consigneeAddress.length() > 0 ? "\n" : "") + shipment.getCountry();
            if(shipment.getZIP() != null) consigneeAddress += (consigneeAddress.length() > 0 ? " " : "") + shipment.getZIP();
            if(shipment.getTown() != null) consigneeAddress += (consigneeAddress.length() > 0 ? " " : "") + shipment.getTown();
            return consigneeAddress;
        }
    }

}
