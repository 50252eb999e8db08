package com.solmetor.lib.proxy.common.appmgr.renderer;

import com.torlerel.android.comp.picmgr.IPictureMgr;
import com.torlerel.android.comp.picmgr.PicMetaMsgHelper;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.R;
import eu.ralvara.common.model.Attachment;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LeclercTourRenderer extends CargoFleetTourRenderer
{
    /**
     * Keyed by job id. It is read when a stop completes, and its lists are changed in place there.
     */
    private Map<String, ArrayList<ChecklistItem>> departureInfos = new HashMap<String, ArrayList<ChecklistItem>>();
    /**
     * Keyed by task id and filled from the task status callback.
     */
    private Map<String, ArrayList<ChecklistItem>> shipmentInfos = new HashMap<String, ArrayList<ChecklistItem>>();
    /**
     * This one map holds both field paths and raw answer values ("true", "reason1" and so on). A
     * new key must not clash with an existing value token.
     */
    private static final Map<String, String> GOODS_DMG_CSV_CONSTANTS = new HashMap<String, String>();
    /**
     * Several keys map to the same column, since vehicle and trailer items share names such as
     * "FZG_AUSWEIS". A lookup from column back to key is therefore not unique.
     */
    private static final Map<String, String> DEPARTURE_CHECK_CSV_CONSTANTS;

    static
    {
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/gr_dateTime", "DATUM");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/gr_shipmentNumber", "SENDUNG");

        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/goods_damage_report", "SCHADEN");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/further_additions", "SCHADEN_ERG");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/amount_and_content", "ANZAHL_INHALT");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/damage_reported_on_delivery_note", "LIEFERSCHEIN_VERM");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/location_damaged_good", "STANDORT");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/gr_picture", "FOTO");
        GOODS_DMG_CSV_CONSTANTS.put("goods_damage/gr_signature", "UNTERSCHRIFT");

        GOODS_DMG_CSV_CONSTANTS.put("true", "TRUE");
        GOODS_DMG_CSV_CONSTANTS.put("false", "FALSE");

        GOODS_DMG_CSV_CONSTANTS.put("reason1", "ENTLADEN");
        GOODS_DMG_CSV_CONSTANTS.put("reason2", "BELADEN");
        GOODS_DMG_CSV_CONSTANTS.put("reason3", "WAEHREND_FAHRT");
        GOODS_DMG_CSV_CONSTANTS.put("reason4", "TEMPERATUR");
        GOODS_DMG_CSV_CONSTANTS.put("reason5", "FEUCHT_NASS");
        GOODS_DMG_CSV_CONSTANTS.put("reason6", "ANDERE");

        DEPARTURE_CHECK_CSV_CONSTANTS = new HashMap<>();
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fahrzeugDokumente", "FZG_DOKUMENTE"); //Checklistenpunkt Fahrzeugdokumente
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fd_fahrzeugausweis", "FZG_AUSWEIS"); //Checklistenpunkt Fahrzeugausweis
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fd_tachopruefbericht", "TCO_PRUEFBERICHT");//Checklistenpunkt Tachoprüfbericht
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fd_grueneVersicherungskarte", "GRUENE_KARTE");//Checklistenpunkt grüne Versicherungskarte
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fd_leerfahrtenbewilligung", "LEERFAHRTBEW");//Checklistenpunkt Leerfahrtenbewilligung
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fd_europaeischesUnfallprotokoll", "EU_UNFALLPROTOKOLL");//Checklistenpunkt europäisches Unfallprotokoll
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fahrzeugausruestung", "FZG_AUSRUESTUNG");//Checklistenpunkt Fahrzeugausrüstung
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_adrAusruestung", "ADR_AUSRUESTUNG");//Checklistenpunkt ADR-Ausrüstung
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_warnweste", "WARNWESTE");//Checklistenpunkt Warnweste
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_gueltigeFeuerloescher", "FEUERLOESCHER");//Checklistenpunkt gültige Feuerlöscher
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_unterlegekeil", "KEIL");//Checklistenpunkt Unterlegekeil
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_pannendreieck", "DREIECK");//Checklistenpunkt Pannendreieck
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_verbandskasten", "VERBAND");//Checklistenpunkt Verbandskasten
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_tachographErsatzrollen", "TCO_ROLLE");//Checklistenpunkt Tachograph-Ersatzrollen
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fa_winterausruestung", "WINTERAUSRUESTUNG");//Checklistenpunkt Winterausrüstung
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_ladungssicherungsmittel", "LADUNGSSICHERUNG");//Checklistenpunkt Ladungssicherungsmittel
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_lm_spannset", "SPANNSET");//Checklistenpunkt Spannset
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_lm_hochstangen", "HOCHSTANGEN");//Checklistenpunkt Hochstangen
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_lm_querstangen", "QUERSTANGEN");//Checklistenpunkt Querstangen
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fahrzeugSichtpruefung", "FZG_SICHTPRUEFUNG");//Checklistenpunkt Fahrzeugsichtprüfung
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_niveaukontrolle", "NIVEAUKONTROLLE");//Checklistenpunkt Niveaukontrolle
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_dieseltank", "DIESELTANK");//Checklistenpunkt Dieseltank
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_adblueTank", "ADBLUETANK");//Checklistenpunkt AdBlue-Tank
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_reifen", "REIFEN");//Checklistenpunkt Reifen
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_beleuchtung", "LEUCHTEN");//Checklistenpunkt Beleuchtung
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_bremsanlage", "BREMSEN");//Checklistenpunkt Bremsanlage
        // The key contains non-ASCII letters and must match the checklist id exactly, so the
        // source file encoding matters here.
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_türverschlüsse", "TUEREN");//Checklistenpunkt Türverschlüsse
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_beschaedigungKarosserie", "SCHADEN_KAROSSERIE");//Checklistenpunkt Beschädigung Karosserie
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_fzSauberkeit", "LADERAUM_FISCH");//Checklistenpunkt Sauberkeit des Fahrzeugs
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_fs_laderaum", "FZG_SAUBERKEIT");//Checklistenpunkt Laderaum
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_trailer", "AUFLIEGER");//Checklistenpunkt Trailer
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fahrzeugDokumente", "FZG_DOKUMENTE");//Checklistenpunkt Fahrzeugdokumente
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fd_fahrzeugausweis", "FZG_AUSWEIS");//Checklistenpunkt Fahrzeugausweis
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fd_transportlizenz", "TRANSPORTLIZENZ");//Checklistenpunkt Transportlizenz
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fd_europaeischesUnfallprotokoll", "EU_UNFALLPROTOKOLL");//Checklistenpunkt europäisches Unfallprotokoll
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fahrzeugausruestung", "FZG_AUSRUESTUNG");//Checklistenpunkt Fahrzeugausrüstung
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fa_gueltigeFeuerloescher", "FEUERLOESCHER");//Checklistenpunkt gültige Feuerlöscher
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fa_unterlegekeil", "KEIL");//Checklistenpunkt Unterlegekeil
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_ladungssicherungsmittel", "LADUNGSSICHERUNG");//Checklistenpunkt Ladungssicherungsmittel
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_lm_spannset", "SPANNSET");//Checklistenpunkt Spannset
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_lm_hochstangen", "HOCHSTANGEN");//Checklistenpunkt Hochstangen
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_lm_querstangen", "QUERSTANGEN");//Checklistenpunkt Querstangen
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fahrzeugSichtpruefung", "FZG_SICHTPRUEFUNG");//Checklistenpunkt Fahrzeugsichtprüfung
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_niveaukontrolle", "NIVEAUKONTROLLE");//Checklistenpunkt Niveaukontrolle
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_dieseltank", "DIESELTANK");//Checklistenpunkt Dieseltank
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_reifen", "REIFEN");//Checklistenpunkt Reifen
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_beleuchtung", "LEUCHTEN");//Checklistenpunkt Beleuchtung
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_bremsanlage", "BREMSEN");//Checklistenpunkt Bremsanlage
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_türverschlüsse", "TUEREN");//Checklistenpunkt Türverschlüsse
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_fs_beschaedigungKarosserie", "SCHADEN_KAROSSERIE");//Checklistenpunkt Beschädigung Karosserie
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_reinigung", "REINIGUNG");//Checklistenpunkt Reinigung
        DEPARTURE_CHECK_CSV_CONSTANTS.put("dc_tr_rn_fzSauberkeit", "FZG_SAUBERKEIT");//Checklistenpunkt Reinigung Fahrzeugsauberkeit
    }

    /**
     * Returns a tour id. For a tour task the job id already is the tour id; otherwise a stop
     * context must exist for the job id.
     */
    private TaskStatusChangeCallback mShipmentStatusChangeCallback = new TaskStatusChangeCallback() {

        @Override
        public int onStatusChange(TaskContext tc, int status) {
            String id = tc.getTaskId();
            // Stores a snapshot of the checklist on status 3, replacing any earlier entry for the
            // same task id.
            if(status == 3)
            {
                ArrayList<ChecklistItem> checklist = tc.getChecklist();
                shipmentInfos.put(id, checklist);
            }
            if(tc.isTourTask){
                return (int)tc.jobID;
            }
            // The tour id is turned into text and parsed back, so it must be numeric text or
            // Integer.valueOf throws.
            String selectionID = String.valueOf(mState.stopContexts.get(String.valueOf(tc.jobID)).tourID);
            return Integer.valueOf(selectionID);
        }
    };

    /**
     * Maps each stop action to an ack or an app state request, and always returns the stop's tour
     * id.
     */
    private StopStatusChangeCallback mCustomStopStatusChangeCallback = new StopStatusChangeCallback() {
        @Override
        public int onStatusChange(StopContext sc, TourStop.Action action, TransactionManager transactionManager, IAppEventSender sender) {
            String jobId = String.valueOf(sc.jobID);

            if (action == TourStop.Action.START) {
                // Starting sends ack type "1" with no document.
                sendAllMissingAcks(jobId, "1", null,
                        TourStop.State.STARTED.name());
            }
            else if (action == TourStop.Action.PAUSE)
            {
                // Pausing sends no ack. It only asks for the job's app state to become PAUSED.
                Messaging.trigger(
                        ETFMessage.subscribedMessage(
                                0,
                                new AppEvent("Orders", "Job", "SetAppState_REQ",
                                        new FvDataList.Builder("List")
                                                .insertString("Ctx", "Renderer")
                                                .insertString("JobID", jobId)
                                                .insertString("AppState", TourStop.State.PAUSED.name())
                                                .toFvList()

                                )
                        ));
            } else if (action == TourStop.Action.RESUME)
            {
                // Resuming sets the app state back to STARTED, not to a separate resumed state.
                Messaging.trigger(
                        ETFMessage.subscribedMessage(
                                0,
                                new AppEvent("Orders", "Job", "SetAppState_REQ",
                                        new FvDataList.Builder("List")
                                                .insertString("Ctx", "Renderer")
                                                .insertString("JobID", jobId)
                                                .insertString("AppState", TourStop.State.STARTED.name())
                                                .toFvList()
                                )
                        ));
            }
            else if (action == TourStop.Action.COMPLETE)
            {
                // If no checklist is stored for this job, the whole block is skipped. Ack 15 is
                // then built from a null list with a null date.
                ArrayList<ChecklistItem> checkList = departureInfos.get(jobId);
                boolean depositBoxChecked = false;

                String checkPhotoRefId = "";
                String depositNumberText = "";
                String signature = "";
                int shipmentNumber = 0;
                String depositFlag = "";
                String oversizedSend = "";
                List<Attachment> attachments = null;
                String date = null;

                if (checkList != null && checkList.size() > 0) {
                    // These items are removed so they do not reach ack 15 as plain entries. Some
                    // are read, and the rest are dropped unread.
                    String depositBox = getValueAndRemoveItemFromChecklist(checkList, "cb_depo");
                    // Only the exact string "true" marks the deposit box as checked. Null or any
                    // other value falls to the signed path.
                    depositBoxChecked = "true".equals(depositBox);
                    getValueAndRemoveItemFromChecklist(checkList, "cb_depoCheck");

                    depositNumberText = getValueAndRemoveItemFromChecklist(checkList, "note_depo");

                    checkPhotoRefId = getRefIdAndRemoveItemFromChecklist(checkList, "photo_depo");

                    signature = getRefIdAndRemoveItemFromChecklist(checkList, "signature");

                    getValueAndRemoveItemFromChecklist(checkList, "signedhc");

                    getValueAndRemoveItemFromChecklist(checkList, "cb_oversized");

                    if (sc.getStop() != null) {
                        // The collect test compares the stop type with a localized resource
                        // string, so both must hold the same text.
                        boolean isCollectJob = mContext.getString(R.string.job_collect).equals(sc.getStop().getStopType());

                        List<Consignment> consignments = sc.getStop().getConsignments();
                        String buffer6k = "";
                        boolean bFirst = true;
                        if (consignments != null && consignments.size() > 0) {
                            for (Consignment cons : consignments) {
                                List<Shipment> shipments = cons.getShipments();
                                if (shipments != null && shipments.size() > 0) {
                                    for (Shipment ship : shipments) {
                                        int status = ship.getStatus();
                                        // A status of 0 is replaced by a default that depends on
                                        // whether the stop is a collect job.
                                        if (status == 0)
                                            status = isCollectJob ? 530 : 600;

                                        String statusId = ship.getSendungNr1();
                                        if(!StringUtils.isEmpty(statusId)) {
                                            // Only an addship whose number ends in "_bc_" plus its
                                            // own barcode is sent as "BC_" plus the barcode. The
                                            // 540 test uses the raw status, not the defaulted one,
                                            // and skipped entries leave bFirst unchanged.
                                            if ("addship".equals(ship.getProductName()) && ship.getSendungNr1().endsWith("_bc_" + ship.getProductBarcode())) {
                                                if (ship.getStatus() == 540) {
                                                    // These addships will not be ACKED
                                                    continue;
                                                } else {
                                                    statusId = "BC_" + ship.getProductBarcode();
                                                }
                                            } else {
                                                // The text after the first dot is kept, so "12.ABC"
                                                // becomes "ABC". A dot at position 0 keeps the whole
                                                // number.
                                                int ix = ship.getSendungNr1().indexOf(".");
                                                if (ix > 0) {
                                                    statusId = ship.getSendungNr1().substring(ix + 1);
                                                } else {
                                                    statusId = ship.getSendungNr1();
                                                }
                                            }
                                        } else {
                                            // Shipments without a number are still reported, under
                                            // this fixed id.
                                            statusId = "ErrorNoId";
                                        }
                                        // Ids are cut to at most 64 characters.
                                        if (statusId.length() > 64){
                                            statusId = statusId.substring(0,64); // cut it off
                                        }
                                        // Entries are "id;status" joined by "#", for example
                                        // "ABC;600#BC_123;530".
                                        buffer6k += (bFirst? "" : "#") + statusId + ";" + Integer.toString(status);
                                        // The limit is checked only after an entry is appended, so
                                        // a chunk can run past 800 characters by up to one entry.
                                        // Each entry is at most 64 id characters plus the
                                        // separator and the status digits.
                                        if(buffer6k.length() >= 800) { // Send an ACK13 once the buffer reaches 800 characters.
                                            // Field "170" carries the joined entries and field
                                            // "171" the zero-based index of this chunk.
                                            // shipmentNumber ends up as the number of chunks sent.
                                            FvDataList fvDoc = new FvDataList("Doc")
                                                    .insertItem(new FvDataString("170", buffer6k))
                                                    .insertItem(new FvDataString("171", Integer.toString(shipmentNumber)));
                                            sendAllMissingAcks(jobId, "13", fvDoc, TourStop.State.STARTED.name());

                                            bFirst = true;
                                            buffer6k = "";
                                            shipmentNumber += 1;
                                        } else {

                                            bFirst = false;
                                        }
                                    }
                                }
                            }
                        }

                        // After an exact flush inside the loop the buffer is empty, so no empty
                        // chunk is sent.
                        if(buffer6k.length() > 0) { // Send the remaining entries as a last ACK13.
                            FvDataList fvDoc = new FvDataList("Doc")
                                    .insertItem(new FvDataString("170", buffer6k))
                                    .insertItem(new FvDataString("171",Integer.toString(shipmentNumber)));
                            sendAllMissingAcks(jobId, "13", fvDoc, TourStop.State.STARTED.name());

                            shipmentNumber += 1;
                        }

                    }
                    // Inserting at index 1 needs at least one item left after the removals above.
                    // The count, error code and ref id items then sit right after the first item.
                    // With two chunks sent, num_ack13 is "2".
                    checkList.add(1, ChecklistItem.createDummy("num_ack13", 0, "num_ack13", ChecklistItem.ValueType.STRING, Integer.toString(shipmentNumber), false));
                    // The error code is always "600".
                    checkList.add(2, ChecklistItem.createDummy("errorcode", 0, "ec_success", ChecklistItem.ValueType.STRING, "600", false)); // always successful

                    // The value stays null unless the picture manager returns at least one ref id.
                    ChecklistItem refIdItem = ChecklistItem.createDummy("refids_send", 2, "refids", ChecklistItem.ValueType.STRING, null, false);

                    //Load Pictures if available
                    IPictureMgr pictureMgr = (IPictureMgr) com.torlerel.rt.core.Runtime.getComponent("PicMgr");

                    List<String> pictureRefIds = null;

                    // Without a picture manager no pictures are sent, and the ref id item keeps a
                    // null value.
                    if (pictureMgr != null) {
                        if (depositBoxChecked) {
                            // A checked deposit box sends the deposit photo, otherwise the
                            // signature. The returned list is used without a null check.
                            pictureRefIds = pictureMgr.sendPictures(checkPhotoRefId);
                        } else {
                            pictureRefIds = pictureMgr.sendPictures(signature);
                        }

                        if (depositBoxChecked) {
                            int maxNumberOfPictures = 3;
                            String refIds = "";
                            // At most three ref ids are joined with ";", so five pictures give
                            // "a;b;c".
                            for (int i = 0; i < maxNumberOfPictures && pictureRefIds.size() > i; i++) {
                                refIds = refIds + (i > 0 ? ";" : "") + pictureRefIds.get(i);
                            }
                            refIdItem.setValue(pictureRefIds.isEmpty() ? "" : refIds);

                            if (pictureRefIds.size() > 0) {
                                attachments = PicMetaMsgHelper.buildAttachmentsFromRefIds(null, pictureRefIds, "DEPONIERT", Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                            }
                        } else {
                            if (pictureRefIds.size() > 0) {
                                // In the signed case only the first ref id goes into the
                                // checklist, but every ref id becomes an attachment.
                                refIdItem.setValue(pictureRefIds.isEmpty() ? "" : pictureRefIds.get(0));
                                attachments = PicMetaMsgHelper.buildAttachmentsFromRefIds(null, pictureRefIds, "SIGNED", Attachment.attachmentType.signature, Attachment.attachmentFileType.png);
                            }
                        }
                    }

                    checkList.add(3, refIdItem);

                    boolean found = false;
                    // The first item whose unique id ends in "oversized" has its newlines turned
                    // into ";", so "A\nB" becomes "A;B". The item value must not be null.
                    for (ChecklistItem item : checkList) {
                        if (item.getUniqueId().endsWith("oversized")) {
                            found = true;
                            item.setValue(item.getValue().replace("\n", ";"));
                            break;
                        }
                    }
                    // Adds an empty placeholder so the oversized field is always present in the
                    // ack.
                    if (!found) {

                        oversizedSend = "";
                        checkList.add(ChecklistItem.createDummy("oversized_send", 0, "oversized", ChecklistItem.ValueType.STRING, oversizedSend, false));
                    }

                    // A deposit gives "DEPONIERT;" followed by the note text, otherwise "SIGNED".
                    depositFlag = depositBoxChecked ? "DEPONIERT;" + depositNumberText : "SIGNED";
                    checkList.add(ChecklistItem.createDummy("depo_flag_send", 0, "depo_flag", ChecklistItem.ValueType.STRING, depositFlag, false));

                    if (attachments != null) {
                        // Seconds since the epoch. The same value is passed to ack 15 below, so
                        // the metadata and the ack carry one timestamp. It stays null when there
                        // are no attachments.
                        date = Long.toString((new Date()).getTime() / 1000L);
                        TourContext tourContext = mState.tourContexts.get(sc.tourID);

                        String tourID = tourContext != null ? tourContext.tourIdText : "n/a";
                        String stopID = sc.getStop() != null ? sc.getStop().getItemNo() : "n/a";
                        PicMetaMsgHelper.buildAndSendMetadata(tourID, stopID, null, "15", null, date, attachments);
                    }
                }

                FvDataList doc15 = mAckDocumentFormatter.createAckDocument(0, checkList, null, null);
                sendAllMissingAcks(jobId, "15", doc15, TourStop.State.COMPLETED.name(), date);
            }
            else if (action == TourStop.Action.REPORT_PROBLEM)
            {
                ArrayList<ChecklistItem> checkList = sc.getProblemChecklist();
                TourContext tourContext = mState.tourContexts.get(sc.tourID);

                String tourID = tourContext != null ? tourContext.tourIdText : "n/a";
                String stopID = sc.getStop() != null? sc.getStop().getItemNo() : "n/a";
                // The formatter may return null. In that case no ack 16 is sent, and only the
                // inner "Doc" list is passed on.
                FvDataList doc16 = mAckDocProblemFormatter.createAckDocument(0, null, checkList, null, tourID, stopID, null, "16");
                if (doc16 != null) {
                    // Extract Time of Event for correct sorting of the ACK
                    FvDataString eventTime = doc16.findItem("extEventTime", FvDataString.class);

                    sendAllMissingAcks(jobId, "16", doc16.findItem("Doc", FvDataList.class), TourStop.State.ERRORS.name(), (eventTime != null)?eventTime.getValue():null);
                }
            }
            return Integer.valueOf(sc.tourID);
        }
    };
}
