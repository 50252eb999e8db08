/*
 * Collects device, build and installed-package details as text made of ';KEY=value' segments. Each
 * public method returns a piece that starts with ';', so callers can join pieces by plain
 * concatenation. Keys come from the string constants below, and caught failures fall back to 'n/a'
 * or another default instead of ending the call. The navigation-package methods combine
 * PackageManager version data with values from the default SharedPreferences. getSygicInfo also
 * adds crash-log figures by scanning another package's external files folder, renaming a live
 * crashlog.txt as it goes.
 */
package com.solmetor.lib.proxy.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torlerel.rt.core.Trace;

import eu.ralvara.app.helper.Common;

import java.io.File;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SysStateHelper {

    public final static String TAG = "SysStateHelper";

    // System state
    public final static String DRIVERTASKS = "DRIVERTASKS";
    public final static String APPID = "APPID";
    public final static String BUILDTYPE = "BUILDTYPE";
    public final static String VERSION = "VERSION";

    // Device info
    public final static String DEVICE_ID = "DEVICE_ID";
    public final static String SIMCARD_ID = "SIMCARD_ID"; // iccid
    public final static String MAC_ADDR="MAC_ADDR";
    public final static String SSID="SSID";

    // Device info, build info
    public final static String BUILD_MANUFACTURER="BUILD_MANUFACTURER";
    public final static String BUILD_BRAND="BUILD_BRAND";
    public final static String BUILD_MODEL="BUILD_MODEL";
    public final static String BUILD_PRODUCT="BUILD_PRODUCT";
    public final static String BUILD_ID="BUILD_ID";
    public final static String BUILD_HARDWARE="BUILD_HARDWARE";
    public final static String BUILD_HW_SN="BUILD_HW_SN";
    public final static String BUILD_SN="BUILD_SN";
    public final static String DROID_RELEASE="DROID_RELEASE";
    public final static String DROID_INCR="DROID_INCR";
    public final static String DROID_SDK="DROID_SDK";
    public final static String OS_NAME="OS_NAME";
    public final static String OS_VERSION="OS_VERSION";
    public final static String CPUARCH="CPUARCH";
    public final static String APP_ALARM_RECEIVER="APP_ALARM_RECEIVER";

    // disconnection status
    public static final String DISCONN_FREQ_HIST = "DISCONN_FREQ_HIST";
    public static final String DISCONN_DUR_HIST  = "DISCONN_DUR_HIST";

    // remote update module
    public static final String REMOTE_UPDATE = "REMOTE_UPDATE";
    // remote update channel
    public static final String REMOTE_UPDATE_CHANNEL = "REMOTE_UPDATE_CHANNEL";

    // navictrl
    public static final String NAVICTRL_ALK   = "NAVICTRL_ALK";
    public static final String NAVICTRL_TOMTOM= "NAVICTRL_TOMTOM";
    public static final String NAVICTRL_SYGIC = "NAVICTRL_SYGIC";
    public static final String NAVICTRL_SYGIC_LIB = "NAVICTRL_SYGIC_LIB";
    public static final String NAVICTRL_SYGIC_DEVID = "NAVICTRL_SYGIC_DEVID";
    public static final String ALK_LICENSE = "ALK_LICENSE";
    public static final String TOMTOM_LIVE = "TOMTOM_LIVE";
    // map versions
    public static final String MAPS_VERSION_ALK = "MAPS_VERSION_ALK";
    public static final String MAPS_VERSION_TOMTOM = "MAPS_VERSION_TOMTOM";
    public static final String MAPS_VERSION_SYGIC = "MAPS_VERSION_SYGIC";
    //sygic crashlog number and date
    public static final String SYGIC_NUM_CRASHLOGS = "NUMBER_CRASHLOGS";
    public static final String LAST_DATE_126_PREFKEY = "LastDate126";
    public static final String SYGIC_LAST_CRASHLOG = "LAST_CRASHLOG";

    public static final String TOURRENDERER = "TOURRENDERER";

    /**
     * Retreive build and hardware information
     *
     * @return various build and hardware information
     */
    public static String getDeviceBuildInfo() {
        // Build.DISPLAY is reported under the BUILD_ID key, and the string opens with ';' like
        // every other helper, e.g. ';BUILD_MANUFACTURER=...;BUILD_BRAND=...'.
        String result = ";BUILD_MANUFACTURER="+android.os.Build.MANUFACTURER;
        result += ";BUILD_BRAND="+android.os.Build.BRAND;
        result += ";BUILD_MODEL="+android.os.Build.MODEL;
        result += ";BUILD_PRODUCT="+android.os.Build.PRODUCT;
        result += ";BUILD_ID="+android.os.Build.DISPLAY;
        result += ";BUILD_HARDWARE="+android.os.Build.HARDWARE;
        result += ";BUILD_HW_SN="+android.os.Build.SERIAL;

        // workaround for M126 - reflection hack retrieves serialnumber
        String serial = "n/a";
        try
        {
            // SystemProperties is reached by reflection. get(key, default) returns the default
            // when the key is unset, which is how 'Error' signals a missing sys.serialnumber. A
            // reflection failure is logged and leaves serial at 'n/a', or at a value already read.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class );
            serial = (String)(get.invoke(c, "sys.serialnumber", "Error" ));
            // fall back to the ril serial number
            if(serial.equals("Error")) {
                // If ril.serialnumber is unset too, BUILD_SN is reported as 'Error'.
                serial = (String)(get.invoke(c, "ril.serialnumber", "Error" ));
            }
        }
        catch (Exception e)
        {
            Trace.e(TAG, "Exception in M126 getserialnumber", e);
        }
        result += ";BUILD_SN="+serial;

        result += ";DROID_RELEASE="+android.os.Build.VERSION.RELEASE;
        result += ";DROID_INCR="+android.os.Build.VERSION.INCREMENTAL;
        result += ";DROID_SDK="+android.os.Build.VERSION.SDK_INT;
        // System.getProperty returns null for an absent property, and string concatenation then
        // writes the text 'null'.
        result += ";OS_NAME="+System.getProperty("os.name");
        result += ";OS_VERSION="+System.getProperty("os.version");
        result += ";CPUARCH="+System.getProperty("os.arch");

        return result;
    }

    /**
     * helper function to get if available version of alk package
     * @param pm package manager
     * @return package name and version
     */
    public static String getAlkInfo(final PackageManager pm, String map_region, String truck_enabled, String prefs_serial, final Context context)
    {
        String s = "n/a";
        try {
            PackageInfo p = pm.getPackageInfo("com.zendazo.navictrl_alk", 0);
            // The version is shown as versionName(versionCode), e.g. '2.3(45)'. If the package is
            // missing, the value stays 'n/a'.
            s = p.versionName + "(" + Integer.toString(p.versionCode) + ")";
        } catch (PackageManager.NameNotFoundException e) {
            Trace.e(TAG, "Exception in M126 getAlkInfo", e);
        }
        String result = ";NAVICTRL_ALK="+s;

        String status = "maps:";
        // Only the exact strings 'dach' and 'europe' are reported. Null or any other region
        // becomes 'none'.
        if(map_region != null && (map_region.equals("dach") || map_region.equals("europe"))) {
            status += map_region;
        } else {
            status += "none";
        }
        // Truck mode reads as on only for the exact string 'enabled'. Null or anything else yields
        // ' truck:disabled'.
        status += (truck_enabled != null && truck_enabled.equals("enabled")) ? " truck:enabled" : " truck:disabled";

        long serial;
        try {
            // prefs_serial must be decimal long text. Null, empty or non-numeric input throws, is
            // logged, and maps to 0.
            serial = Long.valueOf(prefs_serial);
        } catch(Exception e) {
            Log.e(TAG, "Failed to parse timestamp", e);
            serial = 0;
        }

        // Zero means traffic is off. Any other value goes to DateFormat.format, which treats a
        // Number as epoch milliseconds and prints a default-locale date-time. The result reads,
        // e.g., 'maps:europe truck:enabled traffic:<date>'.
        if(serial == 0)
            status += " traffic:disabled";
        else
            status += " traffic:"+(DateFormat.getDateTimeInstance().format(serial));

        result += ";ALK_LICENSE="+status;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The map version comes from the default preferences and is 'n/a' when it was never
        // stored.
        String mapSerial = sharedPref.getString("map_version_alk", "n/a");
        result += ";" + MAPS_VERSION_ALK + "=" + mapSerial;

        return result;
    }

    /**
     * helper function to get if available version of tomtom package
     * @param pm package manager
     * @param context application context
     * @return package name and version
     */
    public static String getTomTomInfo(final PackageManager pm, final Context context)
    {
        String s = "n/a";
        try {
            // This uses the same lookup pattern as getAlkInfo. With neither the package nor the
            // preference present, the result is ';NAVICTRL_TOMTOM=n/a;MAPS_VERSION_TOMTOM=n/a'.
            PackageInfo p = pm.getPackageInfo("com.zendazo.app_navictrl_tomtom", 0);
            s = p.versionName + "(" + Integer.toString(p.versionCode) + ")";
        } catch (PackageManager.NameNotFoundException e) {
            Trace.e(TAG, "Exception in M126 getTomTomInfo", e);
        }
        String result = ";NAVICTRL_TOMTOM="+s;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String mapSerial = sharedPref.getString("map_version_tomtom", "n/a");
        result += ";" + MAPS_VERSION_TOMTOM + "=" + mapSerial;

        return result;
    }

    /**
     * Builds
     * ';NAVICTRL_SYGIC=...;NAVICTRL_SYGIC_LIB=...;MAPS_VERSION_SYGIC=...;NAVICTRL_SYGIC_DEVID=...',
     * with the activation id upper-cased.
     */
    public static String getSygicInfo(final PackageManager pm, final Context context)
    {
        String s = "n/a";
        try {
            String sPackage = "com.zendazo.app_navictrl_sygic";
            PackageInfo p = pm.getPackageInfo(sPackage, 0);
            s = p.versionName + "(" + Integer.toString(p.versionCode) + ")";
            // Crash-log data is appended inside the NAVICTRL_SYGIC value and is scanned only when
            // the package is installed. For example,
            // '5.1(12);NUMBER_CRASHLOGS:3;LAST_CRASHLOG:...' all follows ';NAVICTRL_SYGIC='.
            s +=getSygicCrashlogData(context);
        } catch (PackageManager.NameNotFoundException e) {
            Trace.e(TAG, "Exception in M126 getSygicInfo", e);
        }

        String result = ";NAVICTRL_SYGIC="+s;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String lib = sharedPref.getString("navi_version", "defaut_value");
        String mapSerial = sharedPref.getString("map_version_sygic", "n/a");
        result += ";" + NAVICTRL_SYGIC_LIB + "=" + lib;
        result += ";" + MAPS_VERSION_SYGIC + "=" + mapSerial;
        result += ";" + NAVICTRL_SYGIC_DEVID + "=" + SygicProxyHelper.getSygicActivationId(context).toUpperCase();


        return result;
    }

    /**
     * Returns ';NUMBER_CRASHLOGS:<n>', plus ';LAST_CRASHLOG:<time>' when a dated log was found. If
     * an exception occurs, it returns whatever was built before it, which is empty if the count
     * was not yet appended.
     */
    private static String getSygicCrashlogData(final Context context) {

        String checkGooglegMapsInTrace = "";


        try{
            int numberCrashlogs = 0;
            long lastCrashlogTimestamp = 0;

            // There is one entry per storage volume. An entry can be null for a volume that is not
            // available, hence the skip below.
            File[] aFileDirs = context.getExternalFilesDirs (null);

            for ( File dir : aFileDirs ) {
                if (dir == null) {
                    continue;
                }
                // The entry is <volume>/Android/data/<this app>/files. Two parent steps reach the
                // folder holding this app's folder, so the path points at the other package's
                // files folder on the same volume.
                File sygicFiles = new File (dir.getParentFile().getParent()+"/"+"com.zendazo.app_navictrl_sygic"+"/files/");


                // listFiles returns null when the folder is missing or unreadable. It is called
                // again for the loop, so the folder is listed twice.
                if( sygicFiles.listFiles() != null){
                    for( File tmpFile : sygicFiles.listFiles() ) {
                        // After renaming, tmpFile points at the new name, which still contains
                        // "crashlog", so the check below counts this log once in this pass.
                        if (tmpFile.getName().equals("crashlog.txt")) {
                            // Renaming to '<millis>_crashlog.txt' frees the plain name for a new
                            // log. Earlier logs then stay on disk under unique names and keep
                            // counting in later calls.
                            String renamePrefix = String.valueOf(System.currentTimeMillis());
                            String fileName = renamePrefix + "_crashlog.txt";
                            File dest = new File(sygicFiles, fileName);
                            boolean success = tmpFile.renameTo(dest);
                            Log.d("rename","is renamed: " + success);
                            if (success) {
                                tmpFile = dest;
                            }
                        }
                        // Every file whose name contains 'crashlog' is counted, across all
                        // volumes, and the newest lastModified is kept.
                        if(tmpFile.getName().contains("crashlog")){
                            numberCrashlogs++;
                            long lastMod = tmpFile.lastModified();
                            if( lastMod > lastCrashlogTimestamp){
                                lastCrashlogTimestamp = lastMod;
                            }
                        }
                    }
                }
            }
            checkGooglegMapsInTrace += ";"+ SYGIC_NUM_CRASHLOGS +":"+numberCrashlogs;
            Log.d("CRASH", "number crashlogs "+ numberCrashlogs);
            // lastModified returns 0 when the time is unknown, so LAST_CRASHLOG is added only for
            // a real timestamp. The 'SS' pattern prints milliseconds with at least two digits, in
            // the default time zone.
            if( lastCrashlogTimestamp > 0) {
                Date d = new Date(lastCrashlogTimestamp);
                String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS").format(d);
                checkGooglegMapsInTrace += ";" + SYGIC_LAST_CRASHLOG + ":"+ dateString;
                Log.d("CRASH", "last crashlog "+ dateString);
            }
        } catch (Exception e) {
            Trace.e(TAG, "Exception in M126 getSygicCrashlogData", e);
        }
        return checkGooglegMapsInTrace;
    }

    /**
     * Looks up the updater package named for the given channel. It returns
     * ';REMOTE_UPDATE=versionName(versionCode)', or ';REMOTE_UPDATE=n/a' when that package is not
     * installed.
     */
    public static String getUpdaterInfo(final PackageManager pm, String updateChannel)
    {
        String s = "n/a";
        try {
            PackageInfo p = pm.getPackageInfo(Common.getRemoteUpdatePackageName(updateChannel), 0);
            s = p.versionName + "(" + Integer.toString(p.versionCode) + ")";
        } catch (PackageManager.NameNotFoundException e) {
            Trace.e(TAG, "Exception in M126 getUpdaterInfo", e);
        }
        return ";"+REMOTE_UPDATE+"="+s;
    }

}
