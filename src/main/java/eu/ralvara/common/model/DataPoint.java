/*
 * A string timestamp/value pair that Gson maps to the JSON keys "t" and "v".
 */
package eu.ralvara.common.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DataPoint {

	@Expose
    @SerializedName("t")
	public String timestamp;
	@Expose
    @SerializedName("v")
	public String value;
}
