package com.torlerel.android.comp.sysnotifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torlerel.android.util.DbToFv;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.util.StringUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Iterator;

/**
 * Component to persist system notifications.
 * The component also fulfills several requests to such system messages such as
 * read or delete.
 */
public class CompSysNotifications extends Component {

    private static final String TAG = "CompSysNotifications";

    /**
     * select to get all sysnotes
     */
    static final String VIEW_ALL_SQL = "select *, ID as DBID from " +
            DatabaseHelper.SYSNOTE.TABLE +
            " order by " + DatabaseHelper.SYSNOTE.CREATION_TIME + " desc";

    /**
     * select to count the new received sysnotes
     */
    static final String VIEW_RECEIVED_CNTNEW_SQL = "select count (*) as cnt from " +
            DatabaseHelper.SYSNOTE.TABLE + " where " +
            DatabaseHelper.SYSNOTE.STATE + "=" + DatabaseHelper.SYSNOTE_STATE_RECEIVED;
    /**
     * Delete Query of a sysnotifications entry.
     * Only to be used in transaction! First argument of binding expression is ID of sysnotification.
     */
    private static final String DELETE_SQL = "delete from " +
            DatabaseHelper.SYSNOTE.TABLE +
            " where id=? ";

    /**
     * Closed in onShutdown; every handler obtains its database from it.
     */
    private final DatabaseHelper mDbHelper;

    /**
     * creates component instance with given label and a database adapter.
     */
    public CompSysNotifications(String label, Context context) {
        super(label);
        mDbHelper = new DatabaseHelper(context);
    }

    @Override
    public void onLoad() {
        Messaging.addSubscriber(1, new AppEventSubscriber("SysNotifications", mCompId, 0));
        Log.i(TAG, "loaded.");
    }

    @Override
    public void onShutdown() {
        mDbHelper.close();
    }

    @Override
    public void trigger(ETFMessage msg) {
        // handle app event message
        final AppEvent ae = (AppEvent)msg.getPayload();
        // Unknown elements or events are dropped without a reply.
        if (!ae.mService.equals("SysNotifications")) {
            return;
        }
        if (ae.mElement.equals("View")) {
            if (ae.mEvent.equals("All_REQ")) {
                onSysNotesViewAllReq(msg, ae);
            }
            if (ae.mEvent.equals("Received_REQ")) {
                onSysNotesViewReceivedReq(msg, ae);
            }
            if (ae.mEvent.equals("ReceivedCntNew_REQ")) {
                onSysNotesViewReceivedCntNewReq(msg, ae);
            }
        } else if (ae.mElement.equals("Received")) {
            if (ae.mEvent.equals("REQ")) {
                onSysNoteReceivedReq(ae);
            }
        } else if (ae.mElement.equals("SetState")) {
            if (ae.mEvent.equals("REQ")) {
                onSysNoteSetStateReq(ae);
            }
        } else if (ae.mElement.equals("SetStateAll")) {
            if (ae.mEvent.equals("REQ")) {
                onSysNoteSetStateAllReq(ae);
            }
        } else if (ae.mElement.equals("Delete")) {
            if (ae.mEvent.equals("REQ")) {
                onSysNoteDeleteReq(msg, ae);
            }
        } else if (ae.mElement.equals("DeleteAll")) {
            if (ae.mEvent.equals("REQ")) {
                onSysNoteDeleteAllReq(msg);
            }
        }

    }

    /**
     * handles request for viewing all sysnotes.
     * @param msg original message
     * @param ae app event holding the data in the request
     */
    private void onSysNotesViewAllReq(ETFMessage msg, AppEvent ae) {
        // Non-list request data gets no reply at all.
        if (!(ae.mData instanceof FvDataList)) {
            return;
        }
        FvDataList data = (FvDataList)ae.mData;
        SQLiteDatabase ro = mDbHelper.getWritableDatabase();
        FvDataList el = new FvDataList("List");

        // add context
        el.insertItem(new FvDataString("Ctx", data.getValueAsString("Ctx", "n/a")));

        // add all sysnotes
        el.insertItem(DbToFv.query(
                ro,
                VIEW_ALL_SQL,
                null,
                DatabaseHelper.SYSNOTE.TABLE));

        // Sent as a reply to the original message, not as a public event.
        sendReplyMessage(msg, "SysNotifications", "View", "All_IND", el);
    }

    /**
     * handles request for viewing all received sysnotes.
     * @param msg original message
     * @param ae app event holding the data in the request
     */
    private void onSysNotesViewReceivedReq(ETFMessage msg, AppEvent ae) {
        if (!(ae.mData instanceof FvDataList)) {
            return;
        }
        FvDataList data = (FvDataList)ae.mData;
        SQLiteDatabase ro = mDbHelper.getWritableDatabase();
        FvDataList el = new FvDataList("List");

        // add context
        el.insertItem(new FvDataString("Ctx", data.getValueAsString("Ctx", "n/a")));

        // add all sysnotes
        el.insertItem(DbToFv.query(
                ro,
                VIEW_ALL_SQL,
                null,
                DatabaseHelper.SYSNOTE.TABLE));

        // Same rule as the other view handlers: non-list data gets no reply; Ctx is echoed.
        sendReplyMessage(msg, "SysNotifications", "View", "Received_IND", el);
    }

    /**
     * handles request for viewing count of new received sysnotes.
     * @param msg original message
     * @param ae app event holding the data in the request
     */
    private void onSysNotesViewReceivedCntNewReq(ETFMessage msg, AppEvent ae) {
        if (!(ae.mData instanceof FvDataList)) {
            return;
        }
        FvDataList data = (FvDataList)ae.mData;
        SQLiteDatabase ro = mDbHelper.getWritableDatabase();
        FvDataList el = new FvDataList("List");

        // add context
        el.insertItem(new FvDataString("Ctx", data.getValueAsString("Ctx", "n/a")));

        // add the new received sysnotes count
        el.insertItem(DbToFv.query(
                ro,
                VIEW_RECEIVED_CNTNEW_SQL,
                null,
                DatabaseHelper.SYSNOTE.TABLE));

        // The reply list holds the echoed Ctx followed by the count query result.
        sendReplyMessage(msg, "SysNotifications", "View", "ReceivedCntNew_IND", el);
    }

    /**
     * handles sysnote received request
     * @param ae app event holding the data in the request
     */
    private void onSysNoteReceivedReq(AppEvent ae) {
        if (!(ae.mData instanceof FvDataList)) {
            return;
        }
        FvDataList data = (FvDataList) ae.mData;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        boolean res = false;

        // store data in transaction
        db.beginTransaction();
        boolean bSysNotes = false;
        try {
            Iterator<IFvData> iterator = data.iterator();
            while (iterator.hasNext()) {
                IFvData item = iterator.next();
                if (item instanceof FvDataList) {
                    FvDataList el = (FvDataList) item;
                    long newId = insertMessage(el, db);
                    // A single successful insert is enough to commit. Failed inserts return -1 and
                    // are skipped, e.g. a duplicate UID.
                    bSysNotes |= (newId != -1);
                }
            }
            // With no list items or no successful insert the transaction rolls back and Failed_IND
            // is sent.
            if (bSysNotes) {
                db.setTransactionSuccessful();
                res = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "onSysNoteReceivedReq: Failed to insert messages", e);
        } finally {
            // Commits only if setTransactionSuccessful was reached; the result goes out as a
            // public event, not as a reply.
            db.endTransaction();
        }

        // send result in confirmation message
        sendPublicAppEventMessage("SysNotifications", "Received", res ? "Success_IND" : "Failed_IND",
                new FvDataList.Builder("List")
                        .insertString("Ctx", data.getValueAsString("Ctx", "n/a"))
                        .toFvList());
    }

    /**
     * inserts a sysnote message
     * @param el data element holding sysnote message
     * @param db database to use
     * @return rowId of inserted sysnote message; -1 on failed insertion
     */
    private long insertMessage(FvDataList el, SQLiteDatabase db) {
        String type = el.getValueAsString(DatabaseHelper.SYSNOTE.TYPE, String.valueOf(DatabaseHelper.SYSNOTE_TYPE_UNKNOWN));
        // Creation and modification time start out identical.
        long creationTime = System.currentTimeMillis();
        ContentValues vals = new ContentValues();
        vals.put(DatabaseHelper.SYSNOTE.TYPE, type);
        vals.put(DatabaseHelper.SYSNOTE.STATE, DatabaseHelper.SYSNOTE_STATE_RECEIVED);
        vals.put(DatabaseHelper.SYSNOTE.CREATION_TIME, creationTime);
        vals.put(DatabaseHelper.SYSNOTE.MODIFICATION_TIME, creationTime);
        String title = el.getValueAsString(DatabaseHelper.SYSNOTE.TITLE, null);
        vals.put(DatabaseHelper.SYSNOTE.TITLE, title);
        String content = el.getValueAsString(DatabaseHelper.SYSNOTE.CONTENT, null);
        vals.put(DatabaseHelper.SYSNOTE.CONTENT, content);
        String eventTimeStr = el.getValueAsString(DatabaseHelper.SYSNOTE.EVENT_TIME, "0");
        // A missing EventTime becomes 0; a non-numeric one throws NumberFormatException, which
        // reaches the caller.
        long eventTime = Long.valueOf(eventTimeStr);
        vals.put(DatabaseHelper.SYSNOTE.EVENT_TIME, eventTime);
        vals.put(DatabaseHelper.SYSNOTE.LEVEL, el.getValueAsString(DatabaseHelper.SYSNOTE.LEVEL, DatabaseHelper.SYSNOTE_LEVEL_STANDARD));
        // UID is the MD5 of event time, title and content; a missing title or content adds "". The
        // same triple yields the same UID, and the unique column rejects the repeat.
        vals.put(DatabaseHelper.SYSNOTE.UID, getMD5EncryptedString(
                eventTimeStr +
                        (title == null ? "" : title) +
                        (content == null ? "" : content)));
        // Returns -1 instead of throwing when the row cannot be inserted, e.g. on the unique UID
        // constraint.
        return db.insert(DatabaseHelper.SYSNOTE.TABLE, null, vals);
    }

    /**
     * creates MD5 hash of given string
     * @param stringToEncrypt string to create hash from
     * @return string containing the hash
     */
    private String getMD5EncryptedString(String stringToEncrypt) {
        MessageDigest mdEnc;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            Log.e(TAG, "Exception while encrypting to md5", e);
            // If MD5 is unavailable the unhashed input is stored as UID, so uniqueness still holds
            // on the raw text.
            return stringToEncrypt;
        }
        byte[] bytes = stringToEncrypt.getBytes();
        mdEnc.update(bytes, 0, bytes.length);
        // BigInteger drops leading zeros: a digest starting with byte 0x0a yields 31 hex digits,
        // and the loop pads it back to 32.
        String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
        while (md5.length() < 32) {
            md5 = "0" + md5;
        }
        return md5;
    }

    /**
     * handles set state request for single sysnote
     * @param ae app event holding the data in the request
     */
    private void onSysNoteSetStateReq(AppEvent ae) {
        if(!(ae.mData instanceof FvDataList)){
            return;
        }
        try {
            FvDataList data = (FvDataList)ae.mData;
            // A missing SysNoteId or NewState throws FvDataException; it is logged and no Update
            // event is sent.
            String sysNoteId = data.findItemOrThrow("SysNoteId", FvDataString.class).mValue;
            String newState = data.findItemOrThrow("NewState", FvDataString.class).mValue;

            Log.i(TAG, "SetStateReq SysNote - id: " + sysNoteId + " NewState: " + newState);

            // Only "Read" is acted on; any other state is ignored without an event.
            if(!StringUtils.isEmpty(newState)){
                if(newState.equals("Read")){
                    if(updateSysNoteState(sysNoteId, DatabaseHelper.SYSNOTE_STATE_READ)){
                        sendPublicAppEventMessage("SysNotifications", "Update", "IND", null);
                    }
                }
            }

        } catch (FvDataException e) {
            Log.e(TAG, "onSysNoteSetStateReq", e);
        }
    }

    /**
     * handles set state request for all sysnotes
     * @param ae app event holding the data in the request
     */
    private void onSysNoteSetStateAllReq(AppEvent ae) {
        if(!(ae.mData instanceof FvDataList)){
            return;
        }
        try {
            FvDataList data = (FvDataList)ae.mData;
            String oldStateStr = data.findItemOrThrow("OldState", FvDataString.class).mValue;
            String newStateStr = data.findItemOrThrow("NewState", FvDataString.class).mValue;
            // An unrecognised non-empty string maps to SYSNOTE_STATE_UNKNOWN (0), which passes the
            // validity check below; only empty strings are rejected.
            int oldState = translateStateString2StateCode(oldStateStr);
            int newState = translateStateString2StateCode(newStateStr);

            Log.i(TAG, "SetStateReq SysNote - OldState: " + oldState + " NewState: " + newState);

            if(oldState != DatabaseHelper.SYSNOTE_STATE_INVALID && newState != DatabaseHelper.SYSNOTE_STATE_INVALID) {
                if (updateSysNoteStateAll(oldState, newState)) {
                        sendPublicAppEventMessage("SysNotifications", "Update", "IND", null);
                    }
                }
            } catch (FvDataException e) {
            Log.e(TAG, "onSysNoteSetStateReq", e);
        }
    }

    /**
     * translates state string to state code
     * @param state state string
     * @return state code; SYSNOTE_STATE_INVALID for an empty string
     */
    private int translateStateString2StateCode(String state){
        if(!StringUtils.isEmpty(state)){
            if(state.equals("Received")){
                return DatabaseHelper.SYSNOTE_STATE_RECEIVED;
            } else if(state.equals("Read")){
                return DatabaseHelper.SYSNOTE_STATE_READ;
            } else {
                return DatabaseHelper.SYSNOTE_STATE_UNKNOWN;
            }
        } else {
            return DatabaseHelper.SYSNOTE_STATE_INVALID;
        }
    }

    /**
     * updates state of single sysnote
     * @param sysNoteId ID of sysnote to change state
     * @param newState new state, a valid DatabaseHelper.SYSNOTE_STATE_...
     * @return true if updated successfully; false otherwise
     */
    private boolean updateSysNoteState(String sysNoteId, int newState){
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        try {
            ContentValues vals = new ContentValues();
            vals.put(DatabaseHelper.SYSNOTE.STATE, newState);
            vals.put(DatabaseHelper.SYSNOTE.MODIFICATION_TIME, System.currentTimeMillis());

            // The id is bound as a string argument, not concatenated into the SQL.
            db.update(DatabaseHelper.SYSNOTE.TABLE, vals, "ID=? ", new String [] {sysNoteId});

            return true;
        } catch (Exception ex){
            Log.e(TAG, "updateSysNoteState", ex);
            return false;
        }
    }

    /**
     * updates state of all sysnotes having oldState
     * @param oldState state to search for
     * @param newState new state to set
     * @return true if updated successfully; false otherwise
     */
    private boolean updateSysNoteStateAll(int oldState, int newState){
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        try {
            ContentValues vals = new ContentValues();
            vals.put(DatabaseHelper.SYSNOTE.STATE, newState);
            vals.put(DatabaseHelper.SYSNOTE.MODIFICATION_TIME, System.currentTimeMillis());

            // The row count is only logged; zero matching rows still returns true and triggers the
            // Update event.
            int updated = db.update(DatabaseHelper.SYSNOTE.TABLE, vals,
                    DatabaseHelper.SYSNOTE.STATE + "=? ",
                    new String [] {Integer.toString(oldState)});

            Log.i(TAG, "updateSysNoteStateAll updated " + updated + " rows.");

            return true;
        } catch (Exception ex){
            Log.e(TAG, "updateSysNoteStateAll", ex);
            return false;
        }
    }

    /**
     * handles request for deleting a sysnote
     * @param msg original message
     * @param ae app event holding the data in the request
     */
    private void onSysNoteDeleteReq(ETFMessage msg, AppEvent ae) {
        // Non-list data or a missing SysNoteId leaves res false and replies Failed_IND; an id with
        // no row still replies Success_IND.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        boolean res = false;

        // delete data in transaction
        db.beginTransaction();
        try {
            if (ae.mData instanceof FvDataList) {
                // find sysnotes to be deleted
                FvDataList data = (FvDataList) ae.mData;
                String sysNoteId = data.findItemOrThrow("SysNoteId", FvDataString.class).mValue;

                Log.i(TAG, "sysnote to delete - id: " + sysNoteId);

                db.execSQL(DELETE_SQL, new String [] {sysNoteId});

                res = true;
                db.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Log.e(TAG, "onSysNoteDeleteReq: Failed to delete sysnote", e);
        } finally {
            db.endTransaction();
        }

        // send result in confirmation message
        sendReplyMessage(msg, "SysNotifications", "Delete", res ? "Success_IND" : "Failed_IND", null);
    }

    /**
     * handles request for deleting all sysnotes
     * @param msg original message
     */
    private void onSysNoteDeleteAllReq(ETFMessage msg) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        boolean res = false;

        // delete data in transaction
        db.beginTransaction();
        try {
            Log.i(TAG, "deleting all sysnotes");
            // A null where clause deletes every row.
            db.delete(DatabaseHelper.SYSNOTE.TABLE, null, null);

            res = true;
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "onSysNoteDeleteAllReq: Failed to delete all sysnotes", e);
        } finally {
            db.endTransaction();
        }

        // send result in confirmation message
        sendReplyMessage(msg, "SysNotifications", "DeleteAll", res ? "Success_IND" : "Failed_IND", null);
    }

    /**
     * This component uses no timers.
     */
    @Override
    public void onTimer(int timerId) {
    }
}
