package com.solmetor.app.android.core.test;

import android.app.Activity;

import com.solmetor.app.android.core.helper.DeviceIdHelper;

public class SystemTestDeviceIdHelper extends SystemTestBase {
    public SystemTestDeviceIdHelper(){
        id = "DeviceIdHelper";
        description = "test will try to request and display device ids.";
        preconditions = "app must be installed.";
        mIsUiTest = true;
        mIsAdvancedUiTest = true;
    }
    public SystemTestDeviceIdHelper getCopy(){
        SystemTestDeviceIdHelper rv = new SystemTestDeviceIdHelper();
        rv.result.setValue(result.getResultState());
        rv.result.setMessage(result.getMessage());
        return rv;
    }
    public SystemTestResult run(){
        // Without an Activity the lookups cannot run, so a plain run only asks for a user run.
        SystemTestResult rv = new SystemTestResult(SystemTestResult.resultstate.TODO);
        rv.setMessage("Test must be run by user!");
        return rv;
    }
    public SystemTestResult runUiTest(Activity a){
        SystemTestMessageBuilder sb = new SystemTestMessageBuilder(this);
        // The Activity is the context for the helper calls that take one; with null the test
        // reports itself as broken.
        if(a!=null) {
            try {
                sb.addLine("getImei: " + DeviceIdHelper.getImei(a));
            } catch (Exception ex) {
                // Each lookup has its own try block, so the error message names the exact lookup
                // that failed.
                return SystemTestResult.createError(sb.build("exception trying top get imei"));
            }
            try {
                sb.addLine("getSerial: " + DeviceIdHelper.getSerial(a,false));
            } catch (Exception ex) {
                return SystemTestResult.createError(sb.build("exception trying top get serial"));
            }
            try {
                sb.addLine("getSSAID: " + DeviceIdHelper.getSSAID(a));
            } catch (Exception ex) {
                return SystemTestResult.createError(sb.build("exception trying top get ssaid"));
            }
            try {
                // This lookup takes no Activity, but it still runs only when one was given.
                sb.addLine("getWifiMacAddress: " + DeviceIdHelper.getWifiMacAddress());
            } catch (Exception ex) {
                return SystemTestResult.createError(sb.build("exception trying top get wifi mac"));
            }
            try {
                sb.addLine("getBestDeviceId: " + DeviceIdHelper.getBestDeviceId(a,false));
            } catch (Exception ex) {
                return SystemTestResult.createError(sb.build("exception trying top get best device id for assetid supplier"));
            }
            try {
                sb.addLine("getSimCardID: " + DeviceIdHelper.getSimCardID(a));
            } catch (Exception ex) {
                return SystemTestResult.createError(sb.build("exception trying top get sim card id"));
            }
            // Reached only when all six lookups returned without throwing.
            return SystemTestResult.createUserTodo(sb.build("user must select result"));
        }
        return SystemTestResult.createError(sb.build("test is broken:activity==null"));
    }
}
