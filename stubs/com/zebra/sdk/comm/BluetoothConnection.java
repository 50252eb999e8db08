// Stand-in for the Zebra printer SDK's BluetoothConnection (the SDK is not served by Maven
// Central; the printer is a device): an RFCOMM serial-port socket to the printer's address
// through Android's Bluetooth classes, carrying the bytes written to it.
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnection {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String address;
    private BluetoothSocket socket;

    public BluetoothConnection(String address) {
        this.address = address;
    }

    public void open() throws ConnectionException {
        try {
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                    .createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
        } catch (IOException | IllegalArgumentException e) {
            throw new ConnectionException("Could not connect to " + address, e);
        }
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    public void write(byte[] data) throws ConnectionException {
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            throw new ConnectionException("Could not write to " + address, e);
        }
    }

    public void close() throws ConnectionException {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException e) {
            throw new ConnectionException("Could not close " + address, e);
        } finally {
            socket = null;
        }
    }
}
