/*
 * Lists the shipments of one tour stop. onCreate keeps only the tour id, the stop id, a title text
 * and a stop-state message, and builds a ShipmentsViewModel only when the stop has at least one
 * shipment; onCreateView shows either the model's adapter or a no-shipments label. Shipment events
 * are passed to the view model, while a cancellation of this tour, or a tour event with status 999
 * or without this stop, pops the back stack. The view model sends shipment changes back through
 * sendDriverActionShipmentState.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.ShipmentEvent;
import eu.ralvara.app.event.TourEvent;
import eu.ralvara.app.event.TourOrJobCancelledEvent;
import eu.ralvara.app.viewmodel.ShipmentsViewModel;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.helper.Common;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

/***
 * Liste aller Shipments an einem TourStop.
 * Erzeugt hier intern ein ShipmentsViewModel, das den Adapter der Liste liefert.
 *
 */
public class StopShipmentsFragment extends EventBusFragment implements ShipmentsViewModel.DriverActionSender {

    private final static String ARGS_TOURID = "tour_id";
    private final static String ARGS_STOP = "stop";

    public ShipmentsViewModel mViewModel;
    /**
     * Only the id is kept; tour events look the stop up again by this id, ignoring case.
     */
    private String mStopId;
    private String mTourId;
    private String strStopName;
    private String strStopNotActiveText;

    public static StopShipmentsFragment newInstance(TourStop pTourStop, String pTourId) {
        StopShipmentsFragment fragment = new StopShipmentsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGS_STOP, pTourStop);
        args.putSerializable(ARGS_TOURID, pTourId);
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * Ignored when no view model exists, i.e. the stop had no shipments when the fragment was
     * created.
     */
    public void onEventMainThread(ShipmentEvent pEvent) {
        if (pEvent != null && mViewModel != null) {

            Shipment shipment = pEvent.getShipment();
            mViewModel.updateShipment(shipment);

        }
    }

    /**
     * The cancelled job id is compared to the tour id exactly (case matters), unlike the
     * case-insensitive check in the TourEvent handler.
     */
    public void onEventMainThread(TourOrJobCancelledEvent pEvent)
    {
        String cancelledId = pEvent.getJobId();
        if (!StringUtils.isEmpty(cancelledId)) {
            if (mTourId != null && cancelledId.equals(mTourId)) {
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
            }
        }
    }
    public void onEventMainThread(TourEvent pTourEvent) {
        // A null mTourId never matches, since equalsIgnoreCase(null) is false; a matching tour
        // that still contains the stop changes nothing on screen.
        if(pTourEvent.getTour().getUniqueId().equalsIgnoreCase(mTourId)) {
            if(pTourEvent.getTour().getStatus() == 999)
            {
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
                return;
            }
            Tour tour = pTourEvent.getTour();
            TourStop tts = null;
            for(TourStop ts : Common.nonNullIterable(tour.getStops())) {
                if(ts.getUniqueId().equalsIgnoreCase(mStopId)) {
                    tts = ts;
                    break;
                }
            }
            if(tts == null) {
                // stop removed
                if(getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
                return;
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTourId = (String) getArguments().getSerializable(ARGS_TOURID);
        TourStop myStop = (TourStop) getArguments().getSerializable(ARGS_STOP);
        mStopId = (myStop != null) ? myStop.getUniqueId() : null;

        // Example: item no "12" with name "Main" gives "12 Main", with a null name just "12";
        // without a stop the text is "N/A".
        strStopName = (myStop != null) ? (myStop.getItemNo()+(((myStop.getName()!=null)?(" "+myStop.getName()):""))) : "N/A";
        // Finished message for a stop in a final state, null for STARTED, inactive message
        // otherwise; null hides the message view in onCreateView.
        strStopNotActiveText = (myStop != null) ? ((myStop.isInFinalState())? getContext().getString(R.string.msg_stop_finished):((myStop.getState() == TourStop.State.STARTED) ? null : getContext().getString(R.string.msg_stop_inactive))) : null;

        // No view model when the stop is missing or its shipment list is null or empty; the other
        // handlers check for this null.
        if (myStop == null || myStop.getShipments() == null || myStop.getShipments().size() <= 0) {
            mViewModel = null;
        }
        else
            mViewModel = ShipmentsViewModel.createShipmentsViewModel(myStop, this.getContext(), this);

    }

    /**
     * Uses the driver held by Application rather than an id stored in this fragment.
     */
    @Override
    public void sendDriverActionShipmentState(String pShipmentId, String pValue) {

        Driver driver = Application.getInstance().getDriver();

        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(driver.getUniqueId(), DriverAction.Type.CHANGE_SHIPMENT_DATA, pShipmentId, pValue, null)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        eu.ralvara.app.helper.Common.updateActionbarTitle(getActivity(), getContext().getResources().getString(R.string.shipments_lc_label));
        // Inflated with a null parent, so the layout's root attributes are not resolved against
        // the container.
        View view = inflater.inflate(R.layout.fragment_shipments_leclerc, null);
        RecyclerView list = ((RecyclerView) view.findViewById(R.id.recyclerview));
        TextView no_shipments = (TextView) view.findViewById(R.id.no_shipments_available);
        TextView txt  = (TextView) view.findViewById(R.id.shipmentlist_title);
        TextView txtStop_not_active  = (TextView) view.findViewById(R.id.stop_not_active_msg);
        if (txt != null) {
            txt.setText(getContext().getResources().getString(R.string.shipments_lc_label)+": "+strStopName);
        }
        if (txtStop_not_active != null) {
            if (strStopNotActiveText != null) {
                txtStop_not_active.setText(strStopNotActiveText);
                txtStop_not_active.setVisibility(View.VISIBLE);
            }
            else
                txtStop_not_active.setVisibility(View.GONE);
        }
        // The list is shown only when both the view model and the list view exist; otherwise the
        // list is hidden only if the no-shipments label exists.
        if (mViewModel != null && list != null)
        {
            list.setVisibility(View.VISIBLE);
            list.setLayoutManager(new LinearLayoutManager(getContext()));
            list.setAdapter(mViewModel.getAdapter());
            if (no_shipments != null)
                no_shipments.setVisibility(View.GONE);


        }
        else {
            if (no_shipments != null) {
                if (list != null)
                    list.setVisibility(View.GONE);
                no_shipments.setVisibility(View.VISIBLE);
            }


        }


        return view;
    }

    /**
     * Only calls super.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();

    }

}
