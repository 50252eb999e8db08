/*
 * Client-side wrapper that binds to the SystemUtilities service in another package and forwards
 * its commands over a binder interface. The two-argument constructor binds at once and reports
 * readiness through the callback. The one-argument constructor leaves binding to the caller.
 * mService is set only in onServiceConnected and cleared on disconnect, so commands need a live
 * connection. setDefaultInputMethod first resolves the component to an installed IME id locally,
 * then sends that id to the service.
 */
package com.quanotra.api.libs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.quanotra.api.server.ISystemUtilitiesService;

public class SystemUtilities extends ApiBindBase {

    private static final String TAG = SystemUtilities.class.getSimpleName();

    private static final String SYSTEM_SERVICE_PACKAGE_NAME = "com.quanotra.api.server";
    private static final String SYSTEM_SERVICE_CLASS_NAME = ".SystemUtilitiesService";

    private ISystemUtilitiesService mService;

    /**
     * Constructor for sending commands
     * @param context the context which is being used
     */
    public SystemUtilities(Context context) {
        // The class name is the package name plus the leading-dot suffix, giving
        // "com.quanotra.api.server.SystemUtilitiesService".
        mServiceComponent = new ComponentName(SYSTEM_SERVICE_PACKAGE_NAME, SYSTEM_SERVICE_PACKAGE_NAME + SYSTEM_SERVICE_CLASS_NAME);
        this.mContext = context;
        // This constructor does not bind, so bindService must be called and the connection must
        // complete before any command is sent.
        checkContext();
    }

    /**
     * Constructor for receiving callbacks about if the service was created successfully
     * @param context the context being used
     * @param callback used to get notified about if the service was created successfully
     */
    public SystemUtilities(Context context, ServiceStatusCallback callback) {
        mServiceComponent = new ComponentName(SYSTEM_SERVICE_PACKAGE_NAME, SYSTEM_SERVICE_PACKAGE_NAME + SYSTEM_SERVICE_CLASS_NAME);
        this.mContext = context;
        this.mServiceStatusCallback = callback;

        // Both checks throw IllegalArgumentException before bindService runs, so a null context or
        // callback never starts a binding.
        checkContext();
        checkCallback();

        bindService();
    }

    @Override
    public void bindService() {
        // Each call replaces the stored connection, and unbindService releases only the one stored
        // last.
        mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = ISystemUtilitiesService.Stub.asInterface(service);

                // The null check covers the one-argument constructor, which never sets a callback.
                if (mServiceStatusCallback != null){
                    mServiceStatusCallback.ready();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        try {
            // BIND_AUTO_CREATE starts the service if it is not running. The connection arrives
            // asynchronously, so mService is still null when this returns.
            mContext.bindService(new Intent().setComponent(mServiceComponent), mConnection, Context.BIND_AUTO_CREATE);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void unbindService() {
        if (mConnection != null) {
            mContext.unbindService(mConnection);
        }
    }

    /**
     * Enables/Disables USB adb debug mode
     * @param enable true or false
     * @return true for success, false for fail
     */
    public boolean setUsbAdbDebug(boolean enable){
        boolean ret = false;
        // A RemoteException is logged and false returned, so false covers both a refusal and a
        // failed call.
        try {
            ret = mService.setUsbAdbDebug(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sets the Default Input Method.
     * @param componentName the new default IME's name
     * @return true or false
     */
    public boolean setDefaultInputMethod(ComponentName componentName) {
        if (componentName == null) {
            throw new IllegalArgumentException("Component name cannot be null");
        }

        // Null means no installed input method matches the component, and the service is then
        // never called.
        String imeId = getImeId(componentName);

        boolean ret = false;
        if (imeId != null){
            ret = setDefaultInputMethodInternal(imeId);
        }
        else{
            Log.e(TAG, "InputMethod: " + componentName.flattenToString() + " is not installed");
        }
        return ret;
    }
    private boolean setDefaultInputMethodInternal(String imeId){
        boolean ret = false;
        try {
            ret = mService.setDefaultInputMethod(imeId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    private String getImeId(ComponentName componentName){
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Each installed IME id is compared with both flattened forms of the component. For
        // example, ComponentName("com.a", "com.a.Ime") gives "com.a/com.a.Ime" and "com.a/.Ime".
        // The first match is returned.
        for (InputMethodInfo imeInfo : inputMethodManager.getInputMethodList()) {
            String id = imeInfo.getId();
            String name = componentName.flattenToString();
            String shortName = componentName.flattenToShortString();
            if (id.equals(name) || id.equals(shortName)) {
                return id;
            }
        }
        return null;
    }
}
