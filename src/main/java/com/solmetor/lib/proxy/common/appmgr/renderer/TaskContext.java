/*
 * Holds per-task state shared between the renderer and status callbacks: the ack codes that map
 * sent acks to a task state, three checklists, and the last Task built. The ID jobID/taskType is
 * the Task's unique ID and the prefix for checklist item IDs, and the renderer also uses it as the
 * key in mState.taskContexts. Checklists must be set before createTask, since createTask hands the
 * Task whatever lists are set at that moment.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import com.torlerel.rt.core.fvdata.FvDataList;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;
import java.util.Set;

class TaskContext {
	final String taskType;
	final long jobID;
	private ArrayList<ChecklistItem> problemChecklist;
	private ArrayList<ChecklistItem> checklist;
	/**
	 * Ack codes for each outcome; getTaskState never matches a code of 0.
	 */
	final int ackStarted;
	final int ackCompleted;
	final int ackSuspended;
	final int ackErrors;
	final AckDocumentFormatter ackDocumentFormatter;
	TaskStatusChangeCallback statusChangeCallback;
	private ArrayList<ChecklistItem> startChecklist;
	FvDataList opaqueContext;
	final TourState mState;
	Task task;
	boolean isTourTask = false;

	TaskContext(TourState state, String taskType, long jobID, TaskStatusChangeCallback statusChangeCallback, int ackStarted, int ackCompleted, int ackSuspended, int ackErrors,
			AckDocumentFormatter ackDocumentFormatter) {
		this.mState = state;
		this.taskType = taskType;
		this.jobID = jobID;
		this.statusChangeCallback = statusChangeCallback;
		this.ackStarted = ackStarted;
		this.ackCompleted = ackCompleted;
		this.ackSuspended = ackSuspended;
		this.ackErrors = ackErrors;
		this.ackDocumentFormatter = ackDocumentFormatter;
	}

	void setStartChecklist(ArrayList<ChecklistItem> checklist) {
		this.startChecklist = checklist;
		if (this.startChecklist != null) {
			String taskId = getTaskId();
			for (ChecklistItem checklistItem: this.startChecklist) {
				// Items are renamed in place to taskId/start/ID and registered in the shared
				// checkListItems map with this task ID and no job ID.
				checklistItem.setUniqueId(getTaskId() + "/start/" + checklistItem.getUniqueId());
				mState.checkListItems.put(checklistItem.getUniqueId(), new ChecklistItemContext(null, taskId, checklistItem));
			}
		}
	}

	ArrayList<ChecklistItem> getStartChecklist() {
		return startChecklist == null ? new ArrayList<ChecklistItem>() : startChecklist;
	}

	void setCheckList(ArrayList<ChecklistItem> checklist) {
		this.checklist = checklist;
		if (this.checklist != null) {
			String taskId = getTaskId();
			for (ChecklistItem checklistItem: this.checklist) {
				// Plain checklist items get taskId/ID with no section segment, unlike the start
				// and problem lists.
				checklistItem.setUniqueId(getTaskId() + "/" + checklistItem.getUniqueId());
				mState.checkListItems.put(checklistItem.getUniqueId(), new ChecklistItemContext(null, taskId, checklistItem));
			}
		}
	}

	ArrayList<ChecklistItem> getChecklist() {
		return checklist == null ? new ArrayList<ChecklistItem>() : checklist;
	}

	void setProblemCheckList(ArrayList<ChecklistItem> checklist) {
		this.problemChecklist = checklist;
		if (this.problemChecklist != null) {
			String taskId = getTaskId();
			for (ChecklistItem checklistItem: this.problemChecklist) {
				checklistItem.setUniqueId(getTaskId() + "/problem/" + checklistItem.getUniqueId());
				mState.checkListItems.put(checklistItem.getUniqueId(), new ChecklistItemContext(null, taskId, checklistItem));
			}
		}
	}

	ArrayList<ChecklistItem> getProblemChecklist() {
		return problemChecklist == null ? new ArrayList<ChecklistItem>() : problemChecklist;
	}

	String getTaskId() {
		return jobID + "/" + taskType;
	}

	// 3 = done, 99 = error, 2 = processing, 1 = open
	int getTaskState(Set<Integer> sentAcks) {
		// Checked in fixed priority, completed first, then errors, then started; when one code
		// fills several roles, as 5, 5, 0, 5 does, the first match wins, so a sent 5 gives
		// COMPLETED.
		if (ackCompleted != 0 && sentAcks.contains(ackCompleted)) {
			return Task.State.COMPLETED;
		} else if (ackErrors != 0 && sentAcks.contains(ackErrors)) {
			return Task.State.COMPLETED_WITH_ERRORS;
		} else if (ackStarted != 0 && sentAcks.contains(ackStarted)) {
			return Task.State.STARTED;
		} else {
			return Task.State.OPEN;
		}
	}

	Task createTask(int type, Task.Mode mode, int state, String name, String note, String noteHTML) {
		// Also stores the new Task in this context; the getters supply empty lists for unset
		// checklists, so the Task never receives null.
		final Task result = new Task();
		result.setUniqueId(getTaskId());
		result.setType(type);
		result.setMode(mode);
		result.setState(state);
		result.setRefId("");
		result.setName(name);
		result.setNote(note);
		result.setNoteHTML(noteHTML);
		result.setStartChecklist(getStartChecklist());
		result.setChecklist(getChecklist());
		result.setProblemChecklist(getProblemChecklist());
		this.task = result;
		return result;
	}

	Task getTask() {
		return task;
	}

	FvDataList createAckDocument(int state) {
		if (ackDocumentFormatter != null) {
			// Passes the raw checklist fields, which may be null, unlike the getters; without a
			// formatter no document is built and null is returned.
			return ackDocumentFormatter.createAckDocument(state, checklist, problemChecklist, startChecklist);
		}
		return null;
	}
}
