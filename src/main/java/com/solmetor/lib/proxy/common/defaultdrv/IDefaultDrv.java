/*
 * Lets callers set the connected OBU and read its default driver's name and id.
 */
package com.solmetor.lib.proxy.common.defaultdrv;

public interface IDefaultDrv {

	public final static String SHORT_NAME = "CompDefaultDrv";

	public void setConnectedObuId(String obuId);
	
	public String getCurrentDriverName(String obuId);
	
	public String getCurrentDriverId();

}
