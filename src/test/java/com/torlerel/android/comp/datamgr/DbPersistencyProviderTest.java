/*
 * Checks that DbPersistencyProvider keeps signals in the named database. After persisting,
 * deleting and shutting down, a second provider opened on the same file name reads back only what
 * remains. A second persist under an existing name replaces the row, so int_curTour comes back
 * once with its newer timestamp and value. A signal with a null value keeps its status and reads
 * back with a null value.
 */
package com.torlerel.android.comp.datamgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.fvdata.FvDataString;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DbPersistencyProviderTest {

    @Test
    public void signalsSurviveARestartAndAreReplacedByName() {
        DbPersistencyProvider provider = new DbPersistencyProvider(RuntimeEnvironment.getApplication(), "signals.db");
        provider.persistSignal(new Signal("int_curTour", 1000L, SignalStatus.VALID, 0, "n", new FvDataString("int_curTour", "T1")));
        provider.persistSignal(new Signal("int_curTour", 2000L, SignalStatus.VALID, 0, "n", new FvDataString("int_curTour", "T2")));
        // No value and INVALID status: both must survive the round trip.
        provider.persistSignal(new Signal("gone", 1L, SignalStatus.INVALID, 0, null, null));
        provider.persistSignal(new Signal("old", 1L, SignalStatus.VALID, 0, null, null));
        provider.deleteSignal("old");
        provider.onShutdown();

        // A fresh provider proves the signals were read from the database, not from the first
        // instance's memory.
        List<Signal> stored = new ArrayList<>(new DbPersistencyProvider(RuntimeEnvironment.getApplication(), "signals.db").queryStoredSignals());
        assertEquals(2, stored.size());
        // The order of queryStoredSignals is not relied on; the two remaining signals are told
        // apart by name.
        Signal tour = stored.get(0).getName().equals("int_curTour") ? stored.get(0) : stored.get(1);
        assertEquals(2000L, tour.getTimestamp());
        assertEquals("T2", tour.getValue().getValue());
        Signal gone = stored.get(0) == tour ? stored.get(1) : stored.get(0);
        assertEquals(SignalStatus.INVALID, gone.getStatus());
        assertNull(gone.getValue());
    }
}
