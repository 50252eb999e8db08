/*
 * Checks that cleanup deletes only messages that are marked processed and were updated before the
 * cutoff. Of two queued messages, one is marked STATE_PROCESSED. A cutoff one minute in the past
 * deletes nothing, and a cutoff one minute ahead deletes just that message, as the returned counts
 * 0 and 1 show.
 */
package com.torlerel.android.util;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DatabaseQueueTest {

    @Test
    public void cleanupDeletesOnlyFinishedMessagesUpdatedBeforeTheGivenTime() {
        DatabaseQueue queue = new DatabaseQueue(RuntimeEnvironment.getApplication(), "queue.db");
        queue.offer(1, 2, 0, "1", "CommSrvFleetDev", "fleetdev://", "done");
        queue.offer(1, 2, 0, "2", "CommSrvFleetDev", "fleetdev://", "waiting");
        // mark takes a raw SQL WHERE fragment; here it selects the row whose Ctx is '1'.
        queue.mark("Ctx='1'", DatabaseQueue.STATE_PROCESSED);
        long now = System.currentTimeMillis();
        assertEquals(0, queue.cleanup(new Date(now - 60000)));
        assertEquals(1, queue.cleanup(new Date(now + 60000)));
        queue.close();
    }
}
