/*
 * Holds per-stop state for status callbacks: the job and tour IDs, the callback, the built
 * TourStop and its problem checklist.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;

class StopContext {
	private ArrayList<ChecklistItem> checklist;
	final TourState mState;
	StopStatusChangeCallback statusChangeCallback;
	final long jobID;
	final String stopIdText;
	private TourStop stop;
	final String tourID;
	final int jobTypID;

	StopContext(TourState state, long jobID, String tourID, int jobTypeID, StopStatusChangeCallback statusChangeCallback, String stopIdText) {
		this.mState = state;
		this.jobID = jobID;
		this.tourID = tourID;
		this.jobTypID = jobTypeID;
		this.statusChangeCallback = statusChangeCallback;
		this.stopIdText = stopIdText;
	}

	void setProblemCheckList(ArrayList<ChecklistItem> checklist) {
		this.checklist = checklist;
		if (this.checklist != null) {
			for (ChecklistItem checklistItem: this.checklist) {
				// Each item ID is rewritten in place to jobID/ProblemChecklist/ID and registered
				// in the shared checkListItems map with the job ID and no task ID; passing the
				// same items twice prefixes them again.
				checklistItem.setUniqueId(jobID + "/ProblemChecklist/" + checklistItem.getUniqueId());
				mState.checkListItems.put(checklistItem.getUniqueId(), new ChecklistItemContext(String.valueOf(jobID), null, checklistItem));
			}
		}
	}

	ArrayList<ChecklistItem> getProblemChecklist() {
		// Never returns null; with no checklist set, each call returns a new empty list.
		return checklist == null ? new ArrayList<ChecklistItem>() : checklist;
	}

	public TourStop getStop() {
		return stop;
	}

	public void setStop(TourStop stop) {
		this.stop = stop;
	}
}
