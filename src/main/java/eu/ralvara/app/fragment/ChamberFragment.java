/*
 * Shows the readings of one numbered chamber that belongs to either a trailer or a vehicle.
 * onCreate asks the connected service for that chamber. mChamber is only assigned in
 * onEventMainThread(ChamberEvent), which then schedules the next poll and redraws. updateUI
 * renders whatever mChamber holds, so it can run before any data exists and shows a progress
 * spinner until then. Alerts for the chamber come from the trailer or vehicle passed in the
 * arguments, and a revoked alert is removed from that object before the redraw.
 */
package eu.ralvara.app.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.AlertRevokedEvent;
import eu.ralvara.app.event.ChamberEvent;
import eu.ralvara.app.helper.AlertViewHelper;
import eu.ralvara.app.helper.MappedStringArray;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.helper.Common;
import eu.ralvara.common.model.Alert;
import eu.ralvara.common.model.Chamber;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * View fields are public and filled once in onCreateView; mTemperatureLogView is declared further
 * down next to onTemperatureLogClick but is bound in the same place.
 */
public class ChamberFragment extends EventBusFragment {

    public TextView mSetPointView;

    public TextView mStatusView;

    public TextView mModeView;

    public TextView mLockStatusView;

    public TextView mInletAirView;

    public TextView mOutletAirView;

    public View mAlertWrapperView;

    public TextView mSetPointLabelView;

    public TextView mStatusLabelView;

    public TextView mModeLabelView;

    public TextView mLockStatusLabelView;

    public TextView mInletAirLabelView;

    public TextView mOutletAirLabelView;

    public ViewGroup mTemperaturesViewGroup;

    public View mSetPointWrapper;

    public View mStatusWrapper;

    public View mModeWrapper;

    public View mLockStatusWrapper;

    public View mInletAirWrapper;

    public View mOutletAirWrapper;

    public ContentLoadingProgressBar mProgressView;

    public View mContentView;

    public TextView mTimestampView;

    public View mDummyWrapperView;

    public TextView mEvaporatorView;

    public TextView mEvaporatorLabelView;

    public View mEvaporatorWrapperView;

    /**
     * Latest chamber snapshot from a matching ChamberEvent; it is null until the first one
     * arrives, and updateUI uses that null to choose between spinner and content.
     */
    private Chamber mChamber;

    /**
     * The public factories set exactly one of mTrailer and mVehicle; the other stays null.
     */
    private Trailer mTrailer;

    private Vehicle mVehicle;

    /**
     * Stores the chamber number and both owners as fragment arguments so they are available again
     * when the fragment is re-created; each public overload below passes null for one owner.
     */
    private static ChamberFragment newInstance(int number, Trailer trailer, Vehicle vehicle) {
        ChamberFragment fragment = new ChamberFragment();
        Bundle args = new Bundle();
        args.putInt("number", number);
        args.putSerializable("vehicle", vehicle);
        args.putSerializable("trailer", trailer);
        fragment.setArguments(args);
        return fragment;
    }

    public static ChamberFragment newInstance(int number, Trailer trailer) {
        return newInstance(number, trailer, null);
    }

    public static ChamberFragment newInstance(int number, Vehicle vehicle) {
        return newInstance(number, null, vehicle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTrailer = (Trailer) getArguments().getSerializable("trailer");
        mVehicle = (Vehicle) getArguments().getSerializable("vehicle");

        // The trailer wins when it is set; otherwise the vehicle must be non-null here, because
        // its unique id is read unconditionally.
        RequestData requestData = new RequestData(RequestData.Type.CHAMBER, mTrailer != null ? mTrailer.getUniqueId() : mVehicle.getUniqueId());
        // The filter narrows the request to this chamber, e.g. number 2 sends the filter "2"; the
        // reply callback passed below is empty.
        requestData.setFilter(Integer.toString(getArguments().getInt("number")));
        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(requestData), message -> {}, 30000L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; every view is looked up once here and
        // reused by updateUI on each redraw.
        View view = inflater.inflate(R.layout.fragment_chamber, container, false);
        mSetPointView = (TextView) view.findViewById(R.id.setpoint);
        mStatusView = (TextView) view.findViewById(R.id.status);
        mModeView = (TextView) view.findViewById(R.id.mode);
        mLockStatusView = (TextView) view.findViewById(R.id.lock_status);
        mInletAirView = (TextView) view.findViewById(R.id.inlet_air);
        mOutletAirView = (TextView) view.findViewById(R.id.outlet_air);
        mAlertWrapperView = view.findViewById(R.id.alert_wrapper);
        mSetPointLabelView = (TextView) view.findViewById(R.id.setpoint_label);
        mStatusLabelView = (TextView) view.findViewById(R.id.status_label);
        mModeLabelView = (TextView) view.findViewById(R.id.mode_label);
        mLockStatusLabelView = (TextView) view.findViewById(R.id.lock_status_label);
        mInletAirLabelView = (TextView) view.findViewById(R.id.inlet_air_label);
        mOutletAirLabelView = (TextView) view.findViewById(R.id.outlet_air_label);
        mTemperaturesViewGroup = (ViewGroup) view.findViewById(R.id.temperatures);
        mSetPointWrapper = view.findViewById(R.id.setpoint_wrapper);
        mStatusWrapper = view.findViewById(R.id.status_wrapper);
        mModeWrapper = view.findViewById(R.id.mode_wrapper);
        mLockStatusWrapper = view.findViewById(R.id.lock_status_wrapper);
        mInletAirWrapper = view.findViewById(R.id.inlet_air_wrapper);
        mOutletAirWrapper = view.findViewById(R.id.outlet_air_wrapper);
        mProgressView = (ContentLoadingProgressBar) view.findViewById(R.id.progress);
        mContentView = view.findViewById(R.id.content);
        mTimestampView = (TextView) view.findViewById(R.id.timestamp);
        mDummyWrapperView = view.findViewById(R.id.dummy_wrapper);
        // The temperature log entry opens the filter screen through onTemperatureLogClick;
        // updateUI hides it for dummy chambers.
        mTemperatureLogView = view.findViewById(R.id.temperature_log);
        mTemperatureLogView.setOnClickListener(v -> onTemperatureLogClick());
        mEvaporatorView = (TextView) view.findViewById(R.id.evaporator);
        mEvaporatorLabelView = (TextView) view.findViewById(R.id.evaporator_label);
        mEvaporatorWrapperView = view.findViewById(R.id.evaporator_wrapper);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On first creation mChamber is still null, so this shows the spinner; if the view is
        // re-created after data came in, the stored snapshot is drawn at once.
        updateUI();
    }

    private void updateUI() {
        // Without data, both the content and the dummy notice are hidden so that only the spinner
        // is visible.
        if (mChamber == null) {
            mProgressView.show();
            mContentView.setVisibility(View.GONE);
            mDummyWrapperView.setVisibility(View.GONE);
        } else {
            mProgressView.hide();
            mContentView.setVisibility(View.VISIBLE);

            mStatusWrapper.setVisibility(View.VISIBLE);
            // The status row is shown for any loaded chamber; the status value is used as the key
            // into the chamber_state string array.
            mStatusView.setText(new MappedStringArray(getResources().getStringArray(R.array.chamber_state)).get(mChamber.getStatus()));

            // Cleared first because updateUI runs again on every chamber event and revoked alert;
            // without it the temperature rows would pile up.
            mTemperaturesViewGroup.removeAllViews();
            // nonNullCollection makes a null list yield zero rows. Labels count from 1, so the
            // first reading gets label_temperature with 1, and a value of 4.5 prints as "4.50 °C",
            // using the default locale's decimal sign.
            for (int i = 0; i < Common.nonNullCollection(mChamber.getTemperatures()).size(); i++) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_chamber_temperature_extended, mTemperaturesViewGroup, false);
                ((TextView) view.findViewById(R.id.temperature_label)).setText(getString(R.string.label_temperature, i + 1));
                ((TextView) view.findViewById(R.id.temperature)).setText(String.format("%1$.2f °C", mChamber.getTemperatures().get(i)));

                mTemperaturesViewGroup.addView(view);
            }

            // Each optional reading follows one rule: null hides its row, Double.MAX_VALUE
            // (Integer.MAX_VALUE for the coded fields) shows "-", and any other value is printed.
            if (mChamber.getSetpoint() == null) {
                mSetPointWrapper.setVisibility(View.GONE);
            } else {
                mSetPointWrapper.setVisibility(View.VISIBLE);
                mSetPointView.setText(mChamber.getSetpoint() == Double.MAX_VALUE ? "-" : String.format("%1$.2f °C", mChamber.getSetpoint()));
            }

            if (mChamber.getMode() == null) {
                mModeWrapper.setVisibility(View.GONE);
            } else {
                mModeWrapper.setVisibility(View.VISIBLE);
                // Mode and lock status are codes that are looked up in their own string arrays,
                // just like the status.
                mModeView.setText(mChamber.getMode() == Integer.MAX_VALUE ? "-" : new MappedStringArray(getResources().getStringArray(R.array.chamber_mode)).get(mChamber.getMode()));
            }

            if (mChamber.getLockStatus() == null) {
                mLockStatusWrapper.setVisibility(View.GONE);
            } else {
                mLockStatusWrapper.setVisibility(View.VISIBLE);
                mLockStatusView.setText(mChamber.getLockStatus() == Integer.MAX_VALUE ? "-" : new MappedStringArray(getResources().getStringArray(R.array.chamber_lock)).get(mChamber.getLockStatus()));
            }

            if (mChamber.getSupplyAir() == null) {
                mInletAirWrapper.setVisibility(View.GONE);
            } else {
                mInletAirWrapper.setVisibility(View.VISIBLE);
                mInletAirView.setText(mChamber.getSupplyAir() == Double.MAX_VALUE ? "-" : String.format("%1$.2f °C", mChamber.getSupplyAir()));
            }

            if (mChamber.getReturnAir() == null) {
                mOutletAirWrapper.setVisibility(View.GONE);
            } else {
                mOutletAirWrapper.setVisibility(View.VISIBLE);
                mOutletAirView.setText(mChamber.getReturnAir() == Double.MAX_VALUE ? "-" : String.format("%1$.2f °C", mChamber.getReturnAir()));
            }

            if (mChamber.getEvaporator() == null) {
                mEvaporatorWrapperView.setVisibility(View.GONE);
            } else {
                mEvaporatorWrapperView.setVisibility(View.VISIBLE);
                mEvaporatorView.setText(mChamber.getEvaporator() == Double.MAX_VALUE ? "-" : String.format("%1$.2f °C", mChamber.getEvaporator()));
            }

            // Type code 1 is the same code VehicleTabsFragment uses to tint its chamber tabs.
            ArrayList<Alert> alerts = null;
            if (mTrailer != null) {
                alerts = eu.ralvara.app.helper.Common.getAlertsWithType(mTrailer.getTrailerAlerts(), 1);
            } else if (mVehicle != null) {
                alerts = eu.ralvara.app.helper.Common.getAlertsWithType(mVehicle.getVehicleAlerts(), 1);
            }

            // Keep only the alerts of this chamber
            for (Iterator<Alert> iterator = alerts.iterator(); iterator.hasNext(); ) {
                Alert alert = iterator.next();
                // Alerts of the owner's other chambers are dropped, e.g. on chamber 2 an alert
                // whose chamber is 1 is removed.
                if (mChamber.getNumber() != alert.getChamber()) {
                    iterator.remove();
                }
            }

            // The filtered list, which may be empty, goes to the alert helper bound to the alert
            // wrapper.
            AlertViewHelper.forView(mAlertWrapperView).setAlerts(alerts);

            // The timestamp row is hidden when there is no timestamp; otherwise it is shown in the
            // default locale's date-and-time format.
            mTimestampView.setVisibility(mChamber.getTimestamp() == null ? View.GONE : View.VISIBLE);
            if (mChamber.getTimestamp() != null) {
                mTimestampView.setText(DateFormat.getDateTimeInstance().format(mChamber.getTimestamp()));
            }

            // A null dummy flag counts as not dummy; the dummy notice and the temperature log
            // entry are shown in opposite cases.
            mDummyWrapperView.setVisibility(mChamber.getDummy() == null || !mChamber.getDummy() ? View.GONE : View.VISIBLE);

            mTemperatureLogView.setVisibility(mChamber.getDummy() == null || !mChamber.getDummy() ? View.VISIBLE : View.GONE);

            // Runs after the per-field blocks above so it overrides their visibility: a dummy
            // chamber shows none of those reading rows, only dimmed labels and the dummy notice.
            if (mChamber.getDummy() != null && mChamber.getDummy()) {
                int dimmedColor = Color.parseColor("#bbbbbb");
                mModeLabelView.setTextColor(dimmedColor);
                mStatusLabelView.setTextColor(dimmedColor);
                mInletAirLabelView.setTextColor(dimmedColor);
                mLockStatusLabelView.setTextColor(dimmedColor);
                mOutletAirLabelView.setTextColor(dimmedColor);
                mSetPointLabelView.setTextColor(dimmedColor);
                mEvaporatorLabelView.setTextColor(dimmedColor);

                mModeWrapper.setVisibility(View.GONE);
                mStatusWrapper.setVisibility(View.GONE);
                mInletAirWrapper.setVisibility(View.GONE);
                mLockStatusWrapper.setVisibility(View.GONE);
                mOutletAirWrapper.setVisibility(View.GONE);
                mSetPointWrapper.setVisibility(View.GONE);
                mEvaporatorWrapperView.setVisibility(View.GONE);
            }
        }
    }

    public View mTemperatureLogView;

    /**
     * Replaces the content of R.id.container with the temperature log filter. It passes both
     * owners (one of them null), every shipment of the current driver and the current snapshot,
     * which may still be null; the back stack entry lets Back return here.
     */
    public void onTemperatureLogClick() {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, TemperatureLogFilterFragment.newInstance(mVehicle, mTrailer, eu.ralvara.app.helper.Common.getAllShipments(Application.getInstance().getDriver()), mChamber), "temperature-log-filter")
                .addToBackStack("temperature-log-filter")
                .commit();
    }

    public void onEventMainThread(ChamberEvent event) {
        // Events for other chambers are ignored, e.g. the fragment for chamber 3 skips an event
        // for chamber 1.
        if (event.getChamber().getNumber() == getArguments().getInt("number")) {
            mChamber = event.getChamber();

            // Only non-dummy chambers keep polling: the same chamber request is posted on this
            // fragment's view with the chamber's own update interval.
            if (mChamber.getDummy() == null || !mChamber.getDummy()) {
                // Schedule a new update request
                RequestData requestData = new RequestData(RequestData.Type.CHAMBER, mTrailer != null ? mTrailer.getUniqueId() : mVehicle.getUniqueId());
                requestData.setFilter(Integer.toString(getArguments().getInt("number")));

                eu.ralvara.app.helper.Common.postDelayedUpdate(getView(), requestData, mChamber.getUpdateInterval());
            }

            updateUI();
        }
    }

    public void onEventMainThread(AlertRevokedEvent event) {
        // Removes the alert by id from whichever owner is set, then redraws so the alert wrapper
        // no longer lists it.
        eu.ralvara.app.helper.Common.removeAlert(event.getId(), mTrailer, mVehicle);
        updateUI();
    }
}
