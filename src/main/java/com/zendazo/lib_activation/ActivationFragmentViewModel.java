/*
 * Holds the state behind the activation screen and drives one activation attempt. The view feeds
 * in the typed code, connectivity changes and a permission check. activate() reads the device id
 * and calls the ActivationClient. On success the callback stores the host id and device id in the
 * default shared preferences and asks the NavigationController to show success. Otherwise it
 * records the failure and calls View.onUpdate so the view can read the getters again.
 */
package com.zendazo.lib_activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.ActivationCodeUtil;
import com.solmetor.app.android.core.AssetIdSupplier;

public class ActivationFragmentViewModel {

	private static final String TAG = "Activation";

	private final ActivationClient activationClient;
	private final View view;
	private final NavigationController navigationController;

	/**
	 * isRequestFailed marks a transport or HTTP failure, while activationResultError holds the
	 * code from a completed response; activate() resets both before each attempt.
	 */
	private boolean isActivating = false;
	private String activationCode;
	private boolean isValid = true;

	private boolean hasConnectivity = true;
	private boolean isRequestFailed = false;
	private int activationResultError = ActivationResult.NO_ERROR;

    public interface View {

        void onUpdate();

        Context getContext();

		boolean isPermissionMissing();
    }

	public interface NavigationController {
		void showSuccess();
	}

	ActivationFragmentViewModel(ActivationClient activationClient,
								View view,
								NavigationController navigationController) {
		this.activationClient = activationClient;
		this.view = view;
		this.navigationController = navigationController;
	}

	public boolean isActivating() {
		return isActivating;
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
		validate();
	}

	private void validate() {
		// A code that is not exactly 12 characters counts as valid, so no error shows while the
		// user is typing; only a 12-character code is checked by ActivationCodeUtil.
		isValid = !isComplete() || ActivationCodeUtil.checkCode(getActivationCode());
	}

	private String getActivationCode() {
		return activationCode;
	}

	public boolean isComplete() {
		return activationCode != null && activationCode.length() == 12;
	}

	public boolean isValid() {
		return isValid;
	}

	public boolean isMissingPermission() {
		return view.isPermissionMissing();
	}

	public void setConnectivity(boolean hasConnectivity) {
		this.hasConnectivity = hasConnectivity;
	}

	public boolean hasConnectivity() {
		return hasConnectivity;
	}

	public boolean isRequestFailed() {
		// Without connectivity every error getter returns false, so a missing network hides
		// request and code errors.
		return hasConnectivity() && isRequestFailed;
	}

	public boolean isCodeNotAcceptedError() {
		// Needs a completed response: if the request failed, the error code left from earlier is
		// ignored.
		return hasConnectivity() && !isRequestFailed() && activationResultError == ActivationResult.ERROR_NOT_FOUND;
	}

	public boolean isCodeInUseError() {
		return hasConnectivity() && !isRequestFailed() && activationResultError == ActivationResult.ERROR_IN_USE;
	}

	public void activate() {

		isActivating = true;
		activationResultError = ActivationResult.NO_ERROR;
		isRequestFailed = false;

		final String code = getActivationCode();
        String deviceId = null;
        // The device id is read only when the view reports the permission as granted; otherwise it
        // stays null and no request is sent.
        if (!view.isPermissionMissing()) {
            deviceId = AssetIdSupplier.getBestDeviceId(view.getContext());
        }

		if (deviceId != null) {
			// An effectively final copy, so the anonymous callback stores the same device id that
			// was sent.
			final String deviceId_ = deviceId;
			activationClient.activate(code, deviceId, new ActivationClient.Callback() {

				@Override
				public void onError(Exception e) {
					Trace.e(TAG, "activationClient returned error", e);
					isRequestFailed = true;
					isActivating = false;
					view.onUpdate();
				}

				@Override
				public void onFinished(ActivationResult result) {
					isRequestFailed = false;
					isActivating = false;
					activationResultError = result.getErrorCode();
					if (result.isSuccess()) {
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(view.getContext());
						// These are the same keys that ActivationDeviceCheckHelper and
						// CheckActivationRunnable read.
						preferences.edit()
								.putString("activation.hostid", result.getHostId())
								.putString("activation.deviceid", deviceId_)
								.apply();
						navigationController.showSuccess();
					} else {
						view.onUpdate();
					}
				}
			});
		} else {
			// In this case no request is made.
			Trace.e(TAG, "activate: illegal parameters: deviceId is null");
		}
	}
}
