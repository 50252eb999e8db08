package com.zendazo.lib_activation;

public interface ActivationClient {

	interface Callback {
		void onError(Exception e);

		void onFinished(ActivationResult result);
	}

	/**
	 * Calls the activation service.
	 *
	 * The callback will be called on UI thread.
	 */
	void activate(String code, String deviceId, Callback callback);

	/**
	 * Like the form above, but also passes a type to the service.
	 */
	void activate(String code, String deviceId, String type, Callback callback);
}
