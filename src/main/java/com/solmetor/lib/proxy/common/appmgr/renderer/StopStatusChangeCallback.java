/*
 * Callback that handles a stop action for a given StopContext, using the transaction manager and
 * event sender, and returns an int.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.transaction.TransactionManager;

import eu.ralvara.common.model.TourStop;

interface StopStatusChangeCallback {
	int onStatusChange(StopContext ctx, TourStop.Action action, TransactionManager transactionManager, IAppEventSender eventSender);
}
