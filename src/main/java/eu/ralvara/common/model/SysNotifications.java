/*
 * Collects SystNotification objects in a list created on the first addSysNote call; createDummy
 * builds three ORDERS notes, two RECEIVED and one READ.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.ArrayList;

public class SysNotifications implements java.io.Serializable
{
	private static final long serialVersionUID = Constants.serialVersionUID;
	
	/**
	 * Null until the first add, so getSysNotes returns null on a fresh instance. After
	 * clearSysNotes it returns an empty list, because clearing empties the list without discarding
	 * it.
	 */
	private ArrayList<SystNotification> mSysNoteList;

	public static SysNotifications createDummy( )
	{
		SysNotifications sysNotes = new SysNotifications();
		
		sysNotes.addSysNote( SystNotification.createDummy( "Horst_1", SystNotification.SYSNOTE_TYPE_ORDERS, SystNotification.SYSNOTE_STATE_RECEIVED ) );
        sysNotes.addSysNote( SystNotification.createDummy( "Horst_2", SystNotification.SYSNOTE_TYPE_ORDERS, SystNotification.SYSNOTE_STATE_RECEIVED ) );
        sysNotes.addSysNote( SystNotification.createDummy( "Horst_3", SystNotification.SYSNOTE_TYPE_ORDERS, SystNotification.SYSNOTE_STATE_READ ) );
		
		return( sysNotes );
	}
	
	public void clearSysNotes(){
		if( mSysNoteList != null )
			mSysNoteList.clear();
	}
	
	public void addSysNote( SystNotification sysNote )	{

		if( mSysNoteList == null ){
			mSysNoteList = new ArrayList<SystNotification>();
		}
		mSysNoteList.add( sysNote );
	}

	/**
	 * Returns the held list itself, so changes made by callers alter this object.
	 */
	public ArrayList<SystNotification> getSysNotes(){
		return( mSysNoteList );
	}
}
