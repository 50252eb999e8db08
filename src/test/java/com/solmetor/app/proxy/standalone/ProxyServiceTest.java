/*
 * Starts ProxyService without the activation state that ActivatedProxy stores and checks both
 * halves of its life in one test. First, requests from a registered client are answered. Then the
 * activation check finds no activation, starts ActivationRevokedActivity and the service stops
 * itself. Replies reach a local Handler on the main looper. send numbers each request from 100
 * upward, and waitForReply looks for the reply to the last one.
 */
package com.solmetor.app.proxy.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.solmetor.app.proxy.standalone.activation.ActivationFragment;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.fvdata.FvDataLong;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import eu.ralvara.common.MessageCodes;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * The proxy service bound like ServiceConnectedActivity binds it: it loads the runtime
 * components and answers a registered client through its replyTo Messenger; the activation check
 * finds no activation, and the screen it starts closes the service and asks for activation.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyServiceTest {

    /**
     * Stays null if the test fails before the service is built, which is why tearDown checks it.
     */
    private ServiceController<ProxyService> controller;
    private final List<Message> replies = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message copy = new Message();
            // Android recycles a Message once handleMessage returns, so a copy is what is kept.
            copy.copyFrom(msg);
            replies.add(copy);
        }
    });

    @After
    public void tearDown() {
        if (controller != null) {
            controller.unbind().destroy();
        }
    }

    @Test
    public void boundServiceLoadsComponentsAndAnswersRegisteredClient() throws Exception {
        // Only the earlier runtime is ended. Unlike ActivatedProxy, no permission, device id or
        // activation preference is stored, so the activation check will fail.
        ActivatedProxy.endEarlierRuntime();
        // the battery state every device holds as a sticky broadcast
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        Intent intent = new Intent("com.zendazo.action.START_PROXY");
        controller = Robolectric.buildService(ProxyService.class, intent).create();
        // The binder is taken straight from onBind, so no bind registration with the shadow
        // Application is needed.
        Messenger proxy = new Messenger(controller.get().onBind(intent));
        ActivatedProxy.waitFor(() -> controller.get().isReady());
        assertNotNull(Runtime.getComponent("AppMgr"));
        assertNotNull(Runtime.getComponent("ActivationStatus"));

        send(proxy, MessageHelper.createMessage(MessageCodes.REGISTER_CLIENT));
        send(proxy, MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.LOGIN, null, "4711", null)));
        // The login reply is consumed so that the DRIVER request below is handled after the login.
        waitForReply();

        send(proxy, MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVER, "99")));
        Message reply = waitForReply();
        Response response = MessageHelper.extractData(reply);
        assertTrue(response.isSuccess());
        // The reply carries the logged-in card 4711, not the "99" given in the request.
        assertEquals("4711", ((Driver) response.getValue()).getDriverCardNumber());

        // no activation stored: the status is "not activated" and the app is closed
        ActivatedProxy.waitFor(() -> activationStatus() != null);
        // 0 is the value expected for "not activated".
        assertEquals(0L, (long) activationStatus());
        Application app = RuntimeEnvironment.getApplication();
        // The activity is started from the service's own work, so the test waits for it instead of
        // checking once.
        ActivatedProxy.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivationRevokedActivity.class.getName(), started.getComponent().getClassName());
        // setup runs the activity through create, start and resume; the following idle runs the
        // work it posts, which stops the service.
        ActivationRevokedActivity revoked = Robolectric.buildActivity(ActivationRevokedActivity.class, started).setup().get();
        ActivatedProxy.idle();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertNotNull(revoked.getSupportFragmentManager().findFragmentByTag(ActivationFragment.FRAGMENT_ACTIVATION));
    }

    /**
     * null until DataMgr is loaded and the signal holds an FvDataLong, which lets this serve as a
     * waitFor condition.
     */
    private Long activationStatus() {
        IDataMgr dataMgr = (IDataMgr) Runtime.getComponent("DataMgr");
        Signal signal = dataMgr == null ? null : dataMgr.getSignal("int_activation_status");
        return signal != null && signal.getValue() instanceof FvDataLong ? ((FvDataLong) signal.getValue()).mValue : null;
    }

    private final List<Integer> sentIds = new ArrayList<>();

    private void send(Messenger proxy, Message msg) throws Exception {
        msg.replyTo = client;
        // Ids follow the list size: 100, 101, 102 and so on, unique for the life of the test.
        msg.arg1 = sentIds.size() + 100;
        sentIds.add(msg.arg1);
        proxy.send(msg);
        ActivatedProxy.idle();
    }

    /** The reply (not the receipt, what 11) to the last request sent. */
    private Message waitForReply() throws Exception {
        // Waits for the reply to the most recently sent id.
        return ActivatedProxy.waitForReply(replies, sentIds.get(sentIds.size() - 1));
    }
}
