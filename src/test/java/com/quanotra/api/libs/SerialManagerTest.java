/*
 * Tests SerialManager against a loop-back serial port service bound through Robolectric. What is
 * written must come back on read, placed at the start of the caller's buffer, and a write must
 * send only the buffer's bytes between position and limit.
 */
package com.quanotra.api.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.quanotra.api.server.ISerialManagerService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SerialManagerTest {

    /** The device's serial port service: a loop-back port that returns what was written. */
    static class LoopbackPort extends ISerialManagerService.Stub {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        public boolean openSerialPort(String name, int baudRate) { return name.equals("/dev/ttyS1"); }
        public String[] getSerialPorts() { return new String[] {"/dev/ttyS1"}; }
        public boolean write(byte[] data, int timeOut) { line.write(data, 0, data.length); return true; }
        /**
         * Copies everything written so far and does not drain it, so a second read returns the
         * same bytes; data must be at least as long as that or arraycopy throws.
         */
        public int read(byte[] data) {
            byte[] in = line.toByteArray();
            System.arraycopy(in, 0, data, 0, in.length);
            return in.length;
        }
        public boolean close() { return true; }
        public boolean sendBreak() { return true; }
    }

    /** Binds a SerialManager to the given port, as the device's service binding hands it over. */
    private static SerialManager bind(LoopbackPort port, ServiceStatusCallback onReady) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName("com.quanotra.api.server", "com.quanotra.api.server.SerialManagerService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(service), service, port);
        SerialManager serial = new SerialManager(app, onReady);
        // Idling the main looper delivers the service connection, which the first test sees
        // through its ready flag.
        shadowOf(Looper.getMainLooper()).idle();
        return serial;
    }

    @Test
    public void bytesWrittenToTheBoundPortAreReadBackIntoTheBuffer() {
        // An array, so the lambda can set the flag while the variable stays effectively final.
        boolean[] ready = {false};
        SerialManager serial = bind(new LoopbackPort(), () -> ready[0] = true);

        assertEquals(true, ready[0]);
        assertEquals(true, serial.openSerialPort(serial.getSerialPorts()[0], 9600));
        assertEquals(true, serial.write(ByteBuffer.wrap(new byte[] {1, 2, 3}), 100));
        ByteBuffer in = ByteBuffer.allocate(8);
        assertEquals(3, serial.read(in));
        // The three bytes read land at the start of the buffer; the other five stay 0.
        assertArrayEquals(new byte[] {1, 2, 3, 0, 0, 0, 0, 0}, in.array());
    }

    @Test
    public void onlyTheBytesFromPositionToLimitAreWritten() {
        LoopbackPort port = new LoopbackPort();
        SerialManager serial = bind(port, () -> { });

        ByteBuffer out = ByteBuffer.allocate(16);
        // After flip the position is 0 and the limit 3, so 13 of the 16 allocated bytes lie
        // outside what write may send.
        out.put(new byte[] {1, 2, 3}).flip();
        assertEquals(true, serial.write(out, 100));
        assertArrayEquals(new byte[] {1, 2, 3}, port.line.toByteArray());
    }
}
