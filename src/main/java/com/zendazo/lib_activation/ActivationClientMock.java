/*
 * Fakes the activation service. After a 500 ms delay posted on a Handler, it reports an error for
 * an empty code and otherwise a result that succeeds only for one fixed code. Both activate
 * overloads behave the same and ignore the device id and type.
 */
package com.zendazo.lib_activation;

import android.os.Handler;
import android.text.TextUtils;

/**
 * Simulates an activation service, but making the code "BD654C-514EB5-4A3BE4" a correct one and everything else a wrong one.
 *
 */
public class ActivationClientMock implements ActivationClient {

    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that constructs the mock, and the callbacks run there.
     */
    private Handler handler = new Handler();

    @Override
    public void activate(final String code, final String deviceId, final Callback callback) {

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // TextUtils.isEmpty covers both null and "", so either one gives onError.
                if (TextUtils.isEmpty(code)) {
                    callback.onError(new RuntimeException("code is empty"));
                } else {

                    final boolean success = "BD654C-514EB5-4A3BE4".equals(code);

                    // The host id is derived from the code, for example code "X" gives hostId
                    // "a!X". A wrong code still ends in onFinished, with success false and
                    // ERROR_NOT_FOUND, not in onError.
                    callback.onFinished(new ActivationResult(
                            success,
                            "a!" + code,
                            success ? ActivationResult.NO_ERROR : ActivationResult.ERROR_NOT_FOUND)
                    );
                }
            }
        }, 500);
    }

    @Override
    public void activate(final String code, String deviceId, String type, final Callback callback) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(code)) {
                    callback.onError(new RuntimeException("code is empty"));
                } else {

                    final boolean success = "BD654C-514EB5-4A3BE4".equals(code);

                    callback.onFinished(new ActivationResult(
                            success,
                            "a!" + code,
                            success ? ActivationResult.NO_ERROR : ActivationResult.ERROR_NOT_FOUND)
                    );
                }
            }
        }, 500);
    }
}
