package com.quanotra.api.libs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.quanotra.api.server.IDateTimeService;

/**
 * Wrapper over IDateTimeService. The one-argument constructor does not bind, so call bindService()
 * and wait for the connection before using the setters.
 */
public class DateTime extends ApiBindBase {

    private static final String TAG = Power.class.getSimpleName();

    private static final String SYSTEM_SERVICE_PACKAGE_NAME = "com.quanotra.api.server";
    private static final String SYSTEM_SERVICE_CLASS_NAME = ".DateTimeService";

    private IDateTimeService mService;

    /**
     * Constructor for sending commands
     * @param context the context which is being used
     */
    public DateTime(Context context) {
        // Resolves to class "com.quanotra.api.server.DateTimeService" in package
        // "com.quanotra.api.server".
        mServiceComponent = new ComponentName(SYSTEM_SERVICE_PACKAGE_NAME, SYSTEM_SERVICE_PACKAGE_NAME + SYSTEM_SERVICE_CLASS_NAME);
        this.mContext = context;
        checkContext();
    }

    /**
     * Constructor for receiving callbacks about if the service was created successfully
     * @param context the context being used
     * @param callback used to get notified about if the service was created successfully
     */
    public DateTime(Context context, ServiceStatusCallback callback) {
        mServiceComponent = new ComponentName(SYSTEM_SERVICE_PACKAGE_NAME, SYSTEM_SERVICE_PACKAGE_NAME + SYSTEM_SERVICE_CLASS_NAME);
        this.mContext = context;
        this.mServiceStatusCallback = callback;

        checkContext();
        checkCallback();

        // Binding is asynchronous. mService stays null until onServiceConnected runs, which is
        // also when ready() is called.
        bindService();
    }

    @Override
    public void bindService() {
        mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // This runs on the main thread, and again after a reconnect if the service
                // restarts, so ready() may fire more than once.
                mService = IDateTimeService.Stub.asInterface(service);

                if (mServiceStatusCallback != null){
                    mServiceStatusCallback.ready();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After this, calls reach a null mService and throw NullPointerException until the
                // service reconnects.
                mService = null;
            }
        };
        try {
            mContext.bindService(new Intent().setComponent(mServiceComponent), mConnection, Context.BIND_AUTO_CREATE);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    @Override
    public void unbindService() {
        // This only guards the never-bound case. Android throws IllegalArgumentException when
        // unbinding a connection it no longer holds, so call this once per bindService().
        if (mConnection != null) {
            mContext.unbindService(mConnection);
        }
    }

    /**
     * Sets system date
     * @param year 2007 ~ 2037
     * @param month 1 ~ 12
     * @param day 1 ~ 31
     * @return true for success, false for fail
     */
    public boolean setDate(int year, int month, int day) {
        boolean ret = false;
        // Arguments are checked before the service is touched, so a bad value throws even while
        // unbound.
        if (year < 2007 || year > 2037)
            throw new IllegalArgumentException("year input value " + year + " is not in the range of 2007 ~ 2037");
        if (month < 1 || month > 12)
            throw new IllegalArgumentException("month input value " + month + " is not in the range of 1 ~ 12");
        if (day < 1 || day > 31)
            throw new IllegalArgumentException("day input value " + day + " is not in the range of 1 ~ 31");
        try {
            ret = mService.setDate(year, month, day);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sets system time
     * @param hourOfDay 0 ~ 23
     * @param minute 0 ~ 59
     * @return true for success, false for fail
     */
    public boolean setTime(int hourOfDay, int minute) {
        boolean ret = false;
        if (hourOfDay < 0 || hourOfDay > 23)
            throw new IllegalArgumentException("hourOfDay input value " + hourOfDay + " is not in the range of 0 ~ 23");
        if (minute < 0 || minute > 59)
            throw new IllegalArgumentException("minute input value " + minute + " is not in the range of 0 ~ 59");
        try {
            ret = mService.setTime(hourOfDay, minute);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sets auto update system time
     * @param enable true for auto update
     * @return true for success, false for fail
     */
    public boolean setAutoTime(boolean enable) {
        boolean ret = false;
        try {
            ret = mService.setAutoTime(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sets auto update system time zone
     * @param enable true for auto update
     * @return true for success, false for fail
     */
    public boolean setAutoTimeZone(boolean enable) {
        boolean ret = false;
        try {
            ret = mService.setAutoTimeZone(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sets system time 24 hour
     * @param enable true for 24 hour, false for 12 hour
     * @return true for success, false for fail
     */
    public boolean set24Hour(boolean enable) {
        boolean ret = false;
        try {
            ret = mService.set24Hour(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
