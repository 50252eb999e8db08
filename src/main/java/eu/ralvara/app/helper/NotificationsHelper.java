/*
 * Formats a date as a fixed "dd.MM.yyyy - HH:mm" string using German locale conventions, whatever
 * the device locale is.
 */
package eu.ralvara.app.helper;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotificationsHelper {

    public static String dateToString(final Date date, final Context context) {

        String pattern = "dd.MM.yyyy - HH:mm";

        // A new formatter is created on each call because SimpleDateFormat instances are not
        // thread-safe to share.
        SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.GERMANY);

        return df.format(date);

    }
}
