package com.torlerel.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.torlerel.lib.fleet.FleetService;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.event.AppEventFrwkStreamer;
import com.torlerel.rt.core.fvdata.IFvData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Class to connect to the fleet service
 */
public class FleetServiceConnector {
    public static final String TAG = "FleetServiceConnector";

    public interface ConnectionListener {
        /**
         * Called when automatic registration is done
         */
        void onRegistered();

        /**
         * Called when connection to fleet service is broken
         */
        void onDisconnected();

        /**
         * Called when an AppEvent is received from fleet service
         *
         * @param appEvent AppEvent object
         */
        void onAppEvent(AppEvent appEvent);

        /**
         * Called to get the name of this client
         */
        String getClientName();
    }

    private final Context mContext;
    private ConnectionListener mListener = null;

    public void setConnectionListener(final ConnectionListener listener) {
        mListener = listener;
    }

    private Messenger mServiceMessenger = null;


    private boolean mIsBound = false;
    private boolean mIsRegistered = false;

    public boolean isRegistered() {
        return mIsRegistered;
    }

    public boolean isBound() {
        return mIsBound;
    }

    /**
     * Must run on a thread with a Looper: the incoming handler is built with the no-argument
     * Handler constructor while fields initialise, which throws otherwise, and replies are handled
     * on that thread.
     */
    public FleetServiceConnector(final Context context) {
        mContext = context;
    }

    /**
     * Handler to handle incoming messages from service.
     * Holds the connector weakly so the handler does not leak it.
     */
    private static class IncomingHandler extends Handler {
        WeakReference<FleetServiceConnector> mConnectorRef;

        IncomingHandler(FleetServiceConnector connector) {
            mConnectorRef = new WeakReference<>(connector);
        }

        @Override
        public void handleMessage(Message msg) {
            // The connector may already have been collected; messages arriving after that are
            // dropped without reaching super.handleMessage.
            FleetServiceConnector connector = mConnectorRef.get();
            if (connector != null) {
                switch (msg.what) {
                    case FleetService.MSG_REGISTRATION_OK:
                        // The flag is set before notifying, so isRegistered() already reads true
                        // inside the listener callback. This case returns without passing the
                        // message on.
                        connector.mIsRegistered = true;
                        connector.onRegistered();
                        return;
                    case FleetService.MSG_APP_EVENT:
                        AppEvent appEvent;
                        try {
                            appEvent = AppEventFrwkStreamer.unstream(new ByteArrayInputStream(
                                    msg.getData().getByteArray("appEvent")));
                        } catch (Exception e) {
                            // An event that cannot be unstreamed is only logged and dropped; the
                            // listener never sees it.
                            Log.e("FleetActivity", "Could not unstream AppEvent", e);
                            return;
                        }
                        connector.onAppEvent(appEvent);
                        break;
                }
                // Only messages with an unhandled what, and successfully delivered events, reach
                // the base handler.
                super.handleMessage(msg);
            }
        }
    }

    /**
     * The messenger for incoming messages from service
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler(this));

    /**
     * The connection we use for the service
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mServiceMessenger = new Messenger(service);

            // Registration is only sent if a listener is set when the connection comes up; setting
            // it later does not register until the next connect. A RemoteException here leaves the
            // client unregistered without any callback.
            if (mListener != null) {
                try {
                    // Register this client with the service
                    Message msg = Message.obtain(null, FleetService.MSG_REGISTER_CLIENT);
                    // replyTo lets the service answer on mMessenger, which delivers to
                    // IncomingHandler.
                    msg.replyTo = mMessenger;
                    Bundle bundle = new Bundle();
                    bundle.putString("name", mListener.getClientName());
                    msg.setData(bundle);
                    mServiceMessenger.send(msg);

                } catch (RemoteException ignored) {
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binding stays in place here, so mIsBound is left true; if the service comes
            // back, onServiceConnected runs again and re-sends the registration.
            mServiceMessenger = null;
            mIsRegistered = false;
            onDisconnected();
        }
    };

    /**
     * Start the fleet service and bind to it
     * @param fleetServiceIntent Intent for starting the service
     */
    public void doBindFleetService(final Intent fleetServiceIntent) {
        // mIsBound only reflects what bindService returned; the messenger arrives later in
        // onServiceConnected, and sends before then are refused with a warning.
        mIsBound = mContext.bindService(fleetServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        if (!mIsBound) {
            Log.e(TAG, "unable to bind fleet service");
        }
    }

    /**
     * Unbind the service
     */
    public void doUnbindFleetService() {
        if (mIsBound) {
            // If we have established a connection to the service,
            // unregister with it.
            if (mServiceMessenger != null && mListener != null) {
                // Unregistration uses MSG_UNREGISTER_CLIENT and the same client name as
                // registration, and has to go out before unbindService detaches the connection.
                try {
                    Message msg = Message.obtain(null, FleetService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    Bundle bundle = new Bundle();
                    bundle.putString("name", mListener.getClientName());
                    msg.setData(bundle);
                    mServiceMessenger.send(msg);
                } catch (RemoteException ignored) {
                }
            }
            // Detach our existing connection.
            mContext.unbindService(mConnection);
            mIsBound = false;
            mServiceMessenger = null;
            mIsRegistered = false;
        }
    }

    /**
     * Send an app event to the FleetService
     * @param dest Name of destination
     * @param sender The first AppEvent field
     * @param recipient The recipient inside the application
     * @param command The command to execute
     * @param data Some additional data
     */
    public void sendAppEvent(final String dest, final String sender, final String recipient, final String command, IFvData data) {
        // The listener is required as well as the messenger, because every event carries the
        // client name from getClientName().
        if (mServiceMessenger != null && mListener != null) {
            Message msg = Message.obtain(null, FleetService.MSG_APP_EVENT);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                AppEventFrwkStreamer.stream(new AppEvent(sender, recipient, command, data), baos);
            } catch (IOException e) {
                Log.e(TAG, "Unable to stream AppEvent", e);
                // A streaming failure aborts the send; nothing reaches the service.
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("name", mListener.getClientName());
            // Only this overload adds the "dest" key; the other sends the bundle without it.
            bundle.putString("dest", dest);
            bundle.putByteArray("appEvent", baos.toByteArray());
            msg.setData(bundle);
            try {
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "Unable to send AppEvent", e);
            }
        } else {
            // Without a messenger or a listener, the event is dropped after this warning.
            Log.w(TAG, "sendAppEvent: mServiceMessenger == null");
        }
    }

    /**
     * Send an app event to the FleetService
     * @param sender The first AppEvent field
     * @param recipient The recipient inside the application
     * @param command The command to execute
     * @param data Some additional data
     */
    public void sendAppEvent(final String sender, final String recipient, final String command, IFvData data) {
        if (mServiceMessenger != null && mListener != null) {
            Message msg = Message.obtain(null, FleetService.MSG_APP_EVENT);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                AppEventFrwkStreamer.stream(new AppEvent(sender, recipient, command, data), baos);
            } catch (IOException e) {
                Log.e(TAG, "Unable to stream AppEvent", e);
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("name", mListener.getClientName());
            bundle.putByteArray("appEvent", baos.toByteArray());
            msg.setData(bundle);
            try {
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "Unable to send AppEvent", e);
            }
        } else {
            Log.w(TAG, "sendAppEvent: mServiceMessenger == null");
        }
    }

    private void onRegistered() {
        if (mListener != null) {
            mListener.onRegistered();
        }
    }

    private void onAppEvent(AppEvent appEvent) {
        if (mListener != null) {
            mListener.onAppEvent(appEvent);
        }
    }

    private void onDisconnected() {
        if (mListener != null) {
            mListener.onDisconnected();
        }
    }
}
