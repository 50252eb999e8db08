/*
 * Pairs the device's own CoupledAsset with the current CouplingRequest and can deep-copy both
 * together.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * coupling specific data
 * - description of own asset
 * - current coupling request
 */
public class CouplingState implements Serializable{
	private CoupledAsset ownAsset = null;
	private CouplingRequest couplingRequest = null;

	/**
	 * A null asset is replaced by a root DEVICE asset with null name and id. updateAsset has no
	 * such default, so ownAsset can still become null later, which is why getCopy and
	 * getStateString check for null.
	 */
	public CouplingState(CoupledAsset ownAsset){
		this.ownAsset = ownAsset;
		if(this.ownAsset == null){
			this.ownAsset = new CoupledAsset(true, null, null, BaseAsset.AssetType.DEVICE, null, null);
		}
	}
	
	public void updateAsset(CoupledAsset ownAsset){
		this.ownAsset = ownAsset;
	}
	
	public void setRequest(CouplingRequest request){
		this.couplingRequest = request;
	}

	public CoupledAsset getOwnAsset() {
		return ownAsset;
	}

	public CouplingRequest getCouplingRequest() {
		return couplingRequest;
	}

	public CouplingState getCopy(){
		// Copies the asset and the request through their own getCopy methods, so the copy shares
		// no mutable objects with this instance.
		CouplingState copy = new CouplingState(ownAsset != null ? ownAsset.getCopy() : null);
		if(couplingRequest != null){
			copy.setRequest(couplingRequest.getCopy());
		}
		return copy;
	}
	
	/**
	 * Returns null, not an empty string, when there is no own asset.
	 */
	public String getStateString(){
		String stateString = null;
		if(ownAsset != null){
			stateString= ownAsset.getStateString();
		}
		return stateString;
	}
}
