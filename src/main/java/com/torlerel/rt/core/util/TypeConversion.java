/*
 * Reads unsigned 16- and 32-bit values from a DataInputStream in little-endian order. It also
 * writes unsigned 32-bit values as four-byte arrays in either byte order, and 16-bit values as two
 * little-endian bytes.
 */
package com.torlerel.rt.core.util;

import java.io.DataInputStream;
import java.io.IOException;

public class TypeConversion {

    /**
     * LittleEndian
     * first stream byte is least significant byte
     */
    public static long readUnsignedIntLittleEndian(DataInputStream ois) throws IOException {
        // readUnsignedByte() throws EOFException if the stream ends before four bytes are read.
        int b0 = ois.readUnsignedByte();
        int b1 = ois.readUnsignedByte();
        int b2 = ois.readUnsignedByte();
        int b3 = ois.readUnsignedByte();
        // Widening to long before shifting keeps a top byte of 0x80 or more from making the result
        // negative; e.g. stream bytes 01 02 03 04 give 0x04030201.
        long value = (long)b0 | ((long)b1<<8) | ((long)b2<<16) | ((long)b3<<24);
        return value;
    }

    /**
     * LittleEndian
     * first stream byte is least significant byte
     */
    public static int readUnsignedShortLittleEndian(DataInputStream ois) throws IOException {
        int b0 = ois.readUnsignedByte();
        int b1 = ois.readUnsignedByte();
        // Example: stream bytes 34 12 give 0x1234; the result always lies in 0 to 65535.
        int value = b0 | (b1<<8);
        return value;
    }


    /**
     * BigEndian
     * first stream byte is most significant byte
     */
    public static byte[] unsignedIntToBigEndianByteArray(long value){
        // Only the low 32 bits of value are kept; e.g. 0x12345678 gives 12 34 56 78.
        byte[] byteArray = new byte[4];
        byteArray[0] = (byte)((value & 0xFF000000L) >> 24);
        byteArray[1] = (byte)((value & 0xFF0000L) >> 16);
        byteArray[2] = (byte)((value & 0xFF00L) >> 8);
        byteArray[3] = (byte)(value & 0xFFL);
        return byteArray;
    }

    /**
     * Same masking in reverse order, so 0x12345678 gives 78 56 34 12.
     */
    public static byte[] unsignedIntToLittleEndianByteArray(long value){
        byte[] byteArray = new byte[4];
        byteArray[0] = (byte)(value & 0xFFL);
        byteArray[1] = (byte)((value & 0xFF00L) >> 8);
        byteArray[2] = (byte)((value & 0xFF0000L) >> 16);
        byteArray[3] = (byte)((value & 0xFF000000L) >> 24);
        return byteArray;
    }

    /**
     * Bits above 16 are dropped; e.g. 0x1234 gives 34 12.
     */
    public static byte[] unsignedShortToLittleEndianByteArray(int value){
        byte[] byteArray = new byte[2];
        byteArray[0] = (byte)(value & 0xFF);
        byteArray[1] = (byte)((value & 0xFF00) >> 8);
        return byteArray;
    }

}
