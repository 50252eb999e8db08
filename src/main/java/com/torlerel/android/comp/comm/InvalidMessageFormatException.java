package com.torlerel.android.comp.comm;

/**
 * Checked exception declared by ICommService.sendMessage; each constructor only forwards its
 * arguments to Exception.
 */
public class InvalidMessageFormatException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidMessageFormatException()
	{
		super(); // Call super class default constructor 
	}

	//Constructor receives some message that details the exception.
	public InvalidMessageFormatException( String message )
	{
		super( message );
	}

	public InvalidMessageFormatException( Throwable cause ) {
		super( cause );
	}

	public InvalidMessageFormatException( String message , Throwable cause )
	{
		super( message , cause );
	}
}
