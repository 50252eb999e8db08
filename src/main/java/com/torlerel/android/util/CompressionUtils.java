/*
 * Unpacks byte payloads whose first byte picks a container or compression and whose second byte
 * names the payload type, and offers zlib inflate and deflate helpers. decompressMacro125Data
 * reads both header bytes and then does one of three things: it points into the input at index 2,
 * inflates the bytes after the header through decompressZlib, or treats a leading '{' as bare
 * JSON. The result and a success flag come back in a ComprData. The zlib helpers catch exceptions
 * from writing and finishing and return null instead.
 */
package com.torlerel.android.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

/**
 * This class handles the compression of datagrams.
 */
public class CompressionUtils {

    /**
     * The possible ways to handle data (compression, etc.)
     */
    public static class ContainerOrCompression {
        public static final byte UNCOMPRESSED = 0;
        public static final byte ZLIB = 1;
        /**
         * A leading '{' marks legacy data with no header, so the second byte is payload content
         * and not a type.
         */
        public static final byte OLD_UNCOMPRESSED_JSON_WITHOUT_HEADER = '{'; // legacy
    }

    /**
     * Additional 'information' about the payload type.
     */
    public static class PayloadType {
        public static final byte UNKNOWN = 0;
        public static final byte JSON = 1;
    }

    /**
     * Result class from decompressMacro125Data.
     */
    public static class ComprData {
        public boolean mSuccess = false;
        public byte mPayloadType = PayloadType.UNKNOWN;
        public byte[] mUnpackedData; //unpacked data, maybe null
        /**
         * Offset of the payload in mUnpackedData: 2 for UNCOMPRESSED, and 0 for ZLIB (the inflated
         * array holds only payload) and for legacy JSON.
         */
        public int mDataIndex = 0; //may start at index > 0
    }

    /**
     * Unpacks data that starts with a container/compression byte followed by a payload type byte.
     */
    public static ComprData decompressMacro125Data(byte[] mUnpackedData) {
        ComprData ret = new ComprData();
        // Null or one-byte input, and an unknown first byte, leave mSuccess false and
        // mUnpackedData null.
        if (mUnpackedData != null && mUnpackedData.length >= 2) {
            // Set before the switch, so an unknown container byte still reports the type; the
            // legacy case overwrites it with JSON.
            ret.mPayloadType = mUnpackedData[1];
            switch (mUnpackedData[0]) {
                case ContainerOrCompression.UNCOMPRESSED:
                    // The input array itself is returned; callers skip mDataIndex bytes, e.g. {0,
                    // 1, '{', ...} yields JSON starting at index 2.
                    ret.mUnpackedData = mUnpackedData;
                    ret.mDataIndex = 2;
                    ret.mSuccess = true;
                    break;
                case ContainerOrCompression.ZLIB:
                    ret.mUnpackedData = decompressZlib(mUnpackedData, 2, mUnpackedData.length-2);
                    // decompressZlib returns null when inflation fails, which turns into mSuccess
                    // false.
                    ret.mSuccess = ret.mUnpackedData != null;
                    break;
                case ContainerOrCompression.OLD_UNCOMPRESSED_JSON_WITHOUT_HEADER:
                    ret.mPayloadType = PayloadType.JSON;
                    ret.mUnpackedData = mUnpackedData;
                    ret.mSuccess = true;
                    break;
            }
        }
        return ret;
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // UTILS

    public static byte[] decompressZlib(byte[] data, int offset, int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InflaterOutputStream infOut = new InflaterOutputStream(out);
        try {
            infOut.write(data, offset, length);
            // finish() pushes the remaining inflated bytes into out before toByteArray reads it.
            infOut.finish();
            return out.toByteArray();
            //infOut.close() in finally
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                infOut.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static byte[] compressZlib(byte[] data, int offset, int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream defOut = new DeflaterOutputStream(out);
        try {
            defOut.write(data, offset, length);
            // finish() writes the remaining compressed data and the zlib trailer; without it the
            // output would be truncated.
            defOut.finish();
            return out.toByteArray();
            //defOut.close() in finally
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                defOut.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
