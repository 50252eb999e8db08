/*
 * Shows temperature-range violations and stale-asset events as local Android notifications instead
 * of alarm messages. Both methods build a NotificationCompat notification on the "default" channel
 * with the alarms icon, the default notification sound and the asset name as title. They then post
 * it through the system NotificationManager. The component and event-time arguments of the
 * interface are not used here.
 */
package com.solmetor.lib.proxy.common.temperaturenotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.solmetor.lib.proxy.common.R;

import eu.ralvara.common.model.TemperatureSensor;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AndroidNotificationSender implements INotificationSender {

    private static final String TAG = "ANotifSender";

    private final Context context;

    /**
     * Next notification id, starting at 300. Each post takes the current value and increments it,
     * so every notification gets a new id instead of replacing the previous one.
     */
    private int notificationIdCounter = 300;

    public AndroidNotificationSender(final Context context) {
        this.context = context;
    }

    @Override
    public void sendNotification(final Component component, final String assetName, final TemperatureSensor sensor, final ITemperatureStateMachine.TemperatureState newState, final Date timestamp) {

        // Builds the sensor label resource, the sensor index, then the violation text and
        // temperature. For example, index 2 in LOW at 1.5 gives "<label> 2 <low text>: 1.5 °C".
        String contentText = context.getString(R.string.temprange_alert_sensor) + " " + Integer.toString(sensor.getIndex()) + " ";

        // Only LOW and HIGH are posted; any other state logs an error and returns without
        // notifying.
        switch (newState) {
            case TEMPERATURE_STATE_LOW:
                contentText += context.getString(R.string.temprange_alert_low);
                break;
            case TEMPERATURE_STATE_HIGH:
                contentText += context.getString(R.string.temprange_alert_high);
                break;
            default:
                Trace.e(TAG, "sendNotification: no notification defined for state " + newState);
                return;
        }

        contentText += ": " + Double.toString(sensor.getTemperature()) + " °C";

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "default")
                        .setSmallIcon(R.drawable.ic_drawer_alarms)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setContentTitle(assetName)
                        .setContentText(contentText);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification n = mBuilder.build();
        mNotificationManager.notify(notificationIdCounter++, n);
    }

    @Override
    public void sendAssetNotification(final Component component, final String assetName, final Date assetTimestamp, final Date timestamp) {
        // Formats the asset timestamp with the device's default date-time format, not the fixed
        // pattern the alarm sender uses.
        String contentText = context.getString(R.string.temprange_timestamp_old) + " " +
                SimpleDateFormat.getDateTimeInstance().format(assetTimestamp);

        // The surveillance-off text goes into the content info field, while the main text carries
        // the stale timestamp.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "default")
                        .setSmallIcon(R.drawable.ic_drawer_alarms)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setContentTitle(assetName)
                        .setContentText(contentText)
                        .setContentInfo(context.getString(R.string.temprange_surveillance_off));

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification n = mBuilder.build();
        mNotificationManager.notify(notificationIdCounter++, n);
    }
}
