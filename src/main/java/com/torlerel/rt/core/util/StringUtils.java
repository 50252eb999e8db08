package com.torlerel.rt.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * String helpers shared by the runtime components and the screens.
 */
public class StringUtils {

    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * True for null and for a sequence of length 0; blanks count as content.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * Null-safe inequality: two nulls are equal, null and "" differ.
     */
    public static boolean isDifferent(String a, String b) {
        return a == null ? b != null : !a.equals(b);
    }

    /**
     * Splits str at every separator and keeps empty parts, so "/a//b" gives ["", "a", "", "b"] and
     * "" gives [""]. With maxParts > 0 the last part holds the rest, e.g. ("a-b-c-d", '-', 3) gives
     * ["a", "b", "c-d"]; 0 means no limit. A null string gives an empty list. The list may be
     * changed by the caller.
     */
    public static List<String> splitAtChar(String str, char separator, int maxParts) {
        List<String> parts = new ArrayList<>();
        if (str == null) {
            return parts;
        }
        int start = 0;
        for (int i = 0; i < str.length() && (maxParts <= 0 || parts.size() < maxParts - 1); i++) {
            if (str.charAt(i) == separator) {
                parts.add(str.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(str.substring(start));
        return parts;
    }

    /**
     * Two upper-case hex digits per byte, e.g. {0x0A, (byte)0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hex[i * 2] = HEX_CHARS[v >>> 4];
            hex[i * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hex);
    }

    /**
     * Reverse of bytesToHex; either case is read. An odd length throws IllegalArgumentException.
     * A non-hex digit reads as Character.digit's -1 and throws nothing, so a check over the bytes
     * (ActivationCodeUtil.checkCode on a typed code) answers instead of failing.
     */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    /**
     * Removes what a GATS token string cannot carry in a value: control characters (ESC 0x1B
     * included) and the characters whose ISO 8859-1 byte TokenStringParser reads as the start of
     * a token (0xA0 to 0xBE, 0xF0, 0xFE). Umlauts and other letters stay. Null stays null.
     */
    public static String cleanInvalidCharsFromString(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c >= 0x20 && c != 0x7F && !(c >= 0xA0 && c <= 0xBE) && c != 0xF0 && c != 0xFE) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Deep cleaning for ids such as driver card numbers: keeps only printable ASCII without
     * blanks (0x21 to 0x7E), so padding with spaces, NUL or 0xFF drops out. Null stays null.
     */
    public static String cleanMoreInvalidCharsFromString(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c > 0x20 && c < 0x7F) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces each character a file name must not hold (\ / : * ? " < > | and control
     * characters) with '_'.
     */
    public static String cleanFilenameFromString(String str) {
        return str.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F]", "_");
    }

    /**
     * Escapes one column of a ';'-separated CSV line: a value holding ';', '"', CR or LF is put in
     * double quotes with its quotes doubled, anything else is returned as it is. Null gives "".
     */
    public static String escapeCsvString(String str) {
        if (str == null) {
            return "";
        }
        if (str.indexOf(';') < 0 && str.indexOf('"') < 0 && str.indexOf('\n') < 0 && str.indexOf('\r') < 0) {
            return str;
        }
        return "\"" + str.replace("\"", "\"\"") + "\"";
    }

    /**
     * A new id on every call, to tie the parts of a multi-part macro (and their pictures)
     * together.
     */
    public static String createReferenceId() {
        return UUID.randomUUID().toString();
    }

    /**
     * "Street 12, 12345 City"; null or blank parts are left out with their separators.
     */
    public static String formatAddress(String street, String streetNumber, String postcode, String city) {
        return join(", ", join(" ", street, streetNumber), join(" ", postcode, city));
    }

    /**
     * "Street 12, DE-12345 City"; null or blank parts are left out with their separators, so an
     * address without any part gives "".
     */
    public static String formatAddress2(String country, String postcode, String city, String street) {
        return join(", ", street, join(" ", join("-", country, postcode), city));
    }

    private static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.trim().isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(part.trim());
        }
        return sb.toString();
    }
}
