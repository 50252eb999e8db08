/*
 * Lets the user pick a Zebra printer found over Bluetooth and sends raw text to it.
 * findAndConnectPrinter stores the caller's callback in a static field and gathers discovery
 * results. When discovery finishes, fails or cannot start, it passes them to showBluetoothDialog,
 * which reports the chosen address or null through that callback. connectAndPrint then opens a
 * Bluetooth connection to an address, writes one message and closes it again.
 */
package com.zendazo.lib_zebra_printer;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import eu.ralvara.app.R;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveredPrinterBluetooth;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;

import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;

public class GenericZebraPrintHelper {

    /**
     * Set only by findAndConnectPrinter, so showBluetoothDialog must not be reached before that
     * call; a later search replaces the callback of an earlier one.
     */
    private static PrinterSelectedCallback mPrinterSelectioncallback;

    /**
     * Show the found bluetooth printers for selection
     */
    public static void showBluetoothDialog(final Context context, ArrayList<DiscoveredPrinterBluetooth> bluetoothDevices) {

        // Proceed only if we found anything
        if (bluetoothDevices != null && bluetoothDevices.size() > 0) {
            // The addresses and the displayed names share an index, so the clicked row maps to its
            // address.
            final String addresses[] = new String[bluetoothDevices.size()];
            final String names[] = new String[bluetoothDevices.size()];

            int i = 0;
            try {
                for (DiscoveredPrinterBluetooth bluetoothDevice : bluetoothDevices) {
                    {
                        // A missing address or name is shown as the unknown string, so every row
                        // has text.
                        addresses[i] = bluetoothDevice.address == null ? context.getString(R.string.unknown) : bluetoothDevice.address;
                        names[i++] = bluetoothDevice.friendlyName == null ? context.getString(R.string.unknown) : bluetoothDevice.friendlyName;
                    }
                }

                new AlertDialog.Builder(context)
                        .setTitle(R.string.temp_log_paired_devices)
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                                // The clicked row index selects the address at the same position;
                                // the bond state is checked only to show a hint, and the address
                                // is reported whether or not the printer is paired.
                                BluetoothDevice device = btAdapter.getRemoteDevice(addresses[which]);
                                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                                    Toast.makeText(context, R.string.connect_bond_state_hint, Toast.LENGTH_SHORT).show();
                                }
                                mPrinterSelectioncallback.onPrinterSelected(addresses[which]);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the list reports null, the same as finding no
                                // printers.
                                mPrinterSelectioncallback.onPrinterSelected(null);
                            }
                        }).show();
            } catch (SecurityException e) {
                Log.e("GZH", "Bluetooth error!", e);
            }
        } else {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.cfc_noprintersfound)
                    .setMessage(R.string.cfc_noprinter_advise)
                    .setPositiveButton(R.string.option_ok, null)
                    .show();
            // With no printers the callback gets null right away, while the advice dialog is still
            // showing.
            mPrinterSelectioncallback.onPrinterSelected(null);
        }
    }

    /**
     * Each call opens its own connection, writes once and closes it; if opening fails the
     * connection is closed, and the isConnected check below then only logs.
     */
    public static void connectAndPrint(String address, String msg) {
        Log.d("GZH", "Zebra connecting");

        BluetoothConnection c = new BluetoothConnection(address);

        try {
            c.open();
            Log.d("GZH", "Zebra Connected");
        } catch (ConnectionException e) {
            Log.e("GZH", "Zebra Comm Error! Disconnecting", e);
            disconnect(c);
        }

        if (c.isConnected()) {

            Log.d("GZH", "Zebra is connected");

            try {
                Log.d("GZH", "Zebra try to write text");
                // ISO-8859-1 gives one byte per character, so "é" is sent as the single byte 0xE9.
                c.write(EncodingUtils.getBytes(msg, "ISO-8859-1"));
            } catch (ConnectionException e) {
                e.printStackTrace();
                Log.e("GZH", "Zebra Write Exception", e);
            } finally {
                // The connection is closed whether or not the write succeeded.
                disconnect(c);
            }
        } else Log.d("GZH", "Zebra not connected");
    }

    private static void disconnect(BluetoothConnection c) {
        try {
            Log.d("GZH", "Zebra disconnecting");
            if (c != null) {
                c.close();
            }
            Log.d("GZH", "Zebra not connected");
        } catch (ConnectionException e) {
            Log.e("GZH", "Zebra COMM Error! Disconnected", e);
        }
    }

    public static void findAndConnectPrinter(final Context context, PrinterSelectedCallback pCallback) {
        mPrinterSelectioncallback = pCallback;
        final ArrayList<DiscoveredPrinterBluetooth> foundPrinters = new ArrayList<DiscoveredPrinterBluetooth>();
        DiscoveryHandler handler = new DiscoveryHandler() {
            @Override
            public void foundPrinter(DiscoveredPrinter discoveredPrinter) {
                // The cast relies on BluetoothDiscoverer reporting only Bluetooth printers.
                foundPrinters.add((DiscoveredPrinterBluetooth) discoveredPrinter);
            }

            @Override
            public void discoveryFinished() {
                GenericZebraPrintHelper.showBluetoothDialog(context, foundPrinters);
            }

            @Override
            public void discoveryError(String s) {
                // A discovery error still shows the printers found before it.
                GenericZebraPrintHelper.showBluetoothDialog(context, foundPrinters);
            }
        };
        try {
            BluetoothDiscoverer.findPrinters(context, handler);

        } catch (Exception e) {
            // If discovery cannot start, the dialog opens with whatever was found so far.
            Log.d("GZH", "Zebra BluetoothDiscoverer exception");
            GenericZebraPrintHelper.showBluetoothDialog(context, foundPrinters);
        }
    }

    public interface PrinterSelectedCallback {
        public void onPrinterSelected(String address);
    }

}
