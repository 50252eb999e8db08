package com.solmetor.app.proxy.standalone.activation;

/**
 * Provides the ability to send the given activation code to the activation server and handle the response.
 */
public interface ActivationClient {

    /**
     * Send the given activation code to the activation server.
     * Interface methods are called on UI thread.
     *
     * @param deviceId the deviceId for which the activation should be done.
     * @param callback callback that handles the result.
     */
    void activate(String code, String deviceId, Callback callback);

    /**
     * Handle the activation result.
     */
    interface Callback {

        /**
         * Called in case of server side or network errors.
         * Called in UI thread.
         */
        void onError(Exception e);

        /**
         * Called when activation request finished successfully.
         * Called in UI thread.
         */
        void onFinished(ActivationResult result);
    }
}
