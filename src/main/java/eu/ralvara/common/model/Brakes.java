/*
 * Serializable snapshot of brake pad wear readings for one asset. Per-hub values are kept as pairs
 * (timestamp1/2, status1/2, initalOperation1/2, bHub1/2Available), and each paired setter
 * overwrites both values at once, so changing one hub means passing the other hub's current value
 * back in. Nothing is validated or derived: getters return what was stored, except getAssetName,
 * which maps null to an empty string. createDummy shows a fully filled example with four wear
 * entries.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * 
 * structure with brakes: two hubs each or director, two hubs each with brake pad wear sensors
 *
 */
public class Brakes implements Serializable{
	private static final long serialVersionUID = Constants.serialVersionUID;

	// bit definitions of appstate feedback
	public static final int BBV_APPSTATE_NOERROR = (0);
	public static final int BBV_APPSTATE_PREVIGN = (1 << 0);	// from EEPROM - have been in initial operation mode for previous ignition
	public static final int BBV_APPSTATE_DATA_DEFAULTS = (1 << 1);	// default data loaded for EEPROM data (data reset or CRC / ver conflict when trying to loead from EEPROM
	public static final int BBV_APPSTATE_FATAL_ERROR = (1 << 2);	// fatal error occured on uC side
	public static final int BBV_APPSTATE_NVM_ERROR = (1 << 3);		// error occued which writing to EEPROM
	
	private String assetName;
	private ArrayList<BrakePadWear> brakes;
	private Date timestamp;
	private Date timestamp1;
	private Date timestamp2;
	private Integer updateInterval;
	/**
	 * Starts at 1, not the int default 0, and keeps that value until setSignalState is called.
	 */
	private int signal_state = 1;
	private Integer status1;
	private Integer status2;
	private Boolean initalOperation1;
	private Boolean initalOperation2;
	private String bbvType = null;
	
	private int countAxes;
	private boolean dataFailure;
	private boolean mShowDetailedTimestamp = false;
	
	private boolean bHub1Available = false;
	private boolean bHub2Available = false;
	
	/**
	 * Builds four wear entries, two with first argument 0 and two with 1. It sets status1 to 0,
	 * marks the first hub available and the second not, and leaves status2, initalOperation2 and
	 * timestamp2 null.
	 */
	public static Brakes createDummy() {
		ArrayList<BrakePadWear> brakes = new ArrayList<BrakePadWear>();
		brakes.add(BrakePadWear.createDummy(0, 1, 85, BrakePadWear.SensorState.shorted));
		brakes.add(BrakePadWear.createDummy(0, 4, 80, BrakePadWear.SensorState.shorted));
		brakes.add(BrakePadWear.createDummy(1, 1, 22, BrakePadWear.SensorState.notConnected));
		brakes.add(BrakePadWear.createDummy(1, 4, 55, BrakePadWear.SensorState.disrupted));
		
		Brakes brakesobj = new Brakes();
		brakesobj.setStatus(0, null);
		brakesobj.setInitalOperation(false, null);
		brakesobj.setBbvType("dummy");
		brakesobj.setTimestamp(new Date());
		// timestamp1 gets the same Date instance as the main timestamp, so mutating one Date
		// changes both.
		brakesobj.setHubTimestamps(brakesobj.getTimestamp(), null);
		brakesobj.setBrakes(brakes);
		brakesobj.setCountAxes(2);
		brakesobj.setHubsAvailable(true, false);
		brakesobj.setUpdateInterval(5);
		brakesobj.setShowDetailedTimestamp(false);
		return brakesobj;
	}
	
	public Brakes(){		
	}

	public String getAssetName() {
		// A null name becomes "", so callers can display or concatenate it without a null check.
		return assetName == null ? "" : assetName;
	}

	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	
	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	
	public void setHubTimestamps(Date timestamp1, Date timestamp2){
		this.timestamp1 = timestamp1;
		this.timestamp2 = timestamp2;
	}
	
	public Date getTimestamp1() {
		return timestamp1;
	}

	public Date getTimestamp2() {
		return timestamp2;
	}

	public int getSignalState() {
		return signal_state;
	}

	public void setSignalState(int signal_state) {
		this.signal_state = signal_state;
	}
	
	public Integer getStatus1() {
		return status1;
	}
	
	public Integer getStatus2() {
		return status2;
	}
	
	public void setStatus(Integer status1, Integer status2) {
		this.status1 = status1;
		this.status2 = status2;
	}
	
	public void setInitalOperation(Boolean initalOperation1, Boolean initalOperation2){
		this.initalOperation1 = initalOperation1;
		this.initalOperation2 = initalOperation2;
	}

	public Boolean getInitalOperation1(){
		return initalOperation1;
	}
	
	public Boolean getInitalOperation2(){
		return initalOperation2;
	}


	public String getBbvType() {
		return bbvType;
	}

	public void setBbvType(String bbvtype) {
		bbvType = bbvtype;
	}
	

	public Integer getUpdateInterval() {
		return updateInterval;
	}

	public void setUpdateInterval(Integer updateInterval) {
		this.updateInterval = updateInterval;
	}

	public ArrayList<BrakePadWear> getBrakes() {
		// Returns the stored list itself, so changes made by the caller show up in this object.
		return brakes;
	}

	public void setBrakes(ArrayList<BrakePadWear> brakes) {
		this.brakes = brakes;
	}

	public void setCountAxes(int countAxes) {
		this.countAxes = countAxes;
	}

	public int getCountAxes() {
		return countAxes;
	}
	
	public void setHubsAvailable(boolean hub1available, boolean hub2available){
		this.bHub1Available = hub1available;
		this.bHub2Available = hub2available;
	}
	
	public boolean getHub1Available(){
		return bHub1Available;
	}
	
	public boolean getHub2Available(){
		return bHub2Available;
	}

	public boolean getDataFailure() {
		return dataFailure;
	}

	/**
	 * The parameter is a Boolean but the field is a primitive boolean, so passing null throws
	 * NullPointerException on unboxing.
	 */
	public void setDataFailure(Boolean dataFailure) {
		this.dataFailure = dataFailure;
	}

	public boolean getShowDetailedTimestamp() {
		return mShowDetailedTimestamp;
	}

	public void setShowDetailedTimestamp(boolean mShowDetailedTimestamp) {
		this.mShowDetailedTimestamp = mShowDetailedTimestamp;
	}
}
