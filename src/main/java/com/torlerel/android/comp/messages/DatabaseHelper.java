package com.torlerel.android.comp.messages;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * This helper manages a database with messages.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "MessagesDB";

    /**
     * Raising this runs onUpgrade on existing installs. Below 4 the table is dropped, and at 4
     * only the CreationTime index is added, so a new schema change needs its own step there.
     */
    private static final int DB_VERSION = 5;
    private static final String DB_NAME = "messages.db";


    // Table structures
    public static class MESSAGE {
        public static final String TABLE = "Message";                // Table name

        public static final String TYPE = "Type";                    // Type of message; see also MESSAGE_TYPE_* constants
        public static final String ORDER_ID = "OrderId";             // Order ID (only for messages that belong to an order)
        public static final String STATE = "State";                  // State of message; see also MESSAGE_STATE_* constants
        public static final String CREATION_TIME = "CreationTime";   // Date/time of creation (for sorting)
        public static final String MODIFICATION_TIME = "ModificationTime";  // Date/time of last modification
        public static final String SENDER = "Sender";                // A sender of a message
        public static final String RECIPIENT = "Recipient";          // A recipient of a message
        public static final String DOC_CONTEXT = "DocContext";       // Document context of the message
        public static final String CONTENT = "Content";              // Contents of the message

   }

    /// Message type: chat message between two drivers, or between dispatcher and driver
    public static final int MESSAGE_TYPE_CHAT = 1;

    /// Messages of this type contain information about order which needs to be checked: if it is done or not.
    public static final int MESSAGE_TYPE_DEPARTURE_CHECK = 2;

    /// Message type: extended message
    public static final int MESSAGE_TYPE_EXT_MESSAGE = 3;


    /// Message states
    public static final int MESSAGE_STATE_INITIAL = 10;
    /**
     * Outgoing states use 10 to 12 and incoming ones use 1 and 2, so the two ranges never overlap.
     * 99 stands apart from both.
     */
    public static final int MESSAGE_STATE_QUEUED = 11;
    public static final int MESSAGE_STATE_SENT = 12;
    public static final int MESSAGE_STATE_RECEIVED = 1;
    public static final int MESSAGE_STATE_READ = 2;
    public static final int MESSAGE_STATE_FAILED = 99;



    /**
     * SQLiteOpenHelper opens the file lazily, so onCreate, onUpgrade or onDowngrade runs on the
     * first database access, not here.
     */
    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        String table = MESSAGE.TABLE;

        // ID is INTEGER PRIMARY KEY, so SQLite uses it as the rowid alias and fills it when
        // inserts omit it. Both time columns hold integers.
        String sql = "CREATE TABLE " + table + " ("
                + "ID" + " INTEGER PRIMARY KEY,"
                + MESSAGE.TYPE + " INTEGER,"
                + MESSAGE.ORDER_ID + " INTEGER,"
                + MESSAGE.STATE + " INTEGER,"
                + MESSAGE.CREATION_TIME + " INTEGER,"
                + MESSAGE.MODIFICATION_TIME + " INTEGER,"
                + MESSAGE.SENDER + " TEXT,"
                + MESSAGE.RECIPIENT + " TEXT,"
                + MESSAGE.DOC_CONTEXT + " TEXT,"
                + MESSAGE.CONTENT + " TEXT"
                + ");";
        db.execSQL(sql);
        // Index names come from the column names: "OrderIdIdx" and "CreationTimeIdx". onUpgrade
        // repeats the second statement, so both places must produce the same name.
        sql = "CREATE INDEX IF NOT EXISTS "+MESSAGE.ORDER_ID+"Idx ON Message (OrderId);";
        db.execSQL(sql);
        sql = "CREATE INDEX IF NOT EXISTS "+MESSAGE.CREATION_TIME+"Idx ON Message ("+MESSAGE.CREATION_TIME+");";
        db.execSQL(sql);
     }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

        // Any oldVersion above 4 matches neither branch and leaves the schema unchanged.
        if (oldVersion < 4) {
            Log.w(TAG, "Upgrading database will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + MESSAGE.TABLE);
            onCreate(db);
        } else if (oldVersion == 4) {
            Log.w(TAG, "Upgrading database will create an index on " + MESSAGE.CREATION_TIME);
            String sql = "CREATE INDEX IF NOT EXISTS "+MESSAGE.CREATION_TIME+"Idx ON Message ("+MESSAGE.CREATION_TIME+");";
            db.execSQL(sql);
        }
    }

    /**
     * Without this override, SQLiteOpenHelper throws on a downgrade. Here every downgrade discards
     * all messages and rebuilds the current schema.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion);
        Log.w(TAG, "Downgrading database will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + MESSAGE.TABLE);
        onCreate(db);
    }
}
