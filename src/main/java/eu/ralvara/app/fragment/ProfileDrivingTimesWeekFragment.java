/*
 * Shows the driver's weekly driving and working limits in cards, and keeps the driving figures
 * ticking each second while the driver drives. onCreateView looks up every card and text view, and
 * updateUI fills them from the DrivingTime held by the Application's current driver, hiding each
 * line or card whose values are null. Between onResume and onPause a Timer thread counts seconds
 * into mDrivingTimeOffsetSeconds and posts updateUI to a Handler made on the main thread, so all
 * view changes happen there. updateUI writes to the fields set in onCreateView, so it must not run
 * before that.
 */
package eu.ralvara.app.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DrivingTime;

import java.util.Timer;
import java.util.TimerTask;

public class ProfileDrivingTimesWeekFragment extends Fragment
{

    public View     mDrivingCardView;
    public TextView mDrivingTimeWeekView;
    public TextView mDrivingTimeWeekRemainingView;

    public View mExtensionCardView;
    public TextView mWeeklyExtensionsConsumedView;
    public TextView mWeeklyExtensionsRemainingView;

    public View mReductionCardView;
    public TextView mReducedRestPeriodsConsumedView;
    public TextView mReducedRestPeriodsRemainingView;

    public TextView mDrivingTimeWeekRemaining2View;
    public TextView mDrivingTimeNextWeekView;

    public View mNextWeekCardView;
    public View mWeekWorkCardView;
    public TextView mWeekWorkRemainingView;

    /**
     * Created in each onResume and cancelled and cleared in onPause, so it is non-null only while
     * the fragment is resumed.
     */
    private Timer mTimerUpdateTimer;
    /**
     * Made in onResume on the main thread, so runnables posted to it from the timer thread run on
     * the main thread; onPause empties its queue.
     */
    Handler mHandler;
    /**
     * Seconds counted locally while the driver is driving. They are added to the week's driving
     * time and subtracted from its remaining time, so the display advances between driver updates.
     * New driving-time data starts it again; onPause does not reset it, so ticks from earlier
     * resumes on the same data stay in the total.
     */
    long mDrivingTimeOffsetSeconds = 0;
    /** Driving-time data the offset was counted against; new data starts the offset again. */
    DrivingTime mOffsetDrivingTime;

    public TextView m2WeeksDriveRemainingView;
    public TextView m2WeeksWorkRemainingView;
    public View m2WeeksCardView;

    /**
     * Creates the fragment with an empty argument bundle; nothing in this class reads the
     * arguments.
     */
    public static ProfileDrivingTimesWeekFragment newInstance() {
        ProfileDrivingTimesWeekFragment fragment = new ProfileDrivingTimesWeekFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onResume()
    {
        super.onResume();
        // Timer tasks run on this timer's own background thread, so the task only reads data and
        // counts, and leaves all view work to the posted updateUI. The first run is immediate
        // (delay 0), then one run every 1000 ms.
        mTimerUpdateTimer = new Timer("profile times update");
        mHandler = new Handler();
        mTimerUpdateTimer.scheduleAtFixedRate(new TimerTask()
        {@Override public void run()
        {
            Driver driver = Application.getInstance().getDriver();
            DrivingTime data = driver != null ? driver.getDrivingTimeData() : null;
            // Compares references, not contents: any new DrivingTime object from the driver, even
            // one with equal values, restarts the local count at 0.
            if (data != mOffsetDrivingTime)
            {
                mOffsetDrivingTime = data;
                mDrivingTimeOffsetSeconds = 0;
            }
            // work status 4: driver is currently driving, so the shown times advance every second
            if (driver != null && driver.getDrivingTimeData() != null && Integer.valueOf(4).equals(driver.getDrivingTimeData().getOBUWorkStatus()))
            {
                mDrivingTimeOffsetSeconds++;
            }
            // Posted on every tick, driving or not, so the views also follow new data while the
            // offset stays at 0.
            mHandler.post(() -> updateUI());
        }}, 0, 1000);
    }

    @Override public void onPause()
    {
        super.onPause();
        // Stops further ticks and drops an update already posted to the handler, which would
        // otherwise run after the pause, perhaps on a detached fragment.
        mTimerUpdateTimer.cancel();
        mTimerUpdateTimer.purge();
        mTimerUpdateTimer = null;
        mHandler.removeCallbacksAndMessages(null);
    }

    @Nullable
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_profile_times_week, container, false);
        mDrivingCardView = view.findViewById(R.id.card_driving);
        mDrivingTimeWeekView = (TextView) view.findViewById(R.id.driving_time_week);
        mDrivingTimeWeekRemainingView = (TextView) view.findViewById(R.id.driving_time_week_remaining);

        mExtensionCardView = view.findViewById(R.id.card_extension);
        mWeeklyExtensionsConsumedView = (TextView) view.findViewById(R.id.weekly_extensions_consumed);
        mWeeklyExtensionsRemainingView = (TextView) view.findViewById(R.id.weekly_extensions_remaining);

        mReductionCardView = view.findViewById(R.id.card_reduction);
        mReducedRestPeriodsConsumedView = (TextView) view.findViewById(R.id.reduced_rest_perdiods_consumed);
        mReducedRestPeriodsRemainingView = (TextView) view.findViewById(R.id.reduced_rest_periods_remaining);

        mDrivingTimeWeekRemaining2View = (TextView) view.findViewById(R.id.driving_time_week_remaining_2);
        mDrivingTimeNextWeekView = (TextView) view.findViewById(R.id.driving_time_next_week);

        mNextWeekCardView = view.findViewById(R.id.card_next_week);

        mWeekWorkCardView = view.findViewById(R.id.card_work_week);
        mWeekWorkRemainingView = (TextView) view.findViewById(R.id.work_time_remaining_week);

        m2WeeksCardView = view.findViewById(R.id.card_2weeks);
        m2WeeksDriveRemainingView = (TextView) view.findViewById(R.id.driving_time_2weeks_remaining);
        m2WeeksWorkRemainingView = (TextView) view.findViewById(R.id.working_time_2weeks_remaining);

        return view;
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Fills the views as soon as they exist, before the first posted timer update runs.
        updateUI();
    }

    /**
     * Runs on the main thread only, from onViewCreated and from runnables posted by the timer. It
     * reads the current driver on each call and adds the local offset to the week figures.
     */
    final void updateUI()
    {
        Driver driver = Application.getInstance().getDriver();
        DrivingTime drivingTime = driver != null ? driver.getDrivingTimeData() : null;
        // With no driver or no data, it returns early and leaves every view as it was, either as
        // laid out or as last filled.
        if (drivingTime == null)
        {
            return;
        }

        if (!Integer.valueOf(4).equals(drivingTime.getOBUWorkStatus()) ||
                (drivingTime.getDrivingTimeWeek() == null && drivingTime.getDrivingTimeWeekLeft() == null))
        {
            mDrivingCardView.setVisibility(View.GONE);
        }
        else
        {
            mDrivingCardView.setVisibility(View.VISIBLE);
        }

        if (drivingTime.getDrivingTimeWeek() != null)
        {
            mDrivingTimeWeekView.setVisibility(View.VISIBLE);
            // Example: 9000 s from the data plus 60 counted seconds gives 9060 s. This is shown as
            // 2 hours and 31 minutes (9060 / 60 = 151, 151 / 60 = 2, 151 % 60 = 31); leftover
            // seconds are dropped.
            long weekTime = drivingTime.getDrivingTimeWeek() + mDrivingTimeOffsetSeconds;
            mDrivingTimeWeekView.setText(
                    this.getString(R.string.format_driving_time_week,
                    weekTime / 60 / 60,
                    weekTime / 60 % 60));
        }
        else
        {
            mDrivingTimeWeekView.setVisibility(View.GONE);
        }

        if (drivingTime.getDrivingTimeWeekLeft() != null)
        {
            mDrivingTimeWeekRemainingView.setVisibility(View.VISIBLE);
            // Remaining time shrinks by the counted offset and can go below zero once the week's
            // limit is passed.
            int remaining = (int) (drivingTime.getDrivingTimeWeekLeft() - mDrivingTimeOffsetSeconds);

            // Java division truncates toward zero, so both parts of a negative value come out zero
            // or negative, and abs gives their size; the sign is added back below. Example: -125 s
            // gives -2 minutes, so hours 0 and minutes 2, shown as -00:02.
            int hours   = Math.abs(remaining / 60 / 60);
            int minutes = Math.abs(remaining / 60 % 60);
            // Rounds a positive remainder under one minute up, so 30 s left shows 00:01 rather
            // than 00:00; a negative remainder under one minute shows -00:00.
            if (hours == 0 && minutes == 0 && remaining > 0)
            {
                minutes++;
            }

            String timeRemaining = "";
            if (remaining < 0)
            {
                timeRemaining = " -" + String.format("%02d:%02d", hours, minutes);
                // Red marks time beyond the week's limit.
                mDrivingTimeWeekRemainingView.setTextColor(Color.parseColor("#FF0000"));           //red
            }
            else
            {
                timeRemaining = " " + String.format("%02d:%02d", hours, minutes);
                mDrivingTimeWeekRemainingView.setTextColor(
                        mDrivingTimeWeekRemainingView.getTextColors().getDefaultColor());   //default
            }

            mDrivingTimeWeekRemainingView.setText(mDrivingTimeWeekRemainingView.getContext().getString(R.string.driving_time_remaining) + timeRemaining);
        }
        else
        {
            mDrivingTimeWeekRemainingView.setVisibility(View.GONE);
        }

        // The driving card ends up shown only when both the week's driving time and its remaining
        // time are present.
        mDrivingCardView.setVisibility((drivingTime.getDrivingTimeWeek() != null && drivingTime.getDrivingTimeWeekLeft() != null) ? View.VISIBLE : View.GONE);

        // Each card is hidden only when both of its values are null; a single null hides just that
        // line.
        if (drivingTime.getWeeklyExtensionsUsed() == null && drivingTime.getWeeklyExtensionsLeft() == null)
        {
            mExtensionCardView.setVisibility(View.GONE);
        }
        else
        {
            mExtensionCardView.setVisibility(View.VISIBLE);
        }

        if (drivingTime.getWeeklyExtensionsUsed() == null)
        {
            mWeeklyExtensionsConsumedView.setVisibility(View.GONE);
        }
        else
        {
            mWeeklyExtensionsConsumedView.setVisibility(View.VISIBLE);
            mWeeklyExtensionsConsumedView.setText(getString(R.string.format_weekly_extensions_consumed, drivingTime.getWeeklyExtensionsUsed()));
        }

        if (drivingTime.getWeeklyExtensionsLeft() == null)
        {
            mWeeklyExtensionsRemainingView.setVisibility(View.GONE);
        }
        else
        {
            mWeeklyExtensionsRemainingView.setVisibility(View.VISIBLE);
            mWeeklyExtensionsRemainingView.setText(getString(R.string.format_weekly_extensions_remaining, drivingTime.getWeeklyExtensionsLeft()));
        }

        if (drivingTime.getRestTimeReductionUsed() == null && drivingTime.getRestTimeReductionLeft() == null)
        {
            mReductionCardView.setVisibility(View.GONE);
        }
        else
        {
            mReductionCardView.setVisibility(View.VISIBLE);
        }

        if (drivingTime.getRestTimeReductionUsed() == null)
        {
            mReducedRestPeriodsConsumedView.setVisibility(View.GONE);
        }
        else
        {
            mReducedRestPeriodsConsumedView.setVisibility(View.VISIBLE);
            mReducedRestPeriodsConsumedView.setText(getString(R.string.format_reduced_rest_periods_consumed, drivingTime.getRestTimeReductionUsed()));
        }

        if (drivingTime.getRestTimeReductionLeft() == null)
        {
            mReducedRestPeriodsRemainingView.setVisibility(View.GONE);
        }
        else
        {
            mReducedRestPeriodsRemainingView.setVisibility(View.VISIBLE);
            mReducedRestPeriodsRemainingView.setText(getString(R.string.format_reduced_rest_periods_remaining, drivingTime.getRestTimeReductionLeft()));
        }

        // Same remaining time, including the counted offset, but the signed long hour and minute
        // parts go straight to the format string with no round-up. Example: 3725 s gives 1 and 2.
        if (drivingTime.getDrivingTimeWeekLeft() != null)
        {
            mDrivingTimeWeekRemaining2View.setVisibility(View.VISIBLE);
            long remaining = drivingTime.getDrivingTimeWeekLeft() - mDrivingTimeOffsetSeconds;
            mDrivingTimeWeekRemaining2View.setText(this.getString(R.string.format_driving_time_week_remaining2, remaining / 60 / 60, remaining / 60 % 60));
        }
        else
        {
            mDrivingTimeWeekRemaining2View.setVisibility(View.GONE);
        }

        if (drivingTime.getDrivingTimeNextWeekLeft() == null)
        {
            mDrivingTimeNextWeekView.setVisibility(View.GONE);
        }
        else
        {
            mDrivingTimeNextWeekView.setVisibility(View.VISIBLE);
            mDrivingTimeNextWeekView.setText(
                    this.getString(R.string.format_driving_time_next_week,
                            drivingTime.getDrivingTimeNextWeekLeft() / 60 / 60,
                            drivingTime.getDrivingTimeNextWeekLeft() / 60 % 60));
        }

        // The next-week card is shown when either next week's or this week's remaining time is
        // known, since it holds both lines.
        mNextWeekCardView.setVisibility((drivingTime.getDrivingTimeNextWeekLeft() == null && drivingTime.getDrivingTimeWeekLeft() == null) ? View.GONE : View.VISIBLE);

        if (drivingTime.getWorkTimeWeekLeft() != null)
        {
            mWeekWorkCardView.setVisibility(View.VISIBLE);
            // Formatted as hours:minutes:seconds, e.g. 3725 s gives 1:02:05. The label text is
            // written in the code here, not taken from resources.
            int timeRemaining = drivingTime.getWorkTimeWeekLeft();
            mWeekWorkRemainingView.setText(String.format("restliche Wochenarbeitszeit: %d:%02d:%02d",
                    timeRemaining / 60 / 60, timeRemaining / 60 % 60, timeRemaining % 60));
        }
        else
        {
            mWeekWorkCardView.setVisibility(View.GONE);
        }

        // When the card is shown, a null value leaves its text view with whatever text it had
        // before, as laid out or as last set; only the whole card is ever hidden. Example: 324000
        // s shows as 90:00.
        if ((drivingTime.getDrivingTime2WeeksLeft() == null) && (drivingTime.getWorkTime2WeeksLeft() == null))
        {
            m2WeeksCardView.setVisibility(View.GONE);
        }
        else
        {
            m2WeeksCardView.setVisibility(View.VISIBLE);
            if (drivingTime.getDrivingTime2WeeksLeft() != null)
            {
                this.m2WeeksDriveRemainingView.setText(String.format("restliche Lenkzeit Doppelwoche: %d:%02d",
                        drivingTime.getDrivingTime2WeeksLeft() / 60 / 60, drivingTime.getDrivingTime2WeeksLeft() / 60 % 60));
            }
            if (drivingTime.getWorkTime2WeeksLeft() != null)
            {
                this.m2WeeksWorkRemainingView.setText(String.format("restliche Arbeitszeit Doppelwoche: %d:%02d",
                            drivingTime.getWorkTime2WeeksLeft() / 60 / 60, drivingTime.getWorkTime2WeeksLeft() / 60 % 60));
            }
        }

    }

}
