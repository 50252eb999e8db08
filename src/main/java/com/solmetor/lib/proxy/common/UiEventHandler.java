package com.solmetor.lib.proxy.common;

import android.os.Message;
import android.os.Messenger;

/**
 * Callbacks for UI clients that talk to the proxy through Messenger. Each unregister matches an
 * earlier registration of the same client.
 */
public interface UiEventHandler {
    /**
     * Called when a client is registered.
     *
     * @param mClient registered client
     */
    void onClientRegistered(Messenger mClient);

    /**
     * Called when a client was registered before and now unregisters.
     *
     * @param mClient unregistered client
     */
    void onClientUnregistered(Messenger mClient);

    /**
     * Called when the UI sends data request to proxy
     *
     * @param msg data request message
     */
    void handleRequestData(final Message msg);

    /**
     * Called when user has actively initiated some action on the interface.
     *
     * @param msg Driver Action message
     */
    void handleDriverAction(final Message msg);
}
