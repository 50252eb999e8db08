/*
 * Declares a short name plus connectivity info and a boolean-result send of IFvData.
 */
package com.torlerel.android.comp.comm;

import com.torlerel.rt.core.fvdata.IFvData;

public interface ICommunication
{
	public static final String SHORT_NAME = "Comm";
	
	public IConnectivityInfo getConnectivityInfo();
	
	public boolean sendMessage( IFvData data );
}
