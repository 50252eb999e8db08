/*
 * Status values returned by the config store's get, set and remove operations.
 */
package com.torlerel.android.comp.config;

public enum ConfigErrorCodes 
{
	OK ,
	NOT_FOUND_IN_DB ,
	COULD_NOT_PARSE_AS_SAVED_DATATYPE ,
	EXISTENT_WITH_DIFFERENT_DATATYPE ,
	MULTIPLE_NAME_CATEGORY_ITEMS ,
	COULD_NOT_CONVERT_FV_XML ,
	EXCEPTION_THROWN
}
