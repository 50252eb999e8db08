/*
 * Passes when LocationHelper.locationIsEnabled reports location as enabled. run() with the stored
 * context and runUiTest() with the activity both delegate to runActualTest, so the check is the
 * same either way. Like its disabled counterpart it sets mSkipInAllTests, and for any single
 * reading at most one of the two tests can pass.
 */
package com.solmetor.app.android.core.test;

import android.app.Activity;
import android.content.Context;

import com.solmetor.app.android.core.helper.LocationHelper;

public class SystemTestLocationEnabled extends SystemTestBase
{

    /**
     * Context for the non-UI run; it is null in copies made by getCopy().
     */
    private Context mContext = null;
    public SystemTestLocationEnabled(Context context)
    {
        id = "LocationEnabled";
        description = "test will read location enabled state and check to see if it is enabled";
        preconditions =
                "location permissions and adapter ENABLED on device";
        mSkipInAllTests = true;
        mContext = context;
    }

    public SystemTestLocationEnabled getCopy() {
        SystemTestLocationEnabled newTest = new SystemTestLocationEnabled(null);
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
            // Only a true reading returns OK. A false reading falls out of the try block to the
            // NOK result, which asks for the preconditions to be checked.
            if (isLocationEnabled)
            {
                return SystemTestResult.createSuccess(msgBuilder.build("locationIsEnabled == true\ngreat success!"));
            }
        } catch (Exception e) {
            // Any exception from the helper yields NOK with the exception message, so an
            // unreadable state is never treated as "enabled".
            return SystemTestResult.createError(msgBuilder.build("exception in test: " + e.getMessage()));
        }
        return SystemTestResult.createError(msgBuilder.build("locationIsEnabled == false\nnote: check to see if conditions are matched"));

    }
}
