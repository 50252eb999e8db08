package com.torlerel.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class ResourceUtils {

	public static int findLayoutResId(Context ctx, String resName, int defaultId) {
		return findResId(ctx, "layout", resName, defaultId);
	}
	
	public static int findStringResId(Context ctx, String resName, int defaultId) {
		return findResId(ctx, "string", resName, defaultId);
	}

	public static int findDrawableResId(Context ctx, String resName, int defaultId) {
		return findResId(ctx, "drawable", resName, defaultId);
	}

	/**
	 * This method converts dp unit to equivalent pixels, depending on device density.
	 * 
	 * @param dp A value in dp (density independent pixels)
	 * @param context Context to get resources and device specific display metrics
	 * @return An int value to represent px equivalent to dp depending on device density
	 */ 
	public static int convertDIPToPixels(Context context, int dp) {
		Resources r = context.getResources();
		// The result is truncated, not rounded. For example, 3 dp at density 1.5 gives 4.5, which
		// becomes 4 px.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}
	
	/**
	 * A null or unknown name yields defaultId. getIdentifier returns 0 when no resource of that
	 * type and name exists in the app's own package.
	 */
	private static int findResId(Context ctx, String type, String resName, int defaultId) {
		if(resName == null) return defaultId;
		int resId = ctx.getResources().getIdentifier(resName, type, ctx.getPackageName());
		if(resId != 0) return resId;
		return defaultId;
	}

}
