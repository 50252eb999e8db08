/*
 * Generates and verifies activation codes made of a one-byte CRC8 checksum followed by five
 * payload bytes, all written as upper-case hex. main prints a batch of fresh codes. checkCode
 * recomputes the checksum over the payload and compares it with the leading byte.
 */
package com.solmetor.app.proxy.standalone.activation;

import com.torlerel.rt.core.util.ActivationCodeUtil.CRC8;
import com.torlerel.rt.core.util.StringUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ActivationCodeUtil {

    private static final int CRC_POLYNOM = 156;
    private static final byte CRC_INITIAL = (byte) 255;

    public static void main(String[] args) {
        generateCodes();
    }

    private static void generateCodes() {
        final int numcodes = 5000;
        final Set<String> codes = new HashSet<>(numcodes);
        final CRC8 crc8 = new CRC8(CRC_POLYNOM, (short) CRC_INITIAL);

        for (int i = 0; i < numcodes; ++i) {
            UUID uuid = UUID.randomUUID();
            long msb = uuid.getMostSignificantBits();
            long lsb = uuid.getLeastSignificantBits();
            // write only 5 bytes = 40 bits
            byte[] bytes = new byte[5];
            // Takes bits 63..56 and 31..24 of the most significant half, and bits 63..56, 47..40
            // and 15..8 of the least significant half, to form the 40 payload bits.
            bytes[0] = (byte) ((msb >>> 7 * 8) & 0xff);
            bytes[1] = (byte) ((msb >>> 3 * 8) & 0xff);
            bytes[2] = (byte) ((lsb >>> 7 * 8) & 0xff);
            bytes[3] = (byte) ((lsb >>> 5 * 8) & 0xff);
            bytes[4] = (byte) ((lsb >>> 1 * 8) & 0xff);

            // The CRC8 object is shared across loop iterations and with checkCodeInternal. It must
            // be reset before each calculation, or the previous code's state would carry into this
            // one.
            crc8.reset();
            crc8.update(bytes, 0, bytes.length);
            long checksum = crc8.getValue();
            byte[] checksumBytes = new byte[1];
            checksumBytes[0] = (byte) (checksum & 0xff);
            String checksumHex = ActivationCodeUtil.bytesToHex(checksumBytes, 0, 1);
            String hex = ActivationCodeUtil.bytesToHex(bytes, 0, 5);
            // The checksum hex comes first: for example, checksum 0x07 with payload bytes 01 02 03
            // 04 05 gives "070102030405", 12 hex digits in all.
            String code = checksumHex + hex;

            checkCodeInternal(code, crc8);

            String s = "a!" + code;
            System.out.println(s + ";" + code);
            // The set counts only distinct codes, so the final line shows whether any random
            // payload repeated.
            codes.add(code);
        }
        System.out.println("num codes: " + codes.size() + ", initial size = " + numcodes);
    }

    public static boolean checkCode(String code) {
        CRC8 crc8 = new CRC8(CRC_POLYNOM, (short) CRC_INITIAL);
        return checkCodeInternal(code, crc8);
    }

    private static boolean checkCodeInternal(String code, CRC8 crc8) {
        // Dashes are stripped first, so grouped forms of the code are accepted. Byte 0 is the
        // stored checksum, and bytes 1 through the end are hashed.
        String hex = code.replaceAll("-", "");
        byte[] bytes = StringUtils.hexStringToByteArray(hex);

        long checksum = bytes[0] & 0xff;

        crc8.reset();
        crc8.update(bytes, 1, bytes.length - 1);
        long checksumCalculated = crc8.getValue();
        return (checksum == checksumCalculated);
    }

    /**
     * Encodes bytes[from..to), with to exclusive, as two upper-case hex digits per byte. For
     * example, byte -1 becomes 0xFF after masking and gives "FF".
     */
    private static String bytesToHex(byte[] bytes, int from, int to) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[(to - from) * 2];
        for (int j = from; j < to; ++j) {
            int v = bytes[j] & 0xFF;
            hexChars[(j - from) * 2] = hexArray[v >>> 4];
            hexChars[(j - from) * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
