package com.solmetor.app.proxy.standalone;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.solmetor.app.android.core.AssetIdSupplier;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.msg.Messaging;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import eu.ralvara.common.MessageCodes;
import eu.ralvara.common.android.helper.MessageHelper;

/**
 * Test helper: the real proxy service, bound through com.zendazo.action.START_PROXY as
 * ServiceConnectedActivity binds it (the app's activities reach the same binder), begun behind the
 * activation check: the test stores what a finished activation leaves (the activation.hostid
 * preference, READ_PHONE_STATE granted, a device id on the telephony). No key is made.
 */
public class ActivatedProxy {

    public final ServiceController<ProxyService> controller;
    public final Messenger proxy;
    public final List<Message> replies = new ArrayList<>();
    final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message copy = new Message();
            copy.copyFrom(msg);
            replies.add(copy);
        }
    });
    private int lastId = 100;

    public ActivatedProxy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        freshEventBus();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(AssetIdSupplier.ACTIVATION_HOSTID, "host-4711").commit();
        endEarlierRuntime();
        // the battery state every device holds as a sticky broadcast
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        Intent intent = new Intent("com.zendazo.action.START_PROXY").setPackage(app.getPackageName());
        controller = Robolectric.buildService(ProxyService.class, intent).create();
        IBinder binder = controller.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ProxyService.class), binder);
        proxy = new Messenger(binder);
        waitFor(() -> controller.get().isReady());
    }

    /**
     * The runtime is static: an earlier test's proxy in this JVM may still run it, or be ending
     * it on its own thread. It is ended, and the test waits until its messaging is down.
     */
    public static void endEarlierRuntime() throws Exception {
        if (Runtime.isInitialized()) {
            Runtime.shutdown();
        }
        Thread loop;
        try {
            loop = Messaging.getFrwkThread();
        } catch (IllegalStateException ended) {
            loop = null;
        }
        if (loop == Thread.currentThread()) {
            // begun on this thread (a test of single components), its message loop never ran:
            // run it here up to the shutdown
            Messaging.start();
        }
        // else its own thread ends it, however long a busy machine keeps it waiting
        waitFor(() -> !Messaging.isInitialized());
    }

    /**
     * The default EventBus is static: the screens of earlier tests in this JVM, never destroyed,
     * stay subscribed and would answer this test's events from their own fake proxies. The bus
     * starts afresh, with this test's Application on it, as at a process start.
     */
    private static void freshEventBus() throws Exception {
        Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);
        EventBus.getDefault().register(RuntimeEnvironment.getApplication());
    }

    /** Sends a request as a registered client and returns its reply (not the receipt, what 11). */
    public <T> T request(Serializable data) throws Exception {
        send(MessageHelper.createMessage(data));
        return MessageHelper.extractData(waitForReply());
    }

    public void send(Message msg) throws Exception {
        msg.replyTo = client;
        msg.arg1 = ++lastId;
        proxy.send(msg);
        idle();
    }

    public Message waitForReply() throws Exception {
        return waitForReply(replies, lastId);
    }

    /** The reply (not the receipt, what 11) to request id among a client's replies. */
    static Message waitForReply(List<Message> replies, int id) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            idle();
            for (Message m : replies) {
                if (m.what != MessageCodes.ACK && m.arg2 == id) {
                    return m;
                }
            }
            Thread.sleep(20);
        }
        fail("no reply to request " + id);
        return null;
    }

    public static void waitFor(BooleanSupplier condition) throws Exception {
        // up to 20 s, since the proxy's threads run slower on a busy machine
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void close() {
        // the requests that the screens left are answered before the runtime ends
        idle();
        controller.unbind().destroy();
    }
}
