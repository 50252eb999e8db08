/*
 * Base for a bound service whose clients all talk to one Messenger wrapping IncomingHandler. Every
 * incoming message is answered with an ACK whose arg2 echoes the sender's arg1. Messages that
 * arrive while isReady() is false are copied and queued, then replayed in arrival order once the
 * subclass calls onReady(). Register and unregister codes maintain mClients, which
 * sendToAllConnectedClients sends to, while data requests and driver actions go to the subclass.
 */
package eu.ralvara.proxy.library.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import eu.ralvara.common.MessageCodes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public abstract class ProxyService extends Service {

    private static final String LOG_TAG = "x4fleet Proxy";
    /**
     * Reply Messengers in registration order; a client that registers twice is listed twice, and
     * each unregister removes one entry.
     */
    protected List<Messenger> mClients = new ArrayList<>();
    private final IncomingHandler incomingHandler = new IncomingHandler(new WeakReference<>(this));
    private final Messenger mMessenger = new Messenger(incomingHandler);

    public final void sendToAllConnectedClients(Message message) {
        // A failed send to one client is logged and the loop goes on to the remaining clients.
        for (Messenger client : mClients) {
            try {
                client.send(message);
            } catch (Exception e) {
                Log.e(LOG_TAG, String.format(Locale.US, "Error sending message to client (%s)", client.toString()), e);
            }
        }
    }

    protected abstract void handleDriverAction(final Message msg);

    protected abstract void handleRequestData(final Message msg);

    protected abstract boolean isReady();

    protected void onClientRegistered(Messenger client) {
    }

    protected void onClientUnregistered(Messenger client) {
    }

    protected Stats getStats() {
        Stats res = new Stats();
        res.numClients = (mClients == null) ? 0 : mClients.size();
        return res;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return mMessenger.getBinder();
    }

    protected final void sendMessage(Messenger to, Message msg) {
        try {
            // A fresh random id in arg1 lets a reply refer to this message through arg2, as the
            // ACK in handleMessage does for incoming messages.
            msg.arg1 = UUID.randomUUID().hashCode();
            to.send(msg);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error sending message", ex);
        }
    }

    protected final void sendMessage(Messenger to, Message msg, Message request) {
        // Ties a response to its request by copying the request's id into arg2; with a null
        // request, arg2 keeps whatever the caller set.
        if (request != null) {
            msg.arg2 = request.arg1;
        }
        sendMessage(to, msg);
    }

    protected final void sendPushMessage(Bundle extras) {
        final Intent broadcast = new Intent();
        // Explicit broadcast to a receiver class in this app's own package, carrying the given
        // extras.
        broadcast.setComponent(new ComponentName(getPackageName(), "eu.ralvara.app.receiver.PushReceiver"));
        broadcast.putExtras(extras);
        sendBroadcast(broadcast);
    }

    protected ProxyService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    protected void onReady() {
        // Posted, so the replay runs on the handler's looper thread, the thread that fills
        // mMessageQueue. The queue is replayed whether or not isReady() is true by then.
        incomingHandler.post(new Runnable() {
            @Override
            public void run() {
                incomingHandler.handleStoredMessages();
            }
        });
    }

    /**
     * Static and holding the service only weakly, so queued work does not keep the service alive;
     * once the service is gone, incoming messages are dropped with no ACK.
     */
    private static class IncomingHandler extends Handler {

        private final List<Message> mMessageQueue = new ArrayList<>();
        final WeakReference<ProxyService> outer;

        private IncomingHandler(WeakReference<ProxyService> outer) {
            this.outer = outer;
        }

        @Override
        public void handleMessage(Message msg) {
            ProxyService cs = outer.get();
            if (cs == null) {
                return;
            }

            if (!cs.isReady()) {
                // The Looper recycles msg after handleMessage returns, so a copy is queued instead
                // of msg itself.
                Message store = new Message();
                store.copyFrom(msg);
                mMessageQueue.add(store);
            } else {
                handleMessageImpl(cs, msg);
            }

            // acknowledge receipt of the message to the sender
            Message replyResponse = Message.obtain();
            // The ACK goes out whether the message was handled or only queued.
            replyResponse.what = MessageCodes.ACK;
            replyResponse.arg1 = UUID.randomUUID().hashCode();
            replyResponse.arg2 = msg.arg1;
            cs.sendMessage(msg.replyTo, replyResponse);
        }

        void handleStoredMessages() {
            ProxyService cs = outer.get();
            if (!mMessageQueue.isEmpty()) {
                for (Message msg : mMessageQueue) {
                    handleMessageImpl(cs, msg);
                }
                // Cleared after the loop so that no stored message is handled twice.
                mMessageQueue.clear();
            }
        }

        private void handleMessageImpl(ProxyService cs, Message msg) {
            switch (msg.what) {
                case MessageCodes.REGISTER_CLIENT:
                    cs.mClients.add(msg.replyTo);
                    Log.d(LOG_TAG, String.format(Locale.US, "%1$d clients connected", cs.mClients.size()));
                    cs.onClientRegistered(msg.replyTo);
                    break;
                case MessageCodes.UNREGISTER_CLIENT:
                    // Removes only the first matching entry; the hook still runs when the
                    // Messenger was never registered.
                    cs.mClients.remove(msg.replyTo);
                    Log.d(LOG_TAG, String.format(Locale.US, "%1$d clients connected", cs.mClients.size()));
                    cs.onClientUnregistered(msg.replyTo);
                    break;
                case MessageCodes.REQUEST_DATA:
                    cs.handleRequestData(msg);
                    break;
                case MessageCodes.DRIVER_ACTION:
                    cs.handleDriverAction(msg);
                    break;
                default:
                    // Unknown codes go to Handler.handleMessage, which does nothing by default.
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
