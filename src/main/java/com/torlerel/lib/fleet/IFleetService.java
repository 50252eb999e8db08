/*
 * Callbacks the runtime thread uses to query and control its hosting service.
 */
package com.torlerel.lib.fleet;

import android.content.Context;

public interface IFleetService
{
	boolean isBound();
	Context getContext();
	void onComponentsLoaded();
	void stop();
}
