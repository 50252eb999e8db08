package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;

/**
 * 
 * Container class for filter settings for temperature data.
 *
 */
public class TemperatureLogFilter implements Serializable {
  
  /**
   * Shared 9L with the other model classes; changing it breaks deserialization of stored
   * instances.
   */
  private static final long serialVersionUID = Constants.serialVersionUID;
  
  private boolean bFilterEmptyStart; // Filter out empty entries in the beginning of the data
  private boolean bFilterEmptyEnd;   // Filter out empty entries at the end of the data
  /**
   * Defaults to 0 until set.
   */
  private int intervalMS; // Normalize data points to match an equally timed interval [ms]
  /**
   * These arrays are null until set. The getters return the stored array itself, so a caller's
   * changes to an element affect this filter.
   */
  private Boolean[] temperatureEnabled;   // Temperature values enabled? Specify for each temperature
  private Boolean[] setpointEnabled;      // Setpoint values enabled? Specify for each setpoint
  private Boolean[] doorOpenStateEnabled; // Door open states enabled? Specify for each door
  
  public boolean getFilterEmptyStart() {
    return bFilterEmptyStart;
  }
  public void setFilterEmptyStart(boolean filterEmptyStart) {
    this.bFilterEmptyStart = filterEmptyStart;
  }
  public boolean getFilterEmptyEnd() {
    return bFilterEmptyEnd;
  }
  public void setFilterEmptyEnd(boolean filterEmptyEnd) {
    this.bFilterEmptyEnd = filterEmptyEnd;
  }
  public int getIntervalMS() {
    return intervalMS;
  }
  public void setIntervalMS(int intervalMS) {
    this.intervalMS = intervalMS;
  }
  public Boolean[] getTemperatureEnabled() {
    return temperatureEnabled;
  }
  public void setTemperatureEnabled(Boolean[] temperatureEnabled) {
    this.temperatureEnabled = temperatureEnabled;
  }
  public Boolean[] getSetpointEnabled() {
    return setpointEnabled;
  }
  public void setSetpointEnabled(Boolean[] setpointEnabled) {
    this.setpointEnabled = setpointEnabled;
  }
  public Boolean[] getDoorOpenStateEnabled() {
    return doorOpenStateEnabled;
  }
  public void setDoorOpenStateEnabled(Boolean[] doorOpenStateEnabled) {
    this.doorOpenStateEnabled = doorOpenStateEnabled;
  }
  
  
}
