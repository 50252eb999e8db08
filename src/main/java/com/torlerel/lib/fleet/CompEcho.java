/*
 * Subscribes on load to every event of service "Echo" and answers each one to its sender. The
 * reply uses service "EchoRes" with the same element and event, and carries a clone of the data.
 */
package com.torlerel.lib.fleet;

import android.util.Log;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

public class CompEcho extends Component {
	private static final String TAG = "CompEcho";

	public CompEcho(String compName) {
		super(compName);
	}

	@Override
	public void onTimer(int timerId) {
	}
	
	@Override
	public void onLoad() {
		Log.d(TAG, "onLoad");
		
		Messaging.addSubscriber(1, new AppEventSubscriber("Echo", mCompId, Thread.currentThread().getId()));
	}
	
	@Override
	public void trigger(ETFMessage msg) {
		AppEvent appEvent = (AppEvent) msg.getPayload();
		Log.d(TAG, "Received: "+msg);
		// A clone is sent instead of the received object; null data stays null.
		IFvData params = appEvent.mData != null ? (IFvData) appEvent.mData.clone() : null;
		sendPrivateAppEventMessage("EchoRes", appEvent.mElement, appEvent.mEvent, params, msg.mSrcCompId, 0);
	}
}
