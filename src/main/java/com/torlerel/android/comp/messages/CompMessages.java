/*
 * Stores chat and extended messages in a local SQLite Message table and moves them between the UI
 * and the backend in response to app events. trigger routes each Messages or Comm event by element
 * and event name to a handler. Handlers read an FvDataList payload, work on the database of one
 * shared DatabaseHelper, and reply with the request's Ctx. Outgoing messages are inserted, given
 * an order id, handed to GatsMacroSender and marked queued. Comm Msg_IND events later set them to
 * sent or failed through updateMessageState, which also handles read marks and sends an
 * acknowledgement built from the DocContext stored at insertion.
 */
package com.torlerel.android.comp.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.torlerel.android.comp.picmgr.IPictureMgr;
import com.torlerel.android.util.DbToFv;
import com.torlerel.android.util.DriverIdHelper;
import com.torlerel.android.util.FvDataXmlStreamer;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.util.StringUtils;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Comp to receive, store, view, delete and send messages.
 * <p>
 * Messages are stored in the Message table.
 * <p>
 * Messages:View:All_REQ - query the conversation between two users and reply with Messages:View:All_IND
 * Messages:Received:REQ - store received messages
 * Messages:Send:REQ - store messages and send them to the backend
 * Messages:Send:Failed_IND - reply that a message couldn't be stored
 * Messages:Send:Success_IND - reply that a message has been stored and handed over for sending
 * <p>
 * UI informs the backend that a message has been read via SetRead request.
 */
public class CompMessages extends Component {
  private static final String TAG = "CompMessages";

  // handled trigger:
  // - Messages
  //  View:
  //      All_REQ: messages (types 1 and 3) between the given user and partner
  //      Received_REQ: received messages
  //      ReceivedCntNew_REQ: number of unread received messages
  //  Send:
  //      REQ: send messages to backend
  //  SendExt:
  //      REQ: send extended messages (and pictures) to backend
  //  Received:
  //      REQ: store all received messages in db
  //  Cleanup:
  //      REQ: clean up message db table (removes oldest messages)
  //  SetRead:
  //      REQ: mark a specific message as read and send an ack to the backend
  //  Delete:
  //      REQ: deletes selected messages
  //  DeleteAll:
  //      REQ: deletes all messages
  // - Comm:
  //      Msg_IND:
  //          Sent: message delivered -> update Message repository
  //          Failed: message delivery failed -> update Message repository

  private final DatabaseHelper mDbHelper;

  /**
   * Row count above which a Cleanup request trims the table. Only the excess rows are removed, so
   * the table is cut back to exactly this size.
   */
  private final static int MAX_NUM_ROWS = 10000;

  // Deletes the given number of oldest messages.
  private final static String CLEANUP_SQL =
      "delete from Message where id in (select id from Message order by CreationTime asc limit ? )";

  /**
   * The helper is kept for the whole life of the component and is closed only in onShutdown; every
   * handler gets its database from it.
   */
  public CompMessages(String name, Context context) {
    super(name);
    mDbHelper = new DatabaseHelper(context);
  }

  /**
   * Registers two subscriptions: one for Messages events and one for Comm Msg_IND events. Without
   * them, trigger never receives either kind of event.
   */
  @Override
  public void onLoad() {
    // filter to receive appevents from Ui
    Messaging.addSubscriber(1, new AppEventSubscriber("Messages", mCompId, 0L));
    // filter to receive appevents from FvCeiver
    Messaging.addSubscriber(1, new AppEventSubscriber("Comm", "Msg_IND", mCompId, 0L));
    Log.i(TAG, "loaded.");
  }

  @Override
  public void onShutdown() {
    mDbHelper.close();
  }

  @Override
  public void onTimer(int id) {
  }

  @Override
  public void trigger(ETFMessage msg) {
    // The payload is cast to AppEvent without a check, so this component expects only app events
    // from its subscriptions. Any service, element or event name not matched below is ignored, and
    // no reply is sent for it.
    AppEvent inMsg = (AppEvent) msg.getPayload();
    // handle appEvent msg
    if(inMsg.mService.equals("Messages")) {
      if (inMsg.mElement.equals("View")) {
        if (inMsg.mEvent.equals("All_REQ")) {
          onMessagesViewAllReq(msg, inMsg);
        }
        if (inMsg.mEvent.equals("Received_REQ")) {
          onMessagesViewReceivedReq(msg, inMsg);
        }
        if (inMsg.mEvent.equals("ReceivedCntNew_REQ")) {
          onMessagesViewReceivedCntNewReq(msg, inMsg);
        }

      // when sending a message, Ui will send REQ to CompMessages containing a FvDataList
      // containing all the the message attributes (context, type, sender, recipient, content, etc.)
      // CompMessages will write the message to db, forward it to the backend and reply
      // with Success_IND/Failed_IND
      } else if (inMsg.mElement.equals("Send")) {
        if (inMsg.mEvent.equals("REQ")) {
          onMessagesSendReq(msg, inMsg);
        }
        // extended version of send message
      } else if (inMsg.mElement.equals("SendExt")) {
        if (inMsg.mEvent.equals("REQ")) {
          onMessagesSendExtReq(msg, inMsg);
        }
      // received messages are written to db, the sender gets Success_IND/Failed_IND
      } else if (inMsg.mElement.equals("Received")) {
        if (inMsg.mEvent.equals("REQ")) {
          onMessagesReceivedReq(msg, inMsg);
        }
      } else if (inMsg.mElement.equals("SetRead")) {
        if (inMsg.mEvent.equals("REQ")) {
          // called by Ui to inform backend that the message has been read.
          onMessagesSetReadReq(inMsg);
        }
      } else if (inMsg.mElement.equals("Cleanup")) {
        // remove oldest messages, when max num rows is reached.
        if (inMsg.mEvent.equals("REQ")) {
          onMessagesCleanupReq(msg);
        }
      }
      else if(inMsg.mElement.equals("Delete")){
        if (inMsg.mEvent.equals("REQ")) {
          onMessagesDeleteReq(inMsg);
        }
      }
      else if(inMsg.mElement.equals("DeleteAll")){
        if(inMsg.mEvent.equals("REQ")){
          onMessagesDeleteAllReq();
        }
      }
      // Returning here keeps a Messages event from also being tested against the Comm branch
      // below.
      return;
    }

    // handle Msg_Ind from FVCeiver
    // Message state must be updated in db.
    if(inMsg.mService.equals("Comm")){
      if (inMsg.mElement.equals("Msg_IND")) {
        if (inMsg.mEvent.equals("Sent")) {
          onCommMsgSentInd(inMsg);
        }
        else if (inMsg.mEvent.equals("Failed")) {
          onCommMsgFailedInd(inMsg);
        }
      }
      return;
    }
  }

  /**
   * Replies with All_IND holding the echoed Ctx (or "n/a") and the query result under the name
   * "Messages". The same two ids fill both directions of the query's sender/recipient test.
   */
  private void onMessagesViewAllReq(ETFMessage msg, AppEvent inMsg){
    if (!(inMsg.mData instanceof FvDataList)) return;
    FvDataList listIn = (FvDataList) inMsg.mData;

    // needs id of driver/recipient logged in. Comes from Ui.
    SQLiteDatabase db = mDbHelper.getWritableDatabase();

    // Missing User or Partner entries fall back to the literal defaults shown, so the query still
    // runs with those values.
    final String driverId = listIn.getValueAsString("User", "99");
    final String recipientId = listIn.getValueAsString("Partner", "1");
    String[] selArgs = {driverId, recipientId};

    FvDataList listOut = new FvDataList("List");
    listOut.insertItem(new FvDataString("Ctx", listIn.getValueAsString("Ctx", "n/a")));
    listOut.insertItem(DbToFv.query(db, VIEW_ALL_SQL, selArgs, "Messages"));
    sendReplyMessage(msg, "Messages", "View", "All_IND", listOut);
  }

  /**
   * Replies with Received_IND. The Type defaults to the chat type and the row limit defaults to
   * "10"; both are bound as strings into VIEW_RECEIVED_SQL.
   */
  private void onMessagesViewReceivedReq(ETFMessage msg, AppEvent inMsg) {
    if (!(inMsg.mData instanceof FvDataList)) return;
    FvDataList listIn = (FvDataList) inMsg.mData;

    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    final String type = listIn.getValueAsString("Type", String.valueOf(DatabaseHelper.MESSAGE_TYPE_CHAT));
    final String limit = listIn.getValueAsString("Limit", "10");
    String[] selArgs = {type, limit};
    FvDataList listOut = new FvDataList("List");
    listOut.insertItem(new FvDataString("Ctx", listIn.getValueAsString("Ctx", "n/a")));
    listOut.insertItem(DbToFv.query(db, VIEW_RECEIVED_SQL, selArgs, "Messages"));

    sendReplyMessage(msg, "Messages", "View", "Received_IND", listOut);
  }

  /**
   * Replies with ReceivedCntNew_IND, whose "Messages" item holds the single cnt row produced by
   * VIEW_RECEIVED_CNTNEW_SQL for the requested Type.
   */
  private void onMessagesViewReceivedCntNewReq(ETFMessage msg, AppEvent inMsg) {
    if (!(inMsg.mData instanceof FvDataList)) return;
    FvDataList listIn = (FvDataList) inMsg.mData;

    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    final String type = listIn.getValueAsString("Type", String.valueOf(DatabaseHelper.MESSAGE_TYPE_CHAT));
    String[] selArgs = {type};
    FvDataList listOut = new FvDataList("List");
    listOut.insertItem(new FvDataString("Ctx", listIn.getValueAsString("Ctx", "n/a")));
    listOut.insertItem(DbToFv.query(db, VIEW_RECEIVED_CNTNEW_SQL, selArgs, "Messages"));

    sendReplyMessage(msg, "Messages", "View", "ReceivedCntNew_IND", listOut);
  }

  /**
   * Each list item in the request becomes its own transaction and its own reply, so one bad item
   * does not undo the others. For example, a request with three messages yields three Send
   * replies.
   */
  private void onMessagesSendReq(ETFMessage msg, AppEvent inMsg) {
    if (!(inMsg.mData instanceof FvDataList)) return;
    // get send messages from outgoing msgs request
    FvDataList listIn = (FvDataList) inMsg.mData;
    // iterate through messages
    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    for (IFvData data : listIn) {
      db.beginTransaction();
      try {
        // The finally block still ends the transaction opened for this item. A non-list item
        // therefore gets no reply and leaves nothing behind.
        if (!(data instanceof FvDataList)) continue;

        // message is stored with state 10 and default type 1
        long rowId = insertMessage((FvDataList) data, db, DatabaseHelper.MESSAGE_STATE_INITIAL, DatabaseHelper.MESSAGE_TYPE_CHAT);
        // insertMessage returns -1 when the insert failed. In that case the transaction is not
        // marked successful, endTransaction rolls it back, and the reply is Failed_IND.
        if (rowId!=-1){
          // derive order ID from current time and row id and store in db row
          long orderId = createOrderId(rowId);
          ContentValues values = new ContentValues();
          values.put("OrderId", orderId);
          // The order id can only be computed after the insert, because it uses the new row id.
          // That is why it is written in a second update inside the same transaction.
          db.update("Message", values, "ID=?", new String[]{String.valueOf(rowId)});

          // send stored message to Backend
          sendMessageToBackend((FvDataList) data, "Messages:" + rowId, orderId, db);
          // The commit happens even when the backend hand-over fails. The row then keeps its
          // initial state and the reply is still Success_IND.
          db.setTransactionSuccessful();
        }

        FvDataList listOut = new FvDataList.Builder("List")
            .insertString("Ctx", listIn.getValueAsString("Ctx", "n/a"))
            .toFvList();
        // If an exception escapes before this point, only the log entry below records it and no
        // reply is sent for that item.
        sendReplyMessage(msg, "Messages", "Send", rowId != -1 ? "Success_IND" : "Failed_IND",
            listOut);
      } catch (Exception e) {
        Log.e(TAG, "onMessagesSendReq: Failed to insert messages", e);
      } finally {
        db.endTransaction();
      }
    }
  }

  /**
   * Works like onMessagesSendReq, but stores the extended message type, sends the message through
   * sendExtMessageToBackend, and can trigger a picture upload. PicMgr is looked up once for the
   * whole request.
   */
  private void onMessagesSendExtReq(ETFMessage msg, AppEvent inMsg) {
    if (!(inMsg.mData instanceof FvDataList)) return;
    FvDataList listIn = (FvDataList) inMsg.mData;

    IPictureMgr picMgr = (IPictureMgr)com.torlerel.rt.core.Runtime.getComponent("PicMgr");

    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    for (IFvData data : listIn) {
      db.beginTransaction();
      try {
        if (!(data instanceof FvDataList)) continue;

        long rowId = insertMessage((FvDataList) data, db, DatabaseHelper.MESSAGE_STATE_INITIAL, DatabaseHelper.MESSAGE_TYPE_EXT_MESSAGE);
        if (rowId!=-1) {
          // derive order ID from current time and row id and store in db row
          long orderId = createOrderId(rowId);
          ContentValues values = new ContentValues();
          values.put("OrderId", orderId);
          db.update("Message", values, "ID=?", new String[]{String.valueOf(rowId)});

          // send stored message to Backend
          sendExtMessageToBackend((FvDataList) data, "Messages:" + rowId, orderId, db);

          // send pictures
          String pictureFilter = ((FvDataList) data).getValueAsString("RefIdFilter", "");
          // Pictures are requested only when PicMgr exists and the message carries a non-empty
          // RefIdFilter. This happens before the transaction commits.
          if(picMgr != null && !StringUtils.isEmpty(pictureFilter)){
            picMgr.sendPictures(pictureFilter);
          }

          db.setTransactionSuccessful();
        }

        // send response
        FvDataList listOut = new FvDataList.Builder("List")
            .insertString("Ctx", listIn.getValueAsString("Ctx", "n/a"))
            .toFvList();
        sendReplyMessage(msg, "Messages", "Send", rowId != -1 ? "Success_IND" : "Failed_IND",
            listOut);
      } catch (Exception e) {
        Log.e(TAG, "onMessagesSendReq: Failed to insert messages", e);
      } finally {
        db.endTransaction();
      }
    }
  }

  /**
   * Sends the Content text as ISO-8859-1 bytes in an FvDataArray. The context "Messages:<row id>"
   * comes back later in Comm Msg_IND events, which is how onCommMsgSentInd and onCommMsgFailedInd
   * find the row.
   */
  private void sendMessageToBackend(FvDataList data, String fvceiverMessageCtx, long orderId, SQLiteDatabase db) {
    boolean sendSuccess = false;
    try {
      FvDataArray fvData = new FvDataArray("Content", data.getValueAsString("Content", "").getBytes("ISO-8859-1"));
      // An UnsupportedEncodingException leaves sendSuccess false, so the row is not marked queued
      // and the error is logged.
      sendSuccess = GatsMacroSender.sendGatsMessageToBackend(0L, 7L, fvceiverMessageCtx, 1, orderId, fvData);
    } catch (UnsupportedEncodingException e) {
    }

    if (sendSuccess) {
      ContentValues values = new ContentValues();
      // message is handed over to the client (update state from outbox-created to outbox-sent)
      values.put("State", DatabaseHelper.MESSAGE_STATE_QUEUED);
      // the context is "Messages:<row id>"
      db.update("Message", values, "ID=?", new String[]{fvceiverMessageCtx.split(":")[1]});
    } else {
      Log.e(TAG, "sendMessageToBackend: sendGatsMessageToBackend() failed.");
    }
  }

  /**
   * Builds a "Tokens" list for the backend instead of a byte array. It holds the driver id, the
   * total vehicle distance and the message content, under the keys shown. Any exception while
   * building or sending counts as a failed hand-over.
   */
  private void sendExtMessageToBackend(FvDataList data, String fvceiverMessageCtx, long orderId, SQLiteDatabase db) {
    boolean sendSuccess;
    try {
      FvDataList fvDataList = new FvDataList("Tokens");
      String driver1Id = DriverIdHelper.getDriver1IdFromDataMgr();
      if (StringUtils.isEmpty(driver1Id)) {
        // send fake unknown driver id to backend
        driver1Id = "unknown";
      }
      // The distance stays "0" unless DataMgr exists and the signal is valid and holds a float. In
      // that case it is rounded up to a whole number; for example, 1234.2 becomes "1235".
      String totalVehDist = "0";
      IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
      if (dataMgr != null) {
        Signal sig = dataMgr.getSignal("int_TotalVehDist");
        if(sig.getStatus() == SignalStatus.VALID && sig.getValue() instanceof FvDataFloat){
          totalVehDist = String.valueOf((long)Math.ceil(((FvDataFloat)sig.getValue()).mValue));
        }
      }
      fvDataList.insertItem(new FvDataString("160", driver1Id));
      fvDataList.insertItem(new FvDataString("165", totalVehDist));
      fvDataList.insertItem(new FvDataString("170", data.getValueAsString("Content", "")));
      sendSuccess = GatsMacroSender.sendGatsMessageToBackend(130L, 7L, fvceiverMessageCtx, 1, orderId, fvDataList);
      Log.d(TAG, "sendExtMessageToBackend: send m130 success:" + sendSuccess);
    } catch (Exception e) {
      sendSuccess = false;
    }

    if (sendSuccess) {
      ContentValues values = new ContentValues();
      values.put("State", DatabaseHelper.MESSAGE_STATE_QUEUED);
      // the context is "Messages:<row id>"
      db.update("Message", values, "ID=?", new String[]{fvceiverMessageCtx.split(":")[1]});
    } else {
      Log.e(TAG, "sendExtMessageToBackend: sendGatsMessageToBackend() failed.");
    }
  }

  /**
   * Unlike the send handlers, all received messages share one transaction and get one reply for
   * the whole request.
   */
  private void onMessagesReceivedReq(ETFMessage msg, AppEvent inMsg) {
    if (!(inMsg.mData instanceof FvDataList)) return;
    FvDataList listIn = (FvDataList) inMsg.mData;

    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    boolean sendSuccess = false;
    db.beginTransaction();
    try {
      // each messages component contains 0 or more messages
      for (IFvData data : listIn) {

        if(!(data instanceof FvDataList))
          continue;

        FvDataList messageObj = (FvDataList)data;

        // succeeds if at least one message could be stored
        sendSuccess = insertMessage(messageObj, db, DatabaseHelper.MESSAGE_STATE_RECEIVED, DatabaseHelper.MESSAGE_TYPE_CHAT) != -1 || sendSuccess;
      }
      if (sendSuccess) {
        db.setTransactionSuccessful();
      }
    } catch (Exception e) {
      Log.e(TAG, "onMessagesReceivedReq: Failed to insert messages", e);
      // An exception rolls back every message of the request, including ones already inserted, and
      // the reply becomes Failed_IND.
      sendSuccess = false;
    } finally {
      // will rollback transaction when setTransactionSuccessful is not explicitely called before.
      db.endTransaction();
    }

    // tell the sender whether the messages were stored
    FvDataList listOut = new FvDataList.Builder("List")
        .insertString("Ctx", listIn.getValueAsString("Ctx", "n/a"))
        .toFvList();
    sendReplyMessage(msg, "Messages", "Received", sendSuccess ? "Success_IND" : "Failed_IND",
        listOut);
  }

  /**
   * Returns the new row id, or -1 when SQLiteDatabase.insert fails. Type is stored from the
   * message or from the given default. Creation and modification time start equal. A missing
   * Sender, Recipient or Content is stored as null.
   */
  private long insertMessage(FvDataList data, SQLiteDatabase db, int initState, int defaultMessageType) {
    long now = System.currentTimeMillis();
    ContentValues values = new ContentValues();
    values.put("Type", data.getValueAsString("Type", String.valueOf(defaultMessageType)));
    values.put("State", initState);
    values.put("CreationTime", now);
    values.put("ModificationTime", now);
    values.put("Sender", data.getValueAsString("Sender", null));
    values.put("Recipient", data.getValueAsString("Recipient", null));
    FvDataList docContextData = data.getItem("DocContext", FvDataList.class);
    if (docContextData != null) {
      // DocContext is kept as light XML so that updateMessageState can rebuild it later for the
      // read acknowledgement. Messages without it cannot be acknowledged.
      values.put("DocContext", FvDataXmlStreamer.streamLight(docContextData));
    }
    values.put("Content", data.getValueAsString("Content", null));

    return db.insert("Message", null, values);
  }

  /**
   * Combines the time in seconds, shifted left 8 bits, with the low 8 bits of the row id. The
   * result is masked to 31 bits and bit 31 is then set, because & binds tighter than |. Example:
   * time 1000 s and row 300 give 256000 + 44 = 256044, and OR 0x80000000 gives 2147739692.
   */
  private long createOrderId(long rowId) {
    long orderTime = System.currentTimeMillis() / 1000; // convert ms to s
    return ((orderTime << 8) + (rowId & 0xff)) & 0x7fffffffL | 0x80000000L;
  }

  /**
   * The request must contain a "MessageId" string. If it is missing, findItemOrThrow raises
   * FvDataException, which is logged, and nothing is updated.
   */
  private void onMessagesSetReadReq(AppEvent inMsg) {
    if (!(inMsg.mData instanceof FvDataList)) return;
    FvDataList listIn = (FvDataList)inMsg.mData;
    try {
      FvDataString messageId = listIn.findItemOrThrow("MessageId", FvDataString.class);

      Log.i(TAG, "Message read - id: " + messageId.mValue);

      // Update IND is published only when a row actually changed state. Marking an already read
      // message again sends neither the event nor a second acknowledgement.
      if (updateMessageState(messageId.mValue, DatabaseHelper.MESSAGE_STATE_READ)) {
        sendPublicAppEventMessage("Messages", "Update", "IND", null);
      }
    } catch(FvDataException e) {
      Log.e(TAG, "onMessagesSetReadReq", e);
    }
  }

  /**
   * Counting and deleting run in one transaction. The reply has no payload, and it is Success_IND
   * even when no rows needed to be removed.
   */
  private void onMessagesCleanupReq(ETFMessage msg) {
    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    boolean successful = false;
    db.beginTransaction();
    try {
      int numRows = getNumRows(db);
      Log.i(TAG, "onMessagesCleanupReq: table size: " + numRows);
      if (numRows > MAX_NUM_ROWS) {
        // Example: 10250 rows give 250 to delete, and CLEANUP_SQL removes the 250 rows with the
        // oldest CreationTime.
        int numMessagesToDelete = numRows - MAX_NUM_ROWS;
        Log.i(TAG, "onMessagesCleanupReq: num rows to delete: " + numMessagesToDelete);
        db.execSQL(CLEANUP_SQL, new Object[]{numMessagesToDelete});
      } else {
        Log.i(TAG, "onMessagesCleanupReq: no cleanup");
      }
      successful = true;
      db.setTransactionSuccessful();
    } catch (Exception e) {
      Log.e(TAG, "onMessagesCleanupReq: Failed to cleanup messages", e);
    } finally {
      db.endTransaction();
    }
    sendReplyMessage(msg, "Messages", "Cleanup", successful ? "Success_IND" : "Failed_IND", null);
  }

  /**
   * Returns 0 when the count query yields no row. The cursor is closed on every path, including
   * the early return.
   */
  private int getNumRows(SQLiteDatabase db) {
    Cursor cursor = db.rawQuery("select count(id) from Message", null);
    try {
      if (cursor.moveToFirst()) {
        return cursor.getInt(0);
      }
      return 0;
    } finally {
      cursor.close();
    }
  }

  /**
   * Collects only direct string items named "MessageId" and deletes those ids in one statement. No
   * reply is sent, and failures are only logged.
   */
  private void onMessagesDeleteReq(AppEvent inMsg){
    FvDataList listIn = (FvDataList)inMsg.mData;
    List<String> delMessages = new ArrayList<>();
    for(IFvData data : listIn){
      if(data instanceof FvDataString && data.getFeature().equals("MessageId")){
        delMessages.add(((FvDataString) data).mValue);
      }
    }

    String[] stringArrayType = new String[0];

    String[] args = delMessages.toArray(stringArrayType);
    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    db.beginTransaction();
    try {
      // Builds one "?" per id, for example "?,?,?" for three ids, so that the ids are bound as
      // arguments and not joined into the SQL text.
      String placeholders = TextUtils.join(",", Collections.nCopies(args.length, "?"));
      db.delete("Message", "id in (" + placeholders + ")", args);
      db.setTransactionSuccessful();
    } catch (Exception e) {
      Log.e(TAG, "onMessagesCleanupReq: Failed to cleanup messages", e);
    } finally {
      db.endTransaction();
    }
  }

  /**
   * A null where clause removes every row of the Message table in one transaction. No reply is
   * sent.
   */
  private void onMessagesDeleteAllReq(){
    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    db.beginTransaction();
    try {
      db.delete("Message", null, null);
      db.setTransactionSuccessful();
    } catch (Exception e) {
      Log.e(TAG, "onMessagesCleanupReq: Failed to cleanup all messages", e);
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Only contexts that begin with "Messages:" belong to this component; contexts of any other form
   * are ignored. The part after the colon is the row id set in the send handlers.
   */
  private void onCommMsgSentInd(AppEvent inMsg) {
    if (!(inMsg.mData instanceof FvDataList)) return;
    FvDataList listIn = (FvDataList)inMsg.mData;
    try {
      FvDataString serviceCtx = listIn.findItemOrThrow("ServiceData/Ctx", FvDataString.class);
      if (!serviceCtx.mValue.startsWith("Messages:")) {
        return;
      }
      String rowId = serviceCtx.mValue.split(":")[1];
      Log.i(TAG, "Message sent - ctx: " + serviceCtx.mValue);

      if (updateMessageState(rowId, DatabaseHelper.MESSAGE_STATE_SENT)) {
        sendPublicAppEventMessage("Messages", "Update", "IND", null);
      }
    } catch(FvDataException e) {
      Log.e(TAG, "onCommMsgSentInd", e);
    }
  }

  /**
   * Mirrors onCommMsgSentInd but sets the failed state. Observers again learn of the change only
   * through the public Update IND event.
   */
  private void onCommMsgFailedInd(AppEvent inMsg) {
    if (!(inMsg.mData instanceof FvDataList)) return;
    FvDataList listIn = (FvDataList)inMsg.mData;

    try {
      FvDataString serviceCtx = listIn.findItemOrThrow("ServiceData/Ctx", FvDataString.class);
      if (!serviceCtx.mValue.startsWith("Messages:")) {
        return;
      }
      String rowId = serviceCtx.mValue.split(":")[1];

      Log.i(TAG, "Message send failed - ctx: " + serviceCtx.mValue);

      if (updateMessageState(rowId, DatabaseHelper.MESSAGE_STATE_FAILED)) {
        sendPublicAppEventMessage("Messages", "Update", "IND", null);
      }
    } catch(FvDataException e) {
      Log.e(TAG, "onCommMsgFailedInd", e);
    }
  }

  /**
   * Returns true only if a row with this id exists and is not already in newState. This makes
   * repeated indications for the same state do nothing. The update runs outside any transaction.
   */
  private boolean updateMessageState(String rowId, int newState) {
    // query from db
    SQLiteDatabase db = mDbHelper.getWritableDatabase();
    String selection = "ID=? and State<>?";
    String[] selectionArgs = { rowId, String.valueOf(newState) };
    Cursor cursor = db.query("Message", new String[]{"ID", "DocContext"}, selection, selectionArgs, null, null, null);
    try {
      if (cursor.moveToFirst()) {
        // update state
        ContentValues values = new ContentValues();
        values.put("State", newState);
        values.put("ModificationTime", System.currentTimeMillis());
        db.update("Message", values, "ID=?", new String[] {rowId});

        // read messages are acknowledged to the backend
        if (newState == DatabaseHelper.MESSAGE_STATE_READ) {
          int docCtxIdx = cursor.getColumnIndex("DocContext");
          final IFvData docContext;
          if (!cursor.isNull(docCtxIdx)) {
            String docContextStr = cursor.getString(docCtxIdx);
            docContext = FvDataXmlStreamer.unstreamLight(new StringReader(docContextStr));
          } else
            docContext = null;
          sendAckForMessage("MessageAck:" + rowId, docContext);
        }
        return true;
      } else {
        Log.w(TAG, "No Message found in Message table for ID: " + rowId + " and state: " + newState);
      }
    } finally {
      cursor.close();
    }

    return false;
  }

  /**
   * A missing or non-list DocContext throws inside the try and is only logged, so no
   * acknowledgement is sent. The read state already written stays in place either way, since this
   * method is called after the update.
   */
  private void sendAckForMessage(String ctx, IFvData docContext) {
    try {
      if (!(docContext instanceof FvDataList))
        throw new IllegalArgumentException("GATS Context not found");

      FvDataList fvDataList = new FvDataList("Tokens");
      String driver1Id = DriverIdHelper.getDriver1IdFromDataMgr();
      if (StringUtils.isEmpty(driver1Id)) {
        // send fake unknown driver id to backend
        driver1Id = "unknown";
      }
      // Same distance rule as in sendExtMessageToBackend: "0" unless a valid float signal is
      // present, otherwise rounded up to a whole number.
      String totalVehDist = "0";
      IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
      if (dataMgr != null) {
        Signal sig = dataMgr.getSignal("int_TotalVehDist");
        if(sig.getStatus() == SignalStatus.VALID && sig.getValue() instanceof FvDataFloat){
          totalVehDist = String.valueOf((long)Math.ceil(((FvDataFloat)sig.getValue()).mValue));
        }
      }
      fvDataList.insertItem(new FvDataString("160", driver1Id));
      fvDataList.insertItem(new FvDataString("165", totalVehDist));
      fvDataList.insertItem(new FvDataString("240", ""));
      if (!GatsMacroSender.sendGatsMessageToBackend(1L, 4L, ctx, (FvDataList)docContext, fvDataList)) {
        Log.e(TAG, "sendAckForMessage: sendGatsMessageToBackend() failed.");
      }
    } catch (Exception e) {
      Log.e(TAG, "Unable to send Ack: " + e.getMessage());
    }
  }

  // latest 100 messages (types 1 and 3) between two users, in ascending order
  static final String VIEW_ALL_SQL =
    "select * from (select ID,Type,Recipient,Sender,State,Content,CreationTime" +
    " from Message" +
    " where (Type=" + String.valueOf(DatabaseHelper.MESSAGE_TYPE_CHAT) + " or Type=" + String.valueOf(DatabaseHelper.MESSAGE_TYPE_EXT_MESSAGE) +
    ")and ((Sender=?1 and Recipient=?2)" +
    " or (Sender=?2 and Recipient=?1))" +
    " order by CreationTime" +
    " desc limit 100)" +
    " order by CreationTime asc";

  /**
   * Lists the newest rows of the given Type whose State is 1 or 2, up to the bound limit. Both
   * arguments are passed as strings from the handler.
   */
  static final String VIEW_RECEIVED_SQL =
      "select ID,Recipient,Sender,State,Content,CreationTime" +
          " from Message" +
          " where Type=?" +
          " and (State=1" +
          " or State=2)" +
          " order by CreationTime" +
          " desc limit ?";

  /**
   * Yields one row with a single column named cnt, the number of rows of the given Type with State
   * 1.
   */
  static final String VIEW_RECEIVED_CNTNEW_SQL =
      "select count (*) as cnt" +
          " from Message" +
          " where Type=?" +
          " and State=1";
}
