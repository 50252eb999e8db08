/*
 * Holds wear data for one brake pad, identified by axle and location, together with its sensor,
 * movement and clearance states and hub status. Instances come from the static factories, which
 * fill every field except the update interval through the setters. createDummy delegates to
 * createBrakePad with fixed defaults for everything beyond axle, location, thickness and sensor
 * state.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.Date;

public class BrakePadWear implements Serializable {
    private static final long serialVersionUID = Constants.serialVersionUID;

    private int axle;

    private int location;

    /**
     * Boxed, so the thickness can be null, and the setter stores null unchanged.
     */
    private Integer thicknessRemaining;

    private SensorState status;

    private MobilityState statusMovement;

    private ClearanceState statusLS;

    private int iHubAppState;

    private boolean bHubInitialOp;

    private Date dateHubTimestamp;

    /**
     * Neither factory sets this, so it stays null until setUpdateInterval is called.
     */
    private Integer updateInterval;

    /**
     * Uses movement and clearance state ok, hub app state 0, initial-operation flag false and the
     * current time as the hub timestamp.
     */
    public static BrakePadWear createDummy(
            int axle,
            int location,
            Integer thicknessRemaining,
            SensorState status) {
        return createBrakePad(
                axle,
                location,
                thicknessRemaining,
                status,
                MobilityState.ok,
                ClearanceState.ok,
                0,
                false,
                new Date());
    }

    /**
     * iHubAppState and bHubInitialOp are unboxed when handed to the int and boolean setters, so
     * both must be non-null or a NullPointerException is thrown.
     */
    public static BrakePadWear createBrakePad(
            int axle,
            int location,
            Integer thicknessRemaining,
            SensorState status,
            MobilityState statusMovement,
            ClearanceState statusLS,
            Integer iHubAppState,
            Boolean bHubInitialOp,
            Date dateHubTimestamp) {
        BrakePadWear bpw = new BrakePadWear();
        bpw.setAxle(axle);
        bpw.setLocation(location);
        bpw.setThicknessRemaining(thicknessRemaining);
        bpw.setStatus(status);
        bpw.setStatusMovement(statusMovement);
        bpw.setStatusLS(statusLS);
        bpw.setHubAppState(iHubAppState);
        bpw.setHubInitialOp(bHubInitialOp);
        bpw.setHubTimestamp(dateHubTimestamp);

        return bpw;
    }

    public int getAxle() {
        return this.axle;
    }

    public void setAxle(int axle) {
        this.axle = axle;
    }

    public int getLocation() {
        return this.location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    public Integer getThicknessRemaining() {
        return this.thicknessRemaining;
    }

    public void setThicknessRemaining(Integer thicknessRemaining) {
        this.thicknessRemaining = thicknessRemaining;
    }

    public SensorState getStatus() {
        return this.status;
    }

    /**
     * Null is replaced by SensorState.unknown, so objects built by either factory never report a
     * null status.
     */
    public void setStatus(SensorState status) {
        this.status = (status == null ? SensorState.unknown : status);
    }

    public MobilityState getStatusMovement() {
        return this.statusMovement;
    }

    /**
     * Unlike setStatus, this setter and setStatusLS store null as given, without substituting a
     * default.
     */
    public void setStatusMovement(MobilityState statusMovement) {
        this.statusMovement = statusMovement;
    }

    public void setStatusLS(ClearanceState statusLS) {
        this.statusLS = statusLS;
    }

    public ClearanceState getStatusLS() {
        return this.statusLS;
    }

    public void setHubAppState(int iHubAppState) {
        this.iHubAppState = iHubAppState;
    }

    public int getHubAppState() {
        return this.iHubAppState;
    }

    public void setHubInitialOp(boolean bHubInitialOp) {
        this.bHubInitialOp = bHubInitialOp;
    }

    public boolean getHubInitialOp() {
        return this.bHubInitialOp;
    }

    public void setHubTimestamp(Date dateHubTimestamp) {
        this.dateHubTimestamp = dateHubTimestamp;
    }

    public Date getHubTimestamp() {
        return this.dateHubTimestamp;
    }

    public Integer getUpdateInterval() {
        return updateInterval;
    }

    public void setUpdateInterval(Integer updateInterval) {
        this.updateInterval = updateInterval;
    }

    public enum SensorState {
        noError,
        shorted,
        disrupted,
        notConnected,
        wornOut,
        targetError,
        outlier,
        unknown
    }

    public enum MobilityState {
        ok,
        constrained,
        stuck
    }

    public enum ClearanceState {
        ok,
        tooNarrowOrOverheated,
        tooWide
    }
}
