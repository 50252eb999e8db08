/*
 * Implements a departure-check driver task with no checklist questions. createTask builds a
 * vehicle-check task from string resources, with problem reporting suppressed. When that task is
 * submitted, handleStatusChange shows a toast and sends a fixed success text as a Messages/Send
 * request. Any other status change is left alone and answered with false.
 */
package com.solmetor.lib.proxy.common.appmgr.drivertask;

import android.content.Context;
import android.os.Handler;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.solmetor.lib.proxy.common.R;

import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;

public class GeldhauserDepartureCheck extends DriverTaskBase {

    private static final String TAG = "GHDepartureCheck";


    /**
     * Only the context and the main-thread handler are set here; no checklists are created, unlike
     * in the developer test.
     */
    public GeldhauserDepartureCheck(Context context){
        mContext = context;
        // create a mMainThreadHandler (for the toast)
        mMainThreadHandler = new Handler(mContext.getMainLooper());

    }



    @Override
    public Task createTask() {

        boolean doUnlock = false;
        int arrivalDelay = 1;

        // The checklist and problem-checklist arguments are null, so the task carries no
        // questions.
        Task depCheckTask = Task.createDummy(getUniqueId(),
                Task.Type.VEHICLE_CHECK, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN,
                null, mContext.getString(R.string.departurecheck),
                mContext.getString(R.string.gh_departure_check_text),
                "", null, new ArrayList<>(), new ArrayList<>(), doUnlock, arrivalDelay, null);

        // Problem reporting is turned off for this task.
        depCheckTask.setSuppressProblems(true);
        depCheckTask.setIconRes(R.drawable.ic_departure_check);
        return depCheckTask;
    }



    @Override
    public HandleCiResult handleChecklistItem(DriverAction da) {

        return super.handleChecklistItem(da);

    }

    @Override
    public boolean handleStatusChange(DriverAction da) {
        // Handles only the Task status whose id equals this task's unique id.
        if( da.getValue1().equals("Task") && da.getId().equals(getUniqueId()) ) {
            Trace.i( TAG , "Departure check submitted");


            // The toast is posted through the base class handler, so it appears on the main
            // thread.
            informUser(R.string.departure_check_send );


            String content = mContext.getResources().getString(R.string.gw_msg_departure_check_successful);

            // Same message shape as the developer test: context DepCheck, sender "you", recipient
            // "1", and the success text from resources as content.
            Messaging.trigger( ETFMessage.subscribedMessage(0,
                    new AppEvent("Messages", "Send", "REQ", new FvDataList.Builder("List")
                            .insertString("Ctx", "DepCheck")
                            .insertList(new FvDataList.Builder("Message").insertString("Sender", "you")
                                    .insertString("Recipient", "1")
                                    .insertString("Content", content)).toFvList())));

            return true;
        }
        return false;
    }


    @Override
    public String getUniqueId() {
        // Id given to the created task and compared in handleStatusChange.
        return "departure_check_gh";
    }


}
