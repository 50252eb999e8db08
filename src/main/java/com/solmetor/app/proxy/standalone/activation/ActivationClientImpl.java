/*
 * Sends an activation code to the server off the UI thread using an AsyncTask. doInBackground runs
 * the blocking Retrofit call and wraps either the response body or an exception in an AsyncResult.
 * onPostExecute then reports that result on the UI thread to exactly one of the callback's two
 * methods.
 */
package com.solmetor.app.proxy.standalone.activation;

import android.os.AsyncTask;

import com.torlerel.rt.core.Trace;

import retrofit2.Response;

public class ActivationClientImpl implements ActivationClient {

    private static final String TAG = "Activation";
    private final ActivationApi activationApi;

    ActivationClientImpl(ActivationApi activationApi) {
        this.activationApi = activationApi;
    }

    @Override
    public void activate(String code, String deviceId, Callback callback) {
        // Arguments are passed by position: doInBackground reads index 0 as the code and index 1
        // as the device id. Swapping them here would swap them in the request.
        new ActivateTask(activationApi, callback).execute(code, deviceId);
    }

    /**
     * Executes activate request on background thread.
     */
    private static final class ActivateTask extends AsyncTask<String, Void, AsyncResult<ActivationResult>> {

        private final ActivationApi activationApi;
        private final Callback callback;

        private ActivateTask(ActivationApi activationApi, Callback callback) {
            this.activationApi = activationApi;
            this.callback = callback;
        }

        @Override
        protected AsyncResult<ActivationResult> doInBackground(String... strings) {
            String code = strings[0];
            String deviceId = strings[1];
            try {
                Response<ActivationResult> response = activationApi.activate(new ActivationRequest(code, deviceId)).execute();

                // A non-2xx status becomes an error carrying the status code, e.g. 404 gives
                // "Service returned status code: 404". A successful response can still have a null
                // body, which is passed on as a null result.
                if (response.isSuccessful()) {
                    return new AsyncResult<>(response.body());
                } else {
                    return new AsyncResult<>(new RuntimeException("Service returned status code: " + response.code()));
                }
            } catch (Exception e) {
                Trace.e(TAG, "activation request failed", e);
                return new AsyncResult<>(e);
            }
        }

        @Override
        protected void onPostExecute(AsyncResult<ActivationResult> asyncResult) {
            super.onPostExecute(asyncResult);
            // The error field decides the outcome. Only the exception constructor sets it, so a
            // success with a null body still goes to onFinished.
            if (asyncResult.getError() != null) {
                callback.onError(asyncResult.getError());
            } else {
                callback.onFinished(asyncResult.getResult());
            }
        }
    }

    private static final class AsyncResult<T> {

        private Exception error;
        private T result;

        public T getResult() {
            return result;
        }

        public Exception getError() {
            return error;
        }

        AsyncResult(T result) {
            this.result = result;
        }

        AsyncResult(Exception error) {
            this.error = error;
        }
    }
}
