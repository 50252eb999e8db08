/*
 * Turns job data from FvDataList trees into the list rows and tour stops the app shows, adapting
 * an inherited tour renderer for two job types. createTourList builds the job overview.
 * createTourStopForJobtyp sends type 2 to a delivery stop, which has five follow-up tasks chained
 * after an arrival task, and sends type 3 to a last stop with no tasks. Each stop and task is
 * registered in the shared mState maps (stopContexts and taskContexts), keyed by job ID or task
 * ID, so later status callbacks can find them. Task states come from the stop's current state ID
 * and, for arrival and customer break, from the acks already sent.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.text.TextUtils;

import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.solmetor.lib.proxy.common.R;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.Set;

class NobiliaTourRenderer extends CargoFleetTourRenderer {

	private static final String TAG = "NobiliaTourRenderer";

	@Override
	public ArrayList<ListItem> createTourList(FvDataList data) {
		// The rows are always framed by a "-1" header row first and a "-4" action row last, so
		// null data or an empty job list still yields exactly these two rows.
		ArrayList<ListItem> model = new ArrayList<>();
		model.add(ListItem.createDummy("-1", mContext.getString(R.string.jobs), null));

		final FvDataList jobModelsLst;
		// Null data is treated like a document with no job list instead of failing.
		if (data != null)
			jobModelsLst = data.findItem("ViewBindings/JobList/Model", FvDataList.class);
		else
			jobModelsLst = null;

		if (jobModelsLst != null) {
			for (IFvData item : jobModelsLst) {
				// Only nested lists count as jobs; any other child of the model list is skipped
				// silently.
				if (item instanceof FvDataList) {
					final FvDataList jobModel = (FvDataList) item;
					FvDataString itemNoString = jobModel.getItem("ItemNo", FvDataString.class);
					// A job without an ItemNo string item is left out of the list entirely, not
					// shown with a blank number.
					if (itemNoString == null) continue;
					ListItem rowItem = new ListItem();

					// The row ID is the job list's feature, the same value later used as jobID for
					// its stop and tasks.
					rowItem.setUniqueId(item.getFeature());
					rowItem.setAppState(jobModel.getValueAsString("AppState", ""));
					rowItem.setState(jobModel.getValueAsString("StateID", ""));
					rowItem.setDescription(createTourName(jobModel, "Doc", "ItemNo"));
					rowItem.setTokens(createTokenMap(jobModel));
					model.add(rowItem);
				}
			}
		}

		ListItem item;

		// The trailing action row uses a layout resource separate from the job rows.
		item = ListItem.createDummy("-4", mContext.getString(R.string.tourreq_by_number), null);
		item.setLayoutRes("item_listitem_action");
		model.add(item);
		return model;
	}

	@Override
	protected TourStop createTourStopForJobtyp(int jobTypeID, int sortNumber, FvDataList tourStopJobEntryData, FvDataList ackDocument,   String tourID)
			throws FvDataException {

		// Only job types 2 and 3 are handled here; any other type returns null, so callers must
		// cope with a missing stop.
		switch (jobTypeID) {
			case 2:
				return createTourStopForJobtyp2(sortNumber, tourStopJobEntryData, ackDocument,   tourID);

			case 3:
				return createTourStopForJobtyp3(sortNumber, tourStopJobEntryData, ackDocument,   tourID);

		}
		return null;
	}

	private TourStop createTourStopForJobtyp2(int sortNumber, FvDataList tourStopJobEntryData, FvDataList ackDocument,  String tourID)
			throws FvDataException {

		// The feature doubles as a numeric job ID: Long.valueOf below throws NumberFormatException
		// if it is not a decimal number.
		String jobID = tourStopJobEntryData.getFeature();
		// tpStateID is mandatory, and getItemOrThrow raises FvDataException when it is absent,
		// which aborts this stop; tpAppState is optional and defaults to the OPEN name.
		String stopStateID = tourStopJobEntryData.getItemOrThrow("tpStateID").getValue();
		String stopState =  tourStopJobEntryData.getValueAsString("tpAppState", TourStop.State.OPEN.name());
		// The sent-ack set is stored per job in ackHistory and reused below to derive the arrival
		// and customer-break task states.
		Set<Integer> ackList = getAcksThatAreAlreadySent(ackDocument);
		mState.ackHistory.put(jobID, ackList);

		final ArrayList<Task> tasks = new ArrayList<Task>();

		// The task list order is arrival, unloading start, unloading end, the two intermediate
		// trips, then customer break; each factory also registers its TaskContext in
		// mState.taskContexts under jobID/type.
		Task task = createTaskArrived(jobID, stopStateID, ackList);
		tasks.add(task);

		String predecessorTaskID = task.getUniqueId();

		task = createTaskUnloadingStart(jobID, stopStateID);

		// One predecessor list instance, holding only the arrival task ID, is shared by all five
		// follow-up tasks, so changing it later would change every one of them.
		ArrayList<String> predecessorTasks = new ArrayList<String>();
		predecessorTasks.add(predecessorTaskID);

		task.setPredecessors(predecessorTasks);
		tasks.add(task);

		task = createTaskUnloadingEnd(jobID, stopStateID);
		task.setPredecessors(predecessorTasks);
		tasks.add(task);

		task = createTaskIntermediateTourWaiting(jobID, stopStateID);
		task.setPredecessors(predecessorTasks);
		tasks.add(task);

		task = createTaskIntermediateTourUnLoading(jobID, stopStateID);
		task.setPredecessors(predecessorTasks);
		tasks.add(task);

		task = createTaskCustomerBreak(jobID, stopStateID, ackList);
		task.setPredecessors(predecessorTasks);
		tasks.add(task);

		String topLabel = createStopName(tourStopJobEntryData, "DocTp", "tpItemNo");

		// Fields are read by path under DocTp; address parts fall back to "n/a", while the remark,
		// load and similar free-text fields fall back to an empty string.
		String dCom =  tourStopJobEntryData.findValueAsString("DocTp/165", "n/a");
		String dStr = tourStopJobEntryData.findValueAsString("DocTp/166", "n/a");
		String dPLZ =tourStopJobEntryData.findValueAsString("DocTp/169", "n/a");
		String dCity = tourStopJobEntryData.findValueAsString("DocTp/170", "n/a");
		String dCtry = tourStopJobEntryData.findValueAsString("DocTp/168", "n/a");

		String cinfo = tourStopJobEntryData.findValueAsString("DocTp/27_37", "n/a");
		String cname = tourStopJobEntryData.findValueAsString("DocTp/27_55", "");

		String delstart = tourStopJobEntryData.findValueAsString("DocTp/190", "n/a");
		String delend = tourStopJobEntryData.findValueAsString("DocTp/27_50", "n/a");
		String bem = tourStopJobEntryData.findValueAsString("DocTp/27_56", "");
		String ladung = tourStopJobEntryData.findValueAsString("DocTp/27_33", "");
		String zeiten = tourStopJobEntryData.findValueAsString("DocTp/27_32", "");
		String lat_lon = tourStopJobEntryData.findValueAsString("DocTp/182", "");

		// Each data value is HTML-escaped before it goes into the markup, and line breaks (the
		// $13$$10$ token and \n) become <br> only after escaping, because replacing first would
		// turn the inserted <br> tags into visible escaped text; resource strings are inserted
		// unescaped.
		String note = "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.job_deliver) + "</font></big><br><br>" +
				mContext.getString(R.string.contact_name) + ": " + android.text.TextUtils.htmlEncode(cname) + "<br>"
				+ android.text.TextUtils.htmlEncode(cinfo) + "<br><br>"
				+ mContext.getString(R.string.job_scheduled_start) +": " +  android.text.TextUtils.htmlEncode(delstart) + "<br>"
				+ mContext.getString(R.string.job_scheduled_end) + ": " + android.text.TextUtils.htmlEncode(delend) + "<br><br>"
			+ "<font color=\"#79bbc8\">" + mContext.getString(R.string.nobilia_zeiten) + ":</font><br>"
				+ android.text.TextUtils.htmlEncode(lat_lon).replace("$13$$10$", "<br>").replace("\n", "<br>")
				+
				"<br><br><font color=\"#79bbc8\">" + mContext.getString(R.string.nobilia_bemerkung) + ": </font>" + android.text.TextUtils.htmlEncode(bem) +
				"<br><br><font color=\"#79bbc8\">" + mContext.getString(R.string.nobilia_ladung) + ": </font>" + android.text.TextUtils.htmlEncode(ladung) +
				"<font color=\"#79bbc8\">    " + mContext.getString(R.string.nobilia_collis) + ": </font>" + android.text.TextUtils.htmlEncode(zeiten);

		// Coordinates come from two DocTp entries through the inherited parser; element 0 is used
		// as latitude and element 1 as longitude.
		Double[] latLon = parseLatLonFromTokens(tourStopJobEntryData, "DocTp/185", "DocTp/183");

		// The stop context is registered under jobID before the TourStop exists; setStop at the
		// end completes the link, so the context is fully populated only once this method returns.
		final StopContext stopCtx = new StopContext(mState, Long.valueOf(jobID), tourID, 21, mStopStatusChangeCallback, topLabel);
		// Setting the problem checklist rewrites each item ID with a jobID prefix and registers
		// the item in mState.checkListItems, so the stop below receives the already-prefixed list.
		stopCtx.setProblemCheckList(createProblemChecklist());
		mState.stopContexts.put(jobID, stopCtx);

		final TourStop stop = new TourStop();
		stop.setUniqueId(jobID);
		stop.setStopType(mContext.getString(R.string.job_deliver));
		stop.setItemNo(topLabel);
		stop.setName(dCom);
		stop.setStreet(dStr);
		stop.setPostcode(dPLZ);
		stop.setCity(dCity);
		stop.setCountry(dCtry);
		stop.setPhoneNumbers(new ArrayList<String>());
		stop.setLat(latLon[0]);
		stop.setLng(latLon[1]);

		// Planned and estimated times are left null; the schedule appears only as text inside the
		// HTML note.
		stop.setArrivalPlanned(null);
		stop.setDeparturePlanned(null);

		stop.setArrivalEta(null);
		stop.setDepartureEta(null);
		stop.setNote(lat_lon);
		stop.setNoteHtml(note);
		stop.setTasks(tasks);
		stop.setSortOrder(sortNumber);
		// OPEN is passed as the fallback state for the stored app state string.
		stop.setState(tourStopStateFromString(stopState, TourStop.State.OPEN));
		stop.setStateText(jobStateToText(stopStateID));
		stop.setProblemChecklist(stopCtx.getProblemChecklist());

		stopCtx.setStop(stop);

		return stop;
	}

	@Override
	protected String jobStateToText(String stateID)  {
		// Maps the stop state ID to a label: several IDs share the unknown label, and any unlisted
		// ID, such as "2", shows as new; a null stateID throws NullPointerException from the
		// String switch.
		switch (stateID) {
		case "1":
			return mContext.getString(R.string.accepted);

		case "5":
			return mContext.getString(R.string.arrived);

		case "6":
			return mContext.getString(R.string.unloading);

		case "7":
			return mContext.getString(R.string.unloading_end);
		case "8":
			return mContext.getString(R.string.nobilia_start_custbreak);
		case "9":
			return mContext.getString(R.string.unknown);
		case "10":
			return mContext.getString(R.string.nobilia_zfahrt_entlade);
		case "11":
			return mContext.getString(R.string.nobilia_zfahrt_warte);
		case "12":
			return mContext.getString(R.string.unknown);

		case "13":
			return mContext.getString(R.string.unknown);
		case "14":
			return mContext.getString(R.string.unknown);
		case "15":
			return mContext.getString(R.string.done);
		case "16":
			return mContext.getString(R.string.tourstops_label_state_aborted);

		default:
			return mContext.getString(R.string.tourstops_label_state_new);
		}
	}

	private TourStop createTourStopForJobtyp3(int sortNumber, FvDataList tourStopJobEntryData, FvDataList ackDocument,  String tourID)
			throws FvDataException {

		String jobID = tourStopJobEntryData.getFeature();
		// Reads the same mandatory state ID and optional app state as type 2 but builds no tasks,
		// so this stop's task list stays empty.
		String stopStateID = tourStopJobEntryData.getItemOrThrow("tpStateID").getValue();
		String stopState =  tourStopJobEntryData.getValueAsString("tpAppState", TourStop.State.OPEN.name());
		Set<Integer> ackList = getAcksThatAreAlreadySent(ackDocument);

		final ArrayList<Task> tasks = new ArrayList<Task>();

		String topLabel = createStopName(tourStopJobEntryData, "DocTp", "tpItemNo");

		String dCom =  tourStopJobEntryData.findValueAsString("DocTp/165", "n/a");
		String dStr = tourStopJobEntryData.findValueAsString("DocTp/166", "n/a");
		String dPLZ =tourStopJobEntryData.findValueAsString("DocTp/169", "n/a");
		String dCity = tourStopJobEntryData.findValueAsString("DocTp/170", "n/a");
		String dCtry = tourStopJobEntryData.findValueAsString("DocTp/168", "n/a");

		String cinfo = tourStopJobEntryData.findValueAsString("DocTp/27_37", "n/a");
		String cname = tourStopJobEntryData.findValueAsString("DocTp/27_55", "n/a");

		String delstart = tourStopJobEntryData.findValueAsString("DocTp/190", "n/a");
		String delend = tourStopJobEntryData.findValueAsString("DocTp/27_50", "n/a");
		String bem = tourStopJobEntryData.findValueAsString("DocTp/27_56", "");
		String ladung = tourStopJobEntryData.findValueAsString("DocTp/27_33", "");
		String zeiten = tourStopJobEntryData.findValueAsString("DocTp/27_32", "");
		String lat_lon = tourStopJobEntryData.findValueAsString("DocTp/182", "");

		// This note is shorter than the type 2 one and shows only the schedule and the remark,
		// each value HTML-escaped.
		String note = "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.nobilia_laststop) + "</font></big><br><br>" +
				mContext.getString(R.string.job_scheduled_start) +": " +  android.text.TextUtils.htmlEncode(delstart) + "<br>"
				+ mContext.getString(R.string.job_scheduled_end) + ": " + android.text.TextUtils.htmlEncode(delend) + "<br><br>"

				+ "<font color=\"#79bbc8\">" + mContext.getString(R.string.nobilia_bemerkung) + ": </font>" + android.text.TextUtils.htmlEncode(bem) +
				"<br><br>";

		Double[] latLon = parseLatLonFromTokens(tourStopJobEntryData, "DocTp/185", "DocTp/183");

		// Type 3 stops get an empty problem checklist, so nothing is added to
		// mState.checkListItems for them.
		final StopContext stopCtx = new StopContext(mState, Long.valueOf(jobID), tourID, 3, mStopStatusChangeCallback, topLabel);
		stopCtx.setProblemCheckList(createEmptyCheckList());
		mState.stopContexts.put(jobID, stopCtx);

		final TourStop stop = new TourStop();
		stop.setUniqueId(jobID);
		stop.setStopType(mContext.getString(R.string.nobilia_laststop));
		stop.setItemNo(topLabel);
		stop.setName(dCom);
		stop.setStreet(dStr);
		stop.setPostcode(dPLZ);
		stop.setCity(dCity);
		stop.setCountry(dCtry);
		stop.setPhoneNumbers(new ArrayList<String>());
		stop.setLat(latLon[0]);
		stop.setLng(latLon[1]);

		stop.setArrivalPlanned(null);
		stop.setDeparturePlanned(null);

		stop.setArrivalEta(null);
		stop.setDepartureEta(null);
		stop.setNote(lat_lon);
		stop.setNoteHtml(note);
		stop.setTasks(tasks);
		stop.setSortOrder(sortNumber);
		stop.setState(tourStopStateFromString(stopState, TourStop.State.OPEN));
		// Uses the type 3 label mapping, in which state 1 shows the return-trip text instead of
		// accepted.
		stop.setStateText(jobStateToTextType3(stopStateID));
		stop.setProblemChecklist(stopCtx.getProblemChecklist());

		stopCtx.setStop(stop);

		return stop;
	}

	/**
	 * Only states 1, 15 and 16 have their own labels here; for example, state 5 shows as new,
	 * while jobStateToText would show arrived.
	 */
	protected String jobStateToTextType3(String stateID)  {
		switch (stateID) {
		case "1":
			return mContext.getString(R.string.nobilia_return_trip);

		case "15":
			return mContext.getString(R.string.done);
		case "16":
			return mContext.getString(R.string.tourstops_label_state_aborted);

		default:
			return mContext.getString(R.string.tourstops_label_state_new);
		}
	}

	@Override
	public int getArrivedButtonTxtStringResource( int jobTypeID) {
		// Type 3 stops show the return-trip text on the arrived button; every other type keeps the
		// inherited label.
		if (jobTypeID == 3) {
			return R.string.nobilia_return_trip;
		} else {
			return super.getArrivedButtonTxtStringResource(jobTypeID);
		}
	}

	Task createTaskArrived(String jobID, String stopStateID, Set<Integer> ackList) {

		// Ack code 5 serves as started, completed and errors, with no suspend code; since
		// getTaskState checks completed first, a sent 5 yields COMPLETED.
		TaskContext taskCtx = new TaskContext(mState, "arrived", Long.valueOf(jobID), mTaskStatusChangeCallback, 5, 5, 0, 5, mAckDocumentFormatter);
		int taskState = taskCtx.getTaskState(ackList);
		// States 1 and 11 force the task back to OPEN even when ack 5 was already sent, so state
		// 11 reopens arrival.
		if (("1".equals(stopStateID)) || ("11".equals(stopStateID))) {
			taskState = Task.State.OPEN;
		}
		final Task task = taskCtx.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.job_arrived), "", "");
		task.setSuppressProblems(true);
		// Arrival is the only compulsory task of the stop, and it is the predecessor of every
		// other task.
		task.setCompulsory(true);
		mState.taskContexts.put(taskCtx.getTaskId(), taskCtx);

		return task;
	}

	private Task createTaskUnloadingStart(String jobID, String stopStateID) {
		TaskContext taskCtx = new TaskContext(mState, "unloading", Long.valueOf(jobID), mTaskStatusChangeCallback, 6, 6, 0, 6, mAckDocumentFormatter);
		// The state comes from the stop state ID alone, not from sent acks: 5, 7, 8 or 10 opens
		// the task, 6 marks it completed, and anything else suspends it.
		int taskState = Task.State.SUSPENDED;
		if (("5".equals(stopStateID)) || ("7".equals(stopStateID)) || ("8".equals(stopStateID)) || ("10".equals(stopStateID))) {
			taskState = Task.State.OPEN;
		} else if ("6".equals(stopStateID)) {
			taskState = Task.State.COMPLETED;
		}

		String unloading = mContext.getString(R.string.unloading);

		final Task task = taskCtx.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, unloading, "", "");
		task.setSuppressProblems(true);
		// The task is disabled only while the stop is in state 11.
		task.setTaskDisabled("11".equals(stopStateID));
		mState.taskContexts.put(taskCtx.getTaskId(), taskCtx);

		return task;
	}

	private Task createTaskUnloadingEnd(String jobID, String stopStateID) {
		// The completion ack 8 differs from the start ack 7, but only the stop state ID sets this
		// task's state.
		TaskContext taskCtx = new TaskContext(mState, "unloadingEnd", Long.valueOf(jobID), mTaskStatusChangeCallback, 7, 8, 0, 7, mAckDocumentFormatter);

		int taskState = Task.State.SUSPENDED;
		// For example, state 6 gives OPEN and enabled, 7 gives COMPLETED and enabled, and any
		// other state gives SUSPENDED and disabled.
		if ("6".equals(stopStateID)) {
			taskState = Task.State.OPEN;
		} else if ("7".equals(stopStateID)) {
			taskState = Task.State.COMPLETED;
		}

		final String unloading = mContext.getString(R.string.unloading_end);
		final Task task = taskCtx.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, unloading, "", "");
		task.setSuppressProblems(true);
		task.setTaskDisabled( !(("6".equals(stopStateID)) || ("7".equals(stopStateID))) );
		mState.taskContexts.put(taskCtx.getTaskId(), taskCtx);

		return task;
	}

	private Task createTaskIntermediateTourWaiting(String jobID, String stopStateID) {
		// Open in state 5, completed in state 11, otherwise suspended; the task is enabled only in
		// those two states.
		TaskContext taskCtx = new TaskContext(mState, "intermediate_time_waiting", Long.valueOf(jobID), mTaskStatusChangeCallback, 11, 11, 0, 11, mAckDocumentFormatter);
		int taskState = Task.State.SUSPENDED;
		if (("5".equals(stopStateID))) {
			taskState = Task.State.OPEN;
		}  else if ("11".equals(stopStateID)) {
			taskState = Task.State.COMPLETED;
		}

		final String zwischenfahrt = mContext.getString(R.string.nobilia_zfahrt_warte);
		final Task task = taskCtx.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, zwischenfahrt, "", "");
		task.setSuppressProblems(true);
		task.setCompulsory(false);

		task.setTaskDisabled( !(("5".equals(stopStateID)) || ("11".equals(stopStateID))) );

		mState.taskContexts.put(taskCtx.getTaskId(), taskCtx);

		return task;
	}

	private Task createTaskIntermediateTourUnLoading(String jobID, String stopStateID) {
		TaskContext taskCtx = new TaskContext(mState, "intermediate_time_unloading", Long.valueOf(jobID), mTaskStatusChangeCallback, 10, 10, 0, 10, mAckDocumentFormatter);
		int taskState = Task.State.SUSPENDED;
		// The counterpart of the waiting task for unloading: open in state 6, completed in state
		// 10, and enabled only in those two states.
		if ("6".equals(stopStateID)) {
			taskState = Task.State.OPEN;
		} else if ("10".equals(stopStateID)) {
			taskState = Task.State.COMPLETED;
		}

		final String zwischenfahrt = mContext.getString(R.string.nobilia_zfahrt_entlade);
		final Task task = taskCtx.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, zwischenfahrt, "", "");
		task.setSuppressProblems(true);
		task.setCompulsory(false);

		task.setTaskDisabled( !(("6".equals(stopStateID)) || ("10".equals(stopStateID))) );

		mState.taskContexts.put(taskCtx.getTaskId(), taskCtx);

		return task;
	}

	private Task createTaskCustomerBreak(String jobID, String stopStateID, Set<Integer> ackList ) {

		TaskContext taskCtx = new TaskContext(mState, "customer_break", Long.valueOf(jobID), mTaskStatusChangeCallback, 8, 8, 0, 8, mAckDocumentFormatter);
		// Starts from the sent acks, where a sent ack 8 gives COMPLETED, but state 6 overrides
		// this to OPEN.
		int taskState = taskCtx.getTaskState(ackList);
		if ("6".equals(stopStateID)) {
			taskState = Task.State.OPEN;
		}

		final String unterBrechnung = mContext.getString(R.string.nobilia_start_custbreak);
		final Task task = taskCtx.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, unterBrechnung, "", "");
		task.setSuppressProblems(true);
		task.setCompulsory(false);
		mState.taskContexts.put(taskCtx.getTaskId(), taskCtx);

		return task;
	}

	/**
	 * Returns a new mutable list on each call, so no two stops share a checklist instance.
	 */
	private ArrayList<ChecklistItem> createEmptyCheckList( ) {

		return new ArrayList<>();

	}

}
