package com.torlerel.android.comp.comm;

/**
 * Checked exception; each constructor only forwards its arguments to Exception.
 */
public class ServiceNotFoundException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ServiceNotFoundException()
	{
		super(); // Call super class default constructor 
	}

	//Constructor receives some message that details the exception.
	public ServiceNotFoundException( String message )
	{
		super( message );
	}

	public ServiceNotFoundException( Throwable cause ) {
		super( cause );
	}

	public ServiceNotFoundException( String message , Throwable cause )
	{
		super( message , cause );
	}
}
