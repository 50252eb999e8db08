/*
 * Confirmation dialog for closing the app. On API 22 and later, the message is chosen by the host
 * of the caller's referrer; otherwise the layout's own text stays. Yes broadcasts two kill
 * actions, finishes, and cancels the app-active notification. No only closes this screen.
 */
package eu.ralvara.app.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;

public class ClosingDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because the framework rejects window features once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_closing_dialog);

        // getReferrer exists only from API 22, so older devices show whatever text the layout
        // holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            TextView text = findViewById(R.id.text);
            Resources r = getResources();
            String msg = r.getString(R.string.standalone_app_closing_alert_message);

            // text depends on calling package name
            Uri referrer = getReferrer();
            // For an android-app referrer the host is the calling package name. A host that
            // matches none of the prefixes keeps the standalone alert message.
            if (referrer == null) {
                // caller unknown, keep the default message
            } else if(referrer.getHost().startsWith("com.zendazo.cargofleet.maintenance")) {
                msg = r.getString(R.string.gw_pro_close_app);
             } else if(referrer.getHost().startsWith("com.zendazo.cargofleet.connect")) {
                msg = r.getString(R.string.connect_close_app);
            } else if(referrer.getHost().startsWith("com.zendazo.cargofleet.companion")) {
                msg = r.getString(R.string.companion_close_app);
            }

            text.setText(msg);
        }

        Button noBtn = findViewById(R.id.btn_no);
        Button yesBtn = findViewById(R.id.btn_yes);

        yesBtn.setOnClickListener(view -> {
            Intent intent = new Intent("com.zendazo.action.kill_all");
            // Without this flag, receivers in apps still in the stopped state would not get the
            // broadcast.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            sendBroadcast(intent);

            Intent localKill = new Intent("com.zendazo.action.kill");
            // Delivered only inside this package. ServiceConnectedActivity registers a receiver
            // for this action that finishes every instance that has it registered.
            localKill.setPackage(getPackageName());
            sendBroadcast(localKill);

            finish();
            NotificationManager notificationManager =
                    (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(Application.Notifications.APP_IS_ACTIVE);
        });

        noBtn.setOnClickListener(view -> {
            // finishAndRemoveTask needs API 21 and also drops the task from recents; older devices
            // only finish the activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
        });

    }
}
