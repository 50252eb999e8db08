package eu.ralvara.common.model;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.ralvara.common.MessageCodes;
import eu.ralvara.common.android.helper.MessageHelper;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RequestDataTest {

    @Test
    public void requestsAndNotificationsTravelInMessagesByTheirClass() {
        Message msg = MessageHelper.createMessage(new RequestData(RequestData.Type.TOUR, "1000"));
        assertEquals(MessageCodes.REQUEST_DATA, msg.what);
        RequestData rd = MessageHelper.extractData(msg);
        assertEquals(RequestData.Type.TOUR, rd.getType());
        assertEquals("1000", rd.getId());

        msg = MessageHelper.createMessage(new StatusNotification(StatusNotification.Type.NEW_STOP_RECEIVED, "42"));
        assertEquals(MessageCodes.STATUS_NOTIFICATION, msg.what);
        StatusNotification sn = MessageHelper.extractData(msg);
        assertEquals(StatusNotification.Type.NEW_STOP_RECEIVED, sn.getType());
        assertEquals("42", sn.getValue());
    }
}
