package com.solmetor.app.android.core.test;

import android.app.Activity;

public class SystemTestScanHelper extends SystemTestBase
{

    public SystemTestScanHelper()
    {
        id = "ScanHelper";
        description = "test will try to open barcode scanner and return a result.";
        preconditions =
                "1. BarcodeScanner app must be installed\n" +
                "2.Must have barcode/qrcode containing printable text.";
        mIsUiTest = true;
        mIsAdvancedUiTest = true;
    }

    public SystemTestScanHelper getCopy() {
        SystemTestScanHelper newTest = new SystemTestScanHelper();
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
        // The activity is not used here; the builder records the start time, and build adds the
        // end time straight away.
        return SystemTestResult.createUserTodo(msgBuilder.build("user must select result"));
    }
}
