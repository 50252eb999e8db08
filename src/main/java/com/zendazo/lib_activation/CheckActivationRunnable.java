/*
 * Checks with the server whether the stored activation is still valid and publishes the result.
 * checkActivation reads the host id from the default shared preferences. Only if one is stored
 * does it ask ActivationApi for all host ids registered for the current device id. The stored id
 * being in that list means the app is activated. The outcome goes to the DataMgr signal, and a
 * revoked activation removes the stored host id, so later checks skip the server.
 */
package com.zendazo.lib_activation;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.solmetor.app.android.core.AssetIdSupplier;

import java.util.List;

import retrofit2.Response;

public class CheckActivationRunnable implements Runnable {

    private static final String TAG = "Activation";

    private final Context context;
    private final ActivationApi activationApi;

    public CheckActivationRunnable(final Context context, final ActivationApi activationApi) {
        this.context = context;
        this.activationApi = activationApi;
    }

    @Override
    public void run() {
        // Every failure, including a bad status or a null body, ends up here and is only logged,
        // so neither the DataMgr signal nor the preferences change on error.
        try {
            checkActivation();
        } catch (Exception exception) {
            Trace.e(TAG, "activation check failed", exception);
        }
    }

    public void checkActivation() throws Exception {

        Trace.i(TAG, "activation check started.");

        final String deviceId = AssetIdSupplier.getBestDeviceId(context);
        final String hostId = getActivationHostId();
        if (!TextUtils.isEmpty(hostId)) {
            // execute() blocks, so this must not run on the UI thread; CompActivationStatus starts
            // it on its own thread.
            final Response<List<String>> response = activationApi.getHostIdsForDeviceId(deviceId).execute();
            if (response.isSuccessful()) {
                final List<String> hostIds = response.body();
                if (hostIds == null) {
                    throw new NullPointerException("response body is null");
                }
                // For example, a stored "h1" with a server reply of ["h0","h1"] means activated,
                // while an empty list means not activated.
                final boolean isActivated = hostIds.contains(hostId);
                setActivationStatusInDataMgr(isActivated);
                if (!isActivated) {
                    Trace.w(TAG, "app currently not activated. clearing activation credentials");
                    // Only the host id is removed and the stored device id stays.
                    // ActivationDeviceCheckHelper then returns false because the host id key is
                    // missing.
                    clearActivationCredentials();
                } else {
                    Trace.i(TAG, "activation check succeeded.");
                }
            } else {
                throw new RuntimeException("response returned status: " + response.code());
            }
        } else {
            Trace.w(TAG, "app currently not activated. not checking again.");
        }
    }

    private String getActivationHostId() {
        // Defaults to "", which checkActivation treats as no activation.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("activation.hostid", "");
    }

    private void clearActivationCredentials() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("activation.hostid")
                .apply();
    }

    /**
     * Static and package-visible, so CompActivationStatus can set the value at startup from the
     * local check. It writes 1 for activated and 0 otherwise, and does nothing if no DataMgr
     * component is registered.
     */
    static void setActivationStatusInDataMgr(final boolean isActivated) {
        final IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (dataMgr != null) {
            dataMgr.setSignal("int_activation_status", new FvDataLong("int_activation_status", isActivated ? 1L : 0L), "CompActivationStatus");
        }
    }
}
