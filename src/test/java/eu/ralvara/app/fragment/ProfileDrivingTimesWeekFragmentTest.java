/*
 * Tests the week view of the driver's driving times under Robolectric, including its periodic
 * refresh. The fragment's timer posts updates to mHandler. Robolectric's main looper runs nothing
 * until it is idled, so the tests first wait for such a message to be queued and then idle the
 * looper to run it. One test checks the texts and card visibilities for one record. Another checks
 * that a new driver record is not added to the seconds already counted on the old one. The third
 * removes the fragment while an update is still queued.
 */
package eu.ralvara.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import eu.ralvara.app.Application;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DrivingTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProfileDrivingTimesWeekFragmentTest {

    /**
     * The driver record is stored before the fragment is attached, so the first display shows it.
     * commitNow makes the views available as soon as this returns.
     */
    private static ProfileDrivingTimesWeekFragment showFor(DrivingTime drivingTime) {
        Driver driver = new Driver();
        driver.setDrivingTimeData(drivingTime);
        Application.getInstance().updateDriver(driver);

        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        ProfileDrivingTimesWeekFragment fragment = ProfileDrivingTimesWeekFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** Waits until the fragment's timer has posted its next update to the main looper. */
    private static void awaitTick(ProfileDrivingTimesWeekFragment fragment) throws InterruptedException {
        // Polls every 20 ms for at most 20 s until a message with what 0 is queued on mHandler. If
        // it times out, the assert after the loop fails the test.
        for (long end = System.currentTimeMillis() + 20000; !fragment.mHandler.hasMessages(0) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(fragment.mHandler.hasMessages(0));
    }

    @Test
    public void showsTheWeekValuesOfTheDriversDrivingTime() {
        DrivingTime drivingTime = new DrivingTime();
        drivingTime.setOBUWorkStatus(4);
        // 36030 s is 10 h 0 min 30 s, shown as "10:00 h". -3725 s is minus 1 h 2 min 5 s, shown
        // with its sign and without seconds as "-01:02".
        drivingTime.setDrivingTimeWeek(36030);
        drivingTime.setDrivingTimeWeekLeft(-3725);
        drivingTime.setWeeklyExtensionsUsed(1);
        drivingTime.setWeeklyExtensionsLeft(1);
        drivingTime.setRestTimeReductionUsed(2);
        drivingTime.setRestTimeReductionLeft(1);
        // 201600 s is 56 h, which gives "56:00 h next week". The work-time text keeps the seconds
        // of 3725 s as 1:02:05, while the 7200 s in the double-week text shows as 2:00.
        drivingTime.setDrivingTimeNextWeekLeft(201600);
        drivingTime.setWorkTimeWeekLeft(3725);
        drivingTime.setDrivingTime2WeeksLeft(7200);
        ProfileDrivingTimesWeekFragment fragment = showFor(drivingTime);

        assertEquals(View.VISIBLE, fragment.mDrivingCardView.getVisibility());
        assertEquals("10:00 h", fragment.mDrivingTimeWeekView.getText().toString());
        assertEquals("Driving time remaining -01:02", fragment.mDrivingTimeWeekRemainingView.getText().toString());
        assertEquals("1 driving time extensions used", fragment.mWeeklyExtensionsConsumedView.getText().toString());
        assertEquals("1 driving time extensions left", fragment.mWeeklyExtensionsRemainingView.getText().toString());
        assertEquals("2 reduced rest periods used", fragment.mReducedRestPeriodsConsumedView.getText().toString());
        assertEquals("1 reduced rest periods left", fragment.mReducedRestPeriodsRemainingView.getText().toString());
        assertEquals("56:00 h next week", fragment.mDrivingTimeNextWeekView.getText().toString());
        assertEquals("restliche Wochenarbeitszeit: 1:02:05", fragment.mWeekWorkRemainingView.getText().toString());
        assertEquals("restliche Lenkzeit Doppelwoche: 2:00", fragment.m2WeeksDriveRemainingView.getText().toString());

        // without extension and reduction values their cards go
        drivingTime.setWeeklyExtensionsUsed(null);
        drivingTime.setWeeklyExtensionsLeft(null);
        drivingTime.setRestTimeReductionUsed(null);
        drivingTime.setRestTimeReductionLeft(null);
        fragment.updateUI();
        assertEquals(View.GONE, fragment.mExtensionCardView.getVisibility());
        assertEquals(View.GONE, fragment.mReductionCardView.getVisibility());
    }

    @Test
    public void aNewDriverRecordDoesNotCountTheDrivenTimeAgain() throws Exception {
        DrivingTime drivingTime = new DrivingTime();
        drivingTime.setDrivingTimeWeek(36000);
        ProfileDrivingTimesWeekFragment fragment = showFor(drivingTime);
        // The first tick is awaited and run, so the fragment has shown this record once before the
        // counted offset is set.
        awaitTick(fragment);
        ShadowLooper.idleMainLooper();
        // ten minutes counted while driving on this record
        fragment.mDrivingTimeOffsetSeconds = 600;

        // the next record already holds them
        DrivingTime fresh = new DrivingTime();
        // 36600 s is 10 h 10 min. If the 600 s counted on the old record were still added, the
        // view would read 10:20 h instead of the expected 10:10 h.
        fresh.setDrivingTimeWeek(36600);
        Driver driver = new Driver();
        driver.setDrivingTimeData(fresh);
        Application.getInstance().updateDriver(driver);
        // a tick that started after the new record shows it
        for (long end = System.currentTimeMillis() + 20000; !fragment.mDrivingTimeWeekView.getText().toString().equals("10:10 h") && System.currentTimeMillis() < end; ) {
            awaitTick(fragment);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("10:10 h", fragment.mDrivingTimeWeekView.getText().toString());
    }

    @Test
    public void anUpdateStillQueuedDoesNotRunOnTheRemovedFragment() throws Exception {
        DrivingTime drivingTime = new DrivingTime();
        drivingTime.setDrivingTimeWeek(36000);
        ProfileDrivingTimesWeekFragment fragment = showFor(drivingTime);
        awaitTick(fragment);
        // The fragment is removed after an update is already queued but before the looper runs it.
        // Idling then delivers that update after removal, and the test passes as long as no
        // exception is thrown.
        fragment.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        ShadowLooper.idleMainLooper();
    }
}
