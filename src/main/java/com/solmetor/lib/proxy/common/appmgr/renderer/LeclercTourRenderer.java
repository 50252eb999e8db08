package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.text.TextUtils;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;

import com.torlerel.android.comp.picmgr.IPictureMgr;
import com.torlerel.android.comp.picmgr.PicMetaMsgHelper;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.R;
import com.solmetor.lib.proxy.common.appmgr.DropdownChecklistItemHelper;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.IAppEventSender;
import com.torlerel.rt.core.msg.Messaging;
import com.torlerel.rt.core.transaction.TransactionManager;
import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.IFvData;
import com.solmetor.lib.proxy.common.appmgr.TourRenderer;
import com.solmetor.lib.proxy.common.couplingctrl.ICouplingCtrl;
import com.torlerel.rt.core.fvdata.FvDataException;
import com.solmetor.lib.proxy.common.appmgr.QueryUtilities;

import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.model.Attachment;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.ChecklistItem.ValueType;
import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.TourStop;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.ShipmentState;
import eu.ralvara.common.model.ShipmentStates;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.TaskResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Iterator;
import java.util.Set;
import java.util.HashSet;
import java.util.concurrent.Future;

/**
 * Extends the base tour renderer with its own formatters, callbacks and stop builders; mState,
 * mContext, mAckDocumentFormatter, mTaskStatusChangeCallback and sendAllMissingAcks come from the
 * base class. Instance state lives in departureInfos and shipmentInfos plus the shared mState
 * maps, so the render calls and the later callbacks for the same tour must go through the same
 * renderer instance.
 */
class LeclercTourRenderer extends CargoFleetTourRenderer
{
	private static final String TAG = "LeclercTourRenderer";
    /**
     * Maps two kinds of key to CSV tokens for the goods damage report. The first kind is checklist
     * ids in the form getCsvKeySubstring returns, such as goods_damage/gr_picture. The second is
     * raw item values, namely true, false and reason1 to reason6. Both kinds share one map, so the
     * formatter looks a value up first and keeps the raw text when the value is not a key.
     */
    private static final Map<String, String> GOODS_DMG_CSV_CONSTANTS = new HashMap<String, String>();
    /**
     * Maps bare departure-check item ids (the part after the last slash) to the tokens
     * parseCsvDataItem4DepCheck writes. Truck and trailer variants map to the same tokens, so the
     * two documents differ by their field 170 id and not by their keys. The map is filled once in
     * the static block and only read afterwards.
     */
    private static final Map<String, String> DEPARTURE_CHECK_CSV_CONSTANTS;
	/**
	 * Flush threshold for the shipment result text of the stop COMPLETE action. The length is
	 * checked after each entry is appended, so a chunk can pass 800 by at most one entry and its
	 * separator.
	 */
	private static final int MAXLEN_SHIPMENT_RESULTS = 800;
	/**
	 * Longest shipment id written into a result entry. Longer ids are cut to their first 64
	 * characters, which also bounds how far a chunk can go past MAXLEN_SHIPMENT_RESULTS.
	 */
	private static final int MAXLEN_SHIPMENT_ID = 64;

	/**
	 * Field 170 document ids for the tour-start acknowledgements: the truck and trailer checks,
	 * then their damage documents. The ids 18 and 19 are matched again as literals in
	 * getActualTourVehicle and getActualTourTrailer when the acknowledged documents come back in
	 * the tour history, so a change here needs the same change there.
	 */
	private static final String ID_DEPARTURE_CHECK_TRUCK = "18";
	private static final String ID_DEPARTURE_CHECK_TRAILER = "19";
	private static final String ID_DEPARTURE_CHECK_TRUCK_DMG = "28";
	private static final String ID_DEPARTURE_CHECK_TRAILER_DMG = "29";
    /**
     * Completed stop-info checklists keyed by the stop's job id as decimal text.
     * mDepInfoStatusChangeCallback puts an entry when the task completes, and createTaskStopInfo
     * shows the task as completed while an entry exists. The stop's COMPLETE action edits the
     * stored list in place, removing and inserting items, before formatting it.
     */
    private Map<String, ArrayList<ChecklistItem>> departureInfos = new HashMap<String, ArrayList<ChecklistItem>>();
    /**
     * Checklists of completed tasks keyed by task id, filled by mShipmentStatusChangeCallback
     * whenever a task bound to it completes.
     */
    private Map<String, ArrayList<ChecklistItem>> shipmentInfos = new HashMap<String, ArrayList<ChecklistItem>>();

	/**
	 * Builds the problem-report document for a stop from the checklist createProblemChecklist
	 * makes. The result is one Doc wrapped in a DocsList, with the chosen problem label in 170,
	 * the free-text comment in 171, the reason code in 172 and up to three photo reference ids in
	 * 174. When photos were sent, it also sends their metadata and adds the send time as
	 * extEventTime next to the Doc; the REPORT_PROBLEM handler uses that as the event time.
	 */
	private AckDocumentFormatter mAckDocProblemFormatter = new AckDocumentFormatter() {

		@Override
		public FvDataList createAckDocument(int tourId,
				ArrayList<ChecklistItem> taskItems,
				ArrayList<ChecklistItem> taskProblems, ArrayList<ChecklistItem> dpInfos, String taskRefId, String utc,
				String vehicleId, String driverId) {
			FvDataList ackDocsList = null;
			// Without problem items nothing is built and null is returned; the REPORT_PROBLEM
			// handler checks for null and then sends no acknowledgement.
			if ((taskProblems != null) && !(taskProblems.isEmpty())) {
				FvDataList problemDoc = new FvDataList("Doc");
				List<Attachment> attachments = null;
				String lc_shipment_problem_types = "";
				String lc_shipment_problem_comments = "";
				String lc_shipment_problem_reason = "";
				String lc_shipment_problem_photos = "";
				// Items of the same value type overwrite each other's results, so with two STRING
				// items only the later comment survives.
				for (ChecklistItem checklistItem : taskProblems) {
					if (checklistItem.getValueType() == ValueType.DROPDOWN) {
						// A dropdown value is a comma-separated list of option labels in which the
						// selected one ends with '*', the format createProblemChecklist writes.
						// For "A,B*,C" the loop yields "B". If no option is starred, the type
						// stays empty and so does the reason.
						String[] temp = checklistItem.getValue().split(",");
						for (String str : temp) {
							if (str.endsWith("*")) {
								lc_shipment_problem_types = str.substring(0,
										str.length() - 1);
							}
						}
						// The reason code is chosen by comparing the selected label with the
						// localized resource strings that also built the dropdown, so both sides
						// must read the same resources. A label that matches none of them leaves
						// field 172 empty.
						if(!StringUtils.isEmpty(lc_shipment_problem_types)) {
							if (lc_shipment_problem_types.equals(mContext.getString(R.string.lc_cutomer_not_found))) {
								lc_shipment_problem_reason = "671";
							} else if (lc_shipment_problem_types.equals(mContext.getString(R.string.lc_shipment_refused))) {
								lc_shipment_problem_reason = "672";
							} else if (lc_shipment_problem_types.equals(mContext.getString(R.string.lc_shipment_defective))) {
								lc_shipment_problem_reason = "655";
							} else if (lc_shipment_problem_types.equals(mContext.getString(R.string.lc_misc))) {
								lc_shipment_problem_reason = "699";
							}
						}
					} else if (checklistItem.getValueType() == ValueType.STRING) {
						lc_shipment_problem_comments = checklistItem
								.getValue();
					} else if (checklistItem.getValueType() == ValueType.PICTURE) {
						// Without a PicMgr component the photo field stays empty and no
						// attachments or metadata are produced.
						IPictureMgr picMgr = (IPictureMgr) Runtime.getComponent("PicMgr");
						if(picMgr != null){
							List<String> sentPictures = picMgr.sendPictures(checklistItem.getRefId());
							lc_shipment_problem_photos = "";
							// Only the first three reference ids go into field 174, joined by ';':
							// for [r1, r2, r3, r4] the text is "r1;r2;r3". The full list is still
							// passed on to the attachments.
							for (int i = 0; i < 3 && sentPictures.size() > i; ++i) {
								lc_shipment_problem_photos += ( i == 0 ? "" : ";") + sentPictures.get(i);
							}
							if (sentPictures.isEmpty()) {
								lc_shipment_problem_photos = "";
							}
							if (sentPictures.size() > 0) {
								// The existing attachment list is passed back in, so photos from
								// several picture items collect in one list that a single metadata
								// message then describes.
								attachments = PicMetaMsgHelper.buildAttachmentsFromRefIds(attachments, sentPictures, "Foto",
										Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
							}
						}
					}
				}
				// All four fields are always written, left empty where no item supplied them.
				problemDoc.insertItem(new FvDataString("170", lc_shipment_problem_types));
				problemDoc.insertItem(new FvDataString("171", lc_shipment_problem_comments));
				problemDoc.insertItem(new FvDataString("172", lc_shipment_problem_reason));
				problemDoc.insertItem(new FvDataString("174", lc_shipment_problem_photos));
				ackDocsList = new FvDataList("DocsList");
				ackDocsList.insertItem(problemDoc);
				if (attachments != null) {
					// Event time in whole seconds since the epoch, truncated by integer division:
					// 12345678 ms gives "12345". The same string goes into the metadata and into
					// extEventTime, so both carry one timestamp.
					String utcTime = Long.toString(new Date().getTime() / 1000);
					// The four caller-supplied strings are passed on unchanged and in the same
					// order; for a problem report they are the tour text, the stop item number,
					// null and "16".
					PicMetaMsgHelper.buildAndSendMetadata(taskRefId, utc, vehicleId, driverId,
							null, utcTime, attachments);
					ackDocsList.insertItem(new FvDataString("extEventTime", utcTime));
				}
			}
			return ackDocsList;
		}

	};

	/**
	 * Builds the truck part of the departure check when the tour-start task completes. Vehicle
	 * name, mileage, damage description and the photo item become separate fields. Every other
	 * admitted item becomes a "KEY:VALUE;" entry after the "#V2 " prefix in field 172. The
	 * DocsList holds a Doc, optionally a DmgDoc and an extEventTime, and the tour-start callback
	 * in createTour takes these apart by name.
	 */
	AckDocumentFormatter mAckDocumentFormatterTourStart_Truck = new AckDocumentFormatter() {
		private boolean includeItemInAckDoc(String id) {
			// Keeps ids that start with dc_ but not with dc_tr_. dc_trailer still passes, because
			// its sixth character is 'a' rather than '_', so the truck document carries the
			// trailer dropdown as an entry such as "AUFLIEGER:VORHANDEN;".
			return (id != null) && (id.startsWith("dc_")) && (!id.startsWith("dc_tr_"));
		}

		@Override
		public FvDataList createAckDocument(int tourId,
				ArrayList<ChecklistItem> taskItems,
				ArrayList<ChecklistItem> taskProblems, ArrayList<ChecklistItem> dpInfos, String taskRefId, String utc,
				String vehicleId, String driverId) {
			FvDataList ackDocument = null;
			if ((taskItems != null) && (!taskItems.isEmpty())) {
				String str = "#V2 ";
				String mileage = "";
				String vehicleName = "";
				String photos = "";
				String damages = "";
				for (ChecklistItem item : taskItems) {
					// The bare id is the text after the last '/', so an id ending in
					// "/dc_fs_reifen" yields "dc_fs_reifen", the key into
					// DEPARTURE_CHECK_CSV_CONSTANTS. Without a '/', lastIndexOf gives -1 and the
					// whole id is used.
					String id = item.getUniqueId().substring(item.getUniqueId().lastIndexOf("/") + 1);
					if (!includeItemInAckDoc(id)) {
						continue;
					}
					// The four special items are matched by suffix on the full id and routed to
					// their own fields. Every other admitted item, including the category
					// dropdowns and their BOOLEAN detail items, is appended through
					// parseCsvDataItem4DepCheck.
					if (item.getUniqueId().endsWith("dc_vehicleName")) {
						vehicleName = item.getValue();
					} else if (item.getUniqueId().endsWith("dc_mileageInKm")) {
						mileage = item.getValue();
					} else if (item.getUniqueId().endsWith("dc_fs_beschreibungBeschaedigung")) {
						damages = item.getValue();
					} else if (item.getUniqueId().endsWith("dc_photos")) {
						photos = item.getValue();
					} else {
						str += parseCsvDataItem4DepCheck(item, id);
					}
				}

				ackDocument = new FvDataList("DocsList");

				FvDataList depinfoList = new FvDataList("Doc");
				ackDocument.insertItem(depinfoList);
				if (mileage != null) {
					depinfoList.insertItem(new FvDataString("165", mileage));
				}
				// Field 165 holds the mileage, 170 the document id, 171 the vehicle name and 172
				// the CSV; the tour-start callback reads 171 back as the vehicle reference to
				// couple.
				depinfoList.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRUCK));
				depinfoList.insertItem(new FvDataString("171", vehicleName));
				depinfoList.insertItem(new FvDataString("172", str));
				// The photo item's value only serves as a flag here. The pictures themselves are
				// fetched by the fixed reference "dc_truck", the refId createTourStartChecklist
				// gives the truck photo item, so the two strings must stay equal.
				if (!StringUtils.isEmpty(photos)) {
					IPictureMgr picMgr = (IPictureMgr) Runtime.getComponent("PicMgr");
					String strPictures = "";
					List<String> sentPictures = picMgr.sendPictures("dc_truck");
					for (int i = 0; (i < 3) && (sentPictures.size() > i); i++) {
						strPictures += (i == 0 ? "" : ";") + sentPictures.get(i);
					}
					// Field 175 is added only when at least one reference id came back; up to
					// three are joined with ';'.
					if (!StringUtils.isEmpty(strPictures)) {
						depinfoList.insertItem(new FvDataString("175", strPictures));
					}
					if (sentPictures.size() > 0) {
						List<Attachment> attachments = PicMetaMsgHelper.buildAttachmentsFromRefIds(null, sentPictures, "DC Truck",
								Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
						if(attachments != null) {
							String utcTime = Long.toString(new Date().getTime() / 1000);
							PicMetaMsgHelper.buildAndSendMetadata(taskRefId, utc, vehicleId, driverId, null, utcTime, attachments);
							ackDocument.insertItem(new FvDataString("extEventTime", utcTime));
						}
					}
				}
				// A non-empty damage description produces a second document. A fresh reference
				// from getReferenceForMultiPartMacros goes into field 177 of both Doc and DmgDoc
				// so the receiver can pair them. The damage document repeats mileage and vehicle
				// name and carries the description in 172 under id 28.
				if (!StringUtils.isEmpty(damages)) {
					String dmgRef = getReferenceForMultiPartMacros();
					depinfoList.insertItem(new FvDataString("177", dmgRef));
					FvDataList damageList = new FvDataList("DmgDoc");
					ackDocument.insertItem(damageList);
					if (mileage != null) {
						damageList.insertItem(new FvDataString("165", mileage));
					}
					damageList.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRUCK_DMG));
					damageList.insertItem(new FvDataString("171", vehicleName));
					damageList.insertItem(new FvDataString("172", damages));
					damageList.insertItem(new FvDataString("177", dmgRef));
				}
			}
			return ackDocument;
		}
	};

	/**
	 * Builds the trailer part of the departure check from the same checklist. It returns null
	 * unless the dc_trailer dropdown has index 1 selected, so no trailer acknowledgement is sent
	 * when the trailer is marked unavailable, left unchosen or absent from the list. The result
	 * mirrors the truck document, with document ids 19 and 29, the trailer name in field 174 and
	 * photos fetched by "dc_trailer".
	 */
	AckDocumentFormatter mAckDocumentFormatterTourStart_Trailer = new AckDocumentFormatter() {
		private boolean includeItemInAckDoc(String id) {
			// Admits vehicle name and mileage, which the trailer document repeats, and every id
			// starting with dc_tr, which covers dc_trailer itself as well as all dc_tr_ items.
			return (id != null) && (id.equals("dc_vehicleName") || id.equals("dc_mileageInKm") || id.startsWith("dc_tr"));
		}

		@Override
		public FvDataList createAckDocument(int tourId,
				ArrayList<ChecklistItem> taskItems,
				ArrayList<ChecklistItem> taskProblems, ArrayList<ChecklistItem> dpInfos, String taskRefId, String utc,
				String vehicleId, String driverId) {
			if ((taskItems != null) && (!taskItems.isEmpty())) {
				String str = "#V2 ";
				String mileage = "";
				String photos = "";
				String vehicleName = "";
				String trailerName = "";
				String damages = "";
				boolean hasTrailer = false;
				for (ChecklistItem item : taskItems) {
					String id = item.getUniqueId().substring(item.getUniqueId().lastIndexOf("/") + 1);
					if (!includeItemInAckDoc(id)) {
						continue;
					}
					// Index 1 of the trailer dropdown is the option createTourStartChecklist
					// offers as available. Any other index returns null at once, even if trailer
					// items were already collected.
					if (id.equals("dc_trailer")) {
						hasTrailer = ChecklistItemHelper.getSelectedItemIdxFromDropdown(item) == 1;
						if (!hasTrailer) {
							return null;
						}
					} else if (item.getUniqueId().endsWith("dc_mileageInKm")) {
						mileage = item.getValue();
					} else if (id.equals("dc_vehicleName")) {
						vehicleName = item.getValue();
					} else if (id.equals("dc_tr_trailerName")) {
						trailerName = item.getValue();
					} else if (item.getUniqueId().endsWith("dc_tr_fs_beschreibungBeschaedigung")) {
						damages = item.getValue();
					} else if (item.getUniqueId().endsWith("dc_tr_photos")) {
						photos = item.getValue();
					} else {
						str += parseCsvDataItem4DepCheck(item, id);
					}
				}

				// hasTrailer is true here only if a dc_trailer item with index 1 was seen. A list
				// without a dc_trailer item ends in the null return below.
				if (hasTrailer) {
					FvDataList ackDocument = new FvDataList("DocsList");

					FvDataList depinfoList = new FvDataList("Doc");
					ackDocument.insertItem(depinfoList);
					if (mileage != null) {
						depinfoList.insertItem(new FvDataString("165", mileage));
					}
					depinfoList.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRAILER));
					depinfoList.insertItem(new FvDataString("171", vehicleName));
					depinfoList.insertItem(new FvDataString("172", str));
					// Field 174 holds the trailer name. The tour-start callback reads it as the
					// trailer to couple, and getActualTourTrailer compares it with the tour's
					// trailer when it comes back in the tour history.
					depinfoList.insertItem(new FvDataString("174", trailerName));
					if (!StringUtils.isEmpty(photos)) {
						IPictureMgr picMgr = (IPictureMgr) Runtime.getComponent("PicMgr");
						String strPictures = "";
						// Fixed reference that matches the refId createTourStartChecklist gives
						// the trailer photo item, and the one it deletes pictures for when no
						// trailer is selected.
						List<String> sentPictures = picMgr.sendPictures("dc_trailer");
						for (int i = 0; (i < 3) && (sentPictures.size() > i); i++) {
							strPictures += (i == 0 ? "" : ";") + sentPictures.get(i);
						}
						if (!StringUtils.isEmpty(strPictures)) {
							depinfoList.insertItem(new FvDataString("175", strPictures));
						}
						if (sentPictures.size() > 0) {
							List<Attachment> attachments = PicMetaMsgHelper.buildAttachmentsFromRefIds(null, sentPictures, "DC Trailer",
									Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
							if(attachments != null) {
								String utcTime = Long.toString(new Date().getTime() / 1000);
								PicMetaMsgHelper.buildAndSendMetadata(taskRefId, utc, vehicleId, driverId, null, utcTime, attachments);
								ackDocument.insertItem(new FvDataString("extEventTime", utcTime));
							}
						}
					}
					if (!StringUtils.isEmpty(damages)) {
						String dmgRef = getReferenceForMultiPartMacros();
						depinfoList.insertItem(new FvDataString("177", dmgRef));
						FvDataList damageList = new FvDataList("DmgDoc");
						ackDocument.insertItem(damageList);
						if (mileage != null) {
							damageList.insertItem(new FvDataString("165", mileage));
						}
						damageList.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRAILER_DMG));
						damageList.insertItem(new FvDataString("171", vehicleName));
						damageList.insertItem(new FvDataString("172", damages));
						damageList.insertItem(new FvDataString("174", trailerName));
						damageList.insertItem(new FvDataString("177", dmgRef));
					}
					return ackDocument;
				}
			}
			return null;
		}
	};

	/**
	 * Builds the goods damage report from the checklist createTaskContextGoodsDamageReport
	 * creates. Each item becomes a "KEY:VALUE;" entry after "#V2 ": a signature records the first
	 * sent reference id, a picture item the number of pictures sent, and any other item its mapped
	 * or raw value. taskItems is iterated without a null check, so callers must pass a list. Field
	 * 177 gets the reference prefix shared by the picture and signature items.
	 */
	AckDocumentFormatter mAckDocumentFormatterGoodsDmgReport = new AckDocumentFormatter() {
		@Override
		public FvDataList createAckDocument(int tourId,
				ArrayList<ChecklistItem> taskItems,
				ArrayList<ChecklistItem> taskProblems, ArrayList<ChecklistItem> dpInfos, String taskRefId, String utc,
				String vehicleId, String driverId) {
			IPictureMgr picMgr = (IPictureMgr) Runtime.getComponent("PicMgr");
			String str = "#V2 ";
			String shipmentRef = "";
			List<Attachment> attachments = null;
			for (ChecklistItem item : taskItems) {
				switch (item.getValueType()) {
					case SIGNATURE:
						// The report reference comes from the first signature or picture item
						// reached. Its refId is the generated prefix plus "_sig" or "_pho", and
						// extractReference cuts it back at the first underscore.
						if (TextUtils.isEmpty(shipmentRef)) {
							shipmentRef = extractReference(item.getRefId());
						}
						String signatureVal = "";
						// Without a PicMgr the signature and picture items add no entry at all,
						// not even an empty one.
						if (picMgr != null) {
							List<String> pictures = picMgr.sendPictures(item.getRefId());
							// Only the first reference id returned for the signature is written;
							// an empty list gives an empty value, as in "UNTERSCHRIFT:;".
							signatureVal = pictures.isEmpty() ? "" : pictures.get(0);
							// The key lookup uses the unique id after its first '/': an id such as
							// "7/goods_damage/gr_signature" gives "goods_damage/gr_signature" and
							// the token UNTERSCHRIFT. Without a match, the item's display name is
							// used instead, after cleanAndShortenTitle.
							String csvConstant = GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(item
									.getUniqueId()));
							if (csvConstant == null) {
								csvConstant = item.getName();
							}
							str += cleanAndShortenTitle(csvConstant) + ":" + signatureVal + ";";
							if (pictures.size() > 0) {
								attachments = PicMetaMsgHelper.buildAttachmentsFromRefIds(attachments, pictures, csvConstant,
										Attachment.attachmentType.signature, Attachment.attachmentFileType.png);
							}
						}
						break;
					case PICTURE:
						if (TextUtils.isEmpty(shipmentRef)) {
							shipmentRef = extractReference(item.getRefId());
						}
						if (picMgr != null) {
							List<String> pictures = picMgr.sendPictures(item.getRefId());
							int numPix = pictures.size();
							String csvConstant = GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(item
									.getUniqueId()));
							if (csvConstant == null) {
								csvConstant = item.getName();
							}
							// Pictures record only their count, so two photos give "FOTO:2;"; the
							// reference ids travel in the attachments.
							str += cleanAndShortenTitle(csvConstant) + ":" + numPix + ";";
							if (pictures.size() > 0) {
								attachments = PicMetaMsgHelper.buildAttachmentsFromRefIds(attachments, pictures, csvConstant,
										Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
							}
						}
						break;
					default:
						// Covers every other value type, including DATE_TIME, STRING and BOOLEAN
						// items; a null value becomes an empty string.
						String val = (item.getValue() != null) ? item.getValue() : "";
						if (item.getValueType() == ValueType.DROPDOWN) {
							// The dropdown's selected label is turned into a neutral reasonN key
							// by comparing it with the same resources the dropdown was built from,
							// so the CSV does not depend on the display language. The unchosen
							// first option is not mapped and passes through as its label.
							DropdownChecklistItemHelper dd = new DropdownChecklistItemHelper(item.getValue());
							val = dd.getSelectedItemValue(mContext);
							if (val.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_4))) {
								val = "reason1";
							} else if (val.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_6))) {
								val = "reason2";
							} else if (val.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_10))) {
								val = "reason3";
							} else if (val.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_11))) {
								val = "reason4";
							} else if (val.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_12))) {
								val = "reason5";
							} else if (val.equals(mContext.getString(R.string.drvtask_lc_dr_cause_of_loss_9))) {
								val = "reason6";
							}
						}
						// A value found in the map is replaced by its token; otherwise the raw
						// value is kept. A BOOLEAN damage_reported_on_delivery_note item with
						// "true" gives "LIEFERSCHEIN_VERM:TRUE;", and a cause dropdown mapped to
						// reason2 gives "SCHADEN:BELADEN;".
						if (GOODS_DMG_CSV_CONSTANTS.get(val) != null) {
							str += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(item
									.getUniqueId()))
									+ ":" + GOODS_DMG_CSV_CONSTANTS.get(val) + ";";
						} else {
							str += GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(item
									.getUniqueId()))
									+ ":" + val + ";";
						}
				}
			}
			// The report is always produced, even for an empty list. It holds one Doc with fields
			// 170, 172 and 177, plus extEventTime at DocsList level when attachments were built;
			// the goods damage callback sends only the Doc.
			FvDataList ackDocument = new FvDataList("DocsList");
			FvDataList fvItem = new FvDataList("Doc");
			ackDocument.insertItem(fvItem);
			if (attachments != null) {
				String utcTime = Long.toString(new Date().getTime() / 1000);
				PicMetaMsgHelper.buildAndSendMetadata(taskRefId, utc, vehicleId, driverId, null, utcTime, attachments);
				ackDocument.insertItem(new FvDataString("extEventTime", utcTime));
			}
			fvItem.insertItem(new FvDataString("170", String
					.valueOf(25)));
			fvItem.insertItem(new FvDataString("172", str));
			fvItem.insertItem(new FvDataString("177", shipmentRef));
			return ackDocument;
		}
	};

	/**
	 * Builds the load-carrier document for the transport task through the four-argument overload.
	 * Each LHM_UP_DWN item with a value contributes "id,up,down" to one comma-joined text in field
	 * 170, with an empty count written as 0. Unlike the other formatters, it returns the Doc
	 * itself and not a DocsList wrapper.
	 */
	AckDocumentFormatter mAckDocumentFormatterLeclercLHM = new AckDocumentFormatter() {

		@Override
		public FvDataList createAckDocument(int tourId,
				ArrayList<ChecklistItem> taskItems,
				ArrayList<ChecklistItem> taskProblems, ArrayList<ChecklistItem> dpInfos) {
			FvDataList ackDocsList = null;
			if ((taskItems != null) && !(taskItems.isEmpty())) {
				FvDataList problemDoc = new FvDataList("Doc");
				String strList = "";
				for (ChecklistItem checklistItem : taskItems) {
					if (checklistItem.getValueType() == ValueType.LHM_UP_DWN) {
						// Items with both counts empty are left out entirely.
						if (!StringUtils.isEmpty(checklistItem.getValue()) || !StringUtils.isEmpty(checklistItem.getValue2())) {
							// Example with the items from createTransportChecklist: EUR with value
							// "2" and no value2, then ROLL with "1" and "3", gives
							// "EUR,2,0,ROLL,1,3". The comma before every id after the first comes
							// from the empty check on strList.
							strList += (StringUtils.isEmpty(strList) ? "" : ",") + getLeclercLhmAckIdFromUniqueId(checklistItem.getUniqueId()) + ",";
							strList += StringUtils.isEmpty(checklistItem.getValue()) ? "0" : checklistItem.getValue();
							strList += ",";
							strList += StringUtils.isEmpty(checklistItem.getValue2()) ? "0" : checklistItem.getValue2();
						}
					}
				}
				problemDoc.insertItem(new FvDataString("170", strList));
				ackDocsList = problemDoc;
			}
			return ackDocsList;
		}

	};

	/**
	 * Bound to every stop-info task by createTaskStopInfo. On completion it stores the task's
	 * final checklist in departureInfos, where the stop's COMPLETE action later picks it up; it
	 * sends no acknowledgement itself. The return value is the id of the tour the task belongs to.
	 */
	private TaskStatusChangeCallback mDepInfoStatusChangeCallback = new TaskStatusChangeCallback() {
		@Override
		public int onStatusChange(TaskContext taskContext, int status) {
			ArrayList<ChecklistItem> finalTaskResults = taskContext.getTask().getChecklist();

			// status 3: task done
			if (status == Task.State.COMPLETED) {
				// Keyed by the job id as decimal text, which must equal the stop id string that
				// createTaskStopInfo and the COMPLETE handler use for their lookups.
				departureInfos.put(String.valueOf(taskContext.jobID), finalTaskResults);
			}

			if (!taskContext.isTourTask) {
				// Stop tasks resolve their tour through the stop context the stop builders
				// registered under this job id, so that context must exist.
				return Integer.valueOf(mState.stopContexts.get(String.valueOf(taskContext.jobID)).tourID);
			} else {
				return (int)taskContext.jobID;
			}
		}
	};

    /**
     * Fills both lookup tables once when the class is loaded; the maps are not changed afterwards.
     */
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

        // These keys are raw values rather than ids. They let BOOLEAN values and the reasonN keys
        // produced by the cause dropdown mapping be turned into tokens in the goods damage
        // formatter.
        GOODS_DMG_CSV_CONSTANTS.put("true", "TRUE");
        GOODS_DMG_CSV_CONSTANTS.put("false", "FALSE");

        GOODS_DMG_CSV_CONSTANTS.put("reason1", "ENTLADEN");
        GOODS_DMG_CSV_CONSTANTS.put("reason2", "BELADEN");
        GOODS_DMG_CSV_CONSTANTS.put("reason3", "WAEHREND_FAHRT");
        GOODS_DMG_CSV_CONSTANTS.put("reason4", "TEMPERATUR");
        GOODS_DMG_CSV_CONSTANTS.put("reason5", "FEUCHT_NASS");
        GOODS_DMG_CSV_CONSTANTS.put("reason6", "ANDERE");

        // Keys are the bare ids after the last '/'. For an id not listed here,
        // parseCsvDataItem4DepCheck falls back to the item's display name.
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
     * Stores the checklist of a completed task in shipmentInfos keyed by task id. It returns the
     * tour id: jobID for tour tasks, otherwise the tour id found through the stop context.
     */
    private TaskStatusChangeCallback mShipmentStatusChangeCallback = new TaskStatusChangeCallback() {

        @Override
        public int onStatusChange(TaskContext tc, int status) {
            String id = tc.getTaskId();
            if(status == Task.State.COMPLETED)
            {
                ArrayList<ChecklistItem> checklist = tc.getChecklist();
                shipmentInfos.put(id, checklist);
            }
            if(tc.isTourTask){
                return (int)tc.jobID;
            }
            String selectionID = String.valueOf(mState.stopContexts.get(String.valueOf(tc.jobID)).tourID);
            return Integer.valueOf(selectionID);
        }
    };

    /**
     * Handles the stop-level actions for every stop built by the job type 20 to 23 builders. START
     * sends acknowledgement 1. COMPLETE sends 15 plus chunked 13s. PAUSE and RESUME only request
     * an app-state change. REPORT_PROBLEM sends a 16 built by mAckDocProblemFormatter. Every path
     * returns the stop's tour id.
     */
    private StopStatusChangeCallback mCustomStopStatusChangeCallback = new StopStatusChangeCallback() {
        @Override
        public int onStatusChange(StopContext sc, TourStop.Action action, TransactionManager transactionManager, IAppEventSender sender) {
            // Job id as decimal text, the key used for departureInfos and for the
            // acknowledgements.
            String jobId = String.valueOf(sc.jobID);

            if (action == TourStop.Action.START) {
                sendAllMissingAcks(jobId, "1", null,
                        TourStop.State.STARTED.name());
            }
            else if (action == TourStop.Action.PAUSE)
            {
                // Pausing sends no acknowledgement. It only asks, through a SetAppState_REQ event,
                // for this job's stored app state to become PAUSED; RESUME below sends the same
                // event with STARTED.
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
                // The stop-info checklist stored when the dep_info task completed. It is null if
                // that task never completed; the whole block below is then skipped and the base
                // formatter receives null.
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
                    // Each helper removes the first item whose id ends with the given suffix and
                    // returns that item's value or refId, so these items never reach the
                    // acknowledgement 15 document. The suffixes pick the intended items, since no
                    // other stop-info id ends with "cb_depo" and cb_depoCheck ends differently.
                    String depositBox = getValueAndRemoveItemFromChecklist(checkList, "cb_depo");
                    depositBoxChecked = "true".equals(depositBox);
                    // Called only to remove the item; the returned value is discarded, as for
                    // signedhc and cb_oversized below.
                    getValueAndRemoveItemFromChecklist(checkList, "cb_depoCheck");

                    depositNumberText = getValueAndRemoveItemFromChecklist(checkList, "note_depo");

                    // For PICTURE and SIGNATURE items the refId, not the value, is what the
                    // picture manager is queried with below.
                    checkPhotoRefId = getRefIdAndRemoveItemFromChecklist(checkList, "photo_depo");

                    signature = getRefIdAndRemoveItemFromChecklist(checkList, "signature");

                    getValueAndRemoveItemFromChecklist(checkList, "signedhc");

                    getValueAndRemoveItemFromChecklist(checkList, "cb_oversized");

                    if (sc.getStop() != null) {
                        // Collect and deliver stops are told apart by their display type, which
                        // the stop builders set from the same resource string.
                        boolean isCollectJob = mContext.getString(R.string.job_collect).equals(sc.getStop().getStopType());

                        List<Consignment> consignments = sc.getStop().getConsignments();
                        String shipmentResults = "";
                        boolean bFirst = true;
                        if (consignments != null && consignments.size() > 0) {
                            for (Consignment cons : consignments) {
                                List<Shipment> shipments = cons.getShipments();
                                if (shipments != null && shipments.size() > 0) {
                                    for (Shipment ship : shipments) {
                                        int status = ship.getStatus();
                                        // A shipment the driver never touched still has status 0.
                                        // It is reported with its stop kind's default state, 530
                                        // for collect stops and 600 for deliver stops, the same
                                        // values the stop builders register as the first non-open
                                        // state.
                                        if (status == 0)
                                            status = isCollectJob ? 530 : 600;

                                        // Derives the id written to the acknowledgement from
                                        // SendungNr1.
                                        String statusId = ship.getSendungNr1();
                                        if(!StringUtils.isEmpty(statusId)) {
                                            // Shipments added by barcode are recognised by the
                                            // product name "addship" and an id ending in "_bc_"
                                            // plus their barcode. They are reported as "BC_" plus
                                            // the barcode, so barcode 999 gives "BC_999", and
                                            // those with status 540 are skipped entirely.
                                            if ("addship".equals(ship.getProductName()) && ship.getSendungNr1().endsWith("_bc_" + ship.getProductBarcode())) {
                                                if (ship.getStatus() == 540) {
                                                    // These addships will not be ACKED
                                                    continue;
                                                } else {
                                                    statusId = "BC_" + ship.getProductBarcode();
                                                }
                                            } else {
                                                // Otherwise only the text after the first '.' is
                                                // kept: "ABC.123" gives "123". A '.' at position 0
                                                // gives ix 0, so ".123" is kept whole.
                                                int ix = ship.getSendungNr1().indexOf(".");
                                                if (ix > 0) {
                                                    statusId = ship.getSendungNr1().substring(ix + 1);
                                                } else {
                                                    statusId = ship.getSendungNr1();
                                                }
                                            }
                                        } else {
                                            // A shipment without SendungNr1 is still reported,
                                            // under a placeholder id, so every shipment listed
                                            // gets an entry.
                                            statusId = "ErrorNoId";
                                        }
                                        if (statusId.length() > MAXLEN_SHIPMENT_ID){
                                            statusId = statusId.substring(0,MAXLEN_SHIPMENT_ID); // cut it off
                                        }
                                        // Entries are "id;status" joined by '#', e.g.
                                        // "123;600#BC_999;530"; bFirst suppresses the separator at
                                        // the start of each chunk.
                                        shipmentResults += (bFirst? "" : "#") + statusId + ";" + Integer.toString(status);
                                        // When the buffer reaches 800 characters it goes out as
                                        // acknowledgement 13, with the text in field 170 and a
                                        // chunk number starting at 0 in 171. With 200 entries of
                                        // 10 characters, a chunk reaches 802 after 73 entries (10
                                        // + 72 × 11). Chunks therefore close after entries 73 and
                                        // 146, and the last 54 are sent after the loop, numbered
                                        // 0, 1 and 2.
                                        if(shipmentResults.length() >= MAXLEN_SHIPMENT_RESULTS) { // Send an ACK13 once the buffer reaches 800 characters.
                                            FvDataList fvDoc = new FvDataList("Doc")
                                                    .insertItem(new FvDataString("170", shipmentResults))
                                                    .insertItem(new FvDataString("171", Integer.toString(shipmentNumber)));
                                            sendAllMissingAcks(jobId, "13", fvDoc, TourStop.State.STARTED.name());

                                            // The buffer, the separator flag and the chunk counter
                                            // restart for the next chunk.
                                            bFirst = true;
                                            shipmentResults = "";
                                            shipmentNumber += 1;
                                        } else {

                                            bFirst = false;
                                        }
                                    }
                                }
                            }
                        }

                        // Sends whatever is left as a final chunk. An empty remainder sends
                        // nothing, so the count stays 0 when the stop has no shipments.
                        if(shipmentResults.length() > 0) { // Send the remaining entries as a last ACK13.
                            FvDataList fvDoc = new FvDataList("Doc")
                                    .insertItem(new FvDataString("170", shipmentResults))
                                    .insertItem(new FvDataString("171",Integer.toString(shipmentNumber)));
                            sendAllMissingAcks(jobId, "13", fvDoc, TourStop.State.STARTED.name());

                            shipmentNumber += 1;
                        }

                    }
                    // The number of chunks sent is reported inside the acknowledgement 15
                    // document; with three chunks the value is "3". Inserting at 1, 2 and 3 relies
                    // on the customer item staying at position 0, which holds because
                    // createStopInfoCheckList puts it first and nothing above removes it.
                    checkList.add(1, ChecklistItem.createDummy("num_ack13", 0, "num_ack13", ChecklistItem.ValueType.STRING, Integer.toString(shipmentNumber), false));
                    checkList.add(2, ChecklistItem.createDummy("errorcode", 0, "ec_success", ChecklistItem.ValueType.STRING, "600", false)); // always successful

                    // Placeholder inserted at index 3. Its value is filled below with the photo or
                    // signature reference ids, or stays null when nothing was sent.
                    ChecklistItem refIdItem = ChecklistItem.createDummy("refids_send", 2, "refids", ChecklistItem.ValueType.STRING, null, false);

                    //Load Pictures if available
                    IPictureMgr pictureMgr = (IPictureMgr) com.torlerel.rt.core.Runtime.getComponent("PicMgr");

                    List<String> pictureRefIds = null;

                    // Deposit stops send the deposit photos and all others the signature. The ref
                    // ids come from the items removed above and are null if the item was missing.
                    if (pictureMgr != null) {
                        if (depositBoxChecked) {
                            pictureRefIds = pictureMgr.sendPictures(checkPhotoRefId);
                        } else {
                            pictureRefIds = pictureMgr.sendPictures(signature);
                        }

                        if (depositBoxChecked) {
                            // Up to three deposit photo ids are joined with ';', as in "p1;p2;p3";
                            // all of them become attachments labelled DEPONIERT.
                            int maxNumberOfPictures = 3;
                            String refIds = "";
                            for (int i = 0; i < maxNumberOfPictures && pictureRefIds.size() > i; i++) {
                                refIds = refIds + (i > 0 ? ";" : "") + pictureRefIds.get(i);
                            }
                            refIdItem.setValue(pictureRefIds.isEmpty() ? "" : refIds);

                            if (pictureRefIds.size() > 0) {
                                attachments = PicMetaMsgHelper.buildAttachmentsFromRefIds(null, pictureRefIds, "DEPONIERT", Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
                            }
                        } else {
                            // For a signature only the first reference id is written, while all
                            // returned ids are attached as PNG signatures labelled SIGNED.
                            if (pictureRefIds.size() > 0) {
                                refIdItem.setValue(pictureRefIds.isEmpty() ? "" : pictureRefIds.get(0));
                                attachments = PicMetaMsgHelper.buildAttachmentsFromRefIds(null, pictureRefIds, "SIGNED", Attachment.attachmentType.signature, Attachment.attachmentFileType.png);
                            }
                        }
                    }

                    checkList.add(3, refIdItem);

                    boolean found = false;
                    // cb_oversized was removed above, so the item that matches the suffix
                    // "oversized" is txt_oversized, which exists only when the oversized box was
                    // ticked. Its multi-line text is flattened by turning each newline into ';'.
                    for (ChecklistItem item : checkList) {
                        if (item.getUniqueId().endsWith("oversized")) {
                            found = true;
                            item.setValue(item.getValue().replace("\n", ";"));
                            break;
                        }
                    }
                    // With no oversized text, an empty oversized entry is appended so the document
                    // always contains one.
                    if (!found) {

                        oversizedSend = "";
                        checkList.add(ChecklistItem.createDummy("oversized_send", 0, "oversized", ChecklistItem.ValueType.STRING, oversizedSend, false));
                    }

                    // The deposit flag carries the driver's deposit note after a ';', e.g.
                    // "DEPONIERT;Garage", or is just SIGNED for a signed delivery.
                    depositFlag = depositBoxChecked ? "DEPONIERT;" + depositNumberText : "SIGNED";
                    checkList.add(ChecklistItem.createDummy("depo_flag_send", 0, "depo_flag", ChecklistItem.ValueType.STRING, depositFlag, false));

                    // Picture metadata is sent only when attachments exist. date is then the send
                    // time in seconds and goes out with acknowledgement 15, so both share one
                    // timestamp. Tour text and stop item number fall back to "n/a" when their
                    // context or stop is missing.
                    if (attachments != null) {
                        date = Long.toString((new Date()).getTime() / 1000L);
                        TourContext tourContext = mState.tourContexts.get(sc.tourID);

                        String tourID = tourContext != null ? tourContext.tourIdText : "n/a";
                        String stopID = sc.getStop() != null ? sc.getStop().getItemNo() : "n/a";
                        PicMetaMsgHelper.buildAndSendMetadata(tourID, stopID, null, "15", null, date, attachments);
                    }
                }

                // Formats the edited checklist with the base-class formatter; checkList is null
                // when no completed stop-info exists for this job.
                FvDataList doc15 = mAckDocumentFormatter.createAckDocument(0, checkList, null, null);
                sendAllMissingAcks(jobId, "15", doc15, TourStop.State.COMPLETED.name(), date);
            }
            else if (action == TourStop.Action.REPORT_PROBLEM)
            {
                // Problem reports use the stop's problem checklist from createProblemChecklist.
                // Only the inner Doc is sent, with the photo send time as event time when photos
                // went out, and nothing is sent if the formatter returns null.
                ArrayList<ChecklistItem> checkList = sc.getProblemChecklist();
                TourContext tourContext = mState.tourContexts.get(sc.tourID);

                String tourID = tourContext != null ? tourContext.tourIdText : "n/a";
                String stopID = sc.getStop() != null? sc.getStop().getItemNo() : "n/a";
                FvDataList doc16 = mAckDocProblemFormatter.createAckDocument(0, null, checkList, null, tourID, stopID, null, "16");
                if (doc16 != null) {
                    // Extract Time of Event for correct sorting of the ACK
                    FvDataString eventTime = doc16.findItem("extEventTime", FvDataString.class);

                    sendAllMissingAcks(jobId, "16", doc16.findItem("Doc", FvDataList.class), TourStop.State.ERRORS.name(), (eventTime != null)?eventTime.getValue():null);
                }
            }
            // The tour id is returned for every action, including those that send nothing.
            return Integer.valueOf(sc.tourID);
        }
    };
    private static final String LOGTAG = "LeclercTourRenderer";
    /**
     * Catalog item type written into the job container built by getJobContainerShipment.
     */
    private static final String CATTYP_JOB_PARTIAL = "Job_Partial";

    /**
     * Returns the part after the first '/', used as the key into GOODS_DMG_CSV_CONSTANTS. For
     * "7/goods_damage/gr_picture" slashPos is 2 and the result is "goods_damage/gr_picture". No
     * slash, a trailing slash or null all give "".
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

    /**
     * Wraps a result document into a JobContainer: a catalog entry of type Job_Partial plus one
     * JobItem with the same unique id, whose Doc holds every entry of dataListOut. Item number and
     * scan code come from fields 165 and 174 of dataListOut and default to empty strings. The
     * DocContext copies OrderId, ApplId and GATSCtx from the incoming list.
     */
    @Override
    public FvDataList getJobContainerShipment(FvDataList fvDataListIn, long jobId, String refItemNo, FvDataList dataListOut, String jobItemId)
    {
        String jobName = dataListOut.getValueAsString("174", "");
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


    /**
     * Maps the placeholder tour id "-1" to the job view and every other id to the tour view.
     * createTour compares the incoming ViewName with these same results to choose its branch.
     */
    @Override
    public String getTourViewName(String tourId)
    {
        switch (tourId)
        {
            case "-1":
                return "JobModel";

            default:

                return "TourModel_Lc";
        }
    }

    /**
     * Turns tour view data into a Tour. The job view yields an empty pseudo-tour with id -1, and
     * the tour view reads the first model item as the tour and its SubItems as stops. For real
     * tours it registers a TourContext, then adds the tour-start task with the departure check
     * when the state is OPEN, or a tour-end task for any state other than REJECTED. An exception
     * that escapes the inner handlers is logged and null is returned.
     */
    @Override
    public Tour createTour(FvDataList lTour, ArrayList<ListItem> listItems)
    {
        try {
            Tour localTour = new Tour();

            String vrbTyp = lTour.getValueAsString("ViewName", "");
            boolean emptyModel = lTour.getValueAsString("EmptyModel", "false").equals("true") ;

            // Starts as the job model list. In the tour branch it is replaced by the tour item's
            // SubItems; for an unknown view it is set to null so no stops are built.
            FvDataList lJobList = lTour.findItem("ViewBindings/JobList/Model", FvDataList.class);
            FvDataList lAckHist;
            // A missing ack history is replaced with an empty list, so the per-stop lookups by
            // feature simply return null.
            try {
                lAckHist = lTour.findItemOrThrow("ViewBindings/History/AckHistory", FvDataList.class);
            }
            catch (Exception e) {
                lAckHist = new FvDataList("Empty");
            }
            FvDataList lTourAckHist;
            // The tour-level ack history feeds getActualTourVehicle and getActualTourTrailer;
            // missing data again becomes an empty list.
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

            // The job view builds the pseudo-tour with id -1, no item number and emptyTour set,
            // which later skips TourContext and task creation.
            if (vrbTyp.equals(getTourViewName("-1")))
            {
                localTour.setUniqueId("-1");
                localTour.setTourItemNo("");
                localTour.setName(mContext.getString(R.string.jobs));
                emptyTour = true;
            }
            else if (vrbTyp.equals("TourModel_Lc"))
            {
                // An empty tour model means the requested tour is not available, so null is
                // returned without building anything.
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
                    // Item 0 must be a list. Its feature becomes the tour id, which later goes
                    // through Integer.valueOf for the TourContext, so it must be numeric. A
                    // failure before the SubItems are read is only logged and leaves lJobList
                    // null, producing a tour without stops.
                    FvDataList tourItem = (FvDataList) tourModel.getItemAt(0);
                    localTour.setUniqueId(tourItem.getFeature());
                    localTour.setName(createTourName(tourItem, "DocTour", "tourItemNo"));
                    localTour.setTourItemNo(tourItem.getValueAsString("tourItemNo", ""));

                    // The app state defaults to OPEN. Its name is later passed to
                    // TourAppState.valueOf, so an unknown name makes the outer handler return
                    // null.
                    tourAppStateName = tourItem.getValueAsString("tourAppState", tourAppStateName);
                    lJobList = tourItem.getItem("SubItems", FvDataList.class);
                    try
                    {
                        // A non-numeric state id is logged and the ack state stays 0.
                        tourStateId = Integer.valueOf(tourItem.getValueAsString("tourStateID", "0"));
                    }
                    catch (Exception e)
                    {
                        Trace.e(LOGTAG, "Could not get tour state", e);
                    }
                    try
                    {
                        // An unparsable start time is logged, and both planned times stay null.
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
                        // DocTour fields 27_1 and 27_2 are read as the tour's vehicle and trailer.
                        // Fields 27_3 to 27_5 are extra lines, and the full info text is built
                        // only when at least one of them is present.
                        String tourTrailer = tourItem.findValueAsString("DocTour/27_2", "");

                        String truck = tourItem.findValueAsString("DocTour/27_3", "");
                        String truckTrailer = tourItem.findValueAsString("DocTour/27_4", "");
                        String empty = tourItem.findValueAsString("DocTour/27_5", "");
                        // Non-empty parts are joined with newlines in a fixed order: vehicle "V1",
                        // no trailer and truck "T2" give "V1\nT2". If 27_3 to 27_5 are all empty,
                        // the full text is "" even when vehicle and trailer are known.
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
                        // The info texts show vehicle and trailer as confirmed by the tour
                        // acknowledgement history, with a changed marker when they differ. vehicle
                        // and trailer keep the tour's own values and seed the departure-check
                        // checklist.
                        localTour.setInfoText1StringRes(R.string.leclerc_info1_label_fzg);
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
                // Any other view name builds no stops.
                lJobList = null;
            }

            ArrayList<Task> tasks = new ArrayList<>();
            ArrayList<TourStop> stops = new ArrayList<>();
            int currentSortOrder = 1;
            // Only list items become stops. Each stop takes its ack history entry by feature, and
            // the sort order advances only for stops actually created, so skipped or failing items
            // leave no gaps.
            if (null != lJobList)
                for (IFvData iDataItem : lJobList)
                {
                    if (!(iDataItem instanceof FvDataList))
                    {
                        continue;
                    }
                    FvDataList localStopDataItem = (FvDataList) iDataItem;
                    String jobtypId = localStopDataItem.getValueAsString("tpJobtypID", "");
                    FvDataList ackData = lAckHist.getItem(localStopDataItem.getFeature(), FvDataList.class);
                    try
                    {
                        // tpJobtypID must parse as an integer. A failure here or inside the stop
                        // builder is logged for that stop and the loop continues.
                        TourStop stop = createTourStopForJobtyp(Integer.valueOf(jobtypId), currentSortOrder, localStopDataItem, ackData, localTour.getUniqueId(), localTour.getTourItemNo());
                        if (null != stop)
                        {
                            // Button labels depend only on the job type.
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
            // The pseudo-tour gets fixed status values and no tour tasks.
            if (emptyTour)
            {
                localTour.setStatus(100);
                localTour.setAckState(1);
                localTour.setAckStateText(null) ;
            }
            else
            {
                // Registers the tour context under the tour id so later callbacks, such as the
                // stop COMPLETE handler, can look up its tourIdText.
                TourContext taskcontext = new TourContext(
                        Integer.valueOf(localTour.getUniqueId()),
                        1,
                        15,
                        16,
                        localTour.getName(),
                        2);
                mState.tourContexts.put(String.valueOf(taskcontext.jobID), taskcontext);

                // The app state name decides both the UI status and which tour task exists.
                TourRenderer.TourAppState tourAppState = TourRenderer.TourAppState.valueOf(tourAppStateName);
                localTour.setStatus(getUiStatus(tourAppState));
                localTour.setAckState(tourStateId);
                localTour.setAckStateText(getAckStateTextFromAppState(tourAppState)) ;

                // Planned start and end both take the tour start time, which may be null.
                localTour.setStartPlanned(tourStartDateTime);
                localTour.setEndPlanned(tourStartDateTime);

                // depending on App TourState create tasks for start and stop of tour
                switch(tourAppState)
                {
                    // An open tour offers only the departure check. On completion its callback
                    // sends the truck document, then the trailer document, each followed by its
                    // damage document, and finally asks the coupling component to couple or
                    // decouple truck and trailer.
                    case OPEN:
                        // TourStart
                        TaskContext tourStartContext = new TaskContext(mState, "TourStart", Long.valueOf(localTour.getUniqueId()), new TaskStatusChangeCallback() {
                            @Override
                            public int onStatusChange(TaskContext context, int newState) {
                                if (newState == Task.State.COMPLETED) {
                                    String internalRefValue = null;
                                    if (null != mAckDocumentFormatterTourStart_Truck)
                                    {
                                        // The task state is passed in the tourId slot and the tour
                                        // item number as taskRefId; the last argument, "1", ends
                                        // up in the picture metadata.
                                        FvDataList ackDoc = mAckDocumentFormatterTourStart_Truck.createAckDocument(newState, context.getChecklist(),null, null, localTour.getTourItemNo(), null, null, "1");
                                        if (null != ackDoc)
                                        {
                                            // The event time is taken from the DocsList. The main
                                            // document and the damage document are sent
                                            // separately, both under the context's completion
                                            // acknowledgement and with the same event time.
                                            FvDataString datetimeData = ackDoc.findItem("extEventTime", FvDataString.class);
                                            FvDataList docData = ackDoc.findItem("Doc", FvDataList.class);
                                            if (null != docData)
                                            {
                                                // Field 171 holds the vehicle name and doubles as
                                                // the reference to couple.
                                                internalRefValue = docData.getValueAsString("171","");
                                                sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackCompleted), docData, TourRenderer.TourAppState.STARTED.name(), datetimeData != null ? datetimeData.getValue() : null);
                                            }
                                            // The DmgDoc entries are copied into a new list named
                                            // Doc, so the damage acknowledgement has the same
                                            // shape as the main one.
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
                                        // The trailer formatter returns null when no trailer is
                                        // selected. internalTrailerValue then stays null, and the
                                        // coupling request below decouples the trailer side.
                                        ackDoc_Trailer = mAckDocumentFormatterTourStart_Trailer.createAckDocument(newState, context.getChecklist(),null, null, localTour.getTourItemNo(), null, null, "1");
                                        if (null != ackDoc_Trailer)
                                        {
                                            FvDataString datetimeData = ackDoc_Trailer.findItem("extEventTime", FvDataString.class);
                                            FvDataList docData = ackDoc_Trailer.findItem("Doc", FvDataList.class);
                                            if (null != docData)
                                            {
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
                                        // Each side gets COUPLE when it has a value and DECOUPLE
                                        // otherwise: vehicle "V1" with no trailer document
                                        // requests coupling V1 and decoupling with a null trailer
                                        // reference. Nothing happens when both values are empty or
                                        // the component is absent.
                                        ICouplingCtrl ctrl = (ICouplingCtrl) com.torlerel.rt.core.Runtime.getComponent("CouplingCtrl");
                                        if (null != ctrl) {
                                            ctrl.couple(internalRefValue, null, (! StringUtils.isEmpty(internalRefValue)) ? CouplingRequest.CouplingAction.COUPLE : CouplingRequest.CouplingAction.DECOUPLE,
                                                    internalTrailerValue,null,(! StringUtils.isEmpty(internalTrailerValue)) ? CouplingRequest.CouplingAction.COUPLE : CouplingRequest.CouplingAction.DECOUPLE);
                                        }
                                    }
                                }
                                return (int)context.jobID;
                            }
                        }, 0, 1, 0, 0, null);
                        // Marking it as a tour task makes the callbacks treat jobID as the tour id
                        // instead of resolving a stop context.
                        tourStartContext.isTourTask = true;
                        // A context left from an earlier render supplies the previous checklist,
                        // so values the driver already entered survive a re-render; the new
                        // context then replaces it in taskContexts.
                        TaskContext tourStartContextExisting = mState.taskContexts.get(tourStartContext.getTaskId());
                        ArrayList<ChecklistItem> checkList = tourStartContextExisting != null ? tourStartContextExisting.getChecklist() : null;
                        checkList = createTourStartChecklist(vehicle, trailer, checkList);
                        tourStartContext.setCheckList(checkList);
                        tourStartContext.setProblemCheckList(null);
                        mState.taskContexts.put(tourStartContext.getTaskId(), tourStartContext);

                        // Type 9 with confirm-complete mode, the same type the tour-end task gets.
                        Task tourStartTask = tourStartContext.createTask(9, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN, mContext.getString(R.string.departurecheck), "", "");
                        tourStartTask.setUniqueId(tourStartContext.getTaskId());
                        tourStartTask.setCompulsory(true);
                        tourStartTask.setSuppressProblems(true);
                        tourStartTask.setAccentTask(true);
                        localTour.setTourStartTask(tourStartTask);
                        localTour.setTourRejectButtonStringRes(0);
                        localTour.setTourDeleteButtonStringRes(0);
                        break;

                    // A rejected tour gets neither a start nor an end task.
                    case REJECTED:
                        break;

                    // Every other state gets the tour-end task, sent with the base formatter; its
                    // state follows the tour's completion state.
                    default:
                        // TourEnd
                        TaskContext tourEndContext = new TaskContext(mState, "TourEnd", Long.valueOf(localTour.getUniqueId()), new TaskStatusChangeCallback() {
                            @Override
                            public int onStatusChange(TaskContext context, int newState) {
                                // Only the two completion states send an acknowledgement, with
                                // different ids for a clean and an erroneous finish.
                                switch (newState) {
                                    case Task.State.COMPLETED:
                                        sendAllMissingAcks(String.valueOf(context.jobID), String.valueOf(context.ackCompleted), context.createAckDocument(newState), TourRenderer.TourAppState.COMPLETED.name());
                                        break;
                                    case Task.State.COMPLETED_WITH_ERRORS:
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
                        // Sorted after the stops: with three stops currentSortOrder is 4 after the
                        // loop, so the end task gets 5.
                        endTourTask.setSortOrder(++currentSortOrder);
                        endTourTask.setType(9);
                        tasks.add(endTourTask);

                        if (tourAppState == TourRenderer.TourAppState.COMPLETED)
                        {
                            endTourTask.setState(Task.State.COMPLETED);
                            endTourTask.setSuppressProblems(true);
                        }
                        else if (tourAppState == TourRenderer.TourAppState.COMPLETED_WITH_ERRORS)
                        {
                            endTourTask.setState(Task.State.COMPLETED_WITH_ERRORS);
                            endTourTask.setSuppressProblems(true);
                        }
                        else
                        {
                            endTourTask.setState(Task.State.OPEN);
                        }
                        break;
                }
            }
            localTour.setStops(stops);
            localTour.setTasks(tasks);
            if (null != endTourTask) {
                disableTourTask(endTourTask, localTour, false, false);
            }

            // Shipments not used here
            localTour.setShipments(new ArrayList<>());
            // The earliest start lies 1,000,000 ms, about 16.7 minutes, before the moment of
            // rendering.
            localTour.setStartEarliest(new Date(System.currentTimeMillis() - 1000000L));

            disableTourStart(localTour, listItems);
            return localTour;
        }
        catch (Exception e)
        {
            Trace.e(LOGTAG, "Unexpected Exception", e);
        }
        return null;
    }

    /**
     * Lists one entry per job model item that carries an ItemNo. Items without it and non-list
     * entries are skipped, and a missing model gives an empty list.
     */
    @Override
    public ArrayList<ListItem> createTourList(FvDataList tours)
    {
        ArrayList<ListItem> items = new ArrayList<>();

        FvDataList tour = null;
        if (tours != null)
        {
            tour = tours.findItem("ViewBindings/JobList/Model", FvDataList.class);
        }

        if (tour != null && tour.getNumItems() > 0)
        {
            Iterator<IFvData> iter = tour.iterator();
            while (iter.hasNext())
            {
                IFvData item = iter.next();
                if (item instanceof FvDataList)
                {
                    FvDataList stop = (FvDataList) item;
                    FvDataString scheduleNo = stop.getItem("ItemNo", FvDataString.class);
                    if (scheduleNo != null)
                    {
                        ListItem listItem = new ListItem();

                        listItem.setUniqueId(item.getFeature());
                        // The description shown is the job number with its prefix removed by
                        // RendererUtils.
                        String schNo = RendererUtils.cutPrefixFromJobNumber(scheduleNo.mValue);
                        listItem.setDescription(schNo);
                        listItem.setAppState(stop.getValueAsString("AppState", ""));
                        listItem.setState(stop.getValueAsString("StateID", ""));
                        listItem.setTokens(createTokenMap(stop));
                        listItem.setLayoutRes("item_listitem_leclerc");

                        items.add(listItem);
                    }
                }
            }
        }

        return items;
    }

    /**
     * Returns the vehicle from the first acknowledged (ackState "1") document of type 18, the
     * truck departure check, in the tour history. If it differs from the given vehicle, the
     * changed-asset label is appended, as in "V2 <label>". With no such document the given value
     * is returned unchanged.
     */
    private String getActualTourVehicle(FvDataList fiveViewData, String current, Context context)
    {
        if (fiveViewData != null && fiveViewData.getNumItems() > 0)
        {
            Iterator<IFvData> iter = fiveViewData.iterator();
            while (iter.hasNext())
            {
                IFvData documentItem = iter.next();
                if (documentItem instanceof FvDataList)
                {
                    FvDataList document = (FvDataList) documentItem;
                    String ackState = document.getValueAsString("ackState", "n/a");
                    if (ackState.equals("1"))
                    {
                        FvDataList docAck = document.getItem("DocAck", FvDataList.class);
                        if (docAck != null)
                        {
                            String type = docAck.getValueAsString("170", "");
                            String vehicle = docAck.getValueAsString("171", "");
                            if ("18".equals(type))
                            {
                                if (!vehicle.equals(current))
                                {
                                    return vehicle + " " + context.getResources().getString(R.string.lc_changed_asset);
                                }
                                return current;
                            }
                        }
                    }
                }
            }
        }

        return current;
    }

    /**
     * Works like getActualTourVehicle but for documents of type 19 and their trailer field 174.
     * When acknowledged documents exist but none is of type 19 and a trailer is given, the result
     * is the no-trailer label followed by the changed-asset label.
     */
    private String getActualTourTrailer(FvDataList fiveViewData, String current, Context context)
    {
        // set once an acknowledged document without a trailer change was seen
        boolean ackFound = false;
        if (fiveViewData != null && fiveViewData.getNumItems() > 0)
        {
            Iterator<IFvData> iter = fiveViewData.iterator();
            while (iter.hasNext())
            {
                IFvData assetItem = iter.next();
                if (assetItem instanceof FvDataList)
                {
                    FvDataList asset = (FvDataList) assetItem;
                    String ackState = asset.getValueAsString("ackState", "n/a");
                    if (ackState.equals("1"))
                    {
                        FvDataList docAck = asset.getItem("DocAck", FvDataList.class);
                        if (docAck != null)
                        {
                            String type = docAck.getValueAsString("170", "");
                            String toTrailer = docAck.getValueAsString("174", "");
                            if ("19".equals(type))
                            {
                                if (!toTrailer.equals(current))
                                {
                                    return toTrailer + " " + context.getResources().getString(R.string.lc_changed_asset);
                                }
                                return current;
                            }
                        }
                        ackFound = true;
                    }
                }
            }
        }

        if (ackFound && !StringUtils.isEmpty(current))
        {
            return context.getResources().getString(R.string.lc_no_trailer) + " " + context.getResources().getString(R.string.lc_changed_asset);
        }

        return current;
    }

    /**
     * Builds the three-item problem checklist every stop gets: a reason dropdown with the first
     * reason preselected, a free-text note and a photo item for up to three pictures. The photo
     * refId is "prob_" plus field 164 of DocTp. If that field cannot be read, the error is logged
     * and the refId is just "prob_".
     */
    protected ArrayList<ChecklistItem> createProblemChecklist(FvDataList data)
    {
        String refId = "";
        try
        {
            FvDataList docTpv = (FvDataList) data.getItemOrThrow("DocTp");
            refId = docTpv.getItemOrThrow("164").getValue();
        } catch (Exception e)
        {
            Trace.e("LeclercTourRenderer", "Problem reading RefId for photo checklistitem in problem checklist", e);
        }

        ArrayList<ChecklistItem> items = new ArrayList<>();
        // Labels are localized and joined with ',', the first marked with '*' as selected. The
        // problem formatter splits on ',' and compares with the same strings, so the labels must
        // not contain commas.
        String reasons = mContext.getString(R.string.lc_cutomer_not_found) + "*," +
                mContext.getString(R.string.lc_shipment_refused) + "," +
                mContext.getString(R.string.lc_shipment_defective) + "," +
                mContext.getString(R.string.lc_misc);
        items.add(ChecklistItem.createDummy("0", 0, mContext.getString(R.string.reason),
                ChecklistItem.ValueType.DROPDOWN, reasons, false));
        items.add(ChecklistItem.createDummy("1", 1, mContext.getString(R.string.lc_shipment_notes),
                ChecklistItem.ValueType.STRING, "", false));
        ChecklistItem photoItem = ChecklistItem.createDummy("photo_prob", 2, mContext.getString(R.string.problem_photo),
                ChecklistItem.ValueType.PICTURE, null, false);
        photoItem.setRefId("prob_" + refId);
        photoItem.setMaxEntries(3);
        items.add(photoItem);
        return items;
    }

    /**
     * Replaces the checklist on both the task context and the UI task; the context must already be
     * registered under the task's unique id.
     */
    private void updateChecklistItems4Task(ArrayList<ChecklistItem> items, Task task) {
        if (items == null || task == null) {
            return;
        }
        String uniqueId = task.getUniqueId();
        mState.taskContexts.get(uniqueId).setCheckList(items);
        task.setChecklist(items);
    }

    /**
     * True only for the tour-start task when one of the category dropdowns, the trailer dropdown
     * or a body-damage checkbox changes; these are the items whose value shows or hides others in
     * createTourStartChecklist. Suffix matching lets "_fahrzeugDokumente" cover both the dc_ and
     * dc_tr_ variants.
     */
    private static boolean requiresDepCheckUpdate(Task task, String categoryName) {
        return task != null && task.getUniqueId().endsWith("/TourStart") && (categoryName.endsWith("_fahrzeugDokumente") ||
                categoryName.endsWith("_fahrzeugausruestung") || categoryName.endsWith("_ladungssicherungsmittel") ||
                categoryName.endsWith("_fahrzeugSichtpruefung") || categoryName.endsWith("_reinigung") ||
                categoryName.endsWith("dc_trailer") || categoryName.endsWith("_fs_beschaedigungKarosserie"));

    }

    // Builds the tour start checklist for the truck and, if selected, the trailer.
    // Dropdown index: 0 = not yet chosen, 1 = all fine, 2 = details shown below.
    private ArrayList<ChecklistItem> createTourStartChecklist(String vehicleNumber,
                                                              String trailerNumber,
                                                              ArrayList<ChecklistItem> existingChecklist) {
        // hasTrailer only seeds the trailer selection; an earlier choice in the existing checklist
        // overrides it.
        boolean hasTrailer = !StringUtils.isEmpty(trailerNumber);
        ArrayList<ChecklistItem> checklist = new ArrayList<>();

        // trailer dropdown: 1 = available, 2 = not available
        int trailerSel = hasTrailer ? 1 : 2;
        int fahrzeugDokAct = 0;
        int fahrzeugAusAct = 0;
        int lademittelAct = 0;
        int sichtprAct = 0;
        int tr_fahrzeugDokAct = 0;
        int tr_fahrzeugAusAct = 0;
        int tr_lademittelAct = 0;
        int tr_sichtprAct = 0;
        int tr_reinigungAct = 0;

        // On a rebuild every choice is restored from the existing list. Index 0 counts as not
        // chosen and keeps the defaults.
        if (existingChecklist != null) {
            ChecklistItem initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_vehicleName");
            String newValue = initItem != null ? initItem.getValue() : null;
            if (!StringUtils.isEmpty(newValue)) {
                vehicleNumber = newValue; // override with last actual value
            }
            initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_trailer");
            int idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(initItem);
            // A restored trailer choice of 1 or 2 wins over the default derived from the given
            // trailer.
            if (idx >= 1) {
                trailerSel = idx;
            }
            // The trailer name entered earlier is reused only while the trailer is still selected
            // as available.
            if (trailerSel == 1) {
                initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_trailerName");
                newValue = initItem != null ? initItem.getValue() : null;
                if (!StringUtils.isEmpty(newValue)) {
                    trailerNumber = newValue; // override with last actual value
                }
            }

            initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fahrzeugDokumente");
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(initItem);
            // A restored selection of 2 makes the matching detail items appear below; 0 or a
            // missing item keeps the category collapsed.
            fahrzeugDokAct = idx >= 1 ? idx : fahrzeugDokAct;

            initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fahrzeugausruestung");
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(initItem);
            fahrzeugAusAct = idx >= 1 ? idx : fahrzeugAusAct;

            initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_ladungssicherungsmittel");
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(initItem);
            lademittelAct = idx >= 1 ? idx : lademittelAct;

            initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fahrzeugSichtpruefung");
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(initItem);
            sichtprAct = idx >= 1 ? idx : sichtprAct;

            initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fahrzeugDokumente");
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(initItem);
            tr_fahrzeugDokAct = idx >= 1 ? idx : tr_fahrzeugDokAct;

            initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fahrzeugausruestung");
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(initItem);
            tr_fahrzeugAusAct = idx >= 1 ? idx : tr_fahrzeugAusAct;

            initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_ladungssicherungsmittel");
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(initItem);
            tr_lademittelAct = idx >= 1 ? idx : tr_lademittelAct;

            initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fahrzeugSichtpruefung");
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(initItem);
            tr_sichtprAct = idx >= 1 ? idx : tr_sichtprAct;

            initItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_reinigung");
            idx = ChecklistItemHelper.getSelectedItemIdxFromDropdown(initItem);
            tr_reinigungAct = idx >= 1 ? idx : tr_reinigungAct;
        }

        int pos = 0;

        // The vehicle name item is compulsory and tagged with the refId "truck:"; an empty number
        // is stored as null.
        ChecklistItem checklistItem = ChecklistItem.createInstance("dc_vehicleName", pos++, mContext.getString(R.string.vehicleNumber),
                ChecklistItem.ValueType.LECLERC_VEHICLE_NR, StringUtils.isEmpty(vehicleNumber) ? null : vehicleNumber, true, null);
        checklistItem.setRefId("truck:");
        checklist.add(checklistItem);

        checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_mileageInKm");
        checklist.add(ChecklistItem.createInstance("dc_mileageInKm", pos++, mContext.getString(R.string.mileageInKm),
                ChecklistItem.ValueType.INTEGER, checklistItem != null ? checklistItem.getValue() : null, false, null));

        // Row n of this table marks option n with '*', so options[idx] rebuilds the dropdown value
        // with the restored selection; for idx 2 the value is
        // "<dropdwn_0>,<dropdwn_1>,<dropdwn_2>*".
        String[][] options = new String[][]{
                {mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*", mContext.getString(R.string.drvtask_lc_dropdwn_1), mContext.getString(R.string.drvtask_lc_dropdwn_2)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.drvtask_lc_dropdwn_1) + "*", mContext.getString(R.string.drvtask_lc_dropdwn_2)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.drvtask_lc_dropdwn_1), mContext.getString(R.string.drvtask_lc_dropdwn_2) + "*"}
        };

        // Each category label adds a description after an HTML line break.
        checklist.add(ChecklistItem.createInstance("dc_fahrzeugDokumente", pos++, mContext.getString(R.string.drvtask_lc_dc_fd) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_fd_desc), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", options[fahrzeugDokAct]), true, null));
        // A category's detail checkboxes are added only when its dropdown is at index 2, and each
        // restores its previous value if one exists.
        if (fahrzeugDokAct == 2) {
            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fd_fahrzeugausweis");
            checklist.add(ChecklistItem.createInstance("dc_fd_fahrzeugausweis", pos++, mContext.getString(R.string.drvtask_lc_dc_fd1), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fd_tachopruefbericht");
            checklist.add(ChecklistItem.createInstance("dc_fd_tachopruefbericht", pos++, mContext.getString(R.string.drvtask_lc_dc_fd2), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fd_grueneVersicherungskarte");
            checklist.add(ChecklistItem.createInstance("dc_fd_grueneVersicherungskarte", pos++, mContext.getString(R.string.drvtask_lc_dc_fd3), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fd_leerfahrtenbewilligung");
            checklist.add(ChecklistItem.createInstance("dc_fd_leerfahrtenbewilligung", pos++, mContext.getString(R.string.drvtask_lc_dc_fd4), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fd_europaeischesUnfallprotokoll");
            checklist.add(ChecklistItem.createInstance("dc_fd_europaeischesUnfallprotokoll", pos++, mContext.getString(R.string.drvtask_lc_dc_fd5), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
        }

        checklist.add(ChecklistItem.createInstance("dc_fahrzeugausruestung", pos++, mContext.getString(R.string.drvtask_lc_dc_fa) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_fa_desc), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", options[fahrzeugAusAct]), true, null));
        if (fahrzeugAusAct == 2) {
            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fa_adrAusruestung");
            checklist.add(ChecklistItem.createInstance("dc_fa_adrAusruestung", pos++, mContext.getString(R.string.drvtask_lc_dc_fa1), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fa_warnweste");
            checklist.add(ChecklistItem.createInstance("dc_fa_warnweste", pos++, mContext.getString(R.string.drvtask_lc_dc_fa2), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fa_gueltigeFeuerloescher");
            checklist.add(ChecklistItem.createInstance("dc_fa_gueltigeFeuerloescher", pos++, mContext.getString(R.string.drvtask_lc_dc_fa3), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fa_unterlegekeil");
            checklist.add(ChecklistItem.createInstance("dc_fa_unterlegekeil", pos++, mContext.getString(R.string.drvtask_lc_dc_fa4), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fa_pannendreieck");
            checklist.add(ChecklistItem.createInstance("dc_fa_pannendreieck", pos++, mContext.getString(R.string.drvtask_lc_dc_fa5), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fa_verbandskasten");
            checklist.add(ChecklistItem.createInstance("dc_fa_verbandskasten", pos++, mContext.getString(R.string.drvtask_lc_dc_fa6), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fa_tachographErsatzrollen");
            checklist.add(ChecklistItem.createInstance("dc_fa_tachographErsatzrollen", pos++, mContext.getString(R.string.drvtask_lc_dc_fa7), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fa_winterausruestung");
            checklist.add(ChecklistItem.createInstance("dc_fa_winterausruestung", pos++, mContext.getString(R.string.drvtask_lc_dc_fa8), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
        }

        checklist.add(ChecklistItem.createInstance("dc_ladungssicherungsmittel", pos++, mContext.getString(R.string.drvtask_lc_dc_lm) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_lm_desc), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", options[lademittelAct]), true, null));
        if (lademittelAct == 2) {
            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_lm_spannset");
            checklist.add(ChecklistItem.createInstance("dc_lm_spannset", pos++, mContext.getString(R.string.drvtask_lc_dc_lm1), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_lm_hochstangen");
            checklist.add(ChecklistItem.createInstance("dc_lm_hochstangen", pos++, mContext.getString(R.string.drvtask_lc_dc_lm2), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_lm_querstangen");
            checklist.add(ChecklistItem.createInstance("dc_lm_querstangen", pos++, mContext.getString(R.string.drvtask_lc_dc_lm3), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
        }

        checklist.add(ChecklistItem.createInstance("dc_fahrzeugSichtpruefung", pos++, mContext.getString(R.string.drvtask_lc_dc_fs) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_fs_desc), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", options[sichtprAct]), true, null));
        if (sichtprAct == 2) {
            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fs_niveaukontrolle");
            checklist.add(ChecklistItem.createInstance("dc_fs_niveaukontrolle", pos++, mContext.getString(R.string.drvtask_lc_dc_fs1), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fs_dieseltank");
            checklist.add(ChecklistItem.createInstance("dc_fs_dieseltank", pos++, mContext.getString(R.string.drvtask_lc_dc_fs2), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fs_adblueTank");
            checklist.add(ChecklistItem.createInstance("dc_fs_adblueTank", pos++, mContext.getString(R.string.drvtask_lc_dc_fs3), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fs_reifen");
            checklist.add(ChecklistItem.createInstance("dc_fs_reifen", pos++, mContext.getString(R.string.drvtask_lc_dc_fs4), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fs_beleuchtung");
            checklist.add(ChecklistItem.createInstance("dc_fs_beleuchtung", pos++, mContext.getString(R.string.drvtask_lc_dc_fs5), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fs_bremsanlage");
            checklist.add(ChecklistItem.createInstance("dc_fs_bremsanlage", pos++, mContext.getString(R.string.drvtask_lc_dc_fs6), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fs_t\u00fcrverschl\u00fcsse");
            checklist.add(ChecklistItem.createInstance("dc_fs_t\u00fcrverschl\u00fcsse", pos++, mContext.getString(R.string.drvtask_lc_dc_fs7), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fs_beschaedigungKarosserie");
            checklist.add(ChecklistItem.createInstance("dc_fs_beschaedigungKarosserie", pos++, mContext.getString(R.string.drvtask_lc_dc_fs8), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
            // The damage description appears only when the restored body-damage checkbox is
            // "true", which takes a rebuild; requiresDepCheckUpdate triggers one when that
            // checkbox changes. The description item is compulsory.
            if (checklistItem != null && "true".equals(checklistItem.getValue())) {
                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fs_beschreibungBeschaedigung");
                checklist.add(ChecklistItem.createInstance("dc_fs_beschreibungBeschaedigung", pos++, mContext.getString(R.string.drvtask_lc_dc_fs_description_of_damage), ChecklistItem.ValueType.STRING, checklistItem != null ? checklistItem.getValue() : null, true, null));
            }

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fs_fzSauberkeit");
            checklist.add(ChecklistItem.createInstance("dc_fs_fzSauberkeit", pos++, mContext.getString(R.string.drvtask_lc_dc_fs9), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_fs_laderaum");
            checklist.add(ChecklistItem.createInstance("dc_fs_laderaum", pos++, mContext.getString(R.string.drvtask_lc_dc_fs10), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
        }

        // The photo item is always present, and its fixed refId "dc_truck" is what the truck
        // formatter fetches pictures by.
        checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_photos");
        checklistItem = ChecklistItem.createInstance("dc_photos", pos++, mContext.getString(R.string.lc_dc_photos_truck), ChecklistItem.ValueType.PICTURE, checklistItem != null ? checklistItem.getValue() : null, false, null);
        checklistItem.setRefId("dc_truck");
        checklistItem.setMaxEntries(3);
        checklist.add(checklistItem);

        // Same '*' pattern as options, with index 1 meaning available and index 2 not available.
        // The trailer formatter and parseCsvDataItem4DepCheck rely on that order.
        String[][] trailerOptions = new String[][]{
                {mContext.getString(R.string.drvtask_lc_dropdwn_0) + "*", mContext.getString(R.string.drvtask_lc_dropdwn_avail), mContext.getString(R.string.drvtask_lc_dropdwn_na)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.drvtask_lc_dropdwn_avail) + "*", mContext.getString(R.string.drvtask_lc_dropdwn_na)},
                {mContext.getString(R.string.drvtask_lc_dropdwn_0), mContext.getString(R.string.drvtask_lc_dropdwn_avail), mContext.getString(R.string.drvtask_lc_dropdwn_na) + "*"}
        };
        checklist.add(ChecklistItem.createInstance("dc_trailer", pos++, mContext.getString(R.string.drvtask_lc_dc_tr), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", trailerOptions[trailerSel]), true, null));
        // Trailer items exist only while the trailer is marked available. With no trailer, all
        // trailer items are dropped and any trailer photos already taken are deleted, so they
        // cannot be sent later.
        if (trailerSel == 1) {
            checklistItem = ChecklistItem.createInstance("dc_tr_trailerName", pos++, mContext.getString(R.string.trailerNumber),
                    ChecklistItem.ValueType.LECLERC_VEHICLE_NR, StringUtils.isEmpty(trailerNumber) ? null : trailerNumber, true, null);
            checklistItem.setRefId("trailer:");
            checklist.add(checklistItem);

            checklist.add(ChecklistItem.createInstance("dc_tr_fahrzeugDokumente", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fd) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_tr_fd_desc), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", options[tr_fahrzeugDokAct]), true, null));
            if (tr_fahrzeugDokAct == 2) {
                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fd_fahrzeugausweis");
                checklist.add(ChecklistItem.createInstance("dc_tr_fd_fahrzeugausweis", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fd1), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fd_transportlizenz");
                checklist.add(ChecklistItem.createInstance("dc_tr_fd_transportlizenz", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fd2), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fd_europaeischesUnfallprotokoll");
                checklist.add(ChecklistItem.createInstance("dc_tr_fd_europaeischesUnfallprotokoll", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fd3), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
            }

            checklist.add(ChecklistItem.createInstance("dc_tr_fahrzeugausruestung", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fa) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_tr_fa_desc), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", options[tr_fahrzeugAusAct]), true, null));
            if (tr_fahrzeugAusAct == 2) {
                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fa_gueltigeFeuerloescher");
                checklist.add(ChecklistItem.createInstance("dc_tr_fa_gueltigeFeuerloescher", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fa1), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fa_unterlegekeil");
                checklist.add(ChecklistItem.createInstance("dc_tr_fa_unterlegekeil", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fa2), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
            }

            checklist.add(ChecklistItem.createInstance("dc_tr_ladungssicherungsmittel", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_lm) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_tr_lm_desc), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", options[tr_lademittelAct]), true, null));
            if (tr_lademittelAct == 2) {
                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_lm_spannset");
                checklist.add(ChecklistItem.createInstance("dc_tr_lm_spannset", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_lm1), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_lm_hochstangen");
                checklist.add(ChecklistItem.createInstance("dc_tr_lm_hochstangen", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_lm2), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_lm_querstangen");
                checklist.add(ChecklistItem.createInstance("dc_tr_lm_querstangen", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_lm3), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
            }

            checklist.add(ChecklistItem.createInstance("dc_tr_fahrzeugSichtpruefung", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fs) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_tr_fs_desc), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", options[tr_sichtprAct]), true, null));
            if (tr_sichtprAct == 2) {
                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fs_niveaukontrolle");
                checklist.add(ChecklistItem.createInstance("dc_tr_fs_niveaukontrolle", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fs1), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fs_dieseltank");
                checklist.add(ChecklistItem.createInstance("dc_tr_fs_dieseltank", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fs2), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fs_reifen");
                checklist.add(ChecklistItem.createInstance("dc_tr_fs_reifen", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fs3), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fs_beleuchtung");
                checklist.add(ChecklistItem.createInstance("dc_tr_fs_beleuchtung", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fs4), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fs_bremsanlage");
                checklist.add(ChecklistItem.createInstance("dc_tr_fs_bremsanlage", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fs5), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fs_t\u00fcrverschl\u00fcsse");
                checklist.add(ChecklistItem.createInstance("dc_tr_fs_t\u00fcrverschl\u00fcsse", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fs6), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));

                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fs_beschaedigungKarosserie");
                checklist.add(ChecklistItem.createInstance("dc_tr_fs_beschaedigungKarosserie", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fs7), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
                if (checklistItem != null && "true".equals(checklistItem.getValue())) {
                    checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_fs_beschreibungBeschaedigung");
                    checklist.add(ChecklistItem.createInstance("dc_tr_fs_beschreibungBeschaedigung", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_fs_description_of_damage), ChecklistItem.ValueType.STRING, checklistItem != null ? checklistItem.getValue() : null, true, null));
                }
            }

            checklist.add(ChecklistItem.createInstance("dc_tr_reinigung", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_rn) + "<br>" + mContext.getString(R.string.drvtask_lc_dc_tr_rn_desc), ChecklistItem.ValueType.DROPDOWN, TextUtils.join(",", options[tr_reinigungAct]), true, null));
            if (tr_reinigungAct == 2) {
                checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_rn_fzSauberkeit");
                checklist.add(ChecklistItem.createInstance("dc_tr_rn_fzSauberkeit", pos++, mContext.getString(R.string.drvtask_lc_dc_tr_rn1), ChecklistItem.ValueType.BOOLEAN, checklistItem != null ? checklistItem.getValue() : null, false, null));
            }

            checklistItem = ChecklistItemHelper.getItemFromList(existingChecklist, "dc_tr_photos");
            checklistItem = ChecklistItem.createInstance("dc_tr_photos", pos++, mContext.getString(R.string.lc_dc_photos_trailer), ChecklistItem.ValueType.PICTURE, checklistItem != null ? checklistItem.getValue() : null, false, null);
            checklistItem.setRefId("dc_trailer");
            checklistItem.setMaxEntries(3);
            checklist.add(checklistItem);
        } else {
            // no trailer available: remove its pictures
            IPictureMgr pm = (IPictureMgr) com.torlerel.rt.core.Runtime.getComponent("PicMgr");
            if (pm != null) {
                pm.deletePictures("dc_trailer");
            }
        }

        return checklist;
    }

    /**
     * @return - eine neue Referenz-ID für MultiPart-Macros.
     */
    private static String getReferenceForMultiPartMacros() {
        // Produces one reference per damage document; the formatters write the same value into
        // both documents of a pair.
        return StringUtils.createReferenceId();
    }

    /**
     * Wandelt ein Checklist-Item der Abfahrtskontrolle in einen CSV-Eintrag (mit abschließendem ';') um.
     * Nicht gesetzte Boolean-Items ergeben einen leeren String.
     */
    private static String parseCsvDataItem4DepCheck(ChecklistItem item, String key) {
        // BOOLEAN items set to "true" appear as their token alone, e.g. "WARNWESTE;". DROPDOWN
        // items give TOKEN:STATE: OK or NOK for indices 1 and 2, VORHANDEN or NICHT_VORHANDEN for
        // dc_trailer, and the raw value otherwise. Other value types, and a dropdown with a
        // negative index, yield escapeCsvString of an empty string plus ';'.
        String csv = "";
        if (item != null) {
            if (item.getValueType() == ChecklistItem.ValueType.BOOLEAN) {
                if (!"true".equals(item.getValue())) {
                    return "";
                }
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
            // Escaping happens before the separator is appended, so a ';' inside a token or raw
            // value is left to escapeCsvString.
            csv = StringUtils.escapeCsvString(csv) + ";";
        }
        return csv;
    }

    /**
     * Bildet die Leclerc-Jobtypen (20 bis 23) auf TourStops ab; alle anderen Jobtypen
     * übernimmt die Basisklasse.
     */
    protected TourStop createTourStopForJobtyp(int jobTyp, int i, FvDataList tpRecord, FvDataList FvJobAckContent, String ttpId, String tourContextId) throws FvDataException{
        // Job types 20 to 23 have their own builders, which also receive the tour item number.
        // Every other type goes to the base implementation, which takes no tour item number.
        switch (jobTyp){
            case 20:
                return createTourStopForJobtyp20(i, tpRecord, FvJobAckContent, ttpId, tourContextId);
            case 21:
                return createTourStopForJobtyp21(i, tpRecord, FvJobAckContent, ttpId, tourContextId);
            case 22:
                return createTourStopForJobtyp22(i, tpRecord, FvJobAckContent, ttpId, tourContextId);
            case 23:
                return createTourStopForJobtyp23(i, tpRecord, FvJobAckContent, ttpId, tourContextId);
            default:
                return super.createTourStopForJobtyp(jobTyp, i, tpRecord, FvJobAckContent, ttpId);
        }
    }

    /**
     * Builds a collect stop: loading shipments that default to state 530, the task chain (arrived,
     * start loading, load carriers, goods damage, stop info), an HTML note and a StopContext bound
     * to the shared stop callback. The context is registered in mState.stopContexts under the
     * stop's feature id before the TourStop is filled in.
     */
    private TourStop createTourStopForJobtyp20(int i, FvDataList tpRecord, FvDataList FvJobAckContent, String ttpId, String tourContextId) throws FvDataException{

        String tpId      = tpRecord.getFeature();
        String state     = tpRecord.getItemOrThrow("tpStateID").getValue();
        String appState = tpRecord.getValueAsString("tpAppState",
                TourStop.State.OPEN.name());

        // Acknowledgements already sent for this job decide each task's initial state and are kept
        // in mState.ackHistory under the stop id.
        Set<Integer> jobAckSet = getAcksThatAreAlreadySent(FvJobAckContent);
        mState.ackHistory.put(tpId, jobAckSet);

        String itemNo = tpRecord.findValueAsString("tpItemNo", "n/a");

        // Shipments whose own state is 0 take 530, the same value the COMPLETE handler uses for
        // untouched collect shipments.
        Integer startState = 530;
        List<Consignment> consigments = createConsignments(tpRecord, Shipment.SHIPMENT_TYPE_LOADING, startState);

        ArrayList<Task> tasks = new ArrayList<>();

        // Start loading has the arrived task as predecessor, and the load-carrier and stop-info
        // tasks both have start loading, so both wait for it.
        Task taskArrived = createTaskArrived(tpId, jobAckSet);
        tasks.add(taskArrived);

        Task taskStartWorkInTo = createTaskStartLoading(tpId, jobAckSet, taskArrived.getUniqueId());
        tasks.add(taskStartWorkInTo);


        tasks.add(createTaskTransport(tpId, jobAckSet, null, false, 0, taskStartWorkInTo.getUniqueId()));

        tasks.add(createTaskGoodsDamageReport(tpId, tpRecord, jobAckSet, itemNo, tourContextId));

        tasks.add(createTaskStopInfo(tpRecord, tpId, jobAckSet, taskStartWorkInTo.getUniqueId(), null));

        String jobnumber = RendererUtils.cutPrefixFromJobNumber(itemNo);
        // Address and contact come from DocTp fields, and missing values show as "n/a". The
        // deliver stop builders read different field numbers for the same purposes.
        String name = tpRecord.findValueAsString("DocTp/171", "n/a");
        String street = tpRecord.findValueAsString("DocTp/172", "n/a");
        String plz = tpRecord.findValueAsString("DocTp/175", "n/a");
        String city = tpRecord.findValueAsString("DocTp/177", "n/a");
        String country = tpRecord.findValueAsString("DocTp/174", "n/a");
        String telNr = tpRecord.findValueAsString("DocTp/27_35", "n/a");
        String contactName = tpRecord.findValueAsString("DocTp/27_34", "n/a");

        String plannedStart = tpRecord.findValueAsString("DocTp/178", "n/a");
        String plannedEnd   = tpRecord.findValueAsString("DocTp/27_49", "n/a");

        // Prio-Tag und Prio-Text bestimmen Priority-Icon und -Notiz
        String prioTag = tpRecord.findValueAsString("DocTp/27_32", "0");
        // Codes 1, 2, 3 and 11 show a label plus the HTML-encoded tag text, and 5, 6 and 12 show a
        // fixed label. Any other code, including the default "0", shows no icon and an empty note.
        String prioTagTxt = tpRecord.findValueAsString("DocTp/27_33", "");
        String prioText = "";
        int prioIcon = R.drawable.ic_priority_time;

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

        // The second icon appears only when some shipment carries a minimum temperature.
        int prioIcon2 = StringUtils.isEmpty(temperature) ? 0 : R.drawable.ic_snowflake_gray;

        String description = tpRecord.findValueAsString("DocTp/182", "");

        // The stop note is HTML, and every data value passes through TextUtils.htmlEncode so
        // markup in it shows as text.
        String desc = "<big><font color=\"#79bbc8\">" + mContext.getString(R.string.job_collect) + "</font></big>";
        desc += "<br><br>" + mContext.getString(R.string.contact_name) + ": " + TextUtils.htmlEncode(contactName);
        desc += "<br>" + mContext.getString(R.string.contact_phone) + ": " + TextUtils.htmlEncode(telNr);
        desc += "<br><br>" + mContext.getString(R.string.job_scheduled_start) + ": " + TextUtils.htmlEncode(plannedStart);
        desc += "<br>" + mContext.getString(R.string.job_scheduled_end) + ": " + TextUtils.htmlEncode(plannedEnd);
        desc += "<br>";

        if (!StringUtils.isEmpty(description)) {
            desc += "<br><big><font color=\"#79bbc8\">" + mContext.getString(R.string.job_description) + "</font></big> <br> <br>" + TextUtils.htmlEncode(description).replace("\n", "<br>");
        }
        // The temperature header is always added. Without temperatures it is followed by "-", and
        // the second priority note is cleared to null.
        if (!StringUtils.isEmpty(temperature)) {
            desc += "<br><big><font color=\"#79bbc8\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>";
        } else {
            desc += "<br><big><font color=\"#79bbc8\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big> <br>" + "-";
            temperature = null;
        }

        // Coordinates come from DocTp fields 188 and 187 for collect stops and from 185 and 183
        // for deliver stops.
        Double[] latlon = parseLatLonFromTokens(tpRecord, "DocTp/188", "DocTp/187");

        // The StopContext ties this stop to mCustomStopStatusChangeCallback. Its problem checklist
        // is also set on the TourStop, so the UI and the callback work on the same list.
        StopContext stopContext = new StopContext(mState, Long.valueOf(tpId), ttpId, 20, mCustomStopStatusChangeCallback, jobnumber);
        stopContext.setProblemCheckList(createProblemChecklist(tpRecord));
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

        // The app state name sets the stop state, falling back to OPEN; the numeric tpStateID only
        // chooses the state text through jobStateToText.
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

        // Consignments count as ready only once acknowledgement 10 is in the job's sent set.
        ts.setAreConsignmentsReady(areConsignmentsReady(jobAckSet));

        // Mögliche Zustände der Sendungen beim Verladen
        ShipmentStates shipstates = new ShipmentStates();
        // Registers the selectable shipment states 0, 530, 535 and 540 with their labels. 530 is
        // startState, so the fallback state is one the UI can show.
        shipstates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        shipstates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, startState, 1, R.string.shipments_lc_state_verladen, 1));
        shipstates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 535, 2, R.string.shipments_lc_state_teilverl, 2));
        shipstates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 540, 2, R.string.shipments_lc_state_nichtverl, 3));
        ts.setPossibleShipmentStates(shipstates);

        ts.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);
        ts.setOpenConsignmentsAfterTask(taskStartWorkInTo.getUniqueId());

        stopContext.setStop(ts);

        return ts;
    }

    /**
     * Builds a deliver stop the same way as the collect stop, but with unloading shipments that
     * default to 600, the start unloading task and the deliver address fields. The stop-info task
     * also receives DocTp field 27_38 as its cause, which decides whether the deposit and
     * hard-copy signature checkboxes are offered.
     */
    private TourStop createTourStopForJobtyp21(int i, FvDataList tpRecord, FvDataList FvJobAckContent, String ttpId, String tourContextId) throws FvDataException{

        String tpId      = tpRecord.getFeature();
        String state     = tpRecord.getItemOrThrow("tpStateID").getValue();
        String appState = tpRecord.getValueAsString("tpAppState",
                TourStop.State.OPEN.name());

        Set<Integer> jobAckSet = getAcksThatAreAlreadySent(FvJobAckContent);
        mState.ackHistory.put(tpId, jobAckSet);

        String itemNo = tpRecord.findValueAsString("tpItemNo", "n/a");
        Integer startState = 600;
        List<Consignment> consigments = createConsignments(tpRecord, Shipment.SHIPMENT_TYPE_UNLOADING, startState);

        ArrayList<Task> tasks = new ArrayList<>();

        Task taskArrived = createTaskArrived(tpId, jobAckSet);
        tasks.add(taskArrived);

        Task taskStartWorkInTo = createTaskStartUnloading(tpId, jobAckSet, taskArrived.getUniqueId());
        tasks.add(taskStartWorkInTo);


        tasks.add(createTaskTransport(tpId, jobAckSet, null, false, 0, taskStartWorkInTo.getUniqueId()));

        tasks.add(createTaskGoodsDamageReport(tpId, tpRecord, jobAckSet, itemNo, tourContextId));

        // A missing 27_38 defaults to "0". That offers the deposit checkbox, which any cause other
        // than "4" gets, but not the hard-copy signature, which only "1" gets.
        String actData = tpRecord.findValueAsString("DocTp/27_38", "0");
        tasks.add(createTaskStopInfo(tpRecord, tpId, jobAckSet, taskStartWorkInTo.getUniqueId(), actData));


        String jobnumber = RendererUtils.cutPrefixFromJobNumber(itemNo);
        String name = tpRecord.findValueAsString("DocTp/165", "n/a");
        String street = tpRecord.findValueAsString("DocTp/166", "n/a");
        String plz = tpRecord.findValueAsString("DocTp/169", "n/a");
        String city = tpRecord.findValueAsString("DocTp/170", "n/a");
        String country = tpRecord.findValueAsString("DocTp/168", "n/a");
        String telNr = tpRecord.findValueAsString("DocTp/27_37", "n/a");
        String contactName = tpRecord.findValueAsString("DocTp/27_36", "n/a");

        String plannedStart = tpRecord.findValueAsString("DocTp/190", "n/a");
        String plannedEnd   = tpRecord.findValueAsString("DocTp/27_50", "n/a");

        // Prio-Tag und Prio-Text bestimmen Priority-Icon und -Notiz
        String prioTag = tpRecord.findValueAsString("DocTp/27_32", "0");
        String prioTagTxt = tpRecord.findValueAsString("DocTp/27_33", "");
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

        String description = tpRecord.findValueAsString("DocTp/182", "");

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

        Double[] latlon = parseLatLonFromTokens(tpRecord, "DocTp/185", "DocTp/183");

        StopContext stopContext = new StopContext(mState, Long.valueOf(tpId), ttpId, 21, mCustomStopStatusChangeCallback, jobnumber);
        stopContext.setProblemCheckList(createProblemChecklist(tpRecord));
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
        stopContext.setStop(ts);

        ts.setConsignments(consigments);
        ts.setNumConsignments2Show(0);

        ts.setAreConsignmentsReady(areConsignmentsReady(jobAckSet));

        ShipmentStates shipstates = new ShipmentStates();
        shipstates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        // 600 is startState, matching the fallback the COMPLETE handler uses for untouched deliver
        // shipments; 640 and 650 are the other selectable states.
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

    /**
     * Collect stop for scanned shipments. Shipments get no fallback state, so every one not yet
     * scanned keeps status 0, and while any such shipment exists the stop-info task is disabled
     * with a message. Otherwise it matches createTourStopForJobtyp20, including the loading states
     * 530 to 540, and it also sets the add-shipment type to loading.
     */
    private TourStop createTourStopForJobtyp22(int orderNo, FvDataList tpRecord, FvDataList jobRecord, String tourFId, String tourId)
            throws FvDataException {
        // create a new "stop" for the given tpRecord object (just a data structure for the UI..)

        // some basics
        String tpFId = tpRecord.getFeature();
        String tpState = tpRecord.getItemOrThrow("tpStateID").getValue();
        String tpAppState = tpRecord.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        Set<Integer> jobAckSet = getAcksThatAreAlreadySent(jobRecord);
        mState.ackHistory.put(tpFId, jobAckSet);
        String tpItemNoCut = tpRecord.findValueAsString("tpItemNo", "n/a");

        // shipment info
        List<Consignment> consignments = createConsignments(tpRecord, Shipment.SHIPMENT_TYPE_LOADING, null);
        // Counted from this render's data; the disabled state below stays fixed until the stop is
        // rendered again.
        int numOpenShipmentsForScan = countOpenShipmentsForScan(consignments);

        // create the app-tasks
        ArrayList<Task> tasks = new ArrayList<>();
        Task gotoTask = createTaskArrived(tpFId, jobAckSet);
        tasks.add(gotoTask);
        Task loadingStartTask = createTaskStartLoading(tpFId, jobAckSet, gotoTask.getUniqueId());
        tasks.add(loadingStartTask);
        Task deviceInspectionTask = createTaskTransport(tpFId, jobAckSet, null, false, 0, loadingStartTask.getUniqueId());
        tasks.add(deviceInspectionTask);
        Task goodsDamageTask = createTaskGoodsDamageReport(tpFId, tpRecord, jobAckSet, tpItemNoCut, tourId);
        tasks.add(goodsDamageTask);
        // No cause is passed, so on first build the stop-info checklist has neither the deposit
        // nor the hard-copy signature checkbox.
        Task stopInfoTask = createTaskStopInfo(tpRecord, tpFId, jobAckSet, loadingStartTask.getUniqueId(), null);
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
            noteHtml += "<br><big><font color=\"#79bbc8\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>";
        } else {
            noteHtml += "<br><big><font color=\"#79bbc8\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big> <br>-";
            tpTempRange = null;
        }

        // destination facility location
        Double[] lat_lon = parseLatLonFromTokens(tpRecord, "DocTp/188", "DocTp/187");

        // Registered with type 20, the same value the plain collect stop uses.
        StopContext stopContext = new StopContext(mState, Long.valueOf(tpFId), tourFId, 20,
                mCustomStopStatusChangeCallback, tpItemNo);
        stopContext.setProblemCheckList(createProblemChecklist(tpRecord));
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
        uiStop.setAddShipmentType(Shipment.SHIPMENT_TYPE_LOADING);

        final ShipmentStates possibleStates = new ShipmentStates();
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 530, 1, R.string.shipments_lc_state_verladen, 1));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 535, 2, R.string.shipments_lc_state_teilverl, 2));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_LOADING, 540, 2, R.string.shipments_lc_state_nichtverl, 3));
        uiStop.setPossibleShipmentStates(possibleStates);
        uiStop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);
        uiStop.setOpenConsignmentsAfterTask(loadingStartTask.getUniqueId());
        stopContext.setStop(uiStop);
        return uiStop;
    }


    /**
     * Deliver stop for scanned shipments. It works like createTourStopForJobtyp21 but without a
     * state fallback; the stop-info task is disabled while unscanned shipments remain, and field
     * 27_38 is passed as cause.
     */
    private TourStop createTourStopForJobtyp23(int orderNo, FvDataList tpRecord, FvDataList jobRecord, String tourFId, String tourId)
            throws FvDataException {
        // create a new "stop" for the given tpRecord object (just a data structure for the UI..)

        // some basics
        String tpFId = tpRecord.getFeature();
        String tpState = tpRecord.getItemOrThrow("tpStateID").getValue();
        String tpAppState = tpRecord.getValueAsString("tpAppState", TourStop.State.OPEN.name());
        Set<Integer> jobAckSet = getAcksThatAreAlreadySent(jobRecord);
        mState.ackHistory.put(tpFId, jobAckSet);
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
        // A missing 27_38 defaults to "0", which adds the deposit checkbox but not the hard-copy
        // one.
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
        if (!StringUtils.isEmpty(tpTempRange)) {
            noteHtml += "<br><big><font color=\"#79bbc8\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big>";
        } else {
            noteHtml += "<br><big><font color=\"#79bbc8\">" + mContext.getString(R.string.frigo_temperaturbereich) + "</font></big> <br>-";
            tpTempRange = null;
        }

        // destination facility location
        Double[] lat_lon = parseLatLonFromTokens(tpRecord, "DocTp/185", "DocTp/183");



        // Registered with type 21, the same value the plain deliver stop uses.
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
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 0, 0, R.string.frigo_shipment_state_open, 0));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 600, 1, R.string.shipments_lc_state_zugest, 1));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 640, 2, R.string.shipments_lc_state_teilzug, 2));
        possibleStates.addState(new ShipmentState(Shipment.SHIPMENT_TYPE_UNLOADING, 650, 2, R.string.shipments_lc_state_nichtzug, 3));
        uiStop.setPossibleShipmentStates(possibleStates);
        uiStop.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);

        uiStop.setOpenConsignmentsAfterTask(unloadingStartTask.getUniqueId());
        stopContext.setStop(uiStop);
        return uiStop;
    }

    /**
     * Creates the start-loading task. Its context uses the base status callback and formatter and
     * is registered under its task id. The initial state comes from the job's sent
     * acknowledgements, and the arrived task, when given, becomes its only predecessor.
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
     * Same as createTaskStartLoading, with the unloading label and context name.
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

    protected boolean areConsignmentsReady(Set<Integer> jobAckSet) {
        // ready once acknowledgment 10 has been sent
        return  jobAckSet != null && jobAckSet.contains(10);
    }

    /**
     * Creates the goods damage task. It reuses the context stored under "<stop id>/goods_damage"
     * so entries survive a re-render, and creates that context on first use. The task is optional
     * and shows the driver's name and id from the default shared preferences as public text.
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

        // 12 is also a value the goods damage context is built with. Once it is in the sent set,
        // the task shows as completed with an empty checklist.
        if (jobAckSet.contains(12)) {
            // report already acknowledged: clear the checklist
            taskContext.setCheckList(new ArrayList<>());
            state = Task.State.COMPLETED;
        } else {
            state = Task.State.OPEN;
        }

        // The label falls back to empty when there is no context. Name and id default to empty
        // strings when unset, giving text such as "<label>: <name> (<id>)".
        String taskPublicText = mContext != null ? mContext.getResources().getString(R.string.refuel_driver_name) + ": " : "";
        taskPublicText += getPreferenceDriverName() + " (" + getPreferenceDriverId() + ")";

        Task task = taskContext.createTask(128, Task.Mode.CONFIRM_COMPLETE, state,
                mContext.getString(R.string.drvtask_lc_gr_goods_damage_report), taskPublicText, "");
        task.setSuppressProblems(true);
        task.setCompulsory(false);

        return(task);
    }

    /**
     * Extract a Leclerc LHM ID from a leclerc LHM checklist itemID.<br>
     * Returns "ERROR" if the checklist itemID(parameter) was invalid.
     * @param uniqueId completed checklist-itemID
     */
    private static String getLeclercLhmAckIdFromUniqueId(String uniqueId){
        // Returns the text after the last '_', so an id ending in "lhm_EUR" gives "EUR". Without
        // an underscore, lastIndexOf is -1 and the whole id is returned.
        if(uniqueId != null){
            try{ return uniqueId.substring(uniqueId.lastIndexOf("_")+1); }
            catch (Exception e){ return "ERROR"; }
        }
        return "ERROR";
    }

    /**
     * Builds the goods damage context and its nine-item checklist. The callback sends the base
     * document on start, suspend and erroneous completion. On completion it sends the Doc from
     * mAckDocumentFormatterGoodsDmgReport, with the photo send time as event time. tourItemNo and
     * stopItemNo end up in the picture metadata.
     */
    private TaskContext createTaskContextGoodsDamageReport(String jobId, FvDataList doc, final String stopItemNo, final String tourItemNo) {

        TaskContext result = new TaskContext(mState, "goods_damage", Long.valueOf(jobId),
                new TaskStatusChangeCallback() {
                    @Override
                    public int onStatusChange(TaskContext taskContext, int status) {
                        switch( status ) {
                            case Task.State.STARTED:
                                sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackStarted), taskContext.createAckDocument(status), null);
                                break;
                            case Task.State.SUSPENDED:
                                sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackSuspended), taskContext.createAckDocument(status), null);
                                break;
                            case Task.State.COMPLETED:
                                if (mAckDocumentFormatterGoodsDmgReport != null) {
                                    FvDataList ack4s = mAckDocumentFormatterGoodsDmgReport.createAckDocument(status, taskContext.getChecklist(), null, null, tourItemNo, stopItemNo, null, "12");
                                    if (ack4s != null) {
                                        FvDataString extEventTimeItem = ack4s.findItem("extEventTime", FvDataString.class);
                                        sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackCompleted),
                                            ack4s.findItem("Doc", FvDataList.class), null,
                                            (extEventTimeItem != null) ? extEventTimeItem.getValue() : null);
                                    }
                                }
                                break;
                            case Task.State.COMPLETED_WITH_ERRORS:
                                sendAllMissingAcks(String.valueOf(taskContext.jobID), String.valueOf(taskContext.ackErrors), taskContext.createAckDocument(status), null);
                                break;
                        }

                        // Returns jobID for tour tasks, otherwise the tour id of the registered
                        // stop context.
                        return taskContext.isTourTask ? (int)taskContext.jobID : Integer.valueOf(mState.stopContexts.get(String.valueOf(taskContext.jobID)).tourID);
                    }
                }, 0, 12, 0, 0, mAckDocumentFormatterGoodsDmgReport);

        // One fresh prefix per context. The picture and signature refIds are the prefix plus
        // "_pho" and "_sig", and the report's field 177 gets the prefix back through
        // extractReference, which relies on the prefix containing no underscore.
        final String refIdPrefix = StringUtils.createReferenceId();
        ArrayList<ChecklistItem> maList = new ArrayList<ChecklistItem>();
        maList.add(ChecklistItem.createDummy("gr_dateTime", 0, mContext.getString(R.string.date_and_time), ChecklistItem.ValueType.DATE_TIME, null, true));
        // Pre-filled with the stop's job number without its prefix; date and time are left to the
        // driver.
        maList.add(ChecklistItem.createDummy("gr_shipmentNumber", 1, mContext.getString(R.string.shipment_number), ChecklistItem.ValueType.STRING, RendererUtils.cutPrefixFromJobNumber(doc.findValueAsString("tpItemNo", "")), false));
        // The first option is the unchosen default; the others are the causes the report formatter
        // maps to reason1 to reason6.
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

        // Picture and signature items are compulsory and use the shared prefix in their refIds,
        // which is how their pictures are found again when the report is sent.
        ChecklistItem cklsti = ChecklistItem.createDummy("gr_picture", 7, mContext.getString(R.string.depcheck_damage_pic), ChecklistItem.ValueType.PICTURE, null, true);
        cklsti.setRefId(refIdPrefix + "_pho");
        maList.add(cklsti);
        cklsti = ChecklistItem.createDummy("gr_signature", 8, mContext.getString(R.string.signature), ChecklistItem.ValueType.SIGNATURE, null, true);
        cklsti.setRefId(refIdPrefix + "_sig");
        maList.add(cklsti);

        result.setCheckList(maList);
        return result;
    }

    /**
     * Reads shipments from the SubItems of a load document, keeping only state, item number, scan
     * code and sequence number. Missing SubItems raise an FvDataException, which is logged and
     * yields an empty list.
     */
    private List<Shipment> createShipments(String parentTaskUniqueId, FvDataList loadDoc) {
        List<Shipment> shipments = new ArrayList<Shipment>();

        try {
            for (IFvData subItem : loadDoc.getItemOrThrow("SubItems", com.torlerel.rt.core.fvdata.FvDataList.class)) {
                if (subItem instanceof com.torlerel.rt.core.fvdata.FvDataList) {
                    FvDataList shipmentData = (FvDataList) subItem;
                    Shipment shipment = new Shipment();
                    shipment.setUniqueId(shipmentData.getFeature());
                    shipment.setShipmentRef01(parentTaskUniqueId);
                    for (IFvData shipmentItem : shipmentData) {
                        switch (shipmentItem.getFeature()) {
                            case "shipmentStateID":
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
            shipments.clear();
        }

        return shipments;
    }

    /**
     * Returns the text before the first '_', e.g. "ab12_pho" gives "ab12". With no underscore, or
     * one at position 0, the input is returned whole.
     */
    private static String extractReference(String input) {
        int underscoreIndex = input.indexOf('_');
        return (underscoreIndex > 0) ? input.substring(0, underscoreIndex) : input;
    }

    /**
     * Strips HTML and removes ':' so the title cannot be taken for a key/value separator. It turns
     * newlines into spaces and limits the result to 30 characters, so a 40-character title becomes
     * its first 27 characters plus "...".
     */
    private static String cleanAndShortenTitle(String input) {
        Spanned htmlToText = Html.fromHtml(input);
        String cleaned = htmlToText.toString().replace(":", "").replace("\n", " ");
        return (cleaned.length() > 30) ? cleaned.substring(0, 27) + "..." : cleaned;
    }

    /**
     * Driver id and name come from the default shared preferences and are empty strings when not
     * set.
     */
    private String getPreferenceDriverId() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPreferences.getString("personalization_id", "");
    }

    private String getPreferenceDriverName() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPreferences.getString("personalization_name", "");
    }

    /**
     * Maps tpStateID values to the stop's state text; unknown ids, including empty ones, show the
     * new-stop label.
     */
    @Override
    protected String jobStateToText(String jobState) {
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

    /**
     * For job types 20 to 23, while acknowledgement 15 is being sent, 6 is added unless it is
     * already in the sent set; every other case returns an empty list.
     */
    @Override
    protected List<Integer> getMissingAcksToSend(int taskStatus, Integer runningAckId, Set<Integer> ackIdsSent) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        if ((taskStatus == 20 || taskStatus == 21 || taskStatus == 22 || taskStatus == 23)
                && runningAckId.intValue() == 15) {
            addIfNotAlreadySent(result, 6, ackIdsSent);
        }
        return result;
    }

    /**
     * Creates the load-carrier task with a fresh three-item checklist on every render, so earlier
     * counts are not restored here. Its context uses the LHM formatter and has the start task as
     * predecessor; enableProceedWithoutEqu becomes the compulsory flag.
     */
    private Task createTaskTransport(String jobId, Set<Integer> executionState, FvDataList checklist, boolean enableProceedWithoutEqu, int taskTypeIndex, String tourTaskId) {
        TaskContext ctx = new TaskContext(mState, "transport_" + Integer.toString(taskTypeIndex), Long.valueOf(jobId),
                mTaskStatusChangeCallback, 0, 7, 0, 0, mAckDocumentFormatterLeclercLHM);
        int execState = ctx.getTaskState(executionState);
        ctx.setCheckList(createTransportChecklist());
        Task task = ctx.createTask(128, Task.Mode.CONFIRM_COMPLETE, execState, mContext.getString(R.string.loading_equipment), "", "");
        task.setSuppressProblems(true);
        task.setCompulsory(enableProceedWithoutEqu);
        if(tourTaskId != null) {
            ArrayList<String> pred = new ArrayList<String>();
            pred.add(tourTaskId);
            task.setPredecessors(pred);
        }
        mState.taskContexts.put(ctx.getTaskId(), ctx);
        return task;
    }

    /**
     * The ids end in the load-carrier codes EUR, ROLL and EWP, which the LHM formatter cuts out
     * after the last '_' for the acknowledgement.
     */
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

        // While departureInfos holds this job id, the task is shown as completed and gets no fresh
        // checklist.
        int taskStatus = departureInfos.containsKey(jobId) ? Task.State.COMPLETED : Task.State.OPEN;
        // A checklist is built only while the task is open and acknowledgement 15 has not been
        // sent; it restores values from the context an earlier render registered under the same
        // id. The customer number from DocTp field 164 goes into the photo and signature reference
        // ids, or is null if it cannot be read.
        if (taskStatus == Task.State.OPEN && !executionState.contains(15)) {
            FvDataList customer = null;
            String customerNumber;
            try {
                customer = stopDoc.getItemOrThrow("DocTp", com.torlerel.rt.core.fvdata.FvDataList.class);
                customerNumber= customer.getItemOrThrow("164").getValue();
            } catch (Exception ce) {
                Trace.e("LeclercTourRenderer", "Problem reading RefId for photo/signature checklistitems ", ce);
                customerNumber= null;
            }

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
     * Only the deposit and oversized checkboxes change which stop-info items exist, so only they
     * trigger a rebuild.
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
        // Items found in oldChecklist are reused as they are, keeping values and refIds; only
        // missing items are created. The result is built in display order: customer, deposit
        // checkbox, then either the deposit items or the signature, then the hard-copy checkbox,
        // the oversized checkbox and, when it is ticked, the oversized text.
        IPictureMgr photoManager = (IPictureMgr) com.torlerel.rt.core.Runtime.getComponent("PicMgr");
        ChecklistItem item = null;
        boolean isDeposit = false;
        boolean isOverSizedTransport = false;
        ArrayList<ChecklistItem> result = new ArrayList<ChecklistItem>();
        // CUSTOMERNR
        item = ChecklistItemHelper.getItemFromList(oldChecklist, "customer");
        // A restored customer item starts the index counter at 0, and a new one starts it at 1,
        // after itself; later new items take their indices from the counter.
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

            isDeposit = "true".equals(item.getValue());
        } else {
            // A new deposit checkbox is offered only for a cause other than "4". Rebuilds from
            // handleChecklistItemWithResult pass null, so they never add one.
            if((null != cause && !(cause.equals("4")))) {
                item = ChecklistItem.createDummy("cb_depo", idxCurr++, mContext.getString(R.string.lc_stop_deposit), ChecklistItem.ValueType.BOOLEAN, "false", false);
                result.add(item);
            }
        }


        // Reference ids include the stop id, e.g. "depo_4711_stopinfo". They are used for newly
        // created items and for deleting the pictures of whichever branch is no longer shown.
        String stopRefId_Depo = "depo_" + stopId + "_stopinfo";
        String stopRefId_Sign = "sign_" + stopId + "_stopinfo";

        // In deposit mode the customer is no longer compulsory, and a signature already drawn is
        // deleted from the picture store; the signature item itself is left out of the result.
        if(isDeposit) {
            if(ckItmCustomer!=null){ //update required field
                ckItmCustomer.setCompulsory(false);
            }

            ChecklistItem ckItmSignature = ChecklistItemHelper.getItemFromList(oldChecklist, "signature");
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
                item.setMaxEntries(3);
                result.add(item);
            }
        } else {
            // Leaving deposit mode deletes any deposit photos already taken and shows the
            // signature item again, reusing the old one when present.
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

        // The hard-copy checkbox is created only when cause is "1"; once created, it is carried
        // over on every rebuild.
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
        // The oversized text item appears only while the restored checkbox is "true". A newly
        // created checkbox starts unticked, so the text first appears after a rebuild.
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



    /**
     * Lets the base class apply the driver's action, then rebuilds the checklist when that action
     * changes which items exist. That happens for the stop-info task on deposit or oversized
     * changes and for the tour-start task on category, trailer or body-damage changes. A rebuild
     * is stored on both context and task and reported as UPDATE_UI_REQUIRED; anything else returns
     * NONE.
     */
    @Override
    public TaskResult handleChecklistItemWithResult(DriverAction action) {
        Task task = super.handleChecklistItem(action);
        if(task != null){
            ArrayList<ChecklistItem> checklist = task.getChecklist();
            boolean bIsUpdate = task.getUniqueId().endsWith("/dep_info");
            ArrayList<ChecklistItem> checklistUpdate = null;

            if(bIsUpdate){
                if (requiresStopInfoUpdate(task, action.getId())) {
                    // The job id is the task id before its first '/', matching the key of
                    // mState.stopContexts.
                    String jobId = task.getUniqueId().substring(0, task.getUniqueId().indexOf("/"));
                    StopContext me = mState.stopContexts.get(jobId);
                    String stopRefId = (me != null) ? me.stopIdText : null;
                    // The stop's own id text feeds the picture reference ids. cause is null, so no
                    // new deposit or hard-copy checkbox is added.
                    checklistUpdate = createStopInfoCheckList(checklist, stopRefId, null);
                }
            } else if (task.getUniqueId().endsWith("/TourStart") && requiresDepCheckUpdate(task, action.getId())) {
                // Null names let the existing list supply the vehicle and trailer names as well as
                // every choice.
                checklistUpdate = createTourStartChecklist(null, null, checklist);
            }

            if (checklistUpdate != null) {
                updateChecklistItems4Task(checklistUpdate, task);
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
        // Returns right after the removal, so the for-each loop never steps on past the modified
        // list. Only the first item whose id ends with the suffix is removed.
        if(list != null && list.size() > 0 && !StringUtils.isEmpty(checklistItemId)){
            int i = 0;
            for(ChecklistItem item: list){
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
        // Same removal as getValueAndRemoveItemFromChecklist, but returns the item's refId, which
        // for picture and signature items names their stored pictures.
        if(list != null && list.size() > 0 && !StringUtils.isEmpty(checklistItemId)){
            int i = 0;
            for(ChecklistItem item: list){
                if(item.getUniqueId().endsWith(checklistItemId)){
                    list.remove(i);
                    return item.getRefId();
                }
                i++;
            }
        }
        return null;
    }

    /**
     * Returns a single consignment holding all shipments of the stop, or an empty list if parsing
     * throws, for example on a non-numeric state or count.
     */
    private List<Consignment> createConsignments(FvDataList loadDoc, int stops, Integer reqId) {
        List<Consignment> consignments = new ArrayList<Consignment>();
        try {
            Consignment consignment = new Consignment(null, null);
            consignment.setShipments(createShipmentListForStop(loadDoc, stops, reqId));
            consignments.add(consignment);
        } catch (Exception e) {
            Trace.e("LeclercTourRenderer", "createConsignments", e);
            consignments.clear();
        }

        return consignments;
    }


	/**
	 * Builds the shipments belonging to a stop from the stop's sub items
	 * @param tourLegItem - item holding the stop
	 * @param shipType	  - shipment type set on each shipment
	 * @param shipState	  - shipment state used when an item has no state of its own
	 * @return a list of shipments for a pickup/delivery stop. Doesn't have any line items
	 */
	private List<Shipment> createShipmentListForStop( FvDataList tourLegItem, int shipType, Integer shipState )
	{
		// A missing SubItems list gives an empty shipment list, and non-list sub items are
		// skipped.
		List<Shipment> shipments = new ArrayList<>();

		FvDataList subItems = tourLegItem.getItem( "SubItems", FvDataList.class );

		if( subItems != null )
		{
			for( IFvData subItem : subItems )
			{
				if( subItem instanceof FvDataList )
				{
					Shipment shipment = parseLeclercShipment((FvDataList)subItem, false, shipType, shipState);
					if (shipment != null) {
						shipments.add(shipment);
					}
				}
			}
		}

		return shipments;
	}


	/**
	 * Handle a change of shipment data request.
	 *
	 * @param manager
	 * 		- transaction manager
	 * @param driverId
	 * 		- id of the driver
	 * @param uniqueShipId
	 * 		- unique ID of the shipment
	 * @param requestId
	 * 		- id of the request which was sent for the change
	 * @param shipmentId
	 * 		- not used here
	 * @param requestData
	 * 		- not used here
	 * @param errorData
	 * 		- not used here
	 * @return the changed shipment, or null if it could not be read
	 */
	@Override
	public Shipment onChangeShipmentData(TransactionManager manager, int driverId, String uniqueShipId, String requestId, String shipmentId, FvDataList requestData, FvDataList errorData) {
		// Sends the change request, then starts a query for the shipment by its unique id and
		// reads the result through extractShipmentById. The entry under uniqueShipId is parsed
		// with the Doc/ keys and no state fallback.
		QueryUtilities.queryChangeShipmentReq(manager, driverId, uniqueShipId, requestId);
		Future<FvDataList> shipmentData = QueryUtilities.startQueryShipmentById(manager, driverId, uniqueShipId);
		Shipment mShipment = null;
		// Any exception from the query or the parse, including a malformed number, is logged
		// and the method returns null.
		try {
			FvDataList shipmentList = QueryUtilities.extractShipmentById(shipmentData);
			if (shipmentList != null && shipmentList != null) {
				mShipment = parseLeclercShipment((FvDataList) shipmentList.getItem(uniqueShipId), true, Shipment.SHIPMENT_TYPE_NONE, null);
			}
		} catch (Exception exc) {
			Trace.e(TAG, "onChangeShipmentData", exc);
		}
		return mShipment;
	}

	/**
	 * Parses a Leclerc shipment from the given data
	 * @param shipmentItem	Shipment item
	 * @param isDocShip		true reads the "StateID", "Scancode" and "Doc/" keys, false reads the
	 * 						"shipmentStateID", "shipmentScancode" and "DocShip/" keys
	 * @param shipType		shipment type set on the shipment
	 * @param shipState		state used when the item's state is 0
	 * @return the parsed shipment, or null if the item is null
	 */
	private Shipment parseLeclercShipment(FvDataList shipmentItem, boolean isDocShip, int shipType, Integer shipState) {
		// Reads one shipment from either layout: shipment documents use StateID, Scancode and Doc/
		// fields, while stop sub items use shipmentStateID, shipmentScancode and DocShip/ fields.
		if (shipmentItem != null) {
			Shipment shipment;
			String id;
			String shipmentRef01, shipmentRef02;
			String productName;
			String quantityString;
			String palletCountString;
			String palletType;
			String barcode;
			String countryCode;
			String zip;
			String tempMin;
			String name1;
			String name2;
			String town;
			String sendungNr;
			int status;

			shipment = new Shipment();
			id = shipmentItem.getFeature();
			// State, position number and quantity are parsed strictly. A non-numeric value throws
			// NumberFormatException to the caller, which in createConsignments empties the stop's
			// consignments.
			status = Integer.parseInt(shipmentItem.findValueAsString(isDocShip ? "StateID" : "shipmentStateID", "0"));
			if (shipState != null && status == 0) { // fall back to the caller's state
				status = shipState;
			}

			// With isDocShip false the shipment number is read from "DocShip/165", with true from
			// "Doc/165".
			String prefix = isDocShip ? "Doc/" : "DocShip/";

			shipmentRef01 = shipmentItem.findValueAsString(prefix + "162", "");
			shipmentRef02 = shipmentItem.findValueAsString(prefix + "177", "");
			productName = shipmentItem.findValueAsString(prefix + "188", "");
			quantityString = shipmentItem.findValueAsString(prefix + "170", "0");
			palletCountString = shipmentItem.findValueAsString(prefix + "186", "0");
			palletType = shipmentItem.findValueAsString(prefix + "175", "");
			tempMin = shipmentItem.findValueAsString(prefix + "179", "");

			// The barcode sits outside the Doc/ block. The COMPLETE handler compares it with the
			// shipment number's suffix to recognise added shipments.
			barcode = shipmentItem.findValueAsString(isDocShip ? "Scancode" : "shipmentScancode", "");

			name1 = shipmentItem.findValueAsString(prefix + "27_3", "");
			name2 = shipmentItem.findValueAsString(prefix + "27_4", "");
			countryCode = shipmentItem.findValueAsString(prefix + "27_8", "");
			zip = shipmentItem.findValueAsString(prefix + "27_9", "");
			town = shipmentItem.findValueAsString(prefix + "27_6", "");
			// Field 165 is the shipment number the COMPLETE handler reports, after cutting it at
			// the first '.'.
			sendungNr = shipmentItem.findValueAsString(prefix + "165", "");

			String posNr = shipmentItem.findValueAsString(prefix + "172", "0");
			int positionsNr = Integer.parseInt(posNr);


			shipment.setUniqueId(id);
			shipment.setType(shipType); //use hint by the caller
			shipment.setStatus(status);

			shipment.setProductBarcode(barcode);
			// The pallet count is passed on as text, while the quantity becomes a double, so
			// "12.5" gives 12.5.
			shipment.setNumberPallets(palletCountString);
			shipment.setPalletType(palletType);

			shipment.setName1(name1);
			shipment.setName2(name2);
			shipment.setCountry(countryCode);
			shipment.setZIP(zip);
			shipment.setTown(town);

			shipment.setProductName(productName);
			shipment.setShipmentRef01(shipmentRef01);
			shipment.setShipmentRef02(shipmentRef02);

			shipment.setQuantity(Double.parseDouble(quantityString));

			shipment.setSendungNr1(sendungNr);
			shipment.setPositionsNr(positionsNr);

			// Only a minimum temperature is kept; getTempRangeText lists these values for the stop
			// note.
			shipment.setTempMin(tempMin);
			shipment.setTempMax(null);

			shipment.setCustomerShipmentType(Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC_SCAN);


			return shipment;
		}
		return null;
	}

        /**
         * Collects the distinct minimum temperatures of all shipments
         * in the list of Consignments, each followed by "<br>"
         * @param consignments List of consignments
         * @return Temperatures as String, or null if there are none
         */
        private String getTempRangeText(List<Consignment> consignments){
            // The HashSet drops duplicates and has no defined order: shipments with "2", "-18" and
            // "2" give two lines, either "2<br>-18<br>" or "-18<br>2<br>". No temperatures give
            // null, which the stop builders treat as no temperature range.
            Set<String> temperatures = new HashSet<String>();
            String result = "";
            if (consignments != null){
                for (Consignment consignment: consignments){
                    if (consignment.getShipments() != null){
                        for (Shipment shipment : consignment.getShipments()){
                            if (shipment.getTempMin() != null && !shipment.getTempMin().isEmpty()){
                                temperatures.add(shipment.getTempMin());
                            }
                        }
                    }
                }
            }
            if (!temperatures.isEmpty()){
                for (String raw : temperatures){
                    result = result + raw + "<br>";
                }
            } else {
                result = null;
            }
            return result;
        }
}
