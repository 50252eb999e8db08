/*
 * Serializable value holder whose three fields are set only in the constructor, since it has no
 * setters. The constructor stores its arguments without checks, so any getter may return null.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

/**
 * Pack asset id and driver data into one class containing them all
 */
public class AssetDriverData implements Serializable{

    private String mAssetId = null;
    private String mDriverId = null;
    private String mDriverName = null;


    public AssetDriverData (String asset, String driverId, String driverName){
        mAssetId = asset;
        mDriverId = driverId;
        mDriverName = driverName;
    }

    public String getAssetId(){
        return mAssetId;
    }

    public String getDriverId(){
        return mDriverId;
    }

    public String getDriverName(){
        return mDriverName;
    }

}
