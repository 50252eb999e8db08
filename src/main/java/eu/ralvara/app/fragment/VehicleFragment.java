/*
 * Shows one vehicle's picture, name and alerts. The vehicle comes serialized in the fragment
 * arguments, and onCreate also sends a TPMS tire data request for it through the host activity.
 * Event handlers replace the vehicle when a VehicleEvent with the same id arrives, drop revoked
 * alerts from it, and redraw. updateUI keeps the TPMS area hidden and shows the progress bar only
 * while no vehicle is set.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;

import com.squareup.picasso.Picasso;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.AlertRevokedEvent;
import eu.ralvara.app.event.TPMSEvent;
import eu.ralvara.app.event.VehicleEvent;
import eu.ralvara.app.helper.AlertViewHelper;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.widget.TPMSView;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Vehicle;

public class VehicleFragment extends EventBusFragment {

    public View mTpmsWrapperView;
    public TPMSView mTpmsView;
    public ImageView mImageView;
    public TextView mNameView;
    public ContentLoadingProgressBar mProgressView;
    public View mContentView;
    public View mAlertWrapperView;
    private Vehicle mVehicle;

    public VehicleFragment() {
    }

    /**
     * The vehicle is stored under "vehicle" in the arguments so that it survives fragment
     * recreation.
     */
    public static VehicleFragment newInstance(Vehicle vehicle) {
        VehicleFragment vehicleFragment = new VehicleFragment();
        Bundle args = new Bundle();
        args.putSerializable("vehicle", vehicle);
        vehicleFragment.setArguments(args);

        return vehicleFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must contain a vehicle, and the host must be a ServiceConnectedActivity. The
        // request waits up to 30000 ms, and its reply handler does nothing.
        mVehicle = (Vehicle) getArguments().getSerializable("vehicle");

        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TIRES_TPMS, mVehicle.getUniqueId())), message -> {}, 30000L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_vehicle, container, false);
        mImageView = (ImageView) rootView.findViewById(R.id.image);
        mNameView = (TextView) rootView.findViewById(R.id.name);
        mContentView = rootView.findViewById(R.id.content);
        mProgressView = (ContentLoadingProgressBar) rootView.findViewById(R.id.progress);
        mTpmsView = (TPMSView) rootView.findViewById(R.id.tpms);
        mTpmsWrapperView = rootView.findViewById(R.id.tpms_wrapper);
        mAlertWrapperView = rootView.findViewById(R.id.alert_wrapper);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAlertWrapperView.setVisibility(View.VISIBLE);

        updateUI();
    }

    private void updateUI() {
        // Skips everything before the view exists or after it is destroyed.
        if (getView() != null) {

            if (mVehicle != null) {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                // The action bar title with the vehicle name is set only on tablets.
                if (actionBar != null && getContext().getResources().getBoolean(R.bool.is_tablet)) {
                    actionBar.setTitle(getString(R.string.ab_title_vehicle, mVehicle.getName()));
                }
                mProgressView.hide();
                mContentView.setVisibility(View.VISIBLE);
                // The same drawable serves as placeholder while loading and as fallback when the
                // picture fails to load.
                Picasso.with(getActivity()).load(mVehicle.getPictureUrl()).placeholder(R.drawable.ic_image_auto).error(R.drawable.ic_image_auto).into(mImageView);
                mNameView.setText(mVehicle.getName());

                if (mTpmsWrapperView != null) {
                    mTpmsWrapperView.setVisibility(View.GONE);
                }
                AlertViewHelper.forView(mAlertWrapperView)
                        .setVehicle(mVehicle)
                        .setAlerts(Common.getAlertsWithType(mVehicle.getVehicleAlerts(), 0));
            } else {
                mProgressView.show();
                mContentView.setVisibility(View.GONE);
            }
        }
    }

    public void onEventMainThread(VehicleEvent event) {
        // Events for other vehicles are ignored; a matching one replaces the whole vehicle object.
        if (event.getVehicle().getUniqueId().equals(mVehicle.getUniqueId())) {
            mVehicle = event.getVehicle();
            updateUI();
        }
    }

    public void onEventMainThread(AlertRevokedEvent event) {
        // Removes the revoked alert from this vehicle's alerts and redraws, so the alert list
        // updates.
        Common.removeAlert(event.getId(), null, mVehicle);
        updateUI();
    }

    /**
     * A redraw on TPMS data still leaves the TPMS wrapper hidden.
     */
    public void onEventMainThread(TPMSEvent event) {
        updateUI();
    }
}
