/*
 * Checks the two status buttons a WorkStateHelper offers for OBU work statuses 1, 2, 4 and null.
 * For each status it covers which buttons are visible, the label, the text colour, and which
 * EventBus event the button actions post. A Recorder on the default EventBus collects
 * StartWorkEvent and StopWorkEvent in arrival order. Each helper is built after a fresh driver
 * carrying that status has been stored on the application.
 */
package eu.ralvara.app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.event.StartWorkEvent;
import eu.ralvara.app.event.StopWorkEvent;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DrivingTime;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkStateHelperTest {

    /**
     * greenrobot EventBus finds subscribers by their public onEvent methods, so the class and both
     * methods must stay public; delivery is on the posting thread, so the list is filled by the
     * time an action's run() returns.
     */
    public static class Recorder {
        public final List<Object> events = new ArrayList<>();
        public void onEvent(StartWorkEvent e) { events.add(e); }
        public void onEvent(StopWorkEvent e) { events.add(e); }
    }

    /**
     * The status reaches the helper only through the driver stored on the application, so
     * updateDriver must come before the factory call.
     */
    private static WorkStateHelper helperForObuStatus(Integer status) {
        Driver driver = new Driver();
        DrivingTime drivingTime = new DrivingTime();
        drivingTime.setOBUWorkStatus(status);
        driver.setDrivingTimeData(drivingTime);
        Application.getInstance().updateDriver(driver);
        return WorkStateHelperFactory.createWorkStateHelper(Application.getInstance(), true);
    }

    @Test
    public void statusButtonsStartAndStopWorkOnlyWhereTheStateHasThem() {
        Recorder recorder = new Recorder();
        EventBus.getDefault().register(recorder);

        // Status 1 shows only button 1, labelled "Working" in black, and running it posts a
        // StartWorkEvent.
        WorkStateHelper notWorking = helperForObuStatus(1);
        assertTrue(notWorking.isButton1Visible());
        assertFalse(notWorking.isButton2Visible());
        assertEquals("Working", notWorking.getButton1Text());
        assertEquals(Color.BLACK, notWorking.getButtonTextColor());
        notWorking.getButton1Action().run();
        assertTrue(recorder.events.get(0) instanceof StartWorkEvent);

        // Status 2 relabels button 1 "Not working" in white, and its action posts a StopWorkEvent
        // as the second recorded event.
        WorkStateHelper working = helperForObuStatus(2);
        assertEquals("Not working", working.getButton1Text());
        assertEquals(Color.WHITE, working.getButtonTextColor());
        working.getButton1Action().run();
        assertTrue(recorder.events.get(1) instanceof StopWorkEvent);

        // Status 4 and a null status hide both buttons, and running either action posts nothing,
        // so the count stays at the 2 events from above.
        WorkStateHelper driving = helperForObuStatus(4);
        WorkStateHelper undefined = helperForObuStatus(null);
        assertFalse(driving.isButton1Visible() || driving.isButton2Visible());
        assertFalse(undefined.isButton1Visible() || undefined.isButton2Visible());
        driving.getButton1Action().run();
        undefined.getButton2Action().run();
        assertEquals(2, recorder.events.size());

        // Unregistering keeps this recorder from collecting events posted by later tests on the
        // shared default bus.
        EventBus.getDefault().unregister(recorder);
    }
}
