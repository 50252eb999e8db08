/*
 * Asset node linked to a parent, a child and a coupled asset with a CouplingMode, forming a
 * structure that getCopy and getStateString walk recursively. The parent link is followed only
 * when isRoot is true, so only a root includes its parent in copies and state strings. reset
 * clears the root flag and all three links.
 */
package eu.ralvara.common.model;

public class CoupledAsset extends BaseAsset{
	public enum CouplingMode{
		UNKOWN,
		AUTOMATIC,
		ON_DEMAND,
		FIXED
	}
	
	private boolean isRoot = false;
	private CoupledAsset childAsset = null;
	private CoupledAsset parentAsset = null;
	private CoupledAsset coupledAsset = null;
	private CouplingMode couplingMode = null;
	
	public CoupledAsset(){
		// Starts from a cleared state by calling reset, unlike the field constructor, which sets
		// the base fields and isRoot.
		reset();
	}
	
	public CoupledAsset(boolean isRoot, String assetName, String assetId, AssetType assetType, String assetTypeString, Boolean isTrucker){
		super(assetName, assetId, assetType, assetTypeString, isTrucker);
		this.isRoot = isRoot;
	}

	public void setParent(CoupledAsset parentAsset){
		this.parentAsset = parentAsset;
	}
	
	public void setChild(CoupledAsset childAsset){
		this.childAsset = childAsset;
	}
	
	public void setCoupled(CoupledAsset coupledAsset, CouplingMode couplingMode){
		this.coupledAsset = coupledAsset;
		this.couplingMode = couplingMode;
	}
	
	/**
	 * Leaves couplingMode untouched; only isRoot and the three links are cleared after the base
	 * reset.
	 */
	@Override
	protected void reset(){
		super.reset();
		isRoot = false;
		childAsset = null;
		parentAsset = null;
		coupledAsset = null;
	}
	
	@Override
	public CoupledAsset getCopy(){
		// Links are copied deep through recursive getCopy calls rather than shared. couplingMode
		// is carried only together with a non-null coupled asset.
		CoupledAsset asset = new CoupledAsset(isRoot, assetName, assetId, assetType, assetTypeString, isTruck);
		
		if(isRoot && parentAsset != null){
			asset.setParent(parentAsset.getCopy());
		}
		if(childAsset != null){
			asset.setChild(childAsset.getCopy());
		}
		if(coupledAsset != null){
			asset.setCoupled(coupledAsset.getCopy(), couplingMode);
		}
		
		return asset;
	}

	public String getStateString(){		
		// Builds a compact tagged string, e.g. a non-root node named "A" with null id and type and
		// isTruck TRUE gives "Nn:Ai:-t:-f:1", followed by the pa:, co: and ch: parts when those
		// links exist.
		return (isRoot ? "R" : "N") +
				(assetName != null ? "n:"+assetName : "n:-") +
				(assetId != null ? "i:"+assetId : "i:-") +
				(assetType != null ? "t:"+assetType.toString() : "t:-") +
				"f:" + (isTruck != null ? (isTruck == Boolean.TRUE ? "1" : "0") : "-") +
				(isRoot && parentAsset != null ? "pa:("+parentAsset.getStateString()+")" : "") +
				(coupledAsset != null ? "co:("+((couplingMode != null ? couplingMode.toString() : "-")) + coupledAsset.getStateString() + ")" : "") +
				(childAsset != null ? "ch:("+childAsset.getStateString()+")" : "");
	}

	public CoupledAsset getChildAsset() {
		return childAsset;
	}

	public CoupledAsset getParentAsset() {
		return parentAsset;
	}

	public CoupledAsset getCoupledAsset() {
		return coupledAsset;
	}

	public CouplingMode getCouplingMode() {
		return couplingMode;
	}
}
