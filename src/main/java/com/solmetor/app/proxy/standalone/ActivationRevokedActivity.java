package com.solmetor.app.proxy.standalone;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Started by the app manager when the activation status turns to "not activated". It closes the
 * app (proxy service and screens) and tells the driver why; OK only dismisses the message.
 */
public class ActivationRevokedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_revoked);
        setFinishOnTouchOutside(false);

        Intent kill = new Intent("com.zendazo.action.kill");
        kill.setPackage(getPackageName());
        sendBroadcast(kill);

        findViewById(R.id.btn_ok).setOnClickListener(view -> finish());
    }
}
