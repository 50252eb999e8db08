/*
 * Prompts the user for a BLE PIN when the device reports it missing or wrong. update decides
 * visibility from the error code and sets the reason text. The button opens a password dialog
 * built by requestBlePin. Its accept action sends the PIN through the service-connected activity
 * and disables the button, and its other action opens the PIN-change screen. The handlers cast the
 * context to those activity types.
 */
package eu.ralvara.app.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.fragment.BlePINChangeFragment;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.connect.BleData;

public class BlePinView extends LinearLayout {
    private View mPinRequiredWrapper;
    private Button btn_enter_pin;
    private TextView pin_required_reason;
    /**
     * Holds the last error code passed to update; null means there is no PIN problem.
     */
    private FleetDev.ble_error_code mErrorCode;

    /**
     * Skips init, so all views stay null and update returns false.
     */
    public BlePinView(Context context) {
        super(context);
    }

    public BlePinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BlePinView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        final View view = LayoutInflater.from(context).inflate(R.layout.view_ble_pin_required, this);
        mPinRequiredWrapper = view.findViewById(R.id.pin_required_wrapper);
        btn_enter_pin = (Button) view.findViewById(R.id.btn_enter_pin);
        pin_required_reason = (TextView) view.findViewById(R.id.pin_required_reason);

        // Default
        mErrorCode = null;

        setPinRequiredListeners();

        update(null);
    }

    /**
     * Returns true if we had to show the pin fragment.
     */
    public boolean update(FleetDev.ble_error_code error_code) {
        if(mPinRequiredWrapper != null && btn_enter_pin != null) {
            mErrorCode = error_code;
            // Only the two PIN errors show the prompt, and any other code, including null, hides
            // it. Showing the prompt re-enables the button that a submitted PIN disabled.
            if(mErrorCode == FleetDev.ble_error_code.PIN_MISSING || mErrorCode == FleetDev.ble_error_code.PIN_WRONG) {
                mPinRequiredWrapper.setVisibility(VISIBLE);
                btn_enter_pin.setEnabled(true);
                if(mErrorCode == FleetDev.ble_error_code.PIN_WRONG)
                    pin_required_reason.setText(getContext().getResources().getString(R.string.cfc_pin_wrong));
                else
                    pin_required_reason.setText(getContext().getResources().getString(R.string.cfc_pin_missing));
                return true;
            } else {
                mPinRequiredWrapper.setVisibility(GONE);
            }
        }
        return false;
    }

    private void setPinRequiredListeners() {
        if(btn_enter_pin != null) {
            btn_enter_pin.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    BlePinView.requestBlePin(getContext(), btn_enter_pin);
                }
            });
        }
    }

    /**
     * Static and usable without a BlePinView instance. btn_enter_pin may be null, in which case
     * nothing is disabled after a submit. The button handlers cast the context to
     * AppCompatActivity and ServiceConnectedActivity, so any other context type throws
     * ClassCastException on click.
     */
    public static void requestBlePin(final Context context, final Button btn_enter_pin) {
        if(context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogStyleDiag);
            builder.setTitle(context.getResources().getString(R.string.gw_pro_enter_pin));

            View view = LayoutInflater.from(context).inflate(R.layout.view_edittext, null);
            // The root of the view_edittext layout must itself be an EditText for this cast to
            // succeed.
            final EditText input = (EditText) view;
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Input is masked as a password and capped at 20 characters.
            input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());

            builder.setView(input);
            // Replaces whatever is in R.id.container with the PIN-change fragment and adds it to
            // the back stack, so Back returns to the previous screen.
            builder.setNegativeButton(context.getResources().getString(R.string.cfc_change_pin), new AlertDialog.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    ((AppCompatActivity) context).getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, BlePINChangeFragment.newInstance((AppCompatActivity) context), BlePINChangeFragment.LABEL)
                            .addToBackStack(BlePINChangeFragment.LABEL)
                            .commit();
                }
            });
            builder.setPositiveButton(context.getResources().getString(R.string.dialog_accept_changes), new AlertDialog.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    String pin = input.getText().toString();
                    // An empty entry sends nothing and only shows a short toast, while the dialog
                    // still closes as any AlertDialog button click does.
                    if(!StringUtils.isEmpty(pin)) {
                        ((ServiceConnectedActivity)context).sendMessage(MessageHelper.createMessage(new DriverAction(null, DriverAction.Type.DEVCONN_ACTION, BleData.Cmd.BLE_DATA_ENTER_PIN.toString(), pin, null)));
                        // Disabling the button blocks repeat submits until the next update with a
                        // PIN error enables it again.
                        if(btn_enter_pin != null)
                            btn_enter_pin.setEnabled(false);
                    } else
                        Toast.makeText(context, context.getResources().getString(R.string.gw_pro_wrong_pin), Toast.LENGTH_SHORT).show();
                }
            });
            builder.show();
        }

    }
}
