/*
 * Shows a truck device configuration screen and relays the driver's edits to a background service
 * through the hosting activity. On start, and again on every DeviceConfigUpdatedEvent, it sends a
 * DEVCFGUI request for the TCTRUCK type; each DeviceConfigEvent then hands a config to updateUI,
 * which stores it in mDeviceConfig and renders it. The header and the temperature, vehicle and
 * digital-input views call back through IDeviceConfigChangeReqListener, and each callback becomes
 * a DriverAction message tagged with the current driver's unique id. Saving is held back while the
 * header reports an OBU change; otherwise the editors are hidden and a DOITNOW command is sent.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.DeviceConfigEvent;
import eu.ralvara.app.event.DeviceConfigUpdatedEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.widget.DevCfgTemperView;
import eu.ralvara.app.widget.DigInView;
import eu.ralvara.app.widget.DigInViewModel;
import eu.ralvara.app.widget.VehicleView;
import eu.ralvara.app.widget.boxconfig.tct.HeaderView;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DeviceConfig;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;

public class TruckBoxConfigFragment extends EventBusFragment implements IDeviceConfigChangeReqListener {
    public static final String TAG = "TCTConfig";

    /**
     * Last config delivered by an event. It is null until the first one arrives, and
     * OnSaveConfigReq does nothing while it is null.
     */
    private DeviceConfig mDeviceConfig = null;

    private HeaderView mHeaderView;
    private DevCfgTemperView temperCfgView = null;
    private VehicleView mVehicleView;
    private DigInView mDigInView;

    private TextView tvConfigState = null;
    private Button btnConfigSend = null;
    private ProgressBar progress = null;
    private NestedScrollView scrollview = null;


    public static TruckBoxConfigFragment newInstance() {
        return new TruckBoxConfigFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_truckboxconfig, container, false);

        scrollview = view.findViewById(R.id.scrollview);

        progress = view.findViewById(R.id.progress);

        tvConfigState = view.findViewById(R.id.config_state);
        btnConfigSend = view.findViewById(R.id.config_send);
        if (btnConfigSend != null) {
            // The button runs the same save path that the child views can reach through the
            // listener interface.
            btnConfigSend.setOnClickListener(v -> OnSaveConfigReq());
        }

        mHeaderView = view.findViewById(R.id.header);
        // These four lookups are used without null checks, so a layout without any of these ids
        // would throw here.
        mHeaderView.setConfigChangeReqListener(this);

        temperCfgView = view.findViewById(R.id.tbc_temperature);
        temperCfgView.setConfigChangeReqListener(this);
        mVehicleView = view.findViewById(R.id.tbc_vehicle);
        mVehicleView.setConfigChangeReqListener(this);
        mDigInView = view.findViewById(R.id.tbc_digin);
        mDigInView.setConfigChangeReqListener(this);

        return view;
    }


    /**
     * Stores the config even when it is null, then returns early. Otherwise visibility has three
     * tiers: UNDEFINED hides everything, READ, CHANGED and CHANGED_REQ_REBOOT show the header and
     * all editors, and any other state shows only the header. For example, WRITING shows the
     * header, hides the three editors, shows the progress bar and disables the button with a
     * please-wait label.
     */
    private void updateUI(DeviceConfig deviceConfig) {
        mDeviceConfig = deviceConfig;

        if (mDeviceConfig == null) {
            return;
        }

        if (mDeviceConfig.state != DeviceConfig.State.UNDEFINED) {

            if (mHeaderView != null) {
                mHeaderView.setVisibility(View.VISIBLE);
                mHeaderView.setData(mDeviceConfig.devConfigHeader, mDeviceConfig.state);
            }

            if (mDeviceConfig.state == DeviceConfig.State.READ || mDeviceConfig.state == DeviceConfig.State.CHANGED || mDeviceConfig.state == DeviceConfig.State.CHANGED_REQ_REBOOT) {

                if (temperCfgView != null) {
                    temperCfgView.setVisibility(View.VISIBLE);
                    temperCfgView.updateData(mDeviceConfig.devConfigTemper, mDeviceConfig.state);
                }

                if (mVehicleView != null) {
                    mVehicleView.setVisibility(View.VISIBLE);
                    mVehicleView.updateData(mDeviceConfig.devConfigVehicle, mDeviceConfig.state);
                }

                if (mDigInView != null) {
                    mDigInView.setVisibility(View.VISIBLE);
                    // A new view model is built on every update and also gets this fragment as its
                    // change listener, so each config event replaces the model that the
                    // digital-input view shows.
                    DigInViewModel mVm = new DigInViewModel(mDeviceConfig.devConfigDigIn, mDeviceConfig.state);
                    mDigInView.setModel(mVm);
                    mVm.setConfigChangeReqListener(this);
                }
            }
            else {
                if (temperCfgView != null) {
                    temperCfgView.setVisibility(View.GONE);
                }
                if (mVehicleView != null) {
                    mVehicleView.setVisibility(View.GONE);
                }
                if (mDigInView != null) {
                    mDigInView.setVisibility(View.GONE);
                }
            }
        }
        else {
            if (mHeaderView != null) {
                mHeaderView.setVisibility(View.GONE);
            }
            if (temperCfgView != null) {
                temperCfgView.setVisibility(View.GONE);
            }
            if (mVehicleView != null) {
                mVehicleView.setVisibility(View.GONE);
            }
            if (mDigInView != null) {
                mDigInView.setVisibility(View.GONE);
            }
        }

        // Maps each state to a status text, a button label and the button's enabled flag. Only
        // CHANGED and CHANGED_REQ_REBOOT enable saving, and the second one labels the button as
        // save-and-reboot.
        if (tvConfigState != null && btnConfigSend != null) {

            switch (mDeviceConfig.state) {
                case READ:
                    progress.setVisibility(View.GONE);
                    tvConfigState.setText(getContext().getResources().getString(R.string.devcfg_state_read));
                    btnConfigSend.setText(getContext().getResources().getString(R.string.devcfg_nochanges));
                    btnConfigSend.setEnabled(false);
                    break;
                case CHANGED:
                    progress.setVisibility(View.GONE);
                    tvConfigState.setText(getContext().getResources().getString(R.string.devcfg_state_changed));
                    btnConfigSend.setText(getContext().getResources().getString(R.string.devcfg_save));
                    btnConfigSend.setEnabled(true);
                    break;
                case CHANGED_REQ_REBOOT:
                    progress.setVisibility(View.GONE);
                    tvConfigState.setText(getContext().getResources().getString(R.string.devcfg_state_changed));
                    btnConfigSend.setText(getContext().getResources().getString(R.string.devcfg_save_and_reboot));
                    btnConfigSend.setEnabled(true);
                    break;
                case WRITING:
                    progress.setVisibility(View.VISIBLE);
                    tvConfigState.setText(getContext().getResources().getString(R.string.devcfg_state_writing));
                    btnConfigSend.setText(getContext().getResources().getString(R.string.devcfg_pleasewait));
                    btnConfigSend.setEnabled(false);
                    break;
                case REBOOTING:
                    progress.setVisibility(View.VISIBLE);
                    tvConfigState.setText(getContext().getResources().getString(R.string.devcfg_state_rebooting));
                    btnConfigSend.setText(getContext().getResources().getString(R.string.devcfg_pleasewait));
                    btnConfigSend.setEnabled(false);
                    break;
                // Covers UNDEFINED and any state not listed above, showing them as an unknown
                // state that is still waiting.
                default:
                    progress.setVisibility(View.VISIBLE);
                    tvConfigState.setText(getContext().getResources().getString(R.string.devcfg_state_unkown));
                    btnConfigSend.setText(getContext().getResources().getString(R.string.devcfg_pleasewait));
                    btnConfigSend.setEnabled(false);
                    break;
            }
        }

        // scroll to top
        if (mDeviceConfig.devConfigHeader != null && mDeviceConfig.devConfigHeader.isObuChangeDetected()) {
            // While an OBU change is pending, each update scrolls back to the header.
            if (scrollview != null) {
                scrollview.scrollTo(0, 0);
            }
        }
    }


    /**
     * Asks the service for the TCTRUCK config UI data with an empty reply callback and a 30 000 ms
     * timeout. Results come back as events rather than through the callback.
     */
    @Override
    public void onStart() {
        super.onStart();
        // send uimsg to get GUI message while this tab is active
        ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DEVCFGUI, DeviceConfig.Type.TCTRUCK.toString())), message -> {}, 30 * 1000l);
    }


    @Override
    public void onResume() {
        super.onResume();
        Common.updateActionbarTitle(getActivity(), getString(R.string.devcfg_config_button));
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
    }


    /**
     * Event-bus delivery on the main thread. Each config re-renders the whole screen.
     */
    public void onEventMainThread(DeviceConfigEvent evt) {
        updateUI(evt.getmDeviceConfig());
    }


    /**
     * The notice itself is not read. It only triggers the same DEVCFGUI request as onStart.
     */
    public void onEventMainThread(DeviceConfigUpdatedEvent evt) {
        ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DEVCFGUI, DeviceConfig.Type.TCTRUCK.toString())), message -> {}, 30 * 1000l);
    }


    /**
     * Sends a CHANGE command with the parameter name and its new value. mDeviceConfig is not
     * touched, so the screen changes only when a later config event arrives.
     */
    @Override
    public void OnChangeParamReq(DeviceConfig.ConfigurableParams param, String value) {
        ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(Application.getInstance().getDriver().getUniqueId(), DriverAction.Type.DEVCFGMGR, DeviceConfig.Cmd.CHANGE.toString(), param.toString(), value)));
    }



    /**
     * Sends CONFIRM_IMEI with the IMEI in the parameter slot and null as the value.
     */
    @Override
    public void OnConfirmObuImeiReq(String obuImei) {
        ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(Application.getInstance().getDriver().getUniqueId(), DriverAction.Type.DEVCFGMGR, DeviceConfig.Cmd.CONFIRM_IMEI.toString(), obuImei, null)));
    }


    /**
     * Has two outcomes. If the header reports an OBU change, it scrolls up and shows a toast
     * asking for confirmation, and sends nothing. Otherwise it puts the UI into a writing look and
     * sends DOITNOW with empty parameter and value.
     */
    @Override
    public void OnSaveConfigReq() {

        if (mDeviceConfig == null) {
            return;
        }

        // before we actually send the save command to backend, we request a confirmation of new obu imei
        if (mDeviceConfig.devConfigHeader != null && mDeviceConfig.devConfigHeader.isObuChangeDetected()) {
            if (scrollview != null) {
                scrollview.scrollTo(0, 0);
            }
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.devcfg_confirm_obu_change), Toast.LENGTH_LONG).show();

        }
        else {
            // update ui
            if (tvConfigState != null) {
                tvConfigState.setText(getContext().getResources().getString(R.string.devcfg_state_writing));
            }
            if (btnConfigSend != null) {
                btnConfigSend.setText(getContext().getResources().getString(R.string.devcfg_pleasewait));
                btnConfigSend.setEnabled(false);
            }
            // This local state copies the WRITING branch of updateUI at once, before any reply
            // arrives, and the next config event overwrites it. The header stays visible.
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
            }
            if (temperCfgView != null) {
                temperCfgView.setVisibility(View.GONE);
            }
            if (mVehicleView != null) {
                mVehicleView.setVisibility(View.GONE);
            }
            if (mDigInView != null) {
                mDigInView.setVisibility(View.GONE);
            }
            // invoke configmanager
            ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(Application.getInstance().getDriver().getUniqueId(), DriverAction.Type.DEVCFGMGR, DeviceConfig.Cmd.DOITNOW.toString(), "", "")));
        }
    }


    /**
     * Replaces the content of R.id.container with help text for the given id. The back-stack entry
     * lets Back return to this screen.
     */
    @Override
    public void OnShowInfoText(String textId) {
        TruckboxConfigHelpContentFragment docFrag = TruckboxConfigHelpContentFragment.newInstance(textId);

        // replace current fragment with subscreen fragment
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, docFrag, "tbconfig_help")
                .addToBackStack("tbconfig_help")
                .commit();
    }




}
