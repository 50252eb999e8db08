/*
 * Contract for a repeating remote request: interval in seconds, data updates, storing filtered
 * answers, timer ticks.
 */
package com.solmetor.lib.proxy.common.remoterequest;

import com.torlerel.rt.core.fvdata.IFvData;

public interface IRemoteRequest {
	void setRequestInterval(int intervalSec);
	void update(Object dataObject);
	void saveServerAnswerToDataMgr(IFvData restDataFiltered);

	void onTimer();
}
