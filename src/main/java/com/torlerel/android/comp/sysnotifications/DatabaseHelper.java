/*
 * Manages the SQLite file sysnotes.db, which holds one SysNotes table plus an index on
 * CreationTime. SYSNOTE holds the table and column names, which CompSysNotifications also uses as
 * item keys when reading incoming notes. The int constants are the type and state codes stored in
 * the INTEGER columns. Any version change, up or down, drops the table and recreates it empty.
 */
package com.torlerel.android.comp.sysnotifications;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Schema
    public static class SYSNOTE {
        public final static String TABLE = "SysNotes";
        public final static String TYPE = "Type";
        public final static String STATE = "State";
        public final static String CREATION_TIME = "CreationTime";
        public final static String MODIFICATION_TIME = "ModificationTime";
        /**
         * Declared not null unique; a note whose event time, title and content hash to an existing
         * UID fails to insert, and insert returns -1.
         */
        public final static String UID = "UID";
        public final static String TITLE = "Title";
        public final static String CONTENT = "Content";
        public final static String EVENT_TIME = "EventTime";
        public final static String LEVEL = "Level";
    }

    public final static int SYSNOTE_TYPE_UNKNOWN = 0;
    public final static int SYSNOTE_TYPE_ORDERS = 1;
    public final static int SYSNOTE_TYPE_DRVLIC = 3;
    public final static int SYSNOTE_TYPE_TEMPALARM = 4;

    /**
     * Never written to the table; it is returned for an empty state string so that the
     * set-state-all request skips the update. A non-empty unrecognized string maps to UNKNOWN
     * instead.
     */
    public final static int SYSNOTE_STATE_INVALID = -1;
    public final static int SYSNOTE_STATE_UNKNOWN = 0;
    public final static int SYSNOTE_STATE_RECEIVED = 1;
    public final static int SYSNOTE_STATE_READ = 2;

    /**
     * These level strings are stored in the TEXT Level column; "standard" is the default when an
     * incoming note has no level.
     */
    public final static String SYSNOTE_LEVEL_STANDARD = "standard";
    public final static String SYSNOTE_LEVEL_CRITICAL = "critical";

    // Logging
    private static final String TAG = "SysNotesDB";

    // DatabaseHelper
    private static final String DB_NAME = "sysnotes.db";
    /**
     * Raising or lowering this number makes the next open call onUpgrade or onDowngrade, and both
     * of them wipe all stored notes.
     */
    private static final int DB_VERSION = 3;


    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // create table
        db.execSQL("CREATE TABLE " +
                SYSNOTE.TABLE + " (" +
                "ID INTEGER PRIMARY KEY," +
                SYSNOTE.TYPE + " INTEGER," +
                SYSNOTE.STATE + " INTEGER," +
                SYSNOTE.CREATION_TIME + " INTEGER," +
                SYSNOTE.MODIFICATION_TIME + " INTEGER," +
                SYSNOTE.UID + " TEXT not null unique," +
                SYSNOTE.TITLE + " TEXT," +
                SYSNOTE.CONTENT + " TEXT," +
                SYSNOTE.EVENT_TIME + " INTEGER," +
                SYSNOTE.LEVEL + " TEXT" +
                ");");

        // create index
        db.execSQL("CREATE INDEX IF NOT EXISTS " +
                "CreationTimeIdx" + " " +
                "ON" + " " +
                SYSNOTE.TABLE + " " +
                "(" + SYSNOTE.CREATION_TIME + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        Log.w(TAG, "Upgrading database will destroy all old data");
        // IF EXISTS keeps this from failing when the table is missing; dropping the table also
        // removes its index, so onCreate can rebuild both.
        db.execSQL("DROP TABLE IF EXISTS " + SYSNOTE.TABLE);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion);
        Log.w(TAG, "Downgrading database will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + SYSNOTE.TABLE);
        onCreate(db);
    }
}
