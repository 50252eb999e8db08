package com.quanotra.api.libs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.quanotra.api.server.ISerialManagerService;

import java.nio.ByteBuffer;

/**
 * Wrapper over ISerialManagerService. The one-argument constructor does not bind, and port calls
 * need a live connection.
 */
public class SerialManager extends ApiBindBase {

    private static final String TAG = SerialManager.class.getSimpleName();

    private static final String SYSTEM_SERVICE_PACKAGE_NAME = "com.quanotra.api.server";
    private static final String SYSTEM_SERVICE_CLASS_NAME = ".SerialManagerService";

    private ISerialManagerService mService;

    /**
     * Constructor for sending commands
     * @param context the context which is being used
     */
    public SerialManager(Context context) {
        // Resolves to class "com.quanotra.api.server.SerialManagerService".
        mServiceComponent = new ComponentName(SYSTEM_SERVICE_PACKAGE_NAME, SYSTEM_SERVICE_PACKAGE_NAME + SYSTEM_SERVICE_CLASS_NAME);
        this.mContext = context;
        checkContext();
    }

    /**
     * Constructor for receiving callbacks about if the service was created successfully
     * @param context the context being used
     * @param callback used to get notified about if the service was created successfully
     */
    public SerialManager(Context context, ServiceStatusCallback callback) {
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
                // Runs on the main thread and again after any reconnect, so ready() may be called
                // more than once.
                mService = ISerialManagerService.Stub.asInterface(service);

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
     * Open serial port
     *
     * @param name serial port name
     * @param baudRate baud rate
     * @return true for success, false for fail
     */
    public boolean openSerialPort(String name, int baudRate) {
        boolean ret = false;
        try {
            ret = mService.openSerialPort(name, baudRate);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Get serial ports
     * @return all serial ports
     */
    public String[] getSerialPorts() {
        // Null is returned when the remote call fails.
        String[] ret = null;
        try {
            ret = mService.getSerialPorts();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Write data to serial port
     *
     * @param buffer Bytebuffer to fill with the data
     * @param timeOut timeout value
     * @return true for success, false for fail
     */
    public boolean write(ByteBuffer buffer, int timeOut) {
        boolean ret = false;
        if (buffer == null) {
            throw new IllegalArgumentException("the data buffer cannot be null");
        }

        try {
            // The bytes from position to limit are sent; the buffer's position is left unchanged.
            byte[] data = new byte[buffer.remaining()];
            buffer.duplicate().get(data);
            ret = mService.write(data, timeOut);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Attempts to read bytes up to the total provided bytes to buffer
     *
     * @param buffer Bytebuffer to fill with the data
     *
     * @return the amount of bytes read
     */
    public int read(ByteBuffer buffer) {
        // -1 is returned when the remote call fails.
        int ret = -1;
        if (buffer == null) {
            throw new IllegalArgumentException("The data buffer cannot be null");
        }

        try {
            // clear() resets position to 0, so put() below copies the filled array back over
            // itself from the start. Afterwards position has moved by the full array length, not
            // by the count read, so use the return value.
            buffer.clear();
            byte[] bytes = buffer.array();
            ret = mService.read(bytes);
            buffer.put(bytes);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Close serial port
     *
     * @return true for success, false for fail
     */
    public boolean close(){
        boolean ret = false;
        try {
            // Closes the port only. unbindService() is still needed to release the binding.
            ret = mService.close();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Sends break command
     *
     * @return true for success, false for fail
     */
    public boolean sendBreak(){
        boolean ret = false;
        try {
            ret = mService.sendBreak();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
