/*
 * Sends a ZPL label that holds a degree sign through GenericZebraPrintHelper.connectAndPrint, then
 * reads back what Robolectric's RFCOMM socket received. Decoding those bytes as ISO-8859-1 must
 * give the same text, which only holds if the degree sign went out as the single Latin-1 byte and
 * not as UTF-8's two bytes.
 */
package com.zendazo.lib_zebra_printer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GenericZebraPrintHelperTest {

    @Test
    public void labelReachesThePrinterAsLatin1() throws Exception {
        String printer = "00:11:22:33:44:55";
        GenericZebraPrintHelper.connectAndPrint(printer, "^XA^FD4\u00b0C^FS^XZ");

        // Robolectric hands every RFCOMM request the same socket; its sink holds what was sent.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(printer)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // The buffer is sized from available(), so a single read takes everything the helper
        // wrote.
        byte[] label = new byte[sink.available()];
        sink.read(label);
        assertEquals("^XA^FD4\u00b0C^FS^XZ", new String(label, StandardCharsets.ISO_8859_1));
    }
}
