package com.solmetor.app.proxy.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import com.solmetor.lib.proxy.common.appmgr.handler.TemperaturesChartHandler;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.fvdata.FvDataList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Response;
import eu.ralvara.common.model.StatusNotification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Requests through the bound proxy service: the temperature chart request and the live driver's driving time. */
@RunWith(RobolectricTestRunner.class)
public class CompAppMgrTest {

    private ServiceController<ProxyService> controller;
    private Messenger proxy;
    private final List<Message> replies = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Message copy = new Message();
            copy.copyFrom(msg);
            replies.add(copy);
        }
    });

    @Before
    public void setUp() throws Exception {
        ActivatedProxy.endEarlierRuntime();
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        Intent intent = new Intent("com.zendazo.action.START_PROXY");
        controller = Robolectric.buildService(ProxyService.class, intent).create();
        proxy = new Messenger(controller.get().onBind(intent));
        for (int i = 0; i < 300 && !controller.get().isReady(); i++) {
            idle();
            Thread.sleep(20);
        }
        send(MessageHelper.createMessage(1));
    }

    @After
    public void tearDown() {
        TemperaturesChartHandler.TEMPCHART_REQUEST_MAX_TTL = 15 * 60;
        controller.unbind().destroy();
    }

    @Test
    public void tempChartRequestTimesOutWithItsId() throws Exception {
        TemperaturesChartHandler.TEMPCHART_REQUEST_MAX_TTL = 0;
        send(MessageHelper.createMessage(new DriverAction.Builder().type(DriverAction.Type.REQUEST_TEMP_CHART).id("chart-7")
                .value1("1700000000000").value2("1700003600000").value3("asset-1").build()));
        for (int i = 0; i < 300; i++) {
            ((CompAppMgrBase) Runtime.getComponent("AppMgr")).onTimer(1);
            idle();
            for (Message m : replies) {
                Object data = m.obj == null ? null : MessageHelper.extractData(m);
                if (data instanceof StatusNotification && ((StatusNotification) data).getType() == StatusNotification.Type.TEMPERATURE_LOG_RESULT) {
                    assertEquals("TIMEOUT", ((StatusNotification) data).getValue());
                    assertEquals("chart-7", ((StatusNotification) data).getValue2());
                    return;
                }
            }
            Thread.sleep(20);
        }
        fail("no chart result");
    }

    @Test
    public void liveDriverCarriesRemainingDrivingTime() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ((IDataMgr) Runtime.getComponent("DataMgr")).setSignal("int_RemainingDriveTimeData",
                new FvDataList.Builder("int_RemainingDriveTimeData").insertString("DriverId", "4711")
                        .insertString("SrvCalcTime", format.format(new Date())).insertString("RemainingDRVTime", "7")
                        .insertString("RemainingDRVTimeUntilBreak", "45").toFvList(), null);
        send(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.LOGIN, null, "4711", null)));
        waitForReply();
        send(MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVER, "99")));
        Response response = MessageHelper.extractData(waitForReply());
        Driver driver = (Driver) response.getValue();
        assertEquals(420, (int) driver.getDrivingTimeData().getDrivingTimeTodayLeft());
        assertEquals(45, (int) driver.getDrivingTimeData().getBlockDrivingTimeLeft());
    }

    private int lastId = 100;

    private void send(Message msg) throws Exception {
        msg.replyTo = client;
        msg.arg1 = ++lastId;
        proxy.send(msg);
        idle();
    }

    private Message waitForReply() throws Exception {
        for (int i = 0; i < 300; i++) {
            idle();
            for (Message m : replies) {
                if (m.what != 11 && m.arg2 == lastId) {
                    return m;
                }
            }
            Thread.sleep(20);
        }
        fail("no reply to request " + lastId);
        return null;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
