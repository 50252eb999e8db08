/*
 * Builds ready-to-run request-response actions for the application manager proxy, one static
 * method per request kind, with no shared state. Each method gives
 * SimpleRequestResponseAction.Builder an action name, a number (3000 in most methods, 10000 or
 * 120000 in a few) and a subId. It then sets the request's module, category and message plus an
 * FvDataList body, and registers one or more expected replies before create. Bodies come from
 * FvDataList.Builder, and many carry a Ctx string equal to the action name. A few methods assemble
 * the body by hand first, because its fields depend on the arguments.
 */
package com.solmetor.lib.proxy.common.appmgr;

import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.transaction.Action;
import com.torlerel.rt.core.transaction.SimpleRequestResponseAction;
import com.torlerel.rt.core.util.StringUtils;

import java.util.Date;

/**
 * This factory is able to create the most essential predefined actions for request-response action proxies.
 */
public class ActionFactory {

    /**
     * Unlike the other methods, this one passes 0 instead of a caller's subId. The context paths
     * name the request field Name, which holds viewName, and the response field ViewName.
     */
    public static Action createRequestTourViewAction(String viewId, String viewName) {
        return new SimpleRequestResponseAction.Builder("RequestTourView", 3000, 0).setRequest("Orders", "View", "Update_REQ",
                new FvDataList.Builder("ViewParameters").insertString("Name", viewName).insertString("Id", viewId).toFvList())
                .addResponse("Orders", "View", "Update_IND", 1)
                .setRequestContextPath("Name").setResponseContextPath("ViewName").create();
    }

    /**
     * Besides Ctx, the body carries the user id under User and the contact id under Partner. The
     * expected reply is All_IND from the same Messages/View pair.
     */
    public static Action createRequestAllMessagesAction(int subId, String amUserId, String contactId) {
        return new SimpleRequestResponseAction.Builder("RequestAllMessages", 3000, subId)
                .setRequest("Messages", "View", "All_REQ", new FvDataList.Builder("List").insertString("Ctx", "RequestAllMessages")
                        .insertString("User", amUserId).insertString("Partner", contactId).toFvList())
                .addResponse("Messages", "View", "All_IND", 1).create();
    }

    /**
     * Asks Messages/View for received messages, sending only a Ctx entry.
     */
    public static Action createRequestReceivedMessagesAction(int subId) {
        return new SimpleRequestResponseAction.Builder("RequestReceivedMessages", 3000, subId)
                .setRequest("Messages", "View", "Received_REQ", new FvDataList.Builder("List").insertString("Ctx", "RequestReceivedMessages").toFvList())
                .addResponse("Messages", "View", "Received_IND", 1).create();
    }

    /**
     * Count variant of the received-messages request: it sends ReceivedCntNew_REQ and expects
     * ReceivedCntNew_IND.
     */
    public static Action createRequestCntNewReceivedMessagesAction(int subId) {
        return new SimpleRequestResponseAction.Builder("RequestCntNewReceivedMessages", 3000, subId)
                .setRequest("Messages", "View", "ReceivedCntNew_REQ", new FvDataList.Builder("List").insertString("Ctx", "RequestCntNewReceivedMessages").toFvList())
                .addResponse("Messages", "View", "ReceivedCntNew_IND", 1).create();
    }

    /**
     * Same count request as for messages, but sent to the AlarmMgr module.
     */
    public static Action createRequestCntNewReceivedAlarmsAction(int subId) {
        return new SimpleRequestResponseAction.Builder("RequestCntNewReceivedAlarms", 3000, subId)
                .setRequest("AlarmMgr", "View", "ReceivedCntNew_REQ", new FvDataList.Builder("List").insertString("Ctx", "RequestCntNewReceivedAlarms").toFvList())
                .addResponse("AlarmMgr", "View", "ReceivedCntNew_IND", 1).create();
    }

    /**
     * Lists received alarms from AlarmMgr, with only Ctx in the body.
     */
    public static Action createRequestReceivedAlarmsAction(int subId) {
        return new SimpleRequestResponseAction.Builder("RequestReceivedAlarms", 3000, subId)
                .setRequest("AlarmMgr", "View", "Received_REQ", new FvDataList.Builder("List").insertString("Ctx", "RequestReceivedAlarms").toFvList())
                .addResponse("AlarmMgr", "View", "Received_IND", 1).create();
    }

    /**
     * The op argument is the category of both the request and the expected reply, so each op
     * expects its own Success_IND. The request has no body.
     */
    public static Action createRequestToggleLiftDataLock(int subId, String op) {
        return new SimpleRequestResponseAction.Builder("RequesToggleLiftDataLock", 3000, subId)
                .setRequest("LiftData", op, "REQ", null)
                .addResponse("Builder", op, "Success_IND", 1).create();
    }

    /**
     * The body holds just AlarmId, with no Ctx entry.
     */
    public static Action createRequestDeleteAlarmAction(int subId, String id) {
        return new SimpleRequestResponseAction.Builder("RequestDeleteAlarm", 3000, subId)
                .setRequest("AlarmMgr", "Delete", "REQ", new FvDataList.Builder("List").insertString("AlarmId", id).toFvList())
                .addResponse("AlarmMgr", "Delete", "Success_IND", 1).create();
    }

    /**
     * Sends an empty list named List as the body.
     */
    public static Action createRequestDeleteAllAlarmsAction(int subId) {
        return new SimpleRequestResponseAction.Builder("RequestDeleteAllAlarms", 3000, subId)
                .setRequest("AlarmMgr", "DeleteAll", "REQ", new FvDataList.Builder("List").toFvList())
                .addResponse("AlarmMgr", "DeleteAll", "Success_IND", 1).create();
    }

    /**
     * The body holds AlarmId and then NewState.
     */
    public static Action createRequestSetAlarmStateAction(int subId, String id, String state) {
        return new SimpleRequestResponseAction.Builder("RequestSetAlarmState", 3000, subId)
                .setRequest("AlarmMgr", "SetState", "REQ",
                        new FvDataList.Builder("List").insertString("AlarmId", id).insertString("NewState", state).toFvList())
                .addResponse("AlarmMgr", "SetState", "Success_IND", 1).create();
    }

    /**
     * Count request for system notifications, built like the message and alarm counts.
     */
    public static Action createRequestCntNewReceivedSysNotesAction(int subId) {
        return new SimpleRequestResponseAction.Builder("RequestCntNewReceivedSysNotes", 3000, subId)
                .setRequest("SysNotifications", "View", "ReceivedCntNew_REQ", new FvDataList.Builder("List").insertString("Ctx", "RequestCntNewReceivedSysNotes").toFvList())
                .addResponse("SysNotifications", "View", "ReceivedCntNew_IND", 1).create();
    }

    /**
     * Lists received system notifications, sending only Ctx.
     */
    public static Action createRequestReceivedSysNotesAction(int subId) {
        return new SimpleRequestResponseAction.Builder("RequestReceivedSysNotes", 3000, subId)
                .setRequest("SysNotifications", "View", "Received_REQ", new FvDataList.Builder("List").insertString("Ctx", "RequestReceivedSysNotes").toFvList())
                .addResponse("SysNotifications", "View", "Received_IND", 1).create();
    }

    /**
     * Deletes one system note, identified by SysNoteId.
     */
    public static Action createRequestDeleteSysNoteAction(int subId, String id) {
        return new SimpleRequestResponseAction.Builder("RequestDeleteSysNote", 3000, subId)
                .setRequest("SysNotifications", "Delete", "REQ", new FvDataList.Builder("List").insertString("SysNoteId", id).toFvList())
                .addResponse("SysNotifications", "Delete", "Success_IND", 1).create();
    }

    /**
     * Sends an empty List body, as in the alarm delete-all request.
     */
    public static Action createRequestDeleteAllSysNotesAction(int subId) {
        return new SimpleRequestResponseAction.Builder("RequestDeleteAllSysNotes", 3000, subId)
                .setRequest("SysNotifications", "DeleteAll", "REQ", new FvDataList.Builder("List").toFvList())
                .addResponse("SysNotifications", "DeleteAll", "Success_IND", 1).create();
    }

    /**
     * The body holds SysNoteId and then NewState.
     */
    public static Action createRequestSetSysNoteStateAction(int subId, String id, String state) {
        return new SimpleRequestResponseAction.Builder("RequestSetSysNoteState", 3000, subId)
                .setRequest("SysNotifications", "SetState", "REQ",
                        new FvDataList.Builder("List").insertString("SysNoteId", id).insertString("NewState", state).toFvList())
                .addResponse("SysNotifications", "SetState", "Success_IND", 1).create();
    }

    /**
     * Sets the state on all system notes, passing OldState and NewState as given.
     */
    public static Action createRequestSetSysNoteStateAllAction(int subId, String oldState, String newState) {
        return new SimpleRequestResponseAction.Builder("RequestSetSysNoteStateAll", 3000, subId)
                .setRequest("SysNotifications", "SetStateAll", "REQ",
                        new FvDataList.Builder("List").insertString("OldState", oldState).insertString("NewState", newState).toFvList())
                .addResponse("SysNotifications", "SetStateAll", "Success_IND", 1).create();
    }

    /**
     * The body is assembled before the builder so that one DI string per signal name can be
     * appended after Ctx, in array order. For example, {"A","B"} gives Ctx, DI=A, DI=B, and an
     * empty array sends only Ctx. A null array throws NullPointerException in the loop.
     */
    public static Action createRequestSignalListAction(int subId, String[] signalNames) {
        FvDataList body = new FvDataList.Builder("List").insertString("Ctx", "RequestSignalList").toFvList();
        for (String signalName : signalNames) {
            body.insertItem(new FvDataString("DI", signalName));
        }
        // Two replies are registered here, ListInd with 1 and GetListFailed with 3, and the
        // builder's number is 10000.
        return new SimpleRequestResponseAction.Builder("RequestSignalList", 10000, subId)
                .setRequest("Signals", "Request", "GetList", body)
                .addResponse("Signals", "Reply", "ListInd", 1)
                .addResponse("Signals", "Reply", "GetListFailed", 3).create();
    }

    /**
     * begin and end are sent as millisecond counts from Date.getTime, and iSamples as a decimal
     * string, each under its Token field name; for example, a begin 1000 ms after the epoch is
     * sent as "1000". expJobPrio goes to setRequest as an extra argument, and the request context
     * path points at the field holding tourName. The reply is expected from AppMgr rather than
     * TelematicSrv. A null begin or end throws NullPointerException.
     */
    public static Action createRequestTemperatureLogAction(int subId, int expJobPrio, String tourName, String trailerName, Date begin, Date end,
                                                           int iSamples, String keys) {
        return new SimpleRequestResponseAction.Builder("RequestTemperatureLog", 120000, subId)
                .setRequest("TelematicSrv", "RemoteData", "Macro123_REQ",
                        new FvDataList.Builder("Data").insertString("TrailerName", trailerName).insertString("Token171_Ctx", tourName)
                                .insertString("Token172_Begin", String.valueOf(begin.getTime())).insertString("Token174_End", String.valueOf(end.getTime()))
                                .insertString("Token177_Granularity", String.valueOf(iSamples)).insertString("Token175_Keys", keys).toFvList(), expJobPrio)
                .setRequestContextPath("Token171_Ctx").setResponseContextPath("ctx")
                .addResponse("AppMgr", "RemoteData", "Macro123_IND", 1).create();
    }

    /**
     * The caller's shipment list is nested whole, as one item after a Ctx of AppMgr_addship.
     */
    public static Action createRequestAddShipmentAction(int subId, FvDataList shipment) {
        return new SimpleRequestResponseAction.Builder("RequestAddShipment", 3000, subId)
                .setRequest("Orders", "Job", "Import_REQ",
                        new FvDataList.Builder("List").insertString("Ctx", "AppMgr_addship").insertList(shipment).toFvList())
                .addResponse("Orders", "Job", "ImportSuccess_IND", 1).create();
    }

    /**
     * Sends Orders/Job Delete_REQ with the job id under JobID.
     */
    public static Action createRequestArchFinTourAction(int subId, String jobId) {
        return new SimpleRequestResponseAction.Builder("RequestArchFinTour", 3000, subId)
                .setRequest("Orders", "Job", "Delete_REQ", new FvDataList.Builder("List").insertString("JobID", jobId).toFvList())
                .addResponse("Orders", "Job", "Delete_IND", 1).create();
    }

    /**
     * Starts from shipmentId and appends state2set and scancode2Set only when StringUtils.isEmpty
     * reports them non-empty, then nests strDocEntry if it is non-null. For example, stateNew ""
     * and scanCodeNew "S1" send shipmentId and scancode2Set=S1.
     */
    public static Action createRequestChangeShipmentExtAction(int subId, String shipId, String stateNew, String scanCodeNew, FvDataList strDocEntry) {
        FvDataList fdl = new FvDataList.Builder("List").insertString("shipmentId", shipId).toFvList();
        if (fdl != null) {
            if (!StringUtils.isEmpty(stateNew)) {
                fdl.insertItem(new FvDataString("state2set", stateNew));
            }
            if (!StringUtils.isEmpty(scanCodeNew)) {
                fdl.insertItem(new FvDataString("scancode2Set", scanCodeNew));
            }
            if (strDocEntry != null) {
                fdl.insertItem(strDocEntry);
            }
        }
        return new SimpleRequestResponseAction.Builder("RequestChangeShipment", 3000, subId)
                .setRequest("Orders", "Shipment", "Change_REQ", fdl)
                .addResponse("Orders", "Shipment", "Change_IND", 1).create();
    }

    /**
     * Job counterpart of the shipment change: it is keyed by jobId, has no state field, and uses
     * the same action name, RequestChangeShipment.
     */
    public static Action createRequestChangeJobExtAction(int subId, String jobId, String scanCodeNew, FvDataList strDocEntry) {
        FvDataList fdl = new FvDataList.Builder("List").insertString("jobId", jobId).toFvList();
        if (fdl != null) {
            if (!StringUtils.isEmpty(scanCodeNew)) {
                fdl.insertItem(new FvDataString("scancode2Set", scanCodeNew));
            }
            if (strDocEntry != null) {
                fdl.insertItem(strDocEntry);
            }
        }
        return new SimpleRequestResponseAction.Builder("RequestChangeShipment", 3000, subId)
                .setRequest("Orders", "Job", "Change_REQ", fdl)
                .addResponse("Orders", "Job", "Change_IND", 1).create();
    }

    /**
     * Fetches one shipment by shipmentId under the action name RequestShipmentByIdList, with
     * builder number 10000.
     */
    public static Action createRequestShipmentById(int subId, String shipId) {
        return new SimpleRequestResponseAction.Builder("RequestShipmentByIdList", 10000, subId)
                .setRequest("Orders", "Shipment", "ViewById_REQ", new FvDataList.Builder("List").insertString("Ctx", "RequestShipmentByIdList")
                        .insertString("shipmentId", shipId).toFvList())
                .addResponse("Orders", "Shipment", "ViewById_IND", 1).create();
    }

    /**
     * Lists all entries of IGurtMgr, sending only Ctx.
     */
    public static Action createRequestIGurtsAction(int subId) {
        return new SimpleRequestResponseAction.Builder("RequestIGurts", 3000, subId).setRequest("IGurtMgr", "View", "All_REQ", new FvDataList.Builder("List")
                .insertString("Ctx", "RequestIGurts").toFvList()).addResponse("IGurtMgr", "View", "All_IND", 1).create();
    }

    /**
     * Lists all LiftData entries, sending only Ctx.
     */
    public static Action createRequestLiftDataAction(int subId) {
        return new SimpleRequestResponseAction.Builder("RequestLiftData", 3000, subId).setRequest("LiftData", "View", "All_REQ", new FvDataList.Builder("List")
                .insertString("Ctx", "RequestLiftData").toFvList()).addResponse("LiftData", "View", "All_IND", 1)
                .create();
    }
}
