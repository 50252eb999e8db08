/*
 * Turns the order lists and ack history of a tour view into Tour, TourStop and Task models, with
 * its own stop builders for job types 63, 64 and 65 and the superclass handling other types. Every
 * task and stop gets a context registered in mState, where the status callbacks find it again to
 * send acks through sendAllMissingAcks. Ack formatters write checklists into "Doc" lists with
 * numeric keys, and matching parsers read sent acks back, so finished work reappears as completed
 * history tasks. Signatures and confirmations done in this instance are kept in two maps keyed by
 * stop id, which later renders and the stop COMPLETE action read.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.text.TextUtils;

import com.torlerel.android.comp.config.ConfigErrorCodes;
import com.torlerel.android.comp.config.IConfig;
import com.torlerel.android.comp.picmgr.IPictureMgr;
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
import com.solmetor.lib.proxy.common.navimgr.INaviMgr;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The tour renderer creates tours, tour stops and tasks from the orders received from the server.
 */
public class PistorTourRenderer extends CargoFleetTourRenderer {

   private static final String TAG = "PistorTourRenderer";
   /**
    * Timing component built under the name "PISTACKTIME". onLoad registers it with the runtime,
    * and the stop callback calls checkTimingsForStopId on it right after sending a completion ack,
    * so it must be loaded before any stop is completed.
    */
   private CompCheckPistorAckTimings compCheckPistorAckTimings = new CompCheckPistorAckTimings("PISTACKTIME");

   @Override
   public void onLoad() {
      // The superclass load runs first, then the timing component is handed to the runtime loader;
      // only after this does the COMPLETE branch of the stop callback have a loaded component to
      // call.
      super.onLoad();
      com.torlerel.rt.core.Runtime.load(compCheckPistorAckTimings);
   }

    /**
     * Wraps one order as a JobContainer: a Catalog with one Job_Partial entry, and an Items list
     * with one JobItem that refers to the main order item. The JobItem carries OrderId, ApplId and
     * GATSCtx from fvRoot and every item of orderData under "Doc". For orderId 4711, the catalog
     * UniqueID, the item UniqueID and OrderID all become "4711". Every orderData lookup falls back
     * to an empty string, so missing fields give empty values instead of failures.
     */
    @Override
   public FvDataList getJobContainerTourStop(FvDataList fvRoot, long orderId, FvDataList orderData) {
      // jobtyp 63 with type "ED" is rendered as jobtyp 65
      String jobtypID = orderData.getValueAsString("27_44", "");
      // Read only to decide the remap below; the value reaches the JobItem only inside the copied
      // Doc.
      String merchTyp = orderData.getValueAsString("27_38", "");
      // Both values must match exactly, case included; job type 63 with any other or an empty
      // value keeps the id read from "27_44".
      if ("63".equals(jobtypID) && "ED".equals(merchTyp)) {
         jobtypID = "65";
      }
      String equipment_no = orderData.getValueAsString("27_41", "");
      String mainOrderItemNo = orderData.getValueAsString("162", "");
      // Field "164" is used twice, as AuftragNr1 in the catalog and as ItemNo in the JobItem,
      // while "162" becomes RefItemNo.
      String main_order_no =orderData.getValueAsString("164", "");

      FvDataList jobContainer = new FvDataList.Builder("JobContainer")
            .insertList(new FvDataList.Builder("Catalog")
                  .insertList(new FvDataList.Builder("CatalogItem")
                        .insertString("UniqueID", String.valueOf(orderId))
                        .insertString("AuftragNr1", main_order_no)
                        .insertString("Type", "Job_Partial")
                        .insertLong("Version", 1L)))
            .insertList(new FvDataList.Builder("Items")
                  .insertList(new FvDataList.Builder("JobItem")
                        .insertString("UniqueID", String.valueOf(orderId))
                        .insertString("JobtypID", jobtypID)
                        .insertString("ClassID", "2")
                        .insertString("OrderID", String.valueOf(orderId))
                        .insertString("ItemNo", orderData.getValueAsString("164", ""))
                        .insertString("SeqNo", orderData.getValueAsString("160", ""))
                        .insertString("RefItemNo", mainOrderItemNo)
                        .insertString("RefClassID", "1")
                        .insertString("AckUri", "fleetdev://")
                        .insertString("EquipmentID", equipment_no)
                        .insertList(new FvDataList("DocContext")
                              .insertItem(fvRoot.getItem("OrderId"))
                              .insertItem(fvRoot.getItem("ApplId"))
                              .insertItem(fvRoot.getItem("GATSCtx")))
                        .insertList(new FvDataList("Doc")
                              .insertAll(orderData))
                  )).toFvList();
      return jobContainer;
   }

   /**
    * Chooses the stop builder by job type. The configured Pfand entry names reach only the
    * delivery and collection builders, because depot unloading has no Pfand task. Other types go
    * to the superclass without them; a null result there makes createTour log the type as unknown
    * and skip the stop. An FvDataException from any builder propagates and is caught per stop in
    * createTour.
    */
   protected TourStop createTourStopForJobtyp(int jobtyp, int sortOrder, FvDataList orderData, FvDataList acks, String tourId, String[] pfandgebindeEntries) throws FvDataException {
      switch (jobtyp) {
         case 63: // delivery
            return createTourStopForJobtyp63(sortOrder, orderData, acks, tourId, jobtyp, pfandgebindeEntries);
         case 64: // collection
            return createTourStopForJobtyp64(sortOrder, orderData, acks, tourId, jobtyp, pfandgebindeEntries);
         case 65: // unloading at the depot
            return createTourStopForJobtyp65(sortOrder, orderData, acks, tourId, jobtyp);
         default:
            return super.createTourStopForJobtyp(jobtyp, sortOrder, orderData, acks, tourId);
      }
   }

   /**
    * Delivery stop model.
    */
   private TourStop createTourStopForJobtyp63(int sortOrder, FvDataList orderData, FvDataList acks, String tourId, int jobTyp, String[] pfandgebindeEntries) throws FvDataException {
      // The order's feature string is the stop id. It is the key of the stop context, of the task
      // contexts and of the signature map, and it must parse as a long because the contexts call
      // Long.valueOf on it; a non-numeric id throws, and createTour then skips the stop.
      String stopId = orderData.getFeature();
      // A missing "tpStateID" throws FvDataException, so a stop without a job state is never
      // rendered. The value drives the break and coffee task states and the stop's state text.
      String jobStateId = orderData.getItemOrThrow("tpStateID").getValue();
      // A missing "tpAppState" is read as OPEN, and OPEN is also passed as the fallback state for
      // the conversion.
      TourStop.State tourStopState = tourStopStateFromString(orderData.getValueAsString("tpAppState", TourStop.State.OPEN.name()), TourStop.State.OPEN);

      // Set of ack states already sent for this stop. The begin, location issue and signature
      // tasks derive their state from it; break and coffee derive theirs from the job state
      // instead.
      Set<Integer> ackStates = getAcksThatAreAlreadySent(acks);

      // True only when the signature callback has stored a checklist for this stop in this
      // renderer instance. It locks the transport and Pfand tasks and makes the stop unpausable. A
      // new instance starts with an empty map, and a sent state-15 ack then marks only the
      // signature task completed without setting this flag.
      boolean isSigned = stopSignatureChecklists.containsKey(stopId);

      ArrayList<Task> tasks = new ArrayList<>();

      // Subitems
      Task taskBegin = createTaskBeginUnloading(stopId, ackStates, acks);
      // The begin task must exist before the others, because its unique id becomes the only
      // predecessor of the complaint, transport, Pfand and signature tasks.
      tasks.add(taskBegin);
      // Break and coffee are offered on every delivery stop; they start OPEN unless the stop's
      // current job state shows them running and the stop is not paused.
      tasks.add(createTaskBreak(stopId, jobStateId, acks, tourStopState));
      tasks.add(createTaskCoffee(stopId, jobStateId, acks, tourStopState));

      // complaints
      FvDataList historyComplaintsDoc = findAckHistoryDoc(acks, "14");
      // History tasks are added only when at least one ack with state "14" exists; each becomes a
      // completed task placed before the new complaint. The count also names the new task: with
      // two history acks they get ids complaint_0 and complaint_1, and the open one gets
      // complaint_2, so no id clashes.
      int historyComplaintsCount = historyComplaintsDoc != null ? addHistoryTaskComplaint(tasks, acks, "14", stopId) : 0;
      Task taskComplaint = createTaskComplaint(stopId, ackStates, acks, historyComplaintsCount);
      ArrayList<String> predecessorsComplaint = new ArrayList<>();
      predecessorsComplaint.add(taskBegin.getUniqueId());
      // The complaint can only be done after the begin task, since its predecessor list holds only
      // the begin task id.
      taskComplaint.setPredecessors(predecessorsComplaint);
      tasks.add(taskComplaint);

      // transport
      FvDataList historyTransportDoc = findAckHistoryDoc(acks, "5");
      // Transport history comes from acks with state "5" whose document carries key "170". On
      // deliveries the new transport task is never compulsory, whatever the history count.
      int historyTransportCount = historyTransportDoc != null ? addHistoryTaskTransport(tasks, acks, "5", stopId) : 0;
      Task taskTransport = createTaskTransport(stopId, ackStates, acks, false, historyTransportCount);
      ArrayList<String> predecessorsTransport = new ArrayList<>();
      predecessorsTransport.add(taskBegin.getUniqueId());
      taskTransport.setPredecessors(predecessorsTransport);
      // Once the stop is signed in this instance, the new transport entry stays visible but
      // disabled with the after-signature message; otherwise it is enabled and the message
      // resource is cleared to 0.
      if (isSigned) {
         taskTransport.setTaskDisabled(true);
         taskTransport.setTaskDisabledStrRes(R.string.pistor_diable_tasks_after_signature);
      } else {
         taskTransport.setTaskDisabled(false);
         taskTransport.setTaskDisabledStrRes(0);
      }
      tasks.add(taskTransport);

      // pfand
      FvDataList historyPfandDoc = findAckHistoryDoc(acks, "5");
      // Pfand history reads the same state "5" acks as transport. addHistoryTaskPfand keeps only
      // documents with key "171" while transport keeps those with "170", so each state-5 ack ends
      // up in the list whose key it carries.
      int historyPfandCount = historyPfandDoc != null ? addHistoryTaskPfand(tasks, acks, "5", stopId) : 0;
      Task taskPfand = createTaskPfand(stopId, ackStates, acks, false, historyPfandCount, pfandgebindeEntries);
      ArrayList<String> predecessorsPfand = new ArrayList<>();
      predecessorsPfand.add(taskBegin.getUniqueId());
      taskPfand.setPredecessors(predecessorsPfand);
      // The new Pfand task gets one counter per configured entry name and, like transport, is not
      // compulsory here; a signed stop shows it disabled with the after-signature message.
      if (isSigned) {
         taskPfand.setTaskDisabled(true);
         taskPfand.setTaskDisabledStrRes(R.string.pistor_diable_tasks_after_signature);
      } else {
         taskPfand.setTaskDisabled(false);
         taskPfand.setTaskDisabledStrRes(0);
      }
      tasks.add(taskPfand);

      // location_issue
      Task taskLocationIssue = createTaskStopLocationIssue(stopId, ackStates, acks);
      // The location issue task has no predecessors, so it can be reported before the begin task
      // is done; its state follows from ack "10".
      tasks.add(taskLocationIssue);

      // "DocTp/165" is both the stop name set below and the number printed in the signature task's
      // note; "n/a" when missing.
      String dispoId = orderData.findValueAsString("DocTp/165", "n/a");

      // The signature depends only on the begin task, so it can be taken before any transport or
      // Pfand entry is made.
      String predecessorId = taskBegin.getUniqueId();
      Task taskSign = createTaskSignature(orderData, stopId, ackStates, predecessorId, acks, dispoId);
      tasks.add(taskSign);

      // Stop record
      String itemNo = createStopName(orderData, "DocTp", "tpItemNo");
      // Delivery and depot stops read name and address from the 165 to 170 fields; the collection
      // builder reads another set of keys.
      String name1 = dispoId;
      String street = orderData.findValueAsString("DocTp/166", "n/a");
      String postcode = orderData.findValueAsString("DocTp/169", "n/a");
      String city = orderData.findValueAsString("DocTp/170", "n/a");
      String country = orderData.findValueAsString("DocTp/168", "n/a");
      String contactPhone = orderData.findValueAsString("DocTp/27_37", "n/a");
      String contactName = orderData.findValueAsString("DocTp/27_36", "n/a");
      String plannedStart = orderData.findValueAsString("DocTp/190", "n/a");
      String plannedEnd = orderData.findValueAsString("DocTp/27_50", "n/a");
      // The reference falls back to the name built by createStopName when "DocTp/27_26" is
      // missing.
      String reference = orderData.findValueAsString("DocTp/27_26", itemNo);
      String comment = orderData.findValueAsString("DocTp/182", "");
      String stopTypeText = mContext.getString(R.string.job_deliver);
      // Only the order values are HTML-encoded; the labels come from string resources and are
      // inserted as they are. A missing contact or schedule field shows as "n/a".
      String stopNoteHtml = "<big><font color=\"#79bbc8\">" + stopTypeText + "</font></big><br><br>" +
            mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactName) + "<br>" +
            mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(contactPhone) + "<br><br>" +
            mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(plannedStart) + "<br>" +
            mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(plannedEnd) + "<br>";
      // Encoding runs before the newline replacement, so the inserted <br> tags survive while any
      // markup inside the comment text is escaped.
      String commentHtml = "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>" +
            TextUtils.htmlEncode(comment).replace("\n", "<br>");

      // The short variant exists only for comments over 150 characters: a 200-character comment
      // becomes its first 150 characters plus " ..." (154 characters) before encoding. Shorter
      // comments leave it null, and an empty comment still yields the heading-only long HTML.
      String commentHtmlShort = null;
      if (comment.length() > 150) {
         String commentShort = comment.substring(0,150) + " ...";
         commentHtmlShort = "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>" +
               TextUtils.htmlEncode(commentShort).replace("\n", "<br>");
      }

      // Latitude comes from "DocTp/185" and longitude from "DocTp/183", at indexes 0 and 1 of the
      // returned array.
      Double[] latLon = parseLatLonFromTokens(orderData, "DocTp/185", "DocTp/183");
      // The stop context carries the custom stop callback, so start, pause, resume, complete and
      // problem actions on this stop reach mCustomStopStatusChangeCallback. It is stored in
      // mState.stopContexts under the stop id, where the signature and confirm callbacks look up
      // the tour id.
      StopContext stopContext = new StopContext(mState, Long.valueOf(stopId), tourId, jobTyp, mCustomStopStatusChangeCallback, itemNo);
      stopContext.setProblemCheckList(createProblemChecklist());
      mState.stopContexts.put(stopId, stopContext);

      TourStop stop = new TourStop();
      stop.setUniqueId(stopId);
      stop.setStopType(stopTypeText);
      stop.setItemNo(reference);
      stop.setName(name1);
      stop.setStreet(street);
      stop.setPostcode(postcode);
      stop.setCity(city);
      stop.setCountry(country);
      // The phone list is left empty; the contact phone appears only inside the note HTML.
      stop.setPhoneNumbers(new ArrayList<String>());
      stop.setLat(latLon[0]);
      stop.setLng(latLon[1]);
      // Planned and estimated times stay unset; the planned start and end strings appear only as
      // note text.
      stop.setArrivalPlanned(null);
      stop.setDeparturePlanned(null);
      stop.setArrivalEta(null);
      stop.setDepartureEta(null);
      stop.setNote(comment);
      stop.setNoteHtml(stopNoteHtml);
      stop.setExtendedNoteHtml(commentHtml);
      stop.setExtendedNoteHtmlShort(commentHtmlShort);
      stop.setTasks(tasks);
      stop.setSortOrder(sortOrder);
      stop.setState(tourStopState);
      // The acks are passed so job state "5" can be shown as Pfand or as the plain state-5 text,
      // depending on the latest ack.
      stop.setStateText(jobStateToText(jobStateId, acks));
      stop.setProblemChecklist(stopContext.getProblemChecklist());
      // A signed delivery can no longer be paused.
      stop.setPausable(!isSigned);
      stop.setPauseButtonTxtStrRes(R.string.label_stop_onhold);
      stop.setPauseStatusTxtStrRes(R.string.label_stop_state_onhold);
      // The stop's own problem button is hidden and completing the stop asks for no confirmation
      // popup; the problem checklist is still attached from the context.
      stop.problemButtonVisible = false;
      stop.setShowCompleteStopConfirmPopup(false);

      // Linking the stop back into its context lets later callbacks reach the rendered stop
      // through the context.
      stopContext.setStop(stop);

      return stop;
   }

   /**
    * Collection stop model.
    */
   private TourStop createTourStopForJobtyp64(int sortOrder, FvDataList orderData, FvDataList acks, String tourId, int jobTyp, String[] pfandgebindeEntries) throws FvDataException {
      // Follows the delivery builder with these differences: a confirm task instead of a
      // signature, begin loading instead of unloading, no complaint task, and name, address and
      // contact from another set of keys.
      String stopId = orderData.getFeature();
      String jobStateId = orderData.getItemOrThrow("tpStateID").getValue();
      TourStop.State tourStopState = tourStopStateFromString(orderData.getValueAsString("tpAppState", TourStop.State.OPEN.name()), TourStop.State.OPEN);

      Set<Integer> ackStates = getAcksThatAreAlreadySent(acks);

      // Collections are locked by the confirmation map rather than the signature map.
      boolean isSigned = stopConfirmChecklists.containsKey(stopId);

      ArrayList<Task> tasks = new ArrayList<>();

      // Subitems
      Task taskBegin = createTaskBeginLoading(stopId, ackStates, acks);
      // Begin loading uses the navi-cancelling callback, so finishing it ends any active route
      // before normal handling.
      tasks.add(taskBegin);
      tasks.add(createTaskBreak(stopId, jobStateId, acks, tourStopState));
      tasks.add(createTaskCoffee(stopId, jobStateId, acks, tourStopState));

      // transport
      FvDataList historyTransportDoc = findAckHistoryDoc(acks, "5");
      int historyTransportCount = historyTransportDoc != null ? addHistoryTaskTransport(tasks, acks, "5", stopId) : 0;
      // Transport is compulsory only while no transport history exists: with zero earlier
      // transport acks the new task is required, with one or more it becomes optional.
      Task taskTransport = createTaskTransport(stopId, ackStates, acks, historyTransportCount > 0 ? false : true, historyTransportCount);
      ArrayList<String> predecessorsTransport = new ArrayList<>();
      predecessorsTransport.add(taskBegin.getUniqueId());
      taskTransport.setPredecessors(predecessorsTransport);
      if (isSigned) {
         taskTransport.setTaskDisabled(true);
         // Locked collections show the after-verify message instead of the after-signature one.
         taskTransport.setTaskDisabledStrRes(R.string.pistor_disable_tasks_after_verify);
      } else {
         taskTransport.setTaskDisabled(false);
         taskTransport.setTaskDisabledStrRes(0);
      }
      tasks.add(taskTransport);

      // pfand
      FvDataList historyPfandDoc = findAckHistoryDoc(acks, "5");
      int historyPfandCount = historyPfandDoc != null ? addHistoryTaskPfand(tasks, acks, "5", stopId) : 0;
      // Pfand stays optional on collections too, with counters from the configured entry names.
      Task taskPfand = createTaskPfand(stopId, ackStates, acks, false, historyPfandCount, pfandgebindeEntries);
      ArrayList<String> predecessorsPfand = new ArrayList<>();
      predecessorsPfand.add(taskBegin.getUniqueId());
      taskPfand.setPredecessors(predecessorsPfand);
      if (isSigned) {
         taskPfand.setTaskDisabled(true);
         taskPfand.setTaskDisabledStrRes(R.string.pistor_disable_tasks_after_verify);
      } else {
         taskPfand.setTaskDisabled(false);
         taskPfand.setTaskDisabledStrRes(0);
      }
      tasks.add(taskPfand);

      // location_issue
      Task taskLocationIssue = createTaskStopLocationIssue(stopId, ackStates, acks);
      // Same location issue task as on deliveries, again without predecessors.
      tasks.add(taskLocationIssue);

      String dispoId = orderData.findValueAsString("DocTp/165", "n/a");
      // The confirm task waits for the new transport task only while no transport was
      // acknowledged; once history exists it gets no predecessor and can be done at once.
      String predecessorId = null;
      if (historyTransportCount <= 0) {
         predecessorId = taskTransport.getUniqueId();
      }
      // The confirm task's note shows "DocTp/165", while the collection stop itself is named from
      // "DocTp/171".
      Task taskConfirm = createTaskConfirmStop(orderData, stopId, ackStates, predecessorId, acks, dispoId);
      tasks.add(taskConfirm);

      // Stop record
      String itemNo = createStopName(orderData, "DocTp", "tpItemNo");
      // Collection stops take name, address, contact and schedule from fields 171 to 178, "27_34",
      // "27_35" and "27_49".
      String name1 = orderData.findValueAsString("DocTp/171", "n/a");
      String street = orderData.findValueAsString("DocTp/172", "n/a");
      String postcode = orderData.findValueAsString("DocTp/175", "n/a");
      String city = orderData.findValueAsString("DocTp/177", "n/a");
      String country = orderData.findValueAsString("DocTp/174", "n/a");
      String contactPhone = orderData.findValueAsString("DocTp/27_35", "n/a");
      String contactName = orderData.findValueAsString("DocTp/27_34", "n/a");
      String plannedStart = orderData.findValueAsString("DocTp/178", "n/a");
      String plannedEnd = orderData.findValueAsString("DocTp/27_49", "n/a");
      String reference = orderData.findValueAsString("DocTp/27_26", itemNo);
      String comment = orderData.findValueAsString("DocTp/182", "");
      String stopTypeText = mContext.getString(R.string.job_collect);
      String stopNoteHtml = "<big><font color=\"#79bbc8\">" + stopTypeText + "</font></big><br><br>" +
            mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactName) + "<br>" +
            mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(contactPhone) + "<br><br>" +
            mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(plannedStart) + "<br>" +
            mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(plannedEnd) + "<br>";

      // Collection coordinates come from "DocTp/188" (latitude) and "DocTp/187" (longitude).
      Double[] latLon = parseLatLonFromTokens(orderData, "DocTp/188", "DocTp/187");
      StopContext stopContext = new StopContext(mState, Long.valueOf(stopId), tourId, jobTyp, mCustomStopStatusChangeCallback, itemNo);
      stopContext.setProblemCheckList(createProblemChecklist());
      mState.stopContexts.put(stopId, stopContext);

      // handle comment
      String commentHtml = "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>" +
            TextUtils.htmlEncode(comment).replace("\n", "<br>");

      // Same 150-character rule for the short comment as on deliveries.
      String commentHtmlShort = null;
      if (comment.length() > 150) {
         String commentShort = comment.substring(0,150) + " ...";
         commentHtmlShort = "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>" +
               TextUtils.htmlEncode(commentShort).replace("\n", "<br>");
      }

      TourStop stop = new TourStop();
      stop.setUniqueId(stopId);
      stop.setStopType(stopTypeText);
      stop.setItemNo(reference);
      stop.setName(name1);
      stop.setStreet(street);
      stop.setPostcode(postcode);
      stop.setCity(city);
      stop.setCountry(country);
      stop.setPhoneNumbers(new ArrayList<String>());
      stop.setLat(latLon[0]);
      stop.setLng(latLon[1]);
      stop.setArrivalPlanned(null);
      stop.setDeparturePlanned(null);
      stop.setArrivalEta(null);
      stop.setDepartureEta(null);
      stop.setNote(comment);
      stop.setNoteHtml(stopNoteHtml);
      stop.setExtendedNoteHtml(commentHtml);
      stop.setExtendedNoteHtmlShort(commentHtmlShort);
      stop.setTasks(tasks);
      stop.setSortOrder(sortOrder);
      stop.setState(tourStopState);
      stop.setStateText(jobStateToText(jobStateId, acks));
      stop.setProblemChecklist(stopContext.getProblemChecklist());
      // A confirmed collection can no longer be paused.
      stop.setPausable(!isSigned);
      stop.setPauseButtonTxtStrRes(R.string.label_stop_onhold);
      stop.setPauseStatusTxtStrRes(R.string.label_stop_state_onhold);
      stop.problemButtonVisible = false;
      stop.setShowCompleteStopConfirmPopup(false);

      stopContext.setStop(stop);

      return stop;
   }

   /**
    * Depot unloading stop model.
    */
   private TourStop createTourStopForJobtyp65(int sortOrder, FvDataList orderData, FvDataList acks, String tourId, int jobTyp) throws FvDataException {
      // Depot unloading has no signature, complaint, transport or Pfand work: only begin
      // unloading, break and location issue, and no coffee task. It reads the same field keys as
      // the delivery builder.
      String stopId = orderData.getFeature();
      String jobStateId = orderData.getItemOrThrow("tpStateID").getValue();
      TourStop.State tourStopState = tourStopStateFromString(orderData.getValueAsString("tpAppState", TourStop.State.OPEN.name()), TourStop.State.OPEN);

      Set<Integer> ackStates = getAcksThatAreAlreadySent(acks);

      ArrayList<Task> tasks = new ArrayList<>();

      // Subitems
      Task taskBegin = createTaskBeginUnloading(stopId, ackStates, acks);
      tasks.add(taskBegin);
      // The break is the only pause task offered on depot stops.
      tasks.add(createTaskBreak(stopId, jobStateId, acks, tourStopState));

      // location_issue
      Task taskLocationIssue = createTaskStopLocationIssue(stopId, ackStates, acks);
      tasks.add(taskLocationIssue);

      // Stop record
      String itemNo = createStopName(orderData, "DocTp", "tpItemNo");
      String name1 = orderData.findValueAsString("DocTp/165", "n/a");
      String street = orderData.findValueAsString("DocTp/166", "n/a");
      String postcode = orderData.findValueAsString("DocTp/169", "n/a");
      String city = orderData.findValueAsString("DocTp/170", "n/a");
      String country = orderData.findValueAsString("DocTp/168", "n/a");
      String contactPhone = orderData.findValueAsString("DocTp/27_37", "n/a");
      String contactName = orderData.findValueAsString("DocTp/27_36", "n/a");
      String plannedStart = orderData.findValueAsString("DocTp/190", "n/a");
      String plannedEnd = orderData.findValueAsString("DocTp/27_50", "n/a");
      String reference = orderData.findValueAsString("DocTp/27_26", itemNo);
      String comment = orderData.findValueAsString("DocTp/182", "");
      String stopTypeText = mContext.getString(R.string.job_unload_depot);
      String stopNoteHtml = "<big><font color=\"#79bbc8\">" + stopTypeText + "</font></big><br><br>" +
            mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactName) + "<br>" +
            mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(contactPhone) + "<br><br>" +
            mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(plannedStart) + "<br>" +
            mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(plannedEnd) + "<br>";
      String commentHtml = "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>" +
            TextUtils.htmlEncode(comment).replace("\n", "<br>");

      String commentHtmlShort = null;
      if (comment.length() > 150) {
         String commentShort = comment.substring(0,150) + " ...";
         commentHtmlShort = "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>" +
               TextUtils.htmlEncode(commentShort).replace("\n", "<br>");
      }

      // Same coordinate keys as deliveries.
      Double[] latLon = parseLatLonFromTokens(orderData, "DocTp/185", "DocTp/183");
      StopContext stopContext = new StopContext(mState, Long.valueOf(stopId), tourId, jobTyp, mCustomStopStatusChangeCallback, itemNo);
      stopContext.setProblemCheckList(createProblemChecklist());
      mState.stopContexts.put(stopId, stopContext);

      TourStop stop = new TourStop();
      stop.setUniqueId(stopId);
      stop.setStopType(stopTypeText);
      stop.setItemNo(reference);
      stop.setName(name1);
      stop.setStreet(street);
      stop.setPostcode(postcode);
      stop.setCity(city);
      stop.setCountry(country);
      stop.setPhoneNumbers(new ArrayList<String>());
      stop.setLat(latLon[0]);
      stop.setLng(latLon[1]);
      stop.setArrivalPlanned(null);
      stop.setDeparturePlanned(null);
      stop.setArrivalEta(null);
      stop.setDepartureEta(null);
      stop.setNote(comment);
      stop.setNoteHtml(stopNoteHtml);
      stop.setExtendedNoteHtml(commentHtml);
      stop.setExtendedNoteHtmlShort(commentHtmlShort);
      stop.setTasks(tasks);
      stop.setSortOrder(sortOrder);
      stop.setState(tourStopState);
      // The one-argument form passes no acks, so job state "5" always shows the plain state-5 text
      // on depot stops.
      stop.setStateText(jobStateToText(jobStateId));
      stop.setProblemChecklist(stopContext.getProblemChecklist());
      // Depot stops stay pausable throughout, since no signature exists to lock them.
      stop.setPausable(true);
      stop.setPauseButtonTxtStrRes(R.string.label_stop_onhold);
      stop.setPauseStatusTxtStrRes(R.string.label_stop_state_onhold);
      stop.problemButtonVisible = false;
      // Unlike deliveries and collections, completing a depot stop asks for confirmation in a
      // popup.
      stop.setShowCompleteStopConfirmPopup(true);

      stopContext.setStop(stop);

      return stop;
   }


   /**
    * Begin loading task with id "begin_loading" under the stop. Its state is worked out by the
    * context from the acks already sent, and it is compulsory with problems suppressed. The
    * navi-cancelling callback is attached so completing it stops an active route first. The
    * context must be stored in mState.taskContexts or the status change could not be routed back
    * to it.
    */
   Task createTaskBeginLoading(String stopId, Set<Integer> ackStates, FvDataList acks) {
      TaskContext taskContext = new TaskContext(mState, "begin_loading", Long.valueOf(stopId), mStopNaviStatusChangeCallback,
            9, 9, 0, 9, mAckDocumentFormatter);
      int taskState = taskContext.getTaskState(ackStates);
      Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState,
            mContext.getString(R.string.pistor_start_loading), "", "");
      task.setSuppressProblems(true);
      task.setCompulsory(true);
      mState.taskContexts.put(taskContext.getTaskId(), taskContext);
      return task;
   }

   /**
    * Begin unloading works the same way under the id "begin_unloading", with other ack state
    * numbers given to its context; deliveries and depot unloading both use it.
    */
   Task createTaskBeginUnloading(String stopId, Set<Integer> ackStates, FvDataList acks) {
      TaskContext taskContext = new TaskContext(mState, "begin_unloading", Long.valueOf(stopId), mStopNaviStatusChangeCallback,
            6, 6, 0, 0, mAckDocumentFormatter);
      int taskState = taskContext.getTaskState(ackStates);
      Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState,
            mContext.getString(R.string.pistor_start_unloading), "", "");
      task.setSuppressProblems(true);
      task.setCompulsory(true);
      mState.taskContexts.put(taskContext.getTaskId(), taskContext);
      return task;
   }

   /**
    * Location issue task with one free-text comment item. When the context reports the task as
    * COMPLETED from the sent acks, the comment is refilled from each ack with state "10"; all of
    * them write item 0, so the last such ack in the history wins.
    */
   private Task createTaskStopLocationIssue(String stopId, Set<Integer> ackStates, FvDataList acks) {
      TaskContext taskContext = new TaskContext(mState, "locissue", Long.valueOf(stopId), mTaskStatusChangeCallback,
            10, 10, 0, 0, mAckDocumentFormatter);
      int taskState = taskContext.getTaskState(ackStates);
      ArrayList<ChecklistItem> checklist = createLocationIssueChecklist();
      if (taskState == Task.State.COMPLETED) {
         // fill from data.
         FvDataList historyItems = acks.getItem("SubItems", FvDataList.class);
         // A history without SubItems leaves the comment empty; the task is still created.
         if (historyItems != null) {
            for (IFvData i : historyItems) {
               if (i instanceof FvDataList) {
                  FvDataList ackAppl = (FvDataList)i;
                  String ackState = ackAppl.getValueAsString("ackState", "n/a");
                  if (ackState.equals("10")) {
                     // use information from that item
                     FvDataList ackDoc = ackAppl.getItem("DocAck", FvDataList.class);
                     mLocationIssueDocumentParser.parseAckDocument(ackDoc, checklist);
                  }
               }
            }
         }
      }
      taskContext.setCheckList(checklist);

      Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState,
            mContext.getString(R.string.pistor_location_issue), "", "");
      task.setSuppressProblems(true);
      mState.taskContexts.put(taskContext.getTaskId(), taskContext);
      return task;
   }

   /**
    * One multi-line string item numbered 0, the item the location issue parser fills from key
    * "170".
    */
   private ArrayList<ChecklistItem> createLocationIssueChecklist() {
      ArrayList<ChecklistItem> checklist = new ArrayList<>();
      checklist.add(ChecklistItem.createDummy("locissue_01", 0, mContext.getString(R.string.comment), ChecklistItem.ValueType.STRING_ML, "", false));
      return checklist;
   }

   /**
    * Break task, rebuilt on each render from the job state instead of the ack set. While running,
    * its name shows the jobstate_8 label, otherwise the plain break label, and its mode lets the
    * driver both start and complete it. The pause action looks this context up under stopId +
    * "/break" to close a running break.
    */
   private Task createTaskBreak(String stopId, String jobStateId, FvDataList acks, TourStop.State tourStopState) {
      TaskContext taskContext = new TaskContext(mState, "break", Long.valueOf(stopId), mTaskStatusChangeCallback,
            7, 8, 0, 0, mAckDocumentFormatter);
      // the break is running if the last job state is 7 and the stop is not paused
      boolean running = tourStopState != TourStop.State.PAUSED && "7".equals(jobStateId);
      int taskState = running ? Task.State.STARTED : Task.State.OPEN;
      String name = mContext.getString(running ? R.string.pistor_jobstate_8 : R.string.pistor_break);
      Task task = taskContext.createTask(128, Task.Mode.CONFIRM_START_AND_COMPLETE, taskState, name, "", "");
      task.setSuppressProblems(true);
      mState.taskContexts.put(taskContext.getTaskId(), taskContext);
      return task;
   }

   /**
    * Coffee break with the same scheme, running when the job state is "11"; the pause action finds
    * it under stopId + "/coffee".
    */
   private Task createTaskCoffee(String stopId, String jobStateId, FvDataList acks, TourStop.State tourStopState) {
      TaskContext taskContext = new TaskContext(mState, "coffee", Long.valueOf(stopId), mTaskStatusChangeCallback,
            11, 12, 0, 0, mAckDocumentFormatter);
      // the coffee break is running if the last job state is 11 and the stop is not paused
      boolean running = tourStopState != TourStop.State.PAUSED && "11".equals(jobStateId);
      int taskState = running ? Task.State.STARTED : Task.State.OPEN;
      String name = mContext.getString(running ? R.string.pistor_jobstate_12 : R.string.pistor_coffee);
      Task task = taskContext.createTask(128, Task.Mode.CONFIRM_START_AND_COMPLETE, taskState, name, "", "");
      task.setSuppressProblems(true);
      mState.taskContexts.put(taskContext.getTaskId(), taskContext);
      return task;
   }

   /**
    * Refills a location issue checklist from an ack document. Only a non-empty "170" value is
    * copied into item 0; a null document, a null or empty checklist or a missing key leaves the
    * checklist as it was, because every exception is caught.
    */
   private AckDocumentParser mLocationIssueDocumentParser = new AckDocumentParser() {
      @Override
      public void parseAckDocument(FvDataList ackDoc, ArrayList<ChecklistItem> checklist) {
         // item 0 of the checklist is the only location issue entry
         try {
            if (ackDoc != null && checklist != null && checklist.get(0) != null) {
               String comment = ackDoc.getItemOrThrow("170").getValue();
               if (!StringUtils.isEmpty(comment)) {
                  checklist.get(0).setValue(comment);
               }
            }
         } catch (Exception e){}
      }
   };

   /**
    * Wraps mTaskStatusChangeCallback. When a begin task completes (state 3), an active route
    * is cancelled first; then normal handling runs and its result is returned unchanged. A missing
    * NaviMgr is skipped.
    */
   TaskStatusChangeCallback mStopNaviStatusChangeCallback = new TaskStatusChangeCallback() {
      @Override
      public int onStatusChange(final TaskContext taskContext, final int newState) {
         if (newState == Task.State.COMPLETED) {
            INaviMgr naviMgr = (INaviMgr) com.torlerel.rt.core.Runtime.getComponent("NaviMgr");
            if (naviMgr != null) {
               naviMgr.cancelRouteIfActive();
            }
         }
         return mTaskStatusChangeCallback.onStatusChange(taskContext, newState);
      }
   };

   /**
    * Complaint document: items 0 to 3 become "1" or "0" under keys 170, 171, 172 and 174; items 4
    * to 8 are summed as bit flags under 175. With items 0, 3, 5 and 8 true this gives 170="1",
    * 171="0", 172="0", 174="1", 175="18" (2+16). Matching is by item number, not list position;
    * numbers above 8 are ignored, and 175 is always written, "0" when no flag is set.
    */
   AckDocumentFormatter mAckDocumentFormatterPistorComplaint = new AckDocumentFormatter() {
      @Override
      public FvDataList createAckDocument(int appState, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> problemChecklist, ArrayList<ChecklistItem> tourFeedbackChecklist) {
      /*
      Map keys:
      170, 171, 172, 174: checklist items 0 to 3 ("1" checked, "0" not checked)
      175: bit mask of the checked checklist items 4 to 8 (1, 2, 4, 8, 16)
       */
         if (checklist == null || checklist.isEmpty()) {
            return null;
         }
         FvDataList ackDocument = new FvDataList("Doc");

         int flags = 0;

         for (ChecklistItem item : checklist) {
            final int i = item.getNumber();
            final String s = item.getValue();
            switch (i) {
               case 0:
                  ackDocument.insertItem(new FvDataString("170", "true".equals(s) ? "1" : "0"));
                  break;
               case 1:
                  ackDocument.insertItem(new FvDataString("171", "true".equals(s) ? "1" : "0"));
                  break;
               case 2:
                  ackDocument.insertItem(new FvDataString("172", "true".equals(s) ? "1" : "0"));
                  break;
               case 3:
                  ackDocument.insertItem(new FvDataString("174", "true".equals(s) ? "1" : "0"));
                  break;
               case 4:
                  if ("true".equals(s)) flags += 1;
                  break;
               case 5:
                  if ("true".equals(s)) flags += 2;
                  break;
               case 6:
                  if ("true".equals(s)) flags += 4;
                  break;
               case 7:
                  if ("true".equals(s)) flags += 8;
                  break;
               case 8:
                  if ("true".equals(s)) flags += 16;
                  break;
            }
         }
         ackDocument.insertItem(new FvDataString("175", String.valueOf(flags)));
         return ackDocument;
      }
   };

   /**
    * New complaint entry, always OPEN regardless of sent acks, so every render offers one more
    * complaint. The sortOrder parameter only becomes the id suffix; the caller passes the history
    * count, keeping the id apart from the history tasks.
    */
   private Task createTaskComplaint(String stopId, Set<Integer> ackStates, FvDataList acks, int sortOrder) {
      TaskContext taskContext = new TaskContext(mState, "complaint_" + Integer.toString(sortOrder),
            Long.valueOf(stopId), mTaskStatusChangeCallback, 0, 14,
            0, 0, mAckDocumentFormatterPistorComplaint);
      taskContext.setCheckList(createComplaintChecklist());
      Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN,
                                         mContext.getString(R.string.pistor_complaint), "", "");
      task.setSuppressProblems(true);
      mState.taskContexts.put(taskContext.getTaskId(), taskContext);
      return task;
   }

   /**
    * Rebuilds each sent ack with the given state as a completed, optional complaint task whose
    * checklist is filled by the complaint parser, appended in history order. Returns the number
    * added, 0 for null acks or no SubItems; the caller uses it as the new complaint's id suffix.
    */
   private int addHistoryTaskComplaint(ArrayList<Task> tasks, FvDataList acks, String ackState, String stopId) {
      if (acks == null) return 0;
      FvDataList historyItems = acks.getItem("SubItems", FvDataList.class);
      if (historyItems == null) return 0;
      int historyCount = 0;
      for (IFvData i : historyItems) {
         if (i instanceof FvDataList) {
            FvDataList ackAppl = (FvDataList) i;
            String key = ackAppl.getValueAsString("ackState", "n/a");
            if (key.equals(ackState)) {
               FvDataList ackDoc = ackAppl.getItem("DocAck", FvDataList.class);
               // History ids run complaint_0, complaint_1 and so on, in the order the acks appear.
               TaskContext taskContext = new TaskContext(mState, "complaint_" + Integer.toString(historyCount),
                     Long.valueOf(stopId), mTaskStatusChangeCallback, 0, 5,
                     0, 0, mAckDocumentFormatterPistorComplaint);
               ArrayList<ChecklistItem> checklist = createComplaintChecklist();
               mComplaintDocumentParser.parseAckDocument(ackDoc, checklist);
               taskContext.setCheckList(checklist);
               Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, Task.State.COMPLETED,
                     mContext.getString(R.string.pistor_complaint), "", "");
               task.setSuppressProblems(true);
               task.setCompulsory(false);
               mState.taskContexts.put(taskContext.getTaskId(), taskContext);
               tasks.add(task);
               historyCount++;
            }
         }
      }
      return historyCount;
   }

   /**
    * Copies decoded values onto the checklist by position and stops at the shorter list, so a
    * nine-item complaint checklist receives all nine values.
    */
   private AckDocumentParser mComplaintDocumentParser = new AckDocumentParser() {
      @Override
      public void parseAckDocument(FvDataList ackDoc, ArrayList<ChecklistItem> checklist) {
         List<String> values = parseValues(ackDoc);
         int length = Math.min(values.size(), checklist.size());
         for (int i = 0; i < length; i++) {
            checklist.get(i).setValue(values.get(i));
         }
      }

      private List<String> parseValues(FvDataList ackDoc) {
         /* map keys:
         170, 171, 172, 174: checklist items 0 to 3 ("1" checked)
         175: bit mask of the checked checklist items 4 to 8
          */
         try {
            // A null document, any missing key or a non-numeric "175" makes all nine values
            // "false" instead of failing the render.
            if (ackDoc == null) throw new NullPointerException();
            List<String> values = new ArrayList<>(9);
            values.add(ackDoc.getItemOrThrow("170").getValue().equals("1") ? "true" : "false");
            values.add(ackDoc.getItemOrThrow("171").getValue().equals("1") ? "true" : "false");
            values.add(ackDoc.getItemOrThrow("172").getValue().equals("1") ? "true" : "false");
            values.add(ackDoc.getItemOrThrow("174").getValue().equals("1") ? "true" : "false");
            // Example: "175" = "18" is binary 10010, so items 5 and 8 come out "true" and items 4,
            // 6 and 7 "false".
            int flags = Integer.parseInt(ackDoc.getItemOrThrow("175").getValue());
            values.add((flags & 1) == 0 ? "false" : "true");
            values.add((flags & 2) == 0 ? "false" : "true");
            values.add((flags & 4) == 0 ? "false" : "true");
            values.add((flags & 8) == 0 ? "false" : "true");
            values.add((flags & 16) == 0 ? "false" : "true");
            return values;
         } catch (Exception e) {
            return Collections.nCopies(9, "false");
         }
      }
   };

   /**
    * Nine boolean items numbered 0 to 8, all starting "false"; the numbers match the cases of the
    * complaint formatter and the positions the parser fills.
    */
   private ArrayList<ChecklistItem> createComplaintChecklist() {
      ArrayList<ChecklistItem> checklist = new ArrayList<>();
      checklist.add(ChecklistItem.createDummy("complaint_01", 0, mContext.getString(R.string.pistor_complaint_01), ChecklistItem.ValueType.BOOLEAN, "false", false));
      checklist.add(ChecklistItem.createDummy("complaint_02", 1, mContext.getString(R.string.pistor_complaint_02), ChecklistItem.ValueType.BOOLEAN, "false", false));
      checklist.add(ChecklistItem.createDummy("complaint_03", 2, mContext.getString(R.string.pistor_complaint_03), ChecklistItem.ValueType.BOOLEAN, "false", false));
      checklist.add(ChecklistItem.createDummy("complaint_04", 3, mContext.getString(R.string.pistor_complaint_04), ChecklistItem.ValueType.BOOLEAN, "false", false));
      checklist.add(ChecklistItem.createDummy("complaint_05", 4, mContext.getString(R.string.pistor_complaint_05), ChecklistItem.ValueType.BOOLEAN, "false", false));
      checklist.add(ChecklistItem.createDummy("complaint_06", 5, mContext.getString(R.string.pistor_complaint_06), ChecklistItem.ValueType.BOOLEAN, "false", false));
      checklist.add(ChecklistItem.createDummy("complaint_07", 6, mContext.getString(R.string.pistor_complaint_07), ChecklistItem.ValueType.BOOLEAN, "false", false));
      checklist.add(ChecklistItem.createDummy("complaint_08", 7, mContext.getString(R.string.pistor_complaint_08), ChecklistItem.ValueType.BOOLEAN, "false", false));
      checklist.add(ChecklistItem.createDummy("complaint_09", 8, mContext.getString(R.string.pistor_complaint_09), ChecklistItem.ValueType.BOOLEAN, "false", false));
      return checklist;
   }

   /**
    * Signature documents per stop id, written by the signature callback on completion: date, Pfand
    * rows as one flat string, name and signature items. Delivery rendering reads it to mark the
    * stop signed, the signature task shows it again, and the stop COMPLETE action sends it as the
    * final ack document. It lives only in this instance.
    */
   private Map<String, ArrayList<ChecklistItem>> stopSignatureChecklists = new HashMap<>();

   /**
    * Builds the signature task in one of three ways: not yet signed (name and signature fields
    * plus rows from sent state-5 acks), already acknowledged with state 15 (values parsed from
    * that ack), or signed in this instance (items from stopSignatureChecklists). The rows always
    * start with a header of type, unload and load labels, and the note says "n/a" when no row
    * follows the header.
    */
   private Task createTaskSignature(FvDataList orderData, String stopId, Set<Integer> ackStates, String predecessorId, FvDataList acks, String nr) {
      TaskContext taskContext = new TaskContext(mState, "sign_task", Long.valueOf(stopId), mSignatureStatusChangeCallback,
            0, 0, 0, 0, mAckDocumentFormatter);

      // A sent state-15 ack marks the stop as finished and takes precedence over the session map
      // when the branch is chosen.
      boolean shouldBeFinished = ackStates.contains(15);
      String taskId = taskContext.getTaskId();
      int taskState = (stopSignatureChecklists.containsKey(stopId) || shouldBeFinished) ? Task.State.COMPLETED : Task.State.OPEN;


      ArrayList<ArrayList<String>> shipmentData = new ArrayList<>();
      ArrayList<String> shipmentDataHeader = new ArrayList<>();
      shipmentDataHeader.add(mContext.getString(R.string.pistor_pfandgebinde_typ));
      shipmentDataHeader.add(mContext.getString(R.string.PISTOR_LST_UNLOAD));
      shipmentDataHeader.add(mContext.getString(R.string.PISTOR_LST_LOAD));
      shipmentData.add(shipmentDataHeader);

      if (taskState == Task.State.OPEN && !shouldBeFinished) {
         // not signed yet: take the signature and show the LHM/Pfand data of the acks already sent
         ArrayList<ChecklistItem> checklist = new ArrayList<>();

         // Name and signature use numbers 2 and 3; numbers 0 and 1 belong to the date and Pfand
         // items the callback adds on completion.
         checklist.add(ChecklistItem.createDummy("sig_name", 2, mContext.getString(R.string.name), ChecklistItem.ValueType.STRING, "", false));

         // If "DocTp/164" cannot be read, the reference stays empty and the picture key becomes
         // just "sign_"; the failure is logged.
         String refId = "";
         try {
            FvDataList docTp = (FvDataList)orderData.getItemOrThrow("DocTp");
            refId = docTp.getItemOrThrow("164").getValue();
         } catch (Exception e) {
            Trace.e(TAG, "Problem reading RefId for photo checklistitem ", e);
         }

         String uuid = "sign_" + refId;
         String value = "";
         // A signature already captured under this key is prefilled with the first file URI the
         // picture manager returns; with no manager or no file the value stays empty.
         IPictureMgr picmgr = (IPictureMgr)com.torlerel.rt.core.Runtime.getComponent("PicMgr");
         if (picmgr != null) {
            List<String> fileUris = picmgr.getFileUris(uuid);
            if (!fileUris.isEmpty()) {
               value = fileUris.get(0);
            }

         }
         // The reference id ties the item to the picture key, which the COMPLETE action later uses
         // to send the picture.
         ChecklistItem signatureItem = ChecklistItem.createDummy("signature", 3, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, value, true);
         signatureItem.setRefId(uuid);
         checklist.add(signatureItem);

         taskContext.setCheckList(checklist);

         // Two passes over the same state-5 acks: first every transport string under "170", then
         // every Pfand string under "171", so all transport rows come before all Pfand rows, each
         // group in history order.
         FvDataList items = acks != null ? acks.getItem("SubItems", FvDataList.class) : null;
         if (items != null) {
            for (IFvData i : items) {
               if (i instanceof FvDataList) {
                  FvDataList ackAppl = (FvDataList) i;
                  String key = ackAppl.getValueAsString("ackState", "n/a");
                  if (key.equals("5")) {
                     FvDataList ackDoc = ackAppl.getItem("DocAck", FvDataList.class);
                     if(ackDoc.findItem("170") != null) {
                        try {
                           shipmentData = createItemsForPfandDataList(ackDoc.getItemOrThrow("170").getValue(), shipmentData);
                        } catch (FvDataException e) {
                           e.printStackTrace();
                        }
                     }
                  }
               }
            }
            for (IFvData i : items) {
               if (i instanceof FvDataList) {
                  FvDataList ackAppl = (FvDataList) i;
                  String key = ackAppl.getValueAsString("ackState", "n/a");
                  if (key.equals("5")) {
                     FvDataList ackDoc = ackAppl.getItem("DocAck", FvDataList.class);
                      if(ackDoc.findItem("171") != null) {
                         try {
                            shipmentData = createItemsForPfandDataList(ackDoc.getItemOrThrow("171").getValue(), shipmentData);
                         } catch (FvDataException e) {
                            e.printStackTrace();
                         }
                      }
                  }
               }
            }
         }

      } else if (shouldBeFinished) {
         // signature ack already sent: show the data of that ack
         FvDataList items = acks.getItem("SubItems", FvDataList.class);
         // Each state-15 ack found rebuilds the checklist from its document, so with several the
         // last one is shown; its "171" string is split into rows, and a missing key leaves only
         // the header.
         if (items != null) {
            for (IFvData i : items) {
               if (i instanceof FvDataList) {
                  FvDataList ackAppl = (FvDataList) i;
                  String key = ackAppl.getValueAsString("ackState", "n/a");
                  if (key.equals("15")) {
                     FvDataList ackDoc = ackAppl.getItem("DocAck", FvDataList.class);

                     ArrayList<ChecklistItem> checklist = new ArrayList<>();
                     mSignatureDocumentParser.parseAckDocument(ackDoc, checklist);
                     taskContext.setCheckList(checklist);


                     try {
                        String pfandgebinde = ackDoc.getItemOrThrow("171").getValue();
                        if (!StringUtils.isEmpty(pfandgebinde)) {
                           // Example: "IFCO-1, 0,0,IFCO-2,32,5" splits, with spaces around commas
                           // dropped, into rows [IFCO-1,0,0] and [IFCO-2,32,5]; a trailing group
                           // of fewer than three values is dropped.
                           String[] values = pfandgebinde.split("\\s*,\\s*");
                           for (int i2 = 0; i2 + 3 <= values.length; i2 += 3) {
                              ArrayList<String> stringEntry = new ArrayList<>();
                              stringEntry.add(values[i2]);
                              stringEntry.add(values[i2 + 1]);
                              stringEntry.add(values[i2 + 2]);
                              shipmentData.add(stringEntry);
                           }
                        }
                     } catch (Exception e) {}
                  }
               }
            }
         }
      } else {
         // signed in this session: show the remembered document checklist
         ArrayList<ChecklistItem> documentChecklist = stopSignatureChecklists.get(stopId);
         // Only date, name and signature items are shown again; the stored Pfand string is turned
         // back into rows rather than a checklist item.
         ArrayList<ChecklistItem> checklist = new ArrayList<>();
         if (documentChecklist != null) {
            for (ChecklistItem item : documentChecklist) {
               if (item.getUniqueId().endsWith("sign_date")) {
                  checklist.add(item);
               } else if (item.getUniqueId().endsWith("sig_name")) {
                  checklist.add(item);
               } else if (item.getUniqueId().endsWith("signature")) {
                  checklist.add(item);
               } else if (item.getUniqueId().endsWith("sign_pfand")) {
                  String pfandgebinde = item.getValue();
                  if (!StringUtils.isEmpty(pfandgebinde)) {
                     String[] values = pfandgebinde.split("\\s*,\\s*");
                     for (int i2 = 0; i2 + 3 <= values.length; i2 += 3) {
                        ArrayList<String> stringEntry = new ArrayList<>();
                        stringEntry.add(values[i2]);
                        stringEntry.add(values[i2 + 1]);
                        stringEntry.add(values[i2 + 2]);
                        shipmentData.add(stringEntry);
                     }
                  }
               }
            }
         }
         taskContext.setCheckList(checklist);
      }
      // The task is created only after its checklist is attached to the context.
      Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.signature), "", "");

      // The note always carries the delivery label and the number passed in, which the delivery
      // builder takes from "DocTp/165".
      String tourStopType = mContext.getString(R.string.job_deliver);
      String note = "<big><font color=\"#79bbc8\">" + tourStopType + "</font> " + (nr !=null ? nr : "") + "<br><br>";
      note += "<font color=\"#79bbc8\">" + mContext.getString(R.string.pistor_label_lhm) + "/" + mContext.getString(R.string.pistor_pfandgebinde) + "</font>";

      // mark as n/a if there are no rows besides the header
      if (shipmentData.size() <= 1) {
         note += " n/a";
      }

      note += "</big>";

      task.setNoteHTML(note);
      task.setShipmentData(shipmentData);
      task.setSuppressProblems(true);
      task.setCompulsory(true);

      // The delivery builder always passes the begin task id, so the signature waits for the begin
      // task.
      if (predecessorId != null) {
         ArrayList<String> predecessors = new ArrayList<>();
         predecessors.add(predecessorId);
         task.setPredecessors(predecessors);
      }

      // Stored under the id read from the context at the start, so the signature callback is
      // routed back to this context.
      mState.taskContexts.put(taskId, taskContext);
      return task;
   }

   /**
    * On completion (state 3), stores the date, LHM/Pfand rows, name and signature items for
    * the stop, so the next render treats the stop as signed. Returns the job id for tour tasks and
    * the tour id for stop tasks.
    */
   private TaskStatusChangeCallback mSignatureStatusChangeCallback = new TaskStatusChangeCallback() {
      @Override
      public int onStatusChange(final TaskContext taskContext, final int newState) {
         final ArrayList<ChecklistItem> checklist = taskContext.getChecklist();
         if (newState == Task.State.COMPLETED) {
            ArrayList<ChecklistItem> documentChecklist = new ArrayList<>();

            // The date is the device's completion time, written as day.month.year hours:minutes
            // with the German locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
            documentChecklist.add(ChecklistItem.createInstance("sign_date", 0, mContext.getString(R.string.pistor_sign_datetime), ChecklistItem.ValueType.DATE_TIME, sdf.format(new Date()), false, ""));

            // Flattens every data row after the header into one comma list: rows [IFCO-1,0,0] and
            // [IFCO-2,32,5] give "IFCO-1,0,0,IFCO-2,32,5", the format createTaskSignature splits
            // again. Rows without exactly three cells are left out.
            ArrayList<ArrayList<String>> shipmentData = taskContext.getTask().getShipmentData();
            String lhmPfandValues = "";
            if (shipmentData != null && shipmentData.size() > 1) {
               for (int i2 = 1; i2 < shipmentData.size(); i2++) {
                  ArrayList<String> stringEntry = shipmentData.get(i2);
                  if (stringEntry != null && stringEntry.size() == 3) {
                     lhmPfandValues += lhmPfandValues.length() > 0 ? "," : "";
                     lhmPfandValues += stringEntry.get(0) + "," + stringEntry.get(1) + "," + stringEntry.get(2);
                  }
               }
            }
            documentChecklist.add(ChecklistItem.createInstance("sign_pfand", 1, mContext.getString(R.string.pistor_pfandgebinde), ChecklistItem.ValueType.STRING, lhmPfandValues, false, ""));

            // Name and signature are added as the task's own item objects, not copies, so values
            // set on them later are seen through the stored document.
            if (checklist != null) {
               for (final ChecklistItem item : checklist) {
                  if (item.getUniqueId().endsWith("sig_name")) {
                     documentChecklist.add(item);
                  } else if (item.getUniqueId().endsWith("signature")) {
                     documentChecklist.add(item);
                  }
               }
            }


            // The key is the job id as decimal text, the form the delivery builder and the
            // COMPLETE action look up.
            stopSignatureChecklists.put(String.valueOf(taskContext.jobID), documentChecklist);
         }

         if(taskContext.isTourTask) {
            return (int) taskContext.jobID;
         }
         else {
            StopContext stopContext = mState.stopContexts.get(String.valueOf(taskContext.jobID));
            return Integer.valueOf(stopContext.tourID);
         }
      }
   };

   /**
    * Confirmation documents per collection stop id, holding the date and the flattened Pfand rows;
    * written by the confirm callback and read the same way as the signature map.
    */
   private Map<String, ArrayList<ChecklistItem>> stopConfirmChecklists = new HashMap<>();

   /**
    * Confirm task for collections, built with the same three branches as the signature task but
    * without name or signature fields: an empty checklist plus rows from sent state-5 acks, the
    * date parsed from a state-15 ack, or the date and rows remembered in this instance.
    */
   private Task createTaskConfirmStop(FvDataList orderData, String stopId, Set<Integer> ackStates, String predecessorId, FvDataList acks, String nr) {
      TaskContext taskContext = new TaskContext(mState, "conf_task", Long.valueOf(stopId), mConfirmStatusChangeCallback,
            0, 0, 0, 0, mAckDocumentFormatter);

      boolean shouldBeFinished = ackStates.contains(15);
      String taskId = taskContext.getTaskId();
      int taskState = (stopConfirmChecklists.containsKey(stopId) || shouldBeFinished) ? Task.State.COMPLETED : Task.State.OPEN;


      ArrayList<ArrayList<String>> shipmentData = new ArrayList<>();
      ArrayList<String> shipmentDataHeader = new ArrayList<>();
      shipmentDataHeader.add(mContext.getString(R.string.pistor_pfandgebinde_typ));
      shipmentDataHeader.add(mContext.getString(R.string.PISTOR_LST_UNLOAD));
      shipmentDataHeader.add(mContext.getString(R.string.PISTOR_LST_LOAD));
      shipmentData.add(shipmentDataHeader);

      if (taskState == Task.State.OPEN && !shouldBeFinished) {
         // not confirmed yet: show the LHM/Pfand data of the acks already sent
         ArrayList<ChecklistItem> checklist = new ArrayList<>();
         // The open confirm task has nothing to fill in; completing it only records date and rows.
         taskContext.setCheckList(checklist);

         FvDataList items = acks != null ? acks.getItem("SubItems", FvDataList.class) : null;
         if (items != null) {
            for (IFvData i : items) {
               if (i instanceof FvDataList) {
                  FvDataList ackAppl = (FvDataList) i;
                  String key = ackAppl.getValueAsString("ackState", "n/a");
                  if (key.equals("5")) {
                     FvDataList ackDoc = ackAppl.getItem("DocAck", FvDataList.class);
                     if(ackDoc.findItem("170") != null) {
                        try {
                           shipmentData = createItemsForPfandDataList(ackDoc.getItemOrThrow("170").getValue(), shipmentData);
                        } catch (FvDataException e) {
                           e.printStackTrace();
                        }
                     }
                  }
               }
            }
            for (IFvData i : items) {
               if (i instanceof FvDataList) {
                  FvDataList ackAppl = (FvDataList) i;
                  String key = ackAppl.getValueAsString("ackState", "n/a");
                  if (key.equals("5")) {
                     FvDataList ackDoc = ackAppl.getItem("DocAck", FvDataList.class);
                     if(ackDoc.findItem("171") != null) {
                        try {
                           shipmentData = createItemsForPfandDataList(ackDoc.getItemOrThrow("171").getValue(), shipmentData);
                        } catch (FvDataException e) {
                           e.printStackTrace();
                        }
                     }
                  }
               }
            }
         }
      } else if (shouldBeFinished) {
         // confirmation ack already sent: show the data of that ack
         FvDataList items = acks.getItem("SubItems", FvDataList.class);
         // As in the signature task, the last state-15 ack wins and its "171" rows follow the
         // header.
         if (items != null) {
            for (IFvData i : items) {
               if (i instanceof FvDataList) {
                  FvDataList ackAppl = (FvDataList) i;
                  String key = ackAppl.getValueAsString("ackState", "n/a");
                  if (key.equals("15")) {
                     FvDataList ackDoc = ackAppl.getItem("DocAck", FvDataList.class);

                     ArrayList<ChecklistItem> checklist = new ArrayList<>();
                     mConfirmDocumentParser.parseAckDocument(ackDoc, checklist);
                     taskContext.setCheckList(checklist);


                     try {
                        String pfandgebinde = ackDoc.getItemOrThrow("171").getValue();
                        if (!StringUtils.isEmpty(pfandgebinde)) {
                           String[] values = pfandgebinde.split("\\s*,\\s*");
                           for (int i2 = 0; i2 + 3 <= values.length; i2 += 3) {
                              ArrayList<String> stringEntry = new ArrayList<>();
                              stringEntry.add(values[i2]);
                              stringEntry.add(values[i2 + 1]);
                              stringEntry.add(values[i2 + 2]);
                              shipmentData.add(stringEntry);
                           }
                        }
                     } catch (Exception e) {
                     }
                  }
               }
            }
         }
      } else {
         // confirmed in this session: show the remembered document checklist
         ArrayList<ChecklistItem> documentChecklist = stopConfirmChecklists.get(stopId);
         // Only the date item is shown again; the remembered Pfand string becomes rows.
         ArrayList<ChecklistItem> checklist = new ArrayList<>();
         if (documentChecklist != null) {
            for (ChecklistItem item : documentChecklist) {
               if (item.getUniqueId().endsWith("conf_date")) {
                  checklist.add(item);
               } else if (item.getUniqueId().endsWith("conf_pfand")) {
                  String pfandgebinde = item.getValue();
                  if (!StringUtils.isEmpty(pfandgebinde)) {
                     String[] values = pfandgebinde.split("\\s*,\\s*");
                     for (int i2 = 0; i2 + 3 <= values.length; i2 += 3) {
                        ArrayList<String> stringEntry = new ArrayList<>();
                        stringEntry.add(values[i2]);
                        stringEntry.add(values[i2 + 1]);
                        stringEntry.add(values[i2 + 2]);
                        shipmentData.add(stringEntry);
                     }
                  }
               }
            }
         }
         taskContext.setCheckList(checklist);
      }
      Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, taskState, mContext.getString(R.string.pistor_verification), "", "");

      // The note uses the collection label and the number passed in, which the collection builder
      // takes from "DocTp/165".
      String tourStopType = mContext.getString(R.string.job_collect);
      String note = "<big><font color=\"#79bbc8\">" + tourStopType + "</font> " + (nr !=null ? nr : "") + "<br><br>";
      note += "<font color=\"#79bbc8\">" + mContext.getString(R.string.pistor_label_lhm) + "/" + mContext.getString(R.string.pistor_pfandgebinde) + "</font>";

      // mark as n/a if there are no rows besides the header
      if (shipmentData.size() <= 1) {
         note += " n/a";
      }

      note += "</big>";

      task.setNoteHTML(note);
      task.setShipmentData(shipmentData);
      task.setSuppressProblems(true);
      task.setCompulsory(true);

      // Null when transport history exists, in which case the confirm task gets no predecessor.
      if (predecessorId != null) {
         ArrayList<String> predecessors = new ArrayList<>();
         predecessors.add(predecessorId);
         task.setPredecessors(predecessors);
      }

      mState.taskContexts.put(taskId, taskContext);
      return task;
   }

   /**
    * Appends one row per complete triple to the given list and returns that same list; an empty
    * string adds nothing. Example: "IFCO-1,0,0,IFCO-2" adds only [IFCO-1,0,0], because the
    * incomplete last group is dropped.
    */
   private ArrayList<ArrayList<String>> createItemsForPfandDataList(String pfandgebindeDaten, ArrayList<ArrayList<String>> shipmentData) {
      // entries are triples of name, unload and load value
      if (!StringUtils.isEmpty(pfandgebindeDaten)) {
         String[] values = pfandgebindeDaten.split("\\s*,\\s*");
         for (int i = 0; i + 3 <= values.length; i += 3) {
            ArrayList<String> stringEntry = new ArrayList<>();
            stringEntry.add(values[i]);
            stringEntry.add(values[i + 1]);
            stringEntry.add(values[i + 2]);
            shipmentData.add(stringEntry);
         }
      }
      return shipmentData;
   }

   /**
    * On completion stores the date and the flattened rows for the stop in stopConfirmChecklists,
    * which locks the collection on the next render. Returns the job id for tour tasks and the
    * stop's tour id otherwise, like the signature callback.
    */
   private TaskStatusChangeCallback mConfirmStatusChangeCallback = new TaskStatusChangeCallback() {
      @Override
      public int onStatusChange(final TaskContext taskContext, final int newState) {
         taskContext.getChecklist();
         if (newState == Task.State.COMPLETED) {
            ArrayList<ChecklistItem> documentChecklist = new ArrayList<>();

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
            documentChecklist.add(ChecklistItem.createInstance("conf_date", 0, mContext.getString(R.string.pistor_sign_datetime), ChecklistItem.ValueType.DATE_TIME, sdf.format(new Date()), false, ""));

            ArrayList<ArrayList<String>> shipmentData = taskContext.getTask().getShipmentData();
            String lhmPfandValues = "";
            if (shipmentData != null && shipmentData.size() > 1) {
               for (int i2 = 1; i2 < shipmentData.size(); i2++) {
                  ArrayList<String> stringEntry = shipmentData.get(i2);
                  if (stringEntry != null && stringEntry.size() == 3) {
                     lhmPfandValues += lhmPfandValues.length() > 0 ? "," : "";
                     lhmPfandValues += stringEntry.get(0) + "," + stringEntry.get(1) + "," + stringEntry.get(2);
                  }
               }
            }
            documentChecklist.add(ChecklistItem.createInstance("conf_pfand", 1, mContext.getString(R.string.pistor_pfandgebinde), ChecklistItem.ValueType.STRING, lhmPfandValues, false, ""));

            stopConfirmChecklists.put(String.valueOf(taskContext.jobID), documentChecklist);
         }

         if(taskContext.isTourTask) {
            return (int) taskContext.jobID;
         }
         else {
            StopContext stopContext = mState.stopContexts.get(String.valueOf(taskContext.jobID));
            return Integer.valueOf(stopContext.tourID);
         }
      }
   };

   /**
    * Tour start document: values go to keys 170, 171, 172 and 174 in checklist order, and further
    * items are dropped. A dropdown sends the option at the position of its starred entry:
    * "<first>*,<second>" sends "nok" and "<first>,<second>*" sends "ok". Other types, or a
    * dropdown without a starred entry, send the raw value, and a null value becomes "".
    */
   AckDocumentFormatter mAckDocumentFormatterTourStart = new AckDocumentFormatter() {
      @Override
      public FvDataList createAckDocument(int appState, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> problemChecklist, ArrayList<ChecklistItem> tourFeedbackChecklist) {
         if (checklist == null || checklist.isEmpty()) {
            return null;
         }
         FvDataList ackDocument = new FvDataList("Doc");

         // dropdown values are sent as the option of the entry marked with "*"
         String[] keys = {"170", "171", "172", "174"};
         String[] options = {"nok", "ok", "error"};
         int iKey = 0;
         for (final ChecklistItem item : checklist) {
            String value = item.getValue();
            if (item.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
               String[] entries = item.getValue().split(",");
               int i = 0;
               for (String entry : entries) {
                  if (entry.endsWith("*")) {
                     value = options[i];
                     break;
                  }
                  if (i < options.length) {
                     i++;
                  }
               }
            }
            if (iKey < keys.length) {
               ackDocument.insertItem(new FvDataString(keys[iKey++], value != null ? value : ""));
            }
         }
         return ackDocument;
      }
   };

   /**
    * Pfand document under key 171: one "name,value,value2" triple per counter with at least one
    * value, an empty side written as "0". With IFCO-1 untouched and IFCO-2 at 32 and empty, the
    * result is "IFCO-2,32,0". The key is written even when no counter has a value, then with an
    * empty string.
    */
   AckDocumentFormatter mAckDocumentFormatterPistorPfand = new AckDocumentFormatter() {
      @Override
      public FvDataList createAckDocument(int appState, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> problemChecklist, ArrayList<ChecklistItem> tourFeedbackChecklist) {
         if (checklist == null || checklist.isEmpty()) {
            return null;
         }
         FvDataList ackDocument = new FvDataList("Doc");
      /*
      Map keys:
      171 Pfandgebinde Daten ("IFCO-1,0,0,IFCO-2,32,5,IFCO-3,12,3")
       */
         String pfandgebindeDaten = "";
         for (ChecklistItem item : checklist) {
            if (item.getValueType() == ChecklistItem.ValueType.LHM_UP_DWN) {
               if (!StringUtils.isEmpty(item.getValue()) || !StringUtils.isEmpty(item.getValue2())) {
                  pfandgebindeDaten += (StringUtils.isEmpty(pfandgebindeDaten) ? "" : ",") +
                        item.getName() + "," +
                        (StringUtils.isEmpty(item.getValue()) ? "0" : item.getValue()) + "," +
                        (StringUtils.isEmpty(item.getValue2()) ? "0" : item.getValue2());
               }
            }
         }
         ackDocument.insertItem(new FvDataString("171", pfandgebindeDaten));
         return ackDocument;
      }
   };

   /**
    * New Pfand entry, always OPEN, using the Pfand formatter; the id suffix is the history count,
    * so it never equals a pfand_N history id. Whether it is compulsory is left to the caller.
    */
   private Task createTaskPfand(String stopId, Set<Integer> ackStates, FvDataList acks, boolean compulsoryTask, int sortOrder, String[] pfandgebindeEntries) {
      TaskContext taskContext = new TaskContext(mState, "pfand_" + Integer.toString(sortOrder),
            Long.valueOf(stopId), mTaskStatusChangeCallback, 0, 5,
            0, 0, mAckDocumentFormatterPistorPfand);
      taskContext.setCheckList(createPfandChecklist(pfandgebindeEntries));
      Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN,
            mContext.getString(R.string.pistor_pfandgebinde),"","");
      task.setSuppressProblems(true);
      task.setCompulsory(compulsoryTask);
      mState.taskContexts.put(taskContext.getTaskId(), taskContext);
      return task;
   }

   /**
    * Like the complaint history, but only state-matching acks whose document has "171" count, so
    * transport acks sharing state "5" are skipped. Each becomes a completed, optional task whose
    * counters are parsed back from the document.
    */
   private int addHistoryTaskPfand(ArrayList<Task> tasks, FvDataList acks, String ackState, String stopId) {
      if (acks == null) return 0;
      FvDataList historyItems = acks.getItem("SubItems", FvDataList.class);
      if (historyItems == null) return 0;
      int historyCount = 0;
      for (IFvData i : historyItems) {
         if (i instanceof FvDataList) {
            FvDataList ackAppl = (FvDataList) i;
            String key = ackAppl.getValueAsString("ackState", "n/a");
            if (key.equals(ackState)) {
               FvDataList ackDoc = ackAppl.getItem("DocAck", FvDataList.class);
               if(ackDoc.findItem("171") != null) {
                  TaskContext taskContext = new TaskContext(mState, "pfand_" + Integer.toString(historyCount),
                        Long.valueOf(stopId), mTaskStatusChangeCallback, 0, 5,
                        0, 0, mAckDocumentFormatterPistorPfand);
                  ArrayList<ChecklistItem> checklist = new ArrayList<>();
                  mPfandDocumentParser.parseAckDocument(ackDoc, checklist);
                  taskContext.setCheckList(checklist);
                  Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, Task.State.COMPLETED,
                        mContext.getString(R.string.pistor_pfandgebinde), "", "");
                  task.setSuppressProblems(true);
                  task.setCompulsory(false);
                  mState.taskContexts.put(taskContext.getTaskId(), taskContext);
                  tasks.add(task);
                  historyCount++;
               }
            }
         }
      }
      return historyCount;
   }

   /**
    * One counter per non-empty configured name; empty names are skipped without a gap in
    * numbering, so {"IFCO-1", "", "IFCO-2"} gives pfand_00 and pfand_01. A null or empty array
    * gives an empty checklist, for which the Pfand formatter returns null.
    */
   private ArrayList<ChecklistItem> createPfandChecklist(String[] pfandgebindeEntries) {
      ArrayList<ChecklistItem> checklist = new ArrayList<>();
      if (pfandgebindeEntries != null && pfandgebindeEntries.length > 0) {
         int i = 0;
         for (String entry : pfandgebindeEntries) {
            if (!StringUtils.isEmpty(entry)) {
               checklist.add(ChecklistItem.createInstance(String.format("pfand_%02d", i), i, entry, ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
               i++;
            }
         }
      }
      return checklist;
   }

   /**
    * Needs all of 170, 171 and 172; every read happens before any item is added, so a document
    * missing one adds nothing and the completed task shows an empty checklist. The signature item
    * carries the already-sent text instead of a picture.
    */
   private AckDocumentParser mSignatureDocumentParser = new AckDocumentParser() {
      @Override
      public void parseAckDocument(FvDataList ackDoc, ArrayList<ChecklistItem> checklist) {
      /*
      Map keys:
      170 sign date
      171 LHM/Pfand data (must be present)
      172 signer name
       */
         try {
            if (ackDoc == null) throw new NullPointerException();
            String signDate = ackDoc.getItemOrThrow("170").getValue();
            ackDoc.getItemOrThrow("171").getValue();
            String signName = ackDoc.getItemOrThrow("172").getValue();
            checklist.add(ChecklistItem.createDummy("sign_date", 0, mContext.getString(R.string.pistor_sign_datetime), ChecklistItem.ValueType.STRING, signDate, false));
            checklist.add(ChecklistItem.createDummy("sig_name", 2, mContext.getString(R.string.name), ChecklistItem.ValueType.STRING, signName, false));
            checklist.add(ChecklistItem.createDummy("signature", 3, mContext.getString(R.string.signature), ChecklistItem.ValueType.STRING, mContext.getString(R.string.pistor_sign_already_sent), false));
         } catch (Exception e) {
         }
      }
   };

   /**
    * Adds a single date item from "170"; a null document or missing key adds nothing.
    */
   private AckDocumentParser mConfirmDocumentParser = new AckDocumentParser() {
      @Override
      public void parseAckDocument(FvDataList ackDoc, ArrayList<ChecklistItem> checklist) {
      /*
      Map keys:
      170 confirmation date
       */
         try {
            if (ackDoc == null) throw new NullPointerException();
            String confDate = ackDoc.getItemOrThrow("170").getValue();
            checklist.add(ChecklistItem.createDummy("conf_date", 0, mContext.getString(R.string.pistor_sign_datetime), ChecklistItem.ValueType.STRING, confDate, false));
         } catch (Exception e) {
         }
      }
   };

   /**
    * One counter per complete triple of "171", with value and value2 from its second and third
    * entries: "IFCO-1,0,0,IFCO-2,32,5" gives IFCO-1 at 0/0 and IFCO-2 at 32/5. An error keeps
    * whatever was added before it.
    */
   private AckDocumentParser mPfandDocumentParser = new AckDocumentParser() {
      @Override
      public void parseAckDocument(FvDataList ackDoc, ArrayList<ChecklistItem> checklist) {
      /*
      Map keys:
      171 Pfandgebinde Daten ("IFCO-1,0,0,IFCO-2,32,5,IFCO-3,12,3")
       */
         try {
            if (ackDoc == null) throw new NullPointerException();
            String pfandgebindeDaten = ackDoc.getItemOrThrow("171").getValue();
            if (!StringUtils.isEmpty(pfandgebindeDaten)) {
               String[] values = pfandgebindeDaten.split("\\s*,\\s*");
               for (int i = 0; i + 3 <= values.length; i += 3) {
                  ChecklistItem item = ChecklistItem.createInstance(String.format("pfand_%02d", 0), 0, values[i], ChecklistItem.ValueType.LHM_UP_DWN, "", false, "");
                  item.setValue(values[i + 1]);
                  item.setValue2(values[i + 2]);
                  checklist.add(item);
               }
            }
         } catch (Exception e) {}
      }
   };

   /**
    * New transport entry, always OPEN, with the fixed eight-counter checklist and the LHM
    * formatter writing "170"; the id suffix is the history count.
    */
   private Task createTaskTransport(String stopId, Set<Integer> ackStates, FvDataList acks, boolean compulsoryTask, int sortOrder) {
      TaskContext taskContext = new TaskContext(mState, "transport_" + Integer.toString(sortOrder),
            Long.valueOf(stopId), mTaskStatusChangeCallback, 0, 5,
            0, 0, mAckDocumentFormatterPistorLHM);
      taskContext.setCheckList(createTransportChecklist());
      Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN,
            mContext.getString(R.string.pistor_transport), "", "");
      task.setSuppressProblems(true);
      task.setCompulsory(compulsoryTask);
      mState.taskContexts.put(taskContext.getTaskId(), taskContext);
      return task;
   }

   /**
    * Only acks with the given state whose document has "170" count, so Pfand acks sharing state
    * "5" are skipped; each gets a fresh eight-counter checklist filled by the transport parser.
    */
   private int addHistoryTaskTransport(ArrayList<Task> tasks, FvDataList acks, String ackState, String stopId) {
      if (acks == null) return 0;
      FvDataList historyItems = acks.getItem("SubItems", FvDataList.class);
      if (historyItems == null) return 0;
      int historyCount = 0;
      for (IFvData i : historyItems) {
         if (i instanceof FvDataList) {
            FvDataList ackAppl = (FvDataList) i;
            String key = ackAppl.getValueAsString("ackState", "n/a");
            if (key.equals(ackState)) {
               FvDataList ackDoc = ackAppl.getItem("DocAck", FvDataList.class);
               if(ackDoc.findItem("170") != null) {
                  TaskContext taskContext = new TaskContext(mState, "transport_" + Integer.toString(historyCount),
                        Long.valueOf(stopId), mTaskStatusChangeCallback, 0, 5,
                        0, 0, mAckDocumentFormatterPistorLHM);
                  ArrayList<ChecklistItem> checklist = createTransportChecklist();
                  mTransportDocumentParser.parseAckDocument(ackDoc, checklist);
                  taskContext.setCheckList(checklist);
                  Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, Task.State.COMPLETED,
                        mContext.getString(R.string.pistor_transport), "", "");
                  task.setSuppressProblems(true);
                  task.setCompulsory(false);
                  mState.taskContexts.put(taskContext.getTaskId(), taskContext);
                  tasks.add(task);
                  historyCount++;
               }
            }
         }
      }
      return historyCount;
   }

   /**
    * Refills the eight fixed counters from the "170" string by searching each counter's resource
    * name in it; the fixed indexes need the checklist from createTransportChecklist. Any error
    * stops the filling without a message.
    */
   private AckDocumentParser mTransportDocumentParser = new AckDocumentParser() {
      @Override
      public void parseAckDocument(FvDataList ackDoc, ArrayList<ChecklistItem> checklist) {
      /*
      Map keys:
      170 LHM ("name1,istwert1,sollwert1,name2,istwert2,sollwert2,...")
       */
         try {
            if (ackDoc == null) throw new NullPointerException();
            String lhmPipes = ackDoc.getItemOrThrow("170").getValue();
            if(!StringUtils.isEmpty(lhmPipes)) {
               parseAndSetChecklistItem(checklist.get(0), lhmPipes, mContext.getString(R.string.PISTOR_LST_LHM_01));
               parseAndSetChecklistItem(checklist.get(1), lhmPipes, mContext.getString(R.string.PISTOR_LST_LHM_02));
               parseAndSetChecklistItem(checklist.get(2), lhmPipes, mContext.getString(R.string.PISTOR_LST_LHM_03));
               parseAndSetChecklistItem(checklist.get(3), lhmPipes, mContext.getString(R.string.PISTOR_LST_LHM_04));
               parseAndSetChecklistItem(checklist.get(4), lhmPipes, mContext.getString(R.string.PISTOR_LST_LHM_05));
               parseAndSetChecklistItem(checklist.get(5), lhmPipes, mContext.getString(R.string.PISTOR_LST_LHM_06));
               parseAndSetChecklistItem(checklist.get(6), lhmPipes, mContext.getString(R.string.PISTOR_LST_LHM_07));
               parseAndSetChecklistItem(checklist.get(7), lhmPipes, mContext.getString(R.string.PISTOR_LST_LHM_08));
            }
         } catch (Exception e) {}
      }

      // Finds the first occurrence of name and reads the two fields after it. For "A,3,4,B,5,6"
      // and "B": i1=6, i2=8, i3=10, i4=-1, so value becomes "5" and value2 "6", read to the end
      // because no comma follows. The text search matches the name anywhere in the string; a name
      // not found leaves the item unchanged.
      private void parseAndSetChecklistItem(ChecklistItem item, String lhmPipes, String name) {
         int i1 = lhmPipes.indexOf(name);
         if (i1 >= 0) {
            int i2 = lhmPipes.indexOf(',', i1+1) + 1;
            int i3 = lhmPipes.indexOf(',', i2+1) + 1;
            int i4 = lhmPipes.indexOf(',', i3+1);
            if (i2 >= 0 && i3 >= 0) {
               String value1 = lhmPipes.substring(i2, i3-1);
               String value2 = i4 < 0 ? lhmPipes.substring(i3) : lhmPipes.substring(i3, i4);
               item.setValue(value1);
               item.setValue2(value2);
            }
         }
      }
   };

   /**
    * Two dropdowns whose option string stars the first option, so both start on it and the tour
    * start formatter sends "nok" for each until the driver changes them.
    */
   private ArrayList<ChecklistItem> createTourStartChecklist() {
      ArrayList<ChecklistItem> checklist = new ArrayList<>();
      // the entry marked with "*" is the selected one
      String options = mContext.getString(R.string.pistor_tourstart_todo) + "*," + mContext.getString(R.string.pistor_tourstart_done);
      checklist.add(ChecklistItem.createDummy("tourstart_cooling", 0, mContext.getString(R.string.pistor_tourstart_vorkuehlung), ChecklistItem.ValueType.DROPDOWN, options, true));
      checklist.add(ChecklistItem.createDummy("tourstart_checks", 1, mContext.getString(R.string.pistor_tourstart_kontrolle), ChecklistItem.ValueType.DROPDOWN, options, true));
      return checklist;
   }

   /**
    * Eight fixed counters numbered 0 to 7; their resource names are the labels the transport
    * parser searches for, so a renamed resource changes both sides together.
    */
   private ArrayList<ChecklistItem> createTransportChecklist() {
      ArrayList<ChecklistItem> checklist = new ArrayList<>();
      checklist.add(ChecklistItem.createInstance("lhm_01", 0, mContext.getString(R.string.PISTOR_LST_LHM_01), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
      checklist.add(ChecklistItem.createInstance("lhm_02", 1, mContext.getString(R.string.PISTOR_LST_LHM_02), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
      checklist.add(ChecklistItem.createInstance("lhm_03", 2, mContext.getString(R.string.PISTOR_LST_LHM_03), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
      checklist.add(ChecklistItem.createInstance("lhm_04", 3, mContext.getString(R.string.PISTOR_LST_LHM_04), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
      checklist.add(ChecklistItem.createInstance("lhm_05", 4, mContext.getString(R.string.PISTOR_LST_LHM_05), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
      checklist.add(ChecklistItem.createInstance("lhm_06", 5, mContext.getString(R.string.PISTOR_LST_LHM_06), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
      checklist.add(ChecklistItem.createInstance("lhm_07", 6, mContext.getString(R.string.PISTOR_LST_LHM_07), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));
      checklist.add(ChecklistItem.createInstance("lhm_08", 7, mContext.getString(R.string.PISTOR_LST_LHM_08), ChecklistItem.ValueType.LHM_UP_DWN, "", false, ""));

      return checklist;
   }

   AckDocumentFormatter mAckDocumentFormatterPistorLHM = new AckDocumentFormatter() {
      @Override
      public FvDataList createAckDocument(int appState, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> problemChecklist, ArrayList<ChecklistItem> tourFeedbackChecklist) {
         if (checklist == null || checklist.isEmpty()) {
            return null;
         }
         FvDataList ackDocument = new FvDataList("Doc");
      /*
      Map keys:
      170 LHM ("name1,istwert1,sollwert1,name2,istwert2,sollwert2,...")
       */
         String lhmDaten = "";
         for (ChecklistItem item : checklist) {
            if (item.getValueType() == ChecklistItem.ValueType.LHM_UP_DWN) {
               if (!StringUtils.isEmpty(item.getValue()) || !StringUtils.isEmpty(item.getValue2())) {
                  lhmDaten += (StringUtils.isEmpty(lhmDaten) ? "" : ",") +
                        item.getName() + "," +
                        (StringUtils.isEmpty(item.getValue()) ? "0" : item.getValue()) + "," +
                        (StringUtils.isEmpty(item.getValue2()) ? "0" : item.getValue2());
               }
            }
         }
         ackDocument.insertItem(new FvDataString("170", lhmDaten));
         return ackDocument;
      }
   };

   /**
    * Returns the ack document of the last history entry with the given ack state.
    */
   private FvDataList findAckHistoryDoc(FvDataList acks, String ackState) {
      // Callers only test the result for null to decide whether to rebuild history; the last
      // matching entry wins because the loop keeps overwriting. Null for null acks, no SubItems or
      // no match.
      FvDataList ackDoc = null;
      if (acks == null) return null;
      FvDataList historyItems = acks.getItem("SubItems", FvDataList.class);
      if (historyItems == null) return null;
      for (IFvData i : historyItems) {
         if (i instanceof FvDataList) {
            FvDataList ackAppl = (FvDataList) i;
            if (ackAppl.getValueAsString("ackState", "n/a").equals(ackState)) {
               ackDoc = ackAppl.getItem("DocAck", FvDataList.class);
            }
         }
      }
      return ackDoc;
   }

   /**
    * Reads the comma-separated Pfand names from config CPARAMS/p_pfandgebinde, dropping spaces
    * around commas, so "IFCO-1, IFCO-2 ,X" gives three names. Without a config component or with a
    * non-OK result, the two built-in names are used.
    */
   private static String[] getPfandgebindeEntries() {
      IConfig config = (IConfig)com.torlerel.rt.core.Runtime.getComponent("Config");
      IConfig.ConfigResult cr;
      String[] pfandgebindeEntries = null;

      if (config != null) {
         cr = config.getConfigItem("CPARAMS", "p_pfandgebinde");
         if (cr.mResultCode == ConfigErrorCodes.OK) {
            pfandgebindeEntries = cr.mFvConfigItem.getValue().split("\\s*,\\s*");
         }
      }
      if (pfandgebindeEntries == null) {
         // fallback if not configured
         pfandgebindeEntries = new String[] { "IFCO-1", "IFCO-2" };
      }
      return pfandgebindeEntries;
   }

   /**
    * Builds the Tour for one view: the job list view renders stops without a tour, "TourModel"
    * renders the first tour with its stops and a start or end task, any other view yields a tour
    * without stops, and an empty TourModel returns null. Stops are built one by one, so a bad stop
    * is logged and skipped, while any other exception makes the method return null.
    */
   @Override
   public Tour createTour(FvDataList fvData, ArrayList<ListItem> listItems) {
      try {
         Tour tour = new Tour();
         String viewName = fvData.getValueAsString("ViewName", "");
         boolean emptyModel = fvData.getValueAsString("EmptyModel", "false").equals("true");
         FvDataList stops = fvData.findItem("ViewBindings/JobList/Model", FvDataList.class);
         FvDataList ackHistory;
         // A missing ack history becomes an empty list, so every stop then gets null acks and all
         // tasks start from their defaults.
         try {
            ackHistory = fvData.findItemOrThrow("ViewBindings/History/AckHistory", FvDataList.class);
         } catch (Exception e) {
            ackHistory = new FvDataList("Empty");
         }

         String tourAppState = TourRenderer.TourAppState.OPEN.name();
         int tourAckState = 0;
         Date tourStartDate = null;
         int deleteButtonStrRes = 0;
         boolean isJobList = false;
         if (viewName.equals(getTourViewName("-1"))) {
            // jobs without a tour
            tour.setUniqueId("-1");
            tour.setTourItemNo("");
            tour.setName(mContext.getString(R.string.jobs));
            isJobList = true;
         } else if (!viewName.equals("TourModel")) {
            // Unknown views keep the defaults: no stops and an OPEN tour state.
            stops = null;
         } else {
            if (emptyModel) {
               Trace.w(TAG, "requested unavailable tour");
               return null;
            }
            try {
               // The tour is the first entry of the model; its SubItems then replace the model as
               // the stop list.
               FvDataList tourData = (FvDataList) stops.getItemAt(0);
               tour.setUniqueId(tourData.getFeature());
               tour.setName(createTourName(tourData, "DocTour", "tourItemNo"));
               tour.setTourItemNo(tourData.getValueAsString("tourItemNo", ""));
               tourAppState = tourData.getValueAsString("tourAppState", tourAppState);
               stops = tourData.getItem("SubItems", FvDataList.class);
               try {
                  // A non-numeric tour state becomes 0 instead of failing the tour.
                  tourAckState = Integer.valueOf(tourData.getValueAsString("tourStateID", "0"));
               } catch (Exception e) {
                  Trace.e(TAG, "Could not get tour state", e);
                  tourAckState = 0;
               }
               try {
                  tourStartDate = DateTimeUtils.parseMachineReadableDateTime(tourData.getValueAsString("tourStartDateTime", ""));
                  if (tourStartDate != null) {
                     // tours planned for a past day can be deleted
                     SimpleDateFormat dayFormat = new SimpleDateFormat("dd.MM.yyyy");
                     Date now = new Date();
                     if (now.getTime() > tourStartDate.getTime() && !dayFormat.format(now).equals(dayFormat.format(tourStartDate))) {
                        deleteButtonStrRes = R.string.delete_old_tour;
                     }
                  }
               } catch (Exception e) {
                  Trace.e(TAG, "Could not get tour start date", e);
                  deleteButtonStrRes = 0;
               }
            } catch (Exception e) {
               // Any failure while reading the tour data leaves the tour with no stops, ack state
               // 0 and no delete button.
               stops = null;
               tourAckState = 0;
               Trace.e(TAG, "Unexpected Exception", e);
               deleteButtonStrRes = 0;
            }
         }

         ArrayList<Task> tourTasks = new ArrayList<>();
         ArrayList<TourStop> tourStops = new ArrayList<>();
         // Sort order starts at 1 and advances only when a stop is created, so skipped stops leave
         // no gaps; the end task uses the value after the last stop.
         int sortOrder = 1;
         if (stops != null) {
            // Pfand names are read from config once per tour and shared by all its stops.
            String[] pfandgebindeEntries = getPfandgebindeEntries();
            for (IFvData data : stops) {
               if (!(data instanceof FvDataList)) {
                  continue;
               }
               FvDataList stopData = (FvDataList) data;
               String jobtypId = stopData.getValueAsString("tpJobtypID", "");
               // Acks are grouped per stop under the stop's feature id; a stop without an entry
               // gets null.
               FvDataList stopAcks = ackHistory.getItem(stopData.getFeature(), FvDataList.class);
               try {
                  // A non-numeric or empty jobtyp throws here and is caught below, skipping only
                  // this stop.
                  int jobtyp = Integer.valueOf(jobtypId);
                  TourStop stop = createTourStopForJobtyp(jobtyp, sortOrder, stopData, stopAcks, tour.getUniqueId(), pfandgebindeEntries);
                  if (stop != null) {
                     stop.arrivedButtonTxtStrRes = getArrivedButtonTxtStringResource(jobtyp);
                     stop.problemButtonTxtStrRes = getProblemButtonTxtStringResource(jobtyp);
                     sortOrder++;
                     tourStops.add(stop);
                  } else {
                     Trace.w(TAG, "Unknown jobtyp: " + jobtypId + " in stop:" + stopData);
                  }
               } catch (Exception e) {
                  Trace.e(TAG, "Unable to create stop for: " + stopData.toString(), e);
               }
            }
         }

         // The job list gets no tour context and no start or end task.
         if (isJobList) {
            tour.setStatus(100);
            tour.setAckState(1);
            tour.setAckStateText(null);
         } else {
            final String tourItemNo = tour.getTourItemNo();
            // The tour context is stored under the tour id, which therefore must be numeric;
            // tour-level callbacks return this id.
            TourContext tourContext = new TourContext(Integer.valueOf(tour.getUniqueId()).intValue(), 1, 15, 16, tourItemNo, 2);
            mState.tourContexts.put(String.valueOf(tourContext.jobID), tourContext);
            // An unknown tourAppState throws here, and the outer catch then returns null.
            TourRenderer.TourAppState state = TourRenderer.TourAppState.valueOf(tourAppState);
            tour.setStatus(getUiStatus(state));
            tour.setAckState(tourAckState);
            tour.setAckStateText(getAckStateTextFromAppState(state));
            tour.setStartPlanned(tourStartDate);
            tour.setEndPlanned(tourStartDate);
            // Open tours get a start task, rejected ones no tour task, all other states an end
            // task.
            if (state == TourRenderer.TourAppState.OPEN) {
               // On completion the start callback records the tour item number and sends the
               // missing acks with the context's completion state, the tour start document and app
               // state STARTED; other states send nothing.
               TaskContext tourStartContext = new TaskContext(mState, "TourStart", Long.valueOf(tour.getUniqueId()), new TaskStatusChangeCallback() {
                  @Override
                  public int onStatusChange(TaskContext taskContext, int newState) {
                     if (newState == Task.State.COMPLETED) {
                        setTourIdText2DataMgr(tourItemNo);
                        sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted),
                              taskContext.createAckDocument(newState), TourRenderer.TourAppState.STARTED.name());
                     }
                     return (int) taskContext.jobID;
                  }
               }, 0, 1, 0, 0, mAckDocumentFormatterTourStart);
               tourStartContext.isTourTask = true;
               tourStartContext.setCheckList(createTourStartChecklist());
               tourStartContext.setProblemCheckList(null);
               mState.taskContexts.put(tourStartContext.getTaskId(), tourStartContext);
               // The task takes the context's id so completing it reaches the callback above.
               Task task = tourStartContext.createTask(9, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN, mContext.getString(R.string.start_tour), "", "");
               task.setUniqueId(tourStartContext.getTaskId());
               task.setCompulsory(true);
               task.setSuppressProblems(true);
               task.setAccentTask(true);
               tour.setTourStartTask(task);
               tour.setTourRejectButtonStringRes(0);
               tour.setTourDeleteButtonStringRes(deleteButtonStrRes);
            } else if (state != TourRenderer.TourAppState.OPEN && state != TourRenderer.TourAppState.REJECTED) {
               // The end callback sends a COMPLETED ack with ackCompleted or a
               // COMPLETED_WITH_ERRORS ack with ackErrors, clearing the tour and stop id texts
               // first in both cases.
               TaskContext tourEndContext = new TaskContext(mState, "TourEnd", Long.valueOf(tour.getUniqueId()), new TaskStatusChangeCallback() {
                  @Override
                  public int onStatusChange(TaskContext taskContext, int newState) {
                     if (newState == Task.State.COMPLETED) {
                        setTourIdText2DataMgr("");
                        setStopIdText2DataMgr("");
                        sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted),
                              taskContext.createAckDocument(newState), TourRenderer.TourAppState.COMPLETED.name());
                     } else if (newState == Task.State.COMPLETED_WITH_ERRORS) {
                        setTourIdText2DataMgr("");
                        setStopIdText2DataMgr("");
                        sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackErrors),
                              taskContext.createAckDocument(newState), TourRenderer.TourAppState.COMPLETED_WITH_ERRORS.name());
                     }
                     return (int) taskContext.jobID;
                  }
               }, 0, 15, 0, 16, mAckDocumentFormatter);
               tourEndContext.isTourTask = true;
               mState.taskContexts.put(tourEndContext.getTaskId(), tourEndContext);
               // Built directly rather than through createTask, with the context's id so status
               // changes reach the callback. With three stops sortOrder is 4 here and the end task
               // gets 5.
               Task task = new Task();
               task.setUniqueId(tourEndContext.getTaskId());
               task.setCompulsory(false);
               task.setMode(Task.Mode.CONFIRM_COMPLETE);
               task.setName(mContext.getString(R.string.tours_endtour));
               task.setNote("");
               task.setSortOrder(sortOrder + 1);
               task.setType(9);
               // Locked until every stop is finished.
               disableTourTask(task, tour, tourStops);
               tourTasks.add(task);
               // A finished tour shows the end task in its final state and no delete button; an
               // unfinished one keeps the delete button derived from the start date.
               if (state == TourRenderer.TourAppState.COMPLETED) {
                  task.setState(Task.State.COMPLETED);
                  task.setSuppressProblems(true);
                  tour.setTourDeleteButtonStringRes(0);
               } else if (state == TourRenderer.TourAppState.COMPLETED_WITH_ERRORS) {
                  task.setState(Task.State.COMPLETED_WITH_ERRORS);
                  task.setSuppressProblems(true);
                  tour.setTourDeleteButtonStringRes(0);
               } else {
                  task.setState(Task.State.OPEN);
                  tour.setTourDeleteButtonStringRes(deleteButtonStrRes);
               }
            }
         }
         tour.setStops(tourStops);
         tour.setTasks(tourTasks);
         tour.setShipments(new ArrayList<>());
         // The earliest start is 1000000 ms, about 16.7 minutes, before now.
         tour.setStartEarliest(new Date(System.currentTimeMillis() - 1000000L));
         // Applied last, after stops and tasks are attached to the tour.
         disableTourStart(tour, listItems);
         return tour;
      } catch (Exception e) {
         Trace.e(TAG, "Unexpected Exception", e);
         return null;
      }
   }

   /**
    * Disables the tour end task as long as a stop is not finished.
    */
   public void disableTourTask(Task task, Tour tour, ArrayList<TourStop> stops) {
      // Disables on the first stop that is not COMPLETED, ERRORS or DELETED; an empty stop list
      // leaves the task enabled.
      for (TourStop stop : stops) {
         if (stop.getState() != TourStop.State.COMPLETED && stop.getState() != TourStop.State.ERRORS
               && stop.getState() != TourStop.State.DELETED) {
            task.setTaskDisabled(true);
            task.setTaskDisabledStrRes(R.string.ccg_completestops_note);
            return;
         }
      }
      task.setTaskDisabled(false);
      task.setTaskDisabledStrRes(0);
   }

   @Override
   protected String jobStateToText(String jobStateId) {
      // Delegates with null acks, so job state "5" then shows the plain state-5 label.
      return jobStateToText(jobStateId, null);
   }

   protected String jobStateToText(String jobStateId, FvDataList acks) {
      // Maps job state ids to labels: "10" reuses the location issue label, "15" and "16" the
      // generic done and aborted labels, and any unlisted id shows the "new" label. Only "5" uses
      // the acks.
      switch (jobStateId) {
         case "1":
            return mContext.getString(R.string.pistor_jobstate_1);
         case "5":
            return getPistorJobStateAck5(acks);
         case "6":
            return mContext.getString(R.string.pistor_jobstate_6);
         case "7":
            return mContext.getString(R.string.pistor_jobstate_7);
         case "8":
            return mContext.getString(R.string.pistor_jobstate_8);
         case "9":
            return mContext.getString(R.string.pistor_jobstate_9);
         case "10":
            return mContext.getString(R.string.pistor_location_issue);
         case "11":
            return mContext.getString(R.string.pistor_jobstate_11);
         case "12":
            return mContext.getString(R.string.pistor_jobstate_12);
         case "14":
            return mContext.getString(R.string.pistor_jobstate_14);
         case "15":
            return mContext.getString(R.string.done);
         case "16":
            return mContext.getString(R.string.tourstops_label_state_aborted);
         default:
            return mContext.getString(R.string.tourstops_label_state_new);
      }
   }

   /**
    * Job state 5 is shown as Pfand if the latest ack with state 5 carries Pfand data.
    */
   protected String getPistorJobStateAck5(FvDataList acks) {
      // Picks the state-5 ack with the latest parseable AckDateTime and reports Pfand when its
      // document has "171". Acks with unreadable dates are ignored, and with equal dates the
      // earlier entry stays, because only a strictly later date replaces it. Null acks or no
      // datable ack give the plain state-5 label.
      boolean latestIsPfand = false;
      if (acks != null) {
         FvDataList historyItems = acks.getItem("SubItems", FvDataList.class);
         if (historyItems != null) {
            Date latestDate = null;
            for (IFvData i : historyItems) {
               if (i instanceof FvDataList) {
                  FvDataList ackAppl = (FvDataList) i;
                  if (ackAppl.getValueAsString("ackState", "n/a").equals("5")) {
                     FvDataList ackDoc = ackAppl.getItem("DocAck", FvDataList.class);
                     Date ackDate = null;
                     try {
                        ackDate = DateTimeUtils.parseMachineReadableDateTime(ackAppl.getValueAsString("AckDateTime", ""));
                     } catch (Exception e) {}
                     if (ackDate != null && (latestDate == null || ackDate.getTime() > latestDate.getTime())) {
                        latestIsPfand = ackDoc.findItem("171") != null;
                        latestDate = ackDate;
                     }
                  }
               }
            }
         }
      }
      return mContext.getString(latestIsPfand ? R.string.pistor_pfandgebinde : R.string.pistor_jobstate_5);
   }

   /**
    * Merges alarm flags over all tours of the model: a flag is set if any tour sets it, so
    * [T,F,F,F,F] and [F,F,T,F,F] give [T,F,T,F,F]. Returns null for an empty model, a missing
    * model or when no tour reports a matching category. Only the first three of the five flags can
    * be set, since there are three category names.
    */
   @Override
   public boolean[] renderAlarmValidity(FvDataList fvData) {
      if (fvData.getValueAsString("EmptyModel", "false").equals("true")) {
         Trace.w(TAG, "renderAlarmValidity: empty model");
         return null;
      }
      FvDataList tours = fvData.findItem("ViewBindings/JobList/Model", FvDataList.class);
      if (tours == null) {
         Trace.e(TAG, "renderAlarmValidity: ViewBindings/JobList/Model not found");
         return null;
      }
      boolean[] validity = {false, false, false, false, false};
      boolean found = false;
      for (IFvData tourData : tours) {
         boolean[] tourValidity = checkTour(tourData);
         if (tourValidity != null) {
            for (int i = 0; i < 5; i++) {
               validity[i] |= tourValidity[i];
            }
            found = true;
         }
      }
      if (found) {
         return validity;
      }
      return null;
   }

   /**
    * Per-tour check over the stops in SubItems; only delivery stops that are neither at state 15
    * nor 16 and carry categories take part. Returns null when the entry is not a list, lacks
    * SubItems or no stop matched a category.
    */
   private boolean[] checkTour(IFvData tourData) {
      if (!(tourData instanceof FvDataList)) {
         Trace.e(TAG, "renderAlarmValidity: child of ViewBindings/JobList/Model is not a list");
         return null;
      }
      FvDataList stops = ((FvDataList) tourData).getItem("SubItems", FvDataList.class);
      if (stops == null) {
         Trace.e(TAG, "renderAlarmValidity: stop list not found");
         return null;
      }
      boolean[] validity = {false, false, false, false, false};
      boolean found = false;
      for (IFvData data : stops) {
         if (data instanceof FvDataList) {
            FvDataList stopData = (FvDataList) data;
            String jobStateId = stopData.getValueAsString("tpStateID", "");
            String jobtypId = stopData.getValueAsString("tpJobtypID", "");
            String alarmCategories = stopData.getValueAsString("tpAlarmCategories", "");
            // only delivery stops that are not finished count
            if (jobtypId.equals("63") && !jobStateId.equals("15") && !jobStateId.equals("16")
                  && !StringUtils.isEmpty(alarmCategories) && getAlarmValidityCategoryNames() != null) {
               // Each category is compared with the names list and sets the flag at its index, so
               // "TIEFKUEHL, CARE" sets flags 1 and 2; unknown names are ignored.
               String[] categories = alarmCategories.split("\\s*,\\s*");
               if (categories != null && categories.length > 0) {
                  for (String category : categories) {
                     for (int i = 0; i < getAlarmValidityCategoryNames().length; i++) {
                        if (category.equals(getAlarmValidityCategoryNames()[i])) {
                           validity[i] = true;
                           found = true;
                           break;
                        }
                     }
                  }
               }
            }
         }
      }
      if (found) {
         return validity;
      }
      return null;
   }

   @Override
   public String[] getAlarmValidityCategoryNames() {
      // The order matters: indexes 0 to 2 are the flag positions set by checkTour and line up with
      // the ref ids below.
      return new String[]{"FRISCHE", "TIEFKUEHL", "CARE"};
   }

   @Override
   public String[] getAlarmValidityCategoryRefIds() {
      // One ref id per category name, in the same order.
      return new String[]{"1", "2", "3"};
   }

   @Override
   public String getAlarmValidityViewName() {
      return "TourState";
   }

   /**
    * Sends the ack for each stop action: START 1, PAUSE 7, RESUME 8, COMPLETE 15 and
    * REPORT_PROBLEM 16, each with the app state the stop moves to; other actions send nothing. It
    * always returns the stop's tour id parsed as an integer.
    */
   private StopStatusChangeCallback mCustomStopStatusChangeCallback = new StopStatusChangeCallback() {
      @Override
      public int onStatusChange(final StopContext stopContext, final TourStop.Action action, final TransactionManager transactionManager, final IAppEventSender appEventSender) {
         // Stop id as decimal text, the key form of the task contexts and of the signature and
         // confirm maps.
         final String stopId = String.valueOf(stopContext.jobID);

         int ckkState = 0;
         if (action == TourStop.Action.START) {
            ckkState = 1;
            sendAllMissingAcks(stopId, String.valueOf(ckkState), null, TourStop.State.STARTED.name());
         } else
         if (action == TourStop.Action.PAUSE) {
            // has a running break task ?
            TaskContext breakTaskContext = mState.taskContexts.get(stopId + "/break");
            // A running break is closed first with its own completion state and an "autoclose"
            // note, so its end is acknowledged ahead of the pause ack; the coffee break is handled
            // the same way below.
            if (breakTaskContext != null && breakTaskContext.getTask() != null && breakTaskContext.getTask().getState() == Task.State.STARTED) {
               // then close the break task
               ckkState = breakTaskContext.ackCompleted;
               final FvDataList docAck = new FvDataList("Doc");
               docAck.insertItem(new FvDataString("179", "autoclose"));
               sendAllMissingAcks(stopId, Integer.toString(ckkState), docAck, TourStop.State.PAUSED.name());
            }
            // has a running coffee task ?
            TaskContext coffeeTaskContext = mState.taskContexts.get(stopId + "/coffee");
            if (coffeeTaskContext != null && coffeeTaskContext.getTask() != null && coffeeTaskContext.getTask().getState() == Task.State.STARTED) {
               // then close the coffee task
               ckkState = coffeeTaskContext.ackCompleted;
               final FvDataList docAck = new FvDataList("Doc");
               docAck.insertItem(new FvDataString("179", "autoclose"));
               sendAllMissingAcks(stopId, Integer.toString(ckkState), docAck, TourStop.State.PAUSED.name());
            }
            // The pause ack follows any autoclose acks, then a SetAppState_REQ message asks for
            // app state PAUSED for this job id.
            ckkState = 7;
            final FvDataList docAck = new FvDataList("Doc");
            docAck.insertItem(new FvDataString("179", "stop_paused"));
            sendAllMissingAcks(stopId, String.valueOf(ckkState), docAck, TourStop.State.PAUSED.name());

            ETFMessage msg = ETFMessage.subscribedMessage(0, new AppEvent("Orders", "Job", "SetAppState_REQ",
                  new FvDataList.Builder("List")
                        .insertString("Ctx", "Renderer")
                        .insertString("JobID", stopId)
                        .insertString("AppState", TourStop.State.PAUSED.name())
                        .toFvList()));
            Messaging.trigger(msg);
         } else
         if (action == TourStop.Action.RESUME) {
            // Resume sends ack 8 with a "stop_resumed" note and requests app state STARTED the
            // same way.
            ckkState = 8;
            final FvDataList docAck = new FvDataList("Doc");
            docAck.insertItem(new FvDataString("179", "stop_resumed"));
            sendAllMissingAcks(stopId, String.valueOf(ckkState), docAck, TourStop.State.STARTED.name());

            ETFMessage msg = ETFMessage.subscribedMessage(0, new AppEvent("Orders", "Job", "SetAppState_REQ",
                  new FvDataList.Builder("List")
                        .insertString("Ctx", "Renderer")
                        .insertString("JobID", stopId)
                        .insertString("AppState", TourStop.State.STARTED.name())
                        .toFvList()));
            Messaging.trigger(msg);
         } else
         if (action == TourStop.Action.COMPLETE) {
            // Completion takes the remembered document of the stop: signatures for deliveries,
            // confirmations for collections, none for other types, which hands a null checklist to
            // the formatter.
            ArrayList<ChecklistItem> checklist = null;
            // Unterschrift beim Empfänger !!
            if (stopContext.jobTypID == 63) {
               checklist = stopSignatureChecklists.get(stopId);
               // get signature
               if (checklist != null && checklist.size() > 0) {
                   for (final ChecklistItem item : checklist) {
                       // The signature picture is sent by its reference id and the item value
                       // replaced with the first returned URI, or "" when none comes back, before
                       // the document is formatted; only the first signature item is handled.
                       if (item.getUniqueId().endsWith("signature")) {
                           if (!TextUtils.isEmpty(item.getRefId())) {
                               IPictureMgr picmgr = (IPictureMgr)com.torlerel.rt.core.Runtime.getComponent("PicMgr");
                               if (picmgr != null) {
                                   List<String> fileUris = picmgr.sendPictures(item.getRefId());
                                   item.setValue(fileUris.isEmpty() ? "" : fileUris.get(0));
                               }
                           }
                           break;
                       }
                   }
               }

            } else
            if (stopContext.jobTypID == 64) {
               checklist = stopConfirmChecklists.get(stopId);
               if (checklist != null && checklist.size() > 0) {
                  // no picture
               }
            }

            // After the completion ack the timing component checks this stop.
            ckkState = 15;
            sendAllMissingAcks(stopId, String.valueOf(ckkState), mAckDocumentFormatter.createAckDocument(0, checklist, null, null), TourStop.State.COMPLETED.name());
            compCheckPistorAckTimings.checkTimingsForStopId(stopId);
         } else
         if (action == TourStop.Action.REPORT_PROBLEM) {
            // Problem reports send ack 16 with the stop's problem checklist and move the stop to
            // ERRORS.
            ArrayList<ChecklistItem> checklist = stopContext.getProblemChecklist();
            ckkState = 16;
            sendAllMissingAcks(stopId, String.valueOf(ckkState), mAckDocumentFormatter.createAckDocument(0, checklist, null, null), TourStop.State.ERRORS.name());
         }
         return Integer.valueOf(stopContext.tourID);
      }
   };

}
