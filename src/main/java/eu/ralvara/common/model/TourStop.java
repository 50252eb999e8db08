/*
 * Carries one stop of a tour as a serializable bean, built either through create, which runs the
 * setters for twenty core values on a fresh instance, or setter by setter, and read back through
 * the getters. Fields that create does not take keep their initializer values. A new stop
 * therefore starts OPEN and not pausable, with the complete-confirmation popup and the problem and
 * complete buttons on and every text resource at 0. The only logic is isInFinalState, which splits
 * the states into final and not final.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serializable model of one stop of a tour: address, times, tasks, shipments and the texts and
 * button settings the stop screen shows. Lists are stored and returned by reference.
 */
public class TourStop implements Serializable {

	/**
	 * Taken from Constants, so it changes together with every other model class that uses it; a
	 * stream written under another value fails to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = Constants.serialVersionUID;

	/**
	 * Java serialization and the renderers' acks use the constant names, so renaming one breaks
	 * both.
	 */
	public enum State {
		/**
		 * OPEN is also the field default, so a stop made by the no-argument constructor is open;
		 * create overwrites it with whatever state it is given, null included.
		 */
		OPEN,
		STARTED,
		COMPLETED,
		PAUSED,
		ERRORS,
		REJECTED,
		DELETED
	}

	/**
	 * What the driver does to a stop. The app sends the name as value2 of a CHANGE_OF_STATUS
	 * action, and the proxy reads it back with valueOf.
	 */
	public enum Action {
		/**
		 * A constant added here must also exist on the reading side, since valueOf throws
		 * IllegalArgumentException for a name its enum does not have.
		 */
		START,
		PAUSE,
		RESUME,
		COMPLETE,
		REPORT_PROBLEM,
		REJECT
	}

	// Button texts and visibility, set by the renderers. A text resource of 0 means the default
	// text; a rejected text of 0 hides the reject button.
	public int arrivedButtonTxtStrRes = 0;
	public int rejectedButtonTxtStrRes = 0;
	public int rejectedConfirmTxtStrRes = 0;
	public int completedButtonTxtStrRes = 0;
	public int problemButtonTxtStrRes = 0;
	/**
	 * Both visibility flags start true, so a renderer has to clear them to hide the problem or
	 * complete button; create leaves all of these public fields at their defaults.
	 */
	public boolean problemButtonVisible = true;
	public boolean bCompleteButtonVisible = true;

	private String uniqueId;
	private String itemNo;
	private String name;
	private String street;
	private String postcode;
	private String city;
	private String country;
	private ArrayList<String> phoneNumbers;
	/**
	 * Boxed: null when the stop has no coordinates, and the stop screen then navigates by address.
	 */
	private Double lat;
	/**
	 * Read together with lat; setLat and setLng are independent, so a caller can leave one null
	 * and the other set.
	 */
	private Double lng;
	private Date arrivalPlanned;
	private Date departurePlanned;
	/**
	 * The ETA fields sit beside the planned ones and are set separately; nothing here derives one
	 * from the other.
	 */
	private Date arrivalEta;
	private Date departureEta;
	private String note;
	private String noteHtml;
	private String extendedNoteHtml;
	/**
	 * Set on its own like extendedNoteHtml; neither setter updates the other, so callers fill
	 * both.
	 */
	private String extendedNoteHtmlShort;
	private String priorityNote;
	private String priorityNote2;
	/**
	 * Both icon ids and both priority notes stay at 0 or null unless set, as create does not take
	 * them.
	 */
	private int priorityIconResId = 0;
	private int priorityIcon2ResId = 0;
	private ArrayList<Task> tasks;
	/**
	 * Shipments, consignments and customers are typed as List, unlike tasks, so any List
	 * implementation may be stored; for the stop to serialize, the stored list and its elements
	 * must be serializable or writing throws NotSerializableException.
	 */
	private List<Shipment> shipments;
	private List<Consignment> consignments;
	private List<Customer> customers;
	/**
	 * Boxed, like the sort order of a task; null counts as 0 in the stop list.
	 */
	private Integer sortOrder;
	private State state = State.OPEN;
	private String stateText;
	private ArrayList<ChecklistItem> problemChecklist;
	private String stopType;
	private String stopSubType;
	private String timePlannedInfoText;
	private String deliveryAddressTitle;
	private NavDest additionalNavDest;
	/**
	 * Pausing starts off, with both pause text resources at 0; the three are set independently of
	 * each other.
	 */
	private boolean pausable = false;
	private int pauseButtonTxtStrRes = 0;
	private int pauseStatusTxtStrRes = 0;
	/**
	 * Starts true; only an explicit setShowCompleteStopConfirmPopup(false) turns the popup off.
	 */
	private boolean showCompleteStopConfirmPopup = true;
	private String auftragNr1;
	private String stopRefData;
	/**
	 * The single connected id and the list are separate fields; setting one leaves the other as it
	 * was.
	 */
	private String connectedStopId;
	private ArrayList<String> connectedStopIdList;
	private int addShipmentType = 0;
	/**
	 * Start false and 0; nothing in this class links the ready flag, the count or
	 * openConsignmentsAfterTask to the consignments list, so callers keep them in step.
	 */
	private boolean areConsignmentsReady = false;
	private int numConsignments2Show = 0;
	private String openConsignmentsAfterTask;
	private String defaultShipmentChamber;
	private ShipmentStates possibleShipmentStates;
	private Shipment.CustomerShipmentType customerShipmentType;

	/**
	 * The coordinates are boxed so that a stop without a position can pass null.
	 */
	public static TourStop create(String uniqueId, String itemNo, String name, String street, String postcode, String city, String country,
								  ArrayList<String> phoneNumbers, Double lat, Double lng, Date arrivalPlanned, Date departurePlanned,
								  Date arrivalEta, Date departureEta, String note, String noteHtml, ArrayList<Task> tasks, int sortOrder,
								  State state, ArrayList<ChecklistItem> problemChecklist) {
		// Runs on a fresh instance, so every field create does not take keeps its initializer
		// value; the setters below store each argument as given, lists and dates by reference.
		TourStop stop = new TourStop();
		stop.setUniqueId(uniqueId);
		stop.setItemNo(itemNo);
		stop.setName(name);
		stop.setStreet(street);
		stop.setPostcode(postcode);
		stop.setCity(city);
		stop.setCountry(country);
		stop.setPhoneNumbers(phoneNumbers);
		stop.setLat(lat);
		stop.setLng(lng);
		stop.setArrivalPlanned(arrivalPlanned);
		stop.setDeparturePlanned(departurePlanned);
		stop.setArrivalEta(arrivalEta);
		stop.setDepartureEta(departureEta);
		stop.setNote(note);
		stop.setNoteHtml(noteHtml);
		stop.setTasks(tasks);
		// The int is boxed here, so a stop built by create never has a null sortOrder; only
		// setSortOrder(null) gives one. Example: passing 3 stores Integer 3.
		stop.setSortOrder(sortOrder);
		// A null state is stored as is, and isInFinalState then returns false because it matches
		// none of the four constants.
		stop.setState(state);
		stop.setProblemChecklist(problemChecklist);
		return stop;
	}

	/**
	 * A stop is final once it is completed, finished with errors, rejected or deleted. Open,
	 * started and paused stops are not; the first stop of a tour that is not final is the active
	 * one.
	 */
	public boolean isInFinalState() {
		// Comparing with == holds for enum constants, which deserialization resolves to the same
		// instances. Worked cases: PAUSED and OPEN give false, ERRORS gives true.
		return state == State.COMPLETED || state == State.ERRORS || state == State.REJECTED || state == State.DELETED;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getItemNo() {
		return itemNo;
	}

	public void setItemNo(String itemNo) {
		this.itemNo = itemNo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public ArrayList<String> getPhoneNumbers() {
		return phoneNumbers;
	}

	public void setPhoneNumbers(ArrayList<String> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getLng() {
		return lng;
	}

	public void setLng(Double lng) {
		this.lng = lng;
	}

	public Date getArrivalPlanned() {
		return arrivalPlanned;
	}

	public void setArrivalPlanned(Date arrivalPlanned) {
		this.arrivalPlanned = arrivalPlanned;
	}

	public void setDeparturePlanned(Date departurePlanned) {
		this.departurePlanned = departurePlanned;
	}

	public Date getArrivalEta() {
		return arrivalEta;
	}

	public void setArrivalEta(Date arrivalEta) {
		this.arrivalEta = arrivalEta;
	}

	public void setDepartureEta(Date departureEta) {
		this.departureEta = departureEta;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getNoteHtml() {
		return noteHtml;
	}

	public void setNoteHtml(String noteHtml) {
		this.noteHtml = noteHtml;
	}

	public String getExtendedNoteHtml() {
		return extendedNoteHtml;
	}

	public void setExtendedNoteHtml(String extendedNoteHtml) {
		this.extendedNoteHtml = extendedNoteHtml;
	}

	public String getExtendedNoteHtmlShort() {
		return extendedNoteHtmlShort;
	}

	public void setExtendedNoteHtmlShort(String extendedNoteHtmlShort) {
		this.extendedNoteHtmlShort = extendedNoteHtmlShort;
	}

	public String getPriorityNote() {
		return priorityNote;
	}

	public void setPriorityNote(String priorityNote) {
		this.priorityNote = priorityNote;
	}

	public String getPriorityNote2() {
		return priorityNote2;
	}

	public void setPriorityNote2(String priorityNote2) {
		this.priorityNote2 = priorityNote2;
	}

	public int getPriorityIconResId() {
		return priorityIconResId;
	}

	public void setPriorityIconResId(int priorityIconResId) {
		this.priorityIconResId = priorityIconResId;
	}

	public int getPriorityIcon2ResId() {
		return priorityIcon2ResId;
	}

	public void setPriorityIcon2ResId(int priorityIcon2ResId) {
		this.priorityIcon2ResId = priorityIcon2ResId;
	}

	public ArrayList<Task> getTasks() {
		return tasks;
	}

	public void setTasks(ArrayList<Task> tasks) {
		this.tasks = tasks;
	}

	public List<Shipment> getShipments() {
		return shipments;
	}

	public void setShipments(List<Shipment> shipments) {
		this.shipments = shipments;
	}

	public List<Consignment> getConsignments() {
		return consignments;
	}

	public void setConsignments(List<Consignment> consignments) {
		this.consignments = consignments;
	}

	public List<Customer> getCustomers() {
		return customers;
	}

	public void setCustomers(List<Customer> customers) {
		this.customers = customers;
	}

	/**
	 * May be null when set through setSortOrder; code that unboxes it to int must check first or
	 * it throws NullPointerException.
	 */
	public Integer getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public String getStateText() {
		return stateText;
	}

	public void setStateText(String stateText) {
		this.stateText = stateText;
	}

	public ArrayList<ChecklistItem> getProblemChecklist() {
		return problemChecklist;
	}

	public void setProblemChecklist(ArrayList<ChecklistItem> problemChecklist) {
		this.problemChecklist = problemChecklist;
	}

	public String getStopType() {
		return stopType;
	}

	public void setStopType(String stopType) {
		this.stopType = stopType;
	}

	public String getStopSubType() {
		return stopSubType;
	}

	public void setStopSubType(String stopSubType) {
		this.stopSubType = stopSubType;
	}

	public String getTimePlannedInfoText() {
		return timePlannedInfoText;
	}

	public void setTimePlannedInfoText(String timePlannedInfoText) {
		this.timePlannedInfoText = timePlannedInfoText;
	}

	public String getDeliveryAddressTitle() {
		return deliveryAddressTitle;
	}

	public void setDeliveryAddressTitle(String deliveryAddressTitle) {
		this.deliveryAddressTitle = deliveryAddressTitle;
	}

	/**
	 * Null unless set; a NavDest holding only a label reports false from containsData, so checking
	 * for null alone does not show whether there is somewhere to navigate.
	 */
	public NavDest getAdditionalNavDest() {
		return additionalNavDest;
	}

	public void setAdditionalNavDest(NavDest additionalNavDest) {
		this.additionalNavDest = additionalNavDest;
	}

	/**
	 * False unless the renderer allows pausing; the pause and continue buttons need it.
	 */
	public boolean isPausable() {
		return pausable;
	}

	public void setPausable(boolean pausable) {
		this.pausable = pausable;
	}

	public int getPauseButtonTxtStrRes() {
		return pauseButtonTxtStrRes;
	}

	public void setPauseButtonTxtStrRes(int pauseButtonTxtStrRes) {
		this.pauseButtonTxtStrRes = pauseButtonTxtStrRes;
	}

	public int getPauseStatusTxtStrRes() {
		return pauseStatusTxtStrRes;
	}

	public void setPauseStatusTxtStrRes(int pauseStatusTxtStrRes) {
		this.pauseStatusTxtStrRes = pauseStatusTxtStrRes;
	}

	public boolean getShowCompleteStopConfirmPopup() {
		return showCompleteStopConfirmPopup;
	}

	public void setShowCompleteStopConfirmPopup(boolean showCompleteStopConfirmPopup) {
		this.showCompleteStopConfirmPopup = showCompleteStopConfirmPopup;
	}

	public String getAuftragNr1() {
		return auftragNr1;
	}

	public void setAuftragNr1(String auftragNr1) {
		this.auftragNr1 = auftragNr1;
	}

	public String getStopRefData() {
		return stopRefData;
	}

	public void setStopRefData(String stopRefData) {
		this.stopRefData = stopRefData;
	}

	public void setConnectedStopId(String connectedStopId) {
		this.connectedStopId = connectedStopId;
	}

	public ArrayList<String> getConnectedStopIdList() {
		return connectedStopIdList;
	}

	public void setConnectedStopIdList(ArrayList<String> connectedStopIdList) {
		this.connectedStopIdList = connectedStopIdList;
	}

	/**
	 * One of the Shipment.SHIPMENT_TYPE_ values, given to shipments the driver adds at this stop.
	 */
	public int getAddShipmentType() {
		return addShipmentType;
	}

	public void setAddShipmentType(int addShipmentType) {
		this.addShipmentType = addShipmentType;
	}

	public boolean getAreConsignmentsReady() {
		return areConsignmentsReady;
	}

	public void setAreConsignmentsReady(boolean areConsignmentsReady) {
		this.areConsignmentsReady = areConsignmentsReady;
	}

	public int getNumConsignments2Show() {
		return numConsignments2Show;
	}

	public void setNumConsignments2Show(int numConsignments2Show) {
		this.numConsignments2Show = numConsignments2Show;
	}

	/**
	 * Unique id of the task after which the open consignments are shown, or null.
	 */
	public String getOpenConsignmentsAfterTask() {
		return openConsignmentsAfterTask;
	}

	public void setOpenConsignmentsAfterTask(String openConsignmentsAfterTask) {
		this.openConsignmentsAfterTask = openConsignmentsAfterTask;
	}

	public String getDefaultShipmentChamber() {
		return defaultShipmentChamber;
	}

	public void setDefaultShipmentChamber(String defaultShipmentChamber) {
		this.defaultShipmentChamber = defaultShipmentChamber;
	}

	public ShipmentStates getPossibleShipmentStates() {
		return possibleShipmentStates;
	}

	public void setPossibleShipmentStates(ShipmentStates possibleShipmentStates) {
		this.possibleShipmentStates = possibleShipmentStates;
	}

	/**
	 * Null until set; create does not take it, nor the default chamber or the possible shipment
	 * states.
	 */
	public Shipment.CustomerShipmentType getCustomerShipmentType() {
		return customerShipmentType;
	}

	public void setCustomerShipmentType(Shipment.CustomerShipmentType customerShipmentType) {
		this.customerShipmentType = customerShipmentType;
	}
}
