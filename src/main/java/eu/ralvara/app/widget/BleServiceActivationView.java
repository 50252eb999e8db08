/*
 * Offers a button that opens the BLE service activation screen. The button is shown only when the
 * device's BLE auth data reports a service value other than SIGNALS_TEMPLOG. update stores the
 * latest error code and auth object and toggles the wrapper. The click handler replaces the
 * activity's R.id.container with the activation fragment.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.BleServiceActivationFragment;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.connect.BleAuth;

public class BleServiceActivationView extends LinearLayout {
    private View wrapper_service_activation;
    private Button btn_start_service_activation;
    private FleetDev.ble_error_code mErrorCode;
    private BleAuth mBleAuth;

    /**
     * Skips init, so the wrapper and button stay null and update always returns false.
     */
    public BleServiceActivationView(Context context) {
        super(context);
    }

    public BleServiceActivationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BleServiceActivationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(final Context context) {
        final View view = LayoutInflater.from(context).inflate(R.layout.view_ble_service_activation, this);
        wrapper_service_activation = view.findViewById(R.id.wrapper_service_activation);
        btn_start_service_activation = (Button) view.findViewById(R.id.btn_start_service_activation);
        if(btn_start_service_activation != null) {
            // The click handler casts the construction context to AppCompatActivity, so the view
            // must be inflated inside one. The fragment goes on the back stack so that Back
            // returns here.
            btn_start_service_activation.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AppCompatActivity) context).getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.container, BleServiceActivationFragment.newInstance(), BleServiceActivationFragment.LABEL)
                            .addToBackStack(BleServiceActivationFragment.LABEL)
                            .commit();
                }
            });
        }

        // Default
        mErrorCode = null;
        mBleAuth = null;

        update(null, null);
    }

    /**
     * Returns true if we had to show the service activation stuff.
     */
    public boolean update(FleetDev.ble_error_code error_code, BleAuth bleAuth) {
        if(wrapper_service_activation != null && btn_start_service_activation != null) {
            mErrorCode = error_code;
            mBleAuth = bleAuth;
            // A null auth object, a null service value and SIGNALS_TEMPLOG all hide the wrapper,
            // and any other service value shows it with the button enabled. The error code plays
            // no part in this choice.
            if(mBleAuth != null && mBleAuth.getServValue() != null && mBleAuth.getServValue() != BleAuth.service_value.SIGNALS_TEMPLOG) {
                wrapper_service_activation.setVisibility(VISIBLE);
                btn_start_service_activation.setEnabled(true);
                return true;
            } else
                wrapper_service_activation.setVisibility(GONE);
        }

        return false;
    }
}
