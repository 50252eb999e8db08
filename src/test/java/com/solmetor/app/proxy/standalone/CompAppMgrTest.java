package com.solmetor.app.proxy.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Message;

import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import com.solmetor.lib.proxy.common.appmgr.handler.TemperaturesChartHandler;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.fvdata.FvDataList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Response;
import eu.ralvara.common.model.StatusNotification;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Requests through the bound proxy service: the temperature chart request and the live driver's driving time. */
@RunWith(RobolectricTestRunner.class)
public class CompAppMgrTest {

    private ActivatedProxy proxy;

    @Before
    public void setUp() throws Exception {
        proxy = new ActivatedProxy();
        proxy.send(MessageHelper.createMessage(1));
    }

    @After
    public void tearDown() {
        TemperaturesChartHandler.TEMPCHART_REQUEST_MAX_TTL = 15 * 60;
        proxy.close();
    }

    @Test
    public void tempChartRequestTimesOutWithItsId() throws Exception {
        TemperaturesChartHandler.TEMPCHART_REQUEST_MAX_TTL = 0;
        proxy.send(MessageHelper.createMessage(new DriverAction.Builder().type(DriverAction.Type.REQUEST_TEMP_CHART).id("chart-7")
                .value1("1700000000000").value2("1700003600000").value3("asset-1").build()));
        for (int i = 0; i < 300; i++) {
            ((CompAppMgrBase) Runtime.getComponent("AppMgr")).onTimer(1);
            ActivatedProxy.idle();
            for (Message m : proxy.replies) {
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
        proxy.send(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.LOGIN, null, "4711", null)));
        proxy.waitForReply();
        proxy.send(MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVER, "99")));
        Response response = MessageHelper.extractData(proxy.waitForReply());
        Driver driver = (Driver) response.getValue();
        assertEquals(420, (int) driver.getDrivingTimeData().getDrivingTimeTodayLeft());
        assertEquals(45, (int) driver.getDrivingTimeData().getBlockDrivingTimeLeft());
    }
}
