package eu.ralvara.common.model;

public class TccEbsAlarmData extends TccAlarmData
{
    /**
     * Constant names are what the JSON carries. A missing name is set to UNKOWN when parsed.
     */
    public enum ebsSignalNames
    {
        UNKOWN,
        WEIGHT_ABOVE_LIMIT,
        EBS_RED_LAMP,
        EBS_AMBER_LAMP,
        EBS_ABS_ACTIVE,
        EBS_DYNDRVCTRL,
        EBS_BRAKE_CONDITION,
        BRAKE_LIGHT_POWER,
        BEM_EMERGENCY_BRAKE_VALUE,
        EBS_BRAKEPADWEAR_MINVALUE,
        EBS_AGGREGATE_WEIGHT_VALUE,
        DTC_ACTIVE_ERROR,
        DTC_ACTIVE_CRITICAL,
        DTC_EVENT_ERROR,
        DTC_EVENT_CRITICAL
    }

    private ebsSignalNames signalName;
    /**
     * "on"/"off" for the lamp signals, the measured value as text for the value signals.
     */
    private String signalValue;
    private String valueThreshold;
    /**
     * GREATER_THAN, LESS_THAN or EQUALS.
     */
    private String violationType;
    private String time;

    public ebsSignalNames getSignalName() { return signalName; }
    public void setSignalName(ebsSignalNames signalName) { this.signalName = signalName; }

    public String getSignalValue() { return signalValue; }
    public String getValueThreshold() { return valueThreshold; }
    public String getViolationType() { return violationType; }

    /**
     * The timestamp accessor reads the field named time, as for the TPMS and cool unit data.
     */
    public String getTimestamp() { return time; }
}
