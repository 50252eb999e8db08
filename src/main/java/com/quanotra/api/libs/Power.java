package com.quanotra.api.libs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.quanotra.api.server.IPowerService;

/**
 * Wrapper over IPowerService. The one-argument constructor does not bind, and every call needs a
 * live connection first.
 */
public class Power extends ApiBindBase {

    private static final String TAG = Power.class.getSimpleName();

    private static final String SYSTEM_SERVICE_PACKAGE_NAME = "com.quanotra.api.server";
    private static final String SYSTEM_SERVICE_CLASS_NAME = ".PowerService";

    private IPowerService mService;

    /**
     * Constructor for sending commands
     * @param context the context which is being used
     */
    public Power(Context context) {
        // Resolves to class "com.quanotra.api.server.PowerService".
        mServiceComponent = new ComponentName(SYSTEM_SERVICE_PACKAGE_NAME, SYSTEM_SERVICE_PACKAGE_NAME + SYSTEM_SERVICE_CLASS_NAME);
        this.mContext = context;
        checkContext();
    }

    /**
     * Constructor for receiving callbacks about if the service was created successfully
     * @param context the context being used
     * @param callback used to get notified about if the service was created successfully
     */
    public Power(Context context, ServiceStatusCallback callback) {
        mServiceComponent = new ComponentName(SYSTEM_SERVICE_PACKAGE_NAME, SYSTEM_SERVICE_PACKAGE_NAME + SYSTEM_SERVICE_CLASS_NAME);
        this.mContext = context;
        this.mServiceStatusCallback = callback;

        checkContext();
        checkCallback();

        bindService();
    }

    @Override
    public void bindService() {
        mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Runs on the main thread, and again on each reconnect, so ready() can fire more
                // than once.
                mService = IPowerService.Stub.asInterface(service);

                if (mServiceStatusCallback != null){
                    mServiceStatusCallback.ready();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Until the next onServiceConnected, every call below throws NullPointerException.
                mService = null;
            }
        };
        try {
            mContext.bindService(new Intent().setComponent(mServiceComponent), mConnection, Context.BIND_AUTO_CREATE);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void unbindService() {
        // Guards only the never-bound case. A second unbind of the same connection makes Android
        // throw IllegalArgumentException.
        if (mConnection != null) {
            mContext.unbindService(mConnection);
        }
    }

    /**
     * Sets the enabled state for the 5V cradle output pin / current
     * @param enable true or false
     * @return true for success, false for fail
     */
    public boolean setEnableCradle5vPower(boolean enable){
        boolean ret = false;
        try {
            ret = mService.setEnableCradle5vPower(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sets the device into shutdown.
     * @param force
     * shutdown immediately without waiting for UI
     * @return true for success, false for fail
     */
    public boolean shutdown(boolean force){
        // force is passed through unchanged. false is returned both when the service refuses and
        // when the remote call fails.
        boolean ret = false;
        try {
            ret = mService.shutdown(force);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sets the device into reboot.
     * @param force
     * reboot immediately without waiting for UI
     * @return true for success, false for fail
     */
    public boolean reboot(boolean force){
        boolean ret = false;
        try {
            ret = mService.reboot(force);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Request to go to sleep and turn off the screen.
     * @return true for success, false for fail
     */
    public boolean goToSleep(){
        boolean ret = false;
        try {
            ret = mService.goToSleep();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Gets the input 5V power state for the cradle.
     * @return true for enable, false for disable
     */
    public boolean isCradleInputPower5V(){
        // false is ambiguous here: it means either no 5V input or a failed remote call.
        boolean ret = false;
        try {
            ret = mService.isCradleInputPower5V();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Gets the input 12V power state for the cradle.
     * @return true for enable, false for disable
     */
    public boolean isCradleInputPower12V(){
        // As with the 5V check, false can also mean the remote call failed.
        boolean ret = false;
        try {
            ret = mService.isCradleInputPower12V();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Gets the cradle input power status.
     * @return status, or null on failure
     */
    public String getCradleInputPowerStatus(){
        // Null means the remote call failed. Otherwise the service's answer is passed through as
        // is.
        String ret = null;
        try {
            ret = mService.getCradleInputPowerStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
