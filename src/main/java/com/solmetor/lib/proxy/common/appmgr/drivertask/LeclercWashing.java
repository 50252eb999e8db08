/*
 * Turns a driver's washing checklist for a truck and, optionally, its trailer into
 * semicolon-separated records that are sent as Leclerc macros. initCheckList builds the items
 * once, and createTask renders them into a Task, hiding the trailer section until the trailer
 * dropdown reports a trailer. handleChecklistItem updates mTrailerExistent and rebuilds the task.
 * On submission, handleStatusChange walks the same items to build one record for the truck and,
 * when a trailer exists, one for the trailer. mTrailerExistent is the state these methods share,
 * and it is cleared after each submission.
 */
package com.solmetor.lib.proxy.common.appmgr.drivertask;

import android.content.Context;
import android.os.Handler;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Trace;
import com.solmetor.lib.proxy.common.R;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LeclercWashing extends DriverTaskBase {
    private final static String TAG = "LeclercWashing";
    // In Leclerc, this is modelled as a CONFIRM_COMPLETE task which creates a Leclerc macro.
    boolean mTrailerExistent;
    /**
     * Passed unchanged as the distance argument of both macros; it starts empty, and nothing in
     * this class assigns it afterwards.
     */
    public String int_TotalVehDist; // Current total kilometers the truck has driven.
    private static Context internalContext;

    /**
     * Maps string resource ids, both item titles and dropdown option labels, to fixed tokens so
     * the records do not depend on the display language; ids missing here fall back to the
     * localized text. Truck and trailer steps share tokens such as LADEFL_NASS, and only the
     * record they land in tells them apart.
     */
    private static final Map<Integer, String> CSV_CONSTANTS = new HashMap<Integer, String>();

    static {
        CSV_CONSTANTS.put(R.string.drvtask_lc_wp1, "LKW_WASCHEN_AUSSEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_wp2, "LADEFL_TROCKEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_wp3, "LADEFL_NASS");
        CSV_CONSTANTS.put(R.string.drvtask_lc_wp4, "LADEFL_DESI");
        CSV_CONSTANTS.put(R.string.drvtask_lc_wp6, "KABINE_INNEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_wp_tr1, "WASCHEN_AUSSEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_wp_tr2, "LADEFL_TROCKEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_wp_tr3, "LADEFL_NASS");
        CSV_CONSTANTS.put(R.string.drvtask_lc_wp_tr4, "LADEFL_DESI");
        CSV_CONSTANTS.put(R.string.drvtask_lc_wp5, "TRAILER");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dropdwn_avail, "VORHANDEN");
        CSV_CONSTANTS.put(R.string.drvtask_lc_dropdwn_na, "NICHT VORHANDEN");
        CSV_CONSTANTS.put(R.string.date, "DATUM");
    }

    public LeclercWashing(Context context) {
        mTrailerExistent = false; // Default: NO
        int_TotalVehDist = "";
        internalContext = context;

        // mContext must be set before initCheckList runs, because every wrapper is built with it.
        mContext = context;
        mMainThreadHandler = new Handler(mContext.getMainLooper());

        initCheckList();
    }

    @Override
    public Task createTask() {
        ArrayList<ChecklistItem> clItems = new ArrayList();
        // First list contains 'base' UI
        int i = 0;
        // Items are numbered from 1 in list order. All wa_tr_ items come after wa_trailerExistent
        // in initCheckList, so breaking right after that dropdown hides exactly the trailer
        // section while the dropdown itself stays visible.
        for (ChecklistItemWrapper wrapper : mCheckList) {
            clItems.add(wrapper.createCLI(++i));
            if(!mTrailerExistent && wrapper.id.equals("wa_trailerExistent")){
                break;
            }
        }

        Task myTask = Task.createDummy(getUniqueId(), Task.Type.VEHICLE_CHECK, Task.Mode.CONFIRM_COMPLETE,
                Task.State.OPEN, null, mContext.getString(R.string.drvtask_lc_wp),
                mContext.getString(R.string.departurecheck_reminder), "",
                clItems, new ArrayList<>(), new ArrayList<>(), false, 1, new ArrayList<ChecklistItem>());
        myTask.setSuppressProblems(true);
        myTask.setIconRes(R.drawable.ic_washing);
        return myTask;
    }

    @Override
    public boolean handleStatusChange(DriverAction action) {
        // Return whether we reacted to the action.
        if (action.getValue1().equals("Task") && action.getId().equals(getUniqueId())) {
            Trace.i(TAG, "Washing submitted");
            informUser(R.string.washing_send);

            // Both records start with the "#V2 " prefix; each written item adds its escaped text
            // plus ";", and the final ";" is cut off before sending.
            String csvContentTruck = "#V2 ";
            String csvContentTrailer = "#V2 ";
            String completedVehicleNr = "";
            String completedTrailerNr = "";
            String completedCleaner = "";

            for (ChecklistItemWrapper clItem : mCheckList) {

                // The vehicle number and cleaner are sent as separate macro arguments rather than
                // as record fields.
                if (clItem.id.equals("wa_vehicleName")) {
                    completedVehicleNr = clItem.getValue();
                    continue;
                }
                else if(clItem.id.equals("wa_cleaner")){
                    completedCleaner = clItem.getValue();
                    continue;
                }
                else if(clItem.id.equals("wa_tr_trailerName")){
                    // The trailer number is only read when a trailer was declared; it is used only
                    // by the trailer macro.
                    if(mTrailerExistent){
                        completedTrailerNr = clItem.getValue();
                    }
                    continue;
                }
                else if(!mTrailerExistent &&  clItem.id.startsWith("wa_tr_")){
                    // Ignore trailer elements if no trailer is available.
                    continue;
                }
                String toFileString = "";

                boolean clItemDone = true;
                // A ticked step is written as its bare token, e.g. the truck's outside wash
                // becomes LKW_WASCHEN_AUSSEN. An item counts as unticked when its value resource
                // id is R.string.no or its text equals the localized "no", and unticked steps are
                // left out of the record entirely.
                if (clItem.valueType == ChecklistItem.ValueType.BOOLEAN) {
                    Integer resId = clItem.getValueResId();
                    if (resId != null && resId.intValue() == R.string.no)
                        clItemDone = false;
                    else if (clItem.getValue().equals(mContext.getString(R.string.no)))
                        clItemDone = false;

                    // Only those items are added to the CSV string which have been set by the user.
                    if (clItemDone) {
                        // Only display those texts that ARE marked!
                        if ((CSV_CONSTANTS.get(clItem.resIdTitle)) != null) {
                            toFileString += (CSV_CONSTANTS.get(clItem.resIdTitle));
                        } else {
                            toFileString += clItem.getTitle();
                        }
                    }
                    else{
                        continue;
                    }
                }
                else if (clItem.valueType == ChecklistItem.ValueType.DROPDOWN) {
                    // Dropdowns and all other types are written as "title:value", with each side
                    // replaced by its token when one exists. A trailer dropdown whose value id is
                    // the not-available label gives TRAILER:NICHT VORHANDEN, and a date with no
                    // mapped value id gives DATUM: followed by the date text.
                    if ((CSV_CONSTANTS.get(clItem.resIdTitle)) != null) {

                        toFileString += (CSV_CONSTANTS.get(clItem.resIdTitle) + ":");
                    } else {
                        toFileString += (clItem.getTitle() + ":");
                    }

                    Integer resId = clItem.getValueResId();
                    if ((resId != null) && (CSV_CONSTANTS.get(resId)) != null) {
                        toFileString += (CSV_CONSTANTS.get(resId) );
                    } else {
                        toFileString += clItem.getValue();
                    }


                } else {
                    if ((CSV_CONSTANTS.get(clItem.resIdTitle)) != null) {
                        toFileString += (CSV_CONSTANTS.get(clItem.resIdTitle) + ":");
                    } else {
                        toFileString += (clItem.getTitle() + ":");
                    }

                    Integer resId = clItem.getValueResId();
                    if ((resId != null) && (CSV_CONSTANTS.get(resId)) != null) {
                        toFileString += (CSV_CONSTANTS.get(resId) );
                    } else {
                        toFileString += clItem.getValue();
                    }
                }
                // Escaping uses the departure check's helper on the whole pair; the separator is
                // appended only afterwards.
                toFileString = LeclercDepartureCheck.escapeCsvString(toFileString) + ";";
                // Trailer items and the cleaning date go to the trailer record. Everything without
                // the wa_tr_ prefix, including the date and the trailer dropdown, goes to the
                // truck record, so the date appears in both.
                if(mTrailerExistent && (clItem.id.startsWith("wa_tr_") || clItem.id.equals("date_clean"))){
                    csvContentTrailer += toFileString;
                }
                if(!clItem.id.startsWith("wa_tr_")){
                    csvContentTruck += toFileString;
                }
            }

            // Delete last ";"
            csvContentTruck = csvContentTruck.substring(0, csvContentTruck.length() - 1);
            // The truck record always holds at least the date and trailer dropdown fields, so the
            // cut just above removes a real ";". The truck macro passes an empty trailer number,
            // while the trailer macro reuses the vehicle number and adds the trailer number.
            GatsMacroSender.sendLeclercMacro31("", int_TotalVehDist, GatsMacroSender.MACRO_31_TAETIGKEIT_LECLERC_WASHING_TRUCK, completedVehicleNr, csvContentTruck, "", completedCleaner);
            if(mTrailerExistent){
                // When a trailer exists, the trailer record always contains the date field, so
                // trimming one character removes its trailing ";".
                csvContentTrailer = csvContentTrailer.substring(0, csvContentTrailer.length() - 1);
                GatsMacroSender.sendLeclercMacro31("", int_TotalVehDist, GatsMacroSender.MACRO_31_TAETIGKEIT_LECLERC_WASHING_TRAILER, completedVehicleNr, csvContentTrailer, completedTrailerNr, completedCleaner);
            }

            // Clearing the flag before the reset means the next createTask hides the trailer
            // section again.
            mTrailerExistent = false;
            resetCheckList();
            //Set date to current date for cleaning:
            for (ChecklistItemWrapper clItem : mCheckList) {
                // The date is refilled with today's date in dd.MM.yyyy, the format initCheckList
                // uses, so the next washing defaults to the submission day rather than the day
                // this object was built.
                if (clItem.id.equals("date_clean")) {
                    Date currentTime = new Date();
                    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
                    clItem.setValue(formatter.format(currentTime));
                    break;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public HandleCiResult handleChecklistItem(DriverAction action) {
        // The base class applies the value first; only an action it accepted can change the
        // trailer flag.
        HandleCiResult result = super.handleChecklistItem(action);
        if (result.mHandledAction) {
            if (action.getId().equals("wa_trailerExistent")) {
                // The flag is true only when the chosen option text equals the localized
                // "available" label, so both the placeholder option and "not available" hide the
                // trailer items. The rebuilt task is returned in mChangedTask so the visible
                // checklist grows or shrinks at once.
                mTrailerExistent = action.getValue1().equals(mContext.getString(R.string.drvtask_lc_dropdwn_avail));
                // Re-create full task checklist
                result.mChangedTask = createTask();
            }
        }
        return result;
    }

    private void initCheckList() {
        mCheckList = new ArrayList();

        mCheckList.add(new ChecklistItemWrapper("wa_vehicleName", R.string.vehicleNumber, 0,
                ChecklistItem.ValueType.LECLERC_VEHICLE_NR, null, true, null, mContext, "truck:"));
        mCheckList.add(new ChecklistItemWrapper("wa_cleaner", R.string.drvtask_lc_wp_cleaner, 0,
                ChecklistItem.ValueType.STRING, null, true, null, mContext));
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");

        mCheckList.add(new ChecklistItemWrapper("date_clean", R.string.date, 0,
                ChecklistItem.ValueType.DATE_PICKER, formatter.format(currentTime), true, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(
                "wa_washOutsideTruck", R.string.drvtask_lc_wp1, 0,
                ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(
                "wa_dryCleanTruck", R.string.drvtask_lc_wp2, 0,
                ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(
                "wa_wetCleanTruck", R.string.drvtask_lc_wp3, 0,
                ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(
                "wa_desinfectTruck", R.string.drvtask_lc_wp4, 0,
                ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(
                "wa_driverscabInside", R.string.drvtask_lc_wp6, 0,
                ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        // The first, placeholder option has no CSV token, while the available and not-available
        // labels map to VORHANDEN and NICHT VORHANDEN.
        int[] waTrailerExistentNodeRids = new int[]{R.string.drvtask_lc_dropdwn_0,
                R.string.drvtask_lc_dropdwn_avail, R.string.drvtask_lc_dropdwn_na};
        mCheckList.add(new ChecklistItemWrapper(
                "wa_trailerExistent", R.string.drvtask_lc_wp5, 0,
                ChecklistItem.ValueType.DROPDOWN, null, true, waTrailerExistentNodeRids, mContext));
        // The trailer section must stay after wa_trailerExistent and keep the wa_tr_ prefix,
        // because createTask hides it by position and handleStatusChange filters and routes it by
        // prefix.
        mCheckList.add(new ChecklistItemWrapper("wa_tr_trailerName", R.string.trailerNumber, 0,
                ChecklistItem.ValueType.LECLERC_VEHICLE_NR, null, true, null, mContext, "trailer:"));
        mCheckList.add(new ChecklistItemWrapper(
                "wa_tr_washOutsideTrailer", R.string.drvtask_lc_wp_tr1, 0,
                ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(
                "wa_tr_dryCleanTrailer", R.string.drvtask_lc_wp_tr2, 0,
                ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(
                "wa_tr_wetCleanTrailer", R.string.drvtask_lc_wp_tr3, 0,
                ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(
                "wa_tr_desinfectTrailer", R.string.drvtask_lc_wp_tr4, 0,
                ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));

    }

    @Override
    public String getUniqueId() {
        // Submission actions are matched against this id.
        return "washing";
    }
}
