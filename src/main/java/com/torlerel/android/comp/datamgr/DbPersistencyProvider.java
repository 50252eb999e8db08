/*
 * Stores Signal objects as rows of a SQLite "signal" table, turning each signal's IFvData value
 * into XML text with FvDataXmlStreamer on write and back on read. Writes and deletes are queued on
 * one worker thread, so they run in call order off the caller's thread. queryStoredSignals reads
 * on the caller's thread instead, so it may not yet see writes still waiting in the queue.
 * onShutdown drains that queue before closing the helper, so it must be the last call.
 */
package com.torlerel.android.comp.datamgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torlerel.android.util.FvDataXmlStreamer;
import com.torlerel.rt.comp.datamgr.PersistencyProvider;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.IFvData;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DbPersistencyProvider implements PersistencyProvider {

	private static final String TAG = "DataMgrPersist";
	
	private final DatabaseHelper mDbHelper;
	
	/**
	 * A single thread keeps tasks in submission order, so persistSignal followed by deleteSignal
	 * for the same name ends with the row deleted unless the delete itself fails.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	
	
	public DbPersistencyProvider(Context context, String databaseFilename) {
		mDbHelper = new DatabaseHelper(context, databaseFilename);
	}
	
	
	@Override
	public void persistSignal(final Signal signal) {
		// Returns at once; SQL errors only reach the log because persistSignalImpl catches them on
		// the worker thread. After onShutdown, execute rejects the task with an exception.
		worker.execute(new Runnable() {
			@Override
			public void run() {
				persistSignalImpl(signal);
			}
		});
	}

	@Override
	public void deleteSignal(final String signalName) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				deleteSignalImpl(signalName);
			}
		});
	}
	
	@Override
	public Collection<Signal> queryStoredSignals() {
		Collection<Signal> result = new ArrayList<>();
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		Cursor cur = db.query("signal",
				new String[]{"name", "timestamp", "status", "cycle_time", "note", "value"},
				null, null, null, null, null);
		try {
			// On an empty table the cursor is already after the last row, so the loop is skipped
			// and an empty list is returned.
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				// A row that fails to decode, for example an unknown status string making valueOf
				// throw, is logged and skipped; moveToNext sits outside this try, so the loop
				// still advances.
				try {
					String name = cur.getString(0);
					long timestamp = cur.getLong(1);
					SignalStatus status = SignalStatus.valueOf(cur.getString(2));
					int cycleTime = cur.getInt(3);
					String note = cur.getString(4);
					String value = cur.getString(5);
					IFvData fv = null;
					if (value != null) {
						fv = FvDataXmlStreamer.unstreamLight(new StringReader(value));
					}
					result.add(new Signal(name, timestamp, status, cycleTime, note, fv));
				} catch (Exception e) {
					Trace.e(TAG, "queryStoredSignals: Failed to extract row data", e);
				}
				cur.moveToNext();
			}
		} catch (Exception e) {
			Trace.e(TAG, "queryStoredSignals: Failed to exec SQL", e);
		} finally {
			cur.close();
		}
		return result;
	}

	
	@Override
	public void onShutdown() {
		Trace.d(TAG, "onShutdown...");
		worker.shutdown();
		try {
			// Tasks already queued still run after shutdown(); the helper is closed after at most
			// 10 seconds of waiting even if some are still pending.
			if (!worker.awaitTermination(10, TimeUnit.SECONDS)) {
				Trace.e(TAG, "onShutdown: awaitTermination timed out");
			}
		} catch (InterruptedException e) {
			Trace.e(TAG, "onShutdown: awaitTermination interrupted", e);
		}
		mDbHelper.close();
		Trace.d(TAG, "...onShutdown finished.");
	}

	
	private void persistSignalImpl(Signal signal) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// Insert the row or replace an existing one
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("name", signal.getName());
			values.put("cycle_time", signal.getCycleTime());
			values.put("note", signal.getNote());
			values.put("status", signal.getStatus().toString());
			values.put("timestamp", signal.getTimestamp());
			IFvData fv = signal.getValue();
			if (fv != null) {
				values.put("value", FvDataXmlStreamer.streamLight(fv));
			}

			db.replace("signal", null, values);
			
			// Skipped whenever a step above throws, so endTransaction rolls back instead of
			// committing.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Trace.e(TAG, "persistSignalImpl: Failed to exec SQL", e);
		} finally {
			db.endTransaction();
		}
	}
	
	private void deleteSignalImpl(String signalName) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		db.beginTransaction();
		try{
			db.delete("signal", "name=?", new String[]{signalName});
			
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Trace.e(TAG, "deleteSignalImpl: Failed to exec SQL", e);
		} finally {
			db.endTransaction();
		}
	}
	
}
