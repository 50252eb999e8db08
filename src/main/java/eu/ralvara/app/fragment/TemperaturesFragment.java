/*
 * Shows live temperature data for one trailer or vehicle. It asks the service for data through the
 * host ServiceConnectedActivity and draws it with a TemperatureView. onStart sends an immediate
 * TEMPERATURES request, and each TemperaturesEvent schedules the next request through
 * Common.postDelayedUpdate. That event also feeds updateUI, which merges or replaces
 * mTemperatures, picks which of progress, content and error views to show, and then passes the
 * data to TemperatureView. Taps on assets come back through a listener to the onClick handlers,
 * which open dialogs, send DriverAction messages or switch to a TempLogFragment. The compact,
 * zoomed and BLE-search switches save their state to SharedPreferences and request fresh data;
 * isBleSearchActive records the last BLE search state sent, and onStop and onStart turn the search
 * off and on again.
 */
package eu.ralvara.app.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentActivity;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.torlerel.android.util.ResourceUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.AlertRevokedEvent;
import eu.ralvara.app.event.DevMgrDataEvent;
import eu.ralvara.app.event.RefreshAssetEvent;
import eu.ralvara.app.event.TemperaturesEvent;
import eu.ralvara.app.helper.BleViewHelper;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.app.widget.TemperatureView;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.AssetTccAlarms;
import eu.ralvara.common.model.DevConnData;
import eu.ralvara.common.model.DevMgrData;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.TemperatureRange;
import eu.ralvara.common.model.Temperatures;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Every call to getActivity() is cast to ServiceConnectedActivity, so the fragment can only be
 * hosted by such an activity; any other host throws ClassCastException on the first request.
 */
public class TemperaturesFragment extends EventBusFragment {
    /**
     * Log tag for the Trace.e calls in the dialog handlers.
     */
    public static final String TAG = "TemperaturesFragment";

    /**
     * Newest temperature snapshot. It is null until the first TemperaturesEvent arrives. It keeps
     * the per-asset UI flags (expanded, cool unit data expanded) between redraws, because updateUI
     * merges compatible updates into it instead of replacing it.
     */
    private Temperatures mTemperatures;
    private TemperatureView mTemperatureView;
    /**
     * On non-tablet devices a tap on an asset's detail icon is passed here instead of opening a
     * dialog; when it is null that tap does nothing.
     */
    private OnDetailsClickedListener mDetailsListener;
    private Switch compactTemperatureViewSwitch;
    /**
     * Loaded from preferences in onCreateView. updateUI sets it to false when the data has no
     * temperature values, and it then stays false until the compact switch fires again.
     */
    private boolean showCompactTempView = false;
    private Switch zoomedTemperatureViewSwitch;
    private boolean showZoomedTempView = false;

    private LinearLayout mContentWrapper;
    public ContentLoadingProgressBar mProgressView;
    public View mContentView;
    private View mTemperaturesGenErrorWrapper;
    private TextView mTemperaturesGenErrorView;
    private TextView tempMonitorLabelSmartphone = null;
    private Switch bleSearchActiveSwitch;
    private View ble_error_wrapper;
    private TextView ble_error_msg;
    /**
     * Read from preferences only once, in onCreateView; it decides whether the zoom switch is made
     * visible.
     */
    private boolean enableZoomedViewToggle = false;
    /**
     * Set by every switch change and by signal state 2. On the next render that has assets,
     * updateUI clears it and also forces bUpdateAssets to false for that one setTemperatures call.
     */
    private boolean bUpdateDataFormatChange = false;
    /**
     * The BLE search state last sent by toggleBleSearch. It also decides whether device data is
     * polled, and it is passed to TemperatureView and TempLogFragment.
     */
    private boolean isBleSearchActive = false;
    /**
     * Last device manager data received; it is refreshed only while the fragment is visible.
     */
    private DevMgrData mDevMgrData = null;

    /**
     * Puts both models into the arguments as Serializable under "vehicle" and "trailer". The
     * public overloads always pass null for one of the two.
     */
    private static TemperaturesFragment newInstance(Trailer trailer, Vehicle vehicle) {
        TemperaturesFragment fragmentRet = new TemperaturesFragment();
        Bundle args = new Bundle();
        args.putSerializable("vehicle", vehicle);
        args.putSerializable("trailer", trailer);
        fragmentRet.setArguments(args);
        return fragmentRet;
    }

    public void setDetailsListener(OnDetailsClickedListener listener) {
        mDetailsListener = listener;
    }

    /**
     * Builds a fragment for a trailer; the "vehicle" argument stays null.
     */
    public static TemperaturesFragment newInstance(Trailer trailer, int spaceAboveContent) {
        return newInstance(trailer, (Vehicle)null);
    }

    /**
     * Builds a fragment for a vehicle; the "trailer" argument stays null.
     */
    public static TemperaturesFragment newInstance(Vehicle vehicle, int spaceAboveContent) {
        return newInstance((Trailer)null, vehicle);
    }

    /**
     * Android recreates fragments through the public no-argument constructor, so it must exist;
     * state arrives through the arguments Bundle.
     */
    public TemperaturesFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restarts the search stopped in onStop while the switch is still on.
        if (bleSearchActiveSwitch != null && bleSearchActiveSwitch.isChecked())
            toggleBleSearch(true);

        // Asks at once for a TEMPERATURES snapshot. The reply callback is empty, so the screen
        // changes only when the matching TemperaturesEvent is handled below, which then keeps the
        // polling going.
        RequestData reqData = new RequestData(RequestData.Type.TEMPERATURES, "0" );
        ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(reqData),
                message -> {}, 30000);

    }

    @Override
    public void onResume() {
        super.onResume();
        // While BLE search is on, asks once for the device list on resume. After that, the
        // DevMgrDataEvent handler keeps asking again every 10 as long as the search stays on.
        if(isBleSearchActive) {
            ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DEVCONN_DATA, DevConnData.DataReqType.DEVICES.toString())),
                message -> {}, 30000);

        }
    }

    @Override
    public void onStop() {
        // Removes queued messages tagged with the TEMPERATURES token from the view's handler, so
        // delayed polls scheduled by Common.postDelayedUpdate don't fire while the fragment is
        // stopped. getView() may be null here, hence the checks.
        if (getView() != null && getView().getHandler() != null)
            getView().getHandler().removeCallbacksAndMessages(RequestData.Type.TEMPERATURES);

        // Stops the device search while hidden but leaves the switch checked; onStart reads that
        // checked state to start the search again.
        toggleBleSearch(false);

        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only views are looked up and listeners set here. The first render happens in
        // onViewCreated, once the view exists.
        View ret = inflater.inflate(R.layout.fragment_temperatures, container, false);

        // The title label may be missing from the inflated layout. In that case it stays null and
        // the colouring step below is skipped.
        try {
            tempMonitorLabelSmartphone = ret.findViewById(R.id.temp_monitor_page_label);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        if(tempMonitorLabelSmartphone != null) {
            SpannableString coloredTitle = new SpannableString("TempMonitor");
            // Colours characters 0 to 4 of "TempMonitor", that is "Temp", in primary_light;
            // "Monitor" keeps the view's own text colour.
            coloredTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_light)), 0, 4, 0);
            tempMonitorLabelSmartphone.setText(coloredTitle);
        }

        mContentWrapper = (LinearLayout) ret.findViewById(R.id.content_wrapper);
        mProgressView = (ContentLoadingProgressBar) ret.findViewById(R.id.progress);
        mContentView = ret.findViewById(R.id.content);
        compactTemperatureViewSwitch = ret.findViewById(R.id.compact_view);
        zoomedTemperatureViewSwitch = ret.findViewById(R.id.zoomed_view);
        bleSearchActiveSwitch = ret.findViewById(R.id.ble_search_active);
        ble_error_wrapper = ret.findViewById(R.id.ble_error_wrapper);
        ble_error_msg = ret.findViewById(R.id.ble_error_msg);
        mTemperatureView = (TemperatureView) ret.findViewById(R.id.temperature_assets);
        mTemperaturesGenErrorWrapper = ret.findViewById(R.id.temperatures_general_error_wrapper);
        mTemperaturesGenErrorView = (TextView) ret.findViewById(R.id.temperatures_general_error);

        // Defaults come from the driver configuration. A value the user saved in SharedPreferences
        // under the same key always wins over the default.
        ConfigHelper cfgHelper = new ConfigHelper(Application.getInstance().getDriver());
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        showCompactTempView = prefs.getBoolean("compactTemperatures", cfgHelper.showCompactTemperatureViewByDefault());
        showZoomedTempView = prefs.getBoolean("zoomedTemperatures", cfgHelper.showZoomedTemperatureViewByDefault());

        // Stores the toggle flag in the field and shows the zoom switch only when it is true. When
        // it is false the switch keeps whatever visibility the layout gives it.
        if((enableZoomedViewToggle = prefs.getBoolean("zoomedViewToggle", cfgHelper.enableZoomedViewToggle())) == true) {
            zoomedTemperatureViewSwitch.setVisibility(View.VISIBLE);
        }

        // Checked states are restored before the compact and zoom listeners are attached further
        // down, so restoring them neither writes preferences nor sends a request.
        if(showCompactTempView) {
            compactTemperatureViewSwitch.setChecked(true);
        }
        if(showZoomedTempView) {
            zoomedTemperatureViewSwitch.setChecked(true);
        }

        if(bleSearchActiveSwitch != null) {
            // The search switch is shown only when the configuration enables BLE data connections.
            // Its stored preference is applied only under the same condition at the end of this
            // block.
            bleSearchActiveSwitch.setVisibility(cfgHelper.isBleDataConnectionEnabled() ? View.VISIBLE : View.GONE);
            bleSearchActiveSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // commit() writes the preference synchronously, so the stored value is already up
                // to date when onCreateView runs again.
                SharedPreferences.Editor e = prefs.edit();
                e.putBoolean("TempMonitorBleSearch", isChecked);
                e.commit();

                // Starts or stops the device search to match the switch, then requests fresh
                // temperatures so the view can redraw with the new BLE state.
                toggleBleSearch(isChecked);

                RequestData reqData = new RequestData(RequestData.Type.TEMPERATURES, "0");
                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(reqData),
                        message -> {}, 30 * 1000);

                bUpdateDataFormatChange = true;
            });
            // Unlike the other switches, this one is checked after its listener is attached.
            // Restoring a saved "on" state therefore runs the listener: it rewrites the
            // preference, starts the search and sends a TEMPERATURES request.
            if(cfgHelper.isBleDataConnectionEnabled() && prefs.getBoolean("TempMonitorBleSearch", false)) {
                bleSearchActiveSwitch.setChecked(true);
            }
        }

        // Switching compact mode saves the choice and asks for new data. The view redraws with the
        // new mode when that data arrives, not right away.
        compactTemperatureViewSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            showCompactTempView = isChecked;
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("compactTemperatures", showCompactTempView);
            e.commit();

            RequestData reqData = new RequestData(RequestData.Type.TEMPERATURES, "0" );
            ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(reqData),
                    message -> {}, 30*1000);

            bUpdateDataFormatChange = true;
        });

        // The zoom switch follows the same pattern as the compact one: save the choice, request
        // data, and mark the next render so bUpdateAssets is false.
        if(zoomedTemperatureViewSwitch != null) {
            zoomedTemperatureViewSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                showZoomedTempView = isChecked;
                SharedPreferences.Editor e = prefs.edit();
                e.putBoolean("zoomedTemperatures", showZoomedTempView);
                e.commit();

                RequestData reqData = new RequestData(RequestData.Type.TEMPERATURES, "0" );
                ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(reqData),
                        message -> {}, 30*1000);

                bUpdateDataFormatChange = true;
            });
        }

        return ret;
    }

    /**
     * mTemperatures is an instance field, so when the view is rebuilt (for example on returning
     * from the temperature log) the last data appears at once. On first creation it is null and
     * the progress bar shows.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passing null only redraws; no new data is merged in.
        updateUI(null);
    }

    /**
     * Redraws from mTemperatures, after merging updatedTemps into it when that is possible. Click
     * handlers call it with null to redraw after changing per-asset UI flags. A non-null update
     * either merges into the existing data or replaces it, depending on whether the set of assets
     * changed.
     */
    private void updateUI(final Temperatures updatedTemps) {
        // set title for tablet devices
        if (getContext().getResources().getBoolean(R.bool.is_tablet)) {
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("TempMonitor");
            }
        }

        // merge into the existing data if the set of assets is unchanged, otherwise replace it
        boolean bUpdateAssets = false;
        // Merging happens only when old and new data both exist and changeInAssetsDetected reports
        // no change. bUpdateAssets then records that the existing object was updated in place,
        // which is passed on to TemperatureView.
        if(mTemperatures != null && updatedTemps != null) {
            if(!mTemperatures.changeInAssetsDetected(updatedTemps)) {
                mTemperatures.updateData(updatedTemps);
                bUpdateAssets = true;
            }
        }
        // An update whose asset set changed, or the first update, replaces the snapshot entirely,
        // so per-asset UI flags start again from the new objects.
        if(!bUpdateAssets && updatedTemps != null)
            mTemperatures = updatedTemps;

        // Set to 1 only by branches that have assets to draw; with 0, TemperatureView is left
        // untouched on this call.
        int statusCode = 0;
        // Resets the normal top spacing on every call; compact mode overrides it further down.
        if(mContentWrapper != null)
            mContentWrapper.setPadding(0, (int)getResources().getDimension(R.dimen.fragment_top_spacer), 0, 0);

        // No data yet and a reported data failure both keep the progress bar up and hide the
        // content.
        if (mTemperatures == null) {
            mProgressView.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
        } else if (mTemperatures.getDataFailure()) {
            mProgressView.setVisibility(View.VISIBLE);
            mContentView.setVisibility(View.GONE);
        } else {
            // Signal state 1 shows the "no data" message above the content but still draws any
            // assets that came with it.
            if (mTemperatures.getSignalState() == 1) {
                mProgressView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
                mTemperaturesGenErrorWrapper.setVisibility(View.VISIBLE);
                mTemperaturesGenErrorView.setText(getContext().getString(R.string.temperatures_state_nodata));

                if(mTemperatures.getAssets() != null && mTemperatures.getAssets().length > 0) {
                    mTemperatureView.setVisibility(View.VISIBLE);
                    statusCode = 1;
                }
                else {
                    mTemperatureView.setVisibility(View.GONE);
                }
            } else if (mTemperatures.getSignalState() == 2) {
                mProgressView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
                mTemperaturesGenErrorWrapper.setVisibility(View.VISIBLE);
                mTemperaturesGenErrorView.setText(getContext().getString(R.string.lastest_data_format_error));
                bUpdateDataFormatChange = true;

                if(mTemperatures.getAssets() != null && mTemperatures.getAssets().length > 0) {
                    mTemperatureView.setVisibility(View.VISIBLE);
                    statusCode = 1;
                }
                else {
                    mTemperatureView.setVisibility(View.GONE);
                }
            } else if (mTemperatures.getAssets() == null) {
                mProgressView.setVisibility(View.VISIBLE);
                mContentView.setVisibility(View.GONE);
            } else if (mTemperatures.getAssets() != null && mTemperatures.getAssets().length > 0) {
                mProgressView.setVisibility(View.GONE);
                mContentView.setVisibility(View.VISIBLE);
                mTemperaturesGenErrorWrapper.setVisibility(View.GONE);
                statusCode = 1;
            }
        }

        if(statusCode == 1) {
            // Compact view is switched off when the data has no temperature values; the field, not
            // only this render, is changed.
            if(mTemperatures.getTemperatureDataAvailable() == false)
                showCompactTempView = false;

            // After a switch change or a format error, the data is handed over as if it were not
            // an in-place merge, and the flag is cleared so only this one render is affected.
            if(bUpdateDataFormatChange)
                bUpdateAssets = bUpdateDataFormatChange = false;

            if(showCompactTempView) {
                if(mContentWrapper != null)
                    mContentWrapper.setPadding(0, (int) getResources().getDimension(R.dimen.space_2), 0, 0);
            }
            // The listener sends every asset interaction from TemperatureView to the matching
            // onClick handler of this fragment. The asset indices it reports are later used with
            // mTemperatures.getAsset.
            mTemperatureView.setTemperatures(mTemperatures, bUpdateAssets,
                                            false,
                                            false,
                                            showCompactTempView,
                                            showZoomedTempView,
                    isBleSearchActive,
                                            new TemperatureView.OnAssetClickedListener() {
                @Override
                public void onExpandClicked(int position) {
                    onClickExpandIcon(position);
                }

                @Override
                public void onExpandCoolUnitDataClicked(int position) {
                    onClickExpandIconCoolUnitData(position);
                }

                @Override
                public void onDetailClicked(int position) {
                    onClickDetailIcon(position);
                }

                @Override
                public void onErrorsClicked(int position) {
                    onClickErrorsIcon(position);
                }

                @Override
                public void onTempRangeClicked(int assetIdx, int sensorIdx) {
                    onClickTempRange(assetIdx, sensorIdx);
                }

                @Override
                public void onTempRangeFavsClicked(final int assetIdx) {
                    onClickTempRangeFavs(assetIdx);
                }

                @Override
                public void onDeactivateAllTempRangesClicked(int assetIdx) {
                    onClickDeactivateTempRanges(assetIdx);
                }

                @Override
                public void onTempLogClicked(int assetIdx) {
                    onClickTempLog(assetIdx);
                }

            });

            // In zoomed mode the same data, flags and listener routing are passed to
            // TemperatureView a second time.
            if (showZoomedTempView) {
                mTemperatureView.setTemperatures(mTemperatures, bUpdateAssets,
                                                false,
                                                false,
                                                showCompactTempView,
                        showZoomedTempView,
                        isBleSearchActive,
                                                new TemperatureView.OnAssetClickedListener() {
                    @Override
                    public void onExpandClicked(int position) {
                        onClickExpandIcon(position);
                    }

                    @Override
                    public void onExpandCoolUnitDataClicked(int position) {
                        onClickExpandIconCoolUnitData(position);
                    }

                    @Override
                    public void onDetailClicked(int position) {
                        onClickDetailIcon(position);
                    }

                    @Override
                    public void onErrorsClicked(int position) {
                        onClickErrorsIcon(position);
                    }

                    @Override
                    public void onTempRangeClicked(int assetIdx, int sensorIdx) {
                        onClickTempRange(assetIdx, sensorIdx);
                    }

                    @Override
                    public void onTempRangeFavsClicked(int assetIdx) {
                        onClickTempRangeFavs(assetIdx);
                    }

                    @Override
                    public void onDeactivateAllTempRangesClicked(int assetIdx) {
                        onClickDeactivateTempRanges(assetIdx);
                    }

                    @Override
                    public void onTempLogClicked(int assetIdx) {
                        onClickTempLog(assetIdx);
                    }

                });
            }
        }
    }

    /**
     * The expanded flag lives on the asset model, so it survives merges into mTemperatures. The
     * view is redrawn even when the asset lookup gives null.
     */
    public void onClickExpandIcon(int position) {
        if(mTemperatures != null) {
            TemperatureAsset asset = mTemperatures.getAsset(position);
            if(asset != null) {
                asset.setUiIsExpanded(!asset.getUiIsExpanded());
            }
        }
        updateUI(null);
    }

    /**
     * Same toggle-and-redraw pattern as onClickExpandIcon, but for the cool unit data section of
     * the asset.
     */
    public void onClickExpandIconCoolUnitData(int position) {
        if(mTemperatures != null) {
            TemperatureAsset asset = mTemperatures.getAsset(position);
            if(asset != null) {
                asset.setCoolUnitDataUiIsExpanded(!asset.getCoolUnitDataUiIsExpanded());
            }
        }
        updateUI(null);
    }

    /**
     * Builds one row of the error-code dialog. It returns null if any of parent, label or code is
     * null. The code must already be lowercase, because both the manufacturer prefixes and the
     * resource names are matched in lowercase. The icon and texts are looked up by resource name;
     * if no resource is found, a generic tinted icon and a generic text are used instead.
     */
    private View buildErrorMsgView(ViewGroup parent, String typeLabel, int typeColorResId, String typeErrmsg) {
        View ret = null;

        if (parent != null && typeLabel != null && typeErrmsg != null) {
            ret = LayoutInflater.from(getContext()).inflate(R.layout.item_temperature_details_errormsg, parent, false);
            ImageView typeIconImageView = ret.findViewById(R.id.type_icon);
            // On API levels above M the framework loads the themed drawable; older levels go
            // through VectorDrawableCompat. This default alarm icon is replaced below in every
            // case.
            Drawable icon = Build.VERSION.SDK_INT > Build.VERSION_CODES.M ?
                    getContext().getResources().getDrawable(R.drawable.icn_status_reefer_mitsubishi_alarm, getContext().getTheme()) :
                    VectorDrawableCompat.create(getContext().getResources(), R.drawable.icn_status_reefer_mitsubishi_alarm, getContext().getTheme());
            typeIconImageView.setImageDrawable(icon);

            // prefix length of the error code and icon resource base name per manufacturer
            String carrierPrefix = null;
            // iPrefixLength is how many leading letters are cut off for display, e.g. "trs12" shows
            // "12" and "fb7" shows "7". With no known prefix it stays 1 and carrierPrefix stays
            // null.
            int iPrefixLength = 1;
            // Order matters: "trs" is tested before the plain "t", so "trs12" gets prefix length 3
            // and the trs icons instead of being read as "t" with prefix length 1.
            if(typeErrmsg.startsWith("c")) {
                iPrefixLength = 1;
                carrierPrefix = "icn_status_carrier";
            }
            else if(typeErrmsg.startsWith("trs")) {
                iPrefixLength = 3;
                carrierPrefix = "icn_status_trs";
            }
            else if(typeErrmsg.startsWith("t")) {
                iPrefixLength = 1;
                carrierPrefix = "icn_status_thermoking";
            }
            else if(typeErrmsg.startsWith("m")) {
                iPrefixLength = 1;
                carrierPrefix = "icn_status_reefer_mitsubishi";
            }
            else if(typeErrmsg.startsWith("fb")) {
                iPrefixLength = 2;
                carrierPrefix = "icn_status_frioblock";
            }

            // Severity comes from comparing the label with the same localized strings the caller
            // passes in. A label that matches none of them leaves specificResource null and leads
            // to the generic icon.
            String specificResource = null;
            if (typeLabel.equals(this.getContext().getString(R.string.temperatures_details_label_alarm))) {
                specificResource = carrierPrefix + "_alarm";
            }
            else if (typeLabel.equals(this.getContext().getString(R.string.temperatures_details_label_warning))) {
                specificResource = carrierPrefix + "_warning";
            }
            else if (typeLabel.equals(this.getContext().getString(R.string.temperatures_details_label_info))) {
                specificResource = carrierPrefix + "_info";
            }

            int resourceId = 0;
            if(specificResource != null) {
                // getIdentifier returns 0 when no drawable has that name, for example
                // "icn_status_trs_info" when no such file exists, or when carrierPrefix was null
                // and the name starts with "null". That sends the code to the tinted fallback
                // branch.
                resourceId = getResources().getIdentifier(specificResource, "drawable", getContext().getPackageName());
            }
            if(resourceId != 0) {
                typeIconImageView.setImageDrawable(Build.VERSION.SDK_INT > Build.VERSION_CODES.M ?
                        getContext().getResources().getDrawable(resourceId, getContext().getTheme()) :
                        VectorDrawableCompat.create(getContext().getResources(), resourceId, getContext().getTheme()));
            }
            else {
                // Fallback: the white info icon tinted with the severity colour the caller passed
                // in.
                typeIconImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_info_white));
                typeIconImageView.setColorFilter(getResources().getColor(typeColorResId));
            }

            TextView typeLabelTextView = ret.findViewById(R.id.type_label);
            typeLabelTextView.setText(typeLabel);
            typeLabelTextView.setTextColor(getResources().getColor(typeColorResId));

            // Carrier codes in the ranges 141–222 and 232–249 share one text each. For example,
            // "c180" becomes "c141", so its row reads "141 - " followed by the c141 text. A suffix
            // that is not a number, such as "cx", makes Integer.valueOf throw; the try block in
            // onClickErrorsIcon catches that exception.
            if(typeErrmsg.startsWith("c")) {
                int nCode = Integer.valueOf(typeErrmsg.substring(1));
                if (nCode >= 141 && nCode <= 222)
                    typeErrmsg = "c141";
                else if(nCode >= 232 && nCode <= 249)
                    typeErrmsg = "c232";
            }

            // For "trs12" the lookups are temperatures_alarm_trs12 for the main text and
            // temperatures_alarm_info_trs12 for the detail line.
            String resNameErrTxtBase = String.format("temperatures_alarm_%s", typeErrmsg);
            String resNameErrTxtDetail = String.format("temperatures_alarm_info_%s", typeErrmsg);
            TextView errorMsgTextView = ret.findViewById(R.id.errormsg);
            Resources res = getResources();

            int resErrTxtId = res.getIdentifier(resNameErrTxtBase, "string", getContext().getPackageName());
            if(resErrTxtId != 0) {
                // The manufacturer letters are cut off for display, so "trs12" shows "12 - "
                // followed by the resolved text. An unknown code gets the generic "unknown" text
                // but still shows its number.
                errorMsgTextView.setText(typeErrmsg.substring(iPrefixLength) + " - " + getContext().getString(resErrTxtId));
            }
            else {
                errorMsgTextView.setText(typeErrmsg.substring(iPrefixLength) + " - " + getContext().getString(R.string.temperatures_alarm_unkown));
            }

            TextView errorMsgDetailTextView = ret.findViewById(R.id.errormsg_detail);
            int resErrInfoId = res.getIdentifier(resNameErrTxtDetail, "string", getContext().getPackageName());
            if(resErrInfoId != 0) {
                errorMsgDetailTextView.setText(getContext().getString(resErrInfoId));
            }
            else {
                // "-" marks a code that has no detail text.
                errorMsgDetailTextView.setText("-");
            }

        }

        return ret;
    }

    /**
     * On tablets this builds a details dialog itself; on other devices it only passes the asset to
     * mDetailsListener, which may receive null when the lookup fails.
     */
    public void onClickDetailIcon(int position) {

        TemperatureAsset asset = mTemperatures.getAsset(position);
        if (getContext().getResources().getBoolean(R.bool.is_tablet)) {
            if (asset != null) {
                try {
                    View view = View.inflate(getContext(), R.layout.dialog_temperature_details, null);

                    DecimalFormat df;
                    // The positive and negative subpatterns force an explicit sign and one decimal
                    // place. With HALF_UP, 3.25 becomes "+3.3 °C" and -18.04 becomes "-18.0 °C".
                    df = new DecimalFormat("+0.0 °C;-0.0 °C");

                    df.setRoundingMode(RoundingMode.HALF_UP);

                    TextView title = view.findViewById(R.id.title);
                    if (title != null)
                        title.setText(getContext().getString(R.string.temperatures_details_title) + " " + asset.getDisplayName());

                    TextView ambientTemperature = view.findViewById(R.id.ambient_temperature);
                    if (ambientTemperature != null) {
                        // Each optional value that is null is shown as "-" instead of being left
                        // blank.
                        Double d = asset.getAmbientTemperature();
                        ambientTemperature.setText((d != null) ? (df.format(d)) : "-");
                    }

                    TextView pwrmodeView = view.findViewById(R.id.pwrmode);
                    if (pwrmodeView != null) {
                        Boolean pwrmode = asset.getPowerElectric();
                        pwrmodeView.setText(pwrmode != null ? (pwrmode ? getContext().getString(R.string.temperatures_value_powermode_electric) : getContext().getString(R.string.temperatures_value_powermode_diesel)) : "-");
                    }

                    TextView runmodeView = view.findViewById(R.id.runmode);
                    if (runmodeView != null) {
                        Boolean runmode = asset.getRunContinuous();
                        runmodeView.setText(runmode != null ? (runmode ? getContext().getString(R.string.temperatures_value_runmode_cont) : getContext().getString(R.string.temperatures_value_runmode_startstop)) : "-");
                    }

                    TextView hoursDieselView = view.findViewById(R.id.hours_diesel);
                    if (hoursDieselView != null) {
                        Integer hoursDiesel = asset.getDurationDiesel();
                        hoursDieselView.setText(hoursDiesel != null ? (hoursDiesel.toString()) : "-");
                    }

                    TextView hoursTotalView = view.findViewById(R.id.hours_total);
                    if (hoursTotalView != null) {
                        Integer hoursTotal = asset.getDurationTotal();
                        hoursTotalView.setText(hoursTotal != null ? (hoursTotal.toString()) : "-");
                    }

                    TextView hoursStandbyView = view.findViewById(R.id.hours_standby);
                    if (hoursStandbyView != null) {
                        Integer hoursStandby = asset.getDurationStandby();
                        hoursStandbyView.setText(hoursStandby != null ? (hoursStandby.toString()) : "-");
                    }

                    // Chambers
                    ViewGroup chambersContainer = view.findViewById(R.id.chambers_list);

                    // Per-chamber arrays where index 0 is chamber 1. Any of them may be null or
                    // shorter than three entries.
                    Double[] supplyAirTemperatures = asset.getSupplyAirTemperatures();
                    Double[] returnAirTemperatures = asset.getReturnAirTemperatures();
                    Double[] evaporatorTemperatures = asset.getEvaporatorTemperatures();
                    Integer[] operatingModes = asset.getOperatingModes();

                    // Always adds exactly three chamber rows. The length check stops short arrays
                    // from throwing: with a supply array of length 2, chamber 3 has no supply
                    // value. A chamber with no value in any array gets the "not available" layout
                    // instead of the value fields.
                    for (int i = 1; i <= 3; i++) {
                        boolean hasChamberValues = false;
                        View chamberView = LayoutInflater.from(getContext()).inflate(R.layout.item_temperature_details_chamber, chambersContainer, false);

                        if ((supplyAirTemperatures != null && supplyAirTemperatures.length >= i && supplyAirTemperatures[i - 1] != null) ||
                                (returnAirTemperatures != null && returnAirTemperatures.length >= i && returnAirTemperatures[i - 1] != null) ||
                                (evaporatorTemperatures != null && evaporatorTemperatures.length >= i && evaporatorTemperatures[i - 1] != null) ||
                                (operatingModes != null && operatingModes.length >= i && operatingModes[i - 1] != null)) {
                            hasChamberValues = true;
                        }

                        if (hasChamberValues == true) {
                            TextView chamberLabel = chamberView.findViewById(R.id.chamber_label);
                            if (chamberLabel != null) {
                                // "%02d" turns chamber 1 into "01".
                                chamberLabel.setText(String.format("%02d", i));
                            }

                            TextView rair = chamberView.findViewById(R.id.chamber_return_air);
                            if (rair != null) {
                                if (returnAirTemperatures != null && returnAirTemperatures.length >= i && returnAirTemperatures[i - 1] != null) {
                                    rair.setText(df.format(returnAirTemperatures[i - 1]));
                                } else {
                                    rair.setText("-");
                                }
                            }

                            TextView sair = chamberView.findViewById(R.id.chamber_supply_air);
                            if (sair != null) {
                                if (supplyAirTemperatures != null && supplyAirTemperatures.length >= i && supplyAirTemperatures[i - 1] != null) {
                                    sair.setText(df.format(supplyAirTemperatures[i - 1]));
                                } else {
                                    sair.setText("-");
                                }
                            }

                            TextView evap = chamberView.findViewById(R.id.chamber_evaporator_coil);
                            if (evap != null) {
                                if (evaporatorTemperatures != null && evaporatorTemperatures.length >= i && evaporatorTemperatures[i - 1] != null) {
                                    evap.setText(df.format(evaporatorTemperatures[i - 1]));
                                } else {
                                    evap.setText("-");
                                }
                            }

                            TextView mode = chamberView.findViewById(R.id.chamber_mode);
                            if (mode != null) {
                                if (operatingModes != null && operatingModes.length >= i && operatingModes[i - 1] != null) {
                                    // Modes 0 to 5 map to localized names; any other code is shown
                                    // as its number, so 7 is shown as "7".
                                    int om = operatingModes[i - 1];

                                    mode.setText(om == 0 ? getContext().getString(R.string.temperatures_value_opmode_power_off) :
                                            om == 1 ? getContext().getString(R.string.temperatures_value_opmode_cooling) :
                                                    om == 2 ? getContext().getString(R.string.temperatures_value_opmode_heating) :
                                                            om == 3 ? getContext().getString(R.string.temperatures_value_opmode_defrost) :
                                                                    om == 4 ? getContext().getString(R.string.temperatures_value_opmode_standby) :
                                                                            om == 5 ? getContext().getString(R.string.temperatures_value_opmode_pretrip) :
                                                                                    operatingModes[i - 1].toString());
                                } else {
                                    mode.setText("-");
                                }
                            }
                        } else {
                            TextView chamberLabelNA = chamberView.findViewById(R.id.chamber_label_na);
                            if (chamberLabelNA != null) {
                                chamberLabelNA.setText(String.format("%02d", i));
                            }

                            View chamberNAWrapper = chamberView.findViewById(R.id.chamber_na_wrapper);
                            chamberNAWrapper.setVisibility(View.VISIBLE);

                            View chamberTempsWrapper = chamberView.findViewById(R.id.chamber_temps_wrapper);
                            chamberTempsWrapper.setVisibility(View.GONE);

                            View chamberModeWrapper = chamberView.findViewById(R.id.chamber_mode_wrapper);
                            chamberModeWrapper.setVisibility(View.GONE);
                        }

                        chambersContainer.addView(chamberView);
                    }

                    // Passing a null listener to the positive button lets it simply close the
                    // dialog.
                    AlertDialog dlg = new AlertDialog.Builder(getContext())
                            .setView(view)
                            .setPositiveButton(R.string.accepted, null)
                            .create();

                    dlg.show();

                    // The dialog's width is set after show(): its window attributes are copied and
                    // the width is changed to 800 dp converted to pixels, leaving the other
                    // attributes as they were.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dlg.getWindow().getAttributes());
                    lp.width = ResourceUtils.convertDIPToPixels(getActivity(), 800);
                    dlg.getWindow().setAttributes(lp);
                } catch (Exception ex) {
                    // Any failure while building the dialog is logged and no dialog appears.
                    Trace.e(TAG, "exception trying to display temperature asset details", ex);
                }
            }
        }
        else {
            if (mDetailsListener != null) {
                mDetailsListener.onDetailsClicked(asset);
            }
        }
    }

/*******************************************************************************************************
 * DetailsListener
 *
 */
    public interface OnDetailsClickedListener {
        /**
         * Receives the tapped asset on non-tablet devices so the host can show the details in its
         * own way.
         */
        public void onDetailsClicked(TemperatureAsset asset);
    }

    /**
     * Collects alarm, warning and info codes into one dialog, in that order. All the work is
     * inside a try block, so a bad code or a failed lookup logs an error and shows no dialog.
     */
    public void onClickErrorsIcon(int position) {
        try {
            TemperatureAsset asset = mTemperatures.getAsset(position);

            if(asset != null) {
                ArrayList<String> alarmMsgs = asset.getAlarmMsgs();
                ArrayList<String> warningMsgs = asset.getWarningMsgs();
                ArrayList<String> infoMsgs = asset.getInfoMsgs();

                // Null lists count as empty. For example, 2 alarms, null warnings and 1 info give
                // 3, so the list is shown; a total of 0 shows the "no data" view instead.
                Integer msgCount = (alarmMsgs != null ? alarmMsgs.size() : 0) +
                        (warningMsgs != null ? warningMsgs.size() : 0) +
                        (infoMsgs != null ? infoMsgs.size() : 0);

                View view = View.inflate(getContext(), R.layout.dialog_temperature_errorcodes, null);
                View content = view.findViewById(R.id.content);
                View noErrorMessages = view.findViewById(R.id.noData);

                TextView title = view.findViewById(R.id.title);
                if (title != null)
                    title.setText(asset.getAssetType() + ": " + asset.getDisplayName());

                if (msgCount > 0) {
                    content.setVisibility(View.VISIBLE);
                    noErrorMessages.setVisibility(View.GONE);

                    ViewGroup errormsgsContainer = view.findViewById(R.id.errormsgs_list);

                    if(alarmMsgs != null) {
                        for(int i=0;i<alarmMsgs.size();i++) {
                            // Each code is lowercased before buildErrorMsgView, because that
                            // method matches manufacturer prefixes and resource names in lowercase
                            // only.
                            errormsgsContainer.addView(buildErrorMsgView(errormsgsContainer, getContext().getString(R.string.temperatures_details_label_alarm), R.color.coolunit_alarm, alarmMsgs.get(i).toLowerCase()));
                        }
                    }

                    if(warningMsgs != null) {
                        for(int i=0;i<warningMsgs.size();i++) {
                            errormsgsContainer.addView(buildErrorMsgView(errormsgsContainer, getContext().getString(R.string.temperatures_details_label_warning), R.color.coolunit_warning, warningMsgs.get(i).toLowerCase()));
                        }
                    }

                    if(infoMsgs != null) {
                        for(int i=0;i<infoMsgs.size();i++) {
                            errormsgsContainer.addView(buildErrorMsgView(errormsgsContainer, getContext().getString(R.string.temperatures_details_label_info), R.color.coolunit_info, infoMsgs.get(i).toLowerCase()));
                        }
                    }
                }
                else {
                    content.setVisibility(View.GONE);
                    noErrorMessages.setVisibility(View.VISIBLE);
                }

                // Display a dialog
                AlertDialog dlg = new AlertDialog.Builder(getContext())
                        .setView(view)
                        .setPositiveButton(R.string.accepted, null)
                        .create();

                dlg.show();
            }
        } catch (Exception ex) {
            Trace.e(TAG, "exception trying to display temperature asset error codes", ex);
        }
    }

    /**
     * Opens a list of temperature ranges for one sensor of one asset; choosing an entry sends
     * SET_TEMPERATURE_RANGE to the service. The entries come either from the asset's possible TCC
     * alarm ranges or from the global range list.
     */
    public void onClickTempRange(final int assetIdx, final int sensorIdx) {
        TemperatureAsset asset = mTemperatures.getAsset(assetIdx);
        ArrayList<TemperatureRange> assetTccTempRanges = asset.getPossibleTccAlarmRanges(sensorIdx);
        final TemperatureRange[] tempRanges = mTemperatures.getTemperatureRanges();
        // Stops when the source chosen by useTccAlarmRanges is missing. The list built further
        // down, however, is chosen by whether the TCC list is non-null, not by the flag.
        if((mTemperatures.useTccAlarmRanges() && assetTccTempRanges == null) ||
            (!mTemperatures.useTccAlarmRanges() && tempRanges == null)) {
            Trace.e(TAG, "onClickTempRange: tempRanges == null");
            return;
        }

        DecimalFormat df;
        df = new DecimalFormat("+0.0 °C;-0.0 °C");
        df.setRoundingMode(RoundingMode.HALF_UP);

        String currentTempRangeId;
        try {
            // Any failure here (no sensors, sensorIdx out of range, no range on the sensor) is
            // logged and no dialog opens. The id found is used only to mark the current entry.
            currentTempRangeId = asset.getTemperatureSensors()[sensorIdx].getTemperatureRange().getId();
        }
        catch(Exception ex) {
            Trace.e(TAG, "onClickTempRange: exception getting sensor specific range" + ex);
            return;
        }

        int idx = 0;
        final TempRangeListItem[] tempRangeListItems;
        if(assetTccTempRanges != null) {
            // The TCC list gets one extra slot for a trailing "None" entry, so 4 possible ranges
            // produce 5 items.
            tempRangeListItems = new TempRangeListItem[assetTccTempRanges.size() + 1];

            for (TemperatureRange tr : assetTccTempRanges) {
                tempRangeListItems[idx++] = new TempRangeListItem(tr, currentTempRangeId);
            }

            // Add None to the list
            final TemperatureRange noneTempRange = new TemperatureRange(null);
            noneTempRange.setName(getActivity().getResources().getString(R.string.temprange_none_alttext));
            noneTempRange.setTemperatures(null, null);
            noneTempRange.setType(TemperatureRange.RangeType.NONE);
            tempRangeListItems[idx++] = new TempRangeListItem(noneTempRange, currentTempRangeId);
        }
        else {
            tempRangeListItems = new TempRangeListItem[tempRanges.length];
            for (TemperatureRange tr : tempRanges) {
                tempRangeListItems[idx++] = new TempRangeListItem(tr, currentTempRangeId);
            }
        }

        // ArrayAdapter fills text1 from each item's toString, which is the range's list name.
        // getView then adds the bounds and the selection marker.
        ArrayAdapter<TempRangeListItem> tempRangesAdapter = new ArrayAdapter<TempRangeListItem> (
                getContext(),
                R.layout.item_temperature_range,
                android.R.id.text1,
                tempRangeListItems
        ) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View ret = super.getView(position, convertView, parent);
                TemperatureRange tempRange = tempRangeListItems[position].tempRange;

                View minWrapper = ret.findViewById(R.id.temprange_wrapper_min);
                // Both bound fields are hidden only when both bounds are null; if just one is
                // missing, the fields are shown and that bound reads "-".
                if(tempRange.getMinTemperature() == null && tempRange.getMaxTemperature() == null) {
                    minWrapper.setVisibility(View.GONE);
                }
                else {
                    minWrapper.setVisibility(View.VISIBLE);
                    TextView tempView = ret.findViewById(R.id.temprange_min);
                    tempView.setText(tempRange.getMinTemperature() != null ? (df.format(tempRange.getMinTemperature())) : "-");
                }

                View maxWrapper = ret.findViewById(R.id.temprange_wrapper_max);
                if(tempRange.getMinTemperature() == null && tempRange.getMaxTemperature() == null) {
                    maxWrapper.setVisibility(View.GONE);
                }
                else {
                    maxWrapper.setVisibility(View.VISIBLE);
                    TextView tempView = ret.findViewById(R.id.temprange_max);
                    tempView.setText(tempRange.getMaxTemperature() != null ? (df.format(tempRange.getMaxTemperature())) : "-");
                }

                View selectedMarker = ret.findViewById(R.id.selectedMarker);
                // Without a current range id no marker colour is set, so recycled rows keep the
                // colour they already had.
                if (selectedMarker != null && !StringUtils.isEmpty(currentTempRangeId)) {
                    if (currentTempRangeId.equals(tempRange.getId())) {
                        selectedMarker.setBackgroundColor(getContext().getResources().getColor(R.color.content_blue));
                    } else {
                        selectedMarker.setBackgroundColor(getContext().getResources().getColor(R.color.content_darkgrey));
                    }
                }
                return ret;
            }
        };

        View view = View.inflate(getContext(), R.layout.dialog_temperature_rangeselction, null);
        final AlertDialog dlg = new AlertDialog.Builder(getContext())
                .setView(view)
                .setPositiveButton(R.string.accepted, null)
                .create();

        ListView list = view.findViewById(android.R.id.list);
        list.setAdapter(tempRangesAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TempRangeListItem selectedTempRangeListItem = (TempRangeListItem) list.getItemAtPosition(position);
                TemperatureRange selectedTempRange = selectedTempRangeListItem.tempRange;

                // Ranges are numbered with six per asset reader, starting at 1. For example,
                // reader index 1 and sensor index 2 give 1 × 6 + 2 + 1 = 9.
                int tempRangeNumber = (mTemperatures.getAsset(assetIdx).getAssetReaderIdx() * 6) + sensorIdx + 1;

                ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(
                        new DriverAction(null,
                                DriverAction.Type.SET_TEMPERATURE_RANGE,
                                selectedTempRange.getId(),
                                mTemperatures.getAsset(assetIdx).getAssetName(),
                                Integer.toString(tempRangeNumber),
                                null,
                                mTemperatures.getAsset(assetIdx).getAssetId())));

                dlg.dismiss();
            }
        });

        dlg.show();
    }

    /**
     * Offers two SET_TEMP_RANGE_FAVS commands for the asset: apply the saved favourites (SET_FAVS)
     * or save the current ranges as favourites (SAVE_CUR). Each action is enabled only when the
     * asset reports data for it.
     */
    private void onClickTempRangeFavs(final int assetIdx) {
        View view = View.inflate(getContext(), R.layout.dialog_temperature_allranges, null);
        final AlertDialog dlg_allranges_menu = new AlertDialog.Builder(getContext())
                .setView(view)
                .setNegativeButton(R.string.back, null)
                .setPositiveButton(null, null)
                .create();

        View setFavs = view.findViewById(R.id.set_favs);
        ImageView setFavs_icon = (ImageView)view.findViewById(R.id.set_favs_icon);

        if(setFavs != null) {
            // When there are no favourites the row is disabled, its icon is greyed and no click
            // listener is attached, so tapping it does nothing.
            if (mTemperatures.getAsset(assetIdx).hasFavoriteAlarms()) {
                setFavs.setEnabled(true);
                colorImage4State(setFavs_icon, R.drawable.ic_fav_star, R.color.favs_enabled);

                setFavs.setOnClickListener((v) -> {
                    ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(
                            new DriverAction(null,
                                    DriverAction.Type.SET_TEMP_RANGE_FAVS,
                                    AssetTccAlarms.FavoriteCmds.SET_FAVS.toString(),
                                    mTemperatures.getAsset(assetIdx).getAssetId(),
                                    null)));
                    dlg_allranges_menu.dismiss();
                });
            } else {
                setFavs.setEnabled(false);
                colorImage4State(setFavs_icon, R.drawable.ic_fav_star, R.color.favs_disabled);
            }
        }

        View saveCur = view.findViewById(R.id.save_cur);
        ImageView saveCur_icon = (ImageView)view.findViewById(R.id.save_cur_icon);
        if(saveCur != null) {
            // Saving is offered only when the asset has possible alarms. The toast is shown before
            // the message is sent and does not depend on any reply.
            if (mTemperatures.getAsset(assetIdx).hasPossibleAlarms()) {
                saveCur.setEnabled(true);
                colorImage4State(saveCur_icon, R.drawable.ic_save_favs, R.color.favs_enabled);

                saveCur.setOnClickListener((v) -> {
                    Toast.makeText(getContext(), getResources().getString(R.string.msg_temp_favs_saved), Toast.LENGTH_LONG).show();
                    ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(
                            new DriverAction(null,
                                    DriverAction.Type.SET_TEMP_RANGE_FAVS,
                                    AssetTccAlarms.FavoriteCmds.SAVE_CUR.toString(),
                                    mTemperatures.getAsset(assetIdx).getAssetId(),
                                    null)));
                    dlg_allranges_menu.dismiss();
                });
            } else {
                saveCur.setEnabled(false);
                colorImage4State(saveCur_icon, R.drawable.ic_save_favs, R.color.favs_disabled);
            }
        }

        dlg_allranges_menu.show();
    }

    /**
     * mutate() gives this drawable its own state, so the colour filter does not tint other uses of
     * the same resource. Nothing happens when the view is null or the colour id is 0.
     */
    private void colorImage4State(ImageView imgView, int nIconId, int nColorId) {
        Drawable d = getResources().getDrawable(nIconId);

        if(imgView != null && d != null && nColorId != 0) {
            d.mutate().setColorFilter(getResources().getColor(nColorId), PorterDuff.Mode.SRC_IN);
            imgView.setImageDrawable(d);
        }
    }

    /**
     * Asks for confirmation before sending CLEAR_ALL for the asset; "abort" closes the dialog
     * without sending anything.
     */
    public void onClickDeactivateTempRanges(final int assetIdx) {
        final AlertDialog dlg_deactivate_confirmation = new AlertDialog.Builder(getContext(), R.style.AlertDialogTheme)
                .setTitle(getResources().getString(R.string.deactivate_temp_ranges))
                .setMessage(getResources().getString(R.string.dialog_please_confirm))
                .setPositiveButton(R.string.accepted, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getContext(), getResources().getString(R.string.temp_ranges_deactivated_toast_text), Toast.LENGTH_LONG).show();
                        ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(
                                new DriverAction(null,
                                        DriverAction.Type.SET_TEMP_RANGE_FAVS,
                                        AssetTccAlarms.FavoriteCmds.CLEAR_ALL.toString(),
                                        mTemperatures.getAsset(assetIdx).getAssetId(),
                                        null)));
                    }
                })
                .setNegativeButton(R.string.dialog_abort, null)
                .create();
        dlg_deactivate_confirmation.show();
    }

    /**
     * Replaces the content of R.id.container with the temperature log for this asset and adds the
     * step to the back stack as "tempLog", so Back returns to this screen with its data still held
     * in the fields.
     */
    private void onClickTempLog(int assetIdx) {
        TemperatureAsset asset = mTemperatures.getAsset(assetIdx);

        if(asset != null) {
            FragmentActivity parentActivity = getActivity();

            if(parentActivity != null) {
                // isDatCoolx00 is true when the asset's connection type is LATEST_DATA or BOTH,
                // and false for any other type.
                boolean isDatCoolx00 = (asset.getConnType() == TemperatureAsset.AssetConnectionType.LATEST_DATA ||
                                        asset.getConnType() == TemperatureAsset.AssetConnectionType.BOTH) ?
                                        true : false;
                parentActivity.getSupportFragmentManager()
                        .beginTransaction().replace(R.id.container, TempLogFragment.newInstance(
                        asset.getAssetType(),
                        asset.getAssetName(),
                        asset.getAssetId(),
                        assetIdx,
                        asset.getObuSerialNumber(),
                        asset.getConnType(),
                        asset.getBtAddress(),
                        isDatCoolx00,
                        isBleSearchActive
                        ), "tempLog").addToBackStack("tempLog").commit();
            }
        }
    }

    /**
     * Each TemperaturesEvent schedules the next TEMPERATURES request before anything else, even
     * when the fragment is not visible, which keeps the polling chain going. It uses the interval
     * the data reports, or 30 when the event has no data.
     */
    public void onEventMainThread(TemperaturesEvent event) {
        Temperatures updatedTemperatures = event.getTemperatures();

        RequestData reqData = new RequestData(RequestData.Type.TEMPERATURES, String.format("%d", 0));
        Common.postDelayedUpdate(getView(), reqData, updatedTemperatures != null ? updatedTemperatures.getUpdateInterval() : 30);

        // Data that arrives while the fragment is hidden is not merged; the next event or the
        // redraw in onViewCreated brings the screen up to date.
        if(isVisible()) {
            updateUI(updatedTemperatures);
        }
    }

    public void onEventMainThread(RefreshAssetEvent refreshAssetEvent) {
        if(isVisible()) {
            int updateInterval = refreshAssetEvent.getRefreshDelay();
            // A delay of 0 requests at once; any other value schedules the request, and a pending
            // one is cancelled in onStop like the regular polls. Events that arrive while hidden
            // are ignored.
            if(updateInterval == 0) {       // do it ASAP
                RequestData reqData = new RequestData(RequestData.Type.TEMPERATURES, String.format("%d", 0));
                ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(reqData),
                        message -> {}, 30*1000);

            }
            else {                          // delayed request
                RequestData reqData = new RequestData(RequestData.Type.TEMPERATURES, String.format("%d", 0));
                Common.postDelayedUpdate(getView(), reqData, updateInterval);
            }
        }
    }

    /**
     * Sends commands only on a state change. Going from off to on sends DEV_SEARCH_START and then
     * DEV_LIST_RESET; going from on to off sends DEV_SEARCH_STOP. Calling it again with the
     * current state sends nothing, which allows onStop and onStart to call it freely.
     */
    private void toggleBleSearch(boolean bBleSearchActive){
        if (bBleSearchActive) {
            if(!isBleSearchActive) {
                ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(
                        new DriverAction(null,
                                DriverAction.Type.DEVCONN_ACTION,
                                DevConnData.Cmd.DEV_SEARCH_START.toString(),
                                null,
                                null)));
            }
        } else if(isBleSearchActive) {
            ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(
                    new DriverAction(null,
                            DriverAction.Type.DEVCONN_ACTION,
                            DevConnData.Cmd.DEV_SEARCH_STOP.toString(),
                            null,
                            null)));
        }
        // Runs only on the off-to-on change, so the device list is cleared each time a search
        // starts but not on repeated start calls.
        if (bBleSearchActive != isBleSearchActive && bBleSearchActive) {
            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(
                    new DriverAction(null,
                            DriverAction.Type.DEVCONN_ACTION,
                            DevConnData.Cmd.DEV_LIST_RESET.toString(),
                            null,
                            null)));
        }

        // The field is updated last, because the checks above compare the requested state with the
        // previous one.
        isBleSearchActive = bBleSearchActive;
    }

    public void onEventMainThread(DevMgrDataEvent devMgrDataEvent) {
        if (isVisible()) {
            // Refreshes the BLE error area from the new data. While the search is on, it schedules
            // the next device-list request with delay 10, so the device data keeps polling on its
            // own.
            mDevMgrData = devMgrDataEvent.getDevMgrData();
            BleViewHelper.updateBleErrorMessage(getContext(), ble_error_wrapper, ble_error_msg, mDevMgrData, isBleSearchActive);
            if (isBleSearchActive) {
                RequestData reqData = new RequestData(RequestData.Type.DEVCONN_DATA, DevConnData.DataReqType.DEVICES.toString());
                Common.postDelayedUpdate(getView(), reqData, 10);
            }
        }
    }

    public void onEventMainThread(AlertRevokedEvent event) {
    }

/*******************************************************************************************************
 * TempRangeListItem
 *
 */
    public static class TempRangeListItem {
        public final TemperatureRange tempRange;
        public final String selectedRangeId;

        public TempRangeListItem(TemperatureRange tempRange, String selectedRangeId) {
            this.tempRange = tempRange;
            this.selectedRangeId = selectedRangeId;
        }

        @Override
        public String toString() {
            return tempRange.getName4List();
        }
    }


}
