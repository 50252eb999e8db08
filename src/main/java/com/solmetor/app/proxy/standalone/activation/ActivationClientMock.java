/*
 * Stands in for the activation server. After a 500 ms delay on the creating thread's looper, it
 * reports an error for an empty code. For any other code it returns a result that succeeds only
 * for one fixed code, with the host id built as "a!" plus the code.
 */
package com.solmetor.app.proxy.standalone.activation;

import android.os.Handler;
import android.text.TextUtils;

/**
 * Mocks the actual call to the activation server.
 */
public class ActivationClientMock implements ActivationClient {

    private Handler handler = new Handler();

    @Override
    public void activate(final String code, String deviceId, final Callback callback) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(code)) {
                    callback.onError(new RuntimeException("code is empty"));
                } else {
                    boolean isSuccess = "BD654C-514EB5-4A3BE4".equals(code);
                    int errorCode = isSuccess ? ActivationResult.NO_ERROR : ActivationResult.ERROR_NOT_FOUND;
                    callback.onFinished(new ActivationResult(isSuccess, "a!" + code, errorCode));
                }
            }
        }, 500);
    }
}
