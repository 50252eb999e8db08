/*
 * Flag names here are package names, checked for a matching signature by isFlagEnabled.
 */
package com.solmetor.lib.proxy.common.flags;

public interface FlagNames {
	String TOMTOM_LIVE_TRAFFIC_ENABLED = "com.zendazo.flag.ttlive";
}
