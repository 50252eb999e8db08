/*
 * Stores temperature ranges and per-sensor range assignments in a local SQLite database through
 * SQLiteOpenHelper. One table holds ranges with an autoincrement integer key and a text id. The
 * other maps an asset name and temperature index to a range's integer key, and its unique
 * constraint replaces an existing pair. Reads build RealmTemperRange objects through one shared
 * cursor mapper, and both single-range lookups fall back to the row whose text id is "none",
 * throwing when that row is missing. Each insert runs in its own transaction and logs failures
 * instead of rethrowing.
 */
package com.solmetor.lib.proxy.common.temperatureranges;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torlerel.rt.core.Trace;
import com.solmetor.lib.proxy.common.temperatureranges.model.RealmSensorRangeCache;
import com.solmetor.lib.proxy.common.temperatureranges.model.RealmTemperRange;

import java.util.ArrayList;
import java.util.List;

/**
 * Tables and method for the SqLiteDatabase 
 *
 */
public class TemperaturesDatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "TemperaturesDbHelper";
	// The database name
	private static final String DATABASE_NAME = "temperaturesDatabase.db";
	/**
	 * Changing this value makes SQLiteOpenHelper call onUpgrade or onDowngrade, and both discard
	 * every stored range and assignment.
	 */
	private static final int DATABASE_VERSION = 1;
	// Table names
	private static final String TABLE_TEMPER_RANGE= "table_temper_range";
	private static final String TABLE_SENSOR_RANGE_CACHE = "table_sensor_range_cache";
	
	// Table columns RealmTemperatureRange
	private static final String KEY_NAME = "name";
	private static final String KEY_ALT_NAME = "altName4List";
	private static final String KEY_MIN_TEMP = "min_temp";
	private static final String KEY_MAX_TEMP = "max_temp";
	private static final String KEY_NAME_RESOURCE = "name_ressource";
	private static final String KEY_ALT_NAME4_LIST_RESSOURCE = "altname4_list_ressource";
	/**
	 * Autoincrement integer key; the assignment table's foreign key column stores this value, not
	 * the text id.
	 */
	private static final String KEY_ID_PRIMARY = "id_primary";
	/**
	 * Text id used by name lookups and to recognise the "none" fallback row.
	 */
	private static final String KEY_ID = "id_text";

	// Table columns TemperatureSensorRangeCache
	private static final String KEY_ID_FK = "id_foreign_key"; // $codepro.audit.disable constantNamingConvention
	/**
	 * Together with the asset name, forms the unique key of the assignment table.
	 */
	private static final String KEY_TEMPERATURE_INDEX = "temp_index";
	private static final String KEY_ASSET_NAME = "asset_name";
	

	//------------------------------------
    public TemperaturesDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	} // TemperaturesDatabaseHelper
    //-----------------------------------
    @Override
	public void onCreate(SQLiteDatabase db) {
    	// ON CONFLICT REPLACE on (asset name, index) makes a second insert for the same pair
    	// delete the old row, so each sensor index holds at most one range.
    	db.execSQL("CREATE TABLE " + TABLE_SENSOR_RANGE_CACHE + "(" + KEY_ID_FK + " INTEGER, "+ KEY_ASSET_NAME + " TEXT, " + KEY_TEMPERATURE_INDEX + " INTEGER," 
    			+ "UNIQUE(" + KEY_ASSET_NAME + ", " + KEY_TEMPERATURE_INDEX + ") ON CONFLICT REPLACE" + " )");
    	String tempertureTableCmd = "CREATE TABLE " + TABLE_TEMPER_RANGE + "(" 
    			+ KEY_ID_PRIMARY + " INTEGER PRIMARY KEY AUTOINCREMENT, "  
    			+ KEY_ID + " TEXT, "
    			+ KEY_NAME + " TEXT, " + KEY_ALT_NAME + " TEXT, " 
    			+ KEY_NAME_RESOURCE + " TEXT, "+ KEY_ALT_NAME4_LIST_RESSOURCE + " TEXT, " 
    			+ KEY_MIN_TEMP + " REAL, " + KEY_MAX_TEMP + " REAL " + ")";
    	db.execSQL(tempertureTableCmd);
    } //onCreate
    //--------------------------------------------------------------------------
    public boolean tableTemperRangeHasRows() {
        // COUNT(*) always yields exactly one row, so the result is decided by the count itself.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_TEMPER_RANGE, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0) > 0;
            }
            return false;
        } finally {
            cursor.close();
        }
    }
		//-----------------------------------
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
    	Log.w(TAG, "Upgrading database will destroy all old data");
		// Both tables are dropped and rebuilt from scratch; no data is carried across versions.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TEMPER_RANGE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SENSOR_RANGE_CACHE);
		onCreate(db);
	} // onUpgrade
	//-----------------------------------
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG, "Downgrading database from version " + oldVersion + " to " + newVersion);
		Log.w(TAG, "Downgrading database will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TEMPER_RANGE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SENSOR_RANGE_CACHE);
		onCreate(db);
	} // onDowngrade
	//-----------------------------------
	public void dropTables() {
		// Drops and recreates both tables, leaving them empty. The caller must re-insert the
		// "none" row, since the range lookups throw without it.
		SQLiteDatabase db = this.getReadableDatabase();
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TEMPER_RANGE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SENSOR_RANGE_CACHE);
		onCreate(db);
	} // dropTables
	//-----------------------------------
	public List<RealmTemperRange> getAllRealTemperRange() {
		// Returns an empty list, never null, for an empty table. On a read error it logs and
		// returns the rows mapped so far.
		String tempertureTableCmd = String.format("SELECT * FROM %s", TABLE_TEMPER_RANGE);
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(tempertureTableCmd, null);
		List<RealmTemperRange> realTemperRanges = new ArrayList<>();
		try {
			if (c.moveToFirst()) {
				do {
					RealmTemperRange temperRange = fillTemperRangeWithCursorValues(c);
					realTemperRanges.add(temperRange);
				} while (c.moveToNext());
			}			
		} catch (Exception e) {
			Trace.e(TAG, "getAllRealTemperRange", e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return realTemperRanges;
	} // getAllRealTemperRange
	//-----------------------------------
	public RealmTemperRange getRealTemperRange(RealmSensorRangeCache temperatureSensorRangeCache) {
		RealmTemperRange realmTemperRange = null;
		String[] PROJECTION = new String[] { 
				KEY_ID_PRIMARY,
				KEY_ALT_NAME, KEY_ID,  KEY_NAME_RESOURCE, 
                KEY_NAME, KEY_ALT_NAME4_LIST_RESSOURCE, KEY_MIN_TEMP, KEY_MAX_TEMP
			};
		SQLiteDatabase db = this.getReadableDatabase();
		// Looks up by the integer key from the cache entry; the fallback below covers an unfilled
		// entry or a key that matches no row.
		Cursor c = db.query(TABLE_TEMPER_RANGE, PROJECTION,	KEY_ID_PRIMARY + "=?", new String[]{ String.valueOf(temperatureSensorRangeCache.temperatureRangeFK) }, null, null, null);		
		try {
			if (c.moveToFirst()) {
				realmTemperRange = fillTemperRangeWithCursorValues(c);
			}			
		} catch (Exception e) {
			Trace.e(TAG, "getRealTemperRange", e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		// Fallback order is the keyed row, then the "none" row, then a NullPointerException.
		if(realmTemperRange == null) {
			realmTemperRange = getRealmTemperRangeIntern("none");
		}
		if(realmTemperRange == null) {
			throw new NullPointerException("RealmTemperRange.DEFAULT_RANGE_ID not found!!!");
		}
		return realmTemperRange;
	} // getRealTemperRange
	//-----------------------------------
	public RealmTemperRange getRealTemperRange(String nameTemperRange) {
		RealmTemperRange realmTemperRange = getRealmTemperRangeIntern(nameTemperRange);
		if(realmTemperRange == null) {
			realmTemperRange = getRealmTemperRangeIntern("none");
		}
		if(realmTemperRange == null) {
			throw new NullPointerException("RealmTemperRange.DEFAULT_RANGE_ID not found!!!");
		}
		return realmTemperRange;
	} // getRealTemperRange
	//-----------------------------------
	private RealmTemperRange getRealmTemperRangeIntern(String nameTemperRange) {
		RealmTemperRange realmTempererRange = null;
		String[] PROJECTION = new String[] { 
				KEY_ALT_NAME, KEY_ID_PRIMARY,
				KEY_ID, KEY_NAME_RESOURCE, KEY_NAME, 
				KEY_ALT_NAME4_LIST_RESSOURCE, KEY_MIN_TEMP, KEY_MAX_TEMP
			};
		SQLiteDatabase db = this.getReadableDatabase();
		// Matches on the text id column and keeps only the first row if several share it.
		Cursor c = db.query(TABLE_TEMPER_RANGE, PROJECTION,	KEY_ID + "=?", new String[]{ nameTemperRange }, null, null, null);
		try {
			if (c.moveToFirst()) {
				realmTempererRange = fillTemperRangeWithCursorValues(c);
			}			
		} catch (Exception e) {
			Trace.e(TAG, "getRealmTemperRangeIntern", e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}		
		return realmTempererRange;
	} // getRealmTemperRangeIntern
	//-----------------------------------
	public void addRealmTemperRange(RealmTemperRange realmTemperRange) {		
		SQLiteDatabase db = this.getWritableDatabase();
		// The transaction is marked successful only after the insert returns. A failed insert is
		// therefore rolled back by endTransaction and only logged, so callers get no error.
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(KEY_ALT_NAME, realmTemperRange.getAltName4List());
			values.put(KEY_ID, realmTemperRange.id);
			values.put(KEY_NAME, realmTemperRange.getName());
			values.put(KEY_NAME_RESOURCE, realmTemperRange.getNameResource());
			values.put(KEY_ALT_NAME4_LIST_RESSOURCE, realmTemperRange.getAltName4ListResource());
			values.put(KEY_MIN_TEMP, realmTemperRange.minTemp);				
			values.put(KEY_MAX_TEMP, realmTemperRange.maxTemp);
			// Inserting Row
			db.insertOrThrow(TABLE_TEMPER_RANGE, null,	values);
	        db.setTransactionSuccessful();
		} catch (Exception e) {
			Trace.e(TAG, "addRealmTemperRange", e);
		} finally {
			db.endTransaction();
		}
	} // addRealmTemperRange
	//-----------------------------------
	public void addRealmSensorRangeCache(RealmSensorRangeCache realmSensorRangeCache) {		
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(KEY_ID_FK, realmSensorRangeCache.temperatureRangeFK);
			values.put(KEY_TEMPERATURE_INDEX, realmSensorRangeCache.temperatureIndex);
			values.put(KEY_ASSET_NAME, realmSensorRangeCache.assetName);
			// Inserting Row
			db.insertOrThrow(TABLE_SENSOR_RANGE_CACHE, null,	values);
	        db.setTransactionSuccessful();
		} catch (Exception e) {
			Trace.e(TAG, "addRealmSensorRangeCache", e);
		} finally {
			db.endTransaction();
		}		
	} // addRealmSensorRangeCache
	//-----------------------------------
	public RealmSensorRangeCache getRealmSensorRangeCache(String assetName, int temperatureIndex) {	
		// Starts empty and is filled only when a matching row exists, so callers never receive
		// null, even without an assignment.
		RealmSensorRangeCache realmSensorRangeCache = new RealmSensorRangeCache();
		String[] PROJECTION = new String[] { 
				KEY_ID_FK,
				KEY_ASSET_NAME,
				KEY_TEMPERATURE_INDEX,
			};
		SQLiteDatabase db = this.getReadableDatabase();
		// Arguments are bound as index first, then asset name, matching the order of the
		// placeholders.
		Cursor c = db.query(TABLE_SENSOR_RANGE_CACHE, PROJECTION, KEY_TEMPERATURE_INDEX + "=? AND " + KEY_ASSET_NAME + "=? " , new String[]{ String.valueOf(temperatureIndex), assetName }, null, null, null);				
		try {
			if (c.moveToFirst()) {
				realmSensorRangeCache.temperatureRangeFK = c.getInt(c.getColumnIndex(KEY_ID_FK));
				realmSensorRangeCache.temperatureIndex = c.getInt(c.getColumnIndex(KEY_TEMPERATURE_INDEX));
				realmSensorRangeCache.assetName = c.getString(c.getColumnIndex(KEY_ASSET_NAME));
			}
		} catch (Exception e) {
			Trace.e(TAG, "getRealmSensorRangeCache", e);
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return realmSensorRangeCache;
	} // getRealmSensorRangeCache
    //-----------------------------------
	private RealmTemperRange fillTemperRangeWithCursorValues(Cursor c) {	
		RealmTemperRange temperRange = new RealmTemperRange();
		temperRange.setAltName4List(c.getString(c.getColumnIndex(KEY_ALT_NAME)));
		temperRange.setName(c.getString(c.getColumnIndex(KEY_NAME)));
		temperRange.id_database = c.getInt(c.getColumnIndex(KEY_ID_PRIMARY));
		temperRange.id = c.getString(c.getColumnIndex(KEY_ID));
		temperRange.setNameResource(c.getString(c.getColumnIndex(KEY_NAME_RESOURCE)));
		temperRange.setAltName4ListResource(c.getString(c.getColumnIndex(KEY_ALT_NAME4_LIST_RESSOURCE)));
	    // A NULL temperature column leaves the object's existing field value in place instead of
	    // reading the column as 0.
	    if(!c.isNull(c.getColumnIndex(KEY_MIN_TEMP))) {
	    	temperRange.minTemp = c.getDouble(c.getColumnIndex(KEY_MIN_TEMP));
		}			
	    if(!c.isNull(c.getColumnIndex(KEY_MAX_TEMP))) {
			temperRange.maxTemp = c.getDouble(c.getColumnIndex(KEY_MAX_TEMP));
	    }			
		return temperRange;
	} // fillTemperRangeWithCursorValues
	//-----------------------------------
    
}
