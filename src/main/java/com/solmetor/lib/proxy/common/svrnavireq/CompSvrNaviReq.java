package com.solmetor.lib.proxy.common.svrnavireq;

import com.torlerel.android.util.DriverIdHelper;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.msg.ETFMessage;

/**
 * Sends server navigation requests as macro 49 for the logged in driver. The macro names the
 * destination by country and postal code; the start is the position every GATS message carries.
 */
public class CompSvrNaviReq extends Component implements ISvrNaviReq {

	private static final String TAG = "CompSvrNaviReq";

	public CompSvrNaviReq() {
		super(COMP_NAME);
	}

	@Override
	public void trigger(ETFMessage etfMessage) {
	}

	@Override
	public void onTimer(int timerId) {
	}

	@Override
	public void requestNaviDest(String lat, String lon, String country, String street, String city, String zip) {
		if (country == null && zip == null) {
			// macro 49 has no tokens for a position
			Trace.w(TAG, "requestNaviDest: no country or postal code, request for " + lat + "," + lon + " not sent");
			return;
		}
		GatsMacroSender.sendServerNaviRequestMacro49(0, DriverIdHelper.getDriver1IdFromDataMgr(), null, null,
				null, null, country, zip);
	}
}
