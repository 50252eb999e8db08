/*
 * Driver task that asks for mileage and a working-time choice, shows them as a Task, and on submit
 * sends macro 112/113 with the driver code stored in shared preferences. The id is fixed as
 * "timekeeping", so all instances match the same actions. After sending, it clears the inherited
 * force-open flag and resets the checklist.
 */
package com.solmetor.app.proxy.standalone.appmgr.drivertask;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Trace;
import com.solmetor.app.proxy.standalone.R;
import com.solmetor.lib.proxy.common.appmgr.drivertask.ChecklistItemWrapper;
import com.solmetor.lib.proxy.common.appmgr.drivertask.DriverTaskBase;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;

/**
 * SL= Standalone Implementierung
 *
 * Macro 112 Anmeldung
 * Macro 113 Abmeldung
 *
 */
public class LeclercTimekeepingSL extends DriverTaskBase {

    private final static String TAG = "LeclercTimekeepingSL";

    public LeclercTimekeepingSL(Context context){
        mContext = context;
        mMainThreadHandler = new Handler(mContext.getMainLooper());
        initCheckList();
    }

    @Override
    public String getUniqueId() {
        // need to be unique for every objekt
        return "timekeeping";
    }


    @Override
    public boolean handleStatusChange(DriverAction da) {
        // Handles only actions whose value1 is "Task" and whose id is "timekeeping"; all other
        // actions return false.
        if(da.getValue1().equals("Task") && da.getId().equals(getUniqueId())) {
            Trace.i(TAG, "Timekeeping submitted");

            String mileage = "";
            // Stays null when the dropdown holds the placeholder or any text other than the two
            // working-time options, and is passed to the sender as null.
            Boolean isWorkingTime = null;
            // list all values and send macro 112 or 113
            for(ChecklistItemWrapper tw : mCheckList) {
                if(tw.id.equals("tk_mileageInKm")) {
                    mileage = tw.getValue();
                }  else if(tw.id.equals("tk_working_time")) {
                    String type = tw.getValue();
                    if(type.equals(mContext.getString(R.string.drvtask_lc_tk_working_time_1)))
                        isWorkingTime = true;
                    else if(type.equals(mContext.getString(R.string.drvtask_lc_tk_working_time_2)))
                        isWorkingTime = false;
                }
            }


            informUser(R.string.timekeeping_send);
            // The driver code is the preference "personalization_id", or an empty string when it
            // is unset. The external id is always "1".
            String driverCode = PreferenceManager.getDefaultSharedPreferences(mContext).getString("personalization_id", "");
            String externalID = "1";
            GatsMacroSender.sendDriverLoginLogoutMacro112or113(driverCode, mileage, true, externalID, isWorkingTime);

            // resetCheckList comes from the base class, while the constructor builds the list with
            // initCheckList.
            mForceTaskOpen = false;
            resetCheckList();
            return true;
        }

        return false;
    }

    @Override
    public Task createTask() {
        ArrayList<ChecklistItem> cliList = new ArrayList<ChecklistItem>();
        int position = 0;
        for(ChecklistItemWrapper tw : mCheckList) {
            position++;
            ChecklistItem clItem = tw.createCLI(position);
            cliList.add(clItem);
        }

        // The subtitle combines the name and the id. Example: name "N" and id "7" give
        // "<driver-name label>: N (7)".
        String param1 = PreferenceManager.getDefaultSharedPreferences(mContext).getString("personalization_name", "");
        String param2 = PreferenceManager.getDefaultSharedPreferences(mContext).getString("personalization_id", "");

        if(mContext != null)
            param1 = mContext.getResources().getString(R.string.refuel_driver_name) + ": " + param1;

        Task task = Task.createDummy(getUniqueId(),
                Task.Type.VEHICLE_CHECK, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN, null,
                mContext.getString(R.string.drvtask_lc_tk_timekeeping),
                param1 + " (" + param2 + ")", "",
                cliList, new ArrayList<>(), new ArrayList<>(), false, 1, new ArrayList<>());
        task.setSuppressProblems(true); // prevent problem button in action header
        task.setForceTaskOpenEnabled(isForceTaskOpenEnabled());
        task.setCommStateNotificationRequested(isCommStateNotificationRequested());
        return task;
    }

    private void initCheckList() {
        mCheckList = new ArrayList<ChecklistItemWrapper>();

        // muss immer eingegeben werden
        mCheckList.add(new ChecklistItemWrapper("tk_mileageInKm", R.string.mileageInKm, 0,
                ChecklistItem.ValueType.INTEGER, null, true, null, mContext));


        // The first entry is a placeholder that handleStatusChange maps to no value, so selecting
        // it leaves isWorkingTime null.
        int[] timekeepingType = { R.string.drvtask_lc_dropdwn_0, // nicht auszuwählen
                R.string.drvtask_lc_tk_working_time_1,
                R.string.drvtask_lc_tk_working_time_2 };
        // muss immer ausgewählt werden
        mCheckList.add(new ChecklistItemWrapper("tk_working_time", R.string.drvtask_lc_tk_working_time, 0,
                ChecklistItem.ValueType.DROPDOWN, null, true, timekeepingType, mContext));
    }

}
