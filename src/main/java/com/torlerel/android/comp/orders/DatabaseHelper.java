/*
 * Defines the SQLite schema for the orders store: a Job table and an Ack table, each with an
 * autoincrement integer ID column plus the columns named in the nested constant classes.
 * SQLiteOpenHelper calls onCreate for a new file, and calls onUpgrade or onDowngrade when the
 * stored version differs from DB_VERSION. The constant classes are shared by the CREATE, ALTER and
 * DROP statements, so each column name is written in one place. An upgrade from before version 9,
 * and every downgrade, drops both tables and rebuilds them, losing their rows; an upgrade from
 * version 9 keeps the data and only adds a column.
 */
package com.torlerel.android.comp.orders;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, so each raise needs
     * its own step in onUpgradeImpl. onCreate must already build the final schema, because new
     * installs never go through the upgrade steps.
     */
    private static final int DB_VERSION = 10;
    private static final String DB_NAME = "orders.db";
    public static final String TAG = "OrdersDB";

    /**
     * These are four send-state codes. Failed is 99 rather than 3, so the codes are not a
     * contiguous range.
     */
    public static final int SEND_STATE_INITIAL = 0;
    public static final int SEND_STATE_ENQUEUED = 1;
    public static final int SEND_STATE_SENT = 2;
    public static final int SEND_STATE_FAILED = 99;

    /**
     * Table and column names of the Job table. The primary key column ID is written literally in
     * onCreate and has no constant here.
     */
    public static class JOB
    {
        public static final String TABLE = "Job";
        public static final String PARENT_ID = "ParentID";
        public static final String STATE_ID = "StateID";
        public static final String STATE_ID_BACKEND = "StateIDBackend";
        public static final String JOBTYP_ID = "JobtypID";
        public static final String CLASS_ID = "ClassID";
        public static final String SEQ_NO = "SeqNo";
        public static final String UNIQUE_ID = "UniqueID";
        public static final String TYPE = "Type";
        public static final String ACK_URI = "AckUri";
        public static final String ACK_NAMESPACE = "AckNamespace";
        public static final String START_DATE_TIME = "StartDateTime";
        public static final String END_DATE_TIME = "EndDateTime";
        public static final String SCANCODE = "Scancode";
        public static final String ITEM_NO = "ItemNo";
        public static final String REF_ITEM_NO = "RefItemNo";
        public static final String REF_CLASS_ID = "RefClassID";
        public static final String EQUIPMENT_ID = "EquipmentID";
        public static final String ORDER_ID = "OrderID";
        public static final String ARCHIVE_FLAG = "ArchiveFlag";
        public static final String CREATION_TIME = "CreationTime";
        public static final String MODIFICATION_TIME = "ModificationTime";
        public static final String DOC_CONTEXT = "DocContext";
        public static final String DOC = "Doc";
        public static final String APP_STATE = "AppState";
    }

    /**
     * Table and column names of the Ack table. JobID is declared as a plain INTEGER with no
     * foreign key, so nothing in the schema ties an Ack row to a Job row or deletes it along with
     * one.
     */
    public static class ACK
    {
        public static final String TABLE = "Ack";
        public static final String JOB_ID = "JobID";
        public static final String PROCESSED_FLAG = "ProcessedFlag";
        public static final String SEND_STATE = "SendState";
        public static final String STATE_ID = "StateID";
        public static final String UNIQUE_ID = "UniqueID";
        public static final String EQUIPMENT_ID = "EquipmentID";
        public static final String ACK_DATE_TIME = "AckDateTime";
        public static final String ACK_URI = "AckUri";
        public static final String ACK_NAMESPACE = "AckNamespace";
        public static final String LOCATION_LAT = "LocationLat";
        public static final String LOCATION_LON = "LocationLon";
        public static final String LOCATION_DATE_TIME = "LocationDateTime";
        public static final String DOC_CONTEXT = "DocContext";
        public static final String DOC = "Doc";
    }

    /**
     * No cursor factory is passed, so default cursors are used. The file is opened, and onCreate
     * or onUpgrade run, only when a readable or writable database is first requested.
     */
    DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // This column order applies only to a newly created table. On a file upgraded from version
        // 9, RefClassID is appended as the last column by ALTER TABLE, so code must address
        // columns by name, not by position.
        db.execSQL(   "CREATE TABLE " + JOB.TABLE + " (ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                                    + JOB.PARENT_ID + " INTEGER,"
                                    + JOB.STATE_ID + " INTEGER,"
                                    + JOB.STATE_ID_BACKEND + " INTEGER,"
                                    + JOB.JOBTYP_ID + " INTEGER,"
                                    + JOB.CLASS_ID + " INTEGER,"
                                    + JOB.SEQ_NO + " INTEGER,"
                                    + JOB.UNIQUE_ID + " TEXT,"
                                    + JOB.TYPE + " TEXT,"
                                    + JOB.ACK_URI + " TEXT,"
                                    + JOB.ACK_NAMESPACE + " TEXT,"
                                    + JOB.START_DATE_TIME + " TEXT,"
                                    + JOB.END_DATE_TIME + " TEXT,"
                                    + JOB.SCANCODE + " TEXT,"
                                    + JOB.ITEM_NO + " TEXT,"
                                    + JOB.REF_ITEM_NO + " TEXT,"
                                    + JOB.REF_CLASS_ID + " INTEGER,"
                                    + JOB.EQUIPMENT_ID + " TEXT,"
                                    + JOB.ORDER_ID + " INTEGER,"
                                    + JOB.ARCHIVE_FLAG + " INTEGER,"
                                    + JOB.CREATION_TIME + " INTEGER,"
                                    + JOB.MODIFICATION_TIME + " INTEGER,"
                                    + JOB.DOC_CONTEXT + " TEXT,"
                                    + JOB.DOC + " TEXT,"
                                    + JOB.APP_STATE + " TEXT"
                                    + ");");
        // index over SeqNo
        db.execSQL("CREATE INDEX IF NOT EXISTS " + JOB.TABLE + "SeqIdx ON " + JOB.TABLE + " (" + JOB.SEQ_NO + ");");

        // Job and Ack are both created without IF NOT EXISTS. Any path that calls onCreate must
        // therefore drop both tables first, or the CREATE for the remaining table throws.
        db.execSQL(   "CREATE TABLE " + ACK.TABLE + " (ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                                    + ACK.JOB_ID + " INTEGER,"
                                    + ACK.PROCESSED_FLAG + " INTEGER,"
                                    + ACK.SEND_STATE + " INTEGER,"
                                    + ACK.STATE_ID + " INTEGER,"
                                    + ACK.UNIQUE_ID + " TEXT,"
                                    + ACK.EQUIPMENT_ID + " TEXT,"
                                    + ACK.ACK_DATE_TIME + " TEXT,"
                                    + ACK.ACK_URI + " TEXT,"
                                    + ACK.ACK_NAMESPACE + " TEXT,"
                                    + ACK.LOCATION_LAT + " TEXT,"
                                    + ACK.LOCATION_LON + " TEXT,"
                                    + ACK.LOCATION_DATE_TIME + " TEXT,"
                                    + ACK.DOC_CONTEXT + " TEXT,"
                                    + ACK.DOC + " TEXT"
                                    + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion);
        onUpgradeImpl(db, oldVersion, newVersion);
    }

    private void onUpgradeImpl(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Files older than version 9 are not migrated. Both tables are dropped and rebuilt at the
        // current schema, which already contains RefClassID.
        if(oldVersion < 9)
        {
            Log.w(TAG, "Upgrading database will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + JOB.TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + ACK.TABLE);
            onCreate(db);
            // Returning here is required: onCreate has already added RefClassID, so falling
            // through to the ALTER below would fail with a duplicate column.
            return;
        }
        // The steps are cumulative. With oldVersion 9 only this block runs, adding RefClassID as a
        // nullable INTEGER, so existing rows keep their data and read NULL in the new column.
        if(oldVersion < 10) {
            Log.i(TAG, "Adding column to " + JOB.TABLE + ": " + JOB.REF_CLASS_ID);
            db.execSQL(   "ALTER TABLE " + JOB.TABLE + " ADD COLUMN "
                    + JOB.REF_CLASS_ID + " INTEGER");
        }
    }

    /**
     * Runs when the file's version is newer than DB_VERSION. The newer schema is not interpreted:
     * both tables are dropped and rebuilt through onCreate, and all rows are lost.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Downgrading database from version " + oldVersion + " to "
                + newVersion);
        Log.w(TAG, "Downgrading database will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + JOB.TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + ACK.TABLE);
        onCreate(db);
    }

}
