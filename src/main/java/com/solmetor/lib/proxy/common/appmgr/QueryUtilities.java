/*
 * Builds request transactions for a TransactionManager and unpacks their replies, giving callers a
 * blocking or a two-step way to query. In the two-step form, a start method builds a Transaction
 * with one ActionFactory action and returns the Future from startTransactionWithFuture. The
 * matching extract method then blocks on that Future, checks the reply's "Status" value and pulls
 * a fixed path out of the reply. Blocking query methods just chain start and extract, so a caller
 * that wants to do other work while the request runs calls the two halves itself. Several change
 * and delete methods return only the Future, leaving the reply for the caller to read.
 */
package com.solmetor.lib.proxy.common.appmgr;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.transaction.Transaction;
import com.torlerel.rt.core.transaction.TransactionManager;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Stateless holder of static helpers; the only shared member is the log tag, so its methods can be
 * called from any thread without setup.
 */
public class QueryUtilities
{

    /**
     * Tag passed to every Trace.e call here, so all failures logged by the extract methods appear
     * under one name.
     */
    private static final String TAG = "QueryUtilities";

    /**
     * Checked failure used only by the signal queries; the other extract methods log and return
     * null instead of throwing.
     */
    public static class QueryFailedException extends Exception
    {

        public QueryFailedException(String message)
        {
            super(message);
        }

        /**
         * Keeps the underlying FvDataException, InterruptedException or ExecutionException as the
         * cause, so the original stack is not lost.
         */
        public QueryFailedException(String message, Exception cause)
        {
            super(message, cause);
        }
    }

    /**
     * Queries the tour view data
     * @param transactionManager
     * @param userId
     * @param tourJobNum
     */
    public static FvDataList queryTourView(TransactionManager transactionManager, int userId, String tourJobNum)
    {
        // Blocks the calling thread until the transaction completes, and returns null when it
        // fails for any of the reasons handled in extractTourView.
        return extractTourView(startQueryTourView(transactionManager, userId, tourJobNum));
    }

    public static Future<FvDataList> startQueryTourView(TransactionManager transactionManager, int userId, String tourJobNum)
    {
        // Only this request converts the user id to a decimal string (for example 42 becomes
        // "42"), because this factory method is called with a String while the others take the
        // int.
        Transaction ta = new Transaction.Builder()
                .setName("ResquestTour")
                .addAction(ActionFactory.createRequestTourViewAction(Integer.toString(userId), tourJobNum))
                .create();
        // The returned Future completes with the whole reply list, whose "Status" value and action
        // results extractTourView reads.
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    /**
     * Expects a Future from startQueryTourView, because the lookup path below starts with the
     * RequestTourView action; a Future from another request would miss that path and yield null.
     */
    public static FvDataList extractTourView(Future<FvDataList> future)
    {
        try
        {
            // get() waits with no timeout, so this call lasts as long as the transaction does.
            FvDataList data = future.get();
            // A reply with no "Status" value yields "", which is not "Success", so it takes the
            // failure branch and logs an empty status.
            String status = data.getValueAsString("Status", "");
            if (status.equals("Success"))
            {
                try
                {
                    // The result is a sub-list of the reply, not the whole reply; findItemOrThrow
                    // throws FvDataException when it can't return an FvDataList at this path.
                    data = data.findItemOrThrow("Actions/RequestTourView/Results/Orders-View-Update_IND/ViewData", FvDataList.class);
                    return data;
                }
                catch (FvDataException ex)
                {
                    // Does not return here; control falls out of both try blocks to the final
                    // return null.
                    Trace.e(TAG, "Could not find tour view", ex);
                }
            }
            else
            {
                Trace.e(TAG, "Transaction failed with status " + status);
            }
        }
        catch (InterruptedException | ExecutionException ex)
        {
            Trace.e(TAG, "Transaction failed", ex);
            return null;
        }
        // Reached after a non-success status or a missing path; together with the catch above, the
        // method has three failure routes that all return null.
        return null;
    }

    /**
     * Querys all messages
     * @param transactionManager
     * @param userId
     * @param tourJobNum
     * @param tourJobDC
     */
    public static FvDataList queryAllMessages(TransactionManager transactionManager, int userId, String tourJobNum, String tourJobDC)
    {
        FvDataList data;
        // Unlike most queries, this one has no separate start and extract pair: it builds, starts
        // and waits inline, so it always blocks the caller.
        Transaction ta = new Transaction.Builder()
                .setName("QueryAllMessages")
                .addAction(ActionFactory.createRequestAllMessagesAction(userId, tourJobNum, tourJobDC))
                .create();
        Future<FvDataList> future = transactionManager.startTransactionWithFuture(ta, null);
        try
        {
            // Same checks as the other extract methods: wait, compare "Status" with "Success",
            // then take the message list out of the RequestAllMessages result.
            data = future.get();
            String status = data.getValueAsString("Status", "");
            if (status.equals("Success"))
            {
                try
                {
                    // Returns the Messages node under the list, not the list itself; the tour job
                    // number and DC passed in only shape the request.
                    data = data.findItemOrThrow("Actions/RequestAllMessages/Results/Messages-View-All_IND/List/Messages", FvDataList.class);
                    return data;
                }
                catch (FvDataException ex)
                {
                    // Logs and falls through to the final return null, the same outcome as a
                    // failed status.
                    Trace.e(TAG, "Could not find messages", ex);
                }
            }
            else
            {
                Trace.e(TAG, "Transaction failed with status " + status);
            }
        }
        catch (InterruptedException | ExecutionException ex)
        {
            Trace.e(TAG, "Transaction failed", ex);
            return null;
        }
        return null;
    }

    /**
     * Queries received messages
     * @param transactionManager
     * @param userId
     */
    public static FvDataList queryReceivedMessages(TransactionManager transactionManager, int userId)
    {
        // Blocking form: starts the received-messages request and waits for its message list, or
        // gets null.
        return extractReceivedMessages(startQueryReceivedMessages(transactionManager, userId));
    }

    /**
     * Queries new received messages count
     * @param transactionManager
     * @param userId
     */
    public static FvDataList queryCntNewReceivedMessages(TransactionManager transactionManager, int userId)
    {
        // Blocking form for the count of new received messages; the result is still an FvDataList
        // taken from the reply, not a number.
        return extractCntNewReceivedMessages(startQueryCntNewReceivedMessages(transactionManager, userId));
    }

    /**
     * Pair with extractReceivedMessages; the Future can be held while other requests are started.
     */
    public static Future<FvDataList> startQueryReceivedMessages(TransactionManager transactionManager, int userId)
    {
        Transaction ta = new Transaction.Builder()
                .setName("QueryReceivedMessages")
                .addAction(ActionFactory.createRequestReceivedMessagesAction(userId))
                .create();
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    /**
     * Pair with extractCntNewReceivedMessages; the action built here names the path that method
     * looks up.
     */
    public static Future<FvDataList> startQueryCntNewReceivedMessages(TransactionManager transactionManager, int userId)
    {
        Transaction ta = new Transaction.Builder()
                .setName("QueryCntNewReceivedMessages")
                .addAction(ActionFactory.createRequestCntNewReceivedMessagesAction(userId))
                .create();
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    /**
     * Expects a Future from startQueryReceivedMessages; the path is tied to the
     * RequestReceivedMessages action.
     */
    public static FvDataList extractReceivedMessages(Future<FvDataList> future)
    {
        FvDataList data;
        try
        {
            data = future.get();
            String status = data.getValueAsString("Status", "");
            if (status.equals("Success"))
            {
                try
                {
                    // Takes the Messages node of the received view, so the caller gets the entries
                    // and not the surrounding list metadata.
                    data = data.findItemOrThrow("Actions/RequestReceivedMessages/Results/Messages-View-Received_IND/List/Messages", FvDataList.class);
                    return data;
                }
                catch (FvDataException ex)
                {
                    Trace.e(TAG, "Could not find messages", ex);
                }
            }
            else
            {
                Trace.e(TAG, "Transaction failed with status " + status);
            }
        }
        catch (InterruptedException | ExecutionException ex)
        {
            Trace.e(TAG, "Transaction failed", ex);
            return null;
        }
        return null;
    }

    /**
     * Expects a Future from startQueryCntNewReceivedMessages; any other reply lacks this action
     * path and yields null.
     */
    public static FvDataList extractCntNewReceivedMessages(Future<FvDataList> future)
    {
        FvDataList data;
        try
        {
            data = future.get();
            String status = data.getValueAsString("Status", "");
            if (status.equals("Success"))
            {
                try
                {
                    // Reads the same List/Messages shape as the received view, but under the
                    // ReceivedCntNew view of the count action.
                    data = data.findItemOrThrow("Actions/RequestCntNewReceivedMessages/Results/Messages-View-ReceivedCntNew_IND/List/Messages", FvDataList.class);
                    return data;
                }
                catch (FvDataException ex)
                {
                    Trace.e(TAG, "Could not find messages", ex);
                }
            }
            else
            {
                Trace.e(TAG, "Transaction failed with status " + status);
            }
        }
        catch (InterruptedException | ExecutionException ex)
        {
            Trace.e(TAG, "Transaction failed", ex);
            return null;
        }
        return null;
    }

    /**
     * Pair with extractCntNewReceivedAlarms; no blocking wrapper exists for alarms, so callers
     * always use the two steps.
     */
    public static Future<FvDataList> startQueryCntNewReceivedAlarms(TransactionManager transactionManager, int userId)
    {
        Transaction ta = new Transaction.Builder()
                .setName("QueryCntNewReceivedAlarms")
                .addAction(ActionFactory.createRequestCntNewReceivedAlarmsAction(userId))
                .create();
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    /**
     * Pair with extractReceivedAlarms.
     */
    public static Future<FvDataList> startQueryReceivedAlarms(TransactionManager transactionManager, int userId)
    {
        Transaction ta = new Transaction.Builder()
                .setName("QueryReceivedAlarms")
                .addAction(ActionFactory.createRequestReceivedAlarmsAction(userId))
                .create();
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    /**
     * Returns the raw Future with no extract partner here, so the caller must wait on it and check
     * the reply's status itself; the sql string is handed to ActionFactory unchanged.
     */
    public static Future<FvDataList> queryToggleLiftDataLock(TransactionManager transactionManager, int userId, String sql) {
        Transaction ta = new Transaction.Builder()
                .setName("queryToggleLiftDataLock")
                .addAction(ActionFactory.createRequestToggleLiftDataLock(userId, sql))
                .create();
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    /**
     * Same pattern as the lock toggle: one action built from the user id and the sql string, reply
     * left to the caller.
     */
    public static Future<FvDataList> queryDeleteAlarm(TransactionManager transactionManager, int userId, String sql) {
        Transaction ta = new Transaction.Builder()
                .setName("queryDeleteAlarm")
                .addAction(ActionFactory.createRequestDeleteAlarmAction(userId, sql))
                .create();
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    /**
     * Builds the delete-all request from the user id alone and returns its Future unread.
     */
    public static Future<FvDataList> queryDeleteAllAlarms(TransactionManager transactionManager, int userId) {
        Transaction ta = new Transaction.Builder()
                .setName("queryDeleteAllAlarms")
                .addAction(ActionFactory.createRequestDeleteAllAlarmsAction(userId))
                .create();
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    /**
     * Sends the target's global id and the new state together in one action; the reply is not
     * checked here.
     */
    public static Future<FvDataList> querySetAlarmState(TransactionManager transactionManager, int userId, String globalId, String newState) {
        Transaction ta = new Transaction.Builder()
                .setName("querySetAlarmState")
                .addAction(ActionFactory.createRequestSetAlarmStateAction(userId, globalId, newState))
                .create();
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    /**
     * Expects a Future from startQueryCntNewReceivedAlarms; failures are logged and reported as
     * null.
     */
    public static FvDataList extractCntNewReceivedAlarms(Future<FvDataList> future)
    {
        try
        {
            FvDataList data;
            data = future.get();
            String status = data.getValueAsString("Status", "");
            if (status.equals("Success"))
            {
                try
                {
                    // Takes the Alarms node under the AlarmMgr count view for this action.
                    data = data.findItemOrThrow("Actions/RequestCntNewReceivedAlarms/Results/AlarmMgr-View-ReceivedCntNew_IND/List/Alarms", FvDataList.class);
                    return data;
                }
                catch (FvDataException ex)
                {
                    Trace.e(TAG, "Could not find alarms", ex);
                }
            }
            else
            {
                Trace.e(TAG, "Transaction failed with status" + status);
            }
        }
        catch (InterruptedException | ExecutionException ex)
        {
            Trace.e(TAG, "Transaction failed", ex);
            return null;
        }
        return null;
    }

    /**
     * Expects a Future from startQueryReceivedAlarms; failures are logged and reported as null.
     */
    public static FvDataList extractReceivedAlarms(Future<FvDataList> future)
    {
        try
        {
            FvDataList data;
            data = future.get();
            String status = data.getValueAsString("Status", "");
            if (status.equals("Success"))
            {
                try
                {
                    // Same List/Alarms shape as the count query, under the Received view instead
                    // of ReceivedCntNew.
                    data = data.findItemOrThrow("Actions/RequestReceivedAlarms/Results/AlarmMgr-View-Received_IND/List/Alarms", FvDataList.class);
                    return data;
                }
                catch (FvDataException ex)
                {
                    Trace.e(TAG, "Could not find alarms", ex);
                }
            }
            else
            {
                Trace.e(TAG, "Transaction failed with status" + status);
            }
        }
        catch (InterruptedException | ExecutionException ex)
        {
            Trace.e(TAG, "Transaction failed", ex);
            return null;
        }
        return null;
    }

    /**
     * Pair with extractCntNewReceivedSysNotes.
     */
    public static Future<FvDataList> startQueryCntNewReceivedSysNotes(TransactionManager transactionManager, int userId)
    {
        Transaction ta = new Transaction.Builder()
                .setName("QueryCntNewReceivedSysNotes")
                .addAction(ActionFactory.createRequestCntNewReceivedSysNotesAction(userId))
                .create();
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    /**
     * Pair with extractReceivedSysNotes.
     */
    public static Future<FvDataList> startQueryReceivedSysNotes(TransactionManager transactionManager, int userId)
    {
        Transaction ta = new Transaction.Builder()
                .setName("QueryReceivedSysNotes")
                .addAction(ActionFactory.createRequestReceivedSysNotesAction(userId))
                .create();
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    /**
     * Returns the Future unread; the caller must check the reply's status to learn whether the
     * request succeeded.
     */
    public static Future<FvDataList> queryDeleteSysNote(TransactionManager transactionManager, int userId, String sql) {
        Transaction ta = new Transaction.Builder()
                .setName("queryDeleteSysNote")
                .addAction(ActionFactory.createRequestDeleteSysNoteAction(userId, sql))
                .create();
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    /**
     * Builds the delete-all request from the user id alone; the reply is not checked here.
     */
    public static Future<FvDataList> queryDeleteAllSysNotes(TransactionManager transactionManager, int userId) {
        Transaction ta = new Transaction.Builder()
                .setName("queryDeleteAllSysNotes")
                .addAction(ActionFactory.createRequestDeleteAllSysNotesAction(userId))
                .create();
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    /**
     * Changes the state of one entry picked by its global id; the reply is left to the caller.
     */
    public static Future<FvDataList> querySetSysNoteState(TransactionManager transactionManager, int userId, String globalId, String newState) {
        Transaction ta = new Transaction.Builder()
                .setName("querySetSysNoteState")
                .addAction(ActionFactory.createRequestSetSysNoteStateAction(userId, globalId, newState))
                .create();
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    /**
     * Like querySetSysNoteState, but picks entries by the sql string instead of one global id.
     */
    public static Future<FvDataList> querySetSysNoteStateAll(TransactionManager transactionManager, int userId, String sql, String newState) {
        Transaction ta = new Transaction.Builder()
                .setName("querySetSysNoteStateAll")
                .addAction(ActionFactory.createRequestSetSysNoteStateAllAction(userId, sql, newState))
                .create();
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    /**
     * Pair with extractIGurts.
     */
    public static Future<FvDataList> startQueryIGurts(TransactionManager transactionManager, int userId) {
        Transaction ta = new Transaction.Builder()
                .setName("QueryIGurts")
                .addAction(ActionFactory.createRequestIGurtsAction(userId))
                .create();
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    /**
     * Pair with extractLiftData.
     */
    public static Future<FvDataList> startQueryLiftData(TransactionManager transactionManager, int userId) {
        Transaction ta = new Transaction.Builder()
                .setName("QueryLiftData")
                .addAction(ActionFactory.createRequestLiftDataAction(userId))
                .create();
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    /**
     * Expects a Future from startQueryCntNewReceivedSysNotes; failures are logged and reported as
     * null.
     */
    public static FvDataList extractCntNewReceivedSysNotes(Future<FvDataList> future)
    {
        try
        {
            FvDataList data;
            data = future.get();
            String status = data.getValueAsString("Status", "");
            if (status.equals("Success"))
            {
                try
                {
                    // Takes the SysNotes node under the SysNotifications count view for this
                    // action.
                    data = data.findItemOrThrow("Actions/RequestCntNewReceivedSysNotes/Results/SysNotifications-View-ReceivedCntNew_IND/List/SysNotes", FvDataList.class);
                    return data;
                }
                catch (FvDataException ex)
                {
                    Trace.e(TAG, "Could not find SysNotes", ex);
                }
            }
            else
            {
                Trace.e(TAG, "Transaction failed with status " + status);
            }
        }
        catch (InterruptedException | ExecutionException ex)
        {
            Trace.e(TAG, "Transaction failed", ex);
            return null;
        }
        return null;
    }

    /**
     * Expects a Future from startQueryReceivedSysNotes; failures are logged and reported as null.
     */
    public static FvDataList extractReceivedSysNotes(Future<FvDataList> future)
    {
        try
        {
            FvDataList data;
            data = future.get();
            String status = data.getValueAsString("Status", "");
            if (status.equals("Success"))
            {
                try
                {
                    // Same List/SysNotes shape as the count query, under the Received view.
                    data = data.findItemOrThrow("Actions/RequestReceivedSysNotes/Results/SysNotifications-View-Received_IND/List/SysNotes", FvDataList.class);
                    return data;
                }
                catch (FvDataException ex)
                {
                    Trace.e(TAG, "Could not find SysNotes", ex);
                }
            }
            else
            {
                Trace.e(TAG, "Transaction failed with status " + status);
            }
        }
        catch (InterruptedException | ExecutionException ex)
        {
            Trace.e(TAG, "Transaction failed", ex);
            return null;
        }
        return null;
    }

    /**
     * Expects a Future from startQueryIGurts.
     */
    public static FvDataList extractIGurts(Future<FvDataList> future) {
        try
        {
            FvDataList data;
            data = future.get();
            String status = data.getValueAsString("Status", "");
            if (status.equals("Success"))
            {
                try
                {
                    // The path ends at List, so the caller gets the list node itself rather than
                    // one named child as in the message and alarm queries.
                    data = data.findItemOrThrow("Actions/RequestIGurts/Results/IGurtMgr-View-All_IND/List", FvDataList.class);
                    return data;
                }
                catch (FvDataException ex)
                {
                    Trace.e(TAG, "Could not find iGurts", ex);
                }
            }
            else
            {
                Trace.e(TAG, "Transaction failed with status " + status);
            }
        }
        catch (InterruptedException | ExecutionException ex)
        {
            Trace.e(TAG, "Transaction failed", ex);
            return null;
        }
        return null;
    }

    /**
     * Expects a Future from startQueryLiftData.
     */
    public static FvDataList extractLiftData(Future<FvDataList> future) {
        try
        {
            FvDataList data;
            data = future.get();
            String status = data.getValueAsString("Status", "");
            if (status.equals("Success"))
            {
                try
                {
                    // Like the IGurts lookup, returns the List node of the view itself.
                    data = data.findItemOrThrow("Actions/RequestLiftData/Results/LiftData-View-All_IND/List", FvDataList.class);
                    return data;
                }
                catch (FvDataException ex)
                {
                    Trace.e(TAG, "Could not find LiftData", ex);
                }
            }
            else
            {
                Trace.e(TAG, "Transaction failed with status " + status);
            }
        }
        catch (InterruptedException | ExecutionException ex)
        {
            Trace.e(TAG, "Transaction failed", ex);
            return null;
        }
        return null;
    }

    /**
     * Queries signal data
     *
     * @param signals Signals to query
     */
    public static FvDataList querySignals(String[] signals, TransactionManager transactionManager, int userId) throws QueryFailedException {
        // Unlike the other blocking queries, this never returns null for failure; each failure
        // reaches the caller as QueryFailedException.
        return extractSignals(startQuerySignals(signals, transactionManager, userId));
    }

    /**
     * Starts querying signal data
     *
     * @param signals Signals to query
     */
    public static Future<FvDataList> startQuerySignals(String[] signals, TransactionManager transactionManager, int userId) {
        // The signal names are passed together in one action, so one reply carries all requested
        // signals.
        Transaction ta = new Transaction.Builder()
                .setName("QuerySignals")
                .addAction(ActionFactory.createRequestSignalListAction(userId, signals))
                .create();
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    /**
     * Each failure route throws instead of logging, so a returned value is always the list found
     * at the signal path.
     */
    public static FvDataList extractSignals(Future<FvDataList> future) throws QueryFailedException
    {
        try
        {
            FvDataList data = future.get();
            String status = data.getValueAsString("Status", "");
            if (status.equals("Success"))
            {
                try
                {
                    // findItemOrThrow leaves data unchanged when it throws, which the catch below
                    // relies on.
                    data = data.findItemOrThrow("Actions/RequestSignalList/Results/Signals-Reply-ListInd/Signals", FvDataList.class);
                    return data;
                }
                catch (FvDataException ex)
                {
                    // data still holds the whole reply here, so the message shows what did arrive
                    // when the expected path is missing.
                    throw new QueryFailedException("Could not find data in transaction: " + data.toString(), ex);
                }
            }
            else
            {
                // The status text goes into the message; a reply without "Status" gives an empty
                // status here.
                throw new QueryFailedException("Transaction failed with status " + status);
            }
        }
        catch (InterruptedException | ExecutionException ex)
        {
            // Wraps interruption and execution failure alike, keeping the original exception as
            // the cause.
            throw new QueryFailedException("Transaction failed", ex);
        }
    }

    /**
     * The shipment list is handed to ActionFactory as given; pair with extractAddShipment to read
     * the import result.
     */
    public static Future<FvDataList> queryAddShipment(TransactionManager transactionManager, int userId, FvDataList shipmentList) {
        Transaction ta = new Transaction.Builder()
                .setName("queryAddShipment")
                .addAction(ActionFactory.createRequestAddShipmentAction(userId, shipmentList))
                .create();
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    /**
     * Expects a Future from queryAddShipment; failures are logged and reported as null.
     */
    public static FvDataList extractAddShipment(Future<FvDataList> future) {
        try
        {
            FvDataList data;
            data = future.get();
            String status = data.getValueAsString("Status", "");
            if (status.equals("Success"))
            {
                try
                {
                    // On success, returns the List from the import-success view of this action.
                    data = data.findItemOrThrow("Actions/RequestAddShipment/Results/Orders-Job-ImportSuccess_IND/List", FvDataList.class);
                    return data;
                }
                catch (FvDataException ex)
                {
                    Trace.e(TAG, "Could not find result", ex);
                }
            }
            else
            {
                Trace.e(TAG, "Transaction failed with status " + status);
            }
        }
        catch (InterruptedException | ExecutionException ex)
        {
            Trace.e(TAG, "Transaction failed", ex);
            return null;
        }
        return null;
    }

    /**
     * Pair with extractArchFinTour; the sql string goes to ActionFactory unchanged.
     */
    public static Future<FvDataList> queryArchFinTour(TransactionManager transactionManager, int userId, String sql) {
        Transaction ta = new Transaction.Builder()
                .setName("queryArchFinTour")
                .addAction(ActionFactory.createRequestArchFinTourAction(userId, sql))
                .create();
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    /**
     * Expects a Future from queryArchFinTour; failures are logged and reported as null.
     */
    public static FvDataList extractArchFinTour(Future<FvDataList> future) {
        try
        {
            FvDataList data;
            data = future.get();
            String status = data.getValueAsString("Status", "");
            if (status.equals("Success"))
            {
                try
                {
                    // The result is read from the Orders-Job-Delete view under this action's
                    // results.
                    data = data.findItemOrThrow("Actions/RequestArchFinTour/Results/Orders-Job-Delete_IND/List", FvDataList.class);
                    return data;
                }
                catch (FvDataException ex)
                {
                    Trace.e(TAG, "Could not find result", ex);
                }
            }
            else
            {
                Trace.e(TAG, "Transaction failed with status " + status);
            }
        }
        catch (InterruptedException | ExecutionException ex)
        {
            Trace.e(TAG, "Transaction failed", ex);
            return null;
        }
        return null;
    }

    /**
     * Uses the same factory call as queryChangeShipmentExtReq with null for the associated entity
     * name and values, so it sends the change without associated data.
     */
    public static Future<FvDataList> queryChangeShipmentReq(TransactionManager transactionManager, int userId,
                                    String shipment, String entityName) {
        Transaction ta = new Transaction.Builder()
                .setName("queryChangeShipment")
                .addAction(ActionFactory.createRequestChangeShipmentExtAction(userId, shipment, entityName, null, null))
                .create();
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    public static Future<FvDataList> queryChangeShipmentExtReq(TransactionManager transactionManager, int userId,
                                                            String shipment, String entityName, String assocEntityName,
                                                            FvDataList assocEntityValues) {
        // All three change methods name their transaction "queryChangeShipment"; none extracts the
        // reply, so callers read its status themselves.
        Transaction ta = new Transaction.Builder()
                .setName("queryChangeShipment")
                .addAction(ActionFactory.createRequestChangeShipmentExtAction(userId, shipment, entityName, assocEntityName,
                        assocEntityValues))
                .create();
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    public static Future<FvDataList> queryChangeJobExtReq(TransactionManager transactionManager, int userId,
                                                               String tourJobNo, String entityName,
                                                               FvDataList entityValues) {
        // Targets a tour job number instead of a shipment and passes the entity values list as
        // given.
        Transaction ta = new Transaction.Builder()
                .setName("queryChangeShipment")
                .addAction(ActionFactory.createRequestChangeJobExtAction(userId, tourJobNo, entityName,
                        entityValues))
                .create();
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    /**
     * Pair with extractShipmentById.
     */
    public static Future<FvDataList> startQueryShipmentById(TransactionManager transactionManager, int userId, String orderId) {
        Transaction ta = new Transaction.Builder()
                .setName("QueryShipmentById")
                .addAction(ActionFactory.createRequestShipmentById(userId, orderId))
                .create();
        return transactionManager.startTransactionWithFuture(ta, null);
    }

    /**
     * Expects a Future from startQueryShipmentById; failures are logged and reported as null.
     */
    public static FvDataList extractShipmentById(Future<FvDataList> future) {
        try
        {
            FvDataList data;
            data = future.get();
            String status = data.getValueAsString("Status", "");
            if (status.equals("Success"))
            {
                try
                {
                    // The action path is named RequestShipmentByIdList, not after the transaction
                    // name, and the method returns the Shipment node under the list.
                    data = data.findItemOrThrow("Actions/RequestShipmentByIdList/Results/Orders-Shipment-ViewById_IND/List/Shipment", FvDataList.class);
                    return data;
                }
                catch (FvDataException ex)
                {
                    // data still holds the whole reply here, so the log shows its full contents
                    // when the Shipment node is missing.
                    Trace.e(TAG, "Could not find data in transaction: " + data.toString(), ex);
                }
            }
            else
            {
                Trace.e(TAG, "Transaction failed with status " + status);
            }
        }
        catch (InterruptedException | ExecutionException ex)
        {
            Trace.e(TAG, "Transaction failed", ex);
            return null;
        }
        return null;
    }
}
