/*
 * Converts an AppEvent to and from a byte stream. The service, element and event names are each
 * written as a one-byte length followed by the encoded bytes, then a little-endian length field of
 * one or two 16-bit words, then the data item written by FvDataFrwkStreamer. One extended flag
 * chooses both the size of the length field and the item's own format, so unstream reads that flag
 * back from the top bit before it reads the item. Both directions default to UTF-8.
 */
package com.torlerel.rt.core.event;

import com.torlerel.rt.core.fvdata.FvDataFrwkStreamer;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.TypeConversion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class AppEventFrwkStreamer {
    public static final String DEFAULT_ENCODING = "UTF-8";

    public static void stream(AppEvent dataSet, OutputStream os) throws IOException {
        stream(dataSet, os, DEFAULT_ENCODING);
    }

    public static void stream(AppEvent dataSet, OutputStream os, String encoding) throws IOException {
        DataOutputStream dos = new DataOutputStream(os);

        byte tmpArray[];
        // header size: each name plus its length byte
        long headerLen = 0L;

        try {
            tmpArray = dataSet.mService.getBytes(encoding);
        }
        catch(UnsupportedEncodingException ex) {
            tmpArray = dataSet.mService.getBytes();
        }

        dos.writeByte((byte) tmpArray.length);
        dos.write(tmpArray);
        // Names of 3, 4 and 5 bytes leave headerLen at 15.
        headerLen += tmpArray.length + 1;

        try {
            tmpArray = dataSet.mElement.getBytes(encoding);
        }
        catch(UnsupportedEncodingException ex) {
            tmpArray = dataSet.mElement.getBytes();
        }
        dos.writeByte((byte) tmpArray.length);
        dos.write(tmpArray);
        headerLen += tmpArray.length + 1;

        try {
            tmpArray = dataSet.mEvent.getBytes(encoding);
        }
        catch(UnsupportedEncodingException ex) {
            tmpArray = dataSet.mEvent.getBytes();
        }
        dos.writeByte((byte) tmpArray.length);
        dos.write(tmpArray);
        headerLen += tmpArray.length + 1;

        long streamLen = 0L;
        boolean extLen = false;

        if(dataSet.mData != null) {
            streamLen = FvDataFrwkStreamer.getLengthItem(dataSet.mData, false, encoding);
        }


        //use 4-byte length field if lower 15 bits are going to be overrun
        if(headerLen + streamLen > 32762L) {
            // Once header plus data exceed 32762, the length is measured again in the extended
            // item format, which may differ in size; for example a header of 15 with data of 32750
            // gives 32765 and switches to four bytes.
            extLen = true;
            streamLen = FvDataFrwkStreamer.getLengthItem(dataSet.mData, true, encoding);
        }

        if(extLen) {
            //set MSB marker (two words version)
            streamLen |= 0x80000000L;
            // With the top bit set, the high word is written before the low word, each
            // little-endian, so 40000 goes out as the words 0x8000 and 0x9C40.
            dos.write(TypeConversion.unsignedShortToLittleEndianByteArray((int)(streamLen >> 16)));
            dos.write(TypeConversion.unsignedShortToLittleEndianByteArray((int)(streamLen & 0xFFFFL)));
        }
        else {
            dos.write(TypeConversion.unsignedShortToLittleEndianByteArray((int)(streamLen & 0xFFFFL)));
        }

        if(dataSet.mData != null) {
            FvDataFrwkStreamer.streamItem(dataSet.mData, dos, extLen, encoding);
        }
    }


    
    public static AppEvent unstream(InputStream is) throws IOException {
    	return unstream(is, DEFAULT_ENCODING);
    }

    /**
     * Unlike stream, an unsupported encoding is not replaced by the platform default: the String
     * constructor throws, and that exception is an IOException.
     */
    public static AppEvent unstream(InputStream is, String encoding) throws IOException {
        DataInputStream dis = new DataInputStream(is);
        // readUnsignedByte() throws EOFException at end of stream.
        int strLength = dis.readUnsignedByte();
        byte tmpArray[] = new byte[strLength];
        dis.readFully(tmpArray);
        String serviceName = new String(tmpArray, encoding);

        strLength = dis.readUnsignedByte();
        tmpArray = new byte[strLength];
        dis.readFully(tmpArray);
        String elemName = new String(tmpArray, encoding);

        strLength = dis.readUnsignedByte();
        tmpArray = new byte[strLength];
        dis.readFully(tmpArray);
        String evntName = new String(tmpArray, encoding);

        int lengthInfo;
        int lengthTmp;
        boolean extLen = false;

        lengthTmp = TypeConversion.readUnsignedShortLittleEndian(dis);

        // MSB set in the first word marks the two words length field
        if(lengthTmp > 32767) {
            extLen = true;
            // The marker bit is cleared before the words are joined, so 0x8000 and 0x9C40 give
            // back 40000.
            lengthInfo = ((lengthTmp & 0x7FFF) << 16) |
                    (TypeConversion.readUnsignedShortLittleEndian(dis) & 65535);
        }
        else {
            lengthInfo = lengthTmp;
        }

        IFvData data = null;

        // A zero length field means the event was written without data, which leaves data null.
        if(lengthInfo > 0) {
            data = FvDataFrwkStreamer.unstreamItem(dis, extLen, encoding);
        }

        return new AppEvent(serviceName, elemName, evntName, data);
    }
}
