/*
 * Checks NavDest.containsData: a name alone, or a latitude without a longitude, counts as no data.
 * Both coordinates, or a filled fourth text argument (here a city), count as data.
 */
package eu.ralvara.common.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavDestTest {

    @Test
    public void containsDataNeedsMoreThanTheLabel() {
        assertFalse(new NavDest("Disposer", "", "", "", "", "", null, null, null).containsData());
        assertFalse(new NavDest("", "", "", "", "", "", 48.0, null, null).containsData());
        assertTrue(new NavDest("", "", "", "", "", "", 48.0, 10.6, null).containsData());
        assertTrue(new NavDest("", "", "", "Ulm", "", "", null, null, null).containsData());
    }
}
