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
    void sendReplySuccess(Messenger replyTo, Serializable reply, int cmd);

    /** Send a reply to UI, Failure */
    void sendReplyFailure(Messenger replyTo);

    /** send system status update to UI */
    void sendToAllClients(Serializable smcMessage);

    /** send system status update to UI including and optional text */
    void sendToAllClients(Serializable smcMessage, String text);

    /** send system status update to UI including text and an WHAT id for the message */
    void sendToAllClients(Serializable smcMessage, String text, Integer what);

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
