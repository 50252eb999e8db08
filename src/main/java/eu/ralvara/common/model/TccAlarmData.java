package eu.ralvara.common.model;

/**
 * Base of the entries of a TccAlarm, filled by Gson. The type field names the kind of entry in
 * the JSON ("temp", "tpms", "ebs", "coolunit").
 */
public class TccAlarmData
{
	private String type;
	/**
	 * Set on the last entry of each kind when the alarm list is built for display.
	 */
	public boolean isLast = false;

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
}
