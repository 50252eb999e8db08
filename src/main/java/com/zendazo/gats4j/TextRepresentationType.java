package com.zendazo.gats4j;

/**
 * Text representations of a text unit in the gats body
 *
 */
public final class TextRepresentationType
{
	/**
	 * These are the values of the textRepresentation field that TextUnit reads. "No data" means no
	 * characters follow.
	 */
	public static final int TEXT_UNIT_NO_DATA = 0;
	public static final int TEXT_UNIT_6_BIT_PER_CHAR = 1;
	public static final int TEXT_UNIT_8_BIT_PER_CHAR = 2;
	public static final int TEXT_UNIT_TRANSPARENT_DATA = 3;
}
