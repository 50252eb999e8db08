/*
 * Drives the bound proxy service as a screen would. Each test gets a fresh ActivatedProxy with its
 * client registered, sends Messages carrying RequestData or DriverAction payloads, and waits for
 * the reply whose arg2 matches the request id. Other tests feed the runtime directly: they load
 * their own Component to catch AppEvents, hand fleet-server JSON to CouplingCtrl, trigger
 * framework messages or set DataMgr signals. They then look for the outcome in the client's
 * replies, in ShadowLog or on disk. The static chart TTL that one test lowers is put back in
 * tearDown.
 */
package com.solmetor.app.proxy.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;
import android.os.Message;
import android.util.Log;

import com.solmetor.app.android.core.test.SystemTestResult;
import com.solmetor.app.android.core.test.SystemTestsData;
import com.solmetor.lib.proxy.common.appmgr.CompAppMgrBase;
import com.solmetor.lib.proxy.common.appmgr.handler.TemperaturesChartHandler;
import com.solmetor.lib.proxy.common.couplingctrl.CompCouplingCtrl;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import eu.ralvara.common.MessageCodes;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Response;
import eu.ralvara.common.model.StatusNotification;
import eu.ralvara.common.model.Vehicle;

/**
 * Requests the screens send through the bound proxy service: the system tests, a tour by its
 * number, the coupled truck, the temperature chart, the live driver's driving time and the
 * received messages of one type; and the trace records the proxy writes through the app's tracer.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyRequestsTest {

    /**
     * Rebuilt for every test; its replies list keeps every message the service sends to the client
     * Messenger, so lookups must match on type or request id.
     */
    private ActivatedProxy proxy;

    @Before
    public void setUp() throws Exception {
        proxy = new ActivatedProxy();
        // REGISTER_CLIENT goes first so the later requests come from a registered client; as the
        // first send, it gets arg1 101, because lastId starts at 100 and is incremented before
        // use.
        proxy.send(MessageHelper.createMessage(MessageCodes.REGISTER_CLIENT));
    }

    @After
    public void tearDown() {
        // The TTL is a static field that tempChartRequestTimesOutWithItsId sets to 0; it is put
        // back to 900 (15 * 60) so that later tests in this JVM see the normal value.
        TemperaturesChartHandler.TEMPCHART_REQUEST_MAX_TTL = 15 * 60;
        // close idles the main looper before unbinding and destroying, so replies already queued
        // are delivered first.
        proxy.close();
    }

    @Test
    public void systemTestsAreListedAndOneRuns() throws Exception {
        // request waits for the first non-ACK reply with this request's id and unpacks its
        // Response; the list's first entry must be the FileAccessHelper test.
        Response listed = proxy.request(new RequestData(RequestData.Type.SYSTEM_TESTS, "4711"));
        assertEquals("FileAccessHelper", ((SystemTestsData) listed.getValue()).getTests().get(0).getId());

        // The third argument "0" comes back as getOneResultIndex() == 0, and that test's result
        // sits at index 0 of getResults().
        Response ran = proxy.request(new DriverAction("4711", DriverAction.Type.SYSTEM_TESTS, "0", null, null, null, null));
        SystemTestsData data = (SystemTestsData) ran.getValue();
        assertEquals(0, data.getOneResultIndex());
        SystemTestResult result = data.getResults().get(0);
        // The result's own message is the assertion text, so a failing system test reports its
        // reason.
        assertEquals(result.getMessage(), SystemTestResult.resultstate.OK, result.getResultState());
        // the reply crosses processes serialized in a Bundle
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(data);
    }

    @Test
    public void tourNumberReachesTourRequest() throws Exception {
        // Filled by trigger on the framework's thread and read by waitFor on the test thread,
        // hence a copy-on-write list.
        List<AppEvent> seen = new CopyOnWriteArrayList<>();
        Runtime.load(new Component("TourReqSeen") {
            @Override
            public void onLoad() {
                // The subscription is made in onLoad, so it is in place before the tour request
                // below is sent.
                Messaging.addSubscriber(1, new AppEventSubscriber("TourReq", "Tours", mCompId, 0L));
            }

            @Override
            public void trigger(ETFMessage msg) {
                AppEvent event = (AppEvent) msg.getPayload();
                // Only events of service TourReq are kept; anything else this subscriber receives
                // is ignored.
                if (event.mService.equals("TourReq")) {
                    seen.add(event);
                }
            }

            @Override
            public void onTimer(int timerId) {
            }
        });
        // Driver 4711 logs in first; waiting for that reply ensures the login is handled before
        // the tour request.
        proxy.send(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.LOGIN, null, "4711", null)));
        proxy.waitForReply();

        proxy.send(MessageHelper.createMessage(new DriverAction("4711", DriverAction.Type.REQUEST_TOURS_FROM_SERVER,
                "4711", "TOUR_REQ_BY_NO", "T-2024-17")));
        // The tour request's reply is not awaited; the test instead waits up to 20 s for the event
        // the proxy raises towards the tour request service.
        ActivatedProxy.waitFor(() -> !seen.isEmpty());
        assertEquals("ByNo_REQ", seen.get(0).mEvent);
        // The fifth DriverAction argument must arrive unchanged under "tourNumber" in the event's
        // FvDataList.
        assertEquals("T-2024-17", ((FvDataList) seen.get(0).mData).getValueAsString("tourNumber", null));
    }

    @Test
    public void vehicleIsTheCoupledTruck() throws Exception {
        // the fleet server's coupling state: this unit sits in truck "TRK 42"
        ((CompCouplingCtrl) Runtime.getComponent("CouplingCtrl")).onResponse(new JSONObject(
                "{\"R\":[{\"D\":{\"list\":["
                        + "{\"ASSET\":{\"ID\":\"7\",\"NAME\":\"BOX 7\"},\"EVENT\":{\"AD_COUPLED_ASSETS\":[\"42\"],\"AD_COUPLING_TYPES\":[\"CHILD_FIXED_MOBILE\"]}},"
                        + "{\"ASSET\":{\"ID\":\"42\",\"NAME\":\"TRK 42\",\"IS_TRUCK\":\"true\"}}]}}]}"));

        // "42" is the ID the coupling JSON gives the truck asset; the reply must carry its NAME.
        Response response = proxy.request(new RequestData(RequestData.Type.VEHICLE, "42"));
        assertTrue(response.isSuccess());
        assertEquals("TRK 42", ((Vehicle) response.getValue()).getName());
    }

    @Test
    public void automaticallyCoupledRequestedTrailerIsASuccess() throws Exception {
        // this unit, no trailer yet; the driver asks for trailer "TR 9"
        CompCouplingCtrl coupling = (CompCouplingCtrl) Runtime.getComponent("CouplingCtrl");
        // The first state lists only this unit (ID 7), with no EVENT and therefore no coupled
        // asset.
        coupling.onResponse(new JSONObject("{\"R\":[{\"D\":{\"list\":[{\"ASSET\":{\"ID\":\"7\",\"NAME\":\"BOX 7\"}}]}}]}"));
        // couple with "TR 9" as its third argument returns true, which leaves an on-demand
        // coupling request open.
        assertTrue(coupling.couple(null, null, "TR 9", null));

        // the server's answer: TR 9 coupled automatically
        coupling.onResponse(new JSONObject("{\"R\":[{\"D\":{\"list\":[{\"ASSET\":{\"ID\":\"7\",\"NAME\":\"BOX 7\"},"
                + "\"EVENT\":{\"AD_COUPLED_ASSETS\":[\"9\"],\"AD_COUPLING_TYPES\":[\"AUTOMATIC\"]}},{\"ASSET\":{\"ID\":\"9\",\"NAME\":\"TR 9\"}}]}}]}"));
        // Once the server lists TR 9 as coupled with type AUTOMATIC, the open request counts as
        // fulfilled.
        assertEquals(CouplingRequest.CouplingRequestState.SUCCESS,
                coupling.getCurrentCouplingState().getCouplingRequest().getOnDemandState());
    }

    @Test
    public void proxyTraceRecordsReachTheLog() throws Exception {
        // Log in as 4711; waiting for the reply ensures the trace line has been written before
        // ShadowLog is read.
        proxy.send(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.LOGIN, null, "4711", null)));
        proxy.waitForReply();
        // ShadowLog collects the android.util.Log calls; the record must be at DEBUG level under
        // the CompAppMgrBase tag.
        assertTrue(ShadowLog.getLogsForTag("CompAppMgrBase").stream()
                .anyMatch(l -> l.type == Log.DEBUG && l.msg.startsWith("APP: -> DriverAction: type:LOGIN")));
    }

    @Test
    public void tempChartRequestTimesOutWithItsId() throws Exception {
        // With a TTL of 0, the first countdown tick already expires the request.
        TemperaturesChartHandler.TEMPCHART_REQUEST_MAX_TTL = 0;
        proxy.send(MessageHelper.createMessage(new DriverAction.Builder().type(DriverAction.Type.REQUEST_TEMP_CHART).id("chart-7")
                .value1("1700000000000").value2("1700003600000").value3("asset-1").build()));
        // Up to 300 rounds of 20 ms. Each round calls AppMgr's onTimer(1) directly to drive the
        // countdown without waiting for a real timer, then idles the looper so any notification
        // reaches replies.
        for (int i = 0; i < 300; i++) {
            ((CompAppMgrBase) Runtime.getComponent("AppMgr")).onTimer(1);
            ActivatedProxy.idle();
            for (Message m : proxy.replies) {
                // Messages without an obj are skipped, since only messages carrying data are given
                // to extractData.
                Object data = m.obj == null ? null : MessageHelper.extractData(m);
                if (data instanceof StatusNotification && ((StatusNotification) data).getType() == StatusNotification.Type.TEMPERATURE_LOG_RESULT) {
                    assertEquals("TIMEOUT", ((StatusNotification) data).getValue());
                    // value2 carries the request id "chart-7", which is how the screen matches the
                    // timeout to its chart.
                    assertEquals("chart-7", ((StatusNotification) data).getValue2());
                    return;
                }
            }
            Thread.sleep(20);
        }
        fail("no chart result");
    }

    @Test
    public void tempChartWithASensorWithoutValueIsReceived() throws Exception {
        // The normal TTL applies here, so the request stays pending until the answer below
        // arrives.
        proxy.send(MessageHelper.createMessage(new DriverAction.Builder().type(DriverAction.Type.REQUEST_TEMP_CHART).id("chart-8")
                .value1("1700000000000").value2("1700003600000").value3("asset-1").build()));
        // The "countDownTtl" log line shows that the request is registered and counting down, so
        // the answer cannot arrive before it.
        ActivatedProxy.waitFor(() -> ShadowLog.getLogsForTag("TmpLog").stream().anyMatch(l -> l.msg.startsWith("countDownTtl")));
        // the server's answer (macro 125, uncompressed JSON) for the request's context: sensor 1 has no value
        byte[] answer = ("\0\1{\"Ctx\":\"chart-8\",\"R\":[{\"D\":{\"list\":["
                + "{\"TEMPERATURES\":{\"BD_TEMP1\":null,\"BD_TEMP2\":-18.5}}]}}]}").getBytes(StandardCharsets.ISO_8859_1);
        // The answer is wrapped the way a received server message arrives: a GatsMsg list with
        // Macro 125 and the raw bytes under "Binary". The Ctx inside the JSON names the pending
        // request "chart-8".
        FvDataList gatsMsg = new FvDataList.Builder("GatsMsg").insertString("Ctx", "").insertLong("ApplId", 100)
                .insertLong("GATSCtx", 1).insertLong("Unit0Time", System.currentTimeMillis())
                .insertLong("OrderId", 1).insertLong("MessageType", 1).insertLong("Macro", 125)
                .insertArray("Binary", answer).toFvList();
        // Delivered as the Comm component's Received_IND event on GatsMsg, bypassing any real
        // connection.
        Messaging.trigger(ETFMessage.subscribedMessage(0, 0, new AppEvent("Comm", "GatsMsg", "Received_IND", gatsMsg)));
        // chartResult rescans all replies each round until a TEMPERATURE_LOG_RESULT notification
        // appears.
        ActivatedProxy.waitFor(() -> chartResult() != null);
        assertEquals("DATA_RECEIVED", chartResult().getValue());
    }

    @Test
    public void demoChartDataAfterAnAbortedRequestIsAnswered() throws Exception {
        // One builder serves both sends: same id "chart-9" and time range, and only value3
        // changes.
        DriverAction.Builder chart = new DriverAction.Builder().type(DriverAction.Type.REQUEST_TEMP_CHART).id("chart-9")
                .value1("1700000000000").value2("1700003600000");
        proxy.send(MessageHelper.createMessage(chart.value3("asset-1").build()));
        ActivatedProxy.waitFor(() -> ShadowLog.getLogsForTag("TmpLog").stream().anyMatch(l -> l.msg.startsWith("countDownTtl")));
        // Setting value3 to the abort constant turns the second send into an abort of the pending
        // chart-9 request.
        proxy.send(MessageHelper.createMessage(chart.value3(TemperaturesChartHandler.TEMPCHART_REQUEST_ABORT).build()));
        // Waiting for "Aborting" ensures the abort is handled before the demo request is made.
        ActivatedProxy.waitFor(() -> ShadowLog.getLogsForTag("TmpLog").stream().anyMatch(l -> l.msg.startsWith("Aborting")));
        // demo mode is a flavour setting: the program's handler is asked as the demo flavour asks it
        Field handler = CompAppMgrBase.class.getDeclaredField("mTemperaturesChartHandler");
        // The handler is a private field of CompAppMgrBase and is read by reflection.
        handler.setAccessible(true);
        ((TemperaturesChartHandler) handler.get(Runtime.getComponent("AppMgr")))
                .handleDataRequestDemoMode(proxy.client, new RequestData(RequestData.Type.TEMPERATURE_LOG, "1"), 4711);
        // waitForReply matches arg2 against 4711, the id passed to the handler above; since the
        // handler answers proxy.client directly, the reply lands in proxy.replies.
        Response response = MessageHelper.extractData(ActivatedProxy.waitForReply(proxy.replies, 4711));
        assertTrue(response.isSuccess());
    }

    @Test
    public void debugExportLandsInTheAppsOwnFilesFolder() throws Exception {
        // Triggers the debug export of the databases as a framework event, with no data.
        Messaging.trigger(ETFMessage.subscribedMessage(0, 0, new AppEvent("Debug", "Export", "Databases", null)));
        // messages.db must show up in the app's own external files folder.
        ActivatedProxy.waitFor(() -> new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "messages.db").exists());
        // It must not also appear at the root of shared external storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "messages.db").exists());
    }

    @Test
    public void failedAddShipmentIsTraced() throws Exception {
        // no shipment data (value2): the parse fails
        proxy.send(MessageHelper.createMessage(new DriverAction.Builder().type(DriverAction.Type.ADD_SHIPMENT_AND_SEND_ACK).id("1").build()));
        // The failed parse shows up only as an ERROR record under the TourHandler tag, so the test
        // waits for that log record.
        ActivatedProxy.waitFor(() -> ShadowLog.getLogsForTag("TourHandler").stream().anyMatch(l -> l.type == Log.ERROR));
    }

    /**
     * Returns the first temperature-log result among all replies, or null while none has arrived,
     * which makes it a waitFor condition.
     */
    private StatusNotification chartResult() {
        for (Message m : proxy.replies) {
            Object data = m.obj == null ? null : MessageHelper.extractData(m);
            if (data instanceof StatusNotification && ((StatusNotification) data).getType() == StatusNotification.Type.TEMPERATURE_LOG_RESULT) {
                return (StatusNotification) data;
            }
        }
        return null;
    }

    @Test
    public void liveDriverCarriesRemainingDrivingTime() throws Exception {
        // SrvCalcTime is written in the signal's dd.MM.yyyy HH:mm format, in UTC, stamped with the
        // current time.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ((IDataMgr) Runtime.getComponent("DataMgr")).setSignal("int_RemainingDriveTimeData",
                new FvDataList.Builder("int_RemainingDriveTimeData").insertString("DriverId", "4711")
                        .insertString("SrvCalcTime", format.format(new Date())).insertString("RemainingDRVTime", "7")
                        .insertString("RemainingDRVTimeUntilBreak", "45").toFvList(), null);
        // The login's card 4711 matches the signal's DriverId, so the remaining times belong to
        // the live driver.
        proxy.send(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.LOGIN, null, "4711", null)));
        proxy.waitForReply();
        // The reply is expected to describe the logged-in driver 4711, whatever the "99" argument.
        proxy.send(MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVER, "99")));
        Response response = MessageHelper.extractData(proxy.waitForReply());
        Driver driver = (Driver) response.getValue();
        // RemainingDRVTime "7" must come back as 420, that is 7 * 60; RemainingDRVTimeUntilBreak
        // "45" stays 45.
        assertEquals(420, (int) driver.getDrivingTimeData().getDrivingTimeTodayLeft());
        assertEquals(45, (int) driver.getDrivingTimeData().getBlockDrivingTimeLeft());
    }

    @Test
    public void receivedMessagesViewShowsOnlyTheAskedType() throws Exception {
        // Filled on the framework's thread and read by the test thread, hence a copy-on-write
        // list.
        List<AppEvent> replies = new CopyOnWriteArrayList<>();
        Component screen = new Component("MessagesScreen") {
            @Override
            public void trigger(ETFMessage msg) {
                replies.add((AppEvent) msg.getPayload());
            }

            @Override
            public void onTimer(int timerId) {
            }
        };
        Runtime.load(screen);
        // Stores one received message of Type 3 with content "Rampe 4"; when the reply has no
        // Messages list, its event comes back as the list's feature.
        FvDataList received = askMessages(screen, replies, "Received", "REQ", new FvDataList.Builder("List")
                .insertItem(new FvDataList.Builder("Message").insertString("Type", "3")
                        .insertString("Content", "Rampe 4").toFvList()).toFvList());
        assertEquals("Success_IND", received.getFeature());
        // The Type 3 view returns the stored message; the feature of its first item is the message
        // id used by SetRead.
        FvDataList status = askMessages(screen, replies, "View", "Received_REQ",
                new FvDataList.Builder("List").insertString("Type", "3").toFvList());
        String id = status.getItemAt(0).getFeature();
        askMessages(screen, replies, "SetRead", "REQ",
                new FvDataList.Builder("List").insertString("MessageId", id).toFvList());

        // the message of type 3, now read, is no text message (type 1)
        FvDataList texts = askMessages(screen, replies, "View", "Received_REQ",
                new FvDataList.Builder("List").insertString("Type", "1").toFvList());
        // Viewing Type 1 must return an empty list, so the type filter excludes the type 3 message
        // even after it is read.
        assertEquals(0, texts.getNumItems());
    }

    /**
     * Sends the request to Messages from the framework's thread, where the reply comes back, and
     * returns the reply's Messages list, or an empty list named by the reply's event. SetRead has
     * no reply: the wait ends at its Update IND, which is public.
     */
    private static FvDataList askMessages(Component screen, List<AppEvent> replies, String element, String event,
            FvDataList data) throws Exception {
        // Cleared first so that replies.get(0) is the answer to this request.
        replies.clear();
        if (element.equals("SetRead")) {
            // SetRead sends no reply, so the screen subscribes to the Messages Update event, and
            // the wait ends on that IND.
            Messaging.addSubscriber(1, new AppEventSubscriber("Messages", "Update", screen.mCompId, 0L));
        }
        // Addressed from the screen's component id to the Messages component, found by name, so
        // the reply comes back to this screen.
        Messaging.trigger(new ETFMessage(1, 0, screen.mCompId, Messaging.getCompIdByName("Messages"), 0L, 0L,
                new AppEvent("Messages", element, event, data)));
        ActivatedProxy.waitFor(() -> !replies.isEmpty());
        AppEvent reply = replies.get(0);
        FvDataList messages = reply.mData instanceof FvDataList
                ? ((FvDataList) reply.mData).getItem("Messages", FvDataList.class) : null;
        // When there is no Messages list, an empty list named by the reply's event is returned;
        // this is how "Success_IND" reaches the check after the Received request.
        return messages != null ? messages : new FvDataList(reply.mEvent);
    }
}
