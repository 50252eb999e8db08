/*
 * Builds the loading and unloading tour stops for job types 20 and 21 from FvDataList job data,
 * together with their tasks, checklists and problem dropdowns, and sends ack documents when stops
 * and tasks change state. The create methods register StopContext and TaskContext objects in the
 * shared mState maps. The status callbacks attached to them later read those maps to find tour
 * IDs, sibling stops and the order tasks of a stop. A cash-on-delivery checklist kept on task
 * completion is sent with the stop completion, and it also marks that task completed when the stop
 * is built again. Problem dropdowns store the selection as a trailing "*" in a comma-joined list,
 * and its position is mapped back to a code through the static tables.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.text.TextUtils;
import android.util.Log;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.R;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Temperature;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class CcgTourRenderer extends CargoFleetTourRenderer {
    private static final String TAG = "CcgRenderer";

    /**
     * Order matters: an entry's index is its position in the shipment problem dropdown, and
     * getReasonCode maps the selected position back to this code. Code 0 is the default first
     * entry and is never written to an ack.
     */
    private static final ShipmentProblemTableEntry[] SHIPMENT_PROBLEM_TABLE = {
            new ShipmentProblemTableEntry("Keine Leistungsstörung", 0),
            new ShipmentProblemTableEntry("Mengendifferenz", 300),
            new ShipmentProblemTableEntry("Schaden", 400),
            new ShipmentProblemTableEntry("Sendung Annahme verweigert", 901),
            new ShipmentProblemTableEntry("Andere Gründe für Leistungsstörung", 905),
    };

    /**
     * Same position-to-code rule as SHIPMENT_PROBLEM_TABLE, used for the stop problem dropdown;
     * the code-0 first entry is the preselected default.
     */
    private static final ShipmentProblemTableEntry[] STOP_PROBLEM_TABLE = {
            new ShipmentProblemTableEntry("Bitte Grund auswählen", 0),
            new ShipmentProblemTableEntry("Kunde geschlossen", 904),
            new ShipmentProblemTableEntry("Adresse nicht erreichbar", 906),
            new ShipmentProblemTableEntry("Keine Zeit für Zustellung", 907),
            new ShipmentProblemTableEntry("Auftrag auf Tour aber nicht geladen", 908),
            new ShipmentProblemTableEntry("Andere Gründe für Leistungsstörung", 909),
    };
    /**
     * Keyed by the job ID as a decimal string; filled when a cash-on-delivery task completes and
     * read both by the stop completion ack and when the unloading stop is rebuilt.
     */
    private Map<String, ArrayList<ChecklistItem>> cashOnDeliveryInfos = new HashMap<>();

    /**
     * sends the stop acks; if all other stops of the tour are completed, the tour ack is sent, too
     */
    private StopStatusChangeCallback mCustomStopStatusChangeCallback = new StopStatusChangeCallback() {
        @Override
        public int onStatusChange(StopContext sc, TourStop.Action action, TransactionManager tmgr, IAppEventSender sender) {
            // Same key form as String.valueOf(tc.jobID) in the cash-on-delivery callback, so the
            // lookups in cashOnDeliveryInfos match what that callback stored.
            final String jobIDstring = String.valueOf(sc.jobID);

            // Start sends ack "1" with a document holding only the temperature text and the
            // STARTED state name.
            if (action == TourStop.Action.START) {
                FvDataList.Builder builderDocTp = new FvDataList.Builder("Doc");
                builderDocTp.insertItem(new FvDataString("177", generateTemperaturesText()));

                sendAllMissingAcks(jobIDstring, "1", builderDocTp.toFvList(), TourStop.State.STARTED.name());
            } else if (action == TourStop.Action.COMPLETE) {
                // stop acks carry the current temperatures (parameter "177")
                FvDataList doc = null;
                // Items 0 and 1 are the amount and additional-info entries built in
                // createTourStopForJobtyp21, so get(1) expects the stored checklist to have at
                // least two items.
                if (cashOnDeliveryInfos.size() > 0 && cashOnDeliveryInfos.get(jobIDstring) != null && cashOnDeliveryInfos.get(jobIDstring).size() > 0 )
                    doc = new FvDataList.Builder("Doc")
                            .insertString("170", cashOnDeliveryInfos.get(jobIDstring).get(0).getValue().toString())
                            .insertString("171", cashOnDeliveryInfos.get(jobIDstring).get(1).getValue().toString())
                            .insertString("179", String.valueOf(sc.jobTypID))
                            .insertItem(new FvDataString("177", generateTemperaturesText())).toFvList();


                // Reached when no cash-on-delivery checklist was stored for this job; the document
                // then carries only the job type and the temperatures.
                if (doc == null) {
                    doc = new FvDataList.Builder("Doc")
                            .insertString("179", String.valueOf(sc.jobTypID))
                            .insertItem(new FvDataString("177", generateTemperaturesText())).toFvList();
                }
                sendAllMissingAcks(jobIDstring, "15", doc, TourStop.State.COMPLETED.name());
            } else if (action == TourStop.Action.REPORT_PROBLEM) {
                // This is the list built by createTourStopProblemChecklist: a dropdown at index 0
                // and a note string at index 1.
                ArrayList<ChecklistItem> stoppChecklist = sc.getProblemChecklist();
                // The formatter returns null for a null or empty checklist, so the inserts below
                // rely on the stop having its problem checklist set.
                FvDataList doc = mAckDocumentFormatterStopProblem.createAckDocument(0, stoppChecklist, null, null);

                doc.insertItem(new FvDataString("179", String.valueOf(sc.jobTypID)));
                doc.insertItem(new FvDataString("177", generateTemperaturesText()));
                sendAllMissingAcks(jobIDstring, "16", doc, TourStop.State.ERRORS.name());
            }
            // Runs after the stop's own ack, so the tour ack "14" follows the last stop ack. On a
            // tour with a single stop, the first completion or problem report sends it.
            if ((action == TourStop.Action.COMPLETE || action == TourStop.Action.REPORT_PROBLEM) && allOtherStopsCompleted(sc))
                sendAllMissingAcks(sc.tourID, "14", null, null);

            // Integer.valueOf throws NumberFormatException if tourID is not a decimal integer.
            return Integer.valueOf(sc.tourID);
        }

        // Returns true only if every other stop context of the same tour has a stop in a final
        // state. It calls getStop on each, so every registered context must have had setStop
        // called.
        private boolean allOtherStopsCompleted(StopContext sc) {
            for (StopContext otherSc : mState.stopContexts.values())
                if (otherSc.tourID.equals(sc.tourID) && otherSc.jobID != sc.jobID && !otherSc.getStop().isInFinalState())
                    return false;
            return true;
        }
    };
    /**
     * Declared after the stop callback that uses it; that is fine because the callback reads this
     * field only when a status change runs, after construction.
     */
    private AckDocumentFormatter mAckDocumentFormatterStopProblem = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int action, ArrayList<ChecklistItem> problemChecklist, ArrayList<ChecklistItem> otherChecklist, ArrayList<ChecklistItem> confirmChecklist) {
            // A null or empty checklist yields null rather than an empty document.
            if (problemChecklist != null && !problemChecklist.isEmpty()) {
                FvDataList doc = new FvDataList("Doc");
                try {
                    String idents = "";
                    String infotexts = "";
                    // For the two-item stop checklist, where Kunde geschlossen is selected and the
                    // note is "x", "170" becomes "904" and "171" becomes "\"x\"".
                    for (ChecklistItem chklItem : problemChecklist) {
                        if (chklItem.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
                            // Code 0 means the default entry is still selected, and nothing is
                            // appended for it.
                            final int code = getReasonCode(chklItem);
                            if (code > 0) {
                                idents += code;
                            }
                            // A ";" is appended only when the dropdown's index is below size minus
                            // 2. With the two-item stop checklist, 0 < 0 is false, so no separator
                            // is added.
                            if (problemChecklist.indexOf(chklItem) < problemChecklist.size() - 2) {
                                idents += ";";
                            }
                        }
                        if (chklItem.getValueType() == ChecklistItem.ValueType.STRING) {
                            final String text = chklItem.getValue();
                            if (!TextUtils.isEmpty(text)) {
                                // Quotes inside the note are doubled and the whole note is wrapped
                                // in quotes, so the text He said "hi" is written as "He said
                                // ""hi""".
                                infotexts += "\"" + text.replace("\"", "\"\"") + "\"";
                            }
                            if (problemChecklist.indexOf(chklItem) < problemChecklist.size() - 1) {
                                infotexts += ";";
                            }
                        }
                    }
                    doc.insertItem(new FvDataString("170", idents));
                    doc.insertItem(new FvDataString("171", infotexts));
                } catch (Exception e) {
                    Trace.e(TAG, "Unexpected exception", e);
                    return null;
                }
                return doc;
            }
            return null;
        }

        private int getReasonCode(ChecklistItem chklItem) {
            // The dropdown value holds the comma-separated entries; the selected one ends with "*".

            // Extract selected reason code
            int i = 0;
            // Counts the entries before the first one ending in "*". For "Bitte Grund
            // auswählen,Kunde geschlossen*,…" the count is 1, which maps to code 904.
            for (String ss : StringUtils.splitAtChar(chklItem.getValue(), ',', 0)) {
                if (!ss.endsWith("*"))
                    i++;
                else
                    break;
            }
            // With no "*" among the six table entries the count reaches 6, fails this check, logs,
            // and returns 0.
            if (i < STOP_PROBLEM_TABLE.length) {
                return STOP_PROBLEM_TABLE[i].code;
            }

            Trace.e(TAG, "No selected CLI in: " + chklItem.getValue());
            return 0;
        }
    };

    /**
     * sends the acks of the cash on delivery task; the checklist of a completed task is kept
     * to be sent with the stop completion
     */
    private TaskStatusChangeCallback mTaskStatusChangeCallbackForCashOnDelivery = new TaskStatusChangeCallback() {
        @Override
        public int onStatusChange(TaskContext tc, final int status) {
            // Each state sends the ack number held in the task context for that state. Other
            // statuses send nothing but still return the ID below.
            switch (status) {
                case Task.State.STARTED:
                    sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(tc.ackStarted),
                            tc.createAckDocument(status), null);
                    break;
                case Task.State.COMPLETED:
                    sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(tc.ackCompleted),
                            tc.createAckDocument(status), null);
                    // Stored after the completion ack. The stop's COMPLETE ack reads this list,
                    // and it also puts the task back in COMPLETED when the stop is rebuilt.
                    ArrayList<ChecklistItem> checklist= tc.getChecklist();
                    cashOnDeliveryInfos.put(String.valueOf(tc.jobID), checklist);
                    break;
                case Task.State.SUSPENDED:
                    sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(tc.ackSuspended),
                            tc.createAckDocument(status), null);
                    break;
                case Task.State.COMPLETED_WITH_ERRORS:
                    sendAllMissingAcks(String.valueOf(tc.jobID), String.valueOf(tc.ackErrors),
                            tc.createAckDocument(status), null);
                    break;
            }
            // Tour tasks return their own job ID truncated to int. Stop tasks need a stop context
            // registered under the job ID, and they return that stop's tour ID.
            if (tc.isTourTask)
                return (int) tc.jobID;
            else
                return Integer.valueOf(mState.stopContexts.get(String.valueOf(tc.jobID)).tourID);
        }
    };

    /**
     * Formats the timestamp of the first available temperature as day.month.year hour:minute.
     */
    private final SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
    /**
     * Entries that are null are skipped but still count towards numbering. With values only at
     * indexes 0 and 2 the text is "<time> T1:<t>°C T3:<t>°C", and the time comes from index 0.
     */
    private String generateTemperaturesText() {
        // Format: "<timestamp of first value> T1:<temp>°C T2:<temp>°C ..."; empty if no temperatures are available
        String str = "";
        final Temperature[] cTempList = getLiveTemperatures();
        for (int i = 0; i < cTempList.length; i++) {
            if (cTempList[i] != null) {
                if (str.isEmpty()) {
                    str += df.format(cTempList[i].getTimestamp()) + " ";
                } else {
                    str += " ";
                }
                str += "T" + (i+1) + ":" + cTempList[i].getTemperature() + "°C";
            }
        }
        return str;
    }

    /**
     * The sequence is ignored, so every stop type here gets the same label.
     */
    @Override
    public int getArrivedButtonTxtStringResource(int sequence) {
        return R.string.job_arrived;
    }

    @Override
    protected TourStop createTourStopForJobtyp(int sequence, int i, FvDataList stopFv, FvDataList ackFv, String tourId) throws FvDataException {
        // Sequence 20 builds a loading stop and 21 an unloading stop; any other job type falls
        // through to the parent renderer.
        switch (sequence) {
            case 20:
                return createTourStopForJobtyp20(i, stopFv, ackFv, tourId);
            case 21:
                return createTourStopForJobtyp21(i, stopFv, ackFv, tourId);
            default:
                return super.createTourStopForJobtyp(sequence, i, stopFv, ackFv, tourId);
        }
    }

    /**
     * Builds a compulsory dropdown with ID "reason" at order 0 and an optional note with ID "1" at
     * order 1. The stop ack formatter depends on this two-item layout.
     */
    private ArrayList<ChecklistItem> createTourStopProblemChecklist() {
        ArrayList<ChecklistItem> checklist = new ArrayList<>();
        String[] sa = new String[STOP_PROBLEM_TABLE.length];
        for (int i = 0; i < STOP_PROBLEM_TABLE.length; i++)
            sa[i] = STOP_PROBLEM_TABLE[i].text;
        if(sa.length>0)sa[0]+="*"; // *: selected entry of the dropdown
        // Entries are joined with commas and getReasonCode splits on commas, so a table text
        // containing a comma would shift every later index.
        checklist.add(ChecklistItem.createDummy("reason", 0, mContext.getString(R.string.label_ccg_abortreason), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", sa), true));
        checklist.add(ChecklistItem.createDummy("1", 1, mContext.getString(R.string.label_edittext_note), ChecklistItem.ValueType.STRING, "", false));
        return checklist;
    }

    /**
     * Creates a loading stop.
     */
    private TourStop createTourStopForJobtyp20(int i, FvDataList fvJobData, FvDataList fvJobAck, String tourId) throws FvDataException {
        // The feature is used as the stop ID, the unique ID and the mState key. It is also parsed
        // with Long.valueOf, which throws NumberFormatException if it is not numeric.
        final String tpDocID = fvJobData.getFeature();
        final String stopID = tpDocID;
        final String jobStateId = fvJobData.getItemOrThrow("tpStateID").getValue();
        final String jobAppState = fvJobData.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        // Acks already recorded in fvJobAck decide which tasks are rebuilt as finished.
        final Set<Integer> acksThatAreAlreadySent = getAcksThatAreAlreadySent(fvJobAck);

        ArrayList<Task> tasks = new ArrayList<>();

        // Wrapped in AddTemperaturesDocumentFormatter, so every ack of this task also carries the
        // temperature text.
        TaskContext tc1 = new TaskContext(mState, "loading", Long.valueOf(tpDocID), mTaskStatusChangeCallback,
                0, 5, 0, 0,
                new AddTemperaturesDocumentFormatter(mAckDocumentFormatter)
        );
        int taskState = tc1.getTaskState(acksThatAreAlreadySent);
        // Only an open task gets its checklist; a task that is already finished is rebuilt without
        // one.
        if (taskState == Task.State.OPEN)
            tc1.setCheckList(createChecklistWithFourItems());
        Task task1 = tc1.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.loading), "", "");
        task1.setSuppressProblems(true);// problem reporting disabled
        tasks.add(task1);
        // Registered under its task ID so that later status changes can find the context again.
        mState.taskContexts.put(tc1.getTaskId(), tc1);

        // The ack-all task and the order tasks both list task1 as their predecessor, so they
        // follow the loading task. Scope 10 is the ack state matched in getAuftragTaskState.
        tasks.add(createTaskAckAllShipments(tpDocID, task1.getUniqueId(), fvJobData, fvJobAck, 10));
        insertTasksForShipments(createAuftrDataList(fvJobData), tpDocID, 1, tasks, fvJobAck, 10, task1.getUniqueId());

        // The displayed item number is DocTp/171 when present, and otherwise tpItemNo after
        // cutPrefixFromJobNumber.
        final String tpItemNo = RendererUtils.cutPrefixFromJobNumber(fvJobData.findValueAsString("tpItemNo", ""));
        final String tpItemNo2 = fvJobData.findValueAsString("DocTp/171", "");
        final String tpAddressStreet = fvJobData.findValueAsString("DocTp/172", "");
        final String tpAddressPostcode = fvJobData.findValueAsString("DocTp/175", "");
        final String tpAddressCity = fvJobData.findValueAsString("DocTp/177", "");
        final String tpAddressCountry = fvJobData.findValueAsString("DocTp/174", "");
        final String tpContactPhone = fvJobData.findValueAsString("DocTp/27_35", "");
        final String tpContactName = fvJobData.findValueAsString("DocTp/27_34", "");
        final String tpStartTime = fvJobData.findValueAsString("DocTp/178", "");
        final String tpEndTime = fvJobData.findValueAsString("DocTp/27_49", "");
        final String tpSkillsDescr = fvJobData.findValueAsString("DocTp/182", "");

        // Every value from the job data is HTML-encoded before it goes into the note, so markup in
        // that data is shown as text.
        String tpNote = "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.job_collect) + "</font></big><br><br>" + mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(tpContactName) + "<br>" +mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(tpContactPhone) + "<br><br>" + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(tpStartTime) + "<br>" + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(tpEndTime) + "<br>";

        // Newlines become <br> only after encoding, so the inserted line breaks are not escaped.
        tpNote += "<br><big><font color=\"#79bbc8\">" +mContext.getString(R.string.job_description)+	"</font></big> <br> <br>" + TextUtils.htmlEncode(tpSkillsDescr).replace("\n", "<br>");

        // Index 0 is used as latitude and index 1 as longitude below.
        Double[] latLon = parseLatLonFromTokens(fvJobData, "DocTp/188", "DocTp/187");

        // Registered under the same string key the callbacks use (String.valueOf(jobID)), which
        // allOtherStopsCompleted and the ack-all callback rely on.
        StopContext sc = new StopContext(mState, Long.valueOf(tpDocID), tourId, 20, mCustomStopStatusChangeCallback, tpItemNo);
        sc.setProblemCheckList(createTourStopProblemChecklist());// Store checklist to StopContext
        mState.stopContexts.put(stopID, sc);

        TourStop stop1 = new TourStop();

        stop1.setUniqueId(tpDocID);
        stop1.setStopType(mContext.getString(R.string.job_collect));

        stop1.setItemNo(!StringUtils.isEmpty(tpItemNo2) ? tpItemNo2 : tpItemNo);
        stop1.setName(null);
        stop1.setStreet(tpAddressStreet);
        stop1.setPostcode(tpAddressPostcode);
        stop1.setCity(tpAddressCity);
        stop1.setCountry(tpAddressCountry);

        stop1.setPhoneNumbers(new ArrayList<String>());

        stop1.setLat(latLon[0]);
        stop1.setLng(latLon[1]);

        stop1.setArrivalPlanned(null);
        stop1.setDeparturePlanned(null);
        stop1.setArrivalEta(null);
        stop1.setDepartureEta(null);
        stop1.setNote(tpSkillsDescr);
        stop1.setNoteHtml(tpNote);

        stop1.setTasks(tasks);
        stop1.setSortOrder(i);

        // tpAppState holds a TourStop.State name; a missing value defaults to OPEN.
        stop1.setState(tourStopStateFromString(jobAppState, TourStop.State.OPEN));

        //The Status is a locale dependant text from the job state
        stop1.setStateText(jobStateToText(jobStateId));
        stop1.setProblemChecklist(sc.getProblemChecklist());

        // Linking the stop last gives the context a fully built stop, which allOtherStopsCompleted
        // reads through getStop.
        sc.setStop(stop1);
        return stop1;
    }

    /**
     * Creates an unloading stop, including the cash on delivery task if an amount is given.
     */
    private TourStop createTourStopForJobtyp21(int i, FvDataList fvJobData, FvDataList fvJobAck, String tourId) throws FvDataException {
        final String tpDocID = fvJobData.getFeature();
        final String stopID = tpDocID;
        final String jobStateId = fvJobData.getItemOrThrow("tpStateID").getValue();
        final String jobAppState = fvJobData.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        final Set<Integer> acksThatAreAlreadySent = getAcksThatAreAlreadySent(fvJobAck);

        ArrayList<Task> tasks = new ArrayList<>();

        // Built once and used twice: for the cash-on-delivery amount and for the order tasks.
        Map<String, AuftragTaskData> aufAuftragMap = createAuftrDataList(fvJobData);

        TaskContext tcUnloadingTourStop = new TaskContext(mState, "unloading", Long.valueOf(tpDocID), mTaskStatusChangeCallback, 0, 12 , 0, 0 , new AddTemperaturesDocumentFormatter(mAckDocumentFormatter));
        int taskState = tcUnloadingTourStop.getTaskState(acksThatAreAlreadySent);
        // Always true, so neither the unloading task nor the cash task offers problem reporting.
        Boolean taskDisabled = true;
        if (taskState == Task.State.OPEN) {
            //add checklist
            tcUnloadingTourStop.setCheckList(createChecklistWithFourItems());
        }

        Task taskUnloadingTourStop = tcUnloadingTourStop.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.unloading), "", "");
        taskUnloadingTourStop.setSuppressProblems(taskDisabled);// problem reporting disabled
        tasks.add(taskUnloadingTourStop);
        mState.taskContexts.put(tcUnloadingTourStop.getTaskId(), tcUnloadingTourStop);

        String docTaskCashOnDeliveryText = "";
        // Keeps the last non-empty "DocShip/169" value the map yields, so an order without an amount
        // does not clear another order's amount. With a single order this is that order's amount.
        for (AuftragTaskData auftrData : aufAuftragMap.values()) {
            String amount = auftrData.shipmentFv.findValueAsString("DocShip/169", "");
            if (!amount.isEmpty()) docTaskCashOnDeliveryText = amount;
        }

        TaskContext tcCashOnDeliveryTask = new TaskContext(mState, "cashOnDelivery", Long.valueOf(tpDocID), mTaskStatusChangeCallbackForCashOnDelivery, 0 , 0 , 0 , 0 , mAckDocumentFormatter);

        int taskStateCashOnDelivery;

        // A stored checklist for this stop means the cash task already completed.
        if (cashOnDeliveryInfos.containsKey(tpDocID))
            taskStateCashOnDelivery = Task.State.COMPLETED;
        else
            taskStateCashOnDelivery = Task.State.OPEN;

        // Ack 15 is also the stop completion ack sent by the stop callback, so a completed stop
        // gets no new cash checklist.
        if (taskStateCashOnDelivery == Task.State.OPEN && !acksThatAreAlreadySent.contains(15)) {
            //add checklist
            ArrayList<ChecklistItem> checklist = new ArrayList<>();

            // Item 0 is the amount and item 1 the additional info; the stop callback and the
            // completed subheading below read them by these indexes.
            checklist.add(ChecklistItem.createDummy("amount_cashOnDelivery", 0, "Betrag Eingeben", ChecklistItem.ValueType.DOUBLE, "", true));
            checklist.add(ChecklistItem.createDummy("additional_info", 1, mContext.getString(R.string.another), ChecklistItem.ValueType.STRING, "", false));
            tcCashOnDeliveryTask.setCheckList(checklist);
        }

        Task taskCashTask ;

        // The cash task exists only for a non-zero amount. For example, "0" adds no task and
        // "25.50" adds one. Text that Float.parseFloat can't read throws NumberFormatException out
        // of this method.
        if (!docTaskCashOnDeliveryText.isEmpty() && Float.parseFloat(docTaskCashOnDeliveryText) != 0f)
        {
            String content = "";
            if(taskStateCashOnDelivery == Task.State.COMPLETED)
            {
                content = mContext.getString(R.string.ccg_cash_on_delivery_task_subheading_complete_2) + " " + docTaskCashOnDeliveryText + ". "
                         + mContext.getString(R.string.ccg_cash_on_delivery_task_subheading_complete_1);

                // Appends the amount the driver entered, which is item 0 of the stored checklist.
                content += " " + cashOnDeliveryInfos.get(tpDocID).get(0).getValue();
            }
            else
            {
                content = mContext.getString(R.string.ccg_cash_on_delivery_task_subheading_incomplete) + " " + docTaskCashOnDeliveryText;
            }

            // A trailing period is added in both cases, so an open task reads "<incomplete text>
            // 25.50.".
            content+= ".";

            String title = mContext.getString(R.string.ccg_cash_on_delivery_task_name);
            taskCashTask = tcCashOnDeliveryTask.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskStateCashOnDelivery, title, content, "");
            taskCashTask.setSuppressProblems(taskDisabled); // problem reporting disabled
            // Marked compulsory, and it is registered in mState only when the task is created.
            taskCashTask.setCompulsory(true);
            mState.taskContexts.put(tcCashOnDeliveryTask.getTaskId(), tcCashOnDeliveryTask);
            tasks.add(taskCashTask);
        }

        // Task order on this stop: unloading, then cash (if any), then ack-all, then the order
        // tasks sorted by name. Scope 13 is the ack state checked for the orders here.
        tasks.add(createTaskAckAllShipments(tpDocID, taskUnloadingTourStop.getUniqueId(), fvJobData, fvJobAck, 13));
        insertTasksForShipments(aufAuftragMap, tpDocID, 2, tasks, fvJobAck, 13, taskUnloadingTourStop.getUniqueId());

        final String tpItemNo = RendererUtils.cutPrefixFromJobNumber(fvJobData.findValueAsString("tpItemNo", ""));
        // The unloading stop reads its address, contact and time from different DocTp keys than
        // the loading stop; only DocTp/182 is shared.
        final String tpItemNo2 = fvJobData.findValueAsString("DocTp/165", "");
        final String tpAddressStreet = fvJobData.findValueAsString("DocTp/166", "");
        final String tpAddressPostcode = fvJobData.findValueAsString("DocTp/169", "");
        final String tpAddressCity = fvJobData.findValueAsString("DocTp/170", "");
        final String tpAddressCountry = fvJobData.findValueAsString("DocTp/168", "");
        final String tpContactPhone = fvJobData.findValueAsString("DocTp/27_37", "");
        final String tpContactName = fvJobData.findValueAsString("DocTp/27_36", "");
        final String tpStartTime = fvJobData.findValueAsString("DocTp/190", "");
        final String tpEndTime = fvJobData.findValueAsString("DocTp/27_50", "");
        final String tpSkillsDescr = fvJobData.findValueAsString("DocTp/182", "");

        String tpNote = "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.job_deliver) + "</font></big><br><br>" + mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(tpContactName) + "<br>" + mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(tpContactPhone) + "<br><br>" + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(tpStartTime) + "<br>" + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(tpEndTime) + "<br>";

        tpNote += "<br><big><font color=\"#79bbc8\">"+ mContext.getString(R.string.job_description) +"</font></big> <br> <br>" + TextUtils.htmlEncode(tpSkillsDescr).replace("\n", "<br>");

        Double[] latLon = parseLatLonFromTokens(fvJobData, "DocTp/185", "DocTp/183");

        StopContext sc = new StopContext(mState, Long.valueOf(tpDocID), tourId, 21, mCustomStopStatusChangeCallback, tpItemNo);
        sc.setProblemCheckList(createTourStopProblemChecklist());// Store checklist to StopContext
        mState.stopContexts.put(stopID, sc);

        TourStop stop2 = new TourStop();

        stop2.setUniqueId(tpDocID);
        stop2.setStopType(mContext.getString(R.string.job_deliver));

        stop2.setItemNo(!StringUtils.isEmpty(tpItemNo2) ? tpItemNo2 : tpItemNo);
        stop2.setName(null);
        stop2.setStreet(tpAddressStreet);
        stop2.setPostcode(tpAddressPostcode);
        stop2.setCity(tpAddressCity);
        stop2.setCountry(tpAddressCountry);

        stop2.setPhoneNumbers(new ArrayList<String>());

        stop2.setLat(latLon[0]);
        stop2.setLng(latLon[1]);

        stop2.setArrivalPlanned(null);
        stop2.setDeparturePlanned(null);
        stop2.setArrivalEta(null);
        stop2.setDepartureEta(null);
        stop2.setNote(tpSkillsDescr);
        stop2.setNoteHtml(tpNote);

        stop2.setTasks(tasks);
        stop2.setSortOrder(i);

        stop2.setState(tourStopStateFromString(jobAppState, TourStop.State.OPEN));

        //The Status is a locale dependant text from the job state
        stop2.setStateText(jobStateToText(jobStateId));
        stop2.setProblemChecklist(sc.getProblemChecklist());

        sc.setStop(stop2);
        return stop2;
    }

    @Override
    protected String jobStateToText(String jobStateId){
        String text;
        switch ((jobStateId)) {
            case "1":
                text = mContext.getString(R.string.job_arrived);
                break;
            case "5":
                text = "Beladung";
                break;
            case "6":
                text = mContext.getString(R.string.job_arrived);
                break;
            case "9":
                text = mContext.getString(R.string.waiting_start);
                break;
            case "10":
                text = "Beladung";
                break;
            case "11":
                text = mContext.getString(R.string.waiting_end);
                break;
            case "12":
            case "13":
                text = "Entladung";
                break;
            case "14":
                text = mContext.getString(R.string.departure);
                break;
            case "15":
                text = mContext.getString(R.string.done);
                break;
            case "16":
                text = mContext.getString(R.string.tourstops_label_state_aborted);
                break;
            default:
                text = mContext.getString(R.string.tourstops_label_state_new);
        }
        return text;
    }

    @Override
    protected List<Integer> getMissingAcksToSend(int jobTypID, Integer ackCounter, Set<Integer> acksThatAreAlreadySent) {
        // Always returns a new, empty list, whatever the arguments are.
        return new ArrayList<>(); // no missing acks for ccg states
    }

    /**
     * Groups the SubItems entries by their DocShip/179 value. An empty map comes back when
     * SubItems is missing, and entries that are not lists are skipped.
     */
    private Map<String, AuftragTaskData> createAuftrDataList(FvDataList fvJobData) {
        Map<String, AuftragTaskData> aufAuftragMap = new HashMap<>();

        FvDataList fvDataListSubItems = fvJobData.getItem("SubItems", FvDataList.class);
        if (fvDataListSubItems != null) {
            for (IFvData fvShipmentData : fvDataListSubItems) {
                if (fvShipmentData instanceof FvDataList) {
                    FvDataList fvAufData = (FvDataList) fvShipmentData;
                    // Entries without DocShip/179 are all grouped under the empty string.
                    String aufNr = fvAufData.findValueAsString("DocShip/179","");
                    // The first entry with a given number becomes the order's shipmentFv; each
                    // later entry only adds a position.
                    if (!aufAuftragMap.containsKey(aufNr))
                        aufAuftragMap.put(aufNr, new AuftragTaskData(fvAufData));
                    // Each entry adds one position, so an order listed in three entries gets three
                    // rows and three dropdown/note pairs.
                    aufAuftragMap.get(aufNr).aufPosData.add(createAufPosDataForShipment(fvAufData));
                }
            }
        }
        return aufAuftragMap;
    }

    /**
     * Creates one task with a problem checklist for each order and adds the tasks,
     * sorted by name, to the given task list.
     */
    private void insertTasksForShipments(Map<String, AuftragTaskData> aufAuftragMap, String docId, int taskSeqNo, ArrayList<Task> tasks, FvDataList fvJobAck, int sentJobScope, String predecessorId) {
        // Collected separately so they can be sorted before being appended after the tasks already
        // in the list.
        ArrayList<Task> tasksThisTourStopSendToSap = new ArrayList<>();
        for (AuftragTaskData auftrData : aufAuftragMap.values()) {

            FvDataList fvShipmentData = auftrData.shipmentFv;
            // Writes the amount field to the debug log only; the task does not use it.
            Log.d("nachname", "value: "+fvShipmentData.findValueAsString("DocShip/169","") );
            // The feature of the order's first entry names the task. The ack-all callback finds
            // these contexts by the task ID prefix "<jobID>/shipment".
            final String shipmentId = "shipment/" + fvShipmentData.getFeature();
            final String shipmentName = fvShipmentData.findValueAsString("DocShip/179",""); // Auftragsnummer.
            final String kundenAdresse1 = fvShipmentData.findValueAsString("DocShip/27_3","");
            final String kundenAdresse2 = fvShipmentData.findValueAsString("DocShip/27_4","");
            final String kundenAdressePlz = fvShipmentData.findValueAsString("DocShip/27_6","");
            final String kundenAdresseCity = fvShipmentData.findValueAsString("DocShip/27_7","");
            final String kundenAdresseStr = fvShipmentData.findValueAsString("DocShip/27_8","");
            final String kundenAdresseStrNnr = fvShipmentData.findValueAsString("DocShip/27_9","");

            final String taskName = shipmentName + ": " + kundenAdresse1;
            // All address parts are HTML-encoded before the <br> markup is added.
            final String taskDescription = TextUtils.htmlEncode(kundenAdresse1) + "<br>" + TextUtils.htmlEncode(kundenAdresse2) + "<br>" + TextUtils.htmlEncode(StringUtils.formatAddress(kundenAdresseStr, kundenAdresseStrNnr, kundenAdressePlz, kundenAdresseCity)) + "<br><br>";
            ArrayList<ArrayList<String>> tableHeaderRow = new ArrayList<ArrayList<String>>();
            tableHeaderRow.add(AufPosData.getHeaders());
            // Numbering starts at 1 and overwrites the -1 set in createAufPosDataForShipment. It
            // must run before createShipmentProblemChecklist, whose labels use idxPos.
            int aufPosDataCounter = 1 ;
            for (AufPosData aufPosData : auftrData.aufPosData) {
                aufPosData.idxPos = aufPosDataCounter;
                aufPosDataCounter++;
                tableHeaderRow.add(aufPosData.getData());
            }

            // sentJobScope is given in two argument positions and also drives getAuftragTaskState,
            // so the ack state written and the one matched agree.
            TaskContext tc1 = new TaskContext(mState, shipmentId, Long.valueOf(docId), mTaskStatusChangeCallback, 0, sentJobScope, 0, sentJobScope, new AckDocumentFormatter() {
                @Override
                public FvDataList createAckDocument(int action, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> problemChecklist, ArrayList<ChecklistItem> otherChecklist) {
                    //allways send ident
                    FvDataList doc = new FvDataList("Doc");
                    // Item "170" always holds the order number, and getAuftragTaskState matches it
                    // against DocAck/170 when the stop is rebuilt.
                    doc.insertItem(new FvDataString("170", shipmentName));
                    // on error, add the problem checklist information into doc
                    if (action == 99) {
                        try {
                            String reasonText = "";
                            String reasonIdent = "";
                            String infoText = "";

                            for (ChecklistItem chklItem : problemChecklist) {
                                if (chklItem.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
                                    // Dropdown IDs are "reason<idx>_<vpe>", so the text after the
                                    // first "_" is the position's vpe value.
                                    int  index = chklItem.getUniqueId().indexOf("_");
                                    reasonText += index >= 0 ? chklItem.getUniqueId().substring(index + 1) : chklItem.getName();
                                    final int code = getReasonCode(chklItem);
                                    if (code > 0) {
                                        reasonIdent += code;
                                    }
                                    // With two positions the list is dropdown 0, note 1, dropdown
                                    // 2, note 3. A ";" follows index 0 only (0 < 2), so selecting
                                    // Schaden for the first position only gives reasonIdent
                                    // "400;".
                                    if (problemChecklist.indexOf(chklItem) < problemChecklist.size() - 2) {
                                        reasonText += ";";
                                        reasonIdent += ";";
                                    }
                                }
                                if (chklItem.getValueType() == ChecklistItem.ValueType.STRING) {
                                    final String text = chklItem.getValue();
                                    if (!TextUtils.isEmpty(text)) {
                                        infoText += "\"" + text.replace("\"", "\"\"") + "\"";
                                    }
                                    // Notes are separated while their index is below size minus 1,
                                    // so for four items index 1 gets ";" and index 3 does not.
                                    if (problemChecklist.indexOf(chklItem) < problemChecklist.size() - 1) {
                                        infoText += ";";
                                    }
                                }
                            }
                            doc.insertItem(new FvDataString("171", reasonText));
                            doc.insertItem(new FvDataString("172", reasonIdent));
                            doc.insertItem(new FvDataString("174", infoText));
                        } catch (Exception e) {
                            Trace.e(TAG, "Unexpected exception", e);
                        }
                    }
                    doc.insertItem(new FvDataString("177", generateTemperaturesText()));
                    return doc;
                }

                // Same selection rule as the stop version, but positions map to
                // SHIPMENT_PROBLEM_TABLE codes.
                private int getReasonCode(ChecklistItem chklItem) {
                    // The dropdown value holds the comma-separated entries; the selected one ends with "*".

                    // Extract selected reason code
                    int i = 0;
                    for (String ss : StringUtils.splitAtChar(chklItem.getValue(), ',' , 0)) {
                        if (!ss.endsWith("*"))
                            i++;
                        else
                            break;
                    }
                    if (i < SHIPMENT_PROBLEM_TABLE.length) {
                        return SHIPMENT_PROBLEM_TABLE[i].code;
                    }
                    Trace.e(TAG, "No selected CLI in: " + chklItem.getValue());
                    return 0;
                }
            });

            // Called after the numbering loop above, so the labels show positions 1, 2, and so on.
            tc1.setProblemCheckList(createShipmentProblemChecklist(auftrData));

            // An order with a matching ack already sent is rebuilt as completed or completed with
            // errors.
            int taskState = getAuftragTaskState(fvJobAck, shipmentName, sentJobScope);

            Task task1 = tc1.createTask(taskSeqNo, Task.Mode.CONFIRM_COMPLETE, taskState, taskName, "", taskDescription);
            task1.setShipmentData(tableHeaderRow);
            ArrayList<String> tasksToExecute = new ArrayList<>();
            tasksToExecute.add(predecessorId);
            // Order tasks depend on the stop's loading or unloading task, the same predecessor the
            // ack-all task uses.
            task1.setPredecessors(tasksToExecute);

            tasksThisTourStopSendToSap.add(task1);
            mState.taskContexts.put(tc1.getTaskId(), tc1);
        }
        // sort the order tasks by name
        Collections.sort(tasksThisTourStopSendToSap, new Comparator<Task>() {
            @Override
            public int compare(Task task1, Task task2) {
                return task1.getName().compareTo(task2.getName());
            }
        });
        tasks.addAll(tasksThisTourStopSendToSap);
    }

    /**
     * Each position gets a dropdown "reason<idx>_<vpe>" and a note "text<idx>" with consecutive
     * orders. Two positions give orders 0 to 3, all optional.
     */
    private ArrayList<ChecklistItem> createShipmentProblemChecklist(AuftragTaskData auftrData) {
        ArrayList<ChecklistItem> checklist = new ArrayList<>();
        String[] sa = new String[SHIPMENT_PROBLEM_TABLE.length];
        for (int i = 0; i < SHIPMENT_PROBLEM_TABLE.length; i++)
            sa[i] = SHIPMENT_PROBLEM_TABLE[i].text;
        // Preselects the code-0 entry, so an unchanged dropdown adds no code to the ack.
        if(sa.length>0)sa[0]+="*"; // *: selected entry of the dropdown
        int i = 0;
        for (AufPosData aufPosData : auftrData.aufPosData) {
            // AufPosData does not override equals, so indexOf finds this instance and idx equals
            // its position in the list.
            final int idx = auftrData.aufPosData.indexOf(aufPosData);
            String newId = "reason" + String.valueOf(idx) + "_" + aufPosData.vpe;
            checklist.add(ChecklistItem.createDummy(newId, i++, "Pos " + aufPosData.idxPos + " " + aufPosData.inhalt, ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", sa), false));
            String newTextId = "text" + String.valueOf(idx);
            checklist.add(ChecklistItem.createDummy(newTextId, i++, "Pos " + aufPosData.idxPos + " " + aufPosData.inhalt + ": Bemerkungen", ChecklistItem.ValueType.STRING, "", false));
        }
        return checklist;
    }

    /**
     * One order: the first SubItems entry with its number, plus one AufPosData per entry sharing
     * that number.
     */
    private static class AuftragTaskData {
        final FvDataList shipmentFv;
        ArrayList<AufPosData> aufPosData = new ArrayList<>();
        AuftragTaskData(FvDataList shipmentFv) {
            this.shipmentFv = shipmentFv;
        }
    }

    /**
     * Reads the position fields from one SubItems entry; a missing key gives an empty string.
     */
    private AufPosData createAufPosDataForShipment(FvDataList fvShipmentData) {
        String vpeAnz = fvShipmentData.findValueAsString("DocShip/187","");
        String vpe = fvShipmentData.findValueAsString("DocShip/175","");
        String artikel = fvShipmentData.findValueAsString("DocShip/189","");
        String inhalt = fvShipmentData.findValueAsString("DocShip/188","");
        String tatsGew = fvShipmentData.findValueAsString("DocShip/168","");
        String kuehlgut = fvShipmentData.findValueAsString("DocShip/186","");
        String tempMin = fvShipmentData.findValueAsString("DocShip/171","");
        String tempMax = fvShipmentData.findValueAsString("DocShip/174","");
        String sPAnz = fvShipmentData.findValueAsString("DocShip/177","");


        return new AufPosData(-1, vpeAnz, vpe, artikel, inhalt, tatsGew, kuehlgut, tempMin, tempMax,  sPAnz);
    }

    private static class AufPosData {
        /**
         * Starts at -1 and is set from 1 upward in insertTasksForShipments.
         */
        int idxPos;
        final String vpeAnz;
        final String vpe;
        final String artikel;
        final String inhalt;
        final String tatsGew;
        final String kuehlgut;
        final String tempMin;
        final String tempMax;
        final String sPAnz;
        AufPosData(int idxPos, String vpeAnz, String vpe, String artikel, String inhalt, String tatsGew, String kuehlgut, String tempMin, String tempMax, String sPAnz) {
            this.idxPos = idxPos;
            this.vpeAnz = vpeAnz;
            this.vpe = vpe;
            this.artikel = artikel;
            this.inhalt = inhalt;
            this.tatsGew = tatsGew;
            this.kuehlgut = kuehlgut;
            this.tempMin = tempMin;
            this.tempMax = tempMax;
            this.sPAnz = sPAnz;
        }
        /**
         * Joins every field, including those left out of the table, separated by spaces.
         */
        String getDescription() {
            return "Pos " + idxPos + ":  " + vpeAnz + " " + vpe + " " + artikel + " " + inhalt + " " + tatsGew + " " + kuehlgut + " " +
                    tempMin + " " + tempMax + " " + sPAnz;
        }

        /**
         * Column order must match getData row by row; artikel, kuehlgut and sPAnz are not shown in
         * the table.
         */
        public static ArrayList<String> getHeaders() {
            ArrayList<String> result = new ArrayList<>();
            result.add("Pos");
            result.add("Anzahl Lademittel");
            result.add("Art Lademittel");
            result.add("Inhalt");
            result.add("Gewicht in kg");
            result.add("Min °C");
            result.add("Max °C");

            return result;
        }

        public ArrayList<String> getData() {
            ArrayList<String> result = new ArrayList<>();
            result.add(Integer.toString(idxPos));
            result.add(vpeAnz);
            result.add(vpe);
            result.add(inhalt);
            result.add(tatsGew);
            result.add(tempMin);
            result.add(tempMax);

            return result;
        }
    }

    /**
     * Adds the current temperatures (parameter "177") to the document of the delegate.
     */
    private class AddTemperaturesDocumentFormatter implements AckDocumentFormatter {
        /**
         * Builds the base document; this class only appends the temperature item to it.
         */
        private final AckDocumentFormatter delegate;

        private AddTemperaturesDocumentFormatter(AckDocumentFormatter delegate) {
            this.delegate = delegate;
        }

        @Override
        public FvDataList createAckDocument(int action, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> problemChecklist, ArrayList<ChecklistItem> otherChecklist) {
            // The otherChecklist argument is not passed on. The delegate must return a document,
            // because the insert that follows does not check for null.
            FvDataList doc = delegate.createAckDocument(action, checklist, problemChecklist, null);
            doc.insertItem(new FvDataString("177", generateTemperaturesText()));
            return doc;
        }
    }

    /**
     * Holds one entry of either problem table: the dropdown text and the code written to acks.
     */
    private static class ShipmentProblemTableEntry {
        final String text;
        final int code;

        ShipmentProblemTableEntry(String text, int code) {
            this.text = text;
            this.code = code;
        }
    }


    /**
     * Looks through the ack SubItems for the first one whose ackState equals ackCounter and whose
     * DocAck/170 equals the order number. Any lookup or cast failure is logged and the state stays
     * OPEN.
     */
    private int getAuftragTaskState(FvDataList fvJobAck, String shipmentName, int ackCounter) {
        if (fvJobAck != null) {
            try {
                FvDataList fvAckShips = fvJobAck.getItemOrThrow("SubItems", FvDataList.class);
                for (IFvData ackShips : fvAckShips) {
                    FvDataList fvAuftrAck = (FvDataList) ackShips;
                    // search for corresponding ack
                    if (fvAuftrAck.findItemOrThrow("ackState", FvDataString.class).mValue.equals(String.valueOf(ackCounter))
                            && fvAuftrAck.findItemOrThrow("DocAck/170", FvDataString.class).mValue.equals(shipmentName)) {
                        // The formatter writes "171" only for a problem report, so its presence
                        // marks the order as completed with errors.
                        if (fvAuftrAck.findItem("DocAck/171") != null)
                            return Task.State.COMPLETED_WITH_ERRORS;
                        else
                            return Task.State.COMPLETED;
                    }
                }
            } catch (Exception e) {
                Trace.e(TAG, "getAuftragTaskState failed", e);
            }
        }
        return Task.State.OPEN;
    }

    /**
     * Builds the task that acknowledges every order of a stop at once; it runs after the given
     * predecessor.
     */
    private Task createTaskAckAllShipments(String tpDocID, final String predecessorTaskUniqueId,
                                           FvDataList fvJobData, FvDataList fvJobAck, int sentJobScope) {

        TaskContext tc = new TaskContext(mState, "ackAllShipments", Long.valueOf(tpDocID),
            new TaskStatusChangeCallback() {
                @Override
                public int onStatusChange(TaskContext tc, int newState) {
                    final String jobID = String.valueOf(tc.jobID);

                    // Scans every task context in mState and selects those of this stop by the
                    // "<jobID>/shipment" ID prefix.
                    Iterator entryIterator = mState.taskContexts.values().iterator();
                    while (entryIterator.hasNext()) {
                        TaskContext shipmentTc = (TaskContext) entryIterator.next();
                        // Only OPEN order tasks are completed; finished ones are left as they are.
                        // Each goes through its own callback with COMPLETED.
                        if (shipmentTc.getTaskId().startsWith(jobID + "/shipment")  && shipmentTc.getTask().getState() == Task.State.OPEN) {
                            // complete all open order tasks of this stop
                            shipmentTc.statusChangeCallback.onStatusChange(shipmentTc, Task.State.COMPLETED);
                        }
                    }
                    // Needs a stop context under this job ID; the tour ID string is parsed as the
                    // return value.
                    return Integer.valueOf(mState.stopContexts.get(jobID).tourID);
                }
            }, 0, 0 , 0, 0 , null);

        // consider already sent delivery acks
        int taskState = getAckAllShipmentsTaskState(fvJobData.getItem("SubItems", FvDataList.class), fvJobAck, sentJobScope);

        // Task number 1 with a fixed title; no document formatter is set.
        Task task = tc.createTask(1, Task.Mode.CONFIRM_COMPLETE, taskState, "Alle Aufträge quittieren", "", "");
        task.setSuppressProblems(true); // problem reporting disabled
        ArrayList<String> tasksToExecute = new ArrayList<>();
        tasksToExecute.add(predecessorTaskUniqueId);
        task.setPredecessors(tasksToExecute);
        mState.taskContexts.put(tc.getTaskId(), tc);
        return task;
    }

    /**
     * Returns COMPLETED when there are no shipments or every entry has a matching ack. The first
     * entry without one returns OPEN.
     */
    private int getAckAllShipmentsTaskState(FvDataList fvShipments, FvDataList fvJobAck, int ackCounter) {
        // Check if ALL shipments are completed
        if (fvShipments != null) {
            for (IFvData fvShipmentItem : fvShipments) {
                if (fvShipmentItem instanceof FvDataList) {
                    FvDataList fvShipment = (FvDataList) fvShipmentItem;
                    // Entries sharing an order number each repeat the same ack lookup.
                    final String aufNr = fvShipment.findValueAsString("DocShip/179", "");
                    int taskState = getAuftragTaskState(fvJobAck, aufNr, ackCounter);
                    if (taskState == Task.State.OPEN)
                        return Task.State.OPEN; // at least one shipment is not yet completed
                }
            }
        }
        return Task.State.COMPLETED;
    }

    @Override
    public String createTourName(FvDataList fvTourData, String docTpStr, String itemNoStr) {

        String text = "";
        if (fvTourData != null){
            if (docTpStr == null)
                docTpStr = "Doc";
            if (itemNoStr==null)
                itemNoStr = "ItemNo";
            text +=  fvTourData.findValueAsString(docTpStr + "/188", fvTourData.findValueAsString(itemNoStr, ""));
        }
        return text;
    }

    /**
     * Disables the tour task with an explanatory string while any stop is not COMPLETED, ERRORS or
     * DELETED. Otherwise it enables the task and clears the string resource to 0; an empty stop
     * list enables it.
     */
    public void disableTourTask(Task tourTask, Tour tour, ArrayList<TourStop> tourStops)
    {
        for(TourStop tourStop: tourStops)
        {
            if (tourStop.getState() != TourStop.State.COMPLETED
                    && tourStop.getState() != TourStop.State.ERRORS
                    && tourStop.getState() != TourStop.State.DELETED) {
                // disable tour task
                tourTask.setTaskDisabled(true);
                tourTask.setTaskDisabledStrRes(R.string.ccg_completestops_note);
                return;
            }
        }

        // enable tour task as all tour stops completed
        tourTask.setTaskDisabled(false);
        tourTask.setTaskDisabledStrRes(0);
        return;
    }
}
