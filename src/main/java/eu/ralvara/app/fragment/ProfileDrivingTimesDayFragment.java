/*
 * Shows the driver's driving, break, shift and work times for the current day, ticking once per
 * second between data updates. onResume starts a Timer that checks the driver's DrivingTime each
 * second, counts a local seconds offset while the work status is 4, and posts updateUI to the main
 * thread through mHandler. onPause cancels the timer and drops pending posts. updateUI adds the
 * offset to time used and subtracts it from time remaining, so the numbers keep moving until fresh
 * data replaces the object and resets the offset. onCreateView must run before updateUI, because
 * it binds every view and records the default text colors.
 */
package eu.ralvara.app.fragment;

import android.content.res.ColorStateList;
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
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DrivingTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ProfileDrivingTimesDayFragment extends Fragment {

	public TextView mDrivingTimeDayView;
	public TextView mDrivingTimeCurrentRemainingView;

	public TextView mBreakTimeCurrentView;
	public TextView mBreakTimeCurrentRemainingView;
	public TextView mDrivingTimeDayRemainingView;
	public TextView mWorkStatusView;
	public TextView mShiftWindowView;

	public View mDrivingCardView;
	public View mCardExtensionView;
	public View mCardReductionView;
	public View mCardNextWeekView;
	public View mDayWorkCardView;
	public TextView mDayWorkSumView;

	private Timer mTimerUpdateTimer;
	Handler mHandler;
	/**
	 * Seconds counted locally since mOffsetDrivingTime was received. It is written on the timer
	 * thread and read in updateUI.
	 */
	long mDrivingTimeOffsetSeconds = 0;
	/** Driving-time data the offset was counted against; new data starts the offset again. */
	DrivingTime mOffsetDrivingTime;
	/**
	 * Default text colors captured in onCreateView, so the remaining-time views can switch back
	 * from red.
	 */
	private ColorStateList mDrivingTimeCurrentRemainingColors;
	private ColorStateList mDrivingTimeDayRemainingColors;

	public ProfileDrivingTimesDayFragment() { }

	public static ProfileDrivingTimesDayFragment newInstance() {
		ProfileDrivingTimesDayFragment fragment = new ProfileDrivingTimesDayFragment();
		Bundle data = new Bundle();
		fragment.setArguments(data);
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A cancelled Timer cannot be scheduled again, so each resume creates a new one. The
		// Handler is created here on the main thread, so tasks posted to it run on the main
		// thread.
		mTimerUpdateTimer = new Timer("profile times update");
		mHandler = new Handler();
		// First run is immediate, then every 1000 ms at a fixed rate, so each run stands for one
		// second of offset.
		mTimerUpdateTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Driver driver = Application.getInstance().getDriver();
				DrivingTime data = driver != null ? driver.getDrivingTimeData() : null;
				// Compares references, not contents: a new DrivingTime object resets the offset
				// even if its values match, while the same object keeps counting.
				if (data != mOffsetDrivingTime) {
					mOffsetDrivingTime = data;
					mDrivingTimeOffsetSeconds = 0;
				}
				// Checked after the reset, so the first tick on fresh data with work status 4
				// already counts as 1.
				if (driver != null && driver.getDrivingTimeData() != null && Integer.valueOf(4).equals(driver.getDrivingTimeData().getOBUWorkStatus())) {
					mDrivingTimeOffsetSeconds++;
				}
				// Views may only be touched on the main thread, so the update is posted rather
				// than run on the timer thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						updateUI();
					}
				});
			}
		}, 0, 1000);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancel and purge stop future ticks. Removing the handler's callbacks drops updateUI
		// posts that are already queued, so none run while paused.
		mTimerUpdateTimer.cancel();
		mTimerUpdateTimer.purge();
		mTimerUpdateTimer = null;
		mHandler.removeCallbacksAndMessages(null);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_times_day, container, false);

		mDrivingCardView = view.findViewById(R.id.card_driving);
		mDrivingTimeDayView = (TextView) view.findViewById(R.id.driving_time_current);
		mWorkStatusView = (TextView) view.findViewById(R.id.work_status);
		mDrivingTimeCurrentRemainingView = (TextView) view.findViewById(R.id.driving_time_current_remaining);
		mBreakTimeCurrentView = (TextView) view.findViewById(R.id.break_time_current);
		mBreakTimeCurrentRemainingView = (TextView) view.findViewById(R.id.break_time_current_remaining);
		mDrivingTimeDayRemainingView = (TextView) view.findViewById(R.id.driving_time_day_remaining);
		// Captured right after inflation, before updateUI can set red, so these hold the layout's
		// own colors.
		mDrivingTimeCurrentRemainingColors = mDrivingTimeCurrentRemainingView.getTextColors();
		mDrivingTimeDayRemainingColors = mDrivingTimeDayRemainingView.getTextColors();
		mShiftWindowView = (TextView) view.findViewById(R.id.shift_window);
		mCardExtensionView = view.findViewById(R.id.card_extension);
		mCardReductionView = view.findViewById(R.id.card_reduction);
		mCardNextWeekView = view.findViewById(R.id.card_next_week);
		mDayWorkCardView = view.findViewById(R.id.card_work_today);
		mDayWorkSumView = (TextView) view.findViewById(R.id.work_time_sum_today);

		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Fills the views at once instead of waiting for the first timer tick.
		updateUI();
	}

	final void updateUI() {
		Driver driver = Application.getInstance().getDriver();
		DrivingTime drivingTime = driver != null ? driver.getDrivingTimeData() : null;

		if (drivingTime != null) {
			// The driving card needs both work status 4 and a status timestamp.
			if (Integer.valueOf(4).equals(drivingTime.getOBUWorkStatus()) && drivingTime.getOBUWorkStatusTimestamp() != null) {
				mDrivingCardView.setVisibility(View.VISIBLE);
				Common.populateWorkstateView(mWorkStatusView, true);
			} else {
				mDrivingCardView.setVisibility(View.GONE);
			}
			if (drivingTime.getOBUWorkStatusTimestamp() == null) {
				mDrivingCardView.setVisibility(View.GONE);
			}

			if (drivingTime.getDrivingTimeTodayUsed() != null) {
				mDrivingTimeDayView.setVisibility(View.VISIBLE);
				// Used time grows with the offset: 3600 s reported plus an offset of 90 gives 3690
				// s, shown as 1 hour and 1 minute (3690 / 60 = 61, and 61 % 60 = 1).
				long drivingTimeSeconds = drivingTime.getDrivingTimeTodayUsed() + mDrivingTimeOffsetSeconds;

                mDrivingTimeDayView.setText(getString(R.string.format_driving_time_week,
                        drivingTimeSeconds / 60 / 60, (drivingTimeSeconds / 60) % 60));
			} else {
				mDrivingTimeDayView.setVisibility(View.GONE);
			}

			if (drivingTime.getDrivingTimeToDayEnd() != null) {
				mDrivingTimeCurrentRemainingView.setVisibility(View.VISIBLE);
				// Remaining time shrinks with the offset. For example, 30 s left gives 0 h 0 min,
				// which the check below raises to 1 min. For -150 s, division truncates toward
				// zero: -150 / 60 = -2, so hours are 0 and minutes are 2 after Math.abs, shown as
				// " -00:02".
				int drivingTimeRemainingSeconds = (int) (drivingTime.getLeftDRVTimeUntilBreak() - mDrivingTimeOffsetSeconds);
				// Math.abs is needed because integer division of a negative value gives negative
				// parts; the sign is written separately below.
				int hours = Math.abs(drivingTimeRemainingSeconds / 60 / 60);
				int minutes = Math.abs((drivingTimeRemainingSeconds / 60) % 60);
				// If seconds are positive, we at least show one minute to not have it show empty around the full minute changes
				if (hours == 0 && minutes == 0 && drivingTimeRemainingSeconds > 0) {
					minutes = 1;
				}
				String remainingTime;
				// An overrun is shown with a minus sign and in red.
				if (drivingTimeRemainingSeconds < 0) {
					remainingTime = " -" + String.format("%02d:%02d", hours, minutes);
					mDrivingTimeCurrentRemainingView.setTextColor(Color.parseColor("#FF0000"));
				} else {
					remainingTime = " " + String.format("%02d:%02d", hours, minutes);
					// Restores the layout's original colors after a previous overrun turned the
					// text red.
					mDrivingTimeCurrentRemainingView.setTextColor(mDrivingTimeCurrentRemainingColors);
				}

				mDrivingTimeCurrentRemainingView.setText(mDrivingTimeCurrentRemainingView.getContext().getString(R.string.driving_time_remaining) + remainingTime);
			} else {
				mDrivingTimeCurrentRemainingView.setVisibility(View.GONE);
			}

			// The card stays visible as long as either the used time or the day-end value is
			// present.
			mCardExtensionView.setVisibility(drivingTime.getDrivingTimeTodayUsed() == null && drivingTime.getDrivingTimeToDayEnd() == null ? View.GONE : View.VISIBLE);

			// BREAK TIME REACHED
			if (drivingTime.getBreakTime() == null) {
				mBreakTimeCurrentView.setVisibility(View.GONE);
			} else {
				mBreakTimeCurrentView.setVisibility(View.VISIBLE);
				mBreakTimeCurrentView.setText(getString(R.string.format_driving_time_week,
						drivingTime.getBreakTime() / 60 / 60, (drivingTime.getBreakTime() / 60) % 60));
			}

			if (drivingTime.getBreakEndIn() == null) {
				mBreakTimeCurrentRemainingView.setVisibility(View.GONE);
			} else {
				mBreakTimeCurrentRemainingView.setVisibility(View.VISIBLE);
				mBreakTimeCurrentRemainingView.setText(getString(R.string.format_driving_time_week_remaining,
						drivingTime.getBreakEndIn() / 60 / 60, (drivingTime.getBreakEndIn() / 60) % 60));
			}

			// The card is hidden only when both break values are missing.
			mCardReductionView.setVisibility(drivingTime.getBreakTime() == null && drivingTime.getBreakEndIn() == null ? View.GONE : View.VISIBLE);

			// REMAINING DRIVING TIME TODAY
			if (drivingTime.getDrivingTimeToDayEnd() != null) {
				mDrivingTimeDayRemainingView.setVisibility(View.VISIBLE);
				// Same offset and formatting rules as the remaining time until the break: 7200 s
				// with an offset of 60 gives 7140 s, shown as " 01:59".
				int drivingTimeDaySeconds = (int) (drivingTime.getDrivingTimeToDayEnd() - mDrivingTimeOffsetSeconds);
				// No additional driving time left counts as no extension. " + 1" is added only when the remaining time
				// is not negative.
				boolean bDrivingTimeExtension = drivingTime.getAddDrivingTimeLeft() != null && drivingTime.getAddDrivingTimeLeft() > 0;
				int hours = Math.abs(drivingTimeDaySeconds / 60 / 60);
				int minutes = Math.abs((drivingTimeDaySeconds / 60) % 60);
				// If seconds are positive, we at least show one minute to not have it show empty around the full minute changes
				if (hours == 0 && minutes == 0 && drivingTimeDaySeconds > 0) {
					minutes = 1;
				}
				String remainingTime;
				if (drivingTimeDaySeconds < 0) {
					remainingTime = getString(R.string.format_driving_time_to_day_end) + " -" + String.format("%02d:%02d", hours, minutes);
					mDrivingTimeDayRemainingView.setTextColor(Color.parseColor("#FF0000"));
				} else {
					// The " + 1" suffix appears only on this non-negative branch.
					remainingTime = getString(R.string.format_driving_time_to_day_end) + " " + String.format("%02d:%02d", hours, minutes) + (bDrivingTimeExtension ? " + 1" : "");
					mDrivingTimeDayRemainingView.setTextColor(mDrivingTimeDayRemainingColors);
				}
				mDrivingTimeDayRemainingView.setText(remainingTime);
			} else {
				mDrivingTimeDayRemainingView.setVisibility(View.GONE);
			}

			if (drivingTime.getShiftStart() == null) {
				mShiftWindowView.setVisibility(View.GONE);
			} else {
				mShiftWindowView.setVisibility(View.VISIBLE);
				// Shift start and end are treated as epoch seconds and multiplied by 1000 for
				// Date's milliseconds. They are formatted in the device's default time zone.
				SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
				mShiftWindowView.setText(getString(R.string.format_shift_window,
                        formatter.format(new Date(drivingTime.getShiftStart() * 1000)),
                        formatter.format(new Date(drivingTime.getShiftEnd() * 1000))));
			}

			// The card is hidden only when the day-end value, shift start and shift end are all
			// null.
			mCardNextWeekView.setVisibility(drivingTime.getDrivingTimeToDayEnd() == null && drivingTime.getShiftEnd() == null && drivingTime.getShiftStart() == null ? View.GONE : View.VISIBLE);

			if (drivingTime.getSumWorkTimeToday() != null) {
				mDayWorkCardView.setVisibility(View.VISIBLE);
				// Formats hours without padding: 3725 s gives 1:02:05 (3725 / 3600 = 1, 3725 / 60
				// = 62 and 62 % 60 = 2, 3725 % 60 = 5). The label text is fixed here rather than
				// taken from resources.
				mDayWorkSumView.setText(String.format("Summe Tagesarbeitszeit: %d:%02d:%02d", drivingTime.getSumWorkTimeToday() / 60 / 60, (drivingTime.getSumWorkTimeToday() / 60) % 60, drivingTime.getSumWorkTimeToday() % 60));
			} else {
				mDayWorkCardView.setVisibility(View.GONE);
			}
		} else {
			// With no driving-time data, only the driving card is hidden. The other views keep
			// whatever they last showed.
			mDrivingCardView.setVisibility(View.GONE);
		}
	}
}
