/*
 * Lays out a status body: a 1-bit update flag, an 8-bit status, an 8-bit macro, then a TextUnit.
 * The outgoing path zeroes the three fields, sizes the text from the message length, then writes
 * each character or byte into the per-character views of the text unit. The incoming path only
 * places views over existing bytes.
 */
package com.zendazo.gats4j;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class FleetUnit1 {
	public BitValue updateFlag;
	public BitValue status;
	public BitValue macro;
	public TextUnit textUnit;

	public FleetUnit1() {
		textUnit = new TextUnit();
	}

	public int formatUnitOut(ArrayList<Short> data, int offset, byte[] message,
			int textRepresentationValue) {
		updateFlag = new BitValue(data, offset, 1);
		offset = updateFlag.getLastBit();
		updateFlag.setValue(0);

		status = new BitValue(data, offset, 8);
		offset = status.getLastBit();
		status.setValue(0);

		macro = new BitValue(data, offset, 8);
		offset = macro.getLastBit();
		macro.setValue(0);

		// In every case the length is the message's byte count, because the following branch
		// assigns the same value.
		int messageLength = message.length;
		if (textRepresentationValue != TextRepresentationType.TEXT_UNIT_TRANSPARENT_DATA && textRepresentationValue != TextRepresentationType.TEXT_UNIT_NO_DATA)
			messageLength = message.length;
		offset = textUnit.formatUnitOut(data, offset, messageLength,
				textRepresentationValue);
		if (textRepresentationValue != TextRepresentationType.TEXT_UNIT_NO_DATA && textRepresentationValue != TextRepresentationType.TEXT_UNIT_TRANSPARENT_DATA) {
			// US-ASCII decoding gives one char per byte, so index i matches message[i]; non-ASCII
			// bytes decode to a replacement character.
			String TEXT = new String(message, Charset.forName("US-ASCII"));
			for (int i = 0; i < messageLength; i++) {
				textUnit.text.get(i).setValue(TEXT.charAt(i));
			}
		}
		if (textRepresentationValue == TextRepresentationType.TEXT_UNIT_TRANSPARENT_DATA) {
			for (int i = 0; i < messageLength; i++)
				textUnit.text.get(i).setValue(message[i]);
		}
		return offset;
	}

	public int formatUnitIn(ArrayList<Short> data, int offset) {
		updateFlag = new BitValue(data, offset, 1);
		offset = updateFlag.getLastBit();

		status = new BitValue(data, offset, 8);
		offset = status.getLastBit();

		macro = new BitValue(data, offset, 8);
		offset = macro.getLastBit();

		return textUnit.formatUnitIn(data, offset);
	}
}
