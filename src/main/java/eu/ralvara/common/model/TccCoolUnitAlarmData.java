/*
 * TccCoolUnitAlarmData is the alarm data for a cooling unit. It holds arrays of alarm, warning and
 * info codes, a unit type and a time string. TccAlarm.getType maps a list made only of these
 * entries to COOL_UNIT.
 */
package eu.ralvara.common.model;

public class TccCoolUnitAlarmData extends TccAlarmData
{
    private String time;
    private String[] alarmCodesList;
    private String[] warningCodesList;
    private String[] infoCodesList;
    private String coolUnitType;

    public String[] getAlarmCodesList() { return alarmCodesList; }
    public void setAlarmCodesList(String[] alarmCodesList) { this.alarmCodesList = alarmCodesList; }

    public String[] getWarningCodesList() {
        return warningCodesList;
    }
    public void setWarningCodesList(String[] warningCodesList) {
        this.warningCodesList = warningCodesList;
    }

    public String[] getInfoCodesList() {
        return infoCodesList;
    }
    public void setInfoCodesList(String[] infoCodesList) {
        this.infoCodesList = infoCodesList;
    }

    /**
     * The timestamp accessors read and write the field named time; the code arrays are stored and
     * returned as the same references.
     */
    public String getTimestamp() { return time; }
    public void setTimestamp(String time) { this.time = time; }

    public String getCoolUnitType() { return coolUnitType; }
    public void setCoolUnitType(String coolUnitType) { this.coolUnitType = coolUnitType; }
}
