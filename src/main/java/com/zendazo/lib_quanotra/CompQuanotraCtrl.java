/*
 * Turns loss of external power into a delayed device shutdown through the Power service. onLoad
 * registers a battery-change receiver and creates Power, whose ready callback enables shutdowns.
 * The receiver sets or clears a shutdown deadline as the plug state changes, and timer 1 fires the
 * shutdown once that deadline has passed. onShutdown unregisters the receiver again.
 */
package com.zendazo.lib_quanotra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.msg.ETFMessage;
import com.quanotra.api.libs.Power;
import com.quanotra.api.libs.ServiceStatusCallback;

import java.util.Date;

public class CompQuanotraCtrl extends Component implements IQuanotraCtrl {

	private static final String TAG = "CompQuanotraCtrl";
	private Context mContext;
	private Power mPower;
	private boolean mPowerCtrlIsReady = false;
	/**
	 * Last seen plug state, 1 for powered and 0 for unpowered; because it starts at 0, an
	 * unplugged first reading is no change and requests no shutdown.
	 */
	private int iPowerActivated = 0;

	private boolean mShutdownRequiresConfirm = true;
	private long mShutdownDelay = 1;//[sec]

	/**
	 * Deadline in epoch milliseconds; -1 means none is pending.
	 */
	private long shutDownTime = -1;


	public CompQuanotraCtrl(String name, Context context, boolean showConfirmationDialog, long shutdownDelay_sec) {
		super(name);
		mContext = context;
		mShutdownRequiresConfirm = showConfirmationDialog;
		mShutdownDelay = shutdownDelay_sec;
	}

	@Override
	public boolean canShutdownDevice() {
		return mPowerCtrlIsReady;
	}

	@Override
	public void requestShutdown() {
		// With a delay of 1 s the deadline is now plus 1000 ms; before the ready callback the call
		// does nothing.
		if(mPowerCtrlIsReady) shutDownTime =  new Date().getTime() + mShutdownDelay*1000;
	}


	/**
	 * Lifecycle hooks
	 **/

	@Override
	public void onLoad() {
		mContext.registerReceiver(broadcastReceiverBattery, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		mPower = new Power(mContext, new ServiceStatusCallback() {
			@Override
			public void ready() {
				powerIsReady();
			}
		});
		Log.i(TAG, "loaded.");
	}

	@Override
	public void onShutdown() {
		mContext.unregisterReceiver(broadcastReceiverBattery);
	}

	/**
	 * Timer and event connectors
	 */

	private BroadcastReceiver broadcastReceiverBattery = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int plugged = -1;

			plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			int isPower = ((plugged == BatteryManager.BATTERY_PLUGGED_AC) || (plugged == BatteryManager.BATTERY_PLUGGED_USB)
					|| (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS)) ? 1 : 0;

			// The new state is stored even when no shutdown could be requested, so an unplug seen
			// before Power is ready leads to a shutdown only after power returns and is lost
			// again.
			if (isPower != iPowerActivated) {
				if (isPower == 0 && canShutdownDevice()) {
					requestShutdown();
				} else if(isPower == 1) shutDownTime = -1;
				iPowerActivated = isPower;
			}
		}
	};

	@Override
	public void onTimer(int idTimer) {
		if(idTimer == 1) {
			try {
				long now = new Date().getTime();
				if (shutDownTime <= now && shutDownTime > 0 ) {
					mPower.shutdown(mShutdownRequiresConfirm);
					// Clearing the deadline makes each request fire one shutdown.
					shutDownTime = -1;
				}
			} catch (Exception e) {
				Trace.e(TAG, "Unexpected exception in onTimer", e);
			}
		}
	}

	@Override
	public void trigger(ETFMessage msg) {

	}

	private void powerIsReady() {
		mPowerCtrlIsReady = true;
	}
}
