/*
 * Runs transactions through TransactionManager to check two failure paths. An action whose start
 * throws ActionFailedException marks both the transaction and the action as Failure in the context
 * the future delivers. The same exception is handed to the listener's onTransactionFailed. An
 * action that never finishes runs until onTimer expires it. The timeout listener can then start
 * another transaction on the same manager while the timer pass is still under way.
 */
package com.torlerel.rt.core.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;

import org.junit.Test;

public class ActionFailedExceptionTest {

    @Test
    public void failingActionFailsItsTransactionAndReachesTheListener() throws Exception {
        // A one-element array lets the anonymous listener store the reported exception for the
        // assertions.
        final ActionFailedException[] reported = new ActionFailedException[1];
        Action failing = new Action("Req", Action.TIMEOUT_INFINITE, new FvDataList("p")) {
            @Override
            public boolean start(Transaction transaction, FvDataList results) throws ActionFailedException {
                throw new ActionFailedException("Req failed");
            }

            @Override
            public boolean onResult(AppEvent event, Transaction transaction, FvDataList results) {
                return false;
            }
        };
        Transaction t = new Transaction.Builder().setName("T").addAction(failing).setListener(new Transaction.Listener() {
            public void onTransactionSuccess(String transaction, FvDataList ctxData) { }
            public void onTransactionFailed(String transaction, FvDataList ctxData, ActionFailedException ae) { reported[0] = ae; }
            public void onTransactionTimeout(String transaction, FvDataList ctxData) { }
        }).create();

        // get() waits until the transaction has ended and returns its context list.
        FvDataList ctx = new TransactionManager().startTransactionWithFuture(t, new FvDataList("Params")).get();
        assertEquals("Failure", ctx.findValueAsString("Status", null));
        // The status of each action is kept under Actions/<action name>/Status.
        assertEquals("Failure", ctx.findValueAsString("Actions/Req/Status", null));
        assertEquals("Req failed", reported[0].getMessage());
    }

    /**
     * Both callbacks return false; the timeout test uses this to keep its action pending until the
     * timer ends it.
     */
    private static Action waiting(String name, int timeout) {
        return new Action(name, timeout, new FvDataList("p")) {
            @Override
            public boolean start(Transaction transaction, FvDataList results) {
                return false;
            }

            @Override
            public boolean onResult(AppEvent event, Transaction transaction, FvDataList results) {
                return false;
            }
        };
    }

    @Test
    public void timeoutListenerMayStartAnotherTransactionDuringTheTimerPass() {
        final TransactionManager manager = new TransactionManager();
        // Next waits with TIMEOUT_INFINITE, so it is still running when checked.
        final Transaction next = new Transaction.Builder().setName("Next").addAction(waiting("Wait", Action.TIMEOUT_INFINITE)).create();
        Transaction first = new Transaction.Builder().setName("First").addAction(waiting("Req", 100)).setListener(new Transaction.Listener() {
            public void onTransactionSuccess(String transaction, FvDataList ctxData) { }
            public void onTransactionFailed(String transaction, FvDataList ctxData, ActionFailedException ae) { }
            // Starting Next from inside the timeout callback changes the manager while onTimer is
            // still handling First.
            public void onTransactionTimeout(String transaction, FvDataList ctxData) { manager.startTransaction(next, new FvDataList("Params")); }
        }).create();
        manager.startTransaction(first, new FvDataList("Params"));

        // 200 is past the timeout of 100 set on Req, so this pass is expected to time First out
        // and start Next.
        manager.onTimer(200);
        assertTrue(manager.isTransactionRunning("Next"));
    }
}
