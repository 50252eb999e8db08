/*
 * Static helpers that build display names from job numbers.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.text.TextUtils;

public class RendererUtils {

	/**
	 * Drops everything up to the first dot, so "A.B.7" becomes "B.7"; no dot, or a trailing dot,
	 * leaves it unchanged.
	 */
	public static String cutPrefixFromJobNumber(String jobNumber) {
		int idx = jobNumber.indexOf('.');
		if (idx != -1) {
			if (((idx + 1) < jobNumber.length())) {
				jobNumber = jobNumber.substring(idx + 1);
			}
		}
		return jobNumber;
	}

	public static String createTourName(String jobNumber, String siteName) {
		String result = "";
		if (!TextUtils.isEmpty(jobNumber)) {
			result += cutPrefixFromJobNumber(jobNumber);
		}

		if (!TextUtils.isEmpty(siteName)) {
			// Joins with " - " only when both parts are present: ("X.42", "Depot") gives "42 -
			// Depot".
			result += (!TextUtils.isEmpty(result) ? " - " : "") + siteName;
		}

		return result;
	}

}
