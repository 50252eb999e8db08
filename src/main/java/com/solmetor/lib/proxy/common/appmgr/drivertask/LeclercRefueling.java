/*
 * Builds a refueling checklist task and sends the entered data as a macro when the task is
 * confirmed. The task description shows the driver's name and id from the default shared
 * preferences. On confirmation handleStatusChange reads the five entries by id and maps the
 * selected fuel-type text to a numeric code. It passes these with the driver id to
 * sendRefuelingDataAsMacro22, then rebuilds the checklist with fresh wrappers.
 */
package com.solmetor.lib.proxy.common.appmgr.drivertask;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Trace;
import com.solmetor.lib.proxy.common.R;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;

/**
 * This task handles the <i>Leclerc refueling form</i>. On confirmation the
 * entered refueling data is sent as a macro and the checklist is rebuilt.
 */

public class LeclercRefueling extends DriverTaskBase {
    private static final String TAG = "LeclercRefueling";

    /**
     * Set to "" at the start of each submission, then to the rf_km value; it therefore holds the
     * last submitted odometer reading.
     */
    protected String odometerKm = null;

    public LeclercRefueling(Context context) {
        mContext = context;
        mMainThreadHandler = new Handler(mContext.getMainLooper());
        initCheckList();
    }

    /**
     * Creates the leclerc refueling task.
     *
     * @return task object.
     */
    @Override
    public Task createTask() {

        // build list of checklist items
        ArrayList<ChecklistItem> checklistItems = new ArrayList<>();
        // Numbering starts at 1 and follows the order in which initCheckList adds the items.
        int n = 0;
        for (ChecklistItemWrapper wr : mCheckList) {
            n++;
            checklistItems.add(wr.createCLI(n));
        }
        String refuel_driver_name = "";
        // Read on every createTask call, so a changed name or id shows up in the next task.
        String name = PreferenceManager.getDefaultSharedPreferences(mContext).getString("personalization_name", "");
        String id = PreferenceManager.getDefaultSharedPreferences(mContext).getString("personalization_id", "");
        if(mContext != null)
            refuel_driver_name = mContext.getResources().getString(R.string.refuel_driver_name) + ": ";
        // With name "A" and id "7" this gives the localized label, then ": A (7)"; with empty
        // preferences the parentheses stay empty.
        String refuel_task_desc = refuel_driver_name + name + " (" + id + ")";

        Task result = Task.createDummy(getUniqueId(), Task.Type.REFUELING, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN, null,
                mContext.getString(R.string.refuel),
                refuel_task_desc,
                "",
                checklistItems, new ArrayList<>(), new ArrayList<>(), false, 2, null);
        result.setSuppressProblems(true);
        result.setIconRes(R.drawable.ic_refueling);

        return result;
    }

    /**
     * Invoked when actions change value. It tries to handle the action.
     *
     * @param action action to be handled
     * @return true if action has been handled
     */
    @Override
    public boolean handleStatusChange(DriverAction action) {
        // If the task itself is confirmed, the refueling data is sent.
        if (action.getValue1().equals("Task") && action.getId().equals(getUniqueId())) {
            Trace.i(TAG, "Refueling submitted");

            informUser(R.string.refueling_send);

            // All values are reset for each submission, so a value from an earlier report is never
            // carried over when an item yields nothing.
            odometerKm = "";
            String amount = "";
            String cost = "";
            // Stays 0 when the selection matches none of the compared strings, e.g. the
            // refuel_type_none placeholder.
            int type = 0;
            String card = "";

            for (ChecklistItemWrapper ciw : mCheckList) {
                switch (ciw.id) {
                    case "rf_km":
                        odometerKm = ciw.getValue();
                        break;

                    case "rf_amount":
                        amount = ciw.getValue();
                        break;

                    case "rf_type":
                        String t = ciw.getValue();

                        // map the selected fuel type to its macro code
                        if(t.equals(mContext.getString(R.string.refuel_type_diesel))) {
                            type = 1;
                        } else if(t.equals(mContext.getString(R.string.refuel_type_super))) {
                            type = 2;
                        } else if(t.equals(mContext.getString(R.string.refuel_type_normal))) {
                            type = 3;
                        } else if(t.equals(mContext.getString(R.string.refuel_type_adblue))) {
                            type = 5;
                        } else if(t.equals(mContext.getString(R.string.refuel_type_lpg))) {
                            type = 8;
                        } else if(t.equals(mContext.getString(R.string.refuel_type_cng))) {
                            type = 9;
                        } else if(t.equals(mContext.getString(R.string.refuel_type_hydrogen))) {
                            type = 10;
                        }
                        break;

                    case "rf_cost":
                        cost = ciw.getValue();
                        break;

                    case "rf_card":
                        card = ciw.getValue();
                        break;
                }
            }
            // Read again at send time, so the macro carries the current id even if it changed
            // after the task was built.
            String driverId = PreferenceManager.getDefaultSharedPreferences(mContext).getString("personalization_id", "");
            GatsMacroSender.sendRefuelingDataAsMacro22(driverId, odometerKm, amount, cost, type, card);

            // Replaces every wrapper, which clears the entered values for the next refueling.
            initCheckList();
            createTask();
            return true; // consume this event
        }

        return false; // do not consume this event
    }

    /**
     * Insertion order sets the display order and item numbers, but not the macro fields, which are
     * picked by id.
     */
    private void initCheckList() {
        mCheckList = new ArrayList<>();
        mCheckList.add(new ChecklistItemWrapper(
                "rf_km",
                R.string.mileageInKm,
                0, ChecklistItem.ValueType.INTEGER, null, false,
                null, mContext
        ));
        mCheckList.add(new ChecklistItemWrapper(
                "rf_amount",
                R.string.refuel_amount_with_unit,
                0, ChecklistItem.ValueType.DOUBLE, null, false,
                null, mContext
        ));
        // Order here is display order only; the numeric code comes from comparing text in
        // handleStatusChange.
        int[] types = new int[]{
                R.string.refuel_type_none,
                R.string.refuel_type_adblue,
                R.string.refuel_type_diesel,
                R.string.refuel_type_hydrogen,
                R.string.refuel_type_super,
        };
        mCheckList.add(new ChecklistItemWrapper(
                "rf_type",
                R.string.refuel_type,
                0, ChecklistItem.ValueType.DROPDOWN, null, false,
                types, mContext
        ));
        mCheckList.add(new ChecklistItemWrapper(
                "rf_cost",
                R.string.refuel_price,
                0, ChecklistItem.ValueType.DOUBLE, null, false,
                null, mContext
        ));
        // There is no placeholder entry, and the chosen card is passed to the macro as its
        // displayed text.
        int[] cards = new int[]{
                R.string.refuel_card_coop,
                R.string.refuel_card_tcm,
                R.string.refuel_card_other,
        };
        mCheckList.add(new ChecklistItemWrapper(
                "rf_card",
                R.string.refuel_card,
                0, ChecklistItem.ValueType.DROPDOWN, null, false,
                cards, mContext
        ));
    }

    /**
     * Used as the task id, and compared with the action id to recognise this task's confirmation.
     */
    @Override
    public String getUniqueId() {
        return "refueling";
    }
}
