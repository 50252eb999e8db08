/*
 * Checks an activation code by removing dashes, converting the hex text to bytes and comparing the
 * first byte with a CRC-8 (polynomial 0x9C, initial 0xFF) computed over the remaining bytes.
 */
package com.zendazo.lib_activation;

import com.torlerel.rt.core.util.ActivationCodeUtil.CRC8;
import com.torlerel.rt.core.util.StringUtils;

public class ActivationCodeUtil {
    private static final int CRC_POLYNOM = 0x9C;
    private static final byte CRC_INITIAL = (byte) 0xFF;

    public static boolean checkCode(String actCode) {
        return checkCodeInternal(actCode, new CRC8(CRC_POLYNOM, CRC_INITIAL));
    }

    private static boolean checkCodeInternal(String actCode, CRC8 crc8) {
        actCode = actCode.replaceAll("-", "");
        byte[] actCodeBin = StringUtils.hexStringToByteArray(actCode);

        // Masking with 0xFF makes the byte unsigned, so 0xA5 compares as 165 rather than -91.
        long checkCrc = 0xFF & actCodeBin[0];

        crc8.reset();
        crc8.update(actCodeBin, 1, actCodeBin.length - 1);

        return checkCrc == crc8.getValue();
    }
}
