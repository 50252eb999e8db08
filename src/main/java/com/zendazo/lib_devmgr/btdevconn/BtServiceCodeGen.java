package com.zendazo.lib_devmgr.btdevconn;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Builds the 100 byte service code for a device imei, as 200 hex digits. It is sent with pin
 * changes and service activation requests, and only after the activation check has passed.
 */
public class BtServiceCodeGen {

    private static final int CODE_LEN_BYTES = 100;

    public static String generate_code_for_imei(String imei) {
        if (imei == null || imei.isEmpty()) {
            return null;
        }
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            StringBuilder code = new StringBuilder(CODE_LEN_BYTES * 2);
            // each block hashes its index with the imei until 100 bytes are filled
            for (int block = 0; code.length() < CODE_LEN_BYTES * 2; block++) {
                sha.reset();
                sha.update((byte) block);
                byte[] digest = sha.digest(imei.getBytes(StandardCharsets.ISO_8859_1));
                for (int i = 0; i < digest.length && code.length() < CODE_LEN_BYTES * 2; i++) {
                    code.append(String.format("%02X", digest[i]));
                }
            }
            return code.toString();
        } catch (Exception ex) {
            return null;
        }
    }
}
