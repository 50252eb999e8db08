/*
 * Adds, detects and strips the " FB4000" suffix on Bluetooth names; null gives false or null, and
 * getFBName returns names without the suffix unchanged.
 */
package com.torlerel.rt.core.util;

public class BluetoothFB{

	private static final String FB_SUFFIX = " FB4000";

	public static boolean isFBBthName(String bthName){
		return bthName != null && bthName.endsWith(FB_SUFFIX);
	}

	public static String getFBName(String bthName){
		if(bthName == null) return null;
		int i = bthName.lastIndexOf(FB_SUFFIX);
		if(i < 0) return bthName;
		return bthName.substring(0, i);
	}
	
	public static String getFBBthName(final String name){
		if(name == null) return null;
		return name + FB_SUFFIX;
	}
}
