/*
 * Carries one snapshot of lift status and metadata: vendor, position and control state strings,
 * lift type, maintenance time, operating hours and cycles, version and serial strings, and
 * collection timestamps. The three constructors cover an empty instance, an instance that only
 * records whether fetching the state failed, and a fully populated one. Every constructor sets
 * updateInterval to 10 and iStateRequested to -1. createDummy fills the full constructor with
 * fixed sample values, and isControlLocked turns the control state string into a three-valued
 * Boolean.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class LiftData implements Serializable
{
    private Date timestamp = null;

    private String vendorName = null;
    private String position_state = null;
    private String control_state = null;
    private String lift_type = null;
    private Date timestampMaintenance = null;
    private Long operatingHours = null;
    private Long operatingCycles = null;
    private Date timestampDataCollected = null;
    /**
     * The null initializer never survives construction, because each constructor assigns 10.
     */
    private Integer updateInterval= null;

    private String hwVersion = null;
    private String swVersion = null;
    private String serialNr = null;

    /**
     * Each constructor sets -1 as the starting value; only setiStateRequested changes it
     * afterwards.
     */
    private int iStateRequested = -1;
    /**
     * Defaults to false. Only the boolean constructor or setDataFailure can make it true, and the
     * full constructor sets false explicitly.
     */
    private boolean dataFailure;

    /**
     * Leaves every data field null, so getters return null until setters run; dataFailure stays
     * false.
     */
    public LiftData() {
        timestamp = null;
        vendorName = null;
        position_state = null;
        control_state = null;
        lift_type = null;
        timestampMaintenance = null;
        operatingHours = null;
        operatingCycles = null;

        timestamp = null;
        hwVersion = null;
        swVersion = null;
        serialNr = null;
        timestampDataCollected = null;

        iStateRequested = -1;
        updateInterval = 10;
    }

    /**
     * When the lift state could not be retrieved
     *
     * @param dataFailure
     */
    public LiftData(boolean dataFailure) {
        // Apart from the flag, this matches the no-argument constructor: the result has no data,
        // only the failure flag.
        this.dataFailure = dataFailure;

        timestamp = null;
        vendorName = null;
        position_state = null;
        control_state = null;
        lift_type = null;
        timestampMaintenance = null;
        operatingHours = null;
        operatingCycles = null;

        timestamp = null;
        hwVersion = null;
        swVersion = null;
        serialNr = null;
        timestampDataCollected = null;

        iStateRequested = -1;
        updateInterval = 10;
    }

    /**
     * Takes every data field in one call and maps the parameters directly onto the fields, storing
     * hw_version and sw_version as hwVersion and swVersion. dataFailure is set to false.
     */
    public LiftData(Date timestamp, String vendorName, String position_state, String control_state, String lift_type,
                    Date timestampMaintenance, Long operatingHours, Long operatingCycles,
                    String hw_version, String sw_version, String serialNr, Date timestampDataCollected) {
        this.timestamp = timestamp;
        this.vendorName = vendorName;
        this.position_state = position_state;
        this.control_state = control_state;
        this.lift_type = lift_type;
        this.timestampMaintenance = timestampMaintenance;
        this.operatingHours = operatingHours;
        this.operatingCycles = operatingCycles;

        this.timestamp = timestamp;
        this.hwVersion = hw_version;
        this.swVersion = sw_version;
        this.serialNr = serialNr;
        this.timestampDataCollected = timestampDataCollected;

        iStateRequested = -1;
        updateInterval = 10;
        dataFailure = false;
    }

    /**
     * Builds a populated sample that uses the current time for both timestamps and sets a
     * maintenance date seven days ahead. Because its control state is "1", isControlLocked returns
     * false for it.
     */
    public static LiftData createDummy() {
        Date t = new Date();

        Calendar c = Calendar.getInstance();
        // Calendar.DATE adds whole days in the default time zone, so the maintenance date keeps
        // the current time of day.
        c.add(Calendar.DATE, 7);
        Date maint = c.getTime();

        return new LiftData(t,"947", "1", "0", "3", maint, (long) 123, (long) 456, "4.2", "2.3", "12345677890", t);
    }
    // Timestamp of the lift data
    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    // Vendor Name of the lift
    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    // Current position state of the lift
    public String getPosition_state() {
        return position_state;
    }

    public void setPosition_state(String position_state) {
        this.position_state = position_state;
    }

    // Current control state of the lift
    // 0 == locked
    // 1 == ready to operate
    public String getControl_state() {
        return control_state;
    }

    public void setControl_state(String control_state) {
        this.control_state = control_state;
    }

    // Wheel Chair Lift Type
    public String getLift_type() {
        return lift_type;
    }

    public void setLift_type(String lift_type) {
        this.lift_type = lift_type;
    }

    // Last time the lift has been maintained
    public Date getTimestampMaintenance() {
        return timestampMaintenance;
    }

    public void setTimestampMaintenance(Date timestampMaintenance) {
        this.timestampMaintenance = timestampMaintenance;
    }

    // Version of the Hardware of the Lift
    public String getHwVersion() {
        return hwVersion;
    }

    public void setHwVersion(String hwVersion) {
        this.hwVersion = hwVersion;
    }

    // Version of the Software (Firmware) of the Lift
    public String getSwVersion() {
        return swVersion;
    }

    public void setSwVersion(String swVersion) {
        this.swVersion = swVersion;
    }

    // Serial Number of the Lift
    public String getSerialNr() {
        return serialNr;
    }

    public void setSerialNr(String serialNr) {
        this.serialNr = serialNr;
    }

    public Date getTimestampDataCollected() {
        return timestampDataCollected;
    }

    public void setTimestampDataCollected(Date timestampDataCollected) {
        this.timestampDataCollected = timestampDataCollected;
    }

    public Integer getUpdateInterval() {
        return updateInterval;
    }

    public void setUpdateInterval(Integer updateInterval) {
        this.updateInterval = updateInterval;
    }

    public int getiStateRequested() {
        return iStateRequested;
    }

    public void setiStateRequested(int iStateRequested) {
        this.iStateRequested = iStateRequested;
    }

    public boolean getDataFailure() {
        return this.dataFailure;
    }

    public void setDataFailure(Boolean dataFailure) {
        this.dataFailure = dataFailure;
    }

    public Long getOperatingHours() {
        return operatingHours;
    }

    public void setOperatingHours(Long operatingHours) {
        this.operatingHours = operatingHours;
    }

    public Long getOperatingCycles() {
        return operatingCycles;
    }

    public void setOperatingCycles(Long operatingCycles) {
        this.operatingCycles = operatingCycles;
    }

    /**
     * Returns whether the control is locked or not. If the returned value is <code>null</code> it
     * does not know about the control state.
     */
    public Boolean isControlLocked() {
        // Starts as null, so any state other than "0" or "1", including null, is left as null: "0"
        // gives true, "1" gives false and "2" gives null.
        Boolean result = null;
        if (control_state != null) {
            if ("0".equals(control_state)) {
                result = true;
            } else if ("1".equals(control_state)) {
                result = false;
            }
        }
        return result;
    }
}
