/*
 * Validates activation codes with a CRC-8 check. Dashes are removed, the code is hex-decoded, and
 * its first byte must equal the CRC over the remaining bytes. CRC8 implements
 * java.util.zip.Checksum with a lookup table built once per instance from the polynomial.
 */
package com.torlerel.rt.core.util;

import java.util.zip.Checksum;

public class ActivationCodeUtil {

    private static final int CRC_POLYNOM = 156;
    private static final byte CRC_INITIAL = (byte)255;


    public static class CRC8 implements Checksum {

        private final short crcTable[] = new short[256];
        private final short init;
        private short value;

        public CRC8(final int polynomial, final short init) {

            this.init = init;
            this.value = init;
            // Each table entry is byte x shifted right eight times, with the polynomial XORed in
            // whenever a one bit falls out; with a polynomial below 256, every entry fits in eight
            // bits.
            for (int x = 0; x < 256; x++) {
                int i = x;
                for (int j = 0; j < 8; j++) {
                    if ((i & 0x01) != 0) {  // is the lowest bit set?
                        i = (i >>> 1) ^ polynomial;
                    } else {
                        i = i >>> 1;
                    }
                }
                crcTable[x] = (short) i;
            }
        }

        public void update(byte[] buf, int offset, int len) {
            short lastValue = 0;
            for (int i = 0; i < len; ++i) {
                byte b = buf[i+offset];
                lastValue = value;
                int idx = (b ^ lastValue) & 0xff;
                // The lastValue << 8 term only sets bits above the low byte, which both the index
                // mask and getValue discard, so each step in effect computes value = table[(b ^
                // value) & 0xFF].
                value = (short) (crcTable[ idx] ^ ( lastValue << 8) );
            }
        }

        public void update(byte[] buf) {
            update(buf, 0, buf.length);
        }

        public void update(int b) {
            update(new byte[] {(byte)b}, 0, 1);
        }

        public long getValue() {
            return value & 0xFF;
        }

        public void reset() {
            value = init;
        }
    };

    public static boolean checkCode(String code){
        CRC8 crc8 = new CRC8(CRC_POLYNOM, (short)CRC_INITIAL);
        return checkCodeInternal(code, crc8);
    }


    /**
     * Example: "0A-1B-2C" decodes to bytes 0A, 1B, 2C and is accepted only if the CRC of 1B and 2C
     * equals 0x0A.
     */
    private static boolean checkCodeInternal(String code, CRC8 crc8){
        // entferne die "-" im code und decode ihn als byte arrays
        byte[] arr = StringUtils.hexStringToByteArray(code.replaceAll("-", ""));

        // 1. byte == crc8 over the remaining bytes
        long chkSum = arr[0] & 0xFF; //converting byte to int
        // Resetting makes the result independent of any earlier updates to the passed instance.
        crc8.reset();
        crc8.update(arr, 1, arr.length-1);

        return chkSum == crc8.getValue();
    }

}
