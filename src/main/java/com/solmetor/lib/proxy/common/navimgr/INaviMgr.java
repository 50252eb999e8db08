/*
 * Contract for a component that cancels active routes and handles navigation notifications.
 */
package com.solmetor.lib.proxy.common.navimgr;

import android.content.Intent;

public interface INaviMgr {
	static final String COMP_NAME = "NaviMgr";

	void cancelRouteIfActive();

	void handleNaviNotification(Intent intent);

}
