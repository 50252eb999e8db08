/*
 * Shows the shipments of one tour stop and turns barcode scans, tour updates and shipment updates
 * into status changes, barcode assignments and dialogs. newInstance packs the arguments, onCreate
 * reads them and loads the beep sounds, and onViewCreated builds the adapters and the add button
 * for the stop's customer shipment type. onStart and the event handlers call updateUi to refill
 * both lists and the counters from the current tourStop. selectedShipment and the two add-dialog
 * references are state shared by the click handlers, the scan handler and the dialog callbacks
 * that reset them. These three fields decide where a scanned barcode goes.
 */
package eu.ralvara.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.android.util.FvDataXmlStreamer;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.ConsignmentsAdapter;
import eu.ralvara.app.adapter.ShipmentsAdapter;
import eu.ralvara.app.event.BarcodeScannedEvent;
import eu.ralvara.app.event.ShipmentEvent;
import eu.ralvara.app.event.TourEvent;
import eu.ralvara.app.helper.ShipmentsHelperFT;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.helper.Common;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Implements both dialog result callbacks so that detail and add dialogs can report back.
 * onResultSelectedShipment clears the selection, and onResultAddShipment clears both add-dialog
 * references, which returns scans to normal matching.
 */
public class ShipmentsFragment extends EventBusFragment implements ISelectedShipmentResultCallback,
        AddShipmentDialogFragmentFT.IAddShipmentResultCallback {
    /**
     * Keys of the arguments Bundle. newInstance writes them and onCreate reads them back, so both
     * places must use the same keys.
     */
    private static final String ARG_TOUR_UNIQUE_ID = "tourUniqueId";
    private static final String ARG_TOURSTOP = "tourStop";
    private static final String ARG_SELECTED_CONSIGNMENT_UNIQUE_ID = "selectedConsignmentUniqueId";
    private static final String ARG_NUM_CONSIGNMENTS = "numConsignments";
    private static final String ARG_ENABLED = "enabled";

    /**
     * Tracks the fragment lifecycle through the overrides below, because the scan handler must
     * ignore barcodes while the fragment is not started. DESTROYED has priority 1, below CREATED,
     * so isAtLeast(STARTED) holds only in STARTED (3) and RESUMED (4). For example, after onStop
     * the state is CREATED (2), 2 >= 3 is false, and the scan is dropped.
     */
    private static enum LifecycleState {
        INITIALIZED(0), DESTROYED(1), CREATED(2), STARTED(3), RESUMED(4);

        private final int prio;

        LifecycleState(int prio) {
            this.prio = prio;
        }

        boolean isAtLeast(LifecycleState state) {
            return this.prio >= state.prio;
        }
    }

    private ShipmentsAdapter shipmentsAdapter;
    /**
     * Stays null when numConsignments is 0 or less or the layout has no rvConsignments, so every
     * use checks it first.
     */
    private ConsignmentsAdapter consignmentsAdapter;
    private TextView headline;
    /**
     * Replaced by the matching stop from each TourEvent for this tour. All lists and lookups read
     * from it.
     */
    private TourStop tourStop;
    private String tourUniqueId;
    /**
     * Unique id of the first consignment in the visible window that getViewConsignments cuts from
     * the stop's consignments.
     */
    private String selectedConsignmentUniqueId;
    /**
     * Size of the consignment window. A value of 0 or less shows all consignments and hides the
     * consignment list. It defaults to 1 when the argument is missing.
     */
    private int numConsignments;
    private boolean enabled;
    /**
     * The shipment that scans and barcode assignments apply to. It is set by a list click, by a
     * matching scan and by the error dialog. It is cleared by the add button and by
     * onResultSelectedShipment.
     */
    private Shipment selectedShipment;
    private TextView sumAllShipments;
    private TextView sumOpenShipments;
    private Switch sw_mehrmenge;
    /**
     * Mirrors the switch. When it is true on a VIEW_TYPE_LECLERC_SCAN loading stop, an unknown
     * barcode with no selection opens a prefilled add dialog instead of showing a toast.
     */
    private boolean mAutoAddShip4UnkownBarcodes = false;    //LeClerc
    private Button btn_mehrmenge;
    /**
     * Open count (status 0) of the visible shipments, taken from the last updateUi. The
     * ShipmentEvent handler uses it to notice the open count reaching or leaving zero.
     */
    private int mOpenShipmentsLastCount = 0;
    private SoundPool soundPool;
    private int soundIdBeepPositive;
    private int soundIdBeepNegative;
    private int soundIdBeepCancel;
    private LifecycleState lifecycleState = LifecycleState.INITIALIZED;
    /**
     * Non-null while an add dialog opened here is active. Only onResultAddShipment clears it.
     * While either reference is set, unknown barcodes are routed into the dialog and known ones
     * are rejected.
     */
    private AddShipmentDialogFragmentFT mAddShipmentDlgFT = null;
    private AddShipmentDialogFragmentLc mAddShipmentDlgLc = null;


    /**
     * The TourStop travels through putSerializable, so it must be Serializable. The fragment gets
     * a deserialized instance, not the caller's object.
     */
    public static ShipmentsFragment newInstance(String tourUniqueId, TourStop ts, String selectedConsignmentUniqueId, int numConsignments, boolean enabled) {
        ShipmentsFragment f = new ShipmentsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TOUR_UNIQUE_ID, tourUniqueId);
        args.putSerializable(ARG_TOURSTOP, ts);
        args.putString(ARG_SELECTED_CONSIGNMENT_UNIQUE_ID, selectedConsignmentUniqueId);
        args.putInt(ARG_NUM_CONSIGNMENTS, numConsignments);
        args.putBoolean(ARG_ENABLED, enabled);
        f.setArguments(args);
        return f;
    }

    /**
     * Reads the arguments and loads the sounds. Without arguments the fields keep their defaults:
     * tourStop stays null and most handlers return early. The SoundPool allows up to 10 parallel
     * streams on the notification stream. load returns the ids at once while the sounds load in
     * the background.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleState = LifecycleState.CREATED;
        if (getArguments() != null) {
            tourUniqueId = getArguments().getString(ARG_TOUR_UNIQUE_ID, "");
            tourStop = (TourStop) getArguments().getSerializable(ARG_TOURSTOP);
            selectedConsignmentUniqueId = getArguments().getString(ARG_SELECTED_CONSIGNMENT_UNIQUE_ID);
            numConsignments = getArguments().getInt(ARG_NUM_CONSIGNMENTS, 1);
            enabled = getArguments().getBoolean(ARG_ENABLED);
        }

        soundPool = new SoundPool(10, AudioManager.STREAM_NOTIFICATION, 0);
        soundIdBeepPositive = soundPool.load(getActivity(), R.raw.beep_positive, 1);
        soundIdBeepNegative = soundPool.load(getActivity(), R.raw.beep_negative, 1);
        soundIdBeepCancel = soundPool.load(getActivity(), R.raw.beep_cancel, 1);
    }

    /**
     * Releases the SoundPool. The scan handler plays sounds only in STARTED or RESUMED, and
     * DESTROYED ranks below those, so no beep is played after release.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleState = LifecycleState.DESTROYED;
        soundPool.release();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_shipments, container, false);
    }

    /**
     * The customer shipment type is read once here, with VIEW_TYPE_NA when there is no stop. It
     * picks the item layout, the detail dialog class and the add button setup. A later tourStop
     * replacement does not change these choices.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Shipment.CustomerShipmentType csShipType = tourStop != null ? tourStop.getCustomerShipmentType() : Shipment.CustomerShipmentType.VIEW_TYPE_NA;
        headline = (TextView) view.findViewById(R.id.headline);
        final RecyclerView rvConsignments = (RecyclerView) view.findViewById(R.id.rvConsignments);
        if (rvConsignments != null) {
            // With a positive window size the consignments get their own list. The list has nested
            // scrolling off, and VIEW_TYPE_FRIGOTRANS uses its own item layout. Otherwise the list
            // is hidden.
            if (numConsignments > 0) {
                rvConsignments.setLayoutManager(new LinearLayoutManager(view.getContext()));
                rvConsignments.setNestedScrollingEnabled(false);
                int itemResID = R.layout.item_consignment_small;
                if (csShipType == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
                    itemResID = R.layout.item_consignment_small_ft;
                }
                consignmentsAdapter = new ConsignmentsAdapter(itemResID, null, csShipType);
                rvConsignments.setAdapter(consignmentsAdapter);
            } else {
                rvConsignments.setVisibility(View.GONE);
            }
        }
        final RecyclerView rvShipments = (RecyclerView) view.findViewById(R.id.rvShipments);
        rvShipments.setLayoutManager(new LinearLayoutManager(view.getContext()));

        // The click looks up the shipment by unique id across the whole stop, selects it and opens
        // the detail dialog for the type. The FT and Lc dialogs get this fragment as callback and
        // no preset status (null), so their result clears the selection. The plain dialog gets no
        // callback, so the selection stays until another path clears it.
        shipmentsAdapter = new ShipmentsAdapter(uniqueId -> {
            if (tourStop != null) {
                final Shipment s = findShipmentByUniqueId(uniqueId);
                if (s != null) {
                    selectedShipment = s;
                    if (csShipType == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
                        final ShipmentDetailDialogFragmentFT dialog = ShipmentDetailDialogFragmentFT.newInstance(s, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop.getDefaultShipmentChamber(), tourStop.getStopSubType(), tourStop, tourUniqueId, null, this);
                        dialog.show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
                    } else if (csShipType == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN) {
                        final ShipmentDetailDialogFragmentLc dialog = ShipmentDetailDialogFragmentLc.newInstance(s, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop.getStopSubType(), tourStop, null, this);
                        dialog.show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
                    } else {
                        final ShipmentDetailDialogFragment dialog = ShipmentDetailDialogFragment.newInstance(s, tourStop.getPossibleShipmentStates());
                        dialog.show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
                    }
                }
            }
        }, csShipType, getContext());
        rvShipments.setAdapter(shipmentsAdapter);

        sumAllShipments = (TextView) view.findViewById(R.id.sum_all_shipments);
        sumOpenShipments = (TextView) view.findViewById(R.id.sum_open_shipments);
        btn_mehrmenge = (Button) view.findViewById(R.id.btn_mehrmenge);
        sw_mehrmenge = view.findViewById(R.id.sw_mehrmenge);

        initBtnMehrmenge(csShipType);
    }

    /**
     * The add button and switch stay visible only for VIEW_TYPE_FRIGOTRANS or
     * VIEW_TYPE_LECLERC_SCAN stops whose add-shipment type is SHIPMENT_TYPE_LOADING. The early
     * returns keep them shown, and every other case falls through to hiding them. The switch
     * appears only for VIEW_TYPE_LECLERC_SCAN. The auto-add flag is reset to false on each view
     * creation, so the switch always starts unchecked.
     */
    private void initBtnMehrmenge(Shipment.CustomerShipmentType csShipType) {
        mAutoAddShip4UnkownBarcodes = false;

        if (btn_mehrmenge != null) {
            if (csShipType == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
                // tourStop is not null here, because csShipType is VIEW_TYPE_NA whenever tourStop
                // is null.
                if (tourStop.getAddShipmentType() == Shipment.SHIPMENT_TYPE_LOADING) {
                    btn_mehrmenge.setVisibility(View.VISIBLE);
                    btn_mehrmenge.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            onClickMehrmenge(csShipType);
                        }
                    });
                    return;
                }
            } else if (csShipType == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN) {
                if (tourStop.getAddShipmentType() == Shipment.SHIPMENT_TYPE_LOADING) {
                    btn_mehrmenge.setVisibility(View.VISIBLE);
                    btn_mehrmenge.setText(getContext().getResources().getString(R.string.lc_add_shipment));
                    btn_mehrmenge.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Handle btn click here
                            onClickMehrmenge(csShipType);
                        }
                    });

                    if (sw_mehrmenge != null) {
                        sw_mehrmenge.setVisibility(View.VISIBLE);
                        sw_mehrmenge.setChecked(mAutoAddShip4UnkownBarcodes);
                        sw_mehrmenge.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            mAutoAddShip4UnkownBarcodes = isChecked;
                        });
                    }
                    return;
                }
            }
            // When btn_mehrmenge is missing, this is skipped but the switch below is still hidden.
            btn_mehrmenge.setVisibility(View.GONE);
        }
        if (sw_mehrmenge != null) {
            sw_mehrmenge.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the selection first so that scans made while the add dialog is open are not applied
     * to an earlier shipment. Each branch builds a blank open shipment (status 0) with the stop's
     * add-shipment type and a fixed unique id. It then opens the add dialog and keeps its
     * reference, which reroutes scans until onResultAddShipment. Other types do nothing beyond
     * clearing the selection.
     */
    private void onClickMehrmenge(Shipment.CustomerShipmentType csShipType) {
        selectedShipment = null;

        if (csShipType == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
            final Shipment s = new Shipment();
            s.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS);
            s.setType(tourStop.getAddShipmentType());
            s.setUniqueId("MM");
            s.setShipmentRef01(null);
            s.setProductName(null);
            s.setStatus(0);
            s.setProductBarcode(null);
            s.setShipmentRef02(null);
            s.setProductUnit(null);
            s.setName1(null);
            s.setName2(null);
            s.setCountry(null);
            s.setZIP(null);
            s.setTown(null);
            s.setPalletType(null);
            s.setTempMin(null);
            s.setTempMax(null);

            mAddShipmentDlgFT = AddShipmentDialogFragmentFT.newInstance(s, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop.getDefaultShipmentChamber(), tourStop.getStopSubType(), tourStop, tourUniqueId, null, this);
            mAddShipmentDlgFT.show(getActivity().getSupportFragmentManager(), "dialog-addShipment");
        } else if (csShipType == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN) {
            final Shipment s = new Shipment();
            s.setCustomerShipmentType(csShipType);
            s.setType(tourStop.getAddShipmentType());
            s.setUniqueId("bc_");
            s.setShipmentRef01(null);
            s.setProductName(null);
            s.setStatus(0);
            s.setProductBarcode(null);
            s.setShipmentRef02(null);
            s.setProductUnit(null);
            s.setName1(null);
            s.setName2(null);
            s.setCountry(null);
            s.setZIP(null);
            s.setTown(null);
            s.setPalletType(null);
            s.setTempMin(null);
            s.setTempMax(null);

            mAddShipmentDlgLc = AddShipmentDialogFragmentLc.newInstance(s, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop.getStopSubType(), tourStop, tourUniqueId, this);
            mAddShipmentDlgLc.show(getActivity().getSupportFragmentManager(), "dialog-addShipment");
        }
    }

    /**
     * Searches every consignment of the stop, not just the visible window, and returns the first
     * shipment whose id matches. It returns null when there is no stop or no match.
     */
    private Shipment findShipmentByUniqueId(String uniqueId) {
        if (tourStop != null) {
            for (Consignment c : Common.nonNullCollection(tourStop.getConsignments())) {
                for (Shipment s : Common.nonNullCollection(c.getShipments())) {
                    if (s.getUniqueId().equals(uniqueId)) {
                        return s;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Refills the lists at every start, so the screen reflects the tourStop held at that time.
     */
    @Override
    public void onStart() {
        super.onStart();
        lifecycleState = LifecycleState.STARTED;
        updateUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop and onPause move the state back down one level, mirroring the forward steps in
        // onStart and onResume.
        lifecycleState = LifecycleState.CREATED;
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleState = LifecycleState.RESUMED;
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycleState = LifecycleState.STARTED;
    }

    /**
     * Does nothing until the stop and its consignment list exist. Otherwise it sets the headline,
     * cuts the consignment window, flattens its shipments into the shipment list and shows the
     * total and open counts. For example, a window with 5 shipments of which 2 have status 0 shows
     * 5 and 2 and stores 2 in mOpenShipmentsLastCount.
     */
    private void updateUi() {
        if (tourStop != null && tourStop.getConsignments() != null) {
            final Shipment.CustomerShipmentType csShipType = tourStop != null ? tourStop.getCustomerShipmentType() : Shipment.CustomerShipmentType.VIEW_TYPE_NA;
            if (csShipType == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
                headline.setText(getString(R.string.label_stop) + " " + tourStop.getItemNo());
            } else if (csShipType == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN) {
                headline.setText(getString(R.string.label_stop) + " " + tourStop.getItemNo());
            } else {
                headline.setText(getString(R.string.consignments) + ": " + tourStop.getItemNo());
            }

            List<Consignment> viewConsignments = getViewConsignments(tourStop.getConsignments());

            // The consignment adapter exists only for a positive window size, so both conditions
            // guard against a null adapter.
            if (numConsignments > 0 && consignmentsAdapter != null) {
                consignmentsAdapter.updateConsignments(viewConsignments);
            }

            final ShipmentStates states = tourStop.getPossibleShipmentStates();
            final List<Shipment> viewShipments = getViewShipments(viewConsignments);
            shipmentsAdapter.updateShipments(viewShipments, states);
            sumAllShipments.setText(String.valueOf(viewShipments.size()));
            mOpenShipmentsLastCount = countOpenShipments((viewShipments));
            sumOpenShipments.setText(String.valueOf(mOpenShipmentsLastCount));
        }
    }

    /**
     * Returns the numConsignments consignments starting at the selected one, clipped at the end of
     * the list. For example, with 6 consignments, the selection at index 4 and numConsignments 3,
     * maxIndex = min(7, 6) = 6 and subList(4, 6) gives two items. An id that is not found gives an
     * empty list. A non-positive size returns the whole list.
     */
    private List<Consignment> getViewConsignments(List<Consignment> unsortedConsignments) {
        if (numConsignments > 0) {
            int i = -1;
            ListIterator<Consignment> it = unsortedConsignments.listIterator();
            while (it.hasNext()) {
                int index = it.nextIndex();
                Consignment c = it.next();
                if (c.getUniqueId().equals(selectedConsignmentUniqueId)) {
                    i = index;
                    break;
                }
            }
            if (i >= 0) {
                int maxIndex = Math.min(i + numConsignments, unsortedConsignments.size());
                // subList is a view on tourStop's own list. Both callers pass that same list, so
                // the index found above applies to it.
                return tourStop.getConsignments().subList(i, maxIndex);
            }
            return new ArrayList<>();
        } else {
            return tourStop.getConsignments();
        }
    }

    /**
     * Flattens the shipments of the given consignments in list order. This defines both the
     * displayed order and the order in which scans are matched.
     */
    private List<Shipment> getViewShipments(List<Consignment> viewConsignments) {
        final List<Shipment> allViewShipments = new ArrayList<>();
        for (Consignment c : viewConsignments) {
            allViewShipments.addAll(Common.nonNullCollection(c.getShipments()));
        }
        return allViewShipments;
    }

    /**
     * Status 0 counts as open, the same rule that calcNumOpenShipments and the ok-state presets
     * use.
     */
    private int countOpenShipments(List<Shipment> allViewShipments) {
        int count = 0;
        for (Shipment s : allViewShipments) {
            if (s.getStatus() == 0) {
                count++;
            }
        }
        return count;
    }


    /**
     * Handles only events for this fragment's tour. Status 999 closes the detail dialog and pops
     * the back stack up to and including the entry named "tourstop", but only when the back stack
     * is not empty. Any other status looks up this stop by unique id in the new tour. If the stop
     * is gone the screen is left the same way, and if it is found it replaces tourStop and the UI
     * is refreshed.
     */
    public void onEventMainThread(TourEvent event) {
        if (event.getTour() != null && tourUniqueId.equals(event.getTour().getUniqueId())) {
            if (event.getTour().getStatus() == 999) {
                int backStackEntryCount = getFragmentManager().getBackStackEntryCount();
                if (backStackEntryCount > 0) {
                    closeShipmentDetailsDialog();
                    getFragmentManager().popBackStack("tourstop", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            } else {
                TourStop updated = null;
                for (TourStop ts : Common.nonNullIterable(event.getTour().getStops())) {
                    if (ts.getUniqueId().equals(tourStop.getUniqueId())) {
                        updated = ts;
                        break;
                    }
                }
                if (updated == null) {
                    closeShipmentDetailsDialog();
                    getFragmentManager().popBackStack("tourstop", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } else {
                    tourStop = updated;
                    updateUi();
                }
            }
        }
    }

    /**
     * Replaces the shipment with the same id (compared case-insensitively) in place inside
     * tourStop's lists with the event's object. The locally known type is copied onto that object
     * first. break leaves only the inner loop, so the other consignments are still scanned.
     */
    public void onEventMainThread(final ShipmentEvent event) {
        if (event == null)
            return;
        if (tourStop == null)
            return;

        Shipment shipmentToUpdate = event.getShipment();

        List<Consignment> consignments = tourStop.getConsignments();
        if (consignments != null) {
            boolean bNeedTourRefresh = false;
            for (Consignment c : consignments) {
                List<Shipment> shipments = c.getShipments();
                if (shipments == null)
                    continue;
                ListIterator<Shipment> it = shipments.listIterator();
                while (it.hasNext()) {
                    Shipment shipmentTemp = it.next();
                    if (shipmentToUpdate.getUniqueId().equalsIgnoreCase(shipmentTemp.getUniqueId())) {
                        if (shipmentToUpdate.getType() != shipmentTemp.getType())
                            shipmentToUpdate.setType(shipmentTemp.getType());

                        it.set(shipmentToUpdate);

                        // Asks the service for the whole tour (30 s timeout, reply ignored here)
                        // only when the open count moves to or from zero, and otherwise refreshes
                        // locally. For example, a last count of 1 and 0 open after the update
                        // means 1 != 0 and the new count is zero, so the tour is requested. A last
                        // count of 1 that stays 1 just calls updateUi. The recount covers the
                        // whole stop, while the last count covers only the window.
                        if (mOpenShipmentsLastCount <= 1) {
                            int openShipmentsCalc = calcNumOpenShipments();
                            if (mOpenShipmentsLastCount != openShipmentsCalc) {
                                if ((mOpenShipmentsLastCount == 0) || (openShipmentsCalc == 0))
                                    bNeedTourRefresh = true;
                            }
                        }

                        if (bNeedTourRefresh) {
                            ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
                            activity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TOUR, tourUniqueId)), msg -> {
                            }, 30000L);
                        } else {
                            updateUi();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Counts status-0 shipments over all consignments of the stop and skips consignments without a
     * shipment list.
     */
    private int calcNumOpenShipments() {
        int openShipments = 0;
        List<Consignment> consignments = tourStop.getConsignments();
        if (consignments != null) {
            for (Consignment c : consignments) {
                List<Shipment> shipments = c.getShipments();
                if (shipments == null)
                    continue;
                for (Shipment s : shipments) {
                    if (s.getStatus() == 0)
                        openShipments++;
                }
            }
        }
        return openShipments;
    }

    /**
     * Builds extra data only when the shipment has no product unit and the stop has a default
     * chamber. In that case it is an FvDataList named "extData" with the chamber under "SeqNo",
     * streamed to a string by FvDataXmlStreamer.streamLight. In every other case it returns null,
     * and the callers pass that null on.
     */
    private String buildDefaultChamberExtData(String productUnit) {
        String strExtData4DefaultChamber = null;
        if (StringUtils.isEmpty(productUnit) && !StringUtils.isEmpty(tourStop.getDefaultShipmentChamber())) {
            // Eigenschaft (praktisch Kammer für FT)
            FvDataList extData_kammer = new FvDataList.Builder("extData").insertString("SeqNo", tourStop.getDefaultShipmentChamber()).toFvList();
            strExtData4DefaultChamber = FvDataXmlStreamer.streamLight(extData_kammer);
        }

        return strExtData4DefaultChamber;
    }


    /**
     * Routes one scanned barcode. First it matches the barcode against the visible shipments. A
     * match is checked against the shipment's state and either updates it or opens a dialog. A
     * barcode with no match is assigned to the selected shipment or to an open add dialog, or is
     * reported as unknown. Scans are ignored unless the fragment is started, a stop exists and the
     * barcode is not empty.
     */
    public void onEventMainThread(final BarcodeScannedEvent event) {
        if (!lifecycleState.isAtLeast(LifecycleState.STARTED)) {
            return; // too late, ignore event
        }
        if (tourStop == null) {
            return; // unknown tourstop, ignore event
        }

        if (TextUtils.isEmpty(event.getBarcode())) {
            return;
        }

        // A stop whose consignments are not ready shows a toast with the stop's state text and
        // changes nothing.
        if (!tourStop.getAreConsignmentsReady()) {
            Toast.makeText(getActivity(), "Packstück kann nicht bearbeitet werden. Stopp im Status: " + tourStop.getStateText(), Toast.LENGTH_LONG).show();
            return;
        }
        final String scancode = event.getBarcode();
        // Matching uses only the visible window. A barcode that belongs to a shipment outside the
        // window falls into the unknown-barcode branch.
        final List<Shipment> viewShipments = getViewShipments(getViewConsignments(tourStop.getConsignments()));
        final ShipmentStates states = tourStop.getPossibleShipmentStates();
        final Shipment s = findShipmentByScancode(viewShipments, scancode);
        if (s != null) {
            // shipment is part of this tour-stop
            if (mAddShipmentDlgFT != null || mAddShipmentDlgLc != null) {
                Toast.makeText(getActivity(), "Gescannte NVE ist bereits für ein anderes Packstück vergeben.", Toast.LENGTH_LONG).show();
            } else if (selectedShipment != null && !selectedShipment.getUniqueId().equals(s.getUniqueId())) {
                Toast.makeText(getActivity(), "Gescannte NVE ist bereits für ein anderes Packstück vergeben.", Toast.LENGTH_LONG).show();
            } else {
                // The shipment's UI state decides the outcome. 0 accepts the scan with a positive
                // beep, 1 shows the error dialog, and 2 offers a reset. Any other value, or 1 and
                // 2 when the state is missing, ends without a sound or dialog; a missing state
                // only gets the toast below.
                final ShipmentState shipState = states.getState(s.getType(), s.getStatus());
                if (shipState != null) {
                    if (shipState.getUiState() == 0) {
                        // For FT the shipment is selected, and the dialog gets the ok state's real
                        // status as a preset only when the shipment is open. Otherwise the preset
                        // is null and the dialog keeps its status. An existing detail dialog is
                        // reused: its status is set and the back stack is popped to its entry
                        // without removing it.
                        if (s.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
                            selectedShipment = s;
                            final ShipmentState okState = states.getOkState(s.getType());
                            Integer shipStatus = null;
                            if (selectedShipment.getStatus() == 0 && okState != null) {
                                shipStatus = okState.getRealState();
                            }
                            final DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("dialog-shipment-details");
                            if (dialog == null) {
                                final ShipmentDetailDialogFragmentFT newDialog = ShipmentDetailDialogFragmentFT.newInstance(selectedShipment, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop.getDefaultShipmentChamber(), tourStop.getStopSubType(), tourStop, tourUniqueId, shipStatus, this);
                                newDialog.show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
                            } else {
                                ((ShipmentDetailDialogFragmentFT) dialog).setStatus(shipStatus);
                                getFragmentManager().popBackStackImmediate("dialog-shipment-details", 0);
                            }
                        } else if (s.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN) {
                            selectedShipment = s;
                            final ShipmentState okState = states.getOkState(s.getType());
                            Integer shipStatus = null;
                            if (selectedShipment.getStatus() == 0 && okState != null) {
                                shipStatus = okState.getRealState();
                            }
                            final DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("dialog-shipment-details");
                            if (dialog == null) {
                                final ShipmentDetailDialogFragmentLc newDialog = ShipmentDetailDialogFragmentLc.newInstance(selectedShipment, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop.getStopSubType(), tourStop, shipStatus, this);
                                newDialog.show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
                            } else {
                                ((ShipmentDetailDialogFragmentLc) dialog).setStatus(shipStatus);
                                getFragmentManager().popBackStackImmediate("dialog-shipment-details", 0);
                            }
                        } else {
                            // For types without their own dialog, the status change is sent
                            // directly. The barcode argument is null because the shipment already
                            // carries the scanned barcode. For example, an open shipment whose ok
                            // state has real state 2 is sent as "2", and a shipment already at
                            // status 2 is sent unchanged as "2".
                            String strExtData4DefaultChamber = buildDefaultChamberExtData(s.getProductUnit());
                            //change status
                            final ShipmentState okState = states.getOkState(s.getType());
                            int shipStatus = s.getStatus();
                            if (s.getStatus() == 0 && okState != null) {
                                shipStatus = okState.getRealState();
                            }

                            Driver driver = Application.getInstance().getDriver();
                            ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
                            activity.sendMessage(MessageHelper.createMessage(new DriverAction(driver.getUniqueId(), DriverAction.Type.CHANGE_SHIPMENT_DATA, s.getUniqueId(), Integer.toString(shipStatus), null, null, strExtData4DefaultChamber)));
                        }
                        soundPool.play(soundIdBeepPositive, 1, 1, 0, 0, 1);
                    } else if (shipState.getUiState() == 1) {
                        soundPool.play(soundIdBeepNegative, 1, 1, 0, 0, 1);
                        showShipmentSetErrorDialog(s, states);
                    } else if (shipState.getUiState() == 2) {
                        // VIEW_TYPE_LECLERC_SCAN stops get no reset and treat UI state 2 like an
                        // error. showShipmentConfirmResetDialog checks the same condition.
                        if (tourStop.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN) {
                            soundPool.play(soundIdBeepNegative, 1, 1, 0, 0, 1);
                            showShipmentSetErrorDialog(s, states);
                        } else {
                            soundPool.play(soundIdBeepCancel, 1, 1, 0, 0, 1);
                            showShipmentConfirmResetDialog(s);
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "Statusfehler - Packstück kann nicht gescannt werden", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // scanned barcode is not part of any shipment
            if (selectedShipment != null) {
                if (StringUtils.isEmpty(selectedShipment.getProductBarcode())) {
                    if (selectedShipment.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
                        // assign barcode to selected shipment
                        final ShipmentState okState = states.getOkState(selectedShipment.getType());
                        Integer shipStatus = null;
                        if (selectedShipment.getStatus() == 0 && okState != null) {
                            shipStatus = okState.getRealState();
                        }

                        String strExtData4DefaultChamber = buildDefaultChamberExtData(selectedShipment.getProductUnit());

                        // The FT assignment goes through ShipmentsHelperFT with a null status. A
                        // connected shipment gets the same barcode with status "0", and the
                        // helper's static bNeedTourRefresh flag is raised. The detail dialog is
                        // then opened or updated with the preset status.
                        ShipmentsHelperFT.changeShipment(getActivity(), selectedShipment.getUniqueId(), null, scancode, strExtData4DefaultChamber, selectedShipment.getConnectedShipmentDbId());

                        // a connected shipment gets the same barcode
                        boolean bDoubleSet= selectedShipment.getConnectedShipmentId() != null;
                        if (bDoubleSet) {
                            ShipmentsHelperFT.changeShipment(getActivity(), selectedShipment.getConnectedShipmentDbId(), "0", scancode, strExtData4DefaultChamber, null);
                            ShipmentsHelperFT.bNeedTourRefresh = true;
                        }

                        final DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("dialog-shipment-details");
                        if (dialog == null) {
                            final ShipmentDetailDialogFragmentFT newDialog = ShipmentDetailDialogFragmentFT.newInstance(selectedShipment, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop.getDefaultShipmentChamber(), tourStop.getStopSubType(), tourStop, tourUniqueId, shipStatus, this);
                            newDialog.show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
                        } else {
                            ((ShipmentDetailDialogFragmentFT) dialog).setStatus(shipStatus);
                            getFragmentManager().popBackStackImmediate("dialog-shipment-details", 0);
                        }
                    } else {
                        // change shipment data
                        String strExtData4DefaultChamber = buildDefaultChamberExtData(selectedShipment.getProductUnit());

                        //change status
                        final ShipmentState okState = states.getOkState(selectedShipment.getType());
                        int shipStatus = selectedShipment.getStatus();
                        if (selectedShipment.getStatus() == 0 && okState != null) {
                            shipStatus = okState.getRealState();
                        }

                        Driver driver = Application.getInstance().getDriver();
                        ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
                        // Non-FT types send the status change and the scanned barcode in one
                        // CHANGE_SHIPMENT_DATA action.
                        activity.sendMessage(MessageHelper.createMessage(new DriverAction(driver.getUniqueId(), DriverAction.Type.CHANGE_SHIPMENT_DATA, selectedShipment.getUniqueId(), Integer.toString(shipStatus), scancode, null, strExtData4DefaultChamber)));
                    }
                } else if (!selectedShipment.getProductBarcode().equals(scancode) && tourStop.getCustomerShipmentType() != Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN) {
                    // The confirm handler reads selectedShipment when it is clicked, not when the
                    // scan happened. It therefore acts on whatever shipment is selected at that
                    // moment.
                    new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag)
                            .setMessage("Soll die NVE des aktuellen Packstücks überschrieben werden?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // For FT, the handler opens the detail dialog if none exists
                                    // and pops to it, then writes the new barcode with status "0".
                                    // A connected shipment gets the same barcode, and the helper's
                                    // refresh flag is raised, as in the assignment path.
                                    if (selectedShipment.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
                                        DialogFragment dialog2 = (DialogFragment) getFragmentManager().findFragmentByTag("dialog-shipment-details");
                                        if (dialog2 == null) {
                                            final ShipmentState okState = states.getOkState(selectedShipment.getType());
                                            int shipStatus = selectedShipment.getStatus();
                                            if (selectedShipment.getStatus() == 0 && okState != null) {
                                                shipStatus = okState.getRealState();
                                            }
                                            final ShipmentDetailDialogFragmentFT newDialog = ShipmentDetailDialogFragmentFT.newInstance(selectedShipment, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop.getDefaultShipmentChamber(), tourStop.getStopSubType(), tourStop, tourUniqueId, shipStatus, ShipmentsFragment.this);
                                            newDialog.show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
                                        }
                                        getFragmentManager().popBackStackImmediate("dialog-shipment-details", 0);

                                        String strExtData4DefaultChamber = buildDefaultChamberExtData(selectedShipment.getProductUnit());

                                        // assign barcode to selected shipment
                                        ShipmentsHelperFT.changeShipment(getActivity(), selectedShipment.getUniqueId(), "0", scancode, strExtData4DefaultChamber, selectedShipment.getConnectedShipmentDbId());
                                        // a connected shipment gets the same barcode
                                        boolean bDoubleSet= selectedShipment.getConnectedShipmentId() != null;
                                        if (bDoubleSet) {
                                            ShipmentsHelperFT.changeShipment(getActivity(), selectedShipment.getConnectedShipmentDbId(), "0", scancode, strExtData4DefaultChamber, null);
                                            ShipmentsHelperFT.bNeedTourRefresh = true;
                                        }
                                    } else {
                                        String strExtData4DefaultChamber = buildDefaultChamberExtData(selectedShipment.getProductUnit());

                                        //change status
                                        final ShipmentState okState = states.getOkState(selectedShipment.getType());
                                        int shipStatus = selectedShipment.getStatus();
                                        if (selectedShipment.getStatus() == 0 && okState != null) {
                                            shipStatus = okState.getRealState();
                                        }

                                        Driver driver = Application.getInstance().getDriver();
                                        ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
                                        activity.sendMessage(MessageHelper.createMessage(new DriverAction(driver.getUniqueId(), DriverAction.Type.CHANGE_SHIPMENT_DATA, selectedShipment.getUniqueId(), Integer.toString(shipStatus), scancode, null, strExtData4DefaultChamber)));
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }
            } else {
                // no shipment selected
                if (mAddShipmentDlgFT == null && mAddShipmentDlgLc == null) {
                    soundPool.play(soundIdBeepNegative, 1, 1, 0, 0, 1);
                    if (tourStop.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
                        if (tourStop.getAddShipmentType() == Shipment.SHIPMENT_TYPE_LOADING) {
                            Toast.makeText(getActivity(), "Die NVE ist im aktuellen Stopp nicht enthalten. Bei Bedarf bitte eine Mehrmenge anlegen.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), "Die NVE ist im aktuellen Stopp nicht enthalten.", Toast.LENGTH_LONG).show();
                        }
                    } else if (tourStop.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN) {
                        if (tourStop.getAddShipmentType() == Shipment.SHIPMENT_TYPE_LOADING) {
                            if (mAutoAddShip4UnkownBarcodes) {
                                final Shipment s2 = new Shipment();
                                s2.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);
                                s2.setType(tourStop.getAddShipmentType());
                                s2.setUniqueId("bc_");
                                s2.setShipmentRef01(null);
                                s2.setProductName(null);
                                s2.setStatus(0);
                                s2.setProductBarcode(null);
                                s2.setShipmentRef02(null);
                                s2.setProductUnit(null);
                                s2.setName1(null);
                                s2.setName2(null);
                                s2.setCountry(null);
                                s2.setZIP(null);
                                s2.setTown(null);
                                s2.setPalletType(null);
                                s2.setTempMin(null);
                                s2.setTempMax(null);

                                mAddShipmentDlgLc = AddShipmentDialogFragmentLc.newInstance(s2, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop.getStopSubType(), tourStop, tourUniqueId, this);
                                mAddShipmentDlgLc.show(getActivity().getSupportFragmentManager(), "dialog-addShipment");

                                setBarcode4AddShipmentLc(scancode);
                            } else {
                                Toast.makeText(getActivity(), "Die NVE ist im aktuellen Stopp nicht enthalten. Bei Bedarf bitte neu erfassen.", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), "Die NVE ist im aktuellen Stopp nicht enthalten.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.msg_barcode_not_in_list) + " " + scancode, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // While an add dialog is open, the barcode goes into it. The FT dialog takes
                    // it directly, while the Lc dialog goes through the length check.
                    if (mAddShipmentDlgFT != null) {
                        mAddShipmentDlgFT.setAddShipmentNVE(scancode);
                    } else if (mAddShipmentDlgLc != null) {
                        setBarcode4AddShipmentLc(scancode);
                    }
                }
            }
        }
    }

    /**
     * Passes the barcode to the Lc add dialog only when both exist and the barcode has at most 20
     * characters. For example, a 21-character barcode is refused with a toast that shows it.
     */
    private void setBarcode4AddShipmentLc(String scancode) {
        if (null != mAddShipmentDlgLc && (null != scancode)) {
            if (scancode.length() > 20) {
                Toast.makeText(getActivity(), getContext().getResources().getString(R.string.lc_add_shipment_bc_len) + " " + scancode, Toast.LENGTH_LONG).show();
            } else {
                mAddShipmentDlgLc.setAddShipmentNVE(scancode);
            }
        }
    }

    /**
     * Dismisses any existing error and detail dialogs, selects the shipment and, for FT or Lc
     * stops, opens a fresh detail dialog with the shipment's current status. That dialog is passed
     * to the error dialog as its status callback. Other types get a null callback, and bFt stays
     * false.
     */
    private void showShipmentSetErrorDialog(Shipment s, ShipmentStates states) {
        Fragment dialog = getFragmentManager().findFragmentByTag("dialog-shipment-seterror");
        if (dialog != null) {
            DialogFragment df = (DialogFragment) dialog;
            df.dismiss();
        }
        dialog = getFragmentManager().findFragmentByTag("dialog-shipment-details");
        if (dialog != null) {
            DialogFragment df = (DialogFragment) dialog;
            df.dismiss();
        }

        selectedShipment = s;
        boolean bFt = false;
        ShipmentSetErrorDialogFragment.IShipmentStatusCallback shipmentSendStatus = null;
        if (tourStop.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS) {
            bFt = true;
            ShipmentDetailDialogFragmentFT dialogD = ShipmentDetailDialogFragmentFT.newInstance(selectedShipment, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop.getDefaultShipmentChamber(), tourStop.getStopSubType(), tourStop, tourUniqueId, s.getStatus(), this);
            shipmentSendStatus = dialogD;
            dialogD.show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
        } else if (tourStop.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN) {
            ShipmentDetailDialogFragmentLc dialogD = ShipmentDetailDialogFragmentLc.newInstance(selectedShipment, tourStop.getPossibleShipmentStates(), tourStop.getAreConsignmentsReady(), tourStop.getStopSubType(), tourStop, s.getStatus(), this);
            shipmentSendStatus = dialogD;
            dialogD.show(getActivity().getSupportFragmentManager(), "dialog-shipment-details");
        }

        ShipmentSetErrorDialogFragment.newInstance(s, states, tourStop.getDefaultShipmentChamber(), s.getStatus(), shipmentSendStatus, bFt)
                .show(getFragmentManager(), "dialog-shipment-seterror");
    }

    /**
     * Dismisses a previous reset dialog before showing a new one, so at most one is open under
     * that tag.
     */
    private void showShipmentConfirmResetDialog(Shipment s) {
        if (tourStop.getCustomerShipmentType() == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN) {
            return; // No Reset for LeClerc
        }
        Fragment dialog = getFragmentManager().findFragmentByTag("dialog-shipment-confirm-reset");
        if (dialog != null) {
            DialogFragment df = (DialogFragment) dialog;
            df.dismiss();
        }

        ShipmentConfirmResetDialogFragment.newInstance(s).show(getFragmentManager(), "dialog-shipment-confirm-reset");
    }

    /**
     * Calls equals on the scanned code, so shipments without a product barcode never match. The
     * first match in list order wins.
     */
    private Shipment findShipmentByScancode(List<Shipment> allViewShipments, String scancode) {
        for (Shipment s : allViewShipments) {
            if (scancode.equals(s.getProductBarcode())) {
                return s;
            }
        }
        return null;
    }

    /**
     * Dismisses the detail dialog only when it exists and is visible.
     */
    private void closeShipmentDetailsDialog() {
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("dialog-shipment-details");
        if (fragment != null && fragment.isVisible()) {
            DialogFragment df = (DialogFragment) fragment;
            df.dismiss();
        }
    }

    @Override
    public void onResultSelectedShipment(boolean applied, boolean report) {
        selectedShipment = null;
    }

    @Override
    public void onResultAddShipment(boolean bApply) {
        mAddShipmentDlgFT = null;
        mAddShipmentDlgLc = null;
    }
}
