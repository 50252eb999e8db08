/*
 * Fills a caller-supplied list with the driver tasks that configuration allows. The item
 * p_enable_driver_tasks in config file CPARAMS can switch all tasks off. Each candidate task is
 * then checked against its own p_drvtask_<uniqueId> item, with a per-task default. Only the
 * standard departure check is registered here. Any exception ends registration and is logged, and
 * tasks already added stay in the list.
 */
package com.solmetor.app.proxy.standalone.appmgr.drivertask;

import android.content.Context;

import com.torlerel.android.comp.config.ConfigErrorCodes;
import com.torlerel.android.comp.config.IConfig;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.solmetor.lib.proxy.common.appmgr.drivertask.DriverTask;
import com.solmetor.lib.proxy.common.appmgr.drivertask.StandardDepartureCheck;

import java.util.List;

public class DriverTaskFactory {
    private static final String TAG = "DriverTaskFactory";

    public static void registerDriverTasks(Context context, List<DriverTask> aktiveDriverTasks) {
        // If no Config component is available, lConfig is null and every lookup is skipped, so
        // tasks fall back to their defaults.
        IConfig lConfig = (IConfig) com.torlerel.rt.core.Runtime.getComponent("Config");

        try {
            // Tasks stay enabled unless a long item with value exactly 0 is found. A failed
            // lookup, a non-long item or any non-zero value keeps them on.
            boolean enableDriverTasks = true;
            if (lConfig != null) {
                String task_filename = "CPARAMS";
                String task_section = "p_enable_driver_tasks";
                IConfig.ConfigResult task_config_result = lConfig.getConfigItem(task_filename, task_section);
                if (task_config_result.mResultCode == ConfigErrorCodes.OK &&
                        task_config_result.mFvConfigItem instanceof FvDataLong) {
                    FvDataLong value = (FvDataLong) task_config_result.mFvConfigItem;
                    if (value != null) {
                        if(value.mValue == 0l) {
                            enableDriverTasks = false;
                        }
                        else{
                            enableDriverTasks = true;
                        }
                    }
                }
            }

            if(enableDriverTasks == false){
                Trace.i(TAG, "Driver Tasks disabled by config/flavor");
                return;
            }

            // check/add all tasks
            addTaskCheck(aktiveDriverTasks, lConfig, new StandardDepartureCheck(context), true);
        } catch (Exception e) {
            Trace.e(TAG, "error during registerDriverTasks->aborted", e);
        }
    }

    /**
     * A task with a null id or a null target list is skipped silently. Otherwise the config value
     * 0 disables the task and 1 enables it. A missing item or any other number keeps
     * defaultIsEnabled. Example: for id "x", the item read is "p_drvtask_x", and a value of 2
     * keeps the default.
     */
    private static void addTaskCheck(List<DriverTask> aktiveTasks, IConfig lConfig, DriverTask dtc, boolean defaultIsEnabled) {
        if(dtc.getUniqueId() == null)
            return;
        if(aktiveTasks == null)
            return;
        boolean enabled = defaultIsEnabled;
        if(lConfig != null) {
            String task_filename = "CPARAMS";
            String task_section = "p_drvtask_"+dtc.getUniqueId();
            IConfig.ConfigResult task_config_result = lConfig.getConfigItem(task_filename, task_section);
            if(task_config_result != null && task_config_result.mResultCode == ConfigErrorCodes.OK) {
                // The item is cast without a type check, so a non-long item throws here, and the
                // caller's catch block ends the registration.
                FvDataLong value = (FvDataLong)task_config_result.mFvConfigItem;
                if(value != null) {
                    if(value.mValue == 0l)
                        enabled = false;
                    else if(value.mValue == 1l)
                        enabled = true;
                    // all other values -> defaultValue is used
                }
            }
        }
        if(enabled)
            aktiveTasks.add(dtc);
    }
}
