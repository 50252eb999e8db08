/*
 * Decides, on any broadcast it receives, whether to bring up the app's main screen. It compares a
 * stored service class name against the services the ActivityManager reports as running. If no
 * name is stored, or that service is not running, it tries to start the app's main entry activity,
 * subject to a boolean preference and the platform level.
 */
package eu.ralvara.app.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solmetor.app.android.core.helper.IntentHelper;

public class BootReceiver extends BroadcastReceiver {

	/**
	 * Preference key for a service class name. The name must equal ComponentName.getClassName
	 * exactly, including the package, to count as running.
	 */
	public static final String SERVICE_CLASSNAME = "service_classname";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Idem App", "BOOT_COMPLETED received");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String serviceClass = prefs.getString(SERVICE_CLASSNAME, null);
		Log.d("Idem App", "ServiceClassName: " + serviceClass);
		if (serviceClass != null) {
			if (!isMyServiceRunning(serviceClass, context)) {
				launchActivity(context);
			}
		} else {
			launchActivity(context);
		}

	}

	private void launchActivity(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean launchOnBoot = prefs.getBoolean("launch.on.boot", false);

		// Starts nothing unless launch.on.boot is true (it reads as false when unset) and the
		// device runs API level 28 or lower.
		if (launchOnBoot && Build.VERSION.SDK_INT <= 28) {
			String vendorAppPackage = context.getPackageName();
			// The intent is built for this app's own package; a null result means no launch is
			// attempted.
			Intent launchVendorAppIntent = IntentHelper.makeAppMainEntryIntent(context, vendorAppPackage);

			if (launchVendorAppIntent != null) {
				try {
					context.startActivity(launchVendorAppIntent);
				} catch (Exception e) {

				}
			}
		}
	}

	private boolean isMyServiceRunning(String serviceClass, Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for the whole list, and the first matching entry ends the search.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
