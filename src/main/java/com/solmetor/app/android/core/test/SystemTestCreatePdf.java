package com.solmetor.app.android.core.test;

import android.app.Activity;

public class SystemTestCreatePdf extends SystemTestBase {
    public SystemTestCreatePdf(){
        id = "CreatePdf";
        description = "test will try to create a pdf file and open it in a viewer.";
        preconditions = "pdf viewer app must be installed.";
        mIsUiTest = true;
        mIsAdvancedUiTest = true;
    }
    public SystemTestCreatePdf getCopy(){
        SystemTestCreatePdf rv = new SystemTestCreatePdf();
        // The constructor sets the descriptive fields, so only the result state and message are
        // copied into the new result object.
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
