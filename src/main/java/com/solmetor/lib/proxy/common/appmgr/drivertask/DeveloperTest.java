/*
 * Implements a debug driver task: a vehicle-check task with one yes/no question and one compulsory
 * problem-description field. Checklist changes are applied by the base class and answered with a
 * freshly built task carrying the new values. When the matching task is submitted, the status code
 * and answers are turned into a text. A macro is then sent, the text goes out as a Messages/Send
 * request, and the answers are reset for the next run.
 */
package com.solmetor.lib.proxy.common.appmgr.drivertask;

import android.content.Context;
import android.os.Handler;
import android.text.Html;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.event.AppEvent;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.msg.ETFMessage;
import com.torlerel.rt.core.msg.Messaging;
import com.solmetor.lib.proxy.common.R;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;

public class DeveloperTest extends DriverTaskBase {

    private static final String TAG = "DeveloperTest";


    /**
     * The handler on the main looper is where informUser in the base class posts toasts;
     * initCheckList must run here because createTask and the handlers read both lists.
     */
    public DeveloperTest(Context context){
        mContext = context;
        // create a mMainThreadHandler (for the toast)
        mMainThreadHandler = new Handler(mContext.getMainLooper());

        initCheckList();
    }



    @Override
    public Task createTask() {

        // 1st the checklist
        ArrayList<ChecklistItem> cl = new ArrayList<>();
        // Layout numbers start at 1 and are counted separately per list, so the first item of the
        // main list and the first of the problem list both get 1.
        int layoutNo = 0;
        for(ChecklistItemWrapper clIW : mCheckList) {
            layoutNo++;
            cl.add( clIW.createCLI(layoutNo) );
        }

        // 2nd the problem checklist
        int prblLayoutNo = 0;
        ArrayList<ChecklistItem> prblCl = new ArrayList<>();
        for(ChecklistItemWrapper clIW : mProblemChecklist) {
            prblLayoutNo++;
            prblCl.add( clIW.createCLI(prblLayoutNo) );
        }

        boolean doUnlock = false;
        int arrivalDelay = 1;

        Task depCheckTask = Task.createDummy(getUniqueId(),
                Task.Type.VEHICLE_CHECK, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN,
                null, "DeveloperTest", "To fight the bug we must understand the bug!",
                "", cl, new ArrayList<>(), new ArrayList<>(), doUnlock, arrivalDelay, prblCl);

        // Problem reporting is left enabled here, and the problem checklist goes in as the last
        // argument of createDummy.
        depCheckTask.setSuppressProblems(false);
        depCheckTask.setIconRes(R.drawable.ic_departure_check);
        return depCheckTask;
    }



    @Override
    public HandleCiResult handleChecklistItem(DriverAction da) {

        HandleCiResult hcr = super.handleChecklistItem(da);
        if( hcr.mHandledAction ) {
            // The rebuilt task carries the updated answers; when no item id matched, mChangedTask
            // stays null.
            hcr.mChangedTask = createTask();
        }

        return hcr;

    }

    @Override
    public boolean handleStatusChange(DriverAction da) {
        // Reacts only to a Task status whose id is this task's unique id; any other action changes
        // nothing and returns false.
        if( da.getValue1().equals("Task") && da.getId().equals(getUniqueId()) ) {
            Trace.i( TAG , "developetest submitted");
            boolean specifyProblem = false;
            String value3Desc = "DeveloperTestOfD00m_ ";
            // value2 is the status code: "3" means done, and "99" means done with problems and
            // also appends the problem answers. Any other code is written out, so "7" yields the
            // done-code text followed by " 7".
            switch(da.getValue2()) {
                case "3": value3Desc += mContext.getString(R.string.drvtask_done); break;
                case "99": value3Desc += mContext.getString(R.string.drvtask_doneproblems);
                    specifyProblem = true;
                    break;
                default: value3Desc += mContext.getString(R.string.drvtask_donecode) + " "+da.getValue2(); break;
            }

            // send the confirmed checklist as text, in case of a problem add the problem checklist
            value3Desc += ":\n";
            for(ChecklistItemWrapper clIW : mCheckList) {
                // Each answer becomes a line of title, colon and value; Html.fromHtml turns any
                // markup in the title resource into plain text.
                value3Desc += Html.fromHtml( clIW.getTitle() )+ ": "+ clIW.getValue()+"\n";
            }
            if(specifyProblem) {
                for(ChecklistItemWrapper clIW : mProblemChecklist) {
                    value3Desc += Html.fromHtml( clIW.getTitle() )+ ": "+ clIW.getValue()+"\n";
                }
            }
            // GATS:
            GatsMacroSender.sendDevTestAppMacro31();

            // Sends the text as a message request with context DepCheck, sender "you", recipient
            // "1" and the built text as content.
            Messaging.trigger(
                    ETFMessage.subscribedMessage(0,
                            new AppEvent("Messages", "Send", "REQ", new FvDataList.Builder("List")
                                    .insertString("Ctx", "DepCheck")
                                    .insertList(new FvDataList.Builder("Message").insertString("Sender", "you")
                                            .insertString("Recipient", "1")
                                            .insertString("Content", value3Desc)).toFvList()))
            );

            // Clearing the answers after sending means the next submission starts from the
            // defaults in initCheckList, not from the previous answers.
            resetCheckList();

            return true;
        }
        return false;
    }


    private void initCheckList() {
        // we initialize the checklist ourselves
        mCheckList = new ArrayList<>();
        // The papers question starts as "false" and is optional; no option ids are passed, so init
        // keeps the given value.
        mCheckList.add( new ChecklistItemWrapper("papers", R.string.depcheck_papers_ok, 0,
                ChecklistItem.ValueType.BOOLEAN, "false", false, null,  mContext) );

        mProblemChecklist = new ArrayList<>();
        // The problem description starts as null and is compulsory.
        mProblemChecklist.add( new ChecklistItemWrapper("problemDesc", R.string.depcheck_problem_desc, 0,
                ChecklistItem.ValueType.STRING, null, true, null, mContext) );
    }


    @Override
    public String getUniqueId() {
        // Used as the task id in createTask and as the id handleStatusChange compares against.
        return "develope_test";
    }

}
