package com.solmetor.app.android.core.test;

import android.app.Activity;
import android.net.Uri;

import com.solmetor.app.android.core.helper.IntentHelper;

public class SystemTestIntentHelperPlayStore extends SystemTestBase
{

    private static final String COMPANION_PACKAGE_NAME = "com.zendazo.cargofleet.companion";

    public SystemTestIntentHelperPlayStore()
    {
        id = "IntentHelperPlayStore";
        description = "test will try to open the android play store with the companion app selected.";
        preconditions =
                "play store must be installed";
        mIsUiTest = true;
    }

    public SystemTestIntentHelperPlayStore getCopy() {
        SystemTestIntentHelperPlayStore newTest = new SystemTestIntentHelperPlayStore();
        newTest.result.setValue(result.getResultState());
        newTest.result.setMessage(result.getMessage());
        return newTest;
    }

    @Override
    public SystemTestResult run()
    {
        SystemTestResult result = new SystemTestResult(SystemTestResult.resultstate.TODO);
        result.setMessage("Test must be run by user!");
        return result;
    }

    @Override
    public SystemTestResult runUiTest(Activity activity)
    {
        SystemTestMessageBuilder msgBuilder = new SystemTestMessageBuilder(this);
        if(activity != null)
        {
            // A false return is reported as NOK, and the error text names a missing store app as
            // one possible cause.
            boolean result = IntentHelper.startActivity(activity,android.content.Intent.ACTION_VIEW,Uri.parse("market://details?id=" + COMPANION_PACKAGE_NAME));
            if(!result)
            {
                return SystemTestResult.createError(msgBuilder.build("failed to switch to playstore (might happen if playstore is not available)"));
            }
            // A successful launch does not decide the test; the user must confirm that the right
            // page opened.
            return SystemTestResult.createUserTodo(msgBuilder.build("user must select result"));
        }
        else
        {
            return SystemTestResult.createError(msgBuilder.build("test is broken:activity==null"));
        }

    }
}
