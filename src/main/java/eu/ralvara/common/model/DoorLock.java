/*
 * Serializable bean that holds a lock status, the time that status was recorded, a polling
 * interval and a test flag, plus a factory that fills all four for tests.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.Date;

public class DoorLock implements Serializable {
    private static final long serialVersionUID = Constants.serialVersionUID;

    /**
     * Boxed types leave every field null until a setter runs, so unboxing getStatus,
     * getUpdateInterval or getDummy on a fresh instance throws a NullPointerException.
     */
    private Integer status;      // Verriegelungsstatus
    private Date timestamp;      // Zeitstempel der letzten Statuserfassung
    private Integer updateInterval;  // Abfrageintervall
    private Boolean dummy;       // nur fuer Testzwecke


    /**
     * Builds a test instance with status 1, the current time as timestamp, update interval 5 and
     * the dummy flag set to true.
     */
    public static DoorLock createDummy() {
        DoorLock doorCondition = new DoorLock();
        doorCondition.setStatus(1);
        doorCondition.setTimestamp(new Date());
        doorCondition.setDummy(true);
        doorCondition.setUpdateInterval(5);

        return doorCondition;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getUpdateInterval() {
        return updateInterval;
    }

    public void setUpdateInterval(Integer updateInterval) {
        this.updateInterval = updateInterval;
    }

    public Boolean getDummy() {
        return dummy;
    }

    public void setDummy(Boolean dummy) {
        this.dummy = dummy;
    }
}
