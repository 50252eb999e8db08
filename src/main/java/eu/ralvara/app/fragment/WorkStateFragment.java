package eu.ralvara.app.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;
import android.widget.TextView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.app.event.StartWorkEvent;
import eu.ralvara.app.event.StopWorkEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DrivingTime;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This Fragment shows the current Workstate of
 * the driver + timers to break + timers to day end
 */
public class WorkStateFragment extends EventBusFragment {

    public ViewGroup mWorkstateView;                   // view for showing current workstate + timer
    public ViewGroup mDrivingTimeUntilBreakView;       // view for showing time to the next due break
    public ViewGroup mDrivingTimeToDayEndView;         // view for showing time to current day end
    public View mOldDataWarningView;                   // view for showing warning, that data may be outdated
    public TextView mOldDataText;                      // text-line in mOldDataWarningView
    public Space mSpace;                               // for spacing between the old-data-warning-view
    private Timer mTimerUpdateTimer;                   // timer for updating the views (1 sec ticker)

    /**
     * Internal counter for the 1-sec ticker: This value
     * will be incremented each 1 second(by the timer task), but only, when driving
     * state is set to "drive"
     */
    private int mDrivingTimeOffsetSeconds = 0;

    /**
     * Looks up the views once. The timer, the event handlers and bindDriver later fill these
     * fields in place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(
                R.layout.fragment_workstate, container, false);
        mWorkstateView = rootLayout.findViewById(R.id.work_state);
        mDrivingTimeUntilBreakView = rootLayout.findViewById(R.id.driving_until_break);
        mDrivingTimeToDayEndView = rootLayout.findViewById(R.id.driving_time_day_end);
        mOldDataWarningView = rootLayout.findViewById(R.id.old_data_view);
        // The text line is looked up inside the warning view, not the root layout.
        mOldDataText = mOldDataWarningView.findViewById(R.id.old_data_text);
        mSpace = rootLayout.findViewById(R.id.space);
        return rootLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The driver may not be loaded yet. In that case the views stay unfilled until the first
        // tick or a DriverUpdatedEvent.
        Driver driver = Application.getInstance().getDriver();
        if (driver != null) {
            bindDriver(driver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new Timer is created on every resume and cancelled in onPause, so only one ticker runs
        // while the fragment is visible.
        mTimerUpdateTimer = new Timer("timer-update");
        // The Handler is created here on the main thread. The TimerTask runs on the timer's own
        // thread, so all view work is posted back through this handler.
        final Handler handler = new Handler();
        mTimerUpdateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    Common.populateWorkstateTimer(mWorkstateView);         // always update the work-state-timer
                    Driver driver = Application.getInstance().getDriver();
                    // we update the internal simple counter for "time still to drive"
                    // only when current state is "driving" (status 4)
                    if (null != driver) {
                        DrivingTime drivingTime = driver.getDrivingTimeData();
                        if (null != drivingTime && null != drivingTime.getTCOWorkStatus()) {
                            if (drivingTime.getTCOWorkStatus() == 4) {
                                // The offset counts driving seconds since the last bindDriver. For
                                // example, 90 ticks in state 4 make the views receive 90.
                                mDrivingTimeOffsetSeconds += 1;
                            }
                        }
                    }
                    // update the driving-timers on screen
                    Common.populateDrivingTimeUntilBreakView(mDrivingTimeUntilBreakView, driver, mDrivingTimeOffsetSeconds);
                    // The driver may be null here and is still passed on, so both populate calls
                    // get the current offset either way.
                    Common.populateDrivingTimeToDayEndView(mDrivingTimeToDayEndView, driver, mDrivingTimeOffsetSeconds);
                });
            }
        }, 0, 1000);

        //Update hint if data is outdated
        Common.updateTimeHint(mSpace, mOldDataWarningView, Application.getInstance().getDriver());
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mTimerUpdateTimer != null) {
            // Cancelling stops further ticks, but a runnable already posted may still run once
            // after pause.
            mTimerUpdateTimer.cancel();
            mTimerUpdateTimer = null;
        }
    }

    /**
     * called when work was started
     * @param sw the event
     */
    public void onEventMainThread(StartWorkEvent sw) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Stores the wall-clock start time under "last.work.begin". apply() writes in the
        // background, so the views below do not wait for the write.
        prefs.edit().putLong("last.work.begin", System.currentTimeMillis()).apply();
        Common.populateWorkstateTimer(mWorkstateView);
        Common.updateTimeHint(mSpace, mOldDataWarningView, Application.getInstance().getDriver());
    }

    /**
     *  called when work was stopped
     */
    public void onEventMainThread(StopWorkEvent sw) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Stores the wall-clock stop time under "last.work.end".
        prefs.edit().putLong("last.work.end", System.currentTimeMillis()).apply();
        Common.populateWorkstateTimer(mWorkstateView);
        Common.updateTimeHint(mSpace, mOldDataWarningView, Application.getInstance().getDriver());
    }

    /**
     * called when the driver record was updated
     */
    public void onEventMainThread(DriverUpdatedEvent e) {
        Driver driver = Application.getInstance().getDriver();
        // Unlike onViewCreated, a null driver is passed straight to bindDriver.
        bindDriver(driver);
    }

    /**
     * called for data-binding
     * @param driver the driver to bind
     */
    private void bindDriver(Driver driver) {
        Common.populateWorkstateTimer(mWorkstateView);
        // Fresh driver data replaces the locally counted seconds. The counter only bridges the
        // time between two updates.
        mDrivingTimeOffsetSeconds = 0;
        Common.populateDrivingTimeUntilBreakView(mDrivingTimeUntilBreakView, driver, mDrivingTimeOffsetSeconds);
        Common.populateDrivingTimeToDayEndView(mDrivingTimeToDayEndView, driver, mDrivingTimeOffsetSeconds);
        Common.updateTimeHint(mSpace, mOldDataWarningView, Application.getInstance().getDriver());
    }

}
