/*
 * Holds the activation form state and runs the activation request. The fragment pushes in the code
 * text and connectivity, then reads back flags to decide which messages and controls to show.
 * activate resolves a device id and calls the activation client asynchronously. Its callback
 * either stores the returned host id and the device id in default shared preferences and navigates
 * to success, or records the failure and asks the view to redraw.
 */
package com.solmetor.app.proxy.standalone.activation;

import android.content.Context;
import android.preference.PreferenceManager;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.ActivationCodeUtil;
import com.solmetor.app.android.core.AssetIdSupplier;
import com.zendazo.lib_activation.ActivationClient;
import com.zendazo.lib_activation.ActivationResult;

public class ActivationFragmentViewModel {

    private static final String TAG = "Activation";

    /**
     * Defaults assume connectivity and a valid code, so no error message shows before any input or
     * network check.
     */
    private boolean isActivating = false;
    private boolean isValid = true;
    private boolean hasConnectivity = true;
    private boolean isRequestFailed = false;
    /**
     * Zero means no result error. Codes 1, 2 and 3 map to not accepted, in use and wrong type in
     * the getters below.
     */
    private int activationResultError = 0;

    private final ActivationClient activationClient;
    private final View view;
    private final NavigationController navigationController;
    private String activationCode;

    public interface View {
        Context getContext();

        void onUpdate();

        boolean isPermissionMissing();
    }

    public interface NavigationController {
        void showSuccess();
    }

    ActivationFragmentViewModel(ActivationClient activationClient, View view, NavigationController navigationController) {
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
        // Incomplete codes count as valid, so the error appears only once 12 characters are
        // entered. "ABC" stays valid, while a full 12-character code is valid only if checkCode
        // accepts it.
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
        // All error flags are suppressed while offline, and a failed request hides the result-code
        // errors, so at most one of these messages shows at a time.
        return hasConnectivity() && isRequestFailed;
    }

    public boolean isCodeNotAcceptedError() {
        return hasConnectivity() && !isRequestFailed() && activationResultError == 1;
    }

    public boolean isWrongTypeError() {
        return hasConnectivity() && !isRequestFailed() && activationResultError == 3;
    }

    public boolean isCodeInUseError() {
        return hasConnectivity() && !isRequestFailed() && activationResultError == 2;
    }

    public void activate() {
        // Earlier errors are cleared before each attempt so stale messages disappear while the new
        // request runs.
        isActivating = true;
        activationResultError = 0;
        isRequestFailed = false;

        String activationCode = getActivationCode();
        String deviceId = null;
        if (!view.isPermissionMissing()) {
            deviceId = AssetIdSupplier.getBestDeviceId(view.getContext());
        }
        if (deviceId != null) {
            // A final copy is needed so the anonymous callback can capture the device id and store
            // it on success.
            final String defId = deviceId;
            activationClient.activate(activationCode, deviceId, "slapp", new ActivationClient.Callback() {
                @Override
                public void onError(Exception ex) {
                    Trace.e(TAG, "activationClient returned error", ex);
                    isRequestFailed = true;
                    isActivating = false;
                    view.onUpdate();
                }

                @Override
                public void onFinished(ActivationResult activationResult) {
                    isRequestFailed = false;
                    isActivating = false;
                    // The error code is stored even on success. On that path the screen is
                    // replaced, so no redraw is requested.
                    activationResultError = activationResult.getErrorCode();
                    if (activationResult.isSuccess()) {
                        PreferenceManager.getDefaultSharedPreferences(view.getContext())
                                .edit()
                                .putString("activation.hostid", activationResult.getHostId())
                                .putString("activation.deviceid", defId)
                                .apply();
                        navigationController.showSuccess();
                    } else {
                        view.onUpdate();
                    }
                }
            });
        } else {
            // Without a device id no request is sent and the callbacks never run.
            Trace.e(TAG, "activate: illegal parameters: deviceId is null");
        }
    }
}
