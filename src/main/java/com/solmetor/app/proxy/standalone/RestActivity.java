/*
 * Debug screen that sends a REST macro driver action, either once or every 5 seconds, and shows
 * how many cyclic messages have been sent.
 */
package com.solmetor.app.proxy.standalone;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.ralvara.app.Application;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;

public class RestActivity extends ServiceConnectedActivity {
    private TextView mTxtMsgsSent = null;
    private Button mBtnCyclicRestTest = null;

    int mCntSentMsgs = 0;
    private Handler handler = new Handler();
    /**
     * Sends one request, updates the counter, and posts itself again after 5000 ms, so it repeats
     * until its callbacks are removed.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            sendRestRequest(null);
            ++mCntSentMsgs;
            mTxtMsgsSent.setText("Cyclic messages sent: " + Integer.toString(mCntSentMsgs));

            handler.postDelayed(mRunnable,5000);
        }
    };

    private CharSequence mCylicTestBtnOldText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rest);

        mTxtMsgsSent = (TextView) findViewById(R.id.txtMsgsSent);
        mBtnCyclicRestTest = (Button)findViewById(R.id.btnCyclicRestTest);
    }

    @Override
    protected void onDestroy() {
        // Removes pending runs so the loop stops when the activity is destroyed.
        handler.removeCallbacks(mRunnable);
        super.onDestroy();
    }

    public void sendRestRequest(View view) {
        this.sendMessage(MessageHelper.createMessage(new DriverAction(Application.getInstance().getDriver().getUniqueId(), DriverAction.Type.DEBUG_REQUEST_REST_MACRO,null, "", "")));
    }

    public void startCyclicSending(View view) {

        // The saved button text doubles as the on/off state. Null means stopped, so this press
        // starts the loop and saves the label; otherwise the loop stops and the label is restored.
        if (mCylicTestBtnOldText == null) {
            handler.post(mRunnable);
            mCylicTestBtnOldText = mBtnCyclicRestTest.getText();
            mBtnCyclicRestTest.setText("Stop Cyclic REST test");
        } else {
            handler.removeCallbacks(mRunnable);
            mBtnCyclicRestTest.setText(mCylicTestBtnOldText);
            mCylicTestBtnOldText = null;
        }
    }
}
