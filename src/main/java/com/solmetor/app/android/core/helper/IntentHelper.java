/*
 * Finds, checks and launches Android components: activities that answer a custom main-entry
 * action, installed packages, explicit activities and services, and chooser dialogs for sharing
 * content. Most launchers first check that something can handle the intent, or catch the failure,
 * and report the outcome as a boolean. The main-entry lookup feeds the makeAppMainEntryIntent
 * builders, which turn the found component into a new-task launch intent.
 */
package com.solmetor.app.android.core.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class IntentHelper {

    public static final String ACTION_MAIN_ENTRY = "com.zendazo.intent.action.MAIN_ENTRY";

    /**
     * Returns the first resolved activity, in PackageManager order, whose package equals pname;
     * when pname is null, it returns the first whose package starts with pnamePrefix. pname takes
     * precedence, and with both null nothing matches and null is returned.
     */
    public static ComponentName findAppMainEntryComponent(final Context context, final String pname, final String pnamePrefix){
        // find component that handles MAIN_ENTRY in given package
        final Intent intent = new Intent(ACTION_MAIN_ENTRY);
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> componentList = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo activity : componentList) {
            if (pname != null) {
                if (activity.activityInfo.packageName.equals(pname)) {
                    return new ComponentName(activity.activityInfo.packageName, activity.activityInfo.name);
                }
            }else {
                if(pnamePrefix != null ) {
                    Log.d("IntentHelper::activity=", activity.activityInfo.packageName);
                    if (activity.activityInfo.packageName.startsWith(pnamePrefix)) {
                        return new ComponentName(activity.activityInfo.packageName, activity.activityInfo.name);
                    }
                }
            }

        }
        return null;
    }
    public static ComponentName findAppMainEntryComponent(final Context context, final String pname){
        return findAppMainEntryComponent(context, pname, null);
    }

    /**
     * Exact-package lookup; gives null when no activity of that package answers the main-entry
     * action.
     */
    public static Intent makeAppMainEntryIntent(final Context context, final String pname){
        ComponentName cn = findAppMainEntryComponent(context, pname);
        if(cn != null){
            // this is the one
            Intent intent = Intent.makeMainActivity(cn);
            // NEW_TASK lets a non-Activity context start the activity, and RESET_TASK_IF_NEEDED
            // lets the platform reset an existing task of that app when bringing it forward.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            return intent;
        } else {
            return null;
        }
    }


    /**
     * With prefix true, pname is used as a package prefix, e.g. "org.app." matches the first found
     * package that starts with it; with false, the package must match exactly.
     */
    public static Intent makeAppMainEntryIntent(final Context context, final String pname, boolean prefix){
        ComponentName cn = findAppMainEntryComponent(context, prefix ? null : pname, prefix  ? pname : null);
        if(cn != null){
            // this is the one
            Intent intent = Intent.makeMainActivity(cn);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            return intent;
        } else {
            return null;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which maps to false; a
     * null context also gives false.
     */
    public static boolean isPackageInstalled(final Context applicationContext, final String packagename) {
        PackageManager pm = applicationContext != null ? applicationContext.getPackageManager() : null;
        if(pm != null) {
            try {
                pm.getPackageInfo(packagename, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        else
            return false;
    }

    /**
     * Returns false only when the lookup or launch throws. If the package has no launch intent,
     * nothing is started and true is still returned.
     */
    public static boolean openApp(final Context applicationContext, final String packagename) {
        try {
            PackageManager pm = applicationContext != null ? applicationContext.getPackageManager() : null;
            Intent intent = (pm != null) ? pm.getLaunchIntentForPackage(packagename) : null;
            if (intent != null)
                applicationContext.startActivity(intent);
        } catch(Exception e){
            return false;
        }
        return true;
    }

    public static boolean startActivity(final Context applicationContext, final String intentName, final Uri data) {
        Intent intent = new Intent(intentName, data);
        // Resolving first avoids ActivityNotFoundException: with no matching activity, or with a
        // null context, nothing is started and false is returned.
        if(applicationContext != null && applicationContext.getPackageManager().resolveActivity(intent, 0) != null){
            applicationContext.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Launches an explicit activity in a new task, with extras if given, only when a
     * default-category query finds at least one match; a null context counts as zero matches.
     */
    public static boolean startActivity(final Context applicationContext, final String packageName, final String className, final Bundle extras){
        final PackageManager pm = applicationContext != null ? applicationContext.getPackageManager() : null;
        Intent intent = new Intent();
        intent.setClassName(packageName, className);
        if(extras != null) intent.putExtras(extras);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        long cnt  = pm != null ? pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() : 0;
        if(cnt > 0){
            applicationContext.startActivity(intent);
            return true;
        }
        else
            return false;
    }

    public static boolean startContentShareActivity(Context applicationContext, String intentAction, Uri fileUri, String mimeType) {
        Intent intent = new Intent(intentAction);
        intent.setDataAndType(fileUri, mimeType);
        // setFlags replaces any earlier flags. The read grant lets the receiving app open fileUri,
        // and NO_HISTORY keeps that activity off the back stack once it is left.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_GRANT_READ_URI_PERMISSION );

        try {
            // Only ActivityNotFoundException is caught, so other failures from startActivity reach
            // the caller.
            applicationContext.startActivity(Intent.createChooser(intent, "Open File"));
            return true;
        } catch (ActivityNotFoundException ex) {
            return false;
        }

    }

    /**
     * Shares fileUri as a stream attachment, with fixed subject and text extras, through a chooser
     * titled by title; any exception becomes false.
     */
    public static boolean startAssetFileShareActivity(Context applicationContext, String intentAction, Uri fileUri, String mimeType, String title){
        try {
            Intent intent = new Intent(intentAction);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Subject for message");
            intent.putExtra(Intent.EXTRA_TEXT, "#Message");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            applicationContext.startActivity(Intent.createChooser(intent, title));
            return true;
        } catch (Exception e) {

            return false;
        }
    }

    /**
     * Returns false up front for a null activity, a null intent or a negative requestCode; a
     * failure during the launch is also caught and reported as false.
     */
    public static boolean startActivityForResult(final Activity activity, final Intent intent, int requestCode){
        if(activity != null && intent != null && requestCode >= 0){
            try {
                activity.startActivityForResult(intent, requestCode);
            } catch(Exception e){
                return false;
            }
            return true;
        }else{
            return false;
        }
    }

    /**
     * Starts an explicit service only when the query finds it. On O and later it goes through
     * startForegroundService, so the started service must then call startForeground within the
     * platform time limit.
     */
    public static boolean startService(final Context context, final String packageName, final String className){
        final PackageManager pm = context != null ? context.getPackageManager() : null;
        Intent intent = new Intent();
        intent.setClassName(packageName, className);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        long cnt  = 0;

        if(pm != null) {
            List<ResolveInfo> services = pm.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);

            cnt = services != null ? services.size() : 0;

            // a single non-exported match is not counted as startable
            if (cnt == 1) {
                ServiceInfo sinfo = services.get(0).serviceInfo;
                if (!sinfo.exported)
                    cnt = 0;
            }
        }

        // With two or more matches, the exported check above is skipped and the service is
        // started.
        if(cnt > 0){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            }
            else {
                context.startService(intent);
            }
            return true;
        }
        else
            return false;

    }
}
