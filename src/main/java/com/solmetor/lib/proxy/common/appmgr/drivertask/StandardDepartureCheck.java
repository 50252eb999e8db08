/*
 * Runs a departure check whose checklist adapts to the driver's answers and, on submission, sends
 * the results to the dispatcher as a text message. handleChecklistItem lets the base class store
 * each answer and then updates four visibility flags, which createTask and handleStatusChange both
 * use to skip the same description items. The problem checklist is added to the message only when
 * the task was completed through the problem button. After sending, the flags return to their
 * initial values and the checklist is reset.
 */
package com.solmetor.lib.proxy.common.appmgr.drivertask;

import android.content.Context;
import android.os.Handler;
import android.text.Html;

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

public class StandardDepartureCheck extends DriverTaskBase {
    private final static String TAG = "StdDepartureCheck";

    // Recipient of the Messages created by the StandardDepartureCheck
    private final int RECIPIENT_DISPATCHER = 1;

    /**
     * Each flag decides whether its description item is shown. The first three start true because
     * an unticked OK box asks for a reason, and damage starts false because its description only
     * matters once damage is reported.
     */
    boolean mShowPapers = true;
    boolean mShowTires = true;
    boolean mShowLights = true;
    boolean mShowDamage = false;

    public StandardDepartureCheck(Context context) {
        this.mContext = context;
        mMainThreadHandler = new Handler(mContext.getMainLooper());
        initCheckList();
    }

    @Override
    public Task createTask() {
        ArrayList<ChecklistItem> clItems = new ArrayList();
        // First list contains 'base' UI
        int i = 0;
        // The counter advances before the skip test, so every item keeps its list position as its
        // number even when others are hidden. With papers ticked, the papers description at
        // position 5 is dropped, and tyres stays number 6.
        for (ChecklistItemWrapper wrapper : mCheckList) {
            ++i;
            if((!mShowPapers && wrapper.id.equals("stre-PapersDesc")) ||
                    (!mShowTires && wrapper.id.equals("stre-tyresDesc")) ||
                    (!mShowLights && wrapper.id.equals("stre-lightsDesc")) ||
                    (!mShowDamage && wrapper.id.equals("stre-damageDesc"))){
                continue;
            }
            clItems.add(wrapper.createCLI(i));
        }
        // Second list contains 'on problem' UI
        i = 0;
        ArrayList<ChecklistItem> onProblemItems = new ArrayList();
        // The problem items get their own numbering, starting again from 1.
        for ( ChecklistItemWrapper wrapper : mProblemChecklist ) {
            onProblemItems.add(wrapper.createCLI(++i));
        }

        Task myTask = Task.createDummy(getUniqueId(), Task.Type.VEHICLE_CHECK, Task.Mode.CONFIRM_COMPLETE,
                Task.State.OPEN, null, mContext.getString(R.string.departurecheck),
                mContext.getString(R.string.departurecheck_reminder), "",
                clItems, new ArrayList<>(), new ArrayList<>(), false, 1, onProblemItems);
        myTask.setSuppressProblems(false);
        myTask.setIconRes(R.drawable.ic_departure_check);
        return myTask;
    }

    @Override
    public HandleCiResult handleChecklistItem(DriverAction action) {
        HandleCiResult result = super.handleChecklistItem(action);
        String checkListItemId = action.getId();
        if(result.mHandledAction){
            // An answer counts as ticked only when its value is exactly "true". Ticking an OK box
            // hides its description, while ticking damage shows the damage description.
            boolean valueIsTrue = action.getValue1().equals("true");
            switch(checkListItemId){
                case "papers":
                    mShowPapers = !valueIsTrue;
                    break;
                case "tyres":
                    mShowTires = !valueIsTrue;
                    break;
                case "lights":
                    mShowLights = !valueIsTrue;
                    break;
                case "damage":
                    mShowDamage = valueIsTrue;
                    break;
                // Other items change no flag, so the result is returned without rebuilding the
                // task.
                default:
                    return result;
            }
            // The rebuilt task goes back in mChangedTask so that hidden or revealed fields show at
            // once.
            result.mChangedTask = createTask();
        }
        return result;
    }

    @Override
    public boolean handleStatusChange(DriverAction action) {
        // Return whether we reacted to the action.

        if (action.getValue1().equals("Task") && action.getId().equals(getUniqueId())) {
            Trace.i(TAG, "Departure check submitted");
            // Inform the user
            informUser(R.string.departure_check_send);
            // Task completion codes: done code 3 if completed normally, 99 if 'on problem' was pressed
            boolean bOnProblem = false;
            // The message starts with the check's title and an outcome text. An unknown code is
            // written out literally, so code 5 yields the done-code text followed by " 5".
            String messageText = mContext.getString(R.string.departurecheck) + " ";
            switch (action.getValue2()) {
                case "3":
                    // postComplete
                    messageText += mContext.getString(R.string.drvtask_done);
                    break;
                case "99":
                    // onProblem
                    messageText += mContext.getString(R.string.drvtask_doneproblems);
                    bOnProblem = true;
                    break;
                default:
                    messageText += mContext.getString(R.string.drvtask_donecode) + " " + action.getValue2();
            }
            messageText += ":\n";
            for (ChecklistItemWrapper clItem : mCheckList) {
                // The same visibility rules as in createTask apply, so the message lists exactly
                // the fields the driver saw, one "title: value" line each. Html.fromHtml turns
                // each title into styled text, and the concatenation uses its plain-text form.
                if((!mShowPapers && clItem.id.equals("stre-PapersDesc")) ||
                        (!mShowTires && clItem.id.equals("stre-tyresDesc")) ||
                        (!mShowLights && clItem.id.equals("stre-lightsDesc")) ||
                        (!mShowDamage && clItem.id.equals("stre-damageDesc"))){
                    continue;
                }
                messageText += Html.fromHtml(clItem.getTitle()) + ": " + clItem.getValue() + "\n";
            }
            if(bOnProblem){
                // completedViaProblemBtn
                for (ChecklistItemWrapper clItem : mProblemChecklist) {
                    messageText += Html.fromHtml(clItem.getTitle()) + ": " + clItem.getValue() + "\n";
                }
            }

            // The message is sent as a Messages/Send request event in context DepCheck, addressed
            // to recipient "1", with the composed text as content.
            Messaging.trigger(
                    ETFMessage.subscribedMessage(0,
                            new AppEvent("Messages", "Send", "REQ", new FvDataList.Builder("List")
                                    .insertString("Ctx", "DepCheck")
                                    .insertList(
                                            new FvDataList.Builder("Message")
                                                    .insertString("Sender", "you")
                                                    .insertString("Recipient", "" + RECIPIENT_DISPATCHER)
                                                    .insertString("Content", messageText)
                                    ).toFvList()
                            )
                    )
            );


            // Clear 'select item' checkboxes and reset task
            mShowPapers = true;
            mShowTires = true;
            mShowLights = true;
            mShowDamage = false;
            // The flags are restored to their field initial values before the checklist reset, so
            // the next check shows the same fields as a newly built one.
            resetCheckList();
            return true;
        }
        return false;
    }

    private void initCheckList() {
        mCheckList = new ArrayList();
        mCheckList.add(new ChecklistItemWrapper("vehicleName", R.string.vehicleName, 0,
                ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper("mileageInKm", R.string.mileageInKm, 0,
                ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper("serviceDistance", R.string.serviceDistance, 0,
                ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(
                "papers", R.string.depcheck_papers_ok, 0,
                ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        // Each OK box is followed by the description item that its visibility flag hides; these
        // ids must match the literals checked in createTask and handleStatusChange.
        mCheckList.add(new ChecklistItemWrapper(
                "stre-PapersDesc", R.string.depcheck_papers_missing, 0,
                ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(
                "tyres", R.string.depcheck_tires_ok, 0,
                ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(
                "stre-tyresDesc", R.string.depcheck_tires_failed, 0,
                ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(
                "lights", R.string.depcheck_lights_ok, 0,
                ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(
                "stre-lightsDesc", R.string.depcheck_lights_failed, 0,
                ChecklistItem.ValueType.STRING, null, false, null, mContext));
        // The ice item has no description and is always shown.
        mCheckList.add(new ChecklistItemWrapper(
                "ice", R.string.depcheck_ice, 0,
                ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(
                "damage", R.string.depcheck_damage, 0,
                ChecklistItem.ValueType.BOOLEAN, "false", false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper(
                "stre-damageDesc", R.string.depcheck_damage_desc, 0,
                ChecklistItem.ValueType.STRING, null, false, null, mContext));
        mCheckList.add(new ChecklistItemWrapper("name", R.string.name, 0,
                ChecklistItem.ValueType.STRING, null, false, null, mContext));

        // The problem list holds a single description item, and it is reported only when the task
        // ends with code 99.
        mProblemChecklist = new ArrayList();
        mProblemChecklist.add(new ChecklistItemWrapper(
                "problemDesc", R.string.depcheck_problem_desc, 0,
                ChecklistItem.ValueType.STRING, null, true, null, mContext));
    }

    @Override
    public String getUniqueId() {
        return "departure_check";
    }
}
