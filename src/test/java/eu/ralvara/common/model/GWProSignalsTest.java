/*
 * Checks that copying a default-built GWProSignals gives null signals and a data-failure flag of
 * TRUE.
 */
package eu.ralvara.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GWProSignalsTest {

    @Test
    public void copyOfTheFailureStateHasNoSignals() {
        GWProSignals copy = new GWProSignals().getCopy();
        assertNull(copy.getSignals());
        assertEquals(Boolean.TRUE, copy.getDataFailure());
    }
}
