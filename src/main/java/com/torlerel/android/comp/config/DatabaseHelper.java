/*
 * Creates and versions the SQLite file config.db, which holds the one Config table used by
 * CompConfig. Each row keeps its value as TEXT with an integer DataType code and two millisecond
 * timestamps, keyed by (Category, Name). Any version change, up or down, drops and recreates the
 * table, discarding all stored configuration.
 */
package com.torlerel.android.comp.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper
extends SQLiteOpenHelper
{
	private static final String TAG = "ConfigDB";

	/**
	 * Changing this number makes the next open call onUpgrade or onDowngrade, and both wipe the
	 * table.
	 */
	private static final int DB_VERSION = 1;

	// -----------------------------------------------------------------------------------------

	DatabaseHelper( Context context )
	{
		super( context , "config.db" , null , DB_VERSION );
	}

	// -----------------------------------------------------------------------------------------

	@Override
	public void onCreate( SQLiteDatabase db )
	{
		// The composite primary key allows one row per (Category, Name). CompConfig lowercases
		// Category before every query, so case variants of a category share one row, while Name
		// stays case-sensitive.
		db.execSQL(	"CREATE TABLE Config (" +
					"Category TEXT NOT NULL," +
					"Name TEXT NOT NULL," +
					"Value TEXT," +
					"DataType INTEGER," +
					"CreationTime INTEGER," +
					"LastModificationTime INTEGER," +
					"PRIMARY KEY (Category, Name));" );
	}

	// -----------------------------------------------------------------------------------------

	@Override
	public void onUpgrade( SQLiteDatabase db , int oldVersion, int newVersion )
	{
		Log.w( TAG , "Upgrading database from version " + oldVersion + " to " + newVersion );
		Log.w( TAG , "Upgrading database will destroy all old data" );
		// The table is dropped before onCreate runs, so CREATE TABLE never meets an existing
		// table.
		db.execSQL( "DROP TABLE IF EXISTS Config" );
		onCreate( db );
	}

	// -----------------------------------------------------------------------------------------

	@Override
	public void onDowngrade( SQLiteDatabase db , int oldVersion, int newVersion )
	{
		Log.w( TAG , "Downgrading database from version " + oldVersion + " to " + newVersion );
		Log.w( TAG , "Downgrading database will destroy all old data" );
		db.execSQL( "DROP TABLE IF EXISTS Config" );
		onCreate( db );
	}
}
