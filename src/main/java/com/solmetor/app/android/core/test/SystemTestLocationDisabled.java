/*
 * Passes when LocationHelper.locationIsEnabled reports location as disabled. run() uses the
 * constructor's context and runUiTest() uses the activity, and both go through runActualTest, so
 * the two entry points behave the same. It sets mSkipInAllTests, and its precondition, location
 * switched off, is the opposite of what SystemTestLocationEnabled needs.
 */
package com.solmetor.app.android.core.test;

import android.app.Activity;
import android.content.Context;

import com.solmetor.app.android.core.helper.LocationHelper;

public class SystemTestLocationDisabled extends SystemTestBase
{

    private Context mContext = null;
    public SystemTestLocationDisabled(Context context)
    {
        id = "LocationDisabled";
        description = "test will read location enabled state and check to see if it is disabled";
        preconditions =
                "location permissions are enabled and adapter is DISABLED on device";
        mSkipInAllTests = true;
        mContext = context;
    }

    public SystemTestLocationDisabled getCopy() {
        // The copy holds the stored result state and message but has no context.
        SystemTestLocationDisabled newTest = new SystemTestLocationDisabled(null);
        newTest.result.setValue(result.getResultState());
        newTest.result.setMessage(result.getMessage());
        return newTest;
    }

    @Override
    public SystemTestResult run()
    {
        return runActualTest(mContext);
    }

    @Override
    public SystemTestResult runUiTest(Activity activity)
    {
        return runActualTest(activity);
    }

    public SystemTestResult runActualTest(Context context)
    {
        SystemTestMessageBuilder msgBuilder = new SystemTestMessageBuilder(this);
        try
        {
            boolean isLocationEnabled;
            isLocationEnabled = LocationHelper.locationIsEnabled(context);
            // The logic is the reverse of SystemTestLocationEnabled: an enabled reading is the
            // failure case, and the message asks the tester to recheck the preconditions.
            if (isLocationEnabled)
            {
                return SystemTestResult.createError(msgBuilder.build("locationIsEnabled == true\nnote: check to see if conditions are matched"));
            }
        } catch (Exception e) {
            // An exception from the helper becomes NOK with its message, so a failed read never
            // counts as "disabled".
            return SystemTestResult.createError(msgBuilder.build("exception in test: " + e.getMessage()));
        }
        return SystemTestResult.createSuccess(msgBuilder.build("locationIsEnabled == false\ngreat success!"));

    }
}
