/*
 * Base activity that starts and binds a proxy service in its own package and exchanges
 * android.os.Message objects with it through Messengers. When connected, each outgoing message
 * gets this activity's messenger as replyTo and a random id in arg1. A listener is stored under
 * that id and called when a Message event with a matching arg2 arrives on the EventBus. Messages
 * sent while unbound or not yet connected are queued with their listener. They are flushed once
 * the connection is up and the client has been registered. The activity finishes when the service
 * disconnects or the package-local kill broadcast arrives.
 */
package eu.ralvara.app.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.google.android.material.snackbar.Snackbar;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.comm.IncomingHandler;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.MessageCodes;
import eu.ralvara.common.android.helper.MessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ServiceConnectedActivity
        extends AppCompatActivity
        implements FragmentInteraction {
    private static final String TAG = "SrvConnAct";

    /**
     * Request id (arg1) mapped to its listeners, each paired with its registration time in ms;
     * stale pairs are pruned after each send.
     */
    private Map<Integer, List<Pair<Long,ResponseListener>>> mResponseListeners;
    private List<Message> mMessageQueue = new ArrayList<>();
    /**
     * Keyed by the queued Message instance itself. Null listeners are allowed, since HashMap
     * accepts null values.
     */
    private Map<Message, ResponseListener> mQueuedListeners = new HashMap<>();
    private Messenger mServiceMessenger;
    private boolean mIsBound;
    private boolean mIsConnected;

    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Set before anything is sent, so the register message and the flushed messages take
            // the direct send path instead of being queued again. That also keeps REGISTER_CLIENT
            // first.
            mIsConnected = true;
            mServiceMessenger = new Messenger(service);
            registerClientWithProxy();
            ServiceConnectedActivity.this.onServiceConnected();
            if (!mMessageQueue.isEmpty()) {
                // Each queued message is resent with its own listener through the two-argument
                // overload, which means wait time 0 and queueing on.
                for (Message message : mMessageQueue) {
                    sendMessage(message, mQueuedListeners.get(message));
                }
                mMessageQueue.clear();
                mQueuedListeners.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mIsConnected = false;
            mServiceMessenger = null;
            ServiceConnectedActivity.this.onServiceDisconnected();
            finish();
        }
    };

    /**
     * Finishes on the package-local kill action that ClosingDialogActivity sends.
     */
    private final BroadcastReceiver mKillReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    protected void onServiceConnected() {

    }

    protected void onServiceDisconnected() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        doBindService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before any send. onCreate always runs before onStart, which triggers the
        // first bind.
        mResponseListeners = new HashMap<>();
        // Subclasses rely on this registration for their onEventMainThread handlers. LoginActivity
        // unregisters early, which is why onDestroy checks first.
        EventBus.getDefault().register(this);
        IntentFilter kill = new IntentFilter("com.zendazo.action.kill");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 added export flags; NOT_EXPORTED limits this receiver to broadcasts from this
            // app.
            registerReceiver(mKillReceiver, kill, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mKillReceiver, kill);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        doUnbindService();
        unregisterReceiver(mKillReceiver);
    }

    private boolean doBindService() {
        if (!mIsBound) {
            boolean bindSuccess = false;
            // The same intent both starts and binds, so the service stays started after this
            // activity unbinds. On API 26 and later, a service started with startForegroundService
            // must call startForeground soon after.
            Intent intent = new Intent("com.zendazo.action.START_PROXY");
            intent.setPackage(getPackageName());
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
                bindSuccess = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception ex) {
                Log.e(TAG, "Unable to start/bind service", ex);
            }
            // An exception leaves bindSuccess false, so mIsBound stays false and the next queued
            // send tries to bind again.
            mIsBound = bindSuccess;
            if (!bindSuccess) {
                Common.showIdemColoredSnackbar (findViewById(android.R.id.content),
                        getResources().getString(R.string.toast_connect_service_error), Snackbar.LENGTH_SHORT);
            }
        }

        return mIsBound;
    }

    private void doUnbindService() {
        if (mIsBound) {
            // Sent before unbinding, while the messenger is still usable; after unbindService the
            // client could no longer reach the service.
            unregisterClientFromProxy();
            unbindService(mServiceConnection);
            mIsBound = false;
        }
    }

    private void registerClientWithProxy() {
        sendMessage(MessageHelper.createMessage(MessageCodes.REGISTER_CLIENT));
    }

    private void unregisterClientFromProxy() {
        sendMessage(MessageHelper.createMessage(MessageCodes.UNREGISTER_CLIENT));
    }

    /**
     * These helpers cast, so the activity must be a ServiceConnectedActivity; a null activity or
     * message is ignored.
     */
    public static void sendMessageFromActivity(Activity activity, Message message) {
        if (activity != null && message != null) {
            ((ServiceConnectedActivity)activity).sendMessage(message, null, 0, true);
        }
    }


    public static void sendMessageFromActivity(Activity activity, Message message, ResponseListener responseListener, long maxWaitTime) {
        if (activity != null && message != null) {
            ((ServiceConnectedActivity)activity).sendMessage(message, responseListener, maxWaitTime, true);
        }
    }

    public static void sendMessageFromActivity(Activity activity, Message message, ResponseListener responseListener, long maxWaitTime, boolean queueIfNotConnected) {
        if (activity != null && message != null) {
            ((ServiceConnectedActivity)activity).sendMessage(message, responseListener, maxWaitTime, queueIfNotConnected);
        }
    }

    /**
     * The shorter overloads default to no listener, wait time 0 and queueing on.
     */
    @Override
    public void sendMessage(Message message) {
        sendMessage(message, null, 0, true);
    }

    @Override
    public void sendMessage(Message message, ResponseListener responseListener) {
        sendMessage(message, responseListener, 0, true);
    }

    @Override
    public void sendMessage(Message message, ResponseListener responseListener, long maxWaitTime) {
        sendMessage(message, responseListener, maxWaitTime, true);
    }

    @Override
    public void sendMessage(Message message, ResponseListener responseListener, long maxWaitTime, boolean queueIfNotConnected) {
        try {
            // Three cases: unbound means try to bind and queue; bound but not yet connected means
            // queue only; connected means send now. With queueIfNotConnected false, the first two
            // cases drop the message.
            if (!mIsBound) {
                if (queueIfNotConnected) {
                    doBindService();
                    mMessageQueue.add(message);
                    mQueuedListeners.put(message, responseListener);
                }
            } else if (!mIsConnected) {
                if (queueIfNotConnected) {
                    mMessageQueue.add(message);
                    mQueuedListeners.put(message, responseListener);
                }
            } else {
                message.replyTo = mMessenger;
                // Replies are matched by this id. onEventMainThread calls the listeners whose key
                // equals the incoming message's arg2.
                message.arg1 = UUID.randomUUID().hashCode();
                if (responseListener != null) {
                    addResponseListener(message.arg1, responseListener);
                }
                mServiceMessenger.send(message);
                // Pruning runs only here, after a successful send; there is no separate timer.
                removeTimedOutListeners();
            }
        } catch (Exception e) {
            Log.e("ExampleCorp", "Error sending message", e);
            Common.showIdemColoredSnackbar (findViewById(android.R.id.content),
                    getResources().getString(R.string.toast_send_message_error), Snackbar.LENGTH_SHORT);
        }
    }

    /**
     * Two passes: first stale pairs are removed from each list, then lists left empty are removed.
     * Removing through iterators avoids ConcurrentModificationException. Example with a 60000 ms
     * timeout: a pair stored at t=1000 goes on the first send after t=61000.
     */
    private void removeTimedOutListeners() {
        for(Map.Entry<Integer, List<Pair<Long,ResponseListener>>> entry : mResponseListeners.entrySet()) {
            Iterator<Pair<Long,ResponseListener>> iter = entry.getValue().iterator();
            while(iter.hasNext()) {
                Pair<Long,ResponseListener> pair = iter.next();
                // No response in 60 seconds
                if(System.currentTimeMillis() - pair.first > Application.Constants.RESPONSE_LISTENER_TIMEOUT_MS) {
                    iter.remove();
                }
            }
        }
        Iterator<Map.Entry<Integer, List<Pair<Long, ResponseListener>>>> iter = mResponseListeners.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<Integer, List<Pair<Long, ResponseListener>>> entry = iter.next();
            if(entry.getValue().size() == 0) {
                iter.remove();
            }
        }
    }

    public void onEventMainThread(final Message message) {
        if (mResponseListeners.containsKey(message.arg2)) {
            // The list is copied before iterating, so a listener that adds listeners while it runs
            // cannot break the loop. Listeners stay registered after firing until the timeout
            // pruning drops them.
            for (Pair<Long,ResponseListener> pair :
                    eu.ralvara.common.helper.Common.nonNullIterable(new ArrayList<Pair<Long,ResponseListener>>(mResponseListeners.get(message.arg2)))) {
                pair.second.onResponse(message);
            }
        }
    }

    /**
     * Default does nothing; activities with a drawer can override it.
     */
    @Override
    public void setDrawerIndicatorEnabled(boolean enabled) {}

    public void addResponseListener(int messageId, ResponseListener listener) {
        if (!mResponseListeners.containsKey(messageId)) {
            mResponseListeners.put(messageId, new ArrayList<>());
        }
        // The timestamp lets removeTimedOutListeners find pairs older than the timeout.
        mResponseListeners.get(messageId).add(new Pair<>(System.currentTimeMillis(), listener));
    }


}
