/*
 * Opens system settings screens from an activity: the language list, with a direct route for two
 * listed Samsung tablet models, and the Wi-Fi list. Each method first checks that some activity
 * can handle its intent and does nothing otherwise.
 */
package eu.ralvara.common.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

public class SettingsStarter {

    private static final String MODEL_SAMSUNG_GALAXY_TAB_ACTIVE_2015 = "SM-T360";
    private static final String MODEL_SAMSUNG_GALAXY_TAB_4 = "SM-T230";

    /**
     * Manufacturer and model are compared ignoring case. On a listed model, the method returns
     * after the Samsung attempt even when that attempt opens nothing, so the standard screen is
     * not tried.
     */
    public static void OpenDeviceSpecificLanguageList(Activity activity) {
        // These Samsung models open a dedicated language settings screen
        if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
            if (Build.MODEL.equalsIgnoreCase(MODEL_SAMSUNG_GALAXY_TAB_ACTIVE_2015) ||
                Build.MODEL.equalsIgnoreCase(MODEL_SAMSUNG_GALAXY_TAB_4)) {
                OpenSamsungLanguageList(activity);
                return;
            }
        }
        OpenStandardLanguageList(activity);
    }

    public static void OpenStandardLanguageList(Activity activity) {
        final Intent intent = new Intent(Settings.ACTION_LOCALE_SETTINGS);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }

    public static void OpenSamsungLanguageList(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        Intent sIntent = new Intent(Settings.ACTION_LOCALE_SETTINGS);
        if (pm != null) {
            // setClassName makes the intent explicit, so it targets the LanguageSettings activity
            // of the system settings package instead of resolving by action.
            sIntent.setClassName("com.android.settings", "com.android.settings.LanguageSettings");
            // The query returns an empty list when that activity is not present, and the start is
            // then skipped.
            List<ResolveInfo> rInfo = pm.queryIntentActivities(sIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (rInfo.size() > 0) {
                // calling this will reveal the list of languages
                activity.startActivity(sIntent);
            }
        }
    }

    public static void OpenStandardWifiList(Activity activity) {
        final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }
}
