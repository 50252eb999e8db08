/*
 * Declares a synchronous call that sends IFvData to a URI and returns the reply data.
 */
package com.torlerel.android.comp.comm;

import com.torlerel.rt.core.fvdata.IFvData;

public interface ICommService
{
	IFvData sendMessage( String uri , IFvData data ) throws InvalidUriException , InvalidMessageFormatException , RecoverableException;
}
