package com.zendazo.lib_quanotra;

/**
 * In CompQuanotraCtrl, a shutdown request made before the interface is ready is silently ignored.
 */
public interface IQuanotraCtrl {
	public static final String SHORT_NAME = "QuanotraCtrl";

	/**
	 * Check if quanotra shutdown interface is ready.
	 * Do not call {@link #requestShutdown()} before the device is ready.
	 * @return ready state
	 */
	public boolean canShutdownDevice();

	/**
	 * Send shutdown command to quanotra.
	 */
	public void requestShutdown();
}
