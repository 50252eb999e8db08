package com.torlerel.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Date;

/**
 * A SQL based message queue.
 */
public class DatabaseQueue {

    private static final String TAG = "DatabaseQueue";

    public static class Attr {
        public static final String ID = "ID";
        public static final String PRIO = "Prio";
        public static final String TYP = "Typ";
        public static final String TTL = "TTL";
        public static final String CTX = "Ctx";
        public static final String SERVICE = "Service";
        public static final String URI = "Uri";
        public static final String STATE = "State";
        public static final String TIME_INSERTED = "TimeInserted";
        public static final String TIME_UPDATED = "TimeUpdated";
        public static final String ATTEMPTS = "Attempts";
        public static final String MESSAGE = "Message";
        public static final String DATA = "Data";
    }

    /**
     * poll only hands out NEW and IN_PROCESS rows, and cleanup only deletes PROCESSED, TIMED_OUT
     * and FAIL rows, so BACKOFF rows stay until marked again.
     */
    public static final int STATE_NEW = 0;

    public static final int STATE_IN_PROCESS = 1;

    public static final int STATE_PROCESSED = 2;

    public static final int STATE_TIMED_OUT = 3;

    public static final int STATE_BACKOFF = 4;

    public static final int STATE_FAIL = 99;

    /**
     * Any change to this number drops every queued message through onUpgrade or onDowngrade.
     */
    private static final int DB_VERSION = 2;

    private final DatabaseHelper mOpenHelper;

    public DatabaseQueue(Context context, String fileName) {
        mOpenHelper = new DatabaseHelper(context, fileName);
    }

    /**
     * Adds a message to this queue
     * @param prio priority
     * @param typ type
     * @param ttl expiry time in milliseconds since the epoch (0 means TTL off)
     * @param ctx context data
     * @param service name of the target service
     * @param uri a URI
     * @param data message data
     */
    public void offer(int prio, int typ, long ttl, String ctx, String service, String uri, String data) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Attr.PRIO, prio);
        values.put(Attr.TYP, typ);
        values.put(Attr.TTL, ttl);
        values.put(Attr.CTX, ctx);
        values.put(Attr.SERVICE, service);
        values.put(Attr.URI, uri);
        // New rows start as STATE_NEW with zero attempts. TimeUpdated stays NULL until mark or a
        // timeout sets it.
        values.put(Attr.STATE, STATE_NEW);
        values.put(Attr.TIME_INSERTED, getCurrentDateTime());
        values.put(Attr.ATTEMPTS, 0);
        values.put(Attr.DATA, data);
        db.insert("sendqueue", null, values);
    }

    /**
     * Takes the next message from the queue and sets it to "InProcess"
     * @param uri A URI (can be null)
     * @return Cursor with the row data if found, null elsewhere
     */
    public Cursor poll(String uri) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Cursor cur = null;

        // IN_PROCESS rows are included, so a row taken earlier but never marked is handed out
        // again with Attempts raised by one.
        String where = "State in (" + STATE_NEW + ',' + STATE_IN_PROCESS + ')';
        String[] whereArgs = null;
        if (uri != null) {
            where += " AND Uri=?";
            whereArgs = new String[] {uri};
        }

        boolean abortTransaction = false;
        // There are at most 10 rounds of one row each. If every round hits a timed-out row or a
        // failed claim, poll returns null even when rows remain.
        for (int i = 10; i > 0 && !abortTransaction; i--) {
            db.beginTransaction();
            try {
                // Lowest Prio value first, then lowest ID. Only one row is read per round.
                Cursor curInner = db.query("sendqueue", null, where, whereArgs, null, null, Attr.PRIO + " ASC," + Attr.ID + " ASC", "1");

                if (curInner.moveToFirst()) {
                    Long attemptsCount = DbHelper.getEntryOrNullLong(curInner, Attr.ATTEMPTS);
                    // Reading by index works only while ID stays the first column of the table.
                    Long id = curInner.getLong(0); // first column is ID

                    ContentValues values = new ContentValues();
                    values.put(Attr.STATE, STATE_IN_PROCESS);
                    // A NULL or unreadable Attempts value restarts the count at 1.
                    values.put(Attr.ATTEMPTS, attemptsCount == null ? 1 : ++attemptsCount);
                    // The state condition is repeated, so a row whose state changed after the
                    // query is not claimed. Zero affected rows sends the loop to the next round.
                    int rowsAffected = db.update("sendqueue", values, Attr.ID + "=? AND State in (" + STATE_NEW + ',' + STATE_IN_PROCESS + ')',
                            new String[] {String.valueOf(id)});

                    if (rowsAffected == 1) {
                        //on success, check if TTL exceeded; a timed out message lets the loop try the next one
                        if (checkTtlExceeded(curInner)) {
                            Log.w(TAG, "Message timed out: id " + id);
                            values = new ContentValues();
                            values.put(Attr.STATE, STATE_TIMED_OUT);
                            values.put(Attr.TIME_UPDATED, getCurrentDateTime());
                            db.update("sendqueue", values, Attr.ID + "=?", new String[] { String.valueOf(id) });
                            curInner.close();
                        }
                        else {
                            // The cursor is returned open, and the caller must close it.
                            cur = curInner;
                            abortTransaction = true;
                        }
                        db.setTransactionSuccessful();
                    }
                    else {
                        // The transaction is not marked successful, so this round rolls back.
                        Log.w(TAG, "Could not mark message as in process.");
                        curInner.close();
                    }
                }
                else {
                    // An empty match ends the loop at once, and poll returns null.
                    curInner.close();
                    abortTransaction = true;
                    db.setTransactionSuccessful();
                }
            }
            finally {
                db.endTransaction();
            }
        }

        return cur;
    }

    /**
     * Checks, whether the TTL of a message is exceeded.
     */
    private boolean checkTtlExceeded(Cursor cur) {
        int colIdx = cur.getColumnIndex(Attr.TTL);
        if (!cur.isNull(colIdx)) {
            long ttl = cur.getLong(colIdx);
            // A NULL, zero or negative TTL never expires.
            return (ttl > 0 && ttl < System.currentTimeMillis());
        }

        return false;
    }

    /**
     * Gets the URIs of all pending messages.
     * @return An array with all URIs in pending state
     */
    public String[] getPendingUris() {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String[] columns = {Attr.URI};
        // Returns distinct URIs of STATE_NEW rows only. IN_PROCESS rows are not counted as
        // pending.
        Cursor cur = db.query(true, "sendqueue", columns, Attr.STATE + "=" + STATE_NEW, null, null, null, null, null);
        try {
            String[] result = new String[cur.getCount()];
            if (cur.moveToFirst()) {
                while (!cur.isAfterLast()) {
                    result[cur.getPosition()] = cur.getString(0);
                    cur.moveToNext();
                }
            }
            return result;
        }
        finally {
            cur.close();
        }
    }

    /**
     * Marks the messages in the queue matching a WHERE clause.
     * @param where The WHERE clause for the message
     * @param status The status code
     */
    public void mark(String where, int status) {
        mark(where, status, null);
    }

    /**
     * Marks the messages in the queue matching a WHERE clause with a status and a message.
     * @param where The WHERE clause for the message
     * @param status The status code
     * @param message A message
     */
    public void mark(String where, int status, String message) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(Attr.STATE, status);
        // TimeUpdated is the column cleanup compares against.
        values.put(Attr.TIME_UPDATED, getCurrentDateTime());
        if (message != null) {
            values.put(Attr.MESSAGE, message);
        }
        db.update("sendqueue", values, where, null);
    }

    /**
     * Deletes all messages from the queue that have been processed, timed out or failed before a point in time.
     * @param before Delete all messages changed before this time
     * @return The number of deleted messages, 0 on error
     */
    public int cleanup(Date before) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int ret = 0;
        db.beginTransaction();
        try {
            // TimeUpdated is TEXT, so this comparison matches by time only if
            // formatMachineReadableDateTime produces strings that sort in time order.
            String where = Attr.STATE + " in (" + STATE_PROCESSED + ',' + STATE_TIMED_OUT + ',' + STATE_FAIL + ") and " + Attr.TIME_UPDATED + " < ?";
            ret = db.delete("sendqueue", where, new String[] { DateTimeUtils.formatMachineReadableDateTime(before) });
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            // Any failure rolls back the delete, and the method returns 0.
            Log.e(TAG, "Unexpected exception in cleanup", e);
        }
        finally {
            db.endTransaction();
        }
        return ret;
    }

    /**
     * Close the opened sqlite database connection.
     * Must be called at the end of the work.
     * */
    public synchronized void close() {
        mOpenHelper.close();
    }


    private String getCurrentDateTime() {
        return DateTimeUtils.formatMachineReadableDateTime(new Date());
    }


    private static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String TAG = "DatabaseHelper";

        DatabaseHelper(Context context, String dbName) {
            super(context, dbName, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // poll reads ID by column index 0, so ID must stay first here.
            db.execSQL("CREATE TABLE sendqueue (" +
                    "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "Prio INTEGER," +
                    "Typ INTEGER," +
                    "TTL INTEGER," +
                    "Ctx TEXT," +
                    "Service TEXT," +
                    "Uri TEXT," +
                    "State INTEGER," +
                    "TimeInserted TEXT," +
                    "TimeUpdated TEXT," +
                    "Attempts INTEGER," +
                    "Message TEXT," +
                    "Data TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            Log.w(TAG,"Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

            // Any version change discards all queued messages.
            db.execSQL("DROP TABLE IF EXISTS sendqueue");
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG,"Downgrading database from version " + oldVersion + " to " + newVersion);
            Log.w(TAG,"Downgrading database will destroy all old data");

            db.execSQL("DROP TABLE IF EXISTS sendqueue");
            onCreate(db);
        }

    }
}
