/*
 * Shows the logged-in driver's dashboard: name, selected vehicle and trailer, a grid of actions,
 * recent events and an eco ranking panel. onCreateView looks up the views, and onViewCreated sets
 * up both lists and binds the driver held by Application if one is already loaded. Later changes
 * arrive through the onEventMainThread handlers, which the EventBusFragment base routes to it.
 * bindDriver is the central refresh: it fills the name and button, rebuilds both adapters, and
 * asks the service for the driver's only vehicle or trailer when none is selected, whose data then
 * arrives as a VehicleEvent or TrailerEvent. The host activity must be a ServiceConnectedActivity,
 * and in onResume also a MainActivity, or the casts throw.
 */
package eu.ralvara.app.fragment;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.DashboardActionAdapter;
import eu.ralvara.app.adapter.DashboardEventsAdapter;
import eu.ralvara.app.adapter.GridSpacingItemDecoration;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.app.event.EcoresponseEvent;
import eu.ralvara.app.event.TourEvent;
import eu.ralvara.app.event.TrailerEvent;
import eu.ralvara.app.event.TrailerSelectedEvent;
import eu.ralvara.app.event.VehicleEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.common.MessageCodes;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DrivingTimeSL;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;

public class DashboardFragment extends EventBusFragment {

    public View mDriverDetailsView;
    private ImageView mLogoDashboard;
    private ImageView btnRequestOrLogout;
    public TextView mNameTextView;
    public ImageView mAvatarView;
    public TextView mSelectedVehicleView;
    public ImageView mSelectedVehiclePictureView;
    public ContentLoadingProgressBar mDriverProgressView;
    public TextView mSelectedTrailerView;
    public TextView mSelectedTrailerLabelView;
    public ImageView mSelectedTrailerPictureView;
    public ContentLoadingProgressBar mActionsProgressView;
    public RecyclerView mActionRecyclerView;
    public ContentLoadingProgressBar mRecentEventsProgressView;
    public RecyclerView mRecentEventsRecyclerView;
    public TextView mRecentEventsNAView;
    public TextView mEcoResponseRankingView;
    public TextView mEcoResponsePointsView;
    public View mEcoGroup;

    public FrameLayout mDrivingTimesView;

    /**
     * Caps the recent events list only when that list wraps its content; with a fixed-height list,
     * bindDriver passes null to the adapter instead.
     */
    private final Integer MAX_NUM_RECENT_EVENT_ENTRIES_SMARTPHONE = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment framework, which adds the
        // returned view itself.
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);

        mNameTextView = view.findViewById(R.id.name);
        mSelectedVehicleView = view.findViewById(R.id.selected_vehicle);
        mSelectedTrailerView = view.findViewById(R.id.selected_trailer);
        mSelectedTrailerLabelView = view.findViewById(R.id.label_trailer);
        // mDriverDetailsView, btnRequestOrLogout and the vehicle and trailer views are
        // null-checked before use, so a layout without them still binds.
        mDriverDetailsView = view.findViewById(R.id.driver_details);

        btnRequestOrLogout = view.findViewById(R.id.btn_logout);

        mActionsProgressView = view.findViewById(R.id.progress_actions);
        mActionRecyclerView = view.findViewById(R.id.actions);
        mRecentEventsProgressView = view.findViewById(R.id.progress_broadcast);
        mRecentEventsRecyclerView = view.findViewById(R.id.recent_events);
        mRecentEventsNAView = view.findViewById(R.id.recent_events_na);

        mEcoResponseRankingView = view.findViewById(R.id.ecoresponse_ranking);
        mEcoResponsePointsView = view.findViewById(R.id.ecoresponse_points);
        mEcoGroup = view.findViewById(R.id.group_eco);
        mDrivingTimesView = view.findViewById(R.id.container_top_right);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The span count of 2 is given both to the layout manager and to the spacing decoration,
        // so changing one without the other misaligns the spacing.
        mActionRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false));
        mActionRecyclerView.addItemDecoration(new GridSpacingItemDecoration(2, 4, false));

        // A wrap-content list doesn't scroll on its own
        if (mActionRecyclerView.getLayoutParams().height == RecyclerView.LayoutParams.WRAP_CONTENT) {
            mActionRecyclerView.setNestedScrollingEnabled(false);
        }

        mRecentEventsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        // A wrap-content list doesn't scroll on its own
        if (mRecentEventsRecyclerView.getLayoutParams().height == RecyclerView.LayoutParams.WRAP_CONTENT) {
            mRecentEventsRecyclerView.setNestedScrollingEnabled(false);
        }

        mEcoGroup.setOnClickListener((v) -> onEcoGroupClick());
        // Stays hidden until bindDriver shows it, and only if the driver's config enables eco
        // assist.
        mEcoGroup.setVisibility(View.GONE);

        if (mDriverDetailsView != null) {
            // When Common reports the hub mode, the driver detail block is hidden; otherwise it is
            // forced visible.
            if (Common.isFleetboardHub()) {
                mDriverDetailsView.setVisibility(View.GONE);
            } else {
                mDriverDetailsView.setVisibility(View.VISIBLE);
            }
        }

        // Before the first driver load this is null and nothing is bound; the DriverUpdatedEvent
        // handler binds later.
        final Driver driver = Application.getInstance().getDriver();
        if (driver != null) {
            ConfigHelper config = new ConfigHelper(driver);
            bindDriver(driver, config);
        }

        mDrivingTimesView.setOnClickListener((v) -> onDrivingTimesClick());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title and drawer indicator are reset whenever the dashboard
        // returns from the back stack.
        Common.updateActionbarTitle(getActivity(), R.string.ab_title_dashboard);
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(true);

        // Request the driver data in order to display the name
        ((ServiceConnectedActivity) getActivity()).sendMessage(
                MessageHelper.createMessage(
                        new RequestData(RequestData.Type.DRIVER, Common.getLoggedInDriverId(getActivity()))
                ),
                msg -> {
                    // The driver is requested again on every resume; only ACK and RESPONSE
                    // replies are logged, and any other reply is dropped.
                    if (msg.what == MessageCodes.ACK) {
                        Log.d("Fleet App", "Received ACK for dashboard driver request");
                    } else if (msg.what == MessageCodes.RESPONSE) {
                        Log.d("Fleet App", "Received the response for dashboard driver request");
                    }
                },
                30000L
        );
    }

    /**
     * Skips the update while the fragment has no view, since bindDriver writes into the view
     * fields.
     */
    public void onEventMainThread(final DriverUpdatedEvent event) {
        if (getView() != null) {
            final Driver driver = Application.getInstance().getDriver();
            final ConfigHelper config = new ConfigHelper(driver);
            bindDriver(driver, config);
            // Only with eco assist enabled is the eco response requested; its data reaches the
            // panel through the EcoresponseEvent handler.
            if (config.viewEcoAssistEnabled()) {
                ((ServiceConnectedActivity) getActivity()).sendMessage(
                        MessageHelper.createMessage(
                                new RequestData(RequestData.Type.ECO_RESPONSE, driver.getUniqueId())
                        ),
                        msg -> {
                            // The ack is ignored
                        },
                        30000L
                );
            }
        }
    }

    public void onEventMainThread(final VehicleEvent event) {
        final Driver driver = Application.getInstance().getDriver();
        if (driver == null) {
            return;
        }
        // The event's vehicle is shown if it is the driver's selected vehicle, or, with none
        // matching, the driver's only vehicle, which is the one bindDriver requests. Example: no
        // selected vehicle and a single vehicle with id X, then an event for X updates the text,
        // while an event for any other id is ignored.
        if (driver.getActualVehicle() != null && driver.getActualVehicle().getUniqueId() != null && driver.getActualVehicle().getUniqueId().equals(event.getVehicle().getUniqueId())) {
            updateSelectedVehicle(event.getVehicle());
        } else if (driver.getVehicles() != null && driver.getVehicles().size() == 1 && driver.getVehicles().get(0).getUniqueId().equals(event.getVehicle().getUniqueId())) {
            updateSelectedVehicle(event.getVehicle());
        }
    }

    private void updateSelectedVehicle(final Vehicle vehicle) {
        if (mSelectedVehicleView != null) {
            // Only the text changes; bindDriver also calls this with a selected vehicle that may
            // be null.
            mSelectedVehicleView.setText(Common.getTruckText2Display(getContext(), vehicle));
        }
    }

    public void onEventMainThread(final EcoresponseEvent event) {
        if (event.getEcoresponse() != null) {

            // A null ranking counts as 0, and any value of 0 or less shows "-"; a ranking of 5
            // shows "5".
            int rankingInt = event.getEcoresponse().getEcoresponseRanking() != null ? event.getEcoresponse().getEcoresponseRanking() : 0;
            String ranking = rankingInt > 0 ? (rankingInt + "") : "-";
            mEcoResponseRankingView.setText(ranking);

            double rankingpoints = event.getEcoresponse().getEcoresponseRankingScore() != null ? event.getEcoresponse().getEcoresponseRankingScore() : 0;
            // The score is truncated, not rounded: 123.9 shows "123", while 0, a negative value or
            // null shows "-".
            String points = rankingpoints > 0 ? ((int) rankingpoints + "") : "-";
            mEcoResponsePointsView.setText(points);
        }
    }

    /**
     * Tour events need no change on the dashboard.
     */
    public void onEventMainThread(final TourEvent event) {
    }

    /**
     * Forwards the chosen trailer as a TRAILER request and ignores the reply; the dashboard text
     * changes only when a matching TrailerEvent arrives.
     */
    public void onEventMainThread(final TrailerSelectedEvent event) {
        ((ServiceConnectedActivity) getActivity()).sendMessage(
                MessageHelper.createMessage(
                        new RequestData(RequestData.Type.TRAILER, event.getTrailer())
                ),
                msg -> {
                    // The ack is ignored
                },
                30000L
        );
    }

    public void onEventMainThread(final TrailerEvent event) {
        final Driver driver = Application.getInstance().getDriver();
        // Same matching rule as for vehicles, and a missing driver is tolerated here too.
        if (driver != null && driver.getActualTrailer() != null && driver.getActualTrailer().getUniqueId() != null && driver.getActualTrailer().getUniqueId().equals(event.getTrailer().getUniqueId())) {
            updateSelectedTrailer(event.getTrailer());
        } else if (driver != null && driver.getTrailers() != null && driver.getTrailers().size() == 1 && driver.getTrailers().get(0).getUniqueId().equals(event.getTrailer().getUniqueId())) {
            updateSelectedTrailer(event.getTrailer());
        }
    }

    private void updateSelectedTrailer(final Trailer trailer) {
        if (mSelectedTrailerView != null && mSelectedTrailerLabelView != null) {
            final Driver driver = Application.getInstance().getDriver();
            if (driver == null) {
                return;
            }

            final ConfigHelper config = new ConfigHelper(driver);
            // With both trailer features off, value and label are hidden with INVISIBLE, which
            // keeps their layout space.
            if (!config.trailersEnabled() && !config.viewTempMonitorActBtnEnabled()) {
                mSelectedTrailerView.setVisibility(View.INVISIBLE);
                mSelectedTrailerLabelView.setVisibility(View.INVISIBLE);
            } else {
                // The value is visible only if the driver has a selected trailer. So when the
                // driver's only trailer arrives as an event while none is selected, the text is
                // set but stays invisible, and only the label shows.
                mSelectedTrailerView.setVisibility(driver.getActualTrailer() != null ? View.VISIBLE : View.INVISIBLE);
                mSelectedTrailerLabelView.setVisibility(View.VISIBLE);

                mSelectedTrailerView.setText(Common.getTrailerText2Display(getContext(), trailer));
            }
        }
    }

    /**
     * Replaces the main container and records a back stack entry, so Back returns to the
     * dashboard.
     */
    public void onEcoGroupClick() {
        getFragmentManager().beginTransaction()
                .replace(R.id.container, EcoResponseFragment.newInstance(), "ecoresponse")
                .addToBackStack("ecoresponse")
                .commit();
    }

    // driver
    private void bindDriver(final Driver driver, final ConfigHelper config) {

        // Precedence is name, then driver card number prefixed with "#"; card number 123 gives
        // "#123". driverSet stays false only if both are empty.
        boolean driverSet = false;
        String sName = "";
        if (!TextUtils.isEmpty(driver.getName())) {
            sName += driver.getName();
            driverSet = true;
        } else if (!TextUtils.isEmpty(driver.getDriverCardNumber())) {
            sName = "#" + driver.getDriverCardNumber();
            driverSet = true;
        }

        // Use a smaller font for long names
        int defaultnamelength = 20;
        float defaultfontsize = getResources().getDimension(R.dimen.text_size_large);
        float newsize = sName.length() > defaultnamelength ? getResources().getDimension(R.dimen.text_size_medium) : defaultfontsize;
        // getDimension returns pixels, so the size is set in pixel units; the int cast drops any
        // fraction.
        mNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) newsize);
        mNameTextView.setText(sName);

        if (btnRequestOrLogout != null) {
            // Config sets only the visibility; the icon and click handler below are still set when
            // the button is hidden.
            if (config.isDriverIdFromTruckEnabled()) {
                btnRequestOrLogout.setVisibility(View.VISIBLE);
            } else {
                btnRequestOrLogout.setVisibility(View.GONE);
            }

            if (driverSet) { // Name or Driverid is set, so it can be reset
                // With an identity present, the exit icon opens a confirmation dialog before
                // clearing the driver data.
                btnRequestOrLogout.setImageDrawable(getResources().getDrawable(R.drawable.ic_exit_rlz));
                btnRequestOrLogout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder;
                        // The custom dialog theme is applied only from Lollipop on; older versions
                        // use the default builder theme.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme);
                        } else {
                            builder = new AlertDialog.Builder(getContext());
                        }
                        builder.setTitle(getResources().getString(R.string.rlz_reset_driver_data));
                        String warning = getResources().getString(R.string.rlz_reset_question) + "\n\n";
                        // The hint under the question depends on whether driving-time SL is
                        // enabled for the driver.
                        String resetHint = config.isDrivingTimeSlEnabled() ? getResources().getString(R.string.rlz_reset_hint) : getResources().getString(R.string.drvname_reset_hint);
                        builder.setMessage(warning + resetHint);
                        builder.setPositiveButton(getResources().getString(R.string.rlz_reset_now), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                DashboardFragment.this.onClearDriverDataClick();
                            }
                        });
                        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        });
                        builder.show();
                    }
                });
                btnRequestOrLogout.setEnabled(true);
            } else {
                // With no name and no card number, a null name gives a refresh button that shows a
                // toast and requests driver data. An empty but non-null name leaves the button
                // disabled, still carrying whatever icon and listener it had before.
                if (driver.getName() == null) { // actively requests driver data
                    btnRequestOrLogout.setImageDrawable(getResources().getDrawable(R.drawable.ic_refresh));
                    btnRequestOrLogout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(getContext(), getResources().getString(R.string.rlz_searching_driver), Toast.LENGTH_LONG).show();
                            DashboardFragment.this.onRequestDriverDataClick();
                        }
                    });
                    btnRequestOrLogout.setEnabled(true);
                } else {
                    btnRequestOrLogout.setEnabled(false);
                }
            }
        }

        // Only show EcoAssist if explicitly activated for the account
        mEcoGroup.setVisibility(config.viewEcoAssistEnabled() ? View.VISIBLE : View.GONE);

        //Add the actions to the recyclerview
        mActionRecyclerView.setAdapter(new DashboardActionAdapter(getActivity()));
        //Notify the adapter to invalidate the view
        ((DashboardActionAdapter) mActionRecyclerView.getAdapter()).invalidate();

        //Add the broadcasts to the recyclerview
        mRecentEventsRecyclerView.setAdapter(new DashboardEventsAdapter(getActivity(),
                mRecentEventsRecyclerView.getLayoutParams().height == RecyclerView.LayoutParams.WRAP_CONTENT ? MAX_NUM_RECENT_EVENT_ENTRIES_SMARTPHONE : null));
        //Notify the adapter to invalidate the view
        ((DashboardEventsAdapter) mRecentEventsRecyclerView.getAdapter()).invalidate();

        //Request the vehicle if the driver has exactly one and none is selected
        updateSelectedVehicle(driver.getActualVehicle());
        if (driver.getActualVehicle() == null && driver.getVehicles() != null && driver.getVehicles().size() == 1) {
            // The reply comes back as a VehicleEvent, which the handler accepts through its
            // only-vehicle branch because no vehicle is selected.
            final String vId = driver.getVehicles().get(0).getUniqueId();
            ((ServiceConnectedActivity) getActivity()).sendMessage(
                    MessageHelper.createMessage(
                            new RequestData(RequestData.Type.VEHICLE, vId)
                    ),
                    msg -> {
                        // The ack is ignored
                    },
                    30000L
            );
        }

        updateSelectedTrailer(driver.getActualTrailer());
        //now also request the trailer if the driver has exactly one and none is selected
        if (driver.getActualTrailer() == null && driver.getTrailers() != null && driver.getTrailers().size() == 1) {
            // As with the vehicle, the resulting TrailerEvent matches the handler's only-trailer
            // branch.
            final String trailerId = driver.getTrailers().get(0).getUniqueId();
            ((ServiceConnectedActivity) getActivity()).sendMessage(
                    MessageHelper.createMessage(
                            new RequestData(RequestData.Type.TRAILER, trailerId)
                    ),
                    msg -> {
                        // The ack is ignored
                    },
                    30000L
            );
        }

        // Stop aka hide the progress view
        mActionsProgressView.hide();
        // The action list is shown unconditionally once bound, even if it has no entries.
        mActionRecyclerView.setVisibility(View.VISIBLE);

        mRecentEventsProgressView.hide();

        // The recent events list is shown only when the driver has at least one event; at 0 the
        // placeholder text replaces it.
        if (driver.getNumRecentEvents() > 0) {
            mRecentEventsNAView.setVisibility(View.GONE);
            mRecentEventsRecyclerView.setVisibility(View.VISIBLE);
        } else {
            mRecentEventsNAView.setVisibility(View.VISIBLE);
            mRecentEventsRecyclerView.setVisibility(View.GONE);
        }

        if (config.workstateViewEnabled()) {
            FragmentManager fm = getChildFragmentManager();
            // The tag lookup keeps repeated binds from stacking a second WorkStateFragment into
            // the top-right container.
            if (fm.findFragmentByTag("workstate") == null) {
                Log.d("TESTT", "replacing workstate view");
                fm.beginTransaction().replace(R.id.container_top_right, new WorkStateFragment(), "workstate").commit();
            }
        }

    }

    private void onDrivingTimesClick() {
        Driver driver = Application.getInstance().getDriver();
        // The config is built from the current driver at click time; if driving times are off,
        // only a toast is shown.
        if (new ConfigHelper(driver).isDrivingTimesEnabled()) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, DrivingTimeFragment.newInstance(), "driving_times")
                    .addToBackStack("driving_times")
                    .commit();
        } else {
            Toast.makeText(getContext(), getResources().getString(R.string.rlz_feature_not_activated_toast), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends a message to remoteservice containing a driver action of clearing the driver data
     */
    private void onClearDriverDataClick() {
        // The request goes out without a reply callback, as a CLEAR_DATA driver action of type
        // DRIVING_TIME_DETAILS for the logged-in driver id.
        Application.getInstance().getDriver();
        // Send a request to Remote service
        ((ServiceConnectedActivity) getActivity()).sendMessage(
                MessageHelper.createMessage(
                        new DriverAction(
                                Common.getLoggedInDriverId(getActivity()),
                                DriverAction.Type.DRIVING_TIME_DETAILS,
                                DrivingTimeSL.DriverActions.CLEAR_DATA.toString(),
                                null,
                                null))
        );
    }

    /**
     * Sends a message to remoteservice containing a driver action of requesting a fresh driver data refresh
     */
    private void onRequestDriverDataClick() {
        ((ServiceConnectedActivity) getActivity()).sendMessage(
                MessageHelper.createMessage(
                        new DriverAction(
                                Common.getLoggedInDriverId(getActivity()),
                                DriverAction.Type.DRIVING_TIME_DETAILS,
                                DrivingTimeSL.DriverActions.REFRESH_REQUEST.toString(),
                                null,
                                null))
        );
    }

}
