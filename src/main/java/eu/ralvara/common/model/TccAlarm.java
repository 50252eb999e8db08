/*
 * TccAlarm groups a list of alarm data entries under one asset id, asset name and description, and
 * adds a category type plus timestamp and time strings. The category is derived lazily in getType
 * from the concrete classes of the entries and then cached in the type field, unless setType has
 * already put a value there.
 */
package eu.ralvara.common.model;

import java.util.List;

public class TccAlarm
{
	public enum tccAlarmType { GENERIC, TEMPERATURE,COOL_UNIT, TPMS, BPW, EBS }

	private String assetId;
	private String assetName;
	private String alarmDescription;
	private List<TccAlarmData> alarms;
	private tccAlarmType type = null;
	private String timestamp;
	private String time;

	public TccAlarm(String assetId, String assetName, String alarmDescription, List<TccAlarmData> alarms)
	{
		this.assetId = assetId;
		this.assetName = assetName;
		this.alarmDescription = alarmDescription;
		this.alarms = alarms;
	}
	public String getAssetId() { return assetId; }
	public String getAssetName() { return assetName; }
	public String getAlarmDescription() { return alarmDescription; }
	public List<TccAlarmData> getAlarms() { return alarms; }
	/**
	 * If no type is cached, it is derived and stored. For example, three TccTpmsAlarmData entries
	 * give TPMS, while one TPMS entry mixed with one temperature entry gives GENERIC, as does a
	 * null or empty list. Because the result is cached, later changes to the list do not change
	 * it.
	 */
	public tccAlarmType getType()
	{
		if(type == null)
		{
			if(alarms != null && alarms.size() > 0)
			{
				// The specific type applies only if all alarms share the same data class
				TccAlarmData firstAlarm = alarms.get(0);
				for(TccAlarmData alarm : alarms)
				{
					if(!alarm.getClass().equals(firstAlarm.getClass()))
					{
						firstAlarm = null;
						break;
					}
				}
				if(firstAlarm != null)
				{
					if(firstAlarm instanceof TccTpmsAlarmData) { type = tccAlarmType.TPMS; }
					else if(firstAlarm instanceof TccTemperatureAlarmData) { type = tccAlarmType.TEMPERATURE; }
					else if(firstAlarm instanceof TccEbsAlarmData) {type = tccAlarmType.EBS; }
					else if(firstAlarm instanceof TccCoolUnitAlarmData) {type = tccAlarmType.COOL_UNIT; }
				}
			}
			// This covers mixed lists, empty lists and uniform lists of classes without a branch
			// above, such as TccGenericAlarmData; BPW is never derived and can only come from
			// setType.
			if(type == null) { type = tccAlarmType.GENERIC; }
		}
		return type;
	}

	/**
	 * A non-null value set here is returned as is and skips derivation, while setting null makes
	 * the next getType call derive the type again.
	 */
	public void setType(tccAlarmType type) {
		this.type = type;
	}

	public String getTimestamp() {return timestamp;}
	public void setTimestamp(String timestamp) { this.timestamp = timestamp;}

	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
}
