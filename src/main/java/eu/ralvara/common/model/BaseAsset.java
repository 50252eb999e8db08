/*
 * Identifies an asset by name, id, type, type text and truck flag. isSameAsset matches a candidate
 * against these fields, preferring the id over the name. getCopy produces a new BaseAsset that
 * shares the same field values.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class BaseAsset implements Serializable {

    public enum AssetType {
        UNKNOWN,
        NONE,
        DEVICE,
        TRAILER,
        ANHAENGER,
        TANK_TRAILER,
        TANK_ANHAENGER,
        SATTEL_KIPPER,
        LAFETTE_TRAILER,
        LAFETTE_ANHAENGER,
        MOTORWAGEN,
        VAN,
        TRUCK,
        TANKER,
        KIPPER,
        BAGGER,
        WALZE,
        RAUPE,
        BUS,
        LADER,
        STATIONARY,
        OTHER,
        DOLLY;
    }

    protected String assetName = null;
    protected String assetId = null;
    protected AssetType assetType = null;
    protected String assetTypeString = null;
    /**
     * Boolean rather than boolean, so the flag can stay null when no truck information was given.
     */
    protected Boolean isTruck = null;

    // Note: no copy-constructor here for members as assetName, assetId etc are immutable (String)
    //  and enums are anyway the same instance once defined - so just create member copies but pointing to same members as source !
    public BaseAsset() {
        reset();
    }

    public BaseAsset(String aName, String aId, AssetType aType, String aTypeString, Boolean isTruck) {
        this.assetName = aName;
        this.assetId = aId;
        this.assetType = aType;
        this.assetTypeString = aTypeString;
        this.isTruck = isTruck;
    }

    public void setName(String aName) {
        this.assetName = aName;
    }

    protected void reset() {
        this.assetName = null;
        this.assetId = null;
        this.assetType = null;
        this.isTruck = null;
    }

    /**
     * The result is always a plain BaseAsset, so a subclass instance loses its own fields and type
     * in the copy.
     */
    public BaseAsset getCopy() {
        return new BaseAsset(this.assetName, this.assetId, this.assetType, this.assetTypeString, this.isTruck);
    }

    /**
     * A non-empty id decides alone, even if the names differ, and the name is checked only when
     * the id is null or empty. For example, ("A", "7") compares only "7" with assetId, while ("A",
     * "") compares "A" with assetName. If both are null or empty the result is false.
     */
    public boolean isSameAsset(String aName, String aId) {
        boolean isSame = false;
        if (aId != null && aId.length() > 0) {
            isSame = aId.equals(this.assetId);
        } else if (aName != null && aName.length() > 0) {
            isSame = aName.equals(this.assetName);
        }
        return isSame;
    }

    public String getAssetName() {
        return this.assetName;
    }
    public String getAssetId() {
        return this.assetId;
    }
    public AssetType getAssetType() { return this.assetType; }
    public String getAssetTypeString() { return this.assetTypeString; }
    public Boolean getIsTruck() { return this.isTruck; }


}
