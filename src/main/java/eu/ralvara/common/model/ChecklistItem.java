package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;

/**
 * One question of a checklist with the driver's answer. The value is kept as text whatever the
 * value type: "true"/"false" for BOOLEAN, and for DROPDOWN the comma-separated options with the
 * selected one marked by a trailing '*'.
 */
public class ChecklistItem implements Serializable {

	private static final long serialVersionUID = Constants.serialVersionUID;

	/**
	 * Java serialization stores enum constants by name, so renaming a constant breaks reading
	 * checklists serialized earlier.
	 */
	public enum ValueType {
		STRING,
		STRING_ML,
		INTEGER,
		DOUBLE,
		BOOLEAN,
		DROPDOWN,
		BARCODE,
		PICTURE,
		SIGNATURE,
		DATE_TIME,
		DATE_PICKER,
		QUANTITY_ACTUAL,
		LHM_UP_DWN,
		LECLERC_VEHICLE_NR
	}

	private String uniqueId;
	private int number;
	private String name = "";
	private ValueType valueType;
	private String value;
	private String value2;
	private boolean compulsory;
	private String refId;
	/**
	 * Boxed: null until set, and the checklist adapter counts null as 0.
	 */
	private Integer sortOrder;
	/**
	 * Largest number of entries (pictures) the item takes; 0 means no limit.
	 */
	private int maxEntries = 0;

	/**
	 * The number is also the sort order, so a list sorts in the order of the numbers given.
	 */
	public static ChecklistItem createDummy(String uniqueId, int number, String name, ValueType valueType, String value, boolean compulsory) {
		return createInstance(uniqueId, number, name, valueType, value, compulsory, null);
	}

	public static ChecklistItem createInstance(String uniqueId, int number, String name, ValueType valueType, String value, boolean compulsory, String value2) {
		ChecklistItem item = new ChecklistItem();
		item.setUniqueId(uniqueId);
		item.setNumber(number);
		item.setSortOrder(number);
		item.setName(name);
		item.setValueType(valueType);
		item.setValue(value);
		item.setValue2(value2);
		item.setCompulsory(compulsory);
		return item;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ValueType getValueType() {
		return valueType;
	}

	public void setValueType(ValueType valueType) {
		this.valueType = valueType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue2() {
		return value2;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}

	public boolean isCompulsory() {
		return compulsory;
	}

	public void setCompulsory(boolean compulsory) {
		this.compulsory = compulsory;
	}

	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public Integer getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	public int getMaxEntries() {
		return maxEntries;
	}

	public void setMaxEntries(int maxEntries) {
		this.maxEntries = maxEntries;
	}
}
