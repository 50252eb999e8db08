package com.zendazo.gats4j;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * View of a run of bits in a list of byte values. Bit 0 is the most significant bit of the byte at
 * startBit / 8. Reads and writes go straight to the list; masks cover at most 5 bytes.
 */
public class BitValue {
	private ArrayList<Short> source;
	private int startBit;
	private int length;
	private int[] bitMasks;

	public int getLength() {
		return length;
	}

	public void setLength(int value) {
		length = value;
	}

	public ArrayList<Short> getSource() {
		return source;
	}

	/**
	 *
	 * @param source
	 *            is the list of values, covering the byte range (0..255)
	 * @param start
	 *            is the first bit (beginning to count at 0)
	 * @param numberOfBits
	 *            is the number of bits to use.
	 */
	public BitValue(ArrayList<Short> source, int start, int numberOfBits) {
		// A zero-bit value builds no masks. getValue returns 0 and setValue does nothing for it,
		// so source may be null.
		startBit = start;
		length = numberOfBits;
		this.source = source;

		if (numberOfBits == 0)
			return;

		bitMasks = new int[5];
		bitMasks[0] = 0;
		bitMasks[1] = 0;
		bitMasks[2] = 0;
		bitMasks[3] = 0;
		bitMasks[4] = 0;

		// Calculate the bitmasks
		int startByte = start % 8;
		// Example: start 3 with 12 bits spans 15 bits over two bytes, giving masks 0x1F and 0xFE.
		for (int numberOfRemainingBits = numberOfBits + startByte, i = 0; numberOfRemainingBits > 0 && i < 5; i++, numberOfRemainingBits -= 8) {
			bitMasks[i] = 0xFF;

			// remove the surplus bits
			int tempSub = 8 - numberOfRemainingBits;
			// The last byte keeps only its leading remaining bits.
			if (tempSub > 0) {
				bitMasks[i] >>>= tempSub;
				bitMasks[i] <<= tempSub;
			}

			// NOTE: should be redundant.
			bitMasks[i] = bitMasks[i] & 0x000000FF;
		}

		// consider start byte
		bitMasks[0] <<= startByte;
		bitMasks[0] &= 0xFF;
		bitMasks[0] >>>= startByte;
	}

	/**
	 * Re-targets this value the same way the constructor does. Returns the bit just past it, which
	 * is start when numberOfBits is 0.
	 */
	public int setData(ArrayList<Short> data, int start, int numberOfBits) {
		startBit = start;
		length = numberOfBits;
		source = data;

		if (numberOfBits == 0)
			return start;

		bitMasks = new int[5];
		bitMasks[0] = 0;
		bitMasks[1] = 0;
		bitMasks[2] = 0;
		bitMasks[3] = 0;
		bitMasks[4] = 0;

		// Calculate the bitmasks
		int startByte = start % 8;
		for (int numberOfRemainingBits = numberOfBits + startByte, i = 0; numberOfRemainingBits > 0 && i < 5; i++, numberOfRemainingBits -= 8) {
			bitMasks[i] = 0xFF;

			// remove the surplus bits
			int tempSub = 8 - numberOfRemainingBits;
			if (tempSub > 0) {
				bitMasks[i] >>>= tempSub;
				bitMasks[i] <<= tempSub;
			}

			// NOTE: should be redundant.
			bitMasks[i] = bitMasks[i] & 0x000000FF;
		}

		// consider start byte
		bitMasks[0] <<= startByte;
		bitMasks[0] &= 0xFF;
		bitMasks[0] >>>= startByte;
		
		return getLastBit();
	}
	
	/**
	 * The bit just after this value; the units chain fields by passing it as the next start.
	 */
	public int getLastBit() {
		return startBit + length;
	}

	/**
	 * Masks the bytes, aligns the value to bit 0 and merges the bytes with the first one most
	 * significant. E.g. start 3 with 12 bits over bytes 0xAB, 0xCD reads 0x5E6.
	 */
	public long getValue() {
		long value = 0;

		if (length == 0)
			return value;

		int startByte = startBit / 8;
		int numberOfBytesToRead = ((startBit % 8) + length) / 8;
		if (((startBit % 8) + length) % 8 > 0)
			numberOfBytesToRead++;
		numberOfBytesToRead--;

		short temp[] = new short[5];

		// Read all required bytes and mask them to handle the bit offset
		for (int i = 0; i <= numberOfBytesToRead; i++)
			temp[i] = (short) (source.get(startByte + i) & bitMasks[i]);

		// Shift binary number, (internaly) to overcome start-bit-offset.
		temp[numberOfBytesToRead] >>= ((8 - ((startBit % 8) + length) % 8) % 8);

		// Make full use of the available bytes, ignoring the byte-borders
		int bitsToRemain = ((startBit % 8) + length) % 8;
		if (bitsToRemain == 0)
			bitsToRemain = 8;
		for (int i = numberOfBytesToRead; i > 0; i--) {
			temp[i] |= temp[i - 1] << bitsToRemain;
			temp[i - 1] >>= 8 - bitsToRemain;
			temp[i] &= 0xff;
		}

		// Merge the bytes
		int bytesToUse;
		// Only the last four bytes are merged, so at most 32 bits reach the result.
		if (numberOfBytesToRead > 3)
			bytesToUse = 3;
		else
			bytesToUse = numberOfBytesToRead;

		for (int i = 0; i <= bytesToUse; i++) {
			long shifted = temp[numberOfBytesToRead - bytesToUse + i] << (bytesToUse - i) * 8;
			value += shifted;
		}
		return value;
	}

	/**
	 * Writes value into the masked bits and leaves the other bits of the touched bytes unchanged.
	 * Only the low 32 bits of value are used.
	 */
	public void setValue(long value) {
		int numberOfBytesToRead;

		if (length == 0)
			return;

		numberOfBytesToRead = ((startBit % 8) + length) / 8;
		if (((startBit % 8) + length) % 8 > 0)
			numberOfBytesToRead++;
		numberOfBytesToRead--;

		int bytesToUse;
		if (numberOfBytesToRead > 3)
			bytesToUse = 3;
		else
			bytesToUse = numberOfBytesToRead;

		// Split up value
		ByteBuffer b = ByteBuffer.allocate(6);
		// Little-endian, so temp[0] is the lowest byte. The loop below reverses the bytes into
		// big-endian order.
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0, (int) value);
		byte[] temp = b.array();
		byte[] temp2 = new byte[6];
		int[] temp3 = new int[6];

		for (int j = bytesToUse; j >= 0; j--) {
			temp2[numberOfBytesToRead - j] = temp[j];
			temp3[numberOfBytesToRead - j] = temp[j];
		}

		// Set value with respect to bit offset
		int bitsToRemain = ((startBit % 8) + this.length) % 8;
		if (bitsToRemain == 0)
			bitsToRemain = 8;
		for (int j = numberOfBytesToRead; j >= 0; j--) {
			temp2[j + 1] |= ((temp2[j] << (8 - bitsToRemain)) & 0xff);
			temp2[j] = (byte) (((temp2[j] & 0xff) >>> bitsToRemain) & 0xff);
		}

		// clear free bits
		int startByte = startBit / 8;
		// Clears the field bits first, so the OR below replaces the old content instead of merging
		// with it.
		for (int j = 0; j <= numberOfBytesToRead; j++) {
			source.set(startByte + j,
					(short) (source.get(startByte + j) & ~bitMasks[j]));
		}

		for (int j = numberOfBytesToRead, h = 0; j >= 0; h++, j--) {
			source.set(startByte + j,
					(short) (source.get(startByte + j)
							| (temp2[numberOfBytesToRead + 1 - h] & bitMasks[j])));
		}

	}

}
