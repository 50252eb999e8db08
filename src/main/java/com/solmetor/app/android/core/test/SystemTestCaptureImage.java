package com.solmetor.app.android.core.test;

import android.app.Activity;

public class SystemTestCaptureImage extends SystemTestBase {
    public SystemTestCaptureImage(){
        id = "CaptureImage";
        description = "test will try to open camera app to capture an image and display it.";
        preconditions = "camera app must be installed.";
        mIsUiTest = true;
        mIsAdvancedUiTest = true;
    }
    public SystemTestCaptureImage getCopy(){
        SystemTestCaptureImage rv = new SystemTestCaptureImage();
        // The subclass constructor already sets the id, texts and flags, so only the result state
        // and message need copying.
        rv.result.setValue(result.getResultState());
        rv.result.setMessage(result.getMessage());
        return rv;
    }
    public SystemTestResult run(){
        SystemTestResult rv = new SystemTestResult(SystemTestResult.resultstate.TODO);
        rv.setMessage("Test must be run by user!");
        return rv;
    }
    public SystemTestResult runUiTest(Activity a){
        return SystemTestResult.createUserTodo(new SystemTestMessageBuilder(this).build("user must select result"));
    }
}
