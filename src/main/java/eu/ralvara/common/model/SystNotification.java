/*
 * Serializable notification record with a database ID, unique ID, int type and state codes, title,
 * message, timestamp and free-text level. createInstance copies every argument unchanged, and
 * createDummy fills test values around the given ID.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.Date;

public class SystNotification implements java.io.Serializable
{
	private static final long serialVersionUID = Constants.serialVersionUID;
	
	private String dbId;
	
	private String uniqueId;
	private int type;
	private int state;
	private String title;
	private String message;
	private Date timestamp;

	private String level;

	/**
	 * Type codes for the type field; two more codes, 3 and 4, are declared below the state codes.
	 */
	public static final int SYSNOTE_TYPE_UNKNOWN = 0;
	public static final int SYSNOTE_TYPE_ORDERS = 1;
	public static final int SYSNOTE_TYPE_LOGIN = 2;
	
	/**
	 * State codes reuse the numbers of the type codes, so 1 is both ORDERS and RECEIVED, and
	 * nothing stops a type constant being passed as a state.
	 */
	public static final int SYSNOTE_STATE_UNKNOWN = 0;
	public static final int SYSNOTE_STATE_RECEIVED = 1;
	public static final int SYSNOTE_STATE_READ = 2;

	public static final int SYSNOTE_TYPE_DRVLIC = 3;
	public static final int SYSNOTE_TYPE_TEMPALARM = 4;

	/**
	 * Level is a plain String; these are the two constants offered, but setLevel accepts any text.
	 */
	public static final String SYSNOTE_LEVEL_CRITICAL = "critical";
	public static final String SYSNOTE_LEVEL_STANDARD = "standard";

	
	/**
	 * Sets the database ID to an empty string, uses the ID as the title and inside the message,
	 * stamps the current time and uses the standard level.
	 */
	public static SystNotification createDummy( String id, int type, int state )
	{
		SystNotification sysNote = new SystNotification( );
		
		sysNote.setDbId( "" );
		
		sysNote.setUniqueId( id );
		sysNote.setType( type );
		sysNote.setState( state );
		sysNote.setTitle( id );
		sysNote.setMessage( "Something involving something happend somewhere. " + id );
		sysNote.setTimestamp( new Date() );
		sysNote.setLevel(SYSNOTE_LEVEL_STANDARD);

		return( sysNote );
	}

	/**
	 * No validation: null or out-of-range arguments are stored as given.
	 */
	public static SystNotification createInstance( String dbId, String id, int type, int state, String title, String message, Date timestamp, String level )
	{
		SystNotification sysNote = new SystNotification( );
		
		sysNote.setDbId( dbId );
		
		sysNote.setUniqueId( id );
		sysNote.setType( type );
		sysNote.setState( state );
		sysNote.setTitle( title );
		sysNote.setMessage( message );
		sysNote.setTimestamp(timestamp);
		sysNote.setLevel(level);

		return( sysNote );
	}
	
	public String getDbId() 					{ return( dbId ); }
	public void setDbId( String dbId )					{ this.dbId = dbId; }

	public String getUniqueId() 				{ return( uniqueId ); }
	public void setUniqueId( String uniqueId )			{ this.uniqueId = uniqueId; }
	
	public int  getType() 					{ return( type ); }
	public void setType( int type ) 		{ this.type = type; 	}
	
	public int  getState() 					{ return( state ); }
	public void setState( int state ) 		{ this.state = state; 	}

	public String getTitle() 					{ return( title ); }
	public void setTitle( String title )				{ this.title = title; }

	public String getMessage() 					{ return( message ); }
	public void setMessage( String message )			{ this.message = message; }

	public Date   getTimestamp() 					{ return( timestamp ); }
	public void setTimestamp( Date timestamp )		{ this.timestamp = timestamp; }

	public String getLevel() { return( level ); }
	public void setLevel( String level ) { this.level = level; }
}
