/*
 * Static helpers shared by the app's screens: they pick and start an external navigation
 * integration, start a remote-update companion, render the driver's working-time values into text
 * and timer views, classify tour stops for icons, filter and remove alerts, and build display
 * strings for vehicles, trailers and installed package versions. findInstalledNavigation is the
 * hub of the navigation path: each launchNavigation overload and showJobsInNavi calls it and
 * switches on the returned id string, so the id constants declared at the top must stay equal to
 * those switch labels. The timer renderers read the driver's DrivingTime snapshot, turn it into
 * milliseconds through the private calc helpers (which add the wall-clock time elapsed since the
 * snapshot's request timestamp), and format the result with formatDuration. Within this file the
 * two non-final static flags are written only by readDayNightModeCfg.
 */
package eu.ralvara.app.helper;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.torlerel.rt.core.util.StringUtils;
import com.google.android.material.snackbar.Snackbar;
import com.zendazo.navi.common.IntentType;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.FragmentInteraction;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.widget.TimerView;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Alert;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.DrivingTime;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

public class Common {
	/**
	 * Id that findInstalledNavigation returns when no companion package is found but the driver
	 * config asks for server navigation requests; the two constants below are the request kinds
	 * passed right after the action type, geo for a coordinate pair and adr for an address.
	 */
	public static final String navi_id_svr_navi_req = "svr_navi_req";
	public static final String svr_navi_req_geo = "geo_req";
	public static final String svr_navi_req_adr = "adr_req";

    /**
     * Ids returned by findInstalledNavigation and used as case labels in the launch methods, so
     * changing a value here changes what the detection returns and what the switches match
     * together.
     */
    public static final String navi_id_cpik = "cpik";
    public static final String navi_id_sygic = "sygic";
    public static final String navi_id_tomtom = "tomtom";
    public static final String navi_id_tomtom_fleetboard = "tomtom_fleetboard";

    /**
     * Day/night flags cached from default shared preferences by readDayNightModeCfg; they stay
     * false until that method has run.
     */
    static boolean bDayNightAuto;
	static boolean bNightMode;

    /**
     * Seeds night_manually on the first run, so that other readers of the preferences find a
     * stored value, then caches both flags. The default is night mode except when
     * Build.MANUFACTURER equals the literal checked below. commit() writes synchronously, so the
     * value is stored before the read that follows it.
     */
    private static void readDayNightModeCfg(Context ctx) {
    	SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(ctx);
    	boolean bDefaultNight = true;
    	if (Build.MANUFACTURER.equals("TomTom")) bDefaultNight = false;
    	if (!shp.contains("night_manually"))
    		shp.edit().putBoolean("night_manually", bDefaultNight).commit();
    	bNightMode = shp.getBoolean("night_manually", bDefaultNight);
    	bDayNightAuto = shp.getBoolean("dayNight_auto", false);
	}

	/**
	 * Opens the dialer with ACTION_DIAL, so no call is placed without the user, using the first
	 * phone-like run that extractPhoneNumber finds. If no activity resolves the intent, the method
	 * returns silently with no message. A null phoneno becomes an empty number, giving the bare
	 * "tel:" URI.
	 */
	public static void call(Context ctx, String phoneno) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + extractPhoneNumber(phoneno)));

		if (ctx.getPackageManager().resolveActivity(intent, 0) != null) {
			ctx.startActivity(intent);
		}
	}

	/**
	 * Returns the first span matched by the platform phone pattern, so surrounding labels are
	 * dropped, e.g. "Tel: +49 171 555 0100 (mobile)" gives "+49 171 555 0100". A string with no
	 * match is returned unchanged rather than emptied, and null becomes an empty string.
	 */
	public static String extractPhoneNumber(String numberString) {
		if (numberString == null) {
			return "";
		}

		Matcher m = Patterns.PHONE.matcher(numberString);

		if (m.find()) {
			return numberString.substring(m.start(), m.end());
		} else {
			return numberString;
		}
	}

	/**
	 * Compares by unique id against the first unfinished stop of the tour, so a different object
	 * for the same stop still counts as active; a null tour, a null stop or a tour whose stops are
	 * all final give false.
	 */
	public static boolean isActiveStop(Tour tour, TourStop stop) {
		TourStop activeStop = getActiveStop(tour);
		return activeStop != null && stop != null && stop.getUniqueId().equals(activeStop.getUniqueId());
	}

	/**
	 * Walks the stops in list order and returns the first one not in a final state, so "active" is
	 * positional: stops [final, open, open] yield the second. A null tour, or all stops final,
	 * give null.
	 */
	public static TourStop getActiveStop(Tour tour) {
		if (tour != null) {
			for (TourStop stop : eu.ralvara.common.helper.Common.nonNullIterable(tour.getStops())) {
				if (!stop.isInFinalState())
					return stop;
			}
		}
		return null;
	}

	/**
	 * True either for a device whose upper-cased model equals the second literal, or for an
	 * emulator model string whose default display reports exactly 1536 by 624 pixels; any other
	 * size on that emulator gives false. The display is read through the Application singleton, so
	 * no Context parameter is needed.
	 */
	public static boolean isFleetboardHub() {
		if (Build.MODEL.toUpperCase().equals("ANDROID SDK BUILT FOR X86")) {
			WindowManager windowManager = (WindowManager) Application.getInstance().getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			// Both orders are accepted so the check holds whether the screen is currently portrait
			// or landscape.
			if ((size.x == 1536 && size.y == 624) || (size.y == 1536 && size.x == 624)) {
				return true;
			}
			return false;
		}
		if (Build.MODEL.toUpperCase().equals("TOMTOM HUB")) {
			return true;
		}
		return false;
	}

	/**
	 * Applies the first rule that matches: model listed in the portrait whitelist resource, model
	 * in the landscape whitelist, the tablet resource flag, isFleetboardHub, else portrait. The
	 * model is upper-cased before the lookup, so whitelist entries must be written in upper case
	 * to match. Because the portrait list is checked first, a model listed in both lists ends up
	 * portrait.
	 */
	public static void forceOrientation(Activity activity) {
		if (Arrays.asList(activity.getResources().getStringArray(R.array.portrait_whitelist)).contains(Build.MODEL.toUpperCase())) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (Arrays.asList(activity.getResources().getStringArray(R.array.landscape_whitelist)).contains(Build.MODEL.toUpperCase())) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else if (activity.getResources().getBoolean(R.bool.is_tablet)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else if (isFleetboardHub()) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * True only for an id that needs something on the device, an installed companion or the
	 * fleetboard hardware id; the server-request mode and the empty id, meaning nothing was found,
	 * both give false.
	 */
	public static boolean isNaviInstalledOnDevice(Context ctx) {
		String navi = findInstalledNavigation(ctx);
		return !StringUtils.isEmpty(navi) && !navi_id_svr_navi_req.equals(navi);
	}

	/**
	 * Resolves the integration in fixed priority: three companion packages probed in order, then
	 * the driver config's server-request switch, then its fleetboard-hardware switch, else an
	 * empty string. The first hit wins, so a device with the first two packages installed reports
	 * navi_id_cpik. Each call queries the package manager and builds a fresh ConfigHelper, so
	 * callers always see the current installation and config instead of a cached answer.
	 */
	public static String findInstalledNavigation(Context ctx) {
		PackageManager pm = ctx.getPackageManager();

		if (isAppInstalled(pm, "com.zendazo.navictrl_alk"))
			return navi_id_cpik;
		else if (isAppInstalled(pm, "com.zendazo.app_navictrl_sygic"))
			return navi_id_sygic;
		else if (isAppInstalled(pm, "com.zendazo.app_navictrl_tomtom"))
			return navi_id_tomtom;

		// Reached only when none of the companion packages is installed; the config comes from the
		// driver currently held by the Application singleton.
		Driver driver = Application.getInstance().getDriver();
		ConfigHelper config = new ConfigHelper(driver);
		if (config.useSvrNaviReq()) {
			return navi_id_svr_navi_req;
		}

		if (config.isFleetboardHardware()) {
			return navi_id_tomtom_fleetboard;
		}

		return "";
	}

	/**
	 * getPackageInfo serves as an existence probe: it throws NameNotFoundException for an unknown
	 * package, and every exception here is read as not installed.
	 */
	private static boolean isAppInstalled(PackageManager pm, String packageName) {
		try {
			pm.getPackageInfo(packageName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The flavor-specific name only changes the package part of the component; the class names
	 * built below always use the base package as prefix.
	 */
	private final static String remote_update_package = "com.zendazo.remoteupdate";
	private final static String remote_update_package_koegel = remote_update_package + ".koegel";

	/**
	 * Only the exact string "koegel" selects the suffixed package; null and every other flavor get
	 * the base package.
	 */
	public static String getRemoteUpdatePackageName(@Nullable String flavor) {
		if ("koegel".equals(flavor))
			return remote_update_package_koegel;
		return remote_update_package;
	}

	/**
	 * Prefers starting the remote-update CheckService. Only when no usable service is found does
	 * it fall back to opening the remote-update MainActivity, and that happens once while the
	 * started_remote_update preference stays set. bAutoLaunch reaches the activity as the
	 * IsAutoLaunch extra only when it is true. On O and later the service is started as a
	 * foreground service, so it has to call startForeground soon after it starts.
	 */
	public static void launchRemoteUpdateService(Context ctx, boolean bAutoLaunch, @Nullable String flavor) {
		PackageManager pm = ctx.getPackageManager();
		// Start remote update
		long nCnt = 0 ;
		Intent intentSvr = new Intent() ;
		intentSvr.setClassName(getRemoteUpdatePackageName(flavor), remote_update_package + ".CheckService");
		intentSvr.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (pm != null) {
			// With an explicit class name and MATCH_DEFAULT_ONLY, the list holds the CheckService
			// entry when that package is installed and is empty otherwise.
			List<ResolveInfo> apps = pm.queryIntentServices(intentSvr, PackageManager.MATCH_DEFAULT_ONLY);
			if (apps != null) {
				nCnt = apps.size() ;
				// a single match that is not exported cannot be started
				if (nCnt == 1)
					if (!apps.get(0).serviceInfo.exported)
						nCnt = 0 ;
			}
		}
		
		if (nCnt > 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ctx.startForegroundService(intentSvr);				
			} else {
				ctx.startService(intentSvr);	
			}
		}
		else {
			// The fallback opens the UI only if it was never opened before, tracked by a flag in
			// default shared preferences.
			final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
			boolean bRemoteUpdateStarted = sharedPref.getBoolean("started_remote_update", false) ;
			
			if (!bRemoteUpdateStarted) {
				Intent intentUi = new Intent() ;
				intentUi.setClassName(getRemoteUpdatePackageName(flavor), remote_update_package + ".MainActivity");
				if (bAutoLaunch) {
					Bundle extras = new Bundle();
					extras.putBoolean("IsAutoLaunch", bAutoLaunch);
					intentUi.putExtras(extras);
				}
				intentUi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (pm != null) {
					// nCnt is overwritten with the activity match count, so the check below
					// reflects the activity lookup rather than the service lookup.
					nCnt = pm.queryIntentActivities(intentUi, PackageManager.MATCH_DEFAULT_ONLY).size();
				}
				
				if (nCnt > 0) {
					// The flag is written synchronously before the launch, so a later call sees it
					// even if startActivity throws.
					SharedPreferences.Editor sharedEdit = sharedPref.edit();
					sharedEdit.putBoolean("started_remote_update", true);
					sharedEdit.commit();

					ctx.startActivity(intentUi);			
				}
			}
			// Also reached when the UI was opened on an earlier run, because nCnt then keeps the 0
			// from the service lookup.
			if (nCnt <= 0) {
				Log.d("Idem App", "failed to find idem remoteupdate -> no autostart") ;	
			}
		}
	}

	/**
	 * Starts guidance to an address through whichever integration findInstalledNavigation reports,
	 * passing country, street, city and zip separately so each integration builds its own
	 * destination. The branches for specific integrations cast ctx to Activity, FragmentActivity
	 * or ServiceConnectedActivity, so those paths need ctx to be such an activity. The empty id
	 * falls to the default case and only shows a toast.
	 */
	public static void launchNavigation(Context ctx, String country, String street, String city, String zip) {
		String navi = findInstalledNavigation(ctx);
		switch(navi) {
			case "google":
				// The daddr query holds street, city and zip but not country. If no activity
				// resolves the intent restricted to the maps package, the store page for that
				// package is opened instead.
				String googleUrl = String.format(Locale.US, "http://maps.google.com/maps?daddr=%1$s, %2$s %3$s", street, city, zip);
				Intent googleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleUrl));
				googleIntent.setPackage("com.google.android.apps.maps");
				if (googleIntent.resolveActivity(ctx.getPackageManager()) != null) {
					ctx.startActivity(googleIntent);
				} else {
					ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps")));
				}
				break;
			case "copilot":
				// Here country fills the state parameter of the query.
				String copilotUrl = String.format(Locale.US, "http://www.copilotlive.com/copilot/android?type=LOCATION&action=GOTO&address=%1$s&city=%2$s&state=%3$s&zip=%4$s", street, city, country, zip);
				Intent copilotIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(copilotUrl));
				copilotIntent.setPackage("com.alk.copilot.mapviewer");
				if (copilotIntent.resolveActivity(ctx.getPackageManager()) != null) {
					ctx.startActivity(copilotIntent);
				} else {
					ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alk.copilot.mapviewer")));
				}
				break;
			// Sends an explicit start to the companion's NaviControlService carrying the address
			// parts plus a snapshot of driver state and config switches, so the companion can
			// shape its own screen. The key names must match what that service reads; the same
			// extras block is repeated in the other navi_id_tomtom branches.
			case navi_id_tomtom:
				Intent naviStartIntent = new Intent();
				naviStartIntent.setClassName("com.zendazo.app_navictrl_tomtom", "com.zendazo.app_navictrl_tomtom.NaviControlService");
				naviStartIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				naviStartIntent.putExtra("package", Application.getInstance().getPackageName());
				naviStartIntent.putExtra("showNavigation", true);

				naviStartIntent.putExtra("street", street);
				naviStartIntent.putExtra("zip", zip);
				naviStartIntent.putExtra("city", city);
				naviStartIntent.putExtra("country", country);

				// A driver must be present here: getCustomStatus is called on it directly, while a
				// failure of the workstate lookup is caught and only leaves that extra out.
				Driver driver = Application.getInstance().getDriver();
				ConfigHelper config = new ConfigHelper(driver);
				// Exactly one of workstate or custom_status is attached, chosen by the config's
				// workstate-view switch.
				if(config.workstateViewEnabled()) {
					try {
						naviStartIntent.putExtra("workstate", driver.getObuWorkStatus());
					} catch (Exception e) {
						Log.e("Idem App", "Error getting driver-workstate", e);
					}
				} else {
					naviStartIntent.putExtra("custom_status", driver.getCustomStatus());
				}
				naviStartIntent.putExtra("view_tours", config.viewToursEnabled());
				naviStartIntent.putExtra("view_alarms", config.viewAlarmsEnabled());
				naviStartIntent.putExtra("view_sysnotes", config.viewSysNotificationsEnabled());

				naviStartIntent.putExtra("hide_sidebar", config.hideNaviSidebar());
				naviStartIntent.putExtra("hide_langsel", config.hideLanguageSelection());
				naviStartIntent.putExtra("view_temperatures", config.isTemperatureSurveillanceEnabled());
				naviStartIntent.putExtra("temp_ranges_enabled", config.areTemperatureRangesAvailable());
				naviStartIntent.putExtra("view_eco_assist", config.viewEcoAssistEnabled());

				// From O on, the platform limits background service starts, so
				// startForegroundService is used and the target has to promote itself with
				// startForeground.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					ctx.startForegroundService(naviStartIntent);
				} else {
					ctx.startService(naviStartIntent);
				}
				break;
			case navi_id_svr_navi_req:
				// A ctx that is not a ServiceConnectedActivity throws inside this try and is only
				// logged; the toast is then skipped.
				try {
					// After the type and request kind, the strings follow as country, street,
					// city, zip; the coordinate overload sends the geo kind with lat and lng
					// instead.
					DriverAction action = new DriverAction(null, DriverAction.Type.SVR_NAVI_REQ, Common.svr_navi_req_adr, country, street, city, zip);
					((ServiceConnectedActivity)ctx).sendMessage(MessageHelper.createMessage(action));
					Toast.makeText(ctx, R.string.toast_svr_navi_req, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Log.e("Idem App", "Error trying to request server navigation (driveraction)", e);
				}
				break;
            case navi_id_tomtom_fleetboard:
                // This path uses a broadcast on the proxy action instead of a service start, and
                // attaches only the address parts and flags set here, no driver state or config
                // switches.
                Intent fleetboardIntent = new Intent("com.zendazo.action.proxy.NOTIFICATION");
                fleetboardIntent.putExtra("type", IntentType.START_NAVI_TOMTOM);
                fleetboardIntent.putExtra("package", Application.getInstance().getPackageName());
                fleetboardIntent.putExtra("showNavigation", true);
                fleetboardIntent.putExtra("street", street);
                fleetboardIntent.putExtra("zip", zip);
                fleetboardIntent.putExtra("city", city);
                fleetboardIntent.putExtra("country", country);
                // The broadcast reaches only receivers that hold the NAVI_INTERFACE permission.
                // Every fleetboard branch sends the same action and type START_NAVI_TOMTOM.
                ctx.sendBroadcast(fleetboardIntent, "com.zendazo.permission.NAVI_INTERFACE");
                break;
            case navi_id_sygic:
				// Guarded by a build resource flag; with the flag off, only a snackbar appears on
				// the activity's content view. With it on, the helper fragment must already be
				// registered under the tag "sygic-helper" in ctx's fragment manager, since
				// findFragmentByTag returns null for an unknown tag.
				if(!ctx.getResources().getBoolean(R.bool.use_sygic_navigation)) {
					Common.showIdemColoredSnackbar(((Activity)ctx).findViewById(android.R.id.content), "Sygic integration is not integrated in this app!", Snackbar.LENGTH_SHORT);
				} else {
					SygicHelper sygicHelper = (SygicHelper) ((FragmentActivity) ctx).getSupportFragmentManager().findFragmentByTag("sygic-helper");
					sygicHelper.showNavigation(country, street, city, zip);
				}
				break;
            case navi_id_cpik:
				// Same guard pattern as the navi_id_sygic branch, with its own build flag and the
				// fragment tag "cpik-helper".
				if(!ctx.getResources().getBoolean(R.bool.use_alk_cpik_navigation)) {
					Common.showIdemColoredSnackbar(((Activity)ctx).findViewById(android.R.id.content), "Copilot CPIK integration is not integrated in this app!", Snackbar.LENGTH_SHORT);
				} else {
					CPIKHelper cpikHelper = (CPIKHelper) ((FragmentActivity) ctx).getSupportFragmentManager().findFragmentByTag("cpik-helper");
					cpikHelper.showNavigation(country, street, city, zip);
				}
				break;
            default:
                // Reached for the empty id, that is, no companion package and neither config
                // switch set.
                Toast.makeText(ctx, R.string.navi_not_installed, Toast.LENGTH_SHORT).show();
                break;
		}
	}

    /**
     * Hands a list of tour stops to the active integration. Only the navi_id_sygic and
     * navi_id_cpik branches pass the stops on; the navi_id_tomtom branch sends just the state and
     * config extras, and the fleetboard branch only the proxy broadcast. A null list makes the
     * navi_id_tomtom and navi_id_sygic branches do nothing, while navi_id_cpik checks its build
     * flag first and may still show its snackbar.
     */
    public static void showJobsInNavi(Context ctx, ArrayList<TourStop> tourStops) {
        String navi = findInstalledNavigation(ctx);
        switch (navi) {
            case navi_id_tomtom:
                if (tourStops != null) {
                    Intent naviIntent = new Intent();
                    naviIntent.setClassName("com.zendazo.app_navictrl_tomtom", "com.zendazo.app_navictrl_tomtom.NaviControlService");
                    naviIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    naviIntent.putExtra("package", Application.getInstance().getPackageName());
                    naviIntent.putExtra("showNavigation", true);

                    Driver driver = Application.getInstance().getDriver();
				    ConfigHelper config = new ConfigHelper(driver);
				    if(config.workstateViewEnabled()) {
						try {
							naviIntent.putExtra("workstate", driver.getObuWorkStatus());
						} catch (Exception e) {
							Log.e("Idem App", "Error getting driver-workstate", e);
						}
					} else {
						naviIntent.putExtra("custom_status", driver.getCustomStatus());
					}
				    naviIntent.putExtra("view_tours", config.viewToursEnabled());
					naviIntent.putExtra("view_alarms", config.viewAlarmsEnabled());
					naviIntent.putExtra("view_sysnotes", config.viewSysNotificationsEnabled());

					naviIntent.putExtra("hide_sidebar", config.hideNaviSidebar());
					naviIntent.putExtra("hide_langsel", config.hideLanguageSelection());
					naviIntent.putExtra("view_temperatures", config.isTemperatureSurveillanceEnabled());
					naviIntent.putExtra("temp_ranges_enabled", config.areTemperatureRangesAvailable());
					naviIntent.putExtra("view_eco_assist", config.viewEcoAssistEnabled());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ctx.startForegroundService(naviIntent);
                    } else {
                        ctx.startService(naviIntent);
                    }
                }
                break;
            // This mode has no job-list request, so only a not-supported toast is shown.
            case navi_id_svr_navi_req:
                Toast.makeText(ctx, ctx.getResources().getString(R.string.feature_not_supported_toast), Toast.LENGTH_LONG).show();
                break;
            case navi_id_tomtom_fleetboard:
                Intent fleetboardIntent = new Intent("com.zendazo.action.proxy.NOTIFICATION");
                fleetboardIntent.putExtra("type", IntentType.START_NAVI_TOMTOM);
                fleetboardIntent.putExtra("package", Application.getInstance().getPackageName());
                fleetboardIntent.putExtra("showNavigation", true);
                ctx.sendBroadcast(fleetboardIntent, "com.zendazo.permission.NAVI_INTERFACE");
                break;
            case navi_id_sygic:
                if (tourStops != null) {
                	if(!ctx.getResources().getBoolean(R.bool.use_sygic_navigation)) {
						Common.showIdemColoredSnackbar(((Activity)ctx).findViewById(android.R.id.content), "Sygic integration is not integrated in this app!", Snackbar.LENGTH_SHORT);
					} else {
						SygicHelper sygicHelper = (SygicHelper) ((FragmentActivity) ctx).getSupportFragmentManager().findFragmentByTag("sygic-helper");
						sygicHelper.showTourJobs(tourStops);
					}
                }
                break;
            case navi_id_cpik:
            	if(!ctx.getResources().getBoolean(R.bool.use_alk_cpik_navigation)) {
					Common.showIdemColoredSnackbar(((Activity)ctx).findViewById(android.R.id.content), "Copilot CPIK integration is not integrated in this app!", Snackbar.LENGTH_SHORT);
				} else {
					if (tourStops != null) {
						CPIKHelper cpikHelper = (CPIKHelper) ((FragmentActivity) ctx).getSupportFragmentManager().findFragmentByTag("cpik-helper");
						cpikHelper.showTourJobs(tourStops);
					}
				}
				break;
            // Unlike launchNavigation, the no-integration case shows a snackbar, which needs ctx
            // to be an Activity for the cast.
            default:
                Common.showIdemColoredSnackbar(((Activity)ctx).findViewById(android.R.id.content), "Show Tour Jobs only works with integrated Copilot Navigation.", Snackbar.LENGTH_SHORT);
        }
    }

	/**
	 * Same dispatch as the address overload, but the destination is a coordinate pair.
	 */
	public static void launchNavigation(Context ctx, double lat, double lng) {
		String navi = findInstalledNavigation(ctx);
		switch (navi) {

			case "google":
				// %1$.6f keeps six decimals, e.g. 48.137154 and 11.576124 give
				// daddr=48.137154,11.576124. Locale.US forces a dot as decimal separator, since a
				// comma locale would print 48,137154 and break the comma-separated pair.
				String googleUrl = String.format(Locale.US, "http://maps.google.com/maps?daddr=%1$.6f,%2$.6f", lat, lng);
				Intent googleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleUrl));
				googleIntent.setPackage("com.google.android.apps.maps");
				if (googleIntent.resolveActivity(ctx.getPackageManager()) != null) {
					ctx.startActivity(googleIntent);
				} else {
					ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps")));
				}
				break;
			case "copilot":
				// %f also prints six decimals, and Locale.US keeps the dot separator for the lat
				// and long parameters.
				String copilotUrl = String.format(Locale.US, "http://www.copilotlive.com/copilot/android?type=LOCATION&action=GOTO&lat=%1$f&long=%2$f", lat, lng);
				Intent copilotIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(copilotUrl));
				copilotIntent.setPackage("com.alk.copilot.mapviewer");
				if (copilotIntent.resolveActivity(ctx.getPackageManager()) != null) {
					ctx.startActivity(copilotIntent);
				} else {
					ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alk.copilot.mapviewer")));
				}
				break;
			case navi_id_tomtom:
				Intent naviIntent = new Intent();
				naviIntent.setClassName("com.zendazo.app_navictrl_tomtom", "com.zendazo.app_navictrl_tomtom.NaviControlService");
				naviIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// Coordinates travel as double extras; this branch sends no address keys.
				naviIntent.putExtra("lat", lat);
				naviIntent.putExtra("lng", lng);
				naviIntent.putExtra("showNavigation", true);
				naviIntent.putExtra("package", Application.getInstance().getPackageName());

				Driver driver = Application.getInstance().getDriver();
				ConfigHelper config = new ConfigHelper(driver);
				if(config.workstateViewEnabled()) {
					try {
						naviIntent.putExtra("workstate", driver.getObuWorkStatus());
					} catch (Exception e) {
						Log.e("Idem App", "Error getting driver-workstate", e);
					}
				} else {
					naviIntent.putExtra("custom_status", driver.getCustomStatus());
				}
				naviIntent.putExtra("view_tours", config.viewToursEnabled());
				naviIntent.putExtra("view_alarms", config.viewAlarmsEnabled());
				naviIntent.putExtra("view_sysnotes", config.viewSysNotificationsEnabled());

				naviIntent.putExtra("hide_sidebar", config.hideNaviSidebar());
				naviIntent.putExtra("hide_langsel", config.hideLanguageSelection());
				naviIntent.putExtra("view_temperatures", config.isTemperatureSurveillanceEnabled());
				naviIntent.putExtra("temp_ranges_enabled", config.areTemperatureRangesAvailable());
				naviIntent.putExtra("view_eco_assist", config.viewEcoAssistEnabled());

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					ctx.startForegroundService(naviIntent);
				} else {
					ctx.startService(naviIntent);
				}
				break;
			case navi_id_svr_navi_req:
				try {
					// Coordinates go out as Double.toString strings, which never depend on the
					// locale, e.g. 48.137154 stays "48.137154", followed by a null.
					DriverAction action = new DriverAction(null, DriverAction.Type.SVR_NAVI_REQ, Common.svr_navi_req_geo, Double.toString(lat), Double.toString(lng), null);
					((ServiceConnectedActivity)ctx).sendMessage(MessageHelper.createMessage(action));
					Toast.makeText(ctx, R.string.toast_svr_navi_req, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Log.e("Idem App", "Error trying to request server navigation (driveraction)", e);
				}
				break;
            case navi_id_tomtom_fleetboard:
                Intent fleetboardIntent = new Intent("com.zendazo.action.proxy.NOTIFICATION");
                fleetboardIntent.putExtra("type", IntentType.START_NAVI_TOMTOM);
                fleetboardIntent.putExtra("lat", lat);
                fleetboardIntent.putExtra("lng", lng);
                fleetboardIntent.putExtra("showNavigation", true);
                fleetboardIntent.putExtra("package", Application.getInstance().getPackageName());
                ctx.sendBroadcast(fleetboardIntent, "com.zendazo.permission.NAVI_INTERFACE");
                break;
            case navi_id_sygic:
            	if(!ctx.getResources().getBoolean(R.bool.use_sygic_navigation)) {
					Common.showIdemColoredSnackbar(((Activity)ctx).findViewById(android.R.id.content), "Sygic integration is not integrated in this app!", Snackbar.LENGTH_SHORT);
				} else {
					SygicHelper sygicHelper = (SygicHelper) ((FragmentActivity) ctx).getSupportFragmentManager().findFragmentByTag("sygic-helper");
					// The helper receives the doubles here, while the overload without a
					// destination passes null, null.
					sygicHelper.showNavigation(lat, lng);
            	}
                break;
			case navi_id_cpik:
				if(!ctx.getResources().getBoolean(R.bool.use_alk_cpik_navigation)) {
					Common.showIdemColoredSnackbar(((Activity)ctx).findViewById(android.R.id.content), "Copilot CPIK integration is not integrated in this app!", Snackbar.LENGTH_SHORT);
				} else {
					CPIKHelper cpikHelper = (CPIKHelper) ((FragmentActivity) ctx).getSupportFragmentManager().findFragmentByTag("cpik-helper");
					cpikHelper.showNavigation(lat, lng);
				}
				break;
			default:
				Toast.makeText(ctx, R.string.navi_not_installed, Toast.LENGTH_SHORT).show();
				break;
		}
	}

	/**
	 * Opens the integration without a destination. For navi_id_tomtom this sends the usual service
	 * start with no address or coordinate extras, plus the two extra keys view_temps and view_eco;
	 * the helpers for navi_id_sygic and navi_id_cpik get showNavigation(null, null).
	 */
	public static void launchNavigation(Context ctx) {
		String navi = Common.findInstalledNavigation(ctx);
		Intent intent;
		switch (navi) {
			case "google":
				// getLaunchIntentForPackage returns null for a missing package, hence the null
				// check before resolving; FLAG_ACTIVITY_NEW_TASK lets the start work from a
				// context that is not an activity.
				intent = ctx.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.maps");
				if (intent != null && intent.resolveActivity(ctx.getPackageManager()) != null) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(intent);
				} else {
					ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps")));
				}
				break;
			case "copilot":
				intent = ctx.getPackageManager().getLaunchIntentForPackage("com.alk.copilot.mapviewer");
				if (intent != null && intent.resolveActivity(ctx.getPackageManager()) != null) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(intent);
				} else {
					ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.alk.copilot.mapviewer")));
				}
				break;
			case navi_id_tomtom:
				intent = new Intent();
				intent.setClassName("com.zendazo.app_navictrl_tomtom", "com.zendazo.app_navictrl_tomtom.NaviControlService");
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("package", Application.getInstance().getPackageName());
				intent.putExtra("showNavigation", true);

				Driver driver = Application.getInstance().getDriver();
				ConfigHelper config = new ConfigHelper(driver);
				if(config.workstateViewEnabled()) {
					try {
						intent.putExtra("workstate", driver.getObuWorkStatus());
					} catch (Exception e) {
						Log.e("Idem App", "Error getting driver-workstate", e);
					}
				} else {
					intent.putExtra("custom_status", driver.getCustomStatus());
				}
				intent.putExtra("view_tours", config.viewToursEnabled());
				intent.putExtra("view_alarms", config.viewAlarmsEnabled());
				intent.putExtra("view_sysnotes", config.viewSysNotificationsEnabled());
				intent.putExtra("view_temps", config.viewTempMonitorActBtnEnabled());
				intent.putExtra("view_eco", config.viewEcoAssistEnabled());

				intent.putExtra("hide_sidebar", config.hideNaviSidebar());
				intent.putExtra("hide_langsel", config.hideLanguageSelection());
				intent.putExtra("view_temperatures", config.isTemperatureSurveillanceEnabled());
				intent.putExtra("temp_ranges_enabled", config.areTemperatureRangesAvailable());
				intent.putExtra("view_eco_assist", config.viewEcoAssistEnabled());

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					ctx.startForegroundService(intent);
				} else {
					ctx.startService(intent);
				}
				break;
			case navi_id_svr_navi_req:
				// Without a destination there is nothing to request from the server, so this mode
				// only reports that the feature is unsupported.
				Toast.makeText(ctx, ctx.getResources().getString(R.string.feature_not_supported_toast), Toast.LENGTH_LONG).show();
				break;
            case navi_id_tomtom_fleetboard:
                Intent fleetboardIntent = new Intent("com.zendazo.action.proxy.NOTIFICATION");
                fleetboardIntent.putExtra("type", IntentType.START_NAVI_TOMTOM);
                fleetboardIntent.putExtra("package", Application.getInstance().getPackageName());
                fleetboardIntent.putExtra("showNavigation", true);
                ctx.sendBroadcast(fleetboardIntent, "com.zendazo.permission.NAVI_INTERFACE");
                break;
            case navi_id_sygic:
				if(!ctx.getResources().getBoolean(R.bool.use_sygic_navigation)) {
					Common.showIdemColoredSnackbar(((Activity)ctx).findViewById(android.R.id.content), "Sygic integration is not integrated in this app!", Snackbar.LENGTH_SHORT);
				} else {
					SygicHelper sygicHelper = (SygicHelper) ((FragmentActivity) ctx).getSupportFragmentManager().findFragmentByTag("sygic-helper");
					sygicHelper.showNavigation(null, null);
				}
                break;
			case navi_id_cpik:
				if(!ctx.getResources().getBoolean(R.bool.use_alk_cpik_navigation)) {
					Common.showIdemColoredSnackbar(((Activity)ctx).findViewById(android.R.id.content), "Copilot CPIK integration is not integrated in this app!", Snackbar.LENGTH_SHORT);
				} else {
					CPIKHelper cpikHelper = (CPIKHelper) ((FragmentActivity) ctx).getSupportFragmentManager().findFragmentByTag("cpik-helper");
					cpikHelper.showNavigation(null, null);
				}
				break;
			default:
				Toast.makeText(ctx, R.string.navi_not_installed, Toast.LENGTH_SHORT).show();
				break;
		}
	}

	/**
	 * Reads the session driver id stored in default preferences under session.driver.id; null
	 * means no id was ever stored.
	 */
	public static String getLoggedInDriverId(Context ctx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sp.getString("session.driver.id", null);
	}

	/**
	 * Prefers the actual tour; without one, a tour id comes back only if the driver has exactly
	 * one tour, so zero or several tours give null. driver itself must not be null.
	 */
	public static String getCurrentTourId(Driver driver) {
		String currentTourId = null;

		if (driver.getActualTour() != null) {
			currentTourId = driver.getActualTour().getUniqueId();
		} else if (driver.getTours() != null && driver.getTours().size() == 1) {
			currentTourId = driver.getTours().get(0).getUniqueId();
		}

		return currentTourId;
	}

	/**
	 * Sets the text, and when asked the colour, from a WorkStateHelper built for the view's
	 * context. If the view, the driver or its driving-time data is missing, the view is left
	 * untouched and keeps whatever it showed before.
	 */
	public static void populateWorkstateView(TextView tvWorkstate, boolean colorize_text) {
		Driver driver = Application.getInstance().getDriver();


		if(tvWorkstate != null) {
			if(driver != null) {
				if(driver.getDrivingTimeData() != null) {
					WorkStateHelper wsHelper = WorkStateHelperFactory.createWorkStateHelper(tvWorkstate.getContext(), true);
					tvWorkstate.setText(wsHelper.getTitle());
					if (colorize_text)
						tvWorkstate.setTextColor(wsHelper.getWorkstateColor());
				}
			}
		}
	}

	/**
	 * Returns how long the current work state has lasted, in milliseconds. For TCO status 4 with a
	 * block-driving-used counter, or status 2 with a block-work-used counter, it takes the
	 * counter's minutes at snapshot time plus the wall-clock time since the snapshot request: 90
	 * min used and a snapshot 2 min old give 90*60,000 + 120,000 = 5,520,000 ms. Any other status
	 * uses the time since getStateSinceWithOffset, and missing data gives 0.
	 */
	private static long calcWorkStateTimeInternal(Driver driver) {
		long calculatedMS = 0;
		if (driver != null && driver.getDrivingTimeData() != null && driver.getDrivingTimeData().getTCOWorkStatus() != null && driver.getDrivingTimeData().getTimestampDataRequest() != null) {
			if (driver.getDrivingTimeData().getTCOWorkStatus() == 4 && driver.getDrivingTimeData().getBlockDrivingTimeUsed() != null) {
				calculatedMS = driver.getDrivingTimeData().getBlockDrivingTimeUsed() * 60 * 1000 + ((new Date()).getTime() - driver.getDrivingTimeData().getTimestampDataRequest());
			} else if (driver.getDrivingTimeData().getTCOWorkStatus() == 2 && driver.getDrivingTimeData().getBlockWorkUsed() != null) {
				calculatedMS = driver.getDrivingTimeData().getBlockWorkUsed() * 60 * 1000 + ((new Date()).getTime() - driver.getDrivingTimeData().getTimestampDataRequest());
			} else {
				if (driver.getDrivingTimeData().getStateSinceWithOffset() != null) {
					calculatedMS = System.currentTimeMillis() - driver.getDrivingTimeData().getStateSinceWithOffset();
				}
			}
		}
		return calculatedMS;
	}

	/**
	 * Returns milliseconds left in the current block: for status 4 the block-driving-left counter,
	 * for status 2 the block-work-left counter, each minus the time since the snapshot reduced by
	 * 1,000 ms. E.g. 30 min left and a snapshot 61 s old give 1,800,000 - (61,000 - 1,000) =
	 * 1,740,000 ms. Other statuses or missing fields give 0, and the result turns negative once
	 * the block is overrun.
	 */
	private static long calcBlockTimeLeftTimeInternal(Driver driver) {
		long calculatedDrivingTimeUntilBreak = 0;

		if (driver != null) {
			if (driver.getDrivingTimeData() != null && driver.getDrivingTimeData().getTCOWorkStatus() != null &&
					driver.getDrivingTimeData().getTCOWorkStatus() == 4 && driver.getDrivingTimeData().getBlockDrivingTimeLeft() != null && driver.getDrivingTimeData().getTimestampDataRequest() != null) {
				calculatedDrivingTimeUntilBreak = driver.getDrivingTimeData().getBlockDrivingTimeLeft() * 60 * 1000 - ((new Date()).getTime() - driver.getDrivingTimeData().getTimestampDataRequest() - 1000);
			}
			if (driver.getDrivingTimeData() != null && driver.getDrivingTimeData().getTCOWorkStatus() != null &&
					driver.getDrivingTimeData().getTCOWorkStatus() == 2 && driver.getDrivingTimeData().getBlockWorkTimeLeft() != null && driver.getDrivingTimeData().getTimestampDataRequest() != null) {
				calculatedDrivingTimeUntilBreak = driver.getDrivingTimeData().getBlockWorkTimeLeft() * 60 * 1000 - ((new Date()).getTime() - driver.getDrivingTimeData().getTimestampDataRequest() - 1000);
			}
		}

		return calculatedDrivingTimeUntilBreak;
	}

	/**
	 * Only status 4 counts the time since the snapshot down against today's remaining minutes; any
	 * other known status returns the snapshot value unchanged, e.g. 120 min left gives 7,200,000
	 * ms. A null status gives 0 even when the minutes are present.
	 */
	private static long calcDrivingTimeTodayLeftInternal(Driver driver) {
		long calculatedDrivingTimeTodayLeft = 0;

		if (driver != null && driver.getDrivingTimeData() != null && driver.getDrivingTimeData().getDrivingTimeTodayLeft() != null && driver.getDrivingTimeData().getTimestampDataRequest() != null) {
			if(driver.getDrivingTimeData().getTCOWorkStatus() != null) {
				if (driver.getDrivingTimeData().getTCOWorkStatus() == 4) {
					calculatedDrivingTimeTodayLeft = driver.getDrivingTimeData().getDrivingTimeTodayLeft() * 60 * 1000 - ((new Date()).getTime() - driver.getDrivingTimeData().getTimestampDataRequest());
				} else {
					calculatedDrivingTimeTodayLeft = driver.getDrivingTimeData().getDrivingTimeTodayLeft() * 60 * 1000;
				}
			}
		}

		return calculatedDrivingTimeTodayLeft;
	}

	/**
	 * Fills the three timer views inside parentView with the current work state and its duration.
	 * The ring level is that duration as a percentage of a fixed nine-hour scale: 4.5 h gives
	 * 16,200,000 * 100 / 32,400,000 = 50. The time text uses formatDuration without ceil, so
	 * partial minutes are dropped. If any of the three views is missing, nothing is changed.
	 */
	public static void populateWorkstateTimer(ViewGroup parentView) {
		Driver driver = Application.getInstance().getDriver();

		if (parentView != null && driver != null) {
			TimerView timerView = (TimerView) parentView.findViewById(R.id.timerCurrentStatus);
			TextView text = (TextView) parentView.findViewById(R.id.timerCurrentState);
			TextView time = (TextView) parentView.findViewById(R.id.timerCurrentTime);
			if (timerView != null && text != null && time != null) {
				WorkStateHelper wsHelper = WorkStateHelperFactory.createWorkStateHelper(parentView.getContext(), false);
				text.setText(wsHelper.getTitle());

				// Only a null tcoStateSince leads to the placeholder; with it set but other
				// snapshot fields missing, the calc helper returns 0 and "00:00" is shown.
				if(driver.getDrivingTimeData() != null && driver.getDrivingTimeData().getTcoStateSince() != null) {
					long calculatedMSWorkstateTime = calcWorkStateTimeInternal(driver);
					timerView.setElapsedColor(wsHelper.getWorkstateColor());
					// Clamping to 0..32,400,000 before scaling keeps the level within 0..100, and
					// the product is taken on a long so the multiplication by 100 does not
					// overflow.
					timerView.setLevel((int) (Math.max(Math.min(calculatedMSWorkstateTime, 9 * 60 * 60 * 1000), 0) * 100 / (9 * 60 * 60 * 1000))); // Math.max as we clip the level to not be < 0
					time.setText(formatDuration((int) (calculatedMSWorkstateTime / 1000), false));
					time.setTextColor(parentView.getContext().getResources().getColor(R.color.text_highlight));
				} else {
					// Workstatetime not available -> display without value
					timerView.setLevel(0);
					time.setTextColor(parentView.getContext().getResources().getColor(R.color.bg_status_circle));
					time.setText("--:--");
				}
			}
		}
	}

	/**
	 * Shows today's used driving minutes plus locallyAddedMinutes as hh:mm after the resource
	 * label. A negative total gets a leading minus and red text: -75 gives hours -1 and remainder
	 * -15, printed through Math.abs as " -01:15". Nothing changes when the driver, its data or the
	 * used counter is null.
	 */
	public static void populateDrivingTimeDayView(TextView tvDrivingTimeDay, Driver driver, int locallyAddedMinutes) {
		DrivingTime drivingTime = driver != null ? driver.getDrivingTimeData() : null;
		if(tvDrivingTimeDay != null) {
			if(driver != null && drivingTime != null) {
				if(drivingTime.getDrivingTimeTodayUsed() != null) {
					int timeUsed = drivingTime.getDrivingTimeTodayUsed() + locallyAddedMinutes;
					int hours = timeUsed / 60;
					String strTimeUsed = String.format("%02d:%02d", Math.abs(hours), Math.abs(timeUsed % 60));
					if (timeUsed < 0) {
						strTimeUsed = " -" + strTimeUsed;
						tvDrivingTimeDay.setTextColor(Color.parseColor("#FF0000"));
					} else {
						strTimeUsed = " " + strTimeUsed;
						tvDrivingTimeDay.setTextColor(tvDrivingTimeDay.getTextColors().getDefaultColor());
					}
					tvDrivingTimeDay.setText(tvDrivingTimeDay.getContext().getString(R.string.format_driving_time_day) + strTimeUsed);
				}
			}
		}
	}

    /**
     * Shows the time left until a break for the two TCO statuses that carry block counters; the
     * ring level is the used share of a fixed budget, 4.5 h for status 4 and 6 h for status 2.
     * E.g. status 4 with 3 h left: min(10,800,000, 16,200,000) * 100 / 16,200,000 = 66, so the
     * level is 100 - 66 = 34. Both left counters must be non-null for any value to show, even
     * though each status reads only one.
     */
    public static void populateDrivingTimeUntilBreakView(ViewGroup parentView, Driver driver, int timerOffset) {
		if (parentView == null) return;

        TimerView timerView = (TimerView) parentView.findViewById(R.id.timerCurrentStatus);
        TextView text = (TextView) parentView.findViewById(R.id.timerCurrentState);
        TextView time = (TextView) parentView.findViewById(R.id.timerCurrentTime);
        if (timerView != null && text != null && time != null) {
            text.setText(parentView.getContext().getResources().getString(R.string.label_pause_in));
            timerView.setElapsedColor(parentView.getContext().getResources().getColor(R.color.bg_status_circle));
            timerView.setRemainColor(parentView.getContext().getResources().getColor(R.color.status_pause));

            if (driver != null && driver.getDrivingTimeData() != null && driver.getDrivingTimeData().getTCOWorkStatus() != null &&
                    (driver.getDrivingTimeData().getTCOWorkStatus() == 4 || driver.getDrivingTimeData().getTCOWorkStatus() == 2)
                    && driver.getDrivingTimeData().getBlockWorkTimeLeft() != null && driver.getDrivingTimeData().getBlockDrivingTimeLeft() != null) {

                long calculatedMSDrivingTimeUntilBreak = calcBlockTimeLeftTimeInternal(driver);
				long budgetMS = 0;
				if (driver.getDrivingTimeData().getTCOWorkStatus() == 4) {
					budgetMS = 4*60*60*1000 + 30*60*1000;  // ARGH! hardcoded...
				} else if (driver.getDrivingTimeData().getTCOWorkStatus() == 2) {
					budgetMS = 6*60*60*1000;  // ARGH! hardcoded...
				}

                // budgetMS cannot be 0 here, because the outer check admits only statuses 4 and 2
                // and both set a budget.
                timerView.setLevel(100 - (int) (Math.max(Math.min(calculatedMSDrivingTimeUntilBreak, budgetMS), 0) * 100 / budgetMS)); // Math.max as we clip the level to not be < 0
                time.setTextColor(parentView.getContext().getResources().getColor(calculatedMSDrivingTimeUntilBreak < 0 ? R.color.text_alert : R.color.text_highlight));
                // With ceil, any remaining seconds round up to the next minute, so 59 s left shows
                // "00:01" rather than "00:00" until the time has really run out.
                time.setText(formatDuration((int) (calculatedMSDrivingTimeUntilBreak / 1000), true));
            } else {
                // Driving time not available -> display without value
                timerView.setLevel(100);
                time.setTextColor(parentView.getContext().getResources().getColor(R.color.bg_status_circle));
                time.setText("--:--");
            }
        }
    }

    /**
     * Shows the remaining driving time for today on a 9 h scale, or a 10 h scale when
     * getAddDrivingTimeLeft is positive: 2 h left on the 9 h scale gives 7,200,000 * 100 /
     * 32,400,000 = 22, so the level is 78. A negative remainder turns the text to the alert
     * colour.
     */
    public static void populateDrivingTimeToDayEndView(ViewGroup parentView, Driver driver, int locallyAddedMinutes) {
		if (parentView == null) return;
        TimerView timerView = (TimerView) parentView.findViewById(R.id.timerCurrentStatus);
        TextView text = (TextView) parentView.findViewById(R.id.timerCurrentState);
        TextView time = (TextView) parentView.findViewById(R.id.timerCurrentTime);
        if (timerView != null && text != null && time != null) {
            text.setText(parentView.getContext().getResources().getString(R.string.label_remaining_drive_time));
            timerView.setElapsedColor(parentView.getContext().getResources().getColor(R.color.bg_status_circle));
            timerView.setRemainColor(parentView.getContext().getResources().getColor(R.color.status_circle));

            if (driver != null && driver.getDrivingTimeData() != null && driver.getDrivingTimeData().getDrivingTimeTodayLeft() != null) {
				long calculatedMSDrivingTimeTodayLeft = calcDrivingTimeTodayLeftInternal(driver);

				DrivingTime drivingTime = driver.getDrivingTimeData();
				int dailyDrivingTimeHours = 9; // Default is 9 hours
				if (drivingTime.getAddDrivingTimeLeft() != null && drivingTime.getAddDrivingTimeLeft() > 0) {
					dailyDrivingTimeHours = 10;
				}

				timerView.setLevel(100 - (int) (Math.max(Math.min(calculatedMSDrivingTimeTodayLeft, dailyDrivingTimeHours * 60 * 60 * 1000), 0) * 100 / (dailyDrivingTimeHours * 60 * 60 * 1000))); // Math.max as we clip the level to not be < 0
                time.setTextColor(parentView.getContext().getResources().getColor(calculatedMSDrivingTimeTodayLeft < 0 ? R.color.text_alert : R.color.text_highlight));
                time.setText(formatDuration((int) (calculatedMSDrivingTimeTodayLeft / 1000), true));
            } else {
                // Driving time not available -> display without value
                timerView.setLevel(100);
                time.setTextColor(parentView.getContext().getResources().getColor(R.color.bg_status_circle));
                time.setText("--:--");
            }
        }
    }

	/**
	 * Switches between the tour list and a hint view. A snapshot that fails the age test hides the
	 * list and shows its age; otherwise, when the OBU and TCO statuses differ, the hint shows a
	 * sync text and the list visibility is left as it was; when they match or either is null, the
	 * list is shown and the hint hidden. Without a driver or data nothing happens, and
	 * timeHintView must contain both text views.
	 */
	public static void updateTimeHint(View tourListLayout, View timeHintView, Driver driver) {
    	TextView oldDataText = (TextView) timeHintView.findViewById(R.id.old_data_text);
    	TextView oldDataTime = (TextView) timeHintView.findViewById(R.id.old_data_time);
		if(driver != null && driver.getDrivingTimeData() != null) {
			if(driver.getDrivingTimeData().getTimestampDataRequest() != null && isDataOlderThanOneMin(driver.getDrivingTimeData().getTimestampDataRequest())) {
				tourListLayout.setVisibility(View.GONE);
				timeHintView.setVisibility(View.VISIBLE);

				oldDataText.setText(timeHintView.getContext().getResources().getString(R.string.label_last_driving_data_time));
				oldDataTime.setText(getTimeDifference(driver.getDrivingTimeData().getTimestampDataRequest(), timeHintView.getContext()));
			} else {
				if(driver.getDrivingTimeData().getOBUWorkStatus() != null && driver.getDrivingTimeData().getTCOWorkStatus() != null) {
					if(!driver.getDrivingTimeData().getTCOWorkStatus().equals(driver.getDrivingTimeData().getOBUWorkStatus())) {
						oldDataText.setText(timeHintView.getContext().getResources().getString(R.string.rlz_data_sync));
						timeHintView.setVisibility(View.VISIBLE);
					} else {
						tourListLayout.setVisibility(View.VISIBLE);
						timeHintView.setVisibility(View.GONE);
					}
				} else {
					tourListLayout.setVisibility(View.VISIBLE);
					timeHintView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * TimeUnit.toMinutes truncates, so the test passes only from two full minutes on: 119 s gives
	 * 1 and false, 120 s gives 2 and true. A timestamp in the future gives a negative difference
	 * and false.
	 */
	private static Boolean isDataOlderThanOneMin(Long driverDate ) {
		Boolean oldData = false;
		Date date = new Date();
		long difMilli = date.getTime() - driverDate;
		if(TimeUnit.MILLISECONDS.toMinutes(difMilli) > 1) {
			oldData = true;
		}
		return oldData;
	}

	/**
	 * Formats the snapshot age as whole hours and minutes with localized unit labels, leaving out
	 * the hours when under an hour: 135 min gives "2 <hour> 15 <minute>" and 45 min gives "45
	 * <minute>". Seconds are truncated.
	 */
	private static String getTimeDifference(Long driverDate, Context ctx) {

		long milliseconds = Long.valueOf(System.currentTimeMillis()) - driverDate;
		Long seconds = milliseconds / 1000;
		Long minutes = seconds / 60;

		int hours = minutes.intValue() / 60;
		int leftover_minutes = minutes.intValue() % 60;
		if(hours == 0) {
			return leftover_minutes + " " + ctx.getResources().getString(R.string.rlz_label_unit_minute);
		} else {
			return hours + " " + ctx.getResources().getString(R.string.rlz_label_unit_hour) + " " + leftover_minutes  + " " + ctx.getResources().getString(R.string.rlz_label_unit_minute);
		}
	}

	/**
	 * True only when an active network exists and reports itself connected; no active network
	 * gives false.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * A stop counts as dropoff if any of its tasks has one of the three dropoff types; a stop can
	 * be dropoff and pickup at once, which getStopIcon relies on.
	 */
	public static boolean isDropoffStop(TourStop stop) {
		for (Task task : eu.ralvara.common.helper.Common.nonNullIterable(stop.getTasks())) {
			if (task.getType() == Task.Type.DROPOFF_TASK || task.getType() == Task.Type.DROPOFF_EMPTIES || task.getType() == Task.Type.DROPOFF_RETURNS)
				return true;
		}
		return false;
	}

	/**
	 * Mirror of isDropoffStop for the three pickup task types.
	 */
	public static boolean isPickupStop(TourStop stop) {
		for (Task task : eu.ralvara.common.helper.Common.nonNullIterable(stop.getTasks())) {
			if (task.getType() == Task.Type.PICKUP_TASK || task.getType() == Task.Type.PICKUP_EMPTIES || task.getType() == Task.Type.PICKUP_RETURNS)
				return true;
		}
		return false;
	}

	/**
	 * Picks an icon by stop kind, testing the mixed case first so a stop with both kinds gets the
	 * exchange icon rather than the dropoff one; each kind has an active and an inactive variant
	 * chosen by isActiveStop, which rescans the tour's stops on each call.
	 */
	public static int getStopIcon(Tour tour, TourStop stop) {
		if (isDropoffStop(stop) && isPickupStop(stop)) {
			if (isActiveStop(tour,stop))
				return R.drawable.ic_xchange_active;
			else
				return R.drawable.ic_xchange_inactive;
		} else if (isDropoffStop(stop)) {
			if (isActiveStop(tour,stop))
				return R.drawable.ic_dropoff_active;
			else
				return R.drawable.ic_dropoff_inactive;
		} else if (isPickupStop(stop)) {
			if (isActiveStop(tour,stop))
				return R.drawable.ic_pickup_active;
			else
				return R.drawable.ic_pickup_inactive;
		} else {
			if (isActiveStop(tour,stop))
				return R.drawable.ic_other_active;
			else
				return R.drawable.ic_other_inactive;
		}
	}

	/**
	 * Returns a new list of the alerts whose int type equals alertType, in their original order;
	 * it is empty when nothing matches.
	 */
	public static ArrayList<Alert> getAlertsWithType(List<Alert> alerts, int alertType) {
		ArrayList<Alert> filtered = new ArrayList<>();
		for (Alert alert : eu.ralvara.common.helper.Common.nonNullIterable(alerts)) {
			if (alert.getType() == alertType)
				filtered.add(alert);
		}
		return filtered;
	}

	/**
	 * Rebuilds the alert list without the entries whose unique id equals alertUniqueID and stores
	 * it back on the trailer if one is given, else on the vehicle, so the trailer wins when both
	 * are passed. Every matching entry is removed, not just the first, and with neither object
	 * nothing is stored. The old list object is not modified here, only replaced.
	 */
	public static void removeAlert(String alertUniqueID, Trailer selectedTrailer, Vehicle selectedVehicle) {
		List<Alert> lstAlerts;

		if (selectedTrailer != null) {
			lstAlerts = selectedTrailer.getTrailerAlerts() ;
		}
		else if (selectedVehicle != null) {
			lstAlerts = selectedVehicle.getVehicleAlerts() ;
		}
		else {
			lstAlerts = Collections.emptyList();
		}

		ArrayList<Alert> lstAlertsNew = new ArrayList<>();
		for (Alert alert : eu.ralvara.common.helper.Common.nonNullIterable(lstAlerts)) {
			if (!alert.getUniqueId().equals(alertUniqueID))
				lstAlertsNew.add(alert);
		}
		if (selectedTrailer != null) {
			selectedTrailer.setTrailerAlerts(lstAlertsNew);
		} else if (selectedVehicle != null) {
			selectedVehicle.setVehicleAlerts(lstAlertsNew);
		}
	}

	/**
	 * True as soon as any alert reports itself critical; no alerts give false.
	 */
	public static boolean containsCricitalAlert(List<Alert> lstAlerts) {
		for (Alert alert : eu.ralvara.common.helper.Common.nonNullIterable(lstAlerts)) {
			if (alert.isCritical()) return true;
		}
		return false;
	}

	/**
	 * Unwraps ContextWrapper layers recursively until a MainActivity is found. Any other Activity
	 * is itself a ContextWrapper, so the search goes on into its base context and ends with null
	 * once a non-wrapper is reached.
	 */
	public static MainActivity castMainActivity(Context ctx) {
		if (ctx instanceof MainActivity) {
			return (MainActivity) ctx;
		} else if (ctx instanceof ContextWrapper) {
			return castMainActivity(((ContextWrapper)ctx).getBaseContext());
		}
		return null;
	}

	/**
	 * True for a confirm-complete task with no name and exactly one checklist item whose value
	 * type is dropdown, barcode, picture or signature. The && chain puts the size test before the
	 * get(0) calls, so the item is read only after exactly one entry was counted.
	 */
	public static boolean isSingleChecklistItemTask(Task task) {
		return task != null && task.getMode() == Task.Mode.CONFIRM_COMPLETE && eu.ralvara.common.helper.Common.nonNullCollection(task.getChecklist()).size() == 1 && TextUtils.isEmpty(task.getName()) && (task.getChecklist().get(0).getValueType() == ChecklistItem.ValueType.DROPDOWN  || task.getChecklist().get(0).getValueType() == ChecklistItem.ValueType.BARCODE || task.getChecklist().get(0).getValueType() == ChecklistItem.ValueType.PICTURE || task.getChecklist().get(0).getValueType() == ChecklistItem.ValueType.SIGNATURE);
	}

	/**
	 * Schedules a one-off resend of data through the view's handler, with data.getType() as token,
	 * so each new post first removes any pending one posted with that token. A null or
	 * non-positive delay only cancels. The view must be attached, since getHandler is null
	 * otherwise, data must be non-null, and the message is sent only if the view's context
	 * implements FragmentInteraction when the delay ends.
	 */
	public static void postDelayedUpdate(final View v, final RequestData data, Integer delaySeconds) {
		if (v != null && v.getHandler() != null) {
			// Remove any other pending delayed updates of the same type
			v.getHandler().removeCallbacksAndMessages(data.getType());

			if (delaySeconds != null && delaySeconds > 0) {
				// Plan an intent for delayed update
				v.getHandler().postAtTime(() -> {
					if ( v.getContext() instanceof FragmentInteraction )
						((FragmentInteraction)v.getContext()).sendMessage(MessageHelper.createMessage(data), null, 0L, false);
				}, data.getType(), SystemClock.uptimeMillis() + delaySeconds * 1000);
			}
		}
	}

	/**
	 * Recolours the cursor through private TextView and Editor fields via reflection. If a field
	 * is missing or has another type, the exception is logged and the cursor keeps its look.
	 * color is passed to setColorFilter as a colour value, not as a resource id.
	 */
	public static void setEditTextCursorColor(EditText editText, int color) {
		try {
			// Get the cursor resource id
			Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
			field.setAccessible(true);
			int drawableResId = field.getInt(editText);

			// Get the editor
			field = TextView.class.getDeclaredField("mEditor");
			field.setAccessible(true);
			Object editor = field.get(editText);

			// Get the drawables and set a color filter
			Drawable[] drawables = {editText.getContext().getResources().getDrawable(drawableResId), editText.getContext().getResources().getDrawable(drawableResId)};
			drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
			drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
			field = editor.getClass().getDeclaredField("mCursorDrawable");
			field.setAccessible(true);
			field.set(editor, drawables);
		} catch (Exception ignore) {
			Log.w("Idem App", "Error changing EditText cursor color", ignore);
		}
	}

	/**
	 * Returns a new list with the shipments of the actual tour only, not those of the driver's
	 * other tours; without a driver or an actual tour it stays empty.
	 */
	public static ArrayList<Shipment> getAllShipments(Driver driver) {
		ArrayList<Shipment> ret = new ArrayList<>();
		if ( driver != null && driver.getActualTour() != null ) {
			ret.addAll(eu.ralvara.common.helper.Common.nonNullCollection(driver.getActualTour().getShipments()));
		}
		return ret;
	}

	/**
	 * Formats signed seconds as hh:mm with unbounded hours. With ceil, a positive value rounds up
	 * to the next minute and a negative one is cut toward zero: 3,601 s becomes 3,660 s and
	 * "01:01", and -90 s becomes -60 s and "-00:01". Without ceil, integer division drops the
	 * seconds, e.g. 3,659 s gives "01:00".
	 */
	private static String formatDuration(int secondsTotal, boolean ceil) {
		if (ceil) {
			// Remove the seconds part and add a full minute if there has been one and there is still time left
			int ceilCorrection = secondsTotal % 60;	// Seconds part of the remaining time
			if (ceilCorrection != 0) {	// If there has been a seconds part
				if (secondsTotal > 0) {	// If there is still time left
					secondsTotal += (60 - ceilCorrection);	// Add a full minute
				} else {				// No time left any more
					secondsTotal -= ceilCorrection;	// Remove the seconds part
				}
			}
		}
		int minutes = secondsTotal / 60;
		int hours = minutes / 60;
		int newMinutes = minutes % 60;
		String formatted = "";
		// The sign is checked on the shown parts, so a small negative value such as -30 s without
		// ceil prints "00:00" instead of "-00:00".
		if (secondsTotal < 0 && (Math.abs(hours) + Math.abs(newMinutes)) > 0) {
			formatted += "-";
		}
		formatted += String.format(Locale.US, "%02d:%02d", Math.abs(hours), Math.abs(newMinutes));

		return formatted;
	}

	/**
	 * A failed resource lookup is swallowed and becomes a null title, which the String overload
	 * maps to an empty string.
	 */
	public static void updateActionbarTitle(Activity activity, int titleResId) {
		String title = null;
		try {
			title = activity.getString(titleResId);
		} catch (Exception e) {
		}
		updateActionbarTitle(activity, title);
	}

	/**
	 * Same lookup, but a failed lookup passes null on unchanged to the four-argument overload.
	 */
	public static void updateActionbarTitle(Activity activity, int titleResId, boolean showTitle) {
		String title = null;
		try {
			title = activity.getString(titleResId);
		} catch (Exception e) {
		}
		updateActionbarTitle(activity, title, showTitle);
	}

	/**
	 * Defaults showTitle to false, so in portrait the bar title is cleared.
	 */
	public static void updateActionbarTitle(Activity activity, String title) {
		updateActionbarTitle(activity, title == null ? "" : title, false);
	}

	/**
	 * Shows the title only in landscape or when showTitle is set, otherwise clears it to empty.
	 * Activities that are not AppCompat, or that have no support action bar, are left unchanged,
	 * and every call that reaches the bar also turns the logo off.
	 */
	public static void updateActionbarTitle(Activity activity, String title, boolean showTitle) {
		if (activity instanceof AppCompatActivity) {
			ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
			if (ab != null) {
				boolean isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
				if (isLandscape || showTitle) {
					ab.setTitle(title);
				} else {
					ab.setTitle("");
				}
				ab.setDisplayUseLogoEnabled(false);
			}
		}
	}

	/**
	 * Shows a snackbar recoloured with the app's content background and default text colour
	 * resources; a null view or message shows nothing. The text view is found through the material
	 * library's snackbar_text id.
	 */
	public static void showIdemColoredSnackbar(View view, String message, int duration) {
		if (view != null && message != null) {
			Snackbar snackbar = Snackbar.make(view, message, duration);
			View viewSB = snackbar.getView();
			viewSB.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.bg_content));
			TextView textViewSB = viewSB.findViewById(com.google.android.material.R.id.snackbar_text);
			textViewSB.setTextColor(ContextCompat.getColor(view.getContext(), R.color.text_default));
			snackbar.show();
		}
	}

	/**
	 * Lists every installed package whose name starts with com.zendazo or
	 * com.torlerel. This app comes first, and each other package follows on its own line, as
	 * "Name (package) <version label>: 1.2-34". Without the package name, the format skips
	 * argument 2. If this app is missing from the list, "-----" is put first. A null ctx gives
	 * null.
	 */
	public static String getIdemAppsVersionInfo(Context ctx, Boolean bAddPackagenName) {
		if (ctx == null)
			return null;

		String strVersionThis = null;
		String currentPackageName = ctx.getPackageName();
		String strVersionOther = new String("");

		PackageManager pm = ctx.getPackageManager();
		// Flags 0 asks for basic package data only; on newer platforms package visibility rules
		// limit this list to the packages the app is allowed to see.
		List<PackageInfo> listPI = pm.getInstalledPackages(0);
		String strVersionInfo;
		for (PackageInfo pi : listPI) {
			if ( (pi.applicationInfo.packageName.startsWith("com.zendazo")) ||
				(pi.applicationInfo.packageName.startsWith("com.torlerel")) ) {

				// bAddPackagenName is unboxed here, so callers must pass a non-null value.
				if (bAddPackagenName)
					strVersionInfo = String.format("%1$s (%2$s) %3$s: %4$s-%5$d", pm.getApplicationLabel(pi.applicationInfo), pi.packageName,
							ctx.getResources().getString(R.string.settings_version), pi.versionName, pi.versionCode);
				else
					strVersionInfo = String.format("%1$s %3$s: %4$s-%5$d", pm.getApplicationLabel(pi.applicationInfo), "",
							ctx.getResources().getString(R.string.settings_version), pi.versionName, pi.versionCode);

				if (pi.packageName.equals(currentPackageName)) {
					strVersionThis = strVersionInfo;
				} else {
					strVersionOther += "\n" + strVersionInfo;
				}
			}
		}
		// Set App version
		if (strVersionThis == null)
			strVersionThis = new String("-----") ;

		strVersionThis += strVersionOther;
		return strVersionThis;
	}

	/**
	 * Loops through wrapper layers and stops at the first Activity of any type, unlike
	 * castMainActivity which accepts only MainActivity; reaching a base context that is not a
	 * wrapper ends the loop with null.
	 */
	public static Activity getActivityFromContext(Context context) {
		while(context instanceof ContextWrapper) {
			if(context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/**
	 * Builds the label from the trailer's name; if a coupling request names a different trailer,
	 * the translated state and the requested name follow, e.g. name "T1" with a denied request for
	 * "T2" gives "T1 <denied>: T2". For the same name, only the requested and decouple-requested
	 * states add their text. Both requested fields must be set for any request text, and the final
	 * check turns an empty label into "".
	 */
	public static String getTrailerText2Display(Context ctx, Trailer selectedTrailer) {
		String strTrailerFilter = null;

		if (selectedTrailer != null) {
			if (selectedTrailer.getName() != null)
				strTrailerFilter = selectedTrailer.getName();
			else
				strTrailerFilter = "";

			if (selectedTrailer.getRequestedName() != null && selectedTrailer.getRequestedState() != null ) {
				if (!selectedTrailer.getRequestedName().equals(selectedTrailer.getName())) {
					// The separating space is left out when the name is empty, so a trailer
					// without a name shows "<state>: T2".
					strTrailerFilter += (strTrailerFilter.length()<=0 ? "" : " ") + translateCouplingReqState(ctx, selectedTrailer.getRequestedState()) + ": " + selectedTrailer.getRequestedName() ;
				}
				else {
					if ( ((selectedTrailer.getRequestedState() == CouplingRequest.CouplingRequestState.REQUESTED)) || (selectedTrailer.getRequestedState() == CouplingRequest.CouplingRequestState.DECOUPLE_REQUESTED) )
						strTrailerFilter += " " + translateCouplingReqState(ctx, selectedTrailer.getRequestedState());
				}
			}
		}
		return (StringUtils.isEmpty(strTrailerFilter) ? "" : strTrailerFilter) ;
	}

	/**
	 * Same rules as the trailer label, applied to the vehicle's name, requested name and requested
	 * state.
	 */
	public static String getTruckText2Display(Context ctx, Vehicle selectedVehicle) {
		String strTruckFilter = null;

		if (selectedVehicle != null) {
			if (selectedVehicle.getName() != null)
				strTruckFilter = selectedVehicle.getName();
			else
				strTruckFilter = "";

			if (selectedVehicle.getRequestedName() != null && selectedVehicle.getRequestedState() != null ) {
				if (!selectedVehicle.getRequestedName().equals(selectedVehicle.getName())) {
					strTruckFilter += (strTruckFilter.length()<=0 ? "" : " ") + translateCouplingReqState(ctx, selectedVehicle.getRequestedState()) + ": " + selectedVehicle.getRequestedName() ;
				}
				else {
					if ( ((selectedVehicle.getRequestedState() == CouplingRequest.CouplingRequestState.REQUESTED)) || (selectedVehicle.getRequestedState() == CouplingRequest.CouplingRequestState.DECOUPLE_REQUESTED) )
						strTruckFilter += " " + translateCouplingReqState(ctx, selectedVehicle.getRequestedState());
				}
			}
		}
		return (StringUtils.isEmpty(strTruckFilter) ? "" : strTruckFilter) ;
	}

	/**
	 * Maps each listed state to its string resource; a null ctx gives "ERROR", a null state gives
	 * an empty string, and any other state falls back to its enum toString.
	 */
	public static String translateCouplingReqState(Context ctx, CouplingRequest.CouplingRequestState reqState) {
		String strRes = "ERROR" ;
		if (ctx != null) {
			strRes = "" ;
			if (reqState != null) {
				switch (reqState) {
					case REQUESTED:
						strRes = ctx.getString(R.string.coupling_reqstate_req) ;
						break;
					case SUCCESS:
						strRes = ctx.getString(R.string.coupling_reqstate_success) ;
						break;
					case DENIED:
						strRes = ctx.getString(R.string.coupling_reqstate_denied) ;
						break;
					case FAILED:
						strRes = ctx.getString(R.string.coupling_reqstate_failed) ;
						break;
					case LOST:
						strRes = ctx.getString(R.string.coupling_reqstate_lost) ;
						break;
					case CHANGED:
						strRes = ctx.getString(R.string.coupling_reqstate_changed) ;
						break;
					case DECOUPLE_REQUESTED:
						strRes = ctx.getString(R.string.coupling_reqstate_de_req) ;
						break;
					case DECOUPLE_SUCCESS:
						strRes = ctx.getString(R.string.coupling_reqstate_de_success) ;
						break;
					case DECOUPLE_FAILED:
						strRes = ctx.getString(R.string.coupling_reqstate_de_failed) ;
						break;
					default:
						strRes = reqState.toString() ;
						break;
				}
			}
		}
		return strRes ;
	}

	/**
	 * Returns the couple or decouple request text followed by the confirm text in parentheses;
	 * other actions and a null action give an empty string, and a null ctx gives "ERROR".
	 */
	public static String translateCouplingAction2Request(Context ctx, CouplingRequest.CouplingAction action) {
		String strRes = "ERROR" ;
		if (ctx != null) {
			strRes = "" ;
			if (action != null) {
				switch (action) {
					case COUPLE:
						strRes = ctx.getString(R.string.coupling_state_couple_req) + " (" + ctx.getString(R.string.coupling_reqstate_confirm) + ")" ;
						break;
					case DECOUPLE :
						strRes = ctx.getString(R.string.coupling_state_decouple_req) + " (" + ctx.getString(R.string.coupling_reqstate_confirm) + ")" ;
						break;
					default:
						strRes = "" ;
						break;
				}
			}
		}
		return strRes ;
	}
}
