package com.torlerel.rt.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.fvdata.FvDataCompactStreamer;
import com.torlerel.rt.core.fvdata.FvDataList;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void nullAndEmpty() {
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(""));
        assertFalse(StringUtils.isEmpty(" "));
        assertFalse(StringUtils.isDifferent(null, null));
        assertTrue(StringUtils.isDifferent(null, ""));
        assertTrue(StringUtils.isDifferent("A*,B", "A,B*"));
    }

    @Test
    public void splitKeepsEmptyPartsAndHonoursLimit() {
        assertEquals(Arrays.asList("", "a", "", "b"), StringUtils.splitAtChar("/a//b", '/', 0));
        assertEquals(Arrays.asList("Srv", "Elem", "Evt-x"), StringUtils.splitAtChar("Srv-Elem-Evt-x", '-', 3));
        assertEquals(Collections.emptyList(), StringUtils.splitAtChar(null, ',', 0));
    }

    @Test
    public void featurePathFindsNestedItem() {
        FvDataList root = new FvDataList.Builder("Root")
                .insertList(new FvDataList.Builder("Doc").insertString("190", "x")).toFvList();
        assertEquals("x", root.findValueAsString("Doc/190", null));
        assertEquals("x", root.findValueAsString("/Doc/190", null));
    }

    @Test
    public void byteArrayRoundTripsThroughCompactStreamer() throws Exception {
        byte[] bytes = {0x00, 0x0A, (byte) 0xFF};
        String streamed = FvDataCompactStreamer.stream(new FvDataArray("Bin", bytes));
        assertEquals("A:Bin:000AFF", streamed);
        assertArrayEquals(bytes, ((FvDataArray) FvDataCompactStreamer.unstream(streamed)).mValue);
        assertArrayEquals(bytes, StringUtils.hexStringToByteArray("000aff"));
    }

    @Test
    public void emptyInnerListAndBackslashAttributeRoundTripThroughCompactStreamer() throws Exception {
        FvDataList root = new FvDataList.Builder("Root")
                .insertList(new FvDataList.Builder("Empty")).insertString("After", "x").toFvList();
        root.putAttribute("Path", "C:\\dir");
        assertEquals(root, FvDataCompactStreamer.unstream(FvDataCompactStreamer.stream(root)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void oddHexThrows() {
        StringUtils.hexStringToByteArray("0AF");
    }

    @Test
    public void cleaning() {
        // ESC, NBSP and 0xA2 would start GATS tokens; umlauts stay
        assertEquals("Münchenstraße 5", StringUtils.cleanInvalidCharsFromString("M\u001Bünchen\u00A0straße\u00A2 5\n"));
        assertEquals("DF0000001234", StringUtils.cleanMoreInvalidCharsFromString(" DF000000\u00001234 \u00FF"));
        assertEquals("Report-a_b_.pdf", StringUtils.cleanFilenameFromString("Report-a/b:.pdf"));
    }

    @Test
    public void csvEscaping() {
        assertEquals("KM:OK", StringUtils.escapeCsvString("KM:OK"));
        assertEquals("\"a;b \"\"c\"\"\"", StringUtils.escapeCsvString("a;b \"c\""));
    }

    @Test
    public void addressesLeaveOutMissingParts() {
        assertEquals("Hauptstr. 1, DE-12345 Berlin", StringUtils.formatAddress2("DE", "12345", "Berlin", "Hauptstr. 1"));
        assertEquals("12345 Berlin", StringUtils.formatAddress2(null, "12345", "Berlin", " "));
        assertEquals("", StringUtils.formatAddress2("", null, "", ""));
        assertEquals("Hauptstr. 1, Berlin", StringUtils.formatAddress("Hauptstr.", "1", null, "Berlin"));
    }
}
