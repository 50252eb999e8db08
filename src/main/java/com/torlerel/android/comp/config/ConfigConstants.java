/*
 * Integer codes stored in the Config table's DataType column; getConfigItem chooses its parse by
 * them.
 */
package com.torlerel.android.comp.config;

public class ConfigConstants
{
	public static final int DATATYPE_LONG = 1;
	public static final int DATATYPE_FLOAT = 2;
	public static final int DATATYPE_STRING = 3;
	public static final int DATATYPE_FV_OTHER = 4;
}
