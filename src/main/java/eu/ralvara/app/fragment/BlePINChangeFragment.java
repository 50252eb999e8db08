/*
 * Drives a screen for changing the PIN of a BLE-connected device, with an activation-code step
 * first when the device reports its PIN missing or wrong. newInstance asks the service to reset
 * the PIN-change state, and onResume requests state data. Each BleDataEvent then stores the
 * BleData in mBleData, refreshes the missing-features, PIN, service-activation and PIN-change
 * views in that order, and schedules the next state request. Depending on that state,
 * updatePinChangeView shows either the activation-code entry or the new-PIN entry. Code edits,
 * code validation and PIN saving are each sent to the service as DriverAction messages through the
 * hosting ServiceConnectedActivity.
 */
package eu.ralvara.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;

import com.torlerel.rt.core.util.ActivationCodeUtil;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.BleDataEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ScanHelper;
import eu.ralvara.app.widget.BleMissingFeatureView;
import eu.ralvara.app.widget.BlePinView;
import eu.ralvara.app.widget.BleServiceActivationView;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.connect.BleAuth;
import eu.ralvara.common.model.connect.BleData;

/**
 * Every view update is driven by the latest mBleData, so most UI state changes after an event
 * rather than right after a click.
 */
public class BlePINChangeFragment extends EventBusFragment {
    public static String LABEL = "changePIN";
    private BleMissingFeatureView mBleMissingFeaturesView;
    private BlePinView mBlePinView;
    private BleServiceActivationView mBleServiceActivationView;
    /**
     * Latest state from the service: null until the first event, and set back to null when an
     * event carries none. Every update and readiness check reads it.
     */
    private BleData mBleData = null;

    LinearLayout content_pin_change;

    LinearLayout scanQrWrapper;
    LinearLayout newPinWrapper;
    TextView codeNotAcceptedMessage;
    TextView codeInUseMessage;
    TextView codeHasWrongTypeMessage;
    TextView requestFailedMessage;
    TextView noConnectivityMessage;
    TextView codeValidationHint;
    TextView hintCodeNotValid;
    ImageButton scanQr;
    Button validateQrButton;
    EditText editTextActivationCode;
    private ContentLoadingProgressBar statusProgress;

    EditText pin1;
    EditText pin2;
    LinearLayout hintPinDifferent;
    TextView pin_changing_state_msg;
    Button savePIN;

    /**
     * The caller must be a ServiceConnectedActivity, or the cast throws. The reset action goes out
     * before the fragment is created, so the first state event should already reflect a reset PIN
     * change.
     */
    public static BlePINChangeFragment newInstance(Activity caller) {
        // reset the pin change state first
        ((ServiceConnectedActivity) caller).sendMessage(MessageHelper.createMessage(
                new DriverAction(null,
                        DriverAction.Type.DEVCONN_ACTION,
                        BleData.Cmd.BLE_DATA_AUTH_RESET_PINCHANGE.toString(),
                        null,
                        null)
                )
        );

        return new BlePINChangeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PreferenceManager.getDefaultSharedPreferences(getActivity());
        View v = inflater.inflate(R.layout.fragment_ble_change_pin, container, false);

        mBleMissingFeaturesView = (BleMissingFeatureView) v.findViewById(R.id.ble_missing_features_view);
        mBlePinView = (BlePinView) v.findViewById(R.id.ble_pin_view);
        mBleServiceActivationView = (BleServiceActivationView) v.findViewById(R.id.ble_service_activation_view);

        // Bind the properties for changing the pin
        content_pin_change = v.findViewById(R.id.content_pin_change);
        scanQrWrapper = v.findViewById(R.id.scan_qr_wrapper);
        newPinWrapper = v.findViewById(R.id.new_pin_wrapper);

        scanQr = v.findViewById(R.id.scan_qr_for_pin_change);
        editTextActivationCode = (EditText) v.findViewById(R.id.editTextActivationCodePinChange);

        pin1 = (EditText) v.findViewById(R.id.pin_1);
        pin2 = (EditText) v.findViewById(R.id.pin_2);
        hintPinDifferent = v.findViewById(R.id.hint_pin_different);
        pin_changing_state_msg = v.findViewById(R.id.pin_changing_state_msg);
        savePIN = (Button) v.findViewById(R.id.save_pin);

        validateQrButton = (Button) v.findViewById(R.id.validate_qr);
        hintCodeNotValid = v.findViewById(R.id.codeNotValidMessageConnect);
        requestFailedMessage = v.findViewById(R.id.requestFailedMessage
        );
        codeNotAcceptedMessage = v.findViewById(R.id.codeNotAcceptedMessage);
        codeInUseMessage = v.findViewById(R.id.codeInUseMessage);
        codeHasWrongTypeMessage = v.findViewById(R.id.codeHasWrongTypeMessage);
        noConnectivityMessage = v.findViewById(R.id.noConnectivityMessage);
        codeValidationHint = v.findViewById(R.id.codeValidationHint);

        statusProgress = v.findViewById(R.id.status_progress);

        // Stays disabled until checkQrCodeInput accepts a 12-character code or a state event
        // enables it through toggleQrUi.
        validateQrButton.setEnabled(false);

        // Fires on user edits and on setText from updateQrCode; the watcher skips text equal to
        // the device's code, so syncing the device value in does not echo it back.
        editTextActivationCode.addTextChangedListener(new BindingTextWatcher());

        pin1.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The same 20-character cap is applied to both PIN fields, each through its own filter
        // array.
        int maxLength = 20;
        InputFilter[] FilterArrays = new InputFilter[1];
        FilterArrays[0] = new InputFilter.LengthFilter(maxLength);
        pin1.setFilters(FilterArrays);
        pin1.setTransformationMethod(PasswordTransformationMethod.getInstance());

        pin2.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        FilterArrays = new InputFilter[1];
        FilterArrays[0] = new InputFilter.LengthFilter(maxLength);
        pin2.setFilters(FilterArrays);
        pin2.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // The activation-code entry shows until the first state event decides which part to show.
        scanQrWrapper.setVisibility(View.VISIBLE);
        newPinWrapper.setVisibility(View.GONE);

        scanQr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helper is attached to the activity as a tagged fragment before it is asked
                // for a scan under the key "connect_scan_qr".
                ScanHelper helper = new ScanHelper();
                getActivity().getSupportFragmentManager().beginTransaction().add(helper, "scan-helper").commit();
                helper.requestScancode("connect_scan_qr", BlePINChangeFragment.this.getActivity());
            }
        });
        validateQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ServiceConnectedActivity)getContext()).sendMessage(MessageHelper.createMessage(
                        new DriverAction(null,
                                DriverAction.Type.DEVCONN_ACTION,
                                BleData.Cmd.BLE_DATA_AUTH_CHECK_QR.toString(),
                                editTextActivationCode.getText().toString(),
                                null)
                ));
                codeValidationHint.setVisibility(View.VISIBLE);
                statusProgress.setVisibility(View.VISIBLE);
                editTextActivationCode.setEnabled(false);
                scanQr.setEnabled(false);
            }
        });

        // Cleared before the watcher is attached, so this reset does not trigger
        // updateSavePINButtonAndHint.
        pin1.setText(null);
        pin1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { updateSavePINButtonAndHint(); }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        pin2.setText(null);
        pin2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { updateSavePINButtonAndHint(); }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        savePIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getPin2Use gives null unless both fields match and are non-empty, and
                // isReady2SavePin then returns false, so a mismatch sends nothing.
                String pinToSend = getPin2Use();
                if (isReady2SavePin(pinToSend)) {
                    // send new PIN
                    ((ServiceConnectedActivity)getContext()).sendMessage(MessageHelper.createMessage(
                            new DriverAction(null,
                                    DriverAction.Type.DEVCONN_ACTION,
                                    BleData.Cmd.BLE_DATA_AUTH_PIN.toString(),
                                    pinToSend,
                                    null)
                    ));
                }
                // Disabled even when nothing was sent; it is re-enabled only when
                // updateSavePINButtonAndHint later finds the PIN ready, after an edit or a state
                // event.
                savePIN.setEnabled(false);
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        // Requires a MainActivity host for the drawer call. The reply callback ignores the answer
        // because the state arrives through onEventMainThread.
        Common.updateActionbarTitle(getActivity(), getContext().getResources().getString(R.string.cfc_change_pin), true);
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
        // request current state data
        ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(
                new RequestData(RequestData.Type.BLE_DATA_REQ, BleData.DataReqType.STATEDATA.toString())),
                message -> {}, 30 * 1000
        );
        super.onResume();
    }

    /**
     * Only 12-character input is checked. Null or any other length returns false and leaves the
     * validate button and the hint as they were, so typing a 13th character after a valid code
     * keeps the button enabled.
     */
    private boolean checkQrCodeInput (String qrcode){
        boolean ret = false;
        if (qrcode != null && qrcode.length() == 12) {
            boolean codeIsOk = ActivationCodeUtil.checkCode(qrcode);
            if (!codeIsOk) {
                validateQrButton.setEnabled(false);
                hintCodeNotValid.setVisibility(View.VISIBLE);
            } else {
                validateQrButton.setEnabled(true);
                hintCodeNotValid.setVisibility(View.GONE);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns the PIN only when both entries agree, e.g. "1234"/"1234" gives "1234", while
     * "1234"/"123" or ""/"" give null.
     */
    private String getPin2Use() {
        String pin1Val = this.pin1.getText().toString();
        String pin2Val = this.pin2.getText().toString();
        return StringUtils.isEmpty(pin1Val)||!pin1Val.equals(pin2Val)?null:pin1Val;
    }

    /**
     * True as soon as either field has text; used so the mismatch hint appears only once the user
     * has started typing.
     */
    private boolean isPinInputAvailable() {
        String pin1Val = this.pin1.getText().toString();
        String pin2Val = this.pin2.getText().toString();
        return (!StringUtils.isEmpty(pin1Val)||!StringUtils.isEmpty(pin2Val));
    }

    /**
     * Ready when mBleData exists and its error code is anything but PIN_MISSING or PIN_WRONG (null
     * counts), or when activation is OK. In either case the PIN must also be non-null.
     */
    private boolean isReady2SavePin(String pinToSend) {
        // this is a little hacky but we can check if the
        // pin was requested from device by using the errorcode of mBleData
        boolean isDevicePinRequest = (mBleData != null && mBleData.getErrorCode() != FleetDev.ble_error_code.PIN_MISSING && mBleData.getErrorCode() != FleetDev.ble_error_code.PIN_WRONG);
        boolean isActCodeRequest = (mBleData != null && mBleData.getBleAuth() != null && mBleData.getBleAuth().getActState() == BleAuth.activation_state.OK);
        return ((isDevicePinRequest||isActCodeRequest)&&pinToSend!=null);

    }

    /**
     * Does nothing while mBleData or its BleAuth is null, so the button and hints keep their last
     * state. The toast for CHANGED is shown on every call in that state, which happens on each
     * state event and each PIN edit.
     */
    private void updateSavePINButtonAndHint() {
        BleAuth bleAuth = mBleData != null ? mBleData.getBleAuth() : null;
        if (bleAuth != null) {
            if (bleAuth.getPinState() == BleAuth.pin_state.CHANGING) {
                pin_changing_state_msg.setVisibility(View.VISIBLE);
                hintPinDifferent.setVisibility(View.GONE);
                savePIN.setEnabled(false);
            } else if (bleAuth.getPinState() == BleAuth.pin_state.CHANGED) {
                pin_changing_state_msg.setVisibility(View.GONE);
                hintPinDifferent.setVisibility(View.GONE);
                savePIN.setEnabled(false);
                try {
                    // A failing toast, e.g. with no attached activity, is swallowed so the rest of
                    // the update is not affected.
                    Toast.makeText(getActivity(), R.string.cfc_pin_changed, Toast.LENGTH_LONG).show();
                } catch (Exception e) {}
            } else {
                String pinToSend = getPin2Use();
                if (isReady2SavePin(pinToSend)) {
                    savePIN.setEnabled(true);
                    hintPinDifferent.setVisibility(View.GONE);
                } else {
                    savePIN.setEnabled(false);
                    // inform the user that the entered pins differ
                    if (isPinInputAvailable()) {
                        hintPinDifferent.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Called on the main thread by the event bus. Missing features are evaluated first because
     * that result hides the other three views. UI updates are skipped once the view is gone.
     */
    public void onEventMainThread(BleDataEvent event) {
        if (getView() != null) {
            mBleData = event != null ? event.getBleData() : null;
            boolean showMissingFeatures = updateFeaturesMissingView(mBleData);
            updatePinView(showMissingFeatures);
            updateServiceActivationView(showMissingFeatures);
            updatePinChangeView(showMissingFeatures);
        }
        // The next state request is scheduled on every event, even when the view is gone. It uses
        // the device's update interval, or 5 when the event, its data or the interval is missing.
        Common.postDelayedUpdate(getView(), 
            new RequestData(RequestData.Type.BLE_DATA_REQ, BleData.DataReqType.STATEDATA.toString()), 
            event != null && event.getBleData() != null && event.getBleData().getUpdateInterval() != null ? event.getBleData().getUpdateInterval() : 5
        );
    }

    public void updatePinChangeView(boolean showMissingFeatures) {
        if (showMissingFeatures) {
            content_pin_change.setVisibility(View.GONE);
            return;
        }
        content_pin_change.setVisibility(View.VISIBLE);

        // Both values are null before the first state arrives.
        FleetDev.ble_error_code errorCode = mBleData != null ? mBleData.getErrorCode() : null;
        BleAuth bleAuth = mBleData != null ? mBleData.getBleAuth() : null;

        boolean hasDevicePinWrong = (errorCode == FleetDev.ble_error_code.PIN_MISSING || errorCode == FleetDev.ble_error_code.PIN_WRONG );
        // Shows new-PIN entry unless the device reports a missing or wrong PIN, auth data is
        // present and activation is not OK. In the other branch bleAuth is therefore never null.
        if (!hasDevicePinWrong || bleAuth == null || bleAuth.getActState() == BleAuth.activation_state.OK) {
            // pin is ok or activation is done: show the new pin entry
            if (bleAuth != null) {
                // Keeps the code field in sync with the device even while the new-PIN part is
                // shown.
                updateQrCode(bleAuth);
            }
            scanQrWrapper.setVisibility(View.GONE);
            newPinWrapper.setVisibility(View.VISIBLE);
            updateSavePINButtonAndHint();
        } else {
            // pin is missing/wrong so we need to show the qrcode entry
            scanQrWrapper.setVisibility(View.VISIBLE);
            newPinWrapper.setVisibility(View.GONE);
            // A code known to the device without an error means no error message applies; the only
            // question is whether its check is still running.
            if (bleAuth.hasQrCode() && !bleAuth.hasQrCodeError()) {
                // a qr code without error is known: reset all errors
                if (bleAuth.hasQrCode()) {
                    // While the check runs, all errors are cleared and scan and validate are
                    // locked with the progress shown.
                    if (bleAuth.getActState() == BleAuth.activation_state.RUNNING) {
                        codeNotAcceptedMessage.setVisibility(View.GONE);
                        codeInUseMessage.setVisibility(View.GONE);
                        codeHasWrongTypeMessage.setVisibility(View.GONE);
                        requestFailedMessage.setVisibility(View.GONE);
                        toggleQrUi(false, false, true);
                    } else {
                        // When no check is running, the device code is synced and scan and
                        // validate are re-enabled. Only the no-connectivity message can remain,
                        // for NOK_NOCONN.
                        updateQrCode(bleAuth);
                        codeNotAcceptedMessage.setVisibility(View.GONE);
                        codeInUseMessage.setVisibility(View.GONE);
                        codeHasWrongTypeMessage.setVisibility(View.GONE);
                        requestFailedMessage.setVisibility(View.GONE);
                        noConnectivityMessage.setVisibility(bleAuth.getActState() == BleAuth.activation_state.NOK_NOCONN ? View.VISIBLE : View.GONE);
                        toggleQrUi(true, true, false);
                    }
                } else {
                    scanQrWrapper.setVisibility(View.VISIBLE);
                    newPinWrapper.setVisibility(View.GONE);
                    hintCodeNotValid.setVisibility(View.GONE);
                    codeNotAcceptedMessage.setVisibility(View.GONE);
                    codeInUseMessage.setVisibility(View.GONE);
                    codeHasWrongTypeMessage.setVisibility(View.GONE);
                    requestFailedMessage.setVisibility(View.GONE);
                    noConnectivityMessage.setVisibility(bleAuth.getActState() == BleAuth.activation_state.NOK_NOCONN ? View.VISIBLE : View.GONE);
                    toggleQrUi(true, false, false);
                }

            } else {
                // No code, or a code with an error: the activation state selects at most one
                // message. NOK_CODE_NOT_FOUND shows "not accepted", NOK_WRONG_CODE "in use",
                // NOK_WRONG_TYPE "wrong type", NOK "request failed" and NOK_NOCONN "no
                // connectivity".
                scanQrWrapper.setVisibility(View.VISIBLE);
                newPinWrapper.setVisibility(View.GONE);
                // inform user about the result of the code check
                codeNotAcceptedMessage.setVisibility(bleAuth.getActState() == BleAuth.activation_state.NOK_CODE_NOT_FOUND ? View.VISIBLE : View.GONE);
                codeInUseMessage.setVisibility(bleAuth.getActState() == BleAuth.activation_state.NOK_WRONG_CODE ? View.VISIBLE : View.GONE);
                codeHasWrongTypeMessage.setVisibility(bleAuth.getActState() == BleAuth.activation_state.NOK_WRONG_TYPE ? View.VISIBLE : View.GONE);
                requestFailedMessage.setVisibility(bleAuth.getActState() == BleAuth.activation_state.NOK ? View.VISIBLE : View.GONE);
                noConnectivityMessage.setVisibility(bleAuth.getActState() == BleAuth.activation_state.NOK_NOCONN ? View.VISIBLE : View.GONE);
                // Validate stays disabled here until the next edit makes checkQrCodeInput accept a
                // code.
                toggleQrUi(true, false, false);
            }
        }
    }

    /**
     * The setText below fires BindingTextWatcher. With a device code the new text equals it, so
     * nothing is sent. With no code the text becomes "", which differs from the null device code,
     * so the watcher sends a SET_QR action with "".
     */
    private  void updateQrCode(BleAuth bleAuth) {
        // override our editText with the device qr code if they differ
        String currentQRCodeInput = editTextActivationCode.getText().toString();
        if (currentQRCodeInput == null || !currentQRCodeInput.equals(bleAuth.getQrCode())) {
            editTextActivationCode.setText(bleAuth.hasQrCode()?bleAuth.getQrCode():"");
            // Checks the device value, not the field text, so a null device code leaves the button
            // and hint unchanged.
            checkQrCodeInput(bleAuth.getQrCode());
        }
    }

    /**
     * The validation hint and the progress bar always share one visibility.
     */
    private void toggleQrUi(boolean qrScanEnabled, boolean qrCodeValidateEnabled, boolean showProgress) {
        codeValidationHint.setVisibility(showProgress?View.VISIBLE:View.GONE);
        statusProgress.setVisibility(showProgress?View.VISIBLE:View.GONE);
        scanQr.setEnabled(qrScanEnabled);
        validateQrButton.setEnabled(qrCodeValidateEnabled);
    }

    /**
     * Its result serves as showMissingFeatures in onEventMainThread and hides the other views when
     * true. Null data or a missing view gives false.
     */
    public boolean updateFeaturesMissingView(BleData bleData) {
        if (mBleMissingFeaturesView != null && bleData != null) {
            return mBleMissingFeaturesView.update(bleData.getConnectedDevice());
        }
        return false;
    }

    /**
     * Shows the PIN error only in the case where updatePinChangeView shows the code entry with
     * non-null auth data. Only then is the view's own result returned; every other path returns
     * false.
     */
    public boolean updatePinView(boolean featuresMissingShown) {
        if (mBlePinView != null) {
            FleetDev.ble_error_code errorCode = mBleData != null ? mBleData.getErrorCode() : null;
            BleAuth bleAuth = mBleData != null ? mBleData.getBleAuth() : null;
            if (featuresMissingShown) {
                mBlePinView.update(null);
            } else if ((errorCode == FleetDev.ble_error_code.PIN_MISSING || errorCode == FleetDev.ble_error_code.PIN_WRONG) && bleAuth != null && bleAuth.getActState() != BleAuth.activation_state.OK) {
                return mBlePinView.update(errorCode);
            } else {
                // condition IS NOT valid ...so forcing setVisible to false
                mBlePinView.update(null);
            }
        }
        return false;
    }

    /**
     * With no state yet, the view is not touched at all.
     */
    public boolean updateServiceActivationView(boolean featuresMissingShown) {
        if (mBleServiceActivationView != null && mBleData != null) {
            if (!featuresMissingShown) {
                return mBleServiceActivationView.update(mBleData.getErrorCode(), mBleData.getBleAuth());
            } else {
                // condition IS NOT valid ...so forcing setVisible to false
                mBleServiceActivationView.update(null, null);
            }
        }
        return false;
    }

    /**
     * Sends each user edit of the activation code to the service, after checking it locally.
     */
    final private class BindingTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String curVal = s.toString();
            String bleAuthQRCode = (mBleData != null && mBleData.getBleAuth() != null) ? mBleData.getBleAuth().getQrCode() : null;
            // Text equal to the device's code is skipped; this stops the echo when updateQrCode
            // copies the device value into the field.
            if (curVal != null && !curVal.equals(bleAuthQRCode)) {
                boolean codeIsOk = checkQrCodeInput(curVal);
                ServiceConnectedActivity sca = (ServiceConnectedActivity) getActivity();
                // Unlike the other actions, this one carries the driver's unique id. An invalid
                // code is sent as "", so while typing a 12-character code the first eleven edits
                // each send "" and only the twelfth sends the code, if it passes the check.
                DriverAction da = new DriverAction(
                        Application.getInstance().getDriver().getUniqueId(),
                        DriverAction.Type.DEVCONN_ACTION,
                        BleData.Cmd.BLE_DATA_AUTH_SET_QR.toString(),
                        !codeIsOk ? "" : curVal, null, null, null);
                sca.sendMessage(MessageHelper.createMessage(da));
            }
        }
    }
}
