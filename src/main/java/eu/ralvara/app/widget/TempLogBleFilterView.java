/*
 * Shows filter options for a temperature log read over Bluetooth LE: eight sensor checkboxes, an
 * interval spinner, the count and date range of the filtered entries, and rows that flag when
 * those dates stray from the requested times. updateData is the entry point: it reads the serial
 * from a valid "imei" signal, stores the log through checkAndUpdateData and, when the log has just
 * entered or left DATA_RECEIVED, selects every reported sensor, runs
 * BleTempLogUiHelper.applyFilter and refreshes the summary. An interval change filters again and
 * clears the listener's results; checkbox changes only update mSensorsSelected. The show button
 * hands the last filtered list and the flags to the results listener and asks the focus handler to
 * show the result view. The whole filter block stays hidden unless the stored log has data in
 * DATA_RECEIVED state.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.BleTempLogUiHelper;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.connect.BleData;
import eu.ralvara.common.model.connect.BtSignal;
import eu.ralvara.common.model.connect.TempLogBLE;
import eu.ralvara.common.model.connect.TempLogEntry;
import eu.ralvara.common.model.templog.TempLogFocusReqHandler;
import eu.ralvara.common.model.templog.TempLogResultsListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class TempLogBleFilterView extends LinearLayout {


    /**
     * cb1 to cb8 map to indices 0 to 7 of mSensorsSelected and of the available-sensor array.
     */
    CheckBox cb1, cb2, cb3, cb4, cb5, cb6, cb7, cb8;
    TextView cntEntries, startDate, endDate;
    TextView start_deviation_time, end_deviation_time;
    Spinner intervalSpinner;
    String[] intervalSpinnerValues;
    Button showEntries;

    private View mFilterWrapper, sensor_list_wrapper;
    private View start_deviation_wrapper, end_deviation_wrapper;
    private View mTemplogFilterContent; //included view
    private ImageView mExpandFilterView;

    FleetDev mConnectedDevice = null;
    String mConnectedSerialNumber = null;
    TempLogBLE mTempLog = null;
    /**
     * Set only by the spinner listener; 0 stands for the first, "none" entry, otherwise the chosen
     * minutes times 60 (position 5 gives 30 * 60 = 1800).
     */
    long mIntervalSeconds = 0;
    /**
     * One flag per sensor, read by applyFilter and passed by reference to the listener; updateData
     * replaces it with a copy of the available sensors whenever new data arrives.
     */
    boolean[] mSensorsSelected = {false, false, false, false, false, false, false, false};
    /**
     * Result of the last applyFilter call; null until the first filter run and not cleared by
     * invalidateData.
     */
    ArrayList<TempLogEntry> mFilteredEntries = null;
    /**
     * 15 minutes = 900,000 ms; a first or last entry further than this from the requested start or
     * end makes the matching deviation row visible.
     */
    private final static long TEMPLOG_MAX_DELTA_TO_REQUESTED_TIME_MS = 15 * 60 * 1000;

    /**
     * Receives filtered results on the show button and clear requests from callResultListener; may
     * stay null.
     */
    TempLogResultsListener mTempLogResultsListener = null;
    TempLogFocusReqHandler mFocusReqHandler = null;

    public TempLogBleFilterView(Context context) {
        super(context);
        init(context);
    }

    public TempLogBleFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TempLogBleFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * define listener for filter results
     */
    public void setTempLogResultsListener(TempLogResultsListener listener) {
        this.mTempLogResultsListener = listener;
    }

    private void init(Context context) {

        // Inflating with this as root attaches the layout to this view, so every lookup below
        // searches the inflated children.
        View parent = LayoutInflater.from(context).inflate(
                R.layout.view_temp_log_filter_options, this);

        // get a handle to the wrapper view
        mFilterWrapper = parent.findViewById(R.id.temp_log_filter_wrapper);

        // assign display UI components
        cntEntries = (TextView) parent.findViewById(R.id.cnt_entries);

        cb1 = (CheckBox) parent.findViewById(R.id.cb_sensor_1);
        cb1.setText("Temp 1");
        // Unlike the other seven checkboxes, sensor 1 also clears the listener's results when
        // toggled.
        cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                onSensorSelected(0, isChecked);
                callResultListener();
            }
        });

        startDate = (TextView) parent.findViewById(R.id.text_start);
        endDate = (TextView) parent.findViewById(R.id.text_end);

        // get handles to deviation rows
        start_deviation_wrapper = parent.findViewById(R.id.start_deviation_wrapper);
        start_deviation_time = (TextView) parent.findViewById(R.id.start_deviation_time);

        end_deviation_wrapper = parent.findViewById(R.id.end_deviation_wrapper);
        end_deviation_time = (TextView) parent.findViewById(R.id.end_deviation_time);

        intervalSpinner = (Spinner) parent.findViewById(R.id.spinner_interval);

        // grab a handle to the sensor list for easier showing/hiding
        sensor_list_wrapper = parent.findViewById(R.id.sensor_list_wrapper);

        cb2 = (CheckBox) parent.findViewById(R.id.cb_sensor_2);
        cb2.setText("Temp 2");
        // Toggling only stores the flag; mFilteredEntries is recomputed only on an interval change
        // or new data.
        cb2.setOnCheckedChangeListener((compoundButton, isChecked) -> onSensorSelected(1, isChecked));

        cb3 = (CheckBox) parent.findViewById(R.id.cb_sensor_3);
        cb3.setText("Temp 3");
        cb3.setOnCheckedChangeListener((compoundButton, isChecked) -> onSensorSelected(2, isChecked));

        cb4 = (CheckBox) parent.findViewById(R.id.cb_sensor_4);
        cb4.setText("Temp 4");
        cb4.setOnCheckedChangeListener((compoundButton, isChecked) -> onSensorSelected(3, isChecked));

        cb5 = (CheckBox) parent.findViewById(R.id.cb_sensor_5);
        cb5.setText("Temp 5");
        cb5.setOnCheckedChangeListener((compoundButton, isChecked) -> onSensorSelected(4, isChecked));

        cb6 = (CheckBox) parent.findViewById(R.id.cb_sensor_6);
        cb6.setText("Temp 6");
        cb6.setOnCheckedChangeListener((compoundButton, isChecked) -> onSensorSelected(5, isChecked));

        cb7 = (CheckBox) parent.findViewById(R.id.cb_sensor_7);
        cb7.setText("Temp 7");
        cb7.setOnCheckedChangeListener((compoundButton, isChecked) -> onSensorSelected(6, isChecked));

        cb8 = (CheckBox) parent.findViewById(R.id.cb_sensor_8);
        cb8.setText("Temp 8");
        cb8.setOnCheckedChangeListener((compoundButton, isChecked) -> onSensorSelected(7, isChecked));


        /**
         * attach toggle listener to open/collapse filter options
         */
        mTemplogFilterContent =  parent.findViewById(R.id.temp_log_filter_content);
        mExpandFilterView = (ImageView) parent.findViewById(R.id.ic_expand_filter);
        // The up arrow is the icon used for the expanded state in setViewVisibilityExpandIcon.
        mExpandFilterView.setImageDrawable(
                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));
        // forceCollapse is false, so each tap flips the content between shown and gone based on
        // its current visibility.
        mExpandFilterView.setOnClickListener(v -> setViewVisibilityExpandIcon(mTemplogFilterContent, mExpandFilterView,false));

        showEntries = (Button) parent.findViewById(R.id.show_templog);
        showEntries.setText(getResources().getString(R.string.connect_label_show_result));
        showEntries.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // set the button text
                showEntries.setText(getResources().getString(R.string.connect_apply_filter_options));
                // update listener
                if ((mTempLogResultsListener != null) && (mTempLog!=null) && (mTempLog.getData()!=null) && (mTempLog.getState()== TempLogBLE.TempLogState.DATA_RECEIVED)) {
                    // Passes the entries from the last filter run, so checkbox changes made since
                    // then are reflected in the flags but not in the entry list.
                    mTempLogResultsListener.OnUpdateFilteredResults(mIntervalSeconds, mSensorsSelected, mFilteredEntries, mTempLog.getData().getConfigs(), mConnectedDevice, mConnectedSerialNumber);
                    // if present, ask the handler to show results
                    if (mFocusReqHandler!=null) {
                        mFocusReqHandler.requestFocus(TempLogFocusReqHandler.TempLogViews.RESULT,0);
                    }
                }
            }
        });

        // Order matters: the spinner and text views get their defaults first, then
        // updateAvailableSensors hides all checkboxes because no log is stored yet.
        initIntervalSpinner();
        initTextViews();
        updateAvailableSensors();

        // blank wrapper until when data is available
        mFilterWrapper.setVisibility(View.GONE);
    }

    private void initIntervalSpinner() {
        ArrayAdapter<String> adapter;
        // Seven labels; their positions 0 to 6 must match the position branches in onItemSelected.
        intervalSpinnerValues = new String[7];
        intervalSpinnerValues[0] = getContext().getResources().getString(R.string.cfc_templog_interval_none);
        intervalSpinnerValues[1] = "5 " + getResources().getString(R.string.minutes);
        intervalSpinnerValues[2] = "10 " + getResources().getString(R.string.minutes);
        intervalSpinnerValues[3] = "15 " + getResources().getString(R.string.minutes);
        intervalSpinnerValues[4] = "20 " + getResources().getString(R.string.minutes);
        intervalSpinnerValues[5] = "30 " + getResources().getString(R.string.minutes);
        intervalSpinnerValues[6] = "60 " + getResources().getString(R.string.minutes);

        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, intervalSpinnerValues);
        adapter.setDropDownViewResource(R.layout.item_checklist_dropdown_item);
        intervalSpinner.setAdapter(adapter);

        // Selecting position 0 maps to 0 seconds, equal to the initial mIntervalSeconds, so an
        // initial selection callback does not trigger filtering.
        intervalSpinner.setSelection(0);
        intervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Kept to compare with the new value, so picking the same interval again does not
                // filter again or clear the listener.
                long old_interval = mIntervalSeconds;
                if (position == 0) {
                    mIntervalSeconds = 0;
                } else if (position == 1) {
                    mIntervalSeconds = 5 * 60;
                } else if (position == 2) {
                    mIntervalSeconds = 10 * 60;
                } else if (position == 3) {
                    mIntervalSeconds = 15 * 60;
                } else if (position == 4) {
                    mIntervalSeconds = 20 * 60;
                } else if (position == 5) {
                    mIntervalSeconds = 30 * 60;
                } else if (position == 6) {
                    mIntervalSeconds = 60 * 60;
                } else {
                    mIntervalSeconds = 0;
                }
                // Filtering needs a received log; without one the new interval is only stored and
                // applied on the next updateData.
                if ((old_interval != mIntervalSeconds) && (mTempLog != null) && (mTempLog.getData() != null) && (mTempLog.getState() == TempLogBLE.TempLogState.DATA_RECEIVED)) {
                    // filter results again
                    mFilteredEntries = BleTempLogUiHelper.applyFilter(mTempLog, mIntervalSeconds, mSensorsSelected);
                    // update display
                    updateFilterResult();
                    // update listener
                    callResultListener();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });
    }

    /**
     * Placeholder values shown until the first filter result replaces them.
     */
    private void initTextViews() {
        cntEntries.setText("0");
        startDate.setText("--");
        endDate.setText("--");

        start_deviation_time.setText("");
        end_deviation_time.setText("");

        start_deviation_wrapper.setVisibility(GONE);
        end_deviation_wrapper.setVisibility(GONE);
    }

    // --------------------------------- data related methods ---------------------
    public void invalidateData() {
        mConnectedDevice=null;
        mConnectedSerialNumber = null;
        mTempLog=null;
        mFilterWrapper.setVisibility(GONE);
    }

    public void updateData(BleData bleData) {
        BtSignal s;
        ArrayList<BtSignal> signals = null;
        // Reset on every call, so the serial stays null unless this update carries a valid imei
        // signal.
        mConnectedSerialNumber = null;

        TempLogBLE tempLog = null;
        if (bleData!=null) {
            signals = bleData.getSignals();
            // With null bleData the previous device is kept, while the serial and log are treated
            // as absent.
            mConnectedDevice = bleData.getConnectedDevice();
            tempLog = bleData.getTempLog();
        }

        if (signals!=null) {
            for (Iterator it = signals.iterator(); it.hasNext(); ) {
                s = (BtSignal) it.next();
                // The first imei signal in VALID state wins; later ones are ignored because of the
                // break.
                if (( "imei".equals(s.getName())) && (s.getState()== BtSignal.SignalState.VALID)) {
                    mConnectedSerialNumber = s.getValue();
                    break;
                }
            }
        }

        // update filter results
        if (checkAndUpdateData(tempLog)) {
            if ((mTempLog!=null) && (mTempLog.getData()!=null) && (mTempLog.getState()== TempLogBLE.TempLogState.DATA_RECEIVED)) {

                // Also shows or hides each checkbox to match the sensors the log reports as used.
                boolean[] availableSensors = updateAvailableSensors();

                // initialize the filtering, by default -> take all available sensors (create a deep clone, do not simply copy by reference between the two!)
                mSensorsSelected = new boolean[availableSensors.length]; // this is the default
                System.arraycopy(availableSensors, 0, mSensorsSelected, 0, availableSensors.length);

                // setChecked fires the checkbox listeners only for changed states, which write the
                // same value back into mSensorsSelected; a change on sensor 1 also clears the
                // listener's results.
                updateSelectedSensors();
                // Runs after the flags are set so the first result covers every available sensor.
                mFilteredEntries = BleTempLogUiHelper.applyFilter(mTempLog, mIntervalSeconds, mSensorsSelected);
                updateFilterResult();
                if (mFocusReqHandler!=null) {
                    mFocusReqHandler.requestFocus(TempLogFocusReqHandler.TempLogViews.FILTERS, 0);
                }
            }
        }
        // show view if data will be shown
        if ((mTempLog!=null) && (mTempLog.getData()!=null) && (mTempLog.getState()== TempLogBLE.TempLogState.DATA_RECEIVED)) {
            mFilterWrapper.setVisibility(VISIBLE);
        } else {
            mFilterWrapper.setVisibility(GONE);
        }
    }


    /**
     * store the new temp log if it differs from the current one; returns true if the display needs an update
     */
    private boolean checkAndUpdateData(TempLogBLE tempLog) {
        boolean state_changed = false;

        if ((mTempLog == null) && (tempLog != null))  {
            mTempLog = tempLog;
            state_changed = true;
        }
        else if ((mTempLog != null) && (tempLog == null))  {
            // Returns true so updateData re-evaluates visibility and hides the block.
            mTempLog = tempLog; // tempLog is null
            state_changed = true;
        } else if (tempLog==null) {
            return false; // both are null, no update needed
        } else { // both are not null
            TempLogBLE.TempLogState oldState = mTempLog.getState();
            TempLogBLE.TempLogState newState = tempLog.getState();
            if (newState != oldState) { // OK old and new are both != null
                mTempLog = tempLog;
                state_changed = ((oldState == TempLogBLE.TempLogState.DATA_RECEIVED) || (newState == TempLogBLE.TempLogState.DATA_RECEIVED));
            }
            // else: state unchanged not update yet
        }
        return state_changed;
    }

    /**
     * set visibility of checkboxes according to reported sensors, and return the list for later use
     */
    private boolean[] updateAvailableSensors() {
        boolean[] availableSensors;

        if ((mTempLog == null) || (mTempLog.getData() == null) || (mTempLog.getState() != TempLogBLE.TempLogState.DATA_RECEIVED)) {
            availableSensors = new boolean[]{false, false,false, false,false,false,false,false};
        } else {
            availableSensors = mTempLog.getData().getUsedSensors();
        }

        // An array shorter than eight throws at the first missing index; the catch leaves that
        // checkbox and the later ones unchanged.
        try {
            cb1.setVisibility(availableSensors[0] ? View.VISIBLE : View.GONE);
            cb2.setVisibility(availableSensors[1] ? View.VISIBLE : View.GONE);
            cb3.setVisibility(availableSensors[2] ? View.VISIBLE : View.GONE);
            cb4.setVisibility(availableSensors[3] ? View.VISIBLE : View.GONE);
            cb5.setVisibility(availableSensors[4] ? View.VISIBLE : View.GONE);
            cb6.setVisibility(availableSensors[5] ? View.VISIBLE : View.GONE);
            cb7.setVisibility(availableSensors[6] ? View.VISIBLE : View.GONE);
            cb8.setVisibility(availableSensors[7] ? View.VISIBLE : View.GONE);
        } catch (Exception e) {}

        return availableSensors;
    }

    /**
     * update the checkbox depending on status of filter logic
     */
    private void updateSelectedSensors() {
        if (mSensorsSelected==null) {
            return;
        }

        try {
            cb1.setChecked(mSensorsSelected[0]);
            cb2.setChecked(mSensorsSelected[1]);
            cb3.setChecked(mSensorsSelected[2]);
            cb4.setChecked(mSensorsSelected[3]);
            cb5.setChecked(mSensorsSelected[4]);
            cb6.setChecked(mSensorsSelected[5]);
            cb7.setChecked(mSensorsSelected[6]);
            cb8.setChecked(mSensorsSelected[7]);
        } catch (Exception e) {}
    }

    /**
     * toggle flag for filter usage
     */
    private void onSensorSelected(int ch_nr, boolean checked) {
        if (mSensorsSelected != null) {
            if ((ch_nr >=0) && (ch_nr < 8)) {
                mSensorsSelected[ch_nr] = checked;
            }
        }
    }

    /**
     * Fills the count, start and end date from mFilteredEntries and decides whether each deviation
     * row is shown; empty or null results show the not-available text instead.
     */
    private void updateFilterResult() {
        Date startDt, endDt;
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

        int nrResults =0;
        if ((mFilteredEntries!=null) && (mFilteredEntries.size()>0)) {
            nrResults = mFilteredEntries.size();
        }
        // check if there are results
        if (nrResults >0) {

            cntEntries.setText(Integer.toString(nrResults));

            // Start and end are taken from the first and last entry in list order; timestamps are
            // in seconds.
            startDt = getDateFromTimestamp(mFilteredEntries.get(0).getTimestamp());
            endDt = getDateFromTimestamp(mFilteredEntries.get(mFilteredEntries.size() - 1).getTimestamp());

            startDate.setText(sdf.format(startDt));
            endDate.setText(sdf.format(endDt));

            // now check deviation from request time
            TempLogBLE.RequestParams request = mTempLog.getRequestParams();
            if (request != null) {
                // start time check
                if (Math.abs(startDt.getTime() - request.getTimeStart()) > TEMPLOG_MAX_DELTA_TO_REQUESTED_TIME_MS) {
                    start_deviation_time.setText(sdf.format(new Date(request.getTimeStart())));
                    start_deviation_wrapper.setVisibility(VISIBLE);
                } else {
                    start_deviation_wrapper.setVisibility(GONE);
                }

                // end time check
                if (Math.abs(endDt.getTime() - request.getTimeEnd()) > TEMPLOG_MAX_DELTA_TO_REQUESTED_TIME_MS) {
                    end_deviation_time.setText(sdf.format(new Date(request.getTimeEnd())));
                    end_deviation_wrapper.setVisibility(VISIBLE);
                } else {
                    end_deviation_wrapper.setVisibility(GONE);
                }
            }
            sensor_list_wrapper.setVisibility(VISIBLE);

        } else {
            // flag invalid results
            cntEntries.setText(getContext().getResources().getString(R.string.gw_pro_diag_notavailable));
            startDate.setText(getContext().getResources().getString(R.string.gw_pro_diag_notavailable));
            endDate.setText(getContext().getResources().getString(R.string.gw_pro_diag_notavailable));

            start_deviation_wrapper.setVisibility(GONE);
            end_deviation_wrapper.setVisibility(GONE);

            sensor_list_wrapper.setVisibility(GONE);
        }
    }

    /**
     * Converts seconds to milliseconds, e.g. 1,700 becomes 1,700,000 ms.
     */
    private Date getDateFromTimestamp(Long timestamp) {
        return new Date(timestamp * 1000);
    }

    /**
     * Collapses when forced or when the view is currently visible, otherwise expands, and sets the
     * arrow to match the new state.
     */
    private void setViewVisibilityExpandIcon(View toggleView, ImageView toggleShowIcon,
                                             boolean forceCollapse) {
        if (forceCollapse || toggleView.getVisibility() == View.VISIBLE) {
            toggleView.setVisibility(View.GONE);
            toggleShowIcon.setImageDrawable(
                    ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_down, null));

        } else {
            toggleView.setVisibility(View.VISIBLE);
            toggleShowIcon.setImageDrawable(
                    ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));
        }
    }


    /**
     * Optional handler asked to focus the filter view after new data and the result view after the
     * show button.
     */
    public void setFocusReqHandler(TempLogFocusReqHandler focusReqHandler) {
        this.mFocusReqHandler = focusReqHandler;
    }

    /**
     * Only asks the listener to clear its results; new results reach it only through the show
     * button.
     */
    public void callResultListener() {
        if (mTempLogResultsListener != null) {
            mTempLogResultsListener.clearResults();
        }
    }

}
