/*
 * Android foreground service that hosts the proxy runtime and acts as its IFleetService. onCreate
 * hands itself to the runtime thread, starts that thread, registers the kill and notify broadcast
 * receivers, and posts the foreground notification. UI traffic from bound clients (driver actions,
 * data requests, client registration) is forwarded to the component registered as "AppMgr", which
 * is looked up lazily. isReady stays false until onComponentsLoaded is called, and onDestroy shuts
 * down the Runtime before unregistering the receivers.
 */
package com.solmetor.app.proxy.standalone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.torlerel.lib.fleet.IFleetService;
import com.torlerel.lib.fleet.RuntimeMainThread;
import com.torlerel.rt.core.Runtime;
import com.solmetor.app.proxy.standalone.appmgr.FlavorConfig;
import com.solmetor.lib.proxy.common.UiEventHandler;

import eu.ralvara.app.Application;
import eu.ralvara.app.helper.ClosingNotification;
import eu.ralvara.app.helper.Common;

public class ProxyService extends eu.ralvara.proxy.library.service.ProxyService implements IFleetService {

    /**
     * Created together with the service, but it only gets its service and starts in onCreate.
     */
    final RuntimeMainThread mRuntimeThread = new ProxyRuntimeMainThread();

    private boolean mIsBound = false;
    private UiEventHandler mUiHandler = null;
    /**
     * Backs isReady and is set only by onComponentsLoaded.
     */
    private boolean mComponentsLoaded = false;

    /**
     * Holds the locale string from the last configuration seen, so a notification rebuild happens
     * only on a real locale change.
     */
    private String lastLocales = null;

    /**
     * Any "com.zendazo.action.kill" broadcast stops the service, and onDestroy then shuts down the
     * runtime.
     */
    private final BroadcastReceiver mKillReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };
    private final BroadcastReceiver mNotifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNotification();
        }
    };

    private void updateNotification() {
        startNotification();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On API 24 and later the whole locale list is compared, and on older versions only the
        // primary locale.
        String locales = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locales = newConfig.getLocales().toString();
        } else {
            locales = newConfig.locale.toString();
        }

        // No rebuild happens when there is no previous value or the locales are unchanged.
        if (lastLocales != null && !lastLocales.equals(locales)) {
            startNotification();
        }
        lastLocales = locales;
    }

    /**
     * The action text and large icon depend on the hardware flavor. Calling startForeground again
     * with the same id replaces the notification that is already showing.
     */
    private void startNotification() {
        final int actionText = FlavorConfig.isFleetboardHardware() ? R.string.notification_action_close_trailer_app : R.string.notification_action_close_sl_app;
        final int largeIcon = (FlavorConfig.isFleetboardHardware() && !Common.isFleetboardHub()) ? R.drawable.ic_stat_fleetboard_ic_notification_sl : R.drawable.ic_notification;

        ClosingNotification notification = new ClosingNotification(this)
                .setLargeIcon(largeIcon)
                .setActionIcon(R.drawable.ic_notification_close_app)
                .setContentText(R.string.standalone_app_closing_notifcation)
                .setSmallIcon(R.drawable.ic_stat_ic_notification_transparent)
                .setActionCloseTextRessourceAndActionIconRessource(actionText, R.drawable.ic_notification_close_app);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // use all foreground service types declared in the manifest
            startForeground(Application.Notifications.APP_IS_ACTIVE, notification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        } else {
            startForeground(Application.Notifications.APP_IS_ACTIVE, notification.build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The fleet service must be set before start so the thread has a context when it loads its
        // components.
        mRuntimeThread.setFleetService(this);
        mRuntimeThread.start();

        // On API 33 and later the kill receiver is registered as not exported, so it accepts only
        // broadcasts from inside the app.
        IntentFilter filter = new IntentFilter("com.zendazo.action.kill");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mKillReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mKillReceiver, filter);
        }
        filter = new IntentFilter("com.zendazo.action.notify");
        registerReceiver(mNotifyReceiver, filter);

        // Puts the service in the foreground right away in onCreate.
        startNotification();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            lastLocales = getContext().getResources().getConfiguration().getLocales().toString();
        } else {
            lastLocales = getContext().getResources().getConfiguration().locale.toString();
        }
    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        // The runtime is shut down first, and the receivers are unregistered afterwards.
        Runtime.shutdown();
        unregisterReceiver( mKillReceiver );
        unregisterReceiver( mNotifyReceiver );

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service after it is killed, possibly with a
        // null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        mIsBound = true;
        return super.onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mIsBound = false;
        // Returning true makes Android call onRebind, rather than onBind, when clients bind again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        mIsBound = true;
    }


    @Override
    protected boolean isReady() {
        return mComponentsLoaded;
    }


    @Override
    protected void handleDriverAction(Message msg) {
        UiEventHandler handler = getUiHandler();
        if( handler != null ) {
            handler.handleDriverAction(msg);
        }
    }

    @Override
    protected void handleRequestData(Message msg) {
        UiEventHandler handler = getUiHandler();
        if( handler != null ) {
            handler.handleRequestData(msg);
        }
    }

    @Override
    protected void onClientRegistered(Messenger messenger) {
        UiEventHandler handler = getUiHandler();
        if( handler != null ) {
            handler.onClientRegistered(messenger);
        }
    }

    @Override
    protected void onClientUnregistered(Messenger messenger) {
        UiEventHandler handler = getUiHandler();
        if( handler != null ) {
            handler.onClientUnregistered(messenger);
        }
    }


    @Override
    public boolean isBound() {
        return mIsBound;
    }

    @Override
    public void stop() {
        stopSelf();
    }

    /**
     * Sets the ready flag first and then calls onReady, so isReady already returns true during
     * that callback.
     */
    @Override
    public void onComponentsLoaded() {
        mComponentsLoaded = true;
        onReady();
    }

    /**
     * The result is cached only once the lookup returns a non-null value. Until then each call
     * looks it up again and the callers above drop the message.
     */
    private UiEventHandler getUiHandler() {
        if( mUiHandler == null ) {
            mUiHandler = (UiEventHandler) Runtime.getComponent("AppMgr");
        }
        return mUiHandler;
    }

    /**
     * The service itself serves as the Context for the runtime and its components.
     */
    @Override
    public Context getContext() {
        return this;
    }


}
