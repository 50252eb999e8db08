/*
 * Stores typed configuration values in a SQLite Config table, keyed by lowercased category and
 * exact name. It serves them through the IConfig methods and through messages. onLoad subscribes
 * to SrvConfReadParams and SrvConfWriteParams. trigger answers Read_REQ with RESP and Write_REQ
 * with Write_IND, and echoes the request's Ctx string in both. Every public setter funnels into
 * one private setConfigItem, which inserts, updates or refuses a row and publishes New_IND or
 * Changed_IND. Values are kept as text plus a DataType code, and getConfigItem parses them back
 * into FvData by that code.
 */
package com.torlerel.android.comp.config;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torlerel.android.util.FvDataXmlStreamer;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.AppEventSubscriber;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;

import java.io.StringReader;

public class CompConfig
extends Component 
implements IConfig
{
	private static final String TAG = "Config"; 
	
	/**
	 * Created with the component's Context in the constructor and closed in onShutdown; every read
	 * and write opens its database through it.
	 */
	private final DatabaseHelper mDbHelper;
	
	public CompConfig( String compName , Context context )
	{
		super( compName );
		
		mDbHelper = new DatabaseHelper( context );
	}
	
	@Override
	public void onLoad()
	{
		super.onLoad();
		
		// These subscriptions route both config services to trigger under this component's id;
		// without them no read or write request arrives.
		Messaging.addSubscriber( 1 , new AppEventSubscriber( "SrvConfReadParams" , mCompId , 0 ));
		Messaging.addSubscriber( 1 , new AppEventSubscriber( "SrvConfWriteParams" , mCompId , 0 ));
	}
	
	/**
	 * Empty, because this component reacts to no timer.
	 */
	@Override
	public void onTimer( int timerId )
	{
	}

	@Override
	public void onShutdown()
	{
		mDbHelper.close();
	}
	
	@Override
	public void trigger( ETFMessage message )
	{
		// The cast is unchecked, so trigger requires every delivered message to carry an AppEvent
		// with non-null mService, mElement and mEvent. Any service, element or event other than
		// the two handled combinations gets no reply at all.
		AppEvent appEvt = ( AppEvent )message.getPayload();
		
		if( appEvt.mService.equals( "SrvConfReadParams" ))
		{
			if( appEvt.mElement.equals( "ConfigDB" ))
			{
				if( appEvt.mEvent.equals( "Read_REQ" ))
				{
					// A read request holds a Ctx string and a nested list. The list's feature is
					// the category, and each item's string value is a name to look up.
					FvDataList req = ( FvDataList )appEvt.mData;
					FvDataList cfgList = null;
					
					FvDataString reqCtx = req.getItem( "Ctx" , FvDataString.class );
					
					// Only the first nested list is used; any later lists in the request are
					// ignored.
					for( IFvData fvData : req )
					{
						if( fvData instanceof FvDataList )
						{
							cfgList = ( FvDataList )fvData;
							break;
						}
					}

					//=====================================================================
					
					// Send back reply / RESP
					
					FvDataList respData = new FvDataList( "Data" );
					
					// Send back context string
					
					String ctxVal = reqCtx != null? reqCtx.getValue() : "";
					// A Ctx present but holding null is mapped to "" so the reply always carries a
					// Ctx string.
					if( ctxVal == null )
						ctxVal = "";
					
					respData.insertItem( new FvDataString( "Ctx" , ctxVal ));
					
					// The reply shape is Data{ Ctx, DYNCFG{ <category>{ found items } } }. DYNCFG
					// is included even when the request had no list, leaving it empty.
					FvDataList internalCfgList = new FvDataList( "DYNCFG" );
					respData.insertItem( internalCfgList );
					
					if( cfgList != null )
					{
						// The result list keeps the category exactly as requested, while
						// getConfigItem looks it up lowercased.
						FvDataList resultListOfConfigItems = new FvDataList( cfgList.getFeature() );
						
						internalCfgList.insertItem( resultListOfConfigItems );
						
						for( IFvData requestedConfigItem : cfgList )
						{
							// An item is used only for its value as the key name, and items whose
							// value is null are skipped. Example: list CPARAMS holding an item
							// with value p_ServerName leads to a lookup of category cparams, name
							// p_ServerName.
							if( requestedConfigItem.getValue() != null )
							{
								ConfigResult result = getConfigItem( cfgList.getFeature() , requestedConfigItem.getValue() );
								// Only OK results are returned, so missing, unparsable or failing
								// names simply do not appear. The requester must compare lists to
								// detect them. A MULTIPLE_NAME_CATEGORY_ITEMS result is dropped
								// even though it carries a parsed value.
								if( result.mResultCode == ConfigErrorCodes.OK )
								{
									if( result.mFvConfigItem != null )
									{
										resultListOfConfigItems.insertItem( result.mFvConfigItem );
									}
								}
							}
						}
					}
					
					sendReplyMessage( message , 
							appEvt.mService , appEvt.mElement , 
							"RESP" , respData );
				}
			}
		}
		else if( appEvt.mService.equals( "SrvConfWriteParams" ))
		{
			if( appEvt.mElement.equals( "ConfigDB" ))
			{
				if( appEvt.mEvent.equals( "Write_REQ" ))
				{
					// A write request holds a Ctx string and a DYNCFG list. DYNCFG's first child
					// must itself be a list; its feature is the category and its items are the
					// values to store.
					FvDataList req = ( FvDataList )appEvt.mData;
					
					FvDataList savedCfgItems = null;
					
					FvDataString reqCtx = req.getItem( "Ctx" , FvDataString.class );
					FvDataList cfgItems = req.getItem( "DYNCFG" , FvDataList.class );
					
					FvDataList listOfConfigItems = null;
					// Only the first child of DYNCFG is written. If that child is not a list,
					// nothing is saved and the reply omits ConfigDB.
					if(( cfgItems != null ) && ( cfgItems.getItemAt( 0 ) instanceof FvDataList ))
					{
						listOfConfigItems = ( FvDataList )cfgItems.getItemAt( 0 );
					}
					
					// nvSet is false here, so an existing row of the same DataType is overwritten
					// with the new value.
					if( listOfConfigItems != null )
						savedCfgItems = saveListOfConfigItems( listOfConfigItems.getFeature() , listOfConfigItems , false );

					//=====================================================================
					
					// Send back reply / RESP
					
					FvDataList respData = new FvDataList( "Data" );
					
					// Send back context string
					
					String ctxVal = reqCtx != null? reqCtx.getValue() : "";
					if( ctxVal == null )
						ctxVal = "";
					
					respData.insertItem( new FvDataString( "Ctx" , ctxVal ));

					// Send back the items that we could save
					
					if( savedCfgItems != null )
					{
						// Saved items are wrapped as ConfigDB{ <category>{ saved items } }. This
						// wrapping happens even when no item succeeded, giving an empty inner
						// list.
						FvDataList respCfgItem = new FvDataList( "ConfigDB" );

						respCfgItem.insertItem( savedCfgItems );
						
						respData.insertItem( respCfgItem );
					}
							
					// Writes are answered with event Write_IND, not RESP as reads are.
					sendReplyMessage( message , 
							appEvt.mService , appEvt.mElement , 
							"Write_IND" , respData );
				}
			}
		}
	}
	
	/**
	 * Stores each item independently through the IFvData setter, so one failure does not stop the
	 * rest. Failures are logged and left out; the returned list, named listName, holds only items
	 * whose setter returned OK. With nvSet true, an item whose row already exists counts as saved
	 * although its stored value is left unchanged.
	 */
	public FvDataList saveListOfConfigItems( String listName , FvDataList listOfConfigItems , boolean nvSet )
	{
		FvDataList savedItems = new FvDataList( listName );
		
		for( IFvData configItem : listOfConfigItems )
		{
			ConfigErrorCodes result = setConfigItem( listName , configItem , nvSet );
			if( result != ConfigErrorCodes.OK )
				Trace.e( TAG , "saveListOfConfigItems(): setConfigItem() on item " + configItem.getFeature() + " returned " + result.toString() ); 
			else
				savedItems.insertItem( configItem );
		}
		
		return savedItems;
	}
	
	@Override
	public ConfigResult getConfigItem( String category , String name )
	{
		// category must be non-null: this call sits outside the try, so null throws instead of
		// returning EXCEPTION_THROWN.
		String lowerCaseCategory = category.toLowerCase();
		Cursor cursor = null;
	    
	    try
	    {
	        String[] args = new String[]{ lowerCaseCategory , name };  
	        
	        cursor = mDbHelper.getReadableDatabase().rawQuery( 	"SELECT Value, DataType " +
	        												"FROM Config " +
	        												"WHERE Category=? AND Name=?" 
	        												, args );
	        
	        // Zero rows returns NOT_FOUND_IN_DB before any parsing.
	        int numRows = cursor.getCount();
	        if( numRows < 1 )
           	 	return new ConfigResult( null , ConfigErrorCodes.NOT_FOUND_IN_DB );
	        
            ConfigResult result = new ConfigResult( null , ConfigErrorCodes.OK );
            
            // The table's primary key on (Category, Name) normally keeps this at one row. If more
            // appear, the first row is still parsed and returned under this error code.
            if( numRows > 1 )
	        {
            	result.mResultCode = ConfigErrorCodes.MULTIPLE_NAME_CATEGORY_ITEMS;
    			Trace.e( TAG , "getConfigItem() multiple rows found in DB with same Category and Name" );
	        }
	    	
	        cursor.moveToFirst();
            String dbValue = cursor.getString( 0 );
            int dbDatatype = cursor.getInt( 1 );
	    	
	    	// Convert DB string value into FvData object 
	        
	        switch( dbDatatype )
	        {
	        // A parse failure returns a fresh result, replacing any MULTIPLE_NAME_CATEGORY_ITEMS
	        // code with COULD_NOT_PARSE_AS_SAVED_DATATYPE. Example: stored text "30" parses to 30,
	        // while "3.5" under DATATYPE_LONG fails.
	        case ConfigConstants.DATATYPE_LONG:
	        	try
				{
					long value = Long.parseLong( dbValue );
					result.mFvConfigItem = new FvDataLong( name , value );
				}
	        	catch( NumberFormatException nfe )
	        	{
	        		return new ConfigResult( null , ConfigErrorCodes.COULD_NOT_PARSE_AS_SAVED_DATATYPE );
	        	}
	        	break;
	        	
	        case ConfigConstants.DATATYPE_FLOAT:
				try
				{
					float value = Float.parseFloat( dbValue );
   					result.mFvConfigItem = new FvDataFloat( name , value );
				}
				catch( NumberFormatException nfe )
				{
	        		return new ConfigResult( null , ConfigErrorCodes.COULD_NOT_PARSE_AS_SAVED_DATATYPE );
				}
	        	break;
	        	
	        case ConfigConstants.DATATYPE_STRING:
	        	result.mFvConfigItem = new FvDataString( name , dbValue );
	        	break;
	        	
	        // The stored text is FvData XML written by streamLight in setConfigItem. A null
	        // unstream result sets the XML error only when the code was still OK, so a
	        // duplicate-row code is kept.
	        case ConfigConstants.DATATYPE_FV_OTHER:
   				StringReader sr = new StringReader( dbValue );
   				result.mFvConfigItem = FvDataXmlStreamer.unstreamLight( sr );
   				
   				if(( result.mFvConfigItem == null ) && ( result.mResultCode == ConfigErrorCodes.OK ))
   					result.mResultCode = ConfigErrorCodes.COULD_NOT_CONVERT_FV_XML;
	        	break;
	        	
	        // An unknown DataType yields OK with a null item, which trigger then skips through its
	        // null check.
	        default:
	        	break;
	        }
	       
    		return result;
	    }
	    catch( Exception e )
	    {
	    	Trace.e( TAG , "Exception in getConfigItem()" , e );
	    	return new ConfigResult( null , ConfigErrorCodes.EXCEPTION_THROWN );
	    }
	    finally
	    {
	    	if( cursor != null )
	    		cursor.close();
	    }
	}
	
	/**
	 * All public setters pass nvSet false, so they overwrite; only saveListOfConfigItems passes
	 * true.
	 */
	@Override
	public ConfigErrorCodes setConfigItem( String category , String name , long value )
	{
		return setConfigItem( category , name , value , false ); // by default, NV_SET does overwrite
	}
	
	@Override
	public ConfigErrorCodes setConfigItem( String category , String name , float value )
	{
		return setConfigItem( category , name , value , false ); // by default, NV_SET does overwrite
	}
	
	@Override
	public ConfigErrorCodes setConfigItem( String category , String name , String value )
	{
		return setConfigItem( category , name , value , false ); // by default, NV_SET does overwrite
	}
	
	@Override
	public ConfigErrorCodes setConfigItem( String category , IFvData fvData )
	{
		return setConfigItem( category , fvData , false ); // by default, NV_SET does overwrite
	}
	
	/**
	 * The value is stored under the given datatype without checking that it parses. A mismatch,
	 * such as "abc" under DATATYPE_LONG, is only detected later, when getConfigItem returns
	 * COULD_NOT_PARSE_AS_SAVED_DATATYPE.
	 */
	@Override
	public ConfigErrorCodes setConfigItem( String category , String name , String value , int datatype )
	{
		return setConfigItem( category , name , value , datatype , false ); // by default, NV_SET does overwrite
	}
	
	@Override
	public ConfigErrorCodes removeConfigItem( String category , String name )
	{
		String lowerCaseCategory = category.toLowerCase();
		
		try
		{
			//=========================================================================
			// Try to remove an existing db item
			//=========================================================================

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
	        
			// Category is lowercased and Name matched exactly, as in every query here.
			int affectedItems = db.delete( "Config" , "Category=? AND Name=?" , new String[]{ lowerCaseCategory , name });
			// Removed_IND is published only when a row was actually deleted; deleting an absent
			// key sends no event.
			if( affectedItems > 0 )
			{
				FvDataList publishedItem = new FvDataList( "Config" );
				publishedItem.insertItem( new FvDataString( "Category" , lowerCaseCategory ));
				publishedItem.insertItem( new FvDataString( "Name" , name ));
				sendPublicAppEventMessage( "Config" , "DB" , "Removed_IND" , publishedItem );
				
				return ConfigErrorCodes.OK;
			}
			else
			{
	            // Item does not exist in DB
				return ConfigErrorCodes.NOT_FOUND_IN_DB;
			}
		}
		catch( Exception e )
		{
			Trace.e( TAG , "Exception in setConfigItem()" , e );
			return ConfigErrorCodes.EXCEPTION_THROWN;
		}
	}
	
	private ConfigErrorCodes setConfigItem( String category , String name , long value , boolean nvSet )
	{
		// Stored as decimal text, e.g. 30 becomes "30", which getConfigItem reads back with
		// Long.parseLong.
		return setConfigItem( category , name , Long.toString( value ) , ConfigConstants.DATATYPE_LONG , nvSet );
	}
	
	private ConfigErrorCodes setConfigItem( String category , String name , float value , boolean nvSet )
	{
		// Stored through Float.toString, e.g. 1.5f becomes "1.5", which getConfigItem reads back
		// with Float.parseFloat.
		return setConfigItem( category , name , Float.toString( value ) , ConfigConstants.DATATYPE_FLOAT , nvSet );
	}

	private ConfigErrorCodes setConfigItem( String category , String name , String value , boolean nvSet )
	{
		return setConfigItem( category , name , value , ConfigConstants.DATATYPE_STRING , nvSet );
	}
	
	/**
	 * Chooses the stored DataType from the runtime type of fvData; the feature becomes the row
	 * name. Any other type, such as a list, is serialized to XML as DATATYPE_FV_OTHER. A null
	 * serialization returns an error before the database is touched.
	 */
	private ConfigErrorCodes setConfigItem( String category , IFvData fvData , boolean nvSet )
	{
		if( fvData instanceof FvDataLong )
		{
			return setConfigItem( category , fvData.getFeature() , ( ( FvDataLong )fvData ).mValue , nvSet );
		}
		else if( fvData instanceof FvDataFloat )
		{
			return setConfigItem( category , fvData.getFeature() , ( ( FvDataFloat )fvData ).mValue , nvSet );
		}
		else if( fvData instanceof FvDataString )
		{
			return setConfigItem( category , fvData.getFeature() , fvData.getValue() , nvSet );
		}
		else
		{
			// Any other FvData type is stored as its XML representation
			String value = FvDataXmlStreamer.streamLight( fvData );
			if( value == null )
				return ConfigErrorCodes.COULD_NOT_CONVERT_FV_XML;
			
			return setConfigItem( category , fvData.getFeature() , value , ConfigConstants.DATATYPE_FV_OTHER , nvSet );
		}
	}
	
	/**
	 * Core write that every setter reaches. It inserts when no row exists and refuses when rows
	 * are duplicated. For exactly one row, it keeps the row (nvSet true), updates it (same
	 * DataType), or refuses it (different DataType). Example: a key stored as long cannot then be
	 * set as a string until removeConfigItem deletes it.
	 */
	private ConfigErrorCodes setConfigItem( String category , String key , String value , int datatype , boolean nvSet )
	{
		String lowerCaseCategory = category.toLowerCase();
		Cursor c = null;
		
		try
		{
			//=========================================================================
			// Try to insert a new db item
			//=========================================================================

			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			
			String[] args = new String[]{ lowerCaseCategory , key };  
	        
	        c = db.rawQuery( "SELECT DataType FROM Config WHERE Category=? AND Name=?"  
	        					, args );
	        
	        // One timestamp serves both columns on insert; an update changes only
	        // LastModificationTime, so CreationTime keeps the first write.
	        long timeNow = System.currentTimeMillis();
	    	
	        int numRows = c.getCount();
	        if( numRows < 1 )
	        {
				db.execSQL( "INSERT INTO Config(Category, Name, Value, DataType, CreationTime, LastModificationTime) VALUES (?,?,?,?,?,?);" ,
							new Object[] { lowerCaseCategory , key , value , datatype , timeNow , timeNow }); 
                
				FvDataList publishedItem = new FvDataList( "Config" );
				publishedItem.insertItem( new FvDataString( "Category" , lowerCaseCategory ));
				publishedItem.insertItem( new FvDataString( "Name" , key ));
				// Events are published only after execSQL returns. A failing statement jumps to
				// the catch block with no event sent.
				sendPublicAppEventMessage( "Config" , "DB" , "New_IND" , publishedItem );
				
				return ConfigErrorCodes.OK;
	        }
	        else if( numRows > 1 )
	        {
	            return ConfigErrorCodes.MULTIPLE_NAME_CATEGORY_ITEMS;
	        }
	        else  // if( numRows == 1 )
	        {
	        	// Under nvSet an existing row is left as is, with no type check, no update and no
	        	// Changed_IND.
	        	if( nvSet == true )
	        		return ConfigErrorCodes.OK; // For NV_SET semantics, we are ok if the row already exists in DB.
	        	
            	c.moveToFirst();
            	// The UPDATE also filters on DataType, matching the check just made.
            	if( c.getInt( 0 ) == datatype )
            	{
        			// Update existing DB item
		    		db.execSQL(	"UPDATE Config SET Value=?, LastModificationTime=? WHERE Category=? AND Name=? AND DataType=?" ,
		    					new Object[] { value , timeNow , lowerCaseCategory , key , datatype });
		    		
					FvDataList publishedItem = new FvDataList( "Config" );
					publishedItem.insertItem( new FvDataString( "Category" , lowerCaseCategory ));
					publishedItem.insertItem( new FvDataString( "Name" , key ));
					sendPublicAppEventMessage( "Config" , "DB" , "Changed_IND" , publishedItem );
					
		    		return ConfigErrorCodes.OK;
            	}
   				else
   				{
   					return ConfigErrorCodes.EXISTENT_WITH_DIFFERENT_DATATYPE;
   				}
	        }
		}
		catch( Exception e )
		{
			Trace.e( TAG , "Exception in setConfigItem()" , e );
			return ConfigErrorCodes.EXCEPTION_THROWN;
		}
		finally
		{
			if( c != null )
		    	c.close();
		}
	}
}
