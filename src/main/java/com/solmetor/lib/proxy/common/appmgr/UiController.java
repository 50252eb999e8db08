package com.solmetor.lib.proxy.common.appmgr;

import android.content.Context;
import android.os.Messenger;

import com.torlerel.rt.core.transaction.TransactionManager;

import java.io.Serializable;

/**
 * The app manager reaches the UI through this. Replies go to one Messenger, status updates go to
 * all clients, and payloads must be Serializable.
 */
public interface UiController {
    /** Return the application context */
    Context getContext();

    /** Send a reply to UI, Success */
    void sendReplySuccess(Messenger replyTo, Serializable reply, int messageId);

    /** Send a reply to UI, Failure */
    void sendReplyFailure(Messenger replyTo);

    /** send system status update to UI */
    void sendToAllClients(Serializable smcMessage);

    /** send system status update to UI, throttled by the optional key */
    void sendToAllClients(Serializable smcMessage, String throttleKey);

    /** send system status update to UI, throttled by the optional key and timeout */
    void sendToAllClients(Serializable smcMessage, String throttleKey, Integer timeout);

    /** whether demo mode is enabled */
    boolean isDemoModeEnabled();

    /** access to the main transactionmanager */
    TransactionManager getTransactionManager();

    /**
     * @return The driver unique id credential for the current logged in driver
     */
    String getCurrentDriverUniqueId();

    /** inform the UI about driver information */
    void sendDriverUpdateNotification();

    /** inform the UI that a tour job has been cancelled */
    void sendTourJobCancelledNotification(String jobId);
}
