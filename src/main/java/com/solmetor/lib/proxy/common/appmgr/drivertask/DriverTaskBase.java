/*
 * Shared base for driver tasks. It keeps a main checklist, an optional problem checklist, a
 * context, a main-thread handler and the force-open flag. Checklist actions are routed by item id:
 * the main list is searched first, then the problem list, and the first match takes the new value.
 * Subclasses set the context and handler in their constructors, fill the lists when they use them,
 * and build their own Task in createTask.
 */
package com.solmetor.lib.proxy.common.appmgr.drivertask;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import eu.ralvara.common.model.DriverAction;

import java.util.ArrayList;

abstract public class DriverTaskBase implements DriverTask {

    /** The checklist and the questions to answer */
    protected ArrayList<ChecklistItemWrapper> mCheckList = null;
    protected ArrayList<ChecklistItemWrapper> mProblemChecklist = null;

    /** A mMainHandler for showing toasts on, or performing other operations on the UI thread  */
    protected Handler mMainThreadHandler = null;

    /** Context for resources and toasts */
    protected Context mContext = null;
    protected boolean mForceTaskOpen=false;

    @Override
    public HandleCiResult handleChecklistItem(DriverAction da) {
        HandleCiResult hhr = new HandleCiResult();
        hhr.mHandledAction = setChecklistItem(da.getId(), da.getValue1());
        return hhr;
    }

    /**
     * mCheckList is iterated without a null check, so it must be set before this runs;
     * mProblemChecklist may be null. If both lists hold the same id, only the main-list item is
     * updated.
     */
    protected boolean setChecklistItem(String id, String value1) {
        for(ChecklistItemWrapper wiw : mCheckList) {
            if(wiw.id.equals(id)) {
                wiw.setValue(value1);
                return true;
            }
        }
        if(mProblemChecklist!=null) {
            for(ChecklistItemWrapper wiw : mProblemChecklist) {
                if(wiw.id.equals(id)) {
                    wiw.setValue(value1);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same rule as setChecklistItem: the main list must be set, the problem list may be null.
     */
    protected void resetCheckList() {
        for(ChecklistItemWrapper cliw : mCheckList) {
            cliw.reset();
        }
        if(mProblemChecklist!=null) {
            for(ChecklistItemWrapper cliw : mProblemChecklist) {
                cliw.reset();
            }
        }
        createTask();
    }



    /**
     * Android shows toasts from the main thread, so the toast is posted to the handler; with no
     * handler or no context nothing is shown.
     */
    protected void informUser(final int messageRes) {
        // just popup the toast, but make sure the context & Handler are valid
        if(mMainThreadHandler !=null && mContext !=null) {
            mMainThreadHandler.post( new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext,
                            messageRes,
                            Toast.LENGTH_LONG).show();
                }
            } );
        }
    }

    @Override
    public boolean isForceTaskOpenEnabled() {
        return mForceTaskOpen;
    }

    /**
     * Defaults to null; subclasses return their own id.
     */
    @Override
    public  String getUniqueId() { return null; }

    @Override
    public boolean isCommStateNotificationRequested() { return false; }
}
