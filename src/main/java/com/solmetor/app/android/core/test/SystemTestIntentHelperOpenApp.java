package com.solmetor.app.android.core.test;

import android.app.Activity;

import com.solmetor.app.android.core.helper.IntentHelper;

public class SystemTestIntentHelperOpenApp extends SystemTestBase
{

    /**
     * Package name handed to IntentHelper.openApp; the companion app must be installed under this
     * name for the launch to work.
     */
    private static final String COMPANION_PACKAGE_NAME = "com.zendazo.cargofleet.companion";

    public SystemTestIntentHelperOpenApp()
    {
        id = "IntentHelperOpenApp";
        description = "test will try to open the companion app.";
        preconditions =
                "companion app must be installed";
        mIsUiTest = true;
    }

    public SystemTestIntentHelperOpenApp getCopy() {
        SystemTestIntentHelperOpenApp newTest = new SystemTestIntentHelperOpenApp();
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
            boolean result = IntentHelper.openApp(activity,COMPANION_PACKAGE_NAME);
            if(!result)
            {
                return SystemTestResult.createError(msgBuilder.build("failed to switch to companion app"));
            }
            return SystemTestResult.createUserTodo(msgBuilder.build("user must select result"));
        }
        else
        {
            return SystemTestResult.createError(msgBuilder.build("test is broken:activity==null"));
        }
    }
}
