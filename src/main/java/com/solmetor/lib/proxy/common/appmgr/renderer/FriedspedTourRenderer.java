/*
 * Turns job-list data for job types 70 and 71 into TourStop objects with arrival, waiting and
 * loading or unloading tasks, and turns the driver's actions on those stops and tasks back into
 * numbered acks through sendAllMissingAcks. Each stop builder registers its TaskContexts and its
 * StopContext in the shared mState maps, and attaches the finished stop to the context so the
 * completion callback can read the stop's shipments. On completion,
 * mCustomStopStatusChangeCallback packs shipment results into chunked ack 13 messages, then sends
 * ack 15 carrying the chunk count; problem reports pass through mAckDocProblemFormatter into ack
 * 16. createAddTourTasks adds a tour-level interruption task that can be started and ended
 * repeatedly. createTourStopForJobtyp stores the job type in mJobTypId before building, and
 * jobStateToText reads that field, so state texts follow the most recently built stop.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.text.TextUtils;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.R;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

/*
 * Tour renderer for collect (job type 70) and deliver (job type 71) stops, reporting
 * the shipment results of a stop on completion.
 */
class FriedspedTourRenderer extends CargoFleetTourRenderer {

    /**
     * Longest shipment id kept in a result entry; a longer id is cut to its first 64 characters
     * before ";" and its status are appended.
     */
    private static final int MAXLEN_SHIPMENT_ID = 64;
    /**
     * Length at or above which the accumulated shipment results are sent as one ack 13 and the
     * string is restarted. The check runs after an entry is added, so a sent string can exceed 800
     * by up to one entry.
     */
    private static final int MAXLEN_SHIPMENT_RESULTS = 800;
    /**
     * Log tag used by the Trace.e calls when an ack entry or a shipment query fails.
     */
    private static final String TAG = "FriedspedTourRenderer";

    /**
     * Formatter for the tour interruption task. State 2 prefers the start checklist and state 99
     * prefers the problem checklist; each falls back to the plain checklist when its own list is
     * null. An empty or null selection yields no document (null).
     */
    AckDocumentFormatter mAckDocumentFormatterTourUnterbr = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int iState, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> problemChecklist,
                                            ArrayList<ChecklistItem> startChecklist) {
            ArrayList<ChecklistItem> cl;
            switch (iState) {
                case Task.State.STARTED: cl = startChecklist != null ? startChecklist : checklist; break;
                case Task.State.COMPLETED: cl = checklist; break;
                case Task.State.COMPLETED_WITH_ERRORS: cl = problemChecklist != null ? problemChecklist : checklist; break;
                default: cl = checklist; break;

            }
            if (cl == null || cl.isEmpty())
                return null;
            FvDataList doc = new FvDataList("Doc");
            int i=0;
            // Items are written in list order, one key per item; a fifth or later item is dropped
            // because i stops advancing past the end of this array.
            final String[] theKeys = {"170", "171", "172", "174"};
            // Maps the position of the starred dropdown entry to a code. For the list built by
            // createTourUnterbrChecklist, the placeholder at index 0 gives "0" and the four
            // reasons give "10" to "40"; e.g. "placeholder,reason1*,..." finds the star at index 1
            // and yields "10".
            final String[] problemKeys = {"0", "10", "20", "30", "40"};
            for (ChecklistItem item : cl) {
                String val = item.getValue();
                // A dropdown stores all of its entries comma-separated, with a trailing "*"
                // marking the selected one; only that entry's position code is sent, never its
                // text. If no entry carries a star, val keeps the whole raw value string.
                if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
                    String[] entries = item.getValue().split(",");
                    int entryIdx = 0;
                    for (String e : entries) {
                        if (e.endsWith("*")) {
                            val = problemKeys[entryIdx];
                            break;
                        }
                        if (entryIdx < problemKeys.length)
                            entryIdx++;
                    }
                }
                if (val == null)
                    val = "";
                if (i < theKeys.length)
                    doc.insertItem(new FvDataString(theKeys[i++], val));
            }
            return doc;
        }
    };

    /**
     * Maps stop start, completion and problem report to acks 1, 15 and 16, with app states
     * STARTED, COMPLETED and ERRORS; pause and resume send nothing here. The stops built in this
     * class are given mCustomStopStatusChangeCallback instead.
     */
    @SuppressWarnings("FieldCanBeLocal")
    protected StopStatusChangeCallback mStopStatusChangeCallback = new StopStatusChangeCallback() {
        @Override
        public int onStatusChange(StopContext stopContext, TourStop.Action action, TransactionManager tm,
                                  IAppEventSender e) {
            String jobId = String.valueOf(stopContext.jobID);

            if (action == TourStop.Action.START) {
                sendAllMissingAcks(jobId, "1", null, TourStop.State.STARTED.name());
            } else if (action == TourStop.Action.COMPLETE) {
                // Completion here sends only ack 15, with no document and no shipment results.
                sendAllMissingAcks(jobId, "15", null, TourStop.State.COMPLETED.name());
            } else if (action == TourStop.Action.REPORT_PROBLEM) {
                ArrayList<ChecklistItem> checkList =  stopContext.getProblemChecklist();
                // The problem checklist is passed as the plain list because
                // mAckDocProblemFormatter reads only that argument; a null or empty list sends ack
                // 16 without a document.
                FvDataList doc = mAckDocProblemFormatter.createAckDocument(
                        0, checkList, null, null);
                sendAllMissingAcks(jobId, "16", doc, TourStop.State.ERRORS.name());
            }
            return Integer.valueOf(stopContext.tourID);
        }
    };

    /**
     * Stop callback installed on every stop built by createTourStopForJobtyp70 and
     * createTourStopForJobtyp71. Like mStopStatusChangeCallback it sends acks 1 and 16, but it
     * turns pause and resume into SetAppState_REQ events instead of acks, and on completion it
     * reports every shipment's result before the completion ack.
     */
    private StopStatusChangeCallback mCustomStopStatusChangeCallback = new StopStatusChangeCallback() {
        @Override
        public int onStatusChange(StopContext stopContext, TourStop.Action action, TransactionManager tm,
                                  IAppEventSender e) {
            String jobId = String.valueOf(stopContext.jobID);

            if (action == TourStop.Action.START) {
                sendAllMissingAcks(jobId, "1", null, TourStop.State.STARTED.name());
            } else if (action == TourStop.Action.PAUSE) {
                // Pause sends no ack; it only asks the Orders/Job subscriber to set the job's app
                // state to PAUSED, tagged with Ctx "Renderer" and the job id. Resume below sends
                // the same request with STARTED.
                Messaging.trigger(ETFMessage.subscribedMessage(0,
                        new AppEvent("Orders", "Job", "SetAppState_REQ",
                                new FvDataList.Builder("List").insertString("Ctx", "Renderer").insertString("JobID", jobId)
                                        .insertString("AppState", TourStop.State.PAUSED.name()).toFvList())));
            } else if (action == TourStop.Action.RESUME) {
                Messaging.trigger(ETFMessage.subscribedMessage(0,
                        new AppEvent("Orders", "Job", "SetAppState_REQ",
                                new FvDataList.Builder("List").insertString("Ctx", "Renderer").insertString("JobID", jobId)
                                        .insertString("AppState", TourStop.State.STARTED.name()).toFvList())));
            } else if (action == TourStop.Action.COMPLETE) {
                // shipment results are reported as "id;state" entries separated by '#', split into several acks 13
                TourStop stop = stopContext.getStop();
                // The results collected for the current ack 13, and the number of ack 13 messages
                // sent so far, which is also the index written under key 171 of each one.
                String shipmentResults = "";
                int numAck13 = 0;
                if (stop != null) {
                    // createTourStopForJobtyp70 sets the stop type from this same collect string,
                    // so comparing against it separates collect stops from deliver stops.
                    boolean isCollect = mContext.getString(R.string.job_collect).equals(stop.getStopType());
                    List<Shipment> shipments = stop.getShipments();
                    if (shipments != null && shipments.size() > 0) {
                        boolean isFirst = true;
                        for (Shipment shipment : shipments) {
                            // A status of 0, which parseShipment produces when no state was given,
                            // is reported as 530 on a collect stop and as 600 on a deliver stop;
                            // any other status is sent unchanged.
                            int status = shipment.getStatus() == 0 ? (isCollect ? 530 : 600) : shipment.getStatus();
                            String shipmentId;
                            if (!StringUtils.isEmpty(shipment.getSendungNr1())) {
                                // Only the part after the first dot is sent, e.g. "12.3456"
                                // becomes "3456"; a dot at index 0, or no dot at all, keeps the
                                // whole number.
                                int dotIdx = shipment.getSendungNr1().indexOf(".");
                                if (dotIdx > 0) {
                                    shipmentId = shipment.getSendungNr1().substring(dotIdx + 1);
                                } else {
                                    shipmentId = shipment.getSendungNr1();
                                }
                            } else {
                                // Placeholder id so that a shipment without a number still
                                // produces an entry, e.g. "ErrorNoId;600".
                                shipmentId = "ErrorNoId";
                            }
                            if (shipmentId.length() > MAXLEN_SHIPMENT_ID) {
                                shipmentId = shipmentId.substring(0, MAXLEN_SHIPMENT_ID);
                            }
                            // Example: on a collect stop, shipment "A" with status 530 and
                            // shipment "B" with status 0 give "A;530#B;530".
                            shipmentResults = shipmentResults + (isFirst ? "" : "#") + shipmentId + ";"
                                    + Integer.toString(status);
                            // Once the string reaches the limit it is sent as ack 13 with its
                            // index, the counter advances and the next entry starts a fresh string
                            // without a leading '#'. Ack 13 keeps the app state at STARTED,
                            // because only the ack 15 sent afterwards marks the stop COMPLETED.
                            if (shipmentResults.length() >= MAXLEN_SHIPMENT_RESULTS) {
                                sendAllMissingAcks(jobId, "13",
                                        new FvDataList("Doc").insertItem(new FvDataString("170", shipmentResults))
                                                .insertItem(new FvDataString("171", Integer.toString(numAck13))),
                                        TourStop.State.STARTED.name());
                                numAck13++;
                                shipmentResults = "";
                                isFirst = true;
                            } else {
                                isFirst = false;
                            }
                        }
                    }
                }
                // Sends whatever remains after the loop. Nothing is sent if the stop is null, has
                // no shipments, or its last entry has just triggered a send.
                if (shipmentResults.length() > 0) {
                    sendAllMissingAcks(jobId, "13",
                            new FvDataList("Doc").insertItem(new FvDataString("170", shipmentResults))
                                    .insertItem(new FvDataString("171", Integer.toString(numAck13))),
                            TourStop.State.STARTED.name());
                    numAck13++;
                }
                // The total number of ack 13 messages reaches the completion ack as a one-item
                // checklist formatted by the inherited mAckDocumentFormatter. For example, 3
                // shipments that fit in one string send one ack 13 with index 0, then ack 15
                // carrying "1"; with no shipments the count is "0".
                ArrayList<ChecklistItem> checkList = new ArrayList<>();
                checkList.add(ChecklistItem.createDummy("num_ack13", 0, "num_ack13", ChecklistItem.ValueType.STRING,
                        Integer.toString(numAck13), false));
                FvDataList doc = mAckDocumentFormatter.createAckDocument(0, checkList, null, null);
                sendAllMissingAcks(jobId, "15", doc, TourStop.State.COMPLETED.name());
            } else if (action == TourStop.Action.REPORT_PROBLEM) {
                ArrayList<ChecklistItem> checkList =  stopContext.getProblemChecklist();
                FvDataList doc = mAckDocProblemFormatter.createAckDocument(
                        0, checkList, null, null);
                sendAllMissingAcks(jobId, "16", doc, TourStop.State.ERRORS.name());
            }
            return Integer.valueOf(stopContext.tourID);
        }
    };


    /**
     * For job types 70 and 71, lists the acks that must come before the one being sent: state 6
     * and state 8 need ack 5, and state 15 needs acks 5 and 7, with addIfNotAlreadySent checking
     * each against alreadySentAcks. Any other state or job type yields an empty list; the list
     * order is the order of the adds.
     */
    @Override
    protected List<Integer> getMissingAcksToSend(int jobTypID, Integer state, Set<Integer> alreadySentAcks) {
        ArrayList<Integer> res = new ArrayList<>();
        if (jobTypID == 70 || jobTypID == 71) {
            switch (state) {
                case 6:
                    addIfNotAlreadySent(res, 5, alreadySentAcks);
                    break;
                case 8:
                    addIfNotAlreadySent(res, 5, alreadySentAcks);
                    break;
                case 15:
                    addIfNotAlreadySent(res, 5, alreadySentAcks);
                    addIfNotAlreadySent(res, 7, alreadySentAcks);
                    break;
            }
        }
        return res;
    }


    /**
     * Builds the single reason dropdown for the tour interruption task. The placeholder carries
     * the "*", so an untouched selection maps to code "0" in mAckDocumentFormatterTourUnterbr, and
     * the four reasons after it map by position to "10", "20", "30" and "40"; reordering these
     * lines changes the codes that are sent.
     */
    private ArrayList<ChecklistItem> createTourUnterbrChecklist() {
        ArrayList<ChecklistItem> checklist = new ArrayList<>();
        String dropdownEntries = mContext.getString(R.string.spinner_please_select_option)+"*";
        dropdownEntries += "," + mContext.getString(R.string.friedsped_tourunterbr_stau);
        dropdownEntries += "," + mContext.getString(R.string.friedsped_tourunterbr_bag);
        dropdownEntries += "," + mContext.getString(R.string.friedsped_tourunterbr_panne);
        dropdownEntries += "," + mContext.getString(R.string.friedsped_tourunterbr_other);
        checklist.add(ChecklistItem.createDummy("tourunterbr_reason", 0,
                mContext.getString(R.string.friedsped_tourunterbr_grund),
                ChecklistItem.ValueType.DROPDOWN, dropdownEntries, true));
        return checklist;
    }

    /**
     * Adds one tour-level interruption task keyed by the tour's unique id and registers its
     * context in mState.taskContexts under its task id. Its state comes from the tour's ackData
     * with 5 as the start ack and 6 as the end ack, read in repeat mode, so after an end ack the
     * task is open again and can be started once more.
     */
    @Override
    public ArrayList<Task> createAddTourTasks(TourRenderer.TourAppState tourState, Tour tour, FvDataList ackData) {
        ArrayList<Task> res = new ArrayList<>();

        TaskContext taskContext = new TaskContext(
                mState, "TourUnterbr",
                Long.valueOf(tour.getUniqueId()), new TaskStatusChangeCallback() {
            @Override
            public int onStatusChange(TaskContext taskContext, int newState) {
                // State 3 reports the task's completion ack and state 2 its start ack, each with
                // the document built from the task's checklists.
                if (newState == Task.State.COMPLETED) {
                    sendAllMissingAcks(String.valueOf(taskContext.jobID),
                            String.valueOf(taskContext.ackCompleted), taskContext.createAckDocument(newState),
                            TourRenderer.TourAppState.STARTED.name());
                }
                else if (newState == Task.State.STARTED) {
                    sendAllMissingAcks(String.valueOf(taskContext.jobID),
                            String.valueOf(taskContext.ackStarted), taskContext.createAckDocument(newState),
                            TourRenderer.TourAppState.STARTED.name());
                }
                // The task callback returns the job id of its context, cast from long to int.
                return (int) taskContext.jobID;
            }
        }, 5, 6,
                0, 0, mAckDocumentFormatterTourUnterbr);
        taskContext.isTourTask = true;
        // Only the start checklist holds the reason dropdown and the plain and problem lists are
        // cleared. Given these lists, mAckDocumentFormatterTourUnterbr finds no items for the
        // completed state and returns no document.
        taskContext.setStartChecklist(createTourUnterbrChecklist());
        taskContext.setCheckList(null);
        taskContext.setProblemCheckList(null);
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);

        // getAcksWithTimeThatAreAlreadySent reads the acks under ackData's SubItems node. For
        // example, acks [5, 6] give OPEN and the start title, and [5, 6, 5] give STARTED and the
        // end title.
        int taskState = getTaskStateStartStopRepeat(getAcksWithTimeThatAreAlreadySent(ackData),
                                                    5, 6);

        Task task = taskContext.createTask(
                128, Task.Mode.CONFIRM_START_AND_COMPLETE, taskState,
                mContext.getString(taskState == Task.State.OPEN ? R.string.friedsped_tourunterbr : R.string.friedsped_tourunterbr_end),
                "",
                "");
        task.setUniqueId(taskContext.getTaskId());
        // The interruption task is optional, offers no problem reporting and is not highlighted.
        task.setCompulsory(false);
        task.setSuppressProblems(true);
        task.setAccentTask(false);
        // The task is shown but disabled, with the not-active text, whenever the tour is not in
        // app state STARTED.
        boolean isTourStarted = tourState == TourRenderer.TourAppState.STARTED;
        task.setTaskDisabled(!isTourStarted);
        task.setTaskDisabledStrRes(isTourStarted ? 0 : R.string.tourstate_not_active);
        res.add(task);

        return res;
    }


    /**
     * Records the job type before building, because jobStateToText, which runs during the build,
     * picks loading or unloading texts from mJobTypId. Any job type other than 70 or 71 returns
     * null and still overwrites mJobTypId.
     */
    @Override
    protected TourStop createTourStopForJobtyp(int jobTypID, int iSortIdx, FvDataList stopData, FvDataList jobEvents, String sTourId) throws FvDataException
    {
        mJobTypId = jobTypID;
        switch (jobTypID) {
            case 70: return createTourStopForJobtyp70(iSortIdx, stopData, jobEvents, sTourId);
            case 71: return createTourStopForJobtyp71(iSortIdx, stopData, jobEvents, sTourId);
            default: return null;
        }
    }

    /**
     * Job type of the most recent createTourStopForJobtyp call. jobStateToText reads it, so any
     * later call uses the type of the last stop built.
     */
    private int mJobTypId;

    /**
     * Builds a collect stop: arrival, waiting and loading tasks derived from the sent acks,
     * address and notes from the DocTp node, a StopContext bound to
     * mCustomStopStatusChangeCallback, and the shipments under SubItems. The build fails with
     * FvDataException when tpStateID is missing, and Long.valueOf throws when the feature id is
     * not numeric.
     */
    private TourStop createTourStopForJobtyp70(int iSortIdx, FvDataList stopData, FvDataList jobEvents, String sTourId) throws FvDataException
    {
        String stopId = stopData.getFeature();

        String sJobState =  stopData.getItemOrThrow("tpStateID").getValue();
        String appState =  stopData.getValueAsString("tpAppState",  TourStop.State.OPEN.name());
        // Both views of the job's acks are needed: the plain set decides the arrival state and
        // which tasks are disabled, while the timed list keeps ack order so the start/stop helpers
        // can take the last relevant ack.
        Set<Integer> alreadySentAcks = getAcksThatAreAlreadySent(jobEvents);
        ArrayList<AckData> todosWithTimeAlreadySent = getAcksWithTimeThatAreAlreadySent(jobEvents);

        ArrayList<Task> tasks = new ArrayList<>();

        TaskContext taskContext = new TaskContext(
                mState,
                "arrived",
                Long.valueOf(stopId),
                mTaskStatusChangeCallback,
                5, 5,
                0, 6,
                mAckDocumentFormatter);

        // The arrival task is confirm-only and compulsory; its context derives its state from the
        // set of sent acks.
        int taskState = taskContext.getTaskState(alreadySentAcks);
        Task t = taskContext.createTask(
                128, Task.Mode.CONFIRM_COMPLETE, taskState,
                mContext.getString(R.string.friesped_arrived_loading_point), "", "");
        t.setSuppressProblems(true);
        t.setCompulsory(true);
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);
        tasks.add(t);

        taskContext = new TaskContext(
                mState,
                "waiting",
                Long.valueOf(stopId),
                mTaskStatusChangeCallback,
                8, 9,
                 0, 11,
                mAckDocumentFormatter);
        taskState = getTaskStateStartStop(todosWithTimeAlreadySent, 8, 9);
        t = taskContext.createTask(
                128, Task.Mode.CONFIRM_START_AND_COMPLETE, taskState,
                taskState==Task.State.OPEN ? mContext.getString(R.string.waiting_start) : mContext.getString(R.string.waiting_end),
                "", "");
        t.setSuppressProblems(true);
        // Waiting is disabled once ack 7 has been sent, and it can only follow the arrival task,
        // which is always tasks.get(0).
        t.setTaskDisabled(alreadySentAcks.contains(7));
        ArrayList<String> predecessors = new ArrayList<>();
        predecessors.add(tasks.get(0).getUniqueId());
        t.setPredecessors(predecessors);
        tasks.add(t);
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);

        taskContext = new TaskContext(
                mState,
                "loading",
                Long.valueOf(stopId),
                mTaskStatusChangeCallback,
                6, 7,
                0, 0,
                mAckDocumentFormatter);
        taskState = getTaskStateStartStop(todosWithTimeAlreadySent, 6, 7);
        t = taskContext.createTask(
                128, Task.Mode.CONFIRM_START_AND_COMPLETE, taskState,
                taskState==Task.State.OPEN ? mContext.getString(R.string.loading_start) : mContext.getString(R.string.loading_end),
                "", "");
        t.setSuppressProblems(true);
        // Loading is disabled once ack 14 is in the sent set. It also depends only on the arrival
        // task, so waiting and loading are not ordered against each other.
        t.setTaskDisabled(alreadySentAcks.contains(14));
        t.setCompulsory(true);
        predecessors = new ArrayList<>();
        predecessors.add(tasks.get(0).getUniqueId());
        t.setPredecessors(predecessors);
        tasks.add(t);
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);


        String xPathTp = "DocTp";
        String jobItemNoTp = "tpItemNo";
        String stopName = createStopName(stopData, xPathTp, jobItemNoTp);
        String cName = stopData.findValueAsString(xPathTp+"/171", "n/a");
        String cStreet = stopData.findValueAsString(xPathTp+"/172", "n/a");
        String cPlz = stopData.findValueAsString(xPathTp+"/175", "n/a");
        String cCity = stopData.findValueAsString(xPathTp+"/177", "n/a");
        String cCountry2 = stopData.findValueAsString(xPathTp+"/174", "n/a");

        String cContact1 = stopData.findValueAsString(xPathTp+"/27_34", "n/a");
        String cContact2 = stopData.findValueAsString(xPathTp+"/178", "n/a");
        String cContact3 = stopData.findValueAsString(xPathTp+"/27_49", "n/a");
        // The priority code selects a label: "0" shows only the encoded info, and "1" to "4"
        // prefix it with a label and ": ", e.g. "2" with info "8-10" gives "label: 8-10". Any
        // other code, including the empty default, leaves the note empty and sets the icon to 0.
        String priorityStr = stopData.findValueAsString(xPathTp+"/27_32","");
        String priorityInfo = stopData.findValueAsString(xPathTp+"/27_33","");
        String priorityNote = "";
        int priorityIconResId = R.drawable.ic_priority_time;
        if(priorityStr.equals("0")){
            priorityNote =  TextUtils.htmlEncode(priorityInfo) ;
        }
        else if(priorityStr.equals("1")){
            String prioName = mContext.getString(R.string.leclerc_priority_time_1);
            priorityNote =  prioName + ": " + TextUtils.htmlEncode(priorityInfo);
        }
        else if(priorityStr.equals("2")){
            String prioName = mContext.getString(R.string.leclerc_priority_time_2);
            priorityNote =   prioName + ": " + TextUtils.htmlEncode(priorityInfo) ;
        }
        else if(priorityStr.equals("3")){
            String prioName = mContext.getString(R.string.leclerc_priority_time_3);
            priorityNote =  prioName + ": " + TextUtils.htmlEncode(priorityInfo) ;
        }
        else if(priorityStr.equals("4")){
            String prioName = mContext.getString(R.string.leclerc_priority_time_11);
            priorityNote =  prioName + ": " + TextUtils.htmlEncode(priorityInfo);
        }
        else{
            priorityIconResId=0;
        }
        String cItemNo = stopData.findValueAsString(xPathTp+"/27_41", "");
        String cNote = stopData.findValueAsString(xPathTp+"/182", "");
        String cInfo1 = stopData.findValueAsString(xPathTp+"/27_55", "n/a");
        String cInfo2 = stopData.findValueAsString(xPathTp+"/27_56", "n/a");
        String cInfo3 = stopData.findValueAsString(xPathTp+"/27_57", "n/a");
        // A header in a fixed colour with the collect label, followed by three html-encoded info
        // lines, each "n/a" when absent.
        String cNoteHtml = "<big><font color=\"#79bbc8\">" +mContext.getString(R.string.job_collect)+"</font></big>" +
                "<br><br>"+TextUtils.htmlEncode(cInfo1)+"<br>"+TextUtils.htmlEncode(cInfo2)+"<br>"+TextUtils.htmlEncode(cInfo3)+"<br>";
        Double[] latLng = parseLatLonFromTokens(stopData,
                xPathTp+"/188", xPathTp+"/187");
        // Encoding happens before newlines become <br>, so markup inside the note is escaped while
        // the inserted tags are not.
        String cExtendedNotesHtml = TextUtils.htmlEncode(cNote).replace("\n", "<br>");
        String cExtendedNotesShort = null;
        // The short form exists only for notes longer than 150 characters and holds the first 150
        // characters plus " ..."; for shorter notes it stays null.
        if (cNote.length() > 150) {
            cExtendedNotesShort = TextUtils.htmlEncode(cNote.substring(0, 150)+" ...").replace("\n", "<br>");
        }

        StopContext context = new StopContext(
                mState,
                Long.valueOf(stopId),
                sTourId,
                20,
                mCustomStopStatusChangeCallback,
                stopName);
        // The type 70 problem checklist is stored on the context and copied to the stop below.
        context.setProblemCheckList(createProblemChecklist(70));

        // the problem button is offered on a started stop, unless waiting is running or loading has started
        boolean itsTime = false;

        // The result reduces to: ack 1 sent, ack 6 not sent, and not ack 8 without ack 9, since a
        // missing ack 6 alone makes startedTask true. Examples: {1,5} shows the button, {1,5,8}
        // hides it, {1,5,8,9} shows it, and {1,5,6} hides it.
        if (alreadySentAcks.contains(1)) {
            boolean startedTask = false;
            boolean inTask = false;
            boolean isStarted = false;
            boolean isFinished = false;
            if (!alreadySentAcks.contains(5) ||
                !alreadySentAcks.contains(6) ||
                !alreadySentAcks.contains(7) ||
                !alreadySentAcks.contains(8) ||
                !alreadySentAcks.contains(9))
            {
                startedTask = true;
            }
            if (alreadySentAcks.contains(5) &&
                !alreadySentAcks.contains(6) &&
                !alreadySentAcks.contains(7) &&
                !alreadySentAcks.contains(8))
            {
                inTask = true;
            }
            if (alreadySentAcks.contains(8)&&
                !alreadySentAcks.contains(9))
            {
                isStarted = true;
            }
            if (alreadySentAcks.contains(9) &&
                !alreadySentAcks.contains(6) &&
                !alreadySentAcks.contains(7))
            {
                isFinished = true;
            }

            if ((startedTask || inTask || isFinished) && !isStarted && !alreadySentAcks.contains(6))
            {
                itsTime=true;
            }

        }
        // The context is registered before the stop exists; the stop is attached at the end, after
        // its shipments are set, so the completion callback finds them through getStop.
        mState.stopContexts.put(stopId, context);

        TourStop stop = new TourStop();
        stop.setUniqueId(stopId);
        stop.setStopType(mContext.getString(R.string.job_collect));
        stop.setItemNo(cItemNo);
        stop.setName(cName);
        stop.setStreet(cStreet);
        stop.setPostcode(cPlz);
        stop.setCity(cCity);
        stop.setCountry(cCountry2);
        stop.setPhoneNumbers(new ArrayList<String>());
        // parseLatLonFromTokens receives keys 188 and 187 in that order; index 0 becomes the
        // latitude and index 1 the longitude.
        stop.setLat(latLng[0]);
        stop.setLng(latLng[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(cNote);
        stop.setNoteHtml(cNoteHtml);
        stop.setExtendedNoteHtml(cExtendedNotesHtml);
        stop.setExtendedNoteHtmlShort(cExtendedNotesShort);
        stop.setTasks(tasks);
        stop.setSortOrder(iSortIdx);
        // The displayed state comes from tpAppState, OPEN when absent, while the state text comes
        // from the numeric tpStateID through jobStateToText.
        stop.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(sJobState));
        stop.setProblemChecklist(context.getProblemChecklist());
        stop.setPriorityNote(priorityNote);
        stop.setPriorityIconResId(priorityIconResId);
        stop.problemButtonVisible = itsTime;

        List<Shipment> shipments = createShipmentListForStop(stopData);
        stop.setShipments(shipments);

        context.setStop(stop);
        return stop;
    }

    /**
     * Builds a deliver stop in the same way as createTourStopForJobtyp70, except that unloading
     * replaces loading, its context passes 13 where the loading context passes 0, the address
     * comes from other DocTp keys, the note header uses the deliver label, and the problem
     * checklist is the type 71 list.
     */
    private TourStop createTourStopForJobtyp71(int iSortIdx, FvDataList stopData, FvDataList jobEvents, String sTourId) throws FvDataException
    {
        String stopId = stopData.getFeature();

        String sJobState =  stopData.getItemOrThrow("tpStateID").getValue();
        String appState =  stopData.getValueAsString("tpAppState",  TourStop.State.OPEN.name());
        Set<Integer> alreadySentAcks = getAcksThatAreAlreadySent(jobEvents);
        ArrayList<AckData> todosWithTimeAlreadySent = getAcksWithTimeThatAreAlreadySent(jobEvents);

        ArrayList<Task> tasks = new ArrayList<>();

        TaskContext taskContext = new TaskContext(
                mState,
                "arrived",
                Long.valueOf(stopId),
                mTaskStatusChangeCallback,
                5, 5,
                0, 6,
                mAckDocumentFormatter);

        int taskState = taskContext.getTaskState(alreadySentAcks);
        Task t = taskContext.createTask(
                128, Task.Mode.CONFIRM_COMPLETE, taskState,
                mContext.getString(R.string.friesped_arrived_unloading_point), "", "");
        t.setSuppressProblems(true);
        t.setCompulsory(true);
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);
        tasks.add(t);

        taskContext = new TaskContext(
                mState,
                "waiting",
                Long.valueOf(stopId),
                mTaskStatusChangeCallback,
                8, 9,
                0, 11,
                mAckDocumentFormatter);
        taskState = getTaskStateStartStop(todosWithTimeAlreadySent, 8, 9);
        t = taskContext.createTask(
                128, Task.Mode.CONFIRM_START_AND_COMPLETE, taskState,
                taskState==Task.State.OPEN ? mContext.getString(R.string.waiting_start) : mContext.getString(R.string.waiting_end),
                "", "");
        t.setSuppressProblems(true);
        t.setTaskDisabled(alreadySentAcks.contains(7));
        ArrayList<String> predecessors = new ArrayList<>();
        predecessors.add(tasks.get(0).getUniqueId());
        t.setPredecessors(predecessors);
        tasks.add(t);
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);

        taskContext = new TaskContext(
                mState,
                "unloading",
                Long.valueOf(stopId),
                mTaskStatusChangeCallback,
                6, 7,
                0, 13,
                mAckDocumentFormatter);
        taskState = getTaskStateStartStop(todosWithTimeAlreadySent, 6, 7);
        t = taskContext.createTask(
                128, Task.Mode.CONFIRM_START_AND_COMPLETE, taskState,
                taskState==Task.State.OPEN ? mContext.getString(R.string.unloading_start) : mContext.getString(R.string.unloading_end),
                "", "");
        t.setSuppressProblems(true);
        // Unloading is disabled once ack 14 has been sent, like loading on collect stops, and it
        // follows only the arrival task.
        t.setTaskDisabled(alreadySentAcks.contains(14));
        t.setCompulsory(true);
        predecessors = new ArrayList<>();
        predecessors.add(tasks.get(0).getUniqueId());
        t.setPredecessors(predecessors);
        tasks.add(t);
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);


        String xPathTp = "DocTp";
        String jobItemNoTp = "tpItemNo";
        String stopName = createStopName(stopData, xPathTp, jobItemNoTp);
        // Deliver stops read name, street, postcode, city and country from different DocTp keys
        // than collect stops.
        String cName = stopData.findValueAsString(xPathTp+"/165", "n/a");
        String cStreet = stopData.findValueAsString(xPathTp+"/166", "n/a");
        String cPlz  = stopData.findValueAsString(xPathTp+"/169", "n/a");
        String cCity = stopData.findValueAsString(xPathTp+"/170", "n/a");
        String cCountry2 = stopData.findValueAsString(xPathTp+"/168", "n/a");
        String cContact1 = stopData.findValueAsString(xPathTp+"/27_37", "n/a");
        String cContact2 = stopData.findValueAsString(xPathTp+"/27_36", "n/a");
        String cContact3= stopData.findValueAsString(xPathTp+"/190", "n/a");
        String cContact4= stopData.findValueAsString(xPathTp+"/27_50", "n/a");
        String cItemNo = stopData.findValueAsString(xPathTp+"/27_41", "");
        String priorityStr = stopData.findValueAsString(xPathTp+"/27_32","");
        String priorityInfo = stopData.findValueAsString(xPathTp+"/27_33","");
        String priorityNote = "";
        int priorityIconResId = R.drawable.ic_priority_time;
        if(priorityStr.equals("0")){
            priorityNote =  TextUtils.htmlEncode(priorityInfo);
        }
        else if(priorityStr.equals("1")){
            String prioName = mContext.getString(R.string.leclerc_priority_time_1);
            priorityNote =  prioName + ": " + TextUtils.htmlEncode(priorityInfo);
        }
        else if(priorityStr.equals("2")){
            String prioName = mContext.getString(R.string.leclerc_priority_time_2);
            priorityNote =   prioName + ": " + TextUtils.htmlEncode(priorityInfo);
        }
        else if(priorityStr.equals("3")){
            String prioName = mContext.getString(R.string.leclerc_priority_time_3);
            priorityNote =  prioName + ": " + TextUtils.htmlEncode(priorityInfo);
        }
        else if(priorityStr.equals("4")){
            String prioName = mContext.getString(R.string.leclerc_priority_time_11);
            priorityNote =  prioName + ": " + TextUtils.htmlEncode(priorityInfo);
        }
        else{
            priorityIconResId=0;
        }
        String cNote = stopData.findValueAsString(xPathTp+"/182", "");
        String cInfo1 = stopData.findValueAsString(xPathTp+"/27_55", "n/a");
        String cInfo2 = stopData.findValueAsString(xPathTp+"/27_56", "n/a");
        String cInfo3 = stopData.findValueAsString(xPathTp+"/27_57", "n/a");
        String cNoteHtml = "<big><font color=\"#79bbc8\">" +mContext.getString(R.string.job_deliver)+"</font></big>" +
                        "<br><br>"+TextUtils.htmlEncode(cInfo1)+"<br>"+TextUtils.htmlEncode(cInfo2)+"<br>"+TextUtils.htmlEncode(cInfo3)+"<br>";
        Double[] latLng = parseLatLonFromTokens(stopData,
                xPathTp+"/188", xPathTp+"/187");
        String cExtendedNotesHtml = TextUtils.htmlEncode(cNote).replace("\n", "<br>");
        String cExtendedNotesShort = null;
        if (cNote.length() > 150) {
            cExtendedNotesShort = TextUtils.htmlEncode(cNote.substring(0, 150)+" ...").replace("\n", "<br>");
            }

        StopContext context = new StopContext(
                mState,
                Long.valueOf(stopId),
                sTourId,
                20,
                mCustomStopStatusChangeCallback,
                stopName);
        context.setProblemCheckList(createProblemChecklist(71));

        // the problem button is offered on a started stop, unless waiting is running or unloading has started
        boolean itsTime = false;

        if (alreadySentAcks.contains(1)) {
            boolean startedTask = false;
            boolean inTask = false;
            boolean isStarted = false;
            boolean isFinished = false;
            if (!alreadySentAcks.contains(5) ||
                !alreadySentAcks.contains(6) ||
                !alreadySentAcks.contains(7) ||
                !alreadySentAcks.contains(8) ||
                !alreadySentAcks.contains(9))
            {
                startedTask = true;
            }
            if (alreadySentAcks.contains(5) &&
                !alreadySentAcks.contains(6) &&
                !alreadySentAcks.contains(7) &&
                !alreadySentAcks.contains(8))
            {
                inTask = true;
            }
            if (alreadySentAcks.contains(8)&&
                !alreadySentAcks.contains(9))
            {
                isStarted = true;
            }
            if (alreadySentAcks.contains(9) &&
                !alreadySentAcks.contains(6) &&
                !alreadySentAcks.contains(7))
            {
                isFinished = true;
            }

            if ((startedTask || inTask || isFinished) && !isStarted && !alreadySentAcks.contains(6))
            {
                itsTime=true;
            }

        }


        mState.stopContexts.put(stopId, context);

        TourStop stop = new TourStop();
        stop.setUniqueId(stopId);
        stop.setStopType(mContext.getString(R.string.job_deliver));
        stop.setItemNo(cItemNo);
        stop.setName(cName);
        stop.setStreet(cStreet);
        stop.setPostcode(cPlz);
        stop.setCity(cCity);
        stop.setCountry(cCountry2);
        stop.setPhoneNumbers(new ArrayList<String>());
        stop.setLat(latLng[0]);
        stop.setLng(latLng[1]);
        stop.setArrivalPlanned(null);
        stop.setDeparturePlanned(null);
        stop.setArrivalEta(null);
        stop.setDepartureEta(null);
        stop.setNote(cNote);
        stop.setNoteHtml(cNoteHtml);
        stop.setExtendedNoteHtml(cExtendedNotesHtml);
        stop.setExtendedNoteHtmlShort(cExtendedNotesShort);
        stop.setTasks(tasks);
        stop.setSortOrder(iSortIdx);
        stop.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(sJobState));
        stop.setProblemChecklist(context.getProblemChecklist());
        stop.setPriorityNote(priorityNote);
        stop.setPriorityIconResId(priorityIconResId);

        List<Shipment> shipments = createShipmentListForStop(stopData);
        stop.setShipments(shipments);
        stop.problemButtonVisible = itsTime;
        context.setStop(stop);
        return stop;
    }

    /**
     * Maps the numeric job state string to a display text. States 6 and 7 use the loading texts
     * when mJobTypId is 70 and the unloading texts otherwise; an unknown state falls back to the
     * new-stop text, the same as "1".
     */
    @Override
    protected String jobStateToText(String sJobState) {
        switch (sJobState) {
            case "1":
                return mContext.getString(R.string.tourstops_label_state_new);
            case "2":
                return mContext.getString(R.string.arrived);
            case "5":
                return mContext.getString(R.string.job_arrived);
            case "6":
                return mJobTypId== 70 ? mContext.getString(R.string.loading_start) : mContext.getString(R.string.unloading_start);
            case "7":
                return mJobTypId== 70 ? mContext.getString(R.string.loading_end) : mContext.getString(R.string.unloading_end);
            case "8":
                return mContext.getString(R.string.waiting_start);
            case "9":
                return mContext.getString(R.string.waiting_end);
            case "15":
                return mContext.getString(R.string.done);
            case "16":
                return mContext.getString(R.string.tourstops_label_state_aborted);
            case "13":
                return mContext.getString(R.string.friedsped_ack_shipment_state_feedback);
        }
        return mContext.getString(R.string.tourstops_label_state_new);
    }

    /**
     * One sent ack: its number, and its send time in milliseconds since the epoch as returned by
     * Date.getTime.
     */
    private static class AckData {
        public int iAck;
        public long lTimeStamp;
        AckData(int _iAck, long _lTimeStamp) {
            iAck = _iAck;
            lTimeStamp = _lTimeStamp;
        }
    }

    /**
     * Reads the acks in ackData's SubItems node in their stored order; a missing ackState counts
     * as 0. An entry that fails in any way, such as a cast, date or number error, is logged and
     * skipped, so the result can be shorter than the node. A null ackData or a missing SubItems
     * node gives an empty list.
     */
    @SuppressWarnings("Convert2streamapi")
    ArrayList<AckData> getAcksWithTimeThatAreAlreadySent(FvDataList ackData) {
        ArrayList<AckData> res = new ArrayList<>();

        if (ackData != null) {
            ackData = ackData.getItem("SubItems", FvDataList.class);
        }
        if (ackData != null) {
            for (IFvData i : ackData) {
                try {
                    FvDataList ack = (FvDataList) i;
                    String dateStr = ack.getValueAsString("AckDateTime", "");
                    Date ackDate = DateTimeUtils.parseMachineReadableDateTime(dateStr);
                    AckData ad = new AckData(Integer.parseInt(ack.getValueAsString("ackState", "0")), ackDate.getTime());
                    res.add(ad);
                } catch (Exception e) {
                    Trace.e(TAG, "unexpected exception", e);
                }
            }
        }
        return res;
    }

    /**
     * The last start or end ack in list order decides, not lTimeStamp: e.g. [8, 9] give COMPLETED,
     * [8, 9, 8] give STARTED, and a list with neither ack gives OPEN. Other ack numbers are
     * ignored.
     */
    int getTaskStateStartStop(ArrayList<AckData> todosWithTimeAlreadySent, int iAckStart, int iAckEnd) {
        int res = Task.State.OPEN;

        if (todosWithTimeAlreadySent != null) {
            for (AckData ad : todosWithTimeAlreadySent) {
                if (ad.iAck == iAckStart) {
                    res = Task.State.STARTED;
                } else if (ad.iAck == iAckEnd) {
                    res = Task.State.COMPLETED;
                }
            }
        }
        return res;
    }

    /**
     * Same scan as getTaskStateStartStop, except that an end ack returns the task to OPEN, so it
     * can cycle through start and end any number of times; e.g. [5, 6] give OPEN and [5, 6, 5]
     * give STARTED.
     */
    int getTaskStateStartStopRepeat(ArrayList<AckData> todosWithTimeAlreadySent, int iAckStart, int iAckEnd) {
        int res = Task.State.OPEN; // an end ack makes the task new again

        if (todosWithTimeAlreadySent != null) {
            for (AckData ad : todosWithTimeAlreadySent) {
                if (ad.iAck == iAckStart) {
                    res = Task.State.STARTED;
                } else if (ad.iAck == iAckEnd) {
                    res = Task.State.OPEN;
                }
            }
        }
        return res;
    }

    /**
     * Formatter for the stop problem ack 16. iState and the problem and start lists are ignored,
     * and an empty checklist gives no document (null).
     */
    private AckDocumentFormatter mAckDocProblemFormatter = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int iState, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> problemChecklist,
                                            ArrayList<ChecklistItem> startChecklist) {
            ArrayList<ChecklistItem> cl = checklist;
            if (cl == null || cl.isEmpty())
                return null;
            FvDataList doc = new FvDataList("Doc");
            int i=0;
            String val;
            String problemKey="";
            final String[] theKeys = {"170", "171", "172", "174"};
            for (ChecklistItem item : cl) {
                val = item.getValue();
                // For a dropdown, the text of the starred entry without its "*" is taken; if
                // several entries carry a star, the last one wins. While the placeholder is still
                // starred, its text is sent and matches no code below.
                if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
                    String[] entries = item.getValue().split(",");
                    for (String e : entries) {
                        if (e.endsWith("*")) {
                            val = e.substring(0, e.length()-1);
                        }
                    }
                }
                if (val == null)
                    val = "";
                // Only the first four items get a key, in the order 170, 171, 172 and 174.
                if (i < theKeys.length) {
                    doc.insertItem(new FvDataString(theKeys[i++], val));
                }
                // After each item, every value written so far is compared with the current
                // localized reason texts, the same strings createProblemChecklist builds, and the
                // last match sets the code; e.g. the selected outside-opening-hours text yields
                // "20".
                for (int j=0;j<doc.getNumItems();j++) {
                    if (doc.getItemAt(j).getValue().equals(mContext.getString(R.string.friedsped_problem_refusal_customer))){
                        problemKey="10";
                    }
                    else if (doc.getItemAt(j).getValue().equals(mContext.getString(R.string.friedsped_problem_out_of_opening_hours))){
                        problemKey="20";
                    }
                    else if (doc.getItemAt(j).getValue().equals(mContext.getString(R.string.friedsped_problem_waiting_time_too_long))){
                        problemKey="30";
                    }
                    else if (doc.getItemAt(j).getValue().equals(mContext.getString(R.string.friedsped_problem_not_ready_for_loading))){
                        problemKey="40";
                    }
                    else if (doc.getItemAt(j).getValue().equals(mContext.getString(R.string.lc_misc))){
                        problemKey="50";
                    }
                }
            }
            // The code is added under key 172 after the item values, so for the one-item problem
            // checklist the document holds 170 with the reason text and 172 with its code, or an
            // empty code if nothing matched.
            doc.insertItem(new FvDataString("172", problemKey));
            return doc;
        }
    };


    /**
     * Every job type uses the same abort text for the problem button.
     */
    @Override
    public int getProblemButtonTxtStringResource(int jobTypID) {
        return R.string.tourstop_abort_button;
    }

    /**
     * Builds the single reason dropdown for stop problems, with the placeholder starred as the
     * default selection. Type 70 offers customer refusal, outside opening hours and waiting too
     * long; type 71 offers not ready for loading in place of refusal. Any other type gets an item
     * whose value is null.
     */
    protected ArrayList<ChecklistItem> createProblemChecklist(int jobTypID) {
        ArrayList<ChecklistItem> checklist = new ArrayList<>();
        String val = null;
        if (jobTypID == 70) {
            val = mContext.getString(R.string.devconfig_report_spinner_chose) + "*," + mContext.getString(R.string.friedsped_problem_refusal_customer);
            val += ","+ mContext.getString(R.string.friedsped_problem_out_of_opening_hours);
            val += ","+  mContext.getString(R.string.friedsped_problem_waiting_time_too_long);
        }else if (jobTypID == 71) {
            val = mContext.getString(R.string.devconfig_report_spinner_chose) + "*," + mContext.getString(R.string.friedsped_problem_not_ready_for_loading);
            val += ","+ mContext.getString(R.string.friedsped_problem_out_of_opening_hours);
            val += ","+  mContext.getString(R.string.friedsped_problem_waiting_time_too_long);
        }
        checklist.add(ChecklistItem.createDummy("0", 0,
                mContext.getString(R.string.reason), ChecklistItem.ValueType.DROPDOWN, val, false));
        return checklist;
    }

    /*
    * Parses all shipments from this level of the job list, returned in the <SubItems> node
    * as list of FvDataList's
    * */
    private List<Shipment> createShipmentListForStop(FvDataList stopData) {
        List<Shipment> shipments = new ArrayList<>();

        // Each FvDataList child under SubItems becomes a shipment read in list mode, so its status
        // comes from shipmentStateID; children of other types are skipped, and a stop without
        // SubItems gets an empty list.
        FvDataList subItems = stopData.getItem("SubItems", FvDataList.class);
        if (subItems != null) {
            for (IFvData item : subItems) {
                if (item instanceof FvDataList) {
                    Shipment s = parseShipment((FvDataList) item, false);
                    if (s != null)
                        shipments.add(s);
                }
            }
        }

        return shipments;
    }

    /**
     * Sends the change request, then reads the shipment again in by-id mode, where the status
     * comes from StateID. Any exception from the query or the parsing is logged and null is
     * returned; if the reply has no item named by shipmentId, parseShipment receives null and null
     * is returned as well.
     */
    @Override
    public Shipment onChangeShipmentData(TransactionManager tm, int tourId, String shipmentId, String sGroup,
                                         String sWhat, FvDataList changes, FvDataList changedOptions) {
        QueryUtilities.queryChangeShipmentReq(tm, tourId, shipmentId, sGroup);

        // re-query the shipment to get its current state
        Future<FvDataList> fRes = QueryUtilities.startQueryShipmentById(tm, tourId, shipmentId);
        FvDataList ackData = null;
        Shipment shipment = null;
        try {
            ackData = QueryUtilities.extractShipmentById(fRes);
            if (ackData != null) {
                if (ackData != null)
                    shipment = parseShipment((FvDataList) ackData.getItem(shipmentId), true);
            }
        } catch(Exception e) {
            Trace.e(TAG, "onChangeShipmentData", e);
        }

        return shipment;
    }

    /*
    * Returns null if no item is given
    * */
    private Shipment parseShipment(FvDataList item, boolean isShipmentByIDQuery) {
        // The status comes from StateID for by-id queries and from shipmentStateID for list
        // queries, defaulting to "0", which the stop completion callback replaces with 530 or 600.
        // A non-numeric status or position count throws NumberFormatException, which
        // createShipmentListForStop passes on and onChangeShipmentData logs.
        Shipment s = null;
        if (item != null) {
            s = new Shipment();
            String myUniqueId = item.getFeature();
            String sProdType;
            if (isShipmentByIDQuery)
                sProdType = item.findValueAsString("StateID", "0");
            else
                sProdType = item.findValueAsString("shipmentStateID", "0");
            String sType = item.findValueAsString("DocShip/162", "");
            String sGoodsNr = item.findValueAsString("DocShip/177", "");
            String sMaterialBess = item.findValueAsString("DocShip/188", "");
            // The pallet count is kept as text and defaults to "0" rather than empty.
            String sVpe = item.findValueAsString("DocShip/187", "0");
            String sPalette = item.findValueAsString("DocShip/175", "");
            String sPaletteInfo = item.findValueAsString("DocShip/179", "");
            String sName1 = item.findValueAsString("DocShip/27_3", "");
            String sName2 = item.findValueAsString("DocShip/27_4", "");
            String sCountry = item.findValueAsString("DocShip/27_8", "");
            String sZIP = item.findValueAsString("DocShip/27_9", "");
            String sCity = item.findValueAsString("DocShip/27_6", "");
            String sMaterialNr = item.findValueAsString("DocShip/165", ""); // Sendungsnummer
            String sMaterialEan = item.findValueAsString("DocShip/178", "");
            int iPositionsNr = Integer.parseInt(item.findValueAsString("DocShip/172", "0")); // Positionsanzahl

            s.setUniqueId(myUniqueId);
            s.setStatus(Integer.parseInt(sProdType));
            s.setNumberPallets(sVpe);
            // Pallet type and its info are joined with one space only when the info is non-empty,
            // e.g. "EUR" and "x2" give "EUR x2", while "EUR" without info stays "EUR".
            s.setPalletType(sPalette + (!StringUtils.isEmpty(sPaletteInfo) ? " " + sPaletteInfo : ""));
            s.setName1(sName1);
            s.setName2(sName2);
            s.setCountry(sCountry);
            s.setZIP(sZIP);
            s.setTown(sCity);
            s.setProductName(sMaterialBess);
            s.setShipmentRef01(sType);
            s.setShipmentRef02(sGoodsNr);
            // The completion callback splits this shipment number at its first dot to form the id
            // it reports.
            s.setSendungNr1(sMaterialNr);
            s.setProductBarcode(sMaterialEan);
            s.setPositionsNr(iPositionsNr);
            s.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_FRIEDSPED);
        }
        return s;
    }
    /**
     * Tour-level problems are suppressed for every tour this renderer handles, matching the
     * interruption task's own suppressed problems.
     */
    @Override
    public boolean suppressTourProblems() {
        return true;
    }


}
