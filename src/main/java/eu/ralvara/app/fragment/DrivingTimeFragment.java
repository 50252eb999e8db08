/*
 * Displays a driver's remaining driving, break, rest and working times from one DrivingTimeSL
 * object, with a day view and a week view. onResume asks the host activity's service for
 * driving-time data, sending INIT the first time and UPDATE after that. Each DrivingTimesEvent
 * replaces the stored object, redraws everything through updateUI and queues another UPDATE
 * request through Common.postDelayedUpdate. updateUI is the only method that writes to the views,
 * so onCreateView must bind every view field before onViewCreated calls it. The refresh button,
 * the logout button and the confirmation dialog send DriverAction messages back through the same
 * activity.
 */
package eu.ralvara.app.fragment;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.DrivingTimesEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DrivingTime;
import eu.ralvara.common.model.DrivingTimeSL;
import eu.ralvara.common.model.RequestData;

import java.math.RoundingMode;
import java.sql.Time;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Every redraw is built again from the fields mDrivingTimeSLData, mShowWeekInfo, bShowDriverName
 * and mCountdown2update, so any new display state must be kept in a field that updateUI reads.
 */
public class DrivingTimeFragment extends EventBusFragment {

    /**
     * show() below uses the literal tag "driving_time_details" and not this constant.
     */
    public static final String LABEL = "driving_time_sl";
    /**
     * false selects the day or block view and true selects the week view. Only the two tab click
     * listeners change it, and each of them redraws right after.
     */
    Boolean mShowWeekInfo = false;
    /**
     * Stays null until the first DrivingTimesEvent arrives. While it is null, updateUI only shows
     * the progress view and hides the content.
     */
    DrivingTimeSL mDrivingTimeSLData = null;
    /**
     * Public so code outside the fragment can reach the timestamp line. updateUI sets its text and
     * colour only when the data carries an update time.
     */
    public TextView mTimestampView;
    TextView mTimeOfMeasurement;
    public View mTimestampWrapper;

    /**
     * Plain text views, each bound once in onCreateView. The numbered suffixes follow the layout
     * ids, and updateUI gives some rows different labels in the day and week views.
     */
    TextView mDriverName, mValuesToday, mValuesCurrentWeek,
            mDrivingLabel1,     mDrivingValue1, mDrivingLabel1b, mDrivingValue1b, mDrivingLabel1c, mDrivingValue1c, mDrivingLabel2,     mDrivingValue2, mDrivingLabel2a, mDrivingValue2a,
            mBreakLabel1,       mBreakValue1,   mBreakLabel2,   mBreakValue2,       mBreakLabel3, mBreakValue3,
            mWorkingLabel0,     mWorkingValue0, mWorkingLabel0a, mWorkingValue0a,   mWorkingLabel1, mWorkingValue1, mWorkingLabel1b, mWorkingValue1b, mWorkingLabel2, mWorkingValue2, mWorkingLabel3, mWorkingValue3, mWorkingOffset,
            mDrivingHint, mBreakHint, mWorkingHint, mTextOldData, mTimestampOldData, mWarningOldData,
            mDrivingTimeConstraint;

    /**
     * Row wrappers whose visibility updateUI switches, so that whole label and value pairs appear
     * or disappear together.
     */
    View mWorkingWrapper1b, mDriving1bView, mDriving1cView, mBreakValue1View, mBreakValue2View, mBreakValue3View, mBreakWorkingValue2View, mBreakWorkingValue3View,
    mWorkingOffsetView, mDrivingHintView, mBreakHintView, mWorkingHintView, mHintOldDataView,
    mButtonRefresh, progress, content;

    ImageView statusIcon;
    ImageView timeIcon;

    /**
     * Written by refreshCountDown and read by updateUI for the next-refresh text. While it is
     * null, "-" is shown.
     */
    String mCountdown2update = null;
    /**
     * updateUI writes the countdown text here, and requestRefresh puts "..." here until the next
     * redraw.
     */
    public TextView mNextRefresh;

    public TextView mDrivingTimeGeneralError;

    /**
     * Takes no argument bundle, because all content arrives later through events.
     */
    public static Fragment newInstance() {
        return new DrivingTimeFragment();
    }

    /**
     * Does nothing if a fragment with this tag is already visible. Otherwise it first pops any
     * back-stack entry with that name, inclusive, and then adds a new instance. Calling it
     * repeatedly therefore leaves at most one such entry on the stack instead of stacking
     * duplicates.
     */
    public static void show(FragmentManager fm) {
        Fragment currentFragment = fm.findFragmentByTag("driving_time_details");
        if (currentFragment == null || !currentFragment.isVisible()) {
            fm.popBackStack("driving_time_details", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.beginTransaction().replace(R.id.container, newInstance(), "driving_time_details").addToBackStack("driving_time_details").commit();
        }
    }

    Button mButtonLogout;
    /**
     * true shows the driver name when one exists, and false shows the driver id. A click on the
     * name flips it.
     */
    Boolean bShowDriverName = true;
    /**
     * Decides whether onResume sends INIT (only on the first resume of this instance) or UPDATE.
     */
    boolean bFirstRequest = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view to the container itself.
        View ret = inflater.inflate(R.layout.fragment_driving_time, container, false);
        mTimestampView = (TextView) ret.findViewById(R.id.timestamp);
        mTimeOfMeasurement = (TextView) ret.findViewById(R.id.time_of_measurement);
        mTimestampWrapper = ret.findViewById(R.id.timestamp_wrapper);
        mDrivingTimeGeneralError = (TextView) ret.findViewById(R.id.driving_time_general_error);

        mNextRefresh = (TextView) ret.findViewById(R.id.next_refresh);

        mButtonLogout = (Button) ret.findViewById(R.id.btn_logout);

        mButtonRefresh = ret.findViewById(R.id.button_refresh);
        progress = ret.findViewById(R.id.progress);
        content = ret.findViewById(R.id.content);

        mDriverName = (TextView) ret.findViewById(R.id.driver_name);
        mValuesToday = (TextView) ret.findViewById(R.id.label_day);
        mValuesCurrentWeek = (TextView) ret.findViewById(R.id.label_week);

            mDrivingLabel1 = (TextView) ret.findViewById(R.id.label_driving_1);
        mDrivingValue1 = (TextView) ret.findViewById(R.id.value_driving_1);
        mDrivingLabel1b = (TextView) ret.findViewById(R.id.label_driving_1b);
        mDrivingValue1b = (TextView) ret.findViewById(R.id.value_driving_1b);
        mDrivingLabel1c = (TextView) ret.findViewById(R.id.label_driving_1c);
        mDrivingValue1c = (TextView) ret.findViewById(R.id.value_driving_1c);
        mDrivingLabel2 = (TextView) ret.findViewById(R.id.label_driving_2);
        mDrivingValue2 = (TextView) ret.findViewById(R.id.value_driving_2);
        mDrivingLabel2a = (TextView) ret.findViewById(R.id.label_driving_2a);
        mDrivingValue2a = (TextView) ret.findViewById(R.id.value_driving_2a);
        mBreakLabel1 = (TextView) ret.findViewById(R.id.label_break_1);
        mBreakValue1 = (TextView) ret.findViewById(R.id.value_break_1);
        mBreakLabel2 = (TextView) ret.findViewById(R.id.label_break_2);
        mBreakValue2 = (TextView) ret.findViewById(R.id.value_break_2);
        mBreakLabel3 = (TextView) ret.findViewById(R.id.label_break_3);
        mBreakValue3 = (TextView) ret.findViewById(R.id.value_break_3);
        mWorkingLabel0 = (TextView) ret.findViewById(R.id.label_working_0);
        mWorkingValue0 = (TextView) ret.findViewById(R.id.value_working_0);
        mWorkingLabel0a = (TextView) ret.findViewById(R.id.label_working_0a);
        mWorkingValue0a = (TextView) ret.findViewById(R.id.value_working_0a);
        mWorkingLabel1 = (TextView) ret.findViewById(R.id.label_working_1);
        mWorkingValue1 = (TextView) ret.findViewById(R.id.value_working_1);
        mWorkingWrapper1b = ret.findViewById(R.id.wrapper_working_value1b);
        mWorkingLabel1b = (TextView) ret.findViewById(R.id.label_working_1b);
        mWorkingValue1b = (TextView) ret.findViewById(R.id.value_working_1b);
        mWorkingLabel2 = (TextView) ret.findViewById(R.id.label_working_2);
        mWorkingValue2 = (TextView) ret.findViewById(R.id.value_working_2);
        mWorkingLabel3 = (TextView) ret.findViewById(R.id.label_working_3);
        mWorkingValue3 = (TextView) ret.findViewById(R.id.value_working_3);

        mWorkingOffset = (TextView) ret.findViewById(R.id.offset_time);
        mWorkingOffsetView = ret.findViewById(R.id.offset_time_wrapper);

        mDrivingHint = (TextView) ret.findViewById(R.id.hint_driving_time);
        mBreakHint = (TextView) ret.findViewById(R.id.hint_break);
        mWorkingHint =(TextView) ret.findViewById(R.id.hint_working_time);
        mTextOldData = (TextView) ret.findViewById(R.id.old_data_text);
        mTimestampOldData = (TextView) ret.findViewById(R.id.timestamp_old_data_text);
        mWarningOldData = (TextView) ret.findViewById(R.id.old_data_text_warning);

        mDrivingTimeConstraint = (TextView) ret.findViewById(R.id.constraint_driving_time);

        mDrivingHintView = ret.findViewById(R.id.info_driving_time);
        mBreakHintView = ret.findViewById((R.id.info_break));
        mWorkingHintView = ret.findViewById(R.id.info_working_time);

        mHintOldDataView = ret.findViewById(R.id.old_data_view);
        timeIcon = (ImageView) ret.findViewById(R.id.ic_time);

        statusIcon = (ImageView) ret.findViewById(R.id.status_icon);

        mDriving1bView = ret.findViewById(R.id.driving_1b_wrapper);
        mDriving1cView = ret.findViewById((R.id.driving_1c_wrapper));

        mBreakValue1View = ret.findViewById((R.id.wrapper_break_value1));
        mBreakValue2View = ret.findViewById((R.id.wrapper_break_value2));
        mBreakValue3View = ret.findViewById((R.id.wrapper_break_value3));

        mBreakWorkingValue2View = ret.findViewById((R.id.wrapper_working_value2));
        mBreakWorkingValue3View = ret.findViewById((R.id.wrapper_working_value3));

        // On smartphone layouts the time-of-measurement label is hidden for good. No later code
        // shows it again.
        if (getResources().getBoolean(R.bool.isSmartphone)) {
            mTimeOfMeasurement.setVisibility(View.GONE);
        }

        // This first listener asks the service for a refresh. onViewCreated replaces it with a
        // plain redraw, and updateUI sets requestRefresh again once the data carries an update
        // time.
        if (mButtonRefresh != null) {
            mButtonRefresh.setOnClickListener(v -> requestRefresh());
        }

        return ret;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The day and week tabs only change mShowWeekInfo and redraw from the stored data. No new
        // request is sent.
        mValuesToday.setOnClickListener(view -> {
            mShowWeekInfo = false;
            updateUI();
        });
        mValuesCurrentWeek.setOnClickListener(view -> {
            mShowWeekInfo = true;
            updateUI();
        });
        // Until data with an update timestamp has been drawn, the refresh button only redraws
        // locally. updateUI later replaces this listener.
        mButtonRefresh.setOnClickListener(view -> updateUI());

        if (mDriverName != null) {
            // Only flips the flag and does not redraw. The new choice appears at the next updateUI
            // call, for example after the next event or a tab click.
            mDriverName.setOnClickListener(view -> bShowDriverName = !bShowDriverName);
        }

        // On a fresh instance mDrivingTimeSLData is still null, so this first call just shows the
        // progress view.
        updateUI();
    }

    @Override
    public void onResume() {
        // The casts here and in the request below need a host activity that is both a MainActivity
        // and a ServiceConnectedActivity. Any other host throws ClassCastException.
        super.onResume();
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
                // The title is set only on tablets, but logo display is switched off on every
                // device because that call sits outside the tablet check.
                if (getContext().getResources().getBoolean(R.bool.is_tablet)) {
                    actionBar.setTitle(R.string.title_rlz);
                }      actionBar.setDisplayUseLogoEnabled(false);
            }


        // The request carries INIT or UPDATE as text. The reply callback is empty, so this
        // fragment gets its data only through onEventMainThread. The 30000 ms value is passed to
        // sendMessage along with the message.
        RequestData requestData = new RequestData(RequestData.Type.DRIVINGTIMES,
                bFirstRequest ? DrivingTimeSL.DataRequests.INIT.toString() : DrivingTimeSL.DataRequests.UPDATE.toString());
        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(requestData), message -> {
            }, 30000L);
        // Cleared after the first send, so returning to the same instance, for example from the
        // back stack, sends UPDATE instead of INIT.
        bFirstRequest = false;

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

  /**
   * Formats an epoch millisecond value as "yyyy MM dd HH:mm:ss" in the default locale and time
   * zone. For example, noon on the second of January of year Y gives "Y 01 02 12:00:00".
   */
  public String convertDrivingTimeDataRequest(long milliSeconds){
        Date refreshTime = new Date(milliSeconds);
        SimpleDateFormat refreshDate = new SimpleDateFormat("yyyy MM dd HH:mm:ss");
        return refreshDate.format(refreshTime);
    }

    /**
     * Redraws the whole screen from mDrivingTimeSLData. The steps are: the staleness hint, the
     * status icon, the countdown, the timestamp colour by age, the driver name, the reset button,
     * and then either the week rows or the day rows. Every row is rewritten on each call, and each
     * branch sets the visibility of the rows it uses, so switching tabs never leaves rows from the
     * other view showing.
     */
    private void updateUI() {

        if (mDrivingTimeSLData != null) {

            // Runs before mNextRefresh is filled further down, so the countdown shown is worked
            // out from the current clock at each redraw.
            refreshCountDown();

            // PREPARATION
            DateFormat formatter,dateFormatter, timeFormatter;
            // All three formatters use the German locale and the device's default time zone.
            // formattedUpdateDate and isDateNotTodaysDate share the "dd.MM.yyyy" pattern, so their
            // strings can be compared directly.
            formatter = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss", Locale.GERMANY);
            dateFormatter = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
            timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.GERMANY);

            // These stay null or 0 when the data has no update time. The later blocks check for
            // that before using them.
            String updateTime = null;
            String formattedUpdateDate = null;
            String formattedUpdateTimeSec = null;
            Time updateTimeOfDay = null;
            long updateTimeOfDayMillis = 0;
            long updateAgeMillis = 0;

            if (mDrivingTimeSLData.getAdObuUpdateTime() != null)
            {
                // timeFormatter's "HH:mm:ss" output is the format Time.valueOf below requires.
                updateTime = timeFormatter.format(mDrivingTimeSLData.getAdObuUpdateTime()); // convert to string and parse to time
            }

            if (mDrivingTimeSLData.getAdObuUpdateTime() != null)
            {
                formattedUpdateTimeSec = formatter.format(mDrivingTimeSLData.getAdObuUpdateTime()); // convert to string hh:mm:ss formatted with dd.mm.yyyy
            }

            if (mDrivingTimeSLData.getAdObuUpdateTime() != null)
            {
               // This day string is compared in isDateNotTodaysDate with today's date in the same
               // format.
               formattedUpdateDate = dateFormatter.format(mDrivingTimeSLData.getAdObuUpdateTime());
            }

            if (updateTime != null)
            {
                // Time.valueOf only accepts the "HH:mm:ss" text that timeFormatter produces.
                // Changing timeFormatter's pattern would make this throw IllegalArgumentException.
                updateTimeOfDay = Time.valueOf(updateTime);
            }

            if (updateTimeOfDay != null)
            {
                // updateTimeOfDayMillis stays 0 when there is no update time, and the timestamp
                // checks below treat 0 as "no value".
                updateTimeOfDayMillis = updateTimeOfDay.getTime();
            }

            // Three cases. For an update made on an earlier calendar day, a warning icon, the
            // old-data text, the full timestamp and an extra warning line are shown. For an update
            // made earlier today, the plain measure icon is shown without the warning line.
            // Otherwise the hint is hidden.
            if (mDrivingTimeSLData.getAdObuUpdateTime() != null)
            {

                if (isDateNotTodaysDate(formattedUpdateDate))
                {
                    // date is not today
                    // refresh icon to warning icon and warning text
                   timeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_warning_old_driving_time));
                    mTextOldData.setText(getResources().getString(R.string.rlz_hint_data_old_1));
                    mTimestampOldData.setText(formattedUpdateTimeSec);
                    mWarningOldData.setText(getResources().getString(R.string.rlz_hint_data_old_3));
                    mWarningOldData.setVisibility(View.VISIBLE);
                    mHintOldDataView.setVisibility(View.VISIBLE);
                }
                else if (isDataOlderThanOneMin(mDrivingTimeSLData.getAdObuUpdateTime().getTime()))
                {
                    // more than 1 min
                    timeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_measure_time));
                    mTextOldData.setText(getResources().getString(R.string.rlz_hint_data_old_1));
                    mTimestampOldData.setText(formattedUpdateTimeSec);
                    mWarningOldData.setVisibility(View.GONE);
                    mHintOldDataView.setVisibility(View.VISIBLE);
                }
                else {
                    mHintOldDataView.setVisibility(View.GONE);
                }
            }

            // Status Icon
            if (mDrivingTimeSLData.getAdTcoState() != null)
            {
                // DRIVE
                if (mDrivingTimeSLData.getAdTcoState().equals("DRIVE"))
                {
                    statusIcon.setVisibility(View.VISIBLE);
                    statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_rlz_drive));
                }
                // REST
                else if (mDrivingTimeSLData.getAdTcoState().equals("REST"))
                {
                    statusIcon.setVisibility(View.VISIBLE);
                    statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_rlz_rest));
                }
                // WORK
                else if (mDrivingTimeSLData.getAdTcoState().equals("WORK"))
                {
                    statusIcon.setVisibility(View.VISIBLE);
                    statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_rlz_work));
                }
                // DRIVER_AVAILABLE
                else if (mDrivingTimeSLData.getAdTcoState().equals("DRIVER_AVAILABLE"))
                {
                    statusIcon.setVisibility(View.VISIBLE);
                    statusIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_rlz_stand_by));
                }
                // default and prevention of mismatch information
                else
                {
                   statusIcon.setVisibility(View.GONE);
                }
            }
            else
            {
                // default and prevention of mismatch information
                statusIcon.setVisibility(View.GONE);
            }

            // Next Data Refresh
            mNextRefresh.setText(mCountdown2update == null ? "-" : mCountdown2update);

            // ECHTZEITCHECK
            String nowText = timeFormatter.format(new Date()); // current time in formatted hh:mm:ss
            Time nowTimeOfDay = Time.valueOf(nowText);          // convert to time describtion
            long nowTimeOfDayMillis = nowTimeOfDay.getTime();   // convert to milliseconds

            // time delta between now and last update
            updateAgeMillis = (nowTimeOfDayMillis - updateTimeOfDayMillis);

            // The timestamp line and the button rebinding depend only on whether an update time
            // exists.
            if (mDrivingTimeSLData.getAdObuUpdateTime() != null)
            {
                mTimestampWrapper.setVisibility(View.VISIBLE);
                // Setup button listener
                mButtonRefresh.setOnClickListener(view -> requestRefresh());

                // Setup timestamp
                if (updateTimeOfDayMillis != 0 && updateAgeMillis <= 20*60*1000)
                {
                    // timestamp is fresh
                    mTimestampView.setText(formattedUpdateTimeSec);
                    mTimestampView.setTextColor(getResources().getColor(R.color.text_default));
                }
                else
                {
                    // For example, an age of 25 minutes shows the short warning followed by the
                    // timestamp, and an age of 45 minutes shows only the warning text, with no
                    // time. Both cases get the warning colour.
                    if (updateTimeOfDayMillis != 0 && updateAgeMillis > 20*60*1000 && updateAgeMillis <= 40*60*1000)
                    {
                        // timestamp is older than 20 minutes
                        mTimestampView.setText(getContext().getString(R.string.ebs_timestamp_warning_old_short) + " " + formattedUpdateTimeSec);
                    }
                    else if (updateTimeOfDayMillis != 0 && updateAgeMillis > 40*60*1000)
                    {
                        // timestamp is older than 40 minutes
                        mTimestampView.setText(getContext().getString(R.string.tpms_timestamp_warning_old));
                    }
                    mTimestampView.setTextColor(getResources().getColor(R.color.ebs_warning));
                }

            }
            else
            {
                // no update timestamp available
                mTimestampWrapper.setVisibility(View.GONE);
                // With no update time the general error text is hidden too, so it is only left
                // visible if it was shown by other means.
                mDrivingTimeGeneralError.setVisibility(View.GONE);
            }

            // UI  view enabling
            if (progress != null && content != null) {
                progress.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
            }

            // Show Name
            String showName = "";
            int valueSrcId = 0;
            if (!TextUtils.isEmpty(mDrivingTimeSLData.getDriverName())) {
                showName += mDrivingTimeSLData.getDriverName();
            }
            else if(!TextUtils.isEmpty(mDrivingTimeSLData.getBdDrvId())){
                showName += "#" + mDrivingTimeSLData.getBdDrvId();
            }

            // 1 means a driver id is present. Below, this enables the reset button and attaches
            // its dialog.
            if (!TextUtils.isEmpty(mDrivingTimeSLData.getBdDrvId())) {
                valueSrcId = 1;
            }
            else
            {
                valueSrcId = 0;
            }

            // For example, with bShowDriverName false and an empty id, neither of the first two
            // branches applies, and the fallback shows the name, or "#id", or nothing.
            if (bShowDriverName && !TextUtils.isEmpty(mDrivingTimeSLData.getDriverName()) ) {
                mDriverName.setText(mDrivingTimeSLData.getDriverName());
            }
            else if (!bShowDriverName && !TextUtils.isEmpty(mDrivingTimeSLData.getBdDrvId())) {
                mDriverName.setText(mDrivingTimeSLData.getBdDrvId());
            }
            else {
                mDriverName.setText(showName);
            }

            // Driver reset button is shown only if the driver ID comes from the truck
            Driver driver = Application.getInstance().getDriver();
            if (driver != null) {
                ConfigHelper config =  new ConfigHelper(driver);
                if (mButtonLogout != null) {
                    // The button is visible only when the driver's config allows the driver id to
                    // come from the truck. Visibility and enabled state are decided separately.
                    mButtonLogout.setVisibility(config.isDriverIdFromTruckEnabled() ? View.VISIBLE : View.GONE);
                    // Reset is only possible if a driver ID is present
                    if(valueSrcId == 1){
                        mButtonLogout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                AlertDialog.Builder builder;
                                // From Lollipop on, the dialog uses the app's AlertDialogTheme
                                // style. On older versions it uses the default theme.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(DrivingTimeFragment.this.getContext(), R.style.AlertDialogTheme);
                        } else {
                            builder = new AlertDialog.Builder(DrivingTimeFragment.this.getContext());
                        }
                                builder.setTitle(getResources().getString(R.string.rlz_reset_driver_data))
                                        .setMessage(getResources().getString(R.string.rlz_reset_question) + "\n\n" + getResources().getString(R.string.rlz_reset_hint))
                                        .setPositiveButton(getResources().getString(R.string.rlz_reset_now), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Confirming sends CLEAR_DATA and leaves the screen.
                                                // The negative button only dismisses the dialog.
                                                onClearDriverDataClick();
                                            }
                                        })
                                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                          .show();
                            }
                        });

                        mButtonLogout.setEnabled(true);
                    }
                    else
                    {
                        mButtonLogout.setEnabled(false);
                    }
                }
            }

            // Remaining driving time + Drivable time
            if (mShowWeekInfo) {
                mDrivingLabel1.setText(getResources().getString(R.string.rlz_label_remaining_driving_time_week));
                mDrivingValue1.setText(mDrivingTimeSLData.getAdTcoWeekDrvLeft() != null ? calcDisplayTimeFromSeconds(mDrivingTimeSLData.getAdTcoWeekDrvLeft()) : getResources().getString(R.string.asset_not_available));
                // A remaining value of zero or less turns red. A null value shows the
                // not-available text in the default colour.
                mDrivingValue1.setTextColor(mDrivingTimeSLData.getAdTcoWeekDrvLeft() != null && mDrivingTimeSLData.getAdTcoWeekDrvLeft() <= 0 ? getResources().getColor(R.color.content_alarm) : getResources().getColor(R.color.text_default));

                mDrivingLabel2.setText(getResources().getString(R.string.rlz_label_remaining_driving_time_2_weeks));
                mDrivingValue2.setText(mDrivingTimeSLData.getAdTco2WeekDrvLeft() != null ? calcDisplayTimeFromSeconds(mDrivingTimeSLData.getAdTco2WeekDrvLeft()) : getResources().getString(R.string.asset_not_available));
                mDrivingValue2.setTextColor(mDrivingTimeSLData.getAdTco2WeekDrvLeft() != null && mDrivingTimeSLData.getAdTco2WeekDrvLeft() <= 0 ? getResources().getColor(R.color.content_alarm) : getResources().getColor(R.color.text_default));

                // The day-only rows are hidden here because the day branch makes them visible, and
                // the views keep that state between redraws.
                mDriving1bView.setVisibility(View.GONE);
                mDriving1cView.setVisibility(View.GONE);
                mDrivingLabel2a.setVisibility(View.GONE);
                mDrivingValue2a.setVisibility(View.GONE);

                mDrivingTimeConstraint.setVisibility(View.GONE);
                mDrivingHintView.setVisibility(View.GONE);

                mBreakValue1View.setVisibility(View.GONE);
                mBreakValue2View.setVisibility(View.GONE);
                mBreakValue3View.setVisibility(View.GONE);

                // Maps the count of rest reductions left, 0 to 3, to a text. Any other value, or
                // null, shows the no-data hint. The same mapping is repeated in the day branch.
                mBreakHintView.setVisibility(View.VISIBLE);
                if (mDrivingTimeSLData.getAdTcoReduceRestLeft() != null)
                {
                    switch (mDrivingTimeSLData.getAdTcoReduceRestLeft().intValue())
                    {
                        case 0:
                            mBreakHint.setText(getResources().getString(R.string.rlz_label_zero_reductions_possible));
                            break;
                        case 1:
                            mBreakHint.setText(getResources().getString(R.string.rlz_label_one_reduction_possible_short));
                            break;
                        case 2:
                            mBreakHint.setText(getResources().getString(R.string.rlz_label_two_reductions_possible));
                            break;
                        case 3:
                            mBreakHint.setText(getResources().getString(R.string.rlz_label_three_reductions_possible));
                            break;
                        default:
                            mBreakHint.setText(getResources().getString(R.string.rlz_hint_rest_no_data));
                            break;
                    }
                }
                else
                {
                    mBreakHint.setText(getResources().getString(R.string.rlz_hint_rest_no_data));
                }

                // Work times overview
                mWorkingLabel0.setVisibility(View.GONE); // adTcoBlockWorkLeftRaw
                mWorkingValue0.setVisibility(View.GONE);
                mWorkingLabel0a.setVisibility(View.GONE); // adTcoBlockWorkUsed
                mWorkingValue0a.setVisibility(View.GONE);
                mWorkingLabel1.setText(getResources().getString(R.string.rlz_label_working_time_week_used));
                mWorkingValue1.setText(mDrivingTimeSLData.getAdTcoWeekWork() != null ? calcDisplayTimeFromSeconds(mDrivingTimeSLData.getAdTcoWeekWork()) : getResources().getString(R.string.asset_not_available));
                mWorkingValue1.setTextColor(getResources().getColor(R.color.text_default));
                mWorkingWrapper1b.setVisibility(View.GONE);

                mWorkingLabel2.setText(getResources().getString(R.string.rlz_label_remaining_working_time_this_week));
                mWorkingValue2.setText(mDrivingTimeSLData.getAdTcoWeekDrvLeft() != null ? calcDisplayTimeFromSeconds(mDrivingTimeSLData.getAdTcoWeekDrvLeft()) : getResources().getString(R.string.asset_not_available));
                mBreakWorkingValue2View.setVisibility(View.GONE);

                mWorkingLabel3.setText(getResources().getString(R.string.rlz_label_remaining_working_time_current_two_weeks));
                mWorkingValue3.setText(mDrivingTimeSLData.getAdTco2WeekDrvLeft() != null ? calcDisplayTimeFromSeconds(mDrivingTimeSLData.getAdTco2WeekDrvLeft()) : getResources().getString(R.string.asset_not_available));
                mBreakWorkingValue3View.setVisibility(View.GONE);

                mWorkingOffsetView.setVisibility(View.GONE);
                mWorkingHintView.setVisibility(View.GONE);

                // The selected tab gets the tertiary colour and the other gets secondary. The day
                // branch swaps these two.
                mValuesToday.setBackgroundColor(getResources().getColor(R.color.secondary));
                mValuesCurrentWeek.setBackgroundColor(getResources().getColor(R.color.tertiary));
            }

            // Remaining driving time block + Drivable time block
            else {
                mDrivingLabel1.setText(getResources().getString(R.string.rlz_label_block_driving_time_remaining));
                mDrivingValue1.setText(mDrivingTimeSLData.getAdTcoBlockDrvLeft() != null ? calcDisplayTimeFromSeconds(mDrivingTimeSLData.getAdTcoBlockDrvLeft()) : getResources().getString(R.string.asset_not_available));
                // A value of zero or less turns red. For example, a block value of -60 displays "-
                // 0 h 1 min" in the alarm colour.
                mDrivingValue1.setTextColor(mDrivingTimeSLData.getAdTcoBlockDrvLeft() != null && mDrivingTimeSLData.getAdTcoBlockDrvLeft() <= 0 ? getResources().getColor(R.color.content_alarm) : getResources().getColor(R.color.text_default));

                mDrivingLabel1b.setText(getResources().getString(R.string.label_block_work_drv_used));
                mDrivingValue1b.setText(mDrivingTimeSLData.getAdTcoBlockDrvUsed() != null ? calcDisplayTimeFromSeconds(mDrivingTimeSLData.getAdTcoBlockDrvUsed()) : getResources().getString(R.string.asset_not_available));
                mDriving1bView.setVisibility(View.VISIBLE);

                mDrivingLabel1c.setText(getResources().getString(R.string.label_block_work_drv_left));
                mDrivingValue1c.setText(mDrivingTimeSLData.getAdTcoBlockWorkDrvLeft() != null ? calcDisplayTimeFromSeconds(mDrivingTimeSLData.getAdTcoBlockWorkDrvLeft()) : getResources().getString(R.string.asset_not_available));
                mDriving1cView.setVisibility(View.VISIBLE);

                mDrivingLabel2.setText(getResources().getString(R.string.rlz_label_day_driving_time_remaining));
                mDrivingValue2.setText(mDrivingTimeSLData.getAdTcoDayDrvLeft() != null ? calcDisplayTimeFromSeconds(mDrivingTimeSLData.getAdTcoDayDrvLeft()) : getResources().getString(R.string.asset_not_available));
                mDrivingValue2.setTextColor(mDrivingTimeSLData.getAdTcoDayDrvLeft() != null && mDrivingTimeSLData.getAdTcoDayDrvLeft() <= 0 ? getResources().getColor(R.color.content_alarm) : getResources().getColor(R.color.text_default));

                mDrivingLabel2a.setText(getResources().getString(R.string.drv_times_drv_work_today_left));
                mDrivingValue2a.setText(mDrivingTimeSLData.getAdTcoDayWorkDrvLeft() != null ? calcDisplayTimeFromSeconds(mDrivingTimeSLData.getAdTcoDayWorkDrvLeft()) : getResources().getString(R.string.asset_not_available));
                mDrivingValue2a.setTextColor(mDrivingTimeSLData.getAdTcoDayWorkDrvLeft() != null && mDrivingTimeSLData.getAdTcoDayWorkDrvLeft() <= 0 ? getResources().getColor(R.color.content_alarm) : getResources().getColor(R.color.text_default));

                mDrivingLabel2a.setVisibility(View.VISIBLE);
                mDrivingValue2a.setVisibility(View.VISIBLE);

                mDrivingHintView.setVisibility(View.VISIBLE);
                if (mDrivingTimeSLData.getAdTcoAddDrvLeft() != null)
                {
                    // The value is the count of extensions left: 0 none, 1 one, 2 all. Any other
                    // value falls back to the no-data hint.
                    switch (mDrivingTimeSLData.getAdTcoAddDrvLeft().intValue())
                    {
                        case 0:
                            mDrivingHint.setText(getResources().getString(R.string.rlz_label_no_driving_time_extensions_possible));
                            break;
                        case 1:
                            mDrivingHint.setText(getResources().getString(R.string.rlz_label_one_driving_time_extensions_possible));
                            break;
                        case 2:
                            mDrivingHint.setText(getResources().getString(R.string.rlz_label_all_driving_time_extensions_possible));
                            break;
                        default:
                            mDrivingHint.setText(getResources().getString(R.string.rlz_hint_driving_no_data));
                            break;
                    }
                }
                else
                {
                    mDrivingHint.setText(getResources().getString(R.string.rlz_hint_driving_no_data));
                }

                // The constraint line is shown only for a non-null value other than UNKNOWN.
                // getConstraintText would throw on null, so this check comes first.
                if (mDrivingTimeSLData.getAdTcoDrivingTimeConstraint() != null && !mDrivingTimeSLData.getAdTcoDrivingTimeConstraint().equals(DrivingTimeSL.DrivingTimeSLConstraint.UNKNOWN)) {
                    mDrivingTimeConstraint.setVisibility(View.VISIBLE);
                    mDrivingTimeConstraint.setText(getConstraintText(mDrivingTimeSLData.getAdTcoDrivingTimeConstraint()));
                } else {
                    mDrivingTimeConstraint.setVisibility(View.GONE);
                }

                // Break times + rest
                mBreakLabel1.setText(getResources().getString(R.string.rlz_label_break_times));
                // A negative remaining break is shown as zero. For example, -300 becomes 0 and is
                // displayed as "0 h 0 min".
                mBreakValue1.setText(mDrivingTimeSLData.getAdTcoBlockBreakLeft() != null ? calcDisplayTimeFromSeconds(Long.valueOf(mDrivingTimeSLData.getAdTcoBlockBreakLeft() > 0 ? mDrivingTimeSLData.getAdTcoBlockBreakLeft() : 0L)) : getResources().getString(R.string.asset_not_available)); // remaining break times

                mBreakLabel2.setText(getResources().getString(R.string.rlz_label_rest_times));
                mBreakValue2.setText(mDrivingTimeSLData.getAdTcoDayRest() != null ? calcDisplayTimeFromSeconds(mDrivingTimeSLData.getAdTcoDayRest()) : getResources().getString(R.string.asset_not_available)); // recorded rest times

                mBreakLabel3.setText(getResources().getString(R.string.rlz_day_rest_time));
                String strValue = "";
                if (mDrivingTimeSLData.getAdTcoDayRestLeft() != null)
                {
                    // The remaining day rest is also held at zero, so 0 and negative values both
                    // show "0 h 0 min".
                    strValue = mDrivingTimeSLData.getAdTcoDayRestLeft() > 0 ? calcDisplayTimeFromSeconds(mDrivingTimeSLData.getAdTcoDayRestLeft()) : calcDisplayTimeFromSeconds(0L);
                }
                else
                {
                    strValue = getResources().getString(R.string.asset_not_available);
                }
                mBreakValue3.setText(strValue);

                mBreakValue1View.setVisibility(View.VISIBLE);
                // The recorded-rest and remaining-rest rows appear only when getBdTcoState is
                // exactly 3. A null value hides them.
                mBreakValue2View.setVisibility(mDrivingTimeSLData.getBdTcoState() != null && mDrivingTimeSLData.getBdTcoState() == 3 ? View.VISIBLE : View.GONE);
                mBreakValue3View.setVisibility(mDrivingTimeSLData.getBdTcoState() != null && mDrivingTimeSLData.getBdTcoState() == 3 ? View.VISIBLE : View.GONE);

                mBreakHintView.setVisibility(View.VISIBLE);
                if (mDrivingTimeSLData.getAdTcoReduceRestLeft() != null)
                {
                    switch (mDrivingTimeSLData.getAdTcoReduceRestLeft().intValue())
                    {
                        case 0:
                            mBreakHint.setText(getResources().getString(R.string.rlz_label_zero_reductions_possible));
                            break;
                        case 1:
                            mBreakHint.setText(getResources().getString(R.string.rlz_label_one_reduction_possible_short));
                            break;
                        case 2:
                            mBreakHint.setText(getResources().getString(R.string.rlz_label_two_reductions_possible));
                            break;
                        case 3:
                            mBreakHint.setText(getResources().getString(R.string.rlz_label_three_reductions_possible));
                            break;
                        default:
                            mBreakHint.setText(getResources().getString(R.string.rlz_hint_rest_no_data));
                            break;
                    }
                }
                else
                {
                    mBreakHint.setText(getResources().getString(R.string.rlz_hint_rest_no_data));
                }

                // Work times overview
                mWorkingLabel0.setVisibility(View.VISIBLE); // adTcoBlockWorkLeftRaw
                mWorkingValue0.setVisibility(View.VISIBLE);
                mWorkingLabel0.setText(getResources().getString(R.string.label_block_working_time_used));
                mWorkingValue0.setText(mDrivingTimeSLData.getAdTcoBlockWorkLeftRaw() != null ? calcDisplayTimeFromSeconds(mDrivingTimeSLData.getAdTcoBlockWorkLeftRaw()) : getResources().getString(R.string.asset_not_available));

                mWorkingLabel0a.setVisibility(View.VISIBLE); // adTcoBlockWorkUsed
                mWorkingValue0a.setVisibility(View.VISIBLE);
                mWorkingLabel0a.setText(getResources().getString(R.string.drv_times_block_work_used));
                mWorkingValue0a.setText(mDrivingTimeSLData.getAdTcoBlockWorkUsed() != null ? calcDisplayTimeFromSeconds(mDrivingTimeSLData.getAdTcoBlockWorkUsed()) : getResources().getString(R.string.asset_not_available));

                mWorkingLabel1.setText(getResources().getString(R.string.rlz_label_sum_working_time_today));
                mWorkingValue1.setText(mDrivingTimeSLData.getAdTcoDayWork() != null ? calcDisplayTimeFromSeconds(mDrivingTimeSLData.getAdTcoDayWork()) : getResources().getString(R.string.asset_not_available));
                // The value is displayed as seconds and turns red above 600. For example, 601 is
                // shown as "0 h 10 min" in red, while 600 stays in the default colour.
                mWorkingValue1.setTextColor(mDrivingTimeSLData.getAdTcoDayWork() != null && mDrivingTimeSLData.getAdTcoDayWork() > 600 ? getResources().getColor(R.color.content_alarm) : getResources().getColor(R.color.text_default));

                mWorkingWrapper1b.setVisibility(View.VISIBLE);
                mWorkingLabel1b.setText(getResources().getString(R.string.rlz_sum_day_driving_and_work));
                mWorkingValue1b.setText(mDrivingTimeSLData.getAdTcoDayWorkDrv() != null ? calcDisplayTimeFromSeconds(mDrivingTimeSLData.getAdTcoDayWorkDrv()) : getResources().getString(R.string.asset_not_available));
                // 10 * 60 is the same limit of 600 used for the day work total above.
                mWorkingValue1b.setTextColor(mDrivingTimeSLData.getAdTcoDayWorkDrv() != null && mDrivingTimeSLData.getAdTcoDayWorkDrv() > 10 * 60 ? getResources().getColor(R.color.content_alarm) : getResources().getColor(R.color.text_default));

                mWorkingLabel2.setText(getResources().getString(R.string.rlz_label_shift_start));
                // Shift start and end use the full "dd.MM.yyyy - HH:mm:ss" formatter. A null date
                // shows the not-available text.
                String shiftStartDate = mDrivingTimeSLData.getAdTcoShiftStart() != null ? formatter.format(mDrivingTimeSLData.getAdTcoShiftStart()) : null;
                mWorkingValue2.setText(shiftStartDate != null ? shiftStartDate : getResources().getString(R.string.asset_not_available));
                mBreakWorkingValue2View.setVisibility(View.VISIBLE);

                mWorkingLabel3.setText(getResources().getString(R.string.rlz_label_shift_end));
                String shiftEndDate = mDrivingTimeSLData.getAdTcoShiftEnd() != null ? formatter.format(mDrivingTimeSLData.getAdTcoShiftEnd()) : null;
                mWorkingValue3.setText(shiftEndDate != null ? shiftEndDate : getResources().getString(R.string.asset_not_available));
                mBreakWorkingValue3View.setVisibility(View.VISIBLE);

                if (mDrivingTimeSLData.getAdTcoBoxOffset() != null && Math.abs(mDrivingTimeSLData.getAdTcoBoxOffset()) >= 2*60) {
                    // The division by 60 is a long division done before the value becomes a
                    // double, so any fraction is already dropped. The + 0.5 and int cast then
                    // truncate again. For example, 150 gives 2 and then 2.5, shown as 2.
                    double offsetMinutesDouble = mDrivingTimeSLData.getAdTcoBoxOffset() / 60;
                    // For a negative offset, -150 divides to -2, and -2 + 0.5 = -1.5 truncates to
                    // -1. So negative offsets are shown with a magnitude one smaller.
                    int offsetMinutes = (int) (offsetMinutesDouble + 0.5);
                    mWorkingOffset.setText(getResources().getString(R.string.rlz_offset_warning) + " " + offsetMinutes + " " + getResources().getString(R.string.minutes));
                    mWorkingOffsetView.setVisibility(View.VISIBLE);
                } else {
                    mWorkingOffsetView.setVisibility(View.GONE);
                }

                mWorkingHintView.setVisibility(View.VISIBLE);
                mWorkingHint.setText(getResources().getString(R.string.rlz_hint_working));

                mValuesToday.setBackgroundColor(getResources().getColor(R.color.tertiary));
                mValuesCurrentWeek.setBackgroundColor(getResources().getColor(R.color.secondary));

            }

        }
        else {
            // With no data yet, only the progress view is shown. The content views are neither
            // rewritten nor cleared.
            if (progress != null && content != null) {
                progress.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the next-refresh text from getNextUpdateTime, compared against the device clock in
     * milliseconds. It gives the loading text when the time has passed, the now text when under 20
     * s remain, "-" when there is no time, and otherwise whole minutes rounded up.
     */
    private void refreshCountDown() {

        Long nextUpdateTime = null;
        long currentTime = new Date().getTime();
        if (mDrivingTimeSLData.getNextUpdateTime() != null)
        nextUpdateTime= mDrivingTimeSLData.getNextUpdateTime();

        if (nextUpdateTime != null) {
            if (currentTime >= nextUpdateTime) {
                // Update is due
                mCountdown2update = getContext().getResources().getString(R.string.rlz_refresh_loading);
            } else {
                // RoundingMode.UP rounds any fraction up to the next whole minute. For example,
                // 310000 ms is about 5.17 minutes and shows "6". Exactly 300000 ms shows "5".
                DecimalFormat decimalFormat = new DecimalFormat("#");
                decimalFormat.setRoundingMode(RoundingMode.UP);
                // Below 20000 ms a minute count would mislead, so the now text is shown instead.
                // For example, 15000 ms remaining shows the now text.
                if ((nextUpdateTime - currentTime) < 20000) {
                    // Countdown less than 20 seconds
                    mCountdown2update = getContext().getResources().getString(R.string.rlz_refresh_now);
                }
                else {
                    // Show countdown in minutes
                    mCountdown2update = decimalFormat.format((nextUpdateTime - currentTime) / 1000.0 / 60.0) + " " + getResources().getString(R.string.rlz_label_unit_minute) ;

                }
            }
        } else {
            mCountdown2update = "-";
        }
    }

    /**
     * Replaces the whole data object with the event's content, redraws, and then queues an UPDATE
     * request through Common.postDelayedUpdate. Each arriving event therefore leads to another
     * request, which keeps the data flowing while the fragment receives events.
     */
    public void onEventMainThread(DrivingTimesEvent event) {
        mDrivingTimeSLData = event.getDrivingTimesSl();
        updateUI();

        RequestData requestData = new RequestData(RequestData.Type.DRIVINGTIMES, DrivingTimeSL.DataRequests.UPDATE.toString());

        Common.postDelayedUpdate(getView(), requestData, 10);
    }

    /**
     * Both sides are "dd.MM.yyyy" strings in the same locale and zone, so string equality means
     * the same calendar day. A null input never equals today's string and counts as not today.
     */
    private Boolean isDateNotTodaysDate (String receivedDate) {
        DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        Date curDate = new Date();
        String currentdDate = formatter.format(curDate);
        int i = Objects.equals(receivedDate, currentdDate) ? 1:0; // 0 if received date is older. 1 if received date is current don't change equals to notEquals
        return i == 0;
    }

    /**
     * Whole minutes come from integer division, so the result is true only from 120000 ms on. A
     * timestamp in the future gives a negative delta and returns false.
     */
    private Boolean isDataOlderThanOneMin(Long receivedDate)
    {
        long curTime = System.currentTimeMillis();
        long deltaTime = curTime - receivedDate;
        long deltaTimeInMin = deltaTime/1000/60;
        return deltaTimeInMin > 1; // true if received date is older than one minute
    }

    /**
     * Maps each listed constraint to its text resource. Values without a case, such as UNKNOWN,
     * return the empty string. A null argument would throw at the switch, which is why the caller
     * checks first.
     */
    private String getConstraintText(DrivingTimeSL.DrivingTimeSLConstraint constraint) {
        String constraintDescription = "";
        switch (constraint) {
            case BLOCK:
                constraintDescription = getResources().getString(R.string.rlu_driving_constraint_block);
                break;
            case DAY:
                constraintDescription = getResources().getString(R.string.rlu_driving_constraint_day);
                break;
            case WEEK:
                constraintDescription = getResources().getString(R.string.rlu_driving_constraint_week);
                break;
            case DOUBLE_WEEK:
                constraintDescription = getResources().getString(R.string.rlu_driving_constraint_double_week);
                break;
            case BLOCK_WORK:
                constraintDescription = getResources().getString(R.string.rlu_driving_constraint_block_work);
                break;
            case DAY_WORK:
                constraintDescription = getResources().getString(R.string.rlu_driving_constraint_work_time_day);
                break;
            case SHIFT_END:
                constraintDescription = getResources().getString(R.string.rlu_driving_constraint_shift_end);
                break;
            case WEEK_REST:
                constraintDescription = getResources().getString(R.string.rlu_driving_constraint_week_rest);
                break;
        }
        return constraintDescription;
    }


    // Converts seconds into a display string in hours and minutes
    private String calcDisplayTimeFromSeconds(Long seconds) {
        // Seconds are cut down to whole minutes first. For example, 3725 s gives 62 minutes, so
        // hours is 1 and minutes_rest is 2. Values from -59 to 59 seconds become 0 minutes and
        // show as positive zero. A null argument fails when it is unboxed, so callers check for
        // null first.
        long minutes = seconds / 60;
        long minutes_rest = minutes % 60;
        long hours = minutes / 60;
        // The sign is shown once as a leading "- " and both parts as absolute values. For example,
        // -3725 s gives -62 minutes and is shown as "- 1 h 2 min".
        return minutes < 0 ? "- " + Math.abs(hours) + " " + getResources().getString(R.string.rlz_label_unit_hour) + "   " + Math.abs(minutes_rest) + " " + getResources().getString(R.string.rlz_label_unit_minute)
                : hours + " " + getResources().getString(R.string.rlz_label_unit_hour) + "   " + minutes_rest + " " + getResources().getString(R.string.rlz_label_unit_minute);
    }

    /**
     * Sends a refresh request as a DriverAction for the logged-in driver and leaves "..." as the
     * countdown until the next redraw writes mNextRefresh again.
     */
    private void requestRefresh() {
        mNextRefresh.setText("...");

        DriverAction msg = new DriverAction(Common.getLoggedInDriverId(getActivity()),
                DriverAction.Type.DRIVING_TIME_DETAILS, DrivingTimeSL.DriverActions.REFRESH_REQUEST.toString(), null, null);

        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(msg));
    }

    /**
     * Sends CLEAR_DATA for the logged-in driver and then pops one back-stack entry if there is
     * one, which normally closes this screen after a reset. Without a back-stack entry the screen
     * stays open.
     */
    private void onClearDriverDataClick() {
        Driver driver = Application.getInstance().getDriver();

        DriverAction msg = new DriverAction(Common.getLoggedInDriverId(getActivity()),
                DriverAction.Type.DRIVING_TIME_DETAILS, DrivingTimeSL.DriverActions.CLEAR_DATA.toString(), null, null);

        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(msg));
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        }
    }



}
