package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.Map;

/**
 * One entry of a selection list (tours, vehicles, trailers, chat partners ...). The layout name,
 * app state and tokens let the data-binding list show renderer-specific rows.
 */
public class ListItem implements Serializable {

	private static final long serialVersionUID = Constants.serialVersionUID;

	private String uniqueId;
	private String description;
	private String pictureUrl;
	/**
	 * Name of the state the renderer gave the item (STARTED, COMPLETED ...); null when unknown.
	 */
	private String appState;
	private String state;
	/**
	 * Name of the row layout; null means the default data-binding row.
	 */
	private String layoutRes;
	private Map<String, String> tokens;
	private transient Object customViewModel;

	public static ListItem createDummy(String uniqueId, String description, String pictureUrl) {
		ListItem item = new ListItem();
		item.setUniqueId(uniqueId);
		item.setDescription(description);
		item.pictureUrl = pictureUrl;
		return item;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public String getAppState() {
		return appState;
	}

	public void setAppState(String appState) {
		this.appState = appState;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getLayoutRes() {
		return layoutRes;
	}

	public void setLayoutRes(String layoutRes) {
		this.layoutRes = layoutRes;
	}

	public Map<String, String> getTokens() {
		return tokens;
	}

	public void setTokens(Map<String, String> tokens) {
		this.tokens = tokens;
	}

	public Object getCustomViewModel() {
		return customViewModel;
	}
}
