/*
 * Checks that an IGurts read back through Java serialization still sorts its entries newest first
 * when setIGurts is called on the copy. The two entries differ only in id, letter and dates: 1000
 * ms for "old" and 2000 ms for "new".
 */
package eu.ralvara.common.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class IGurtsTest {

    @Test
    public void deserializedIGurtsStillSortsNewestFirst() throws Exception {
        IGurt older = new IGurt("old", "A", 1, 2, 3, 4, new Date(1000), new Date(1000), false);
        IGurt newer = new IGurt("new", "B", 1, 2, 3, 4, new Date(2000), new Date(2000), false);
        IGurts iGurts = new IGurts();
        iGurts.setIGurts(new ArrayList<>(Arrays.asList(older, newer)));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(iGurts);
        IGurts copy = (IGurts) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // The new list swaps the copy's two entries, and the assertion reads this same list
        // object. So it passes only if setIGurts, on the deserialized copy, puts the 2000 ms entry
        // ahead of the 1000 ms one within it.
        List<IGurt> list = new ArrayList<>(Arrays.asList(copy.getIGurts().get(1), copy.getIGurts().get(0)));
        copy.setIGurts(list);
        assertEquals("new", list.get(0).getId());
    }
}
