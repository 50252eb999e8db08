/*
 * Declares the operations for sending App Events, each identified by service, element and event
 * strings with IFvData data, as a broadcast, public, private or reply message.
 */
package com.torlerel.rt.core.msg;

import com.torlerel.rt.core.fvdata.IFvData;

/**
 * This interface contains methods for sending App Event messages.
 */
public interface IAppEventSender {

    public void sendBroadcastAppEventMessage(String service, String element, String event, IFvData data);

    public void sendReplyMessage(ETFMessage originalMessage, String service, String element, String event, IFvData data);

    public void sendPublicAppEventMessage(String service, String element, String event, IFvData data);

    public void sendPrivateAppEventMessage(String service, String element, String event, IFvData data,
            String destName, long destThreadId);

    /**
     * Same private send as above, but it addresses the destination by its component ID instead of
     * by name, together with a destination thread ID.
     */
    public void sendPrivateAppEventMessage(final String service, final String element, final String event,
            final IFvData data, final int destCompId, final long destThreadId);

}
