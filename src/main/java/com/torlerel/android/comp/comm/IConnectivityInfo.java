/*
 * Declares a single boolean check of current connectivity.
 */
package com.torlerel.android.comp.comm;

public interface IConnectivityInfo
{
	public boolean checkConnectivity();
}
