/*
 * Carries an asset name String; the field's initial null is replaced by the constructor's
 * argument.
 */
package eu.ralvara.app.event;

public class AssetSelectedEvent {

    private String mAssetName = null;

    /* constructor */
    public AssetSelectedEvent( String assetName ) {
        mAssetName = assetName;
    }

    public String getmAssetName() {
        return mAssetName;
    }

}
