package eu.ralvara.app.helper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that launches the external navigation app with an explicit intent. It also tracks the
 * OBU communication state that gates the launch.
 */
public class CPIKHelper extends Fragment {
	
	/**
	 * Last state from CommunicationStatusEvent. It stays false until the first event arrives, so
	 * where the connection is checked, navigation is refused until then.
	 */
	private boolean mbConnected2Box = false;
	boolean bNightMode;
	boolean bDayNightAuto;
	
	//------------------------------------------------------------------------------
	@Override
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Retained, so the instance keeps its connection flag and EventBus registration across
		// activity recreation instead of starting at false again.
		setRetainInstance(true);
		//EventBus is needed for reading OBU comm state
		EventBus.getDefault().register(this);
    }
	
	//------------------------------------------------------------------------------
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Guarded so a destroy without a matching registration never calls unregister.
		if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
	}
	
	//------------------------------------------------------------------------------
	public void onEventMainThread(CommunicationStatusEvent event) 
	{
		// Delivered on the main thread by EventBus's method naming, so the flag is only written
		// there. Only an all-ok state counts as connected.
		mbConnected2Box = event.getCommunicationState().getAllOk();
    }

	//------------------------------------------------------------------------------
	private void readDayNightModeCfg()
	{
		// Needs getContext(), so call this only while attached. The night_manually default is
		// stored on first use, so the manufacturer-based default is fixed from then on and later
		// reads return the stored value.
		SharedPreferences defaultSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getContext());
		// Init the first preference setting for the night mode usage
		boolean bNightManuallyDefault = true;
		// Unfortunately the Application don't support light sensor
		// based day / night detection. So we explicitly switch the
		// NightModeStatus off
		// when we are running on a TomTom
		if (Build.MANUFACTURER.equals("TomTom"))
		{
			bNightManuallyDefault = false;
		}
		// First usage ...
		if (!defaultSharedPreferences.contains("night_manually")) // Initialize
																	// the
																	// setting
		{
			// Write the default value to the preference file (only done the first time)
			defaultSharedPreferences.edit()
					.putBoolean("night_manually", bNightManuallyDefault).commit();
		}
		// read out the settings
		bNightMode = defaultSharedPreferences.getBoolean
				("night_manually", bNightManuallyDefault); // The night mode flag
		// dayNight_auto is only read here; when absent it reads as false.
		bDayNightAuto = defaultSharedPreferences.getBoolean
				("dayNight_auto", false); // The day / night auto mode
	}
	
	//------------------------------------------------------------------------------
	// Call the Navi Application
	public void showNavigation(final String cpCountry, final String cpStreet, final String cpCity, final String cpZip)
	{
		// Start Navi only if connected to the BOX or we are running locally in Demo Mode in offline state
    	Application app = Application.getInstance();
    	Driver mDriver = app.getDriver();
		ConfigHelper cnfHelper =  new ConfigHelper(mDriver);
		// Launch gate: demo mode, a configuration that does not require the connection, or a
		// connected OBU. Otherwise a toast is shown and nothing starts.
		boolean bDemoMode = cnfHelper.isDemoToggleEnabled();

		// Navi may only be launched if we are connected or if we are in a offline mode (configuration setting)
		if(bDemoMode || !cnfHelper.checkConnectionForCpikNavi() ||mbConnected2Box)
    	{
    		// getActivity() is dereferenced, so the fragment must be attached.
    		PackageManager packageManager = getActivity().getPackageManager();
            Intent intent = new Intent();
            intent.setClassName("com.zendazo.navictrl_alk",
            		"com.zendazo.navictrl_alk.NaviCtrl_ALK");
            // REORDER_TO_FRONT brings an existing instance of the navigation activity forward
            // instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            
            Bundle b = new Bundle();
            //Set the requesting package
            b.putString("package", Application.getInstance().getPackageName());	
            
            //Add driver state to bundle
    		if (cnfHelper.workstateViewEnabled()) {
    			// A failing work-status read only drops the "workstate" key; the launch continues.
    			try {
    				b.putInt("workstate", mDriver.getObuWorkStatus());
    			} catch (Exception e) {
    				Log.e("Fleet App", "Error getting driver-workstate", e);
    			}
    		} else {
    			// Configuration decides whether "workstate" or "custom_status" is sent.
    			b.putString("custom_status", mDriver.getCustomStatus());
    		}
    		
    		//Set bools for controlling behavior in navi
    		b.putBoolean("view_tours", cnfHelper.viewToursEnabled());
    		b.putBoolean("view_alarms", cnfHelper.viewAlarmsEnabled());
    		b.putBoolean("view_sysnotes", cnfHelper.viewSysNotificationsEnabled());
    		b.putBoolean("hide_sidebar", cnfHelper.hideNaviSidebar());
    		b.putBoolean("hide_langsel", cnfHelper.hideLanguageSelection());
    		
    		//Add NightMode Infos to the Navi-Bundle
			readDayNightModeCfg();
			// The preferences are re-read right before use, so changes made since the last launch
			// are sent.
			b.putBoolean("nightmode_enabled", bNightMode);
			b.putBoolean("nightmode_automatic", bDayNightAuto);
			
    		//Navi is only allowed to start when there is a route or a destination to navigate to
    		//In order just to bring the navi to front there must not be any new destination in the bundle
    		b.putString("name", "RDestAdr");
    		// The "name" key tags the payload kind: RDestAdr with address fields here, RDestCoord
    		// with coordinates, StopList with a serialized stop list.
    		b.putString("street", cpStreet);
    		b.putString("zip", cpZip);
    		b.putString("city", cpCity);
    		b.putString("country", cpCountry);
    		intent.putExtras(b);
    		
            long apps = 0;
            if (packageManager != null)
            {
	            // Resolving first avoids the ActivityNotFoundException that startActivity throws
	            // for an explicit intent with no matching activity. A null PackageManager leaves
	            // apps at 0 and shows the not-installed toast.
	            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	            apps = list.size();
            }
            
            if (apps>0L) {
                startActivity(intent);
            }
            else {
           	   Toast toast = Toast.makeText(getActivity().getApplicationContext(), 
           			   R.string.navi_not_installed ,Toast.LENGTH_SHORT);
           		toast.show();
            }
    	}
    	else
    	{
    		// Toast with notification
    		Toast toast = Toast.makeText(getActivity().getApplicationContext(), 
          			   R.string.navi_not_available_obu ,Toast.LENGTH_SHORT);
      	    toast.show();
    	}
	}

	//------------------------------------------------------------------------------
	// Call the Navi Application
	public void showNavigation(
			final Double cpLat, 
			final Double cpLon)
	{
		// Start Navi only if connected to the BOX or we are running locally in Demo Mode in offline state
    	Application app = Application.getInstance();
		Driver mDriver = app.getDriver();
		ConfigHelper cnfHelper =  new ConfigHelper(mDriver);
		boolean bDemoMode = cnfHelper.isDemoToggleEnabled();

		// Navi may only be launched if we are connected or if we are in a offline mode (configuration setting)
		if(bDemoMode || !cnfHelper.checkConnectionForCpikNavi() ||mbConnected2Box)
    	{
    		PackageManager packageManager = getActivity().getPackageManager();
            Intent intent = new Intent();
            intent.setClassName("com.zendazo.navictrl_alk",
            		"com.zendazo.navictrl_alk.NaviCtrl_ALK");
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            
            Bundle b = new Bundle();
            //Set the requesting package
            b.putString("package", Application.getInstance().getPackageName());	
            
            //Add driver state to bundle
    		if (cnfHelper.workstateViewEnabled()) {
    			try {
    				b.putInt("workstate", mDriver.getObuWorkStatus());
    			} catch (Exception e) {
    				Log.e("Fleet App", "Error getting driver-workstate", e);
    			}
    		} else {
    			b.putString("custom_status", mDriver.getCustomStatus());
    		}
    		
    		//Set bools for controlling behavior in navi
    		b.putBoolean("view_tours", cnfHelper.viewToursEnabled());
    		b.putBoolean("view_alarms", cnfHelper.viewAlarmsEnabled());
    		b.putBoolean("view_sysnotes", cnfHelper.viewSysNotificationsEnabled());
    		b.putBoolean("hide_sidebar", cnfHelper.hideNaviSidebar());
    		b.putBoolean("hide_langsel", cnfHelper.hideLanguageSelection());
    		
    		//Add NightMode Infos to the Navi-Bundle
			readDayNightModeCfg();
			b.putBoolean("nightmode_enabled", bNightMode);
			b.putBoolean("nightmode_automatic", bDayNightAuto);
			
    		//Navi is only allowed to start when there is a route or a destination to navigate to
    		//In order just to bring the navi to front there must not be any new destination in the bundle
    		if (cpLat != null && cpLon != null)
    		{
    		// Both coordinates must be non-null. They are sent as Double.toString text, e.g.
    		// 48.1372 becomes "48.1372".
    		b.putString("name", "RDestCoord");
    		b.putString("lat", cpLat.toString());
    		b.putString("lon", cpLon.toString());
    		}
    		else
    		{
    			// An empty name carries no destination, so this launch only brings the navigation
    			// app forward.
    			b.putString("name", "");
    		}
    		intent.putExtras(b);
            long apps = 0;
            if (packageManager != null)
            {
	            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	            apps = list.size();
            }
            
            if (apps>0L) {
                startActivity(intent);
            }
            else {
           	   Toast toast = Toast.makeText(getActivity().getApplicationContext(), 
           			   R.string.navi_not_installed ,Toast.LENGTH_SHORT);
           		toast.show();
            }
    	}
    	else
    	{
    		// Toast with notification
    		Toast toast = Toast.makeText(getActivity().getApplicationContext(), 
          			   R.string.navi_not_available_obu ,Toast.LENGTH_SHORT);
      	    toast.show();
    	}
	}
	

	//------------------------------------------------------------------------------
	public void showTourJobs(ArrayList<TourStop> aTourStops)
	{
		// Start Navi only if connected to the BOX or we are running locally in Demo Mode in offline state
    	Application app = Application.getInstance();
		Driver mDriver = app.getDriver();
		ConfigHelper cnfHelper =  new ConfigHelper(mDriver);
		boolean bDemoMode = cnfHelper.isDemoToggleEnabled();

		// Navi may only be launched if we are connected or if we are in a offline mode (configuration setting)
		if(bDemoMode || !cnfHelper.checkConnectionForCpikNavi() ||mbConnected2Box)
    	{
			// We need some data to run in the Navi
			if( aTourStops == null || aTourStops.size() <= 0) // There is no Stop/Task object
			{
	    		// Toast with notification
	    		Toast toast = Toast.makeText(getActivity().getApplicationContext(), 
	          			   R.string.navi_not_available_obu ,Toast.LENGTH_SHORT);
	      	    toast.show();
			}
			else	// There are Stops/Tasks objects
			{
	    		PackageManager packageManager = getActivity().getPackageManager();
	            Intent intent = new Intent();
	            intent.setClassName("com.zendazo.navictrl_alk",
	            		"com.zendazo.navictrl_alk.NaviCtrl_ALK");
	            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	            
	            Bundle b = new Bundle();
	            //Set the requesting package
	            b.putString("package", Application.getInstance().getPackageName());	
	            
	            //Add driver state to bundle
	    		if (cnfHelper.workstateViewEnabled()) {
	    			try {
	    				b.putInt("workstate", mDriver.getObuWorkStatus());
	    			} catch (Exception e) {
	    				Log.e("Fleet App", "Error getting driver-workstate", e);
	    			}
	    		} else {
	    			b.putString("custom_status", mDriver.getCustomStatus());
	    		}
	    		
	    		//Set bools for controlling behavior in navi
	    		b.putBoolean("view_tours", cnfHelper.viewToursEnabled());
	    		b.putBoolean("view_alarms", cnfHelper.viewAlarmsEnabled());
	    		b.putBoolean("view_sysnotes", cnfHelper.viewSysNotificationsEnabled());
	    		b.putBoolean("hide_sidebar", cnfHelper.hideNaviSidebar());
	    		b.putBoolean("hide_langsel", cnfHelper.hideLanguageSelection());
	    		
	    		//Add NightMode Infos to the Navi-Bundle
				readDayNightModeCfg();
				b.putBoolean("nightmode_enabled", bNightMode);
				b.putBoolean("nightmode_automatic", bDayNightAuto);
				
	    		//Navi is only allowed to start when there is a route or a destination to navigate to
	    		//In order just to bring the navi to front there must not be any new destination in the bundle
	    		b.putString("name", "StopList");
	    		// The list is put as a Serializable, so every TourStop in it must be serializable
	    		// when the bundle is written.
	    		b.putSerializable("myStopsList", aTourStops);
	    		intent.putExtras(b);
	            long apps = 0;
	            
	            // Start the activity if possible
	            if (packageManager != null)
	            {
		            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		            apps = list.size();
	            }
	            
	            if (apps>0L) {
	                startActivity(intent);
	            }
	            else {
	           	   Toast toast = Toast.makeText(getActivity().getApplicationContext(), 
	           			   R.string.navi_not_installed ,Toast.LENGTH_SHORT);
	           		toast.show();
	            }
			}
    	}
    	else
    	{
    		// Toast with notification
    		Toast toast = Toast.makeText(getActivity().getApplicationContext(), 
          			   R.string.navi_not_available_obu ,Toast.LENGTH_SHORT);
      	    toast.show();
    	}
	}

}
