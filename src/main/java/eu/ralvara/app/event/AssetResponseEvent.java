/*
 * Wraps an AssetResponse in an event; the field is set once by the constructor, and no method
 * changes it afterwards.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.AssetResponse;

public class AssetResponseEvent {

    private AssetResponse assetResponse;

    public AssetResponseEvent(AssetResponse assetResponse){
        this.assetResponse = assetResponse;
    }

    public AssetResponse getAssetResponse(){
        return assetResponse;
    }
}
