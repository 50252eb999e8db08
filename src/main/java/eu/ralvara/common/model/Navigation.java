/*
 * Gson binds the two named JSON keys to DataPoint fields; @Expose keeps them when unannotated
 * fields are excluded.
 */
package eu.ralvara.common.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Navigation {
    @Expose
    @SerializedName("BD_NAVIGATION_DESTINATION_NAME")
    public DataPoint destination;

    @Expose
    @SerializedName("BD_NAVIGATION_ETA")
    public DataPoint eta;

}
