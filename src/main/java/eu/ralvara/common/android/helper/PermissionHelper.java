package eu.ralvara.common.android.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

	/**
	 * Returns list of missing permissions from the given array.
	 * Returns null if all permissions are granted, or if the given array is empty.
	 * Returns the given array if the context is null.
	 *  
	 * @param context The context to use.
	 * @param permissions The permissions to check.
	 * @return result The resulting list of missing permissions or null.
	 */
	public static String[] getMissingPermissions(Context context, String[] permissions) {
		String[] result = null;
		// Without a context nothing can be checked, so the given array is returned as is,
		// reporting every permission missing.
		if (context == null) result = permissions;
		else if (permissions != null && permissions.length > 0) {		
			List<String> missing = new ArrayList<String>();
			int count = 0;
			for (String perm : permissions) {
				int grantCode = ContextCompat.checkSelfPermission(context, perm);
				if (grantCode != PackageManager.PERMISSION_GRANTED) {
					missing.add(perm);
					count++;
				}
			}
			// null rather than an empty array signals that nothing is missing.
			if (count > 0) {
				result = missing.toArray(new String[missing.size()]);
			}
		}
		return result;
	}
	
	/**
	 * If required permissions are not granted prompts the user to grant them.
	 * 
	 * @param activity The activity to use. If null, nothing is requested.
	 * @param required The permissions to check.
	 * @param permissionResult The request code passed on to the permission result callback.
	 */
	public static void requestPermissions(Activity activity, String[] required, int permissionResult) {
		// Requests only the missing permissions; when all are granted the user sees no prompt.
		if (activity == null) return;
		String[] missing = PermissionHelper.getMissingPermissions(activity, required);
		if (missing != null && missing.length > 0) {
			ActivityCompat.requestPermissions(activity, missing, permissionResult);
		}
	}
}
