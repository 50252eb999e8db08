/*
 * Checks that cloning an FvDataList copies the attributes of the list itself and of each of its
 * items.
 */
package com.torlerel.rt.core.fvdata;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FvDataCloneTest {

    @Test
    public void cloneCarriesTheAttributes() {
        FvDataLong id = new FvDataLong("Id", 7);
        id.putAttribute("unit", "s");
        FvDataString name = new FvDataString("Name", "x");
        name.putAttribute("lang", "de");
        FvDataList list = new FvDataList("Msg").insertItem(id).insertItem(name);
        list.putAttribute("v", "2");

        // The cast is needed to reach getItemAt; the copied items are read back by position, Id
        // first and Name second.
        FvDataList copy = (FvDataList) list.clone();
        assertEquals("s", copy.getItemAt(0).getAttribute("unit"));
        assertEquals("de", copy.getItemAt(1).getAttribute("lang"));
        assertEquals("2", copy.getAttribute("v"));
    }
}
