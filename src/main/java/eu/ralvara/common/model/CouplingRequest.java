/*
 * Serializable record of a coupling exchange for two slots, a child fixed/mobile asset and an
 * on-demand asset, each with a name, an id and a CouplingRequestState, plus last-request and
 * last-check timestamps. Callers feed in new states as results arrive. When a slot moves away from
 * DECOUPLE_REQUESTED, its name and id are cleared. The contains* methods report whether any slot
 * names an asset, is waiting on a request or holds a success result.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class CouplingRequest implements Serializable{
	public enum CouplingAction{
		NONE,
		COUPLE,
		DECOUPLE
	}
	
	public enum CouplingRequestState{
		REQUESTED,
		SUCCESS,
		DENIED,
		FAILED,
		LOST,
		CHANGED,
		DECOUPLE_REQUESTED,
		DECOUPLE_SUCCESS,
		DECOUPLE_FAILED
	}

	private String childFixedMobileName = null;
	private String childFixedMobileId = null;
	private CouplingRequestState childFixedMobileState = null;
	private String onDemandName = null;
	private String onDemandId = null;
	private CouplingRequestState onDemandState = null;
	private Long timestampLastRequest = null;
	private Long timestampLastCheck = null;
	
	
	/**
	 * Both timestamps start null; only the protected init can set all eight fields at once.
	 */
	public CouplingRequest(String childFixedMobileName, String childFixedMobileId, CouplingRequestState childFixedMobileState, String onDemandName, String onDemandId, CouplingRequestState onDemandState){
		init(childFixedMobileName, childFixedMobileId, childFixedMobileState, onDemandName, onDemandId, onDemandState, null, null);
	}
	
	protected void init(String childFixedMobileName, String childFixedMobileId, CouplingRequestState childFixedMobileState, String onDemandName, String onDemandId, CouplingRequestState onDemandState, Long timestampLastRequest, Long timestampLastCheck){
		this.childFixedMobileName = childFixedMobileName;
		this.childFixedMobileId = childFixedMobileId;
		this.childFixedMobileState = childFixedMobileState;
		this.onDemandName = onDemandName;
		this.onDemandId = onDemandId;
		this.onDemandState = onDemandState;
		this.timestampLastRequest = timestampLastRequest;
		this.timestampLastCheck = timestampLastCheck;
	}
	
	
	/**
	 * If the current state is DECOUPLE_REQUESTED, name and id are cleared before the new state is
	 * stored, whatever that new state is. For example, DECOUPLE_REQUESTED followed by
	 * DECOUPLE_FAILED still drops the on-demand name and id.
	 */
	public void updateOnDemandState(CouplingRequestState onDemandState){
		if(this.onDemandState == CouplingRequestState.DECOUPLE_REQUESTED){
			this.onDemandName = null;
			this.onDemandId = null;
		}
		this.onDemandState = onDemandState;
	}
	
	/**
	 * Applies the same DECOUPLE_REQUESTED clearing rule to the child fixed/mobile slot.
	 */
	public void updateChildFixedMobileState(CouplingRequestState childFixedMobileState){
		if(this.childFixedMobileState == CouplingRequestState.DECOUPLE_REQUESTED){
			this.childFixedMobileName = null;
			this.childFixedMobileId = null;
		}
		this.childFixedMobileState = childFixedMobileState;
	}
	
	/**
	 * Stores the caller's timestamp as given; no clock is read here, and null is accepted.
	 */
	public void onRunRequest(Long timestampLastRequest){
		this.timestampLastRequest = timestampLastRequest;
	}
	
	public void updateCheckTimestamp(Long timestampLastCheck){
		this.timestampLastCheck = timestampLastCheck;
	}
	
	/**
	 * True when any of the four names or ids is non-null and non-empty. Empty strings count as
	 * absent, so a slot holding "" names no asset.
	 */
	public boolean containsRequestedAssets(){
		if((childFixedMobileName != null && childFixedMobileName.length() > 0)
				||(childFixedMobileId != null && childFixedMobileId.length() > 0)
				||(onDemandName != null && onDemandName.length() > 0)
				||(onDemandId != null && onDemandId.length() > 0)){
			return true;
		}
		return false;
	}
	
	/**
	 * True when either slot is REQUESTED or DECOUPLE_REQUESTED; a null state counts as no request.
	 */
	public boolean containsRequests(){
		if((childFixedMobileState == CouplingRequestState.REQUESTED || childFixedMobileState == CouplingRequestState.DECOUPLE_REQUESTED)
				|| onDemandState == CouplingRequestState.REQUESTED || onDemandState == CouplingRequestState.DECOUPLE_REQUESTED){
			return true;
		}
		return false;
	}
	
	/**
	 * True when either slot holds SUCCESS or DECOUPLE_SUCCESS; failures, LOST, CHANGED and null
	 * count as not positive.
	 */
	public boolean containsPositiveResults(){
		if((childFixedMobileState == CouplingRequestState.SUCCESS || childFixedMobileState == CouplingRequestState.DECOUPLE_SUCCESS)
				|| onDemandState == CouplingRequestState.SUCCESS || onDemandState == CouplingRequestState.DECOUPLE_SUCCESS){
			return true;
		}
		return false;
	}
	
	public CouplingRequest getCopy(){
		// The copy goes through init because the public constructor cannot set the timestamps.
		// Strings and enum values are immutable, so sharing them is enough.
		CouplingRequest request = new CouplingRequest(null, null, null, null, null, null);
		request.init(childFixedMobileName, childFixedMobileId, childFixedMobileState, onDemandName, onDemandId, onDemandState, timestampLastRequest, timestampLastCheck);
		return request;
	}
	
	public String getChildFixedMobileName() {
		return childFixedMobileName;
	}
	public String getChildFixedMobileId() {
		return childFixedMobileId;
	}
	public String getOnDemandName() {
		return onDemandName;
	}
	public String getOnDemandId() {
		return onDemandId;
	}
	public Long getTimestampLastRequest() {
		return timestampLastRequest;
	}
	public Long getTimestampLastCheck() {
		return timestampLastCheck;
	}
	public CouplingRequestState getOnDemandState() {
		return onDemandState;
	}
	public CouplingRequestState getChildFixedMobileState() {
		return childFixedMobileState;
	}
}
