/*
 * Runs the proxy end to end. A client registers and a driver logs in, then receive() triggers
 * three server messages on the messaging bus as Received_IND events from Comm. The test waits
 * until the tour notification shows up among the client's replies. Its value is the tour id used
 * to ask for the driver's tour list and for the tour itself. A CHANGE_OF_STATUS driver action on
 * the first stop then returns the updated tour, and the @After method closes the proxy after each
 * test.
 */
package com.torlerel.android.comp.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Message;

import com.solmetor.app.proxy.standalone.ActivatedProxy;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.util.TokenStringParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.ralvara.common.MessageCodes;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Response;
import eu.ralvara.common.model.StatusNotification;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

/**
 * A tour and its two stops arrive as the comm service delivers server messages (macros 107 and
 * 108); through the orders views in the assets they reach the client's tour list and tour answer,
 * and a stop the driver completes comes back with its acks.
 */
@RunWith(RobolectricTestRunner.class)
public class CompOrdersTest {

    private ActivatedProxy proxy;

    @After
    public void tearDown() {
        proxy.close();
    }

    @Test
    public void tourFromServerReachesTourListAndTour() throws Exception {
        proxy = new ActivatedProxy();
        // The client registers first; the notifications checked later are read from proxy.replies.
        proxy.send(MessageHelper.createMessage(MessageCodes.REGISTER_CLIENT));
        // The driver logs in with number 4711 before any server message arrives.
        proxy.request(new DriverAction(null, DriverAction.Type.LOGIN, null, "4711", null));

        // One tour message, then two stop messages; each gets its own order id, and both stops
        // send T-4711 under token 162, the value the tour message sent under 160.
        receive(7001, 107, new FvDataList.Builder("Tokens").insertString("160", "T-4711")
                .insertString("166", "03.03.2025 06:30:00"));
        receive(7002, 108, new FvDataList.Builder("Tokens").insertString("160", "1").insertString("162", "T-4711")
                .insertString("164", "S-1").insertString("27_44", "20").insertString("171", "Mueller Logistik")
                .insertString("172", "Hafenstrasse 1").insertString("175", "20457").insertString("177", "Hamburg"));
        receive(7003, 108, new FvDataList.Builder("Tokens").insertString("160", "2").insertString("162", "T-4711")
                .insertString("164", "S-2").insertString("27_44", "21").insertString("165", "Schmidt Handel")
                .insertString("166", "Marktplatz 5").insertString("169", "80331").insertString("170", "Muenchen"));
        // Blocks until tourNotification finds the CHANGED_OR_NEW_TOUR_RECEIVED notification,
        // because the requests below need its tour id.
        ActivatedProxy.waitFor(() -> tourNotification() != null);
        String tourId = tourNotification().getValue();

        Driver driver = (Driver) ((Response) proxy.request(new RequestData(RequestData.Type.DRIVER, "99"))).getValue();
        // Keeps the last tour-list item whose unique id equals the notified tour id; null means
        // the tour never reached the driver's list.
        ListItem listed = null;
        for (ListItem item : driver.getTours()) {
            if (tourId.equals(item.getUniqueId())) {
                listed = item;
            }
        }
        assertNotNull(listed);
        // The list item's description is the tour text sent in the first message.
        assertEquals("T-4711", listed.getDescription());

        // The stops are expected in the order of their messages, each with the name and city from
        // its own tokens.
        Tour tour = (Tour) ((Response) proxy.request(new RequestData(RequestData.Type.TOUR, tourId))).getValue();
        assertEquals("T-4711", tour.getTourItemNo());
        assertEquals(2, tour.getStops().size());
        assertEquals("Mueller Logistik", tour.getStops().get(0).getName());
        assertEquals("Hamburg", tour.getStops().get(0).getCity());
        assertEquals("Schmidt Handel", tour.getStops().get(1).getName());
        assertEquals("Muenchen", tour.getStops().get(1).getCity());

        // the driver completes the first stop: its acks come back in the tour's ack history (its
        // arrived task is done), and Ackgroups puts it behind the open stop
        Tour after = (Tour) ((Response) proxy.request(new DriverAction(null, DriverAction.Type.CHANGE_OF_STATUS,
                tour.getStops().get(0).getUniqueId(), "Stop", "COMPLETE"))).getValue();
        assertEquals("Schmidt Handel", after.getStops().get(0).getName());
        TourStop completed = after.getStops().get(1);
        assertEquals(TourStop.State.COMPLETED, completed.getState());
        assertEquals(Task.State.COMPLETED, completed.getTasks().get(0).getState());
    }

    /** A server message as TCPClientRunnable hands it on: GatsPduHelper.decodeApplicationPdu's list. */
    private static void receive(long orderId, long macro, FvDataList.Builder tokens) {
        // OrderId and Macro come from the arguments and Unit0Time is the current time. Binary
        // carries the token list encoded by TokenStringParser.generate, and the other header
        // values are fixed.
        FvDataList gatsMsg = new FvDataList.Builder("GatsMsg").insertString("Ctx", "").insertLong("ApplId", 100)
                .insertLong("GATSCtx", 1).insertLong("Unit0Time", System.currentTimeMillis())
                .insertLong("OrderId", orderId).insertLong("MessageType", 1).insertLong("Macro", macro)
                .insertArray("Binary", TokenStringParser.generate(tokens.toFvList())).toFvList();
        // Published on the messaging bus as the GatsMsg Received_IND event of Comm, with the built
        // list as the event's data.
        Messaging.trigger(ETFMessage.subscribedMessage(0, 0, new AppEvent("Comm", "GatsMsg", "Received_IND", gatsMsg)));
    }

    private StatusNotification tourNotification() {
        for (Message m : proxy.replies) {
            // Messages without obj are skipped instead of being passed to extractData; the first
            // matching notification is returned, or null while none has arrived.
            Object data = m.obj == null ? null : MessageHelper.extractData(m);
            if (data instanceof StatusNotification
                    && ((StatusNotification) data).getType() == StatusNotification.Type.CHANGED_OR_NEW_TOUR_RECEIVED) {
                return (StatusNotification) data;
            }
        }
        return null;
    }
}
