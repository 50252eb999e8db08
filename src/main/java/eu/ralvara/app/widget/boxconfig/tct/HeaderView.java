/*
 * Shows a device's header settings in a FrameLayout: the box IMEI, the normal and roaming sending
 * intervals, the shutdown delay, and a warning when an OBU change was detected. Each constructor
 * calls init, which inflates the layout and looks up the child views once. setData then stores the
 * model and calls updateUI, which fills each view from the model, so nothing is shown until
 * setData gets a non-null model. Pressing the confirm button sends the model's box IMEI to the
 * listener given to setConfigChangeReqListener; the listener is read at click time, so it may be
 * set before or after setData.
 */
package eu.ralvara.app.widget.boxconfig.tct;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.IDeviceConfigChangeReqListener;
import eu.ralvara.common.model.DeviceConfig;
import eu.ralvara.common.model.boxconfig.tct.HeaderModel;

public class HeaderView  extends FrameLayout {

    private HeaderModel model;
    private DeviceConfig.State state;

    private View obu_change_warning;
    private Button confirm_imei;
    private TextView imei;
    private TextView interval;
    private TextView interval_roaming;
    private TextView shutdown_delay;

    /**
     * Receives the IMEI confirmation request; while it is null, button clicks do nothing.
     */
    private IDeviceConfigChangeReqListener configChangeListener;

    public HeaderView(Context context) {
        super(context);
        init(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){

        // inflate attaches the layout to this view and returns this FrameLayout, so the lookups
        // below search its newly added children.
        final View root = inflate(context, R.layout.view_boxconfig_tct_header, this);

        obu_change_warning = root.findViewById(R.id.obu_change_warning);

        confirm_imei = (Button) root.findViewById(R.id.confirm_imei);

        imei = (TextView) root.findViewById(R.id.imei);
        interval = (TextView) root.findViewById(R.id.sending_interval);
        interval_roaming = (TextView) root.findViewById(R.id.sending_interval_roaming);
        shutdown_delay = (TextView) root.findViewById(R.id.shutdown_delay);
    }

    /**
     * A null model leaves every view as it was; findViewById returns null for ids missing from the
     * layout, which is why most views are checked before use.
     */
    private void updateUI(){

        if(this.model != null){

            if(obu_change_warning != null){

                if(model.isObuChangeDetected()) {

                    obu_change_warning.setVisibility(VISIBLE);
                    if(confirm_imei != null){

                        // Each updateUI call with a detected change installs a new click listener.
                        // It reads model when clicked, so it sends the IMEI of the latest model
                        // passed to setData.
                        confirm_imei.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                if(configChangeListener != null){
                                    configChangeListener.OnConfirmObuImeiReq(model.boxImei);
                                }
                            }
                        });
                    }
                }
                else
                    obu_change_warning.setVisibility(GONE); //dont show the warning
            }

            if(imei != null)
                imei.setText(!StringUtils.isEmpty(this.model.boxImei) ? this.model.boxImei : "-");

            if(interval != null){

                // -1 shows the default of 5 minutes, marked as default. Values of 60 or more are
                // shown in whole minutes by integer division, so 150 shows as 2 minutes. Values
                // from 0 to 59 are shown in seconds, and any other negative value shows the format
                // error text.
                if(this.model.sending_interval_seconds == -1)
                    interval.setText("5 " + getContext().getResources().getString(R.string.devcfg_temp_minutes) + " (" + getContext().getResources().getString(R.string.devcfg_temp_default_value) + ")");
                else if(this.model.sending_interval_seconds >= 60) {

                    String minutes = getContext().getResources().getString(R.string.devcfg_temp_minutes);
                    interval.setText(String.format("%d ", (this.model.sending_interval_seconds / 60)) + minutes);
                }
                else if (this.model.sending_interval_seconds >= 0) {

                    String seconds = getContext().getResources().getString(R.string.devcfg_seconds);
                    interval.setText(String.format("%d ", this.model.sending_interval_seconds) + seconds);
                }
                else
                    interval.setText(getContext().getResources().getString(R.string.devcfg_data_format_error));
            }

            if(interval_roaming != null){

                // Same rules as the normal interval, applied to the roaming value.
                if(this.model.sending_interval_seconds_roaming == -1)
                    interval_roaming.setText("5 " + getContext().getResources().getString(R.string.devcfg_temp_minutes) + " (" + getContext().getResources().getString(R.string.devcfg_temp_default_value) + ")");
                else if(this.model.sending_interval_seconds_roaming >= 60) {

                    String minutes = getContext().getResources().getString(R.string.devcfg_temp_minutes);
                    interval_roaming.setText(String.format("%d ", (this.model.sending_interval_seconds_roaming / 60)) + minutes);
                }
                else if (this.model.sending_interval_seconds_roaming >= 0) {

                    String seconds = getContext().getResources().getString(R.string.devcfg_seconds);
                    interval_roaming.setText(String.format("%d ", this.model.sending_interval_seconds_roaming) + seconds);
                }
                else
                    interval_roaming.setText(getContext().getResources().getString(R.string.devcfg_data_format_error));
            }

            // The delay is already in minutes. -1 shows the 30-minute default, 0 and above are
            // shown as they are, and other negatives show the format error text.
            if(this.model.shutdown_delay_minutes == -1)
                shutdown_delay.setText("30 " + getContext().getResources().getString(R.string.devcfg_temp_minutes) + " ("+ getContext().getResources().getString(R.string.devcfg_temp_default_value) +")");
            else if(this.model.shutdown_delay_minutes >= 0) {
                String minutes = getContext().getResources().getString(R.string.devcfg_temp_minutes);
                shutdown_delay.setText(String.format("%d ", this.model.shutdown_delay_minutes) + minutes);
            }
            else
                shutdown_delay.setText(getContext().getResources().getString(R.string.devcfg_data_format_error));
        }
    }

    /**
     * The click handler reads the stored model, so replacing it here also changes which IMEI a
     * later click sends.
     */
    public void setData(HeaderModel hdr_model, DeviceConfig.State state){
        this.state = state;
        this.model = hdr_model;
        updateUI();
    }

    public void setConfigChangeReqListener(IDeviceConfigChangeReqListener lis){
        configChangeListener = lis;
    }
}
