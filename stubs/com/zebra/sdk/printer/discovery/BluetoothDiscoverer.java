// Stand-in for the Zebra printer SDK's BluetoothDiscoverer (the SDK is not served by Maven
// Central; printers are devices): reports the paired Bluetooth devices as printers, then the end
// of discovery, on the main thread after findPrinters returns.
package com.zebra.sdk.printer.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zebra.sdk.comm.ConnectionException;

public class BluetoothDiscoverer {

    public static void findPrinters(Context context, final DiscoveryHandler handler) throws ConnectionException {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new ConnectionException("No Bluetooth adapter", null);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (BluetoothDevice device : adapter.getBondedDevices()) {
                        handler.foundPrinter(new DiscoveredPrinterBluetooth(device.getAddress(), device.getName()));
                    }
                } catch (SecurityException e) {
                    handler.discoveryError(e.getMessage());
                    return;
                }
                handler.discoveryFinished();
            }
        });
    }
}
