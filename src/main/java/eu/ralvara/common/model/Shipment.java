/*
 * Mutable, serializable record of one shipment position: product, amounts and unit dimensions,
 * references, notes, signature and pallet options, recipient address, temperature limits and
 * connected IDs. Each field is set through its own setter, and only createDummy fills a set of
 * them at once, tagging the result with the LECLERC customer view type. Status, type and position
 * number are primitive ints starting at 0, and every other field starts at null until set.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;

public class Shipment implements java.io.Serializable {

	// Some constants
	public static int SHIPMENT_TYPE_NONE = 0;
	/**
	 * Values for the shipmentType field, which is read and written through getType and setType;
	 * the field starts at 0, SHIPMENT_TYPE_NONE.
	 */
	public static int SHIPMENT_TYPE_LOADING = 1;
	public static int SHIPMENT_TYPE_UNLOADING = 2;

	/**
	 * Customer-specific view variant carried by a shipment; it is null unless set, and createDummy
	 * sets it.
	 */
	public static enum CustomerShipmentType {
		VIEW_TYPE_NA,
		VIEW_TYPE_LECLERC,
		VIEW_TYPE_FRIEDSPED,
		VIEW_TYPE_FRIGOTRANS,
		VIEW_TYPE_LECLERC_SCAN,
	}

	// End constants

	private static final long serialVersionUID = Constants.serialVersionUID;

	/**
	 * Identifies order positions in the list of a stop
	 */
	private String uniqueId;
	/**
	 * Kept apart from uniqueId, so the two identifiers can hold different strings; neither is
	 * checked.
	 */
	private String uniqueIdDb;
	private String productName;
	/**
	 * Plain int code with no range check; it is 0 until setStatus is called.
	 */
	private int status = 0;
	/**
	 * Exposed as getType and setType rather than under its own name.
	 */
	private int shipmentType = 0;
	/**
	 * Boxed Doubles stay null until set, so unboxing them into double throws NullPointerException.
	 */
	private Double quantity;
	private Double weight;

	private String shipmentRef01;
	private String shipmentRef02;

	private String productBarcode;
	private String productUnit;
	/**
	 * Length, width and height of one unit, each null until set.
	 */
	private Double unitLength;
	private Double unitWidth;
	private Double unitHeight;

	private String note;
	private String noteHtml;

	private String packageItem;

	/**
	 * Boxed, so null means not set; unboxing an unset flag into boolean throws
	 * NullPointerException.
	 */
	private Boolean enforcePickupSignature; // Force signature on pickup
	private Boolean enforceDropoffSignature; // Force signature on delivery

	// Number/type of special containers, e.g. wooden euro pallets
	private String numberPallets;
	/**
	 * Count and pallet type are kept as free text, not parsed.
	 */
	private String palletType;

	private String name1;
	private String name2;
	private String country;
	private String ZIP;
	private String town;
	private String sendungNr1;
	/**
	 * Being an int, positionsNr reads 0 rather than null when never set.
	 */
	private int positionsNr;

	// Temperature constraints
	private String tempMin;
	/**
	 * Both limits stay as text; nothing here parses them or checks that the minimum is below the
	 * maximum.
	 */
	private String tempMax;

	private CustomerShipmentType customerShipmentType;

	/**
	 * The three connected ID fields are independent strings, null until set; setting one never
	 * updates the others.
	 */
	private String connectedShipmentId;

	private String connectedStopId;

	private String connectedShipmentDbId;

	/**
	 * Fills product, amounts, references, barcode, unit, dimensions, notes and package item from
	 * the arguments and always sets the LECLERC view type. Status, type, signature flags, pallets,
	 * address, temperatures, positionsNr and connected IDs keep their defaults.
	 */
	public static Shipment createDummy(String uniqueId, String productName, double quantity, double weight, String shipmentRef01, String shipmentRef02,
									   String sendungsPos001, String unit, double sizeLength, double sizeWidth, double sizeHeight, String note, String noteHtml, String packageItem ) {
		Shipment ship = new Shipment();

		ship.setUniqueId( uniqueId );
		ship.setProductName(productName);
		// The primitive double arguments autobox through the Double setters, so quantity, weight
		// and the three dimensions are never null on a dummy.
		ship.setQuantity( quantity );
		ship.setWeight(weight);

		ship.setShipmentRef01( shipmentRef01 );
		ship.setShipmentRef02( shipmentRef02 );

		// The sendungsPos001 argument ends up as the product barcode.
		ship.setProductBarcode( sendungsPos001 );
		ship.setProductUnit( unit );

		ship.setUnitLength( sizeLength );
		ship.setUnitWidth( sizeWidth );
		ship.setUnitHeight( sizeHeight );

		ship.setNote( note );
		ship.setNoteHtml( noteHtml );

		ship.setPackageItem( packageItem );
		ship.setCustomerShipmentType( CustomerShipmentType.VIEW_TYPE_LECLERC );

		return ( ship );
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getType(){ return shipmentType; }

	public void setType( int shipmentType ){ this.shipmentType = shipmentType; }

	public Double getQuantity() {
		return quantity;
	}

	public void setQuantity(Double quantity) {
		this.quantity = quantity;
	}

	public Double getWeight() {
		return weight;
	}

	public void setWeight(Double weight) {
		this.weight = weight;
	}

	public String getShipmentRef01() {
		return shipmentRef01;
	}

	public void setShipmentRef01( String ref ) {
		this.shipmentRef01 = ref;
	}

	public String getShipmentRef02() {
		return shipmentRef02;
	}

	public void setShipmentRef02( String ref ) {
		this.shipmentRef02 = ref;
	}

	public String getProductBarcode() {
		return productBarcode;
	}

	public void setProductBarcode( String barcode) {
		this.productBarcode = barcode;
	}

	public String getProductUnit() {
		return productUnit;
	}

	public void setProductUnit( String unit) {
		this.productUnit = unit;
	}

	public Double getUnitLength(){ return unitLength; }

	public void setUnitLength( Double length ){ this.unitLength = length; }

	public Double getUnitWidth(){ return unitWidth; }

	public void setUnitWidth( Double width ){ this.unitWidth = width; }

	public Double getUnitHeight(){ return unitHeight; }
	public void setUnitHeight( Double height ){ this.unitHeight = height; }

	public String getNote(){ return note; }

	public void setNote( String note ){ this.note = note; }
	public String getNoteHtml(){ return noteHtml; }

	public void setNoteHtml( String noteHtml ){ this.noteHtml = noteHtml; }

	public String getPackageItem() {
		return packageItem;
	}

	public void setPackageItem(String packageItem) {
		this.packageItem = packageItem;
	}

	public Boolean getEnforcePickupSignature() {
		return enforcePickupSignature;
	}

	public void setEnforcePickupSignature(Boolean enforcePickupSignature) {
		this.enforcePickupSignature = enforcePickupSignature;
	}

	public Boolean getEnforceDropoffSignature() {
		return enforceDropoffSignature;
	}

	public void setEnforceDropoffSignature(Boolean enforceDropoffSignature) {
		this.enforceDropoffSignature = enforceDropoffSignature;
	}

	public void setNumberPallets( String numberPallets ) {
		this.numberPallets = numberPallets;
	}

	public String getNumberPallets() {
		return numberPallets;
	}

	public void setPalletType( String palletType ) {
		this.palletType = palletType;
	}

	public String getPalletType() {
		return palletType;
	}

	public void setName1(String name1){
		this.name1=name1;
	}

	public String getName1() { return name1; }

	public void setName2(String name2){
		this.name2=name2;
	}

	public String getName2() { return name2; }

	public void setCountry(String country){
		this.country=country;
	}

	public String getCountry() { return country; }

	public void setZIP(String ZIP){
		this.ZIP=ZIP;
	}

	public String getZIP() { return ZIP; }

	public void setTown(String town){
		this.town=town;
	}

	public String getTown() { return town; }

	public String getSendungNr1() {
		return sendungNr1;
	}

	public void setSendungNr1( String sendungNr1) {
		this.sendungNr1 = sendungNr1;
	}

	public int getPositionsNr() {
		return positionsNr;
	}

	public void setPositionsNr( int positionsNr) {
		this.positionsNr = positionsNr;
	}

	public String getTempMin() {
		return tempMin;
	}

	public void setTempMin( String tempMin) {
		this.tempMin = tempMin;
	}

	public String getTempMax() {
		return tempMax;
	}

	public void setTempMax( String tempMax) {
		this.tempMax = tempMax;
	}

	public CustomerShipmentType getCustomerShipmentType(){
		return customerShipmentType;
	}

	public void setCustomerShipmentType( CustomerShipmentType customerShipmentType ) {
		this.customerShipmentType = customerShipmentType;
	}

	public String getUniqueIdDb() {
		return uniqueIdDb;
	}

	public void setUniqueIdDb(String uniqueIdDb) {
		this.uniqueIdDb = uniqueIdDb;
	}

	public String getConnectedShipmentId() {
		return connectedShipmentId;
	}

	public void setConnectedShipmentId(String connectedShipmentId) {
		this.connectedShipmentId = connectedShipmentId;
	}

	public String getConnectedStopId() {
		return connectedStopId;
	}

	public void setConnectedStopId(String connectedStopId) {
		this.connectedStopId = connectedStopId;
	}

	public String getConnectedShipmentDbId() {
		return connectedShipmentDbId;
	}

	public void setConnectedShipmentDbId(String connectedShipmentDbId) {
		this.connectedShipmentDbId = connectedShipmentDbId;
	}
}
