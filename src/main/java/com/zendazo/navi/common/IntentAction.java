/*
 * Defines the action strings for request, reply and notification intents; a receiver's filter must
 * list the same string for the broadcast to reach it.
 */
package com.zendazo.navi.common;

public class IntentAction {

	public static final String NAVI_REQUEST = "com.zendazo.action.navi.REQUEST";
	public static final String NAVI_REPLY = "com.zendazo.action.navi.REPLY";
	public static final String NAVI_NOTIFICATION = "com.zendazo.action.navi.NOTIFICATION";
	public static final String PROXY_REPLY = "com.zendazo.action.proxy.REPLY";
	public static final String PROXY_NOTIFICATION = "com.zendazo.action.proxy.NOTIFICATION";

	public static final String WIDGET_REQUEST = "com.zendazo.action.widget.REQUEST";
	public static final String WIDGET_ECO_REQUEST = "com.zendazo.action.widget.ECO_REQUEST";
	public static final String WIDGET_TEMP_REQUEST = "com.zendazo.action.widget.TEMP_REQUEST";
}
