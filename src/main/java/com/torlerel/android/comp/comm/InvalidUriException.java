package com.torlerel.android.comp.comm;

/**
 * Checked exception declared by ICommService.sendMessage; each constructor only forwards its
 * arguments to Exception.
 */
public class InvalidUriException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InvalidUriException()
	{
		super(); // Call super class default constructor 
	}

	//Constructor receives some message that details the exception.
	public InvalidUriException( String message )
	{
		super( message );
	}

	public InvalidUriException( Throwable cause ) {
		super( cause );
	}

	public InvalidUriException( String message , Throwable cause )
	{
		super( message , cause );
	}
}
