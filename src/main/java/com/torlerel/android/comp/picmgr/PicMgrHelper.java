/*
 * Builds the binary fragments used for picture transfer: a 7-byte header, then the file name
 * bytes, then a slice of the file. getFragmentSize2Use computes how many data bytes fit so that a
 * full fragment is exactly the configured size. getFragmentByteArray cuts the slice for one
 * zero-based block.
 */
package com.torlerel.android.comp.picmgr;

import com.torlerel.rt.core.fvdata.FvDataArray;

import java.nio.ByteBuffer;

public class PicMgrHelper {

    public static FvDataArray getFragmentByteArray(   byte[] fullFileBytes,
                                                      byte[] fileNameBytes,
                                                      int nBlock,
                                                      int nFileBlock,
                                                      int nFragmentSize,
                                                      int fileLen){

        FvDataArray result = null;

        // Returns null on null input or a negative block. nFragmentSize must not be 0, or the
        // modulo below throws.
        if(null != fullFileBytes &&
                null != fileNameBytes &&
                nBlock >= 0){

            // The last block takes the remainder: 2000 bytes in 873-byte blocks leave 254 for
            // block 2. A remainder of 0 means the file splits evenly, so the last block is full.
            int nCurrentFragmentSize = (nBlock == (nFileBlock - 1)) ? (fileLen % nFragmentSize) : nFragmentSize;

            if(0 == nCurrentFragmentSize){
                nCurrentFragmentSize = nFragmentSize;
            }

            ByteBuffer fragment = ByteBuffer.allocate(
                    (7 /* header length */ +
                            fileNameBytes.length /* length of name */) + nCurrentFragmentSize);

            // The header is 1 + 2 + 2 + 2 = 7 bytes. ByteBuffer writes the shorts big-endian, so
            // the block index, block count and name length must each fit in a short.
            fragment.put((byte) 18);  // Res = 0x12 [18]
            fragment.putShort((short) (nBlock));
            fragment.putShort((short) (nFileBlock));
            fragment.putShort((short) (fileNameBytes.length));

            fragment.put(fileNameBytes);

            fragment.put(fullFileBytes,
                    nBlock * nFragmentSize,
                    nCurrentFragmentSize);

            result = new FvDataArray("Binary", fragment.array());

        }

        return result;
    }

    public static int getFragmentSize2Use(byte[] fileNameBytes, int fragmentSize ){

        int result = 0;

        // fragmentSize must exceed the header plus the name by at least one byte; otherwise 0 is
        // returned.
        if((null != fileNameBytes) &&
                (fragmentSize >  ( 7 + fileNameBytes.length /* length of name */))){

            result = fragmentSize - ( 7 + fileNameBytes.length); // size - header length;

        }

        return result;
    }

}
