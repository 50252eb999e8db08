/*
 * Pairs a success flag with any Serializable payload; createDummy returns a success holding the
 * String "1001".
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;

public class Response implements java.io.Serializable
{
	private static final long serialVersionUID = Constants.serialVersionUID;
	
	private boolean success;
	private Serializable value;
	
	public Response( )
	{
		;
	}
	
	public Response( boolean success, Serializable value )
	{	this.success = success;
		this.value = value;
	}
	
	public static Response createDummy( )
	{
		Response resp = new Response( );
		
		resp.setSuccess( true );
		resp.setValue( "1001" );
		
		return( resp );
	}
	
	
	public boolean isSuccess() 		{ return success; }
	public void setSuccess( boolean success ) { this.success = success; }
	
	/**
	 * The unchecked cast lets the caller choose the return type, so a wrong type fails with
	 * ClassCastException where the result is assigned, not here.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue() 		{ return( (T)value ); }
	public void setValue( Serializable value )		 	{ this.value = value; }
}
