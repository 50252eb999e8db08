/*
 * Holds the state of one device reading as nullable fields: an id, a btAdr string, actual and
 * target tension, signal strength, battery, a reading timestamp, a target-value timestamp and an
 * alarm flag. Setters replace single values after construction. The tension methods build on each
 * other: getTensionLossPercentStr formats getTensionLossPercent, which is derived from
 * getRemainingTensionPercent.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

public class IGurt implements Serializable {

    private String id;
    private String btAdr;
    private Integer actualTension;
    private Integer targetTension;
    private Integer signalStrength;
    private Integer battery;
    private Date timestamp;
    private Date timeTargetValue;

    private boolean alarmActive;


    public IGurt(String id, String btAdr, Integer actualTension, Integer targetTension, Integer signalStrength, Integer battery, Date timestamp, Date timeTargetValue, boolean alarmActive) {
        this.id = id;
        this.btAdr = btAdr;
        this.actualTension = actualTension;
        this.targetTension = targetTension;
        this.signalStrength = signalStrength;
        this.battery = battery;
        this.timestamp = timestamp;
        this.timeTargetValue = timeTargetValue;
        this.alarmActive = alarmActive;
    }

    public String getId() {
        // Returns an empty string instead of null, so callers can use the id without a null check.
        return id != null ? id : "";
    }

    /**
     * Gives the last two characters, so an id ending in B2 yields "B2". Ids of two characters or
     * fewer come back whole, and null becomes empty.
     */
    public String getShortId(){
        if (id==null) return "";
        if (id.length()<=2) return id;
        return id.substring(id.length()-2);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBtAdr() {
        return btAdr;
    }

    public void setBtAdr(String btAdr) {
        this.btAdr = btAdr;
    }

    public Integer getBattery() {
        return battery;
    }

    public void setBattery(Integer battery) {
        this.battery = battery;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Date getTimestampTargetValue() {
        return timeTargetValue;
    }

    public void setTimestampTargetValue(Date timestamp) {
        this.timeTargetValue = timestamp;
    }

    public Integer getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(Integer signalStrength) {
        this.signalStrength = signalStrength;
    }

    public Integer getActualTension() {
        return actualTension;
    }

    public void setActualTension(Integer actualTension) {
        this.actualTension = actualTension;
    }

    public Integer getTargetTension() {
        return targetTension;
    }

    public void setTargetTension(Integer targetTension) {
        this.targetTension = targetTension;
    }

    public void setAlarmActive(boolean alarmActive) {
        this.alarmActive = alarmActive;
    }

    public boolean isAlarmActive() {
        return alarmActive;
    }


    /**
     * Integer percentage of actual over target, truncated by integer division: actual 80 and
     * target 100 give 80, and actual 2 and target 3 give 66. A negative actual yields 0 and a zero
     * target yields 100, both before the division is reached.
     */
    public int getRemainingTensionPercent() {
        if (actualTension < 0) {
            return 0;
        }
        if (targetTension == 0) {
            return 100;
        }
        return (actualTension * 100) / targetTension;
    }

    /**
     * Signed change relative to the target: remaining 80 gives -20, remaining 120 gives +20 and
     * remaining 100 gives 0.
     */
    public int getTensionLossPercent() {
        return -(100 - getRemainingTensionPercent());
    }

    public String getTensionLossPercentStr() {
        int tensionLossPercentage = getTensionLossPercent();
        // Zero is handled separately because the positive pattern below would print it as "+0%".
        if (tensionLossPercentage == 0) {
            return "±0%";
        } else {
            // Uses the default locale's number format. If that format is not a DecimalFormat, the
            // pattern is not applied and the value prints without the plus sign and percent
            // suffix.
            NumberFormat  nf = NumberFormat.getNumberInstance();
            if (nf instanceof DecimalFormat) {
                DecimalFormat df = (DecimalFormat) nf;
                // The percent sign is quoted so DecimalFormat prints it literally instead of
                // multiplying the value by 100. With this pattern, 20 becomes "+20%" and -20
                // becomes "-20%".
                df.applyPattern("+0'%';-0'%'");
            }
            return nf.format(tensionLossPercentage);
        }
    }

}
