/*
 * Declares the config store contract: typed setters keyed by category and name, a getter returning
 * value plus status, and removal.
 */
package com.torlerel.android.comp.config;

import com.torlerel.rt.core.fvdata.IFvData;

public interface IConfig
{
	public static final String SHORT_NAME = "Config";
	
	/**
	 * Callers should check both fields: CompConfig can return a value with
	 * MULTIPLE_NAME_CATEGORY_ITEMS, and a null value with OK for an unknown DataType.
	 */
	class ConfigResult
	{
		public IFvData mFvConfigItem = null;
		public ConfigErrorCodes mResultCode = null;
		
		public ConfigResult( IFvData cfgItem , ConfigErrorCodes resultValue )
		{
			mFvConfigItem = cfgItem;
			mResultCode = resultValue;
		}
	}
	
    public ConfigResult getConfigItem( String category , String key );
    
    public ConfigErrorCodes setConfigItem( String category , String key , long value );
    public ConfigErrorCodes setConfigItem( String category , String key , float value );
    public ConfigErrorCodes setConfigItem( String category , String key , String value );
    /**
     * datatype should be a ConfigConstants code; the value string is not checked against it when
     * stored.
     */
    public ConfigErrorCodes setConfigItem( String category , String key , String value , int datatype );
    public ConfigErrorCodes setConfigItem( String category , IFvData cfgItem );
    
    public ConfigErrorCodes removeConfigItem( String category , String name );
}
