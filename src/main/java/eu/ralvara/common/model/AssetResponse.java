/*
 * Gson target for a list of assets with a count, plus a local failure flag.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AssetResponse implements Serializable {

	private static final long serialVersionUID = Constants.serialVersionUID;

	@Expose
	@SerializedName("list")
	public List<AssetWrapper> list;

	@Expose
	@SerializedName("count")
	public Integer count;

	public boolean dataFailure = false;
}
