/*
 * Checks that the app can query the package manager through IntentHelper by asking whether its own
 * package is installed. The constructor stores the context and fills in the id, description and
 * precondition text, run() performs the check, and getCopy() clones the stored result state and
 * message into a fresh instance.
 */
package com.solmetor.app.android.core.test;

import android.content.Context;

import com.solmetor.app.android.core.helper.IntentHelper;

public class SystemTestIntentHelper extends SystemTestBase {

    private static final String COMPANION_PACKAGE_NAME = "com.zendazo.cargofleet.companion";

    /**
     * Context that run() uses to reach the package manager; instances made by getCopy() have it
     * set to null.
     */
    Context mContext;

    public SystemTestIntentHelper(Context context) {
        mContext = context;
        id = "IntentHelper";
        description = "tests if we can launch intents to interact with other apps";
        preconditions =
                "-sample precondition text-\n"
                        + "1. prepare yourself\n"
                        + "2. push da button\n"
                        + "3. ...\n"
                        + "4. profit";
    }

    /**
     * The copy gets a null context and takes only the state and message of this instance's result.
     */
    public SystemTestIntentHelper getCopy() {
        SystemTestIntentHelper newTest = new SystemTestIntentHelper(null);
        newTest.result.setValue(result.getResultState());
        newTest.result.setMessage(result.getMessage());
        return newTest;
    }

    @Override
    public SystemTestResult run() {
        SystemTestMessageBuilder msgBuilder = new SystemTestMessageBuilder(this);
        // Any exception from the lookup, including one caused by a null context, becomes a NOK
        // result with the exception message instead of propagating.
        try {
            boolean isAppInstalled;
            isAppInstalled = IntentHelper.isPackageInstalled(mContext, mContext.getPackageName());
            if (!isAppInstalled) {
                return SystemTestResult.createError(msgBuilder.build("failed to find own package in package manager"));
            }
        } catch (Exception e) {
            return SystemTestResult.createError(msgBuilder.build("exception in test: " + e.getMessage()));
        }
        return SystemTestResult.createSuccess(msgBuilder.build("great success!"));

    }

}
