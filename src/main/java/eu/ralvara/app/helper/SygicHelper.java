/*
 * Starts an external navigation app through an explicit intent and passes it a destination
 * address, coordinates or a list of tour stops, together with driver status, view flags from
 * ConfigHelper and night-mode settings. A retained fragment listens for CommunicationStatusEvent
 * and caches whether WiFi is switched on. Each launch method refuses to start unless demo mode is
 * on or that cached flag is true. The flag starts false, so outside demo mode no launch succeeds
 * until the first status event has arrived.
 */
package eu.ralvara.app.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.event.CommunicationStatusEvent;
import eu.ralvara.common.model.Address;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;

public class SygicHelper extends Fragment {
    /**
     * Both night-mode fields are refreshed by readDayNightModeCfg right before each launch and are
     * passed to the navigation app.
     */
    boolean bDayNightAuto;
    boolean bNightMode;

    public SygicHelper() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // retain this fragment
        setRetainInstance(true);
        // EventBus
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // EventBus
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * Written only by the event handler below and read by all three launch methods.
     */
    private boolean mbConnected2WLAN = false;

    /**
     * Stores whether the WiFi radio is switched on, not whether a network is actually connected.
     */
    public void onEventMainThread(CommunicationStatusEvent communicationStatusEvent) {
        // remember whether WLAN is enabled at last
        mbConnected2WLAN = wifiState(getContext());
    }

    static public boolean wifiState(Context context)
    {
        Driver driver = Application.getInstance().getDriver();
        // On hardware for which ConfigHelper's hardware check is true, WiFi is always reported as
        // off without asking WifiManager.
        if (!new ConfigHelper(driver).isFleetboardHardware())
        {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            return wifiMgr.isWifiEnabled();
        }
        return false;
    }

    /**
     * On first use, "night_manually" is seeded and committed synchronously: true on any device
     * whose manufacturer differs from the checked name, false on that one. "dayNight_auto"
     * defaults to false when unset.
     */
    private void readDayNightModeCfg()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean bNotTomTom = !Build.MANUFACTURER.equals("TomTom");

        if (!sharedPreferences.contains("night_manually"))
        {
            sharedPreferences.edit().putBoolean("night_manually", bNotTomTom).commit();
        }
        bNightMode = sharedPreferences.getBoolean("night_manually", bNotTomTom);
        bDayNightAuto = sharedPreferences.getBoolean("dayNight_auto", false);
    }


    public void showNavigation(String street, String plz, String city, String country) {
        Driver mDriver = Application.getInstance().getDriver();
        ConfigHelper mConfigHelper = new ConfigHelper(mDriver);

        // abort here if no WLAN connected, except we are in DEMO mode
        if (!mConfigHelper.isDemoToggleEnabled() && !mbConnected2WLAN) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.sygic_no_wifi, Toast.LENGTH_SHORT).show();
            return;
        }

        getActivity().getPackageManager();
        Intent intent = new Intent();
        // Explicit component, so the navigation app must be installed; if it is not, startActivity
        // throws ActivityNotFoundException.
        intent.setClassName("com.zendazo.app_navictrl_sygic", "com.zendazo.app_navictrl_sygic.MainActivity");
        // Brings an already running instance of the navigation app to the front instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Extra keys must match exactly what the receiving app reads, spelling included.
        intent.putExtra("adress", new Address(street, city, country, plz));
        intent.putExtra("package", Application.getInstance().getPackageName());
        // pass workstate to Sygic app (only once when we start)
        if (mConfigHelper.workstateViewEnabled())
        {
            try
            {
                intent.putExtra("workstate", mDriver.getObuWorkStatus());
            }
            catch (Exception e)
            {
                Log.e("Idem App", "Error getting driver-workstate", e);
            }
        }
        else // pass custom state to Navi-App
        {
            intent.putExtra("custom_status", mDriver.getCustomStatus());
        }
        // Views to display
        intent.putExtra("view_tours", mConfigHelper.viewToursEnabled());
        intent.putExtra("view_alarms", mConfigHelper.viewAlarmsEnabled());
        intent.putExtra("view_sysnotes", mConfigHelper.viewSysNotificationsEnabled());
        intent.putExtra("hide_sidebar", mConfigHelper.hideNaviSidebar());
        intent.putExtra("hide_langsel", mConfigHelper.hideLanguageSelection());

        // Preferences are read fresh on each launch so that changes made in settings take effect
        // right away.
        readDayNightModeCfg();
        intent.putExtra("nightmode_enabled", bNightMode);
        intent.putExtra("nightmode_automatic", bDayNightAuto);

        startActivity(intent);
    }

    /**
     * Coordinate variant; "latlong" is added only when both values are non-null, otherwise the app
     * is started without a destination.
     */
    public void showNavigation(Double latitude, Double longitude) {
        Driver driver = Application.getInstance().getDriver();
        ConfigHelper mConfigHelper = new ConfigHelper(driver);

        // abort here if no WLAN connected, except we are in DEMO mode
        if (!mConfigHelper.isDemoToggleEnabled() && !mbConnected2WLAN) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.sygic_no_wifi, Toast.LENGTH_SHORT).show();
            return;
        }

        getActivity().getPackageManager();
        Intent intent = new Intent();
        intent.setClassName("com.zendazo.app_navictrl_sygic", "com.zendazo.app_navictrl_sygic.MainActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if ( (latitude != null) & (longitude != null) )
            intent.putExtra("latlong", new Address(latitude, longitude) )   ;
        intent.putExtra("package", Application.getInstance().getPackageName());
        // pass workstate to Sygic app (only once when we start)
        if (mConfigHelper.workstateViewEnabled())
        {
            try
            {
                intent.putExtra("workstate", driver.getObuWorkStatus());
            }
            catch (Exception e)
            {
                Log.e("Idem App", "Error getting driver-workstate", e);
            }
        }
        else // pass custom state to Navi-App
        {
            intent.putExtra("custom_status", driver.getCustomStatus());
        }
        // Views to display
        intent.putExtra("view_tours", mConfigHelper.viewToursEnabled());
        intent.putExtra("view_alarms", mConfigHelper.viewAlarmsEnabled());
        intent.putExtra("view_sysnotes", mConfigHelper.viewSysNotificationsEnabled());
        intent.putExtra("hide_sidebar", mConfigHelper.hideNaviSidebar());
        intent.putExtra("hide_langsel", mConfigHelper.hideLanguageSelection());

        readDayNightModeCfg();
        intent.putExtra("nightmode_enabled", bNightMode);
        intent.putExtra("nightmode_automatic", bDayNightAuto);

        startActivity(intent);
    }

    /**
     * Tour variant; a null or empty stop list is also refused, with the same no-WiFi toast.
     */
    public void showTourJobs(ArrayList<TourStop> tourStopList) {
        Driver driver = Application.getInstance().getDriver();
        ConfigHelper mConfigHelper = new ConfigHelper(driver);

        // abort here if no WLAN connected (except we are in DEMO mode) or there are no tour stops
        if (!mConfigHelper.isDemoToggleEnabled() && !mbConnected2WLAN
            || tourStopList == null || tourStopList.size() <= 0) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.sygic_no_wifi, Toast.LENGTH_SHORT).show();
            return;
        }

        getActivity().getPackageManager();
        Intent intent = new Intent();
        intent.setClassName("com.zendazo.app_navictrl_sygic", "com.zendazo.app_navictrl_sygic.MainActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The whole stop list travels inside the intent.
        intent.putExtra("myStopsList", tourStopList);
        intent.putExtra("package", Application.getInstance().getPackageName());
        // pass workstate to Sygic app (only once when we start)
        if (mConfigHelper.workstateViewEnabled())
        {
            try
            {
                intent.putExtra("workstate", driver.getObuWorkStatus());
            }
            catch (Exception e)
            {
                Log.e("Idem App", "Error getting driver-workstate", e);
            }
        }
        else // pass custom state to Navi-App
        {
            intent.putExtra("custom_status", driver.getCustomStatus());
        }
        // Views to display
        intent.putExtra("view_tours", mConfigHelper.viewToursEnabled());
        intent.putExtra("view_alarms", mConfigHelper.viewAlarmsEnabled());
        intent.putExtra("view_sysnotes", mConfigHelper.viewSysNotificationsEnabled());
        intent.putExtra("hide_sidebar", mConfigHelper.hideNaviSidebar());
        intent.putExtra("hide_langsel", mConfigHelper.hideLanguageSelection());

        readDayNightModeCfg();
        intent.putExtra("nightmode_enabled", bNightMode);
        intent.putExtra("nightmode_automatic", bDayNightAuto);

        startActivity(intent);
    }
}
