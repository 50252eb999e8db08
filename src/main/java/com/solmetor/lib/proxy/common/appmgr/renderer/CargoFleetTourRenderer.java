/*
 * Turns job-list view bindings, delivered as FvDataList trees, into Tour, TourStop and Task models
 * for the driver UI, and turns driver actions back into acknowledgement messages. createTour walks
 * the job list and hands each job to a builder chosen by job type. Each builder creates
 * TaskContext and StopContext objects and registers them in the shared mState maps, keyed by job
 * id or task id. Later, onStatusChange and handleChecklistItem look those contexts up by id and
 * run their callbacks, which call sendAllMissingAcks; that method records every sent ack code in
 * mState.ackHistory and triggers one MultipleAck_REQ event. A tour must therefore be built before
 * status changes for its stops or tasks can be handled, because an unknown stop or task id ends in
 * the "unhandled status change" exception. The class also builds job container documents,
 * publishes the current tour and stop to the DataMgr component and reads live temperature signals.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.content.Context;
import android.text.TextUtils;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.R;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib.proxy.common.navimgr.INaviMgr;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TaskResult;
import eu.ralvara.common.model.Temperature;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Package-private implementation of TourRenderer; the job-type builders and the protected hooks
 * (createProblemChecklist, getMissingAcksToSend, createTourStopForJobtyp, insertTasksForShipments)
 * can be overridden by subclasses in the same package to change texts, checklists or ack
 * sequences.
 */
class CargoFleetTourRenderer implements TourRenderer {
    /**
     * Log tag passed to every Trace call in this class.
     */
    private static final String TAG = "CargoFleetTourRenderer";

    /**
     * Set by setContext; every localized text (tour names, task names, state texts, note HTML) is
     * read through it, so setContext must run before createTourList, createTour or any stop
     * builder.
     */
    Context mContext;

    /**
     * Shared registry for the lifetime of this renderer: tourContexts, stopContexts and
     * taskContexts are filled while a tour is built and read back by id when the UI reports
     * changes, and ackHistory maps a job id to the ack codes already sent for it. This class only
     * puts entries, so rebuilding a tour replaces contexts stored under the same ids.
     */
    TourState mState = new TourState();

    /**
     * Default callback for stop-level tasks built here (arrived, loading, unloading, departure).
     * It maps the new task state to the matching ack code held in the TaskContext and sends it
     * with a document built from the context, with no AppState. States not listed in the switch
     * send nothing. The return value is the tour id the UI should refresh.
     */
    TaskStatusChangeCallback mTaskStatusChangeCallback = new TaskStatusChangeCallback() {
        @Override
        public int onStatusChange(final TaskContext taskContext, final int newState) {
            switch (newState) {
                case Task.State.STARTED:
                    // String.valueOf turns a zero ack code into "0", which sendAllMissingAcks
                    // treats as nothing to send; the codes come from the TaskContext constructor
                    // arguments in the stop builders.
                    sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackStarted),
                            taskContext.createAckDocument(newState), null);
                    break;

                case Task.State.COMPLETED:
                    sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted),
                            taskContext.createAckDocument(newState), null);
                    break;

                // Arrived, loading, unloading and departure contexts are all built with 0 as their
                // suspended code, so suspending one of them sends no ack.
                case Task.State.SUSPENDED:
                    sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackSuspended),
                            taskContext.createAckDocument(newState), null);
                    break;

                case Task.State.COMPLETED_WITH_ERRORS:
                    sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackErrors),
                            taskContext.createAckDocument(newState), null);
                    break;
            }
            // Tour-scope tasks carry the tour id itself as jobID.
            if (taskContext.isTourTask) {
                return (int) taskContext.jobID;
            } else {
                // Stop tasks look up the StopContext stored under their job id and parse its
                // tourID string; the stop builders register that context in the same build pass as
                // the tasks.
                return Integer.valueOf(mState.stopContexts.get(String.valueOf(taskContext.jobID)).tourID);
            }
        }
    };

    /**
     * Runs when the driver acts on a stop. START, REJECT and COMPLETE send the fixed codes "1",
     * "2" and "15" with the matching TourStop.State name as AppState and no document.
     * REPORT_PROBLEM sends "16" with a document built from the stop's problem checklist and
     * AppState ERRORS. Any other action sends nothing. The stop's tourID string is always parsed
     * and returned.
     */
    protected StopStatusChangeCallback mStopStatusChangeCallback = new StopStatusChangeCallback() {

        @Override
        public int onStatusChange(final StopContext stopContext, final TourStop.Action action,
                                  TransactionManager mgr, IAppEventSender eventDest) {
            String jobID = String.valueOf(stopContext.jobID);
            if (action == TourStop.Action.START) {
                sendAllMissingAcks(jobID, "1", null,
                        TourStop.State.STARTED.name());
            } else if (action == TourStop.Action.REJECT) {
                sendAllMissingAcks(jobID, "2", null,
                        TourStop.State.REJECTED.name());
            } else if (action == TourStop.Action.COMPLETE) {
                sendAllMissingAcks(jobID, "15", null,
                        TourStop.State.COMPLETED.name());
            } else if (action == TourStop.Action.REPORT_PROBLEM) {
                // The problem checklist comes from createProblemChecklist, set on the context by
                // the stop builder.
                ArrayList<ChecklistItem> checklist = stopContext.getProblemChecklist();
                // Both other list arguments are null, so whatever status 0 matches in the
                // formatter, the checklist passed first is used; an empty or null checklist gives
                // a null document.
                sendAllMissingAcks(jobID, "16", mAckDocumentFormatter
                        .createAckDocument(0, checklist, null, null), TourStop.State.ERRORS.name());
            }

            return Integer.valueOf(stopContext.tourID);
        }
    };


    /**
     * Builds the "Doc" list attached to an ack from checklist values. The status picks the list,
     * the items are written in order under fixed keys, and the result is null when the chosen list
     * is null or empty; callers pass that null on as the job document.
     */
    AckDocumentFormatter mAckDocumentFormatter = new AckDocumentFormatter() {

        @Override
        public FvDataList createAckDocument(final int status, ArrayList<ChecklistItem> checkList,
                                            ArrayList<ChecklistItem> problemChecklist,
                                            ArrayList<ChecklistItem> startChecklist) {
            // A fresh list per call, so documents are never shared between acks.
            FvDataList doc = new FvDataList("Doc");

            ArrayList<ChecklistItem> checkList2Use = checkList;
            // Same choice as pickChecklist2Use: STARTED prefers startChecklist,
            // COMPLETED_WITH_ERRORS prefers problemChecklist, and any other status, or a null
            // preferred list, keeps checkList.
            switch (status) {
                case Task.State.COMPLETED:
                    break;

                case Task.State.STARTED:
                    if (startChecklist != null) {
                        checkList2Use = startChecklist;
                    }
                    break;

                case Task.State.COMPLETED_WITH_ERRORS:
                    if (problemChecklist != null) {
                        // take the problem checklist
                        checkList2Use = problemChecklist;
                    }
                    break;
            }

            if (checkList2Use != null && !checkList2Use.isEmpty()) {

                // Keys are given out by position, one per item. Example: three items produce
                // "170", "171" and "172"; an eighth item finds nItemKeyIdx at 7, equal to the
                // array length, and is left out.
                String[] itemKey = new String[]{"170", "171", "172", "174", "175", "177", "179"};

                int nItemKeyIdx = 0;
                for (ChecklistItem item : checkList2Use) {
                    String value = item.getValue();
                    // A DROPDOWN value is a comma-separated option list; the last option ending in
                    // * is sent without the star, e.g. "a,b*,c" gives "b". With no starred option
                    // the whole raw list string is sent.
                    if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
                        // look for item marked with *
                        String[] listItem = item.getValue().split(",");
                        for (String s : listItem) {
                            if (s.endsWith("*")) {
                                value = s.substring(0, s.length() - 1);
                            }
                        }
                    }

                    // The key index only advances when an item is written, so items and keys stay
                    // paired in order.
                    if (nItemKeyIdx < itemKey.length) {
                        // A null value becomes an empty string, so every key that is used is still
                        // present in the document.
                        if (value == null) {
                            value = "";
                        }
                        doc.insertItem(new FvDataString(itemKey[nItemKeyIdx++], value));
                    }
                }
            } else {
                doc = null;
            }

            return doc;
        }
    };

    AckDocumentParser mAckDocumentParser = new AckDocumentParser() {

        @Override
        public void parseAckDocument(FvDataList doc, ArrayList<ChecklistItem> checklist) {
            if (null == doc) {
                return;
            }
            int nItemKeyIdx = 0;
            // Four keys only; items from the fifth on are left as they are.
            String[] itemKey = new String[]{"170", "171", "172", "174"};
            for (ChecklistItem item : checklist) {
                // handle dropdownItem
                IFvData fvData = null;
                if (nItemKeyIdx < itemKey.length) {
                    fvData = doc.getItem(itemKey[nItemKeyIdx++]);
                    // An item whose key is missing from the document keeps its current value.
                    if (fvData != null) {
                        String value = fvData.getValue();
                        // For a DROPDOWN item the stored value is the option list, and the star is
                        // moved to the option equal to the document value, e.g. list "a*,b,c" with
                        // value "b" becomes "a,b*,c". A value that matches no option leaves every
                        // option unstarred.
                        if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN) {

                            String[] listItem = item.getValue().split(",");
                            for (int i = 0; i < listItem.length; i++) {
                                if (listItem[i].endsWith("*"))
                                    listItem[i] = listItem[i].substring(0, listItem[i].length() - 1);
                                if (listItem[i].equals(value))
                                    listItem[i] = listItem[i] + "*";
                            }
                            // Options are rejoined with commas, so the stored format is kept for
                            // later edits and formatting.
                            value = TextUtils.join(",", listItem);
                        }
                        item.setValue(value);
                    }
                }
            }
        }
    };

    /**
     * Returns the list an ack document should be built from: STARTED prefers startChecklist,
     * COMPLETED_WITH_ERRORS prefers problemChecklist, and any other status, or a null preferred
     * list, falls back to checkList.
     */
    protected ArrayList<ChecklistItem> pickChecklist2Use(ArrayList<ChecklistItem> checkList,
                                                         ArrayList<ChecklistItem> startChecklist,
                                                         ArrayList<ChecklistItem> problemChecklist, int status) {
        ArrayList<ChecklistItem> checkList2Use = checkList;
        switch (status) {
            case Task.State.COMPLETED:
                break;

            case Task.State.STARTED:
                if (startChecklist != null) {
                    checkList2Use = startChecklist;
                }
                break;

            case Task.State.COMPLETED_WITH_ERRORS:
                if (problemChecklist != null) {
                    // take the problem checklist
                    checkList2Use = problemChecklist;
                }
                break;
        }
        return checkList2Use;
    }

    /**
     * Hook for subclasses. Here each call builds a new four-item text checklist, so stops do not
     * share checklist objects.
     */
    protected ArrayList<ChecklistItem> createProblemChecklist() {
        // create problem checklist
        return createChecklistWithFourItems();
    }

    /**
     * Wraps a tour head document in a JobContainer with ClassID "1". The job id serves as UniqueID
     * and OrderID, ItemNo comes from key "160" of doc, the OrderId, ApplId and GATSCtx items of
     * ctxDoc go into DocContext, and all of doc is inserted under Doc. ctxDoc and doc must not be
     * null.
     */
    @Override
    public FvDataList getJobContainerTourHead(FvDataList ctxDoc, long jobID, FvDataList doc) {
        FvDataList jobContainer = new FvDataList.Builder("JobContainer")
                .insertList(new FvDataList.Builder("Catalog")
                        .insertList(new FvDataList.Builder("CatalogItem")
                                .insertString("UniqueID", String.valueOf(jobID))
                                .insertString("Type", "Job_Partial")
                                .insertLong("Version", 1)))
                .insertList(new FvDataList.Builder("Items")
                        .insertList(new FvDataList.Builder("JobItem")
                                .insertString("UniqueID", String.valueOf(jobID))
                                .insertString("ClassID", "1")
                                .insertString("OrderID", String.valueOf(jobID))
                                .insertString("ItemNo", doc.getValueAsString("160", ""))
                                .insertString("AckUri", "fleetdev://")
                                .insertList(new FvDataList("DocContext")
                                        .insertItem(ctxDoc.getItem("OrderId"))
                                        .insertItem(ctxDoc.getItem("ApplId"))
                                        .insertItem(ctxDoc.getItem("GATSCtx")))
                                .insertList(new FvDataList("Doc").insertAll(doc)))).toFvList();

        // The start date is optional: any failure in parsing or lookup is traced as a warning and
        // the container is returned without StartDateTime. An empty value at key "166" fails to
        // parse and takes that path.
        try {
            // The source text must match dd.MM.yyyy HH:mm:ss; SimpleDateFormat is built per call
            // because instances are not thread-safe.
            SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);
            Date d = fmt.parse(doc.getValueAsString("166", ""));
            FvDataList jobItem = jobContainer.findItemOrThrow("Items/JobItem", FvDataList.class);
            // Added after the builder has finished because it depends on the parse; the JobItem is
            // found again by the path Items/JobItem in the finished container.
            jobItem.insertItem(new FvDataString("StartDateTime", DateTimeUtils.formatMachineReadableDateTime(d)));
        } catch (Exception e) {
            Trace.w(TAG, "Could not parse tour date", e);
        }

        return jobContainer;
    }

    /**
     * Stop variant with ClassID "2". ItemNo and AuftragNr1 come from key "164", SeqNo from "160",
     * JobtypID from "27_44", and RefItemNo from "162", with RefClassID "1", the ClassID that
     * getJobContainerTourHead uses. A missing key becomes an empty string.
     */
    @Override
    public FvDataList getJobContainerTourStop(FvDataList ctxDoc, long jobID, FvDataList doc) {

        String strOrderID = String.valueOf(jobID);
        String strRefItemNo = doc.getValueAsString("162", "");
        String strItemNo = doc.getValueAsString("164", "");

        return new FvDataList.Builder("JobContainer")
                .insertList(new FvDataList.Builder("Catalog")
                        .insertList(new FvDataList.Builder("CatalogItem")
                                .insertString("UniqueID", String.valueOf(jobID))
                                .insertString("AuftragNr1", strItemNo)
                                .insertString("Type", "Job_Partial")
                                .insertLong("Version", 1)))
                .insertList(new FvDataList.Builder("Items")
                        .insertList(new FvDataList.Builder("JobItem")
                                .insertString("UniqueID", strOrderID)
                                .insertString("JobtypID", doc.getValueAsString("27_44", ""))
                                .insertString("ClassID", "2")
                                .insertString("OrderID", strOrderID)
                                .insertString("ItemNo", doc.getValueAsString("164", ""))
                                .insertString("SeqNo", doc.getValueAsString("160", ""))
                                .insertString("RefItemNo", strRefItemNo)
                                .insertString("RefClassID", "1")
                                .insertString("AckUri", "fleetdev://")
                                .insertList(new FvDataList("DocContext")
                                        .insertItem(ctxDoc.getItem("OrderId"))
                                        .insertItem(ctxDoc.getItem("ApplId"))
                                        .insertItem(ctxDoc.getItem("GATSCtx")))
                                .insertList(new FvDataList("Doc").insertAll(doc))))
                .toFvList();
    }

    /**
     * Shipment variant with ClassID "3". UniqueID comes from strOrderID while OrderID is the job
     * id; ItemNo comes from key "165", and the caller supplies RefItemNo with RefClassID "2", the
     * ClassID used for stop containers.
     */
    @Override
    public FvDataList getJobContainerShipment(FvDataList ctxDoc,
                                              long jobID,
                                              String refItemNo,
                                              FvDataList doc,
                                              String strOrderID) {
        return new FvDataList.Builder("JobContainer")
                .insertList(new FvDataList.Builder("Catalog")
                        .insertList(new FvDataList.Builder("CatalogItem")
                                .insertString("UniqueID", strOrderID)
                                .insertString("Type", "Job_Partial")
                                .insertLong("Version", 1)))
                .insertList(new FvDataList.Builder("Items")
                        .insertList(new FvDataList.Builder("JobItem")
                                .insertString("UniqueID", strOrderID)
                                .insertString("ClassID", "3")
                                .insertString("OrderID", String.valueOf(jobID))
                                .insertString("ItemNo", doc.getValueAsString("165", ""))
                                .insertString("RefItemNo", refItemNo)
                                .insertString("RefClassID", "2")
                                .insertString("AckUri", "fleetdev://")
                                .insertList(new FvDataList("DocContext")
                                        .insertItem(ctxDoc.getItem("OrderId"))
                                        .insertItem(ctxDoc.getItem("ApplId"))
                                        .insertItem(ctxDoc.getItem("GATSCtx")))
                                .insertList(new FvDataList("Doc").insertAll(doc))))
                .toFvList();
    }

    /**
     * Id "-1" marks the virtual collection of jobs outside any tour and maps to JobModel; every
     * other id maps to TourModel. createTour compares the incoming ViewName with these results to
     * decide how to read the bindings.
     */
    @Override
    public String getTourViewName(String tourId) {
        switch (tourId) {
            case "-1":
                return "JobModel";

            default:
                return "TourModel";
        }
    }

    @Override
    public String getTourListViewName() {
        return "TourList";
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * This renderer offers no alarm validity view; the three alarm getters and renderAlarmValidity
     * return null.
     */
    @Override
    public String getAlarmValidityViewName() {
        return null;
    }

    @Override
    public String[] getAlarmValidityCategoryNames() {
        return null;
    }

    @Override
    public String[] getAlarmValidityCategoryRefIds() {
        return null;
    }

    /**
     * The first entry is always the virtual tour "-1", so the result is never empty, even for null
     * bindings. After it, every list entry under ViewBindings/JobList/Model that has an ItemNo
     * string becomes a ListItem. Its id is the entry's feature name, and it carries AppState and
     * StateID, a name built from ItemNo and Doc/188, and a token map of its Doc items.
     */
    @Override
    public ArrayList<ListItem> createTourList(FvDataList viewBindings) {
        ArrayList<ListItem> result = new ArrayList<>();

        // new dummy to handle remaining jobs that are not part of a tour
        result.add(ListItem.createDummy("-1", mContext.getString(R.string.jobs), null));

        // the joblist carries the real tours
        FvDataList jobList = null;
        if (viewBindings != null) {
            jobList = viewBindings.findItem("ViewBindings/JobList/Model", FvDataList.class);
        }
        if (jobList != null) {
            Iterator<IFvData> iter = jobList.iterator();
            while (iter.hasNext()) {
                IFvData next = iter.next();
                // Non-list entries in the model are skipped.
                if (!(next instanceof FvDataList)) {
                    continue;
                }
                FvDataList tourTp = (FvDataList) next;
                // it is a tour with jobs, if it has an ItemNo
                FvDataString itemNo = tourTp.getItem("ItemNo", FvDataString.class);
                // Entries without ItemNo are not treated as tours and produce no list item.
                if (itemNo != null) {
                    ListItem curItem = new ListItem();
                    // The feature name is the tour id used by createTour, disableTourStart and
                    // onStatusChange, so it must hold a number for those parses.
                    curItem.setUniqueId(next.getFeature());
                    curItem.setAppState(tourTp.getValueAsString("AppState", ""));
                    curItem.setState(tourTp.getValueAsString("StateID", ""));
                    curItem.setDescription(createTourName(tourTp, "Doc", "ItemNo"));
                    // May be null when the entry has no Doc list; the list item then gets null
                    // tokens.
                    Map<String, String> tokens = createTokenMap(tourTp);
                    curItem.setTokens(tokens);
                    result.add(curItem);
                }
            }
        }

        return result;
    }

    /**
     * Maps each item of the tour's Doc list from its feature name to its value; duplicate names
     * keep the last value. If Doc is missing or any item fails, the whole map is null rather than
     * partial.
     */
    Map<String, String> createTokenMap(FvDataList tourTp) {
        Map<String, String> result = null;
        try {
            result = new HashMap<>();
            FvDataList tp = tourTp.getItemOrThrow("Doc", FvDataList.class);
            Iterator<IFvData> iter = tp.iterator();
            while (iter.hasNext()) {
                IFvData nextToken = iter.next();
                result.put(nextToken.getFeature(), nextToken.getValue());
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Button label hooks get the job type so subclasses can vary the texts. Here the arrive and
     * problem labels are fixed and the reject label is 0, the value this class also uses to clear
     * a string resource.
     */
    public int getArrivedButtonTxtStringResource(int jobtypID) {
        return R.string.tourstop_label_accept;
    }

    public int getRejectButtonTxtStringResource(int jobtypID) {
        return 0;
    }

    public int getProblemButtonTxtStringResource(int jobtypID) {
        return R.string.tourstop_label_problem;
    }

    /**
     * Builds the Tour described by viewBindings. ViewName JobModel gives the virtual tour "-1",
     * whose stops are the job-list entries themselves. ViewName TourModel takes the first job-list
     * entry as the tour head and its SubItems as the stops. Any other view leaves the job list
     * null, so no stops are built. An unexpected exception is traced and gives null, as does an
     * EmptyModel TourModel.
     */
    @Override
    public Tour createTour(FvDataList viewBindings, ArrayList<ListItem> tourList) {
        Tour result = null;
        try {
            result = new Tour();
            // Attention: this decides, which view is used to parse the document
            String viewName = viewBindings.getValueAsString("ViewName", "");
            // Only the exact string "true" counts as an empty model.
            boolean bEmpty = viewBindings.getValueAsString("EmptyModel", "false").equals("true");
            // the joblist carries the real tours
            FvDataList jobList = viewBindings.findItem("ViewBindings/JobList/Model", FvDataList.class);
            // A missing ack history is replaced by an empty list, so every job and task derives
            // its state from an empty set of sent acks.
            FvDataList ackHistory;
            try {
                ackHistory = viewBindings.findItemOrThrow("ViewBindings/History/AckHistory", FvDataList.class);
            } catch (Exception ignored) {
                ackHistory = new FvDataList("Empty");
            }

            // a real tour that is not open gets an end tour task
            Task endTourTask = null;
            // Fields for tour
            int tourState = 0;
            // Default app state for a real tour whose head carries no tourAppState.
            String tourAppState = TourAppState.OPEN.name();
            Date startPlanned = null;

            boolean isVirtualTour = false;
            // tour
            if (viewName.equals(getTourViewName("-1"))) {
                // The virtual tour has no item number and takes the localized jobs text as its
                // name.
                result.setUniqueId("-1");
                result.setTourItemNo("");
                result.setName(mContext.getString(R.string.jobs));
                // virtual tour that collects all jobs that are not part of a tour
                isVirtualTour = true;
            } else if (viewName.equals("TourModel")) {
                if (bEmpty) {
                    Trace.w(TAG, "requested unavailable tour");
                    return null;
                }
                // this relates to a real tour
                try {
                    // The tour head is the first job-list entry. A missing job list or a non-list
                    // first entry throws into the catch below, which clears jobList so the tour is
                    // built without stops.
                    FvDataList jobTp = (FvDataList) jobList.getItemAt(0);
                    result.setUniqueId(jobTp.getFeature());
                    result.setName(createTourName(jobTp, "DocTour", "tourItemNo"));
                    result.setTourItemNo(jobTp.getValueAsString("tourItemNo", ""));
                    // Must be a TourAppState name, because TourAppState.valueOf below throws
                    // otherwise and the whole tour comes back null.
                    tourAppState = jobTp.getValueAsString("tourAppState", tourAppState);
                    // From here on jobList holds the tour's stops, the head's SubItems.
                    jobList = jobTp.getItem("SubItems", FvDataList.class);
                    try {
                        // A missing or non-numeric tourStateID is traced and leaves tourState at
                        // 0.
                        tourState = Integer.valueOf(jobTp.getValueAsString("tourStateID", "0"));
                    } catch (Exception e) {
                        Trace.e(TAG, "Could not get tour state", e);
                    }
                    try {
                        startPlanned = DateTimeUtils.parseMachineReadableDateTime(jobTp
                                .getValueAsString("tourStartDateTime", ""));
                    } catch (Exception e) {
                        Trace.e(TAG, "Could not get tour start date", e);
                    }
                } catch (Exception e) {
                    Trace.e(TAG, "Unexpected Exception", e);
                    jobList = null;
                }
            } else {
                // Unknown view names build no stops.
                jobList = null;
            }

            ArrayList<Task> tourTasks = new ArrayList<>();
            ArrayList<TourStop> tourStops = new ArrayList<>();

            // sortOrder starts at 1 and only advances for stops actually built, so skipped jobs
            // leave no gaps in the numbering.
            int sortOrder = 1;
            if (jobList != null) {
                // create a stop for each job
                for (IFvData jobAny : jobList) {
                    if (!(jobAny instanceof FvDataList)) {
                        continue;
                    }
                    FvDataList jobTp = (FvDataList) jobAny;
                    String strJobType = jobTp.getValueAsString("tpJobtypID", "");
                    // Ack history items are keyed by the job's feature name; a job with none gets
                    // a null item, which getAcksThatAreAlreadySent turns into an empty set.
                    FvDataList ackHistoryItem = ackHistory.getItem(jobTp.getFeature(), FvDataList.class);
                    try {
                        // A non-numeric tpJobtypID throws NumberFormatException, caught below, so
                        // that job is traced and skipped. Only job types 2, 20 and 21 build stops;
                        // other types give null and are traced as unknown.
                        TourStop stop = createTourStopForJobtyp(Integer.valueOf(strJobType), sortOrder, jobTp,
                                ackHistoryItem, result.getUniqueId());
                        if (stop != null) {
                            // The label hooks are asked per stop so a subclass can vary them by
                            // job type.
                            stop.arrivedButtonTxtStrRes = getArrivedButtonTxtStringResource(Integer.valueOf(strJobType));
                            stop.rejectedButtonTxtStrRes = getRejectButtonTxtStringResource(Integer.valueOf(strJobType));
                            stop.problemButtonTxtStrRes = getProblemButtonTxtStringResource(Integer.valueOf(strJobType));
                            sortOrder++;
                            tourStops.add(stop);
                        } else {
                            Trace.w(TAG, "Unknown jobtyp: " + strJobType + " in stop:" + jobTp);
                        }
                    } catch (Exception e) {
                        Trace.e(TAG, "Unable to create stop for: " + jobTp.toString(), e);
                    }
                }
            }

            // The virtual tour gets UI status 100, the value getUiStatus gives STARTED, ack state
            // 1 and no TourContext, so tour status changes for id "-1" send no acks.
            if (isVirtualTour) {
                result.setStatus(100);
                result.setAckState(1);
                result.setAckStateText(null);
            } else {
                // Registered under the tour id so onStatusChange can find its ack codes and
                // tourIdText when the tour is started or rejected. The tour id must parse as an
                // integer or the tour comes back null.
                TourContext tourContext = new TourContext(
                        Integer.valueOf(result.getUniqueId()), 1,
                        15, 16, result.getName(),
                        2);
                mState.tourContexts.put(String.valueOf(tourContext.jobID), tourContext);

                // addTourTasks
                final TourAppState appState = TourAppState.valueOf(tourAppState);
                // The UI status, ack state and state text are all derived from the same app state,
                // or from tourStateID for the ack state.
                result.setStatus(getUiStatus(appState));
                result.setAckState(tourState);
                result.setAckStateText(getAckStateTextFromAppState(appState));
                result.setStartPlanned(startPlanned);
                result.setEndPlanned(startPlanned); // use start as end

                // createAddTourTasks is a hook that returns null here; it receives the tour's own
                // entry in the ack history, keyed by the tour id.
                ArrayList<Task> addTourTasks = createAddTourTasks(appState, result,
                        ackHistory.getItem(result.getUniqueId(), FvDataList.class));
                result.setAddTourTasks(addTourTasks);
                // Only a tour that is not OPEN gets an end-tour task. Its context uses the codes
                // 0, 15, 0 and 16, and its callback sends 15 on COMPLETED and 16 on
                // COMPLETED_WITH_ERRORS with the matching TourAppState name as AppState; other
                // states send nothing.
                if (appState != TourAppState.OPEN) {
                    // add a task to end the tour
                    TaskContext taskContext = new TaskContext(mState, "TourEnd",
                            Long.valueOf(result.getUniqueId()), new TaskStatusChangeCallback() {

                        @Override
                        public int onStatusChange(final TaskContext context, final int newState) {
                            switch (newState) {

                                case Task.State.COMPLETED:
                                    sendAllMissingAcks(String.valueOf(context.jobID),
                                            String.valueOf(context.ackCompleted), context.createAckDocument(newState),
                                            TourAppState.COMPLETED.name());
                                    break;

                                case Task.State.COMPLETED_WITH_ERRORS:
                                    sendAllMissingAcks(String.valueOf(context.jobID),
                                            String.valueOf(context.ackErrors), context.createAckDocument(newState),
                                            TourAppState.COMPLETED_WITH_ERRORS.name());
                                    break;
                            }
                            return (int) context.jobID;
                        }

                    }, 0, 15, 0,
                            16, mAckDocumentFormatter);

                    // isTourTask makes onStatusChange clear the current tour and stop signals when
                    // this task finishes, and makes the callbacks return the tour id itself.
                    taskContext.isTourTask = true;
                    // Registered by task id so onStatusChange and handleChecklistItem can find
                    // this context.
                    mState.taskContexts.put(taskContext.getTaskId(), taskContext);
                    endTourTask = new Task();
                    endTourTask.setUniqueId(taskContext.getTaskId());
                    endTourTask.setCompulsory(false);
                    endTourTask.setMode(Task.Mode.CONFIRM_COMPLETE);
                    endTourTask.setName(mContext.getString(R.string.tours_endtour));
                    endTourTask.setNote("");
                    // The pre-increment moves past the last stop's number, so the end task sorts
                    // after all stops. Example: with three stops sortOrder is 4 after the loop and
                    // the task gets 5.
                    endTourTask.setSortOrder(++sortOrder);
                    endTourTask.setType(9);
                    tourTasks.add(endTourTask);
                    // A finished tour shows the end task in the same finished state with problems
                    // suppressed. For any other non-OPEN state, such as STARTED or REJECTED, the
                    // task is OPEN and problem reporting follows suppressTourProblems.
                    if (appState == TourAppState.COMPLETED) {
                        endTourTask.setSuppressProblems(true);
                        endTourTask.setState(Task.State.COMPLETED);
                    } else if (appState == TourAppState.COMPLETED_WITH_ERRORS) {
                        endTourTask.setState(Task.State.COMPLETED_WITH_ERRORS);
                        endTourTask.setSuppressProblems(true);
                    } else {
                        endTourTask.setState(Task.State.OPEN);
                        if (suppressTourProblems()) {
                            endTourTask.setSuppressProblems(true);
                        } else {
                            endTourTask.setSuppressProblems(false);
                        }
                    }
                }
            }

            // Stops and tasks must be set before disableTourTask, which reads them from the tour.
            result.setStops(tourStops);
            result.setTasks(tourTasks);
            // handle Tour End
            if (endTourTask != null) {
                // With both flags false the stop checks are skipped. The tour task list holds only
                // the end task itself, which is skipped, so only a started add-tour task can
                // disable it here.
                disableTourTask(endTourTask, result, false, false);
            }

            result.setShipments(new ArrayList<>());

            // The earliest start lies 1,000,000 ms, that is 16 minutes 40 seconds, before the
            // current time.
            result.setStartEarliest(new Date(System.currentTimeMillis() - 1000000));

            // Run last so the tour id set above is available for the comparison.
            disableTourStart(result, tourList);

        } catch (Exception e) {
            Trace.e(TAG, "Unexpected Exception", e);
            result = null;
        }
        return result;
    }

    /**
     * Always clears the disabled flag first. Then, if only one active tour is allowed, it disables
     * starting this tour when the list holds another real tour (id 0 or above) whose AppState is
     * STARTED. Here allowMoreThan1ActiveTour returns true, so the check only runs in subclasses
     * that change it. Ids must parse as integers.
     */
    @Override
    public void disableTourStart(Tour tour, ArrayList<ListItem> tourList) {
        tour.setStartDisabled(false);
        tour.setStartDisabledStrRes(0);

        // we check if another tour is started and disable the start of this tour
        if (!allowMoreThan1ActiveTour() && (tourList != null)) {
            // Parsed once outside the loop for the comparison with each list item.
            int iCurrentTourId = Integer.valueOf(tour.getUniqueId());
            for (ListItem item : tourList) {
                int iItemTourId = Integer.valueOf(item.getUniqueId());
                // check against current list and exclude tour ids not valid (-1 = virtual tour)
                if ((iItemTourId >= 0)
                        && (iItemTourId != iCurrentTourId)
                        && TourAppState.STARTED.toString().equals(item.getAppState())) {
                    tour.setStartDisabled(true);
                    tour.setStartDisabledStrRes(R.string.only1activetourallowed);
                    return;
                }
            }
        }
    }

    /**
     * Decides whether the driver may act on a tour-level task; null arguments and finished tasks
     * are left untouched. Checks run in order and the first hit disables the task with its reason:
     * stop conditions per the flags, then any other add-tour or tour task in a start-confirming
     * mode that is STARTED. If every check passes, the task is enabled again and its reason
     * cleared.
     */
    @Override
    public void disableTourTask(Task task, Tour tour, boolean needOneConfirmedProblemTask,
                                boolean needOneStartedTask) {
        // if already completed or completed with errors, nothing to check
        if ((task != null) && (tour != null) && (task.getState() != Task.State.COMPLETED)
                && (task.getState() != Task.State.COMPLETED_WITH_ERRORS)) {
            // A tour without a stop list skips the stop checks but still checks running tasks.
            ArrayList<TourStop> stops = tour.getStops();
            if ((stops != null)) {
                if ((needOneConfirmedProblemTask || needOneStartedTask)) {
                    for (TourStop s : stops) {
                        // Disables the task while any stop is outside COMPLETED, ERRORS and
                        // DELETED; one OPEN stop among ten completed ones is enough.
                        if (needOneConfirmedProblemTask && (s.getState() != TourStop.State.COMPLETED)
                                && (s.getState() != TourStop.State.ERRORS) && (s.getState() != TourStop.State.DELETED)) {

                            task.setTaskDisabled(true);
                            task.setTaskDisabledStrRes(R.string.gh_completestops_note);
                            return;
                        }
                        // Disables the task as long as some stop is STARTED.
                        if (needOneStartedTask && (s.getState() == TourStop.State.STARTED)) {
                            task.setTaskDisabled(true);
                            task.setTaskDisabledStrRes(R.string.gh_completeactivestop_note);
                            return;
                        }
                    }
                }
            }
            // check the additional tour tasks for running ones
            ArrayList<Task> addTourTasks = tour.getAddTourTasks();
            if ((addTourTasks != null) && (addTourTasks.size() > 0)) {
                for (Task t : addTourTasks) {
                    // Identity comparison skips the task being checked, so a started task cannot
                    // disable itself.
                    if (t == task)
                        continue;
                    if ((((t.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE) ||
                         (t.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE)) &&
                            (t.getState() == Task.State.STARTED))) {
                        task.setTaskDisabled(true);
                        task.setTaskDisabledStrRes(R.string.tour_finish_open_tasks);
                        return;
                    }
                }
            }
            // check the tour tasks for running ones
            ArrayList<Task> tasks = tour.getTasks();
            if ((tasks != null) && (tasks.size() > 0)) {
                for (Task t : tasks) {
                    if (t == task)
                        continue;
                    if ((((t.getMode() == Task.Mode.CONFIRM_START_AND_COMPLETE) ||
                         (t.getMode() == Task.Mode.CONFIRM_START_BREAK_AND_COMPLETE)) &&
                            (t.getState() == Task.State.STARTED))) {
                        task.setTaskDisabled(true);
                        task.setTaskDisabledStrRes(R.string.tour_finish_open_tasks);
                        return;
                    }
                }
            }
            // Reached only when no check matched, so an earlier disabled state is undone.
            task.setTaskDisabled(false);
            task.setTaskDisabledStrRes(0);
        }
    }

    /**
     * Maps the tour app state to a numeric UI status: STARTED gives 100, both completed states
     * give 300, REJECTED gives 400, and OPEN or any other value gives 12.
     */
    public int getUiStatus(TourAppState appState) {
        switch (appState) {
            case STARTED:
                return 100;

            case COMPLETED:
            case COMPLETED_WITH_ERRORS:
                return 300;

            case OPEN:
                return 12;

            case REJECTED:
                return 400;


            default:
                break;
        }
        return 12;
    }

    /**
     * Localized state text; a state missing from the switch shows the unknown text followed by the
     * enum name.
     */
    public String getAckStateTextFromAppState(TourAppState appState) {
        String s;
        switch (appState) {
            case OPEN:
                s = mContext.getString(R.string.tourstate_new);
                break;

            case STARTED:
                s = mContext.getString(R.string.tourstate_started);
                break;

            case COMPLETED:
                s = mContext.getString(R.string.tourstate_done);
                break;

            case COMPLETED_WITH_ERRORS:
                s = mContext.getString(R.string.tourstate_aborted);
                break;

            case REJECTED:
                s = mContext.getString(R.string.tour_status_rejected);
                break;

            default:
                s = mContext.getString(R.string.unknown) + " " + appState;
                break;
        }
        return s;
    }

    /**
     * Entry point for UI state changes, chosen by type. For Tour, newState is numeric and the tour
     * id is returned whether or not a context exists. For Stop, newState is a TourStop.Action name
     * forwarded to the stop's callback. For Task, newState is numeric and forwarded to the task's
     * callback. Every unhandled case ends in the exception at the end.
     */
    @Override
    public int onStatusChange(String type, String id, String newState, TransactionManager tx,
                              IAppEventSender eventDest) throws Exception {
        if ("Tour".equals(type)) {
            // parseInt throws NumberFormatException for a non-numeric state, which reaches the
            // caller.
            int iNewState = Integer.parseInt(newState);
            TourContext tc = mState.tourContexts.get(id);
            if (tc != null) {
                // Starting a tour publishes its id text as the current tour; any other state with
                // a known context clears it.
                setTourIdText2DataMgr(((iNewState == 100) ? tc.tourIdText : ""));

                if (iNewState == 100) {
                    // trigger acknowledgment
                    sendAllMissingAcks(id, String.valueOf(tc.ackStarted), null,
                            TourAppState.STARTED.name());
                } else if (iNewState == 400) {
                    sendAllMissingAcks(id, String.valueOf(tc.ackRejected), null,
                            TourAppState.REJECTED.name());
                }
            }
            // Tour ids must be numeric; the virtual tour "-1" returns -1.
            return Integer.valueOf(id);
        } else if ("Stop".equals(type)) {
            // valueOf throws IllegalArgumentException for a name that is not a TourStop.Action,
            // before any lookup.
            TourStop.Action action = TourStop.Action.valueOf(newState);
            StopContext sc = mState.stopContexts.get(id);
            if ((sc != null) && (sc.statusChangeCallback != null)) {
                if ((sc.getStop() != null) && !sc.getStop().isInFinalState()) {
                    // COMPLETE and REPORT_PROBLEM end the stop, so the current-stop signal is
                    // cleared; every other action publishes this stop's id text.
                    setStopIdText2DataMgr(((action == TourStop.Action.COMPLETE) ||
                                           (action == TourStop.Action.REPORT_PROBLEM)) ? "" : sc.stopIdText);
                    // Stops already in a final state, or without a TourStop, fall through to the
                    // exception.
                    return sc.statusChangeCallback.onStatusChange(sc, action, tx, eventDest);
                }
            }
        } else if ("Task".equals(type)) {
            int iNewState = Integer.parseInt(newState);

            // Task contexts are keyed by task id, which is not the job id used for stops.
            TaskContext tc = mState.taskContexts.get(id);
            // task at tour scope ends --> clear current tour and stop
            if ((tc != null) && tc.isTourTask
                    && (iNewState == Task.State.COMPLETED || iNewState == Task.State.COMPLETED_WITH_ERRORS)) {
                // Finishing a tour-scope task clears both the current tour and the current stop,
                // before its callback runs and even if that callback is null.
                setTourIdText2DataMgr("");
                setStopIdText2DataMgr("");
            }
            if ((tc != null) && (tc.statusChangeCallback != null)) {
                return tc.statusChangeCallback.onStatusChange(tc, iNewState);
            }
        }
        // Reached for unknown types, missing or final stops, and tasks without a context or
        // callback; callers must handle it.
        throw new Exception("unhandled status change");
    }

    /**
     * Publishes the text as signal int_curTour with source StateChange; does nothing when no
     * DataMgr component is registered. Callers pass an empty string to clear it.
     */
    @Override
    public void setTourIdText2DataMgr(String tourIdText) {
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (dataMgr != null) {
            dataMgr.setSignal("int_curTour", new FvDataString(
                    "int_curTour", tourIdText), "StateChange");
        }
    }

    /**
     * Same as setTourIdText2DataMgr, for the signal int_curTourStop.
     */
    @Override
    public void setStopIdText2DataMgr(String stopIdText) {
        IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
        if (dataMgr != null) {
            dataMgr.setSignal("int_curTourStop", new FvDataString(
                    "int_curTourStop", stopIdText), "StateChange");
        }
    }

    @Override
    public boolean[] renderAlarmValidity(FvDataList alarmModel) {
        return null;
    }

    /**
     * Wraps handleChecklistItem with result state NONE; the task inside may be null when the item
     * is unknown.
     */
    @Override
    public TaskResult handleChecklistItemWithResult(DriverAction clientAction) {
        return new TaskResult(handleChecklistItem(clientAction), TaskResult.ResultState.NONE);
    }

    /**
     * Applies a driver's edit to the registered checklist item with the action's id and returns
     * the task that owns the item, so the UI can refresh it. Returns null when the item, its task
     * id or its task context is unknown; the value is still stored in the last two cases.
     */
    @Override
    public Task handleChecklistItem(DriverAction clientAction) {
        Task r = null;
        // find the checkList item in question
        ChecklistItemContext clc = mState.checkListItems.get(clientAction.getId());
        // Checklist items are looked up in mState.checkListItems by the driver action's id.
        if ((clc == null) || (clc.checklistItem == null)) {
            // if not found just return, there is really not a lot we can do.
            return r;
        }

        // make sure our check list item has the latest value
        if (clc.checklistItem.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
            // WARNING! value has a very special format
            // dropdown items are separated by a comma (,)
            // if an item is selected its string has a * appended to it "xy*"
            String[] listItem = clc.checklistItem.getValue().split(",");
            // The options are rebuilt into a new string so exactly the chosen option carries the
            // star.
            StringBuilder strDropDownTotal = new StringBuilder();
            // Example: stored "a*,b,c" with value1 "c" becomes "a,b,c*"; a value that matches no
            // option clears the selection.
            for (int i = 0; i < listItem.length; i++) {
                if (listItem[i].endsWith("*"))
                    listItem[i] = listItem[i].substring(0, listItem[i].length() - 1);
                if (listItem[i].equals(clientAction.getValue1())) listItem[i] = listItem[i] + "*";
                if (i != 0) strDropDownTotal.append(",");
                strDropDownTotal.append(listItem[i]);
            }
            // now save string
            clc.checklistItem.setValue(strDropDownTotal.toString());
        } else if (clc.checklistItem.getValueType() == ChecklistItem.ValueType.LHM_UP_DWN){
            clc.checklistItem.setValue(clientAction.getValue1());
            clc.checklistItem.setValue2(clientAction.getValue2());
        } else {
            clc.checklistItem.setValue(clientAction.getValue1());
        }

        // taskId links the item back to its TaskContext; without it the edit is stored but no task
        // is returned.
        if (clc.taskId != null) {
            TaskContext taskContext = mState.taskContexts.get(clc.taskId);
            if (taskContext != null) {
                r = taskContext.getTask();
            }
        }

        return r;
    }

    /**
     * Overload without an external event time.
     */
    void sendAllMissingAcks(String jobID, String ackStatusCheckpoint, FvDataList jobDoc, String appState) {
        sendAllMissingAcks(jobID, ackStatusCheckpoint, jobDoc, appState, null);
    }

    /**
     * Sends one MultipleAck_REQ event for jobID. It carries, in order, the intermediate acks the
     * job type needs before ackStatusCheckpoint that are not yet recorded, then the checkpoint ack
     * with its document, optional AppState and optional extEventTime. Every ack sent joins the
     * job's set in mState.ackHistory, so intermediates go out once, while the checkpoint itself is
     * sent again on every call.
     */
    void sendAllMissingAcks(String jobID, String ackStatusCheckpoint, FvDataList jobDoc, String appState, String extEventTime) {
        // don't acknowledge a non live job IDs
        if ("0".equals(jobID) || ("0".equals(ackStatusCheckpoint))) {
            return;
        }

        // The set is created on first use and stored, so later calls for the same job see what was
        // sent.
        Set<Integer> sentAcks = mState.ackHistory.get(jobID);
        if (sentAcks == null) {
            sentAcks = new HashSet<>();
            mState.ackHistory.put(jobID, sentAcks);
        }
        // first the intermediate acks that were not sent yet
        FvDataList multipleAckList = new FvDataList("AckList");
        // Intermediate acks are only added for ids that have a StopContext, since the job type is
        // read from it.
        StopContext strStopContext = mState.stopContexts.get(jobID);
        if (strStopContext != null) {
            // Example: job type 20 with sent {6} and checkpoint 15 gives the intermediate list
            // [14], so the event carries 14 and then 15.
            List<Integer> allAcks = getMissingAcksToSend(strStopContext.jobTypID,
                    Integer.valueOf(ackStatusCheckpoint), sentAcks);
            // Each intermediate is recorded as soon as it is added, in list order.
            for (int ackToSend : allAcks) {
                multipleAckList.insertItem(new FvDataList.Builder("List").insertString(
                        "JobID", jobID).insertString("Ack", String.valueOf(ackToSend)).toFvList());

                sentAcks.add(ackToSend);
            }
        }

        // now create the acknowledgment itself
        FvDataList.Builder builder = new FvDataList.Builder("List").insertString("JobID", jobID).insertString(
                "Ack", ackStatusCheckpoint).insertList(jobDoc);
        // send the latest acknowledgment state
        if (appState != null) {
            // AppState is only added for callers that pass one; task callbacks for plain stop
            // tasks pass none.
            builder.insertString("AppState", appState);
        }

        // extEventTime comes from a DocsList document produced by createTaskContextWithPictures
        // callbacks.
        if (extEventTime != null) {
            builder.insertString("extEventTime", extEventTime);
        }

        multipleAckList.insertItem(builder.toFvList());
        // Recording the checkpoint lets later checkpoints depend on it; e.g. once 9 is recorded, a
        // later 15 brings 11 along.
        sentAcks.add(Integer.valueOf(ackStatusCheckpoint));

        // All acks for this call go out together in a single event.
        Messaging.trigger(ETFMessage.subscribedMessage(0, new AppEvent("Orders",
                "Job", "MultipleAck_REQ",
                multipleAckList)));
    }


    /**
     * Only job types 20 and 21 have an ack sequence; others get an empty list. Checkpoints 9, 10
     * and 13 need 6 first. Checkpoint 15 needs 6, then 11 if 9 was sent, 5 if 10 was sent, 13 if
     * 12 was sent, then 14, in that order and each only if not yet sent. Example: sent {6, 10, 12}
     * with checkpoint 15 gives [5, 13, 14].
     */
    protected List<Integer> getMissingAcksToSend(int jobtyp, Integer ackId, Set<Integer> sentAcks) {
        ArrayList<Integer> r = new ArrayList<>();
        if ((jobtyp != 20) && (jobtyp != 21)) {
            return r;
        }

        // collect the intermediate acks that have to precede the given ack
        switch (ackId) {
            case 9:
            case 10:
            case 13:
                addIfNotAlreadySent(r, 6, sentAcks);
                break;

            case 15:
                addIfNotAlreadySent(r, 6, sentAcks);
                // The conditional intermediates depend on what the driver actually did earlier,
                // read from the sent set.
                if (sentAcks.contains(9)) {
                    addIfNotAlreadySent(r, 11, sentAcks);
                }
                if (sentAcks.contains(10)) {
                    addIfNotAlreadySent(r, 5, sentAcks);
                }
                if (sentAcks.contains(12)) {
                    addIfNotAlreadySent(r, 13, sentAcks);
                }
                addIfNotAlreadySent(r, 14, sentAcks);
                break;
        }

        return r;
    }

    /**
     * Appends intermedAck unless the set already holds it; the set itself is not changed here,
     * since sendAllMissingAcks records what it sends.
     */
    protected void addIfNotAlreadySent(List<Integer> r, int intermedAck, Set<Integer> sentAcks) {
        if (!sentAcks.contains(intermedAck)) {
            r.add(intermedAck);
        }
    }

    /**
     * Chooses the builder for job type 2, 20 or 21; any other type gives null, which createTour
     * traces as unknown. Subclasses can override it to add types.
     */
    protected TourStop createTourStopForJobtyp(int jobtyp, int sortOrder, FvDataList jobTp, FvDataList historyAck, String tourID)
            throws FvDataException {
        TourStop result = null;
        switch (jobtyp) {
            case 2:
                result = createTourStopForJobtyp2(sortOrder, jobTp, historyAck, tourID);
                break;

            case 20:
                result = createTourStopForJobtyp20(sortOrder, jobTp, historyAck, tourID);
                break;

            case 21:
                result = createTourStopForJobtyp21(sortOrder, jobTp, historyAck, tourID);
                break;
        }
        return result;

    }

    /**
     * Builds a stop for job type 2. It shows no tasks, yet still registers an arrived TaskContext
     * and records the job's sent acks. Address and contact come from the same DocTp keys as type
     * 21, but the item number is the raw tpItemNo rather than the result of createStopName. A
     * missing tpStateID throws, and createTour skips the job.
     */
    private TourStop createTourStopForJobtyp2(int sortOrder, FvDataList jobTp, FvDataList historyAck, String tourID)
            throws FvDataException {
        Date empty = null;
        // jobs 2
        String strJobID = jobTp.getFeature();
        String strJobState = jobTp.getItemOrThrow("tpStateID").getValue();
        String appState = jobTp.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        Set<Integer> acksThatAreAlreadySent = getAcksThatAreAlreadySent(historyAck);
        // The job's sent-ack set is replaced by what the ack history lists, so rebuilding a tour
        // resets local ack tracking for this job.
        mState.ackHistory.put(strJobID, acksThatAreAlreadySent);

        ArrayList<Task> stopTasks = new ArrayList<>();
        // registers the arrived task context, the task itself is not shown for this stop
        createTaskArrived(strJobID, acksThatAreAlreadySent);

        // work on the DocTp part of the job
        String strItemNo = jobTp.findValueAsString("tpItemNo", "n/a");
        // start with the tp-data
        String strClientNo = jobTp.findValueAsString("DocTp/165", "n/a");
        // Each missing field defaults to "n/a", except the instructions, which default to an empty
        // string.
        String strPhoneClient = jobTp.findValueAsString("DocTp/27_37", "n/a");
        String strAddrClient = jobTp.findValueAsString("DocTp/166", "n/a");
        String strPLZShipmentAddr = jobTp.findValueAsString("DocTp/170", "n/a");
        String strCountryShipmentAddr = jobTp.findValueAsString("DocTp/168", "n/a");
        String strShipmentAddr = jobTp.findValueAsString("DocTp/169", "n/a");
        String strPIC = jobTp.findValueAsString("DocTp/27_36", "n/a");
        String strEarliest = jobTp.findValueAsString("DocTp/190", "n/a");
        String strLatest = jobTp.findValueAsString("DocTp/27_50", "n/a");
        String strInstructions = jobTp.findValueAsString("DocTp/182", "");
        StringBuilder strNoteHTML = new StringBuilder();
        // Dynamic values are HTML-escaped before they are inserted and newlines in the
        // instructions become <br>, so the note stays well-formed HTML.
        strNoteHTML.append("<big><font color=\"#79bbc8\">").append(mContext.getString(R.string.contact_name))
                .append("</font></big> <br> <br>").append(TextUtils.htmlEncode(strPIC)).append("<br><br>");
        strNoteHTML.append(mContext.getString(R.string.job_scheduled_start)).append(": ")
                .append(TextUtils.htmlEncode(strEarliest)).append("<br>");
        strNoteHTML.append(mContext.getString(R.string.job_scheduled_end)).append(": ")
                .append(TextUtils.htmlEncode(strLatest)).append("<br>");
        strNoteHTML.append("<br><big><font color=\"#79bbc8\">").append(mContext.getString(R.string.job_description))
                .append("</font></big> <br> <br>").append(TextUtils.htmlEncode(strInstructions)
                .replace("\n", "<br>"));

        // Coordinates for this type come from "185" for latitude and "183" for longitude.
        Double[] lat_lng = parseLatLonFromTokens(jobTp, "DocTp/185", "DocTp/183");

        ArrayList<String> phoneNumbers = new ArrayList<>();
        // "n/a" marks a missing phone number, which is left out of the list.
        if ((strPhoneClient.length() > 0) && !"n/a".equals(strPhoneClient)) {
            phoneNumbers.add(strPhoneClient);
        }

        // Registered under the job id so onStatusChange and sendAllMissingAcks can find it; job
        // type 2 makes getMissingAcksToSend add no intermediate acks.
        StopContext strStopContext = new StopContext(mState, Long.valueOf(strJobID), tourID, 2,
                mStopStatusChangeCallback, strItemNo);
        strStopContext.setProblemCheckList(createProblemChecklist());
        mState.stopContexts.put(strJobID, strStopContext);
        TourStop stop = new TourStop();
        stop.setUniqueId(strJobID);
        stop.setStopType(mContext.getString(R.string.job_service));
        stop.setItemNo(strItemNo);
        stop.setName(strClientNo);
        stop.setStreet(strAddrClient);
        // Postcode is filled from key "169" and city from key "170".
        stop.setPostcode(strShipmentAddr);
        stop.setCity(strPLZShipmentAddr);
        stop.setCountry(strCountryShipmentAddr);
        stop.setPhoneNumbers(phoneNumbers);
        stop.setLat(lat_lng[0]);
        stop.setLng(lat_lng[1]);
        // All planned and estimated times stay null.
        stop.setArrivalPlanned(empty);
        stop.setDeparturePlanned(empty);
        stop.setArrivalEta(empty);
        stop.setDepartureEta(empty);
        stop.setNote(strInstructions);
        stop.setNoteHtml(strNoteHTML.toString());
        stop.setTasks(stopTasks);
        stop.setSortOrder(sortOrder);
        // The stop state is the tpAppState name, or OPEN for a missing or unknown name; the state
        // text comes from the numeric tpStateID.
        stop.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(strJobState));
        stop.setProblemChecklist(strStopContext.getProblemChecklist());
        strStopContext.setStop(stop);

        return stop;
    }

    /**
     * Returns a two-element array [lat, lng], both null unless both strings are present and parse.
     * A decimal comma is accepted, so "48,137" becomes 48.137. If either value fails, both are
     * reset to null, so callers never get one coordinate without the other.
     */
    Double[] parseLatLonFromTokens(FvDataList jobList, String idLat, String idLng) {
        Double[] lat_lng = new Double[2];
        // now the positional data
        String strLat = jobList.findValueAsString(idLat, "");
        String strLng = jobList.findValueAsString(idLng, "");
        // An empty or missing value on either side leaves both entries null without tracing.
        if (!StringUtils.isEmpty(strLat) && !StringUtils.isEmpty(strLng)) {
            try {
                lat_lng[0] = Double.parseDouble(strLat.replace(',', '.'));
                lat_lng[1] = Double.parseDouble(strLng.replace(',', '.'));
            } catch (Exception e) {
                Trace.e(TAG, "Could not parse lat or lon", e);
                lat_lng[0] = null;
                lat_lng[1] = null;
            }
        }
        return lat_lng;
    }

    /**
     * Builds a collection stop whose tasks are, in order, arrived, loading with arrived as its
     * predecessor, and one task per shipment sub-item. Address and contact come from a different
     * set of DocTp keys than types 2 and 21, and coordinates from "188" and "187". Job type 20
     * enables intermediate acks in getMissingAcksToSend.
     */
    private TourStop createTourStopForJobtyp20(int sortOrder, FvDataList jobTp, FvDataList historyAck, String tourID)
            throws FvDataException {
        Date empty = null;
        // jobs 20
        String strJobID = jobTp.getFeature();
        String strJobState = jobTp.getItemOrThrow("tpStateID").getValue();
        String appState = jobTp.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        Set<Integer> acksThatAreAlreadySent = getAcksThatAreAlreadySent(historyAck);
        mState.ackHistory.put(strJobID, acksThatAreAlreadySent);

        // Sized for the arrived and loading tasks; shipment tasks are appended after them.
        ArrayList<Task> stopTasks = new ArrayList<>(2);
        Task task = createTaskArrived(strJobID, acksThatAreAlreadySent);
        stopTasks.add(task);

        // now we have arrived
        // create a loading task and add shipments to it
        TaskContext loadingTaskContext = new TaskContext(mState, "loading", Long.valueOf(strJobID),
                mTaskStatusChangeCallback, 10,
                5, 0, 5, mAckDocumentFormatter);

        // The task state is derived from the acks already sent for this job. A loading task found
        // STARTED gets a fresh four-item checklist, so its completion ack can carry the driver's
        // entries.
        int taskState = loadingTaskContext.getTaskState(acksThatAreAlreadySent);
        if (taskState == Task.State.STARTED) {
            // create new default checklist
            ArrayList<ChecklistItem> checkList = createChecklistWithFourItems();
            loadingTaskContext.setCheckList(checkList);
        }

        // Loading uses ack 10 on start and 5 on completion or errors, with no suspend ack.
        Task loadTask = loadingTaskContext.createTask(128,
                Task.Mode.CONFIRM_START_AND_COMPLETE, taskState, mContext.getString(R.string.loading), "",
                "");
        // Problem reporting is suppressed on loading, and the arrived task becomes its only
        // predecessor.
        loadTask.setSuppressProblems(true);
        ArrayList<String> loadTaskPredecessorList = new ArrayList<>();
        loadTaskPredecessorList.add(task.getUniqueId());
        loadTask.setPredecessors(loadTaskPredecessorList);
        stopTasks.add(loadTask);
        mState.taskContexts.put(loadingTaskContext.getTaskId(), loadingTaskContext);

        // now we have arrived
        // we can enable the shipments as tasks to the stop
        insertTasksForShipments(jobTp, strJobID, 1, stopTasks);

        // work on the DocTp part of the job
        String strItemNo = createStopName(jobTp, "DocTp", "tpItemNo");
        // start with the TPs data
        String strClientNo = jobTp.findValueAsString("DocTp/171", "n/a");
        // These DocTp keys differ from the ones used by types 2 and 21 for the same stop fields.
        String strPhoneClient = jobTp.findValueAsString("DocTp/27_35", "n/a");
        String strAddrClient = jobTp.findValueAsString("DocTp/172", "n/a");
        String strPLZShipmentAddr = jobTp.findValueAsString("DocTp/177", "n/a");
        String strCountryShipmentAddr = jobTp.findValueAsString("DocTp/174", "n/a");
        String strShipmentAddr = jobTp.findValueAsString("DocTp/175", "n/a");
        String strPIC = jobTp.findValueAsString("DocTp/27_34", "n/a");
        String strEarliest = jobTp.findValueAsString("DocTp/178", "n/a");
        String strLatest = jobTp.findValueAsString("DocTp/27_49", "n/a");
        String strInstructions = jobTp.findValueAsString("DocTp/182", "");
        StringBuilder strNoteHTML = new StringBuilder();
        strNoteHTML.append("<big><font color=\"#79bbc8\">").append(mContext.getString(R.string.job_collect))
                .append("</font></big><br><br>").append(mContext.getString(R.string.contact_name)).append(": ")
                .append(TextUtils.htmlEncode(strPIC)).append("<br><br>");
        strNoteHTML.append(mContext.getString(R.string.job_scheduled_start)).append(": ")
                .append(TextUtils.htmlEncode(strEarliest)).append("<br>");
        strNoteHTML.append(mContext.getString(R.string.job_scheduled_end)).append(": ")
                .append(TextUtils.htmlEncode(strLatest)).append("<br><br>");
        strNoteHTML.append(TextUtils.htmlEncode(strInstructions).replace("\n", "<br>"));

        // Collection stops read latitude from "188" and longitude from "187".
        Double[] lat_lng = parseLatLonFromTokens(jobTp, "DocTp/188", "DocTp/187");

        ArrayList<String> phoneNumbers = new ArrayList<>();
        if ((strPhoneClient.length() > 0) && !"n/a".equals(strPhoneClient)) {
            phoneNumbers.add(strPhoneClient);
        }

        // Job type 20 lets sendAllMissingAcks add the intermediate acks from getMissingAcksToSend
        // for this stop.
        StopContext strStopContext = new StopContext(mState, Long.valueOf(strJobID), tourID, 20,
                mStopStatusChangeCallback, strItemNo);
        strStopContext.setProblemCheckList(createProblemChecklist());
        mState.stopContexts.put(strJobID, strStopContext);
        TourStop stop = new TourStop();
        stop.setUniqueId(strJobID);
        stop.setStopType(mContext.getString(R.string.job_collect));
        stop.setItemNo(strItemNo);
        stop.setName(strClientNo);
        stop.setStreet(strAddrClient);
        stop.setPostcode(strShipmentAddr);
        stop.setCity(strPLZShipmentAddr);
        stop.setCountry(strCountryShipmentAddr);
        stop.setPhoneNumbers(phoneNumbers);
        stop.setLat(lat_lng[0]);
        stop.setLng(lat_lng[1]);
        stop.setArrivalPlanned(empty);
        stop.setDeparturePlanned(empty);
        stop.setArrivalEta(empty);
        stop.setDepartureEta(empty);
        stop.setNote(strInstructions);
        stop.setNoteHtml(strNoteHTML.toString());
        stop.setTasks(stopTasks);
        stop.setSortOrder(sortOrder);
        stop.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(strJobState));
        stop.setProblemChecklist(strStopContext.getProblemChecklist());
        strStopContext.setStop(stop);

        return stop;
    }

    /**
     * Maps a numeric job state string to a localized text; codes not listed show the new-stop
     * text. The string must not be null, since a switch on a null string throws.
     */
    protected String jobStateToText(String strJobState) {
        switch (strJobState) {
            case "1":
                return mContext.getString(R.string.arrived);

            case "2":
                return mContext.getString(R.string.rejected);

            case "5":
                return mContext.getString(R.string.loading_end);

            case "6":
                return mContext.getString(R.string.job_arrived);

            case "9":
                return mContext.getString(R.string.waiting_start);

            case "10":
                return mContext.getString(R.string.loading_start);

            case "11":
                return mContext.getString(R.string.waiting_end);

            case "12":
                return mContext.getString(R.string.unloading_start);

            case "13":
                return mContext.getString(R.string.unloading_end);

            case "14":
                return mContext.getString(R.string.departure);

            case "15":
                return mContext.getString(R.string.done);

            case ("16"):
                return mContext.getString(R.string.tourstops_label_state_aborted);

            default:
                return mContext.getString(R.string.tourstops_label_state_new);
        }
    }

    /**
     * Creates and registers the compulsory arrived task for a job. Its context sends ack 6 on
     * start, completion and errors and nothing on suspend, and its state is derived from the acks
     * already sent. The stop builders use its id as the predecessor of their work task.
     */
    Task createTaskArrived(String strJobID, Set<Integer> acksThatAreAlreadySent) {
        TaskContext arrivedTaskContext = new TaskContext(mState, "arrived", Long.valueOf(strJobID),
                mTaskStatusChangeCallback, 6,
                6, 0, 6, mAckDocumentFormatter);
        int taskState = arrivedTaskContext.getTaskState(acksThatAreAlreadySent);
        // Confirm-complete mode; the driver only confirms arrival, with problems suppressed.
        Task arrivedTask = arrivedTaskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE,
                taskState, mContext.getString(R.string.job_arrived), "", "");
        arrivedTask.setSuppressProblems(true);
        arrivedTask.setCompulsory(true);
        mState.taskContexts.put(arrivedTaskContext.getTaskId(), arrivedTaskContext);
        return arrivedTask;
    }

    /**
     * Like createTaskArrived but with ack 14, and with the arrived task as predecessor when its id
     * is given; a null id leaves the task without predecessors.
     */
    Task createTaskDeparture(String strJobID, Set<Integer> acksThatAreAlreadySent, String arrivedTaskId) {
        TaskContext jobDepartureTaskContext = new TaskContext(mState, "departure", Long.valueOf(strJobID),
                mTaskStatusChangeCallback, 14,
                14, 0, 14, mAckDocumentFormatter);
        int taskState = jobDepartureTaskContext.getTaskState(acksThatAreAlreadySent);

        Task jobDepartureTask = jobDepartureTaskContext.createTask(128,
                Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.departure), "", "");
        jobDepartureTask.setSuppressProblems(true);
        jobDepartureTask.setCompulsory(true);
        // The predecessor list is built only when an arrived task id is given.
        if (arrivedTaskId != null) {
            ArrayList<String> jobDeparturePredecessorList = new ArrayList<>();
            jobDeparturePredecessorList.add(arrivedTaskId);
            jobDepartureTask.setPredecessors(jobDeparturePredecessorList);
        }
        mState.taskContexts.put(jobDepartureTaskContext.getTaskId(), jobDepartureTaskContext);
        return jobDepartureTask;
    }

    /**
     * Delivery counterpart of type 20: arrived, then unloading with ack 12 on start and 13 on
     * completion or errors, then shipment tasks created with operation 2 instead of 1. Uses the
     * same DocTp keys and coordinate keys as type 2, with delivery texts in the note.
     */
    private TourStop createTourStopForJobtyp21(int sortOrder, FvDataList jobTp, FvDataList historyAck, String tourID)
            throws FvDataException {
        Date empty = null;
        // jobs 21
        String strJobID = jobTp.getFeature();
        String strJobState = jobTp.getItemOrThrow("tpStateID").getValue();
        String appState = jobTp.getValueAsString("tpAppState", TourStop.State.OPEN.name());

        Set<Integer> acksThatAreAlreadySent = getAcksThatAreAlreadySent(historyAck);
        mState.ackHistory.put(strJobID, acksThatAreAlreadySent);
        ArrayList<Task> stopTasks = new ArrayList<>(2);
        Task task = createTaskArrived(strJobID, acksThatAreAlreadySent);
        stopTasks.add(task);

        // now we have arrived
        // create a unloading task and add shipments to it
        TaskContext unloadingTaskContext = new TaskContext(mState, "unloading", Long.valueOf(strJobID),
                mTaskStatusChangeCallback, 12,
                13, 0, 13, mAckDocumentFormatter);

        // As with loading, a STARTED unloading task gets a fresh four-item checklist for its
        // completion ack.
        int taskState = unloadingTaskContext.getTaskState(acksThatAreAlreadySent);
        if (taskState == Task.State.STARTED) {
            // create new default checklist
            ArrayList<ChecklistItem> checkList = createChecklistWithFourItems();
            unloadingTaskContext.setCheckList(checkList);
        }

        Task unloadTask = unloadingTaskContext.createTask(128,
                Task.Mode.CONFIRM_START_AND_COMPLETE, taskState, mContext.getString(R.string.unloading), "",
                "");
        unloadTask.setSuppressProblems(true);
        ArrayList<String> unloadTaskPredecessorList = new ArrayList<>();
        unloadTaskPredecessorList.add(task.getUniqueId());
        unloadTask.setPredecessors(unloadTaskPredecessorList);
        stopTasks.add(unloadTask);
        mState.taskContexts.put(unloadingTaskContext.getTaskId(), unloadingTaskContext);

        // now we have arrived
        // we can enable the shipments as tasks to the stop
        insertTasksForShipments(jobTp, strJobID, 2, stopTasks);

        // work on the DocTp part of the job
        String strItemNo = createStopName(jobTp, "DocTp", "tpItemNo");
        // start with the tp-data
        String strClientNo = jobTp.findValueAsString("DocTp/165", "n/a");
        // Same key set as type 2, so both stop kinds show the same fields from a job document.
        String strPhoneClient = jobTp.findValueAsString("DocTp/27_37", "n/a");
        String strAddrClient = jobTp.findValueAsString("DocTp/166", "n/a");
        String strPLZShipmentAddr = jobTp.findValueAsString("DocTp/170", "n/a");
        String strCountryShipmentAddr = jobTp.findValueAsString("DocTp/168", "n/a");
        String strShipmentAddr = jobTp.findValueAsString("DocTp/169", "n/a");
        String strPIC = jobTp.findValueAsString("DocTp/27_36", "n/a");
        String strEarliest = jobTp.findValueAsString("DocTp/190", "n/a");
        String strLatest = jobTp.findValueAsString("DocTp/27_50", "n/a");
        String strInstructions = jobTp.findValueAsString("DocTp/182", "");
        StringBuilder strNoteHTML = new StringBuilder();
        strNoteHTML.append("<big><font color=\"#79bbc8\">").append(mContext.getString(R.string.job_deliver))
                .append("</font></big><br><br>").append(mContext.getString(R.string.contact_name)).append(": ")
                .append(TextUtils.htmlEncode(strPIC)).append("<br><br>");
        strNoteHTML.append(mContext.getString(R.string.job_scheduled_start)).append(": ")
                .append(TextUtils.htmlEncode(strEarliest)).append("<br>");
        strNoteHTML.append(mContext.getString(R.string.job_scheduled_end)).append(": ")
                .append(TextUtils.htmlEncode(strLatest)).append("<br>");
        strNoteHTML.append("<br><big><font color=\"#79bbc8\">").append(mContext.getString(R.string.job_description))
                .append("</font></big> <br> <br>").append(TextUtils.htmlEncode(strInstructions)
                .replace("\n", "<br>"));

        // Latitude from "185", longitude from "183", as for type 2.
        Double[] lat_lng = parseLatLonFromTokens(jobTp, "DocTp/185", "DocTp/183");

        ArrayList<String> phoneNumbers = new ArrayList<>();
        if ((strPhoneClient.length() > 0) && !"n/a".equals(strPhoneClient)) {
            phoneNumbers.add(strPhoneClient);
        }

        StopContext strStopContext = new StopContext(mState, Long.valueOf(strJobID), tourID, 21,
                mStopStatusChangeCallback, strItemNo);
        strStopContext.setProblemCheckList(createProblemChecklist());
        mState.stopContexts.put(strJobID, strStopContext);
        TourStop stop = new TourStop();
        stop.setUniqueId(strJobID);
        stop.setStopType(mContext.getString(R.string.job_deliver));
        stop.setItemNo(strItemNo);
        stop.setName(strClientNo);
        stop.setStreet(strAddrClient);
        stop.setPostcode(strShipmentAddr);
        stop.setCity(strPLZShipmentAddr);
        stop.setCountry(strCountryShipmentAddr);
        stop.setPhoneNumbers(phoneNumbers);
        stop.setLat(lat_lng[0]);
        stop.setLng(lat_lng[1]);
        stop.setArrivalPlanned(empty);
        stop.setDeparturePlanned(empty);
        stop.setArrivalEta(empty);
        stop.setDepartureEta(empty);
        stop.setNote(strInstructions);
        stop.setNoteHtml(strNoteHTML.toString());
        stop.setTasks(stopTasks);
        stop.setSortOrder(sortOrder);
        stop.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        stop.setStateText(jobStateToText(strJobState));
        stop.setProblemChecklist(strStopContext.getProblemChecklist());
        strStopContext.setStop(stop);
        return stop;
    }

    /**
     * Adds one OPEN, confirm-complete task per list entry under the job's SubItems. The title
     * joins sender postcode, sender, recipient postcode and recipient (DocShip keys "187", "185",
     * "188", "186"), and the HTML shows them on separate lines. Each TaskContext is built with
     * "shipment/" plus the shipment's feature name as its second argument, no callback and all ack
     * codes 0.
     */
    protected void insertTasksForShipments(FvDataList subItems, String jobId, int shipmentOperation, ArrayList<Task> shipTasks) {
        Iterator<IFvData> jobItems;
        FvDataList shipmentTp;

        // A job without SubItems adds no shipment tasks.
        FvDataList subList = subItems.getItem("SubItems", FvDataList.class);

        if (subList != null) {
            jobItems = subList.iterator();
            while (jobItems.hasNext()) {
                IFvData next = jobItems.next();
                if (!(next instanceof FvDataList)) {
                    continue;
                }
                shipmentTp = (FvDataList) next;
                String shipId = shipmentTp.getFeature();
                String strSender = shipmentTp.findValueAsString("DocShip/185", "");
                String strRecipient = shipmentTp.findValueAsString("DocShip/186", "");
                String strSenderPostcode = shipmentTp.findValueAsString("DocShip/187", "");
                String strRecipientPostcode = shipmentTp.findValueAsString("DocShip/188", "");
                // Missing fields are empty strings, so the title may contain extra spaces.
                String taskAddress = strSenderPostcode + " " + strSender + " " + strRecipientPostcode + " " + strRecipient;
                StringBuilder strHtml = new StringBuilder();
                strHtml.append(strSenderPostcode).append("<br>").append(strSender).append("<br>")
                        .append(strRecipientPostcode).append("<br>").append(strRecipient).append("<br>");
                String mgmtId = "shipment/" + shipId;
                // The job id must parse as a long, or the exception reaches the stop builder.
                TaskContext taskContext = new TaskContext(mState, mgmtId, Long.valueOf(jobId), null, 0, 0, 0, 0, mAckDocumentFormatter);
                Task nextShipmentTask = taskContext.createTask(shipmentOperation,
                        Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN, taskAddress, "", strHtml.toString());
                nextShipmentTask.setSuppressProblems(true);
                shipTasks.add(nextShipmentTask);
                mState.taskContexts.put(taskContext.getTaskId(), taskContext);
            }
        }
    }

    /**
     * Reads the ackState of each entry under the history item's SubItems into a set; a null
     * history or missing SubItems gives an empty set. A missing ackState counts as 0, a non-list
     * entry or non-numeric value is traced and skipped, and duplicates collapse into one entry.
     */
    Set<Integer> getAcksThatAreAlreadySent(FvDataList historyAck) {
        Set<Integer> alreadySendAcks = new HashSet<>();
        Iterator<IFvData> iter;
        // find the acks in the ack list
        if (historyAck != null) {
            // The acks are the SubItems of the history item, not the item itself.
            historyAck = historyAck.getItem("SubItems", FvDataList.class);
        }
        if (historyAck != null) {
            iter = historyAck.iterator();
            while (iter.hasNext()) {
                IFvData next = iter.next();
                try {
                    alreadySendAcks.add(Integer.parseInt(((FvDataList) next).getValueAsString("ackState", "0")));
                } catch (Exception ex) {
                    Trace.e(TAG, "unexpected exception", ex);
                }
            }
        }
        return alreadySendAcks;
    }

    /**
     * Four empty STRING items with ids "0" to "3" at positions 0 to 3, labelled add_text_1 to
     * add_text_4. Through the formatter they map to keys "170", "171", "172" and "174", which are
     * also the four keys the parser reads back.
     */
    ArrayList<ChecklistItem> createChecklistWithFourItems() {
        ArrayList<ChecklistItem> checkList = new ArrayList<>();
        checkList.add(ChecklistItem.createDummy("0", 0, mContext.getString(R.string.add_text_1),
                ChecklistItem.ValueType.STRING, "", false));
        checkList.add(ChecklistItem.createDummy("1", 1, mContext.getString(R.string.add_text_2),
                ChecklistItem.ValueType.STRING, "", false));
        checkList.add(ChecklistItem.createDummy("2", 2, mContext.getString(R.string.add_text_3),
                ChecklistItem.ValueType.STRING, "", false));
        checkList.add(ChecklistItem.createDummy("3", 3, mContext.getString(R.string.add_text_4),
                ChecklistItem.ValueType.STRING, "", false));
        return checkList;
    }

    /**
     * Null arguments default to ItemNo and Doc; the item number and the value at the doc list's
     * key "188" are combined by RendererUtils.createTourName. A null jobTp gives null.
     * createTourList passes Doc and ItemNo, createTour passes DocTour and tourItemNo.
     */
    @Override
    public String createTourName(FvDataList jobTp, String docExtension, String propertyItemNo) {
        String r = null;
        if (jobTp != null) {
            if (propertyItemNo == null) {
                propertyItemNo = "ItemNo";
            }
            if (docExtension == null) {
                docExtension = "Doc";
            }

            String itemNo = jobTp.findValueAsString(propertyItemNo, "");
            String strTotalCosts = jobTp.findValueAsString(docExtension + "/188", "");
            r = RendererUtils.createTourName(itemNo, strTotalCosts);
        }
        return r;
    }

    @Override
    public String createStopName(FvDataList job, String docExtension, String propertyItemNo) {
        String r = null;
        if (job != null) {
            if (propertyItemNo == null) {
                propertyItemNo = "ItemNo";
            }

            // Read directly from the job, with "n/a" as default, then passed to
            // RendererUtils.cutPrefixFromJobNumber.
            String itemNo = job.getValueAsString(propertyItemNo, "n/a");
            r = RendererUtils.cutPrefixFromJobNumber(itemNo);
        }
        return r;
    }


    /**
     * Overload with navigation cancel and stop-status handling both off.
     */
    protected TaskContext createTaskContextWithPictures(String strJobID, String strTaskClassID,
                                                        String strItemNo, String strTourItemNo,
                                                        String strShipID, int
                                                                ackStarted, int ackCompleted, int
                                                                ackSuspended, int ackErrors,
                                                        AckDocumentFormatter ackFormatter) {
        return createTaskContextWithPictures(strJobID, strTaskClassID,
                strItemNo, strTourItemNo,
                strShipID, ackStarted, ackCompleted, ackSuspended,
                ackErrors, ackFormatter, false, false);
    }

    /**
     * Builds a TaskContext whose callback maps the new task state to its ack code, builds the ack
     * document from the context's three checklists plus the tour item, item and shipment numbers
     * and the ack code, and sends it. With isStopStatusTask set, started, errors and completed
     * also carry the matching TourStop state name, and completion clears the current-stop signal.
     * bCancelNavigationOnComplete cancels an active route on completion.
     */
    protected TaskContext createTaskContextWithPictures(String strJobID, String strTaskClassID,
                                                        final String strItemNo,
                                                        final String strTourItemNo,
                                                        final String strShipID, int ackStarted,
                                                        int ackCompleted, int ackSuspended,
                                                        int ackErrors,
                                                        final AckDocumentFormatter ackDocFormatter,
                                                        final boolean bCancelNavigationOnComplete,
                                                        final boolean isStopStatusTask) {

        return new TaskContext(mState, strTaskClassID, Long.valueOf(strJobID),
                new TaskStatusChangeCallback() {

            @Override
            public int onStatusChange(final TaskContext context, final int newState) {
                // Stays 0 for states not in the switch, such as OPEN, and sendAllMissingAcks sends
                // nothing for code "0".
                int newAckState = 0;
                String appState = null;
                switch (newState) {
                    case Task.State.STARTED:
                        newAckState = context.ackStarted;
                        if (isStopStatusTask) {
                            appState = TourStop.State.STARTED.name();
                        }
                        break;

                    case Task.State.SUSPENDED:
                        newAckState = context.ackSuspended;
                        break;

                    case Task.State.COMPLETED_WITH_ERRORS:
                        newAckState = context.ackErrors;
                        if (isStopStatusTask) {
                            appState = TourStop.State.ERRORS.name();
                        }
                        break;

                    case Task.State.COMPLETED:
                        newAckState = context.ackCompleted;
                        if (isStopStatusTask) {
                            appState = TourStop.State.COMPLETED.name();
                        }
                        break;

                    default:
                        break;
                }
                // get the check-list from the task-context
                FvDataList jobDoc = ackDocFormatter.createAckDocument(newState,
                        context.getChecklist(), context.getProblemChecklist(),
                        context.getStartChecklist(), strTourItemNo, strItemNo, strShipID,
                        String.valueOf(newAckState));

                // A formatter may return a "DocsList" wrapper instead of a plain document; its
                // extEventTime string is then forwarded separately and its inner Doc list becomes
                // the ack document.
                FvDataString extEventTime = null;
                if ((jobDoc != null) && ("DocsList".equals(jobDoc.getFeature()))) {
                    extEventTime = jobDoc.findItem("extEventTime", FvDataString.class);
                    jobDoc = jobDoc.findItem("Doc", FvDataList.class);
                }

                sendAllMissingAcks(String.valueOf(context.jobID),
                        String.valueOf(newAckState), jobDoc,
                        appState, extEventTime != null ? extEventTime.getValue() : null);
                // The completion side effects run after the ack has been sent.
                if (newState == Task.State.COMPLETED) {
                    if (bCancelNavigationOnComplete) {
                        INaviMgr navi = (INaviMgr) com.torlerel.rt.core.Runtime
                                .getComponent("NaviMgr");
                        if (navi != null) {
                            navi.cancelRouteIfActive();
                        }
                    }
                    if (isStopStatusTask) {
                        setStopIdText2DataMgr("");
                    }
                }
                // Returns the tour id to refresh: the job id for tour tasks, otherwise the owning
                // stop's tour id, or -42 after tracing an error when no StopContext exists.
                if (context.isTourTask) {
                    return (int) context.jobID;
                } else {
                    StopContext sc = mState.stopContexts.get(String.valueOf(context.jobID));
                    if (sc != null) {
                        return Integer.valueOf(sc.tourID);
                    }
                    Trace.e(TAG, "onStatusChange called for stop task without a StopContext");
                }
                return -42;
            }
        }, ackStarted, ackCompleted, ackSuspended, ackErrors, ackDocFormatter);
    }

    /**
     * Returns defaultValue for null or for any string that is not a TourStop.State name, because
     * valueOf throws in both cases and the exception is swallowed.
     */
    static TourStop.State tourStopStateFromString(String s, TourStop.State defaultValue) {
        try {
            return TourStop.State.valueOf(s);
        } catch (Exception e) {
            // ignore
        }
        return defaultValue;
    }

    /**
     * Returns false without sending anything.
     */
    @Override
    public boolean onSendShipmentAck(TransactionManager mgr, int status,
                                     String shipmentId, String driverActionText, FvDataList doc) {
        return false;
    }

    /**
     * Ignores every argument and returns null.
     */
    @Override
    public Shipment onChangeShipmentData(TransactionManager tx,
                                         int status,
                                         String id,
                                         String attrName,
                                         String attrDesc,
                                         FvDataList ackItem, FvDataList jobItem) {
        return null;
    }

    /**
     * The stop order is not fixed by this renderer.
     */
    @Override
    public boolean IsStopSequenceFixed() {
        return false;
    }

    @Override
    public void onLoad() {
    }

    /**
     * Returning true skips the one-active-tour check in disableTourStart.
     */
    @Override
    public boolean allowMoreThan1ActiveTour() {
        return true;
    }

    /**
     * false leaves problem reporting on for the end-tour task of a tour that is neither OPEN nor
     * finished.
     */
    @Override
    public boolean suppressTourProblems() {
        return false;
    }

    /**
     * No additional tour tasks; createTour stores this null through setAddTourTasks, and
     * disableTourTask treats null as none.
     */
    @Override
    public ArrayList<Task> createAddTourTasks(TourAppState tourAppState, Tour tour, FvDataList driverData)
    {
        return null;
    }

    /**
     * Returns null, giving no guard time for new job events.
     */
    @Override
    public Integer getNewJobEventGuardTime()
    {
        return null;
    }

    /**
     * Reads two banks of six temperature signals from the DataMgr into a 12-slot array.
     * int_ValueTemperatureSensor1 to 6 fill slots 0 to 5, and int_ValueTemperatureSens1_2 to 6_2
     * fill slots 6 to 11. A slot stays null when its signal is not VALID or has no value, and all
     * stay null without a DataMgr.
     */
    public Temperature[] getLiveTemperatures()
    {
      IDataMgr dataMgr = (IDataMgr)com.torlerel.rt.core.Runtime.getComponent("DataMgr");
      // Fixed at twelve slots, six per bank, so callers can index by sensor position.
      Temperature[] temps = new Temperature[12];
      
      if (dataMgr != null)
      {
        for (int iTemp = 1; iTemp <= 6; iTemp++)
        {
          Signal tmpSignal = dataMgr.getSignal(String.format("int_ValueTemperatureSensor%d", new Object[] { Integer.valueOf(iTemp) }));
          if (tmpSignal.getStatus() == SignalStatus.VALID)
          {
            IFvData sigValue = tmpSignal.getValue();
            if (sigValue != null)
            {
              Temperature t = new Temperature();
              
              // The raw long is cast to int and divided by 10, so 215 becomes 21.5 and -35 becomes
              // -3.5.
              t.setTemperature(((int)((FvDataLong)sigValue).mValue) / 10.0D);
              // The timestamp is the signal's own, not the time of this read.
              t.setTimestamp(new java.util.Date(tmpSignal.getTimestamp()));
              
              temps[(iTemp - 1)] = t;
            }
          }
        }
        for (int iTemp = 1; iTemp <= 6; iTemp++)
        {
          // Second bank; slot index iTemp + 5 maps sensor 1 to slot 6 and sensor 6 to slot 11.
          Signal tmpSignal = dataMgr.getSignal(String.format("int_ValueTemperatureSens%d_2", new Object[] { Integer.valueOf(iTemp) }));
          if (tmpSignal.getStatus() == SignalStatus.VALID)
          {
            IFvData sigValue = tmpSignal.getValue();
            if (sigValue != null)
            {
              Temperature t = new Temperature();
              
              t.setTemperature(((int)((FvDataLong)sigValue).mValue) / 10.0D);
              t.setTimestamp(new java.util.Date(tmpSignal.getTimestamp()));
              
              temps[(iTemp + 5)] = t;
            }
          }
        }
      }
      return temps;
    }
}
