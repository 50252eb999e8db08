package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.List;

/**
 * A consignment of a stop: its shipments under one name.
 */
public class Consignment implements Serializable {

	private static final long serialVersionUID = Constants.serialVersionUID;

	private String uniqueId;
	private String name;
	private List<Shipment> shipments;
	/**
	 * Reference text of the consignment; the shipments of it end with it.
	 */
	private String consRefData;
	/**
	 * Highest package item number among the shipments.
	 */
	private int maxPosNr = 0;

	public Consignment(String uniqueId, String name) {
		this.uniqueId = uniqueId;
		this.name = name;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getName() {
		return name;
	}

	public List<Shipment> getShipments() {
		return shipments;
	}

	public void setShipments(List<Shipment> shipments) {
		this.shipments = shipments;
	}

	public String getConsRefData() {
		return consRefData;
	}

	public void setConsRefData(String consRefData) {
		this.consRefData = consRefData;
	}

	public int getMaxPosNr() {
		return maxPosNr;
	}

	public void setMaxPosNr(int maxPosNr) {
		this.maxPosNr = maxPosNr;
	}
}
