/*
 * Shared permission, action and extra key and value strings that both sides must match exactly.
 */
package com.zendazo.navi.common;

public class NaviConstants {

	public static final String PERMISSION = "com.zendazo.permission.NAVI_INTERFACE";
	public static final String NOTIFY = "com.zendazo.action.notify";
	public static final String INTENT_TAG = "intent_tag";
	public static final String INTENT_VALUE = "eu.ralvara.app.activity.MainActivity";
}
