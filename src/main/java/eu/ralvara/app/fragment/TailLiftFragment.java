/*
 * Shows the latest lift data record for the logged-in driver and lets the driver toggle the lift's
 * control lock. onStart sends a LIFT_DATA request. Each LiftDataEvent stores its record in
 * mTailLift, redraws through updateUI while the fragment is visible, and schedules the next
 * request with Common.postDelayedUpdate, which creates a polling loop. updateUI picks one of three
 * screens: progress while no record exists, the error view when the record reports a data failure,
 * and the content grid otherwise, with "---" for each missing field. lockTailLiftToggle sends the
 * opposite lock action and records the time in mLastTimeLockedStateChanged, which updateUI reads
 * to grey out and disable the toggle for a short window and to poll faster in the meantime.
 */
package eu.ralvara.app.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.gridlayout.widget.GridLayout;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.LiftDataEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.LiftData;
import eu.ralvara.common.model.RequestData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TailLiftFragment extends EventBusFragment {

    /**
     * Outer grid whose children are read in pairs at the end of updateUI to give the visible rows
     * alternating background colours.
     */
    private GridLayout mGridLayout;
    public ContentLoadingProgressBar mProgressView;
    public View mContentView;
    public View mTimestampWrapper;
    public TextView mTailLiftGenErrorView;
    public TextView mLiftManufacturer;
    public TextView mLiftPosition;
    public TextView mLiftControl;
    public TextView mTimestampView;
    public TextView mLiftService;
    public ImageView mLiftServiceImage;
    public TextView mLiftOperatingHours;
    public TextView mLiftOperatingCycles;
    public TextView mLiftSerialNumber;
    public TextView mLiftHardware;
    public TextView mLiftSoftware;
    public TextView mLiftTime;
    public TextView mLiftClass;
    public TextView mAssetName;
    public ImageView mLockTailLiftImage;
    public TextView mLockTailLiftLabel;
    public View mLockTailLiftWrapper;

    /**
     * 5 * 60 * 1000 = 300000 ms. A record whose timestamp is older than this gets its timestamp
     * drawn in the alarm colour.
     */
    final int TIMESTAMP_OLD_WARNING_THRESHOLD = 5 * 60 * 1000; // 5 mins
    /**
     * Milliseconds after a toggle during which updateUI removes the click listener and shows grey
     * icons, so repeated taps cannot send more lock requests.
     */
    final int DISABLE_LOCK_TOGGLE_DELAY_MS = 3000;

    /**
     * Refresh intervals in seconds, returned by updateUI. FAST_REFRESH applies while the toggle is
     * blocked, so the changed lock state is fetched soon. DEFAULT_REFRESH applies while there is
     * no record.
     */
    final int FAST_REFRESH = 3;
    final int DEFAULT_REFRESH = 10;

    /**
     * Null means no record has arrived for this view yet, so updateUI shows only the progress
     * view.
     */
    private LiftData mTailLift = null;
    /**
     * Null until the first toggle, and while it is null the toggle is never blocked.
     */
    private Date mLastTimeLockedStateChanged = null;

    public static TailLiftFragment newInstance() {
        return new TailLiftFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_tail_lift, container, false);

        // The page label lookup is guarded. If it throws or finds nothing, the label keeps its
        // layout defaults and the rest of the view is still bound.
        TextView pageLabel = null;
        try {
            pageLabel = (TextView)v.findViewById(R.id.tail_lift_data_page_label);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        if(pageLabel != null) {
            pageLabel.setTextColor(getResources().getColor(R.color.primary_light));
            pageLabel.setText(getResources().getString(R.string.tail_lift_title));
        }

        mGridLayout = (GridLayout)v.findViewById(R.id.outer_grid);
        mProgressView = (ContentLoadingProgressBar)v.findViewById(R.id.progress);
        mContentView = v.findViewById(R.id.content);
        mAssetName = (TextView)v.findViewById(R.id.tail_lift_asset_name);
        mTimestampView = (TextView)v.findViewById(R.id.timestamp);
        mTimestampWrapper = v.findViewById(R.id.timestamp_wrapper);
        mTailLiftGenErrorView = (TextView)v.findViewById(R.id.tail_lift_general_error);

        mLockTailLiftWrapper = v.findViewById(R.id.lock_tail_lift_wrapper);
        mLockTailLiftImage = (ImageView)v.findViewById(R.id.lock_tail_lift);
        mLockTailLiftLabel = (TextView)v.findViewById(R.id.lock_tail_lift_label);

        mLiftManufacturer = (TextView)v.findViewById(R.id.tail_lift_manufacturer);
        mLiftPosition = (TextView)v.findViewById(R.id.tail_lift_position);
        mLiftControl = (TextView)v.findViewById(R.id.tail_lift_control);
        mLiftClass = (TextView)v.findViewById(R.id.tail_lift_class);
        mLiftServiceImage = (ImageView)v.findViewById(R.id.highlight_tail_lift_service);
        mLiftService = (TextView)v.findViewById(R.id.text_tail_lift_service);
        mLiftOperatingHours = (TextView)v.findViewById(R.id.tail_lift_operating_hours);
        mLiftOperatingCycles = (TextView)v.findViewById(R.id.tail_lift_operating_cycles);
        mLiftHardware = (TextView)v.findViewById(R.id.tail_lift_hardware_version);
        mLiftSoftware = (TextView)v.findViewById(R.id.tail_lift_software_version);
        mLiftSerialNumber = (TextView)v.findViewById(R.id.tail_lift_serial_number);
        mLiftTime = (TextView)v.findViewById(R.id.tail_lift_time);
        // Cleared on every view creation, so a recreated view starts in the loading state until
        // the next LiftDataEvent arrives.
        mTailLift = null;

        // With mTailLift null this only shows the progress view, and the returned interval is
        // discarded.
        updateUI();

        return v;


    }

    /**
     * Reads the current lock state and sends the opposite action for the logged-in driver. It
     * swaps in the grey icon and new label at once, before the service confirms the change. When
     * the lock state is null, no message is sent.
     */
    private void lockTailLiftToggle() {
        // give the UI some time to update until processing more lock requests

        if(mTailLift != null) {
            Boolean locked = mTailLift.isControlLocked();

            // The time is set before the state is checked, so even a null lock state blocks the
            // toggle for DISABLE_LOCK_TOGGLE_DELAY_MS on the next updateUI.
            mLastTimeLockedStateChanged = new Date();

            // unlock tail lift
            if(locked == Boolean.TRUE) {
                // The grey icon marks the request as pending. updateUI swaps in the coloured icon
                // once the delay window has passed.
                mLockTailLiftImage.setImageResource(R.drawable.ic_lock_tail_lift_grey);
                mLockTailLiftLabel.setText(getResources().getString(R.string.tail_lift_unlock));

                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(
                        new DriverAction(Common.getLoggedInDriverId(getActivity()), DriverAction.Type.LIFT_DATA_LOCK_UNLOCK, Application.getInstance().getDriver().getUniqueId(), "unlock", null)
                ));
            }
            // lock tail lift
            else if(locked == Boolean.FALSE) {
                mLockTailLiftImage.setImageResource(R.drawable.ic_unlock_tail_lift_grey);
                mLockTailLiftLabel.setText(getResources().getString(R.string.tail_lift_lock));

                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(
                        new DriverAction(Common.getLoggedInDriverId(getActivity()), DriverAction.Type.LIFT_DATA_LOCK_UNLOCK, Application.getInstance().getDriver().getUniqueId(), "lock", null)
                ));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A second updateUI call after the view is attached. With no new record it has the same
        // result as the call in onCreateView.
        updateUI();
    }

    @Override
    public void onStart() {
        // Each start sends a fresh LIFT_DATA request with a 30000 ms timeout and a callback that
        // ignores the reply. The record is displayed only when a LiftDataEvent reaches
        // onEventMainThread.
        super.onStart();

        // send initial request (again)
        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.LIFT_DATA,
                Application.getInstance().getDriver().getUniqueId())), message -> {}, 30000L);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the action bar title on every resume, so returning to this screen restores it.
        Common.updateActionbarTitle(getActivity(), getString(R.string.tail_lift_title));
        ((MainActivity)getActivity()).setDrawerIndicatorEnabled(false);
    }

    /**
     * Returns the seconds until the next refresh. That is the record's getUpdateInterval normally,
     * FAST_REFRESH (3) during the toggle block window, and DEFAULT_REFRESH (10) without a record.
     * The error branch keeps the record's interval. Both date formats are built on each call with
     * a fixed German locale.
     */
    public int updateUI() {
        SimpleDateFormat sdfTimeFull = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.GERMANY);
        SimpleDateFormat sdfTime = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        int nextUpdate = DEFAULT_REFRESH; // seconds
        if(mTailLift != null) {
            nextUpdate = mTailLift.getUpdateInterval();
            mProgressView.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);
            mTailLiftGenErrorView.setVisibility(View.GONE);

            //Get Data Failure
            if (mTailLift.getDataFailure() == false) {
                mTailLiftGenErrorView.setVisibility(View.GONE);
                mProgressView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);

                Boolean locked = mTailLift.isControlLocked();

                // deactivate the lock toggle until DISABLE_LOCK_TOGGLE_DELAY_MS even on a controlLocked-change!!!!!
                // therefore we lock out using click-Handlers and also show the grey icon.

                boolean locked_lock = false;
                // Example: with a toggle 1200 ms ago, 1200 < 3000, so the listener is removed,
                // grey icons show and the next refresh comes in 3 s. At 3500 ms the else branch
                // installs a new listener, and this repeats on every redraw.
                if(mLastTimeLockedStateChanged != null && (mLastTimeLockedStateChanged == null || ((new Date()).getTime() - mLastTimeLockedStateChanged.getTime() < DISABLE_LOCK_TOGGLE_DELAY_MS))) {
                    locked_lock = true;
                    mLockTailLiftWrapper.setOnClickListener(null);
                    nextUpdate = FAST_REFRESH;
                }
                else {
                    mLockTailLiftWrapper.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            lockTailLiftToggle();
                        }
                    });
                }

                // The icon and label show the action a tap will perform. A locked lift shows the
                // lock icon with the unlock label, and mLiftControl shows the current state.
                if(locked == Boolean.TRUE) {
                    mLockTailLiftImage.setImageResource(locked_lock ? R.drawable.ic_lock_tail_lift_grey : R.drawable.ic_lock_tail_lift);
                    mLockTailLiftLabel.setText(getResources().getString(R.string.tail_lift_unlock));
                    mLiftControl.setText(getResources().getString(R.string.tail_lift_locked));
                }
                else if(locked == Boolean.FALSE) {
                    mLockTailLiftImage.setImageResource(locked_lock ? R.drawable.ic_unlock_tail_lift_grey : R.drawable.ic_unlock_tail_lift);
                    mLockTailLiftLabel.setText(getResources().getString(R.string.tail_lift_lock));
                    mLiftControl.setText(getResources().getString(R.string.tail_lift_unlocked));
                }
                else {
                    // For an unknown lock state the listener may still be installed, but a tap
                    // sends nothing because lockTailLiftToggle ignores a null state.
                    mLockTailLiftImage.setImageResource(R.drawable.ic_lock_tail_lift_grey);
                    mLockTailLiftLabel.setText(getResources().getString(R.string.unknown));
                    mLiftControl.setText("---");
                }

                if(mTailLift.getTimestamp() != null) {
                    Date now = new Date();
                    // Example: a timestamp 6 minutes old gives 360000 > 300000, so the alarm
                    // colour is used. Exactly 5 minutes old keeps the default colour.
                    if (now.getTime() - mTailLift.getTimestamp().getTime() > TIMESTAMP_OLD_WARNING_THRESHOLD) {
                        mTimestampView.setTextColor(getResources().getColor(R.color.content_alarm));
                    } else {
                        mTimestampView.setTextColor(getResources().getColor(R.color.text_default));
                    }

                    mTimestampView.setText(sdfTimeFull.format(mTailLift.getTimestamp()));
                }
                else {
                    mTimestampView.setText("---");
                }

                // For coded fields, null, empty and "-1" all mean no value. Any other code goes
                // through a lookup helper, which returns "unknown (code)" for codes it does not
                // recognise.
                if(mTailLift.getVendorName() != null && !mTailLift.getVendorName().equals("") && !mTailLift.getVendorName().equals("-1")) {
                    String vendor = getTailLiftManufacturer(mTailLift.getVendorName());
                    mLiftManufacturer.setText(vendor);
                }
                else {
                    mLiftManufacturer.setText("---");
                }

                if(mTailLift.getPosition_state() != null && !mTailLift.getPosition_state().equals("") && !mTailLift.getPosition_state().equals("-1")) {
                    String position = getTailLiftPosition(mTailLift.getPosition_state());
                    mLiftPosition.setText(position);
                }
                else {
                    mLiftPosition.setText("---");
                }

                if(mTailLift.getControl_state() != null && !mTailLift.getControl_state().equals("") && !mTailLift.getControl_state().equals("-1") ) {
                    String control = getTailLiftControl(mTailLift.getControl_state());
                    // This runs after the lock-state text above, so a usable control_state
                    // overrides it in mLiftControl. When control_state is empty or "-1", the
                    // lock-state text set above stays, and "---" is shown only without a lock state.
                    mLiftControl.setText(control);
                }
                else if(locked == null) {
                    mLiftControl.setText("---");
                }

                if(mTailLift.getLift_type() != null && !mTailLift.getLift_type().equals("") && !mTailLift.getLift_type().equals("-1")) {
                    String lift_type = getTailLiftClass(mTailLift.getLift_type());
                    mLiftClass.setText(lift_type);
                }
                else {
                    mLiftClass.setText("---");
                }

                // checkTimeToNextService shows or hides the coloured indicator next to the
                // maintenance date, based on how many days remain.
                if(mTailLift.getTimestampMaintenance() != null) {
                    String service = sdfTime.format(mTailLift.getTimestampMaintenance());
                    checkTimeToNextService(mTailLift.getTimestampMaintenance());
                    mLiftService.setText(service);
                }
                else {
                    mLiftService.setText("---");
                    // Without a maintenance date the indicator is hidden and the text padding is
                    // zeroed, so the date text sits flush.
                    mLiftServiceImage.setVisibility(View.GONE);
                    mLiftService.setPadding(0,0,0,0);
                }

                if(mTailLift.getOperatingHours() != null ) {
                    String hours = mTailLift.getOperatingHours().toString();
                    mLiftOperatingHours.setText(hours);
                }
                else {
                    mLiftOperatingHours.setText("---");
                }

                if(mTailLift.getOperatingCycles() != null ) {
                    String cycles = mTailLift.getOperatingCycles().toString();
                    mLiftOperatingCycles.setText(cycles);
                }
                else {
                    mLiftOperatingCycles.setText("---");
                }

                // Versions and the serial number are checked only for null or empty, so a "-1"
                // here is displayed as-is.
                if(mTailLift.getHwVersion() != null && !mTailLift.getHwVersion().equals("")) {
                    String hw = mTailLift.getHwVersion();
                    mLiftHardware.setText(hw);
                }
                else {
                    mLiftHardware.setText("---");
                }

                if(mTailLift.getSwVersion() != null && !mTailLift.getSwVersion().equals("")) {
                    String sw = mTailLift.getSwVersion();
                    mLiftSoftware.setText(sw);
                }
                else {
                    mLiftSoftware.setText("---");
                }

                if(mTailLift.getSerialNr() != null && !mTailLift.getSerialNr().equals("")) {
                    String serialN = mTailLift.getSerialNr();
                    mLiftSerialNumber.setText(serialN);
                }
                else {
                    mLiftSerialNumber.setText("---");
                }

                if(mTailLift.getTimestampDataCollected() != null ) {
                    String time = sdfTimeFull.format(mTailLift.getTimestampDataCollected());
                    mLiftTime.setText(time);
                }
                else {
                    mLiftTime.setText("---");
                }

                // Rows are striped only after all fields are set, because only VISIBLE rows count
                // toward the alternation.
                int i = 0;
                boolean colorSwitch = true;

                while(i < mGridLayout.getChildCount()) {
                    // Children are taken as pairs, each pair sharing one colour. A pair whose
                    // first child is not VISIBLE is skipped without flipping the colour, so
                    // visible rows still alternate A, B, A. With an odd child count, the last
                    // getChildAt is out of range and returns null, which ends the loop.
                    View child = mGridLayout.getChildAt(i++);
                    View labelChild = mGridLayout.getChildAt(i++);

                    if(child == null || labelChild == null) {
                        break;
                    }

                    if(child.getVisibility() == View.VISIBLE) {
                        if (colorSwitch) {
                            child.setBackgroundColor(getResources().getColor(R.color.ebs_bg_A));
                            labelChild.setBackgroundColor(getResources().getColor(R.color.ebs_bg_A));
                        } else {
                            child.setBackgroundColor(getResources().getColor(R.color.ebs_bg_B));
                            labelChild.setBackgroundColor(getResources().getColor(R.color.ebs_bg_B));
                        }

                        colorSwitch = !colorSwitch;
                    }
                }
            }
            else {
                // On a data failure only the general error view is shown. Field values from
                // earlier redraws stay in the hidden content view.
                mTailLiftGenErrorView.setVisibility(View.VISIBLE);
                mProgressView.setVisibility(View.GONE);
                mContentView.setVisibility(View.GONE);
            }
        }
        else {
            // no active tail lift data, fetching initial data
            mProgressView.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
            mTailLiftGenErrorView.setVisibility(View.GONE);

            nextUpdate = DEFAULT_REFRESH;
        }

        return nextUpdate;

    }

    /**
     * Counts days until the maintenance date by truncating the millisecond difference to whole
     * days and adding 1. Example: 9.5 days ahead gives 9 + 1 = 10, which is amber. 0.5 days
     * overdue truncates to 0 and gives 1, which is red. Any later past date is also below 10, so
     * it shows red too.
     */
    private void checkTimeToNextService(Date nextServiceDate) {
        Calendar todayCal = Calendar.getInstance();
        Calendar nextServiceCal = Calendar.getInstance();
        nextServiceCal.setTime(nextServiceDate);

        long todayMillis =  todayCal.getTimeInMillis();
        long nextServiceMillis = nextServiceCal.getTimeInMillis();
        long diff = nextServiceMillis - todayMillis;
        long diffDays = diff/ (24*60*60*1000);
        int currentDays = (int) (diffDays+1);

        if(currentDays < 10) {
            Drawable image = getResources().getDrawable(R.drawable.ebs_light_red);
            mLiftServiceImage.setImageDrawable(image);
            // The red and amber branches leave the text padding as the layout set it, so there is
            // room for the indicator.
            mLiftServiceImage.setVisibility(View.VISIBLE);
        }
        else if(currentDays < 30) {
            Drawable image = getResources().getDrawable(R.drawable.ebs_light_amber);
            mLiftServiceImage.setImageDrawable(image);
            mLiftServiceImage.setVisibility(View.VISIBLE);
        }
        else if(currentDays >= 30) {
            mLiftServiceImage.setVisibility(View.GONE);
            mLiftService.setPadding(0,0,0,0);

        }
    }

    /**
     * Stores the record even while the fragment is hidden. In that case nothing is redrawn, and
     * the next request uses the record's own interval, or 10 s for a null record. When the
     * fragment is visible, updateUI's result can shorten the interval to 3 s during the toggle
     * block.
     */
    public void onEventMainThread(LiftDataEvent event) {
        mTailLift = event.getLiftData();
        int nextUpdate = DEFAULT_REFRESH;

        if(mTailLift != null) {
            nextUpdate = mTailLift.getUpdateInterval();
        }

        if(isVisible()) {
            nextUpdate = updateUI();
        }

        // Each event schedules exactly one follow-up LIFT_DATA request, which keeps the polling
        // going for as long as events keep arriving.
        Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.LIFT_DATA, Application.getInstance().getDriver().getUniqueId()), nextUpdate);
    }

    /**
     * Callers check for null first, because a switch on a null String throws NullPointerException.
     * An unmatched code yields the unknown string followed by the raw code in parentheses and a
     * trailing space.
     */
    public String getTailLiftManufacturer(String manufacturer) {

        String manufacturer_parsed = getResources().getString(R.string.unknown) + " (" + manufacturer + ") ";

        switch(manufacturer) {
            // "947" is the only code recognised, and it maps to the manufacturer string resource.
            // Every other code keeps the unknown text.
            case "947": manufacturer_parsed = getResources().getString(R.string.tail_lift_manufacturer_baer);
            default: break;
        }
        return manufacturer_parsed;
    }

    public String getTailLiftPosition(String position) {

        // Codes "1" to "9" map to position strings. Any other value, including "0", gets the
        // unknown text with the raw code.
        String position_parsed = getResources().getString(R.string.unknown) + " (" + position + ") ";

        switch(position) {
            case "1": position_parsed = getResources().getString(R.string.tail_position_driving); break;
            case "2": position_parsed = getResources().getString(R.string.tail_position_working); break;
            case "3": position_parsed = getResources().getString(R.string.tail_position_closed); break;
            case "4": position_parsed = getResources().getString(R.string.tail_position_open); break;
            case "5": position_parsed = getResources().getString(R.string.tail_position_floorbed_height); break;
            case "6": position_parsed = getResources().getString(R.string.tail_position_ground); break;
            case "7": position_parsed = getResources().getString(R.string.tail_position_between_height_and_ground); break;
            case "8": position_parsed = getResources().getString(R.string.tail_position_stowed); break;
            case "9": position_parsed = getResources().getString(R.string.tail_position_not_stowed); break;
            default: break;
        }
        return position_parsed;
    }

    public String getTailLiftControl(String control) {
        // "0" maps to the locked string and "1" to the unlocked string. The result replaces the
        // lock-state text that updateUI wrote into mLiftControl earlier.
        String control_parsed = getResources().getString(R.string.unknown) + " (" + control + ") ";

        switch(control) {
            case "0": control_parsed = getResources().getString(R.string.tail_control_locked); break;
            case "1": control_parsed = getResources().getString(R.string.tail_control_unlocked); break;
            default: break;
        }
        return control_parsed;
    }

    public String getTailLiftClass(String lift_type) {
        // Codes "1" to "7" map to lift class strings. Any other value falls back to the unknown
        // text with the raw code.
        String lift_type_parsed = getResources().getString(R.string.unknown) + " (" + lift_type + ") ";

        switch(lift_type) {
            case "1": lift_type_parsed = getResources().getString(R.string.tail_class_parallelarmlift); break;
            case "2": lift_type_parsed = getResources().getString(R.string.tail_class_railgatelift); break;
            case "3": lift_type_parsed = getResources().getString(R.string.tail_class_columnlift); break;
            case "4": lift_type_parsed = getResources().getString(R.string.tail_class_cantileverlift); break;
            case "5": lift_type_parsed = getResources().getString(R.string.tail_class_tuckunderlift); break;
            case "6": lift_type_parsed = getResources().getString(R.string.tail_class_single_sliderlift); break;
            case "7": lift_type_parsed = getResources().getString(R.string.tail_class_double_sliderlift); break;
            default: break;
        }
        return lift_type_parsed;
    }

}
