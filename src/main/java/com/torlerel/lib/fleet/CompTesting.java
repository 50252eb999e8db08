/*
 * Test component subscribed on load to service "Testing". For any Testing event it replies
 * privately to the sender as Testing/List/IND, with a fixed list built from compact-stream text. A
 * Chat/Message/IND event carrying a list is republished publicly as SerBusTest/Message/IND. Other
 * events are only logged.
 */
package com.torlerel.lib.fleet;

import android.util.Log;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataCompactStreamer;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

import java.io.IOException;

public class CompTesting extends Component {
	public static final String TAG = "Testing";

	public CompTesting(String compName) {
		super(compName);
	}

	@Override
	public void onTimer(int timerId) {
	}
	
	@Override
	public void onLoad() {
		Messaging.addSubscriber(1, new AppEventSubscriber("Testing", mCompId, Thread.currentThread().getId()));
	}
	
	@Override
	public void trigger(ETFMessage msg) {
		AppEvent appEvent = (AppEvent) msg.getPayload();
		Log.d(TAG, "trigger: "+appEvent.mService+"/"+appEvent.mElement+"/"+appEvent.mEvent);
		
		if (appEvent.mService.equals("Testing")) {
			FvDataList params;
			try {
				// The text describes an Adapter list with one Row holding a layout resource name
				// and three text views. A parse failure is logged, and no reply is sent.
				params = (FvDataList) FvDataCompactStreamer.unstream(
					"L:Adapter:["+
					"            L:Row:[" +
					"                S:LayoutResId:test_list_layout_1;" +
					"                L:textView1:[S:Text:Max Mustermann1];" +
					"L:textView2:[S:Text:Max Mustermann2];" +
					"L:textView3:[S:Text:Max Mustermann3]]" +
					"]]]");
				sendPrivateAppEventMessage("Testing", "List", "IND", params, msg.mSrcCompId, 0);
			} catch (IllegalStateException e) {
				Log.e(TAG, "Failed", e);
			} catch (IOException e) {
				Log.e(TAG, "Failed", e);
			}
		} else if (appEvent.mService.equals("Chat") && appEvent.mElement.equals("Message") && 
				appEvent.mEvent.equals("IND") && appEvent.mData instanceof FvDataList) {
			sendPublicAppEventMessage("SerBusTest", "Message", "IND", appEvent.mData);
		}
	}
}
