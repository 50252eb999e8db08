/*
 * Displays the BLE connection status of a temperature log request: a status line, a progress
 * spinner, and the connected device's name and serial number. update shows the block only when
 * BleViewHelper reports BLE state in the log, then fills each field through helpers. The status
 * text comes first from the log interval's request state. For the requested, error and success
 * states it comes from the BLE data instead, where an auth error code takes precedence over the
 * temp log transfer state.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.BleViewHelper;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.connect.BleData;
import eu.ralvara.common.model.connect.TempLogBLE;
import eu.ralvara.common.model.templog.TempLog;

public class BleStatusView extends LinearLayout {
    private View mBleStatusWrapper;
    private TextView current_ble_status;
    private ProgressBar progress_ble_status;
    private TextView current_device_name;
    private TextView current_device_sn;

    /**
     * Skips init, so every child view stays null and update returns false.
     */
    public BleStatusView(Context context) {
        super(context);
    }

    public BleStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BleStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        final View view = LayoutInflater.from(context).inflate(R.layout.view_ble_status, this);
        mBleStatusWrapper = view.findViewById(R.id.ble_status_wrapper);
        current_ble_status = (TextView) view.findViewById(R.id.current_ble_status);
        progress_ble_status = (ProgressBar) view.findViewById(R.id.progress_ble_status);
        current_device_name = (TextView) view.findViewById(R.id.current_device_name);
        current_device_sn = (TextView) view.findViewById(R.id.current_device_sn);

        update(null);
    }

    /**
     * Returns true if we had to show the ble status.
     */
    public boolean update(TempLog tempLog) {
        if(mBleStatusWrapper != null && current_ble_status != null) {
            if (BleViewHelper.tempLogHasBleState(tempLog)) {
                mBleStatusWrapper.setVisibility(VISIBLE);
                current_ble_status.setText(getBleStatusText2Display(tempLog));
                progress_ble_status.setVisibility(getBleProgressVisibility(tempLog));
                current_device_name.setText(getDeviceName2Display(tempLog));
                // The serial defaults to empty, so a log without a connected device clears any
                // serial shown earlier.
                String serialno = "";
                if(tempLog.getBleData() != null && tempLog.getBleData().getConnectedDevice() != null)
                    serialno = tempLog.getBleData().getConnectedDevice().getSerialno();
                current_device_sn.setText(serialno);
                return true;
            } else {
                // Hiding leaves the old texts in place, and they are overwritten on the next
                // update that shows the block.
                mBleStatusWrapper.setVisibility(GONE);
            }
        }
        return false;
    }

    /**
     * Builds the status text from BLE data in two stages. A non-null auth error code decides
     * first: OK falls through, every other listed code returns its own message, and unlisted codes
     * give unknown. Only then does the temp log transfer state decide, and with neither present
     * the result is unknown. Example: auth error PIN_WRONG with state DATA_RECEIVED returns the
     * wrong-PIN text.
     */
    private static String getStringFromBleSate(Context context, BleData bleData) {
        FleetDev.ble_error_code errCode = null;
        TempLogBLE.TempLogState reqState = null;

        if(bleData != null && bleData.getBleAuth() != null) {
            errCode = bleData.getBleAuth().getBleError();
        }

        if(errCode != null) {
            switch(errCode) {
                // OK means no auth problem, so the transfer state below is used.
                case OK:
                    /* Do nothing */
                    break;
                case NOT_CONNECTED:
                    return context.getString(R.string.notconnected);
                case BLE_NOT_AVAILABLE:
                    return context.getString(R.string.error);
                case SERVICE_NOT_ENABLED:
                    return context.getString(R.string.cfc_service_not_enabled_templog);
                case PIN_MISSING:
                    return context.getString(R.string.cfc_pin_missing);
                case PIN_WRONG:
                    return context.getString(R.string.cfc_pin_wrong);
                default:
                    return context.getString(R.string.unknown);
            }
        }

        if(bleData != null && bleData.getTempLog() != null) {
            reqState = bleData.getTempLog().getState();
        }
        if(reqState != null) {
            switch (reqState) {
                case DATA_REQUESTED:
                    //Data has been generally requested
                    return context.getResources().getString(R.string.connect_request_state_requesting);
                // Started and receiving share one message.
                case DATA_STARTED:
                case DATA_RECEIVING:
                    //Data is currently being received
                    return context.getResources().getString(R.string.connect_request_state_receiving);
                case DATA_RECEIVED:
                    //Data reception is complete OK
                    return context.getResources().getString(R.string.connect_templog_state_received);
                case TIMEOUT:
                    //Data reception has encountered a problem (timeout)
                    return context.getResources().getString(R.string.timeout);
                case ERROR:
                    //Data reception has encountered a problem (general error)
                    return context.getResources().getString(R.string.error);
                case ERROR_REQUEST:
                // Both request-side failures, a request error and a wrong data length, share the
                // data-error message.
                case ERROR_DATA_LEN:
                    //Data reception has encountered a problem (MCU request error, e.g. MCU timeout, wrong request details, etc...)
                    return context.getResources().getString(R.string.connect_templog_state_data_error);

                // These three mirror the auth error messages above, for the same failures reported
                // through the transfer state instead.
                case ERROR_SERVICE_NOT_ENABLED:
                    return context.getResources().getString(R.string.cfc_service_not_enabled_templog);
                case ERROR_PIN_MISSING:
                    return context.getResources().getString(R.string.cfc_pin_missing);
                case ERROR_PIN_WRONG:
                    return context.getResources().getString(R.string.cfc_pin_wrong);

                default:
                    return context.getResources().getString(R.string.unknown);
            }
        }

        // Reached when there is no auth error, or only OK, and no temp log state.
        return context.getString(R.string.unknown);
    }

    /**
     * Picks the status line from the interval's request state. Connecting, user interaction and
     * timeout use fixed strings. Requested always defers to getStringFromBleSate, while error and
     * success defer only when BLE data exists and otherwise fall back to the error or received
     * text. Returns "-" when there is no request state or the state is unlisted, and an empty
     * string when the log has no BLE state.
     */
    private String getBleStatusText2Display(TempLog tempLog) {
        if(BleViewHelper.tempLogHasBleState(tempLog)) {
            if (tempLog.getInterval() != null && tempLog.getInterval().getReqState() != null) {
                switch (tempLog.getInterval().getReqState()) {
                    case BLE_CONNECTING:
                        return getContext().getString(R.string.devconnstate_connecting);
                    case BLE_USER_INT:
                        return getContext().getString(R.string.templog_user_action);
                    case BLE_REQUESTED:
                        return getStringFromBleSate(getContext(), tempLog.getBleData());
                    case BLE_ERROR:
                        if (tempLog.getBleData() != null)
                            return getStringFromBleSate(getContext(), tempLog.getBleData());
                        return getContext().getString(R.string.error);
                    case BLE_TIMEOUT:
                        return getContext().getString(R.string.timeout);
                    case BLE_SUCCESS:
                        if (tempLog.getBleData() != null)
                            return getStringFromBleSate(getContext(), tempLog.getBleData());
                        return getContext().getString(R.string.connect_templog_state_received);
                    default:
                        return "-";
                }
            } else
                return "-";
        } else
            return "";
    }

    /**
     * The spinner shows only while connecting or requested, the two states still in progress.
     * Every other state, a missing state and a log without BLE state hide it.
     */
    private int getBleProgressVisibility(TempLog tempLog) {
        if(BleViewHelper.tempLogHasBleState(tempLog)) {
            if (tempLog.getInterval() != null && tempLog.getInterval().getReqState() != null) {
                switch (tempLog.getInterval().getReqState()) {
                    case BLE_CONNECTING:
                    case BLE_REQUESTED:
                        return VISIBLE;
                    case BLE_USER_INT:
                    case BLE_ERROR:
                    case BLE_TIMEOUT:
                    case BLE_SUCCESS:
                    default:
                        return GONE;
                }
            } else
                return GONE;
        } else
            return GONE;
    }

    /**
     * Prefers the asset name, with the licence plate appended in parentheses when present; for
     * example, "Reefer 12" and "AB-123" give "Reefer 12 (AB-123)". With an empty asset name it
     * falls back to getBestId4Ui and ignores the plate. Returns an empty string when there is no
     * BLE state or no connected device.
     */
    private String getDeviceName2Display(TempLog tempLog) {
        if(BleViewHelper.tempLogHasBleState(tempLog) && tempLog.getBleData() != null && tempLog.getBleData().getConnectedDevice() != null) {
            String deviceName = tempLog.getBleData().getConnectedDevice().getAssetName();
            if(!StringUtils.isEmpty(deviceName)) {
                String licplate = tempLog.getBleData().getConnectedDevice().getLicplate();
                if(!StringUtils.isEmpty(licplate)) {
                    deviceName += " (" + licplate + ")";
                }
            } else
                deviceName = tempLog.getBleData().getConnectedDevice().getBestId4Ui();

            return deviceName;
        } else
            return "";
    }
}
