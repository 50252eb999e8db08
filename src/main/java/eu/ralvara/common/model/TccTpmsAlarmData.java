/*
 * TccTpmsAlarmData is the alarm data for one tire, named by a tire id. It holds a main alarm kind
 * taken from the nested tpmsAlarmType enum, any further kinds in a list, and string values for
 * pressure, set pressure, temperature, their maximum and minimum thresholds, and a time. It also
 * records a twin-tire flag. Each member is a plain accessor with no checks, and TccAlarm.getType
 * maps a list made only of these entries to TPMS.
 */
package eu.ralvara.common.model;

import java.util.List;

public class TccTpmsAlarmData extends TccAlarmData
{
    /**
     * The constant names are spelled as they appear here, including UNKOWN and
     * EVENT_LEAKGE_DETECTION; renaming them changes their name() values and so affects any code
     * that matches them as text.
     */
    public enum tpmsAlarmType
    {
        UNKOWN,
        REMOVED,
        PRESSURE_VALUE_HIGH,
        PRESSURE_VALUE_LOW,
        EVENT_HIGH_PRESSURE_WARNING,
        EVENT_LOW_PRESSURE_WARNING,
        EVENT_LOW_PRESSURE_ALERT,
        EVENT_LEAKGE_DETECTION,
        EVENT_HIGH_TEMPERATURE_WARNING,
        EVENT_COMMUNICATION_LOST,
        EVENT_SENSOR_DEFECT,
        EVENT_BATTERY_ALERT
    }

    private String tireId;
    /**
     * The field has the same name as the enum type; inside this class the name refers to the field
     * in a value context and to the enum in a type context.
     */
    private tpmsAlarmType tpmsAlarmType;
    private String setPressure;
    private String tireTemperature;
    private String thresholdTemperatureMax;
    private String tirePressure;
    private String thresholdPressureMax;
    private String thresholdPressureMin;
    private String time;
    private boolean hasTwinTires;
    /**
     * This holds alarm kinds beyond the main one in tpmsAlarmType; it starts as null, and the
     * setter stores the given list reference.
     */
    private List<tpmsAlarmType> otherTpmsAlarmType;

    public String getTireId() { return tireId; }
    public void setTireId(String tireId) { this.tireId = tireId; }
    public tpmsAlarmType getTpmsAlarmType() { return tpmsAlarmType; }
    public void setTpmsAlarmType(tpmsAlarmType tpmsAlarmType) { this.tpmsAlarmType = tpmsAlarmType; }
    public String getTireTemperature() { return tireTemperature; }
    public void setTireTemperature(String tireTemperature) { this.tireTemperature = tireTemperature; }
    public String getThresholdTemperatureMax() { return thresholdTemperatureMax; }
    public void setThresholdTemperatureMax(String thresholdTemperatureMax) {
        this.thresholdTemperatureMax = thresholdTemperatureMax; }
    public String getTirePressure() { return tirePressure; }
    public void setTirePressure(String tirePressure) { this.tirePressure = tirePressure; }
    public String getThresholdPressureMax() { return thresholdPressureMax; }
    public void setThresholdPressureMax(String thresholdPressureMax) {
        this.thresholdPressureMax = thresholdPressureMax; }
    public String getThresholdPressureMin() { return thresholdPressureMin; }
    public void setThresholdPressureMin(String thresholdPressureMin) {
        this.thresholdPressureMin = thresholdPressureMin; }
    /**
     * The timestamp accessors read and write the field named time, as in TccCoolUnitAlarmData.
     */
    public String getTimestamp() { return time; }
    public void setTimestamp(String time) { this.time = time; }
    public String getSetPressure() { return setPressure; }
    public void setSetPressure(String setPressure) { this.setPressure = setPressure; }

    /**
     * The getter is named hasTwinTires and the setter setTwinTires, so tools that expect matching
     * is/get and set pairs will not see one property here.
     */
    public boolean hasTwinTires() {
        return hasTwinTires;
    }

    public void setTwinTires(boolean twinTires) {
        hasTwinTires = twinTires;
    }

    public List<tpmsAlarmType> getOtherTpmsAlarmTypes() {
        return otherTpmsAlarmType;
    }

    public void setOtherTpmsAlarmTypes(List<tpmsAlarmType> otherTpmsAlarmType) {
        this.otherTpmsAlarmType = otherTpmsAlarmType;
    }
}
