/*
 * Task is a serializable data holder for one job step: its identity, kind, mode and state, its
 * display content, its checklists and pictures, its ordering and predecessors, the
 * problem-reporting data, and flags and resource ids that control its buttons. Apart from
 * isStateOpenOrStarted, every method is a plain getter or setter over its own field, and no method
 * checks a value or relates one field to another. createDummy fills the core fields through those
 * setters. The nested State, Type and Mode types give the values that the state, type and mode
 * fields are meant to hold.
 */
package eu.ralvara.common.model;

import eu.ralvara.common.Constants;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This is the model for a Task.
 */

public class Task implements Serializable {

	/**
	 * The shared version constant makes Java serialization treat stored Task objects as compatible
	 * with this class, so changing or removing fields without changing this value can break
	 * reading previously serialized tasks.
	 */
	private static final long serialVersionUID = Constants.serialVersionUID;

	private String 		uniqueId;
	/**
	 * Holds one of the Task.Type constants, but any int is accepted because setType does no range
	 * check.
	 */
	private int	  		type;
	private Mode		mode;
	/**
	 * Holds one of the Task.State constants; isStateOpenOrStarted reads it directly, so values
	 * outside those constants count as neither open nor started.
	 */
	private int			state;
	private String 		refId;
	private String 		name;
	/**
	 * Starts as null, and createDummy never sets it, so callers must handle a task without an
	 * icon.
	 */
	private Integer 	iconRes = null;
	private String 		note;
	private String		noteHTML;
	private ArrayList<String> urlPictures;
	private ArrayList<ChecklistItem> checkList;
	private ArrayList<ChecklistItem> start_checklist;
	private ArrayList<String> predecessors;
	/**
	 * Boxed so that it can be null; createDummy passes an int, which Java autoboxes, so tasks
	 * built there always have a value.
	 */
	private Integer		sortOrder;
	private boolean 	compulsory;
	// Problem part:
	private Integer 	problemComment;
	private String		problemText;
	private ArrayList<String> problemPictureUrl;
	private ArrayList<ChecklistItem> problemChecklist;
	/**
	 * A Boolean rather than a boolean, so it has three states: null until setSuppressProblems is
	 * called, then true or false; unboxing it while it is null throws a NullPointerException.
	 */
	private Boolean 	suppressProblems;
	// If this is true, the task is shown as disabled.
	private boolean 	taskDisabled = false;
	// Optional string resource with the reason why the task was disabled.
	private int 		taskDisabledStrRes = 0;
	/**
	 * A list of string lists, stored and returned as the same reference, so changes made through
	 * the getter's result show up in the task.
	 */
	private ArrayList<ArrayList<String>> shipmentData;
	/**
	 * This and the following flags and resource ids default to false, 0 or null, and createDummy
	 * sets none of them.
	 */
	private boolean mForceTaskOpen = false;
	private boolean mIsCommStateNotificationRequested = false;
	private boolean mIsAccentTask = false;
	private int submitProblemButtonTxtStrRes = 0;
	private int problemButtonTxtStrRes = 0;
	private int doneButtonTxtStrRes = 0;
	/**
	 * This is the only flag here that defaults to true, so a task built by createDummy keeps it on
	 * unless setCloseProblemsOnSubmit(false) is called.
	 */
	private boolean closeProblemsOnSubmit = true;
	private int doneButtonConfirmTxtStrRes = 0;
	/**
	 * The two image resources are boxed and stay null until set, unlike the int text resources
	 * next to them, which start at 0.
	 */
	private Integer problemButtonImageRes;
	private Integer doneButtonImageRes;


	/**
	 * Creates a dummy Task object.
	 *
	 * @param uniqueId unique task ID
	 * @param type task type ({@link Type})
	 * @param mode task mode
	 * @param state task state ({@link State})
	 * @param refId reference ID
	 * @param name name of the task (will be shown to user)
	 * @param note note for the task
	 * @param noteHTML additional HTML code for the task
	 * @param checklist checklist items array
	 * @param urlPictures picture urls array
	 * @param predecessors predecessors array
	 * @param compulsory flag for mandatory tasks
	 * @param sortOrder index number for this task
	 * @param problemChecklist problem checklist items array
	 * @return {@link Task} object
	 */
	public static Task createDummy(String uniqueId, int type, Mode mode, int state, String refId, String name, String note, String noteHTML, ArrayList<ChecklistItem> checklist, ArrayList<String> urlPictures, ArrayList<String> predecessors, boolean compulsory, int sortOrder, ArrayList<ChecklistItem> problemChecklist){
		// Only the listed fields are assigned; iconRes, start_checklist, the problem text,
		// pictures and flags, and the button settings keep their field defaults. The lists are
		// stored by reference, so a caller that later changes the passed checklist or predecessors
		// list changes this task as well.
		Task newTask = new Task();
		newTask.setUniqueId(uniqueId);
		newTask.setType(type);
		newTask.setMode(mode);
		newTask.setState(state);
		newTask.setRefId(refId);
		newTask.setName(name);
		newTask.setNote(note);
		newTask.setNoteHTML(noteHTML);
		newTask.setChecklist(checklist);
		newTask.setUrlPictures(urlPictures);
		newTask.setPredecessors(predecessors);
		newTask.setCompulsory(compulsory);
		newTask.setSortOrder(sortOrder);
		newTask.setProblemChecklist(problemChecklist);
		return newTask;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * Returns true only when state equals State.OPEN (1) or State.STARTED (2). For example,
	 * SUSPENDED (4), COMPLETED (3), COMPLETED_WITH_ERRORS (99) and any unlisted number such as 0
	 * all give false.
	 */
	public boolean isStateOpenOrStarted() {
		boolean retValue = false;

		if((this.state == State.OPEN) || (this.state == State.STARTED)){
			retValue = true;
		}

		return retValue;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getIconRes() {
		return iconRes;
	}

	public void setIconRes(Integer iconRes) {
		this.iconRes = iconRes;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getNoteHTML() {
		return noteHTML;
	}

	public void setNoteHTML(String noteHTML) {
		this.noteHTML = noteHTML;
	}

	public ArrayList<ChecklistItem> getChecklist() {
		return checkList;
	}

	public void setChecklist(ArrayList<ChecklistItem> checkList) {
		this.checkList = checkList;
	}

	public ArrayList<ChecklistItem> getStartChecklist() {
		return start_checklist;
	}

	public void setStartChecklist(ArrayList<ChecklistItem> start_checklist) {
		this.start_checklist = start_checklist;
	}

	public ArrayList<String> getUrlPictures() {
		return urlPictures;
	}

	public void setUrlPictures(ArrayList<String> urlPictures) {
		this.urlPictures = urlPictures;
	}

	public ArrayList<String> getPredecessors() {
		return predecessors;
	}

	public void setPredecessors(ArrayList<String> predecessors) {
		this.predecessors = predecessors;
	}

	public boolean isCompulsory() {
		return compulsory;
	}

	public void setCompulsory(boolean compulsory) {
		this.compulsory = compulsory;
	}

	public Integer getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	public Integer getProblemComment() {
		return problemComment;
	}

	public void setProblemComment(Integer problemComment) {
		this.problemComment = problemComment;
	}

	public String getProblemText() {
		return problemText;
	}

	public void setProblemText(String problemText) {
		this.problemText = problemText;
	}

	public ArrayList<String> getProblemPictureUrl() {
		return problemPictureUrl;
	}

	public void setProblemPictureUrl(ArrayList<String> problemPictureUrl) {
		this.problemPictureUrl = problemPictureUrl;
	}

	public ArrayList<ChecklistItem> getProblemChecklist() {
		return problemChecklist;
	}

	public void setProblemChecklist(ArrayList<ChecklistItem> problemChecklist) {
		this.problemChecklist = problemChecklist;
	}

	public Boolean getSuppressProblems(){
		return this.suppressProblems;
	}

	public void setSuppressProblems(Boolean setSuppress){
		this.suppressProblems = setSuppress;
	}

	public boolean isTaskDisabled() {
		return taskDisabled;
	}

	public void setTaskDisabled(boolean taskDisabled) {
		this.taskDisabled = taskDisabled;
	}

	public int getTaskDisabledStrRes() {
		return taskDisabledStrRes;
	}

	public void setTaskDisabledStrRes(int taskDisabledStrRes) {
		this.taskDisabledStrRes = taskDisabledStrRes;
	}

	public ArrayList<ArrayList<String>> getShipmentData() {
		return shipmentData;
	}

	public void setShipmentData(ArrayList<ArrayList<String>> shipmentData) {
		this.shipmentData = shipmentData;
	}

	public boolean isForceTaskOpenEnabled() {
		return mForceTaskOpen;
	}

	public void setForceTaskOpenEnabled(boolean forceTaskOpenEnabled) {
		this.mForceTaskOpen = forceTaskOpenEnabled;
	}

	public boolean isCommStateNotificationRequested() {
		return mIsCommStateNotificationRequested;
	}

	public void setCommStateNotificationRequested(boolean commStateNotificationRequested) {
		this.mIsCommStateNotificationRequested = commStateNotificationRequested;
	}

	public boolean isAccentTask() {
		return mIsAccentTask;
	}

	public void setAccentTask(boolean isAccentTask) {
		this.mIsAccentTask = isAccentTask;
	}

	/**
	 * String resource for the submit problem button text. Submit is for a problem, problem button is to add one.
	 */
	public int getSubmitProblemButtonTxtStrRes() {
		return submitProblemButtonTxtStrRes;
	}

	public void setSubmitProblemButtonTxtStrRes(int submitProblemButtonTxtStrRes) {
		this.submitProblemButtonTxtStrRes = submitProblemButtonTxtStrRes;
	}

	public int getProblemButtonTxtStrRes() {
		return problemButtonTxtStrRes;
	}

	public void setProblemButtonTxtStrRes(int problemButtonTxtStrRes) {
		this.problemButtonTxtStrRes = problemButtonTxtStrRes;
	}

	public int getDoneButtonTxtStrRes() {
		return doneButtonTxtStrRes;
	}

	public void setDoneButtonTxtStrRes(int doneButtonTxtStrRes) {
		this.doneButtonTxtStrRes = doneButtonTxtStrRes;
	}

	public boolean isCloseProblemsOnSubmit() {
		return closeProblemsOnSubmit;
	}

	public void setCloseProblemsOnSubmit(boolean closeProblemsOnSubmit) {
		this.closeProblemsOnSubmit = closeProblemsOnSubmit;
	}

    public void setDoneButtonConfirmTxtStrRes(int doneButtonConfirmTxtStrRes) {
        this.doneButtonConfirmTxtStrRes = doneButtonConfirmTxtStrRes;
    }

    public int getDoneButtonConfirmTxtStrRes() {
        return doneButtonConfirmTxtStrRes;
    }

    public Integer getProblemButtonImageRes() {
		return problemButtonImageRes;
	}

	public void setProblemButtonImageRes(Integer problemButtonImageRes) {
		this.problemButtonImageRes = problemButtonImageRes;
	}

	public Integer getDoneButtonImageRes() {
		return doneButtonImageRes;
	}

	public void setDoneButtonImageRes(Integer doneButtonImageRes) {
		this.doneButtonImageRes = doneButtonImageRes;
	}

	/**
	 * These are plain int constants, not an enum, so the state field can hold any int;
	 * COMPLETED_WITH_ERRORS is 99 and sits outside the run of 1 to 4.
	 */
	public static class State {

	    public static final int OPEN = 1;
	    public static final int STARTED = 2;
	    public static final int COMPLETED = 3;
	    public static final int SUSPENDED = 4;
	    public static final int COMPLETED_WITH_ERRORS = 99;

    }


    /**
     * These are int codes from 1 to 9 stored in the type field through setType or createDummy;
     * nothing in Task maps or checks them.
     */
    public static class Type {

    	public static final int PICKUP_TASK = 1;
    	public static final int DROPOFF_TASK = 2;
    	public static final int PICKUP_EMPTIES = 3;
    	public static final int DROPOFF_EMPTIES = 4;
    	public static final int PICKUP_RETURNS = 5;
    	public static final int DROPOFF_RETURNS = 6;
    	public static final int VEHICLE_CHECK = 7;
    	public static final int REFUELING = 8;
    	public static final int CLEANING = 9;
    }

    /**
     * Stored in the mode field; Task only holds the value and never branches on it.
     */
    public enum Mode {
    	CONFIRM_COMPLETE,
    	CONFIRM_START_AND_COMPLETE,
    	CONFIRM_START_BREAK_AND_COMPLETE
    }

}
