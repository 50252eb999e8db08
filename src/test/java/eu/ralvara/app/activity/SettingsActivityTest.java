/*
 * Checks that the settings screen keeps its advanced entries hidden until the password dialog is
 * answered with the accepted password, and that the server address entry then opens a dialog of
 * its own. The driver installed in the application before the activity is built supplies the
 * config flags that decide which preferences the screen holds.
 */
package eu.ralvara.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.common.model.ConfigItem;
import eu.ralvara.common.model.Driver;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Depth-first search of the view tree for the first EditText. It returns the view itself when
     * it is one, and null when the tree holds none; the loop condition lets a view that is not a
     * group fall straight through to null. With it the test reaches the dialog's input field
     * without needing its id.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText field = field(((ViewGroup) view).getChildAt(i));
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    @Test
    public void advancedSettingsOpenOnlyWithThePassword() {
        // connection parameters (31), Wi-Fi scan (36), personalisation (47) behind the password (48)
        Driver driver = Driver.createDummy();
        driver.setConfig(new ArrayList<>(Arrays.asList(ConfigItem.createDummy(31, true), ConfigItem.createDummy(36, true),
                ConfigItem.createDummy(47, true), ConfigItem.createDummy(48, true))));
        // Installed before the activity is built, so the screen is set up with these flags from
        // the start.
        Application.getInstance().updateDriver(driver);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotNull(settings.findPreference("version"));
        assertNull(settings.findPreference("serverIPAndPort"));

        Preference advanced = settings.findPreference("advanced_settings");
        // The wrong password goes first. After "admin" the wifi entry must still be missing, and
        // after "etadmin" it must be present, so the expected value of the assertion is whether
        // the current password equals the accepted one.
        for (String password : new String[]{"admin", "etadmin"}) {
            advanced.getOnPreferenceClickListener().onPreferenceClick(advanced);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            field(dialog.getWindow().getDecorView()).setText(password);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the main-looper tasks the click posted, so the preference screen has been
            // rebuilt before it is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(password, password.equals("etadmin"), settings.findPreference("wifi") != null);
        }
        for (String key : new String[]{"wifi", "scan_wifi", "personalization", "serverIPAndPort"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        // Once the screen is unlocked, the entry that opened the password dialog is itself
        // removed.
        assertNull(settings.findPreference("advanced_settings"));

        // server address and port are edited in a dialog of their own
        settings.findPreference("serverIPAndPort").performClick(settings.getPreferenceScreen());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.server_port));
    }
}
