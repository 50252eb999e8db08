/*
 * Lays a text field over a byte list: first a 2-bit representation code, then, unless the code
 * means no data, a 10-bit length, then the text, whose layout subclasses define in formatUnitText.
 * formatUnitIn reads the codes from existing bytes, while formatUnitOut writes the caller's
 * values. Both return the bit offset after the field.
 */
package com.zendazo.gats4j;

import java.util.ArrayList;

public abstract class BaseTextUnit {
	public BitValue textRepresentation;
	public BitValue length;

	protected abstract int formatUnitText(ArrayList< Short> data, int offset);
	
	public abstract String getText(String deviceName);

	public BaseTextUnit() {
		// A zero-width view reads as 0, so length stays usable when the no-data code skips the
		// length field.
		length = new BitValue(null, 0, 0);
	}

	public int formatUnitIn(ArrayList<Short> data, int offset) {
		textRepresentation = new BitValue(data, offset, 2);
		offset = textRepresentation.getLastBit();

		offset = formatUnitTextLength(data, offset);
		return formatUnitText(data, offset);
	}

	public int formatUnitOut(ArrayList<Short> data, int offset,
			int textLength, int textRepresentationValue) {
		textRepresentation = new BitValue(data, offset, 2);
		offset = textRepresentation.getLastBit();
		textRepresentation.setValue(textRepresentationValue);

		if (textRepresentationValue != TextRepresentationType.TEXT_UNIT_NO_DATA) {
			length = new BitValue(data, offset, 10);
			offset = length.getLastBit();
			// For lengths of 1023 or more, the escape value 1023 goes into the 10 bits and the
			// real length into a following 17-bit field. For example, 2000 uses 2+10+17 = 29 bits
			// before the text.
			if (textLength >= 1023) {
				length.setValue(1023);
				length = new BitValue(data, offset, 17);
				offset = length.getLastBit();
			}

			length.setValue(textLength);
			offset = formatUnitText(data, offset);
		}
		
		return offset;
	}

	private int formatUnitTextLength(ArrayList<Short> data, int offset) {
		if (textRepresentation.getValue() != TextRepresentationType.TEXT_UNIT_NO_DATA) {
			length = new BitValue(data, offset, 10);
			offset = length.getLastBit();
			if (length.getValue() == 1023) {
				length = new BitValue(data, offset, 17);
				offset = length.getLastBit();
			}
		}
		return offset;
	}
}
