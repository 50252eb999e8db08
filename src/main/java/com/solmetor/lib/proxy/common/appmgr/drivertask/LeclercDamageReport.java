/*
 * Builds a damage-report checklist task and sends it as a macro when the task is confirmed. The
 * constructor fills mCheckList through initCheckList, and createTask turns those wrappers into
 * ChecklistItems. handleChecklistItem watches the police-contact answer and rebuilds the task so
 * the police-station field appears only after a yes. handleStatusChange walks mCheckList in order,
 * sends photos and the signature through the picture manager, and joins every item into a "#V2
 * "-prefixed, semicolon-separated list of "KEY:value" entries for sendLeclercMacro31. The photo
 * reference in mPhotoRefId is shared between checklist setup and submission, and it is renewed
 * after each send.
 */
package com.solmetor.lib.proxy.common.appmgr.drivertask;

import android.content.Context;
import android.os.Handler;

import com.torlerel.android.comp.picmgr.IPictureMgr;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Trace;
import com.solmetor.lib.proxy.common.R;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This task handles the <i>Leclerc damage report</i>. On confirmation the
 * entered data is sent as a macro together with the taken pictures and the
 * signature, and the checklist is reset.
 */

public class LeclercDamageReport extends DriverTaskBase {
    private static final String TAG = "LeclercDamageReport";
    /**
     * Signature pictures are always stored and sent under this fixed reference, so unlike the
     * photo reference it stays the same from one report to the next.
     */
    private static final String SIGNATURE_REF_ID = "leclerc_damage_report_sig";
    /**
     * Maps the string resource ids of item titles and dropdown choices to fixed uppercase keys, so
     * the macro does not depend on the UI language; any id missing here falls back to the
     * localized text during submission.
     */
    private static final Map<Integer, String> CSV_CONSTANTS = new HashMap<Integer, String>();
    static {
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_witness_name, "ZEUGE_NAME");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_witness_address, "ADRESSE");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_witness_phone, "TELEFON");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_vehicle_number, "FAHRZEUG_INT_NR");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_vehicle_brand_model, "MARKE_TYP");
        CSV_CONSTANTS.put(R.string.drvtask_lc_vehicle_license_plate, "KONTROLLSCHILD");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_driver_family_name, "LENKER_NAME");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_driver_first_name, "VORNAME");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_driver_address, "ADRESSE");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_drivers_license_category, "AUSWEIS_KATEGORIE");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_drivers_license_issued_on, "AUSGESTELLT");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_cause_of_loss, "SCHADENHERGANG");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_cause_of_loss_remarks, "ERG_SCHADENHERGANG");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_description_of_damage, "BESCHR_SCHADENHERGANG");
        CSV_CONSTANTS.put(R.string.drvtask_lc_european, "EU_UNFALLPROTOKOLL");
        CSV_CONSTANTS.put(R.string.drvtask_lc_police, "UNFALL_GEMELDET");
        CSV_CONSTANTS.put(R.string.drvtask_lc_police2, "POLIZEIPOSTEN");
        CSV_CONSTANTS.put(R.string.depcheck_damage_pic, "FOTO_SCHADEN");
        CSV_CONSTANTS.put(R.string.signature, "UNTERSCHRIFT");
        // Yes/no dropdown answers are looked up through the value's resource id, so a chosen "yes"
        // is sent as JA whatever the display language.
        CSV_CONSTANTS.put(R.string.yes, "JA");
        CSV_CONSTANTS.put(R.string.no, "NEIN");

        // cause of loss
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_cause_of_loss_1, "WENDEMANOEVER");
        // All nine cause-of-loss choices have keys; the dropdown placeholder has none, so it would
        // be sent as its localized text.
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_cause_of_loss_2, "AUSFAHRT_AREAL");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_cause_of_loss_3, "RUECKWAERTSFAHREN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_cause_of_loss_4, "BEIM_ENTLADEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_cause_of_loss_5, "ABBIEGEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_cause_of_loss_6, "BEIM_BELADEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_cause_of_loss_7, "EINFAHRT_GRUND_AREAL");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_cause_of_loss_8, "WIESE_LAND_GEFAHREN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dr_cause_of_loss_9, "ANDERE");
    }

    /**
     * Created lazily by getPhotoRefId and cleared after each submission, so the next call produces
     * a fresh reference for the next report.
     */
    private String mPhotoRefId = null;
    /**
     * With appendSuffix true it returns the picture-store reference, e.g. base "R" gives "R_pho";
     * with false it returns the bare base, which is what the macro carries to link the photos.
     */
    private String getPhotoRefId(boolean appendSuffix) {
        if(mPhotoRefId == null) {
            mPhotoRefId = LeclercDepartureCheck.getReferenceForMultiPartMacros();
        }

        if(!appendSuffix) {
            return mPhotoRefId;
        } else {
            return mPhotoRefId + "_pho";
        }
    }
    /**
     * Kept separately from mCheckList so that submission can hand the picture item its new
     * reference without rebuilding the list.
     */
    private ChecklistItemWrapper mPhotoCli;
    /**
     * Passed unchanged as the distance argument of the damage-report macro; it stays empty unless
     * a caller assigns it.
     */
    public String int_TotalVehDist = "";

    /**
     * mContext must be set before initCheckList runs, because every wrapper is built with it and
     * the picture item already needs a photo reference.
     */
    public LeclercDamageReport(Context context) {
        mContext = context;
        mMainThreadHandler = new Handler(mContext.getMainLooper());
        initCheckList();
    }

    @Override
    public Task createTask() {
        // n counts every wrapper, including a hidden police field, so numbering stays stable:
        // dr_police_posten is 17th, and the photo item stays number 18 whether the police field is
        // shown or not.
        ArrayList<ChecklistItem> checklistItems = new ArrayList<>();
        int n = 0;
        for (ChecklistItemWrapper wr : mCheckList) {
            n++;
            if(!policeStationShow && wr.id.equals("dr_police_posten")) {
                // if we should not show this field --> don't add it
            } else {
                checklistItems.add(wr.createCLI(n));
            }
        }
        Task result = Task.createDummy(getUniqueId(), Task.Type.VEHICLE_CHECK, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN, null,
                mContext.getString(R.string.drvtask_lc_dr_damage_report),
                mContext.getString(R.string.leclerc_damage_report_header),
                "",
                checklistItems, new ArrayList<>(), new ArrayList<>(), false, 1, new ArrayList<>());
        result.setSuppressProblems(true);
        result.setIconRes(R.drawable.ic_drawer_damage_report);

        return result;
    }

    private boolean policeStationShow = false;
    @Override
    public DriverTask.HandleCiResult handleChecklistItem(DriverAction da) {
        // Reacts only when the base handler reports the action as handled, so an unhandled police
        // answer never changes the field's visibility.
        DriverTask.HandleCiResult taskHandlerHandled = super.handleChecklistItem(da);
        if(taskHandlerHandled.mHandledAction) {
            if(da.getId().equals("dr_contact_police")) {
                // recreate the task, so that the changed visibility of the police station field is handed on
                policeStationShow = da.getValue1().equals(mContext.getString(R.string.yes));
                // The rebuilt task is returned in mChangedTask so the caller can replace the
                // displayed one and show or hide the police-station field.
                taskHandlerHandled.mChangedTask = createTask();
            }
        }
        return taskHandlerHandled;
    }

    /**
     * Invoked when actions change value. It tries to handle the action.
     *
     * @param action action to be handled
     * @return true if action has been handled
     */
    @Override
    public boolean handleStatusChange(DriverAction action) {
        // If the task itself is confirmed, the damage report is sent.
        if (action.getValue1().equals("Task") && action.getId().equals(getUniqueId())) {
            Trace.i(TAG, "Damage report submitted");

            informUser(R.string.damage_report_send);

            // If no picture manager is registered, the photo and signature entries are left out of
            // the data entirely, while all other items are still sent.
            IPictureMgr pmgr = (IPictureMgr) com.torlerel.rt.core.Runtime.getComponent("PicMgr");

            // Version prefix; every entry appended below ends with ";", and the last one is
            // trimmed before sending.
            String data = "#V2 ";

            // Stays 0 when there is no picture manager or no photo was sent, which later leaves
            // the macro's photo reference null.
            int photoCount = 0;
            for (ChecklistItemWrapper ciw : mCheckList) {
                switch (ciw.id) {
                    case "dr_picture":
                        if(pmgr != null) {
                            // Sends all photos stored under the suffixed reference; the entry
                            // carries their count, e.g. two photos give the cleaned FOTO_SCHADEN
                            // key followed by ":2;".
                            List<String> refnames = pmgr.sendPictures(getPhotoRefId(true));
                            photoCount = refnames.size();
                            data = data
                                    + LeclercDepartureCheck.cleanAndShortenTitle(
                                            (CSV_CONSTANTS.get(ciw.resIdTitle) != null ? CSV_CONSTANTS.get(ciw.resIdTitle) : ciw.getTitle()) )
                                    + ":" + photoCount + ";";
                        }
                        break;

                    case "dr_signature":
                        String refname = null;
                        if(pmgr != null) {
                            List<String> refnamesSig = pmgr.sendPictures(SIGNATURE_REF_ID);
                            // Only the first returned reference name is written as the signature
                            // entry's value.
                            refname = refnamesSig.get(0);
                            data = data
                                    + LeclercDepartureCheck.cleanAndShortenTitle(
                                    (CSV_CONSTANTS.get(ciw.resIdTitle) != null ? CSV_CONSTANTS.get(ciw.resIdTitle) : ciw.getTitle()) ) + ":" + refname + ";";
                        }
                        break;

                    default:
                        // Title and value are resolved separately: a known resource id gives the
                        // fixed key, otherwise the localized title or the raw typed value is used.
                        String title = CSV_CONSTANTS.get(ciw.resIdTitle); // try get const for the title, or get the title
                        if(title == null) {
                            title = ciw.getTitle();
                        }

                        StringBuilder values = new StringBuilder();
                        // Dropdown values are resolved through their resource id, so a "no" answer
                        // becomes NEIN; free-text items have no mapped id and use the typed text,
                        // and null becomes an empty value.
                        Integer resIdValue = ciw.getValueResId();
                        String value = CSV_CONSTANTS.get(resIdValue);
                        if(value == null) {
                            value = ciw.getValue(); // try to get the value, if it is no res-id value
                            if(value == null) value = "";
                        }
                        values.append(value);

                        // Unlike the picture entries, the whole "title:value" pair goes through
                        // escapeCsvString before ";" is appended, e.g.
                        // escapeCsvString("ZEUGE_NAME:" + typed name) + ";".
                        data = data + LeclercDepartureCheck.escapeCsvString(title + ":" + values.toString()) + ";";
                        break;
                }
            }

            // send the leclerc macro
            String refIdWithoutSuffix = null;
            // Read before the reset below, and only when photos were sent, so a report without
            // photos carries no photo reference.
            if(photoCount > 0) refIdWithoutSuffix = getPhotoRefId(false);
            // Clearing first makes the next getPhotoRefId call create a new reference, so the next
            // report's photos are kept apart from the ones just sent.
            mPhotoRefId = null; // reset refId after sending

            mPhotoCli.setNewPictureRefId(getPhotoRefId(true));// set id so its ready for the next damage report

            // Removing the final ";" works because the default branch always appends an entry, so
            // data never ends at the bare "#V2 " prefix.
            String csvData = data.substring(0, data.length() - 1); // this is the csv-data after the #V2 identifier. it always ends with a ";" which we remove
            GatsMacroSender.sendLeclercMacro31("", int_TotalVehDist, GatsMacroSender.MACRO_31_TAETIGKEIT_LECLERC_DAMAGE_REPORT, "", csvData, "", "", refIdWithoutSuffix);

            // Runs only after all values have been read into the macro data.
            resetCheckList();
            return true; // consume this event
        }

        return false; // do not consume this event
    }

    /**
     * The insertion order sets the display order, the numbers given in createTask and the order of
     * entries in the macro.
     */
    private void initCheckList() {
        mCheckList = new ArrayList<>();
        mCheckList.add(new ChecklistItemWrapper(
                "dr_witness_name",
                R.string.drvtask_lc_dr_witness_name,
                0, ChecklistItem.ValueType.STRING, null, false
                ,null, mContext
        ));
        mCheckList.add(new ChecklistItemWrapper(
                "dr_witness_address",
                R.string.drvtask_lc_dr_witness_address,
                0, ChecklistItem.ValueType.STRING, null, false,
                null, mContext
        ));
        mCheckList.add(new ChecklistItemWrapper(
                "dr_witness_phone",
                R.string.drvtask_lc_dr_witness_phone,
                0, ChecklistItem.ValueType.STRING, null, false,
                null, mContext
        ));
        // Only this item uses the vehicle-number value type and the extra "vehicle:" argument; the
        // other text fields use the shorter constructor.
        mCheckList.add(new ChecklistItemWrapper(
                "dr_vehicle_number",
                R.string.drvtask_lc_dr_vehicle_number,
                0, ChecklistItem.ValueType.LECLERC_VEHICLE_NR, null, true,  // is mandatory
                null, mContext, "vehicle:"
        ));
        mCheckList.add(new ChecklistItemWrapper(
                "dr_vehicle_brand_model",
                R.string.drvtask_lc_dr_vehicle_brand_model,
                0, ChecklistItem.ValueType.STRING, null, false,
                null, mContext
        ));
        mCheckList.add(new ChecklistItemWrapper(
                "dr_vehicle_license_plate",
                R.string.drvtask_lc_vehicle_license_plate,
                0, ChecklistItem.ValueType.STRING, null, false,
                null, mContext
        ));
        mCheckList.add(new ChecklistItemWrapper(
                "dr_driver_family_name",
                R.string.drvtask_lc_dr_driver_family_name,
                0, ChecklistItem.ValueType.STRING, null, false,
                null, mContext
        ));
        mCheckList.add(new ChecklistItemWrapper(
                "dr_driver_first_name",
                R.string.drvtask_lc_dr_driver_first_name,
                0, ChecklistItem.ValueType.STRING, null, false,
                null, mContext
        ));
        mCheckList.add(new ChecklistItemWrapper(
                "dr_driver_address",
                R.string.drvtask_lc_dr_driver_address,
                0, ChecklistItem.ValueType.STRING, null, false,
                null, mContext
        ));
        // build array for drop down category
        int[] category = new int[]{
                R.string.drvtask_lc_dropdwn_0,
                R.string.drvtask_lc_dr_drivers_license_category_1,
                R.string.drvtask_lc_dr_drivers_license_category_2,
                R.string.drvtask_lc_dr_drivers_license_category_3,
                R.string.drvtask_lc_dr_drivers_license_category_4,
                R.string.drvtask_lc_dr_drivers_license_category_5,
                R.string.drvtask_lc_dr_drivers_license_category_6,
        };
        // The options start with the placeholder; the license categories have no fixed keys, so
        // the chosen category is sent as its localized text.
        mCheckList.add(new ChecklistItemWrapper(
                "dr_drivers_license_category",
                R.string.drvtask_lc_dr_drivers_license_category,
                0, ChecklistItem.ValueType.DROPDOWN, null, true, // is mandatory
                category, mContext
        ));
        mCheckList.add(new ChecklistItemWrapper(
                "dr_drivers_license_issued_on",
                R.string.drvtask_lc_dr_drivers_license_issued_on,
                0, ChecklistItem.ValueType.STRING, null, false,
                null, mContext
        ));
        // build array for drop down cause of loss
        int[] causeOfLoss = new int[]{
                R.string.drvtask_lc_dropdwn_0,
                R.string.drvtask_lc_dr_cause_of_loss_1,
                R.string.drvtask_lc_dr_cause_of_loss_2,
                R.string.drvtask_lc_dr_cause_of_loss_3,
                R.string.drvtask_lc_dr_cause_of_loss_4,
                R.string.drvtask_lc_dr_cause_of_loss_5,
                R.string.drvtask_lc_dr_cause_of_loss_6,
                R.string.drvtask_lc_dr_cause_of_loss_7,
                R.string.drvtask_lc_dr_cause_of_loss_8,
                R.string.drvtask_lc_dr_cause_of_loss_9,
        };
        // Cause-of-loss options 1 to 9 all have fixed keys, so the chosen cause is sent
        // language-independently.
        mCheckList.add(new ChecklistItemWrapper(
                "dr_cause_of_loss",
                R.string.drvtask_lc_dr_cause_of_loss,
                0, ChecklistItem.ValueType.DROPDOWN, null, true, // is mandatory
                causeOfLoss, mContext
        ));
        mCheckList.add(new ChecklistItemWrapper(
                "dr_cause_of_loss_remarks",
                R.string.drvtask_lc_dr_cause_of_loss_remarks,
                0, ChecklistItem.ValueType.STRING, null, false,
                null, mContext
        ));
        mCheckList.add(new ChecklistItemWrapper(
                "dr_description_of_damage",
                R.string.drvtask_lc_dr_description_of_damage,
                0, ChecklistItem.ValueType.STRING, null, false,
                null, mContext
        ));
        int yesNo[] = new int[]{
                R.string.drvtask_lc_dropdwn_0,
                R.string.yes,
                R.string.no
        };
        mCheckList.add(new ChecklistItemWrapper(
                "dr_european_protocol",
                R.string.drvtask_lc_european,
                0, ChecklistItem.ValueType.DROPDOWN, null, true, // is mandatory
                yesNo, mContext
        ));
        // A separate array from the European-protocol dropdown, with the same placeholder/yes/no
        // options.
        int yesNo2[] = new int[]{
                R.string.drvtask_lc_dropdwn_0,
                R.string.yes,
                R.string.no
        };
        // handleChecklistItem matches this id to toggle the police-station field.
        mCheckList.add(new ChecklistItemWrapper(
                "dr_contact_police",
                R.string.drvtask_lc_police,
                0, ChecklistItem.ValueType.DROPDOWN, null, true, // is mandatory
                yesNo2, mContext
        ));
        // Mandatory, but createTask leaves it out while policeStationShow is false, so it is
        // required only after a yes answer.
        mCheckList.add(new ChecklistItemWrapper(
                "dr_police_posten",
                R.string.drvtask_lc_police2,
                0, ChecklistItem.ValueType.STRING, null, true, // is mandatory
                null, mContext
        ));
        // Uses the constructor that takes a picture reference; this call creates the first photo
        // reference through getPhotoRefId.
        mPhotoCli = new ChecklistItemWrapper(
                "dr_picture",
                R.string.depcheck_damage_pic,
                0, ChecklistItem.ValueType.PICTURE, null, false, // is optional
                mContext, getPhotoRefId(true)
        );
        mCheckList.add(mPhotoCli);
        // Stores the signature under the fixed reference that handleStatusChange sends.
        mCheckList.add(new ChecklistItemWrapper(
                "dr_signature",
                R.string.signature,
                0, ChecklistItem.ValueType.SIGNATURE, null, true, // is mandatory
                mContext, SIGNATURE_REF_ID
        ));
    }

    /**
     * Used as the task id, and handleStatusChange compares it with the action id to detect that
     * this task was confirmed.
     */
    @Override
    public String getUniqueId() {
        return "damage_report";
    }
}
