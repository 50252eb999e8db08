/*
 * Keeps a registry of transactions and forwards events, timer ticks and cancel requests to them,
 * with every public method synchronized on the manager. A transaction is added when started and
 * removed only by onTimer once it has stopped running, so finished transactions stay in the list
 * until the next tick; the lookups still skip them because each also checks isRunning().
 */
package com.torlerel.rt.core.transaction;

import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;

public class TransactionManager {
    private final List<Transaction> mTransactions = new LinkedList<>();
    
    public synchronized void startTransaction(Transaction t, FvDataList parameters) {
        if (t != null) {
            // Restarting a registered transaction does not add it a second time.
            if (!mTransactions.contains(t)) {
                mTransactions.add(t);
            }
            t.start(parameters);
        }
    }

    public synchronized Future<FvDataList> startTransactionWithFuture(Transaction t, FvDataList parameters) {
        if (t != null) {
            if (!mTransactions.contains(t)) {
                mTransactions.add(t);
            }
            return t.startWithFuture(parameters);
        }
        // Returns null when no transaction is given.
        return null;
    }

    public synchronized void onResult(AppEvent result) {
        // A snapshot is iterated so that a callback re-entering the manager on the same thread,
        // such as a listener starting another transaction, does not change the list being walked.
        Transaction[] transactions = new Transaction[mTransactions.size()];
        transactions = mTransactions.toArray(transactions);
        for (Transaction t : transactions) {
            t.onResult(result);
        }
    }

    public synchronized void onTimer(int elapsedMs) {
        // Iterating over a copy lets stopped transactions be removed from mTransactions inside the
        // loop.
        Iterator<Transaction> iter = new LinkedList<>(mTransactions).iterator();
        while (iter.hasNext()) {
            Transaction t = iter.next();
            if (t.isRunning()) {
                t.onTimer(elapsedMs);
            } else {
                // A transaction stopped by success, failure, timeout or cancel is pruned here on
                // the next tick.
                mTransactions.remove(t);
            }
        }
    }

    public synchronized boolean isTransactionRunning(String transactionName) {
        for (Transaction t : mTransactions) {
            if (t.getName().equals(transactionName) && t.isRunning()) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isTransactionGroupRunning(String transactionGroup) {
        for (Transaction t : mTransactions) {
            if (t.getGroup().equals(transactionGroup) && t.isRunning()) {
                return true;
            }
        }
        return false;
    }

    public synchronized Transaction getRunningTransaction(String transactionName) {
        for (Transaction t : mTransactions) {
            if (t.getName().equals(transactionName) && t.isRunning()) {
                return t;
            }
        }
        return null;
    }

    /**
     * Every running transaction with this name is canceled, not just the first.
     */
    public synchronized void cancelTransaction(String name) {
        for (Transaction t : mTransactions) {
            if (t.getName().equals(name) && t.isRunning()) {
                t.onCancel();
            }
        }
    }

}
