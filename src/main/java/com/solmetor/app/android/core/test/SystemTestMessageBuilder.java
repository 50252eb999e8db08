/*
 * Builds a multi-line report for one test run. The constructor writes the test id and start time,
 * addLine appends further lines, and build appends an optional final line plus the end time and
 * returns the whole text.
 */
package com.solmetor.app.android.core.test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemTestMessageBuilder {
    private String message = null;

    /**
     * Shared formatter with the yyyy-MM-dd_HH:mm:ss pattern and US locale, so digits and
     * separators do not change with the device locale.
     */
    private static SimpleDateFormat msgTimeFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss",Locale.US);

    public SystemTestMessageBuilder(SystemTest test)
    {
        message = new String();
        message += "SystemTest id: " + test.getId();
        message += "\nstart time: " + msgTimeFormat.format(new Date());
    }
    public SystemTestMessageBuilder addLine(String message)
    {
        this.message += ("\n" + message);
        return this;
    }

    public SystemTestMessageBuilder addLineWithTime(String message)
    {
        // The literal "time: " and the current time follow the text directly on the same line.
        this.message += ("\n" + message + "time: " + msgTimeFormat.format(new Date()));
        return this;
    }

    public String build(String message) {
        this.message += ("\n" + message);
        return build();
    }

    /**
     * Each call appends another end-time line, so calling build twice on one builder gives two end
     * times.
     */
    public String build()
    {
        this.message += ("\nend time: " + msgTimeFormat.format(new Date()));
        return message;
    }

}
