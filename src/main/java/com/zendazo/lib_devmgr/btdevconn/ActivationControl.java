/*
 * Checks an activation code for an imei with the activation service and reports the outcome to a
 * handler as an ActivationResult plus a BleAuth state. The code and the connectivity flag are set
 * beforehand through synchronized setters, and runCheck reads them when it is called. When
 * connectivity is off, runCheck reports NOK_NOCONN right away without contacting the service.
 */
package com.zendazo.lib_devmgr.btdevconn;

import com.torlerel.rt.core.Trace;
import com.zendazo.lib_activation.ActivationClient;
import com.zendazo.lib_activation.ActivationResult;

import eu.ralvara.common.model.connect.BleAuth;

/**
 * Checks a scanned activation code for the device's imei with the activation service. Only a
 * successful answer of the service gives OK; every other outcome is a NOK state.
 */
public class ActivationControl {

    private static final String TAG = "ActivationControl";

    public interface ActivationResultHandler {
        void OnActivationResult(ActivationResult result, BleAuth.activation_state actState);
    }

    private final ActivationClient mActivationClient;
    private final ActivationResultHandler mResultHandler;
    /**
     * Stays null until setActivationCode is called, and runCheck then passes null to the service.
     */
    private String mActivationCode = null;
    /**
     * Starts as true, so a check runs even if setConnectivity is never called.
     */
    private boolean mConnectivity = true;

    public ActivationControl(ActivationClient activationClient, ActivationResultHandler resultHandler) {
        mActivationClient = activationClient;
        mResultHandler = resultHandler;
    }

    public synchronized void setActivationCode(String code) {
        mActivationCode = code;
    }

    public synchronized void setConnectivity(boolean connected) {
        mConnectivity = connected;
    }

    public synchronized void runCheck(String imei) {
        if (!mConnectivity) {
            // The result is null here and for service errors, so handlers must accept a null
            // result.
            mResultHandler.OnActivationResult(null, BleAuth.activation_state.NOK_NOCONN);
            return;
        }
        // The lock covers only starting the call; the callbacks run outside it unless activate
        // invokes them before returning.
        mActivationClient.activate(mActivationCode, imei, new ActivationClient.Callback() {
            @Override
            public void onError(Exception e) {
                Trace.e(TAG, "activation check failed", e);
                mResultHandler.OnActivationResult(null, BleAuth.activation_state.NOK);
            }

            @Override
            public void onFinished(ActivationResult result) {
                // The default is NOK, which covers a null result and any error code not listed
                // below.
                BleAuth.activation_state state = BleAuth.activation_state.NOK;
                // Success is tested first, so any error code on a successful result is ignored.
                if (result != null && result.isSuccess()) {
                    state = BleAuth.activation_state.OK;
                } else if (result != null && result.getErrorCode() == ActivationResult.ERROR_NOT_FOUND) {
                    state = BleAuth.activation_state.NOK_CODE_NOT_FOUND;
                } else if (result != null && result.getErrorCode() == ActivationResult.ERROR_IN_USE) {
                    state = BleAuth.activation_state.NOK_WRONG_CODE;
                } else if (result != null && result.getErrorCode() == ActivationResult.ERROR_WRONG_TYPE) {
                    state = BleAuth.activation_state.NOK_WRONG_TYPE;
                }
                // The raw result is forwarded with the state and may be null.
                mResultHandler.OnActivationResult(result, state);
            }
        });
    }
}
