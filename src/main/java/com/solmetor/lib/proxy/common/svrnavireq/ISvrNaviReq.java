package com.solmetor.lib.proxy.common.svrnavireq;

public interface ISvrNaviReq {
	/**
	 * Component name passed to the base constructor by CompSvrNaviReq.
	 */
	static final String COMP_NAME = "SvrNaviReq";

	/**
	 * Asks the server for a route to a destination given either by position (lat, lon) or by
	 * address (country, street, city, zip); the other group is null.
	 */
	void requestNaviDest(String lat, String lon, String country, String street, String city, String zip);
}
