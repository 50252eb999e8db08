/*
 * Default test that keeps its last result in a field and treats run as a no-op that returns that
 * stored result. Subclasses set the descriptive fields and flags in their constructors and
 * override run, runUiTest and getCopy.
 */
package com.solmetor.app.android.core.test;

import android.app.Activity;

public class SystemTestBase extends SystemTest {
    protected String id = null;
    protected String description = null;
    protected String preconditions = null;
    protected boolean mIsUiTest = false;
    protected boolean mSkipInAllTests = false;
    protected boolean mIsAdvancedUiTest = false;
    protected SystemTestResult result = null;

    public SystemTestBase(){
        result = new SystemTestResult(SystemTestResult.resultstate.TODO);
    }

    public void reset(){
        // Changes the state of the current result object in place; its message is left as it is.
        result.setValue(SystemTestResult.resultstate.TODO);
    }
    public SystemTestResult run(){
        return result;
    }
    public SystemTestResult runAndSaveResult(){
        // Whatever run returns replaces the stored result, including null from a subclass.
        result = run();
        return result;
    }
    public SystemTestResult runUiTest(Activity a){
        return result;
    }
    public void setResult(SystemTestResult result) {
        if(result!=null)this.result = result;
    }
    public String getId(){
        return id;
    }
    public String getDescription(){
        return description;
    }
    public SystemTestResult getResult(){
        return result;
    }
    public String getPreconditions() {
        return preconditions;
    }
    public boolean isUiTest(){
        return mIsUiTest;
    }
    public boolean isAdvancedUiTest(){
        return mIsAdvancedUiTest;
    }
    public boolean skipInAllTests(){
        return mSkipInAllTests;
    }
    @Override
    public SystemTestResult getLastResult(){
        return result;
    }
    public SystemTest getCopy(){
        SystemTestBase rv = new SystemTestBase();
        rv.id = getId();
        rv.description = getDescription();
        rv.preconditions = getPreconditions();
        rv.mIsUiTest = isUiTest();
        rv.mSkipInAllTests = skipInAllTests();
        // The copy's constructor made its own result object, so only the state and message are
        // copied and the two results stay independent.
        rv.result.setValue(result.getResultState());
        rv.result.setMessage(result.getMessage());
        return rv;
    }
}
