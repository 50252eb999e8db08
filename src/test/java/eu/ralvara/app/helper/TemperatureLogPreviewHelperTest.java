package eu.ralvara.app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemperatureLogPreviewHelperTest {

    @Test
    public void signatureFilePerAssetInsideThePicturesFolderThatTheReportReads() throws Exception {
        File first = TemperatureLogPreviewHelper.getSignatureFile(0);
        File second = TemperatureLogPreviewHelper.getSignatureFile(1);
        assertNotEquals(first, second);
        assertEquals(TemperatureLogPreviewHelper.outDir, first.getParentFile());
        assertEquals("pictures", TemperatureLogPreviewHelper.outDir.getName());

        assertTrue(first.createNewFile());
        TemperatureLogPreviewHelper.deleteExistingSignatureFile(first.getName());
        assertFalse(first.exists());
    }
}
