/*
 * Builds a binary BLE temperature-log frame byte by byte and checks how many entries the BLE
 * filter panel counts once TempLogBleFilterView.updateData receives it. config and record assemble
 * little-endian blocks, and log wraps them with length prefixes into one raw frame pushed into a
 * TempLogBLE. entriesShown selects the 60-minute interval before the data arrives, then reads the
 * count text. The two tests pin the count when a sensor has no value in the first record and when
 * two records are two hours apart.
 */
package eu.ralvara.app.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

import eu.ralvara.app.R;
import eu.ralvara.app.widget.TempLogBleFilterView;
import eu.ralvara.common.model.connect.BleData;
import eu.ralvara.common.model.connect.TempLogBLE;

@RunWith(RobolectricTestRunner.class)
public class BleTempLogUiHelperTest {

    /**
     * Seconds, not milliseconds: record writes it into 4 bytes, and adding 3600 moves it by one
     * hour.
     */
    private static final long T0 = 1700000000L;

    /**
     * Writes the lowest `bytes` bytes of value, least significant first, and silently drops any
     * higher bytes; for example 0x0102 with 2 bytes writes 0x02 and then 0x01.
     */
    private static void le(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >> (8 * i)) & 0xff);
        }
    }

    /** One logger config (id 1) with sensors 1 and 2, as the unit sends it. */
    private static byte[] config() {
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        byte[] plate = "AB-1".getBytes();
        byte[] sensor = "PT1000,0,0,S_1".getBytes();
        // The leading 2-byte length counts itself: 5 fixed bytes (2 length, 2 id, 1 plate length),
        // the 4 plate bytes, two sensors of 2 + 14 bytes, and six empty 2-byte slots give 5 + 4 +
        // 32 + 12 = 53.
        le(c, 5 + plate.length + 2 * (2 + sensor.length) + 6 * 2, 2);
        le(c, 1, 2);
        le(c, plate.length, 1);
        c.write(plate, 0, plate.length);
        // There are always eight sensor slots; only the first two carry the sensor string, and the
        // other six are a zero length with no bytes after it.
        for (int i = 0; i < 8; i++) {
            le(c, i < 2 ? sensor.length : 0, 2);
            if (i < 2) c.write(sensor, 0, sensor.length);
        }
        return c.toByteArray();
    }

    /** A temperature record of config 1 at ts; a sensor without a value has state 0. */
    private static byte[] record(long ts, boolean sensor1, boolean sensor2) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        // 13 bytes: the 9 fixed ones (2 length, 4 timestamp, 1, 2) plus two 2-byte sensor
        // readings.
        le(r, 9 + 2 * 2, 2);
        le(r, ts, 4);
        le(r, 1, 1);
        le(r, 1, 2);
        // 645 is +4.5 °C
        le(r, 0x85, 1);
        // Each reading is 0x285 = 645, split into the low byte 0x85 and the low bits 0x02 of the
        // next byte; the 0x40 bit is set only when the sensor has a value.
        le(r, (sensor1 ? 0x40 : 0) | 0x02, 1);
        le(r, 0x85, 1);
        le(r, (sensor2 ? 0x40 : 0) | 0x02, 1);
        return r.toByteArray();
    }

    private static TempLogBLE log(byte[]... records) {
        byte[] config = config();
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        for (byte[] rec : records) entries.write(rec, 0, rec.length);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write(0);
        // For two 13-byte records the total is 6 + 4 + 53 + 4 + 26 = 93: the six leading bytes and
        // both blocks, but not the final 0 byte.
        le(raw, 6 + 4 + config.length + 4 + entries.size(), 4);
        raw.write(0);
        le(raw, 4 + config.length, 4);
        raw.write(config, 0, config.length);
        le(raw, 4 + entries.size(), 4);
        raw.write(entries.toByteArray(), 0, entries.size());
        raw.write(0);
        // The log starts in NONE and only then gets the frame together with DATA_RECEIVED, so the
        // panel sees a log that has received data.
        TempLogBLE tempLog = new TempLogBLE(TempLogBLE.TempLogState.NONE, "GW", null);
        tempLog.update(TempLogBLE.TempLogState.DATA_RECEIVED, raw.toByteArray());
        return tempLog;
    }

    /** The filter panel as the BLE screen shows it, with 60 minutes picked, then fed the log. */
    private static String entriesShown(TempLogBLE tempLog) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TempLogBleFilterView view = new TempLogBleFilterView(activity, null);
        activity.setContentView(view);
        ((Spinner) view.findViewById(R.id.spinner_interval)).setSelection(6);
        shadowOf(Looper.getMainLooper()).idle();
        view.updateData(new BleData(null, null, tempLog, null, null));
        return ((TextView) view.findViewById(R.id.cnt_entries)).getText().toString();
    }

    /**
     * Only the two real records are counted (2); no filler entry is made for sensor 1 between T0
     * and its first value.
     */
    @Test
    public void sensorWithoutValueInTheFirstRecordIsNotFilledFromTimeZero() {
        // sensor 1 has its first value an hour after the log starts
        assertEquals("2", entriesShown(log(record(T0, false, true), record(T0 + 3600, true, true))));
    }

    @Test
    public void recordAfterAGapIsShownOnce() {
        // two hours without records: one filler at T0 + 3600, then the record itself
        assertEquals("3", entriesShown(log(record(T0, true, true), record(T0 + 7200, true, true))));
    }
}
