/*
 * Builds a ClosingNotification through its chained setters and checks the Notification it
 * produces. The notification must be flagged to show in the foreground at once, carry
 * FLAG_ONGOING_EVENT, hold exactly one action from the close-action setter, and show the given
 * string resource as its text.
 */
package eu.ralvara.app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ClosingNotificationTest {

    @Test
    public void ongoingNotificationShowsAtOnceAndKeepsItsCloseAction() {
        Notification notification = new ClosingNotification(Application.getInstance())
                .setSmallIcon(R.drawable.ic_stat_ic_notification_transparent)
                .setContentText(R.string.standalone_app_closing_notifcation)
                .setActionCloseTextRessourceAndActionIconRessource(R.string.standalone_app_closing_notifcation, R.drawable.ic_notification_close_app)
                .build();

        // shouldShowForegroundImmediately is not part of the public API, so it is called through
        // Robolectric's ReflectionHelpers and its boxed Boolean result is cast.
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(notification, "shouldShowForegroundImmediately"));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The close-action setter is the only source of actions here, so a second action would
        // mean the builder added one of its own.
        assertEquals(1, notification.actions.length);
        assertEquals(Application.getInstance().getString(R.string.standalone_app_closing_notifcation),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
