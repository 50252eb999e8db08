/*
 * Builds an ongoing status-bar notification whose tap opens the app's main entry point and which
 * can carry a button that opens ClosingDialogActivity. Callers chain the setters to pick icons and
 * texts by resource id, then call build(). build() only returns the Notification and does not post
 * it. On Android 8 and later each build also registers the channel the notification is tied to.
 */
package eu.ralvara.app.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.solmetor.app.android.core.helper.IntentHelper;

import eu.ralvara.app.activity.ClosingDialogActivity;

public class ClosingNotification {

    /**
     * Used for resources, intents, the notification service and the app label, and held for the
     * object's whole lifetime.
     */
    private Context context;
    private Bitmap largeIcon;
    /**
     * These resource-id fields stay null until their setter runs, and build() skips every part
     * whose id is still null.
     */
    private Integer smallIconRessource;
    private Integer contentTextRessource;
    private Integer actionIconRessource;
    private Integer actionCloseTextRessource;

    public ClosingNotification(Context context) {
        this.context = context;
    }

    public Notification build() {
        return setupNotifications();
    }

    /**
     * Creates the ongoing notification with an optional close action
     */
    private Notification setupNotifications() {

        Intent notificationIntent = IntentHelper.makeAppMainEntryIntent(context, context.getPackageName());
        /*
        If notificationIntent is null -> fall back to the generic main entry action.
        */
        if (notificationIntent == null) {
            notificationIntent = new Intent("com.zendazo.intent.action.MAIN_ENTRY");
        }

        // On Android 6 and later the pending intent is made immutable; older releases lack that
        // flag and get FLAG_UPDATE_CURRENT instead.
        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Intent closingIntent = new Intent(context, ClosingDialogActivity.class);
        PendingIntent closeIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            closeIntent = PendingIntent.getActivity(context, 0, closingIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            closeIntent = PendingIntent.getActivity(context, 0, closingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same id names the channel and is passed to the builder, so both uses must stay in
        // step.
        String NOTIFICATION_CHANNEL_ID = "notification_channel_id_01";
        // Creating a channel that already exists is allowed by Android, so repeated build() calls
        // only refresh its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                                                                              "acme notifications",
                                                                              NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(false);
            notificationChannel.setDescription("acme notification");
            // The channel plays no sound, matching setSound(null) on the builder for releases
            // without channels.
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        // setOngoing(true) keeps the user from swiping the notification away, while the tap still
        // opens the main entry intent.
        builder.setAutoCancel(true)
            .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
            .setContentIntent(contentIntent)
            .setDefaults(Notification.DEFAULT_LIGHTS)
            .setWhen(System.currentTimeMillis())
            .setSound(null)
            .setOngoing(true);

        // Android refuses to post a notification without a valid small icon, so setSmallIcon must
        // be called before the result is shown.
        if (smallIconRessource != null) {
            builder.setSmallIcon(smallIconRessource);
        }
        if (contentTextRessource != null) {
            // The same string fills both the collapsed line and the expanded big-text view, so a
            // long text can be read in full when expanded.
            builder.setContentText(context.getString(contentTextRessource));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(contentTextRessource)));
        }

        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        // The close button appears only when both its icon and its text are set; setActionIcon
        // alone never adds it.
        if (actionIconRessource != null && actionCloseTextRessource != null) {
            builder.addAction(actionIconRessource, context.getString(actionCloseTextRessource), closeIntent);
        }

        Notification notification = builder.build();
        // From API 31 this asks the system to show a foreground-service notification at once
        // instead of delaying it. This NotificationCompat has no such setter, so the framework
        // builder recovered from the notification sets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            notification = Notification.Builder.recoverBuilder(context, notification)
                    .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE).build();
        }
        return notification;
    }

    public ClosingNotification setLargeIcon(int resId) {
        // Decodes the bitmap right away, so the resource is loaded when this setter runs rather
        // than in build().
        this.largeIcon = BitmapFactory.decodeResource(context.getResources(), resId);
        return this;
    }

    public ClosingNotification setSmallIcon(int resId) {
        this.smallIconRessource = resId;
        return this;
    }

    public ClosingNotification setActionIcon(int resId) {
        this.actionIconRessource = resId;
        return this;
    }

    public ClosingNotification setContentText(int resId) {
        this.contentTextRessource = resId;
        return this;
    }

    /**
     * Sets both parts of the close button in one call and overwrites any icon from setActionIcon;
     * whichever setter runs last wins.
     */
    public ClosingNotification setActionCloseTextRessourceAndActionIconRessource(int actionCloseText, int actionIcon) {
        this.actionCloseTextRessource = actionCloseText;
        this.actionIconRessource = actionIcon;
        return this;
    }
}
