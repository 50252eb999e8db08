package com.solmetor.lib.proxy.common.appmgr.renderer;
import android.text.TextUtils;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.R;

import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class LeclercTourRenderer extends CargoFleetTourRenderer {

    // CSV-Konstanten für die Abfahrtskontrolle.
    private static final Map<String,String> DEPARTURE_CHECK_CSV_CONSTANTS;

    /**
     * @return - eine neue Referenz-ID für MultiPart-Macros.
     */
    private static String getReferenceForMultiPartMacros() {
        // Each call creates a new id, so parts that belong to one macro must share a single call's
        // result.
        return StringUtils.createReferenceId();
    }

    /**
     * Wandelt ein Checklist-Item der Abfahrtskontrolle in einen CSV-Eintrag (mit abschließendem ';') um.
     * Nicht gesetzte Boolean-Items ergeben einen leeren String.
     */
    private static String parseCsvDataItem4DepCheck(ChecklistItem item, String key) {
        // A null item returns "" with no ';'. An unchecked boolean item also returns "" with no
        // ';'. A dropdown with no selection, or any other value type, returns a bare ";", so empty
        // CSV columns stay aligned only for those cases.
        String csv = "";
        if (item != null) {
            if (item.getValueType() == ChecklistItem.ValueType.BOOLEAN) {
                if (!"true".equals(item.getValue())) {
                    return "";
                }
                // The constant from DEPARTURE_CHECK_CSV_CONSTANTS, looked up by key, takes
                // priority over the item's display name. Without a mapping, the CSV text follows
                // the item's display name.
                String constant = DEPARTURE_CHECK_CSV_CONSTANTS.get(key);
                csv = constant != null ? "" + constant : "" + item.getName();
            } else if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
                int selectedIdx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(item);
                if (selectedIdx >= 0) {
                    String constant = DEPARTURE_CHECK_CSV_CONSTANTS.get(key);
                    String prefix;
                    if (constant != null) {
                        prefix = constant + ":";
                    } else {
                        prefix = item.getName() + ":";
                    }
                    // "dc_trailer" has its own words for indices 1 and 2. For example, index 1
                    // gives "<prefix>VORHANDEN;" where other keys give "<prefix>OK;". Index 0 or
                    // anything above 2 falls back to the raw item value.
                    if ("dc_trailer".equals(key)) {
                        if (selectedIdx == 1) {
                            csv = prefix + "VORHANDEN";
                        } else if (selectedIdx == 2) {
                            csv = prefix + "NICHT_VORHANDEN";
                        } else {
                            csv = prefix + item.getValue();
                        }
                    } else if (selectedIdx == 1) {
                        csv = prefix + "OK";
                    } else if (selectedIdx == 2) {
                        csv = prefix + "NOK";
                    } else {
                        csv = prefix + item.getValue();
                    }
                }
            }
            // The whole entry, prefix included, is escaped before the separator is added, so a ';'
            // inside a name or value cannot split the column.
            csv = StringUtils.escapeCsvString(csv) + ";";
        }
        return csv;
    }

    /**
     * Bildet die Leclerc-Jobtypen (20 bis 23) auf TourStops ab; alle anderen Jobtypen
     * übernimmt die Basisklasse.
     */
    protected TourStop createTourStopForJobtyp(int jobTyp, int i, FvDataList FvDataList, FvDataList FvJobAckContent, String ttpId, String tourContextId) throws FvDataException{
        // Job types 20 and 21 are built here. 22 and 23 go to their own builders. Every other type
        // goes to the base class, which takes no tourContextId.
        switch (jobTyp){
            case 20:
                return createTourStopForJobtyp20(i, FvDataList, FvJobAckContent, ttpId, tourContextId);
            case 21:
                return createTourStopForJobtyp21(i, FvDataList, FvJobAckContent, ttpId, tourContextId);
            case 22:
                return createTourStopForJobtyp22(i, FvDataList, FvJobAckContent, ttpId, tourContextId);
            case 23:
                return createTourStopForJobtyp23(i, FvDataList, FvJobAckContent, ttpId, tourContextId);
            default:
                return super.createTourStopForJobtyp(jobTyp, i, FvDataList, FvJobAckContent, ttpId);
        }
    }

    private TourStop createTourStopForJobtyp20(int i, FvDataList FvDataList, FvDataList FvJobAckContent, String ttpId, String tourContextId) throws FvDataException{

        // The feature is the stop id. It must be numeric, because Long.valueOf(tpId) further down
        // throws NumberFormatException otherwise and no TourStop is returned.
        String tpId      = FvDataList.getFeature();
        String state     = FvDataList.getItemOrThrow("tpStateID").getValue();
        String appState = FvDataList.getValueAsString("tpAppState",
                TourStop.State.OPEN.name());

        // Every task builder and areConsignmentsReady read this one set of already-sent acks, so
        // they all see the same ack state.
        Set<Integer> FvDataListAckTypeMap = getAcksThatAreAlreadySent(FvJobAckContent);

        String itemNo = FvDataList.findValueAsString("tpItemNo", "n/a");

        // This code must match the "verladen" state registered in shipstates below. The
        // consignments are created with it as their start state.
        Integer startState = 530;
        List<Consignment> consigments = createConsignments(FvDataList, Shipment.SHIPMENT_TYPE_LOADING, startState);

        ArrayList<Task> tasks = new ArrayList<>();

        Task taskArrived = createTaskArrived(tpId, FvDataListAckTypeMap);
        tasks.add(taskArrived);

        // Task order is fixed by the chaining. The start-loading task refers to the arrived task's
        // id, and transport and stop info refer to the start-loading task's id. A task must be
        // created before anything that takes its unique id.
        Task taskStartWorkInTo = createTaskStartLoading(tpId, FvDataListAckTypeMap, taskArrived.getUniqueId());
        tasks.add(taskStartWorkInTo);


        tasks.add(createTaskTransport(tpId, FvDataListAckTypeMap, null, false, 0, taskStartWorkInTo.getUniqueId()));

        tasks.add(createTaskGoodsDamageReport(tpId, FvDataList, FvDataListAckTypeMap, itemNo, tourContextId));

        tasks.add(createTaskStopInfo(FvDataList, tpId, FvDataListAckTypeMap, taskStartWorkInTo.getUniqueId(), null));

        String jobnumber = RendererUtils.cutPrefixFromJobNumber(itemNo);
        String name = FvDataList.findValueAsString("DocTp/171", "n/a");
        String street = FvDataList.findValueAsString("DocTp/172", "n/a");
        String plz = FvDataList.findValueAsString("DocTp/175", "n/a");
        String city = FvDataList.findValueAsString("DocTp/177", "n/a");
        String country = FvDataList.findValueAsString("DocTp/174", "n/a");
        String telNr = FvDataList.findValueAsString("DocTp/27_35", "n/a");
        String contactName = FvDataList.findValueAsString("DocTp/27_34", "n/a");

        String plannedStart = FvDataList.findValueAsString("DocTp/178", "n/a");
        String plannedEnd   = FvDataList.findValueAsString("DocTp/27_49", "n/a");

        // Prio-Tag und Prio-Text bestimmen Priority-Icon und -Notiz
        String prioTag = FvDataList.findValueAsString("DocTp/27_32", "0");
        String prioTagTxt = FvDataList.findValueAsString("DocTp/27_33", "");
        String prioText = "";
        int prioIcon = R.drawable.ic_priority_time;

        // Tags 1, 2, 3 and 11 append the HTML-encoded free text. Tags 5, 6 and 12 use the
        // collection wording ("a" strings) without free text. Any unknown tag clears the icon but
        // leaves prioText empty.
        if(prioTag.equals("1")) prioText = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(prioTagTxt);
        else if(prioTag.equals("2")) prioText = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(prioTagTxt);
        else if(prioTag.equals("3")) prioText = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(prioTagTxt);
        else if(prioTag.equals("5")) prioText = mContext.getString(R.string.leclerc_priority_time_5a);
        else if(prioTag.equals("6")) prioText = mContext.getString(R.string.leclerc_priority_time_6a);
        else if(prioTag.equals("11")) prioText = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(prioTagTxt);
        else if(prioTag.equals("12")) prioText = mContext.getString(R.string.leclerc_priority_time_12a);
        else {
            prioIcon = 0;
        }

        String temperature = getTempRangeText(consigments);

        // The snowflake icon appears only when at least one consignment yields a temperature
        // range.
        int prioIcon2 = StringUtils.isEmpty(temperature) ? 0 : R.drawable.ic_snowflake_gray;

        String description = FvDataList.findValueAsString("DocTp/182", "");

        // Every value from the job data is HTML-encoded before it goes into the markup. For the
        // description, newlines are replaced after encoding, so the inserted <br> tags are not
        // escaped themselves.
        String desc = "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.job_collect) + "</font></big>";
        desc += "<br><br>" + mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactName);
        desc += "<br>" + mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(telNr);
        desc += "<br><br>" + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(plannedStart);
        desc += "<br>" + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(plannedEnd);
        desc += "<br>";

        if (!StringUtils.isEmpty(description)) {
            desc += "<br><big><font color=\"#79bbc8\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>" + TextUtils.htmlEncode(description).replace("\n", "<br>");
        }
        if (!StringUtils.isEmpty(temperature)) {
            desc += "<br><big><font color=\"#79bbc8\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>";
        } else {
            desc += "<br><big><font color=\"#79bbc8\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big> <br>" + "-";
            // An empty range becomes null, so priority note 2 is null rather than "". The HTML
            // still shows the temperature header, followed by "-".
            temperature = null;
        }

        Double[] latlon = parseLatLonFromTokens(FvDataList, "DocTp/188", "DocTp/187");

        // The context is registered under tpId before the stop exists. The stop is attached at the
        // end, so the context holds the finished object.
        StopContext stopContext = new StopContext(mState, Long.valueOf(tpId), ttpId, 20, mCustomStopStatusChangeCallback, jobnumber);
        stopContext.setProblemCheckList(createProblemChecklist(FvDataList));
        mState.stopContexts.put(tpId, stopContext);

        TourStop ts = new TourStop();

        ts.setUniqueId(tpId);

        ts.setStopType(mContext.getString(R.string.job_collect));
        ts.setStopSubType(null);

        ts.setItemNo(jobnumber);

        ts.setName(name);

        ts.setStreet(street);
        ts.setPostcode(plz);
        ts.setCity(city);

        ts.setCountry(country);

        // The phone number only appears in the HTML note, never in this list.
        ts.setPhoneNumbers(new ArrayList<String>());

        ts.setLat(latlon[0]);
        ts.setLng(latlon[1]);

        ts.setArrivalPlanned(null);
        ts.setDeparturePlanned(null);

        ts.setArrivalEta(null);
        ts.setDepartureEta(null);

        ts.setNote(description);
        ts.setNoteHtml(desc);

        ts.setTasks(tasks);

        ts.setSortOrder(i);

        // A missing tpAppState counts as OPEN, and so does an unrecognised one.
        ts.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        ts.setStateText(jobStateToText(state));

        ts.setProblemChecklist(stopContext.getProblemChecklist());

        ts.setPausable(true);

        ts.setPriorityIconResId(prioIcon);
        ts.setPriorityNote(prioText);

        ts.setPriorityIcon2ResId(prioIcon2);
        ts.setPriorityNote2(temperature);

        ts.setShipments(null);
        ts.setConsignments(consigments);
        ts.setNumConsignments2Show(0);

        ts.setAreConsignmentsReady(areConsignmentsReady(FvDataListAckTypeMap));

        // Mögliche Zustände der Sendungen beim Verladen
        ShipmentStates shipstates = new ShipmentStates();
        // State 0 is "open". Partly loaded (535) and not loaded (540) share the third argument 2
        // but keep separate positions in the list.
        shipstates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        shipstates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, startState, 1, R.string.shipments_lc_state_verladen, 1));
        shipstates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 535, 2, R.string.shipments_lc_state_teilverl, 2));
        shipstates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 540, 2, R.string.shipments_lc_state_nichtverl, 3));
        ts.setPossibleShipmentStates(shipstates);

        ts.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);
        // The consignment list opens only after the start-loading task.
        ts.setOpenConsignmentsAfterTask(taskStartWorkInTo.getUniqueId());

        stopContext.setStop(ts);

        return ts;
    }

    private TourStop createTourStopForJobtyp21(int i, FvDataList FvDataList, FvDataList FvJobAckContent, String ttpId, String tourContextId) throws FvDataException{

        String tpId      = FvDataList.getFeature();
        String state     = FvDataList.getItemOrThrow("tpStateID").getValue();
        String appState = FvDataList.getValueAsString("tpAppState",
                TourStop.State.OPEN.name());

        Set<Integer> FvDataListAckTypeMap = getAcksThatAreAlreadySent(FvJobAckContent);

        String itemNo = FvDataList.findValueAsString("tpItemNo", "n/a");
        // This is the unloading counterpart of 530. It must match the "zugestellt" state
        // registered below.
        Integer startState = 600;
        List<Consignment> consigments = createConsignments(FvDataList, Shipment.SHIPMENT_TYPE_UNLOADING, startState);

        ArrayList<Task> tasks = new ArrayList<>();

        Task taskArrived = createTaskArrived(tpId, FvDataListAckTypeMap);
        tasks.add(taskArrived);

        Task taskStartWorkInTo = createTaskStartUnloading(tpId, FvDataListAckTypeMap, taskArrived.getUniqueId());
        tasks.add(taskStartWorkInTo);


        tasks.add(createTaskTransport(tpId, FvDataListAckTypeMap, null, false, 0, taskStartWorkInTo.getUniqueId()));

        tasks.add(createTaskGoodsDamageReport(tpId, FvDataList, FvDataListAckTypeMap, itemNo, tourContextId));

        // Only delivery stops pass this value to the stop-info task, with a default of "0".
        // Collection stops pass null.
        String actData = FvDataList.findValueAsString("DocTp/27_38", "0");
        tasks.add(createTaskStopInfo(FvDataList, tpId, FvDataListAckTypeMap, taskStartWorkInTo.getUniqueId(), actData));


        String jobnumber = RendererUtils.cutPrefixFromJobNumber(itemNo);
        // Address, contact and schedule for delivery come from different DocTp tokens than for
        // collection. The description token 182 is shared by both.
        String name = FvDataList.findValueAsString("DocTp/165", "n/a");
        String street = FvDataList.findValueAsString("DocTp/166", "n/a");
        String plz = FvDataList.findValueAsString("DocTp/169", "n/a");
        String city = FvDataList.findValueAsString("DocTp/170", "n/a");
        String country = FvDataList.findValueAsString("DocTp/168", "n/a");
        String telNr = FvDataList.findValueAsString("DocTp/27_37", "n/a");
        String contactName = FvDataList.findValueAsString("DocTp/27_36", "n/a");

        String plannedStart = FvDataList.findValueAsString("DocTp/190", "n/a");
        String plannedEnd   = FvDataList.findValueAsString("DocTp/27_50", "n/a");

        // Prio-Tag und Prio-Text bestimmen Priority-Icon und -Notiz
        String prioTag = FvDataList.findValueAsString("DocTp/27_32", "0");
        String prioTagTxt = FvDataList.findValueAsString("DocTp/27_33", "");
        String prioText = "";
        int prioIcon = R.drawable.ic_priority_time;

        if(prioTag.equals("1")) prioText = mContext.getString(R.string.leclerc_priority_time_1) + ": " + TextUtils.htmlEncode(prioTagTxt);
        else if(prioTag.equals("2")) prioText = mContext.getString(R.string.leclerc_priority_time_2) + ": " + TextUtils.htmlEncode(prioTagTxt);
        else if(prioTag.equals("3")) prioText = mContext.getString(R.string.leclerc_priority_time_3) + ": " + TextUtils.htmlEncode(prioTagTxt);
        else if(prioTag.equals("5")) prioText = mContext.getString(R.string.leclerc_priority_time_5z);
        else if(prioTag.equals("6")) prioText = mContext.getString(R.string.leclerc_priority_time_6z);
        else if(prioTag.equals("11")) prioText = mContext.getString(R.string.leclerc_priority_time_11) + ": " + TextUtils.htmlEncode(prioTagTxt);
        else if(prioTag.equals("12")) prioText = mContext.getString(R.string.leclerc_priority_time_12z);
        else {
            prioIcon = 0;
        }

        String temperature = getTempRangeText(consigments);

        int prioIcon2 = StringUtils.isEmpty(temperature) ? 0 : R.drawable.ic_snowflake_gray;

        String description = FvDataList.findValueAsString("DocTp/182", "");

        String desc = "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.job_deliver) + "</font></big>";
        desc += "<br><br>" + mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactName);
        desc += "<br>" + mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(telNr);
        desc += "<br><br>" + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(plannedStart);
        desc += "<br>" + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(plannedEnd);
        desc += "<br>";

        if (!StringUtils.isEmpty(description)) {
            desc += "<br><big><font color=\"#79bbc8\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>" + TextUtils.htmlEncode(description).replace("\n", "<br>");
        }

        if (!StringUtils.isEmpty(temperature)) {
            desc += "<br><big><font color=\"#79bbc8\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>";
        } else {
            desc += "<br><big><font color=\"#79bbc8\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big> <br>" + "-";
            temperature = null;
        }

        // The coordinate tokens also differ from collection, which uses 188 and 187.
        Double[] latlon = parseLatLonFromTokens(FvDataList, "DocTp/185", "DocTp/183");

        StopContext stopContext = new StopContext(mState, Long.valueOf(tpId), ttpId, 21, mCustomStopStatusChangeCallback, jobnumber);
        stopContext.setProblemCheckList(createProblemChecklist(FvDataList));
        mState.stopContexts.put(tpId, stopContext);

        TourStop ts = new TourStop();

        ts.setUniqueId(tpId);

        ts.setStopType(mContext.getString(R.string.job_deliver));
        ts.setStopSubType(null);

        ts.setItemNo(jobnumber);

        ts.setName(name);

        ts.setStreet(street);
        ts.setPostcode(plz);
        ts.setCity(city);

        ts.setCountry(country);

        ts.setPhoneNumbers(new ArrayList<String>());

        ts.setLat(latlon[0]);
        ts.setLng(latlon[1]);

        ts.setArrivalPlanned(null);
        ts.setDeparturePlanned(null);

        ts.setArrivalEta(null);
        ts.setDepartureEta(null);

        ts.setNote(description);
        ts.setNoteHtml(desc);

        ts.setTasks(tasks);

        ts.setSortOrder(i);

        ts.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        ts.setStateText(jobStateToText(state));

        ts.setProblemChecklist(stopContext.getProblemChecklist());

        ts.setPausable(true);

        ts.setPriorityIconResId(prioIcon);
        ts.setPriorityNote(prioText);

        ts.setPriorityIcon2ResId(prioIcon2);
        ts.setPriorityNote2(temperature);

        ts.setShipments(null);
        // The same TourStop reference is attached here, before its consignments and shipment
        // states are set.
        stopContext.setStop(ts);

        ts.setConsignments(consigments);
        ts.setNumConsignments2Show(0);

        ts.setAreConsignmentsReady(areConsignmentsReady(FvDataListAckTypeMap));

        ShipmentStates shipstates = new ShipmentStates();
        shipstates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        shipstates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, startState, 1, R.string.shipments_lc_state_zugest, 1));
        shipstates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 640, 2, R.string.shipments_lc_state_teilzug, 2));
        shipstates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 650, 2, R.string.shipments_lc_state_nichtzug, 3));
        ts.setPossibleShipmentStates(shipstates);

        ts.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);
        ts.setOpenConsignmentsAfterTask(taskStartWorkInTo.getUniqueId());
        return ts;
    }

    /**
     * Counts open shipments (state == 0) of all consignments that are given as parameter
     */
    private int countOpenShipmentsForScan(List<Consignment> consignments) {
        // A null list, or a consignment with null shipments, counts as zero. The result is never
        // negative.
        int count = 0;
        if (consignments != null) {
            for (Consignment cs : consignments) {
                if (cs.getShipments() != null) {
                    for (Shipment s : cs.getShipments()) {
                        if (s.getStatus() == 0)
                            count++;
                    }
                }
            }
        }
        return count;
    }

}
