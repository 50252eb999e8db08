package com.solmetor.app.android.core.test;

import android.app.Activity;
import android.net.Uri;

import com.solmetor.app.android.core.helper.IntentHelper;

public class SystemTestIntentHelperAppSettings extends SystemTestBase
{

    public SystemTestIntentHelperAppSettings()
    {
        id = "IntentHelperAppSettings";
        description = "test will try to open the android app settings for this app.";
        preconditions =
                "app must be installed";
        mIsUiTest = true;
    }

    public SystemTestIntentHelperAppSettings getCopy() {
        SystemTestIntentHelperAppSettings newTest = new SystemTestIntentHelperAppSettings();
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
            // Uri.fromParts builds package:<this app's package name>, so the settings screen
            // targets this app. A false return from startActivity means the launch failed and
            // yields NOK.
            boolean result = IntentHelper.startActivity(activity,android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.fromParts("package", activity.getPackageName(), null));
            if(!result)
            {
                return SystemTestResult.createError(msgBuilder.build("failed to switch to settings app"));
            }
            return SystemTestResult.createUserTodo(msgBuilder.build("user must select result"));
        }
        else
        {
            // A null activity is reported as NOK instead of failing when getPackageName is called
            // on it.
            return SystemTestResult.createError(msgBuilder.build("test is broken:activity==null"));
        }

    }
}
