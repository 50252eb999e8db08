/*
 * Tracks whether a navigation route is active, using the eta carried by navigation notification
 * intents. When asked to cancel, it sends a cancel-route app event only if a route is active.
 * handleNaviNotification sets the flag, and cancelRouteIfActive and isRouteActive read it.
 */
package com.solmetor.lib.proxy.common.navimgr;

import android.content.Intent;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.msg.ETFMessage;

import java.util.concurrent.atomic.AtomicBoolean;

public class CompNaviMgr extends Component implements INaviMgr {
	/**
	 * An AtomicBoolean, so a flag set while handling an intent is seen by whichever thread later
	 * asks to cancel.
	 */
	private AtomicBoolean routeIsActive = new AtomicBoolean();

	public CompNaviMgr() {
		super(COMP_NAME);
	}

	@Override
	public void trigger(ETFMessage etfMessage) {
	}

	@Override
	public void onTimer(int timerId) {
	}

	@Override
	public void cancelRouteIfActive() {
		if(routeIsActive.get()) {
			sendPublicAppEventMessage("AppMgr", "Navi", "CancelRoute_CALL", null);
		}
	}

	@Override
	public void handleNaviNotification(Intent intent) {
		if("com.zendazo.action.navi.NOTIFICATION".equals(intent.getAction())) {
			if(intent.hasExtra("eta")) {
				long eta = intent.getLongExtra("eta", -1);
				// An eta of -1 (the default returned when no long value is stored) marks no route,
				// and any eta of 0 or more marks an active route; intents without the extra leave
				// the flag as it was.
				routeIsActive.set(eta > -1);
			}
		}
	}

	boolean isRouteActive() {
		return routeIsActive.get();
	}
}
