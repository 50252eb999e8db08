/*
 * Shows a driver's remaining and used driving, break and working times in a day view and a week
 * view, switched by two clickable labels. onViewCreated draws the initial state and sends a
 * DRIVINGTIMES request for the current driver. Each DrivingTimesEvent then reaches
 * onEventMainThread, which stores the data in mDrivingTimeData, shows how old it is, moves the
 * counters forward by the whole minutes since the request according to the TCO work status,
 * redraws, and hands the next request to Common.postDelayedUpdate. updateUI is the one place that
 * writes every row from mDrivingTimeData and mShowWeekInfo, so a tab click only flips the flag and
 * redraws the cached data.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.DrivingTimesEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DrivingTime;
import eu.ralvara.common.model.RequestData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DrivingTimesDetailsFragment extends EventBusFragment {

    TextView mDriverName;

    /**
     * The two clickable labels act as tabs: each click sets mShowWeekInfo and redraws, and
     * updateUI gives the active one the tertiary background and the other the secondary one.
     */
    TextView mValuesToday;
    TextView mValuesCurrentWeek;
    TextView mWorkingLabel0;
    TextView mWorkingValue0;
    TextView mWorkingLabel0a;
    TextView mWorkingValue0a;
    TextView mDrivingLabel1;
    TextView mDrivingValue1;
    TextView mDrivingLabel1b;
    TextView mDrivingValue1b;
    TextView mDrivingLabel1c;
    TextView mDrivingValue1c;
    TextView mDrivingLabel2;
    TextView mDrivingValue2;
    TextView mDrivingLabel2a;
    TextView mDrivingValue2a;
    TextView mDrivingHint;
    TextView mDrivingTimeConstraint;
    TextView mBreakLabel1;
    TextView mBreakValue1;
    TextView mBreakLabel2;
    TextView mBreakValue2;
    TextView mBreakLabel3;
    TextView mBreakValue3;
    TextView mBreakHint;
    TextView mWorkingLabel1;
    TextView mWorkingValue1;
    TextView mWorkingLabel1b;
    TextView mWorkingValue1b;
    TextView mWorkingLabel2;
    TextView mWorkingValue2;
    TextView mWorkingLabel3;
    TextView mWorkingValue3;
    TextView mWorkingOffset;
    TextView mWorkingHint;
    TextView mTextOldData;
    TextView mTimestampOldData;
    TextView mWarningOldData;

    /**
     * Wrapper views whose visibility updateUI switches per view, so that whole rows appear or
     * disappear together with their labels.
     */
    View mWorkingWrapper1b;
    View mBreakValue1View;
    View mBreakValue2View;
    View mBreakValue3View;
    View mBreakWorkingValue2View;
    View mBreakWorkingValue3View;
    ImageView timeIcon;

    View mDriving1bView;
    View mDriving1cView;

    View mDrivingHintView;
    View mBreakHintView;
    View mWorkingHintView;
    View mWorkingOffsetView;
    View mHintOldDataView;

    /**
     * updateUI alternates these two: progress while there is no usable data, content once there
     * is.
     */
    View progress;
    View content;

    /**
     * Starts false, so the day view is what shows first after the data arrives.
     */
    Boolean mShowWeekInfo = false;

    /**
     * Null until the first DrivingTimesEvent, and replaced by each later one; updateUI shows only
     * the progress view while it is null.
     */
    DrivingTime mDrivingTimeData = null;

    public static Fragment newInstance() {
        return new DrivingTimesDetailsFragment();
    }

    /**
     * Only binds the layout's views to the fields and sets no text, so the first updateUI call in
     * onViewCreated decides what is visible. Every id looked up here must exist in the layout, or
     * the later setText and setVisibility calls fail.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_driving_times_details, container, false);
        progress = view.findViewById(R.id.progress);
        content = view.findViewById(R.id.content);
        mDriverName = (TextView) view.findViewById(R.id.driver_name);

        mValuesToday = (TextView) view.findViewById(R.id.label_day);
        mValuesCurrentWeek = (TextView) view.findViewById(R.id.label_week);

        mDrivingLabel1 = (TextView) view.findViewById(R.id.label_driving_1);
        mDrivingValue1 = (TextView) view.findViewById(R.id.value_driving_1);

        mDrivingLabel1b = (TextView) view.findViewById(R.id.label_driving_1b);
        mDrivingValue1b = (TextView) view.findViewById(R.id.value_driving_1b);

        mDrivingLabel1c = (TextView) view.findViewById(R.id.label_driving_1c);
        mDrivingValue1c = (TextView) view.findViewById(R.id.value_driving_1c);

        mDrivingLabel2 = (TextView) view.findViewById(R.id.label_driving_2);
        mDrivingValue2 = (TextView) view.findViewById(R.id.value_driving_2);

        mDrivingLabel2a = (TextView) view.findViewById(R.id.label_driving_2a);
        mDrivingValue2a = (TextView) view.findViewById(R.id.value_driving_2a);

        mBreakLabel1 = (TextView) view.findViewById(R.id.label_break_1);
        mBreakValue1 = (TextView) view.findViewById(R.id.value_break_1);
        mBreakLabel2 = (TextView) view.findViewById(R.id.label_break_2);
        mBreakValue2 = (TextView) view.findViewById(R.id.value_break_2);
        mBreakLabel3 = (TextView) view.findViewById(R.id.label_break_3);
        mBreakValue3 = (TextView) view.findViewById(R.id.value_break_3);

        mWorkingLabel0 = (TextView) view.findViewById(R.id.label_working_0);
        mWorkingValue0 = (TextView) view.findViewById(R.id.value_working_0);
        mWorkingLabel0a = (TextView) view.findViewById(R.id.label_working_0a);
        mWorkingValue0a = (TextView) view.findViewById(R.id.value_working_0a);

        mWorkingLabel1 = (TextView) view.findViewById(R.id.label_working_1);
        mWorkingValue1 = (TextView) view.findViewById(R.id.value_working_1);
        mWorkingWrapper1b = view.findViewById(R.id.wrapper_working_value1b);
        mWorkingLabel1b = (TextView) view.findViewById(R.id.label_working_1b);
        mWorkingValue1b = (TextView) view.findViewById(R.id.value_working_1b);
        mWorkingLabel2 = (TextView) view.findViewById(R.id.label_working_2);
        mWorkingValue2 = (TextView) view.findViewById(R.id.value_working_2);
        mWorkingLabel3 = (TextView) view.findViewById(R.id.label_working_3);
        mWorkingValue3 = (TextView) view.findViewById(R.id.value_working_3);
        mWorkingOffset = (TextView) view.findViewById(R.id.offset_time);
        mWorkingOffsetView = view.findViewById(R.id.offset_time_wrapper);

        mDrivingHint = (TextView) view.findViewById(R.id.hint_driving_time);
        mBreakHint = (TextView) view.findViewById(R.id.hint_break);
        mWorkingHint = (TextView) view.findViewById(R.id.hint_working_time);
        mTextOldData = (TextView) view.findViewById(R.id.old_data_text);
        mTimestampOldData = (TextView) view.findViewById(R.id.timestamp_old_data_text);
        mWarningOldData = (TextView) view.findViewById(R.id.old_data_text_warning);
        mDrivingTimeConstraint = (TextView) view.findViewById(R.id.constraint_driving_time);

        mDrivingHintView = view.findViewById(R.id.info_driving_time);
        mBreakHintView = view.findViewById(R.id.info_break);
        mWorkingHintView = view.findViewById(R.id.info_working_time);
        mHintOldDataView = view.findViewById(R.id.old_data_view);

        timeIcon = (ImageView) view.findViewById(R.id.ic_time);


        mDriving1bView = view.findViewById(R.id.driving_1b_wrapper);
        mDriving1cView = view.findViewById(R.id.driving_1c_wrapper);

        mBreakValue1View = view.findViewById(R.id.wrapper_break_value1);
        mBreakValue2View = view.findViewById(R.id.wrapper_break_value2);
        mBreakValue3View = view.findViewById(R.id.wrapper_break_value3);
        mBreakWorkingValue2View = view.findViewById(R.id.wrapper_working_value2);
        mBreakWorkingValue3View = view.findViewById(R.id.wrapper_working_value3);

        return view;
    }

    /**
     * Runs after onCreateView, so all bound fields are available to the click listeners and to
     * updateUI.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // Switching tabs makes no new request; it redraws from the data already held, including
        // any minute projection applied when that data arrived.
        mValuesToday.setOnClickListener(clickedView -> {
                mShowWeekInfo = false;
                updateUI();
        });

        mValuesCurrentWeek.setOnClickListener(clickedView -> {
                mShowWeekInfo = true;
                updateUI();
        });

        // Draws the state before any data exists, which is the progress view; the request below
        // then asks for DRIVINGTIMES data keyed by the current driver's unique id.
        updateUI();

        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVINGTIMES, Application.getInstance().getDriver().getUniqueId())), message -> {
        }, 30000L);
    }

    @Override
    public void onResume() {
        super.onResume();

        // update hamburger (with arrow)
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);

        // set title on tablets and disable logo
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // The title is only changed when the is_tablet resource is true; on other devices the
            // action bar keeps its title.
            if (getContext().getResources().getBoolean(R.bool.is_tablet)) {
                actionBar.setTitle(R.string.title_rlz);
            }
            actionBar.setDisplayUseLogoEnabled(false);
        }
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
     * Writes every row from mDrivingTimeData according to mShowWeekInfo. Both branches set the
     * same shared rows, labels and colours, so whichever view was drawn before is fully
     * overwritten; a row added to one branch must also be handled, shown or hidden, in the other.
     */
    private void updateUI() {

        final Driver driver = Application.getInstance().getDriver();

        // Without a driver nothing is drawn and all views keep their current state.
        if (driver == null) {
            return;
        }

        // Content is shown only when data is present and its failure flag equals Boolean.FALSE; a
        // failed reply after good data brings the progress view back, and a null flag also falls
        // to the progress branch.
        if (mDrivingTimeData != null && mDrivingTimeData.getDataFailure() == Boolean.FALSE) {
            // The visibility toggle is skipped if either view was not found in the layout.
            if (!(progress == null || content == null)) {
                progress.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
            }

            // The header shows the driver's name, or "#" plus the card number when there is no
            // name, or stays empty when both are missing.
            String driverLabel = "";
            if (!TextUtils.isEmpty(driver.getName())) {
                driverLabel += driver.getName();
            } else if (!TextUtils.isEmpty(driver.getDriverCardNumber())) {
                driverLabel += "#" + driver.getDriverCardNumber();
            }
            mDriverName.setText(driverLabel);

            // Week view: shows weekly and two-week values and hides the rows that only the day
            // view uses.
            if (this.mShowWeekInfo) {

                mDrivingLabel1.setText(getResources().getString(R.string.rlz_label_remaining_driving_time_week));
                mDrivingValue1.setText(this.mDrivingTimeData.getDrivingTimeWeekLeft() != null
                        ? calcDisplayTimeFromMinutes(this.mDrivingTimeData.getDrivingTimeWeekLeft())
                        : getResources().getString(R.string.asset_not_available));
                // The value turns the alarm colour when the remaining time is zero or below, for
                // example 0 or -15; a missing value stays the default colour.
                mDrivingValue1.setTextColor(getResources().getColor(this.mDrivingTimeData.getDrivingTimeWeekLeft() != null && this.mDrivingTimeData.getDrivingTimeWeekLeft() <= 0 ? R.color.content_alarm : R.color.text_default));

                mDrivingLabel2.setText(getResources().getString(R.string.rlz_label_remaining_driving_time_2_weeks));
                mDrivingValue2.setText(this.mDrivingTimeData.getDrivingTime2WeeksLeft() != null
                        ? calcDisplayTimeFromMinutes(this.mDrivingTimeData.getDrivingTime2WeeksLeft())
                        : getResources().getString(R.string.asset_not_available));
                mDrivingValue2.setTextColor(getResources().getColor(this.mDrivingTimeData.getDrivingTime2WeeksLeft() != null && this.mDrivingTimeData.getDrivingTime2WeeksLeft() <= 0 ? R.color.content_alarm : R.color.text_default));

                // These rows are made visible again by the day branch, so hiding them here is
                // needed every time the week view is drawn.
                mDriving1bView.setVisibility(View.GONE);
                mDriving1cView.setVisibility(View.GONE);
                mDrivingLabel2a.setVisibility(View.GONE);
                mDrivingValue2a.setVisibility(View.GONE);
                mDrivingTimeConstraint.setVisibility(View.GONE);

                mDrivingHintView.setVisibility(View.GONE);

                mBreakValue1View.setVisibility(View.GONE);
                mBreakValue2View.setVisibility(View.GONE);
                mBreakValue3View.setVisibility(View.GONE);

                mBreakHintView.setVisibility(View.VISIBLE);
                // Maps the count of rest-time reductions left: 0 to 3 each have their own text,
                // and any other value shows the same no-data hint as a missing value; the day
                // branch uses the same mapping.
                if (this.mDrivingTimeData.getRestTimeReductionLeft() != null) {
                    switch (this.mDrivingTimeData.getRestTimeReductionLeft()) {
                        case 0 :
                            mBreakHint.setText(getResources().getString(R.string.rlz_label_zero_reductions_possible));
                            break;
                        case 1 :
                            mBreakHint.setText(getResources().getString(R.string.rlz_label_one_reduction_possible_short));
                            break;
                        case 2 :
                            mBreakHint.setText(getResources().getString(R.string.rlz_label_two_reductions_possible));
                            break;
                        case 3:
                            mBreakHint.setText(getResources().getString(R.string.rlz_label_three_reductions_possible));
                            break;
                        default:
                            mBreakHint.setText(getResources().getString(R.string.rlz_hint_rest_no_data));
                            break;
                    }
                } else {
                    mBreakHint.setText(getResources().getString(R.string.rlz_hint_rest_no_data));
                }

                mWorkingLabel0.setVisibility(View.GONE);
                mWorkingValue0.setVisibility(View.GONE);

                mWorkingLabel0a.setVisibility(View.GONE);
                mWorkingValue0a.setVisibility(View.GONE);

                mWorkingLabel1.setText(getResources().getString(R.string.rlz_label_working_time_week_used));
                mWorkingValue1.setText(this.mDrivingTimeData.getWorkTimeWeek() != null
                        ? calcDisplayTimeFromMinutes(this.mDrivingTimeData.getWorkTimeWeek())
                        : getResources().getString(R.string.asset_not_available));
                // Reset to the default colour because the day view may have coloured this shared
                // field as an alarm when today's work sum was over 600.
                mWorkingValue1.setTextColor(getResources().getColor(R.color.text_default));

                mWorkingWrapper1b.setVisibility(View.GONE);

                mWorkingLabel2.setText(getResources().getString(R.string.rlz_label_remaining_working_time_this_week));
                mWorkingValue2.setText(this.mDrivingTimeData.getWorkTimeWeekLeft() != null
                        ? calcDisplayTimeFromMinutes(this.mDrivingTimeData.getWorkTimeWeekLeft())
                        : getResources().getString(R.string.asset_not_available));
                mBreakWorkingValue2View.setVisibility(View.GONE);

                mWorkingLabel3.setText(getResources().getString(R.string.rlz_label_remaining_working_time_current_two_weeks));
                mWorkingValue3.setText(this.mDrivingTimeData.getWorkTime2WeeksLeft() != null
                        ? calcDisplayTimeFromMinutes(this.mDrivingTimeData.getWorkTime2WeeksLeft())
                        : getResources().getString(R.string.asset_not_available));
                mBreakWorkingValue3View.setVisibility(View.GONE);

                mWorkingOffsetView.setVisibility(View.GONE);
                mWorkingHintView.setVisibility(View.GONE);

                // The active tab gets the tertiary background and the inactive one the secondary
                // background; the day branch swaps them.
                mValuesToday.setBackgroundColor(getResources().getColor(R.color.secondary));
                mValuesCurrentWeek.setBackgroundColor(getResources().getColor(R.color.tertiary));
            } else {

                // Day view: block, daily and combined driving and work values, with the rows
                // hidden by the week view made visible again.
                mDrivingLabel1.setText(getResources().getString(R.string.rlz_label_block_driving_time_remaining));

                mDrivingValue1.setText(this.mDrivingTimeData.getBlockDrivingTimeLeft() != null
                        ? calcDisplayTimeFromMinutes(this.mDrivingTimeData.getBlockDrivingTimeLeft())
                        : getResources().getString(R.string.asset_not_available));
                // Same alarm rule as the weekly values: a remaining time of zero or below, for
                // example -5, is shown in the alarm colour.
                mDrivingValue1.setTextColor(getResources().getColor(this.mDrivingTimeData.getBlockDrivingTimeLeft() != null && this.mDrivingTimeData.getBlockDrivingTimeLeft() <= 0 ? R.color.content_alarm : R.color.text_default));

                mDrivingLabel1b.setText(getResources().getString(R.string.label_block_work_drv_used));
                mDrivingValue1b.setText(this.mDrivingTimeData.getBlockWorkDriveUsed() != null
                        ? calcDisplayTimeFromMinutes(this.mDrivingTimeData.getBlockWorkDriveUsed())
                        : getResources().getString(R.string.asset_not_available));
                mDriving1bView.setVisibility(View.VISIBLE);

                mDrivingLabel1c.setText(getResources().getString(R.string.label_block_work_drv_left));
                mDrivingValue1c.setText(this.mDrivingTimeData.getBlockWorkDriveLeft() != null
                        ? calcDisplayTimeFromMinutes(this.mDrivingTimeData.getBlockWorkDriveLeft())
                        : getResources().getString(R.string.asset_not_available));
                mDriving1cView.setVisibility(View.VISIBLE);

                mDrivingLabel2.setText(getResources().getString(R.string.rlz_label_day_driving_time_remaining));
                mDrivingValue2.setText(this.mDrivingTimeData.getDrivingTimeTodayLeft() != null
                        ? calcDisplayTimeFromMinutes(this.mDrivingTimeData.getDrivingTimeTodayLeft())
                        : getResources().getString(R.string.asset_not_available));
                mDrivingValue2.setTextColor(getResources().getColor(this.mDrivingTimeData.getDrivingTimeTodayLeft() != null && this.mDrivingTimeData.getDrivingTimeTodayLeft() <= 0 ? R.color.content_alarm : R.color.text_default));

                mDrivingLabel2a.setText(getResources().getString(R.string.drv_times_drv_work_today_left));
                mDrivingValue2a.setText(this.mDrivingTimeData.getDayWorkDrvLeft() != null
                        ? calcDisplayTimeFromMinutes(this.mDrivingTimeData.getDayWorkDrvLeft())
                        : getResources().getString(R.string.asset_not_available));
                mDrivingValue2a.setTextColor(getResources().getColor(this.mDrivingTimeData.getDayWorkDrvLeft() != null && this.mDrivingTimeData.getDayWorkDrvLeft() <= 0 ? R.color.content_alarm : R.color.text_default));
                mDrivingLabel2a.setVisibility(View.VISIBLE);
                mDrivingValue2a.setVisibility(View.VISIBLE);

                mDrivingHintView.setVisibility(View.VISIBLE);

                if (this.mDrivingTimeData.getAddDrivingTimeLeft() != null) {

                    // The value is the count of extensions left: 0 none, 1 one, 2 all. Values
                    // outside 0 to 2 show the same no-data hint as a missing value.
                    switch (this.mDrivingTimeData.getAddDrivingTimeLeft()) {
                        case 0 :
                            mDrivingHint.setText(getResources().getString(R.string.rlz_label_no_driving_time_extensions_possible));
                            break;
                        case 1 :
                            mDrivingHint.setText(getResources().getString(R.string.rlz_label_one_driving_time_extensions_possible));
                            break;
                        case 2 :
                            mDrivingHint.setText(getResources().getString(R.string.rlz_label_all_driving_time_extensions_possible));
                            break;
                        default:
                            mDrivingHint.setText(getResources().getString(R.string.rlz_hint_driving_no_data));
                            break;
                    }
                } else {
                    mDrivingHint.setText(getResources().getString(R.string.rlz_hint_driving_no_data));
                }

                // The constraint line only appears for a known constraint; null or UNKNOWN hides
                // it, which also keeps getConstraintText from receiving null.
                if (this.mDrivingTimeData.getDrivingTimeConstraint() != null && !this.mDrivingTimeData.getDrivingTimeConstraint().equals(DrivingTime.DrivingTimeConstraint.UNKNOWN)) {
                    this.mDrivingTimeConstraint.setVisibility(View.VISIBLE);
                    this.mDrivingTimeConstraint.setText(getConstraintText(this.mDrivingTimeData.getDrivingTimeConstraint()));
                } else {
                    this.mDrivingTimeConstraint.setVisibility(View.GONE);
                }

                mBreakLabel1.setText(getResources().getString(R.string.rlz_label_break_times));
                // A negative remaining break time is shown as zero, so after an overrun, which the
                // minute projection can cause, the row reads 0 hours 0 minutes instead of a
                // negative value.
                mBreakValue1.setText(this.mDrivingTimeData.getBlockBreakTimeLeft() != null
                        ? calcDisplayTimeFromMinutes(
                            this.mDrivingTimeData.getBlockBreakTimeLeft() > 0
                                ? this.mDrivingTimeData.getBlockBreakTimeLeft()
                                : 0
                    )
                        : getResources().getString(R.string.asset_not_available));
                mBreakLabel2.setText(getResources().getString(R.string.rlz_label_rest_times));
                mBreakValue2.setText(this.mDrivingTimeData.getRestTimeDay() != null
                        ? calcDisplayTimeFromMinutes(this.mDrivingTimeData.getRestTimeDay())
                        : getResources().getString(R.string.asset_not_available));

                mBreakLabel3.setText(getResources().getString(R.string.rlz_day_rest_time));
                // Like the break row, a day rest time left at or below zero is shown as zero; a
                // missing value shows the not-available text.
                String restTimeLeftText = (this.mDrivingTimeData.getDayRestTimeLeft() != null
                        ? this.mDrivingTimeData.getDayRestTimeLeft() > 0
                            ? calcDisplayTimeFromMinutes(this.mDrivingTimeData.getDayRestTimeLeft())
                            : calcDisplayTimeFromMinutes(0)
                        : getResources().getString(R.string.asset_not_available));
                mBreakValue3.setText(restTimeLeftText);

                mBreakValue1View.setVisibility(View.VISIBLE);
                // The rest-time rows 2 and 3 are only visible while the TCO work status is 3, the
                // same status under which updateDayTimesInternal counts down break and rest time;
                // a null status hides them.
                mBreakValue2View.setVisibility(this.mDrivingTimeData.getTCOWorkStatus() != null && this.mDrivingTimeData.getTCOWorkStatus() == 3 ? View.VISIBLE : View.GONE);
                mBreakValue3View.setVisibility(this.mDrivingTimeData.getTCOWorkStatus() != null && this.mDrivingTimeData.getTCOWorkStatus() == 3 ? View.VISIBLE : View.GONE);

                mBreakHintView.setVisibility(View.VISIBLE);
                if (this.mDrivingTimeData.getRestTimeReductionLeft() != null) {
                    switch (this.mDrivingTimeData.getRestTimeReductionLeft()) {
                        case 0 :
                            mBreakHint.setText(getResources().getString(R.string.rlz_label_zero_reductions_possible));
                            break;
                        case 1 :
                            mBreakHint.setText(getResources().getString(R.string.rlz_label_one_reduction_possible_short));
                            break;
                        case 2 :
                            mBreakHint.setText(getResources().getString(R.string.rlz_label_two_reductions_possible));
                            break;
                        case 3:
                            mBreakHint.setText(getResources().getString(R.string.rlz_label_three_reductions_possible));
                            break;
                        default:
                            mBreakHint.setText(getResources().getString(R.string.rlz_hint_rest_no_data));
                            break;
                    }
                } else {
                    mBreakHint.setText(getResources().getString(R.string.rlz_hint_rest_no_data));
                }

                mWorkingLabel0.setVisibility(View.VISIBLE);
                mWorkingValue0.setVisibility(View.VISIBLE);
                mWorkingLabel0.setText(getResources().getString(R.string.label_block_working_time_used));
                mWorkingValue0.setText(this.mDrivingTimeData.getBlockWorkTimeLeft() != null
                        ? calcDisplayTimeFromMinutes(this.mDrivingTimeData.getBlockWorkTimeLeft())
                        : getResources().getString(R.string.asset_not_available));

                mWorkingLabel0a.setVisibility(View.VISIBLE);
                mWorkingValue0a.setVisibility(View.VISIBLE);
                mWorkingLabel0a.setText(getResources().getString(R.string.drv_times_block_work_used));
                mWorkingValue0a.setText(this.mDrivingTimeData.getBlockWorkUsed() != null
                        ? calcDisplayTimeFromMinutes(this.mDrivingTimeData.getBlockWorkUsed())
                        : getResources().getString(R.string.asset_not_available));


                mWorkingLabel1.setText(getResources().getString(R.string.rlz_label_sum_working_time_today));
                mWorkingValue1.setText(this.mDrivingTimeData.getSumWorkTimeToday() != null
                        ? calcDisplayTimeFromMinutes(this.mDrivingTimeData.getSumWorkTimeToday())
                        : getResources().getString(R.string.asset_not_available));
                // The work sum for today turns the alarm colour only above 600 minutes, 10 hours;
                // exactly 600 stays the default colour.
                mWorkingValue1.setTextColor(getResources().getColor(this.mDrivingTimeData.getSumWorkTimeToday() != null && this.mDrivingTimeData.getSumWorkTimeToday() > 600 ? R.color.content_alarm : R.color.text_default));

                mWorkingWrapper1b.setVisibility(View.VISIBLE);
                mWorkingLabel1b.setText(getResources().getString(R.string.rlz_sum_day_driving_and_work));
                mWorkingValue1b.setText(this.mDrivingTimeData.getSumWorkTimeAndDriveToday() != null
                        ? calcDisplayTimeFromMinutes(this.mDrivingTimeData.getSumWorkTimeAndDriveToday())
                        : getResources().getString(R.string.asset_not_available));
                mWorkingValue1b.setTextColor(getResources().getColor(this.mDrivingTimeData.getSumWorkTimeAndDriveToday() != null && this.mDrivingTimeData.getSumWorkTimeAndDriveToday() > 600 ? R.color.content_alarm : R.color.text_default));

                mWorkingLabel2.setText(getResources().getString(R.string.rlz_label_shift_start));
                // Shift start and end are second-based timestamps turned into dates by
                // formatShiftDate, unlike the other rows, which are minute counts.
                mWorkingValue2.setText(this.mDrivingTimeData.getShiftStart() != null
                        ? formatShiftDate(this.mDrivingTimeData.getShiftStart())
                        : getResources().getString(R.string.asset_not_available));

                mBreakWorkingValue2View.setVisibility(View.VISIBLE);

                mWorkingLabel3.setText(getResources().getString(R.string.rlz_label_shift_end));
                mWorkingValue3.setText(this.mDrivingTimeData.getShiftEnd() != null
                        ? formatShiftDate(this.mDrivingTimeData.getShiftEnd())
                        : getResources().getString(R.string.asset_not_available));

                mBreakWorkingValue3View.setVisibility(View.VISIBLE);

                // The offset warning appears when the TCO-to-OBU offset is at least 120 in either
                // direction. It is shown in whole minutes by adding 0.5 and truncating: 150 gives
                // 2.5 and then 3, while -150 gives -2.5 + 0.5 and then -2, since the int cast
                // truncates toward zero.
                if (this.mDrivingTimeData.getOffsetTCOToOBUTime() != null && Math.abs(this.mDrivingTimeData.getOffsetTCOToOBUTime()) >= 120) {
                    double offsetValue = (this.mDrivingTimeData.getOffsetTCOToOBUTime()) / 60f;
                    mWorkingOffset.setText(getResources().getString(R.string.rlz_offset_warning) + " " + ((int) (offsetValue + 0.5f)) + " " + getResources().getString(R.string.minutes));
                    mWorkingOffsetView.setVisibility(View.VISIBLE);
                } else {
                    mWorkingOffsetView.setVisibility(View.GONE);
                }

                mWorkingHintView.setVisibility(View.VISIBLE);
                mWorkingHint.setText(getResources().getString(R.string.rlz_hint_working));

                mValuesToday.setBackgroundColor(getResources().getColor(R.color.tertiary));
                mValuesCurrentWeek.setBackgroundColor(getResources().getColor(R.color.secondary));
            }
        } else {
            // No driving-time data yet, or a reply whose failure flag is not FALSE: only the
            // progress view is shown and no row is touched.
            if (!(progress == null || content == null)) {
                progress.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles a DrivingTimesEvent: stores the data, sets the data-age hint, projects the counters
     * by the elapsed whole minutes, redraws and passes the next request to
     * Common.postDelayedUpdate. The projection happens once per event, so later redraws from tab
     * clicks do not move the values again.
     */
    public void onEventMainThread(final DrivingTimesEvent event) {
        this.mDrivingTimeData = event.getDrivingTimes();
        // Stays 0 when the data has no request timestamp, which skips the projection below.
        int timeDiffInMinutes = 0;
        if (this.mDrivingTimeData.getTimestampDataRequest() != null) {
            // The 30-minute check must come first because any data older than 30 minutes is also
            // older than one minute; it swaps in the warning icon and shows the extra warning
            // line.
            if (isDataOlderThan30Min(this.mDrivingTimeData.getTimestampDataRequest())) {
                this.timeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_warning_old_driving_time));

                this.mTextOldData.setText(getResources().getString(R.string.rlz_hint_data_old_1));
                // The time shown is the data's TCO state-since value formatted as day.month.year
                // and 24-hour time in the device's default time zone.
                final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy   HH:mm", Locale.GERMANY);
                this.mTimestampOldData.setText(sdf.format(this.mDrivingTimeData.getTcoStateSince()));
                this.mWarningOldData.setText(getResources().getString(R.string.rlz_hint_data_old_3));
                this.mWarningOldData.setVisibility(View.VISIBLE);
                this.mHintOldDataView.setVisibility(View.VISIBLE);
            } else if (isDataOlderThanOneMin(this.mDrivingTimeData.getTimestampDataRequest())) {
                this.timeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_measure_time));

                this.mTextOldData.setText(getResources().getString(R.string.rlz_hint_data_old_1));
                final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy   HH:mm", Locale.GERMANY);
                this.mTimestampOldData.setText(sdf.format(this.mDrivingTimeData.getTcoStateSince()));
                this.mWarningOldData.setVisibility(View.GONE);
                this.mHintOldDataView.setVisibility(View.VISIBLE);
            } else {
                // Fresh data, two whole minutes old or less, hides the whole old-data hint.
                this.mHintOldDataView.setVisibility(View.GONE);
            }

            Date current = new Date();

            // Elapsed whole minutes since the request, truncated: a request 150000 ms ago gives
            // 150 seconds and then 2 minutes, so the counters move by 2.
            long diff = current.getTime() - this.mDrivingTimeData.getTimestampDataRequest();
            long seconds = diff / 1000;
            long minutes = seconds / 60;

            timeDiffInMinutes = (int) minutes;
        }

        // When the TCO and OBU work statuses differ, the old-data text is replaced by the sync
        // message; the hint view's visibility is left as set above.
        if (this.mDrivingTimeData.getTCOWorkStatus() != this.mDrivingTimeData.getOBUWorkStatus()) {
            this.mTextOldData.setText(getResources().getString(R.string.rlz_data_sync));
        }

        // Only a positive elapsed time projects the counters; a request less than a minute ago, or
        // a timestamp in the future, leaves them as received.
        if (timeDiffInMinutes > 0) {
            this.updateTimes(timeDiffInMinutes);
        }

        updateUI();
        // The next DRIVINGTIMES request for the current driver is handed to
        // Common.postDelayedUpdate, with the update interval from the data or 30 when it has none.
        Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.DRIVINGTIMES, Application.getInstance().getDriver().getUniqueId()), this.mDrivingTimeData != null && this.mDrivingTimeData.getUpdateInterval() != null ? this.mDrivingTimeData.getUpdateInterval() : 30);
    }

    /**
     * A null TCO work status becomes 0, which matches no branch in either helper, so no value
     * changes.
     */
    private void updateTimes(int minutes) {
        this.updateDayTimesInternal(minutes, this.mDrivingTimeData.getTCOWorkStatus() != null ? this.mDrivingTimeData.getTCOWorkStatus() : 0);
        this.updateWeekTimesInternal(minutes, this.mDrivingTimeData.getTCOWorkStatus() != null ? this.mDrivingTimeData.getTCOWorkStatus() : 0);
    }

    /**
     * Moves the day counters forward in place through the data's setters by the elapsed minutes.
     * Status 2 adds to today's work sum and to the work and drive sum; status 3 subtracts from the
     * block break and day rest left; status 4 subtracts from block and daily driving left and adds
     * to the work and drive sum. For example status 4 with 5 minutes turns 120 block driving left
     * into 115 and a work and drive sum of 400 into 405. Other statuses and null fields are left
     * unchanged.
     */
    private void  updateDayTimesInternal(int minutes, int workStatus) {
        if (workStatus == 2) {
            if (this.mDrivingTimeData.getSumWorkTimeToday() != null) {
                this.mDrivingTimeData.setSumWorkTimeToday(this.mDrivingTimeData.getSumWorkTimeToday() + minutes);
            }
            if (this.mDrivingTimeData.getSumWorkTimeAndDriveToday() != null) {
                this.mDrivingTimeData.setSumWorkTimeAndDriveToday(this.mDrivingTimeData.getSumWorkTimeAndDriveToday() + minutes);
            }
            return;
        } else if (workStatus == 3) {
            if (this.mDrivingTimeData.getBlockBreakTimeLeft() != null) {
                this.mDrivingTimeData.setBlockBreakTimeLeft(this.mDrivingTimeData.getBlockBreakTimeLeft() - minutes);
            }
            if (this.mDrivingTimeData.getDayRestTimeLeft()!= null) {
                this.mDrivingTimeData.setDayRestTimeLeft(this.mDrivingTimeData.getDayRestTimeLeft() - minutes);
            }
                return;

        } else if (workStatus == 4) {
            if (this.mDrivingTimeData.getBlockDrivingTimeLeft()!= null) {
                this.mDrivingTimeData.setBlockDrivingTimeLeft(this.mDrivingTimeData.getBlockDrivingTimeLeft() - minutes);
            }
            if (this.mDrivingTimeData.getDrivingTimeTodayLeft()!= null) {
                this.mDrivingTimeData.setDrivingTimeTodayLeft(this.mDrivingTimeData.getDrivingTimeTodayLeft() - minutes);
            }
            if (this.mDrivingTimeData.getSumWorkTimeAndDriveToday() != null) {
                this.mDrivingTimeData.setSumWorkTimeAndDriveToday(this.mDrivingTimeData.getSumWorkTimeAndDriveToday() + minutes);
            }
            return;
        }
    }

    /**
     * Weekly counterpart of updateDayTimesInternal. Status 2 adds to the week's work time and
     * subtracts from the weekly and two-week work time left; status 4 subtracts from the weekly
     * and two-week driving left and also adds to the week's work time. For example status 2 with
     * 10 minutes turns 3000 weekly work left into 2990. Status 3 and any other value change
     * nothing here.
     */
    private void  updateWeekTimesInternal(int minutes, int workStatus) {
        if (workStatus == 2) {
            if (this.mDrivingTimeData.getWorkTimeWeek() != null) {
                this.mDrivingTimeData.setWorkTimeWeek(this.mDrivingTimeData.getWorkTimeWeek() + minutes);
            }
            if (this.mDrivingTimeData.getWorkTimeWeekLeft()!= null) {
                this.mDrivingTimeData.setWorkTimeWeekLeft(this.mDrivingTimeData.getWorkTimeWeekLeft() - minutes);
            }
            if (this.mDrivingTimeData.getWorkTime2WeeksLeft() != null) {
                this.mDrivingTimeData.setWorkTime2WeeksLeft(this.mDrivingTimeData.getWorkTime2WeeksLeft() - minutes);
            }
            return;
        } else if (workStatus == 4) {
            if (this.mDrivingTimeData.getDrivingTimeWeekLeft() != null) {
                this.mDrivingTimeData.setDrivingTimeWeekLeft(this.mDrivingTimeData.getDrivingTimeWeekLeft() - minutes);
            }
            if (this.mDrivingTimeData.getDrivingTime2WeeksLeft() != null) {
                this.mDrivingTimeData.setDrivingTime2WeeksLeft(this.mDrivingTimeData.getDrivingTime2WeeksLeft() - minutes);
            }
            if (this.mDrivingTimeData.getWorkTimeWeek() != null) {
                this.mDrivingTimeData.setWorkTimeWeek(this.mDrivingTimeData.getWorkTimeWeek() + minutes);
            }
            return;
        }
    }

    /**
     * Compares whole elapsed minutes, truncated, so the result is only true from 31 full minutes
     * on: 30 minutes 59 seconds gives 30 and false. A timestamp in the future gives a negative
     * difference and false.
     */
    private Boolean isDataOlderThan30Min(Long updateTS) {
        final Long curTS = System.currentTimeMillis();

        final Long diff = curTS - updateTS;

        final long seconds = diff / 1000;
        final long minutes = seconds / 60;

        return minutes > 30;
    }

    /**
     * Also truncated, so true only from two full minutes on: 90 seconds gives 1 and false. The
     * caller tries this only after the 30-minute check has failed.
     */
    private Boolean isDataOlderThanOneMin(Long updateTS) {
        final Long curTS = System.currentTimeMillis();

        final Long diff = curTS - updateTS;

        final long seconds = diff / 1000;
        final long minutes = seconds / 60;

        return minutes > 1;
    }

    /**
     * Maps each known constraint to its display string; UNKNOWN and any other value give an empty
     * string. The argument must not be null, since switching on a null enum throws
     * NullPointerException, which is why the caller checks for null first.
     */
    private String getConstraintText(DrivingTime.DrivingTimeConstraint timeConstraint) {
        switch (timeConstraint) {
            case BLOCK:
                return getResources().getString(R.string.rlu_driving_constraint_block);
            case DAY:
                return getResources().getString(R.string.rlu_driving_constraint_day);
            case WEEK:
                return getResources().getString(R.string.rlu_driving_constraint_week);
            case DOUBLE_WEEK:
                return getResources().getString(R.string.rlu_driving_constraint_double_week);
            case BLOCK_WORK:
                return getResources().getString(R.string.rlu_driving_constraint_block_work);
            case DAY_WORK:
                return getResources().getString(R.string.rlu_driving_constraint_work_time_day);
            case SHIFT_END:
                return getResources().getString(R.string.rlu_driving_constraint_shift_end);
            case WEEK_REST:
                return getResources().getString(R.string.rlu_driving_constraint_week_rest);
            case UNKNOWN:
            default:
                return "";
        }
    }

    /**
     * Splits a minute count into hours and remaining minutes with truncating division, for example
     * 135 gives 2 hours 15 minutes. A negative value gets a leading "- " with both parts made
     * positive, because for -30 the hour part is 0 and cannot carry the sign: -30 gives "- 0"
     * hours "30" minutes, and -75 gives "- 1" hours "15" minutes. The Integer is unboxed, so
     * callers check for null before calling.
     */
    private String calcDisplayTimeFromMinutes(Integer minutes) {
        int hours = minutes / 60;
        int minutesLeft = minutes % 60;

        if (minutes < 0) {
            return "- " + Math.abs(hours) + " " + getResources().getString(R.string.rlz_label_unit_hour) + "   " + Math.abs(minutesLeft) + " " + getResources().getString(R.string.rlz_label_unit_minute);
        } else {
            return hours + " " + getResources().getString(R.string.rlz_label_unit_hour) + "   " + minutesLeft + " " + getResources().getString(R.string.rlz_label_unit_minute);
        }
    }

    /**
     * The argument is a time in seconds. The signed TCO-to-OBU offset, also in seconds, is
     * subtracted before converting to milliseconds, as in DrivingTime.getStateSinceWithOffset. For
     * example, 1000 with an offset of -90 gives (1000 + 90) * 1000 ms. The result is formatted in
     * the device's default time zone.
     */
    private String formatShiftDate(Long shiftTime) {

        // A missing offset counts as zero, so the shift time is converted without adjustment.
        final long offsetTS = this.mDrivingTimeData.getOffsetTCOToOBUTime() != null ? this.mDrivingTimeData.getOffsetTCOToOBUTime().longValue() : 0;
        long timestamp = shiftTime * 1000  - offsetTS * 1000;

        Date date = new Date(timestamp);
        // Formatted in the same day.month.year 24-hour pattern as the old-data timestamp, so both
        // dates on the screen read alike.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy   HH:mm", Locale.GERMANY);

        return sdf.format(date);
    }
}
