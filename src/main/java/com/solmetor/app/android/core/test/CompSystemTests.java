/*
 * Runtime component that owns an ordered list of system tests, built in onLoad, and serves
 * operations that address a test by its position in that list. Running a test stores its result in
 * the test object, so getAllTests, which returns copies, later shows the latest state and message
 * of each test. runAllTests runs only the non-UI, non-skipped tests and puts null in place of the
 * others, so result positions line up with test positions. onTimer and trigger do nothing.
 */
package com.solmetor.app.android.core.test;

import android.content.Context;
import android.util.Log;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CompSystemTests extends Component implements ISystemTests {

    /**
     * The context is kept for the tests built in onLoad that need it.
     */
    public CompSystemTests(String name, Context context){
        super(name);
        this.mContext = context;
    }

    private static final String TAG = "CompSystemTests";

    private Context mContext = null;
    /**
     * Starts empty and is replaced by buildTests, so all position-based calls see no tests until
     * onLoad has run.
     */
    private ArrayList<SystemTest> mTests = new ArrayList<>();
    @Override
    public void onLoad(){
        buildTests();

        Log.i(TAG, "loaded.");
    }
    @Override
    public void onTimer(int timerId){

    }
    @Override
    public void trigger(ETFMessage msg){

    }

    @Override
    public ArrayList<SystemTest> getAllTests(){
        // Each entry is a copy with its own result object, so callers can read or change it
        // without touching the stored test.
        if(mTests!=null){
            ArrayList<SystemTest> rv = new ArrayList<>();
            for(SystemTest t:mTests){
                rv.add(t.getCopy());
            }
            return rv;
        }
        return null;
    }
    @Override
    public SystemTestResult runTest(int testPos) {
        // A position at or past the end of the list gives null, as does a null entry.
        if(mTests!=null && mTests.size()>testPos){
            SystemTest t = mTests.get(testPos);
            if(t!=null){
                return t.runAndSaveResult();
            }
        }
        return null;
    }
    @Override
    public SystemTestResult setUserResult(int testPos, SystemTestResult testResult) {
        if(mTests!=null && mTests.size()>testPos){
            SystemTest t = mTests.get(testPos);
            if(t!=null){
                t.setResult(testResult);
                return t.getLastResult();
            }
        }
        return null;
    }
    @Override
    public SystemTestResult addCallBackMsg(int testPos, String newCallbackMsg) {
        if(mTests!=null && mTests.size()>testPos){
            SystemTest t = mTests.get(testPos);
            if(t!=null){
                SystemTestResult strTmp = t.getLastResult();
                if(strTmp==null)strTmp = new SystemTestResult(SystemTestResult.resultstate.TODO);
                String msg = strTmp.getMessage();
                // An empty message gets placeholder text, so the appended callback line never
                // starts the message.
                if(StringUtils.isEmpty(msg))msg = "callback on empty test";
                // Each callback adds one line holding the local time, formatted with the pattern
                // shown, and the given content; earlier lines are kept, so the message grows by
                // one line per callback.
                msg = msg+"\nreceived callback: time: "+new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.US).format(new Date())+" content: "+newCallbackMsg;
                strTmp.setMessage(msg);
                t.setResult(strTmp);
                return t.getLastResult();
            }
        }
        return null;
    }

    @Override
    public ArrayList<SystemTestResult> runAllTests() {
        if(mTests!=null){
            ArrayList<SystemTestResult> rv = new ArrayList<>();
            for(SystemTest t:mTests){
                // The null placeholder keeps index i of the result list matching test position i.
                if(t==null || t.isUiTest() || t.skipInAllTests()){
                    rv.add(null);
                    continue;
                }
                rv.add(t.runAndSaveResult());
            }
            return rv;
        }
        return null;
    }

    private void buildTests() {
        // Insertion order fixes the positions used by runTest, setUserResult and addCallBackMsg;
        // inserting or reordering shifts every later position.
        mTests = new ArrayList<>();
        mTests.add(new SystemTestFileAccess());
        mTests.add(new SystemTestIntentHelper(mContext));
        mTests.add(new SystemTestIntentHelperAppSettings());
        mTests.add(new SystemTestIntentHelperPlayStore());
        mTests.add(new SystemTestIntentHelperOpenApp());
        mTests.add(new SystemTestLocationNet(mContext));
        mTests.add(new SystemTestLocationGps(mContext));
        mTests.add(new SystemTestLocationEnabled(mContext));
        mTests.add(new SystemTestLocationDisabled(mContext));
        mTests.add(new SystemTestScanHelper());
        mTests.add(new SystemTestCaptureImage());
        mTests.add(new SystemTestDeviceIdHelper());
        mTests.add(new SystemTestCreatePdf());
    }
}
