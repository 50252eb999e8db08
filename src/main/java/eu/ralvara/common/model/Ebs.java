/*
 * Holds one snapshot of brake-system readings for a vehicle: supply voltage, mileage and speed,
 * warning lamps, load and overload figures, lift-axle and sensor states, error flags with their
 * code lists, performance ratings and loading weights. Almost every field is a nullable wrapper
 * that callers fill through a plain setter and read back unchanged, with no validation or
 * cross-field checks. Only getAssetName and getDataFailure turn a missing value into a default
 * (empty string and false). createDummy is the one place that fills many fields at once. Instances
 * are Serializable under the shared version id from Constants.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.Date;

@SuppressWarnings("unused")
public class Ebs implements Serializable {
	
	/**
	 * The same Constants value is used by Ecoresponse, EcoresponseParam and ElevatingRoof, so
	 * changing it decides whether serialized instances of all of them can still be read back.
	 */
	private static final long serialVersionUID = Constants.serialVersionUID;

	/**
	 * Fields use wrapper types, so null stands for "not set"; the plain getters pass null straight
	 * through, and any caller that unboxes them must check for null first.
	 */
	private String assetName;
	private Double voltageOut;
	/**
	 * This field is read and written through getType/setType rather than getEbsType/setEbsType, so
	 * bean-style property names differ from the field name.
	 */
	private String ebsType;
	private String chassisNumber;
	/**
	 * This is a primitive int that starts at 1 and is never null; createDummy leaves it alone, so
	 * its instances report 1.
	 */
	private int signal_state = 1;

	private Integer mileage;
	private Integer speed;
	private Boolean controlLampRed;
	private Boolean controlLampYellow;
	private String loadStatus;
	private Integer axleLoadSum;

	private Date timestamp;
	private Integer updateInterval;
	private Boolean dataFailure;
	
	private Boolean overloadState;
	private Boolean overloadAxleState;
	private Integer overloadSum;
	private Integer overloadAxles;
	private Integer loadAxle;
	private Integer numLoadedAxles;
	/**
	 * The lift-axle and sensor state types are enums nested in EBSDiagnostics, referenced by their
	 * full names rather than imported.
	 */
	private eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.lift_axle_states liftAxle1State;
	private eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.lift_axle_states liftAxle2State;
	private eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.sw_sensor_states swState;

	private Boolean trivialError;
	private Boolean criticalError;
	private Boolean majorError;
	/**
	 * The error code lists are kept as raw strings; createDummy stores comma-separated values such
	 * as "2,3", and nothing in this class splits or checks them.
	 */
	private String bdDtcErrorListTrivial;
	private String bdDtcErrorListCritical;
	private String bdDtcErrorListMajor;

	/**
	 * Both performance fields use enums nested in EbpmsLightStatus and stay null until set.
	 */
	private eu.ralvara.common.model.gwprodiagnostics.EbpmsLightStatus.ebpmsPerformance ebpmsPerformance;
	private eu.ralvara.common.model.gwprodiagnostics.EbpmsLightStatus.ebpmsPerformanceTrend ebpmsPerformanceTrend;
	private Boolean ebpmsMaintenanceRequired;

	private Integer minLoadingWeight;
	private Integer loadingWeight;

	// local attributes
	private boolean mShowDetailedTimestamp = false;
	
	
	/**
	 * Sets most readings to fixed literal values, but the timestamp comes from new Date(), so two
	 * calls give different times. assetName, ebpmsMaintenanceRequired, minLoadingWeight and
	 * loadingWeight are never set and stay null, and the signal state keeps its default of 1.
	 */
	public static Ebs createDummy() {
		Ebs ebs = new Ebs();
		ebs.setVoltageOut(23.7);
		ebs.setChassisNumber("534843655469401");
		// setType writes the ebsType field.
		ebs.setType("WABCO EBS D");
		ebs.setMileage(141788);
		ebs.setSpeed(74);
		ebs.setControlLampRed(false);
		ebs.setControlLampYellow(true);
		ebs.setLoadStatus("voll");
		ebs.setAxleLoadSum(9001);
		ebs.setTimestamp(new Date());
		ebs.setUpdateInterval(5);
		ebs.setDataFailure(false);
		// Passing false here matches the field's initial value, so the instance ends up the same
		// either way.
		ebs.setShowDetailedTimestamp(false);
		
		ebs.setOverloadState(false);
		ebs.setOverloadAxleState(true);
		ebs.setOverloadSum(100);
		ebs.setOverloadAxles(150);		
		ebs.setLoadAxle(22);
		ebs.setNumLoadedAxles(10);
		ebs.setLiftAxle1State(eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.lift_axle_states.LIFT_AXLE_LOWERED);
		ebs.setLiftAxle2State(eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.lift_axle_states.LIFT_AXLE_RAISED);
		ebs.setSwState(eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.sw_sensor_states.BRAKE_LINING_NOT_SUFFICIENT);

		ebs.setTrivialError(true);
		ebs.setCriticalError(true);
		ebs.setMajorError(true);
		// The error flags are set on their own and are not derived from these lists, so a flag and
		// its list can disagree if only one is changed.
		ebs.setDtcErrorListMajor("1");
		ebs.setDtcErrorListCritical("2,3");
		ebs.setDtcErrorListTrivial("1,3,4");

		ebs.setEbpmsPerformance(eu.ralvara.common.model.gwprodiagnostics.EbpmsLightStatus.ebpmsPerformance.AGGRESSIVE);
		ebs.setEbpmsPerformanceTrend(eu.ralvara.common.model.gwprodiagnostics.EbpmsLightStatus.ebpmsPerformanceTrend.FALLING);

		return ebs;
	}


	/**
	 * A null name comes back as "", so this getter never returns null, even though setAssetName
	 * stores null as given.
	 */
	public String getAssetName() {
		return assetName == null ? "" : assetName;
	}

	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}


	public Double getVoltageOut() {
		return voltageOut;
	}

	public void setVoltageOut(Double voltageOut) {
		this.voltageOut = voltageOut;
	}
	
	public String getType() {
		return ebsType;
	}

	public void setType(String ebsType) {
		this.ebsType = ebsType;
	}
	
	public String getChassisNumber() {
		return chassisNumber;
	}

	public void setChassisNumber(String chassisNumber) {
		this.chassisNumber = chassisNumber;
	}

	public Integer getMileage() {
		return mileage;
	}

	public void setMileage(Integer mileage) {
		this.mileage = mileage;
	}

	public Integer getSpeed() {
		return speed;
	}

	public void setSpeed(Integer speed) {
		this.speed = speed;
	}
	
	public Boolean getControlLampRed() {
		return controlLampRed;
	}

	public void setControlLampRed(Boolean controlLampRed) {
		this.controlLampRed = controlLampRed;
	}
	
	public Boolean getControlLampYellow() {
		return controlLampYellow;
	}

	public void setControlLampYellow(Boolean controlLampYellow) {
		this.controlLampYellow = controlLampYellow;
	}
	
	public String getLoadStatus() {
		return loadStatus;
	}

	public void setLoadStatus(String loadStatus) {
		this.loadStatus = loadStatus;
	}

	public Integer getAxleLoadSum() {
		return axleLoadSum;
	}

	public void setAxleLoadSum(Integer axleLoadSum) {
		this.axleLoadSum = axleLoadSum;
	}

	/**
	 * Returns the primitive, so there is no null case, unlike most other getters here.
	 */
	public int getSignalState() {
		return signal_state;
	}

	public void setSignalState(int signal_state) {
		this.signal_state = signal_state;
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

	/**
	 * The Boolean field is unboxed to boolean here. If dataFailure was never set, or was set to
	 * null, this returns false.
	 */
	public boolean getDataFailure() {
		// The short-circuit && checks for null before unboxing, so a null field yields false
		// instead of throwing NullPointerException.
		return dataFailure != null && dataFailure;
	}

	public void setDataFailure(Boolean dataFailure) {
		this.dataFailure = dataFailure;
	}
	
	/**
	 * Local display flag, not a reading; it starts false.
	 */
	public boolean getShowDetailedTimestamp() {
		return mShowDetailedTimestamp;
	}

	public void setShowDetailedTimestamp(boolean mShowDetailedTimestamp) {
		this.mShowDetailedTimestamp = mShowDetailedTimestamp;
	}
	
	public Boolean getOverloadState() {
		return overloadState;
	}
	
	public void setOverloadState(Boolean overloadState) {
		this.overloadState = overloadState;
	}
	
	public Boolean getOverloadAxleState() {
		return overloadAxleState;
	}
	
	public void setOverloadAxleState(Boolean overloadAxleState) {
		this.overloadAxleState = overloadAxleState;
	}
	
	public Integer getOverloadSum() {
		return overloadSum;
	}
	
	public void setOverloadSum(Integer overloadSum) {
		this.overloadSum = overloadSum;
	}
	
	public Integer getOverloadAxles() {
		return overloadAxles;
	}
	
	public void setOverloadAxles(Integer overloadAxles) {
		this.overloadAxles = overloadAxles;
	}
	
	public Integer getLoadAxle() {
		return loadAxle;
	}
	
	public void setLoadAxle(Integer loadAxle) {
		this.loadAxle = loadAxle;
	}
	
	public Integer getNumLoadedAxles() {
		return numLoadedAxles;
	}
	
	public void setNumLoadedAxles(Integer numLoadedAxles) {
		this.numLoadedAxles = numLoadedAxles;
	}

	/**
	 * Returns the stored enum reference as is, which is null when never set.
	 */
	public eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.lift_axle_states getLiftAxle1State() {
		return liftAxle1State;
	}

	public void setLiftAxle1State(eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.lift_axle_states liftAxle1State) {
		this.liftAxle1State = liftAxle1State;
	}

	public eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.lift_axle_states getLiftAxle2State() {
		return liftAxle2State;
	}

	public void setLiftAxle2State(eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.lift_axle_states liftAxle2State) {
		this.liftAxle2State = liftAxle2State;
	}

	public eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.sw_sensor_states getSwState() {
		return swState;
	}

	public void setSwState(eu.ralvara.common.model.gwprodiagnostics.EBSDiagnostics.sw_sensor_states swState) {
		this.swState = swState;
	}

	public Boolean getTrivialError() {
		return trivialError;
	}
	
	public void setTrivialError(Boolean trivialError) {
		this.trivialError = trivialError;
	}

	/**
	 * The three DTC accessors drop the "bd" prefix of their fields, so the getter and field names
	 * differ for anything that maps by name.
	 */
	public String getDtcErrorListMajor() {
		return bdDtcErrorListMajor;
	}

	public void setDtcErrorListMajor(String dtcErrorListMajor) {
		this.bdDtcErrorListMajor = dtcErrorListMajor;
	}

	public String getDtcErrorListCritical() {
		return bdDtcErrorListCritical;
	}

	public void setDtcErrorListCritical(String dtcErrorListCritical) {
		this.bdDtcErrorListCritical = dtcErrorListCritical;
	}

	public String getDtcErrorListTrivial() {
		return bdDtcErrorListTrivial;
	}

	public void setDtcErrorListTrivial(String dtcErrorListTrivial) {
		this.bdDtcErrorListTrivial = dtcErrorListTrivial;
	}


	public Boolean getCriticalError() {
		return criticalError;
	}
	
	public void setCriticalError(Boolean criticalError) {
		this.criticalError = criticalError;
	}
	
	public Boolean getMajorError() {
		return majorError;
	}
	
	public void setMajorError(Boolean majorError) {
		this.majorError = majorError;
	}


	public eu.ralvara.common.model.gwprodiagnostics.EbpmsLightStatus.ebpmsPerformance getEbpmsPerformance() {
		return ebpmsPerformance;
	}

	public void setEbpmsPerformance(eu.ralvara.common.model.gwprodiagnostics.EbpmsLightStatus.ebpmsPerformance ebpmsPerformance) {
		this.ebpmsPerformance = ebpmsPerformance;
	}

	public eu.ralvara.common.model.gwprodiagnostics.EbpmsLightStatus.ebpmsPerformanceTrend getEbpmsPerformanceTrend() {
		return ebpmsPerformanceTrend;
	}

	public void setEbpmsPerformanceTrend(eu.ralvara.common.model.gwprodiagnostics.EbpmsLightStatus.ebpmsPerformanceTrend ebpmsPerformanceTrend) {
		this.ebpmsPerformanceTrend = ebpmsPerformanceTrend;
	}

	public Boolean getEbpmsMaintenanceRequired() {
		return ebpmsMaintenanceRequired;
	}

	public void setEbpmsMaintenanceRequired(Boolean ebpmsMaintenanceRequired) {
		this.ebpmsMaintenanceRequired = ebpmsMaintenanceRequired;
	}


	/**
	 * The minimum and actual loading weight are stored separately as nullable values; nothing here
	 * compares them or enforces an order.
	 */
	public Integer getMinLoadingWeight() {
		return this.minLoadingWeight;
	}
	public void setMinLoadingWeight(Integer minLoadingWeight){
		this.minLoadingWeight = minLoadingWeight;
	}
	public Integer getLoadingWeight() {
		return this.loadingWeight;
	}
	public void setLoadingWeight(Integer loadingWeight){
		this.loadingWeight = loadingWeight;
	}
}
