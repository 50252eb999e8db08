/*
 * Builds and parses little-endian bus packets in one fixed buffer. A packet is an 8-byte header
 * (size 2, type 1, packet number 2, total packets 2, frame 1), up to 2048 data bytes, then a
 * 2-byte CRC-16. streamData fills mByteData and mSizeData for sending. Bytes placed in mByteData
 * are verified with isChecksumOk and decoded with unstreamHeader or unstreamData. The static byte,
 * word and dword helpers encode and decode fields low byte first, and the automatic frame counter
 * is shared by every instance.
 */
package com.torlerel.rt.comp.bus;

public class CompBusDatagram
{
	// Packet frame:
	// Size 2
	// Type 1
	// Packet Number 2
	// Total Packets 2
	// Frame 1
	// followed by the data and a 2-byte checksum
	public static final int DATAGRAM_SIZE_CHECKSUM = 2;
    /**
     * The header's sizeTotal counts these 8 header bytes plus the data, but not the checksum.
     */
    public static final int DATAGRAM_MAX_SIZE_PACKETFRAME = 8;
    public static final int DATAGRAM_MAX_SIZE_PACKETDATA = 2048;
    public static final int DATAGRAM_MAX_SIZE_PACKETDATA_COMPATIBLE = 256;

    public static final byte DATAGRAM_TYPE_ACK = 0x00;
    public static final byte DATAGRAM_TYPE_NACK = 0x01;
    public static final byte DATAGRAM_TYPE_NOMEMACK = 0x02;
    public static final byte DATAGRAM_TYPE_INIT = 0x03;
    public static final byte DATAGRAM_TYPE_DATA = 0x04;
    public static final byte DATAGRAM_TYPE_WRITE_REQ = 0x07;

	public static class UnstreamedHeader
	{
		// Size
		public int sizeTotal;
		// Packet Type
		public int type;
		// Packet Number
		public int packetNum;
		// Total Number of Packets
		public int totalPackets;

		public String dump()
		{
			return "sizeTotal: " + String.format("0x%X", sizeTotal) + "\n"
				 + "type: " + String.format("0x%X", type) + "\n"
				 + "packetNum: " + String.format("0x%X", packetNum) + "\n"
				 + "totalPackets: " + String.format("0x%X", totalPackets) + "\n";
		}
	}

    public static class UnstreamedData
    {
    	// Size
    	public final UnstreamedHeader header;
    	// Frame
    	public int frame;
    	// Data Array
    	public final byte[] data;

    	public UnstreamedData()
    	{
    		this.header = new UnstreamedHeader();
    		this.data = new byte[DATAGRAM_MAX_SIZE_PACKETDATA];
    	}

    	public String dump()
    	{
    		String dumpStr = header.dump();
    		dumpStr +=  "frame: " + String.format("0x%X", frame) + "\n";
    		dumpStr += "data: < ";
    		// Prints only as much data as the header claims, clamped to 0..2048; for example,
    		// sizeTotal 0x0C dumps 4 bytes.
    		int dumpSize = Math.min(Math.max(header.sizeTotal - DATAGRAM_MAX_SIZE_PACKETFRAME, 0), data.length);
    		for (int i = 0; i < dumpSize; i++) {
    			dumpStr += String.format("%02X ", data[i]);
    		}
    		dumpStr += ">";

    		return dumpStr;
    	}
    }

    /**
     * Sized for the largest packet: 2 + 8 + 2048 = 2058 bytes.
     */
    public final byte[] mByteData = new byte[DATAGRAM_SIZE_CHECKSUM + DATAGRAM_MAX_SIZE_PACKETFRAME + DATAGRAM_MAX_SIZE_PACKETDATA];
    /**
     * Number of bytes of mByteData filled by the last successful streamData, checksum included; 0
     * before the first call.
     */
    public int mSizeData = 0;
    /**
     * Automatic frame number, static so every instance shares it; once incremented it stays within
     * 1..254.
     */
    private static int mByteFrame;

    /**
     * Returns writePos + 1 so that several field writes can be chained on one position variable.
     */
    public static int byteToData(int inByte, byte[] data, int writePos)
    {
        int newWritePos = writePos;

        // 1 byte
    	data[newWritePos] = (byte)(inByte & 0xFF);
        newWritePos++;

        return newWritePos;
    }

    public static int dataToByte(byte[] data, int readPos)
    {
        // 1 byte
    	int outByte = data[readPos] & 0xFF;

        return outByte;
    }

    /**
     * Writes low byte first: 0x1234 becomes 0x34 then 0x12, and bits above 16 are dropped.
     */
    public static int wordToData(int inWord, byte[] data, int writePos)
    {
        int newWritePos = writePos;

        // 2 bytes
    	data[newWritePos] = (byte)(inWord & 0xFF); newWritePos++;
    	data[newWritePos] = (byte)((inWord >> 8) & 0xFF); newWritePos++;

        return newWritePos;
    }

    /**
     * Combines two bytes low byte first into an unsigned 0..65535 value; bytes 0x34 0x12 give
     * 0x1234.
     */
    public static int dataToWord(byte[] data, int readPos)
    {
        int outWord = 0;
        int readPos1 = readPos;
        int readPos2 = readPos + 1;

        // 2 bytes
    	int byte1 = data[readPos1] & 0xFF;
    	int byte2 = data[readPos2] & 0xFF;

        outWord = (byte2 << 8) | byte1;

        outWord &= 0xFFFF;
        return outWord;
    }

    /**
     * Writes the low 32 bits low byte first and returns writePos + 4.
     */
    public static int dWordToData(long inDWord, byte[] data, int writePos)
    {
        int newWritePos = writePos;

        // 4 bytes
    	data[newWritePos] = (byte)(inDWord & 0xFF); newWritePos++;
    	data[newWritePos] = (byte)((inDWord >> 8) & 0xFF); newWritePos++;
    	data[newWritePos] = (byte)((inDWord >> 16) & 0xFF); newWritePos++;
    	data[newWritePos] = (byte)((inDWord >> 24) & 0xFF); newWritePos++;

        return newWritePos;
    }

    /**
     * Masking each byte inside a long keeps the result unsigned, so bytes FF FF FF FF give
     * 4294967295 rather than -1.
     */
    public static long dataToDWord(byte[] data, int readPos)
    {
        long outDWord;
        int readPos1 = 0;

        // 4 bytes
    	readPos1 = readPos;
    	long byte1 = ((long)data[readPos1]) & 0xFF;
    	long byte2 = (((long)data[++readPos1]) & 0xFF) << 8;
    	long byte3 = (((long)data[++readPos1]) & 0xFF) << 16;
    	long byte4 = (((long)data[++readPos1]) & 0xFF) << 24;

        outDWord = (byte1) | (byte2) | (byte3) | (byte4);
        outDWord &= 0xFFFFFFFFL;

        return outDWord;
    }

    /**
     * Bitwise CRC-16 with a zero start value. Each byte is ORed into the low 8 bits, then shifted
     * up one bit at a time, and the register is XORed with the shifted polynomial whenever a bit
     * reaches bit 24. Only bits 8..23 are returned, and bits pushed above them never flow back
     * down, so they do not affect the result.
     */
    private int calculateCRC(byte[] byteData, int length)
    {
	  	// CRC-16 polynomial 0x1021, shifted into bits 8..23 of the register
	  	final long CRC16_POLY = 0x102100L;
	  	long rc16 = 0;
	  	int idx, i;

	  	for (rc16 = idx = 0; idx < length; idx ++) {
	  		rc16 |= ((long)byteData[idx]) & 0xFF;
	  		for (i = 0; i < 8; i++) {
	  			rc16 <<= 1;
	  			if ((rc16 & 0x1000000) != 0)
	  				rc16 ^= CRC16_POLY;
	  		}
	  	}

	  	return ((int) ((rc16 >> 8) & 0xFFFF));
    }

	/**
	 * Encodes one packet into mByteData: the header, the data copied from byteData starting at
	 * byteStart, then a CRC over header and data. A frame of 0 takes the next shared frame number.
	 * If byteSize exceeds 2048 it returns false and changes nothing. Example: 4 data bytes give
	 * sizeTotal 12, data at offsets 8..11, the CRC at 12..13 and mSizeData 14.
	 */
	public boolean streamData(int type, int packetNum, int totalPackets, byte[] byteData, int byteStart, int byteSize, int frame)
	{
		// Check max Size of Data
		if (byteSize > DATAGRAM_MAX_SIZE_PACKETDATA)
			return false;

		// Calculate Packet Frame
		if (frame == 0) {
			mByteFrame++;
			// Wraps from 254 back to 1, so an automatically assigned frame is never 0 or 255.
			if (mByteFrame > 0xFE)
				mByteFrame = 0x01;

			frame = mByteFrame;
		}

		int writePos = 0;
		int sizeTotal = DATAGRAM_MAX_SIZE_PACKETFRAME + byteSize;	// packet frame + data
		writePos = CompBusDatagram.wordToData(sizeTotal, mByteData, writePos);
		writePos = CompBusDatagram.byteToData(type, mByteData, writePos);
		writePos = CompBusDatagram.wordToData(packetNum, mByteData, writePos);
		writePos = CompBusDatagram.wordToData(totalPackets, mByteData, writePos);
		writePos = CompBusDatagram.byteToData(frame, mByteData, writePos);

		if (byteData != null) {
		// Copy Data
			System.arraycopy(byteData, byteStart, mByteData, writePos, byteSize);
			writePos += byteSize;
		}

		// Calculate Checksum
		int crc = calculateCRC(mByteData, sizeTotal);
		writePos = CompBusDatagram.wordToData(crc, mByteData, writePos);

		// Set Data Size
		mSizeData = sizeTotal + DATAGRAM_SIZE_CHECKSUM;
		return true;
	}

	/**
	 * Reads the size word in place; this equals dataToWord at offset 0 and counts the header plus
	 * data without the checksum.
	 */
	public int getSizeOfPacket()
	{
		int nSize = 0;

		if ((mByteData != null) && (mByteData.length > 1))
			nSize = (mByteData[0] & 0xFF) | ((mByteData[1] & 0xFF) << 8);

		return nSize;
	}

	/**
	 * Recomputes the CRC over the first sizeTotal bytes and compares it with the word stored right
	 * after them. A size word above 2056 is rejected first, so the checksum read never leaves the
	 * 2058-byte buffer.
	 */
	public boolean isChecksumOk()
	{
		int sizeOffset = 0;

		int sizeTotal = CompBusDatagram.dataToWord(mByteData, sizeOffset); sizeOffset += 2;
		if (sizeTotal + DATAGRAM_SIZE_CHECKSUM > mByteData.length)
			return false;

		int checksum = calculateCRC(mByteData, sizeTotal);

		int packetCheckSum = CompBusDatagram.dataToWord(mByteData, sizeTotal);

		if (packetCheckSum == checksum)
			return true;
		else
			return false;
	}

	/**
	 * Decodes only the first 7 header bytes; the frame byte at offset 7 is read only by
	 * unstreamData. A null target is ignored.
	 */
	public void unstreamHeader(UnstreamedHeader unstreamedHeader)
	{
		if (unstreamedHeader == null) return;

		int readPos = 0;

		unstreamedHeader.sizeTotal = CompBusDatagram.dataToWord(mByteData, readPos); readPos += 2;
		unstreamedHeader.type = CompBusDatagram.dataToByte(mByteData, readPos); readPos += 1;
		unstreamedHeader.packetNum = CompBusDatagram.dataToWord(mByteData, readPos); readPos += 2;
		unstreamedHeader.totalPackets = CompBusDatagram.dataToWord(mByteData, readPos); readPos += 2;
	}

	public void unstreamData(UnstreamedData unstreamedData)
	{
		if (unstreamedData == null) return;

		unstreamHeader(unstreamedData.header);
		unstreamedData.frame = CompBusDatagram.dataToByte(mByteData, DATAGRAM_MAX_SIZE_PACKETFRAME - 1);

		// Copy Data
		int dataSize = unstreamedData.header.sizeTotal - DATAGRAM_MAX_SIZE_PACKETFRAME;
		if (dataSize < 0)
			dataSize = 0;
		dataSize = Math.min(dataSize, Math.min(unstreamedData.data.length, mByteData.length - DATAGRAM_MAX_SIZE_PACKETFRAME));
		System.arraycopy(mByteData, DATAGRAM_MAX_SIZE_PACKETFRAME, unstreamedData.data, 0, dataSize);
	}
}
