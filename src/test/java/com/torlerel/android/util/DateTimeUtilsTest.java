/*
 * Checks the machine-readable timestamps of DateTimeUtils. Numeric offsets and Z are honoured,
 * milliseconds are optional, and text without an offset is read in the default time zone.
 * Formatting round-trips to the same instant, and any other text, including null, throws
 * ParseException.
 */
package com.torlerel.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

public class DateTimeUtilsTest {

    @Test
    public void parsesServerFormsWithOffset() throws Exception {
        long expected = 1677665260000L; // 2023-03-01T10:07:40Z
        // 11:07:40 at +0100 is 10:07:40 UTC, the same instant as the constant.
        assertEquals(expected, DateTimeUtils.parseMachineReadableDateTime("2023-03-01T11:07:40.000+0100").getTime());
        // With Z the wall time is already UTC, and .378 adds 378 ms.
        assertEquals(expected + 378, DateTimeUtils.parseMachineReadableDateTime("2023-03-01T10:07:40.378Z").getTime());
        // The milliseconds may be left out.
        assertEquals(expected, DateTimeUtils.parseMachineReadableDateTime("2023-03-01T11:07:40+0100").getTime());
    }

    @Test
    public void formatRoundTripsAndStartsWithLocalTime() throws Exception {
        Date date = new Date(1677665260378L);
        String text = DateTimeUtils.formatMachineReadableDateTime(date);
        assertEquals(date, DateTimeUtils.parseMachineReadableDateTime(text));
        // SQLite's datetime() reads the first 23 characters as local time
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(date), text.substring(0, 23));
    }

    @Test
    public void shortFormIsLocalTime() throws Exception {
        // Both sides are read in the default time zone, so the test holds in any zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2019-06-03 12:12:00"),
                DateTimeUtils.parseMachineReadableDateTime("2019-06-03T12:12:00"));
    }

    @Test
    public void rejectsOtherText() {
        // null must throw ParseException rather than NullPointerException, and a trailing x after
        // a valid offset is rejected, so the whole text has to match.
        for (String text : new String[]{null, "", "03.06.2019 12:12", "2019-06-03", "2019-06-03T12:12:00.000+0200x"}) {
            try {
                DateTimeUtils.parseMachineReadableDateTime(text);
                fail(text);
            } catch (ParseException expected) {
            }
        }
    }
}
