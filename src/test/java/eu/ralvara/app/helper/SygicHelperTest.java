/*
 * Attaches a SygicHelper fragment to an activity, gives it a communication status event, and
 * checks what showTourJobs does with a list of stops. The helper must start an activity whose
 * intent carries that list under "myStopsList". An empty Driver is set on the application first,
 * so the helper runs with a driver present.
 */
package eu.ralvara.app.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import eu.ralvara.app.Application;
import eu.ralvara.app.event.CommunicationStatusEvent;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.TourStop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SygicHelperTest {

    @Test
    public void tourJobsStartTheNavigationWithTheStops() {
        Application.getInstance().updateDriver(new Driver());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SygicHelper sygicHelper = new SygicHelper();
        // commitNow attaches the fragment synchronously, so it already has its activity when
        // showTourJobs starts the navigation activity.
        activity.getSupportFragmentManager().beginTransaction().add(sygicHelper, "sygic-helper").commitNow();
        sygicHelper.onEventMainThread(new CommunicationStatusEvent(null)); // wifi is on
        ArrayList<TourStop> tourStops = new ArrayList<>();
        tourStops.add(new TourStop());

        sygicHelper.showTourJobs(tourStops);

        // If the helper started no activity, this returns null and the next line fails with a
        // NullPointerException rather than an assertion message.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(tourStops, intent.getSerializableExtra("myStopsList"));
    }
}
