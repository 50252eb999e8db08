package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;

/**
 * One switch of the app configuration the proxy hands over: a numeric key and whether it is on.
 */
public class ConfigItem implements Serializable {

	private static final long serialVersionUID = Constants.serialVersionUID;

	private int key;
	private boolean value;

	public static ConfigItem createDummy(int key, boolean value) {
		ConfigItem item = new ConfigItem();
		item.key = key;
		item.value = value;
		return item;
	}

	public int getKey() {
		return key;
	}

	public boolean isValue() {
		return value;
	}
}
