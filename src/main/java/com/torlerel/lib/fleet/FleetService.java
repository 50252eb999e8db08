package com.torlerel.lib.fleet;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Android service that hosts the runtime thread. Clients bind through a Messenger and register
 * under a name as proxy components.
 */
public class FleetService extends Service implements IFleetService
{
	public static final String TAG = "FleetService";

	boolean mIsBound;
	final RuntimeMainThread mRuntimeThread;

    /**
     * The runtime thread is set up and started in onCreate, so it must not be started before then.
     */
    public FleetService(RuntimeMainThread runtimeMainThread)
	{
		mRuntimeThread = runtimeMainThread;
		mIsBound = false;
	}

	public boolean isBound()
	{
		return mIsBound;
	}

	public void stop()
	{
		stopSelf();
	}

	/**
	 * START_STICKY lets the system recreate the service after it is killed. The restart arrives
	 * with a null intent, which is the case the log tells apart.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
			Log.i(TAG, "Starting Fleet Service...");
		else
			Log.i(TAG, "Fleet Service restarted.");

		return Service.START_STICKY;
	}


	/**
	 * Command to register Activity with Service
	 */
	public static final int MSG_REGISTER_CLIENT = 2;

	/**
	 * Command to unregister Activity with Service
	 */
	public static final int MSG_UNREGISTER_CLIENT = 3;

	/**
	 * Defer Registration Message
	 */
	public static final int MSG_DEFER_REGISTRATION = 4;

	/**
	 * Reply: registration succeeded
	 */
	public static final int MSG_REGISTRATION_OK = 5;

	/**
	 * Reply: registration failed
	 */
	public static final int MSG_REGISTRATION_FAILED = 6;

	/**
	 * App Message from Component to Activity
	 * 
	 * The name of the component is set in the message data with the tag "name"
	 * 
	 */
	public static final int MSG_APP_EVENT = 1;

	/**
	 * Handler of incoming messages from clients.
	 */
	static class IncomingHandler extends Handler {

		private static final String TAG = "FSIncomingHandler";

		@Override
		public void handleMessage(Message msg)
		{
			// Codes not listed here, including MSG_DEFER_REGISTRATION, go to the base handler and
			// are not acted on.
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				onRegisterClient(msg);
				break;
			case MSG_UNREGISTER_CLIENT:
				onUnregisterClient(msg);
				break;
			case MSG_APP_EVENT:
				onAppEvent(msg);
				break;
			default:
				super.handleMessage(msg);
			}
		}

		/**
		 * Answers msg.replyTo with MSG_REGISTRATION_OK or MSG_REGISTRATION_FAILED. A name already
		 * loaded in the runtime is refused.
		 */
		void onRegisterClient(Message msg)
		{
			final String name;
			try {
				name = msg.getData().getString("name");
			} catch (Exception ex) {
				Log.e(TAG, "MSG_REGISTER_CLIENT: Could not get name of client", ex);
				return;
			}

			// A copy of the message is retried every second until Runtime.init has run. No reply is
			// sent while it waits.
			if (!Runtime.isInitialized()) {
				Log.w(TAG, "MSG_REGISTER_CLIENT: Runtime not yet initialized");
				sendMessageDelayed(Message.obtain(msg), 1000);
				return;
			}

			if (name == null) {
				Log.e(TAG, "MSG_REGISTER_CLIENT: client name is null");
				try {
					msg.replyTo.send(Message.obtain(null, MSG_REGISTRATION_FAILED));
				} catch (RemoteException re) {}

				return;
			}

			Component comp = Runtime.getComponent(name);
			if (comp != null) {
				Log.e(TAG, "MSG_REGISTER_CLIENT: Activity '" + name + "' already registered");
				try {
					msg.replyTo.send(Message.obtain(null, MSG_REGISTRATION_FAILED));
				} catch (RemoteException re) {}

				return;
			}

			// The proxy passes component traffic on to the client's Messenger.
			CompActivityProxy compProxy = new CompActivityProxy(name, msg.replyTo);
			Runtime.load(compProxy);

			try {
				Log.d(TAG, "Registered client: " + name);
				msg.replyTo.send(Message.obtain(null, MSG_REGISTRATION_OK));
			} catch (RemoteException re) {
				Runtime.unload(compProxy);
			}
		}

		/**
		 * An unknown name is not an error; only the log line is written.
		 */
		void onUnregisterClient(Message msg)
		{
			final String name;
			try {
				name = msg.getData().getString("name");
			} catch (Exception ex) {
				Log.e(TAG, "MSG_UNREGISTER_CLIENT: Could not get name of client", ex);
				return;
			}

			if (name == null) {
				Log.e(TAG, "MSG_UNREGISTER_CLIENT: client name is null");
				return;
			}

			Component comp = Runtime.getComponent(name);
			if (comp != null)
				Runtime.unload(comp);

			Log.d(TAG, "Unregistered client: " + name);
		}

		/**
		 * Forwards to the proxy registered under the same name. Events for unknown names are
		 * dropped.
		 */
		void onAppEvent(Message msg)
		{
			final String name;
			try {
				name = msg.getData().getString("name");
			} catch (Exception ex) {
				Log.e(TAG, "MSG_APP_EVENT: Could not get name of client", ex);
				return;
			}

			CompActivityProxy comp = (CompActivityProxy)Runtime.getComponent(name);
			if (comp != null) {
				comp.onActivityMessage(msg);
			}
		}
	}

	/**
	 * Target we publish for clients to send messages to IncomingHandler.
	 */
	final Messenger mMessenger = new Messenger(
			new IncomingHandler());

	/**
	 * When binding to the service, we return an interface to our messenger for
	 * sending messages to the service.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		Log.i(TAG, "onBind");
		// Together with onUnbind and onRebind, this keeps isBound() true while any client is
		// bound.
		mIsBound = true;
		return mMessenger.getBinder();
	}
	
	/**
	 * Called when all clients have disconnected from a particular interface
	 * published by the service. Note that clients may still be bound to the
	 * service (though not to the particular interface published here), so
	 * onRebind(Intent) will still be called if additional clients bind.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.i(TAG, "onUnbind");
		mIsBound = false;
		return true;		// this means onRebind shall be called on rebind
	}

	/**
	 * Called when clients have rebind to the service after it was unbound
	 * (last time, mIsBound was set to false).
	 */
	@Override
	public void onRebind(Intent intent)
	{
		Log.i(TAG, "onRebind");
		mIsBound = true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The service must be set before start() so that run() can call onComponentsLoaded.
		mRuntimeThread.setFleetService(this);
		mRuntimeThread.start();
	}

	/**
	 * Overwrites dst with the bytes of src, 1 KB at a time.
	 */
	public void copy(File src, File dst) throws IOException 
	{
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
	}

	@Override
	public void onComponentsLoaded()
	{
	}

	@Override
	public void onDestroy()
	{
		Log.i(TAG, "onDestroy");
		// Stops the runtime that the thread initialized before the service goes away.
		Runtime.shutdown();
		super.onDestroy();
	}

	/**
	 * Return the service itself as context.
	 */
	@Override
	public Context getContext()
	{
		return this;
	}
}
