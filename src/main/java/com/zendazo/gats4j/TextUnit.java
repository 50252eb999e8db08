/*
 * Decodes a text unit's characters from a bit-packed Short list and returns them as a string, a
 * Short list or one titled item. formatUnitText must run first, because getText and getData read
 * the characters it collects, using the inherited length and textRepresentation fields.
 */
package com.zendazo.gats4j;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class TextUnit extends BaseTextUnit
{
	public ArrayList<BitValue> text = new ArrayList<BitValue>();

	@Override
	public int formatUnitText(ArrayList<Short> data, int pos) 
	{		int bitsPerChar = 0;
		// 6-bit text uses 6 bits per character, and 8-bit and transparent data use 8; no-data or
		// an unknown code reads nothing and returns pos unchanged.
		switch ((int)textRepresentation.getValue())
		{
			case TextRepresentationType.TEXT_UNIT_8_BIT_PER_CHAR:
			case TextRepresentationType.TEXT_UNIT_TRANSPARENT_DATA:
				bitsPerChar = 8; break;
			case TextRepresentationType.TEXT_UNIT_6_BIT_PER_CHAR:
				bitsPerChar = 6; break;
			case TextRepresentationType.TEXT_UNIT_NO_DATA:
			default:
				break;
		}
		if ( bitsPerChar!=0) {
		for (int cont = 0; cont < length.getValue(); cont++) {
			BitValue bv = new BitValue(data, pos, bitsPerChar);
			pos = bv.getLastBit();
			text.add(bv);
		}
		}
		return pos;
	}
	
	@Override
	public String getText(String charSet)	{
		if ( textRepresentation.getValue()==TextRepresentationType.TEXT_UNIT_NO_DATA)
		return "";
		
		// Each character value is cast to a byte without any 6-bit mapping and then decoded with
		// charSet; an unsupported charset gives an empty string.
		byte[] mess = new byte[(int)length.getValue()];
		for (int konta=0; konta<length.getValue(); konta++) {
			mess[konta]=(byte)text.get(konta).getValue();
		}
		try {
			return new String(mess,charSet);
		} catch (UnsupportedEncodingException e) {
		}
		return "";
	}

	public ArrayList<Short> getData() {
		ArrayList<Short> messages = new ArrayList<Short>();
		
		for (int konta=0; konta<length.getValue(); konta++) {
			messages.add((short)text.get(konta).getValue());
		}
		return messages;
	}
	
	/**
	 * Returns the text after the first occurrence of title, up to the first end character, with
	 * control characters other than CR and LF replaced by spaces. Returns null if the title is
	 * missing or nothing comes before the end. The appended zero character makes sure an end is
	 * always found: for example, text NAME:Bob with title NAME: gives start 5, end 8 and item Bob.
	 */
	public String getItem(String title)
	{
		String content = getText("ISO-8859-1")+"\0";
		char[] endChars={0x00A0,0x00A2,0x00A4,0x00A5,0x00A6,0x00A8,0x00A9,0x00AA,0x00AB,0x00AC,0x00AE,0x00AF,0x00B1,0x00B2,0x00B3,0x00B5,0x00B6,0x00B7,0x00B9,0x00BA,0x00BB,0x00BC,0x00BD,0x00BE,0x00F0,0x00FE,0x001B,0x0000};
		String item = null;

		int start = -1, end = -1, pos, cont;
		if (content.contains(title))
		{
			start = content.indexOf(title)+title.length();
			pos = start;
			while (pos<content.length() && end==-1)
			{
				for (cont=0; cont<endChars.length; cont++)
				{
					if (content.charAt(pos) == endChars[cont])
					{
						end = pos;
						break;
					}
				}
				pos++;
			}
			if (start>0 && end>start)
				item = content.substring(start, end);
		}
		if (item==null)
			return null;
		
		StringBuilder sb = new StringBuilder();
		for (pos=0; pos<item.length(); pos++)
		{
			if ((item.charAt(pos)<32 && item.charAt(pos)!=10 && item.charAt(pos)!=13))
				sb.append(' ');
			else
				sb.append(item.charAt(pos));
		}
		return sb.toString();
	}
}
