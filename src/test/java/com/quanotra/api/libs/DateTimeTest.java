/*
 * Checks DateTime against a fake date/time service bound through Robolectric: a valid date must
 * reach the service, and year 2038 must be refused with IllegalArgumentException before the
 * service sees it.
 */
package com.quanotra.api.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.quanotra.api.server.IDateTimeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateTimeTest {

    /** The device's date/time service: keeps the date it was set to. */
    static class Clock extends IDateTimeService.Stub {
        /**
         * Holds the last date passed to setDate, unpadded: 2024, 2, 29 gives 2024-2-29.
         */
        String date;
        public boolean setDate(int year, int month, int day) { date = year + "-" + month + "-" + day; return true; }
        public boolean setTime(int hourOfDay, int minute) { return true; }
        public boolean setAutoTime(boolean enable) { return true; }
        public boolean setAutoTimeZone(boolean enable) { return true; }
        public boolean set24Hour(boolean enable) { return true; }
    }

    @Test
    public void dateGoesToTheBoundServiceAndOutOfRangeYearIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName("com.quanotra.api.server", "com.quanotra.api.server.DateTimeService");
        Clock clock = new Clock();
        // Makes a bind intent naming this component connect to clock.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(service), service, clock);
        DateTime dateTime = new DateTime(app);
        dateTime.bindService();
        // Runs the posted service connection, so DateTime holds the stub before setDate is called.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dateTime.setDate(2024, 2, 29));
        assertEquals("2024-2-29", clock.date);
        try {
            dateTime.setDate(2038, 1, 1);
        } catch (IllegalArgumentException expected) {
            // The date still from the first call shows the refused one never reached the service.
            assertEquals("2024-2-29", clock.date);
            return;
        }
        // Reached only if setDate(2038, 1, 1) returned without throwing.
        throw new AssertionError("2038 accepted");
    }
}
