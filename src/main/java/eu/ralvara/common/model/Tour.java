/*
 * Holds one tour as a serializable bundle of plain data: planned and estimated dates, ordered
 * stops, shipments, tour-level tasks, change log, vehicle and trailer lists, and integer resource
 * ids for labels and buttons. Setters store what they are given and getters hand back the same
 * references, so a list taken from a getter and edited changes the tour itself. Static factories
 * build sample tours. createDummy2 fills every part, wiring pickup tasks at earlier stops to
 * dropoff tasks at later stops through shared shipment ids and task ids. The checklist helpers
 * give each task and stop its own fresh list.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;
import eu.ralvara.common.model.ChecklistItem.ValueType;
import eu.ralvara.common.model.Task.Mode;
import eu.ralvara.common.model.TourStop.State;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Every non-null field is written by Java serialization, so any TourStop, Shipment, Task or
 * ListItem reachable from a tour must be serializable too, or writing the tour fails.
 */
public class Tour implements Serializable {
	/**
	 * Taken from a shared constant, so changing that constant makes previously serialized tours
	 * unreadable for every model class that uses it.
	 */
	private static final long serialVersionUID = Constants.serialVersionUID;
	private String uniqueId;
	private String name;
	private String tourItemNo = null;
	/**
	 * Has no initializer, so it is 0 until setStatus is called, the same as ackState.
	 */
	private int status;
	private int ackState = 0;
	private String ackStateText = null;
	private Date startPlanned;
	private Date endPlanned;
    private boolean includeTimePlanned = false;
	private Date startEta;
	private Date endEta;
	private Date startEarliest;
	/**
	 * Kept in visiting order; createDummy2 adds the stops in the same order as the sequence
	 * numbers 1 to 4 it passes to TourStop.create.
	 */
	private ArrayList<TourStop> stops;
	private ArrayList<Shipment> shipments;
	private ArrayList<String> changeLog;
    private ArrayList<ListItem> vehicles;
	private ArrayList<ListItem> trailers;
	private ArrayList<Task> tasks;
	private String infoText1 = null;
	private String infoText2 = null;
	private String infoTextFull = null;
	private String plannedTrailer = null;
	/**
	 * Public, and also read and written through get/setInfoText1StringRes and
	 * get/setInfoText2StringRes, so a direct assignment and the accessor change the same value.
	 */
	public int infoText1LabelStrRes = 0;
	public int infoText2LabelStrRes = 0;
	/**
	 * The integer resource fields stay 0 until their setters run; createDummy2 never sets them.
	 */
	private int tourRejectButtonStringRes = 0;
	private int tourDeleteButtonStringRes = 0;
	private int tourCoupleTrailerButtonStringRes = 0;
	private boolean tourStartDisabled = false;
	private int tourStartDisabledStrRes = 0;
	private Task tourStarttask = null;
	/**
	 * Null by default, while the other task list is filled in createDummy2, so readers of
	 * getAddTourTasks must handle null.
	 */
	private ArrayList<Task> addTourTasks = null;
	/**
	 * A boxed Boolean, so the setter accepts null, and unboxing a null from the getter into a
	 * boolean throws NullPointerException.
	 */
	private Boolean showPlannedDateAndTime = false;


	/**
	 * Ignores its argument and returns a bare Tour whose id, dates and every list are still null.
	 */
	public static Tour createDummy(String dummy) {
		return new Tour();
	}

	/**
	 * Each call creates new random UUIDs, so repeated calls never share item ids. Three text items
	 * have an empty default value and the barcode, picture and signature items have null. The
	 * dropdown's options are one comma-separated string, and the final flag is false for all
	 * seven.
	 */
	public static ArrayList<ChecklistItem> generateDummyChecklist1(){
		ArrayList<ChecklistItem> checklist = new ArrayList<ChecklistItem>();
		checklist.add(ChecklistItem.createDummy(UUID.randomUUID().toString(), 0, "Zusatztext 1", ValueType.STRING, "", false));
		checklist.add(ChecklistItem.createDummy(UUID.randomUUID().toString(), 1, "Zusatztext 2", ValueType.STRING, "", false));
		checklist.add(ChecklistItem.createDummy(UUID.randomUUID().toString(), 2, "Zusatztext 3", ValueType.STRING, "", false));
		checklist.add(ChecklistItem.createDummy(UUID.randomUUID().toString(), 3, "Barcode scannen", ValueType.BARCODE, null, false));
		checklist.add(ChecklistItem.createDummy(UUID.randomUUID().toString(), 6, "Foto aufnehmen", ValueType.PICTURE, null, false));
		checklist.add(ChecklistItem.createDummy(UUID.randomUUID().toString(), 7, "Unterschrift", ValueType.SIGNATURE, null, false));
		checklist.add(ChecklistItem.createDummy(UUID.randomUUID().toString(), 8, "Einige Optionen", ValueType.DROPDOWN, "Option1,Option2*,Option3", false));
		return checklist;
	}

	/**
	 * Builds four BOOLEAN items numbered 1 to 4; only the first passes true for the last argument,
	 * matching its "compulsory" label.
	 */
	public static ArrayList<ChecklistItem> generateDummyChecklistWithCheckboxes(){
		ArrayList<ChecklistItem> checklist = new ArrayList<ChecklistItem>();
		checklist.add(ChecklistItem.createDummy(UUID.randomUUID().toString(), 1, "Checkbox 1 (compulsory)", ValueType.BOOLEAN, null, true));
		checklist.add(ChecklistItem.createDummy(UUID.randomUUID().toString(), 2, "Checkbox 2", ValueType.BOOLEAN, null, false));
		checklist.add(ChecklistItem.createDummy(UUID.randomUUID().toString(), 3, "Checkbox 3", ValueType.BOOLEAN, null, false));
		checklist.add(ChecklistItem.createDummy(UUID.randomUUID().toString(), 4, "Checkbox 4", ValueType.BOOLEAN, null, false));
		return checklist;
	}

	/**
	 * Called separately for each sample task and stop, so every one gets its own one-item list.
	 * Options here have a space after each comma, unlike the dropdown in generateDummyChecklist1.
	 */
	private static ArrayList<ChecklistItem> generateDummyProblemChecklist1() {
		ArrayList<ChecklistItem> checklist = new ArrayList<>();
		checklist.add(ChecklistItem.createDummy(UUID.randomUUID().toString(), 1, "Problem", ValueType.DROPDOWN, "Problemgrund1*, Problemgrund2, Problemgrund3", true));
		return checklist;
	}

	/**
	 * Builds a four-stop sample tour. Pickups 1001 to 1004 at stop 1 and 1103 at stop 2 carry
	 * shipment ids 2001 to 2005. Each dropoff later gets a one-element list holding the id of the
	 * pickup for the same shipment. Example: shipment 2003 is picked up by task 1003 at stop 1 and
	 * dropped off by task 1101 at stop 2, whose list holds "1003".
	 */
	public static Tour createDummy2(String dummy) {
		final Tour tour = new Tour();
		tour.setUniqueId(dummy);
		tour.setName("FIWA5002002");
		// One formatter is shared by the tour dates and the stop dates and parses in the default
		// time zone, so the resulting instants depend on the device setting.
		final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm");

		// The first failing parse stops the block, so every date after it stays null while the
		// method goes on and still returns the tour.
		try {
			tour.setStartPlanned(sdf.parse("24.9.14 08:00"));
			tour.setEndPlanned(sdf.parse("25.9.14 10:00"));
			tour.setStartEta(sdf.parse("24.9.14 08:00"));
			tour.setEndEta(sdf.parse("25.9.14 10:00"));
			tour.setStartEarliest(sdf.parse("24.9.14 08:00"));
		} catch (Exception e) {
			System.out.println("Error formatting dates");
		}
		ArrayList<TourStop> tourStops = new ArrayList<TourStop>();

		// The two leading tasks of stop 1 pass a number instead of a Task.Type constant; they
		// differ only in mode and in which checklist they get.
		ArrayList<Task> stop1Tasks = new ArrayList<Task>();
		stop1Tasks.add(Task.createDummy("104", 128, Task.Mode.CONFIRM_START_AND_COMPLETE, Task.State.OPEN, "", "Transportmittel", "", "", Tour.generateDummyChecklistWithCheckboxes(), new ArrayList<String>(), new ArrayList<String>(), false, 1, generateDummyProblemChecklist1()));
		stop1Tasks.get(0).setMode(Mode.CONFIRM_START_AND_COMPLETE);
		stop1Tasks.add(Task.createDummy("105", 128, Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE, Task.State.OPEN, "", "Wartezeit", "", "", Tour.generateDummyChecklist1(), new ArrayList<String>(), new ArrayList<String>(), false, 2, generateDummyProblemChecklist1()));
		stop1Tasks.get(1).setMode(Mode.CONFIRM_START_BREAK_AND_COMPLETE);
		stop1Tasks.add(Task.createDummy("1001", Task.Type.PICKUP_TASK, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN, "2001", "Fräse", "", "", new ArrayList<ChecklistItem>(), new ArrayList<String>(),  new ArrayList<String>(), true, 3, generateDummyProblemChecklist1()));
		stop1Tasks.add(Task.createDummy("1002", Task.Type.PICKUP_TASK, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN, "2002", "Rüttelplatte", "", "", new ArrayList<ChecklistItem>(), new ArrayList<String>(),  new ArrayList<String>(), true, 4, generateDummyProblemChecklist1()));
		stop1Tasks.add(Task.createDummy("1003", Task.Type.PICKUP_TASK, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN, "2003", "Schrauben", "", "", new ArrayList<ChecklistItem>(), new ArrayList<String>(),  new ArrayList<String>(), true, 5, generateDummyProblemChecklist1()));
		stop1Tasks.add(Task.createDummy("1004", Task.Type.PICKUP_TASK, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN, "2004", "Maschinen", "", "", new ArrayList<ChecklistItem>(), new ArrayList<String>(),  new ArrayList<String>(), true, 6, generateDummyProblemChecklist1()));

		// A single DROPDOWN item with only a value, id and type set; name, sort order and the
		// compulsory flag keep their defaults.
		ArrayList<ChecklistItem> portalComponents = new ArrayList<ChecklistItem>();
		ChecklistItem component = new ChecklistItem();
		component.setValue("Dummy1*,Dummy2,Dummy3");
		component.setUniqueId(UUID.randomUUID().toString());
		component.setValueType(ValueType.DROPDOWN);
		portalComponents.add(component);
		// This pickup has a random id and passes null for its name, the two text fields and both
		// string lists where the other tasks pass empty values, so code reading this sample must
		// cope with those nulls.
		stop1Tasks.add(Task.createDummy(UUID.randomUUID().toString(), Task.Type.PICKUP_TASK, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN, "2005", null, null, null, portalComponents,  null, null, false, 7, generateDummyProblemChecklist1()));
		ArrayList<Task> stop2Tasks = new ArrayList<Task>();
		stop2Tasks.add(Task.createDummy("204", 128, Task.Mode.CONFIRM_START_AND_COMPLETE, Task.State.OPEN, "", "Transportmittel", "", "", Tour.generateDummyChecklist1(), new ArrayList<String>(), new ArrayList<String>(), false, 1, generateDummyProblemChecklist1()));
		stop2Tasks.add(Task.createDummy("205", 128, Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE, Task.State.OPEN, "", "Wartezeit", "", "", Tour.generateDummyChecklist1(), new ArrayList<String>(), new ArrayList<String>(), false, 2, generateDummyProblemChecklist1()));

		// Each dropoff's list contains the id of the matching pickup task, which links the two
		// tasks across stops.
		final ArrayList<String> cancellingTasks1003 = new ArrayList<String>();
		cancellingTasks1003.add("1003");
		stop2Tasks.add(Task.createDummy("1101", Task.Type.DROPOFF_TASK, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN, "2003", "Schrauben", "", "", new ArrayList<ChecklistItem>(), new ArrayList<String>(),  cancellingTasks1003, true, 3, generateDummyProblemChecklist1()));
		final ArrayList<String> cancellingTasks1004 = new ArrayList<String>();
		cancellingTasks1004.add("1004");
		stop2Tasks.add(Task.createDummy("1102", Task.Type.DROPOFF_TASK, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN, "2004", "Maschinen", "", "", new ArrayList<ChecklistItem>(), new ArrayList<String>(),  cancellingTasks1004, true, 4, generateDummyProblemChecklist1()));
		stop2Tasks.add(Task.createDummy("1103", Task.Type.PICKUP_TASK, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN, "2005", "Papier", "", "", Tour.generateDummyChecklist1(), new ArrayList<String>(), new ArrayList<String>(), true, 5,generateDummyProblemChecklist1()));

		ArrayList<Task> stop3Tasks = new ArrayList<Task>();
		final ArrayList<String> cancellingTasks1001 = new ArrayList<String>();
		cancellingTasks1001.add("1001");
		stop3Tasks.add(Task.createDummy("1201", Task.Type.DROPOFF_TASK, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN, "2001", "Fräse", "", "", Tour.generateDummyChecklist1(), new ArrayList<String>(), cancellingTasks1001, true, 1, generateDummyProblemChecklist1()));
		final ArrayList<String> cancellingTasks1002 = new ArrayList<String>();
		cancellingTasks1002.add("1002");
		stop3Tasks.add(Task.createDummy("1202", Task.Type.DROPOFF_TASK, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN, "2002", "Rüttelplatte", "", "", Tour.generateDummyChecklist1(), new ArrayList<String>(), cancellingTasks1002, true, 2, generateDummyProblemChecklist1()));
		ArrayList<Task> stop4Tasks = new ArrayList<Task>();
		final ArrayList<String> cancellingTasks1103 = new ArrayList<String>();
		cancellingTasks1103.add("1103");
		stop4Tasks.add(Task.createDummy("1301", Task.Type.DROPOFF_TASK, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN, "2005", "Papier", "", "", Tour.generateDummyChecklist1(), new ArrayList<String>(), cancellingTasks1103, true, 1, generateDummyProblemChecklist1()));
		// Stop 4's number list stays empty, so the sample covers a stop without entries.
		final ArrayList<String> stop1HotlineNumbers = new ArrayList<String>();
		stop1HotlineNumbers.add("+49 30 1111111");
		final ArrayList<String> stop2HotlineNumbers = new ArrayList<String>();
		stop2HotlineNumbers.add("+49 30 2222222");
		final ArrayList<String> stop3HotlineNumbers = new ArrayList<String>();
		stop3HotlineNumbers.add("+49 30 3333333");
		final ArrayList<String> stop4HotlineNumbers = new ArrayList<String>();
		// If any parse in this block throws, the later stops are skipped and setStops below still
		// stores the shorter list.
		try {
			// Stop 1 passes null for the two double values that stops 2 to 4 supply, and it is the
			// only stop with a non-empty note text.
			tourStops.add(TourStop.create("1001", "1001", "Beispielwerk AG", "Musterweg 6", "86920", "Denklingen", "DE", stop1HotlineNumbers, null, null, sdf.parse("24.9.14 08:03"), sdf.parse("24.9.14 08:33"), sdf.parse("24.9.14 08:03"), sdf.parse("24.9.14 08:33"), "Leere Ladefläche, PSE, nicht rauchen!", "", stop1Tasks, 1, State.OPEN, generateDummyProblemChecklist1()));
			tourStops.add(TourStop.create("1002", "1002", "Musterlogistik KG", "Beispielallee 1", "86842", "Türkheim", "DE", stop2HotlineNumbers, 48.04387d, 10.61308d, sdf.parse("24.9.14 09:23"), sdf.parse("24.9.14 09:53"), sdf.parse("24.9.14 09:23"), sdf.parse("24.9.14 09:53"), "", "", stop2Tasks, 2, State.OPEN, generateDummyProblemChecklist1()));
			tourStops.add(TourStop.create("1003", "1003", "Beispielchemie AG", "Musterplatz 133", "31582", "Nienburg", "DE", stop3HotlineNumbers, 52.66017d, 9.20868d, sdf.parse("24.9.14 11:14"), sdf.parse("24.9.14 11:44"), sdf.parse("24.9.14 11:14"), sdf.parse("24.9.14 11:44"), "", "", stop3Tasks, 3, State.OPEN, generateDummyProblemChecklist1()));
			tourStops.add(TourStop.create("1004", "1004", "Musterhandel OHG", "Beispielring 52", "34123", "Kassel", "DE", stop4HotlineNumbers, 51.3077159, 9.5374306, sdf.parse("24.9.14 13:30"), sdf.parse("24.9.14 14:00"), sdf.parse("24.9.14 13:30"), sdf.parse("24.9.14 14:00"), "", "", stop4Tasks, 4, State.OPEN, generateDummyProblemChecklist1()));
		} catch (Exception e) {
			System.out.println("Error generating dummy tour stops");
		}
		tour.setStops(tourStops);

		// The tour-level tasks are built with setters rather than Task.createDummy. Both are
		// CLEANING tasks and differ in mode and sort order.
		final ArrayList<Task> tasks = new ArrayList<Task>();
		final Task t1 = new Task();
		t1.setState(Task.State.OPEN);
		t1.setUniqueId("1001-task1");
		t1.setCompulsory(false);
		t1.setMode(Mode.CONFIRM_COMPLETE);
		t1.setName("Dummy Task");
		t1.setNote("Just a dummy task");
		t1.setSortOrder(1);
		t1.setType(Task.Type.CLEANING);
		final ChecklistItem problemTask1 = new ChecklistItem();
		problemTask1.setValueType(ValueType.BOOLEAN);
		problemTask1.setSortOrder(0);
		problemTask1.setUniqueId("1001-task1-problem1");
		problemTask1.setName("Dummy Problem?");
		problemTask1.setCompulsory(false);
		problemTask1.setNumber(0);

		final Task t2 = new Task();
		t2.setState(Task.State.OPEN);
		t2.setUniqueId("1001-task2");
		t2.setCompulsory(false);
		t2.setMode(Mode.CONFIRM_START_AND_COMPLETE);
		t2.setName("Dummy Task");
		t2.setNote("Just a dummy task");
		t2.setSortOrder(2);
		t2.setType(Task.Type.CLEANING);
		final ChecklistItem problemTask2 = new ChecklistItem();
		problemTask2.setValueType(ValueType.BOOLEAN);
		problemTask2.setSortOrder(0);
		problemTask2.setUniqueId("1001-task2-problem1");
		problemTask2.setName("Dummy Problem?");
		problemTask2.setCompulsory(false);
		problemTask2.setNumber(0);
		// Only t2 gets a problem checklist, holding one non-compulsory BOOLEAN item.
		final ArrayList<ChecklistItem> problemTask2Checklist = new ArrayList<>();
		problemTask2Checklist.add(problemTask2);
		t2.setProblemChecklist(problemTask2Checklist);
		tasks.add(t1);
		tasks.add(t2);
		tour.setTasks(tasks);

		// The first argument of each shipment matches the shipment id passed to the tasks, and its
		// name matches the task name, e.g. "2001" and "Fräse" for pickup 1001 and dropoff 1201.
		final ArrayList<Shipment> shipments = new ArrayList<Shipment>();
		shipments.add(Shipment.createDummy("2001", "Fräse", 2d, 0d, "Sendung 5006005", "Lieferschein 30021", "", "EUR", 0d, 0d, 0d, "2 GEST", "", ""));
		shipments.add(Shipment.createDummy("2002", "Rüttelplatte", 1d, 0d, "Sendung 5006005", "Lieferschein 30024", "", "EUR", 0d, 0d, 0d, "1 GEST", "", ""));
		shipments.add(Shipment.createDummy("2003", "Schrauben", 5d, 0d, "Sendung 5006001", "Lieferschein 30001", "", "EUR", 0d, 0d, 0d, "100 K...", "", ""));
		shipments.add(Shipment.createDummy("2004", "Maschinen", 1d, 0d, "Sendung 5006001", "Lieferschein 30004", "", "EUR", 0d, 0d, 0d, "2 GEST", "", ""));
		shipments.add(Shipment.createDummy("2005", "Papier", 24d, 0d, "Sendung 5006006", "", "", "EUR", 0d, 0d, 0d, "2 GEST", "", ""));
		tour.setShipments(shipments);

		// Empty lists instead of null, so callers can iterate the change log, vehicles and
		// trailers of this sample without null checks.
		tour.setChangeLog(new ArrayList<String>());
		tour.setVehicles(new ArrayList<ListItem>());
		tour.setTrailers(new ArrayList<ListItem>());
		return tour;
	}
	
	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTourItemNo() {
		return tourItemNo;
	}

	public void setTourItemNo(String tourItemNo) {
		this.tourItemNo = tourItemNo;
	}

	public Date getStartPlanned() {
		return startPlanned;
	}

	public void setStartPlanned(Date startPlanned) {
		this.startPlanned = startPlanned;
	}

	public Date getEndPlanned() {
		return endPlanned;
	}

	public void setEndPlanned(Date endPlanned) {
		this.endPlanned = endPlanned;
	}

    public boolean getIncludeTimePlanned() {
        return this.includeTimePlanned;
    }

    public void setIncludeTimePlanned(boolean includeTimePlanned){
        this.includeTimePlanned = includeTimePlanned;
    }

	public Date getStartEta() {
		return startEta;
	}

	public void setStartEta(Date startEta) {
		this.startEta = startEta;
	}

	public Date getEndEta() {
		return endEta;
	}

	public void setEndEta(Date endEta) {
		this.endEta = endEta;
	}

	public Date getStartEarliest() {
		return startEarliest;
	}

	public void setStartEarliest(Date startEarliest) {
		this.startEarliest = startEarliest;
	}

	/**
	 * Returns the stored list itself, so adding or removing stops through it changes this tour
	 * directly.
	 */
	public ArrayList<TourStop> getStops() {
		return stops;
	}

	public void setStops(ArrayList<TourStop> stops) {
		this.stops = stops;
	}

	public ArrayList<Shipment> getShipments() {
		return shipments;
	}

	public void setShipments(ArrayList<Shipment> shipments) {
		this.shipments = shipments;
	}

	public ArrayList<String> getChangeLog() {
		return changeLog;
	}

	public void setChangeLog(ArrayList<String> changeLog) {
		this.changeLog = changeLog;
	}

    public ArrayList<ListItem> getVehicles() {
        return vehicles;
    }

    public void setVehicles(ArrayList<ListItem> vehicles) {
        this.vehicles = vehicles;
    }

	public ArrayList<ListItem> getTrailers() {
		return trailers;
	}

	public void setTrailers(ArrayList<ListItem> trailers) {
		this.trailers = trailers;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getAckState() {
		return ackState;
	}

	public void setAckState(int ackState) {
		this.ackState = ackState;
	}

	public String getAckStateText() {
		return ackStateText;
	}

	public void setAckStateText(String ackStateText) {
		this.ackStateText = ackStateText;
	}

	public ArrayList<Task> getTasks() {
		return this.tasks;
	}

	public void setTasks(ArrayList<Task> tasks) {
		this.tasks = tasks;
	}


	public void setInfoText1(String infoText1) {
		this.infoText1 = infoText1;
	}

	public String getInfoText1() {
		return infoText1;
	}

	public void setInfoText2(String infoText2) {
		this.infoText2 = infoText2;
	}

	public String getInfoText2() {
		return infoText2;
	}

	public void setInfoTextFull(String infoTextFull) {
		this.infoTextFull = infoTextFull;
	}

	public String getInfoTextFull() {
		return infoTextFull;
	}

	public void setPlannedTrailer(String plannedTrailer) {
		this.plannedTrailer = plannedTrailer;
	}

	public String getPlannedTrailer() {
		return plannedTrailer;
	}


	/**
	 * Has no initializer on the field, so it is null until setTourStartTask is called;
	 * createDummy2 never sets it.
	 */
	public Task getTourStartTask() {
		return tourStarttask;
	}

	public void setTourStartTask(Task tourStarttask){
		this.tourStarttask = tourStarttask;
	}



	public void setInfoText1StringRes(int infoText1LabelStrRes) {
		this.infoText1LabelStrRes = infoText1LabelStrRes;
	}

	public int getInfoText1StringRes() {
		return infoText1LabelStrRes;
	}

	public void setInfoText2StringRes(int infoText2LabelStrRes) {
		this.infoText2LabelStrRes = infoText2LabelStrRes;
	}

	public int getInfoText2StringRes() {
		return infoText2LabelStrRes;
	}


	public void setTourRejectButtonStringRes(int tourRejectButtonStringRes) {
		this.tourRejectButtonStringRes = tourRejectButtonStringRes;
	}

	public int getTourRejectButtonStringRes() {
		return tourRejectButtonStringRes;
	}

	public void setTourDeleteButtonStringRes(int tourDeleteButtonStringRes) {
		this.tourDeleteButtonStringRes = tourDeleteButtonStringRes;
	}

	public int getTourDeleteButtonStringRes() {
		return tourDeleteButtonStringRes;
	}


	/**
	 * Reads and writes the same field as the one named with "Button"; the accessor names leave
	 * that word out.
	 */
	public void setTourCoupleTrailerStringRes(int tourCoupleTrailerButtonStringRes) {
		this.tourCoupleTrailerButtonStringRes = tourCoupleTrailerButtonStringRes;
	}

	public int getTourCoupleTrailerStringRes() {
		return tourCoupleTrailerButtonStringRes;
	}

	public ArrayList<Task> getAddTourTasks(){
		return addTourTasks;
	}


	public void setAddTourTasks(ArrayList<Task> addTourTasks){
		this.addTourTasks = addTourTasks;
	}


	/**
	 * Stored with no link to tourStartDisabledStrRes; each must be set on its own.
	 */
	public void setStartDisabled (boolean tourStartDisabled){
		this.tourStartDisabled = tourStartDisabled;
	}

	public boolean getStartDisabled(){
		return tourStartDisabled;
	}

	public void setStartDisabledStrRes (int tourStartDisabledStrRes){
		this.tourStartDisabledStrRes = tourStartDisabledStrRes;
	}

	public int getStartDisabledStrRes(){
		return tourStartDisabledStrRes;
	}

	public void setShowPlannedDateAndTime(Boolean showPlannedDateAndTime){
		this.showPlannedDateAndTime = showPlannedDateAndTime;
	}

	public Boolean getShowPlannedDateAndTime(){
		return showPlannedDateAndTime;
	}

}
