/*
 * Sends ACTION_PUSH broadcasts carrying an "alert" or "statusnotification" extra to the app and
 * checks how PushReceiver handles them. Its manifest entry must be exported and guarded by the
 * proxy permission, and each push must post a notification on a channel that exists. When two
 * alerts arrive, the later one's notification must open that alert when tapped. Every broadcast is
 * limited to the app's own package, and the main looper is drained so the receiver runs before
 * notifications are read.
 */
package eu.ralvara.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import eu.ralvara.app.Application;
import eu.ralvara.common.model.Alert;
import eu.ralvara.common.model.StatusNotification;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * The push source broadcasts eu.ralvara.app.receiver.ACTION_PUSH to the app with an alert or a
 * status notification.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    private static final String ACTION_PUSH = "eu.ralvara.app.receiver.ACTION_PUSH";

    @Test
    public void otherAppsWithTheProxyPermissionReachTheReceiver() throws Exception {
        Application app = Application.getInstance();
        // The receiver entry comes from the manifest; exported must be true for other apps to
        // reach it, and the permission names what those senders must hold.
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(new ComponentName(app, PushReceiver.class), 0);
        assertTrue(receiver.exported);
        assertEquals("com.zendazo.permission.ACCESS_PROXY", receiver.permission);
    }

    @Test
    public void pushedAlertAndTourAreNotifiedOnChannelsTheAppCreated() {
        // the tour notification is shown on the hub
        ShadowBuild.setModel("TomTom Hub");
        Application app = Application.getInstance();
        // setPackage keeps the broadcast inside this app, so only its own receivers get it.
        app.sendBroadcast(new Intent(ACTION_PUSH).setPackage(app.getPackageName()).putExtra("alert", Alert.createDummy(1, null)));
        app.sendBroadcast(new Intent(ACTION_PUSH).setPackage(app.getPackageName()).putExtra("statusnotification",
                new StatusNotification(StatusNotification.Type.CHANGED_OR_NEW_TOUR_RECEIVED, "1")));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Two pushes must give two notifications, one for the alert and one for the changed or new
        // tour.
        assertEquals(2, posted.size());
        for (Notification notification : posted) {
            // getNotificationChannel returns null for a channel the app never created, and the
            // failure message then names that channel id.
            assertNotNull(notification.getChannelId(), manager.getNotificationChannel(notification.getChannelId()));
        }
    }

    @Test
    public void tappingTheNewerAlertOpensThatAlert() {
        Application app = Application.getInstance();
        Alert first = Alert.createDummy(1, null);
        Alert second = Alert.createDummy(2, null);
        // Each alert is broadcast and drained on its own, so the first notification already exists
        // when the second arrives.
        app.sendBroadcast(new Intent(ACTION_PUSH).setPackage(app.getPackageName()).putExtra("alert", first));
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(ACTION_PUSH).setPackage(app.getPackageName()).putExtra("alert", second));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification newer = null;
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // The newer notification is found by its text matching the second alert's message;
            // String.valueOf turns a missing text into "null" instead of throwing.
            if (second.getMessage().equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                newer = notification;
            }
        }
        assertNotNull(newer);
        PendingIntent tap = newer.contentIntent;
        // The tap intent is read back from the PendingIntent, and alerts are compared by unique id
        // rather than as objects.
        Alert opened = (Alert) shadowOf(tap).getSavedIntent().getSerializableExtra("alert");
        assertEquals(second.getUniqueId(), opened.getUniqueId());
    }
}
