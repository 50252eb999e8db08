/*
 * Checks that CompQuanotraCtrl shuts the device down through the device's power service once
 * external power is lost. The test binds a recording power service to the service's component
 * name, loads the controller and idles the main looper so the binding completes. It then
 * broadcasts battery-changed intents with the plugged extra set to AC and then to 0, ticking the
 * controller after each, and expects exactly one forced shutdown, and only after power is gone.
 */
package com.zendazo.lib_quanotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.quanotra.api.server.IPowerService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CompQuanotraCtrlTest {

    /** The device's power service: records the shutdowns asked for. */
    static class PowerDevice extends IPowerService.Stub {
        /**
         * Holds each shutdown call's force flag in call order; the test expects exactly [true].
         */
        final List<Boolean> shutdowns = new ArrayList<>();
        public boolean setEnableCradle5vPower(boolean enable) { return false; }
        public boolean shutdown(boolean force) { shutdowns.add(force); return true; }
        public boolean reboot(boolean force) { return false; }
        public boolean goToSleep() { return false; }
        public boolean isCradleInputPower5V() { return false; }
        public boolean isCradleInputPower12V() { return false; }
        public String getCradleInputPowerStatus() { return null; }
    }

    /**
     * The broadcast is only delivered when the main looper is idled, so receivers on the main
     * thread see the new power state before the next tick.
     */
    private static void plugged(Application app, int plugged) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void losingExternalPowerShutsTheDeviceDownThroughPowerService() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName power = new ComponentName("com.quanotra.api.server", "com.quanotra.api.server.PowerService");
        PowerDevice device = new PowerDevice();
        // Robolectric returns this stub to whoever binds an intent for that component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(power), power, device);

        CompQuanotraCtrl ctrl = new CompQuanotraCtrl("QuanotraCtrl", app, true, 0);
        ctrl.onLoad();
        // Lets the bind's connection callback run before canShutdownDevice is asked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ctrl.canShutdownDevice());

        plugged(app, BatteryManager.BATTERY_PLUGGED_AC);
        ctrl.onTimer(1);
        // With AC power plugged, a tick must not shut down.
        assertEquals(0, device.shutdowns.size());

        plugged(app, 0);
        // Plugged value 0 means no power source; after two ticks exactly one forced shutdown is
        // expected.
        ctrl.onTimer(1);
        ctrl.onTimer(1);
        assertEquals(List.of(true), device.shutdowns);
    }
}
