/*
 * Tells whether a temperature log's request state is one of the BLE states, and shows or hides a
 * box explaining why the device connection is not ready.
 */
package eu.ralvara.app.helper;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.solmetor.app.android.core.helper.LocationHelper;

import eu.ralvara.app.R;
import eu.ralvara.common.model.DevMgrData;
import eu.ralvara.common.model.templog.TempLog;
import eu.ralvara.common.model.templog.TempLogInterval;

public class BleViewHelper {
    /**
     * Returns false when the log or its interval is missing.
     */
    public static boolean tempLogHasBleState(TempLog tempLog) {
        if ((tempLog == null) || (tempLog.getInterval() == null))
            return false;

        return isBleState(tempLog.getInterval().getReqState());
    }

    /**
     * Returns true for exactly six request states, all with the BLE_ prefix; null gives false.
     */
    public static boolean isBleState(TempLogInterval.TempLogReqState requestState) {
        if(requestState == null)
            return false;
        else
            return ((requestState == TempLogInterval.TempLogReqState.BLE_CONNECTING) ||
                (requestState == TempLogInterval.TempLogReqState.BLE_REQUESTED) ||
                (requestState == TempLogInterval.TempLogReqState.BLE_USER_INT) ||
                (requestState == TempLogInterval.TempLogReqState.BLE_TIMEOUT) ||
                (requestState == TempLogInterval.TempLogReqState.BLE_SUCCESS) ||
                (requestState == TempLogInterval.TempLogReqState.BLE_ERROR));
    }

    /**
     * The box is hidden unless show is set, the text view, context and data are present, and the
     * system state is not ready; a null info view returns at once.
     */
    public static void updateBleErrorMessage(Context context, View info, TextView info_tv, DevMgrData devMgrData, boolean show) {
        if (info == null)
            return;

        if (show && (info_tv != null) && (context != null) && (devMgrData != null) && (!devMgrData.mSystemState.isReady())) {
            String txt = null;
            // An unsupported Android version replaces all other hints. Otherwise each hint that
            // applies goes on its own line, so missing permissions plus disabled Bluetooth give
            // two lines.
            if(!devMgrData.mSystemState.isAndroidVersionSupported()) {
               txt = context.getString(R.string.devconn_androidver_not_supported);
            } else {
                if ((devMgrData.mSystemState.getMissingPermissions() != null) && (devMgrData.mSystemState.getMissingPermissions().length > 0))
                    txt = "" + context.getString(R.string.devconn_missingperm);
                if ((devMgrData.mSystemState.isBleAdapterRequired()) && (!devMgrData.mSystemState.isBleAdapterEnabled()))
                    txt = ((txt != null) ? (txt + "\n") : "") + context.getString(R.string.devconn_plsenablebt);
                // The location hint applies only up to API level 30 (VERSION_CODES.R).
                if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) && (!LocationHelper.locationIsEnabled(context)))
                    txt = ((txt != null) ? (txt + "\n") : "") + context.getString(R.string.cfc_activate_location);
            }
            // If no hint applies, txt stays null and the box is still shown.
            info_tv.setText(txt);
            info.setVisibility(View.VISIBLE);
        } else {
            info.setVisibility(View.GONE);
        }
    }
}
