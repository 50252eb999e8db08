package com.torlerel.android.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The machine readable date/time of the server data and the local databases, e.g.
 * "2023-03-01T11:07:40.000+0100": local time with milliseconds and offset. Its first 23
 * characters are what SQLite's datetime() reads.
 */
public class DateTimeUtils {

    private static final String MACHINE_READABLE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Forms the parser accepts, tried in turn: with milliseconds and offset ("+0100"), without
     * milliseconds, and the 19-character "yyyy-MM-ddTHH:mm:ss" read as local time. ('X' would
     * need API 24, so a trailing "Z" is turned into "+0000" before parsing.)
     */
    private static final String[] PARSE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss"
    };

    public static String formatMachineReadableDateTime(Date date) {
        return new SimpleDateFormat(MACHINE_READABLE_FORMAT, Locale.US).format(date);
    }

    /**
     * The whole string must match one of the accepted forms; otherwise, and for null, a
     * ParseException is thrown.
     */
    public static Date parseMachineReadableDateTime(String str) throws ParseException {
        if (str != null) {
            String text = str.endsWith("Z") ? str.substring(0, str.length() - 1) + "+0000" : str;
            for (String format : PARSE_FORMATS) {
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                sdf.setLenient(false);
                ParsePosition pos = new ParsePosition(0);
                Date date = sdf.parse(text, pos);
                if (date != null && pos.getIndex() == text.length()) {
                    return date;
                }
            }
        }
        throw new ParseException("Unparseable date/time: \"" + str + "\"", 0);
    }
}
