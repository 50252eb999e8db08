/*
 * Runs the activation call off the UI thread and hands the outcome back to a Callback. Each
 * activate call builds a fresh ActivateTask. Its doInBackground sends an ActivationRequest through
 * ActivationApi and packs either the response body or an exception into an AsyncResult. Its
 * onPostExecute, which AsyncTask runs on the UI thread, then calls exactly one of onError or
 * onFinished.
 */
package com.zendazo.lib_activation;

import android.os.AsyncTask;

import com.torlerel.rt.core.Trace;

import retrofit2.Response;

public class ActivationClientImpl implements ActivationClient {

	private static final String TAG = "Activation";
	private final ActivationApi activationApi;

	public ActivationClientImpl(ActivationApi activationApi) {
		this.activationApi = activationApi;
	}

	/**
	 * Static, so the task holds no reference to the client; it keeps only the API and callback it
	 * needs.
	 */
	private static final class ActivateTask extends AsyncTask<String, Void, AsyncResult<ActivationResult>> {

		private final ActivationApi activationApi;
		private final Callback callback;

		private ActivateTask(final ActivationApi activationApi, final Callback callback) {
			this.activationApi = activationApi;
			this.callback = callback;
		}

		@Override
		protected AsyncResult<ActivationResult> doInBackground(String... params) {
			// These positions match the execute(code, deviceId, type) order used by both activate
			// methods; type may be null.
			String code = params[0];
			String deviceId = params[1];
			String type = params[2];
			try {
				final Response<ActivationResult> result = activationApi.activate(new ActivationRequest(code, deviceId, type)).execute();
				// A non-2xx status becomes an error rather than a result, so callers never get
				// onFinished for an HTTP failure.
				if (result.isSuccessful()) {
					return new AsyncResult<>(result.body());
				} else {
					final String msg = "Service returned status code: " + result.code();
					return new AsyncResult<>(new RuntimeException(msg));
				}
			} catch (Exception exception) {
				Trace.e(TAG, "activation request failed", exception);
				return new AsyncResult<>(exception);
			}

		}

		@Override
		protected void onPostExecute(AsyncResult<ActivationResult> result) {
			super.onPostExecute(result);
			// An AsyncResult holds either a result or an error, so a non-null error decides the
			// branch; a successful response with a null body reaches onFinished with null.
			if (result.getError() != null) {
				callback.onError(result.getError());
			} else {
				callback.onFinished(result.getResult());
			}
		}
	}

	private static final class AsyncResult<T> {
		private T result;
		private Exception error;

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

	@Override
	public void activate(String code, String deviceId, Callback callback) {
		// Passes null as type, so the request is sent with no type.
		new ActivateTask(activationApi, callback).execute(code, deviceId, null);
	}

	@Override
	public void activate(String code, String deviceId, String type , Callback callback) {
		new ActivateTask(activationApi, callback).execute(code, deviceId, type);
	}
}
