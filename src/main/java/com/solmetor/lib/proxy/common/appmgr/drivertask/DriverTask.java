package com.solmetor.lib.proxy.common.appmgr.drivertask;

import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Task;

/**
 * One driver-facing job that renders as a Task and reacts to actions addressed to its unique id.
 */
public interface DriverTask {

    /** create a valid task object, attached to 'this'. For example used to render a dialog for user input */
    Task createTask();

    /** return the unique id associated with this beast. Used for immediate or later identification */
    String getUniqueId();

    /** whether this driver task requests notifications about the communication state */
    boolean isCommStateNotificationRequested();

    /** whether this driver task forces its task to stay open */
    boolean isForceTaskOpenEnabled();

    /** handle a checklist item change; the result tells whether the action was handled and
     * optionally carries the changed task */
    HandleCiResult handleChecklistItem(DriverAction da);

    /** if the driver task is active, and did something due to a status, return true */
    boolean handleStatusChange(DriverAction da);



    /**
     * Result of handleChecklistItem. mChangedTask stays null unless the implementation rebuilt the
     * task.
     */
    class HandleCiResult {

        public boolean mHandledAction=false;
        public Task mChangedTask=null;

        public HandleCiResult() {
            mHandledAction=false;
            mChangedTask = null;
        }
        public HandleCiResult(boolean handledAction, Task changedTask) {
            mHandledAction = handledAction;
            mChangedTask = changedTask;
        }
    }
}
