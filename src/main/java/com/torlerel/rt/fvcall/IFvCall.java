/*
 * Lets a component receive named calls with up to three data arguments.
 */
package com.torlerel.rt.fvcall;

import com.torlerel.rt.core.fvdata.IFvData;

public interface IFvCall {
	public IFvData callFct(final String name, IFvData arg1, IFvData arg2, IFvData arg3);
}
