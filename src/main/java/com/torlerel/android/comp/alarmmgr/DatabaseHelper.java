/*
 * Owns the alarms SQLite database. It creates the Alarm table with a unique UID and a CreationTime
 * index, and it defines the state codes, type codes and column names CompAlarmMgr uses. Any
 * version change, up or down, drops the table and recreates it empty.
 */
package com.torlerel.android.comp.alarmmgr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Values stored in State: new alarms are written as 1 and later move to 2 or 3 on request.
     */
    public static final int ALARM_STATE_ACK_SENT = 3;
    public static final int ALARM_STATE_READ = 2;
    public static final int ALARM_STATE_RECEIVED = 1;
    public static final int ALARM_STATE_UNKNOWN = 0;
    /**
     * Type codes; CompAlarmMgr sends acknowledgements only for types 1 and 7.
     */
    public static final int ALARM_TYPE_COOLUNIT = 1;
    public static final int ALARM_TYPE_IGURT = 7;
    public static final int ALARM_TYPE_TCC_TEXT = 8;
    public static final int ALARM_TYPE_TEMPERATURE_APP = 2;
    public static final int ALARM_TYPE_UNKNOWN = 0;
    private static final String DB_NAME = "alarms.db";
    /**
     * Changing this makes onUpgrade or onDowngrade run, and both erase every stored alarm.
     */
    private static final int DB_VERSION = 7;
    private static final String TAG = "AlarmsDB";

    public static class ALARM {
        public static final String ASSET_NAME = "Asset";
        public static final String CONTENT = "Content";
        public static final String CREATION_TIME = "CreationTime";
        public static final String DOC_CONTEXT = "DocContext";
        public static final String EVENT_TIME = "EventTime";
        public static final String MODIFICATION_TIME = "ModificationTime";
        public static final String STATE = "State";
        public static final String TABLE = "Alarm";
        public static final String TYPE = "Type";
        public static final String UID = "UID";
    }

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onCreate(SQLiteDatabase database) {
        // ID INTEGER PRIMARY KEY aliases the rowid, which is what insert returns. UID NOT NULL
        // UNIQUE makes an insert with a missing or repeated UID fail.
        database.execSQL("CREATE TABLE Alarm (ID INTEGER PRIMARY KEY,Type INTEGER,State INTEGER,CreationTime INTEGER,ModificationTime INTEGER,UID TEXT not null unique,DocContext TEXT,Asset TEXT,Content TEXT,EventTime INTEGER);");
        // Supports the newest-first ordering used by the view queries.
        database.execSQL("CREATE INDEX IF NOT EXISTS CreationTimeIdx ON Alarm (CreationTime);");
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        Log.w(TAG, "Upgrading database will destroy all old data");
        // The old schema is not migrated; all alarms are discarded before the table is recreated.
        database.execSQL("DROP TABLE IF EXISTS Alarm");
        onCreate(database);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion);
        Log.w(TAG, "Downgrading database will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS Alarm");
        onCreate(database);
    }
}
