package com.torlerel.android.comp.datamgr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Owns the database of persisted signals: one row per signal name, the value streamed as XML.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;
    private static final String TAG = "DataMgrDB";

    public DatabaseHelper(Context context, String dbName) {
        super(context, dbName, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The name key lets db.replace overwrite the stored row of a signal.
        db.execSQL("CREATE TABLE signal (name TEXT PRIMARY KEY,timestamp INTEGER,status TEXT,cycle_time INTEGER,note TEXT,value TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        Log.w(TAG, "Upgrading database will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS signal");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion);
        Log.w(TAG, "Downgrading database will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS signal");
        onCreate(db);
    }
}
