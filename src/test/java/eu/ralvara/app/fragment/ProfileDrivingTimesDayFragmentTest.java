/*
 * Tests the day view of the driver's driving times under Robolectric. Each test stores a
 * DrivingTime in a Driver on the Application, attaches the fragment to a bare activity, and checks
 * the texts, visibilities and colours of its views. Later steps change the same record and call
 * updateUI directly to redraw, so one fragment instance is checked against several data states in
 * order.
 */
package eu.ralvara.app.fragment;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import eu.ralvara.app.Application;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DrivingTime;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileDrivingTimesDayFragmentTest {

    /**
     * Returns epoch seconds for today at the given local hour and minute. The millisecond field of
     * the current time is not cleared, but dividing by 1000 drops it, so the seconds of the result
     * read 00.
     */
    private static long secondsAt(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    /**
     * The driver is stored on the Application before the fragment is created, so its first display
     * already shows this record. commitNow runs the attach synchronously, so the views exist when
     * the fragment is returned.
     */
    private static ProfileDrivingTimesDayFragment showFor(DrivingTime drivingTime) {
        Driver driver = new Driver();
        driver.setDrivingTimeData(drivingTime);
        Application.getInstance().updateDriver(driver);

        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        ProfileDrivingTimesDayFragment fragment = ProfileDrivingTimesDayFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void showsTheDayValuesOfTheDriversDrivingTime() {
        DrivingTime drivingTime = new DrivingTime();
        drivingTime.setOBUWorkStatus(4);
        drivingTime.setOBUWorkStatusTimestamp(System.currentTimeMillis());
        // 5430 s is 1 h 30 min 30 s. The day total shows only hours and minutes, so the expected
        // text is "1:30 h" with the 30 seconds dropped.
        drivingTime.setDrivingTimeTodayUsed(5430);
        drivingTime.setLeftDRVTimeUntilBreak(1830);
        drivingTime.setDrivingTimeToDayEnd(7230);
        drivingTime.setAddDrivingTimeLeft(3600);
        drivingTime.setShiftStart(secondsAt(6, 0));
        drivingTime.setShiftEnd(secondsAt(19, 30));
        // 30725 s is 8 h 32 min 5 s, shown with its seconds as 8:32:05. The remaining times drop
        // their seconds: 1830 s shows as 00:30 and 7230 s as 02:00.
        drivingTime.setSumWorkTimeToday(30725);
        ProfileDrivingTimesDayFragment fragment = showFor(drivingTime);

        assertEquals(View.VISIBLE, fragment.mDrivingCardView.getVisibility());
        assertEquals("1:30 h", fragment.mDrivingTimeDayView.getText().toString());
        assertEquals("Driving time remaining 00:30", fragment.mDrivingTimeCurrentRemainingView.getText().toString());
        // The " + 1" suffix appears while AddDrivingTimeLeft is 3600, and it is gone below once
        // that value is 0.
        assertEquals("Until the end of the day: 02:00 + 1", fragment.mDrivingTimeDayRemainingView.getText().toString());
        assertEquals("06:00:00 to 19:30:00", fragment.mShiftWindowView.getText().toString());
        assertEquals("Summe Tagesarbeitszeit: 8:32:05", fragment.mDayWorkSumView.getText().toString());

        // not driving, no extension left: no driving card and no "+ 1"
        drivingTime.setOBUWorkStatus(2);
        drivingTime.setAddDrivingTimeLeft(0);
        fragment.updateUI();
        assertEquals(View.GONE, fragment.mDrivingCardView.getVisibility());
        assertEquals("Until the end of the day: 02:00", fragment.mDrivingTimeDayRemainingView.getText().toString());
    }

    @Test
    public void remainingTimesLoseTheRedOnceTheyArePositiveAgain() {
        DrivingTime drivingTime = new DrivingTime();
        drivingTime.setOBUWorkStatus(2);
        drivingTime.setLeftDRVTimeUntilBreak(1830);
        drivingTime.setDrivingTimeToDayEnd(7230);
        ProfileDrivingTimesDayFragment fragment = showFor(drivingTime);
        // Both colours are read while the remaining times are still positive. The last asserts can
        // then check that these exact colours come back, not only that red is gone.
        int currentColor = fragment.mDrivingTimeCurrentRemainingView.getCurrentTextColor();
        int dayColor = fragment.mDrivingTimeDayRemainingView.getCurrentTextColor();

        // overrun: both remaining times in red
        drivingTime.setLeftDRVTimeUntilBreak(-600);
        drivingTime.setDrivingTimeToDayEnd(-600);
        fragment.updateUI();
        assertEquals(Color.RED, fragment.mDrivingTimeCurrentRemainingView.getCurrentTextColor());
        assertEquals(Color.RED, fragment.mDrivingTimeDayRemainingView.getCurrentTextColor());

        // new data with time left again: the normal colours come back
        drivingTime.setLeftDRVTimeUntilBreak(1830);
        drivingTime.setDrivingTimeToDayEnd(7230);
        fragment.updateUI();
        assertEquals(currentColor, fragment.mDrivingTimeCurrentRemainingView.getCurrentTextColor());
        assertEquals(dayColor, fragment.mDrivingTimeDayRemainingView.getCurrentTextColor());
    }
}
