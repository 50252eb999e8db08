package com.solmetor.lib.proxy.common.appmgr.renderer;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.torlerel.android.comp.picmgr.IPictureMgr;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.R;

import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TaskResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class LeclercTourRenderer extends CargoFleetTourRenderer {

    /**
     * Extract a Leclerc LHM ID from a leclerc LHM checklist itemID.<br>
     * Returns "ERROR" if the checklist itemID(parameter) was invalid.
     * @param uniqueId completed checklist-itemID
     */
    private static String getLeclercLhmAckIdFromUniqueId(String uniqueId){
        if(uniqueId != null){
            // lastIndexOf gives -1 when there is no underscore, so the +1 makes the whole input
            // the result. For example, "lhm_EUR_42" gives "42" and "42" gives "42". "ERROR" is
            // returned only for null input or an exception.
            try{ return uniqueId.substring(uniqueId.lastIndexOf("_")+1); }
            catch (Exception e){ return "ERROR"; }
        }
        return "ERROR";
    }

    private Map<String, ArrayList<ChecklistItem>> departureInfos = new HashMap<String, ArrayList<ChecklistItem>>();

    private TaskContext createTaskContextGoodsDamageReport(String jobId, FvDataList doc, final String stopItemNo, final String tourItemNo) {

        TaskContext result = new TaskContext(mState, "goods_damage", Long.valueOf(jobId),
                new TaskStatusChangeCallback() {
                    @Override
                    public int onStatusChange(TaskContext me, int status) {
                        switch( status ) {
                            case 2:
                                // Each status sends its own ack ID: 2 sends started, 4 suspended,
                                // 3 completed and 99 errors. Other statuses send nothing.
                                sendAllMissingAcks(String.valueOf(me.jobID), String.valueOf(me.ackStarted), me.createAckDocument(status), null);
                                break;
                            case 4:
                                sendAllMissingAcks(String.valueOf(me.jobID), String.valueOf(me.ackSuspended), me.createAckDocument(status), null);
                                break;
                            case 3:
                                if (mAckDocumentFormatterGoodsDmgReport != null) {
                                    // The completed ack uses the goods damage formatter with "12".
                                    // If the formatter or its document is null, no completed ack
                                    // is sent.
                                    FvDataList ack4s = mAckDocumentFormatterGoodsDmgReport.createAckDocument(status, me.getChecklist(), null, null, tourItemNo, stopItemNo, null, "12");
                                    if (ack4s != null) {
                                        FvDataString extEventTimeItem = ack4s.findItem("extEventTime", FvDataString.class);
                                        sendAllMissingAcks(String.valueOf(me.jobID), String.valueOf(me.ackCompleted),
                                            ack4s.findItem("Doc", FvDataList.class), null,
                                            (extEventTimeItem != null) ? extEventTimeItem.getValue() : null);
                                    }
                                }
                                break;
                            case 99:
                                sendAllMissingAcks(String.valueOf(me.jobID), String.valueOf(me.ackErrors), me.createAckDocument(status), null);
                                break;
                        }

                        // For a stop task the stop context registered under jobID must exist,
                        // because its tourID is parsed as the return value. For a tour task the
                        // jobID is returned cast to int.
                        return me.isTourTask ? (int)me.jobID : Integer.valueOf(mState.stopContexts.get(String.valueOf(me.jobID)).tourID);
                    }
                }, 0, 12, 0, 0, mAckDocumentFormatterGoodsDmgReport);

        final String refIdPrefix = StringUtils.createReferenceId();
        ArrayList<ChecklistItem> maList = new ArrayList<ChecklistItem>();
        maList.add(ChecklistItem.createDummy("gr_dateTime", 0, mContext.getString(R.string.date_and_time), ChecklistItem.ValueType.DATE_TIME, null, true));
        maList.add(ChecklistItem.createDummy("gr_shipmentNumber", 1, mContext.getString(R.string.shipment_number), ChecklistItem.ValueType.STRING, RendererUtils.cutPrefixFromJobNumber(doc.findValueAsString("tpItemNo", "")), false));
        // The first entry carries a trailing "*". All texts are joined into one comma-separated
        // string, so a comma inside a translated text becomes an extra separator in that string.
        String[] arrReasons = {   mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*"
                                , mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_4)
                                , mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_6)
                                , mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_10)
                                , mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_11)
                                , mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_12)
                                , mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9)};
        String rsn = TextUtils.join(",", arrReasons);
        maList.add(ChecklistItem.createDummy("goods_damage_report", 2, mContext.getString(R.string.drvtask_lc_dr_cause_of_loss), ChecklistItem.ValueType.DROPDOWN, rsn, true));
        maList.add(ChecklistItem.createDummy("further_additions", 3, mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_remarks), ChecklistItem.ValueType.STRING, null, true));
        maList.add(ChecklistItem.createDummy("amount_and_content", 4, mContext.getString(R.string.drvtask_lc_dr_amound_content), ChecklistItem.ValueType.STRING, null, false));
        maList.add(ChecklistItem.createDummy("damage_reported_on_delivery_note", 5, mContext.getString(R.string.drvtask_lc_dr_damage_reported_on_delivery_note), ChecklistItem.ValueType.BOOLEAN, null, false));
        maList.add(ChecklistItem.createDummy("location_damaged_good", 6, mContext.getString(R.string.drvtask_lc_dr_location_damaged_good), ChecklistItem.ValueType.STRING, null, true));

        ChecklistItem cklsti = ChecklistItem.createDummy("gr_picture", 7, mContext.getString(R.string.depcheck_damage_pic), ChecklistItem.ValueType.PICTURE, null, true);
        // The picture and signature share one new reference prefix per call and differ only by the
        // "_pho" and "_sig" suffixes.
        cklsti.setRefId(refIdPrefix + "_pho");
        maList.add(cklsti);
        cklsti = ChecklistItem.createDummy("gr_signature", 8, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, null, true);
        cklsti.setRefId(refIdPrefix + "_sig");
        maList.add(cklsti);

        result.setCheckList(maList);
        return result;
    }

    private List<Shipment> createShipments(String parentTaskUniqueId, FvDataList loadDoc) {
        List<Shipment> shipments = new ArrayList<Shipment>();

        try {
            // A missing SubItems list throws FvDataException and yields an empty result. Sub items
            // that are not lists are skipped.
            for (IFvData subItem : loadDoc.getItemOrThrow("SubItems", com.torlerel.rt.core.fvdata.FvDataList.class)) {
                if (subItem instanceof com.torlerel.rt.core.fvdata.FvDataList) {
                    FvDataList shipmentData = (FvDataList) subItem;
                    Shipment shipment = new Shipment();
                    shipment.setUniqueId(shipmentData.getFeature());
                    shipment.setShipmentRef01(parentTaskUniqueId);
                    for (IFvData shipmentItem : shipmentData) {
                        switch (shipmentItem.getFeature()) {
                            case "shipmentStateID":
                                // A non-numeric shipmentStateID throws NumberFormatException,
                                // which is not caught by the FvDataException handler.
                                shipment.setStatus(Integer.valueOf(shipmentItem.getValue()));
                                break;
                            case "shipmentItemNo":
                                shipment.setProductName(shipmentItem.getValue());
                                break;
                            case "shipmentScancode":
                                shipment.setProductBarcode(shipmentItem.getValue());
                                break;
                            case "shipmentSeqNo":
                                shipment.setNote(shipmentItem.getValue());
                                break;
                        }
                    }
                    shipments.add(shipment);
                }
            }
        }catch(FvDataException fve){
            Trace.e("LeclercTourRenderer", "createShipments", fve);
            // Shipments built before the error are discarded, so callers get either all shipments
            // or none.
            shipments.clear();
        }

        return shipments;
    }

    private static String extractReference(String input) {
        int underscoreIndex = input.indexOf('_');
        // Index > 0 keeps input with a leading underscore whole. For example, "AB12_x" gives
        // "AB12" and "_x" gives "_x".
        return (underscoreIndex > 0) ? input.substring(0, underscoreIndex) : input;
    }

    private static String cleanAndShortenTitle(String input) {
        Spanned htmlToText = Html.fromHtml(input);
        String cleaned = htmlToText.toString().replace(":", "").replace("\n", " ");
        // The result is at most 30 characters: a 35-character title becomes 27 characters plus
        // "...", which is 30.
        return (cleaned.length() > 30) ? cleaned.substring(0, 27) + "..." : cleaned;
    }

    private String getPreferenceDriverId() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // This returns an empty string when no driver ID is stored.
        return sharedPreferences.getString("personalization_id", "");
    }

    private String getPreferenceDriverName() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPreferences.getString("personalization_name", "");
    }

    @Override
    protected String jobStateToText(String jobState) {
        // Switching on a null String throws NullPointerException. Unknown states fall back to the
        // "new" label.
        switch (jobState){
            case "9": return mContext.getString(R.string.waiting_start);
            case "1": return mContext.getString(R.string.arrived);
            case "10": return mContext.getString(R.string.loading_start);
            case "7": return mContext.getString(R.string.loading_equipment);
            case "11": return mContext.getString(R.string.waiting_end);
            case "5": return mContext.getString(R.string.loading_end);
            case "13": return mContext.getString(R.string.unloading_end);
            case "12": return mContext.getString(R.string.lc_label_goods_damage_report);
            case "14": return mContext.getString(R.string.departure);
            case "6": return mContext.getString(R.string.job_arrived);
            case "16": return mContext.getString(R.string.tourstops_label_state_aborted);
            case "15": return mContext.getString(R.string.done);

            default: return mContext.getString(R.string.tourstops_label_state_new);
        }
    }

    @Override
    protected List<Integer> getMissingAcksToSend(int taskStatus, Integer runningAckId, Set<Integer> ackIdsSent) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        // Ack 6 is only added for statuses 20 to 23 while ack 15 is running, and only if it was
        // not already sent. runningAckId is only unboxed in that status range.
        if ((taskStatus == 20 || taskStatus == 21 || taskStatus == 22 || taskStatus == 23)
                && runningAckId.intValue() == 15) {
            addIfNotAlreadySent(result, 6, ackIdsSent);
        }
        return result;
    }

    private Task createTaskTransport(String jobId, Set<Integer> executionState, FvDataList checklist, boolean enableProceedWithoutEqu, int taskTypeIndex, String tourTaskId) {
        // The type index is part of the task type, so each transport index gets its own task ID.
        TaskContext ctx = new TaskContext(mState, "transport_" + Integer.toString(taskTypeIndex), Long.valueOf(jobId),
                mTaskStatusChangeCallback, 0, 7, 0, 0, mAckDocumentFormatterLeclercLHM);
        int execState = ctx.getTaskState(executionState);
        ctx.setCheckList(createTransportChecklist());
        Task task = ctx.createTask(128, Task.Mode.CONFIRM_COMPLETE, execState, mContext.getString(R.string.loading_equipment), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(enableProceedWithoutEqu);
        // With a tour task ID, this task gets the tour task as its single predecessor. With null,
        // it has none.
        if(tourTaskId != null) {
            ArrayList<String> pred = new ArrayList<String>();
            pred.add(tourTaskId);
            task.setPredecessors(pred);
        }
        // Registering under the task ID replaces any earlier context with the same ID.
        mState.taskContexts.put(ctx.getTaskId(), ctx);
        return task;
    }

    private ArrayList<ChecklistItem> createTransportChecklist() {
        ArrayList<ChecklistItem> fifoList = new ArrayList<ChecklistItem>();
        fifoList.add(ChecklistItem.createInstance("lhm_EUR",
                0, mContext.getString(R.string.lc_eu_pal), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
        fifoList.add(ChecklistItem.createInstance("lhm_ROLL",
                1, mContext.getString(R.string.lc_rollcontainer),ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
        fifoList.add(ChecklistItem.createInstance("lhm_EWP",
                2, mContext.getString(R.string.lc_one_way_pallet), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));

        return fifoList;
    }

    /**
     * Create the stop info task of a stop.
     */
    private Task createTaskStopInfo(FvDataList stopDoc, String jobId, Set<Integer> executionState, String tourTaskId, String cause) {
        TaskContext ctx = new TaskContext(mState, "dep_info", Long.valueOf(jobId),
                mDepInfoStatusChangeCallback, 0, 0, 0, 0, mAckDocumentFormatter);
        String taskId = ctx.getTaskId();

        // Once departureInfos holds this jobId, the task is created with status 3 and no
        // checklist. A checklist is also skipped when executionState contains 15.
        int taskStatus = departureInfos.containsKey(jobId) ? 3 : 1;
        if (taskStatus == 1 && !executionState.contains(15)) {
            FvDataList customer = null;
            String customerNumber;
            try {
                customer = stopDoc.getItemOrThrow("DocTp", com.torlerel.rt.core.fvdata.FvDataList.class);
                // Field "164" of DocTp is the customer number used in the ref IDs. If it cannot be
                // read, it stays null and the ref IDs become "depo_null_stopinfo" and
                // "sign_null_stopinfo".
                customerNumber= customer.getItemOrThrow("164").getValue();
            } catch (Exception ce) {
                Trace.e("LeclercTourRenderer", "Problem reading RefId for photo/signature checklistitems ", ce);
                customerNumber= null;
            }

            // The previous dep_info context for this job is looked up so its checklist values
            // carry over into the rebuilt list.
            TaskContext oldStopInfo = mState.taskContexts.get(jobId + "/dep_info");
            ArrayList<ChecklistItem> oldChecklist = (oldStopInfo != null) ? oldStopInfo.getChecklist() : null;
            ArrayList<ChecklistItem> newChecklist = createStopInfoCheckList(oldChecklist, customerNumber, cause);
            ctx.setCheckList(newChecklist);
        }

        Task task = ctx.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskStatus,
                mContext.getString(R.string.lc_stopinfo), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);

        if(tourTaskId != null) {
            ArrayList<String> pred = new ArrayList<String>();
            pred.add(tourTaskId);
            task.setPredecessors(pred);
        }
        mState.taskContexts.put(taskId, ctx);

        return task;
    }

    /**
     * Only the deposit and oversized checkboxes change which items the stop info checklist holds.
     * Other actions leave its shape unchanged.
     */
    private static boolean requiresStopInfoUpdate(Task task, String actionId) {
        return task != null
                && task.getUniqueId().endsWith("/dep_info")
                && (actionId.endsWith("cb_oversized")
                    || actionId.endsWith("cb_depo")
                    );
    }

    /**
     * Create a task info checklist
     * @param oldChecklist checklist from a previous run. May be null. Used to restore values.
     * @param stopId used to build the reference IDs of photos and signature
     * @param cause controls whether the deposit and hardcopy signature checkboxes are added
     */
    private ArrayList<ChecklistItem> createStopInfoCheckList(ArrayList<ChecklistItem> oldChecklist,
                                                               String stopId, String cause) {
        // transfer values from oldChecklist
        int idxCurr;
        IPictureMgr photoManager = (IPictureMgr) com.torlerel.rt.core.Runtime.getComponent("PicMgr");
        ChecklistItem item = null;
        boolean isDeposit = false;
        boolean isOverSizedTransport = false;
        ArrayList<ChecklistItem> result = new ArrayList<ChecklistItem>();
        // CUSTOMERNR
        item = ChecklistItemHelper.getItemFromList(oldChecklist, "customer");
        if (item != null) {
            result.add(item);
            idxCurr = 0;
        } else {
            item = ChecklistItem.createDummy("customer", 0, mContext.getString(R.string.label_customer), ChecklistItem.ValueType.STRING, "", true);
            result.add(item);
            idxCurr = 1;
        }
        ChecklistItem ckItmCustomer = item;

        // DEPO CHECKBOX
        item = ChecklistItemHelper.getItemFromList(oldChecklist, "cb_depo");
        if (item != null) {
            result.add(item);

            // isDeposit is set only from a cb_depo item carried over from oldChecklist. A cb_depo
            // built fresh here starts as "false", so the first build always takes the non-deposit
            // branch.
            isDeposit = "true".equals(item.getValue());
        } else {
            // cb_depo is only created when a cause other than "4" is given. Rebuilds from
            // handleChecklistItemWithResult pass a null cause, so there cb_depo appears only if
            // the old checklist already had it.
            if((null != cause && !(cause.equals("4")))) {
                item = ChecklistItem.createDummy("cb_depo", idxCurr++, mContext.getString(R.string.lc_stop_deposit), ChecklistItem.ValueType.BOOLEAN, "false", false);
                result.add(item);
            }
        }


        String stopRefId_Depo = "depo_" + stopId + "_stopinfo";
        String stopRefId_Sign = "sign_" + stopId + "_stopinfo";

        if(isDeposit) {
            if(ckItmCustomer!=null){ //update required field
                // This changes the customer item object taken from oldChecklist, not a copy made
                // here, so the old list sees the change too.
                ckItmCustomer.setCompulsory(false);
            }

            ChecklistItem ckItmSignature = ChecklistItemHelper.getItemFromList(oldChecklist, "signature");
            // Switching to deposit drops the signature item from the list and deletes pictures
            // stored under the signature ref ID, if a signature value was present. The branch
            // below does the same for the deposit photos.
            if(ckItmSignature != null && !StringUtils.isEmpty(ckItmSignature.getValue()))    {
                if(photoManager != null) {
                    photoManager.deletePictures(stopRefId_Sign);
                }
            }

            // DEPO CHECKBOX
            item = ChecklistItemHelper.getItemFromList(oldChecklist, "cb_depoCheck");
            if (item != null) {
                result.add(item);
            } else {
                item = ChecklistItem.createDummy("cb_depoCheck", idxCurr++, mContext.getString(R.string.lc_stop_deposit_allowed), ChecklistItem.ValueType.BOOLEAN, "false", true);
                result.add(item);
            }

            item = ChecklistItemHelper.getItemFromList(oldChecklist, "note_depo");
            if (item != null) {
                result.add(item);
            } else {
                item = ChecklistItem.createDummy("note_depo", idxCurr++, mContext.getString(R.string.lc_stop_deposit_note), ChecklistItem.ValueType.STRING, "", true);
                result.add(item);
            }
            // Deposit photo
            item = ChecklistItemHelper.getItemFromList(oldChecklist, "photo_depo");
            if (item != null) {
                result.add(item);
            } else {
                item = ChecklistItem.createDummy("photo_depo", idxCurr++, mContext.getString(R.string.lc_stop_deposit_photo), ChecklistItem.ValueType.PICTURE, "", true);
                item.setRefId(stopRefId_Depo);
                // The deposit photo item accepts up to 3 pictures.
                item.setMaxEntries(3);
                result.add(item);
            }
        } else {
            item = ChecklistItemHelper.getItemFromList(oldChecklist, "photo_depo");
            if(item != null && !StringUtils.isEmpty(item.getValue())) {
                if(photoManager != null) {
                    photoManager.deletePictures(stopRefId_Depo);
                }
            }

            item = ChecklistItemHelper.getItemFromList(oldChecklist, "signature");
            if (item != null) {
                result.add(item); // transfer value
            } else {
                item = ChecklistItem.createDummy("signature", idxCurr++, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, "", true);
                item.setRefId(stopRefId_Sign);
                result.add(item);
            }
        }

        item = ChecklistItemHelper.getItemFromList(oldChecklist, "signedhc");
        if(item != null){
            result.add(item);
        } else if(cause != null && cause.equals("1")){
            item = ChecklistItem.createDummy("signedhc", idxCurr++, mContext.getString(R.string.leclerc_sign_hardcopy), ChecklistItem.ValueType.BOOLEAN, "false", true);
            result.add(item);
        }

        // OVERSIZED CHECKBOX
        item = ChecklistItemHelper.getItemFromList(oldChecklist, "cb_oversized");
        if (item != null) {
            result.add(item);
            isOverSizedTransport = "true".equals(item.getValue());
        } else {
            item = ChecklistItem.createDummy("cb_oversized", idxCurr++, mContext.getString(R.string.leclerc_oversized_cb_label), ChecklistItem.ValueType.BOOLEAN, "false", false);
            result.add(item);
        }
        // txt_oversized exists only while a carried-over cb_oversized is "true". A first build
        // never contains it.
        if(isOverSizedTransport == true){
            item = ChecklistItemHelper.getItemFromList(oldChecklist, "txt_oversized");
            if (item != null) {
                result.add(item);
            } else {
                item = ChecklistItem.createDummy("txt_oversized", idxCurr++, mContext.getString(R.string.leclerc_oversized_text_label), ChecklistItem.ValueType.STRING_ML, "", true);
                result.add(item);
            }
        }

        return result;
    }



    @Override
    public TaskResult handleChecklistItemWithResult(DriverAction action) {
        Task task = super.handleChecklistItem(action);
        if(task != null){
            ArrayList<ChecklistItem> checklist = task.getChecklist();
            boolean bIsUpdate = task.getUniqueId().endsWith("/dep_info");
            ArrayList<ChecklistItem> checklistUpdate = null;

            if(bIsUpdate){
                if (requiresStopInfoUpdate(task, action.getId())) {
                    // The job ID is the part of the task ID before the first "/". If no stop
                    // context exists, stopRefId is null and only newly created items get "null" in
                    // their ref IDs.
                    String jobId = task.getUniqueId().substring(0, task.getUniqueId().indexOf("/"));
                    StopContext me = mState.stopContexts.get(jobId);
                    String stopRefId = (me != null) ? me.stopIdText : null;
                    // cause is null here, so on a rebuild cb_depo and signedhc are kept only if
                    // they already exist.
                    checklistUpdate = createStopInfoCheckList(checklist, stopRefId, null);
                }
            } else if (task.getUniqueId().endsWith("/TourStart") && requiresDepCheckUpdate(task, action.getId())) {
                checklistUpdate = createTourStartChecklist(null, null, checklist);
            }

            if (checklistUpdate != null) {
                updateChecklistItems4Task(checklistUpdate, task);
                // The UI is asked to refresh only when the checklist was rebuilt. Every other path
                // returns NONE, including when the task is null.
                return new TaskResult(task, TaskResult.ResultState.UPDATE_UI_REQUIRED);
            }
        }

        return new TaskResult(task, TaskResult.ResultState.NONE);
    }

    /** Get the value of checklistItem and remove the checklistItem from list<br>
     * Parameter list may be null.<br>
     * Returns null if checklistItem could not be found or parameter list was null or empty.
     */
    private String getValueAndRemoveItemFromChecklist(ArrayList<ChecklistItem> list, String checklistItemId){
        if(list != null && list.size() > 0 && !StringUtils.isEmpty(checklistItemId)){
            int i = 0;
            for(ChecklistItem item: list){
                // Matching uses endsWith, so the first item whose ID ends in the given text is
                // taken. Removing inside the loop is followed at once by return, so iteration
                // never continues over the changed list. null means either no match or a null
                // value.
                if(item.getUniqueId().endsWith(checklistItemId)){
                    list.remove(i);
                    return item.getValue();
                }
                i++;
            }
        }
        return null;
    }

    /** Get the refId of checklistItem and remove the checklistItem from list<br>
     * Parameter list may be null.<br>
     * Returns null if checklistItem could not be found or parameter list was null or empty.
     */
    private String getRefIdAndRemoveItemFromChecklist(ArrayList<ChecklistItem> list, String checklistItemId){
        if(list != null && list.size() > 0 && !StringUtils.isEmpty(checklistItemId)){
            int i = 0;
            for(ChecklistItem item: list){
                // Same endsWith matching and immediate return as
                // getValueAndRemoveItemFromChecklist. A null result can also be an item whose
                // refId is null.
                if(item.getUniqueId().endsWith(checklistItemId)){
                    list.remove(i);
                    return item.getRefId();
                }
                i++;
            }
        }
        return null;
    }

    private List<Consignment> createConsignments(FvDataList loadDoc, int stops, Integer reqId) {
        List<Consignment> consignments = new ArrayList<Consignment>();
        try {
            // One consignment holds all shipments for the stop. Any exception leaves the list
            // empty.
            Consignment consignment = new Consignment(null, null);
            consignment.setShipments(createShipmentListForStop(loadDoc, stops, reqId));
            consignments.add(consignment);
        } catch (Exception e) {
            Trace.e("LeclercTourRenderer", "createConsignments", e);
            consignments.clear();
        }

        return consignments;
    }




}
