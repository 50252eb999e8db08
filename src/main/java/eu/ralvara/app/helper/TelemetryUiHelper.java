/*
 * Sends telemetry actions to the service behind the current activity and builds the consent dialog
 * that records whether telemetry is allowed. Each of the two senders wraps a name in a
 * DriverAction of type TELEMETRY_ACTION, tagged with the logged-in driver id and either the EVENT
 * or the LOG_TRIGGER action, and passes it on as a message. The dialog stores its answer under the
 * preference key "telemetry", and the builder reads that same key to decide whether to offer the
 * dialog again.
 */
package eu.ralvara.app.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.helper.TelemetryHelper;
import eu.ralvara.common.model.DriverAction;

public class TelemetryUiHelper {

    /**
     * The activity must be a ServiceConnectedActivity; any other activity makes the cast throw
     * ClassCastException.
     */
    public static void sendEvent(Activity activity, String eventName) {

        ((ServiceConnectedActivity) activity).sendMessage(MessageHelper.createMessage(
                new DriverAction(
                        Common.getLoggedInDriverId(activity),
                        DriverAction.Type.TELEMETRY_ACTION,
                        TelemetryHelper.telemetryActions.EVENT.toString(),
                        eventName,
                        null))
        );

    }

    /**
     * Builds the same message as sendEvent except for the LOG_TRIGGER action, so the receiver can
     * tell triggers from events by that field.
     */
    public static void sendTrigger(Activity activity, String triggerName) {

        ((ServiceConnectedActivity) activity).sendMessage(MessageHelper.createMessage(
                new DriverAction(
                        Common.getLoggedInDriverId(activity),
                        DriverAction.Type.TELEMETRY_ACTION,
                        TelemetryHelper.telemetryActions.LOG_TRIGGER.toString(),
                        triggerName,
                        null))
        );

    }

    public static AlertDialog createTelemetryDialog(Context context, boolean force) {

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // contains checks only that the key exists, so an earlier answer of either allow or reject
        // suppresses the dialog.
        boolean hasValue = preferences.contains("telemetry");

        // Returns null in that case, so callers must check for null; a returned dialog is only
        // created, and the caller must call show() on it.
        if (!force && hasValue)
            return null;

        View dialogView = View.inflate(context, R.layout.dialog_telemetry_maintenance, null);

        return new AlertDialog.Builder(context)
                .setView(dialogView)
                .setPositiveButton(R.string.allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // apply() stores the choice asynchronously, and the dialog closes on its
                        // own after either button, so no dismiss call is needed.
                        preferences.edit().putBoolean("telemetry", true).apply();
                    }
                })
                .setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        preferences.edit().putBoolean("telemetry", false).apply();
                    }
                })
                .create();

    }

}
