/*
 * Checks whether the locally stored activation host id is still registered on the server for this
 * device. run wraps checkActivation so that any exception is only logged and never escapes the
 * thread. When a host id is stored, the server's host id list for the device decides the outcome.
 * The DataMgr activation signal is set to 1 or 0, and a host id the server no longer lists is
 * removed from preferences, so later checks skip the network call.
 */
package com.solmetor.app.proxy.standalone.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.solmetor.lib.proxy.common.connection.AssetIdSupplier;

import java.util.List;

import retrofit2.Response;

public class CheckActivationRunnable implements Runnable {

    private static final String TAG = "Activation";
    private final Context context;
    private final ActivationApi activationApi;

    CheckActivationRunnable(Context context, ActivationApi activationApi) {
        this.context = context;
        this.activationApi = activationApi;
    }

    @Override
    public void run() {
        try {
            checkActivation();
        } catch (Exception e) {
            Trace.e(TAG, "activation check failed", e);
        }
    }

    void checkActivation() throws Exception {
        Trace.i(TAG, "activation check started.");

        String deviceId = AssetIdSupplier.getBestDeviceId(this.context);

        String hostId = getActivationHostId();

        // An empty or missing host id (getActivationHostId defaults to "") skips the server call
        // and leaves the DataMgr signal untouched.
        if (!TextUtils.isEmpty(hostId)) {

            Response<List<String>> response = activationApi.getHostIdsForDeviceId(deviceId).execute();

            if (response.isSuccessful()) {
                List<String> result = response.body();
                // A successful response without a body is treated as a failure rather than as an
                // empty list, so the credentials are not cleared.
                if (result == null) {
                    throw new NullPointerException("response body is null");
                }

                boolean isAppActivated = result.contains(hostId);
                setActivationStatusInDataMgr(isAppActivated);

                if (!isAppActivated) {
                    Trace.w(TAG, "app currently not activated. clearing activation credentials");
                    clearActivationCredentials();
                } else {
                    Trace.i(TAG, "activation check succeeded.");
                }

            } else {
                // A non-2xx status also throws, leaving both the stored host id and the signal
                // unchanged.
                throw new RuntimeException("response returned status: " + response.code());
            }
        } else {
            Trace.w(TAG, "app currently not activated. not checking again.");
        }
    }

    private String getActivationHostId() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
        String hostId = sharedPref.getString("activation.hostid", "");
        return hostId;
    }

    private void clearActivationCredentials() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
        sharedPref.edit().remove("activation.hostid").apply();
    }

    /**
     * Writes 1 for activated and 0 otherwise under int_activation_status. If no DataMgr component
     * is registered, nothing is written.
     */
    static void setActivationStatusInDataMgr(boolean isAppActivated) {
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (dataMgr != null) {
            dataMgr.setSignal("int_activation_status", new FvDataLong("int_activation_status", isAppActivated ? 1L : 0L), "CompActivationStatus");
        }
    }
}
