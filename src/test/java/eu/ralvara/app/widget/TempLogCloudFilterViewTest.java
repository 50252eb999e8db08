/*
 * Feeds TempLogCloudFilterView two cloud logs in a row and checks the entry count and start time.
 * The first log has two entries an hour apart and the later one has none. After the second log the
 * fields must be reset rather than kept from the first one. cloudLog builds a TemperatureLog in
 * DATA_RECEIVED state with the given entries under index 0 and an empty list under index 1,
 * wrapped in a TempLog.
 */
package eu.ralvara.app.widget;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import eu.ralvara.app.R;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogEntry;
import eu.ralvara.common.model.templog.TempLog;

@RunWith(RobolectricTestRunner.class)
public class TempLogCloudFilterViewTest {

    /**
     * Only the timestamp is set; no temperatures are needed for the entry to be counted.
     */
    private static TemperatureLogEntry entry(Date timestamp) {
        TemperatureLogEntry entry = new TemperatureLogEntry();
        entry.setTimestamp(timestamp);
        return entry;
    }

    // as the cloud answers: both asset lists set, possibly empty when no row carried temperatures
    private static TempLog cloudLog(Date start, Date end, TemperatureLogEntry... asset0) {
        TemperatureLog log = TemperatureLog.createInstance("asset", start, end, TemperatureLog.ResponseType.DATA_RECEIVED);
        log.setLogEntries(new ArrayList<>(Arrays.asList(asset0)), 0);
        log.setLogEntries(new ArrayList<>(), 1);
        return new TempLog(null, null, log);
    }

    @Test
    public void newLogWithoutEntriesShowsNoEntriesOfTheLastLog() {
        TempLogCloudFilterView view = new TempLogCloudFilterView(RuntimeEnvironment.getApplication(), null);
        // A fixed millisecond instant with its end one hour later, so the first log spans exactly
        // 3,600,000 ms.
        Date start = new Date(1_700_000_000_000L);
        Date end = new Date(start.getTime() + 3_600_000L);
        view.updateData(cloudLog(start, end, entry(start), entry(end)), 0);
        assertEquals("2", ((TextView) view.findViewById(R.id.temp_log_num_entries)).getText().toString());

        // The second log starts an hour after the first one ended and is built with no entries at
        // all.
        Date nextStart = new Date(end.getTime() + 3_600_000L);
        view.updateData(cloudLog(nextStart, new Date(nextStart.getTime() + 3_600_000L)), 0);

        // An empty log shows the count "0" and a dash for the start, not the values of the
        // previous log.
        assertEquals("0", ((TextView) view.findViewById(R.id.temp_log_num_entries)).getText().toString());
        assertEquals("-", ((TextView) view.findViewById(R.id.temp_log_start)).getText().toString());
    }
}
