package com.solmetor.lib.proxy.common.appmgr.renderer;
import android.text.TextUtils;

import com.torlerel.android.comp.picmgr.IPictureMgr;
import com.torlerel.android.comp.picmgr.PicMetaMsgHelper;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.R;
import com.solmetor.lib.proxy.common.appmgr.DropdownChecklistItemHelper;

import eu.ralvara.app.helper.ChecklistItemHelper;
import eu.ralvara.common.model.Attachment;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.ChecklistItem.ValueType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LeclercTourRenderer extends CargoFleetTourRenderer
{
	private static final String TAG = "LeclercTourRenderer";
	private static final Map<String, String> GOODS_DMG_CSV_CONSTANTS = new HashMap<String, String>();
	private static final Map<String, String> DEPARTURE_CHECK_CSV_CONSTANTS;
	private static final int MAXLEN_SHIPMENT_RESULTS = 800;
	private static final int MAXLEN_SHIPMENT_ID = 64;

	private static final String ID_DEPARTURE_CHECK_TRUCK = "18";
	private static final String ID_DEPARTURE_CHECK_TRAILER = "19";
	private static final String ID_DEPARTURE_CHECK_TRUCK_DMG = "28";
	private static final String ID_DEPARTURE_CHECK_TRAILER_DMG = "29";

	private Map<String, ArrayList<ChecklistItem>> departureInfos = new HashMap<String, ArrayList<ChecklistItem>>();
	private Map<String, ArrayList<ChecklistItem>> shipmentInfos = new HashMap<String, ArrayList<ChecklistItem>>();

	/**
	 * Builds a problem document from the task's problem items. Returns null when there are none,
	 * so nothing is acknowledged.
	 */
	private AckDocumentFormatter mAckDocProblemFormatter = new AckDocumentFormatter() {

		@Override
		public FvDataList createAckDocument(int tourId,
				ArrayList<ChecklistItem> taskItems,
				ArrayList<ChecklistItem> taskProblems, ArrayList<ChecklistItem> dpInfos, String taskRefId, String utc,
				String vehicleId, String driverId) {
			FvDataList ackDocsList = null;
			if ((taskProblems != null) && !(taskProblems.isEmpty())) {
				FvDataList problemDoc = new FvDataList("Doc");
				List<Attachment> attachments = null;
				String lc_shipment_problem_types = "";
				String lc_shipment_problem_comments = "";
				String lc_shipment_problem_reason = "";
				String lc_shipment_problem_photos = "";
				for (ChecklistItem checklistItem : taskProblems) {
					if (checklistItem.getValueType() == ValueType.DROPDOWN) {
						// A dropdown value is a comma-separated list where the selected entry ends
						// with "*". The star is stripped, and if several entries carry it the last
						// one wins. For example, "A,B*,C" gives "B".
						String[] temp = checklistItem.getValue().split(",");
						for (String str : temp) {
							if (str.endsWith("*")) {
								lc_shipment_problem_types = str.substring(0,
										str.length() - 1);
							}
						}
						// The reason code is matched against the labels of the current locale. A
						// label that matches none of the four leaves the reason empty, but the
						// document is still built.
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
						IPictureMgr picMgr = (IPictureMgr) Runtime.getComponent("PicMgr");
						if(picMgr != null){
							List<String> sentPictures = picMgr.sendPictures(checklistItem.getRefId());
							lc_shipment_problem_photos = "";
							// At most three picture references are joined with ";", as in
							// "p1;p2;p3". The attachment list below still gets every sent picture.
							for (int i = 0; i < 3 && sentPictures.size() > i; ++i) {
								lc_shipment_problem_photos += ( i == 0 ? "" : ";") + sentPictures.get(i);
							}
							if (sentPictures.isEmpty()) {
								lc_shipment_problem_photos = "";
							}
							if (sentPictures.size() > 0) {
								attachments = PicMetaMsgHelper.buildAttachmentsFromRefIds(attachments, sentPictures, "Foto",
										Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
							}
						}
					}
				}
				problemDoc.insertItem(new FvDataString("170", lc_shipment_problem_types));
				problemDoc.insertItem(new FvDataString("171", lc_shipment_problem_comments));
				problemDoc.insertItem(new FvDataString("172", lc_shipment_problem_reason));
				problemDoc.insertItem(new FvDataString("174", lc_shipment_problem_photos));
				ackDocsList = new FvDataList("DocsList");
				ackDocsList.insertItem(problemDoc);
				// Attachments exist only if at least one picture was sent. Only then is metadata
				// sent and "extEventTime" added, next to the Doc in the list rather than inside
				// it.
				if (attachments != null) {
					// Milliseconds divided by 1000 give whole Unix seconds, so 1700000000123
					// becomes "1700000000".
					String utcTime = Long.toString(new Date().getTime() / 1000);
					PicMetaMsgHelper.buildAndSendMetadata(taskRefId, utc, vehicleId, driverId,
							null, utcTime, attachments);
					ackDocsList.insertItem(new FvDataString("extEventTime", utcTime));
				}
			}
			return ackDocsList;
		}

	};

	AckDocumentFormatter mAckDocumentFormatterTourStart_Truck = new AckDocumentFormatter() {
		// The truck check takes every "dc_" item except the "dc_tr_" ones. "dc_trailer" has no
		// underscore after "tr", so it passes and lands in the CSV string.
		private boolean includeItemInAckDoc(String id) {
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
					// The short id is the text after the last "/". Without a "/", lastIndexOf
					// returns -1 and the whole unique id is used.
					String id = item.getUniqueId().substring(item.getUniqueId().lastIndexOf("/") + 1);
					if (!includeItemInAckDoc(id)) {
						continue;
					}
					if (item.getUniqueId().endsWith("dc_vehicleName")) {
						vehicleName = item.getValue();
					} else if (item.getUniqueId().endsWith("dc_mileageInKm")) {
						mileage = item.getValue();
					} else if (item.getUniqueId().endsWith("dc_fs_beschreibungBeschaedigung")) {
						damages = item.getValue();
					} else if (item.getUniqueId().endsWith("dc_photos")) {
						photos = item.getValue();
					} else {
						// Every item not picked out above is appended to the "#V2 " string in the
						// order of taskItems.
						str += parseCsvDataItem4DepCheck(item, id);
					}
				}

				ackDocument = new FvDataList("DocsList");

				FvDataList depinfoList = new FvDataList("Doc");
				ackDocument.insertItem(depinfoList);
				// mileage starts as "", so this check only skips a null returned by getValue.
				if (mileage != null) {
					depinfoList.insertItem(new FvDataString("165", mileage));
				}
				depinfoList.insertItem(new FvDataString("170", ID_DEPARTURE_CHECK_TRUCK));
				depinfoList.insertItem(new FvDataString("171", vehicleName));
				depinfoList.insertItem(new FvDataString("172", str));
				if (!StringUtils.isEmpty(photos)) {
					IPictureMgr picMgr = (IPictureMgr) Runtime.getComponent("PicMgr");
					String strPictures = "";
					// Pictures are fetched by the fixed reference "dc_truck". The photos item only
					// decides whether any are sent.
					List<String> sentPictures = picMgr.sendPictures("dc_truck");
					for (int i = 0; (i < 3) && (sentPictures.size() > i); i++) {
						strPictures += (i == 0 ? "" : ";") + sentPictures.get(i);
					}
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
				if (!StringUtils.isEmpty(damages)) {
					// The same reference goes into both the Doc and the DmgDoc so the two entries
					// stay linked.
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

	AckDocumentFormatter mAckDocumentFormatterTourStart_Trailer = new AckDocumentFormatter() {
		private boolean includeItemInAckDoc(String id) {
			// The trailer check takes vehicle name, mileage and every id starting with "dc_tr".
			// That includes "dc_trailer" as well as the "dc_tr_" items.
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
					if (id.equals("dc_trailer")) {
						// Dropdown index 1 means a trailer is present. Any other selection returns
						// null at once and drops everything gathered so far.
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

				// hasTrailer stays false when no "dc_trailer" item exists, and then the method
				// returns null.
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
					depinfoList.insertItem(new FvDataString("174", trailerName));
					if (!StringUtils.isEmpty(photos)) {
						IPictureMgr picMgr = (IPictureMgr) Runtime.getComponent("PicMgr");
						String strPictures = "";
						// The fixed reference "dc_trailer" selects the trailer pictures,
						// independent of the item's own reference.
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
						depinfoList.insertItem(new FvDataString("174", trailerName));
						damageList.insertItem(new FvDataString("177", dmgRef));
					}
					return ackDocument;
				}
			}
			return null;
		}
	};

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
			// taskItems must not be null here. Unlike the other formatters, this one does not
			// check it.
			for (ChecklistItem item : taskItems) {
				switch (item.getValueType()) {
					case SIGNATURE:
						// The shipment reference comes from the first signature or picture item
						// that has one. Later items do not overwrite it.
						if (TextUtils.isEmpty(shipmentRef)) {
							shipmentRef = extractReference(item.getRefId());
						}
						String signatureVal = "";
						// Without a picture manager, signature and picture items add nothing to
						// the CSV string.
						if (picMgr != null) {
							List<String> pictures = picMgr.sendPictures(item.getRefId());
							signatureVal = pictures.get(0);
							// Falls back to the item name when the unique id has no CSV constant.
							String csvConstant = GOODS_DMG_CSV_CONSTANTS.get(getCsvKeySubstring(item
									.getUniqueId()));
							if (csvConstant == null) {
								csvConstant = item.getName();
							}
							// Each signature entry is "title:reference;".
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
							// Picture entries carry a count rather than references, for example
							// "Title:2;".
							str += cleanAndShortenTitle(csvConstant) + ":" + numPix + ";";
							if (pictures.size() > 0) {
								attachments = PicMetaMsgHelper.buildAttachmentsFromRefIds(attachments, pictures, csvConstant,
										Attachment.attachmentType.photo, Attachment.attachmentFileType.jpg);
							}
						}
						break;
					default:
						String val = (item.getValue() != null) ? item.getValue() : "";
						if (item.getValueType() == ValueType.DROPDOWN) {
							DropdownChecklistItemHelper dd = new DropdownChecklistItemHelper(item.getValue());
							val = dd.getSelectedItemValue(mContext);
							// Localized cause-of-loss labels become fixed tokens so the CSV does
							// not depend on the device language. A token with a CSV constant is
							// swapped for it below.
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
						// A value found in the constant map is written as its constant. Otherwise
						// the raw value is written.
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
			FvDataList ackDocument = new FvDataList("DocsList");
			FvDataList fvItem = new FvDataList("Doc");
			ackDocument.insertItem(fvItem);
			if (attachments != null) {
				String utcTime = Long.toString(new Date().getTime() / 1000);
				PicMetaMsgHelper.buildAndSendMetadata(taskRefId, utc, vehicleId, driverId, null, utcTime, attachments);
				ackDocument.insertItem(new FvDataString("extEventTime", utcTime));
			}
			// 25 is always sent as key 170 for this report.
			fvItem.insertItem(new FvDataString("170", String
					.valueOf(25)));
			fvItem.insertItem(new FvDataString("172", str));
			fvItem.insertItem(new FvDataString("177", shipmentRef));
			return ackDocument;
		}
	};

	AckDocumentFormatter mAckDocumentFormatterLeclercLHM = new AckDocumentFormatter() {

		@Override
		public FvDataList createAckDocument(int tourId,
				ArrayList<ChecklistItem> taskItems,
				ArrayList<ChecklistItem> taskProblems, ArrayList<ChecklistItem> dpInfos) {
			FvDataList ackDocsList = null;
			// Returns null for an empty or null item list. Otherwise it returns a single Doc, even
			// when no item contributes.
			if ((taskItems != null) && !(taskItems.isEmpty())) {
				FvDataList problemDoc = new FvDataList("Doc");
				String strList = "";
				for (ChecklistItem checklistItem : taskItems) {
					if (checklistItem.getValueType() == ValueType.LHM_UP_DWN) {
						// An item is skipped only when both of its values are empty.
						if (!StringUtils.isEmpty(checklistItem.getValue()) || !StringUtils.isEmpty(checklistItem.getValue2())) {
							// Entries are flat "id,value,value2" triples joined by commas, and an
							// empty half becomes "0". Items A(3, empty) and B(empty, 2) give
							// "A,3,0,B,0,2".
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

	private TaskStatusChangeCallback mDepInfoStatusChangeCallback = new TaskStatusChangeCallback() {
		@Override
		public int onStatusChange(TaskContext taskContext, int status) {
			ArrayList<ChecklistItem> finalTaskResults = taskContext.getTask().getChecklist();

			// status 3: task done
			if (status == 3) {
				// The final checklist is kept per job id. A later completion of the same job
				// replaces it.
				departureInfos.put(String.valueOf(taskContext.jobID), finalTaskResults);
			}

			// The return value is the tour id. Stop tasks look it up through their stop context,
			// which must exist for this job id. Tour tasks use the job id itself.
			if (!taskContext.isTourTask) {
				return Integer.valueOf(mState.stopContexts.get(String.valueOf(taskContext.jobID)).tourID);
			} else {
				return (int)taskContext.jobID;
			}
		}
	};
}
