/*
 * Holds one time-stamped sample of temperatures, set points, door states, cool-unit activity and a
 * position text, as kept in a TemperatureLog channel. The setters store references as given.
 * getCopy gives the copy its own arrays but shares the timestamp Date with the original.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

/**
 * Container for temperature data at a certain point in time. One "raw" item of the data in {@link TemperatureLog}.
 */
public class TemperatureLogEntry implements Serializable {

  private static final long serialVersionUID = Constants.serialVersionUID;
  
  
  private Date      timestamp;
  private Double[]  temperatures;
  private Double[]  setpoints;
  private Boolean   coolunitActive;
  private Boolean[]  doorOpenStates; // Per door
  private String    positionDescription;

  public Double[] getTemperatures() {
    return temperatures;
  }

  public void setTemperatures(Double[] temperatures) {
    this.temperatures = temperatures;
  }

  public Double[] getSetpoints() {
	return setpoints;
  }

  public void setSetpoints(Double[] setpoints) {
	this.setpoints = setpoints;
  }

  public Boolean getCoolunitActive() {
    return coolunitActive;
  }

  public void setCoolunitActive(Boolean coolunitActive) {
    this.coolunitActive = coolunitActive;
  }

  public Boolean[] getDoorOpenStates() {
	return doorOpenStates;
  }

  public void setDoorOpenStates(Boolean[] doorOpenStates) {
	this.doorOpenStates = doorOpenStates;
  }

  public String getPositionDescription() {
    return positionDescription;
  }

  public void setPositionDescription(String positionDescription) {
    this.positionDescription = positionDescription;
  }

  public Date getTimestamp() {
	return timestamp;
  }

  public void setTimestamp(Date timestamp) {
	this.timestamp = timestamp;
  }

  /**
   * Arrays.copyOf over the full length yields new arrays holding the same boxed values, so
   * replacing an element in the copy leaves the original untouched. Null arrays stay null in the
   * copy.
   */
  public TemperatureLogEntry getCopy() {
	TemperatureLogEntry tle = new TemperatureLogEntry();
	tle.setTimestamp(this.timestamp);
	tle.setTemperatures(this.temperatures!=null ? Arrays.copyOf(this.temperatures, this.temperatures.length) : null);
	tle.setSetpoints(this.setpoints!=null ? Arrays.copyOf(this.setpoints, this.setpoints.length) : null);
	tle.setDoorOpenStates(this.doorOpenStates!=null ? Arrays.copyOf(this.doorOpenStates, this.doorOpenStates.length) : null);
	tle.setCoolunitActive(this.coolunitActive);
	tle.setPositionDescription(this.positionDescription);
	return tle;
  }
}
