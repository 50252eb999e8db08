/*
 * Shows the driver's IGurts in a grid, with a second grid above it for those in alarm, plus
 * counts, a title header and a switch that toggles alarms. onStart asks the
 * ServiceConnectedActivity for the data, and the reply arrives as an IGurtsEvent. That handler
 * checks Bluetooth, stores the IGurts, redraws through updateUI and schedules the next request. An
 * IGurtUpdateEvent replaces a single entry, matched by Bluetooth address. While mBtleErrorMsg is
 * set, updateUI shows it in place of the grids, and tapping a tile opens
 * IGurtDetailDialogFragment.
 */
package eu.ralvara.app.fragment;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.GridSpacingItemDecoration;
import eu.ralvara.app.adapter.IGurtAdapter;
import eu.ralvara.app.event.IGurtUpdateEvent;
import eu.ralvara.app.event.IGurtsEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.IGurt;
import eu.ralvara.common.model.IGurts;
import eu.ralvara.common.model.RequestData;

import java.util.ArrayList;
import java.util.List;

public class IGurtFragment
        extends EventBusFragment
        implements IGurtAdapter.ClickCallback {


    /**
     * Request code passed to requestPermissions for the Bluetooth and location permissions.
     */
    public static final int REQUEST_BT_PERMISSIONS = 0;


    public RecyclerView  mRecyclerView = null;
    public RecyclerView  mRecyclerViewAlarms = null;

    public ContentLoadingProgressBar mProgressView;
    public View miGurtGenErrorWrapper;
    private TextView miGurtGenErrorView;
    private TextView igurtMonitorLabelSmartphone;

    /**
     * Stays null until the first IGurtsEvent arrives; while it is null, updateUI only shows the
     * progress view.
     */
    private IGurts mIGurts = null;
    private IGurts mIGurtsAlarms = null;


    // Adapter for main IGurt view
    private IGurtAdapter mIGurtAdapter = null;

    // Extra grid for alarm IGurts
    private IGurtAdapter mIGurtAdapterAlarms = null;

    private int mNumberIGurt = 0;
    private int mCountAlarms = 0;

    /**
     * When non-null, this text replaces the grids in updateUI. checkBT sets it, and so does
     * updateUI when the list is empty. Only checkBT's all-checks-passed branch clears it again.
     */
    private String mBtleErrorMsg = null;

    private Switch btnAlarmsToggle;


    private TextView numberiGurtsLabel, numberiGurtAlarmsLabel, numberiGurtsActiveLabel;

    // Title views
    private View titleWrapper;
    private TextView title1stLabel;
    private TextView title2ndLabel;
    private View title1stIcon;


    private BluetoothAdapter mBluetoothAdapter = null;


    public static IGurtFragment newInstance() {
        return new IGurtFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstState) {

        View v = inflater.inflate(R.layout.fragment_igurt, container, false);

        btnAlarmsToggle = v.findViewById(R.id.toggleBtn);
        // updateUI calls setChecked with the server's value, which fires this listener. Comparing
        // with isAlarmsEnabled keeps those programmatic changes from sending a request, so only
        // user changes send TOGGLE_IGURT_ALARMS.
        btnAlarmsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                if(mIGurts != null ) {
                    if(isChecked != mIGurts.isAlarmsEnabled()) {
                        ServiceConnectedActivity sca = (ServiceConnectedActivity)getActivity();
                        DriverAction action = new DriverAction(
                                Common.getLoggedInDriverId(getActivity()),
                                DriverAction.Type.TOGGLE_IGURT_ALARMS,
                                Application.getInstance().getDriver().getUniqueId(),
                                isChecked ? "request_alarms_on" : "request_alarms_off",
                                null);
                        sca.sendMessage(MessageHelper.createMessage(action));
                    }
                }
            }
        });
        // Stays disabled until updateUI has data to show the server's alarm setting.
        btnAlarmsToggle.setEnabled(false);

        // Create the default IGurt view
        mIGurtAdapter = new IGurtAdapter(null, this);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.grid_layout);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.igurt_columns)));

        // Add some spacing
        GridSpacingItemDecoration gSpace = new GridSpacingItemDecoration(getResources().getInteger(R.integer.igurt_columns), (int)getResources().getDimension(R.dimen.space_4), true);
        mRecyclerView.addItemDecoration(gSpace);

        mRecyclerView.setAdapter(mIGurtAdapter);
        mRecyclerView.setNestedScrollingEnabled(false);

        // Setup extra grid for the alarms
        mIGurtAdapterAlarms = new IGurtAdapter(null, this);
        mRecyclerViewAlarms = (RecyclerView) v.findViewById(R.id.grid_layout_alarms);
        mRecyclerViewAlarms.setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.igurt_columns)));

        mRecyclerViewAlarms.addItemDecoration(gSpace);

        mRecyclerViewAlarms.setAdapter(mIGurtAdapterAlarms);
        mRecyclerViewAlarms.setNestedScrollingEnabled(false);

        mProgressView = (ContentLoadingProgressBar) v.findViewById(R.id.progress);
        miGurtGenErrorWrapper = v.findViewById(R.id.igurt_general_error_wrapper);
        miGurtGenErrorView = (TextView)v.findViewById(R.id.igurt_general_error);
        // igurtMonitorLabelSmartphone is null in layouts that lack this view, and updateUI uses
        // its presence to pick the short "active" label.
        try {
            igurtMonitorLabelSmartphone = (TextView) v.findViewById(R.id.igurt_page_label);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Labels
        titleWrapper = v.findViewById(R.id.igurt_title_wrapper);
        title1stLabel = (TextView) v.findViewById(R.id.igurt_title_1st);
        title2ndLabel = (TextView) v.findViewById(R.id.igurt_title_2nd);
        title1stIcon = v.findViewById(R.id.igurt_title_1st_icon);
        numberiGurtsLabel = (TextView) v.findViewById(R.id.label_number_igurts_ok);
        numberiGurtAlarmsLabel = (TextView) v.findViewById(R.id.label_number_igurt_alarms);
        numberiGurtsActiveLabel = (TextView) v.findViewById(R.id.label_number_igurts_active);

        // The main grid stays hidden until updateUI has data to put in it.
        mProgressView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        ServiceConnectedActivity sca = (ServiceConnectedActivity)getActivity();
        // The callback is empty because the reply arrives as an IGurtsEvent, handled in
        // onEventMainThread.
        sca.sendMessage(
                MessageHelper.createMessage(
                        new RequestData(RequestData.Type.IGURTS, Application.getInstance().getDriver().getUniqueId())),
                msg -> {
                    // result handled by event
                },
                30000);
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.updateActionbarTitle(getActivity(), getString(R.string.igurt_label));
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
    }


    @Override
    public void onClick(IGurt iGurt, String clickedRowTag) {
        // mIGurts is non-null here, since the tiles only get data from it, and its timeout decides
        // staleness in the dialog.
        IGurtDetailDialogFragment dialog = IGurtDetailDialogFragment.newInstance(iGurt, mIGurts.getTimeoutInterval());
        dialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }



    /**
     * Replaces the stored entry with the same Bluetooth address; if there is none, the updated
     * IGurt is simply added. Without a stored list at all, the full list is requested instead.
     */
    public void onEventMainThread(IGurtUpdateEvent e) {
        IGurt iGurt = e.getIGurt();
        if(iGurt!=null) {
            if(mIGurts!=null) {
                List<IGurt> iGurts = mIGurts.getIGurts();
                if(iGurts != null) {
                    if(iGurts.size() > 0) {
                        for(IGurt oldIGurt : iGurts) {
                            if(oldIGurt.getBtAdr().equals(iGurt.getBtAdr())) {
                                // Breaking right after the remove keeps the for-each from
                                // continuing over the changed list. Because the update is appended
                                // afterwards, it ends up last in the list.
                                iGurts.remove(oldIGurt);
                                break;
                            }
                        }
                    }
                } else {
                    iGurts = new ArrayList<IGurt>();
                }
                iGurts.add(iGurt);
                mIGurts.setIGurts(iGurts);
                updateUI();
            } else {
                ServiceConnectedActivity sca = (ServiceConnectedActivity)getActivity();
                sca.sendMessage(
                        MessageHelper.createMessage(
                                new RequestData(RequestData.Type.IGURTS, Application.getInstance().getDriver().getUniqueId())),
                        msg -> {
                            // result handled by event
                        },
                        30000);
            }
        }
    }


    public void onEventMainThread(IGurtsEvent e) {

        // Runs before updateUI, so the redraw sees the current Bluetooth error state.
        checkBT();

        mIGurts = e.getIGurts();
        updateUI();

        View view = getView();
        RequestData reqData = new RequestData(RequestData.Type.IGURTS, Application.getInstance().getDriver().getUniqueId());
        // Uses the server's update interval, or 30 if none is given, as the delay passed to
        // Common.postDelayedUpdate. This keeps a request cycle going after every reply.
        int delay = (mIGurts != null && mIGurts.getUpdateInterval() != null) ? mIGurts.getUpdateInterval().intValue() : 30;
        Common.postDelayedUpdate(view, reqData, delay);
    }


    private void updateUI(){
        // Both counts are recomputed from scratch on every call.
        mNumberIGurt = 0;
        mCountAlarms = 0;
        if(mIGurts != null) {
            titleWrapper.setBackgroundColor(getResources().getColor(R.color.background));

            mNumberIGurt = mIGurts.getIGurts() != null ? mIGurts.getIGurts().size() : 0;
            for(int i=0; i< mNumberIGurt; i++) {
                IGurt iGurt = mIGurts.getIGurts().get(i);
                if(iGurt.isAlarmActive()) {
                    mCountAlarms++;
                }
            }

            // An empty list shows the no-data text. It remains until a later checkBT reaches its
            // all-checks-passed branch.
            if(mNumberIGurt == 0 && mBtleErrorMsg==null) {
                mBtleErrorMsg = getContext().getString(R.string.igurt_nodata);
            }
            if(btnAlarmsToggle != null) {
                btnAlarmsToggle.setEnabled(true);
                btnAlarmsToggle.setChecked(mIGurts.isAlarmsEnabled());
            }

            // This branch returns early, so the progress view, the adapter data and the label
            // visibilities keep their previous state.
            if(mBtleErrorMsg!=null) {
                miGurtGenErrorWrapper.setVisibility(View.VISIBLE);
                miGurtGenErrorView.setText(mBtleErrorMsg);

                mRecyclerView.setVisibility(View.GONE);
                mRecyclerViewAlarms.setVisibility(View.GONE);
                title1stLabel.setVisibility(View.INVISIBLE);
                title1stIcon.setVisibility(View.GONE);
                title2ndLabel.setVisibility(View.GONE);
                numberiGurtsLabel.setText("-");
                numberiGurtAlarmsLabel.setText("-");
                if (igurtMonitorLabelSmartphone != null) {
                    numberiGurtsActiveLabel.setText("- " + getString(R.string.igurt_label_active_short));
                } else {
                    numberiGurtsActiveLabel.setText("- " + getString(R.string.igurt_label_active));
                }
                return;
            } else {
                // Example: 5 IGurts with 2 in alarm show "3", "2" and "5" followed by the active
                // label.
                numberiGurtsLabel.setText(Integer.toString(mNumberIGurt-mCountAlarms));
                numberiGurtAlarmsLabel.setText(Integer.toString(mCountAlarms));
                if (igurtMonitorLabelSmartphone != null) {
                    numberiGurtsActiveLabel.setText(Integer.toString(mNumberIGurt) + " " + getString(R.string.igurt_label_active_short));
                } else {
                    numberiGurtsActiveLabel.setText(Integer.toString(mNumberIGurt) + " " + getString(R.string.igurt_label_active));
                }

                if (mCountAlarms > 0) {
                    // Alarm header above the full list
                    title1stLabel.setText(getString(R.string.igurt_title_alarm));
                    title2ndLabel.setText(getString(R.string.igurt_title_all));
                    titleWrapper.setBackgroundColor(getResources().getColor(R.color.primary_dark));

                    title1stIcon.setVisibility(View.VISIBLE);

                    title1stLabel.setVisibility(View.VISIBLE);
                    title2ndLabel.setVisibility(View.VISIBLE);

                    mRecyclerViewAlarms.setVisibility(View.VISIBLE);
                    // The alarm grid gets only the alarmed IGurts, while the main grid below still
                    // gets the full list.
                    mIGurtsAlarms = mIGurts.getAlarmsOnlyIGurts();
                    mIGurtAdapterAlarms.setData(mIGurtsAlarms);
                } else {
                    title1stLabel.setText(getString(R.string.igurt_title_all));

                    title1stLabel.setVisibility(View.VISIBLE);
                    title1stIcon.setVisibility(View.GONE);
                    title2ndLabel.setVisibility(View.GONE);

                    mRecyclerViewAlarms.setVisibility(View.GONE);
                }

                mRecyclerView.setVisibility(View.VISIBLE);
            }

            miGurtGenErrorWrapper.setVisibility(View.GONE);
            mProgressView.setVisibility(View.GONE);

            mIGurtAdapter.setData(mIGurts);
            numberiGurtsLabel.setVisibility(View.VISIBLE);
            numberiGurtAlarmsLabel.setVisibility(View.VISIBLE);
            numberiGurtsActiveLabel.setVisibility(View.VISIBLE);
        } else {
            // No data has arrived yet, so only the progress view is shown.
            mProgressView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Runs on every IGurtsEvent through checkBT, but only on API 23 and later, where runtime
     * permissions exist.
     */
    public void checkBtPermissions() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            String[] permissions = new String[] {
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_FINE_LOCATION,
            };
            getActivity().requestPermissions(permissions, REQUEST_BT_PERMISSIONS);
        }
    }
    public void checkBT() {

        checkBtPermissions();

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // requestPermissions returns before the user answers, so these checks reflect the state
        // before any answer to that request.
        int btPermissionCheck = ContextCompat.checkSelfPermission(getContext(),  Manifest.permission.BLUETOOTH);
        int btAdminPermissionCheck = ContextCompat.checkSelfPermission(getContext(),  Manifest.permission.BLUETOOTH_ADMIN);
        int locationPermissionCheck = ContextCompat.checkSelfPermission(getContext(),  Manifest.permission.ACCESS_FINE_LOCATION);

        titleWrapper.setBackgroundColor(getResources().getColor(R.color.background));

        // Checks in priority order: missing permission, no adapter, Bluetooth off, no BLE support,
        // otherwise clear. Below LOLLIPOP, with all permissions granted, mBtleErrorMsg keeps its
        // previous value.
        if((btPermissionCheck != PackageManager.PERMISSION_GRANTED) ||
                (btAdminPermissionCheck != PackageManager.PERMISSION_GRANTED) ||
                (locationPermissionCheck != PackageManager.PERMISSION_GRANTED)) {
             mBtleErrorMsg = getContext().getString(R.string.igurt_noperm);
        } else
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBluetoothAdapter == null) {
                mBtleErrorMsg = getContext().getString(R.string.igurt_no_bt);
            } else {
                if (!mBluetoothAdapter.isEnabled()) {
                    mBtleErrorMsg = getContext().getString(R.string.igurt_enable_bt);
                } else
                    if (!isBLECompatible()) {
                        mBtleErrorMsg = getContext().getString(R.string.igurt_no_btle);
                    } else {
                        // No error
                        mBtleErrorMsg = null;
                    }
            }
        }
    }



    public boolean isBLECompatible() {
        // True when the device reports the Bluetooth Low Energy system feature.
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

}
