/*
 * Shows the cooling fuel level of one trailer or one vehicle as nine threshold bars, with a
 * timestamp, alerts of type 6 and a dummy marker. The public factories store exactly one of
 * trailer or vehicle in the arguments. onCreate sends a COOLING_FUEL request for the vehicle's id
 * if set, otherwise the trailer's. Until a CoolingFuelEvent arrives, mCoolingFuel is null and
 * updateUI shows the progress bar. Each event stores the data, schedules another request after its
 * update interval unless it is flagged dummy, and redraws; an AlertRevokedEvent removes the alert
 * and redraws.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.AlertRevokedEvent;
import eu.ralvara.app.event.CoolingFuelEvent;
import eu.ralvara.app.helper.AlertViewHelper;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.CoolingFuel;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;

import java.text.DateFormat;

public class CoolingFuelFragment extends EventBusFragment {

    public View mAlertWrapperView;

    public View mContentView;

    public View mDummyWrapperView;

    public ContentLoadingProgressBar mProgressView;

    public TextView mTimestampView;

    /**
     * Bars work as a cumulative gauge, each with a threshold 20 above the previous, from 50 for
     * mBar1 to 210 for mBar9.
     */
    public View mBar1;
    public View mBar2;
    public View mBar3;
    public View mBar4;
    public View mBar5;
    public View mBar6;
    public View mBar7;
    public View mBar8;
    public View mBar9;

    private static final String TRAILER_KEY = "trailer";

    private static final String VEHICLE_KEY = "vehicle";

    private Trailer mTrailer;

    private Vehicle mVehicle;

    /**
     * Null means no data yet and is shown as loading; only a CoolingFuelEvent sets it.
     */
    private CoolingFuel mCoolingFuel;

    /**
     * Private, so callers go through the one-argument overloads, each of which passes null for the
     * other object.
     */
    private static CoolingFuelFragment newInstance(final Trailer trailer, final Vehicle vehicle) {
        final Bundle args = new Bundle();

        args.putSerializable(VEHICLE_KEY, vehicle);
        args.putSerializable(TRAILER_KEY, trailer);

        final CoolingFuelFragment fragment = new CoolingFuelFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public static CoolingFuelFragment newInstance(final Trailer trailer) {
        return newInstance(trailer, null);
    }

    public static CoolingFuelFragment newInstance(final Vehicle vehicle) {
        return newInstance(null, vehicle);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the fragment came from newInstance, since getArguments is not null-checked. The
        // send callback ignores the reply, so displayed data comes only from CoolingFuelEvent.
        mTrailer = (Trailer) getArguments().getSerializable(TRAILER_KEY);
        mVehicle = (Vehicle) getArguments().getSerializable(VEHICLE_KEY);

        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.COOLING_FUEL, (mVehicle != null ? mVehicle.getUniqueId() : mTrailer.getUniqueId()))), message -> {}, 30000L);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_cooling_fuel, container, false);

        mBar1 = root.findViewById(R.id.bar_1);
        mBar2 = root.findViewById(R.id.bar_2);
        mBar3 = root.findViewById(R.id.bar_3);
        mBar4 = root.findViewById(R.id.bar_4);
        mBar5 = root.findViewById(R.id.bar_5);
        mBar6 = root.findViewById(R.id.bar_6);
        mBar7 = root.findViewById(R.id.bar_7);
        mBar8 = root.findViewById(R.id.bar_8);
        mBar9 = root.findViewById(R.id.bar_9);

        mAlertWrapperView = root.findViewById(R.id.alert_wrapper);
        mTimestampView = (TextView) root.findViewById(R.id.timestamp);
        mProgressView = (ContentLoadingProgressBar) root.findViewById(R.id.progress);
        mContentView = root.findViewById(R.id.content);
        mDummyWrapperView = root.findViewById(R.id.dummy_wrapper);

        return root;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the loading state on first display, or redraws held data when the view is
        // recreated.
        updateUI();
    }

    /*
        Updates every UI element depending on wether we're loading or have already loaded a request
     */
    private void updateUI() {
        if (mCoolingFuel == null) {
            // we are currently loading a request
            mContentView.setVisibility(View.GONE);
            mProgressView.show();
            mDummyWrapperView.setVisibility(View.GONE);
        }
        else {
            // we're currently not loading a request

            mContentView.setVisibility(View.VISIBLE);
            mProgressView.hide();
            // The timestamp view is hidden rather than left with stale text when the data has no
            // timestamp.
            mTimestampView.setVisibility(mCoolingFuel.getTimestamp() != null ? View.VISIBLE : View.GONE);

            if (mCoolingFuel.getTimestamp() != null) {
                mTimestampView.setText(DateFormat.getDateTimeInstance().format(mCoolingFuel.getTimestamp()));
            }

            // A bar is VISIBLE only when actual exceeds its threshold. For actual 120, bars 1 to 4
            // show (50, 70, 90, 110) and bars 5 to 9 do not. Null or Integer.MAX_VALUE hides all
            // nine. INVISIBLE keeps each bar's space, and every background gets the status as its
            // drawable level.
            mBar1.setVisibility(mCoolingFuel != null && mCoolingFuel.getActual() != null && mCoolingFuel.getActual() != Integer.MAX_VALUE && mCoolingFuel.getActual() > 50 ? View.VISIBLE : View.INVISIBLE);
            mBar1.getBackground().setLevel(mCoolingFuel.getStatus());
            mBar2.setVisibility(mCoolingFuel != null && mCoolingFuel.getActual() != null && mCoolingFuel.getActual() != Integer.MAX_VALUE && mCoolingFuel.getActual() > 70 ? View.VISIBLE : View.INVISIBLE);
            mBar2.getBackground().setLevel(mCoolingFuel.getStatus());
            mBar3.setVisibility(mCoolingFuel != null && mCoolingFuel.getActual() != null && mCoolingFuel.getActual() != Integer.MAX_VALUE && mCoolingFuel.getActual() > 90 ? View.VISIBLE : View.INVISIBLE);
            mBar3.getBackground().setLevel(mCoolingFuel.getStatus());
            mBar4.setVisibility(mCoolingFuel != null && mCoolingFuel.getActual() != null && mCoolingFuel.getActual() != Integer.MAX_VALUE && mCoolingFuel.getActual() > 110 ? View.VISIBLE : View.INVISIBLE);
            mBar4.getBackground().setLevel(mCoolingFuel.getStatus());
            mBar5.setVisibility(mCoolingFuel != null && mCoolingFuel.getActual() != null && mCoolingFuel.getActual() != Integer.MAX_VALUE && mCoolingFuel.getActual() > 130 ? View.VISIBLE : View.INVISIBLE);
            mBar5.getBackground().setLevel(mCoolingFuel.getStatus());
            mBar6.setVisibility(mCoolingFuel != null && mCoolingFuel.getActual() != null && mCoolingFuel.getActual() != Integer.MAX_VALUE && mCoolingFuel.getActual() > 150 ? View.VISIBLE : View.INVISIBLE);
            mBar6.getBackground().setLevel(mCoolingFuel.getStatus());
            mBar7.setVisibility(mCoolingFuel != null && mCoolingFuel.getActual() != null && mCoolingFuel.getActual() != Integer.MAX_VALUE && mCoolingFuel.getActual() > 170 ? View.VISIBLE : View.INVISIBLE);
            mBar7.getBackground().setLevel(mCoolingFuel.getStatus());
            mBar8.setVisibility(mCoolingFuel != null && mCoolingFuel.getActual() != null && mCoolingFuel.getActual() != Integer.MAX_VALUE && mCoolingFuel.getActual() > 190 ? View.VISIBLE : View.INVISIBLE);
            mBar8.getBackground().setLevel(mCoolingFuel.getStatus());
            mBar9.setVisibility(mCoolingFuel != null && mCoolingFuel.getActual() != null && mCoolingFuel.getActual() != Integer.MAX_VALUE && mCoolingFuel.getActual() > 210 ? View.VISIBLE : View.INVISIBLE);
            mBar9.getBackground().setLevel(mCoolingFuel.getStatus());

            // alert type 6: cooling fuel alerts
            AlertViewHelper
                    .forView(mAlertWrapperView)
                    .setAlerts(mTrailer != null ? Common.getAlertsWithType(mTrailer.getTrailerAlerts(), 6) : (mVehicle != null ? Common.getAlertsWithType(mVehicle.getVehicleAlerts(), 6) : null));

            // The dummy notice appears only for an explicit true; null counts as false.
            mDummyWrapperView.setVisibility(mCoolingFuel.getDummy() != null && mCoolingFuel.getDummy() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Removes the alert by id from whichever of trailer or vehicle is held, then redraws. With no
     * data yet, this just shows the loading state again.
     */
    public void onEventMainThread(final AlertRevokedEvent event) {
        Common.removeAlert(event.getId(), mTrailer, mVehicle);
        updateUI();
    }

    public void onEventMainThread(final CoolingFuelEvent event) {
        mCoolingFuel = event.getCoolingFuel();

        // Dummy data ends the polling cycle; real data schedules the same request again after
        // getUpdateInterval through the fragment's view.
        if (mCoolingFuel.getDummy() == null || !mCoolingFuel.getDummy()) {
            Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.COOLING_FUEL, (mVehicle != null ? mVehicle.getUniqueId() : mTrailer.getUniqueId())), mCoolingFuel.getUpdateInterval());
        }

        updateUI();
    }

}
