/*
 * Shows the elevating roof state of one vehicle or trailer as four images with labels, and draws
 * at most one of them as active. The factory stores the target in the fragment arguments, onCreate
 * reads it back and asks the connected service for roof data, and the view shows a progress bar
 * until an ElevatingRoofEvent arrives. Each such event stores the roof, schedules the next request
 * after the roof's update interval unless the data is marked dummy, and redraws through updateUI.
 * The alert list shows the trailer's alerts when a trailer is held, else the vehicle's. An
 * AlertRevokedEvent removes that alert from the held target and also redraws.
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
import eu.ralvara.app.event.ElevatingRoofEvent;
import eu.ralvara.app.helper.AlertViewHelper;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.ElevatingRoof;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;

import java.text.DateFormat;

public class ElevatingRoofFragment extends EventBusFragment {

    public View mContentView;
    public ContentLoadingProgressBar mProgressView;

    public ImageView mRoofLeftView;
    public ImageView mRoofRightView;
    public ImageView mRoofBothView;
    public ImageView mRoofClosedView;

    public TextView mRoofLabelRightView;
    public TextView mRoofLabelLeftView;
    public TextView mRoofLabelBothView;
    public TextView mRoofLabelClosedView;
    public TextView mTimestampView;
    public View mAlertWrapperView;
    public View mDummyWrapperView;

    /**
     * The public factories set only one of mVehicle and mTrailer, leaving the other null.
     * mElevatingRoof stays null until the first event, and updateUI treats that as still loading.
     */
    private Vehicle mVehicle;
    private Trailer mTrailer;
    private ElevatingRoof mElevatingRoof;

    /**
     * Private, so callers must pick the vehicle or the trailer overload. The unused slot is stored
     * as null and read back as null in onCreate.
     */
    private static ElevatingRoofFragment newInstance(Vehicle vehicle, Trailer trailer) {
        ElevatingRoofFragment ret = new ElevatingRoofFragment();

        Bundle args = new Bundle();
        args.putSerializable("vehicle", vehicle);
        args.putSerializable("trailer", trailer);
        ret.setArguments(args);

        return ret;
    }

    public static ElevatingRoofFragment newInstance(Vehicle vehicle) {
        return newInstance(vehicle, null);
    }

    public static ElevatingRoofFragment newInstance(Trailer trailer) {
        return newInstance(null, trailer);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read back from the arguments rather than kept from the factory, so the values survive
        // the system recreating the fragment.
        mVehicle = (Vehicle) getArguments().getSerializable("vehicle");
        mTrailer = (Trailer) getArguments().getSerializable("trailer");

        // Request current elevating roof data.
        ((ServiceConnectedActivity) getActivity()).sendMessage(
                MessageHelper.createMessage(new RequestData(RequestData.Type.ELEVATING_ROOF,
                        mVehicle == null ? mTrailer.getUniqueId() : mVehicle.getUniqueId())), msg -> { }, 30000L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_elevating_roof, container, false);

        mRoofLeftView = (ImageView) rootView.findViewById(R.id.roof_left);
        mRoofRightView = (ImageView) rootView.findViewById(R.id.roof_right);
        mRoofBothView = (ImageView) rootView.findViewById(R.id.roof_both);
        mRoofClosedView = (ImageView) rootView.findViewById(R.id.roof_closed);

        mRoofLabelBothView = (TextView) rootView.findViewById(R.id.roof_label_both);
        mRoofLabelClosedView = (TextView) rootView.findViewById(R.id.roof_label_closed);
        mRoofLabelLeftView = (TextView) rootView.findViewById(R.id.roof_label_left);
        mRoofLabelRightView = (TextView) rootView.findViewById(R.id.roof_label_right);

        mAlertWrapperView = rootView.findViewById(R.id.alert_wrapper);

        mProgressView = (ContentLoadingProgressBar) rootView.findViewById(R.id.progress);
        mContentView = rootView.findViewById(R.id.content);
        mTimestampView = (TextView) rootView.findViewById(R.id.timestamp);
        mDummyWrapperView = rootView.findViewById(R.id.dummy_wrapper);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On first creation no event has arrived yet, so this shows the progress state. On a
        // recreated view a stored mElevatingRoof is drawn at once.
        updateUI();
    }

    private void updateUI() {
        // A null roof means no data yet: only the spinner is shown, and the content and dummy
        // notice stay hidden.
        if (mElevatingRoof == null) {
            mProgressView.show();
            mContentView.setVisibility(View.GONE);
            mDummyWrapperView.setVisibility(View.GONE);
        } else {
            mProgressView.hide();
            mContentView.setVisibility(View.VISIBLE);

            // Each image gets its active drawable only when the status equals its code: 1 closed,
            // 4 both, 3 left, 2 right. For example, status 3 lights the left image and draws the
            // other three inactive. Any other status leaves all four inactive.
            Picasso.with(getActivity())
                    .load(mElevatingRoof.getStatus() == 1 ? R.drawable.ic_elevating_roof_active_closed: R.drawable.ic_elevating_roof_inactive_closed)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_close_clear_cancel)
                    .into(mRoofClosedView);
            // Each label is enabled by the same test as its image, so the enabled label marks the
            // current position.
            mRoofLabelClosedView.setEnabled(mElevatingRoof.getStatus() == 1);

            Picasso.with(getActivity())
                    .load(mElevatingRoof.getStatus() == 4 ? R.drawable.ic_elevating_roof_active_both: R.drawable.ic_elevating_roof_inactive_both)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_close_clear_cancel)
                    .into(mRoofBothView);
            mRoofLabelBothView.setEnabled(mElevatingRoof.getStatus() == 4);

            Picasso.with(getActivity())
                    .load(mElevatingRoof.getStatus() == 3 ? R.drawable.ic_elevating_roof_active_left: R.drawable.ic_elevating_roof_inactive_left)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_close_clear_cancel)
                    .into(mRoofLeftView);
            mRoofLabelLeftView.setEnabled(mElevatingRoof.getStatus() == 3);

            Picasso.with(getActivity())
                    .load(mElevatingRoof.getStatus() == 2 ? R.drawable.ic_elevating_roof_active_right: R.drawable.ic_elevating_roof_inactive_right)
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_close_clear_cancel)
                    .into(mRoofRightView);
            mRoofLabelRightView.setEnabled(mElevatingRoof.getStatus() == 2);

            // Update alerts view.
            AlertViewHelper.forView(mAlertWrapperView)
                    .setVehicle(mVehicle)
                    .setTrailer(mTrailer)
                    .setAlerts(Common.getAlertsWithType(mTrailer != null ? mTrailer.getTrailerAlerts() : mVehicle != null ? mVehicle.getVehicleAlerts() : null, 4));

            // The timestamp row is hidden when the data has none. When present it is formatted
            // with the device's default date-time format.
            mTimestampView.setVisibility(mElevatingRoof.getTimestamp() != null ? View.VISIBLE : View.GONE);
            if (mElevatingRoof.getTimestamp() != null) {
                mTimestampView.setText(DateFormat.getDateTimeInstance().format(mElevatingRoof.getTimestamp()));
            }

            // getDummy may return null, and null counts as not dummy, so the notice shows only for
            // an explicit true.
            mDummyWrapperView.setVisibility(mElevatingRoof.getDummy() != null && mElevatingRoof.getDummy() ? View.VISIBLE: View.GONE);
        }
    }

    /**
     * Stores the new data and then redraws. Unless the data is dummy, it first schedules a new
     * request for the same unique id after getUpdateInterval. Dummy data schedules nothing here,
     * so no further request comes from this handler.
     */
    public void onEventMainThread(ElevatingRoofEvent ev) {
        mElevatingRoof = ev.getElevatingRoof();

        //Check if it contains dummy values
        if(mElevatingRoof.getDummy() == null || mElevatingRoof.getDummy() == false){
            // Schedule next check.
            Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.ELEVATING_ROOF,
                    mVehicle == null ? mTrailer.getUniqueId() : mVehicle.getUniqueId()), mElevatingRoof.getUpdateInterval());
        }
        updateUI();
    }

    /**
     * Passes the revoked id with both the trailer and the vehicle to Common.removeAlert, then
     * redraws so the alert list is built again from the updated target.
     */
    public void onEventMainThread(AlertRevokedEvent ev) {
        Common.removeAlert(ev.getId(), mTrailer, mVehicle);
        updateUI();
    }
}
