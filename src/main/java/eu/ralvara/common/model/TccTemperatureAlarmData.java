/*
 * TccTemperatureAlarmData describes a temperature alarm with string values for two sensors, with
 * their names and current readings, a threshold, a violation type, a range given as first and
 * second values, an alarm name and a timestamp. It exposes only getters, and a list made only of
 * these entries gives TEMPERATURE in TccAlarm.getType.
 */
package eu.ralvara.common.model;

public class TccTemperatureAlarmData extends TccAlarmData
{
	private String firstSensorName;
	private String secondSensorName;
	private String alarmName;
	private String actualFirstTemperature;
	private String actualSecondTemperature;
	private String thresholdTemperature;
	private String timestamp;
	private String violationType;
	private String firstRangeValue;
	private String secondRangeValue;


	public String getFirstSensorName() { return firstSensorName; }
	public String getSecondSensorName() { return secondSensorName; }
	public String getActualFirstTemperature() { return actualFirstTemperature; }
	public String getActualSecondTemperature() { return actualSecondTemperature; }
	public String getTimestamp() { return timestamp; }
	public String getThresholdTemperature() { return thresholdTemperature; }
	public String getViolationType() { return violationType; }
	public String getFirstRangeValue() { return firstRangeValue; }
	public String getSecondRangeValue() { return secondRangeValue; }
	public String getAlarmName() { return alarmName; }
}
