/*
 * Checked exception whose four constructors pass message and cause straight to Exception.
 */
package com.torlerel.rt.core.fvdata;

public    class FvDataException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FvDataException() {
		super();
	}

	public FvDataException(String text) {
		super(text);
	}

	public FvDataException(Throwable cause) {
		super(cause);
	}
	
	public FvDataException(String text, Throwable cause) {
		super(text, cause);
	}
}
