/*
 * Runs the runtime on its own thread. It initializes the runtime, registers the app-event
 * subscription and loads components through the subclass hook. It then notifies the attached
 * service and enters the messaging loop. setFleetService must be called before start for
 * onComponentsLoaded to reach the service.
 */
package com.torlerel.lib.fleet;

import android.util.Log;

import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.msg.AppEventSubscriptionManager;
import com.torlerel.rt.core.msg.Messaging;

public abstract class RuntimeMainThread extends Thread
{
	private static final String TAG = "RuntimeMainThread";

	protected IFleetService mFleetService;

	public RuntimeMainThread()
	{
		super("etRtMain");
	}

	public RuntimeMainThread(String name)
	{
		super(name);
	}

	public RuntimeMainThread(ThreadGroup group, String name)
	{
		super(group, name);
	}

	public RuntimeMainThread(ThreadGroup group, String name, long stackSize)
	{
		super(group, null, name, stackSize);
	}

	public void setFleetService(IFleetService fleetService)
	{
		mFleetService = fleetService;
	}

	public void run()
	{
		Log.d(TAG, "Start");

		Runtime.init();

		Messaging.registerSubscription(FleetService.MSG_APP_EVENT, new AppEventSubscriptionManager());

		loadComponents();

		if (mFleetService != null)
			mFleetService.onComponentsLoaded();

		messagingLooper();

		Log.d(TAG, "Finish");
	}

	protected abstract void loadComponents();

	private void messagingLooper()
	{
		final int maxExceptionCount = 10;
		int exceptionCount;
		// Messaging.start is retried after each exception, and a normal return breaks out with
		// exceptionCount below 10. Ten consecutive failures leave exceptionCount at 10, and the
		// thread ends with a RuntimeException.
		for (exceptionCount = 0; exceptionCount < maxExceptionCount; exceptionCount++) {
			try {
				Messaging.start();
				break;
			}
			catch (Exception ex) {
				Log.e(TAG, "Unexpected exception in Runtime Main Thread", ex);
			}
		}

		if (exceptionCount >= maxExceptionCount)
			throw new RuntimeException("Max number of exceptions reached.");
	}
}
