/*
 * Implements the app's communication-device interface over an insecure RFCOMM socket to one remote
 * device, given by address and expected name. Creator builds an instance from an FvDataList
 * configuration. open resolves the device, refuses it when its cached name differs, connects, and
 * keeps the socket streams. readData and writeData use those streams until close clears them. The
 * object's monitor guards the socket and streams, while reads block outside the lock so close can
 * interrupt them.
 */
package com.torlerel.android.comp.bus;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import com.torlerel.rt.comp.bus.CommDeviceException;
import com.torlerel.rt.comp.bus.ICommDevice;
import com.torlerel.rt.comp.bus.ICommDeviceCreator;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BluetoothCommDevice implements ICommDevice {
    public static final String TAG = "BluetoothCommDevice";

    public static final String COMM_DEVICE_NAME = "Bluetooth";

    /* Well known SPP UUID */
    private static final UUID MY_UUID_INSECURE = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final long READ_TIMEOUT = 10000;  // 10 Sekunden


    /**
     * Both DeviceAddress and DeviceName must be present as strings; a missing or mistyped item
     * surfaces as a CommDeviceException.
     */
    public static class Creator implements ICommDeviceCreator {
        @Override
        public ICommDevice newInstance(FvDataList parms) throws CommDeviceException {
            try {
                return new BluetoothCommDevice(
                        parms.getItemOrThrow("DeviceAddress", FvDataString.class).mValue,
                        parms.getItemOrThrow("DeviceName", FvDataString.class).mValue);
            } catch (FvDataException e) {
                throw new CommDeviceException("Failed to configure BluetoothCommDevice", e);
            }
        }
    }

    private BluetoothSocket mSocket;
    private InputStream mInStream;
    private OutputStream mOutStream;
    private BluetoothDevice mDevice;

    private final String mDeviceAddress;
    private final String mDeviceName;

    Method mCreateBondMethod;
    Method mRemoveBondMethod;

    /**
     * Each readData call runs its blocking read on a pooled thread. A cancelled read's thread
     * stays busy until the underlying read returns.
     */
    private ExecutorService mExecutor = Executors.newCachedThreadPool();

    public BluetoothCommDevice(String remoteDeviceAdress, String remoteDeviceName) {
        mDeviceAddress = remoteDeviceAdress;
        mDeviceName = remoteDeviceName;
    }

    @Override
    public synchronized boolean open() {
        // Opening an already open device returns true without reconnecting.
        if(isOpen()) {
            Log.w(TAG, "open(): device already opened! close() before re-opening");
            return true;
        }

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Get a BluetoothDevice object for the given address
        try {
            // A malformed address, or a missing default adapter, raises here and makes open return
            // false.
            mDevice = btAdapter.getRemoteDevice(mDeviceAddress);
        } catch (Exception e) {
            Log.e(TAG, "Unable to get BluetoothDevice from Adapter: " + mDeviceAddress);
            return false;
        }

        // prüfen ob der Name des mit dieser Adresse verbundenen Geräts stimmt
        String deviceName = mDevice.getName();
        if (deviceName == null) {
            Log.e(TAG, "open(): Remote device name is null");
            return false;
        } else if (!mDeviceName.equals(deviceName)) {
            Log.e(TAG, "open(): Wrong remote device name: " + deviceName + ", expected: " + mDeviceName);
            Log.w(TAG, "Performing SDP fetch to update device name cache");
            fetchSdp(mDevice);
            return false;
        }

        Log.i(TAG, "connect to: " + mDevice + ", Name: " + mDevice.getName());

        try {
            mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);

            Log.i(TAG, "connect()...");
            // connect blocks until the link is up or it throws; any failure lands in the catch.
            mSocket.connect();
            Log.i(TAG, "...connected.");

            mInStream = mSocket.getInputStream();
            mOutStream = mSocket.getOutputStream();

            return true;

        } catch (Exception e) {
            Log.i(TAG, "open() failed: " + e.toString());
            // close discards the socket so isOpen reports false after a failed open.
            close();
            return false;
        }
    }

    @Override
    public synchronized void close() {
        // Streams are cleared first so isOpen is false at once. Closing the socket makes a read
        // blocked in readData end with an IOException.
        mInStream = null;
        mOutStream = null;

        if(mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "unable to close() socket during connection failure", e);
            }
            mSocket = null;
        }
    }

    @Override
    public synchronized boolean isOpen() {
        return mSocket != null
            && mInStream != null
            && mOutStream != null;
    }

    @Override
    public synchronized void resetContext() {
        // do nothing
    }

    @Override
    public synchronized void flushSerialPort() {
        // do nothing
    }

    @Override
    public long readData(final byte[] buf, final int pos, final int size) throws IOException {
        // Achtung: off-synchronized access auf mInStream weil nötig um Aufruf von close() möglich zu
        // machen!
        InputStream in;

        // synchronized mit close()
        synchronized (this) {
            in = isOpen() ? mInStream : null;
        }

        // Returns the byte count read, 0 on timeout or an unexpected non-IO error, and -1 when the
        // device is not open or the stream has ended.
        if (in != null) {
            // read blocks until any data is available: buf is filled with the available data or an
            // exception is thrown / -1 is returned if the stream ends
            Callable<Integer> callable = new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    return in.read(buf, pos, size);
                }
            };
            // Running the read on the executor is what lets the wait be bounded by READ_TIMEOUT.
            Future<Integer> future = mExecutor.submit(callable);
            while (true) {
                try {
                    // If timeout is reached a TimeoutException will be raised
                    return future.get(READ_TIMEOUT, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    Log.e(TAG, "readData: timeout expired (" + READ_TIMEOUT + " ms)");
                    // cancel the task respectively kill the thread, to get the blocking `read`
                    // function finished (potentially finally with an exception).
                    future.cancel(true);
                    // A timeout reports 0 bytes rather than -1, so the caller sees no data instead
                    // of end of stream.
                    return 0;
                } catch (ExecutionException e) {
                    if (e.getCause() instanceof IOException) {
                        // IO failures from the read, such as the one caused by close(), are
                        // unwrapped and passed to the caller.
                        throw (IOException) e.getCause();
                    } else {
                        Log.e(TAG, "readData: unexpected exception", e.getCause());
                    }
                    return 0;
                } catch (InterruptedException e) {
                    // waiting was interrupted: give up if the task is already done, otherwise wait again
                    if(future.isDone()) {
                        // If the wait was interrupted but the task is done, -1 is returned without
                        // reading its result. Otherwise the loop waits another full READ_TIMEOUT.
                        return -1;
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public void writeData(byte[] buf, int pos, int size) throws IOException {
        OutputStream out = null;

        // synchronized mit close()
        synchronized (this) {
            // The write runs while holding the lock, so close() waits for it to finish. A write on
            // a closed device is dropped without error.
            out = isOpen() ? mOutStream : null;

            if (out != null) {
                out.write(buf, pos, size);
            }
        }
    }


    private void fetchSdp(BluetoothDevice device) {
        if (Build.VERSION.SDK_INT >= 15)
            device.fetchUuidsWithSdp();
    }
}
