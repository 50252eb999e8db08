/*
 * Checked exception raised when a communication device cannot be created or configured.
 */
package com.torlerel.rt.comp.bus;

public class CommDeviceException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CommDeviceException()
	{
		super();
	}

	public CommDeviceException(String msg)
	{
		super(msg);
	}
	
	public CommDeviceException(Throwable cause)
	{
		super(cause);
	}

	public CommDeviceException(String msg, Throwable cause)
	{
		super(msg, cause);
	}
}
