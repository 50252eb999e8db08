/*
 * TccGenericAlarmData holds a single message string that is set only in the constructor.
 */
package eu.ralvara.common.model;

public class TccGenericAlarmData extends TccAlarmData
{
	private String message;

	public TccGenericAlarmData(String message)
	{
		this.message = message;
	}
	public String getMessage() { return message; }
}
