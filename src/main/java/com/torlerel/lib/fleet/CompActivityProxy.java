/*
 * Bridges a client reached through an Android Messenger and the component messaging system.
 * onActivityMessage decodes a Bundle from the client. It either registers subscriptions for this
 * proxy (ActProxy/Subscribe/REQ), or it forwards the AppEvent via subscribedMessage or to a named
 * component. trigger streams events with message id 1 back to the client, and the proxy unloads
 * itself once the client is unreachable.
 */
package com.torlerel.lib.fleet;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.event.AppEventFrwkStreamer;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CompActivityProxy extends Component {
	private final String TAG;
	
	private final Messenger mClientMessenger;
	
	public CompActivityProxy(String compName, Messenger clientMessenger) {
		super(compName);
		TAG = "ACTProxy:"+compName;
		mClientMessenger = clientMessenger;
	}

	public void onActivityMessage(Message msg) {
		String dstCompName;
		AppEvent appEvent;
		// Any failure reading "dest" or "appEvent", including a missing byte array, drops the
		// message after logging.
		try {
			Bundle b = msg.getData();
			dstCompName = b.getString("dest");
			byte[] appEventBin = b.getByteArray("appEvent");
			appEvent = AppEventFrwkStreamer.unstream(new ByteArrayInputStream(appEventBin));
		} catch (Exception e) {
			Log.e(TAG, "Could not unstream AppEvent", e);
			return;
		}
		
		Log.d(TAG, "onActivityMessage: "+appEvent);
		
		if (appEvent.mService.equals("ActProxy")) {
			if (appEvent.mElement.equals("Subscribe") && appEvent.mEvent.equals("REQ") &&
					appEvent.mData instanceof FvDataList) {
				FvDataList fvData = (FvDataList) appEvent.mData;
				String serviceName = fvData.getValueAsString("service", null);
				String elementName = fvData.getValueAsString("element", null);
				String eventName = fvData.getValueAsString("event", null);
				
				// Subscribes as narrowly as the data allows: all three names, else service and
				// element, else service alone; without a service name nothing is registered.
				if (serviceName == null || elementName == null || eventName == null) {
					if (serviceName != null && elementName != null)
						Messaging.addSubscriber(1, new AppEventSubscriber(serviceName, elementName, mCompId, 0));
					else if (serviceName != null)
						Messaging.addSubscriber(1, new AppEventSubscriber(serviceName, mCompId, 0));
				} else {
					Messaging.addSubscriber(1, new AppEventSubscriber(serviceName, elementName, eventName, mCompId, 0));
				}
			}
		} else {
			// A null destination or "SUBSCRIBE" goes out as a subscribedMessage rather than to a
			// single component.
			if (dstCompName == null || dstCompName.equals("SUBSCRIBE")) {
				Messaging.trigger(ETFMessage.subscribedMessage(mCompId, appEvent));
			} else {
				int destCompId;
				destCompId = Messaging.getCompIdByName(dstCompName);
				// Only ids above zero count as found; otherwise the event is dropped with a
				// warning.
				if (destCompId > 0)
					Messaging.trigger(new ETFMessage(1, 0, mCompId, destCompId, 0, 0, appEvent));
				else
					Log.w(TAG, "onActivityMessage: Destination Component not found: "+dstCompName);
			}
		}
	}

	@Override
	public void onTimer(int timerId) {
	}
	
	@Override
	public void trigger(ETFMessage msg) {
		// Other message ids are ignored.
		if (msg.mMsgId == 1) {
			Message message = Message.obtain(null, FleetService.MSG_APP_EVENT);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				AppEventFrwkStreamer.stream((AppEvent) msg.getPayload(), baos);
			} catch (IOException e) {
				Log.e(TAG, "Unable to stream AppEvent", e);
				return;
			}
			Bundle data = new Bundle();
			data.putByteArray("appEvent", baos.toByteArray());
			message.setData(data);
			
			try {
				mClientMessenger.send(message);
			} catch (RemoteException e) {
				Log.w(TAG, "Client unreachable", e);
				// A client that cannot be reached makes this proxy unload itself.
				com.torlerel.rt.core.Runtime.unload(this);
			}
		}
	}
}
