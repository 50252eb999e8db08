/*
 * Answers flag queries by checking whether the package named by the flag is signed like this app.
 * The component's message and timer callbacks do nothing.
 */
package com.solmetor.lib.proxy.common.flags;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.msg.ETFMessage;

public class CompExternalFlags extends Component implements IExternalFlags {

    private static final String TAG = "ExternalFlags";
    private final Context context;

    public CompExternalFlags(Context context) {
        super(TAG);
        this.context = context;
    }

    @Override
    public boolean isFlagEnabled(String flagName) {
        if (TextUtils.isEmpty(flagName)) {
            Trace.e(TAG, "flagName is Empty");
            return false;
        }
        // Only SIGNATURE_MATCH enables the flag, so a flag package that is not installed reads as
        // disabled.
        final int result = context.getPackageManager().checkSignatures(context.getPackageName(), flagName);
        Trace.d(TAG, "checkSignatures for " + flagName + ": " + result);
        return (result == PackageManager.SIGNATURE_MATCH);
    }

    @Override
    public void trigger(ETFMessage msg) {
        // do nothing
    }

    @Override
    public void onTimer(int which) {
        // do nothing
    }

}
