/*
 * Shows the shipment list of one tour stop and keeps it in step with events. newInstance packs the
 * stop and tour id into the arguments. onCreate reads them back, works out the title text and an
 * optional notice, and builds a view model only when the stop has shipments. onCreateView then
 * shows either the list or an empty-state text. Shipment events go to the view model, and tour or
 * job events can pop the back stack. The view model calls sendDriverActionShipmentState to send a
 * state change through the hosting activity.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.ShipmentEvent;
import eu.ralvara.app.event.TourEvent;
import eu.ralvara.app.event.TourOrJobCancelledEvent;
import eu.ralvara.app.viewmodel.LeclercShipmentsViewModel;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.helper.Common;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

public class LeclercShipmentsFragment extends EventBusFragment implements LeclercShipmentsViewModel.DriverActionSender {
    private static final String ARGS_STOP = "stop";
    private static final String ARGS_TOURID = "tour_id";


    /**
     * Set only in onCreate, and compared against the ids carried by incoming tour and job events.
     */
    private String mTourId;
    private String mStopId;

    /**
     * For item number 12 and name "Depot" this is "12 Depot"; without a name it is "12"; with no
     * stop it is "N/A".
     */
    private String strStopName;
    /**
     * Null means no notice is shown above the list.
     */
    private String strStopNotActiveText;

    public static LeclercShipmentsFragment newInstance(TourStop stop, String tourId) {
        LeclercShipmentsFragment fragment = new LeclercShipmentsFragment();

        Bundle args = new Bundle();
        // for better readability we're putting the (key, value) pairs into
        // constants in this class
        args.putSerializable(ARGS_STOP, stop);
        args.putSerializable(ARGS_TOURID, tourId);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Stays null when the stop has no shipments, so every user checks it for null first.
     */
    public LeclercShipmentsViewModel mViewModel;

    /**
     * Events arriving while there is no view model are dropped.
     */
    public void onEventMainThread(ShipmentEvent event) {
        if (event != null && mViewModel != null) {
            mViewModel.updateShipment(event.getShipment());
        }

    }

    public void onEventMainThread(TourOrJobCancelledEvent event) {
        final String strJobUniqueId = event.getJobId();
        // The fragment closes only when the cancelled job id equals this tour id and the back
        // stack has an entry to pop.
        if (!StringUtils.isEmpty(strJobUniqueId) && mTourId != null && strJobUniqueId.equals(mTourId) && getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }
    }

    public void onEventMainThread(TourEvent event) {
        // The tour id is matched ignoring case; a tour with status 999 closes the fragment
        // outright.
        if (event.getTour().getUniqueId().equalsIgnoreCase(mTourId)) {
            if (event.getTour().getStatus() != 999) {
                Tour newTour = event.getTour();

                TourStop tourStop = null;
                // nonNullIterable lets a tour with no stop list fall through with tourStop left
                // null, which also closes the fragment.
                for (final TourStop stop : Common.nonNullIterable(newTour.getStops())) {
                    if (stop.getUniqueId().equalsIgnoreCase(mStopId)) {
                        tourStop = stop;
                        break;
                    }
                }

                if (tourStop == null) {
                    // stop is no longer part of the tour
                    if (getFragmentManager().getBackStackEntryCount() > 0) {
                        getFragmentManager().popBackStack();
                    }
                }
            } else {
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
            }
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on the arguments put in place by newInstance.
        mTourId = (String) getArguments().getSerializable(ARGS_TOURID);
        TourStop stop = (TourStop) getArguments().getSerializable(ARGS_STOP);
        mStopId = stop != null ? stop.getUniqueId() : null;

        strStopName = stop != null ? stop.getItemNo() + (stop.getName() != null ? " " + stop.getName() : "") : "N/A";
        // A finished stop gets the finished message, any other state except STARTED gets the
        // inactive message, and a started stop gets null, so no notice appears.
        strStopNotActiveText = stop != null ? stop.isInFinalState() ? getContext().getString(R.string.msg_stop_finished) : stop.getState() != TourStop.State.STARTED ? getContext().getString(R.string.msg_stop_inactive) : null : null;

        // A missing or empty shipment list leaves the view model null, which makes onCreateView
        // show the empty-state text instead.
        if (stop != null && stop.getShipments() != null && stop.getShipments().size() > 0) {
            mViewModel = new LeclercShipmentsViewModel(stop, getContext(), this);
        } else
            mViewModel = null;
    }


    @Override
    public void sendDriverActionShipmentState(String shipmentUniqueId, String newState) {
        // Sends a CHANGE_SHIPMENT_DATA action with the current driver's id, the shipment id and
        // the new state; the cast requires the host to be a ServiceConnectedActivity.
        Driver driver = Application.getInstance().getDriver();
        ((ServiceConnectedActivity)getActivity())
                .sendMessage(MessageHelper.createMessage(new DriverAction(driver.getUniqueId(),
                        DriverAction.Type.CHANGE_SHIPMENT_DATA, shipmentUniqueId, newState, null)));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        eu.ralvara.app.helper.Common.updateActionbarTitle(getActivity(), getContext().getResources().getString(R.string.shipments_lc_label));

        final View view = inflater.inflate(R.layout.fragment_shipments_leclerc, null);

        RecyclerView rcView = (RecyclerView) view.findViewById(R.id.recyclerview);
        TextView noShipmentsView = (TextView) view.findViewById(R.id.no_shipments_available);
        TextView title = (TextView) view.findViewById(R.id.shipmentlist_title);

        TextView stop_not_active_msg = (TextView) view.findViewById(R.id.stop_not_active_msg);

        if (title != null) {
            // The result reads "label: 12 Depot" for the example stop above.
            title.setText(getContext().getResources().getString(R.string.shipments_lc_label) + ": " + strStopName);
        }

        if (stop_not_active_msg != null) {

            if (strStopNotActiveText != null) {
                stop_not_active_msg.setText(strStopNotActiveText);
                stop_not_active_msg.setVisibility(View.VISIBLE);
            } else {
                stop_not_active_msg.setVisibility(View.GONE);
            }
        }

        // Only one of the list and the empty-state text is left visible; a layout without the
        // empty view keeps its default visibility.
        if (mViewModel != null && rcView != null) {
            rcView.setVisibility(View.VISIBLE);
            rcView.setLayoutManager(new LinearLayoutManager(getContext()));
            rcView.setAdapter(mViewModel.getAdapter());

            if (noShipmentsView != null) noShipmentsView.setVisibility(View.GONE);
        } else if (noShipmentsView != null) {
            if (rcView != null) rcView.setVisibility(View.GONE);
            noShipmentsView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
