/*
 * Binds to an external barcode scanner control service and reposts its scan results on the default
 * EventBus as BarcodeScannedEvent. onStart binds to the service. Once connected, the client sends
 * REGISTER_CLIENT with its own Messenger as replyTo, so the service can push SCAN_RESULT messages
 * to the handler. onStop sends UNREGISTER_CLIENT if the service is still connected, then unbinds.
 * serviceConnection acts as the bound flag, so a repeated onStart or onStop does nothing.
 */
package eu.ralvara.app.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.torlerel.rt.core.Trace;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.event.BarcodeScannedEvent;

public class ScanCtrlClient {
    private static final String TAG = "ScanCtrlClient";
    /**
     * These values go into Message.what and form the protocol with the service.
     */
    static class ScanCtrlMessageCodes {
        static final int REGISTER_CLIENT = 1;
        static final int UNREGISTER_CLIENT = 2;
        static final int SCAN_RESULT = 3;
    }
    /**
     * Uses the default Handler constructor, so it runs on the looper of the thread that creates
     * this client.
     */
    private static class ScanCtrlMessageHandler extends Handler  {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ScanCtrlMessageCodes.SCAN_RESULT: {
                    // Missing keys fall back to "n/a". Only scanData is posted; labelType is only
                    // logged.
                    String scanData = msg.getData().getString("scanData", "n/a");
                    String labelType = msg.getData().getString("labelType", "n/a");
                    Trace.i(TAG, "Received scan result: " + scanData + " (" + labelType + ")");
                    EventBus.getDefault().post(new BarcodeScannedEvent(scanData));
                    break;
                }
            }
        }
    }
    private final ScanCtrlMessageHandler scanCtrlMessageHandler = new ScanCtrlMessageHandler();
    private final Messenger clientMessenger = new Messenger(scanCtrlMessageHandler);

    /**
     * Non-null from bind until unbind.
     */
    private ServiceConnection serviceConnection;
    /**
     * Set only while connected. It is cleared on disconnect so that unregistering skips the send.
     */
    private Messenger serviceMessenger;

    public void onStart(Context ctx) {
        Trace.i(TAG, "onStart");
        // Exceptions are logged and not rethrown, so an absent scanner service does not break the
        // caller's lifecycle.
        try {
            registerWithScanCtrlServer(ctx);
        }
        catch (Exception e) {
            Trace.e(TAG, "onStart", e);
        }
    }

    public void onStop(Context ctx) {
        Trace.i(TAG, "onStop");
        try {
            unregisterWithScanCtrlServer(ctx);
        }
        catch (Exception e) {
            Trace.e(TAG, "onStop", e);
        }
    }

    private void registerWithScanCtrlServer(Context ctx) {
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder binder) {
                    Trace.i(TAG, "scanctrl service connected");
                    serviceMessenger = new Messenger(binder);
                    // Registration happens here because serviceMessenger is null until the binder
                    // arrives.
                    sendMessageToService(ScanCtrlMessageCodes.REGISTER_CLIENT);
                }
                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    Trace.i(TAG, "scanctrl service disconnected");
                    serviceMessenger = null;
                }
            };
            Intent intent = new Intent("com.zendazo.scanctrl.START_SERVICE");
            intent.setPackage("com.zendazo.scanctrl");
            // Even when binding fails, serviceConnection stays set, so onStop still calls
            // unbindService.
            boolean result = ctx.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            Trace.i(TAG, "Binding scanctrl service " + (result ? "success" : "failed"));
        }
    }

    private void unregisterWithScanCtrlServer(Context ctx) {
        if (serviceConnection != null) {
            if (serviceMessenger != null)
                sendMessageToService(ScanCtrlMessageCodes.UNREGISTER_CLIENT);
            ctx.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    private void sendMessageToService(int messageCode) {
        Message msg = Message.obtain();
        msg.what = messageCode;
        // replyTo tells the service where to deliver scan results.
        msg.replyTo = clientMessenger;
        try {
            serviceMessenger.send(msg);
        }
        catch (RemoteException e)
        {
            Trace.e(TAG, "sendMessageToService failed", e);
        }
    }
}
