package com.torlerel.android.comp.comm;

/**
 * Checked exception declared by ICommService.sendMessage, kept apart from the URI and format
 * exceptions.
 */
public class RecoverableException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RecoverableException()
	{
		super(); // Call super class default constructor 
	}

	//Constructor receives some message that details the exception.
	public RecoverableException( String message )
	{
		super( message );
	}

	public RecoverableException( Throwable cause ) {
		super( cause );
	}

	public RecoverableException( String message , Throwable cause )
	{
		super( message , cause );
	}
}
