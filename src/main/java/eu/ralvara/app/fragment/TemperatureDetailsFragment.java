/*
 * Shows the temperature details of one asset, which is passed in serialized form through the
 * fragment arguments, and keeps the view current. onCreateView inflates the layout and fills it
 * through updateUi. onStart sends a TEMPERATURES request through the hosting activity. Each
 * TemperaturesEvent schedules the next update on the view, replaces mTemperatureAsset with the
 * entry whose display name matches, and then either redraws or tells the gone listener.
 * mTemperatureAsset is the state shared between the event handler and updateUi, and mAssetNames
 * carries the previous event's name list so that changes can be reported in a toast.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torlerel.rt.core.Trace;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.TemperaturesEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.Temperatures;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class TemperatureDetailsFragment extends EventBusFragment {
    private static final String TAG = "TemperatureDetailsFragment";

    /**
     * Bundle key under which newInstance stores the asset and onCreate reads it back.
     */
    private static final String ARG_ASSET = "param1";

    /**
     * Asset currently on screen; when it is null, updateUi leaves every view untouched.
     */
    private TemperatureAsset mTemperatureAsset;
    /**
     * Display names from the previous event, in order, and null before the first event;
     * List.equals is order-sensitive, so a reordered list also counts as a change.
     */
    private List<String> mAssetNames;
    /**
     * Called when the shown asset no longer appears in an event's asset list.
     */
    private OnTemperatureAssetGoneListener mGoneListener;

    interface OnTemperatureAssetGoneListener {
        public void onTempsGone();
    }

    /**
     * The assignment compiles only because TrailerFragment is an OnTemperatureAssetGoneListener.
     */
    public void setTemperatureGoneListener(TrailerFragment listener) {
        mGoneListener = listener;
    }

    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }



    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment TemperatureDetailsFragment.
     */
    public static TemperatureDetailsFragment newInstance(TemperatureAsset asset) {
        // Putting the asset in the arguments, rather than a field, lets it come back when the
        // framework recreates the fragment.
        TemperatureDetailsFragment fragment = new TemperatureDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ASSET, asset);
        fragment.setArguments(args);
        return fragment;
    }

    public TemperatureDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mTemperatureAsset stays null and the details stay empty.
        if (getArguments() != null) {
            mTemperatureAsset = (TemperatureAsset) getArguments().getSerializable(ARG_ASSET);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_temperature_details, container, false);

        TextView pageLabelTextView = (TextView) rootView.findViewById(R.id.temp_monitor_page_label);
        if (pageLabelTextView != null) {
            SpannableString pageLabel = new SpannableString("TempMonitor");
            // The span covers characters 0 to 4, so only "Temp" gets the primary_light color and
            // "Monitor" keeps the default.
            pageLabel.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_light)), 0, 4, 0);
            pageLabelTextView.setText(pageLabel);
        }

        return updateUi(rootView);
    }

    @Override
    public void onStart() {
        super.onStart();
        RequestData requestData = new RequestData(RequestData.Type.TEMPERATURES, "0");
        // The reply callback ignores its argument; on this path nothing is read from the reply.
        Message msg = MessageHelper.createMessage(requestData);
        ((ServiceConnectedActivity) getActivity()).sendMessage(msg, msg1 -> {
        }, 30000);
    }

    @Override
    public void onStop() {
        // Drops pending callbacks and messages posted on the view's handler with the TEMPERATURES
        // token, so that no queued refresh fires after the fragment stops; both null checks are
        // needed because the view may be gone.
        if (getView() != null && getView().getHandler() != null)
            getView().getHandler().removeCallbacksAndMessages(RequestData.Type.TEMPERATURES);
        super.onStop();
    }

    private View updateUi(View rootView) {
        try {
            if (mTemperatureAsset != null) {
                // The positive subpattern prints an explicit plus sign and one decimal, and
                // HALF_UP rounds ties away from zero: 2.25 gives "+2.3 °C", -3.04 gives "-3.0 °C"
                // and 0 gives "+0.0 °C".
                DecimalFormat formatMinusPlus = new DecimalFormat("+0.0 °C;-0.0 °C");
                formatMinusPlus.setRoundingMode(RoundingMode.HALF_UP);

                TextView title = (TextView) rootView.findViewById(R.id.title);
                if (title != null)
                    title.setText(getContext().getString(R.string.temperatures_details_title) + " " + mTemperatureAsset.getDisplayName());

                TextView ambientTemperature = (TextView) rootView.findViewById(R.id.ambient_temperature);
                if (ambientTemperature != null) {
                    Double value = mTemperatureAsset.getAmbientTemperature();
                    ambientTemperature.setText(value != null ? formatMinusPlus.format(value) : "-");
                }

                TextView powerMode = (TextView) rootView.findViewById(R.id.pwrmode);
                if (powerMode != null) {
                    // A Boolean with three states: true shows electric, false shows diesel, and
                    // null shows "-".
                    Boolean value = mTemperatureAsset.getPowerElectric();
                    String printValue = "-";
                    if (value != null) {
                        printValue = value ? getContext().getString(R.string.temperatures_value_powermode_electric) : getContext().getString(R.string.temperatures_value_powermode_diesel);
                    }
                    powerMode.setText(printValue);
                }

                TextView runMode = (TextView) rootView.findViewById(R.id.runmode);
                if (runMode != null) {
                    Boolean value = mTemperatureAsset.getRunContinuous();
                    String printValue = "-";
                    if (value != null) {
                        printValue = value ? getContext().getString(R.string.temperatures_value_runmode_cont) : getContext().getString(R.string.temperatures_value_runmode_startstop);
                    }
                    runMode.setText(printValue);
                }

                TextView hoursDiesel = (TextView) rootView.findViewById(R.id.hours_diesel);
                if (hoursDiesel != null) {
                    Integer value = mTemperatureAsset.getDurationDiesel();
                    hoursDiesel.setText(value != null ? value.toString() : "-");
                }

                TextView hoursTotal = (TextView) rootView.findViewById(R.id.hours_total);
                if (hoursTotal != null) {
                    Integer value = mTemperatureAsset.getDurationTotal();
                    hoursTotal.setText(value != null ? value.toString() : "-");
                }

                TextView hoursStandby = (TextView) rootView.findViewById(R.id.hours_standby);
                if (hoursStandby != null) {
                    Integer value = mTemperatureAsset.getDurationStandby();
                    hoursStandby.setText(value != null ? value.toString() : "-");
                }

                ViewGroup chambers = (ViewGroup) rootView.findViewById(R.id.chambers_list);
                Double[] supplyAirTemperatures = mTemperatureAsset.getSupplyAirTemperatures();
                Double[] returnAirTemperatures = mTemperatureAsset.getReturnAirTemperatures();
                Double[] evaporatorTemperatures = mTemperatureAsset.getEvaporatorTemperatures();
                Integer[] operatingModes = mTemperatureAsset.getOperatingModes();

                // Exactly three chamber rows, numbered from 1. Existing children at index i - 1
                // are reused and only missing ones are inflated, so repeated updateUi calls never
                // add rows. For example, the first call on an empty container inflates three rows
                // and later calls rewrite those same three.
                for (int i = 1; i <= 3; ++i) {
                    View item;
                    if (i - 1 < chambers.getChildCount()) {
                        item = chambers.getChildAt(i - 1);
                    } else {
                        item = LayoutInflater.from(getContext()).inflate(R.layout.item_temperature_details_chamber, chambers, false);
                        chambers.addView(item);
                    }

                    boolean isTempChamberAvailable = false;

                    // A chamber counts as available if any of the four arrays has a non-null entry
                    // at i - 1, and the length checks keep shorter arrays from indexing out of
                    // bounds. For example, with a supply array of length 2 and the others null,
                    // chamber 3 is shown as not available.
                    if ((    supplyAirTemperatures != null && supplyAirTemperatures.length >= i && supplyAirTemperatures  [i - 1] != null)
                            || (returnAirTemperatures != null &&  returnAirTemperatures.length >= i &&  returnAirTemperatures[i - 1] != null)
                            || (evaporatorTemperatures != null && evaporatorTemperatures.length >= i && evaporatorTemperatures[i - 1] != null)
                            || (operatingModes != null && operatingModes.length >= i && operatingModes[i - 1] != null)
                            )
                        isTempChamberAvailable = true;

                    if (isTempChamberAvailable) {
                        item.findViewById(R.id.chamber_na_wrapper).setVisibility(View.GONE);
                        item.findViewById(R.id.chamber_temps_wrapper).setVisibility(View.VISIBLE);
                        item.findViewById(R.id.chamber_mode_wrapper).setVisibility(View.VISIBLE);

                        TextView label = (TextView) item.findViewById(R.id.chamber_label);
                        if (label != null) {
                            // "%02d" zero-pads the chamber number, giving "01", "02" and "03".
                            label.setText(String.format("%02d", i));
                        }

                        TextView returnAir = (TextView) item.findViewById(R.id.chamber_return_air);
                        if (returnAir != null) {
                            // Each field falls back to "-" on its own, because a chamber can be
                            // available through another array while this one has no value.
                            returnAir.setText((returnAirTemperatures != null && returnAirTemperatures.length >= i && returnAirTemperatures[i - 1] != null)
                                    ? formatMinusPlus.format(returnAirTemperatures[i - 1])
                                    : "-");
                        }

                        TextView supplyAir = (TextView) item.findViewById(R.id.chamber_supply_air);
                        if (supplyAir != null) {
                            supplyAir.setText((supplyAirTemperatures != null && supplyAirTemperatures.length >= i && supplyAirTemperatures[i - 1] != null)
                                    ? formatMinusPlus.format(supplyAirTemperatures[i - 1])
                                    : "-");
                        }

                        TextView evaporatorCoil = (TextView) item.findViewById(R.id.chamber_evaporator_coil);
                        if (evaporatorCoil != null) {
                            evaporatorCoil.setText((evaporatorTemperatures != null && evaporatorTemperatures.length >= i && evaporatorTemperatures[i - 1] != null)
                                    ? formatMinusPlus.format(evaporatorTemperatures[i - 1])
                                    : "-");
                        }

                        TextView mode = (TextView) item.findViewById(R.id.chamber_mode);
                        if (mode != null) {
                            if (operatingModes != null && operatingModes.length >= i && operatingModes[i - 1] != null) {
                                int value = operatingModes[i - 1];
                                // Codes 0 to 5 map to localized mode names, and any other code is
                                // shown as its raw number, so 7 is displayed as "7".
                                String modeText =
                                        (value == 0 ? getContext().getString(R.string.temperatures_value_opmode_power_off)
                                                : value == 1 ? getContext().getString(R.string.temperatures_value_opmode_cooling)
                                                : value == 2 ? getContext().getString(R.string.temperatures_value_opmode_heating)
                                                : value == 3 ? getContext().getString(R.string.temperatures_value_opmode_defrost)
                                                : value == 4 ? getContext().getString(R.string.temperatures_value_opmode_standby)
                                                : value == 5 ? getContext().getString(R.string.temperatures_value_opmode_pretrip)
                                                : operatingModes[i - 1].toString());
                                mode.setText(modeText);
                            } else {
                                mode.setText("-");
                            }
                        }
                    } else {
                        // An unavailable chamber shows only the not-available wrapper with its own
                        // numbered label and hides the temperature and mode wrappers.
                        TextView labelNa = (TextView) item.findViewById(R.id.chamber_label_na);
                        if (labelNa != null) {
                            labelNa.setText(String.format("%02d", i));
                        }
                        item.findViewById(R.id.chamber_na_wrapper).setVisibility(View.VISIBLE);
                        item.findViewById(R.id.chamber_temps_wrapper).setVisibility(View.GONE);
                        item.findViewById(R.id.chamber_mode_wrapper).setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged and the root view is still returned, so whatever was filled
            // before the failure stays visible.
            Trace.e(TAG, "exception trying to display temperature asset details", e);
        }
        return rootView;
    }

    /**
     * Handles a TemperaturesEvent: it keeps the refresh cycle going, swaps in fresh asset data,
     * and reacts to changes in the asset list.
     */
    public void onEventMainThread(TemperaturesEvent event) {
        Temperatures temps = event.getTemperatures();
        RequestData requestData = new RequestData(RequestData.Type.TEMPERATURES, String.format("%d", 0));
        // Scheduling happens before the null check, so updates keep coming after an empty event.
        // The delay is the event's own update interval, or 30 when no temperatures came.
        Common.postDelayedUpdate(getView(), requestData, temps != null ? temps.getUpdateInterval() : 30);
        if (temps == null)
            return;

        List<String> localAssetList = new ArrayList<>();
        boolean sameAssetExists = false;
        // Assets are matched by display name, not by identity, and if several assets share the
        // name the last one wins.
        for (TemperatureAsset asset : temps.getAssets()) {
            localAssetList.add(asset.getDisplayName());
            if (asset.getDisplayName().equals(mTemperatureAsset.getDisplayName())) {
                sameAssetExists = true;
                mTemperatureAsset = asset;
            }
        }
        // The first event only records the baseline; from then on, any difference in names or
        // their order shows the toast.
        if (mAssetNames != null && !mAssetNames.equals(localAssetList)) {
            showToast(getContext().getString(R.string.asset_changed_toast_message));
        }
        mAssetNames = localAssetList;
        // Redraws the existing view in place with the refreshed asset, or hands control to the
        // listener when the asset has disappeared.
        if (sameAssetExists)
            updateUi(getView());
        else mGoneListener.onTempsGone();
    }
}
