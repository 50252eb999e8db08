package eu.ralvara.common.android.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

/**
 * Generic Intent helper class
 */
public class IntentHelper {

	public static final String ACTION_MAIN_ENTRY = "com.zendazo.intent.action.MAIN_ENTRY";

	/**
	 * Find the exported MainEntry activity component within an application package
	 * 
	 * @param context
	 * @param packageName
	 * @return ComponentName instance
	 */
	public static ComponentName findAppMainEntryComponent(final Context context, final String packageName) {
		return findAppMainEntryComponent(context, packageName, null);
	}
	
	/**
	 * Find the exported MainEntry activity component within an application package
	 * 
	 * @param context
	 * @param packageName
	 * @param packageNamePartial - partial package name; matches the first package whose name starts with it
	 * @return ComponentName instance
	 */
	public static ComponentName findAppMainEntryComponent(final Context context, final String packageName, final String packageNamePartial) {
		// create intent
		Intent intent = new Intent(ACTION_MAIN_ENTRY);
		// resolve matching activities
		PackageManager pm = context.getPackageManager();
		// Flags 0 applies no extra filtering. The result order decides which package "first"
		// matches in partial mode.
		List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
		ComponentName requiredComponent = null;
		for (ResolveInfo resInfo 	: activities) {
			// An exact packageName takes precedence, so packageNamePartial is ignored whenever
			// packageName is non-null. If both are null, nothing matches and null is returned.
			if (packageName != null) {
				if (resInfo.activityInfo.packageName.equals(packageName)) {
					requiredComponent = new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
					break;
				}
			} else
			if (packageNamePartial != null) {
				Log.d("IntentHelper::activity=", resInfo.activityInfo.packageName);
				if (resInfo.activityInfo.packageName.startsWith(packageNamePartial)) {
					requiredComponent = new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
					break;
				}
			}
		}
		
		return requiredComponent;
	}
	
	public static Intent makeAppMainEntryIntent(final Context context, final String packageName) {
		ComponentName component = findAppMainEntryComponent(context, packageName);
		// Returns null when no MainEntry component exists. FLAG_ACTIVITY_NEW_TASK lets callers
		// holding a non-Activity context start it.
		return component != null ? Intent.makeMainActivity(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) : null;
	}
	
	public static Intent makeAppMainEntryIntent(final Context context, final String packageName, final boolean bPartialPackageName) {
		// The flag routes the single name argument either to the exact-match or the prefix-match
		// parameter, never both.
		ComponentName component = findAppMainEntryComponent(context, bPartialPackageName ? null : packageName, 
																	bPartialPackageName ? packageName : null);
		return component != null ? Intent.makeMainActivity(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) : null;
	}
}
