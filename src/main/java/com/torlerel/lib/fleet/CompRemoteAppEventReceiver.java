/*
 * Turns broadcasts with action com.torlerel.REMOTE_APP_EVENT into public app events. onLoad
 * registers the receiver and onShutdown unregisters it. setPermission must be called before
 * onLoad, because the permission is read only at registration.
 */
package com.torlerel.lib.fleet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.fvdata.FvDataCompactStreamer;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.ETFMessage;

import java.io.IOException;

public class CompRemoteAppEventReceiver extends Component {
	private static final String TAG = "RemoteAppEventReceiver";

	BroadcastReceiver mRemoteAppEventBroadcastReceiver = null;
	Context mContext;
	/**
	 * This is the permission a broadcaster must hold; null requires none.
	 */
	private String permission;
	
	public CompRemoteAppEventReceiver(String compName, Context context) {
		super(compName);
		mContext = context;
	}

	@Override
	public void onTimer(int timerId) {
	}
	
	public void setPermission(String p) {
		permission = p;
	}
	
	@Override
	public void onLoad() {
		Log.d(TAG, "onLoad");
		IntentFilter intentFilter = new IntentFilter("com.torlerel.REMOTE_APP_EVENT");
		mRemoteAppEventBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String service = intent.getStringExtra("service");
				String element = intent.getStringExtra("element");
				String event = intent.getStringExtra("event");
				
				String eventDataStr = intent.getStringExtra("data");
				IFvData eventData = null;
				// The data extra is optional, but text that fails to unstream drops the whole
				// broadcast.
				if (eventDataStr != null) {
					try {
						eventData = FvDataCompactStreamer.unstream(eventDataStr);
					} catch (IllegalStateException e) {
						Log.e(TAG, "unstream", e);
						return;
					} catch (IOException e) {
						Log.e(TAG, "unstream", e);
						return;
					}
				}

				// Broadcasts missing any of the three name extras are ignored.
				if (service != null && element != null && event != null)
					sendPublicAppEventMessage(service, element, event, eventData);
			}
		};
		// A null handler runs onReceive on the main thread.
		mContext.registerReceiver(mRemoteAppEventBroadcastReceiver, intentFilter, permission, null);
	}
	
	@Override
	public void onShutdown() {
		Log.d(TAG, "onShutdown");
		// Unregisters only if onLoad created a receiver.
		if (mRemoteAppEventBroadcastReceiver != null) {
			Log.d(TAG, "unregisterReceiver");
			mContext.unregisterReceiver(mRemoteAppEventBroadcastReceiver);
		}
	}
	
	@Override
	public void trigger(ETFMessage msg) {
	}
	
}
