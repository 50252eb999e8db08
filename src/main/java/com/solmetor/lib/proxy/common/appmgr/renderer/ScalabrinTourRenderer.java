/*
 * Turns tour data received as FvDataList trees into Tour, TourStop and Task models for job types
 * 20, 21 and 33. It also turns the checklists a driver fills in back into acknowledgement
 * documents. createTour walks the job list and hands each entry to createTourStopForJobtyp, which
 * picks a stop builder by job type. Each stop builder creates its tasks, registers a StopContext
 * and TaskContexts in the shared mState maps, and reads the ack history so that tasks whose acks
 * are already recorded start as completed with empty checklists. Each task context keeps one of
 * the AckDocumentFormatter fields, which later maps checklist items to numbered Doc entries,
 * uploads pictures and signatures through the PicMgr component and sends attachment metadata.
 * Stop-level actions (start, reject, pause, resume, problem report) arrive through
 * mCustomStopStatusChangeCallback.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.text.TextUtils;

import com.torlerel.android.comp.picmgr.IPictureMgr;
import com.torlerel.android.comp.picmgr.PicMetaMsgHelper;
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
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;

import eu.ralvara.common.model.Attachment;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.NavDest;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Overrides stop creation, job state texts, button labels, the problem checklist and the
 * missing-ack lookup of CargoFleetTourRenderer; behaviour that is not overridden here comes from
 * the parent class.
 */
public class ScalabrinTourRenderer extends CargoFleetTourRenderer {
    private static final String TAG = "ScalabrinTourRenderer";
    private static final boolean JOBTYPE_IS_33 = true;
    private static final boolean JOBTYPE_IS_NOT_33 = false;

    /**
     * Builds the acknowledgement document for the arrival task. The text of a 'note' item goes
     * under key 171, and the ids of up to three uploaded photos go under 179, joined by ';'. The
     * list returned by the inherited pickChecklist2Use only decides whether anything is built; the
     * items read in the loop come from checkList. The result is null when the chosen list is null
     * or empty. Otherwise it is a DocsList holding one Doc, which can itself be empty when no item
     * yields a value.
     */
    AckDocumentFormatter mAckDocumentFormatterArrived = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int taskState, ArrayList<ChecklistItem> checkList, ArrayList<ChecklistItem> problemCheckList,
                ArrayList<ChecklistItem> startCheckList, String tourIdText, String jobNumber, String stopIdText, String ackType) {
            ArrayList<ChecklistItem> usedCheckList = ScalabrinTourRenderer.this.pickChecklist2Use(checkList, startCheckList, problemCheckList, taskState);
            String note = null;
            FvDataList docsList = null;
            if (usedCheckList != null && !usedCheckList.isEmpty()) {
                FvDataList doc = new FvDataList("Doc");
                // The picture manager is looked up again on every call. When the component is not
                // available, picture items are passed over, so the document carries no photo ids
                // and no metadata is sent.
                IPictureMgr picMgr = (IPictureMgr) com.torlerel.rt.core.Runtime.getComponent("PicMgr");
                String pictureIds = null;
                List<Attachment> attachments = null;
                for (ChecklistItem item : checkList) {
                    // Items are matched by the suffix of their unique id, so any prefix in front
                    // of 'note' or 'picture' does not matter. A note with empty text is skipped
                    // and leaves any earlier note value in place.
                    if (item.getUniqueId().endsWith("note")) {
                        if (!StringUtils.isEmpty(item.getValue())) {
                            note = item.getValue();
                        }
                        continue;
                    }
                    if (item.getUniqueId().endsWith("picture") && !TextUtils.isEmpty(item.getRefId()) && picMgr != null) {
                        // The item's RefId (the DocTp/164 prefix plus '_pho', set when the
                        // checklist was built) is handed to sendPictures. An empty returned list
                        // leaves pictureIds and attachments as they were.
                        List<String> refIds = picMgr.sendPictures(item.getRefId());
                        if (!refIds.isEmpty()) {
                            // up to three picture ids, separated by ';'
                            pictureIds = "";
                            // The loop stops at three ids or at the end of the list, whichever
                            // comes first. Example: refIds [p1, p2, p3, p4] gives 'p1;p2;p3', and
                            // [p1] gives 'p1'. Ids after the third are left out of the string but
                            // are still handed to the attachment builder below.
                            for (int n = 0; n < 3 && refIds.size() > n; n++) {
                                pictureIds = pictureIds + (n == 0 ? "" : ";") + refIds.get(n);
                            }
                            // The previous attachments list is passed back in, so several picture
                            // items can add to one list. Photos are labelled 'Foto' and typed as
                            // jpg.
                            attachments = PicMetaMsgHelper.buildAttachmentsFromRefIds(attachments, refIds, "Foto",
                                    Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                        }
                    }
                }
                // The note and picture entries are added only when found, so a checklist with only
                // an empty note yields a Doc without children that is still wrapped and returned.
                if (note != null) {
                    doc.insertItem(new FvDataString("171", note));
                }
                if (pictureIds != null) {
                    doc.insertItem(new FvDataString("179", pictureIds));
                }
                // Within this method, once the chosen checklist is non-empty the DocsList is
                // always created and returned, even when Doc has no entries.
                docsList = new FvDataList("DocsList");
                docsList.insertItem(doc);
                // Metadata is sent only when at least one picture produced attachments. The same
                // seconds value goes into the metadata call and into extEventTime, so a reader of
                // extEventTime gets the time that was sent with the metadata. Example: 1234567 ms
                // divided by 1000 gives "1234", because long division truncates.
                if (attachments != null) {
                    // event time in seconds
                    String eventTime = Long.toString(new Date().getTime() / 1000L);
                    // The job number passes through cutPrefixFromJobNumber before it goes into the
                    // metadata. The stop id text and ack type pass through unchanged, and the
                    // fifth argument is null.
                    PicMetaMsgHelper.buildAndSendMetadata(tourIdText, RendererUtils.cutPrefixFromJobNumber(jobNumber), stopIdText, ackType, null, eventTime,
                            attachments);
                    docsList.insertItem(new FvDataString("extEventTime", eventTime));
                }
            }
            return docsList;
        }
    };

    /**
     * Builds the document for the waiting task. A '*'-marked option of the abortReason dropdown
     * goes under 170, the note under 171, and up to three photo ids under 179. The waiting context
     * stores its items as the start checklist, which is one of the lists handed to
     * pickChecklist2Use. The result is null when the chosen list is null or empty.
     */
    AckDocumentFormatter mAckDocumentFormatterWaiting = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int taskState, ArrayList<ChecklistItem> checkList, ArrayList<ChecklistItem> problemCheckList,
                ArrayList<ChecklistItem> startCheckList, String tourIdText, String jobNumber, String stopIdText, String ackType) {
            ArrayList<ChecklistItem> usedCheckList = ScalabrinTourRenderer.this.pickChecklist2Use(checkList, startCheckList, problemCheckList, taskState);
            String reason = null;
            if (usedCheckList != null && !usedCheckList.isEmpty()) {
                FvDataList doc = new FvDataList("Doc");
                IPictureMgr picMgr = (IPictureMgr) com.torlerel.rt.core.Runtime.getComponent("PicMgr");
                String note = null;
                String pictureIds = null;
                List<Attachment> attachments = null;
                for (ChecklistItem item : usedCheckList) {
                    // An abortReason item that is not a dropdown fails this test and falls through
                    // to the note and picture checks below.
                    if (item.getUniqueId().endsWith("abortReason") && item.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
                        // the selected option is marked with a trailing '*'
                        for (String option : item.getValue().split(",")) {
                            if (option.endsWith("*")) {
                                reason = option.substring(0, option.length() - 1);
                            }
                        }
                        continue;
                    }
                    if (item.getUniqueId().endsWith("note")) {
                        if (!StringUtils.isEmpty(item.getValue())) {
                            note = item.getValue();
                        }
                        continue;
                    }
                    if (item.getUniqueId().endsWith("picture") && !TextUtils.isEmpty(item.getRefId()) && picMgr != null) {
                        List<String> refIds = picMgr.sendPictures(item.getRefId());
                        if (!refIds.isEmpty()) {
                            // Each picture item that returns ids replaces the whole string, so
                            // with two picture items the later one decides what goes under 179.
                            pictureIds = "";
                            for (int n = 0; n < 3 && refIds.size() > n; n++) {
                                pictureIds = pictureIds + (n == 0 ? "" : ";") + refIds.get(n);
                            }
                            attachments = PicMetaMsgHelper.buildAttachmentsFromRefIds(attachments, refIds, "Foto",
                                    Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                        }
                    }
                }
                // The keys and their order follow the fixed sequence reason, note, pictures,
                // whatever order the checklist items came in.
                if (reason != null) {
                    doc.insertItem(new FvDataString("170", reason));
                }
                if (note != null) {
                    doc.insertItem(new FvDataString("171", note));
                }
                if (pictureIds != null) {
                    doc.insertItem(new FvDataString("179", pictureIds));
                }
                FvDataList docsList = new FvDataList("DocsList");
                docsList.insertItem(doc);
                if (attachments != null) {
                    // The event time is in whole seconds, as in the other formatters, and is
                    // written only when attachments exist. A document without pictures therefore
                    // has no extEventTime.
                    String eventTime = Long.toString(new Date().getTime() / 1000L);
                    PicMetaMsgHelper.buildAndSendMetadata(tourIdText, RendererUtils.cutPrefixFromJobNumber(jobNumber), stopIdText, ackType, null, eventTime,
                            attachments);
                    docsList.insertItem(new FvDataString("extEventTime", eventTime));
                }
                return docsList;
            }
            return null;
        }
    };

    /**
     * Builds the document for the deviation task. A deviationContainerType value goes under 170, a
     * deviationFraction value under 171, and up to three photo ids under 179. Empty values are
     * skipped, so a partly filled checklist yields only the filled keys. The result is null when
     * the chosen checklist is null or empty.
     */
    AckDocumentFormatter mAckDocumentFormatterDeviation = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int taskState, ArrayList<ChecklistItem> checkList, ArrayList<ChecklistItem> problemCheckList,
                ArrayList<ChecklistItem> startCheckList, String tourIdText, String jobNumber, String stopIdText, String ackType) {
            ArrayList<ChecklistItem> usedCheckList = ScalabrinTourRenderer.this.pickChecklist2Use(checkList, startCheckList, problemCheckList, taskState);
            String containerType = null;
            if (usedCheckList != null && !usedCheckList.isEmpty()) {
                FvDataList doc = new FvDataList("Doc");
                IPictureMgr picMgr = (IPictureMgr) com.torlerel.rt.core.Runtime.getComponent("PicMgr");
                String fraction = null;
                String pictureIds = null;
                List<Attachment> attachments = null;
                for (ChecklistItem item : usedCheckList) {
                    // The suffix tests run in order, and each matching branch ends with continue,
                    // so an item is used for at most one key.
                    if (item.getUniqueId().endsWith("deviationContainerType")) {
                        if (!StringUtils.isEmpty(item.getValue())) {
                            containerType = item.getValue();
                        }
                        continue;
                    }
                    if (item.getUniqueId().endsWith("deviationFraction")) {
                        if (!StringUtils.isEmpty(item.getValue())) {
                            fraction = item.getValue();
                        }
                        continue;
                    }
                    if (item.getUniqueId().endsWith("picture") && !TextUtils.isEmpty(item.getRefId()) && picMgr != null) {
                        List<String> refIds = picMgr.sendPictures(item.getRefId());
                        if (!refIds.isEmpty()) {
                            pictureIds = "";
                            for (int n = 0; n < 3 && refIds.size() > n; n++) {
                                pictureIds = pictureIds + (n == 0 ? "" : ";") + refIds.get(n);
                            }
                            attachments = PicMetaMsgHelper.buildAttachmentsFromRefIds(attachments, refIds, "Foto",
                                    Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                        }
                    }
                }
                if (containerType != null) {
                    doc.insertItem(new FvDataString("170", containerType));
                }
                if (fraction != null) {
                    doc.insertItem(new FvDataString("171", fraction));
                }
                if (pictureIds != null) {
                    doc.insertItem(new FvDataString("179", pictureIds));
                }
                FvDataList docsList = new FvDataList("DocsList");
                docsList.insertItem(doc);
                if (attachments != null) {
                    String eventTime = Long.toString(new Date().getTime() / 1000L);
                    PicMetaMsgHelper.buildAndSendMetadata(tourIdText, RendererUtils.cutPrefixFromJobNumber(jobNumber), stopIdText, ackType, null, eventTime,
                            attachments);
                    docsList.insertItem(new FvDataString("extEventTime", eventTime));
                }
                return docsList;
            }
            return null;
        }
    };

    /**
     * Builds the document for the leave-customer task. Container goes under 170, note under 171,
     * name under 175, and the first returned signature id under 177. Signatures are labelled
     * 'Unterschrift' and typed as png. The result is null when the chosen checklist is null or
     * empty.
     */
    AckDocumentFormatter mAckDocumentFormatterLeave = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int taskState, ArrayList<ChecklistItem> checkList, ArrayList<ChecklistItem> problemCheckList,
                ArrayList<ChecklistItem> startCheckList, String tourIdText, String jobNumber, String stopIdText, String ackType) {
            ArrayList<ChecklistItem> usedCheckList = ScalabrinTourRenderer.this.pickChecklist2Use(checkList, startCheckList, problemCheckList, taskState);
            String container = null;
            if (usedCheckList != null && !usedCheckList.isEmpty()) {
                FvDataList doc = new FvDataList("Doc");
                IPictureMgr picMgr = (IPictureMgr) com.torlerel.rt.core.Runtime.getComponent("PicMgr");
                String note = null;
                String name = null;
                String signatureId = null;
                List<Attachment> attachments = null;
                for (ChecklistItem item : usedCheckList) {
                    // The container test comes first. An id ending in 'container' is taken here
                    // even if it would also match a later suffix.
                    if (item.getUniqueId().endsWith("container")) {
                        if (!StringUtils.isEmpty(item.getValue())) {
                            container = item.getValue();
                        }
                        continue;
                    }
                    if (item.getUniqueId().endsWith("note")) {
                        if (!StringUtils.isEmpty(item.getValue())) {
                            note = item.getValue();
                        }
                        continue;
                    }
                    if (item.getUniqueId().endsWith("name")) {
                        if (!StringUtils.isEmpty(item.getValue())) {
                            name = item.getValue();
                        }
                        continue;
                    }
                    if (item.getUniqueId().endsWith("signature") && !TextUtils.isEmpty(item.getRefId()) && picMgr != null) {
                        List<String> refIds = picMgr.sendPictures(item.getRefId());
                        if (!refIds.isEmpty()) {
                            // Only the first id of the signature upload goes into the document.
                            // All returned ids still go into the attachments used for the
                            // metadata.
                            signatureId = refIds.get(0);
                            attachments = PicMetaMsgHelper.buildAttachmentsFromRefIds(attachments, refIds, "Unterschrift",
                                    Attachment.attachmentType.signature, Attachment.attachmentFileType.png);
                        }
                    }
                }
                if (container != null) {
                    doc.insertItem(new FvDataString("170", container));
                }
                if (note != null) {
                    doc.insertItem(new FvDataString("171", note));
                }
                if (name != null) {
                    // Keys 170, 171, 175 and 177 are written in this fixed order and only for
                    // values that are present. A leave checklist with only a signature yields a
                    // Doc with just 177.
                    doc.insertItem(new FvDataString("175", name));
                }
                if (signatureId != null) {
                    doc.insertItem(new FvDataString("177", signatureId));
                }
                FvDataList docsList = new FvDataList("DocsList");
                docsList.insertItem(doc);
                if (attachments != null) {
                    String eventTime = Long.toString(new Date().getTime() / 1000L);
                    PicMetaMsgHelper.buildAndSendMetadata(tourIdText, RendererUtils.cutPrefixFromJobNumber(jobNumber), stopIdText, ackType, null, eventTime,
                            attachments);
                    docsList.insertItem(new FvDataString("extEventTime", eventTime));
                }
                return docsList;
            }
            return null;
        }
    };

    /**
     * Builds the document for the complete task. Picture and signature items are handled by
     * suffix. Every other item fills the next slot of valueIds in checklist order. With the
     * additional-prices checklist, the five items weight, number, additionalEmpties, note and name
     * land on 170, 171, 172, 174 and 175, the signature on 177 and the photos on 179. Without it
     * only the photo item exists, so Doc holds at most 179.
     */
    AckDocumentFormatter mAckDocumentFormatterComplete = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int taskState, ArrayList<ChecklistItem> checkList, ArrayList<ChecklistItem> problemCheckList,
                ArrayList<ChecklistItem> startCheckList, String tourIdText, String jobNumber, String stopIdText, String ackType) {
            ArrayList<ChecklistItem> usedCheckList = ScalabrinTourRenderer.this.pickChecklist2Use(checkList, startCheckList, problemCheckList, taskState);
            String signatureId = null;
            FvDataList docsList = null;
            if (usedCheckList != null && !usedCheckList.isEmpty()) {
                FvDataList doc = new FvDataList("Doc");
                // document ids for the first five value items
                String[] valueIds = {"170", "171", "172", "174", "175"};
                IPictureMgr picMgr = (IPictureMgr) com.torlerel.rt.core.Runtime.getComponent("PicMgr");
                String pictureIds = null;
                List<Attachment> attachments = null;
                int valueIndex = 0;
                for (ChecklistItem item : checkList) {
                    // These branches run even when picMgr is missing or the RefId is empty, and
                    // then end in continue. A picture or signature item therefore never takes a
                    // value slot.
                    if (item.getUniqueId().endsWith("picture")) {
                        if (!TextUtils.isEmpty(item.getRefId()) && picMgr != null) {
                            List<String> refIds = picMgr.sendPictures(item.getRefId());
                            if (!refIds.isEmpty()) {
                                pictureIds = "";
                                for (int n = 0; n < 3 && refIds.size() > n; n++) {
                                    pictureIds = pictureIds + (n == 0 ? "" : ";") + refIds.get(n);
                                }
                                attachments = PicMetaMsgHelper.buildAttachmentsFromRefIds(attachments, refIds, "Foto",
                                        Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                            }
                        }
                        continue;
                    }
                    if (item.getUniqueId().endsWith("signature")) {
                        if (!TextUtils.isEmpty(item.getRefId()) && picMgr != null) {
                            List<String> refIds = picMgr.sendPictures(item.getRefId());
                            if (!refIds.isEmpty()) {
                                signatureId = refIds.get(0);
                                attachments = PicMetaMsgHelper.buildAttachmentsFromRefIds(attachments, refIds, "Unterschrift",
                                        Attachment.attachmentType.signature, Attachment.attachmentFileType.png);
                            }
                        }
                        continue;
                    }
                    String value = item.getValue();
                    // Once five value items are used, any further ones are dropped quietly; a
                    // sixth plain item would not appear in Doc.
                    if (valueIndex < 5) {
                        // Unlike the other formatters, an empty or null value still writes an
                        // entry ('' for null). The slot numbers therefore stay tied to item
                        // positions and do not shift when a field is left blank.
                        doc.insertItem(new FvDataString(valueIds[valueIndex], value != null ? value : ""));
                        valueIndex++;
                    }
                }
                if (signatureId != null) {
                    doc.insertItem(new FvDataString("177", signatureId));
                }
                if (pictureIds != null) {
                    doc.insertItem(new FvDataString("179", pictureIds));
                }
                docsList = new FvDataList("DocsList");
                docsList.insertItem(doc);
                if (attachments != null) {
                    String eventTime = Long.toString(new Date().getTime() / 1000L);
                    PicMetaMsgHelper.buildAndSendMetadata(tourIdText, RendererUtils.cutPrefixFromJobNumber(jobNumber), stopIdText, ackType, null, eventTime,
                            attachments);
                    docsList.insertItem(new FvDataString("extEventTime", eventTime));
                }
            }
            return docsList;
        }
    };

    /**
     * Handles stop-level actions sent from the UI. It reports acks or app state for the stop's job
     * and returns the tour id parsed from stopContext.tourID. Actions not listed here have no
     * effect beyond that return.
     */
    private final StopStatusChangeCallback mCustomStopStatusChangeCallback = new StopStatusChangeCallback() {
        @Override
        public int onStatusChange(StopContext stopContext, TourStop.Action action, TransactionManager transactionManager,
                IAppEventSender sender) {
            // The job id is turned into text because sendAllMissingAcks and the SetAppState_REQ
            // payload both take string ids.
            String jobId = String.valueOf(stopContext.jobID);
            if (action == TourStop.Action.START) {
                // Start and reject send acks '1' and '2' with no document. Each passes the
                // matching TourStop state name as the last argument.
                ScalabrinTourRenderer.this.sendAllMissingAcks(jobId, "1", null, TourStop.State.STARTED.name());
            } else if (action == TourStop.Action.REJECT) {
                ScalabrinTourRenderer.this.sendAllMissingAcks(jobId, "2", null, TourStop.State.REJECTED.name());
            } else if (action == TourStop.Action.PAUSE) {
                // Pause and resume send no ack. They only trigger an AppEvent
                // 'Orders'/'Job'/'SetAppState_REQ' whose list carries Ctx 'Renderer', the job id
                // and the new AppState: PAUSED, or STARTED on resume.
                Messaging.trigger(ETFMessage.subscribedMessage(0,
                        new AppEvent("Orders", "Job", "SetAppState_REQ",
                                new FvDataList.Builder("List").insertString("Ctx", "Renderer").insertString("JobID", jobId)
                                        .insertString("AppState", TourStop.State.PAUSED.name()).toFvList())));
            } else if (action == TourStop.Action.RESUME) {
                Messaging.trigger(ETFMessage.subscribedMessage(0,
                        new AppEvent("Orders", "Job", "SetAppState_REQ",
                                new FvDataList.Builder("List").insertString("Ctx", "Renderer").insertString("JobID", jobId)
                                        .insertString("AppState", TourStop.State.STARTED.name()).toFvList())));
            } else if (action == TourStop.Action.REPORT_PROBLEM) {
                // A problem report builds its document with the stop-problem formatter. The stop's
                // item number goes in the job-number position, and the ack type is '16'. The tour
                // id text falls back to 'n/a' when no TourContext is registered for the tour id,
                // and the item number falls back to 'n/a' when the context has no stop yet.
                ArrayList<ChecklistItem> problemChecklist = stopContext.getProblemChecklist();
                TourContext tourContext = ScalabrinTourRenderer.this.mState.tourContexts.get(stopContext.tourID);
                String tourIdText = tourContext != null ? tourContext.tourIdText : "n/a";
                String stopItemNo = stopContext.getStop() != null ? stopContext.getStop().getItemNo() : "n/a";
                FvDataList docsList = ScalabrinTourRenderer.this.mAckDocumentFormatterStopProblem.createAckDocument(0, null,
                        problemChecklist, null, tourIdText, stopItemNo, null, "16");
                // A null document, which comes from an empty or missing problem checklist, sends
                // nothing. Otherwise only the inner Doc is passed on, with the ERRORS state name
                // and the extEventTime value. That value is null when no picture or signature was
                // uploaded.
                if (docsList != null) {
                    FvDataString eventTime = docsList.findItem("extEventTime", FvDataString.class);
                    ScalabrinTourRenderer.this.sendAllMissingAcks(jobId, "16", docsList.findItem("Doc", FvDataList.class),
                            TourStop.State.ERRORS.name(), eventTime != null ? eventTime.getValue() : null);
                }
            }
            return Integer.valueOf(stopContext.tourID);
        }
    };

    /**
     * Builds the document for a stop problem report, reading problemCheckList directly instead of
     * choosing a list. The first signature id goes under 172 and up to three photo ids under 174.
     * The first two other items go under 170 and 171 in order, with dropdowns reduced to their
     * '*'-marked option. For the list built by createProblemChecklist that puts the reason under
     * 170 and the name under 171. The callback above declares its use of this field earlier in the
     * source, but reads it only when called, after construction.
     */
    private final AckDocumentFormatter mAckDocumentFormatterStopProblem = new AckDocumentFormatter() {
        @Override
        public FvDataList createAckDocument(int taskState, ArrayList<ChecklistItem> checkList, ArrayList<ChecklistItem> problemCheckList,
                ArrayList<ChecklistItem> startCheckList, String tourIdText, String jobNumber, String stopIdText, String ackType) {
            if (problemCheckList != null && !problemCheckList.isEmpty()) {
                FvDataList doc = new FvDataList("Doc");
                // document ids for the first two value items
                String[] valueIds = {"170", "171"};
                IPictureMgr picMgr = (IPictureMgr) com.torlerel.rt.core.Runtime.getComponent("PicMgr");
                int valueIndex = 0;
                List<Attachment> attachments = null;
                for (ChecklistItem item : problemCheckList) {
                    if (item.getUniqueId().endsWith("signature")) {
                        if (!TextUtils.isEmpty(item.getRefId()) && picMgr != null) {
                            List<String> refIds = picMgr.sendPictures(item.getRefId());
                            if (!refIds.isEmpty()) {
                                // Signature and picture entries are written as soon as they are
                                // found, not collected first. Their position in Doc therefore
                                // follows checklist order.
                                doc.insertItem(new FvDataString("172", refIds.get(0)));
                                attachments = PicMetaMsgHelper.buildAttachmentsFromRefIds(attachments, refIds, "Unterschrift",
                                        Attachment.attachmentType.signature, Attachment.attachmentFileType.png);
                            }
                        }
                        continue;
                    }
                    if (item.getUniqueId().endsWith("picture")) {
                        if (!TextUtils.isEmpty(item.getRefId()) && picMgr != null) {
                            List<String> refIds = picMgr.sendPictures(item.getRefId());
                            if (!refIds.isEmpty()) {
                                String pictureIds = "";
                                for (int n = 0; n < 3 && refIds.size() > n; n++) {
                                    pictureIds = pictureIds + (n == 0 ? "" : ";") + refIds.get(n);
                                }
                                doc.insertItem(new FvDataString("174", pictureIds));
                                attachments = PicMetaMsgHelper.buildAttachmentsFromRefIds(attachments, refIds, "Foto",
                                        Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                            }
                        }
                        continue;
                    }
                    String value;
                    if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
                        // the selected option is marked with a trailing '*'
                        value = null;
                        for (String option : item.getValue().split(",")) {
                            if (option.endsWith("*")) {
                                value = option.substring(0, option.length() - 1);
                            }
                        }
                    } else {
                        value = item.getValue();
                    }
                    // A dropdown with no marked option still takes a slot and writes ''. For
                    // example, '<select>,Verparkt' with no '*' gives an empty 170.
                    if (valueIndex < 2) {
                        doc.insertItem(new FvDataString(valueIds[valueIndex], value != null ? value : ""));
                        valueIndex++;
                    }
                }
                // The DocsList is built as in the task formatters, so the callback can pull out
                // 'Doc' and 'extEventTime' by name.
                FvDataList docsList = new FvDataList("DocsList");
                docsList.insertItem(doc);
                if (attachments != null) {
                    String eventTime = Long.toString(new Date().getTime() / 1000L);
                    PicMetaMsgHelper.buildAndSendMetadata(tourIdText, RendererUtils.cutPrefixFromJobNumber(jobNumber), stopIdText, ackType, null, eventTime,
                            attachments);
                    docsList.insertItem(new FvDataString("extEventTime", eventTime));
                }
                return docsList;
            }
            return null;
        }
    };

    /**
     * Adds nothing to the parent's loading.
     */
    @Override
    public void onLoad() {
        super.onLoad();
    }

    /**
     * Picks the stop builder by job type. The types 20, 21 and 33 get the builders below. Any
     * other type goes to the parent, which receives no item number.
     */
    protected TourStop createTourStopForJobtyp(int tpJobtypID, int sortIndex, FvDataList stop, FvDataList ackHistory, String strTourIdText, String itemNo) throws FvDataException {
        switch (tpJobtypID) {
            case 20:
                return createTourStopForJobtyp20(sortIndex, stop, ackHistory, strTourIdText, tpJobtypID, itemNo);
            case 21:
                return createTourStopForJobtyp21(sortIndex, stop, ackHistory, strTourIdText, tpJobtypID, itemNo);
            case 33:
                return createTourStopForJobtyp33(sortIndex, stop, ackHistory, strTourIdText, tpJobtypID, itemNo);
            default:
                return super.createTourStopForJobtyp(tpJobtypID, sortIndex, stop, ackHistory, strTourIdText);
        }
    }

    /**
     * Builds a type-20 stop with five tasks. Arrival comes first. Waiting, deviation and
     * leave-customer are each unlocked by arrival, and complete is unlocked by leave-customer. It
     * registers a StopContext under the stop id in mState.stopContexts and puts the finished
     * TourStop into that context before returning.
     */
    private TourStop createTourStopForJobtyp20(int sortIndex, FvDataList stop, FvDataList ackHistory, String strTourIdText, int tpJobtypID, String tourItemNo) throws FvDataException {
        String stopID = stop.getFeature();
        // getItemOrThrow makes a missing tpStateID fail the whole stop with FvDataException.
        // createTour catches that, logs it and skips the stop.
        String jobStateID = stop.getItemOrThrow("tpStateID").getValue();
        String appState = stop.getValueAsString("tpAppState", TourStop.State.OPEN.name());

        // The ids of acks already in this stop's history drive each task's starting state, which
        // checklists are offered, and whether the stop can still be paused.
        Set<Integer> acksSent = getAcksThatAreAlreadySent(ackHistory);

        String stopItemNo = stop.findValueAsString("tpItemNo", "n/a");

        ArrayList<Task> stopTasks = new ArrayList<>();

        // Arguments are not in the same order across the task builders. Arrival, waiting and
        // complete take the stop item number before the tour item number, while deviation and
        // leave-customer take the tour item number first. Each builder passes them on in matching
        // positions.
        Task arrivedTask = createTaskArrivedSB(stopID, acksSent, stop, stopItemNo, tourItemNo);
        stopTasks.add(arrivedTask);

        Task task = createTaskWaiting(stopID, acksSent, jobStateID, stop, stopItemNo, tourItemNo);
        // Each task gets its own predecessor list holding the arrival task's unique id, so these
        // tasks wait for arrival to be confirmed.
        ArrayList<String> predThreetest = new ArrayList<>();
        predThreetest.add(arrivedTask.getUniqueId());
        task.setPredecessors(predThreetest);
        stopTasks.add(task);

        Task task3deviation = createTaskDeviation(stopID, acksSent, stop, tourItemNo, stopItemNo);
        ArrayList<String> predTwo = new ArrayList<>();
        predTwo.add(arrivedTask.getUniqueId());
        task3deviation.setPredecessors(predTwo);
        stopTasks.add(task3deviation);


        Task task4LeaveTask = createTaskLeaveCustomer(stopID, acksSent, stop, tourItemNo, stopItemNo);
        ArrayList<String> predFour = new ArrayList<>();
        predFour.add(arrivedTask.getUniqueId());
        task4LeaveTask.setPredecessors(predFour);

        stopTasks.add(task4LeaveTask);


        // Passing false gives the complete task only a photo item. Its done button is labelled
        // with the finish string.
        Task task5complete = createTaskComplete(stopID, acksSent, false, stop, stopItemNo, tourItemNo);
        ArrayList<String> predFive = new ArrayList<>();
        // The complete task depends on leave-customer, not on arrival, so in type 20 the stop can
        // only be finished after leaving the customer.
        predFive.add(task4LeaveTask.getUniqueId());
        task5complete.setPredecessors(predFive);
        task5complete.setDoneButtonTxtStrRes(R.string.tourstop_label_finish);
        stopTasks.add(task5complete);


        //Die NoteHtml wird mit Daten erstellt
        String stopSubType = stop.findValueAsString("DocTp/27_33", "");

        // Address and detail fields from DocTp default to '' when missing, so a partial record
        // leaves blanks instead of failing. Only the contact name has a visible 'n/a' fallback.
        String stopName = createStopName(stop, "DocTp", "tpItemNo");
        String customerName1 = stop.findValueAsString("DocTp/171", "");
        String customerStreet = stop.findValueAsString("DocTp/172", "");
        String customerCountry = stop.findValueAsString("DocTp/174", "");
        String customerZip = stop.findValueAsString("DocTp/175", "");
        String customerCity = stop.findValueAsString("DocTp/177", "");
        String contactName = stop.findValueAsString("DocTp/27_43", "n/a"); // default if the data is missing

        // The returned array is read as [0] latitude and [1] longitude when the stop is filled in
        // below.
        Double[] latLong = parseLatLonFromTokens(stop, "DocTp/188", "DocTp/187");
        String navIssuerName = stop.findValueAsString("DocTp/165", "");
        String navIssuerAddressLine1 = stop.findValueAsString("DocTp/27_2", "");
        String navIssuerAddressLine2 = stop.findValueAsString("DocTp/27_48", "");
        String navIssuerStreet = stop.findValueAsString("DocTp/166", "");
        String navIssuerPostcode = stop.findValueAsString("DocTp/168", "");
        String navIssuerCity = stop.findValueAsString("DocTp/169", "");
        String navIssuerCountry = stop.findValueAsString("DocTp/170", "");

        // These coordinates belong to the issuer block that feeds the additional navigation
        // destination, not to the stop's own position.
        Double[] navIssuerLatLng = parseLatLonFromTokens(stop, "DocTp/185", "DocTp/183");


        String customerInfoLine1 = stop.findValueAsString("DocTp/27_24", "");
        String customerInfoLine2 = stop.findValueAsString("DocTp/27_29", "");
        String customerInfoLine3 = stop.findValueAsString("DocTp/27_31", "");
        String customerInfoLine4 = stop.findValueAsString("DocTp/27_28", "");
        String sizeA = stop.findValueAsString("DocTp/27_51", "");
        String sizeB = stop.findValueAsString("DocTp/27_52", "");
        String sizeD = stop.findValueAsString("DocTp/27_54", "");
        String sizeC = stop.findValueAsString("DocTp/27_53", "");
        String fraction = stop.findValueAsString("DocTp/27_55", "");
        String priotityNote = stop.findValueAsString("DocTp/27_56", "");
        String scheduledStart = stop.findValueAsString("DocTp/178", "");
        String scheduledEnd = stop.findValueAsString("DocTp/27_49", "");


        // A non-empty priority note is HTML-encoded and turns on the priority icon. An empty one
        // becomes null with icon id 0, so no priority marker is set.
        int priorityIconId = 0;
        if (!StringUtils.isEmpty(priotityNote)) {
            priotityNote = TextUtils.htmlEncode(priotityNote);
            priorityIconId = R.drawable.ic_priority_time;
        } else {
            priotityNote = null;
        }

        // A size row is shown when either of its two values is present. Example: sizeB '3' with
        // sizeA empty gives the row '3 x ', and both empty omits the row.
        boolean showSizeCD = !(StringUtils.isEmpty(sizeC) && StringUtils.isEmpty(sizeD));
        boolean showSizeAB = !(StringUtils.isEmpty(sizeB) && StringUtils.isEmpty(sizeA));

        // The description is used three times: as the plain note, as the extended HTML note, and,
        // when longer than 150 characters, as the shortened HTML note.
        String description = stop.findValueAsString("DocTp/182", "");

        //note: sub type header, container sizes, fraction, contact, schedule and customer block
        String noteHTML =
                "<big><font color=\"#79bbc8\">" + stopSubType + "</font></big><br><br>"
                        + (showSizeAB ? (TextUtils.htmlEncode(sizeB) + " x " + TextUtils.htmlEncode(sizeA) + "<br>") : "")
                        + (showSizeCD ? (TextUtils.htmlEncode(sizeC) + " x " + TextUtils.htmlEncode(sizeD) + "<br>") : "")
                        + "<br>" + mContext.getString(R.string.scalabrin_fraction) + ": " + TextUtils.htmlEncode(fraction) + "<br><br>"
                        + mContext.getString(R.string.scalabrin_contact_name) + ": " + TextUtils.htmlEncode(contactName) + "<br><br>"
                        + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(scheduledStart)
                        + "<br>" + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(scheduledEnd)
                        + "<br><br><big><font color=\"#79bbc8\">" + mContext.getString(R.string.label_customer) + "</font></big><br><br>"
                        + TextUtils.htmlEncode(customerInfoLine1) + "<br>"
                        + TextUtils.htmlEncode(customerInfoLine2) + "<br>"
                        + TextUtils.htmlEncode(customerInfoLine3) + " " + TextUtils.htmlEncode(customerInfoLine4);

        // Both extended notes come from the same description. The short one is null unless the
        // description exceeds 150 characters.
        String stopNoteHtml = buildExtendedNoteHtml(description);
        String stopNoteHtmlShort = buildExtendedNoteHtmlShort(description);

        // The StopContext carries the custom status callback, so stop actions for this stop reach
        // mCustomStopStatusChangeCallback. A new problem checklist is built for each stop, and
        // each call creates its own reference ids.
        StopContext stopContext =new StopContext(mState, Long.valueOf(stopID), strTourIdText, tpJobtypID, mCustomStopStatusChangeCallback, stopName);
        stopContext.setProblemCheckList(createProblemChecklist(tpJobtypID));
        mState.stopContexts.put(stopID, stopContext);

        TourStop s = new TourStop();
        s.setUniqueId(stopID);
        s.setStopType(mContext.getString(R.string.scalabrin_container_disposal));
        s.setStopSubType(stopSubType);
        s.setItemNo(stopName);
        s.setDeliveryAddressTitle(mContext.getString(R.string.scalabrin_delivery_address));
        s.setName(customerName1);
        s.setStreet(customerStreet);
        s.setPostcode(customerZip);
        s.setCity(customerCity);
        s.setCountry(customerCountry);
        // The stop has no phone numbers and no planned or estimated arrival and departure times;
        // these are set to an empty list and nulls.
        s.setPhoneNumbers(new ArrayList<>());
        s.setLat(latLong[0]);
        s.setLng(latLong[1]);
        s.setArrivalPlanned(null);
        s.setDeparturePlanned(null);
        s.setArrivalEta(null);
        s.setDepartureEta(null);
        s.setNote(description);
        s.setNoteHtml(noteHTML);
        s.setExtendedNoteHtml(stopNoteHtml);
        s.setExtendedNoteHtmlShort(stopNoteHtmlShort);
        s.setTasks(stopTasks);
        s.setSortOrder(sortIndex);
        // The displayed state comes from tpAppState and falls back to OPEN. The state text comes
        // from tpStateID through jobStateToText.
        s.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        s.setStateText(jobStateToText(jobStateID));
        s.setProblemChecklist(stopContext.getProblemChecklist());
        // Once ack 6 (the leave-customer task's ack) is in the history, the stop can no longer be
        // paused.
        s.setPausable(!acksSent.contains(6));
        s.setPriorityIconResId(priorityIconId);
        s.setPriorityNote(priotityNote);

        // The stop's own complete button is hidden while the problem button is shown. createTour
        // labels that button through getProblemButtonTxtStringResource.
        s.problemButtonVisible = true;
        s.bCompleteButtonVisible = false;

        String navIssuerNameAdr = navIssuerName + (StringUtils.isEmpty(navIssuerAddressLine1) ? "" : ' ' + navIssuerAddressLine1)
                + (StringUtils.isEmpty(navIssuerAddressLine2) ? "" : ' ' + navIssuerAddressLine2);

        // The destination title is set only when the issuer name is non-empty. The destination is
        // attached to the stop only if containsData reports content, and null is set otherwise.
        NavDest additionalNavDest = new NavDest(!StringUtils.isEmpty(navIssuerName) ? mContext.getString(R.string.scalabrin_disposer) : "", navIssuerNameAdr, navIssuerStreet,
                navIssuerCity, navIssuerCountry, navIssuerPostcode, navIssuerLatLng[0], navIssuerLatLng[1], null);  //provide additionl Navdest in the StopDetails If it is not empty
        s.setAdditionalNavDest(additionalNavDest.containsData() ? additionalNavDest : null);

        // The stop is stored in its context last, so stopContext.getStop() returns null until the
        // builder finishes. The problem-report branch of the callback handles that with 'n/a'.
        stopContext.setStop(s);
        return s;
    }

    /**
     * Builds a type-21 stop with the same tasks, fields and note layout as type 20, but labelled
     * with the export-container string. Here the complete task depends directly on arrival, so the
     * stop can be finished before the leave-customer task.
     */
    private TourStop createTourStopForJobtyp21(int sortIndex, FvDataList stop, FvDataList ackHistory, String strTourIdText, int tpJobtypID, String tourItemNo) throws FvDataException {
        String stopID = stop.getFeature();
        String jobStateID = stop.getItemOrThrow("tpStateID").getValue();
        String appState = stop.getValueAsString("tpAppState", TourStop.State.OPEN.name());

        Set<Integer> acksSent = getAcksThatAreAlreadySent(ackHistory);

        String stopItemNo = stop.findValueAsString("tpItemNo", "n/a");

        ArrayList<Task> stopTasks = new ArrayList<>();

        Task firsttask = createTaskArrivedSB(stopID, acksSent, stop, stopItemNo, tourItemNo);
        stopTasks.add(firsttask);

        Task task2wait = createTaskWaiting(stopID, acksSent, jobStateID, stop, stopItemNo, tourItemNo);
        ArrayList<String> predThreetest = new ArrayList<>();
        predThreetest.add(firsttask.getUniqueId());
        task2wait.setPredecessors(predThreetest);
        stopTasks.add(task2wait);

        Task task3deviation = createTaskDeviation(stopID, acksSent, stop, tourItemNo, stopItemNo);
        ArrayList<String> predTwo = new ArrayList<>();
        predTwo.add(firsttask.getUniqueId());
        task3deviation.setPredecessors(predTwo);
        stopTasks.add(task3deviation);

        Task task4LeaveTask = createTaskLeaveCustomer(stopID, acksSent, stop, tourItemNo, stopItemNo);
        ArrayList<String> predFour = new ArrayList<>();
        predFour.add(firsttask.getUniqueId());
        task4LeaveTask.setPredecessors(predFour);

        stopTasks.add(task4LeaveTask);


        Task task5complete = createTaskComplete(stopID, acksSent, false, stop, stopItemNo, tourItemNo);
        ArrayList<String> predFive = new ArrayList<>();
        // Predecessor is the arrival task, unlike type 20, where complete waits for
        // leave-customer.
        predFive.add(firsttask.getUniqueId());
        task5complete.setPredecessors(predFive);
        task5complete.setDoneButtonTxtStrRes(R.string.tourstop_label_finish);
        stopTasks.add(task5complete);


        //Die NoteHtml wird mit Daten erstellt
        String stopSubType = stop.findValueAsString("DocTp/27_33", "");

        String stopName = createStopName(stop, "DocTp", "tpItemNo");
        String customerName1 = stop.findValueAsString("DocTp/171", "");
        String customerStreet = stop.findValueAsString("DocTp/172", "");
        String customerCountry = stop.findValueAsString("DocTp/174", "");
        String customerZip = stop.findValueAsString("DocTp/175", "");
        String customerCity = stop.findValueAsString("DocTp/177", "");
        String contactName = stop.findValueAsString("DocTp/27_43", "n/a"); // default if the data is missing

        // Stop and issuer coordinates use the same DocTp keys as type 20.
        Double[] latLong = parseLatLonFromTokens(stop, "DocTp/188", "DocTp/187");
        String navIssuerName = stop.findValueAsString("DocTp/165", "");
        String navIssuerAddressLine1 = stop.findValueAsString("DocTp/27_2", "");
        String navIssuerAddressLine2 = stop.findValueAsString("DocTp/27_48", "");
        String navIssuerStreet = stop.findValueAsString("DocTp/166", "");
        String navIssuerPostcode = stop.findValueAsString("DocTp/168", "");
        String navIssuerCity = stop.findValueAsString("DocTp/169", "");
        String navIssuerCountry = stop.findValueAsString("DocTp/170", "");


        Double[] navIssuerLatLng = parseLatLonFromTokens(stop, "DocTp/185", "DocTp/183");

        String customerInfoLine1 = stop.findValueAsString("DocTp/27_24", "");
        String customerInfoLine2 = stop.findValueAsString("DocTp/27_29", "");
        String customerInfoLine3 = stop.findValueAsString("DocTp/27_31", "");
        String customerInfoLine4 = stop.findValueAsString("DocTp/27_28", "");
        String sizeA = stop.findValueAsString("DocTp/27_51", "");
        String sizeB = stop.findValueAsString("DocTp/27_52", "");
        String sizeD = stop.findValueAsString("DocTp/27_54", "");
        String sizeC = stop.findValueAsString("DocTp/27_53", "");
        String fraction = stop.findValueAsString("DocTp/27_55", "");
        String priotityNote = stop.findValueAsString("DocTp/27_56", "");
        String scheduledStart = stop.findValueAsString("DocTp/178", "");
        String scheduledEnd = stop.findValueAsString("DocTp/27_49", "");


        int priorityIconId = 0;
        if (!StringUtils.isEmpty(priotityNote)) {
            priotityNote = TextUtils.htmlEncode(priotityNote);
            priorityIconId = R.drawable.ic_priority_time;
        } else {
            priotityNote = null;
        }

        boolean showSizeCD = !(StringUtils.isEmpty(sizeC) && StringUtils.isEmpty(sizeD));
        boolean showSizeAB = !(StringUtils.isEmpty(sizeB) && StringUtils.isEmpty(sizeA));

        String description = stop.findValueAsString("DocTp/182", "");

        //note: sub type header, container sizes, fraction, contact, schedule and customer block
        String noteHTML =
                "<big><font color=\"#79bbc8\">" + stopSubType + "</font></big><br><br>"
                        + (showSizeAB ? (TextUtils.htmlEncode(sizeB) + " x " + TextUtils.htmlEncode(sizeA) + "<br>") : "")
                        + (showSizeCD ? (TextUtils.htmlEncode(sizeC) + " x " + TextUtils.htmlEncode(sizeD) + "<br>") : "")
                        + "<br>" + mContext.getString(R.string.scalabrin_fraction) + ": " + TextUtils.htmlEncode(fraction) + "<br><br>"
                        + mContext.getString(R.string.scalabrin_contact_name) + ": " + TextUtils.htmlEncode(contactName) + "<br><br>"
                        + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(scheduledStart)
                        + "<br>" + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(scheduledEnd)
                        + "<br><br><big><font color=\"#79bbc8\">" + mContext.getString(R.string.label_customer) + "</font></big><br><br>"
                        + TextUtils.htmlEncode(customerInfoLine1) + "<br>"
                        + TextUtils.htmlEncode(customerInfoLine2) + "<br>"
                        + TextUtils.htmlEncode(customerInfoLine3) + " " + TextUtils.htmlEncode(customerInfoLine4);

        String stopNoteHtml = buildExtendedNoteHtml(description);
        String stopNoteHtmlShort = buildExtendedNoteHtmlShort(description);

        StopContext stopContext = new StopContext(mState, Long.valueOf(stopID), strTourIdText, tpJobtypID, mCustomStopStatusChangeCallback, stopName);
        stopContext.setProblemCheckList(createProblemChecklist(tpJobtypID));
        mState.stopContexts.put(stopID, stopContext);

        TourStop s = new TourStop();
        s.setUniqueId(stopID);
        // Only this type label and the complete task's predecessor distinguish the built stop from
        // type 20.
        s.setStopType(mContext.getString(R.string.scalabrin_export_container));
        s.setStopSubType(stopSubType);
        s.setItemNo(stopName);
        s.setDeliveryAddressTitle(mContext.getString(R.string.scalabrin_delivery_address));
        s.setName(customerName1);
        s.setStreet(customerStreet);
        s.setPostcode(customerZip);
        s.setCity(customerCity);
        s.setCountry(customerCountry);
        s.setPhoneNumbers(new ArrayList<>());
        s.setLat(latLong[0]);
        s.setLng(latLong[1]);
        s.setArrivalPlanned(null);
        s.setDeparturePlanned(null);
        s.setArrivalEta(null);
        s.setDepartureEta(null);
        s.setNote(description);
        s.setNoteHtml(noteHTML);
        s.setExtendedNoteHtml(stopNoteHtml);
        s.setExtendedNoteHtmlShort(stopNoteHtmlShort);
        s.setTasks(stopTasks);
        s.setSortOrder(sortIndex);
        s.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        s.setStateText(jobStateToText(jobStateID));
        s.setProblemChecklist(stopContext.getProblemChecklist());
        // Same pause rule as the other types: ack 6 in the history makes the stop non-pausable.
        s.setPausable(!acksSent.contains(6));
        s.setPriorityIconResId(priorityIconId);
        s.setPriorityNote(priotityNote);

        s.problemButtonVisible = true;
        s.bCompleteButtonVisible = false;

        String navIssuerNameAdr = navIssuerName + (StringUtils.isEmpty(navIssuerAddressLine1) ? "" : ' ' + navIssuerAddressLine1)
                + (StringUtils.isEmpty(navIssuerAddressLine2) ? "" : ' ' + navIssuerAddressLine2);

        NavDest additionalNavDest = new NavDest(!StringUtils.isEmpty(navIssuerName) ? mContext.getString(R.string.scalabrin_disposer) : "", navIssuerNameAdr, navIssuerStreet,
                navIssuerCity, navIssuerCountry, navIssuerPostcode, navIssuerLatLng[0], navIssuerLatLng[1], null);  //provide additionl Navdest in the StopDetails If it is not empty
        s.setAdditionalNavDest(additionalNavDest.containsData() ? additionalNavDest : null);

        stopContext.setStop(s);
        return s;
    }

    /**
     * Builds a type-33 stop with three tasks: arrival, then waiting and complete, both unlocked by
     * arrival. There is no deviation or leave-customer task. Complete is built with the
     * additional-prices checklist (weight, number, additional empties, note, name, signature,
     * photo). The problem checklist uses the shorter option list for type 33.
     */
    private TourStop createTourStopForJobtyp33(int sortIndex, FvDataList stop, FvDataList ackHistory, String strTourIdText, int tpJobtypID, String tourItemNo) throws FvDataException {
        String stopID = stop.getFeature();
        String jobStateID = stop.getItemOrThrow("tpStateID").getValue();
        String appState = stop.getValueAsString("tpAppState", TourStop.State.OPEN.name());

        Set<Integer> acksSent = getAcksThatAreAlreadySent(ackHistory);
        String stopItemNo = stop.findValueAsString("tpItemNo", "n/a");

        ArrayList<Task> stopTasks = new ArrayList<>();

        Task arrivedTask = createTaskArrivedSB(stopID, acksSent, stop, stopItemNo, tourItemNo);
        stopTasks.add(arrivedTask);

        Task task = createTaskWaiting(stopID, acksSent, jobStateID, stop, stopItemNo, tourItemNo);
        ArrayList<String> predThreetest = new ArrayList<>();
        predThreetest.add(arrivedTask.getUniqueId());
        task.setPredecessors(predThreetest);
        stopTasks.add(task);

        // Passing true gives this complete task the full value and signature checklist. The
        // complete formatter maps those items onto keys 170 to 177.
        Task task4LeaveTask = createTaskComplete(stopID, acksSent, true, stop, stopItemNo, tourItemNo);
        ArrayList<String> predFour = new ArrayList<>();
        predFour.add(arrivedTask.getUniqueId());
        task4LeaveTask.setPredecessors(predFour);
        task4LeaveTask.setDoneButtonTxtStrRes(R.string.tourstop_label_finish);
        stopTasks.add(task4LeaveTask);

        //Die NoteHtml wird mit Daten erstellt
        String stopSubType = stop.findValueAsString("DocTp/27_33", "");

        String stopName = createStopName(stop, "DocTp", "tpItemNo");
        String customerName1 = stop.findValueAsString("DocTp/171", "");
        String customerStreet = stop.findValueAsString("DocTp/172", "");
        String customerCountry = stop.findValueAsString("DocTp/174", "");
        String customerZip = stop.findValueAsString("DocTp/175", "");
        String customerCity = stop.findValueAsString("DocTp/177", "");
        String contactName = stop.findValueAsString("DocTp/27_43", "n/a"); // default if the data is missing

        Double[] latLong = parseLatLonFromTokens(stop, "DocTp/188", "DocTp/187");

        String navIssuerName = stop.findValueAsString("DocTp/165", "");
        String navIssuerAddressLine1 = stop.findValueAsString("DocTp/27_2", "");
        String navIssuerAddressLine2 = stop.findValueAsString("DocTp/27_48", "");
        String navIssuerStreet = stop.findValueAsString("DocTp/166", "");
        String navIssuerPostcode = stop.findValueAsString("DocTp/168", "");
        String navIssuerCity = stop.findValueAsString("DocTp/169", "");
        String navIssuerCountry = stop.findValueAsString("DocTp/170", "");

        Double[] navIssuerLatLng = parseLatLonFromTokens(stop, "DocTp/185", "DocTp/183");

        String customerInfoLine1 = stop.findValueAsString("DocTp/27_24", "");
        String customerInfoLine2 = stop.findValueAsString("DocTp/27_29", "");
        String customerInfoLine3 = stop.findValueAsString("DocTp/27_31", "");
        String customerInfoLine4 = stop.findValueAsString("DocTp/27_28", "");
        String sizeA = stop.findValueAsString("DocTp/27_51", "");
        String sizeB = stop.findValueAsString("DocTp/27_52", "");
        String sizeD = stop.findValueAsString("DocTp/27_54", "");
        String sizeC = stop.findValueAsString("DocTp/27_53", "");
        String fraction = stop.findValueAsString("DocTp/27_55", "");
        String priotityNote = stop.findValueAsString("DocTp/27_56", "");
        String scheduledStart = stop.findValueAsString("DocTp/178", "");
        String scheduledEnd = stop.findValueAsString("DocTp/27_49", "");

        int priorityIconId = 0;
        if (!StringUtils.isEmpty(priotityNote)) {
            priotityNote = TextUtils.htmlEncode(priotityNote);
            priorityIconId = R.drawable.ic_priority_time;
        } else {
            priotityNote = null;
        }

        boolean showSizeCD = !(StringUtils.isEmpty(sizeC) && StringUtils.isEmpty(sizeD));
        boolean showSizeAB = !(StringUtils.isEmpty(sizeB) && StringUtils.isEmpty(sizeA));
        String description = stop.findValueAsString("DocTp/182", "");

        //note: sub type header, container sizes, fraction, contact, schedule and customer block
        String noteHTML =
                "<big><font color=\"#79bbc8\">" + stopSubType + "</font></big><br><br>"
                        + (showSizeAB ? (TextUtils.htmlEncode(sizeB) + " x " + TextUtils.htmlEncode(sizeA) + "<br>") : "")
                        + (showSizeCD ? (TextUtils.htmlEncode(sizeC) + " x " + TextUtils.htmlEncode(sizeD) + "<br>") : "")
                        + "<br>" + mContext.getString(R.string.scalabrin_fraction) + ": " + TextUtils.htmlEncode(fraction) + "<br><br>"
                        + mContext.getString(R.string.scalabrin_contact_name) + ": " + TextUtils.htmlEncode(contactName) + "<br><br>"
                        + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(scheduledStart)
                        + "<br>" + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(scheduledEnd)
                        + "<br><br><big><font color=\"#79bbc8\">" + mContext.getString(R.string.label_customer) + "</font></big><br><br>"
                        + TextUtils.htmlEncode(customerInfoLine1) + "<br>"
                        + TextUtils.htmlEncode(customerInfoLine2) + "<br>"
                        + TextUtils.htmlEncode(customerInfoLine3) + " " + TextUtils.htmlEncode(customerInfoLine4);

        String stopNoteHtml = buildExtendedNoteHtml(description);
        String stopNoteHtmlShort = buildExtendedNoteHtmlShort(description);

        StopContext stopContext = new StopContext(mState, Long.valueOf(stopID), strTourIdText, tpJobtypID, mCustomStopStatusChangeCallback, stopName);
        // createProblemChecklist chooses the type-33 option list because tpJobtypID is 33 here.
        stopContext.setProblemCheckList(createProblemChecklist(tpJobtypID));
        mState.stopContexts.put(stopID, stopContext);

        TourStop s = new TourStop();
        s.setUniqueId(stopID);
        // The stop type label is the emptying-order string; the rest of the stop mirrors types 20
        // and 21.
        s.setStopType(mContext.getString(R.string.scalabrin_emptying_order));
        s.setStopSubType(stopSubType);
        s.setItemNo(stopName);
        s.setDeliveryAddressTitle(mContext.getString(R.string.scalabrin_delivery_address));
        s.setName(customerName1);
        s.setStreet(customerStreet);
        s.setPostcode(customerZip);
        s.setCity(customerCity);
        s.setCountry(customerCountry);
        s.setPhoneNumbers(new ArrayList<>());
        s.setLat(latLong[0]);
        s.setLng(latLong[1]);
        s.setArrivalPlanned(null);
        s.setDeparturePlanned(null);
        s.setArrivalEta(null);
        s.setDepartureEta(null);
        s.setNote(description);
        s.setNoteHtml(noteHTML);
        s.setExtendedNoteHtml(stopNoteHtml);
        s.setExtendedNoteHtmlShort(stopNoteHtmlShort);
        s.setTasks(stopTasks);
        s.setSortOrder(sortIndex);
        s.setState(tourStopStateFromString(appState, TourStop.State.OPEN));
        s.setStateText(jobStateToText(jobStateID));
        s.setProblemChecklist(stopContext.getProblemChecklist());
        s.setPausable(!acksSent.contains(6));
        s.setPriorityIconResId(priorityIconId);
        s.setPriorityNote(priotityNote);

        s.problemButtonVisible = true;
        s.bCompleteButtonVisible = false;

        String navIssuerNameAdr = navIssuerName + (StringUtils.isEmpty(navIssuerAddressLine1) ? "" : ' ' + navIssuerAddressLine1)
                + (StringUtils.isEmpty(navIssuerAddressLine2) ? "" : ' ' + navIssuerAddressLine2);

        NavDest additionalNavDest = new NavDest(!StringUtils.isEmpty(navIssuerName) ? mContext.getString(R.string.scalabrin_disposer) : "",
                navIssuerNameAdr, navIssuerStreet, navIssuerCity, navIssuerCountry, navIssuerPostcode,
                navIssuerLatLng[0], navIssuerLatLng[1], null);  //provide additionl Navdest in the StopDetails If it is not empty
        s.setAdditionalNavDest(additionalNavDest.containsData() ? additionalNavDest : null);

        stopContext.setStop(s);
        return s;
    }

    /**
     * Returns null for an empty description. Otherwise it returns a heading in #79bbc8 followed by
     * the encoded description, with each newline turned into <br>. A trailing <br> is added only
     * for descriptions of 150 characters or fewer.
     */
    private String buildExtendedNoteHtml(String desc) {
        String stopNoteHtml = null;
        if (!StringUtils.isEmpty(desc)) {
            stopNoteHtml = "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.scalabrin_job_description) + "</font></big> <br> <br>"
                    + TextUtils.htmlEncode(desc).replace("\n", "<br>")
                    + ((desc.length() > 150 || desc.length() <= 0) ? "" : "<br>");
        }
        return stopNoteHtml;
    }

    /**
     * Returns null for descriptions of 150 characters or fewer, so the short form exists only when
     * the full one needs cutting. Example: a 200-character text becomes its first 150 characters
     * plus ' ...', encoded, with newlines turned into <br> and one <br> at the end. desc must not
     * be null; the callers pass DocTp values that default to ''.
     */
    private String buildExtendedNoteHtmlShort(String desc) {
        String stopNoteHtmlShort = null;
        if (desc.length() > 150) {
            // The cut happens before HTML encoding, so an entity such as &amp; cannot be split in
            // half.
            String descriptionCut = desc.substring(0, 150) + " ...";
            stopNoteHtmlShort = "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.scalabrin_job_description) + "</font></big> <br> <br>"
                    + TextUtils.htmlEncode(descriptionCut).replace("\n", "<br>") + "<br>";
        }
        return stopNoteHtmlShort;
    }


    /**
     * Creates the compulsory arrival task with type 128 in confirm-complete mode. Its start state
     * comes from the context's getTaskState over the sent acks, instead of an explicit check as in
     * the other task builders. The context is registered in mState.taskContexts under its task id.
     */
    Task createTaskArrivedSB(String stopID, Set<Integer> acksSent, FvDataList stop, String jobItemNo, String strTourIdText) {
        TaskContext taskContext = createTaskContextArrivedSB(stopID, stop, jobItemNo, strTourIdText, acksSent);
        int initialState = taskContext.getTaskState(acksSent);
        Task task = taskContext.createTask(
                128, Task.Mode.CONFIRM_COMPLETE,
                initialState, mContext.getString(R.string.scalabrin_arrival),
                "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);
        return task;
    }

    /**
     * Uses ack 5 in both ack positions of createTaskContextWithPictures, with the arrival
     * formatter and the flag pair true/false. The complete task passes false/true.
     */
    private TaskContext createTaskContextArrivedSB(String stopID, FvDataList stop, String jobItemNo, String strTourIdText, Set<Integer> acksSent) {


        TaskContext taskContext = createTaskContextWithPictures(
                stopID, "arrival_customer", jobItemNo, strTourIdText, null,
                5, 5
                ,0, 0
                , mAckDocumentFormatterArrived, true, false);

        // When ack 5 is already recorded, the checklist is empty, so nothing is offered for an
        // arrival that was already reported.
        if (acksSent.contains(5)) {
            taskContext.setCheckList(new ArrayList<ChecklistItem>());
        } else {
            String idPrefix = "";
            // The photo RefId prefix comes from DocTp/164. If it cannot be read, the error is
            // logged and the prefix stays '', giving the RefId '_pho' instead of, for example,
            // 'A7_pho'.
            try {
                FvDataList docTp = (FvDataList) stop.getItemOrThrow("DocTp");
                String prefixPic = docTp.getItemOrThrow("164").getValue();
                idPrefix = prefixPic;
            } catch (Exception e) {
                Trace.e(TAG, "Problem reading RefId for photo checklistitem ", e);
            }

            ArrayList<ChecklistItem> checkList = new ArrayList<>();
            int i = 0;
            ChecklistItem comment = ChecklistItem.createDummy("note", i++, mContext.getString(R.string.comment), ChecklistItem.ValueType.STRING, null, false);
            checkList.add(comment);
            ChecklistItem photo = ChecklistItem.createDummy("picture", i++, mContext.getString(R.string.photo), ChecklistItem.ValueType.PICTURE, null, false);
            photo.setRefId(idPrefix + "_pho");
            checkList.add(photo);

            taskContext.setCheckList(checkList);
        }
        return taskContext;
    }


    /**
     * Creates the waiting task, the only stop task in CONFIRM_START_AND_COMPLETE mode. Ack 11
     * recorded means completed, with the end-waiting label. Otherwise job state '9' means started,
     * with the same label, and any other state means open, with the begin-waiting label.
     */
    private Task createTaskWaiting(String stopID, Set<Integer> acksSent, String jobStateID, FvDataList stop, String jobItemNo, String strTourIdText) {
        TaskContext taskContext = createTaskContextWaiting(stopID, stop, jobItemNo, strTourIdText, acksSent);
        String task3Desc;
        int task3State;
        if (acksSent.contains(11)) {
            task3Desc = mContext.getString(R.string.scalabring_end_waiting_time);
            task3State = Task.State.COMPLETED;
        } else if ("9".equals(jobStateID)) {
            task3Desc = mContext.getString(R.string.scalabring_end_waiting_time);
            task3State = Task.State.STARTED;
        } else {
            task3Desc = mContext.getString(R.string.scalabrin_begin_waitingtime);
            task3State = Task.State.OPEN;

        }
        // Problems are suppressed, and the task is left without a compulsory flag.
        Task task = taskContext.createTask(
                128, Task.Mode.CONFIRM_START_AND_COMPLETE,
                task3State, task3Desc,
                "", "");
        task.setSuppressProblems(true);
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);
        return task;
    }

    /**
     * Uses acks 9 and 11 for the two ack positions of the waiting context, with the waiting
     * formatter.
     */
    private TaskContext createTaskContextWaiting(String stopID, FvDataList stop, String jobItemNo, String strTourIdText, Set<Integer> acksSent) {

        TaskContext taskContext = createTaskContextWithPictures(
                stopID, "waiting", jobItemNo, strTourIdText, null,
                9, 11
                , 0, 0
                , mAckDocumentFormatterWaiting
        );

        // With ack 9 recorded, only the regular checklist is cleared. The start checklist is
        // filled only when ack 9 is missing.
        if (acksSent.contains(9)) {
            taskContext.setCheckList(new ArrayList<ChecklistItem>());
        } else {
            String idPrefix = "";
            try {
                FvDataList docTp = (FvDataList) stop.getItemOrThrow("DocTp");
                String prefixPic = docTp.getItemOrThrow("164").getValue();
                idPrefix = prefixPic;

            } catch (Exception e) {
                Trace.e(TAG, "Problem reading RefId for photo checklistitem ", e);
            }

            // The first option is the localized please-select entry, and the other three are fixed
            // texts. They are joined with ',' into the dropdown value, so the formatter's split
            // gets them back as long as none contains a comma.
            String[] abortReasonOptions = new String[]{mContext.getString(R.string.spinner_please_select_option), "Hydraulikschaden", "Unfall", "Anderer Grund"};
            int i = 0;
            ArrayList<ChecklistItem> checkList = new ArrayList<>();
            ChecklistItem abortReason = ChecklistItem.createDummy("abortReason", i++, mContext.getString(R.string.reason), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", abortReasonOptions), false);
            checkList.add(abortReason);
            ChecklistItem comment = ChecklistItem.createDummy("note", i++, mContext.getString(R.string.comment), ChecklistItem.ValueType.STRING, null, false);
            checkList.add(comment);
            ChecklistItem photo = ChecklistItem.createDummy("picture", i++, mContext.getString(R.string.photo), ChecklistItem.ValueType.PICTURE, null, false);
            photo.setRefId(idPrefix + "_pho");
            checkList.add(photo);
            // The items go into the start checklist, not the regular checklist; the waiting
            // formatter receives them through the startCheckList argument.
            taskContext.setStartChecklist(checkList);
        }
        return taskContext;
    }

    /**
     * Creates the deviation task. It is completed once ack 10 is recorded and open otherwise.
     */
    private Task createTaskDeviation(String stopID, Set<Integer> acksSent, FvDataList stop, String strTourIdText, String stopItemNo) {
        TaskContext taskContext = createTaskContextDeviation(stopID, stop, strTourIdText, stopItemNo, acksSent);
        int state = acksSent.contains(10) ? Task.State.COMPLETED : Task.State.OPEN;
        Task task = taskContext.createTask(
                128, Task.Mode.CONFIRM_COMPLETE,
                state, mContext.getString(R.string.scalabrin_deviation),
                "", "");
        task.setSuppressProblems(true); // problems cannot be reported for this task
        // Deviation is the only stop task that is explicitly optional.
        task.setCompulsory(false);
        mState.taskContexts.put(taskContext.getTaskId(), taskContext);
        return task;
    }

    private TaskContext createTaskContextDeviation(String stopID, FvDataList stop, String strTourIdText, String stopItemNo, Set<Integer> acksSent) {
        TaskContext taskContext = createTaskContextWithPictures(
                stopID, "deviation", stopItemNo, strTourIdText, null,
                10, 10
                , 0, 0
                , mAckDocumentFormatterDeviation
        );

        // Ack 10 recorded empties the checklist. Otherwise it offers container type, fraction and
        // a photo, with the same DocTp/164 prefix handling as the other tasks.
        if (acksSent.contains(10)) {
            taskContext.setCheckList(new ArrayList<ChecklistItem>());
        } else {
            String idPrefix = "";
            try {
                FvDataList docTp = (FvDataList) stop.getItemOrThrow("DocTp");
                String prefixPic = docTp.getItemOrThrow("164").getValue();
                idPrefix = prefixPic;

            } catch (Exception e) {
                Trace.e(TAG, "Problem reading RefId for photo checklistitem ", e);
            }
            int i = 0;
            ArrayList<ChecklistItem> checkList = new ArrayList<>();
            ChecklistItem differentContainerType = ChecklistItem.createDummy("deviationContainerType", i++, mContext.getString(R.string.scalabrin_different_container_type), ChecklistItem.ValueType.STRING, null, false);
            checkList.add(differentContainerType);

            ChecklistItem deviatingFraction = ChecklistItem.createDummy("deviationFraction", i++, mContext.getString(R.string.scalabrin_deviating_fraction), ChecklistItem.ValueType.STRING, null, false);
            checkList.add(deviatingFraction);

            ChecklistItem photo = ChecklistItem.createDummy("picture", i++, mContext.getString(R.string.photo), ChecklistItem.ValueType.PICTURE, null, false);
            photo.setRefId(idPrefix + "_pho");
            checkList.add(photo);

            taskContext.setCheckList(checkList);
        }


        return taskContext;
    }


    /**
     * Creates the compulsory leave-customer task. It is completed once ack 6 is recorded and open
     * otherwise.
     */
    private Task createTaskLeaveCustomer(String stopId, Set<Integer> acksSent, FvDataList stop, String strTourIdText, String stopItemNo) {
        TaskContext taskContext = createTaskContextLeaveCustomer(stopId, stop, strTourIdText, stopItemNo, acksSent);
        // The context is stored under the key built from stopId plus '/leave_customer', rather
        // than under taskContext.getTaskId() as arrival, waiting and deviation are.
        mState.taskContexts.put(stopId + "/leave_customer", taskContext);

        int state = acksSent.contains(6) ? Task.State.COMPLETED : Task.State.OPEN;
        Task task = taskContext.createTask(
                128, Task.Mode.CONFIRM_COMPLETE,
                state, mContext.getString(R.string.scalabrin_leave_customer)
                , null, "");

        task.setSuppressProblems(true);
        task.setCompulsory(true);

        return task;
    }

    /**
     * Uses ack 6 for both positions with the leave formatter. Once ack 6 is recorded the checklist
     * is empty.
     */
    private TaskContext createTaskContextLeaveCustomer(String stopID, FvDataList stop, String strTourIdText, String stopItemNo, Set<Integer> acksSent) {
        TaskContext taskContext = createTaskContextWithPictures(
                stopID, "leave_customer", stopItemNo, strTourIdText, null,
                6, 6
                , 0, 0
                , mAckDocumentFormatterLeave
        );

        if (acksSent.contains(6)) {
            taskContext.setCheckList(new ArrayList<ChecklistItem>());
        } else {
            String idPrefix = "";
            try {
                FvDataList docTp = (FvDataList) stop.getItemOrThrow("DocTp");
                String prefixPic = docTp.getItemOrThrow("164").getValue();
                idPrefix = prefixPic;

            } catch (Exception e) {
                Trace.e(TAG, "Problem reading RefId for photo checklistitem ", e);
            }
            int i = 0;
            ArrayList<ChecklistItem> checkList = new ArrayList<>();
            ChecklistItem container = ChecklistItem.createDummy("container", i++, mContext.getString(R.string.scalabrin_container), ChecklistItem.ValueType.STRING, null, false);
            checkList.add(container);

            ChecklistItem checknote = ChecklistItem.createDummy("note", i++, mContext.getString(R.string.comment), ChecklistItem.ValueType.STRING, null, false);
            checkList.add(checknote);

            ChecklistItem checkname = ChecklistItem.createDummy("name", i++, mContext.getString(R.string.name), ChecklistItem.ValueType.STRING, null, false);
            checkList.add(checkname);

            ChecklistItem signature = ChecklistItem.createDummy("signature", i++, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, null, false);
            // The signature RefId uses the same DocTp/164 prefix with '_sig'. A failed prefix read
            // gives '_sig' alone.
            signature.setRefId(idPrefix + "_sig");
            checkList.add(signature);


            taskContext.setCheckList(checkList);

        }
        return taskContext;
    }


    /**
     * Creates the compulsory complete task, stored under stopId plus '/complete'. Ack 15 recorded
     * makes it completed. The done button label is set by the stop builders.
     */
    private Task createTaskComplete(String stopId, Set<Integer> acksSent, boolean hasAdditionalPrices, FvDataList stop, String stopItemNo, String strTourIdText) {
        TaskContext taskContext = createTaskContextComplete(stopId, hasAdditionalPrices, stop, stopItemNo, strTourIdText, acksSent);
        mState.taskContexts.put(stopId + "/complete", taskContext);

        int state = Task.State.OPEN;
        // Clearing the checklist here repeats what createTaskContextComplete already did for ack
        // 15.
        if (acksSent.contains(15)) {
            state = Task.State.COMPLETED;

            taskContext.setCheckList(new ArrayList<ChecklistItem>());

        }
        Task task = taskContext.createTask(
                128, Task.Mode.CONFIRM_COMPLETE,
                state, mContext.getResources().getString(R.string.scalabrin_complete_job)
                , null, "");
        task.setSuppressProblems(true);
        task.setCompulsory(true);
        return task;
    }

    /**
     * Uses ack 15 for both positions, the complete formatter and the flag pair false/true.
     */
    private TaskContext createTaskContextComplete(String stopId, boolean hasAdditionalPrices, FvDataList stop, String stopItemNo, String strTourIdText, Set<Integer> acksSent) {
        TaskContext taskContext = createTaskContextWithPictures(
                stopId, "complete", stopItemNo, strTourIdText, null,
                15, 15,
                0, 0
                , mAckDocumentFormatterComplete, false, true);

        if (acksSent.contains(15)) {
            taskContext.setCheckList(new ArrayList<ChecklistItem>());

        } else {

            String idPrefix = "";
            try {
                FvDataList docTp = (FvDataList) stop.getItemOrThrow("DocTp");
                String prefixPic = docTp.getItemOrThrow("164").getValue();
                idPrefix = prefixPic;

            } catch (Exception e) {
                Trace.e(TAG, "Problem reading RefId for photo checklistitem ", e);
            }
            int i = 0;
            ArrayList<ChecklistItem> checkList = new ArrayList<>();
            // Only the additional-prices variant (type 33) adds the value items, note, name and
            // signature. Their order fixes the 170 to 175 key mapping in the complete formatter.
            if (hasAdditionalPrices) {
                ChecklistItem weightIl = ChecklistItem.createDummy("weight", i++, mContext.getString(R.string.scalabrin_weight), ChecklistItem.ValueType.DOUBLE, null, true);
                checkList.add(weightIl);
                ChecklistItem numbIl = ChecklistItem.createDummy("number", i++, mContext.getString(R.string.scalabrin_number), ChecklistItem.ValueType.DOUBLE, null, false);
                checkList.add(numbIl);
                ChecklistItem califIl = ChecklistItem.createDummy("additionalEmpties", i++, mContext.getString(R.string.scalabrin_additional_empties), ChecklistItem.ValueType.DOUBLE, null, false);
                checkList.add(califIl);

                ChecklistItem checknote = ChecklistItem.createDummy("note", i++, mContext.getString(R.string.comment), ChecklistItem.ValueType.STRING, null, false);
                checkList.add(checknote);

                ChecklistItem checkname = ChecklistItem.createDummy("name", i++, mContext.getString(R.string.name), ChecklistItem.ValueType.STRING, null, false);
                checkList.add(checkname);


                ChecklistItem signature = ChecklistItem.createDummy("signature", i++, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, null, false);
                signature.setRefId(idPrefix + "_sig");
                checkList.add(signature);
            }

            // The photo item is appended in both variants, as the last item. It is the only item
            // when hasAdditionalPrices is false.
            ChecklistItem photo = ChecklistItem.createDummy("picture", i++, mContext.getString(R.string.photo), ChecklistItem.ValueType.PICTURE, null, false);
            photo.setRefId(idPrefix + "_pho");
            checkList.add(photo);

            taskContext.setCheckList(checkList);
        }
        return taskContext;
    }


    /**
     * The arrival button uses the accept-job label for every job id.
     */
    @Override
    public int getArrivedButtonTxtStringResource(int jobID) {
        return R.string.scalabrin_accept_job;
    }


    /**
     * The reject button uses the reject-job label for every job id.
     */
    @Override
    public int getRejectButtonTxtStringResource(int jobID) {
        return R.string.scalabrin_reject_job;
    }

    /**
     * Builds the Tour for one view model. For the open-jobs view it creates a pseudo tour with id
     * '-1'. For 'TourModel' it takes the first job list entry as the tour header and its SubItems
     * as stops. Any other view yields a tour without stops. Returns null for an empty TourModel or
     * when anything outside the per-stop handling throws.
     */
    @Override
    public Tour createTour(FvDataList tourModel, ArrayList<ListItem> emptiesNeeded) {
        try {
            Tour tour = new Tour();

            String viewName = tourModel.getValueAsString("ViewName", "");
            // EmptyModel counts as true only for the exact text 'true'.
            final boolean bEmptyModel = tourModel.getValueAsString("EmptyModel", "false").equals("true");
            FvDataList jobList = tourModel.findItem("ViewBindings/JobList/Model", FvDataList.class);


            FvDataList ackHistory;
            // A missing ack history is replaced by an empty list named 'Empty', so later per-stop
            // lookups run against a list with no entries.
            try {
                ackHistory = tourModel.findItemOrThrow("ViewBindings/History/AckHistory", FvDataList.class);
            } catch (Exception e) {
                ackHistory = new FvDataList("Empty");
            }

            // Defaults used when the header gives nothing: open app state, state id 0, no start
            // time, and no reject button (resource 0).
            String appState = TourRenderer.TourAppState.OPEN.name();
            int tourStateID = 0;
            Date tourStartDateTime = null;
            boolean isOpenJobsTour = false;
            int rejectBtnStringResId = 0;

            // The open-jobs view has a fixed id '-1', an empty item number and the jobs label as
            // its name. Its stops come straight from the job list.
            if (viewName.equals(getTourViewName("-1"))) {
                tour.setUniqueId("-1");
                tour.setTourItemNo("");
                tour.setName(mContext.getString(R.string.jobs));
                isOpenJobsTour = true;

            } else if (viewName.equals("TourModel")) {
                if (bEmptyModel) {
                    Trace.w(TAG, "requested unavailable tour");
                    return null;
                }
                try {
                    // Only the first entry of the job list is read as the tour. Its feature
                    // becomes the tour id, and its SubItems replace jobList as the stop source.
                    FvDataList jobListItem = (FvDataList) jobList.getItemAt(0);
                    tour.setUniqueId(jobListItem.getFeature());
                    tour.setName(createTourName(jobListItem, "DocTour", "tourItemNo"));
                    tour.setTourItemNo(jobListItem.getValueAsString("tourItemNo", ""));
                    appState = jobListItem.getValueAsString("tourAppState", appState);
                    jobList = jobListItem.getItem("SubItems", FvDataList.class);
                    try {
                        // A tour state id that is not a number is logged and stays 0.
                        tourStateID = Integer.valueOf(jobListItem.getValueAsString("tourStateID", "0"));
                    } catch (Exception e) {
                        Trace.e(TAG, "Could not get tour state", e);
                    }
                    try {
                        tourStartDateTime = DateTimeUtils.parseMachineReadableDateTime(jobListItem.getValueAsString("tourStartDateTime", ""));
                        if (null != tourStartDateTime) {
                            // tours planned for an earlier day may be rejected
                            final SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
                            final Date curDate = new Date();
                            // The reject button is enabled only when now is later than the planned
                            // start and falls on a different calendar day, compared as dd.MM.yyyy
                            // text. Example: start yesterday at 23:00 and now 00:10 enables it;
                            // start today at 06:00 and now 10:00 does not.
                            if (curDate.getTime() > tourStartDateTime.getTime() && !f.format(curDate).equals(f.format(tourStartDateTime))) {
                                rejectBtnStringResId = R.string.tour_reject_button;
                            }
                        }
                    } catch (Exception e) {
                        Trace.e(TAG, "Could not get tour start date", e);
                    }
                } catch (Exception e) {
                    Trace.e(TAG, "Unexpected Exception", e);
                    jobList = null;
                }
            } else {
                jobList = null;
            }

            ArrayList<Task> tourTasks = new ArrayList<>();
            ArrayList<TourStop> tourStops = new ArrayList<>();


            // stopSeq advances only when a stop is created, so sort orders stay continuous from 1
            // even when entries are skipped.
            int stopSeq = 1;
            if (jobList != null) {
                Iterator<IFvData> it = jobList.iterator();
                while (it.hasNext()) {
                    IFvData o = it.next();
                    // Entries that are not FvDataList are skipped silently.
                    if (o instanceof FvDataList) {
                        FvDataList jobListItem = (FvDataList) o;
                        String jobTp = jobListItem.getValueAsString("tpJobtypID", "");
                        // Each stop's ack history is looked up by the job entry's feature.
                        FvDataList ack = ackHistory.getItem(jobListItem.getFeature(), FvDataList.class);
                        try {
                            // A tpJobtypID that is missing or not a number makes Integer.valueOf
                            // throw. That, like any stop builder failure, is caught below, and
                            // only this stop is skipped.
                            TourStop s = createTourStopForJobtyp(Integer.valueOf(jobTp), stopSeq, jobListItem, ack, tour.getUniqueId(), tour.getTourItemNo());
                            if (s != null) {
                                // The button labels are attached after the stop is built, from
                                // this class's resource getters and the fixed reject-confirm
                                // string.
                                s.arrivedButtonTxtStrRes = getArrivedButtonTxtStringResource(Integer.valueOf(jobTp));
                                s.rejectedButtonTxtStrRes = getRejectButtonTxtStringResource(Integer.valueOf(jobTp));
                                s.rejectedConfirmTxtStrRes = R.string.sclabrin_reject_stop_confirm;
                                s.problemButtonTxtStrRes = getProblemButtonTxtStringResource(Integer.valueOf(jobTp));
                                stopSeq++;
                                tourStops.add(s);
                            } else {
                                Trace.w(TAG, "Unknown jobtyp: " + jobTp + " in stop:" + jobListItem.getFeature());
                            }
                        } catch (Exception e) {
                            Trace.e(TAG, "Unable to create stop for: " + jobListItem.getFeature(), e);
                        }
                    }
                }
            }

            // The open-jobs pseudo tour gets status 100 and ack state 1, and no start or end task.
            if (isOpenJobsTour) {
                tour.setStatus(100);
                tour.setAckState(1);
                tour.setAckStateText(null);
            } else {

                final String strTourIdText = tour.getTourItemNo();
                // The TourContext is registered under its numeric job id as text. The stop
                // callback looks tours up there by stopContext.tourID. A tour id that is not a
                // number throws, is caught by the outer handler, and makes the method return null.
                TourContext tourContext = new TourContext(Integer.valueOf(tour.getUniqueId()), 1, 15, 16, strTourIdText, 2);
                mState.tourContexts.put(String.valueOf(tourContext.jobID), tourContext);

                // valueOf throws for an unknown state name. The outer catch then logs it, and no
                // tour is returned.
                TourAppState tas = TourAppState.valueOf(appState);
                tour.setStatus(getUiStatus(tas));
                tour.setAckState(tourStateID);
                tour.setAckStateText(getAckStateTextFromAppState(tas));
                tour.setStartPlanned(tourStartDateTime);
                tour.setEndPlanned(tourStartDateTime);


                if (tas == TourAppState.OPEN) {
                    // An open tour gets a compulsory, accented start task with type 9.
                    TaskContext taskContext = new TaskContext(mState, "TourStart", Long.valueOf(tour.getUniqueId()),
                            new TaskStatusChangeCallback() {
                                @Override
                                public int onStatusChange(TaskContext taskContext, int newTaskState) {
                                    // On completion the tour id text is handed on first, then acks
                                    // are sent with ackCompleted and the STARTED state name. Other
                                    // new states only return the job id.
                                    if (newTaskState == Task.State.COMPLETED) {
                                        setTourIdText2DataMgr(strTourIdText);
                                        sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted), taskContext.createAckDocument(newTaskState), TourAppState.STARTED.name());
                                    }
                                    return (int) taskContext.jobID;
                                }
                            },
                            0, 1
                            ,0,0
                            , mAckDocumentFormatter);
                    taskContext.isTourTask = true;
                    // The problem checklist is set to null so the start task offers no problem
                    // report.
                    taskContext.setProblemCheckList(null); // disable problems
                    mState.taskContexts.put(taskContext.getTaskId(), taskContext);
                    Task task = taskContext.createTask(
                            9, Task.Mode.CONFIRM_COMPLETE,
                            Task.State.OPEN, mContext.getString(R.string.start_tour), "", "");
                    task.setUniqueId(taskContext.getTaskId());
                    task.setCompulsory(true);
                    task.setSuppressProblems(true);
                    // accent the start tour task
                    task.setAccentTask(true);
                    tour.setTourStartTask(task);
                    // The reject button resource is 0 unless the date check above enabled it.
                    tour.setTourRejectButtonStringRes(rejectBtnStringResId);

                } else if (tas != TourAppState.REJECTED) {
                    // Tours in any state other than open or rejected get an end task. A rejected
                    // tour gets neither a start nor an end task.
                    TaskContext taskContext = new TaskContext(mState, "TourEnd", Long.valueOf(tour.getUniqueId()),
                            new TaskStatusChangeCallback() {
                                @Override
                                public int onStatusChange(TaskContext taskContext, int newTaskState) {
                                    // Completion and completion with errors both clear the stored
                                    // tour and stop id texts. They then send ackCompleted or
                                    // ackErrors (15 or 16 here) with the matching state name.
                                    if (newTaskState == Task.State.COMPLETED) {
                                        setTourIdText2DataMgr("");
                                        setStopIdText2DataMgr("");
                                        sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted), taskContext.createAckDocument(newTaskState), TourAppState.COMPLETED.name());
                                    } else if (newTaskState == Task.State.COMPLETED_WITH_ERRORS) {
                                        setTourIdText2DataMgr("");
                                        setStopIdText2DataMgr("");
                                        sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackErrors), taskContext.createAckDocument(newTaskState), TourAppState.COMPLETED_WITH_ERRORS.name());
                                    }
                                    return (int) taskContext.jobID;
                                }
                            },
                            0, 15,
                            0,
                            16
                            , mAckDocumentFormatter);
                    taskContext.isTourTask = true;
                    mState.taskContexts.put(taskContext.getTaskId(), taskContext);
                    Task task = new Task();
                    task.setUniqueId(taskContext.getTaskId());
                    task.setCompulsory(false);
                    task.setMode(Task.Mode.CONFIRM_COMPLETE);
                    task.setName(mContext.getString(R.string.tours_endtour));
                    task.setNote("");
                    // stopSeq is already one past the last stop, so the end task sorts after all
                    // stops. Example: 3 stops leave stopSeq at 4, and the task gets sort order 5.
                    task.setSortOrder(stopSeq + 1);
                    task.setType(9);

                    //disable COMPLETE TOUR button if not completed tour stops exists
                    disableTourTask(task, tourStops);
                    tourTasks.add(task);
                    // Finished tours show the end task in its final state with problems
                    // suppressed. Any other state leaves it open, possibly disabled by
                    // disableTourTask.
                    if (tas == TourAppState.COMPLETED) {
                        task.setState(Task.State.COMPLETED);
                        task.setSuppressProblems(true); // suppress manual Problem
                    } else if (tas == TourAppState.COMPLETED_WITH_ERRORS) {
                        task.setState(Task.State.COMPLETED_WITH_ERRORS);
                        task.setSuppressProblems(true); // suppress manual Problem
                    } else {
                        task.setState(Task.State.OPEN);
                    }
                }
            }

            tour.setStops(tourStops);
            tour.setTasks(tourTasks);
            tour.setShipments(new ArrayList<>());
            // The earliest start is set 1,000,000 ms, about 16 minutes 40 seconds, before now.
            tour.setStartEarliest(new Date(System.currentTimeMillis() - 1000 * 1000));
            // The empties list is handed to the inherited disableTourStart after stops and tasks
            // are set.
            disableTourStart(tour, emptiesNeeded);
            return tour;
        } catch (Exception e) {
            // Any unexpected failure is logged, and null is returned instead of a partial tour.
            Trace.e(TAG, "Unexpected Exception", e);
        }
        return null;
    }

    //enable/disable completeTourBtn depending on stops state
    public void disableTourTask(Task completeTask, ArrayList<TourStop> stops)
    {
        // The task is disabled, with a hint text, as soon as one stop is neither COMPLETED, ERRORS
        // nor DELETED. An empty stop list leaves it enabled with hint resource 0.
        boolean disableTask = false;
        for (TourStop stop : stops)
        {    if (stop.getState() != TourStop.State.COMPLETED && stop.getState() != TourStop.State.ERRORS && stop.getState() != TourStop.State.DELETED)
            {   //exit loop after first outstandding stop run
                disableTask = true;
                break;
            } }
        if (disableTask)
        {
            completeTask.setTaskDisabled(true);
            completeTask.setTaskDisabledStrRes(R.string.ccg_completestops_note);
        }
        else
        {
            completeTask.setTaskDisabled(false);
            completeTask.setTaskDisabledStrRes(0);
        }
    }


    @Override
    protected String jobStateToText(String stateID) {
        // Maps job state ids to display texts. States '5' and '6' both show the arrival text, and
        // '9' shows the leave-customer text. Any unlisted id gets the new-state text.
        String stateName = "";
        switch (stateID) {
            case "1":
                stateName = mContext.getString(R.string.scalabrin_start_stop);
                break;
            case "2":
                stateName = mContext.getString(R.string.rejected);
                break;
            case "5":
                stateName = mContext.getString(R.string.scalabrin_arrival);
                break;
            case "6":
                stateName = mContext.getString(R.string.scalabrin_arrival);
                break;
            case "9":
                stateName = mContext.getString(R.string.scalabrin_leave_customer);
                break;
            case "10":
                stateName = mContext.getString(R.string.scalabrin_deviation);
                break;
            case "11":
                stateName = mContext.getString(R.string.scalabring_end_waiting_time);
                break;
            case "15":
                stateName = mContext.getString(R.string.done);
                break;

            case "16":
                stateName = mContext.getString(R.string.tourstops_label_state_aborted);
                break;

            default:
                stateName = mContext.getString(R.string.tourstops_label_state_new);
                break;
        }

        return stateName;
    }

    /**
     * Builds the problem checklist with a reason dropdown, a name, a signature and a photo. Types
     * 20 and 21 use the full reason list, and 33 uses a shorter one. The reason item is the only
     * one created with the last createDummy flag set to true.
     */
    protected ArrayList<ChecklistItem> createProblemChecklist(int tpJobtypeId) {
        String[] abortReasonOptions = new String[]{mContext.getString(R.string.spinner_please_select_option), "Verparkt", "Material vor Stellplatz", "Falsches Material", "In der Höhe überladen"
                , "Überladen/zu schwer", "Falscher Behältertyp/falsches Fahrzeug", "Keine Stellgenehmigung", "Kein Stellplatz vorhanden"
                , "Kunde hat abbestellt", "Kein Geld vor Ort", "Falsche Uhrzeit/falscher Tag", "Behälter bereits abgeholt- nichts vor Ort"
                , "Behälter nicht voll", "Türen lassen sich nicht verschließen", "Keiner mehr vor Ort", "Falsche Anschrift", "Anderer Grund"};
        // A new reference id is created on every call, so each stop's signature and photo RefIds
        // ('<id>_sig', '<id>_pho') differ from those of every other stop.
        String tmpRefId = StringUtils.createReferenceId();
        // The type-33 list is the full list minus two options.
        String[] abortReasonOptionsFor33 = new String[]{mContext.getString(R.string.spinner_please_select_option), "Verparkt", "Material vor Stellplatz", "Falsches Material"
                , "Überladen/zu schwer", "Falscher Behältertyp/falsches Fahrzeug", "Kein Stellplatz vorhanden"
                , "Kunde hat abbestellt", "Kein Geld vor Ort", "Falsche Uhrzeit/falscher Tag", "Behälter bereits abgeholt- nichts vor Ort"
                , "Behälter nicht voll", "Türen lassen sich nicht verschließen", "Keiner mehr vor Ort", "Falsche Anschrift", "Anderer Grund"};
        String[] theOptions = null;
        int i = 0;
        ArrayList<ChecklistItem> checkList = new ArrayList<>();

        if (tpJobtypeId == 20 || tpJobtypeId == 21) {
            theOptions = abortReasonOptions;
        } else if (tpJobtypeId == 33) {
            theOptions = abortReasonOptionsFor33;
        }

        // The chosen options are joined with ','. The stop-problem formatter later recovers the
        // '*'-marked one by splitting on ','.
        ChecklistItem abortReason = ChecklistItem.createDummy("abortReason", i++, mContext.getString(R.string.reason), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", theOptions), true);
        checkList.add(abortReason);

        ChecklistItem name = ChecklistItem.createDummy("name", i++, mContext.getString(R.string.name), ChecklistItem.ValueType.STRING, null, false);
        checkList.add(name);
        ChecklistItem signature = ChecklistItem.createDummy("signature", i++, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, null, false);
        signature.setRefId(tmpRefId + "_sig");
        checkList.add(signature);
        ChecklistItem photo = ChecklistItem.createDummy("picture", i++, mContext.getString(R.string.photo), ChecklistItem.ValueType.PICTURE, null, false);
        photo.setRefId(tmpRefId + "_pho");
        checkList.add(photo);

        return checkList;
    }

    /**
     * The problem button uses the abort label for every job id.
     */
    @Override
    public int getProblemButtonTxtStringResource(int jobID) {
        return R.string.tourstop_abort_button;
    }

    /**
     * Returns a new empty list on every call, so this renderer reports no missing acks for any
     * job, whatever state or history is passed in.
     */
    @Override
    protected List<Integer> getMissingAcksToSend(int jobID, Integer tourState, Set<Integer> ackHistory) {
        return new ArrayList<>();
    }

}
