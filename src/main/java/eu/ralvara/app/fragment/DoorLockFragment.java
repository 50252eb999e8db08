/*
 * Shows the door lock status of either a vehicle or a trailer, along with that target's door
 * alerts, a timestamp and a dummy-data marker. The target arrives as a serialized argument, and
 * onCreate requests its door lock state from the service. Each DoorLockEvent stores the state,
 * schedules the next request unless the data is marked dummy, and redraws. AlertRevokedEvent drops
 * an alert from the held vehicle or trailer and redraws. updateUI is the one place that maps the
 * stored state onto the views.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import com.squareup.picasso.Picasso;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.AlertRevokedEvent;
import eu.ralvara.app.event.DoorLockEvent;
import eu.ralvara.app.helper.AlertViewHelper;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DoorLock;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;

import java.text.DateFormat;
import java.util.ArrayList;

public class DoorLockFragment extends EventBusFragment {

    public ImageView mStatusView;

    public View mAlertWrapperView;

    public TextView mTimestampView;

    public View mContentView;

    public ContentLoadingProgressBar mProgressView;

    public View mDummyWrapperView;

    /**
     * Null until the first DoorLockEvent; while null, updateUI keeps the progress bar showing.
     */
    private DoorLock mDoorLock;
    private Trailer mTrailer;
    private Vehicle mVehicle;

    /**
     * Private so callers pick exactly one target through the public overloads; the other argument
     * key is stored as null.
     */
    private static DoorLockFragment newInstance(Vehicle vehicle, Trailer trailer) {
        DoorLockFragment fragment = new DoorLockFragment();
        Bundle args = new Bundle();
        args.putSerializable("trailer", trailer);
        args.putSerializable("vehicle", vehicle);
        fragment.setArguments(args);
        return fragment;
    }

    public static DoorLockFragment newInstance(Trailer trailer) {
        return newInstance(null, trailer);
    }

    public static DoorLockFragment newInstance(Vehicle vehicle) {
        return newInstance(vehicle, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Through the public overloads exactly one of the two is non-null. The request that
        // follows uses the vehicle's unique id when a vehicle is set and the trailer's otherwise,
        // with a 30000 ms timeout and a no-op reply; the state comes back as a DoorLockEvent.
        mTrailer = (Trailer) getArguments().getSerializable("trailer");
        mVehicle = (Vehicle) getArguments().getSerializable("vehicle");
        ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DOOR_LOCK, mVehicle != null ? mVehicle.getUniqueId() : mTrailer.getUniqueId())), message -> {}, 30000L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_doorlock, container, false);
        mStatusView = (ImageView) view.findViewById(R.id.status);
        mAlertWrapperView = view.findViewById(R.id.alert_wrapper);
        mTimestampView = (TextView) view.findViewById(R.id.timestamp);
        mContentView = view.findViewById(R.id.content);
        mProgressView = (ContentLoadingProgressBar) view.findViewById(R.id.progress);
        mDummyWrapperView = view.findViewById(R.id.dummy_wrapper);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateUI();
    }

    private void updateUI() {
        if (mDoorLock == null) {
            mProgressView.show();
            mContentView.setVisibility(View.GONE);
            mDummyWrapperView.setVisibility(View.GONE);
        } else {
            mProgressView.hide();
            mContentView.setVisibility(View.VISIBLE);
            int resId;
            // Status 1 maps to the unlocked icon and 2 to the locked icon; any other value, for
            // example 0, maps to the neutral icon.
            switch (mDoorLock.getStatus()) {
                case 1:
                    resId = R.drawable.ic_doorlock_unlocked;
                    break;
                case 2:
                    resId = R.drawable.ic_doorlock_locked;
                    break;
                default:
                    resId = R.drawable.ic_doorlock_neutral;
                    break;
            }
            // Loads the chosen drawable into the status view, showing the gallery icon while
            // loading and the close icon if loading fails.
            Picasso.with(getActivity())
                    .load(resId)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_close_clear_cancel)
                    .into(mStatusView);

            // Alerts come from the trailer when one is set, otherwise from the vehicle. With
            // neither set, the list is null and is passed on to Common.getAlertsWithType as is.
            ArrayList alertsList;
            if (mTrailer != null) {
                alertsList = mTrailer.getTrailerAlerts();
            } else {
                alertsList = mVehicle != null ? mVehicle.getVehicleAlerts() : null;
            }
            // alert type 5: door alerts
            AlertViewHelper.forView(mAlertWrapperView).setTrailer(mTrailer).setVehicle(mVehicle).setAlerts(Common.getAlertsWithType(alertsList, 5));

            // The timestamp view is hidden when there is no timestamp, and its text is only set
            // when one exists.
            mTimestampView.setVisibility(mDoorLock.getTimestamp() == null ? View.GONE : View.VISIBLE);

            if (mDoorLock.getTimestamp() != null)
                mTimestampView.setText(DateFormat.getDateTimeInstance().format(mDoorLock.getTimestamp()));

            // The dummy marker appears only for Boolean.TRUE; a null flag counts as false.
            mDummyWrapperView.setVisibility(mDoorLock.getDummy() != null && mDoorLock.getDummy() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Dummy data ends the polling loop. Only real data posts the next DOOR_LOCK request on the
     * fragment's view after getUpdateInterval, using the same target id as onCreate.
     */
    public void onEventMainThread(DoorLockEvent event) {
        mDoorLock = event.getDoorLock();
        if (mDoorLock.getDummy() == null || !mDoorLock.getDummy())
            Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.DOOR_LOCK, mVehicle != null ? mVehicle.getUniqueId() : mTrailer.getUniqueId()), mDoorLock.getUpdateInterval());
        updateUI();
    }

    /**
     * Removes the alert with the event's id from whichever of trailer or vehicle is set, then
     * redraws so the door alerts are filtered again.
     */
    public void onEventMainThread(AlertRevokedEvent event) {
        Common.removeAlert(event.getId(), mTrailer, mVehicle);
        updateUI();
    }
}
