package com.torlerel.android.util;

import android.database.Cursor;

/**
 * Small helper class for fetching information out of a SQLite query cursor.
 */
public class DbHelper {

    /**
     * Returns the column value as string or null if not set.
     * Use to distinguish between entry value '' and not set/null.
     */
    public static String getEntryOrNullString(Cursor dbRow, String columnName) {
        String ret = null;
        if (dbRow != null) {
            int columnIndex = dbRow.getColumnIndex(columnName);
            // An unknown column name gives null instead of an exception.
            if (columnIndex != -1) {
                ret = dbRow.getString(columnIndex);
            }
        }
        return ret;
    }

    /**
     * Returns the column value as string or empty string if not set/null.
     * Don't use to distinguish between entry value '' and not set/null.
     */
    public static String getEntryOrEmptyString(Cursor dbRow, String columnName) {
        String string = getEntryOrNullString(dbRow, columnName);
        if (string == null) {
            string = "";
        }
        return string;
    }

    /**
     * Returns null for a null cursor, an unknown column or a failing getLong. Whether a SQL NULL
     * cell gives null or 0 depends on the cursor.
     */
    public static Long getEntryOrNullLong(Cursor dbRow, String columnName) {
        Long ret = null;
        if (dbRow != null) {
            int columnIndex = dbRow.getColumnIndex(columnName);
            if (columnIndex != -1) {
                try {
                    ret = dbRow.getLong(columnIndex);
                } catch (Exception ignore) {
                }
            }
        }
        return ret;
    }

}
