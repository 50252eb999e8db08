/*
 * Checks the app's settings defaults at start and how it takes DriverEvents posted on the default
 * EventBus. A dummy driver is taken, a driver with another unique id leaves the first object in
 * place, and a freshly created dummy replaces it.
 */
package eu.ralvara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.preference.PreferenceManager;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.event.DriverEvent;
import eu.ralvara.common.model.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void startsWithSettingsDefaultsAndKeepsTheSameDriver() {
        Application app = Application.getInstance();
        // The default passed is true, so this passes only if the app has stored false for the key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("dayNight_auto", true));

        Driver first = Driver.createDummy();
        EventBus.getDefault().post(new DriverEvent(first));
        assertSame(first, app.getDriver());

        Driver other = new Driver();
        other.setUniqueId("other");
        EventBus.getDefault().post(new DriverEvent(other));
        // assertSame checks identity: the first object itself must still be held.
        assertSame(first, app.getDriver());

        Driver again = Driver.createDummy();
        EventBus.getDefault().post(new DriverEvent(again));
        // A second createDummy gives a distinct object, and the app takes it in place of the
        // first.
        assertSame(again, app.getDriver());
        assertEquals("10001", app.getDriver().getUniqueId());
    }
}
