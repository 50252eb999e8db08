/*
 * Shows a tour stop's consignments, with counts of all and open consignments and shipments, and
 * opens a shipments screen from them. newInstance packs the tour, the stop and an enabled flag
 * into the arguments, and onCreate reads them back. onViewCreated adjusts the layout to the stop's
 * customer shipment type. It then shows either a consignment list, where each item click opens
 * ShipmentsFragment for that shipment, or a single button that opens it with an empty shipment
 * string. bindData recomputes the counters on onStart, on updateData and after a ShipmentEvent
 * replaces a matching shipment.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.app.adapter.ConsignmentsAdapter;
import eu.ralvara.app.event.ShipmentEvent;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.util.List;
import java.util.ListIterator;

public class ConsignmentsFragment extends EventBusFragment {
    public ConsignmentsFragment() {}

    private static final String ARG_TOUR = "tour";
    private static final String ARG_TOURSTOP = "tourStop";
    private static final String ARG_ENABLED = "enabled";

    private Tour tour;
    private TourStop tourStop;
    /**
     * Never read here except to pass it unchanged to each ShipmentsFragment this screen opens.
     */
    private boolean enabled;

    private Button btn_all_shipments;
    private TextView tvSumAll;
    private TextView tvSumOpen;
    private TextView tvSumAllShipments;
    private TextView tvSumOpenShipments;
    private TextView tvLabelConsignments;
    private View consignments_wrapper;

    /**
     * Stays null when the button branch is taken; bindData then updates only the counters.
     */
    private ConsignmentsAdapter consignmentsAdapter;

    public static ConsignmentsFragment newInstance(Tour tour, TourStop tourStop, boolean enabled) {
        ConsignmentsFragment fragment = new ConsignmentsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TOUR, tour);
        args.putSerializable(ARG_TOURSTOP, tourStop);
        args.putBoolean(ARG_ENABLED, enabled);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments tour and tourStop stay null and enabled stays false.
        if (getArguments() != null) {
            tour = (Tour) getArguments().getSerializable(ARG_TOUR);
            tourStop = (TourStop) getArguments().getSerializable(ARG_TOURSTOP);
            enabled = getArguments().getBoolean(ARG_ENABLED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_consignments, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing stop counts as VIEW_TYPE_NA, so neither the relabel nor the hide branch below
        // runs.
        Shipment.CustomerShipmentType shipmentType = tourStop != null ? tourStop.getCustomerShipmentType() : Shipment.CustomerShipmentType.VIEW_TYPE_NA;
        // FRIGOTRANS only renames the header to the jobs string, while LECLERC_SCAN hides the
        // whole consignments wrapper.
        if (shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
            tvLabelConsignments = view.findViewById(R.id.label_consignments);
            if (tvLabelConsignments != null) {
                tvLabelConsignments.setText(getResources().getString(R.string.jobs));
            }
        } else if (shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN) {
            consignments_wrapper = view.findViewById(R.id.consignments_wrapper);
            consignments_wrapper.setVisibility(View.GONE);
        }

        btn_all_shipments = view.findViewById(R.id.all_shipments);
        tvSumAll = view.findViewById(R.id.sum_all);
        tvSumOpen = view.findViewById(R.id.sum_open);
        tvSumAllShipments = view.findViewById(R.id.sum_all_shipments);
        tvSumOpenShipments = view.findViewById(R.id.sum_open_shipments);

        RecyclerView rvConsignments = view.findViewById(R.id.list);

        // The list is used only when the stop reports a positive number of consignments to show; a
        // count of 0, or a layout without the list, falls back to the all-shipments button.
        if (rvConsignments != null && tourStop.getNumConsignments2Show() > 0) {
            rvConsignments.setLayoutManager(new LinearLayoutManager(view.getContext()));

            // FRIGOTRANS rows use item_consignment_ft and all other types use item_consignment. A
            // click replaces the found container with ShipmentsFragment for the clicked shipment
            // and adds it to the "shipments" back stack, so Back returns here.
            rvConsignments.setAdapter(consignmentsAdapter = new ConsignmentsAdapter(shipmentType != Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS ? R.layout.item_consignment : R.layout.item_consignment_ft, shipment -> {
                FragmentManager fragmentManager = getParentFragmentManagerOwn();
                fragmentManager.beginTransaction()
                        .replace(getContainerId(fragmentManager), ShipmentsFragment.newInstance(tour.getUniqueId(), tourStop, shipment, tourStop.getNumConsignments2Show(), enabled), "shipments")
                        .addToBackStack("shipments")
                        .commit();
            }, shipmentType));

            // Turning off nested scrolling leaves scrolling to the enclosing view instead of this
            // list.
            rvConsignments.setNestedScrollingEnabled(false);
            rvConsignments.setVisibility(View.VISIBLE);
            if (btn_all_shipments !=null)btn_all_shipments.setVisibility(View.GONE);
        } else {
            if (btn_all_shipments != null) {
                // Unlike a list click, this passes an empty string as the shipment, with the same
                // back-stack entry.
                btn_all_shipments.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentManager fragmentManager = getParentFragmentManagerOwn();
                        fragmentManager.beginTransaction()
                                .replace(getContainerId(fragmentManager), ShipmentsFragment.newInstance(tour.getUniqueId(), tourStop, "", tourStop.getNumConsignments2Show(), enabled), "shipments")
                                .addToBackStack("shipments")
                                .commit();
                    }
                });
                btn_all_shipments.setVisibility(View.VISIBLE);
                if (rvConsignments != null) rvConsignments.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Running on every start refreshes the counters when the fragment comes back into view,
        // e.g. after popping the shipments screen.
        bindData();
    }

    /**
     * A null argument keeps the current value, so callers can refresh only the tour or only the
     * stop.
     */
    public void updateData(final Tour tour, final TourStop tourStop) {
        if (tour != null) this.tour = tour;
        if (tourStop != null) this.tourStop = tourStop;
        bindData();
    }

    /**
     * Does nothing when the stop or its consignment list is null, and needs the text views found
     * in onViewCreated. Example: consignment A with shipment statuses [0, 2] and B with [1] gives
     * 2 consignments, 3 shipments, 1 open consignment and 1 open shipment.
     */
    private void bindData() {
        if (tourStop != null && tourStop.getConsignments() != null) {
            List<Consignment> consignments = tourStop.getConsignments();
            tvSumAll.setText(String.valueOf(consignments.size()));

            int sumAllShipments = 0;
            for (Consignment consignment : consignments) {
                // A consignment with a null shipment list adds nothing to the shipment total.
                if (consignment.getShipments() != null) sumAllShipments += consignment.getShipments()
                        .size();
            }

            int sumOpen = 0;
            int sumOpenShipments = 0;
            for (Consignment consignment : consignments) {
                boolean hasOpenShipment = false;
                if (consignment.getShipments() != null) {
                    for (Shipment shipment : consignment.getShipments()) {
                        // status 0 marks an open shipment
                        if (shipment.getStatus() == 0) {
                            sumOpenShipments++;
                            hasOpenShipment = true;
                        }
                    }
                }
                // A consignment counts once as open, however many of its shipments are open.
                if (hasOpenShipment) sumOpen++;
            }

            tvSumAllShipments.setText(String.valueOf(sumAllShipments));
            tvSumOpen.setText(String.valueOf(sumOpen));
            tvSumOpenShipments.setText(String.valueOf(sumOpenShipments));

            if (consignmentsAdapter != null) consignmentsAdapter.updateConsignments(consignments);
        }

    }

    /**
     * When nested, uses the manager that holds the parent fragment, so the shipments screen
     * replaces the parent's container and not one inside this fragment.
     */
    private FragmentManager getParentFragmentManagerOwn() {
        return getParentFragment() != null ? getParentFragment().getFragmentManager() : getFragmentManager();
    }

    /**
     * container is checked last and overwrites container2, so it wins when both hold a fragment.
     * The result is -1 when neither does.
     */
    private int getContainerId(FragmentManager fragmentManager) {
        int containerId = -1;
        if (fragmentManager.findFragmentById(R.id.container2) != null) containerId = R.id.container2;
        if (fragmentManager.findFragmentById(R.id.container) != null) containerId = R.id.container;
        return containerId;
    }

    /**
     * Matches shipments by uniqueId, ignoring case. break leaves only the inner loop, so later
     * consignments are still searched and bindData runs once per match.
     */
    public void onEventMainThread(ShipmentEvent event) {
        if (event != null && tourStop != null) {
            Shipment shipment = event.getShipment();
            List<Consignment> consignments = tourStop.getConsignments();

            if (null != consignments) {
                for (Consignment consignment : consignments) {
                    List<Shipment> shipmentList = consignment.getShipments();
                    if (null != shipmentList) {
                        ListIterator<Shipment> li = shipmentList.listIterator();
                        while (li.hasNext()) {
                            Shipment s = li.next();
                            if (shipment.getUniqueId().equalsIgnoreCase(s.getUniqueId())) {
                                if (shipment.getType() != s.getType()) {
                                    // Mutates the event's shipment so the stored entry keeps its
                                    // existing type even though every other field comes from the
                                    // event.
                                    shipment.setType(s.getType());
                                }
                                // set replaces the element in place through the iterator, so the
                                // list is not restructured during iteration.
                                li.set(shipment);
                                bindData();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

}
