/*
 * Gson-mapped asset whose name, id and type arrive as DataPoint objects under uppercase JSON keys.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Asset implements Serializable {

	public static final String NOT_AVAILABLE = "N/A";
	private static final long serialVersionUID = Constants.serialVersionUID;

	@Expose
	@SerializedName("NAME")
	private DataPoint name;

	@Expose
	@SerializedName("ID")
	public DataPoint id;

	@Expose
	@SerializedName("TYPE")
	public DataPoint type;

	public String getName() {
		// A null DataPoint, a null value or an empty string all give NOT_AVAILABLE, so callers
		// always get a non-null name.
		if (name == null || name.value == null || name.value.equals("")) {
			return NOT_AVAILABLE;
		} else {
			return name.value;
		}
	}


}
