/*
 * Activity that only shows the activity_standalone_proxy layout.
 */
package com.solmetor.app.proxy.standalone;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class StandaloneProxyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standalone_proxy);
    }

}
