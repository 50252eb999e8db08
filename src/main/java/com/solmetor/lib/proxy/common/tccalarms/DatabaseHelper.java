/*
 * Creates and versions tccalarms.db, which has a single FavAlarms table. Each asset has one row
 * holding its favourite ranges as text, plus a modification time.
 */
package com.solmetor.lib.proxy.common.tccalarms;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Owns tccalarms.db: the favourite alarm ranges chosen per asset.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "tccalarms.db";
    /**
     * Any change to this number runs onUpgrade or onDowngrade, and both delete every stored
     * favourite.
     */
    private static final int DB_VERSION = 1;
    private static final String TAG = "TccAlarmsDB";

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ASSET_ID is unique, so a second insert for an asset fails and CompTccAlarmMgr updates
        // the row instead.
        db.execSQL("CREATE TABLE FavAlarms (ID INTEGER PRIMARY KEY,ASSET_ID TEXT not null unique,FAV_RANGES TEXT,ModificationTime INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        Log.w(TAG, "Upgrading database will destroy all old data");
        // Favourites are not migrated; the table is dropped and recreated empty. IF EXISTS keeps
        // this working when the table is already missing.
        db.execSQL("DROP TABLE IF EXISTS FavAlarms");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion);
        Log.w(TAG, "Downgrading database will destroy all old data");
        // SQLiteOpenHelper throws on a downgrade by default. This override instead lets an older
        // app open a newer file by resetting the table.
        db.execSQL("DROP TABLE IF EXISTS FavAlarms");
        onCreate(db);
    }
}
