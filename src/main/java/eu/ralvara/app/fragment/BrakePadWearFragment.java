/*
 * Shows brake pad wear for one vehicle or trailer. On creation it sends a BBV_BRAKE_PAD_WEAR data
 * request for the asset's unique id. Each BrakesEvent replaces mBrakes, schedules the next request
 * through Common.postDelayedUpdate and redraws if the fragment is visible. updateUI picks one
 * screen: a progress state, an error or warning text derived from signal state, status bits and
 * initial-operation flags, or the per-wheel BrakePadWearView, whose taps open a detail dialog.
 * RefreshAssetEvent asks for data at once or after a delay, and onStop clears handler callbacks
 * and messages tokened with the request type.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.BrakesEvent;
import eu.ralvara.app.event.RefreshAssetEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.widget.BrakePadWearView;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.BrakePadWear;
import eu.ralvara.common.model.Brakes;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class BrakePadWearFragment extends EventBusFragment {

    /**
     * Only one of these is non-null when built through the public factories; request code
     * everywhere uses the vehicle id if present, else the trailer id.
     */
    private Vehicle mVehicle;
    private Trailer mTrailer;

    /**
     * View references, assigned in onCreateView and used by updateUI, so they must be set before
     * onViewCreated runs.
     */
    public TextView mAssetName = null;
    public ContentLoadingProgressBar mProgressView;
    public View mContentView;
    public BrakePadWearView mBrakesView;
    public View mContentBrakesView;
    public TextView mTimestampView;
    public View mTimestampWrapper;
    public TextView mBrakesGenErrorView;
    public View mBrakesGenErrorWrapper;

    public TextView bbvMonitorLabelSmartphone;

    /**
     * Latest brake data, null until the first BrakesEvent; null or a data failure makes updateUI
     * show the progress view.
     */
    private Brakes mBrakes;

    /**
     * Both assets go into the arguments as Serializable so they are restored when the fragment is
     * recreated; one of them is always null here.
     */
    private static BrakePadWearFragment newInstance(Trailer trailer, Vehicle vehicle) {
        BrakePadWearFragment f = new BrakePadWearFragment();
        Bundle args = new Bundle();
        args.putSerializable("vehicle", vehicle);
        args.putSerializable("trailer", trailer);
        f.setArguments(args);
        return f;
    }

    public static BrakePadWearFragment newInstance(Trailer trailer) {
        return newInstance(trailer, null);
    }

    public static BrakePadWearFragment newInstance(Vehicle vehicle) {
        return newInstance(null, vehicle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null, so the fragment has to be built with newInstance.
        mVehicle = (Vehicle) getArguments().getSerializable("vehicle");
        // After this the data request is sent with a reply callback that does nothing; mBrakes is
        // only ever set from a BrakesEvent.
        mTrailer = (Trailer) getArguments().getSerializable("trailer");

        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.BBV_BRAKE_PAD_WEAR, mVehicle != null ? mVehicle.getUniqueId() : mTrailer.getUniqueId())),
                message -> {
                },
                DateUtils.SECOND_IN_MILLIS * 30);
    }

    @Override
    public void onStop() {
        // getView() is null before the view exists or after it is destroyed, and getHandler() is
        // null while the view is detached, so both are checked.
        if (getView() != null && getView().getHandler() != null) {
            getView().getHandler().removeCallbacksAndMessages(RequestData.Type.BBV_BRAKE_PAD_WEAR);
        }
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_brakes, container, false);
        // The label is optional in the layout; a missing id gives null, and a cast failure is
        // caught, so the text is only styled when a TextView was found.
        try {
            bbvMonitorLabelSmartphone = (TextView) view.findViewById(R.id.bbv_monitor_page_label);
        } catch (Exception e){
            e.printStackTrace();
        }
        if ( bbvMonitorLabelSmartphone != null )
        {
            SpannableString styledString = new SpannableString("BrakePadMonitor");
            // Colors characters 0 to 7, "BrakePad", with primary_light and leaves "Monitor" in the
            // default color.
            styledString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_light)), 0, 8, 0);
            bbvMonitorLabelSmartphone.setText(styledString);
        }

        mBrakesView = (BrakePadWearView) view.findViewById(R.id.brakes);

        mProgressView = (ContentLoadingProgressBar) view.findViewById(R.id.progress);
        mContentView = view.findViewById(R.id.content);

        mAssetName = (TextView) view.findViewById(R.id.bbv_asset_name);

        mContentBrakesView = view.findViewById(R.id.brakes_content);
        mTimestampView = (TextView) view.findViewById(R.id.timestamp);
        mTimestampWrapper = view.findViewById(R.id.timestamp_wrapper);
        mBrakesGenErrorView = (TextView) view.findViewById(R.id.bbv_general_error);
        mBrakesGenErrorWrapper = view.findViewById(R.id.bbv_general_error_wrapper);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // First render; usually mBrakes is still null here, so the progress view shows until data
        // arrives.
        updateUI();
    }

    /**
     * Picks the entry whose axle and location match the tapped wheel; if several match, the last
     * one wins, and if none match, no dialog opens. mBrakes is non-null here because the click
     * listener is only installed by updateUI with data present.
     */
    public void onClickBrakeDetail(int axle, int wheelPos, Map<Integer, Map<Integer, BrakePadWear>> renderedBrakes, Date dateTimeDisplay) {
        BrakePadWear brake = null;
        for (BrakePadWear b : mBrakes.getBrakes()) {
            if (b.getAxle() == axle && b.getLocation() == wheelPos)
                brake = b;
        }

        int axleCount = mBrakes.getCountAxes();

        if (brake != null)
            BrakePadWearDetailDialogFragment.newInstance(brake, axleCount, dateTimeDisplay).show(getActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Tablets show the name in the action bar title, even when it is empty; phones use the
     * in-layout name view and leave it blank for an empty name.
     */
    private void setAssetName(String assetName) {
        if (getContext().getResources().getBoolean(R.bool.is_tablet)) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null)
                actionBar.setTitle(getString(R.string.ab_title_trailer, assetName));
        } else {
            if (mAssetName != null) {
                mAssetName.setText((StringUtils.isEmpty(assetName) ? "" : getString(R.string.ab_title_trailer, assetName)));
            }
        }
    }

    private void updateUI() {
        if (mBrakes != null && !mBrakes.getDataFailure()) {
            mProgressView.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
            setAssetName(mBrakes.getAssetName());

            // One reference time is taken for the age check, the wheel view and the detail dialog,
            // so all of them judge the data against the same "now".
            final Date dateTimeDisplay = new Date();

            // Signal state 1 shows "no data" and 2 shows a format error; both hide the brakes view
            // and skip every check below.
            if (mBrakes.getSignalState() == 1) {
                mTimestampWrapper.setVisibility(View.GONE);
                mBrakesGenErrorWrapper.setVisibility(View.VISIBLE);
                mBrakesGenErrorView.setText(getContext().getString(R.string.bbv_state_nodata));
                mContentBrakesView.setVisibility(View.GONE);
            } else if (mBrakes.getSignalState() == 2) {
                mTimestampWrapper.setVisibility(View.GONE);
                mBrakesGenErrorWrapper.setVisibility(View.VISIBLE);
                mBrakesGenErrorView.setText(getContext().getString(R.string.lastest_data_format_error));
                mContentBrakesView.setVisibility(View.GONE);
            } else {
                // A null status counts as 0, so the bit tests below never unbox null.
                int status1 = mBrakes.getStatus1() != null ? mBrakes.getStatus1() : 0;
                int status2 = mBrakes.getStatus2() != null ? mBrakes.getStatus2() : 0;

                if (mBrakes.getTimestamp() != null) {
                    mBrakesGenErrorWrapper.setVisibility(View.GONE);
                    mTimestampWrapper.setVisibility(View.VISIBLE);
                    // Bit 0 in either status gives the ignition warning, partial when only one
                    // side has it: status1=1, status2=0 gives partial, and both 1 gives the full
                    // warning.
                    if (((status1 & 1) != 0) || ((status2 & 1) != 0)) {
                        // Warning if bit 0 is set in one or both BBV status values
                        if ((status1 & 1) != (status2 & 1))
                            mTimestampView.setText(getContext().getString(R.string.bbv_warning_last_ignition_partial));
                        else
                            mTimestampView.setText(getContext().getString(R.string.bbv_warning_last_ignition));
                        mTimestampView.setTextColor(getResources().getColor(R.color.brake_warning));
                    } else {
                        // 30 min (60000 * 30)
                        if (dateTimeDisplay.getTime() - mBrakes.getTimestamp().getTime() < DateUtils.MINUTE_IN_MILLIS * 30) {
                            // Data younger than 30 minutes shows its timestamp in the default
                            // color; for example, 10 minutes old is shown plainly, while 45
                            // minutes goes to the warning branch. A timestamp in the future gives
                            // a negative age and also counts as fresh.
                            final DateFormat df = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.GERMANY);
                            mTimestampView.setText(df.format(mBrakes.getTimestamp()));
                            mTimestampView.setTextColor(getResources().getColor(R.color.text_default));
                        } else {
                            // Old data shows either the short warning followed by the timestamp or
                            // only the long warning text, depending on the data's flag; both use
                            // the warning color.
                            if (mBrakes.getShowDetailedTimestamp()) {
                                final DateFormat df = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.GERMANY);
                                String warn = getContext().getString(R.string.bbv_timestamp_warning_old_short);
                                mTimestampView.setText(warn + " " + df.format(mBrakes.getTimestamp()));
                            } else {
                                mTimestampView.setText(getContext().getString(R.string.bbv_timestamp_warning_old));
                            }
                            mTimestampView.setTextColor(getResources().getColor(R.color.brake_warning));
                        }
                    }
                } else {
                    // Without a timestamp the "no data" text replaces the timestamp line, but the
                    // status, initial-operation and brake checks below still run.
                    mTimestampWrapper.setVisibility(View.GONE);
                    mBrakesGenErrorWrapper.setVisibility(View.VISIBLE);
                    mBrakesGenErrorView.setText(getContext().getString(R.string.bbv_timestamp_warning_nodata));
                }

                // Mask 0xe tests bits 1 to 3; for example, status1=4 gives 4 & 0xe = 4, which is a
                // general error. It overwrites any text set above and hides the timestamp line.
                if (((status1 & 0xe) != 0) || ((status2 & 0xe) != 0)) {
                    // General Error
                    mBrakesGenErrorView.setText(getContext().getString(R.string.bbv_state_generror));
                    mTimestampWrapper.setVisibility(View.GONE);
                    mBrakesGenErrorWrapper.setVisibility(View.VISIBLE);
                }

                // Runs last, so its text wins over the general error. A null or false flag counts
                // as not set, and the partial text is used when only one flag is true.
                if (mBrakes.getInitalOperation1() == Boolean.TRUE || mBrakes.getInitalOperation2() == Boolean.TRUE) {
                    // Initial operating
                    mTimestampWrapper.setVisibility(View.GONE);
                    mBrakesGenErrorWrapper.setVisibility(View.VISIBLE);
                    if (mBrakes.getInitalOperation1() == Boolean.TRUE && mBrakes.getInitalOperation2() == Boolean.TRUE)
                        mBrakesGenErrorView.setText(getContext().getString(R.string.bbv_initial_operation));
                    else
                        mBrakesGenErrorView.setText(getContext().getString(R.string.bbv_initial_operation_partial));
                }

                // An empty list hides only the wheel view; any error text set above stays visible.
                if (mBrakes.getBrakes().isEmpty()) {
                    mContentBrakesView.setVisibility(View.GONE);
                } else {
                    mContentBrakesView.setVisibility(View.VISIBLE);
                    // Hubs count as available only when both report available.
                    boolean hubsAvailable = mBrakes.getHub1Available() && mBrakes.getHub2Available();

                    mBrakesView.setBrakes(mBrakes.getBrakes(),
                            hubsAvailable,
                            dateTimeDisplay,
                            new BrakePadWearView.OnBrakeClickedListener() {
                                @Override
                                public void onBrakeClicked(int axle, int wheelPos, Map<Integer, Map<Integer, BrakePadWear>> renderedBrakes) {
                                    // Passes the captured reference time, so the dialog ages the
                                    // data against the same moment the wheels were drawn with.
                                    onClickBrakeDetail(axle, wheelPos, renderedBrakes, dateTimeDisplay);
                                }
                            }
                    );

                }
            }
        } else {
            // Waiting state: progress is shown, content is hidden and the name is cleared.
            mProgressView.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
            setAssetName("");

        }
    }

    /**
     * Event-bus handler run on the main thread; it is called by the bus, not from this class.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(BrakesEvent event) {
        mBrakes = event.getBrakes();

        // The next request is scheduled even while the fragment is hidden, using the data's update
        // interval, or 10 when the event carried no data.
        Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.BBV_BRAKE_PAD_WEAR, mVehicle != null ? mVehicle.getUniqueId() : mTrailer.getUniqueId()), mBrakes != null ? mBrakes.getUpdateInterval().intValue() : 10);

        // While hidden, the data is only stored; onViewCreated draws it once the view is shown.
        if (isVisible()) {
            updateUI();
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(RefreshAssetEvent event) {
        // Ignored while hidden. A delay of 0 sends the request immediately; any other delay goes
        // through the same delayed path as regular updates.
        if (isVisible()) {
            if (event.getRefreshDelay() == 0) {
                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.BBV_BRAKE_PAD_WEAR, mVehicle != null ? mVehicle.getUniqueId() : mTrailer.getUniqueId())),
                        message -> {
                        },
                        DateUtils.SECOND_IN_MILLIS * 30);
            } else
                Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.BBV_BRAKE_PAD_WEAR, mVehicle != null ? mVehicle.getUniqueId() : mTrailer.getUniqueId()), event.getRefreshDelay());
        }
    }
}
