/*
 * A serializable data holder for one customer entry of a consignment: identifiers, two references,
 * a note, two name lines and an address. The constructor fills these thirteen fields. The
 * connected-customer ids, the two stop ids and the two counters are not constructor parameters and
 * are set only through their setters. Every getter and setter reads or writes its field as is,
 * with no checks or conversion.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class Customer implements Serializable {
	/**
	 * Fields not passed to the constructor keep these defaults: null for Strings and 0 for the two
	 * ints.
	 */
	private String consignmentName = null;
	private String consignmentUniqueId = null;
	private String consignmentItemNo = null;
	private String consignmentOrderId = null;
	private String customerRef01 = null;
	private String customerRef02 = null;
	private String note = null;
	private String name1 = null;
	private String name2 = null;
	private String country = null;
	private String zip = null;
	private String town = null;
	private String streetAndNumber = null;	
	
	/**
	 * These five ids stay null until their setters are called, because the constructor does not
	 * touch them.
	 */
	private String connectedCustomerId = null;
	private String connectedCustomerConsOrderId = null;
	private String connectedCustomerConsItemNo = null;
	private String stopUniqueId = null;
	private String connStopUniqueId = null;

	/**
	 * Both counters start at 0, and only their setters change them.
	 */
	private int maxAufPosNr = 0;
	private int connectedMaxAufPosNr = 0;

	/**
	 * All thirteen parameters are Strings, so swapping two arguments at a call site still compiles
	 * and silently stores values in the wrong fields. Nulls are stored as given.
	 */
	public Customer(String consignmentName, String consignmentUniqueId, String consignmentItemNo,
			String consignmentOrderId, String customerRef01, String customerRef02,
				String note, String name1, String name2, String country, String zip, String town,
					String streetAndNumber)
	{
		this.consignmentName = consignmentName;
		this.consignmentUniqueId = consignmentUniqueId;
		this.consignmentItemNo = consignmentItemNo;
		this.consignmentOrderId = consignmentOrderId;
		this.customerRef01 = customerRef01;
		this.customerRef02 = customerRef02;
		this.note = note;
		this.name1 = name1;
		this.name2 = name2;
		this.country = country;
		this.zip = zip;
		this.town = town;
		this.streetAndNumber = streetAndNumber;
	}

	public String getConsignmentName() {
		return consignmentName;
	}

	public void setConsignmentName(String consignmentName) {
		this.consignmentName = consignmentName;
	}

	public String getConsignmentUniqueId() {
		return consignmentUniqueId;
	}

	public void setConsignmentUniqueId(String consignmentUniqueId) {
		this.consignmentUniqueId = consignmentUniqueId;
	}

	public String getConsignmentItemNo() {
		return consignmentItemNo;
	}

	public void setConsignmentItemNo(String consignmentItemNo) {
		this.consignmentItemNo = consignmentItemNo;
	}

	public String getConsignmentOrderId() {
		return consignmentOrderId;
	}

	public void setConsignmentOrderId(String consignmentOrderId) {
		this.consignmentOrderId = consignmentOrderId;
	}

	public String getCustomerRef01() {
		return customerRef01;
	}

	public void setCustomerRef01(String customerRef01) {
		this.customerRef01 = customerRef01;
	}

	public String getCustomerRef02() {
		return customerRef02;
	}

	public void setCustomerRef02(String customerRef02) {
		this.customerRef02 = customerRef02;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getName1() {
		return name1;
	}

	public void setName1(String name1) {
		this.name1 = name1;
	}

	public String getName2() {
		return name2;
	}

	public void setName2(String name2) {
		this.name2 = name2;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getTown() {
		return town;
	}

	public void setTown(String town) {
		this.town = town;
	}

	public String getStreetAndNumber() {
		return streetAndNumber;
	}

	public void setStreetAndNumber(String streetAndNumber) {
		this.streetAndNumber = streetAndNumber;
	}

	public String getConnectedCustomerId() {
		return connectedCustomerId;
	}

	public void setConnectedCustomerId(String connectedCustomerId) {
		this.connectedCustomerId = connectedCustomerId;
	}

	public String getConnectedCustomerConsOrderId() {
		return connectedCustomerConsOrderId;
	}

	public void setConnectedCustomerConsOrderId(String connectedCustomerConsOrderId) {
		this.connectedCustomerConsOrderId = connectedCustomerConsOrderId;
	}

	public String getConnectedCustomerConsItemNo() {
		return connectedCustomerConsItemNo;
	}

	public void setConnectedCustomerConsItemNo(String connectedCustomerConsItemNo) {
		this.connectedCustomerConsItemNo = connectedCustomerConsItemNo;
	}

	public String getStopUniqueId() {
		return stopUniqueId;
	}

	public void setStopUniqueId(String stopUniqueId) {
		this.stopUniqueId = stopUniqueId;
	}

	public String getConnStopUniqueId() {
		return connStopUniqueId;
	}

	public void setConnStopUniqueId(String connStopUniqueId) {
		this.connStopUniqueId = connStopUniqueId;
	}

	/**
	 * Returns 0 unless setMaxAufPosNr was called earlier.
	 */
	public int getMaxAufPosNr() {
		return maxAufPosNr;
	}

	public void setMaxAufPosNr(int maxAufPosNr) {
		this.maxAufPosNr = maxAufPosNr;
	}

	/**
	 * Like getMaxAufPosNr, this returns 0 until its own setter is called.
	 */
	public int getConnectedMaxAufPosNr() {
		return connectedMaxAufPosNr;
	}

	public void setConnectedMaxAufPosNr(int connectedMaxAufPosNr) {
		this.connectedMaxAufPosNr = connectedMaxAufPosNr;
	}
	
}
