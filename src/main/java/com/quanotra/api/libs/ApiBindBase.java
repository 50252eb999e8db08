package com.quanotra.api.libs;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;

/**
 * Base for the service wrappers. Subclass constructors set mContext and mServiceComponent.
 * mConnection stays null until bindService() runs.
 */
public abstract class ApiBindBase {

    protected ServiceConnection mConnection;
    protected Context mContext;
    protected ComponentName mServiceComponent;
    protected ServiceStatusCallback mServiceStatusCallback;

    /**
     * Checks the Context is initialised
     */
    protected void checkContext(){
        if (mContext == null){
            throw new IllegalArgumentException("context cannot be null");
        }
    }

    /**
     * Checks the callback is initialised
     */
    protected void checkCallback(){
        if (mServiceStatusCallback == null){
            throw new IllegalArgumentException("callback cannot be null");
        }
    }

    /**
     * Binds the callback to the specified service
     */
    public abstract void bindService();

    /**
     * Unbinds the callback
     */
    public abstract void unbindService();

}
