/*
 * Stores incoming alarms in a local SQLite table and serves them over the runtime's app-event
 * messaging. onLoad subscribes the component, and trigger routes each AlarmMgr request by element
 * and event to one handler. Each handler uses the shared DatabaseHelper connection to run its
 * query or write, then answers either as a reply to the requesting message or as a public event.
 * Incoming alarms are filtered by the accepted type list and keyed by an MD5 UID. Moving an alarm
 * to the AckSent state can send an acknowledgement to the backend before the new state is written.
 */
package com.torlerel.android.comp.alarmmgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.torlerel.android.util.DbToFv;
import com.torlerel.android.util.DriverIdHelper;
import com.torlerel.android.util.FvDataXmlStreamer;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.util.StringUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;

public class CompAlarmMgr extends Component {
    /**
     * The alarm ID is bound as a string parameter, so no SQL is built from request text.
     */
    private static final String DELETE_SQL = "delete from Alarm where id=? ";
    private static final String TAG = "CompAlarmMgr";
    static final String VIEW_ACKINFO_SQL = "select DocContext, Type, Asset, Content, CreationTime from Alarm where ID=? ";
    /**
     * Rows come newest first, and the primary key is repeated under the column name DBID.
     */
    static final String VIEW_ALL_SQL = "select *, ID as DBID from Alarm order by CreationTime desc";
    /**
     * Counts alarms still in state 1 (received), returned as a single row with column cnt.
     */
    static final String VIEW_RECEIVED_CNTNEW_SQL = "select count (*) as cnt from Alarm where State=1";
    /**
     * Alarm types allowed into the table; a null list makes insertMessage reject every alarm.
     */
    private final ArrayList<Integer> mAcceptedAlarmTypes;
    /**
     * Shared by all handlers and closed in onShutdown.
     */
    private final DatabaseHelper mDbHelper;

    public CompAlarmMgr(String name, Context context, ArrayList<Integer> acceptedAlarmTypes) {
        super(name);
        this.mAcceptedAlarmTypes = acceptedAlarmTypes;
        this.mDbHelper = new DatabaseHelper(context);
    }

    @Override // com.torlerel.rt.core.Component
    public void onLoad() {
        Messaging.addSubscriber(1, new AppEventSubscriber("AlarmMgr", this.mCompId, 0L));
        Messaging.addSubscriber(1, new AppEventSubscriber("Comm", "Msg_IND", this.mCompId, 0L));
        Log.i(TAG, "loaded.");
    }

    @Override // com.torlerel.rt.core.Component
    public void onShutdown() {
        this.mDbHelper.close();
    }

    @Override // com.torlerel.rt.core.Component
    public void onTimer(int timerId) {
    }

    @Override // com.torlerel.rt.core.Component
    public void trigger(ETFMessage message) {
        // The payload is cast to AppEvent without a check. Only the AlarmMgr service is acted on,
        // and any element/event pair not matched below is ignored without a reply.
        AppEvent appEvent = (AppEvent) message.getPayload();
        if (appEvent.mService.equals("AlarmMgr")) {
            // The View events are tested one after another rather than with else-if, but since
            // mEvent holds a single value at most one handler runs.
            if (appEvent.mElement.equals("View")) {
                if (appEvent.mEvent.equals("All_REQ")) {
                    onAlarmsViewAllReq(message, appEvent);
                }
                if (appEvent.mEvent.equals("Received_REQ")) {
                    onAlarmsViewReceivedReq(message, appEvent);
                }
                if (appEvent.mEvent.equals("ReceivedCntNew_REQ")) {
                    onAlarmsViewReceivedCntNewReq(message, appEvent);
                }
            } else if (appEvent.mElement.equals("Received")) {
                if (appEvent.mEvent.equals("REQ")) {
                    onAlarmsReceivedReq(appEvent);
                }
            } else if (appEvent.mElement.equals("SetState")) {
                if (appEvent.mEvent.equals("REQ")) {
                    onAlarmsSetStateReq(appEvent);
                }
            } else if (appEvent.mElement.equals("Delete")) {
                if (appEvent.mEvent.equals("REQ")) {
                    onAlarmsDeleteReq(message, appEvent);
                }
            } else if (appEvent.mElement.equals("DeleteAll") && appEvent.mEvent.equals("REQ")) {
                onAlarmsDeleteAllReq(message);
            }
        }
    }

    /**
     * Echoes the request's Ctx (n/a when absent) so the requester can match the reply, then adds
     * every row under Alarms. A payload that is not a list gets no reply at all.
     */
    private void onAlarmsViewAllReq(ETFMessage message, AppEvent appEvent) {
        IFvData data = appEvent.mData;
        if (data instanceof FvDataList) {
            FvDataList request = (FvDataList) data;
            SQLiteDatabase writableDatabase = this.mDbHelper.getWritableDatabase();
            FvDataList reply = new FvDataList("List");
            reply.insertItem(new FvDataString("Ctx", request.getValueAsString("Ctx", "n/a")));
            reply.insertItem(DbToFv.query(writableDatabase, "select *, ID as DBID from Alarm order by CreationTime desc", null, "Alarms"));
            sendReplyMessage(message, "AlarmMgr", "View", "All_IND", reply);
        }
    }

    /**
     * Runs the same full-table, newest-first query as the All view; only the reply event name
     * differs.
     */
    private void onAlarmsViewReceivedReq(ETFMessage message, AppEvent appEvent) {
        IFvData data = appEvent.mData;
        if (data instanceof FvDataList) {
            FvDataList request = (FvDataList) data;
            SQLiteDatabase writableDatabase = this.mDbHelper.getWritableDatabase();
            FvDataList reply = new FvDataList("List");
            reply.insertItem(new FvDataString("Ctx", request.getValueAsString("Ctx", "n/a")));
            reply.insertItem(DbToFv.query(writableDatabase, VIEW_ALL_SQL, null, "Alarms"));
            sendReplyMessage(message, "AlarmMgr", "View", "Received_IND", reply);
        }
    }

    /**
     * The reply's Alarms list holds one row whose cnt is the number of alarms in state RECEIVED.
     */
    private void onAlarmsViewReceivedCntNewReq(ETFMessage message, AppEvent appEvent) {
        IFvData data = appEvent.mData;
        if (data instanceof FvDataList) {
            FvDataList request = (FvDataList) data;
            SQLiteDatabase writableDatabase = this.mDbHelper.getWritableDatabase();
            FvDataList reply = new FvDataList("List");
            reply.insertItem(new FvDataString("Ctx", request.getValueAsString("Ctx", "n/a")));
            reply.insertItem(DbToFv.query(writableDatabase, VIEW_RECEIVED_CNTNEW_SQL, null, "Alarms"));
            sendReplyMessage(message, "AlarmMgr", "View", "ReceivedCntNew_IND", reply);
        }
    }

    /**
     * Inserts every nested list in one transaction, which commits only if at least one insert
     * returned a row id. For example, three items where two have unaccepted types and one is
     * stored commit that one row. An exception such as a non-numeric EventTime skips the commit,
     * so the whole batch rolls back. The result is published as a public event, not as a reply.
     */
    private void onAlarmsReceivedReq(AppEvent appEvent) {
        IFvData data = appEvent.mData;
        if (data instanceof FvDataList) {
            FvDataList request = (FvDataList) data;
            SQLiteDatabase writableDatabase = this.mDbHelper.getWritableDatabase();
            writableDatabase.beginTransaction();
            boolean inserted = false;
            try {
                Iterator<IFvData> it = request.iterator();
                while (it.hasNext()) {
                    IFvData item = it.next();
                    if (item instanceof FvDataList) {
                        // Items that are not lists are skipped, and |= keeps the flag true once
                        // any insert has worked.
                        inserted |= insertMessage((FvDataList) item, writableDatabase) != -1;
                    }
                }
                if (inserted) {
                    writableDatabase.setTransactionSuccessful();
                }
            } catch (Exception e) {
                Log.e(TAG, "onAlarmsReceivedReq: Failed to insert messages", e);
            } finally {
                writableDatabase.endTransaction();
            }
            sendPublicAppEventMessage("AlarmMgr", "Received", inserted ? "Success_IND" : "Failed_IND", new FvDataList.Builder("List").insertString("Ctx", request.getValueAsString("Ctx", "n/a")).toFvList());
        }
    }

    /**
     * Returns the new row id, or -1 when the type is not numeric, is not in the accepted list, or
     * the insert fails. A missing Type counts as 0, so such an alarm is stored only if 0 is
     * accepted.
     */
    private long insertMessage(FvDataList alarm, SQLiteDatabase database) {
        Integer type;
        String typeValue = alarm.getValueAsString("Type", String.valueOf(0));
        if (typeValue != null) {
            try {
                type = Integer.valueOf(typeValue);
            } catch (Exception unused) {
                type = null;
            }
        } else {
            type = null;
        }
        if (this.mAcceptedAlarmTypes != null && type != null && this.mAcceptedAlarmTypes.contains(type)) {
            long now = System.currentTimeMillis();
            ContentValues contentValues = new ContentValues();
            contentValues.put("Type", typeValue);
            // New alarms start as RECEIVED (1), the state the count view counts.
            contentValues.put("State", (Integer) DatabaseHelper.ALARM_STATE_RECEIVED);
            contentValues.put("CreationTime", Long.valueOf(now));
            contentValues.put("ModificationTime", Long.valueOf(now));
            contentValues.put("Asset", alarm.getValueAsString("Asset", null));
            contentValues.put("Content", alarm.getValueAsString("Content", null));
            // EventTime defaults to 0 but must otherwise parse as a long; a NumberFormatException
            // propagates into the caller's transaction.
            contentValues.put("EventTime", Long.valueOf(alarm.getValueAsString("EventTime", "0")));
            // UID is NOT NULL UNIQUE in the table. Without a DocContext list no UID is set and the
            // insert returns -1, and an alarm whose DocContext plus Content matches a stored one
            // also returns -1, so duplicates are dropped.
            FvDataList docContextList = alarm.getItem("DocContext", FvDataList.class);
            if (docContextList != null) {
                String docContext = FvDataXmlStreamer.streamLight(docContextList);
                contentValues.put("DocContext", docContext);
                // With no Content, string concatenation appends the text null, so the hash is
                // still computed.
                String uid = getMD5EncryptedString(docContext + alarm.getValueAsString("Content", null));
                contentValues.put("UID", uid);
                Log.d("Alarm.UID:", uid);
            }
            return database.insert("Alarm", null, contentValues);
        }
        return -1L;
    }

    /**
     * Returns the lowercase hex MD5 of the input's bytes in the platform default charset. If MD5
     * cannot be obtained, the input is returned unchanged.
     */
    private String getMD5EncryptedString(String input) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            Log.e(TAG, "Exception while encrypting to md5", e);
            return input;
        }
        byte[] bytes = input.getBytes();
        messageDigest.update(bytes, 0, bytes.length);
        // Signum 1 reads the digest as non-negative. toString(16) drops leading zeros, so a digest
        // starting with byte 0x0a gives 31 digits, and the loop below restores the first 0.
        String md5Hex = new BigInteger(1, messageDigest.digest()).toString(16);
        // left-pad to the full 32 hex digits
        while (md5Hex.length() < 32) {
            md5Hex = "0" + md5Hex;
        }
        return md5Hex;
    }

    /**
     * NewState Read maps to state 2 and AckSent to state 3; an empty or other value changes
     * nothing. A missing AlarmId or NewState throws FvDataException, which is only logged. An
     * Update IND is published only when updateAlarmState reports success.
     */
    private void onAlarmsSetStateReq(AppEvent appEvent) {
        if (appEvent.mData instanceof FvDataList) {
            try {
                FvDataList request = (FvDataList) appEvent.mData;
                String alarmId = request.findItemOrThrow("AlarmId", FvDataString.class).mValue;
                String newState = request.findItemOrThrow("NewState", FvDataString.class).mValue;
                Log.i(TAG, "SetStateReq Alarm - id: " + alarmId + " NewState: " + newState);
                if (!StringUtils.isEmpty(newState)) {
                    if (newState.equals("Read")) {
                        if (updateAlarmState(alarmId, DatabaseHelper.ALARM_STATE_READ)) {
                            sendPublicAppEventMessage("AlarmMgr", "Update", "IND", null);
                        }
                    } else if (newState.equals("AckSent") && updateAlarmState(alarmId, DatabaseHelper.ALARM_STATE_ACK_SENT)) {
                        sendPublicAppEventMessage("AlarmMgr", "Update", "IND", null);
                    }
                }
            } catch (FvDataException e) {
                Log.e(TAG, "onAlarmsSetReadReq", e);
            }
        }
    }

    /**
     * For AckSent, the row is looked up before any write, and a lookup that throws (no row, no
     * Type) aborts the update and returns false. Otherwise State and ModificationTime are written.
     * The method returns true even if no row has that ID, because the update count is not checked.
     */
    private boolean updateAlarmState(String alarmId, int newState) {
        SQLiteDatabase writableDatabase = this.mDbHelper.getWritableDatabase();
        try {
            if (newState == DatabaseHelper.ALARM_STATE_ACK_SENT) {
                FvDataList fvDataListQuery = DbToFv.query(writableDatabase, VIEW_ACKINFO_SQL, new String[]{alarmId}, "Alarms");
                String typeValue = fvDataListQuery.findItemOrThrow("row0/Type", FvDataString.class).getValue();
                // A null Type counts as 0, which needs no ack; a non-numeric Type throws
                // NumberFormatException and aborts the update.
                if (ackMsgRequiredOnAckState(typeValue != null ? Integer.parseInt(typeValue) : 0)) {
                    // A DocContext that is missing or not a list throws here and blocks the state
                    // change. Errors inside sendAckForAlarm are caught there, so a failed send
                    // does not.
                    fvDataListQuery.findItemOrThrow("row0/DocContext", FvDataList.class);
                    sendAckForAlarm(fvDataListQuery);
                }
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("State", Integer.valueOf(newState));
            contentValues.put("ModificationTime", Long.valueOf(System.currentTimeMillis()));
            writableDatabase.update("Alarm", contentValues, "ID=? ", new String[]{alarmId});
            return true;
        } catch (Exception e) {
            Log.e(TAG, "updateAlarmState", e);
            return false;
        }
    }

    /**
     * Deletes one alarm by AlarmId in a transaction and replies Success_IND or Failed_IND. A
     * payload that is not a list, or a missing AlarmId, gives Failed_IND. Deleting an ID with no
     * row still reports success.
     */
    private void onAlarmsDeleteReq(ETFMessage message, AppEvent appEvent) {
        SQLiteDatabase writableDatabase = this.mDbHelper.getWritableDatabase();
        writableDatabase.beginTransaction();
        boolean success = false;
        try {
            IFvData data = appEvent.mData;
            if (data instanceof FvDataList) {
                String alarmId = ((FvDataList) data).findItemOrThrow("AlarmId", FvDataString.class).mValue;
                Log.i(TAG, "Alarm to delete - id: " + alarmId);
                writableDatabase.execSQL(DELETE_SQL, new String[]{alarmId});
                success = true;
                writableDatabase.setTransactionSuccessful();
            }
        } catch (Exception e) {
            Log.e(TAG, "onAlarmsDeleteReq: Failed to delete alarm", e);
        } finally {
            writableDatabase.endTransaction();
        }
        sendReplyMessage(message, "AlarmMgr", "Delete", success ? "Success_IND" : "Failed_IND", null);
    }

    /**
     * Empties the Alarm table and always replies; Failed_IND is sent only if the delete throws.
     */
    private void onAlarmsDeleteAllReq(ETFMessage message) {
        SQLiteDatabase writableDatabase = this.mDbHelper.getWritableDatabase();
        writableDatabase.beginTransaction();
        boolean success = false;
        try {
            Log.i(TAG, "deleting all alarms");
            writableDatabase.delete("Alarm", null, null);
            success = true;
            writableDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "onAlarmsDeleteAllReq: Failed to delete all alarms", e);
        } finally {
            writableDatabase.endTransaction();
        }
        sendReplyMessage(message, "AlarmMgr", "DeleteAll", success ? "Success_IND" : "Failed_IND", null);
    }

    /**
     * Builds a Tokens list from the stored row plus the driver id and total distance, and passes
     * it with the DocContext to GatsMacroSender. Every failure, including a missing row field, is
     * logged only. Nothing is retried or reported back to updateAlarmState.
     */
    private void sendAckForAlarm(FvDataList alarmData) {
        try {
            if (alarmData == null) {
                throw new IllegalArgumentException("alarm data not found");
            }
            FvDataList docContext = alarmData.findItemOrThrow("row0/DocContext", FvDataList.class);
            FvDataString type = alarmData.findItemOrThrow("row0/Type", FvDataString.class);
            FvDataString asset = alarmData.findItemOrThrow("row0/Asset", FvDataString.class);
            FvDataString content = alarmData.findItemOrThrow("row0/Content", FvDataString.class);
            FvDataString creationTime = alarmData.findItemOrThrow("row0/CreationTime", FvDataString.class);
            FvDataList tokens = new FvDataList("Tokens");
            String driver1IdFromDataMgr = DriverIdHelper.getDriver1IdFromDataMgr();
            // An empty driver id is sent as unknown rather than left blank.
            if (StringUtils.isEmpty(driver1IdFromDataMgr)) {
                driver1IdFromDataMgr = "unknown";
            }
            // Total distance stays 0 unless DataMgr is registered and the signal is valid and
            // holds a float. The value is rounded up, so 1024.3 becomes 1025.
            String totalVehDist = "0";
            IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
            if (dataMgr != null) {
                Signal signal = dataMgr.getSignal("int_TotalVehDist");
                if (signal.getStatus() == SignalStatus.VALID && (signal.getValue() instanceof FvDataFloat)) {
                    FvDataFloat fvDataFloat = (FvDataFloat) signal.getValue();
                    totalVehDist = String.valueOf((long) Math.ceil(fvDataFloat.mValue));
                }
            }
            tokens.insertItem(new FvDataString("160", driver1IdFromDataMgr));
            tokens.insertItem(new FvDataString("165", totalVehDist));
            tokens.insertItem(new FvDataString("170", "Ack_AlarmType_" + type.getValue()));
            tokens.insertItem(new FvDataString("171", content.getValue()));
            tokens.insertItem(new FvDataString("172", asset.getValue()));
            tokens.insertItem(new FvDataString("174", creationTime.getValue()));
            tokens.insertItem(new FvDataString("240", ""));
            if (GatsMacroSender.sendGatsMessageToBackend(1L, 4L, "AlarmAck:", docContext, tokens)) {
                return;
            }
            Log.e(TAG, "sendAckForAlarm: sendGatsMessageToBackend() failed.");
        } catch (Exception e) {
            Log.e(TAG, "Unable to send Ack: " + e.getMessage());
        }
    }

    /**
     * Only types 1 and 7 send an ack when moved to AckSent; other types change state without one.
     */
    private boolean ackMsgRequiredOnAckState(int alarmType) {
        return alarmType == DatabaseHelper.ALARM_TYPE_COOLUNIT || alarmType == DatabaseHelper.ALARM_TYPE_IGURT;
    }
}
