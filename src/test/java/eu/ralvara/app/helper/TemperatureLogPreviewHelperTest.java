/*
 * Covers two parts of TemperatureLogPreviewHelper. The first is where the per-asset signature file
 * lives (inside outDir, a folder named "pictures") and how it is deleted by file name alone. The
 * second is the table that generatePreview fills from a TemperatureLog and a TemperatureLogFilter.
 * There, three sensors are enabled but the entry holds only two readings, and the third cell must
 * show a dash.
 */
package eu.ralvara.app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogEntry;
import eu.ralvara.common.model.TemperatureLogFilter;

@RunWith(RobolectricTestRunner.class)
public class TemperatureLogPreviewHelperTest {

    @Test
    public void signatureFilePerAssetInsideThePicturesFolderThatTheReportReads() throws Exception {
        // Asset indexes 0 and 1 must give different files in the same folder, so signatures of
        // different assets do not overwrite each other.
        File first = TemperatureLogPreviewHelper.getSignatureFile(0);
        File second = TemperatureLogPreviewHelper.getSignatureFile(1);
        assertNotEquals(first, second);
        assertEquals(TemperatureLogPreviewHelper.outDir, first.getParentFile());
        assertEquals("pictures", TemperatureLogPreviewHelper.outDir.getName());

        // createNewFile returns false if the file already exists and throws if outDir is missing,
        // so this relies on outDir existing and on no leftover file from an earlier run.
        assertTrue(first.createNewFile());
        // Only the name is passed, yet the file at the full path disappears, so the helper
        // resolves the name inside its own folder.
        TemperatureLogPreviewHelper.deleteExistingSignatureFile(first.getName());
        assertFalse(first.exists());
    }

    @Test
    public void entryWithFewerReadingsThanEnabledSensorsShowsADashForTheMissingOne() {
        TemperatureLogFilter filter = new TemperatureLogFilter();
        filter.setTemperatureEnabled(new Boolean[]{true, true, true, false, false, false});
        TemperatureLogEntry entry = new TemperatureLogEntry();
        entry.setTimestamp(new Date());
        entry.setTemperatures(new Double[]{4.5, -2.0});
        ArrayList<TemperatureLogEntry> entries = new ArrayList<>();
        entries.add(entry);
        TemperatureLog log = TemperatureLog.createInstance("1", new Date(), new Date());
        // Entries are stored for asset index 0, the same index passed to generatePreview below.
        log.setLogEntries(entries, 0);

        TableLayout table = new TableLayout(RuntimeEnvironment.getApplication());
        TemperatureLogPreviewHelper.generatePreview(RuntimeEnvironment.getApplication(), 0, table, filter, log);

        // Row 1 carries the first entry and cells 1 to 3 its three enabled sensors; positive
        // readings get an explicit plus sign and one decimal, as in "+4.5".
        TableRow row = (TableRow) table.getChildAt(1);
        assertEquals("+4.5", ((TextView) row.getChildAt(1)).getText().toString());
        assertEquals("-2.0", ((TextView) row.getChildAt(2)).getText().toString());
        assertEquals("-", ((TextView) row.getChildAt(3)).getText().toString());
    }
}
