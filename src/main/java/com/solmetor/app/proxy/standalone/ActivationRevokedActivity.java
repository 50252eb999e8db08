package com.solmetor.app.proxy.standalone;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.solmetor.app.proxy.standalone.activation.ActivationFragment;

/**
 * Started by the app manager when the activation status turns to "not activated". It closes the
 * app (proxy service and screens) and shows the activation screen instead.
 */
public class ActivationRevokedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent kill = new Intent("com.zendazo.action.kill");
        kill.setPackage(getPackageName());
        sendBroadcast(kill);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ActivationFragment(), ActivationFragment.FRAGMENT_ACTIVATION)
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // the QR code scan started by the activation screen
        IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        ActivationFragment fragment = (ActivationFragment) getSupportFragmentManager()
                .findFragmentByTag(ActivationFragment.FRAGMENT_ACTIVATION);
        if (scan != null && scan.getContents() != null && fragment != null) {
            fragment.editTextActivationCode.setText(scan.getContents());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
