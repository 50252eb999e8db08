/*
 * Dispatches a named function call to a runtime component found by name, provided it implements
 * IFvCall, and returns its result. A missing component, or one without IFvCall, gives null after a
 * logged warning. The shorter overloads fill absent arguments with null.
 */
package com.torlerel.rt.fvcall;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.IFvData;

public class FvCall {
	
	public final static String TAG = "FvCall"; 

	public static IFvData call(String componentName, String name, IFvData arg1, IFvData arg2, IFvData arg3){
		Component c = com.torlerel.rt.core.Runtime.getComponent(componentName);
		if(c == null){
			Trace.w(TAG, "Component "+componentName+" not found");
			return null;
		} else {
			if(c instanceof IFvCall){
				IFvCall fvCall = (IFvCall) c;
				return fvCall.callFct(name, arg1, arg2, arg3);
			} else {
				Trace.w(TAG, "Component "+componentName+" does not implement IFvCall");
				return null;
			}
		}
	}
	
	public static IFvData call(String componentName, String name, IFvData arg1, IFvData arg2){
		return call(componentName, name, arg1, arg2, null);
	}

	public static IFvData call(String componentName, String name, IFvData arg1){
		return call(componentName, name, arg1, null, null);
	}
	
	public static IFvData call(String componentName, String name){
		return call(componentName, name, null, null, null);
	}
}
