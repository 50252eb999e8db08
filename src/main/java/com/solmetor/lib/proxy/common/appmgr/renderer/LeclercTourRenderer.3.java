package com.solmetor.lib.proxy.common.appmgr.renderer;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.R;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib.proxy.common.couplingctrl.ICouplingCtrl;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.Date;

class LeclercTourRenderer extends CargoFleetTourRenderer
{
    private static final String LOGTAG = "LeclercTourRenderer";
    private static final String CATTYP_JOB_PARTIAL = "Job_Partial";

    /**
     * Returns the text after the first '/'. Null, no slash, or a slash as the last character all
     * give "". For example, "A/B/C" gives "B/C".
     */
    private String getCsvKeySubstring(String str)
    {
        if (null != str)
        {
            int slashPos = str.indexOf('/') + 1;
            if (slashPos > 0 && slashPos < str.length())
            {
                return str.substring(slashPos);
            }
        }
        return "";
    }

    @Override
    public FvDataList getJobContainerShipment(FvDataList fvDataListIn, long jobId, String refItemNo, FvDataList dataListOut, String jobItemId)
    {
        // Field 174 of the outgoing data becomes the job's Scancode.
        String jobName = dataListOut.getValueAsString("174", "");
        // Catalog entry and JobItem share jobItemId as UniqueID. All of dataListOut is copied into
        // Doc, and OrderId, ApplId and GATSCtx are taken over from the input list as DocContext.
        return new FvDataList.Builder("JobContainer")
            .insertList(new FvDataList.Builder("Catalog")
                .insertList(new FvDataList.Builder("CatalogItem")
                    .insertString("UniqueID", jobItemId)
                    .insertString("Type", CATTYP_JOB_PARTIAL)
                    .insertLong("Version",1L) )
            )
            .insertList(new FvDataList.Builder("Items")
                .insertList(new FvDataList.Builder("JobItem")
                    .insertString("UniqueID", jobItemId)
                    .insertString("ClassID", "3")
                    .insertString("OrderID", String.valueOf(jobId))
                    .insertString("ItemNo", dataListOut.getValueAsString("165", ""))
                    .insertString("RefItemNo", refItemNo)
                    .insertString("Scancode", jobName)
                    .insertString("RefClassID", "2")
                    .insertString("AckUri", "fleetdev://")
                    .insertList(new FvDataList("DocContext")
                        .insertItem(fvDataListIn.getItem("OrderId"))
                        .insertItem(fvDataListIn.getItem("ApplId"))
                        .insertItem(fvDataListIn.getItem("GATSCtx"))
                    )
                    .insertList(new FvDataList("Doc")
                        .insertAll(dataListOut)
                    )
                ))
            .toFvList();
    }


    @Override
    public String getTourViewName(String tourId)
    {
        // A null tourId throws NullPointerException in the string switch. Only "-1" selects the
        // job view.
        switch (tourId)
        {
            case "-1":
                return "JobModel";

            default:

                return "TourModel_Lc";
        }
    }

    @Override
    public Tour createTour(FvDataList lTour, ArrayList<ListItem> listItems)
    {
        try {
            Tour localTour = new Tour();

            String vrbTyp = lTour.getValueAsString("ViewName", "");
            // Only the exact string "true" marks the model as empty.
            boolean emptyModel = lTour.getValueAsString("EmptyModel", "false").equals("true") ;

            FvDataList lJobList = lTour.findItem("ViewBindings/JobList/Model", FvDataList.class);
            FvDataList lAckHist;
            try {
                // A missing ack history is replaced by an empty list, so the per-stop lookups
                // below still run.
                lAckHist = lTour.findItemOrThrow("ViewBindings/History/AckHistory", FvDataList.class);
            }
            catch (Exception e) {
                lAckHist = new FvDataList("Empty");
            }
            FvDataList lTourAckHist;
            try {
                lTourAckHist = lTour.findItemOrThrow("ViewBindings/TourHist/TourAckHist", FvDataList.class);
            }
            catch (Exception e)
            {
                lTourAckHist = new FvDataList("Empty");
            }
            boolean emptyTour = false;
            String tourAppStateName = TourRenderer.TourAppState.OPEN.name();

            String vehicle = null ;
            String trailer = null ;

            Date tourStartDateTime = null;
            int tourStateId = 0;

            String infoText = null;

            // The job view becomes a pseudo-tour with id "-1" whose stops come straight from
            // JobList, with no start or end task.
            if (vrbTyp.equals(getTourViewName("-1")))
            {
                localTour.setUniqueId("-1");
                localTour.setTourItemNo("");
                localTour.setName(mContext.getString(R.string.jobs));
                emptyTour = true;
            }
            else if (vrbTyp.equals("TourModel_Lc"))
            {
                // An unavailable tour yields null instead of an empty tour.
                if (emptyModel)
                {
                   Trace.w(LOGTAG, "requested unavailable tour");
                   return null;
                }
                // the stops are only taken from the tour's sub items once these could be read
                FvDataList tourModel = lJobList;
                lJobList = null;
                try
                {
                    // Failures from here on are only logged, and the tour is still built from
                    // whatever was set. If this read fails before setUniqueId, the unique id stays
                    // unset, the numeric TourContext id cannot be parsed, and the outer catch
                    // makes createTour return null.
                    FvDataList tourItem = (FvDataList) tourModel.getItemAt(0);
                    localTour.setUniqueId(tourItem.getFeature());
                    localTour.setName(createTourName(tourItem, "DocTour", "tourItemNo"));
                    localTour.setTourItemNo(tourItem.getValueAsString("tourItemNo", ""));

                    tourAppStateName = tourItem.getValueAsString("tourAppState", tourAppStateName);
                    lJobList = tourItem.getItem("SubItems", FvDataList.class);
                    try
                    {
                        // A missing or non-numeric tourStateID is logged and leaves the ack state
                        // at 0.
                        tourStateId = Integer.valueOf(tourItem.getValueAsString("tourStateID", "0"));
                    }
                    catch (Exception e)
                    {
                        Trace.e(LOGTAG, "Could not get tour state", e);
                    }
                    try
                    {
                        // If parsing fails, the planned start and end stay null.
                        tourStartDateTime = DateTimeUtils.parseMachineReadableDateTime(tourItem.getValueAsString("tourStartDateTime", ""));
                    }
                    catch (Exception e)
                    {
                        Trace.e(LOGTAG, "Could not get tour start date", e);
                    }

                    // get info1 and info2 from subitem tourAckHist

                    if (tourItem != null)
                    {
                        // get vehicle and trailer from subitem DocTour
                        String tourVehicle = tourItem.findValueAsString("DocTour/27_1", "");
                        String tourTrailer = tourItem.findValueAsString("DocTour/27_2", "");

                        String truck = tourItem.findValueAsString("DocTour/27_3", "");
                        String truckTrailer = tourItem.findValueAsString("DocTour/27_4", "");
                        String empty = tourItem.findValueAsString("DocTour/27_5", "");
                        // The combined text is built only when at least one of 27_3, 27_4 or 27_5
                        // is set. It then also includes vehicle and trailer, one per line, with nl
                        // keeping a newline off the front. For example, vehicle "V1" and truck
                        // "T1" give "V1\nT1", and all three empty gives "".
                        if (truck.length() + truckTrailer.length() + empty.length() > 0)
                        {
                            String nl = "";
                            infoText = "";

                            if (tourVehicle.length() > 0)
                            {
                                infoText += tourVehicle;
                                nl = "\n";
                            }
                            if (tourTrailer.length() > 0)
                            {
                                infoText += nl + tourTrailer;
                                nl = "\n";
                            }
                            if (truck.length() > 0)
                            {
                                infoText += nl + truck;
                                nl = "\n";
                            }
                            if (truckTrailer.length() > 0)
                            {
                                infoText += nl + truckTrailer;
                                nl = "\n";
                            }
                            if (empty.length() > 0)
                            {
                                infoText += nl + empty;
                            }
                        }
                        else
                        {
                            infoText = "";
                        }
                        localTour.setInfoText1StringRes(R.string.leclerc_info1_label_fzg);
                        // The label shows the vehicle resolved against the tour ack history, while
                        // vehicle keeps the planned DocTour value for the start checklist.
                        localTour.setInfoText1(getActualTourVehicle(lTourAckHist, tourVehicle, mContext));
                        vehicle = tourVehicle;
                        localTour.setInfoText2StringRes(R.string.leclerc_info2_label_trailer);
                        localTour.setInfoText2(getActualTourTrailer(lTourAckHist, tourTrailer, mContext));
                        trailer = tourTrailer;
                        localTour.setInfoTextFull(infoText);
                    }
                }
                catch (Exception e)
                {
                    Trace.e(LOGTAG, "Unexpected Exception", e);
                }
            }
            else
            {
                lJobList = null;
            }

            ArrayList<Task> tasks = new ArrayList<>();
            ArrayList<TourStop> stops = new ArrayList<>();
            // Sort order counts only stops that were actually created. After the loop it is stop
            // count plus one, and the end-tour task pre-increments it, so three stops get 1 to 3
            // and the end task gets 5.
            int currentSortOrder = 1;
            if (null != lJobList)
                for (IFvData iDataItem : lJobList)
                {
                    if (!(iDataItem instanceof FvDataList))
                    {
                        continue;
                    }
                    FvDataList localStopDataItem = (FvDataList) iDataItem;
                    String jobtypId = localStopDataItem.getValueAsString("tpJobtypID", "");
                    // Ack data is matched to the stop by the stop's feature name.
                    FvDataList ackData = lAckHist.getItem(localStopDataItem.getFeature(), FvDataList.class);
                    try
                    {
                        // A non-numeric tpJobtypID throws NumberFormatException. It is caught per
                        // stop, so only that stop is skipped and the rest are still built.
                        TourStop stop = createTourStopForJobtyp(Integer.valueOf(jobtypId), currentSortOrder, localStopDataItem, ackData, localTour.getUniqueId(), localTour.getTourItemNo());
                        if (null != stop)
                        {
                            stop.arrivedButtonTxtStrRes = getArrivedButtonTxtStringResource(Integer.valueOf(jobtypId));
                            stop.problemButtonTxtStrRes = getProblemButtonTxtStringResource(Integer.valueOf(jobtypId));
                            currentSortOrder++;
                            stops.add(stop);
                        }
                        else
                        {
                            Trace.w(LOGTAG, "Unknown jobtyp: " + jobtypId + " in stop:" + localStopDataItem);
                        }
                    }
                    catch (Exception e)
                    {
                        Trace.e(LOGTAG, "Unable to create stop for: " + localStopDataItem.toString(), e);
                    }
                }
            Task endTourTask = null;
            // The job pseudo-tour is shown with status 100 and ack state 1 and gets no
            // TourContext.
            if (emptyTour)
            {
                localTour.setStatus(100);
                localTour.setAckState(1);
                localTour.setAckStateText(null) ;
            }
            else
            {
                // The tour unique id must be numeric. A non-numeric id throws here and the whole
                // tour is dropped with null. The context is stored under the id as a string and
                // replaces any earlier context of the same tour.
                TourContext taskcontext = new TourContext(
                        Integer.valueOf(localTour.getUniqueId()),
                        1,
                        15,
                        16,
                        localTour.getName(),
                        2);
                mState.tourContexts.put(String.valueOf(taskcontext.jobID), taskcontext);

                // An unknown tourAppState string throws here, so createTour returns null rather
                // than showing a tour with an unmapped state.
                TourRenderer.TourAppState tourAppState = TourRenderer.TourAppState.valueOf(tourAppStateName);
                localTour.setStatus(getUiStatus(tourAppState));
                localTour.setAckState(tourStateId);
                localTour.setAckStateText(getAckStateTextFromAppState(tourAppState)) ;

                localTour.setStartPlanned(tourStartDateTime);
                // The planned end is set to the same value as the planned start.
                localTour.setEndPlanned(tourStartDateTime);

                // depending on App TourState create tasks for start and stop of tour
                switch(tourAppState)
                {
                    case OPEN:
                        // TourStart
                        TaskContext tourStartContext = new TaskContext(mState, "TourStart", Long.valueOf(localTour.getUniqueId()), new TaskStatusChangeCallback() {
                            @Override
                            public int onStatusChange(TaskContext context, int newState) {
                                if (newState == 3) {
                                    String internalRefValue = null;
                                    if (null != mAckDocumentFormatterTourStart_Truck)
                                    {
                                        FvDataList ackDoc = mAckDocumentFormatterTourStart_Truck.createAckDocument(newState, context.getChecklist(),null, null, localTour.getTourItemNo(), null, null, "1");
                                        if (null != ackDoc)
                                        {
                                            FvDataString datetimeData = ackDoc.findItem("extEventTime", FvDataString.class);
                                            FvDataList docData = ackDoc.findItem("Doc", FvDataList.class);
                                            if (null != docData)
                                            {
                                                // Field 171 of the truck document is kept as the
                                                // coupling reference. An empty value later means
                                                // DECOUPLE for this side.
                                                internalRefValue = docData.getValueAsString("171","");
                                                sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackCompleted), docData, TourRenderer.TourAppState.STARTED.name(), datetimeData != null ? datetimeData.getValue() : null);
                                            }
                                            docData = ackDoc.findItem("DmgDoc", FvDataList.class);
                                            if (null != docData  &&  docData.getNumItems()>0) {
                                                FvDataList damageDoc = new FvDataList("Doc");
                                                for (int i = 0; i < docData.getNumItems(); i++) {
                                                    damageDoc.insertItem(docData.getItemAt(i));
                                                }
                                                sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackCompleted), damageDoc, TourRenderer.TourAppState.STARTED.name(), (datetimeData != null) ? datetimeData.getValue() : null);
                                            }
                                        }
                                    }
                                    FvDataList ackDoc_Trailer = null;
                                    String internalTrailerValue = null;
                                    if (null != mAckDocumentFormatterTourStart_Trailer)
                                    {
                                        ackDoc_Trailer = mAckDocumentFormatterTourStart_Trailer.createAckDocument(newState, context.getChecklist(),null, null, localTour.getTourItemNo(), null, null, "1");
                                        if (null != ackDoc_Trailer)
                                        {
                                            FvDataString datetimeData = ackDoc_Trailer.findItem("extEventTime", FvDataString.class);
                                            FvDataList docData = ackDoc_Trailer.findItem("Doc", FvDataList.class);
                                            if (null != docData)
                                            {
                                                // Field 174 of the trailer document is the trailer
                                                // coupling value.
                                                internalTrailerValue = docData.getValueAsString("174","");
                                                sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackCompleted), docData, TourRenderer.TourAppState.STARTED.name(), datetimeData != null ? datetimeData.getValue() : null);
                                            }
                                            docData = ackDoc_Trailer.findItem("DmgDoc", FvDataList.class);
                                            if (null != docData  &&  docData.getNumItems()>0) {
                                                FvDataList damageDoc = new FvDataList("Doc");
                                                for (int i = 0; i < docData.getNumItems(); i++) {
                                                    damageDoc.insertItem(docData.getItemAt(i));
                                                }
                                                sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackCompleted), damageDoc, TourRenderer.TourAppState.STARTED.name(), (datetimeData != null) ? datetimeData.getValue() : null);
                                            }
                                        }
                                    }
                                    // Perform Coupling if required
                                    if (! StringUtils.isEmpty(internalRefValue) || ! StringUtils.isEmpty(internalTrailerValue))
                                    {
                                        ICouplingCtrl ctrl = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
                                        if (null != ctrl) {
                                            ctrl.couple(internalRefValue, null, (! StringUtils.isEmpty(internalRefValue)) ? CouplingRequest.CouplingAction.COUPLE : CouplingRequest.CouplingAction.DECOUPLE,
                                                    internalTrailerValue,null,(! StringUtils.isEmpty(internalTrailerValue)) ? CouplingRequest.CouplingAction.COUPLE : CouplingRequest.CouplingAction.DECOUPLE);
                                        }
                                    }
                                }
                                // The job id is returned for every state, not just 3.
                                return (int)context.jobID;
                            }
                        }, 0, 1, 0, 0, null);
                        tourStartContext.isTourTask = true;
                        // A context already stored under the same task id hands its checklist to
                        // createTourStartChecklist before the new context replaces it, so
                        // rebuilding the tour does not start from a blank checklist.
                        TaskContext tourStartContextExisting = mState.taskContexts.get(tourStartContext.getTaskId());
                        ArrayList<ChecklistItem> checkList = tourStartContextExisting != null ? tourStartContextExisting.getChecklist() : null;
                        checkList = createTourStartChecklist(vehicle, trailer, checkList);
                        tourStartContext.setCheckList(checkList);
                        tourStartContext.setProblemCheckList(null);
                        // This replaces any stored start context with the same task id.
                        mState.taskContexts.put(tourStartContext.getTaskId(), tourStartContext);

                        Task tourStartTask = tourStartContext.createTask(9, Task.Mode.CONFIRM_COMPLETE, 1, mContext.getString(R.string.departurecheck), "", "");
                        tourStartTask.setUniqueId(tourStartContext.getTaskId());
                        tourStartTask.setCompulsory(true);
                        tourStartTask.setSuppressProblems(true);
                        tourStartTask.setAccentTask(true);
                        localTour.setTourStartTask(tourStartTask);
                        // While the tour is open, reject and delete buttons are set to 0.
                        localTour.setTourRejectButtonStringRes(0);
                        localTour.setTourDeleteButtonStringRes(0);
                        break;

                    // A rejected tour gets neither a start nor an end task.
                    case REJECTED:
                        break;

                    default:
                        // TourEnd
                        TaskContext tourEndContext = new TaskContext(mState, "TourEnd", Long.valueOf(localTour.getUniqueId()), new TaskStatusChangeCallback() {
                            @Override
                            public int onStatusChange(TaskContext context, int newState) {
                                switch (newState) {
                                    case 3:
                                        sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackCompleted), context.createAckDocument(newState), TourRenderer.TourAppState.COMPLETED.name());
                                        break;
                                    case 99:
                                        sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackErrors), context.createAckDocument(newState), TourRenderer.TourAppState.COMPLETED_WITH_ERRORS.name());
                                        break;
                                    default:
                                        break;
                                }
                                return (int) context.jobID;
                            }
                        }, 0, 15, 0, 16, mAckDocumentFormatter);
                        // mark as tour task, so we know it is the end tour task
                        tourEndContext.isTourTask = true;

                        mState.taskContexts.put(tourEndContext.getTaskId(), tourEndContext);

                        endTourTask = new Task();
                        endTourTask.setUniqueId(tourEndContext.getTaskId());
                        endTourTask.setCompulsory(false);
                        endTourTask.setMode(Task.Mode.CONFIRM_COMPLETE);
                        endTourTask.setName(mContext.getString(R.string.tours_endtour));
                        endTourTask.setNote("");
                        endTourTask.setSortOrder(++currentSortOrder);
                        endTourTask.setType(9);
                        tasks.add(endTourTask);

                        // The task state mirrors the app state: COMPLETED gives 3,
                        // COMPLETED_WITH_ERRORS gives 99, and anything else gives 1. Problems are
                        // suppressed only once the tour is finished.
                        if (tourAppState == TourRenderer.TourAppState.COMPLETED)
                        {
                            endTourTask.setState(3);
                            endTourTask.setSuppressProblems(true);
                        }
                        else if (tourAppState == TourRenderer.TourAppState.COMPLETED_WITH_ERRORS)
                        {
                            endTourTask.setState(99);
                            endTourTask.setSuppressProblems(true);
                        }
                        else
                        {
                            endTourTask.setState(1);
                        }
                        break;
                }
            }
            localTour.setStops(stops);
            localTour.setTasks(tasks);
            // endTourTask is set only in the default branch, so OPEN and REJECTED tours skip this.
            if (null != endTourTask) {
                disableTourTask(endTourTask, localTour, false, false);
            }

            // Shipments not used here
            localTour.setShipments(new ArrayList<>());
            // The earliest start is now minus 1,000,000 ms, about 16 minutes 40 seconds.
            localTour.setStartEarliest(new Date(System.currentTimeMillis() - 1000000L));

            disableTourStart(localTour, listItems);
            return localTour;
        }
        catch (Exception e)
        {
            // Any uncaught failure while building yields null for the whole tour.
            Trace.e(LOGTAG, "Unexpected Exception", e);
        }
        return null;
    }


}
