package eu.ralvara.app.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.comm.IncomingHandler;
import eu.ralvara.common.model.Alert;
import eu.ralvara.common.model.StatusNotification;

public class PushReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Idem App", "Received broadcast: " + intent);
		
		// Only this action is handled. When both extras are present, the alert is handled and the
		// status notification is ignored.
		if ("eu.ralvara.app.receiver.ACTION_PUSH".equals(intent.getAction())) {
			
			if (intent.hasExtra("alert")) {
				handleAlert(context, (Alert) intent.getSerializableExtra("alert"));
			} else if (intent.hasExtra("statusnotification")) {
				handleStatusNotification((StatusNotification) intent.getSerializableExtra("statusnotification"));
			}
			
		}
	}
	
	private void handleStatusNotification(StatusNotification statusNotification) {
		// Only tour changes and new messages are forwarded; other types are dropped.
		switch (statusNotification.getType()) {
		case CHANGED_OR_NEW_TOUR_RECEIVED:
			IncomingHandler.handleTourChanged(statusNotification);
			break;
		case NEW_MESSAGE_RECEIVED:
			IncomingHandler.handleNewMessage(statusNotification);
			break;
		default:
			break;
		
		}
	}
	
	/**
	 * Create a {@link Notification} from an {@link Alert} and publish it.
	 * 
	 * @param context
	 *            the {@link Context} required for {@link NotificationCompat.Builder}
	 * @param alert
	 *            Alert to present as a {@link Notification} to the user.
	 */
	private void handleAlert(Context context, Alert alert) {
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.putExtra("alert", alert);
		// start the activity in a new, cleared task
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent contentIntent;
		// Also uses FLAG_IMMUTABLE from API 23. In both cases, FLAG_CANCEL_CURRENT replaces any pending
		// intent that has request code 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		}
		else {
			contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		}


		// On API 26 and later, a channel with this id must already exist, or the notification is
		// not shown; Application creates it at start.
		String channelId = "0";

		// Create the notification.
		Notification notification = new NotificationCompat.Builder(context, channelId)
				.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.setContentTitle("Alert")
				.setContentText(alert.getMessage())
				.setSmallIcon(R.drawable.ic_stat_app)
				.setDefaults(Notification.DEFAULT_ALL)
				.build();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The counter cycles through 0 to 999, so ids stay between 1337000 and 1337999. For
		// example, a stored 999 becomes 0 and gives id 1337000. Up to 1000 alerts can coexist
		// before a new one replaces an older one with the same id.
		int id = prefs.getInt("alert.notification.counter", 0);
		id = (id + 1) % 1000;
		prefs.edit().putInt("alert.notification.counter", id).apply();

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		notificationManager.notify(1337000 + id, notification);
	}
	
}
