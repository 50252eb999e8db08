/*
 * Abstract contract for one system test: running it with or without an Activity, storing and
 * reading its last result, descriptive text, flags that decide whether a batch run includes it,
 * and producing a copy.
 */
package com.solmetor.app.android.core.test;

import android.app.Activity;

public abstract class SystemTest {

    public abstract void reset();
    public abstract SystemTestResult run();
    public abstract SystemTestResult runAndSaveResult();
    public abstract SystemTestResult runUiTest(Activity a);
    public abstract void setResult(SystemTestResult result);

    public abstract String getId();
    public abstract String getDescription();
    public abstract String getPreconditions();
    public abstract boolean isUiTest();
    public abstract boolean isAdvancedUiTest();
    public abstract boolean skipInAllTests();
    public abstract SystemTestResult getLastResult();

    public abstract SystemTest getCopy();
}
