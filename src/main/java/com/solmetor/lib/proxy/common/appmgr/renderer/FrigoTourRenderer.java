/*
 * Turns server view lists (FvDataList trees) into a Tour made of loading stops (jobtype 30) and
 * unloading stops (jobtype 32), with their consignments, shipments and customers. It also builds
 * the FvDataList documents that go back as stop, task and shipment acks and as job containers.
 * createTour is the entry point. It reads the tour, builds each stop through
 * createTourStopForJobtyp, links loading stops to unloading stops through connectLoadingUnloading,
 * then adds the check tasks and a tour start or end task. While rendering, it fills the inherited
 * mState maps (tourContexts, stopContexts, taskContexts) so that later status callbacks can find
 * their context by id. The checklist ack formatters translate answers through the two static maps,
 * so checklist item ids and map keys must stay in step.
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

import eu.ralvara.app.Application;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Customer;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

class FrigoTourRenderer extends CargoFleetTourRenderer {
   /**
    * Log tag passed to every Trace call in this class.
    */
   private static final String TAG="FrigoTourRenderer";

    //converter from fleet checklistItem id to checklist integration translation tag
    private static final Map<String, String> transldepcheck = new HashMap<>();

    /**
     * Keys are the item ids created in createTourDepartureChecklist; the formatter drops any
     * prefix up to the last '/' before the lookup. Eight keys share the tag "175", so their
     * answers end up joined into one comma separated value in the ack document instead of eight
     * entries.
     */
    static
    {
        transldepcheck.put("depcheck_stvo", "172");
        transldepcheck.put("depcheck_schaden", "174");
        transldepcheck.put("depcheck_kmtank", "175");
        transldepcheck.put("depcheck_tuerkralle", "175");
        transldepcheck.put("depcheck_logger", "175");
        transldepcheck.put("depcheck_tempeinst", "175");
        transldepcheck.put("depcheck_trennwand", "175");
        transldepcheck.put("depcheck_klappen", "175");
        transldepcheck.put("depcheck_paletten", "175");
        transldepcheck.put("depcheck_sauber", "175");
    }

    //converter from fleet checklistItem id to checklist integration translation tag
    private static final Map<String, String> transl24hcheck = new HashMap<>();

    /**
     * Keys match the ids from createTour24hChecklist, one distinct tag per item, so no answers are
     * joined here.
     */
    static
    {
        transl24hcheck.put("24h_check_tank", "171");
        transl24hcheck.put("24h_check_kralle", "172");
        transl24hcheck.put("24h_check_stvo", "174");
        transl24hcheck.put("24h_check_maengel", "175");
    }

    // Sends the stop acks (5 = started, 15 = completed, 16 = aborted) with the stop reference data
    protected StopStatusChangeCallback mStopStatusChangeCallback = new StopStatusChangeCallback() {
        // Gets the stop's StopContext. context.getStop() is the TourStop attached by
        // jobContext.setStop in the stop builders, so its ref data becomes "170" in the ack
        // document. Actions other than the three shown send nothing. The return value parses
        // context.tourID, so a non-numeric tour id throws NumberFormatException.
        @Override
        public int onStatusChange(StopContext context, TourStop.Action action, TransactionManager manager,
                IAppEventSender sender) {
            // The stop's job id, as a string, is the target the acks are sent for.
            String jobId = String.valueOf(context.jobID);
            if (action == TourStop.Action.START) {
                sendAllMissingAcks(jobId, "5", createStopAckDoc(context.getStop()), TourStop.State.STARTED.name());
            } else if (action == TourStop.Action.COMPLETE) {
                sendAllMissingAcks(jobId, "15", createStopAckDoc(context.getStop()), TourStop.State.COMPLETED.name());
            } else if (action == TourStop.Action.REPORT_PROBLEM) {
                sendAllMissingAcks(jobId, "16", createStopAckDoc(context.getStop()), TourStop.State.ERRORS.name());
            }
            return Integer.valueOf(context.tourID);
        }
    };

    // Builds the ack document of the departure check; dropdown answers are sent as "", "Ja" or "Nein"
    AckDocumentFormatter mAckDocumentFormatterDepCheck = new AckDocumentFormatter() {
        // Used by the departure check task contexts that createTour and createAddTourTasks create;
        // status and the problem and additional lists are not read here.
        @Override
        public FvDataList createAckDocument(int status, ArrayList<ChecklistItem> checkList,
                ArrayList<ChecklistItem> problemCheckList, ArrayList<ChecklistItem> additionalCheckList) {
            // A null or empty checklist yields no document at all rather than an empty one.
            if (checkList == null || checkList.isEmpty()) {
                return null;
            }
            // "170" carries the fixed "16_V2" value and "171" the trailer, both inserted before
            // any checklist answer.
            FvDataList doc = new FvDataList("Doc");
            String[] dropdownValues = {"", "Ja", "Nein"};
            doc.insertItem(new FvDataString("170", "16_V2"));
            // The trailer is written only when it exists, has a non-empty name and is not the
            // "automatic" placeholder; otherwise "171" is still inserted, but empty, so the key is
            // always present.
            Driver driver = Application.getInstance().getDriver();
            if (driver != null && driver.getActualTrailer() != null
                    && !StringUtils.isEmpty(driver.getActualTrailer().getName())
                    && !"automatic".equals(driver.getActualTrailer().getUniqueId())) {
                String trailerName = null;
                if (driver.getActualTrailer() != null) {
                    // Example: current name "T1" with a pending request named "T2" and a non-null
                    // requested state gives "T2"; a request equal to the current name keeps "T1".
                    trailerName = driver.getActualTrailer().getName() != null ? driver.getActualTrailer().getName() : "";
                    // a requested trailer change takes precedence
                    if (driver.getActualTrailer().getRequestedName() != null
                            && driver.getActualTrailer().getRequestedState() != null
                            && !driver.getActualTrailer().getRequestedName().equals(driver.getActualTrailer().getName())) {
                        trailerName = driver.getActualTrailer().getRequestedName();
                    }
                }
                doc.insertItem(new FvDataString("171", trailerName));
            } else {
                doc.insertItem(new FvDataString("171", ""));
            }
            // Each item adds one answer; non-dropdown items contribute their raw value unchanged.
            for (ChecklistItem item : checkList) {
                String value = item.getValue();
                if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
                    // Example: value "Please select,Yes*,No" splits into three options; the star
                    // is on index 1, so the answer is "Ja". If no option carries a star, value
                    // keeps the whole raw option string.
                    String[] options = item.getValue().split(",");
                    int index = 0;
                    for (String option : options) {
                        // the selected option is marked with '*'
                        if (option.endsWith("*")) {
                            // A starred option at index 3 or later maps to "", because only three
                            // fixed answers exist.
                            value = index < 3 ? dropdownValues[index] : "";
                            break;
                        }
                        index++;
                    }
                }
                // For an id without '/', lastIndexOf returns -1 and the whole id is used as the
                // key.
                String tag = transldepcheck.get(item.getUniqueId().substring(item.getUniqueId().lastIndexOf("/") + 1));
                FvDataString existing = (FvDataString) doc.getItem(tag);
                // A later item with an already used tag appends to the first entry, e.g. "Ja" then
                // "Nein" gives "Ja,Nein"; only the first item of a tag creates the entry.
                if (existing != null) {
                    existing.mValue = existing.mValue + "," + value;
                    continue;
                }
                // A null answer is stored as "" when it creates the entry.
                doc.insertItem(new FvDataString(tag, value == null ? "" : value));
            }
            return doc;
        }
    };

    // Builds the ack document of the 24h check list; dropdown answers are sent as "", "Ja" or "Nein"
    AckDocumentFormatter mAckDocumentFormatterTour24h = new AckDocumentFormatter() {
        // Same steps as the departure check formatter, but with a different header value in "170",
        // the trailer in "177" and tags from transl24hcheck.
        @Override
        public FvDataList createAckDocument(int status, ArrayList<ChecklistItem> checkList,
                ArrayList<ChecklistItem> problemCheckList, ArrayList<ChecklistItem> additionalCheckList) {
            if (checkList == null || checkList.isEmpty()) {
                return null;
            }
            FvDataList doc = new FvDataList("Doc");
            String[] dropdownValues = {"", "Ja", "Nein"};
            // The header value is inserted first, so the checklist answers follow it in the
            // document.
            doc.insertItem(new FvDataString("170", "24hCheckListe"));
            Driver driver = Application.getInstance().getDriver();
            // Unlike the departure check, an empty trailer name passes here and a pending trailer
            // request is not taken into account.
            if (driver != null && driver.getActualTrailer() != null && driver.getActualTrailer().getName() != null
                    && !"automatic".equals(driver.getActualTrailer().getUniqueId())) {
                doc.insertItem(new FvDataString("177", driver.getActualTrailer().getName()));
            } else {
                doc.insertItem(new FvDataString("177", ""));
            }
            // The dropdown decoding below is the same as above: the starred index picks "", "Ja"
            // or "Nein", and any other index picks "".
            for (ChecklistItem item : checkList) {
                String value = item.getValue();
                if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
                    String[] options = item.getValue().split(",");
                    int index = 0;
                    for (String option : options) {
                        // the selected option is marked with '*'
                        if (option.endsWith("*")) {
                            value = index < 3 ? dropdownValues[index] : "";
                            break;
                        }
                        index++;
                    }
                }
                // Unknown ids produce a null tag; 24h item ids must therefore stay in
                // transl24hcheck.
                String tag = transl24hcheck.get(item.getUniqueId().substring(item.getUniqueId().lastIndexOf("/") + 1));
                FvDataString existing = (FvDataString) doc.getItem(tag);
                if (existing != null) {
                    existing.mValue = existing.mValue + "," + value;
                    continue;
                }
                doc.insertItem(new FvDataString(tag, value == null ? "" : value));
            }
            return doc;
        }
    };

    /**
     * Wraps a stop document as one JobItem of ClassID "2", with a matching Job_Partial
     * CatalogItem, both keyed by orderID. The item references its parent through RefItemNo (doc
     * "162") with RefClassID "1".
     */
    @Override
    public FvDataList getJobContainerTourStop(FvDataList header, long orderID, FvDataList doc) {
      // The scancode defaults to "0" when the doc has no "27_34".
      String seq = doc.getValueAsString("27_34", "0");
      String ackUri = "fleetdev://";
      // An empty string is used when "162" is absent, so RefItemNo is always set.
      String RefItemNoAuftrag = doc.getValueAsString("162", "");
      String ItemNoAuftr = doc.getValueAsString("164", "");
      // DocContext copies the header's OrderId, ApplId and GATSCtx items, and the full stop
      // document is copied into the item's Doc via insertAll.
      return new FvDataList.Builder("JobContainer")
        .insertList(new FvDataList.Builder("Catalog")
            .insertList(new FvDataList.Builder("CatalogItem")
                .insertString("UniqueID", String.valueOf(orderID))
                .insertString("AuftragNr1", ItemNoAuftr)
                .insertString("Type",   "Job_Partial").insertLong("Version", 1)
            )
        )
        .insertList(new FvDataList.Builder("Items")
          .insertList(new FvDataList.Builder("JobItem")
            .insertString("UniqueID", String.valueOf(orderID))
            .insertString("JobtypID", doc.getValueAsString("27_44", ""))
            .insertString("ClassID", "2")
            .insertString("OrderID", String.valueOf(orderID))
            .insertString("ItemNo", doc.getValueAsString("164", ""))
            .insertString("SeqNo", doc.getValueAsString("160", ""))
            .insertString("Scancode", seq)
            .insertString("RefItemNo", RefItemNoAuftrag)
            .insertString("RefClassID", "1")
            .insertString("AckUri", ackUri)
            .insertList(new FvDataList("DocContext")
                .insertItem(header.getItem("OrderId"))
                .insertItem(header.getItem("ApplId"))
                .insertItem(header.getItem("GATSCtx"))
            )
            .insertList(new FvDataList("Doc")
                .insertAll(doc)
            )
          )
        ).toFvList();
    }

    /**
     * Builds two linked job items: a ClassID "3" item keyed by refitemno plus doc "186", and a
     * ClassID "4" item keyed by uniqueUri whose RefItemNo points back to the class 3 item. Each
     * gets its own Job_Partial catalog entry.
     */
    @Override
    public FvDataList getJobContainerShipment(FvDataList header, long orderID, String refitemno, FvDataList doc, String uniqueUri) {
        String ackUri = "fleetdev://";

        String RefItemNoTour = refitemno;
        String ItemNoGIL = doc.getValueAsString("186", "");
        String ItemNoGIL_plain = doc.getValueAsString("166", "n/a");
        // Example: refitemno "T7" and "186" = "0042" give "T70042"; a missing "186" leaves just
        // "T7".
        String uniqueGILid = refitemno + ItemNoGIL;
        String seq = doc.getValueAsString("188", "");
        String uniqueVPLid = doc.getValueAsString("165", "");
        String seqPlus = doc.getValueAsString("174", "");

        // Only "166" (default "n/a") goes into the class 3 item's Doc, while the class 4 item gets
        // the whole document.
        return new FvDataList.Builder("JobContainer")
                .insertList(new FvDataList.Builder("Catalog")
                        .insertList(new FvDataList.Builder("CatalogItem")
                                .insertString("UniqueID", uniqueGILid)
                                .insertString("Type",   "Job_Partial").insertLong("Version", 1)
                        )
                        .insertList(new FvDataList.Builder("CatalogItem")
                                .insertString("UniqueID", uniqueUri)
                                .insertString("Type",   "Job_Partial").insertLong("Version", 1)
                        )
                )
                .insertList(new FvDataList.Builder("Items")
                        .insertList(new FvDataList.Builder("JobItem")
                                .insertString("UniqueID", uniqueGILid)
                                .insertString("ClassID", "3")
                                .insertString("OrderID", String.valueOf(orderID))
                                .insertString("ItemNo", uniqueGILid)
                                .insertString("RefItemNo", RefItemNoTour)
                                .insertString("AckUri", ackUri)
                                .insertList(new FvDataList("DocContext")
                                        .insertItem(header.getItem("OrderId"))
                                        .insertItem(header.getItem("ApplId"))
                                        .insertItem(header.getItem("GATSCtx"))
                                )
                                .insertList(new FvDataList("Doc")
                                                .insertItem(new FvDataString("166", ItemNoGIL_plain))
                                )
                        )
                        .insertList(new FvDataList.Builder("JobItem")
                                .insertString("UniqueID", uniqueUri)
                                .insertString("ClassID", "4")
                                .insertString("OrderID", String.valueOf(orderID))
                                .insertString("ItemNo", seq)
                                .insertString("RefItemNo", uniqueGILid)
                                .insertString("Scancode", seqPlus)
                                .insertString("SeqNo", doc.getValueAsString("179", ""))
                                .insertString("AckUri", ackUri)
                                .insertList(new FvDataList("DocContext")
                                                .insertItem(header.getItem("OrderId"))
                                                .insertItem(header.getItem("ApplId"))
                                                .insertItem(header.getItem("GATSCtx"))
                                )
                                .insertList(new FvDataList("Doc")
                                                .insertAll(doc)
                                )
                        )

                ).toFvList();
    }

    /**
     * createTour compares ViewName against these results: "-1" selects the job list view, and any
     * other id selects the tour view.
     */
    @Override
    public String getTourViewName(String tourItemId){
        switch (tourItemId) {
            case "-1":
                return "JobModel";
            default:
                return "TourModel_FT";
        }
    }

    /**
     * Returns the value at <tourDocName>/188, with "Doc" when tourDocName is null. An empty value
     * defers to the superclass, and a null item gives null.
     */
    @Override
    public String createTourName(FvDataList item, String tourDocName, String itemNoTagName) {

        if(null != item) {
            // Example: tourDocName "DocTour" looks up "DocTour/188".
            String stopName=item.findValueAsString((null != tourDocName ? tourDocName : "Doc") + "/188", "") ;
            if(!StringUtils.isEmpty(stopName))
                return stopName;
            else
                return super.createTourName(item, tourDocName, itemNoTagName);
        }
        else
            return null;
    }

    /**
     * Reads ViewBindings/JobList/Model and turns each list entry that carries an ItemNo string
     * into a ListItem.
     */
    @Override
    public ArrayList<ListItem> createTourList(FvDataList listView) {
        ArrayList<ListItem> tourList = new ArrayList<>();

        // Parse the list of TourModels we received from the server
        FvDataList tourListFvList = null;
        // A null listView, or one without the model path, yields an empty list rather than null.
        if (listView != null)
           tourListFvList = listView.findItem("ViewBindings/JobList/Model", FvDataList.class);

        //check if there have been any tours passed
        if (tourListFvList != null) {
            // Entries that are not lists are skipped.
            for (IFvData item : tourListFvList){
                if (item instanceof FvDataList) {
                    FvDataList itemList = (FvDataList)item;
                    //only entries with an ItemNo are listed
                    FvDataString itemNo = itemList.getItem("ItemNo", FvDataString.class);
                    if(null != itemNo){
                        ListItem tourItem = new ListItem();
                        // The entry's feature becomes the list item's unique id; createTour later
                        // uses the tour's feature the same way.
                        tourItem.setUniqueId(item.getFeature());
                        tourItem.setAppState(itemList.getValueAsString("AppState", ""));
                        String state = itemList.getValueAsString("StateID", "");
                        tourItem.setState(state);
                        String tourName = createTourName(itemList, "Doc", "ItemNo");
                        tourItem.setDescription(tourName);
                        tourItem.setTokens(createTokenMap(itemList));
                        tourList.add(tourItem);
                    }
                }
            }
        }
        return tourList;
    }

    /**
     * Builds the Tour from the view. It returns null when the view reports an empty tour model, or
     * when any exception reaches the outer catch, such as a non-numeric tour id or an unknown
     * tourAppState name.
     */
    @Override
    public Tour createTour(FvDataList tourView, ArrayList<ListItem> tourItems) {
        try {
            // Create our implementation of an 'Tour'
            Tour tour = new Tour();
            // Find Out which kind of tour top we got passed
            String viewName = tourView.getValueAsString("ViewName", "");
            // Only the exact text "true" counts as an empty model.
            boolean emptyModel = "true".equals(tourView.getValueAsString("EmptyModel", "false"));
            // Obtain the list containing all tour stops
            FvDataList stops = tourView.findItem("ViewBindings/JobList/Model", FvDataList.class);
            // Grab the history
            FvDataList tourHistory = null;
            // A missing history is replaced by an empty list, so tourHistory is never null for the
            // lookups below.
            try {
                // Obtain the AcknowledgeHistory
                tourHistory = tourView.findItemOrThrow("ViewBindings/History/AckHistory", FvDataList.class);
            } catch (Exception e) {
                // no history passed
                tourHistory = new FvDataList("Empty");
            }

            FvDataList rawTour = null;

            // Stays OPEN for job model views and when the tour does not send tourAppState.
            String tourAppState = TourRenderer.TourAppState.OPEN.name();
            Date startDatePlanned = null;
            // The state ID of the whole tour
            int tourState = 0;
            boolean isJobModel = false;
            //ViewName "JobModel" means a job list was transferred instead of a tour
            if(viewName.equals(getTourViewName("-1"))) {
                isJobModel = true;
                tour.setUniqueId("-1");
                tour.setTourItemNo("");
                tour.setName(mContext.getString(R.string.jobs));
            }
            else if (viewName.equals(getTourViewName("TourModel_FT"))) {
                // An empty tour model ends rendering early: no contexts are registered and no
                // stops are built.
                if(emptyModel){
                    //Don't return any tour
                    Trace.w(TAG, "requested unavailable tour");
                    return null;
                }
                try {
                    // Unwrap the tour data
                    rawTour = (FvDataList) stops.getItemAt(0);
                    stops = null;
                    // Extract the necessary ids and data for the tour
                    tour.setUniqueId(rawTour.getFeature());
                    String tourName = createTourName(rawTour, "DocTour", "tourItemNo");
                    tour.setName(tourName);
                    tour.setTourItemNo(rawTour.getValueAsString("tourItemNo", ""));
                    // A missing tourAppState keeps the OPEN default from above.
                    tourAppState = rawTour.getValueAsString("tourAppState", tourAppState);
                    // Obtain all the tour stops
                    stops = rawTour.getItem("SubItems", FvDataList.class);

                    try {
                        // A non-numeric tourStateID is logged and leaves tourState at 0.
                        tourState = Integer.valueOf(rawTour.getValueAsString ("tourStateID", "0"));
                    } catch (Exception e) {
                        Trace.e(TAG, "Could not get tour state", e);
                    }
                    try {
                        // If parsing fails, startDatePlanned stays null and the planned start is
                        // not set later.
                        startDatePlanned = DateTimeUtils.parseMachineReadableDateTime(rawTour.getValueAsString ("tourStartDateTime", ""));
                    } catch (Exception e) {
                        Trace.e(TAG, "Could not get tour start date", e);
                    }
                } catch(Exception e) {
                    // Any failure while unwrapping drops all stops, but the tour is still built
                    // with whatever fields were already set.
                    stops = null;
                    Trace.e(TAG, "Unexpected Exception", e);
                }
            }
            else {
                // unknown view: no stops
                stops = null;
            }

            // Process all the tour stops from this tour
            ArrayList<TourStop> tourStops = new ArrayList<TourStop>();
            // Receives the check tasks and the tour end task that are shown as tour-level tasks.
            ArrayList<Task> tourSubItemTasks = new ArrayList<>();
            // Counts only the stops that were created, so skipped stops leave no gaps; three stops
            // get sort orders 1, 2 and 3.
            int sortcnt = 1;
            if(stops != null) {
                for (Iterator<IFvData> subItemIter = stops.iterator(); subItemIter.hasNext();) {
                    // Verify that we have an fvlist in our hands
                    IFvData subItem = subItemIter.next();
                    if (subItem instanceof FvDataList) {
                        FvDataList stop = (FvDataList)subItem;
                        String stopJobTypID = stop.getValueAsString("tpJobtypID", "");
                        // Obtain the Ack history of the current tour stop
                        FvDataList stopHistory = tourHistory.getItem(stop.getFeature(), FvDataList.class);
                        try {
                            // An empty or non-numeric tpJobtypID throws here; the catch logs it
                            // and skips just that stop, as it does for exceptions from the stop
                            // builders.
                            int jobtyp = Integer.valueOf(stopJobTypID);
                            TourStop tourStop = createTourStopForJobtyp(jobtyp, sortcnt, stop, stopHistory, tour.getUniqueId());
                            // null means neither this class nor the superclass knows the jobtyp.
                            if (tourStop != null) {
                                tourStop.arrivedButtonTxtStrRes = getArrivedButtonTxtStringResource(jobtyp);
                                tourStop.completedButtonTxtStrRes = getCompletedButtonTxtStringResource(jobtyp);
                                tourStop.problemButtonTxtStrRes = getProblemButtonTxtStringResource(jobtyp);
                                sortcnt++;
                                tourStops.add(tourStop);
                            } else {
                                Trace.w(TAG, "Unknown jobtyp: "+stopJobTypID+" in stop:" + stop );
                            }
                        } catch(Exception e) {
                            Trace.e(TAG, "Unable to create stop for: " + stop.toString(), e);
                        }
                    }
                }
                // Linking runs only after every stop exists, because a loading stop must search
                // the whole list for unloading stops.
                for(TourStop stop : tourStops){
                  if(stop.getAddShipmentType() == Shipment.SHIPMENT_TYPE_LOADING)
                    connectLoadingUnloading(stop, tourStops);
                }
            }

            //for tours create the add tour tasks: departure check and 24h check list
            Task endTourNextTask = null;
            int numAddedTourTasks = 0;

            // A job list gets fixed status 100 and ack state 1, and no tour context, check tasks
            // or start and end task.
            if(isJobModel) {
                tour.setStatus(100);
                tour.setAckState(1);
                tour.setAckStateText(null);
            } else {
                // Create a tour context
                TourContext tourContext = new TourContext(Integer.valueOf(tour.getUniqueId()), 1, 15, 16,
                  tour.getName(), 2);
                // Registered before any task exists, because the check task callbacks read
                // tourIdText from this map by job id when they complete.
                mState.tourContexts.put(String.valueOf(tourContext.jobID), tourContext);
                // valueOf throws IllegalArgumentException for a name that is not a TourAppState;
                // the outer catch then returns null.
                TourRenderer.TourAppState appState = TourRenderer.TourAppState.valueOf(tourAppState);

                // Status and ack text are derived from the app state, while the ack state is the
                // raw tourStateID.
                tour.setStatus(getUiStatus(appState));
                tour.setAckState(tourState);
                tour.setAckStateText(getAckStateTextFromAppState(appState));
                //reject and trailer selection buttons are only shown while the tour is open
                tour.setTourRejectButtonStringRes(appState == TourRenderer.TourAppState.OPEN ? R.string.tour_reject_button : 0);
                // A resource of 0 is set for every state except OPEN.
                tour.setTourCoupleTrailerStringRes(appState == TourRenderer.TourAppState.OPEN ? R.string.select_trailer : 0);

                // Initialize the start and end planned dates and times
                if (startDatePlanned != null) {
                    tour.setStartPlanned(startDatePlanned);
                }
                // The planned end is always cleared for these tours.
                tour.setEndPlanned(null);
                tour.setIncludeTimePlanned(false); //planned end time is not shown in UI

                // The tour's own history entry is looked up by the tour unique id.
                ArrayList<Task> tourTasks = createAddTourTasks(appState, tour, tourHistory.getItem(tour.getUniqueId(), FvDataList.class));

                // Add the tour tasks to the tour if they are non null
                if (tourTasks != null) {
                    // A single add tour task is set on the tour itself
                    if (tourTasks.size() == 1) {
                        // A single task goes onto the tour itself with sort order 1; the override
                        // in this class returns two tasks, so the branch below applies to it.
                        tourTasks.get(0).setSortOrder(1);
                        tour.setAddTourTasks(tourTasks);
                        numAddedTourTasks = 1;
                    } else {
                        // The tasks get sort orders 1, 2 and so on in list order.
                        for (Task task : tourTasks) {
                            tourSubItemTasks.add(task);
                            numAddedTourTasks++;
                            task.setSortOrder(numAddedTourTasks);
                        }
                    }
                    if (numAddedTourTasks > 0) {
                        // Move the stops behind the add tour tasks
                        for (TourStop acttourstop : tourStops) {
                            // Example: two tasks shift stops 1, 2 and 3 to 3, 4 and 5.
                            acttourstop.setSortOrder(acttourstop.getSortOrder() + numAddedTourTasks);
                        }
                        // sortcnt is kept in step so that the end task is placed after everything;
                        // with three stops it goes from 4 to 6.
                        sortcnt += numAddedTourTasks;
                    }
                }

                // rawTour is only set in the tour view branch, so job lists skip the notes and
                // trailer text.
                if(rawTour != null) {
                    String trailorID     = rawTour.findValueAsString("DocTour/165", "");
                    String tournote1 = rawTour.findValueAsString("DocTour/27_3", "");
                    String tournote2 = rawTour.findValueAsString("DocTour/27_4", "");
                    String entireTourNote3  = rawTour.findValueAsString("DocTour/27_5", "");

                    String entireTourNote = "";

                    // Non-empty notes are joined with "\n" and no leading newline; e.g. notes "A",
                    // "" and "C" give "A\nC".
                    if(tournote1.length()+tournote2.length()+entireTourNote3.length()>0) {
                        String connectorString = "";
                        if(tournote1.length()>0)
                        {entireTourNote += tournote1; connectorString = "\n";}
                        if(tournote2.length()>0)
                        {entireTourNote += connectorString+tournote2; connectorString = "\n";}
                        if(entireTourNote3.length()>0)
                        {entireTourNote += connectorString+entireTourNote3;}
                    }

                    // An empty string is set when all three notes are empty.
                    tour.setInfoTextFull(entireTourNote);
                    tour.setInfoText2StringRes(R.string.leclerc_info2_label_trailer);
                    // Set the plannedTrailer
                    tour.setPlannedTrailer(trailorID);
                    // Fill InfoText2 with the actual trailer of the driver and the planned trailer
                    Driver driver = Application.getInstance().getDriver();
                    // InfoText2 combines the driver's actual trailer with the planned trailer id
                    // from "DocTour/165".
                    if (driver != null && driver.getActualTrailer() != null) {
                        if("automatic".equals(driver.getActualTrailer().getUniqueId())) {
                            // A placeholder trailer shows the automatic label followed by the
                            // planned trailer in brackets.
                            tour.setInfoText2(mContext.getResources().getString(R.string.automatic)+" ("+mContext.getResources().getString(R.string.frigo_stop_planned) + " " + trailorID+")");
                        } else if(!StringUtils.isEmpty(driver.getActualTrailer().getName())) {
                            // The same requested-name rule as in the departure check formatter
                            // applies, so the UI and the ack show the same trailer.
                            String trailerName;
                            if (driver.getActualTrailer() != null) {
                                trailerName = driver.getActualTrailer().getName() != null ? driver.getActualTrailer().getName() : "";
                                // a requested trailer change takes precedence
                                if (driver.getActualTrailer().getRequestedName() != null
                                        && driver.getActualTrailer().getRequestedState() != null
                                        && !driver.getActualTrailer().getRequestedName().equals(driver.getActualTrailer().getName())) {
                                    trailerName = driver.getActualTrailer().getRequestedName();
                                }
                            } else {
                                trailerName = null;
                            }
                            // Shape: "<trailer> (<planned label> <planned id>)".
                            tour.setInfoText2(trailerName+ " ("+mContext.getResources().getString(R.string.frigo_stop_planned) + " " + trailorID+")");
                        } else {
                          // A trailer without a name shows only the planned label and id.
                          tour.setInfoText2(mContext.getResources().getString(R.string.frigo_stop_planned) + " " + trailorID);
                        }
                    } else {
                      // No driver or no trailer also shows only the planned label and id.
                      tour.setInfoText2(mContext.getResources().getString(R.string.frigo_stop_planned) + " " + trailorID);
                    }
                }

                // Create the tour start or tour end task depending on the tour state
                if(appState == TourRenderer.TourAppState.OPEN) {
                    // Create task context and call back
                    TaskContext tourStartCtx = new TaskContext(mState, "TourStart",
                      Long.valueOf(tour.getUniqueId()), new TaskStatusChangeCallback() {
                        // Callback of the tour start task; only completion sends anything.
                        @Override
                        public int onStatusChange(TaskContext context, int status) {
                            // Other statuses return the job id without sending an ack.
                            if(status == Task.State.COMPLETED) {
                                FvDataList ack = context.createAckDocument(status);
                                TourContext tctx = mState.tourContexts.get(Long.toString(context.jobID));
                                if(tctx != null && ack != null) {
                                    // The tour id text comes from the TourContext registered
                                    // above; it is skipped if that context or the document is
                                    // missing.
                                    ack.insertItem(new FvDataString("179", tctx.tourIdText));
                                }
                                // The ack is sent with the STARTED state name, so completing this
                                // task reports the tour as started.
                                sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackCompleted), ack, TourRenderer.TourAppState.STARTED.name());
                            }
                            return (int)context.jobID;
                        }
                    }, 0, 1, 0, 0, mAckDocumentFormatterDepCheck);
                    // Marks the context as belonging to the tour rather than to a stop.
                    tourStartCtx.isTourTask = true;
                    // A new checklist list is built for each context, so this context and the one
                    // from createAddTourTasks do not share a list.
                    tourStartCtx.setCheckList(createTourDepartureChecklist());
                    tourStartCtx.setProblemCheckList(null);
                    // Registered under its task id, which the task below also uses as its unique
                    // id, so status changes can find the context.
                    mState.taskContexts.put(tourStartCtx.getTaskId(), tourStartCtx);
                    // The task is created with type 128, the same type used by the other tour
                    // tasks.
                    Task add = tourStartCtx.createTask(128, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN,
                      mContext.getString(R.string.departurecheck), "", "");
                    add.setUniqueId(tourStartCtx.getTaskId());
                    add.setCompulsory(true); //the departure check is compulsory at the start of a tour
                    add.setSuppressProblems(Boolean.TRUE);
                    add.setAccentTask(true);
                    tour.setTourStartTask(add);
                } else if (appState != TourRenderer.TourAppState.OPEN) {
                    // Create task context and call back
                    TaskContext tourEndCtx = new TaskContext(mState, "TourEnd",
                        Long.valueOf(tour.getUniqueId()), new TaskStatusChangeCallback() {
                        // COMPLETED and COMPLETED_WITH_ERRORS send acks with the context's
                        // completed or error ack code; other statuses send nothing.
                        @Override
                        public int onStatusChange(TaskContext context, int status) {
                            switch (status) {
                                // The document comes from the inherited mAckDocumentFormatter
                                // passed below.
                                case Task.State.COMPLETED:
                                    sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackCompleted), context.createAckDocument(status), TourRenderer.TourAppState.COMPLETED.name());
                                    break;
                                // A tour finished with errors reports the COMPLETED_WITH_ERRORS
                                // state name instead of COMPLETED.
                                case Task.State.COMPLETED_WITH_ERRORS:
                                    sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackErrors), context.createAckDocument(status), TourRenderer.TourAppState.COMPLETED_WITH_ERRORS.name());
                                    break;
                            }
                            return (int)context.jobID;
                        }
                    }, 0, 15, 0, 16, mAckDocumentFormatter);

                    // Registered like the start context so later status changes find it by task
                    // id.
                    tourEndCtx.isTourTask = true;
                    mState.taskContexts.put(tourEndCtx.getTaskId(), tourEndCtx);
                    // Create a tour end tasks
                    Task addTask = new Task();
                    // The task shares the context's id so that the two can be matched.
                    addTask.setUniqueId(tourEndCtx.getTaskId());
                    addTask.setCompulsory(false);
                    addTask.setMode(Task.Mode.CONFIRM_COMPLETE);
                    addTask.setName(mContext.getString(R.string.tours_endtour));
                    addTask.setNote("");
                    // Places the end task after every stop and check task; with three stops and
                    // two tasks, sortcnt goes from 6 to 7.
                    sortcnt++;
                    addTask.setSortOrder(sortcnt);
                    addTask.setType(128);
                    tourSubItemTasks.add(addTask);
                    addTask.setSuppressProblems(true);
                    // The task state mirrors the tour: STARTED and any other state leave it OPEN.
                    if (appState == TourRenderer.TourAppState.COMPLETED) {
                        addTask.setState(Task.State.COMPLETED);
                    } else if (appState == TourRenderer.TourAppState.COMPLETED_WITH_ERRORS) {
                        addTask.setState(Task.State.COMPLETED_WITH_ERRORS);
                    } else {
                        addTask.setState(Task.State.OPEN);
                    }
                    // Kept so that disableTourTask can run after the stops are attached to the
                    // tour.
                    endTourNextTask = addTask;
                }
            }

            // The stops must be set before disableTourTask, which reads tour.getStops().
            tour.setStops(tourStops);

            tour.setTasks(tourSubItemTasks);

            // Only set for non-open tours; doCheckStops true makes it add a confirmation text
            // while any stop is unfinished.
            if(endTourNextTask != null) {
                // ask for confirmation while there are still open stops
                disableTourTask(endTourNextTask, tour, true, false);
            }

            // The tour holds no shipment list of its own; shipments live in the stops'
            // consignments.
            tour.setShipments(new ArrayList<Shipment>());

            // 1,000,000 ms is 16 min 40 s before the current time.
            tour.setStartEarliest(new Date(System.currentTimeMillis() - 1000000));

            // The superclass decides on the start with the list items from createTourList.
            disableTourStart(tour, tourItems);

            return tour;
        } catch (Exception e) {
            // Any unexpected failure while building is logged and yields no tour.
            Trace.e(TAG, "Unexpected Exception", e);
            return null;
        }
    }

    /**
     * Returns the first shipment, across all consignments in order, whose connected shipment id
     * equals eandalnr.
     */
    private Shipment findMatchingShipment(String eandalnr, List<Consignment> consigns) {

      // A null consignment list, or a null or empty id, gives null without searching.
      if (null != consigns && !StringUtils.isEmpty(eandalnr)) {
        for (Consignment consign : consigns) {

          List<Shipment> thisconshiplist = null;
          if (consign != null)
            thisconshiplist = consign.getShipments();
          if (thisconshiplist != null) {
            for (Shipment shipm : thisconshiplist) {
              if (shipm != null) {
                // Null consignments, shipment lists and shipments are skipped rather than failing
                // the search.
                if (eandalnr.equals(shipm.getConnectedShipmentId())) {
                  return shipm;
                }
              }
            }
          }
        }
      }
      return null;
    }

    /**
     * Returns the first customer whose connected customer id equals Ausgang; a null list or an
     * empty id gives null.
     */
    private Customer findMatchingCustomer(String Ausgang, List<Customer> Eingang) {
      if (null != Eingang && !StringUtils.isEmpty(Ausgang)) {
        for (Customer Eingangid : Eingang) {
          if (Eingangid != null ) {
            String actualId = Eingangid.getConnectedCustomerId();
            if(Ausgang.equals(actualId)) {
              return Eingangid;
            }
          }
        }
      }
      return null;
    }

    // Links the shipments and customers of a loading stop to the matching unloading stops
    private void connectLoadingUnloading(TourStop tourstop, ArrayList<TourStop> livetourstoplist) {
      // Only loading stops with ref data are linked; each unloading stop in the list is checked in
      // turn.
      if (tourstop.getAddShipmentType() == Shipment.SHIPMENT_TYPE_LOADING && !StringUtils.isEmpty(tourstop.getStopRefData())) {
        for (TourStop livestop : livetourstoplist) {
          if (livestop.getAddShipmentType() == Shipment.SHIPMENT_TYPE_UNLOADING) {
           String[] ausgangseanliste = null;
            if (tourstop.getStopRefData() != null)
              ausgangseanliste = tourstop.getStopRefData().split("\\s*-\\s*");
            String[] eingangeanliste = null;
            if (livestop.getStopRefData() != null)
              eingangeanliste = livestop.getStopRefData().split("\\s*-\\s*");
            boolean match = false;
            // Both token lists must be non-empty before comparing.
            if (null != ausgangseanliste && ausgangseanliste.length > 0 && null != eingangeanliste && eingangeanliste.length > 0) {

              // One shared token between the two stops is enough for a match; the search stops at
              // the first one.
              for (String singleean : eingangeanliste) {
                for (String singlelivestop : ausgangseanliste) {
                  if (singlelivestop.equals(singleean)) {
                    match = true;
                    break;
                  }
                }
                if (match == true)
                  break;
              }

              // Shipments and customers are only linked for matching stop pairs.
              if (match == true) {
                List<Consignment> thisconsignmentlist = tourstop.getConsignments();
                List<Consignment> livestopconsel = livestop.getConsignments();
                if (null != thisconsignmentlist && null != livestopconsel)
                {
                  // A loading consignment is only considered if its consRefData ends with one of
                  // the unloading stop's tokens, e.g. "X-123" ends with "123".
                  for (Consignment consignmentloading : thisconsignmentlist) {

                    boolean connectedshipmentmatch=false;
                    for (String singleshipmentloading : eingangeanliste) {
                      if(consignmentloading.getConsRefData().endsWith(singleshipmentloading)) {
                        connectedshipmentmatch = true;
                        break;
                      }
                    }

                    if(connectedshipmentmatch) {
                      List<Shipment> thisconshiplist = null;
                      if (consignmentloading != null)
                        thisconshiplist = consignmentloading.getShipments();

                      if (thisconshiplist != null) {
                        // For each shipment, an unloading shipment with the same connected
                        // shipment id is searched; if one is found, its unique id is stored on the
                        // loading shipment.
                        for (Shipment shipm : thisconshiplist) {
                          //search the unloading consignments for a shipment with the same connected shipment id
                          Shipment foundEingangtshipment = findMatchingShipment(shipm.getConnectedShipmentId(), livestopconsel);
                          if(null != foundEingangtshipment)
                            shipm.setConnectedShipmentDbId(foundEingangtshipment.getUniqueId());
                        }
                      }

                    }
                  }
                }

              // Customers are linked for every matching stop pair, independent of the consignment
              // check above.
              List<Customer> thisCustomerlist = tourstop.getCustomers();
              List<Customer> livestopcustomerlist = livestop.getCustomers();

                if (null != thisCustomerlist && null != livestopcustomerlist) {
                  for (Customer consignmentloading : thisCustomerlist) {
                    if (consignmentloading != null) {
                      // Loading customers are matched by connected customer id, which
                      // getCustomerFromFvList sets to the consignment name.
                      Customer foundcustomer = findMatchingCustomer(consignmentloading.getConnectedCustomerId(), livestopcustomerlist);
                      if (null != foundcustomer) {
                        // The unloading customer's order id, item number, stop id and max position
                        // are copied onto the loading customer.
                        consignmentloading.setConnectedCustomerConsOrderId(foundcustomer.getConsignmentOrderId());
                        consignmentloading.setConnectedCustomerConsItemNo(foundcustomer.getConsignmentItemNo());
                        consignmentloading.setConnStopUniqueId(foundcustomer.getStopUniqueId());
                        consignmentloading.setConnectedMaxAufPosNr(foundcustomer.getMaxAufPosNr());
                    }
                  }
                }
              }
             }
            }
          }
        }
      }
    }

  @Override
  public void disableTourTask(Task tourTask, Tour tour, boolean doCheckStops, boolean forcedisable) {
    // Tasks that are already completed, with or without errors, are left untouched.
    if(null != tourTask && null != tour && tourTask.getState() != Task.State.COMPLETED &&
      tourTask.getState() != Task.State.COMPLETED_WITH_ERRORS) {
      // The fields are reset first, so a repeated call drops a confirmation text that is no longer
      // needed.
      tourTask.setDoneButtonConfirmTxtStrRes(0);
      tourTask.setTaskDisabled(false);
      tourTask.setTaskDisabledStrRes(0);
      ArrayList<TourStop> tourStops = tour.getStops();
      // Without doCheckStops, the task stays enabled and has no confirmation text.
      if(tourStops != null && doCheckStops) {
        for (TourStop stop : tourStops) {
          // COMPLETED, ERRORS and DELETED count as finished; one stop in any other state sets the
          // text.
          if (stop.getState() != TourStop.State.COMPLETED && stop.getState() != TourStop.State.ERRORS && stop.getState() != TourStop.State.DELETED) {
            tourTask.setDoneButtonConfirmTxtStrRes(R.string.confirm_tour_end_open_stops);
            break;
          }
        }
      }

    }
  }

  @Override
  protected TourStop createTourStopForJobtyp(int jobtype, int sort_cnt, FvDataList stopFvList, FvDataList stopHistory, String tourUniqueId) throws FvDataException {

    // Jobtypes 30 and 32 are built here and every other jobtype goes to the superclass.
    switch(jobtype) {
      case 30:
        return createTourStopForJobtyp30(sort_cnt, stopFvList, stopHistory, tourUniqueId);
      case 32:
        return createTourStopForJobtyp32(sort_cnt, stopFvList, stopHistory, tourUniqueId);
    }
    return super.createTourStopForJobtyp(jobtype, sort_cnt, stopFvList, stopHistory, tourUniqueId);

  }

  @Override
  public int getArrivedButtonTxtStringResource(int jobtyp) {
    // Arrival button texts for the loading and unloading stops; other jobtypes use the superclass
    // text.
    if(jobtyp == 30)
      return R.string.loading_start;
    else if(jobtyp == 32)
      return R.string.unloading_start;
    return super.getArrivedButtonTxtStringResource(jobtyp);
   }

  /**
   * Completion button texts for jobtypes 30 and 32.
   */
  public int getCompletedButtonTxtStringResource(int jobtyp) {
    if(jobtyp == 30)
      return R.string.loading_end;
    else if(jobtyp == 32)
      return R.string.unloading_end;
    return super.getArrivedButtonTxtStringResource(jobtyp);
  }

  /**
   * The stop's ref data, or "" without a stop or ref data, goes into "170".
   */
  private FvDataList createStopAckDoc(TourStop stop) {
    FvDataList doc = new FvDataList("Doc");
    // Built from the TourStop attached to the context, so it reflects the ref data chosen in the
    // stop builders.
    String ean = stop != null && stop.getStopRefData() != null ? stop.getStopRefData() : "";
    doc.insertItem(new FvDataString("170", ean));
    return doc;
  }

  @Override
  public int getProblemButtonTxtStringResource(int jobtyp) {
      // The same abort text is used for every jobtyp.
      return R.string.tourstop_abort_button;
  }

  /**
   * States "5", "6" and "7" make the consignments ready; every other state, e.g. "15", gives
   * false.
   */
  protected boolean areConsignmentsReady(String state) {
    boolean result = false;
    switch (state) {
      case "5": // Start
      case "6": // Interim
      case "7": // Continue
        result = true;
    }
    return result;
  }

  /**
   * Any state not listed, e.g. "0", keeps the "new" label.
   */
  protected String job30StateToText(String state) {
    String result = mContext.getString(R.string.tourstops_label_state_new);
    switch(state) {
      case "5":  //Loading: Start
        result = mContext.getString(R.string.loading_start);
        break;
      case "6":  //Loading: Interim
        result = mContext.getString(R.string.loading);
        break;
      case "7":   //Loading: Continue
        result  = mContext.getString(R.string.loading);
        break;
      case "15":  //Loading: Ended
        result = mContext.getString(R.string.loading_end);
        break;
      case "16":  //Loading: aborted
        result = mContext.getString(R.string.tourstops_label_state_aborted);
        break;
    }
    return result;
  }

  /**
   * Same mapping as job30StateToText, but with the unloading texts.
   */
  protected String job32StateToText(String state) {
    String result = mContext.getString(R.string.tourstops_label_state_new);
    switch(state) {
      case "5":  // Unloading: Start
        result = mContext.getString(R.string.unloading_start);
        break;
      case "6":  // Unloading: Interim
        result = mContext.getString(R.string.unloading);
        break;
      case "7":  // Unloading: Continue
        result  = mContext.getString(R.string.unloading);
        break;
      case "15": // Unloading: Ended
        result = mContext.getString(R.string.unloading_end);
        break;
      case "16": // Unloading: aborted
        result = mContext.getString(R.string.tourstops_label_state_aborted);
        break;
    }
    return result;
  }

  // shipment states "0" and "1" count as loaded
  private boolean isShipmentStateLoaded(String stateId) {
    // A null state is treated as not loaded.
    return stateId != null && (stateId.equals("0") || stateId.equals("1"));
  }

  // Returns the chamber of the first loaded shipment from the sent loading acks (6 and 7)
  private String getDefaultShipmentChamber(Set<Integer> sentAcks, FvDataList stopHistory) {
    // Returns null unless ack 6 or 7 has been sent for this stop.
    String result = null;
    // The sent ack set is checked first, so the history is only scanned when a loading ack exists.
    boolean hasLoad = sentAcks.contains(6) || sentAcks.contains(7);
    if(hasLoad) {
      // The history's SubItems hold one entry per ack that was sent.
      FvDataList stop = stopHistory != null ? stopHistory.getItem("SubItems", FvDataList.class) : null;
      if(stop != null) {
        for(IFvData item : stop) {
          try {
            // A non-list entry throws ClassCastException; the catch logs it and the scan continues
            // with the next entry.
            FvDataList stopItem = (FvDataList)item;
            // A missing ackState counts as 0 and never matches.
            int ackId = Integer.parseInt(stopItem.getValueAsString("ackState", "0"));
            if(ackId == 6 || ackId == 7) {
              FvDataList doc = stopItem.getItem("DocAck", FvDataList.class);
              if(doc != null) {
                String shipmentState = doc.getValueAsString("174", "");
                String name = doc.getValueAsString("172", "");
                // The first loading ack whose document has a non-empty "172" and a loaded state in
                // "174" wins.
                if (!StringUtils.isEmpty(name) && isShipmentStateLoaded(shipmentState)) {
                  result = name;
                  break;
                }
              }
            }
          } catch (Exception e) {
            Trace.e(TAG, "unexpected exception", e);
          }
        }
      }
    }
    return result;
  }

  // Creates a loading stop (jobtype 30)
  private TourStop createTourStopForJobtyp30(int sort_cnt, FvDataList stopFvList, FvDataList stopHistory, String tourUniqueId) throws FvDataException {
    // Obtain the stops uniqueID
    String uniqueId = stopFvList.getFeature();
    // Obtain the current status
    String state = stopFvList.getItemOrThrow("tpStateID").getValue();

    // The app state defaults to OPEN, and unknown names also fall back to OPEN through
    // tourStopStateFromString.
    String unknownStopState = stopFvList.getValueAsString("tpAppState", TourStop.State.OPEN.name());
    TourStop.State tourStopState = tourStopStateFromString(unknownStopState, TourStop.State.OPEN);

    // Needed here only to decide whether a default chamber is looked up.
    Set<Integer> sentAcks = getAcksThatAreAlreadySent(stopHistory);

    ArrayList<Task> tasks = new ArrayList<>();

    // Consignments are built before customers, because createCustomerList reads each consignment's
    // max position by index.
    List<Consignment> stopconsignments = createConsignments(stopFvList, Shipment.SHIPMENT_TYPE_LOADING);

    int stopMaxAufPosNr = 0;
    try {
      // A missing or non-numeric tpMaxAufPosNr leaves 0.
      stopMaxAufPosNr = Integer.valueOf(stopFvList.findValueAsString("tpMaxAufPosNr", "0"));
    }
    catch (Exception e) {
      ;
    }

    // stopMaxAufPosNr is passed on to the customer list builder.
    List<Customer> stopcustomers = createCustomerList(stopFvList, uniqueId, stopMaxAufPosNr, stopconsignments);

    // This value becomes the stop's connected stop id and the fallback for its ref data.
    String eanalnr = stopFvList.findValueAsString("DocTp/27_35","");
    String Ausgangsauftragsnr = stopFvList.findValueAsString("DocTp/164","");

    // The ref data compared in connectLoadingUnloading; an empty "27_55" falls back to "27_35".
    String Auftragsreferenzfleet = stopFvList.findValueAsString("DocTp/27_55","");
    if(StringUtils.isEmpty(Auftragsreferenzfleet))
      Auftragsreferenzfleet = eanalnr;

    // May be null; a chamber line is only added to the note when it is not.
    String TempDefaultSelFrigo = getDefaultShipmentChamber(sentAcks,stopHistory);

    // The item number is taken after RendererUtils.cutPrefixFromJobNumber, default "n/a".
    String ShipmentReferenceData01 = RendererUtils.cutPrefixFromJobNumber(stopFvList.findValueAsString("tpItemNo", "n/a"));
    String ExternalShipmentReferenceData01 = stopFvList.findValueAsString("DocTp/171", "n/a");
    String Street = stopFvList.findValueAsString("DocTp/172", "n/a");
    String Postcode = stopFvList.findValueAsString("DocTp/175", "n/a");
    String City = stopFvList.findValueAsString("DocTp/177", "n/a");
    String Country = stopFvList.findValueAsString("DocTp/174", "n/a");
    // Shown unchanged as the planned time text, and in shortened form in the HTML note.
    String zeitduefrigo = stopFvList.findValueAsString("DocTp/178", "");

    String noteFrigo = stopFvList.findValueAsString("DocTp/182", "");

    // Copied first so the note can be shortened without changing the planned time text.
    String dateInfoText = zeitduefrigo;

    String temprange = stopFvList.findValueAsString("DocTp/27_42", "");
    String temprangetext = "";
    String temprangelongtext = "";
    int priorityIconResId = 0;
    // "1", "2" and "3" select label, long text and icon; any other value leaves empty texts and
    // icon 0.
    if(!StringUtils.isEmpty(temprange)) {
      if (Integer.toString(1).equals(temprange))
      {
        temprangetext = mContext.getString(R.string.frigo_temprange_red);
        temprangelongtext = mContext.getString(R.string.frigo_temprange_red_long);
        priorityIconResId = R.drawable.ic_snowflake_red;
      }
      else if(Integer.toString(2).equals(temprange))
      {
        temprangetext = mContext.getString(R.string.frigo_temprange_green);
        temprangelongtext = mContext.getString(R.string.frigo_temprange_green_long);
        priorityIconResId = R.drawable.ic_snowflake_green;
      }
      else if (Integer.toString(3).equals(temprange))
      {
        temprangetext = mContext.getString(R.string.frigo_temprange_yellow);
        temprangelongtext = mContext.getString(R.string.frigo_temprange_yellow_long);
        priorityIconResId = R.drawable.ic_snowflake_yellow;
      }
    }

    //only the date part is shown in the html note
    if(dateInfoText.length() > 10)
      dateInfoText = dateInfoText.substring(0,10);

    String delimiter = "<br>";

    // The date is HTML-encoded and cut to its first 10 characters, e.g. a 16-character value keeps
    // its first 10.
    String stopNoteHTML = "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.job_collect) + "</font></big>" + delimiter
      + mContext.getString(R.string.date) + ": " + TextUtils.htmlEncode(dateInfoText) + delimiter;

    // The note is HTML-encoded before its newlines become <br>, so the inserted tags are not
    // escaped.
    if(!StringUtils.isEmpty(noteFrigo))
      stopNoteHTML += delimiter + "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.haecker_infotext) + "</font></big> " + delimiter + TextUtils.htmlEncode(noteFrigo).replace("\n", "<br>") + delimiter;
    // Without a temperature range, the section still appears, showing "-".
    if(!StringUtils.isEmpty(temprangelongtext))
      stopNoteHTML += delimiter + "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big> " + delimiter + temprangelongtext + delimiter;
    else
      stopNoteHTML += delimiter + "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big> " + delimiter + "-" + delimiter;

    // Only loading stops add the chamber line.
    if(null != TempDefaultSelFrigo)
      stopNoteHTML += "Kammer: " + TempDefaultSelFrigo + delimiter;

    // latitude, longitude at /DocTp/188 and /DocTp/187
    Double[] lat_lon = parseLatLonFromTokens(stopFvList, "DocTp/188", "DocTp/187");

    // Initialize a job context
    StopContext jobContext = new StopContext(mState, Long.valueOf(uniqueId), tourUniqueId, 30, mStopStatusChangeCallback, ShipmentReferenceData01);
    //no problem checklist
    jobContext.setProblemCheckList(null);
    // Registered by stop id so that the status callback can later reach this context; a
    // non-numeric id fails the Long.valueOf above and the stop is skipped by createTour.
    mState.stopContexts.put(uniqueId, jobContext);
    // Create the actual TourStop
    String sublabelFrigo = temprangetext;

    // The stop type label is the same text as the note's heading.
    TourStop tourstop = new TourStop();
    tourstop.setUniqueId(uniqueId);
    tourstop.setStopType(mContext.getString(R.string.job_collect));
    tourstop.setStopSubType(sublabelFrigo);
    tourstop.setItemNo(ShipmentReferenceData01);
    tourstop.setAuftragNr1(Ausgangsauftragsnr);
    // This ref data is both the loading side of connectLoadingUnloading and the "170" value in the
    // stop acks.
    tourstop.setStopRefData(Auftragsreferenzfleet);
    tourstop.setName(ExternalShipmentReferenceData01);
    tourstop.setStreet(Street);
    tourstop.setPostcode(Postcode);
    tourstop.setCity(City);
    tourstop.setCountry(Country);
    // Make empty call list
    tourstop.setPhoneNumbers(new ArrayList<>());
    // Index 0 is latitude and index 1 is longitude, read from the two DocTp tags above.
    tourstop.setLat(lat_lon[0]);
    tourstop.setLng(lat_lon[1]);

    //no planned or estimated times are provided
    tourstop.setArrivalPlanned(null);
    tourstop.setDeparturePlanned(null);

    tourstop.setArrivalEta(null);
    tourstop.setDepartureEta(null);
    tourstop.setNote(noteFrigo);
    tourstop.setNoteHtml(stopNoteHTML);
    // The full planned time text, unlike the shortened date in the note.
    tourstop.setTimePlannedInfoText(zeitduefrigo);
    tourstop.setPriorityIconResId(priorityIconResId);
    tourstop.setTasks(tasks);
    tourstop.setSortOrder(sort_cnt);
    tourstop.setState(tourStopState);
    // The state text comes from tpStateID, while the state comes from tpAppState.
    tourstop.setStateText(job30StateToText(state));
    tourstop.setProblemChecklist(null);
    tourstop.problemButtonVisible=false;
    tourstop.setPausable(false);
    tourstop.setConsignments(stopconsignments);

    tourstop.setNumConsignments2Show(0);

    // Ready only in states "5", "6" and "7".
    tourstop.setAreConsignmentsReady(areConsignmentsReady(state));
    // The chamber from the loading ack history, or null.
    tourstop.setDefaultShipmentChamber(TempDefaultSelFrigo);
    tourstop.setAddShipmentType(Shipment.SHIPMENT_TYPE_LOADING);

    // Set from "27_35" even when the ref data came from "27_55".
    tourstop.setConnectedStopId(eanalnr);

    //containing all available customers of the stop
    tourstop.setCustomers(stopcustomers);

    // Attached after the stop is complete, because the status callback builds the stop ack
    // document from it.
    jobContext.setStop(tourstop);

    //register the possible shipment states of a loading stop
    ShipmentStates shipmentStateListOut = new ShipmentStates();
    // Six loading shipment states are registered, with ids 0 to 5.
    shipmentStateListOut.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
    shipmentStateListOut.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 1, 1, R.string.frigo_shipment_state_load_ok, 1));
    shipmentStateListOut.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 2, 2, R.string.frigo_shipment_state_dmg_load, 2));
    shipmentStateListOut.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 3, 2, R.string.frigo_shipment_state_dmg_reject, 3));
    shipmentStateListOut.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 4, 2, R.string.frigo_shipment_state_not_found, 4));
    shipmentStateListOut.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 5, 2, R.string.frigo_shipment_state_no_rom, 5));

    tourstop.setPossibleShipmentStates(shipmentStateListOut);

    // Shipments built in getShipmentFromFvList use the same view type.
    tourstop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS);
    return tourstop;
  }

  // Creates an unloading stop (jobtype 32)
  private TourStop createTourStopForJobtyp32(int sort_cnt, FvDataList stopFvList, FvDataList stopHistory, String tourUniqueId) throws FvDataException {
    // Obtain the stops uniqueID
    String uniqueId = stopFvList.getFeature();
    // Obtain the current status
    String state = stopFvList.getItemOrThrow("tpStateID").getValue();

    // Unloading stops follow the loading builder step by step; only the tags, labels and shipment
    // states differ, and there is no chamber.
    String unknownStopState = stopFvList.getValueAsString("tpAppState", TourStop.State.OPEN.name());
    TourStop.State tourStopState = tourStopStateFromString(unknownStopState, TourStop.State.OPEN);

    getAcksThatAreAlreadySent(stopHistory);

    ArrayList<Task> tasks = new ArrayList<>();

    // Shipments are typed as unloading; connectLoadingUnloading uses this type to choose the
    // unloading side.
    List<Consignment> stopconsignments = createConsignments(stopFvList, Shipment.SHIPMENT_TYPE_UNLOADING);

    int stopMaxAufPosNr = 0;
    try {
      stopMaxAufPosNr = Integer.valueOf(stopFvList.findValueAsString("tpMaxAufPosNr", "0"));
    }
    catch (Exception e) {
      ;
    }

    List<Customer> stopcustomers = createCustomerList(stopFvList, uniqueId, stopMaxAufPosNr, stopconsignments);

    String eanalnr = stopFvList.findValueAsString("DocTp/27_35","");
    String Ausgangsauftragsnr = stopFvList.findValueAsString("DocTp/164","");

    String Auftragsreferenzfleet = stopFvList.findValueAsString("DocTp/27_55","");
    if(StringUtils.isEmpty(Auftragsreferenzfleet))
      Auftragsreferenzfleet = eanalnr;

    // The address tags here differ from those of the loading stop.
    String ShipmentReferenceData01 = RendererUtils.cutPrefixFromJobNumber(stopFvList.findValueAsString("tpItemNo", "n/a"));
    // The stop name is read from "165" here, where the loading stop reads "171".
    String ExternalShipmentReferenceData01 = stopFvList.findValueAsString("DocTp/165", "n/a");
    String Street = stopFvList.findValueAsString("DocTp/166", "n/a");
    String Postcode = stopFvList.findValueAsString("DocTp/169", "n/a");
    String City = stopFvList.findValueAsString("DocTp/170", "n/a");
    String Country = stopFvList.findValueAsString("DocTp/168", "n/a");
    // The planned time comes from "190" instead of "178".
    String zeitduefrigo = stopFvList.findValueAsString("DocTp/190", "");

    String noteFrigo = stopFvList.findValueAsString("DocTp/182", "");

    String dateInfoText = zeitduefrigo;

    String temprange = stopFvList.findValueAsString("DocTp/27_42", "");
    String temprangetext = "";
    String temprangelongtext = "";

    int priorityIconResId = 0;
    if(!StringUtils.isEmpty(temprange)) {
      if (Integer.toString(1).equals(temprange))
      {
        temprangetext = mContext.getString(R.string.frigo_temprange_red);
        temprangelongtext = mContext.getString(R.string.frigo_temprange_red_long);
        priorityIconResId = R.drawable.ic_snowflake_red;
      }
      else if(Integer.toString(2).equals(temprange))
      {
        temprangetext = mContext.getString(R.string.frigo_temprange_green);
        temprangelongtext = mContext.getString(R.string.frigo_temprange_green_long);
        priorityIconResId = R.drawable.ic_snowflake_green;
      }
      else if (Integer.toString(3).equals(temprange))
      {
        temprangetext = mContext.getString(R.string.frigo_temprange_yellow);
        temprangelongtext = mContext.getString(R.string.frigo_temprange_yellow_long);
        priorityIconResId = R.drawable.ic_snowflake_yellow;
      }
    }

    //only the date part is shown in the html note
    if(dateInfoText.length() > 10)
      dateInfoText = dateInfoText.substring(0,10);

    String delimiter = "<br>";

    // The note heading uses the deliver label; no chamber line follows for unloading stops.
    String stopNoteHTML = "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.job_deliver) + "</font></big>" + delimiter
      + mContext.getString(R.string.date) + ": " + TextUtils.htmlEncode(dateInfoText) + delimiter;

    if(!StringUtils.isEmpty(noteFrigo))
      stopNoteHTML += delimiter + "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.haecker_infotext) + "</font></big> " + delimiter + TextUtils.htmlEncode(noteFrigo).replace("\n", "<br>") + delimiter;
    if(!StringUtils.isEmpty(temprangelongtext))
      stopNoteHTML += delimiter + "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big> " + delimiter + temprangelongtext + delimiter;
    else
      stopNoteHTML += delimiter + "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big> " + delimiter + "-" + delimiter;

    // latitude, longitude at /DocTp/185 and /DocTp/183
    Double[] lat_lon = parseLatLonFromTokens(stopFvList, "DocTp/185", "DocTp/183");

    // Initialize a job context
    StopContext jobContext = new StopContext(mState, Long.valueOf(uniqueId), tourUniqueId, 32, mStopStatusChangeCallback, ShipmentReferenceData01);
    //no problem checklist
    jobContext.setProblemCheckList(null);
    // Registered by stop id, as for loading stops.
    mState.stopContexts.put(uniqueId, jobContext);
    // Create the actual TourStop
    String sublabelFrigo = temprangetext ;

    TourStop tourstop = new TourStop();
    tourstop.setUniqueId(uniqueId);
    // The deliver label appears both as stop type and as the note heading.
    tourstop.setStopType(mContext.getString(R.string.job_deliver));
    tourstop.setStopSubType(sublabelFrigo);
    tourstop.setItemNo(ShipmentReferenceData01);
    tourstop.setAuftragNr1(Ausgangsauftragsnr);
    tourstop.setStopRefData(Auftragsreferenzfleet);
    tourstop.setName(ExternalShipmentReferenceData01);
    tourstop.setStreet(Street);
    tourstop.setPostcode(Postcode);
    tourstop.setCity(City);
    tourstop.setCountry(Country);
    // Make empty call list
    tourstop.setPhoneNumbers(new ArrayList<>());
    tourstop.setLat(lat_lon[0]);
    tourstop.setLng(lat_lon[1]);

    //no planned or estimated times are provided
    tourstop.setArrivalPlanned(null);
    tourstop.setDeparturePlanned(null);

    tourstop.setArrivalEta(null);
    tourstop.setDepartureEta(null);
    tourstop.setNote(noteFrigo);
    tourstop.setNoteHtml(stopNoteHTML);
    tourstop.setTimePlannedInfoText(zeitduefrigo);
    tourstop.setPriorityIconResId(priorityIconResId);
    tourstop.setTasks(tasks);
    tourstop.setSortOrder(sort_cnt);
    tourstop.setState(tourStopState);
    tourstop.setStateText(job32StateToText(state));
    tourstop.setProblemChecklist(null);
    tourstop.problemButtonVisible=false;
    tourstop.setPausable(false);
    tourstop.setConsignments(stopconsignments);

    tourstop.setNumConsignments2Show(0);

    // The same ready rule as for loading stops: states "5", "6" and "7".
    tourstop.setAreConsignmentsReady(areConsignmentsReady(state));
    // Marks the stop as an unloading stop for connectLoadingUnloading.
    tourstop.setAddShipmentType(Shipment.SHIPMENT_TYPE_UNLOADING);

    tourstop.setConnectedStopId(eanalnr);

    //containing all available customers of the stop
    tourstop.setCustomers(stopcustomers);

    jobContext.setStop(tourstop);

    //register the possible shipment states of an unloading stop
    ShipmentStates shipmentStateListOut = new ShipmentStates();
    // Six unloading shipment states are registered, with ids 0 to 5.
    shipmentStateListOut.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
    shipmentStateListOut.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 1, 1, R.string.frigo_shipment_state_unload_ok, 1));
    shipmentStateListOut.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 2, 2, R.string.frigo_shipment_state_dmg_unload, 2));
    shipmentStateListOut.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 3, 2, R.string.frigo_shipment_state_dmg_reject_unload, 3));
    shipmentStateListOut.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 4, 2, R.string.frigo_shipment_state_not_found, 4));
    shipmentStateListOut.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 5, 2, R.string.frigo_shipment_state_refused, 5));

    tourstop.setPossibleShipmentStates(shipmentStateListOut);

    tourstop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS);
    return tourstop;
  }

  //used by createCustomerList to identify duplicate customers by a string of all fields
  private String getCombinedCustomerIdString(Customer customer) {
    // Build string
    return (customer.getConsignmentName()!= null ? customer.getConsignmentName() : "") +
      (customer.getConsignmentUniqueId() != null ? customer.getConsignmentUniqueId() : "") +
      (customer.getConsignmentItemNo() != null ? customer.getConsignmentItemNo(): "") +
      (customer.getConsignmentOrderId() != null ? customer.getConsignmentOrderId() : "") +
      (customer.getName1() != null ? customer.getName1(): "") +
      (customer.getName2() != null ? customer.getName2(): "") +
      (customer.getCountry() != null ? customer.getCountry() : "") +
      (customer.getZip() != null ? customer.getZip() : "") +
      (customer.getTown() != null ? customer.getTown(): "") +
      (customer.getStreetAndNumber() != null ? customer.getStreetAndNumber() : "");
  }

  /**
   * Builds one customer per shipment across all consignments of the stop and skips customers whose
   * combined field string is already in the list.
   */
  private List<Customer> createCustomerList(FvDataList stopFvList, String uniqueId, int stopMaxAufPosNr,
     List<Consignment> stopconsignments) {
    //always returned method variable
    List<Customer> customers = new ArrayList<Customer>();
    try {
      FvDataList consList = stopFvList.getItemOrThrow("SubItems", FvDataList.class);
      FvDataList consItem;
      // Starts at -1 so that the first list entry gets index 0, the same position
      // createConsignments gave it.
      int consindex=-1;
      for(Iterator<IFvData> consIter = consList.iterator(); consIter.hasNext();) {
        // Obtain the cons item payload data
        IFvData consItemIFvData = consIter.next();
        if(consItemIFvData instanceof FvDataList) {
          consindex++;
          consItem = (FvDataList)consItemIFvData;
          String consuniqueId = consItem.getFeature();
          String consname_fleet = consItem.findValueAsString("DocConsignment/166", "n/a");
          String conitemno1 = consItem.findValueAsString("conItemNo", "n/a");
          String conauftragsnr = consItem.findValueAsString("conOrderID", "n/a");
          int abinconsmaxposnr = 0;
          // The consignment's max position is taken by position in stopconsignments, which
          // createConsignments built from the same SubItems in the same order.
          if(stopconsignments != null) {
            try {
              // An index outside the list throws; the catch sets 0.
              Consignment abinconsg = stopconsignments.get(consindex);
              abinconsmaxposnr = abinconsg.getMaxPosNr();
            } catch (Exception e) {
              abinconsmaxposnr = 0;
            }
          }
          FvDataList consshipList;

          //one customer per shipment of the consignment
          consshipList = consItem.getItemOrThrow("SubItems", FvDataList.class);
          // A consignment without SubItems throws FvDataException, which empties the whole
          // customer list below.
          for(Iterator<IFvData> invKewIter = consshipList.iterator(); invKewIter.hasNext();) {
            IFvData shipItemIFvData = invKewIter.next();

            if(shipItemIFvData instanceof FvDataList) {
              // Every customer of a consignment carries the same consignment name, id, item number
              // and order id.
              Customer newCustomer = getCustomerFromFvList((FvDataList) shipItemIFvData, consname_fleet, consuniqueId, conitemno1, conauftragsnr, "DocShip/", uniqueId, abinconsmaxposnr);
              String combinedCustomerIdString = getCombinedCustomerIdString(newCustomer);
              //check if list contains the customer already
              boolean CstExists = false;
              // Duplicates are found by comparing the combined strings with every customer kept so
              // far.
              for (Customer anyCstm : customers) {
                if(anyCstm != null) {
                  String anyid = getCombinedCustomerIdString(anyCstm);
                  if(anyid.equals(combinedCustomerIdString)) {
                    CstExists = true;
                    break;
                  }
                }
              }
              // Only the first of two equal customers is kept.
              if(CstExists == false) {
                customers.add(newCustomer);
              }
            }
          }
        }
      }
    } catch (FvDataException e) {
      Trace.e(TAG, "createCustomerList", e);
      // On a missing SubItems list, no partial customer list is returned.
      customers.clear();
    }
    return customers;
  }

  /**
   * The shipment fields are read with the given prefix, "DocShip/" from createCustomerList.
   */
  private Customer getCustomerFromFvList(FvDataList shipItem, String consname_fleet, String con_unique_id, String conitemno1, String conauftragsnr, String prefix, String stopuniqueid, int abinconsmaxposnr) {
    String name1 = shipItem.findValueAsString(prefix + "27_3", "");
    String name2 = shipItem.findValueAsString(prefix + "27_7", "");
    String country = shipItem.findValueAsString(prefix + "27_8", "");
    String zip = shipItem.findValueAsString(prefix + "27_9", "");
    String town = shipItem.findValueAsString(prefix + "27_6", "");
    String customerid = shipItem.findValueAsString(prefix + "171", "");
    String connectedStopOrderId = shipItem.findValueAsString(prefix + "186", "");
    String product = shipItem.findValueAsString(prefix + "27_4", "");

    // Two positions receive null; customerid is taken from "171" and connectedStopOrderId from
    // "186".
    Customer newCstm = new Customer(consname_fleet, con_unique_id, conitemno1, conauftragsnr, customerid, connectedStopOrderId, null, name1, null, country, zip, town, name2);
    // The connected id is the consignment name, which findMatchingCustomer compares between
    // loading and unloading stops.
    newCstm.setConnectedCustomerId(consname_fleet);
    newCstm.setStopUniqueId(stopuniqueid);

    // The consignment's highest package item number.
    newCstm.setMaxAufPosNr(abinconsmaxposnr);
    return newCstm;
}

  /**
   * Builds one Consignment per list entry under the stop's SubItems, with its shipments and
   * highest package position.
   */
  private List<Consignment> createConsignments(FvDataList stopFvList, int shipmentsType) {
    //always returned method variable
    List<Consignment> consignments = new ArrayList<Consignment>();
    try {
      FvDataList consList = stopFvList.getItemOrThrow("SubItems", FvDataList.class);
        FvDataList consItem;
      for(Iterator<IFvData> consIter = consList.iterator(); consIter.hasNext();) {
        // Obtain the cons item payload data
        IFvData consItemIFvData = consIter.next();
        if(consItemIFvData instanceof FvDataList) {
          consItem = (FvDataList)consItemIFvData;
          String consuniqueId = consItem.getFeature();
          // The consRefData read here is compared with endsWith in connectLoadingUnloading; it
          // defaults to "".
          String consRefData = consItem.findValueAsString("conItemNo", "");
          java.lang.String consname_fleet = consItem.findValueAsString("DocConsignment/166", "n/a");

          Consignment newCons = new Consignment(consuniqueId, consname_fleet);
          // The consignment name becomes each shipment's ShipmentRef01.
          List<Shipment> retconshiplist = createShipments(consname_fleet, consItem, shipmentsType);
          newCons.setShipments(retconshiplist);

          //highest package item number of the shipments
          int abinconsmaxposnr=0;
          // Example: package items "3", "12" and "x" give 12; non-numeric values count as 0.
          if(null != retconshiplist && retconshiplist.size() > 0) {
            for (Shipment it : retconshiplist) {
              int abinitposnr = 0;
              try {
                // Integer.valueOf also rejects null and empty values, and they count as 0.
                abinitposnr = Integer.valueOf(it.getPackageItem());
              }
              catch (Exception e)
              {
                ;
              }
              if(abinitposnr > abinconsmaxposnr)
                  abinconsmaxposnr = abinitposnr;
            }
          }
          // Stays 0 when the consignment has no shipments.
          newCons.setMaxPosNr(abinconsmaxposnr);
          newCons.setConsRefData(consRefData);
          consignments.add(newCons);
        }
      }
    } catch (FvDataException e) {
      Trace.e(TAG, "createConsignments", e);
      // A missing stop SubItems list gives an empty list rather than partial data.
      consignments.clear();
    }
    return consignments;
    }

    /**
     * The item, scancode, state and sequence field names are parameters, so both the stop tree
     * ("DocShip/" with the shipment… names) and a single shipment query ("Doc/" with ItemNo,
     * Scancode, StateID, SeqNo) can be read.
     */
    private Shipment getShipmentFromFvList(FvDataList shipItem, String ShipmentOrderId, String prefix, String shipmentItemNo, String shipmentScancode, String shipmentState, String shipmentSeqNo, int shipmentType) {
      Shipment newShipm = new Shipment();
      newShipm.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_FRIGOTRANS);
      newShipm.setType(shipmentType);
      newShipm.setUniqueId(shipItem.getFeature());
      newShipm.setShipmentRef01(ShipmentOrderId);

      // The item number is read with getValueAsString, so it is looked up directly on the shipment
      // entry.
      String ShipmentReferenceData01 = shipItem.getValueAsString(shipmentItemNo, "");
      // The scancode may be a path, because findValueAsString is used.
      String Scancode = shipItem.findValueAsString(shipmentScancode, "");
      //a single blank means no scancode
      if(" ".equals(Scancode))
        Scancode = "";

      // The sequence number is stored as the product unit below.
      String seq = shipItem.findValueAsString(shipmentSeqNo, "");
      //"_" means no sequence number
      if("_".equals(seq))
        seq = "";

      String ShipmentReferenceData02 = shipItem.findValueAsString(prefix + "166", "");
      String conn_up_stopid = shipItem.findValueAsString(prefix + "186", "");
      String PackageItem = shipItem.findValueAsString(prefix + "171", "");
      String inaRef_1 = shipItem.findValueAsString(prefix + "175", "");
      String tempmin = shipItem.findValueAsString(prefix + "177", "");
      String tempmax = shipItem.findValueAsString(prefix + "178", "");

      String Name1 = shipItem.findValueAsString(prefix + "27_3", "");
      String Name2 = shipItem.findValueAsString(prefix + "27_7", "");
      String Country = shipItem.findValueAsString(prefix + "27_8", "");
      String ZIP = shipItem.findValueAsString(prefix + "27_9", "");
      String Town = shipItem.findValueAsString(prefix + "27_6", "");

      // A missing state defaults to "0".
      String sstate = shipItem.getValueAsString(shipmentState, "0");
      // A non-numeric state throws NumberFormatException. Only FvDataException is caught in the
      // builders, so this reaches createTour's per-stop catch and skips the stop;
      // onChangeShipmentData catches it itself.
      int statint = Integer.valueOf(sstate);

      // The database id is read from "shipmentUniqueID", without the prefix.
      String dbuniqueid = shipItem.findValueAsString("shipmentUniqueID", "");

      String conn_drop_shipment_id = shipItem.findValueAsString(prefix+"27_4", "");

      // The connected id from "27_4" is what findMatchingShipment compares between loading and
      // unloading shipments.
      newShipm.setConnectedShipmentId(conn_drop_shipment_id);
      newShipm.setConnectedStopId(conn_up_stopid);
      newShipm.setUniqueIdDb(dbuniqueid);
      newShipm.setStatus(statint);

      newShipm.setProductBarcode(Scancode);
      newShipm.setProductName(ShipmentReferenceData01);

      newShipm.setShipmentRef02(ShipmentReferenceData02);
      newShipm.setProductUnit(seq);
      newShipm.setPackageItem(PackageItem);
      newShipm.setName1(Name1);
      newShipm.setName2(Name2);
      newShipm.setCountry(Country);
      newShipm.setZIP(ZIP);
      newShipm.setTown(Town);
      newShipm.setPalletType(inaRef_1);
      newShipm.setTempMin(tempmin);
      newShipm.setTempMax(tempmax);
      return newShipm;
    }

    /**
     * Builds one Shipment per list entry under the consignment's SubItems; a missing list gives an
     * empty list, which the caller still attaches.
     */
    private List<Shipment> createShipments(String ShipmentOrderId, FvDataList consItem, int shipmentsType) {
      //always returned method variable
      List<Shipment> shipments = new ArrayList<Shipment>();
      try {
        FvDataList shipList = consItem.getItemOrThrow("SubItems", FvDataList.class);
        FvDataList shipItem;
        for (Iterator<IFvData> shipKewIter = shipList.iterator(); shipKewIter.hasNext(); ) {
          IFvData shipItemIFvData = shipKewIter.next();
          if (shipItemIFvData instanceof FvDataList) {
            shipItem = (FvDataList) shipItemIFvData;
            // Field names for shipments inside a stop tree.
            Shipment newShipm = getShipmentFromFvList(shipItem, ShipmentOrderId, "DocShip/", "shipmentItemNo", "shipmentScancode", "shipmentStateID", "shipmentSeqNo", shipmentsType);
            shipments.add(newShipm);
          }
        }
      } catch (FvDataException e) {
        Trace.e(TAG, "createShipments", e);
        // Shipments added before the failure are dropped as well.
        shipments.clear();
      }
      return shipments;
    }

    // Sends the shipment change request and reloads the changed shipment
    @Override
    public Shipment onChangeShipmentData(TransactionManager tm, int keyGenerator, String ItemNo, String Scancode, String SeqNo, FvDataList shipextras, FvDataList mReqContext) {
      // Sends the change request first, then queries the same item number, so the reloaded
      // shipment shows the change.
      QueryUtilities.queryChangeShipmentExtReq(tm, keyGenerator, ItemNo, Scancode, SeqNo, shipextras);

      // The query is started as a Future, and extractShipmentById reads its result.
      Future<FvDataList> lastShiporderFreq = QueryUtilities.startQueryShipmentById(tm, keyGenerator, ItemNo);
      Shipment newshipmentmod = null;
      try {
          // Any exception from the query, the lookup or the parsing is logged and returns null.
          FvDataList lastShiporderFvlist = QueryUtilities.extractShipmentById(lastShiporderFreq);

          if (lastShiporderFvlist != null) {
            if (lastShiporderFvlist != null) {
              // The result list holds the shipment under its item number.
              FvDataList shipmitem = (FvDataList) lastShiporderFvlist.getItem(ItemNo);
              if (shipmitem != null) {
                // Field names of the query result, under "Doc/"; the shipment type is NONE because
                // no stop context is known here.
                Shipment newShipm = getShipmentFromFvList(shipmitem, shipmitem.findValueAsString("Doc/166", ""), "Doc/", "ItemNo", "Scancode", "StateID", "SeqNo", Shipment.SHIPMENT_TYPE_NONE);
                if(null != mReqContext && null != newShipm) {
                  // The connected database id is taken from the request context, since the query
                  // result does not carry it.
                  String connshipm = mReqContext.getValueAsString("connShipDbId", null);
                  if(null != connshipm) {
                    newShipm.setConnectedShipmentDbId(connshipm);
                  }
                }
                newshipmentmod = newShipm;
              }
            }

        }
      } catch (Exception e) {
        // On failure, the caller receives null.
        Trace.e(TAG, "onChangeShipmentData", e);
      }

      return newshipmentmod;
  }

  @Override
  public boolean onSendShipmentAck(TransactionManager tm, int keyGenerator, String ackUri, String ackState, FvDataList ackExtras) {
    // tm and keyGenerator are not passed on; the ack goes out as an app event.
    return sendOneAck(ackUri, ackState, ackExtras);
  }

  // Triggers a shipment ack unless the shipment id is "0"
  private boolean sendOneAck(String ackUri, String AckState, FvDataList ackExtra) {
      // An ack uri of "0" sends nothing and returns false.
      if(!"0".equals(ackUri)) {
          // The ack class is always "2" and the extras list is inserted unchanged.
          FvDataList params = new FvDataList.Builder("List")
                    .insertString("shipmentId",   ackUri)
                    .insertString("ackClassId",   "2")
                    .insertString("Ack", AckState)
                    .insertList(ackExtra)
                    .toFvList();
          // Published as an Orders/Shipment/Ack_REQ event; true only means that the event was
          // triggered.
          AppEvent msg = new AppEvent("Orders", "Shipment", "Ack_REQ", params);
          Messaging.trigger(ETFMessage.subscribedMessage(0, msg));
          return true;
      }
      // Only the "0" uri reaches this line.
      return false;
    }

    // the selected dropdown option is marked with '*'
    private ArrayList<ChecklistItem> createTourDepartureChecklist() {
      // Ten dropdown items, each with an id that must exist in transldepcheck for its answer to
      // get a tag.
      ArrayList<ChecklistItem> taschklist = new ArrayList<ChecklistItem>();

        // Two options with the first preselected; choosing Yes puts the star on index 1, which the
        // formatter sends as "Ja".
        String fleettagpossconchecks = mContext.getString(R.string.checklist_item_not_confirmed) + "*," +
                mContext.getString(R.string.Yes);

      // Three options with a neutral first choice; Yes maps to index 1 ("Ja") and No to index 2
      // ("Nein").
      String fleettagpossconchecksselect = mContext.getString(R.string.spinner_please_select_option) + "*," +
                mContext.getString(R.string.Yes) + "," +
                mContext.getString(R.string.No);

        // The first two items and "depcheck_tempeinst" use the two-option list; the others use the
        // three-option list.
        taschklist.add(ChecklistItem.createDummy("depcheck_stvo", 0, mContext.getResources().getString(R.string.frigo_dep_check_control_done), ChecklistItem.ValueType.DROPDOWN, fleettagpossconchecks, true));
        taschklist.add(ChecklistItem.createDummy("depcheck_schaden", 1, mContext.getResources().getString(R.string.frigo_dep_check_no_damage), ChecklistItem.ValueType.DROPDOWN, fleettagpossconchecks, true));
        taschklist.add(ChecklistItem.createDummy("depcheck_kmtank", 2, mContext.getResources().getString(R.string.frigo_dep_check_enough_fuel), ChecklistItem.ValueType.DROPDOWN, fleettagpossconchecksselect, true));
        taschklist.add(ChecklistItem.createDummy("depcheck_tuerkralle", 3, mContext.getResources().getString(R.string.frigo_dep_check_door_claw), ChecklistItem.ValueType.DROPDOWN, fleettagpossconchecksselect, true));
        taschklist.add(ChecklistItem.createDummy("depcheck_logger", 4, mContext.getResources().getString(R.string.frigo_dep_check_data_logger), ChecklistItem.ValueType.DROPDOWN, fleettagpossconchecksselect, true));
        taschklist.add(ChecklistItem.createDummy("depcheck_tempeinst", 5, mContext.getResources().getString(R.string.frigo_dep_check_setpoints), ChecklistItem.ValueType.DROPDOWN, fleettagpossconchecks, true));
        taschklist.add(ChecklistItem.createDummy("depcheck_trennwand", 6, mContext.getResources().getString(R.string.frigo_dep_check_partition), ChecklistItem.ValueType.DROPDOWN, fleettagpossconchecksselect, true));
        taschklist.add(ChecklistItem.createDummy("depcheck_klappen", 7, mContext.getResources().getString(R.string.frigo_dep_check_ventilation), ChecklistItem.ValueType.DROPDOWN, fleettagpossconchecksselect, true));
        taschklist.add(ChecklistItem.createDummy("depcheck_paletten", 8, mContext.getResources().getString(R.string.frigo_dep_check_pallets), ChecklistItem.ValueType.DROPDOWN, fleettagpossconchecksselect, true));
        taschklist.add(ChecklistItem.createDummy("depcheck_sauber", 9, mContext.getResources().getString(R.string.frigo_dep_check_clean_loading_area), ChecklistItem.ValueType.DROPDOWN, fleettagpossconchecksselect, true));

        return taschklist;
    }

  private ArrayList<ChecklistItem> createTour24hChecklist() {
    ArrayList<ChecklistItem> taschklist = new ArrayList<ChecklistItem>();

       // Each dropdown starts on the neutral option, which is sent as "".
       String fleettagpossconchecksselect  = mContext.getString(R.string.spinner_please_select_option) + "*," +
                mContext.getString(R.string.Yes) + "," +
               mContext.getString(R.string.No);

        taschklist.add(ChecklistItem.createDummy("24h_check_tank", 0, mContext.getResources().getString(R.string.frigo_check_enough_fuel), ChecklistItem.ValueType.DROPDOWN, fleettagpossconchecksselect, true));
        taschklist.add(ChecklistItem.createDummy("24h_check_kralle", 1, mContext.getResources().getString(R.string.frigo_dep_check_door_claw), ChecklistItem.ValueType.DROPDOWN, fleettagpossconchecksselect, true));
        taschklist.add(ChecklistItem.createDummy("24h_check_stvo", 2, mContext.getResources().getString(R.string.frigo_check_road_worthy), ChecklistItem.ValueType.DROPDOWN, fleettagpossconchecksselect, true));
        // Free text with no options, so its value is sent as typed.
        taschklist.add(ChecklistItem.createDummy("24h_check_maengel", 3, mContext.getResources().getString(R.string.frigo_check_list_defects), ChecklistItem.ValueType.STRING, null, false));

        return taschklist;
    }



  @Override
  public ArrayList<Task> createAddTourTasks(TourRenderer.TourAppState appState, Tour tour, FvDataList tourTaskHistory) {
    // Always builds two tasks, a departure check and a 24h check. Each has its own context
    // registered in mState.taskContexts, and both stay disabled until the tour is STARTED.
    ArrayList<Task> tasks = new ArrayList<Task>();
    Task addTask;
    TaskContext tourTaskCtx;

    // Its callback does the same as the tour start callback in createTour: completion adds the
    // tour id text as "179" and sends the ack with the STARTED state name.
    tourTaskCtx = new TaskContext(mState, "Abfahrtskontrolle", Long.valueOf(tour.getUniqueId()),
      new TaskStatusChangeCallback() {
        @Override
        public int onStatusChange(TaskContext context, int status) {
          if(status == Task.State.COMPLETED) {
            FvDataList ack = context.createAckDocument(status);
            TourContext tctx = mState.tourContexts.get(Long.toString(context.jobID));
            if(tctx != null && ack != null) {
              ack.insertItem(new FvDataString("179", tctx.tourIdText));
            }
            sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackCompleted), ack, TourRenderer.TourAppState.STARTED.name());
          }
          return (int)context.jobID;
        }
      }, 0, 1, 0, 0, mAckDocumentFormatterDepCheck);
    // Marks the context as a tour task, like the tour start and end contexts.
    tourTaskCtx.isTourTask = true;
      // A new list per call, built the same way as for the tour start task.
      tourTaskCtx.setCheckList(createTourDepartureChecklist());
      tourTaskCtx.setProblemCheckList(null);
    // Registered before the task is created, so the task id used below already has its context.
    mState.taskContexts.put(tourTaskCtx.getTaskId(), tourTaskCtx);
    addTask = tourTaskCtx.createTask(128, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN,
      mContext.getResources().getString(R.string.departurecheck),
      "", "");
    addTask.setUniqueId(tourTaskCtx.getTaskId());
    // Not compulsory and not an accent task, unlike the tour start task built from the same
    // checklist.
    addTask.setCompulsory(false);
      addTask.setSuppressProblems(Boolean.TRUE);
      addTask.setAccentTask(false);

    // Disable the task only if not started
    addTask.setTaskDisabled(appState != TourRenderer.TourAppState.STARTED);
    // The text resource is set only while the task is disabled, and reset to 0 once the tour is
    // STARTED.
    addTask.setTaskDisabledStrRes(appState != TourRenderer.TourAppState.STARTED ? R.string.tourstate_not_active : 0);

    tasks.add(addTask);

    // Differs from the departure context in one constructor argument (6 instead of 1), in its
    // checklist and in its formatter.
    tourTaskCtx = new TaskContext(mState, "24h Checkliste", Long.valueOf(tour.getUniqueId()),
        new TaskStatusChangeCallback() {
          @Override
          public int onStatusChange(TaskContext context, int status) {
            if(status == Task.State.COMPLETED) {
              FvDataList ack = context.createAckDocument(status);
              TourContext tctx = mState.tourContexts.get(Long.toString(context.jobID));
              if(tctx != null && ack != null) {
                ack.insertItem(new FvDataString("179", tctx.tourIdText));
              }
              sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackCompleted), ack, TourRenderer.TourAppState.STARTED.name());
            }
            return (int)context.jobID;
          }
        }, 0, 6, 0, 0, mAckDocumentFormatterTour24h);
    // Marked as a tour task, like the departure check context.
    tourTaskCtx.isTourTask = true;
    // This checklist's item ids are the keys that mAckDocumentFormatterTour24h translates.
    tourTaskCtx.setCheckList(createTour24hChecklist());
    tourTaskCtx.setProblemCheckList(null);
    mState.taskContexts.put(tourTaskCtx.getTaskId(), tourTaskCtx);
    // Created as an open confirm task of type 128, like the departure check.
    addTask = tourTaskCtx.createTask(128, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN,
        mContext.getResources().getString(R.string.frigo_title_check),
          "", "");
    addTask.setUniqueId(tourTaskCtx.getTaskId());
    addTask.setCompulsory(false);
    addTask.setSuppressProblems(Boolean.TRUE);
    addTask.setAccentTask(false);

    // Disable the task only if not started
    addTask.setTaskDisabled(appState != TourRenderer.TourAppState.STARTED);
    addTask.setTaskDisabledStrRes(appState != TourRenderer.TourAppState.STARTED ? R.string.tourstate_not_active : 0);

    tasks.add(addTask);

    // createTour reads the list size: two tasks go to the tour's task list with sort orders 1 and
    // 2.
    return tasks;
  }
}
