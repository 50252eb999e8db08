/*
 * Serializable holder that Gson maps to the JSON keys ASSET, EVENT and NAVIGATION, bundling one
 * asset with its event and navigation data.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AssetWrapper implements Serializable {

    private static final long serialVersionUID = Constants.serialVersionUID;

    @Expose
    @SerializedName("ASSET")
    public Asset asset;

    @Expose
    @SerializedName("EVENT")
    public Event event;

    @Expose
    @SerializedName("NAVIGATION")
    public Navigation navigation;

}
