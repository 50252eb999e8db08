/*
 * Serializable holder of a driver's licence-check status: driver id and name, the date of the last
 * control, a State, the licence tag and a control interval in days. The static factory fills every
 * field through the setters. getNextControl derives the due date by adding the interval to the
 * last control date.
 */
package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class DrivingLicenceCheck implements Serializable
{
  public enum State {
    UNKNOWN,
    REQUEST_TAG,
    CHECK_DATA,
    CONTROL_SUCCESSFUL,
    ERROR_NFC_NOT_SUPPORTED,
    ERROR_NFC_DEACTIVATED,
    ERROR_NO_DRIVER_ID,
    ERROR_WRONG_TAG,
    ERROR_LICENCE_EXPIRED,
    ERROR_NO_DRIVER_TAG_ON_SERVER
  }

  private Date lastControl;
  private String driverID;
  private String driverName;
  private State controlState;
  private String drivingLicenceTag;
  /**
   * Counted in days by getNextControl; when it is null, no next control date is computed.
   */
  private Integer controlInterval;

  /**
   * The validity argument is stored as controlState.
   */
  public static DrivingLicenceCheck createDrivingLicenceCheck(String driverId, String driverName, Date lastControl, String drivingLicenceTag, State validity, Integer controlInterval)
  {
    DrivingLicenceCheck driverCheck = new DrivingLicenceCheck();
    driverCheck.setDriverId(driverId);
    driverCheck.setDriverName(driverName);
    driverCheck.setLastControl(lastControl);
    driverCheck.setControlState(validity);
    driverCheck.setDrivingLicenceTag(drivingLicenceTag);
    driverCheck.setControlInterval(controlInterval);
    return driverCheck;
  }

  /**
   * Get date at which next control is due (last control plus control interval in days).
   *
   * @return Next control date or null.
   */
  public Date getNextControl()
  {
    Date nextControl = null;

    try {
      if (getLastControl() != null && getControlInterval() != null) {
        // Calendar.getInstance uses the default time zone, so whole calendar days are added and
        // the local clock time is kept across daylight-saving changes. For example, a last control
        // at 10:00 with an interval of 30 gives 10:00 local time thirty days later. The add rolls
        // over year ends, and a negative interval moves the date back.
        Calendar c = Calendar.getInstance();
        c.setTime(getLastControl());
        c.add(Calendar.DAY_OF_YEAR, getControlInterval());
        nextControl = c.getTime();
      }
    } catch (Exception e)
    {
    }

    return  nextControl;
  }

  public void setLastControl(Date lastControl)
  {
    this.lastControl = lastControl;
  }

  public Date getLastControl()
  {
    return lastControl;
  }

  /**
   * The field is spelled driverID, but the accessors give the bean property the name driverId.
   */
  public void setDriverId(String driverID) {
    this.driverID = driverID;
  }

  public String getDriverId() {
    return driverID;
  }

  public void setDriverName(String driverName) {
    this.driverName = driverName;
  }

  public String getDriverName() {
    return driverName;
  }

  public void setControlState(State controlState) {
    this.controlState = controlState;
  }

  public State getControlState() {
    return controlState;
  }

  public void setDrivingLicenceTag(String drivingLicenceTag) {
    this.drivingLicenceTag = drivingLicenceTag;
  }

  public String getDrivingLicenceTag() {
    return drivingLicenceTag;
  }

  public void setControlInterval(Integer controlInterval) {
    this.controlInterval = controlInterval;
  }

  public Integer getControlInterval() {
    return controlInterval;
  }
}
