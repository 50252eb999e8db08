/*
 * Checks ActivationCodeUtil.CRC8 against the standard check value, fed in one call and then piece
 * by piece.
 */
package com.torlerel.rt.core.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CRC8Test {

    @Test
    public void reflectedPolynomial0x9CGivesDarcCheckValue() {
        // CRC-8/DARC: poly 0x39 reflected (0x9C), init 0, check "123456789" = 0x15
        ActivationCodeUtil.CRC8 crc = new ActivationCodeUtil.CRC8(0x9C, (short) 0);
        crc.update("123456789".getBytes(StandardCharsets.US_ASCII));
        assertEquals(0x15, crc.getValue());
        // After reset, one byte followed by the remaining eight through the offset-and-length
        // update must give the same 0x15, so the value accumulates across calls.
        crc.reset();
        crc.update('1');
        crc.update("23456789".getBytes(StandardCharsets.US_ASCII), 0, 8);
        assertEquals(0x15, crc.getValue());
    }
}
