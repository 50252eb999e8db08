package com.solmetor.lib.proxy.common.appmgr.renderer;
import android.text.TextUtils;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.R;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Builds the two scan-based stop kinds: Jobtyp22 as a collect/loading stop and Jobtyp23 as a
 * deliver/unloading stop, with loading or unloading consignments.
 */
class LeclercTourRenderer extends CargoFleetTourRenderer {

    /**
     * Builds the collect (loading) stop and registers its StopContext and task contexts in mState
     * as a side effect.
     */
    private TourStop createTourStopForJobtyp22(int orderNo, FvDataList tpRecord, FvDataList jobRecord, String tourFId, String tourId)
            throws FvDataException {
        // create a new "stop" for the given tpRecord object (just a data structure for the UI..)

        // some basics
        String tpFId = tpRecord.getFeature();
        // This is the only field here that throws (FvDataException) when missing, which aborts
        // building the stop. The other fields fall back to "n/a", "0" or "".
        String tpState = tpRecord.getItemOrThrow("tpStateID").getValue();
        String tpAppState = tpRecord.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        Set<Integer> jobAckSet = getAcksThatAreAlreadySent(jobRecord);
        String tpItemNoCut = tpRecord.findValueAsString("tpItemNo", "n/a");

        // shipment info
        List<Consignment> consignments = createConsignments(tpRecord, Shipment.SHIPMENT_TYPE_LOADING, null);
        int numOpenShipmentsForScan = countOpenShipmentsForScan(consignments);

        // create the app-tasks
        ArrayList<Task> tasks = new ArrayList<>();
        // Task chain: arrived, then start loading (its predecessor is the arrived task), then the
        // transport task and stop info, both chained after start loading. The goods damage report
        // has no predecessor.
        Task gotoTask = createTaskArrived(tpFId, jobAckSet);
        tasks.add(gotoTask);
        Task loadingStartTask = createTaskStartLoading(tpFId, jobAckSet, gotoTask.getUniqueId());
        tasks.add(loadingStartTask);
        Task deviceInspectionTask = createTaskTransport(tpFId, jobAckSet, null, false, 0, loadingStartTask.getUniqueId());
        tasks.add(deviceInspectionTask);
        Task goodsDamageTask = createTaskGoodsDamageReport(tpFId, tpRecord, jobAckSet, tpItemNoCut, tourId);
        tasks.add(goodsDamageTask);
        Task stopInfoTask = createTaskStopInfo(tpRecord, tpFId, jobAckSet, loadingStartTask.getUniqueId(), null);
        // While any consignment is still open for scanning, the stop info task is disabled and
        // shows the open-shipment message. The else branch explicitly re-enables it and clears the
        // message (0), so a re-render after the last scan unlocks it.
        if (numOpenShipmentsForScan > 0) {
            stopInfoTask.setTaskDisabled(true);
            stopInfoTask.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        } else {
            stopInfoTask.setTaskDisabled(false);
            stopInfoTask.setTaskDisabledStrRes(0);
        }
        tasks.add(stopInfoTask);

        // pass the particular stuff of the current tpRecord on to the ui layer
        String tpItemNo = RendererUtils.cutPrefixFromJobNumber(tpItemNoCut);
        String tpName = tpRecord.findValueAsString("DocTp/171", "n/a");
        String tpStreet = tpRecord.findValueAsString("DocTp/172", "n/a");
        String tpZip = tpRecord.findValueAsString("DocTp/175", "n/a");
        String tpCity = tpRecord.findValueAsString("DocTp/177", "n/a");
        String tpCountry = tpRecord.findValueAsString("DocTp/174", "n/a");
        String tpContactPhone = tpRecord.findValueAsString("DocTp/27_35", "n/a");
        String tpContactName = tpRecord.findValueAsString("DocTp/27_34", "n/a");
        String tpTimewindowFrom = tpRecord.findValueAsString("DocTp/178", "n/a");
        String tpTimewindowTo = tpRecord.findValueAsString("DocTp/27_49", "n/a");
        String tpPriorityCode = tpRecord.findValueAsString("DocTp/27_32", "0");
        String tpPriorityValue = tpRecord.findValueAsString("DocTp/27_33", "");
        String tpDescription = tpRecord.findValueAsString("DocTp/182", "");

        // priority string and icon
        String tpPriorityNote = "";
        int tpPriorityIcon = R.drawable.ic_priority_time;
        // Codes 1, 2, 3 and 11 append the HTML-encoded priority value. Codes 5, 6 and 12 use fixed
        // text, with the "a" variants for loading. Any other code, including the default "0",
        // leaves the note empty and the icon 0.
        if (tpPriorityCode.equals("1"))
            tpPriorityNote = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(tpPriorityValue);
        else if (tpPriorityCode.equals("2"))
            tpPriorityNote = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(tpPriorityValue);
        else if (tpPriorityCode.equals("3"))
            tpPriorityNote = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(tpPriorityValue);
        else if (tpPriorityCode.equals("5"))
            tpPriorityNote = mContext.getString(R.string.leclerc_priority_time_5a);
        else if (tpPriorityCode.equals("6"))
            tpPriorityNote = mContext.getString(R.string.leclerc_priority_time_6a);
        else if (tpPriorityCode.equals("11"))
            tpPriorityNote = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(tpPriorityValue);
        else if (tpPriorityCode.equals("12"))
            tpPriorityNote = mContext.getString(R.string.leclerc_priority_time_12a);
        else
            tpPriorityIcon = 0;

        String tpTempRange = getTempRangeText(consignments);
        int note2Icon = StringUtils.isEmpty(tpTempRange) ? 0 : R.drawable.ic_snowflake_gray;

        String note = "";
        // Every value from the record is HTML-encoded before it is concatenated, so markup
        // characters in contact or time fields display as text. The resource strings are inserted
        // as they are.
        note += "<big><font color=\"#79bbc8\">"+mContext.getString(R.string.job_collect)+" "+mContext.getString(R.string.lc_job_with_scan)+"</font></big>" +
                "<br><br>" +
                mContext.getString(R.string.contact_name)+": "+ TextUtils.htmlEncode(tpContactName) + "<br>" +
                mContext.getString(R.string.contact_phone)+": "+ TextUtils.htmlEncode(tpContactPhone) + "<br>" +
                "<br>" +
                mContext.getString(R.string.job_scheduled_start)+": "+ TextUtils.htmlEncode(tpTimewindowFrom) + "<br>" +
                mContext.getString(R.string.job_scheduled_end)+": "+ TextUtils.htmlEncode(tpTimewindowTo) + "<br>";

        // add the description, if not empty
        if (!StringUtils.isEmpty(tpDescription)) {
            // Encoding runs before the newline replacement so the inserted <br> tags survive. For
            // example, "a<b\nc" becomes "a&lt;b<br>c".
            note += "<br><big><font color=\"#79bbc8\">"+mContext.getString(R.string.job_description)+"</font></big> <br> <br>" +
                    TextUtils.htmlEncode(tpDescription).replace("\n", "<br>");
        }

        String noteHtml = note;
        if (!StringUtils.isEmpty(tpTempRange)) {
            // Only the heading goes into the HTML. The range text itself is shown through priority
            // note 2, not in the note.
            noteHtml += "<br><big><font color=\"#79bbc8\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>";
        } else {
            noteHtml += "<br><big><font color=\"#79bbc8\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big> <br>-";
            // An empty range becomes null rather than "", so priority note 2 is unset. Its icon is
            // already 0 from the isEmpty check above. The HTML gets a "-" placeholder under the
            // heading instead.
            tpTempRange = null;
        }

        // destination facility location
        Double[] lat_lon = parseLatLonFromTokens(tpRecord, "DocTp/188", "DocTp/187");

        // Long.valueOf throws NumberFormatException if the feature id is not numeric. 20 is the
        // value used for this stop kind; the unloading stop uses 21.
        StopContext stopContext = new StopContext(mState, Long.valueOf(tpFId), tourFId, 20,
                mCustomStopStatusChangeCallback, tpItemNo);
        stopContext.setProblemCheckList(createProblemChecklist(tpRecord));
        // The context is registered under the stop's feature id before the TourStop exists.
        // setStop at the end links it back.
        mState.stopContexts.put(tpFId, stopContext);

        // create the tour stop
        TourStop uiStop = new TourStop();
        uiStop.setUniqueId(tpFId);
        uiStop.setStopType(mContext.getString(R.string.job_collect));
        uiStop.setStopSubType(mContext.getString(R.string.lc_job_with_scan));
        uiStop.setItemNo(tpItemNo);

        uiStop.setName(tpName);
        uiStop.setStreet(tpStreet);
        uiStop.setPostcode(tpZip);
        uiStop.setCity(tpCity);
        uiStop.setCountry(tpCountry);
        // The phone number is only shown inside the note HTML, not as a phone entry.
        uiStop.setPhoneNumbers(new ArrayList<>());

        // Index 0 is latitude and index 1 is longitude. The tokens are 188/187 here and 185/183
        // for unloading.
        uiStop.setLat(lat_lon[0]);
        uiStop.setLng(lat_lon[1]);
        uiStop.setArrivalPlanned(null);
        uiStop.setDeparturePlanned(null);
        uiStop.setArrivalEta(null);
        uiStop.setDepartureEta(null);

        uiStop.setNote(tpDescription);
        uiStop.setNoteHtml(noteHtml);

        uiStop.setTasks(tasks);
        uiStop.setSortOrder(orderNo);
        uiStop.setState(tourStopStateFromString(tpAppState, TourStop.State.OPEN));
        uiStop.setStateText(jobStateToText(tpState));

        uiStop.setProblemChecklist(stopContext.getProblemChecklist());
        uiStop.setPausable(true);

        uiStop.setPriorityIconResId(tpPriorityIcon);
        uiStop.setPriorityNote(tpPriorityNote);

        uiStop.setPriorityIcon2ResId(note2Icon);
        uiStop.setPriorityNote2(tpTempRange);

        uiStop.setShipments(null);
        uiStop.setConsignments(consignments);
        uiStop.setNumConsignments2Show(0);
        uiStop.setAreConsignmentsReady(areConsignmentsReady(jobAckSet));
        uiStop.setAddShipmentType(Shipment.SHIPMENT_TYPE_LOADING);

        final ShipmentStates possibleStates = new ShipmentStates();
        // Shipment states for loading: open (0), then codes 530, 535 and 540. The last two share
        // the same third argument, 2, while the last argument runs 0 to 3.
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 530, 1, R.string.shipments_lc_state_verladen, 1));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 535, 2, R.string.shipments_lc_state_teilverl, 2));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 540, 2, R.string.shipments_lc_state_nichtverl, 3));
        uiStop.setPossibleShipmentStates(possibleStates);
        uiStop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);
        // Consignments open only after the start-loading task.
        uiStop.setOpenConsignmentsAfterTask(loadingStartTask.getUniqueId());
        stopContext.setStop(uiStop);
        return uiStop;
    }


    /**
     * Builds the deliver (unloading) stop. It mirrors createTourStopForJobtyp22 but uses other
     * record tokens, unloading states and the extra stop info value.
     */
    private TourStop createTourStopForJobtyp23(int orderNo, FvDataList tpRecord, FvDataList jobRecord, String tourFId, String tourId)
            throws FvDataException {
        // create a new "stop" for the given tpRecord object (just a data structure for the UI..)

        // some basics
        String tpFId = tpRecord.getFeature();
        String tpState = tpRecord.getItemOrThrow("tpStateID").getValue();
        String tpAppState = tpRecord.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        Set<Integer> jobAckSet = getAcksThatAreAlreadySent(jobRecord);
        String tpItemNoCut = tpRecord.findValueAsString("tpItemNo", "n/a");

        // shipment info
        List<Consignment> consignments = createConsignments(tpRecord, Shipment.SHIPMENT_TYPE_UNLOADING, null);
        int numOpenShipmentsForScan = countOpenShipmentsForScan(consignments);

        // create the app-tasks
        ArrayList<Task> tasks = new ArrayList<>();
        Task gotoTask = createTaskArrived(tpFId, jobAckSet);
        tasks.add(gotoTask);
        Task unloadingStartTask = createTaskStartUnloading(tpFId, jobAckSet, gotoTask.getUniqueId());
        tasks.add(unloadingStartTask);
        Task deviceInspectionTask = createTaskTransport(tpFId, jobAckSet, null, false, 0, unloadingStartTask.getUniqueId());
        tasks.add(deviceInspectionTask);
        Task goodsDamageTask = createTaskGoodsDamageReport(tpFId, tpRecord, jobAckSet, tpItemNoCut, tourId);
        tasks.add(goodsDamageTask);
        // The unloading stop passes this value to the stop info task, defaulting to "0". The
        // loading stop passes null.
        String code_31 = tpRecord.findValueAsString("DocTp/27_38", "0");
        Task stopInfoTask = createTaskStopInfo(tpRecord, tpFId, jobAckSet, unloadingStartTask.getUniqueId(), code_31);
        if (numOpenShipmentsForScan > 0) {
            stopInfoTask.setTaskDisabled(true);
            stopInfoTask.setTaskDisabledStrRes(R.string.lc_open_shipment_error);
        } else {
            stopInfoTask.setTaskDisabled(false);
            stopInfoTask.setTaskDisabledStrRes(0);
        }
        tasks.add(stopInfoTask);

        // pass the particular stuff of the current tpRecord on to the ui layer
        String tpItemNo = RendererUtils.cutPrefixFromJobNumber(tpItemNoCut);
        String tpName = tpRecord.findValueAsString("DocTp/165", "n/a");
        String tpStreet = tpRecord.findValueAsString("DocTp/166", "n/a");
        String tpZip = tpRecord.findValueAsString("DocTp/169", "n/a");
        String tpCity = tpRecord.findValueAsString("DocTp/170", "n/a");
        String tpCountry = tpRecord.findValueAsString("DocTp/168", "n/a");
        String tpContactPhone = tpRecord.findValueAsString("DocTp/27_37", "n/a");
        String tpContactName = tpRecord.findValueAsString("DocTp/27_36", "n/a");
        String tpTimewindowFrom = tpRecord.findValueAsString("DocTp/190", "n/a");
        String tpTimewindowTo = tpRecord.findValueAsString("DocTp/27_50", "n/a");
        String tpPriorityCode = tpRecord.findValueAsString("DocTp/27_32", "0");
        String tpPriorityValue = tpRecord.findValueAsString("DocTp/27_33", "");
        String tpDescription = tpRecord.findValueAsString("DocTp/182", "");

        // priority string and icon
        String tpPriorityNote = "";
        int tpPriorityIcon = R.drawable.ic_priority_time;
        // Same code mapping as for loading, except 5, 6 and 12 use the "z" variants.
        if (tpPriorityCode.equals("1"))
            tpPriorityNote = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(tpPriorityValue);
        else if (tpPriorityCode.equals("2"))
            tpPriorityNote = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(tpPriorityValue);
        else if (tpPriorityCode.equals("3"))
            tpPriorityNote = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(tpPriorityValue);
        else if (tpPriorityCode.equals("5"))
            tpPriorityNote = mContext.getString(R.string.leclerc_priority_time_5z);
        else if (tpPriorityCode.equals("6"))
            tpPriorityNote = mContext.getString(R.string.leclerc_priority_time_6z);
        else if (tpPriorityCode.equals("11"))
            tpPriorityNote = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(tpPriorityValue);
        else if (tpPriorityCode.equals("12"))
            tpPriorityNote = mContext.getString(R.string.leclerc_priority_time_12z);
        else
            tpPriorityIcon = 0;

        String tpTempRange = getTempRangeText(consignments);
        int note2Icon = StringUtils.isEmpty(tpTempRange) ? 0 : R.drawable.ic_snowflake_gray;

        String note = "";
        note += "<big><font color=\"#79bbc8\">"+mContext.getString(R.string.job_deliver)+" "+mContext.getString(R.string.lc_job_with_scan)+"</font></big>" +
                "<br><br>" +
                mContext.getString(R.string.contact_name)+": "+ TextUtils.htmlEncode(tpContactName) + "<br>" +
                mContext.getString(R.string.contact_phone)+": "+ TextUtils.htmlEncode(tpContactPhone) + "<br>" +
                "<br>" +
                mContext.getString(R.string.job_scheduled_start)+": "+ TextUtils.htmlEncode(tpTimewindowFrom) + "<br>" +
                mContext.getString(R.string.job_scheduled_end)+": "+ TextUtils.htmlEncode(tpTimewindowTo) + "<br>";

        // add the description, if not empty
        if (!StringUtils.isEmpty(tpDescription)) {
            note += "<br><big><font color=\"#79bbc8\">"+mContext.getString(R.string.job_description)+"</font></big> <br> <br>" +
                    TextUtils.htmlEncode(tpDescription).replace("\n", "<br>");
        }

        String noteHtml = note;
        // Only the heading goes into the HTML. The range text itself is shown through priority
        // note 2, not in the note.
        if (!StringUtils.isEmpty(tpTempRange)) {
            noteHtml += "<br><big><font color=\"#79bbc8\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>";
        } else {
            // An empty range becomes null rather than "", so priority note 2 is unset and the HTML
            // shows "-" instead.
            noteHtml += "<br><big><font color=\"#79bbc8\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big> <br>-";
            tpTempRange = null;
        }

        // destination facility location
        Double[] lat_lon = parseLatLonFromTokens(tpRecord, "DocTp/185", "DocTp/183");



        StopContext stopContext = new StopContext(mState, Long.valueOf(tpFId), tourFId, 21,
                mCustomStopStatusChangeCallback, tpItemNo);
        stopContext.setProblemCheckList(createProblemChecklist(tpRecord));
        mState.stopContexts.put(tpFId, stopContext);

        // create the tour stop
        TourStop uiStop = new TourStop();
        uiStop.setUniqueId(tpFId);
        uiStop.setStopType(mContext.getString(R.string.job_deliver));
        uiStop.setStopSubType(mContext.getString(R.string.lc_job_with_scan));
        uiStop.setItemNo(tpItemNo);

        uiStop.setName(tpName);
        uiStop.setStreet(tpStreet);
        uiStop.setPostcode(tpZip);
        uiStop.setCity(tpCity);
        uiStop.setCountry(tpCountry);
        uiStop.setPhoneNumbers(new ArrayList<>());

        uiStop.setLat(lat_lon[0]);
        uiStop.setLng(lat_lon[1]);
        uiStop.setArrivalPlanned(null);
        uiStop.setDeparturePlanned(null);
        uiStop.setArrivalEta(null);
        uiStop.setDepartureEta(null);
        uiStop.setNote(tpDescription);
        uiStop.setNoteHtml(noteHtml);
        uiStop.setTasks(tasks);
        uiStop.setSortOrder(orderNo);
        uiStop.setState(tourStopStateFromString(tpAppState, TourStop.State.OPEN));
        uiStop.setStateText(jobStateToText(tpState));

        uiStop.setProblemChecklist(stopContext.getProblemChecklist());
        uiStop.setPausable(true);

        uiStop.setPriorityIconResId(tpPriorityIcon);
        uiStop.setPriorityNote(tpPriorityNote);

        uiStop.setPriorityIcon2ResId(note2Icon);
        uiStop.setPriorityNote2(tpTempRange);

        uiStop.setShipments(null);
        uiStop.setConsignments(consignments);
        uiStop.setNumConsignments2Show(0);
        uiStop.setAreConsignmentsReady(areConsignmentsReady(jobAckSet));

        final ShipmentStates possibleStates = new ShipmentStates();
        // Shipment states for unloading: open (0), then codes 600, 640 and 650, built the same way
        // as the loading set.
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 600, 1, R.string.shipments_lc_state_zugest, 1));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 640, 2, R.string.shipments_lc_state_teilzug, 2));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 650, 2, R.string.shipments_lc_state_nichtzug, 3));
        uiStop.setPossibleShipmentStates(possibleStates);
        uiStop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);

        // Consignments open only after the start-unloading task.
        uiStop.setOpenConsignmentsAfterTask(unloadingStartTask.getUniqueId());
        stopContext.setStop(uiStop);
        return uiStop;
    }

    /**
     * Creates the compulsory start-loading task and registers its context in mState.taskContexts
     * under its task id. The predecessor is set only when docsTaskFeature is non-null.
     * Long.valueOf throws on a non-numeric tourStopId.
     */
    Task createTaskStartLoading(String tourStopId, Set<Integer> jobAckSet, String docsTaskFeature) {
        TaskContext taskContext = new TaskContext(mState, "start_loading", Long.valueOf(tourStopId),
                mTaskStatusChangeCallback,
                10, 10,
                0, 10, mAckDocumentFormatter);

        int state = taskContext.getTaskState(jobAckSet);

        Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, state,mContext.getString(R.string.loading_start), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        if (docsTaskFeature != null) {
            ArrayList<String> predecessors = new ArrayList<>();
            predecessors.add(docsTaskFeature);
            task.setPredecessors(predecessors);
        }
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);

        return task;
    }

    /**
     * Unloading counterpart of createTaskStartLoading, identified by "start_unloading".
     */
    Task createTaskStartUnloading(String tourStopId, Set<Integer> jobAckSet, String docsTaskFeature) {
        TaskContext taskContext = new TaskContext(mState, "start_unloading", Long.valueOf(tourStopId),
                mTaskStatusChangeCallback,
                10, 10,
                0, 10, mAckDocumentFormatter);

        int state = taskContext.getTaskState(jobAckSet);

        Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, state,mContext.getString(R.string.unloading_start), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        if (docsTaskFeature != null) {
            ArrayList<String> predecessors = new ArrayList<>();
            predecessors.add(docsTaskFeature);
            task.setPredecessors(predecessors);
        }
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);

        return task;
    }

    /**
     * Null-safe: a null ack set means the consignments are not ready.
     */
    protected boolean areConsignmentsReady(Set<Integer> jobAckSet) {
        // ready once acknowledgment 10 has been sent
        return  jobAckSet != null && jobAckSet.contains(10);
    }

    /**
     * The context is created once per stop under "<tpFId>/goods_damage" and reused on later
     * renders, so its checklist state survives rebuilding the stop. jobAckSet must be non-null
     * here because contains is called directly.
     */
    private Task createTaskGoodsDamageReport(String tpFId, FvDataList tpRecord, Set<Integer> jobAckSet, String tpItemNoCut, String tourId) {
        TaskContext taskContext;
        if (mState.taskContexts.containsKey(tpFId + "/goods_damage")) {
            taskContext = mState.taskContexts.get(tpFId + "/goods_damage");
        } else {
            taskContext = createTaskContextGoodsDamageReport(tpFId, tpRecord, tpItemNoCut, tourId);
            mState.taskContexts.put(tpFId + "/goods_damage", taskContext);
        }

        int state;

        // Once ack 12 has been sent, the checklist is emptied and the task is created with state
        // 3. Otherwise it uses state 1.
        if (jobAckSet.contains(12)) {
            // report already acknowledged: clear the checklist
            taskContext.setCheckList(new ArrayList<>());
            state = 3;
        } else {
            state = 1;
        }

        // Public text reads "<label>: <driver name> (<driver id>)". Without a context the label
        // prefix is left out.
        String taskPublicText = mContext != null ? mContext.getResources().getString(R.string.refuel_driver_name) + ": " : "";
        taskPublicText += getPreferenceDriverName() + " (" + getPreferenceDriverId() + ")";

        Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, state,
                mContext.getString(R.string.drvtask_lc_gr_goods_damage_report), taskPublicText, "");
        task.setSuppressProblems(true);
        // Unlike the start tasks, this report is optional.
        task.setCompulsory(false);

        return(task);
    }
}
