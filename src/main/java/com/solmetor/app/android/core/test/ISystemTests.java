/*
 * Declares the position-based operations on the system test list, together with a short name and
 * three command string constants.
 */
package com.solmetor.app.android.core.test;

import java.util.ArrayList;

public interface ISystemTests {
    String SHORT_NAME = "CompSystemTests";
    String RUN_ALL_TESTS = "BRING_ME_EVERYONE";
    String SET_USER_RESULT = "FINE_ILLDOITMYSELF";
    String ADD_CALLBACK_MSG = "ITS_AN_OLDER_CODE";
    ArrayList<SystemTest> getAllTests();
    SystemTestResult runTest(int testPos);
    SystemTestResult setUserResult(int testPos, SystemTestResult stResult);
    SystemTestResult addCallBackMsg(int testPos, String newCallbackMsg);
    ArrayList<SystemTestResult> runAllTests();
}
