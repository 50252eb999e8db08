/*
 * Shows filter settings for one asset's cloud temperature log and previews the filtered result. A
 * caller passes a TempLog to updateData, which takes its cloud data and works out which
 * temperature, setpoint and door-state channels hold any values. It then rebuilds the interval
 * spinner and checkbox grids from that filter, and thins both assets' entries to the chosen
 * interval. Finally it shows the entry count, the first and last times, and warnings when the data
 * misses the requested range by more than 15 minutes. The log, filter and filtered log are shared
 * fields, so updateData must run before the spinner, checkboxes or report button do anything. Each
 * filter change clears the listener's results, and the report button hands log, asset index,
 * filter and filtered log to that listener.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;

import eu.ralvara.app.R;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogEntry;
import eu.ralvara.common.model.TemperatureLogFilter;
import eu.ralvara.common.model.templog.TempLog;
import eu.ralvara.common.model.templog.TempLogFocusReqHandler;
import eu.ralvara.common.model.templog.TempLogResultsListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TempLogCloudFilterView extends LinearLayout {
    /**
     * Cloud data of the TempLog last passed to updateData. It is null when no log was given or the
     * asset index was outside 0..1, and every update method returns early in that case.
     */
    private TemperatureLog mTemperaturelog = null;
    /**
     * Receives the report request and is told to clear its results whenever a filter setting
     * changes. It may stay null, and each use checks for that.
     */
    TempLogResultsListener mTempLogResultsListener = null;
    /**
     * Optional handler asked to move focus to the filter area after updateData and to the result
     * area after a report.
     */
    TempLogFocusReqHandler mFocusReqHandler = null;
    /**
     * Built by configureAvailableFilterOptions for the selected asset. It is null when that asset
     * has no entries, and then no filter controls are built and the report button is disabled.
     */
    private TemperatureLogFilter mTemperaturelogFilter = null;
    /**
     * Rebuilt from mTemperaturelog on every updateUIData call. It holds the thinned entries of
     * both assets, or is null when neither asset has entries.
     */
    private TemperatureLog mTemperaturelogFiltered = null;

    public LinearLayout mFilterWrapper;
    public LinearLayout mDataWrapper;

    public Spinner mFilterInterval;

    public ViewGroup mFilterGridViewTemperatures;
    private TextView mFilterNoTemperatures;
    public ViewGroup mFilterGridViewSetpoints;
    private TextView mFilterNoSetpoints;
    public ViewGroup mFilterGridViewDoorOpenStates;
    private TextView mFilterNoDoorOpenStates;

    public View start_deviation_wrapper;
    private TextView start_deviation_time;
    public View end_deviation_wrapper;
    private TextView end_deviation_time;

    private TextView mTempLogEntries;
    private TextView mTempLogStart;
    private TextView mTempLogEnd;

    public Button mCreateReport;
    public Button mBtnShowLog;

    public View viewTemperatureLog;

    /**
     * 15 * 60 * 1000 = 900000 ms. A gap between the first or last filtered entry and the requested
     * interval edge larger than this shows the deviation warning.
     */
    private static final long TEMPLOG_MAX_DELTA_TO_REQUESTED_TIME_MS = 15 * 60 * 1000;     // > 15 minutes

    /**
     * Number of temperature and setpoint slots read from each log entry. Entry arrays that are not
     * null must have at least this many elements.
     */
    private static final int C_MAX_NUMBER_SENSORS = 6;
    /**
     * Number of door-state slots read from each entry. Entry door arrays that are not null must
     * have at least this many elements.
     */
    private static final int C_MAX_NUMBER_COMPARTMENTS = 3;

    public TempLogCloudFilterView(Context context) {
        super(context);
        init(context);
    }

    public TempLogCloudFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TempLogCloudFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setTempLogResultsListener( TempLogResultsListener listener ) {
        mTempLogResultsListener = listener;
    }

    /**
     * Inflates the layout into this view and looks up all child views. Each constructor calls
     * this, so the fields are set before any update method runs.
     */
    public void init(Context context) {
        viewTemperatureLog = LayoutInflater.from(context).inflate(R.layout.view_temperature_log, this);
        mFilterWrapper = viewTemperatureLog.findViewById(R.id.temp_log_filter_wrapper);
        mFilterGridViewTemperatures = viewTemperatureLog.findViewById(R.id.filter_grid_temperatures);
        mFilterNoTemperatures = viewTemperatureLog.findViewById(R.id.filter_temperatures_na);
        mFilterGridViewSetpoints = viewTemperatureLog.findViewById(R.id.filter_grid_setpoints);
        mFilterNoSetpoints = viewTemperatureLog.findViewById(R.id.filter_setpoints_na);
        mFilterGridViewDoorOpenStates = viewTemperatureLog.findViewById(R.id.filter_grid_doorstates);
        mFilterNoDoorOpenStates = viewTemperatureLog.findViewById(R.id.filter_doorstates_na);
        start_deviation_wrapper = viewTemperatureLog.findViewById(R.id.start_deviation_wrapper);
        start_deviation_time = viewTemperatureLog.findViewById(R.id.start_deviation_time);
        end_deviation_wrapper = viewTemperatureLog.findViewById(R.id.end_deviation_wrapper);
        end_deviation_time = viewTemperatureLog.findViewById(R.id.end_deviation_time);
        mFilterInterval = viewTemperatureLog.findViewById(R.id.spinner_filter_intveral);
        // Spinner positions 0..6 stand for no change, 5, 10, 15, 20, 30 and 60 minutes.
        // updateUIFilterOptions maps milliseconds to these positions and back by position, so this
        // order must stay in step with both of its mappings.
        String[] intervals = new String[]{
                getContext().getResources().getString(R.string.cfc_templog_interval_none),
                "5 " + getResources().getString(R.string.minutes),
                "10 " + getResources().getString(R.string.minutes),
                "15 " + getResources().getString(R.string.minutes),
                "20 " + getResources().getString(R.string.minutes),
                "30 " + getResources().getString(R.string.minutes),
                "60 " + getResources().getString(R.string.minutes),
        };
        ArrayAdapter<String> adapterIntervals = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, intervals);
        adapterIntervals.setDropDownViewResource(R.layout.item_checklist_dropdown_item);
        mFilterInterval.setAdapter(adapterIntervals);
        mFilterInterval.setSelection(0);       // Default: "no-change"

        mDataWrapper = viewTemperatureLog.findViewById(R.id.temp_log_data_wrapper);
        mTempLogEntries = viewTemperatureLog.findViewById(R.id.temp_log_num_entries);
        mTempLogStart = viewTemperatureLog.findViewById(R.id.temp_log_start);
        mTempLogEnd = viewTemperatureLog.findViewById(R.id.temp_log_end);
        mCreateReport = viewTemperatureLog.findViewById(R.id.btn_report);
    }

    /**
     * Refreshes the preview for one asset. It refilters the log, rewires the report button, then
     * shows entry count, first and last timestamps, and deviation warnings.
     */
    private void updateUIData(int idxAsset) {
        if (mTemperaturelog == null)
            return;

        // Must come first, because the button wiring and every value shown below read the freshly
        // built filtered log.
        applyFilterOptions();       // create mTemperatureLogFiltered from given filter

        if (mCreateReport != null && mTemperaturelogFilter != null && mTemperaturelogFiltered != null) {
            // The lambda reads the fields when clicked, not now, so a later refilter is what gets
            // reported. It asks for result focus only for asset 0 or 1.
            mCreateReport.setOnClickListener(v -> {
                        if( mTempLogResultsListener != null ) {
                            mTempLogResultsListener.OnUpdateFilteredResultsCloud(mTemperaturelog, idxAsset, mTemperaturelogFilter, mTemperaturelogFiltered);
                            if( mFocusReqHandler != null ) {
                                if (idxAsset == 0 )
                                    mFocusReqHandler.requestFocus(TempLogFocusReqHandler.TempLogViews.RESULT, 0);
                                else if (idxAsset == 1 )
                                    mFocusReqHandler.requestFocus(TempLogFocusReqHandler.TempLogViews.RESULT, 1);
                            }
                        }
                    }
            );
        } else if (mCreateReport != null) {
            // Removes a listener left over from an earlier log, so a click with no filter or no
            // filtered data does nothing.
            mCreateReport.setOnClickListener(null);
        }

        // update entries/start/end of filtered temperature log
        int numEntries = 0;
        // The filtered log may exist while this asset's list is null, for example when only the
        // other asset has entries. The count then stays 0.
        if (mTemperaturelogFiltered != null) {
            if (mTemperaturelogFiltered.getLogEntries(idxAsset) != null) {
                numEntries = mTemperaturelogFiltered.getLogEntries(idxAsset).size();
            }
        }
        if (mTempLogEntries != null)
            mTempLogEntries.setText(Integer.toString(numEntries));

        if (numEntries > 0) {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe.
            // Locale.GERMANY fixes the pattern's output, e.g. 05.03.2024 - 08:00.
            DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy - HH:mm", Locale.GERMANY);
            Date firstTimestamp = mTemperaturelogFiltered.getLogEntries(idxAsset).get(0).getTimestamp();
            Date lastTimestamp = mTemperaturelogFiltered.getLogEntries(idxAsset).get(mTemperaturelogFiltered.getLogEntries(idxAsset).size()-1).getTimestamp();
            Date startRequested = mTemperaturelog.getIntervalStart();
            Date endRequested = mTemperaturelog.getIntervalEnd();
            // Start: timestamp of first log entry and requested timestamp must match
            if (Math.abs(firstTimestamp.getTime() - startRequested.getTime()) > TEMPLOG_MAX_DELTA_TO_REQUESTED_TIME_MS) {
                start_deviation_time.setText(dateFormat.format(startRequested));
                start_deviation_wrapper.setVisibility(View.VISIBLE);
            } else {
                start_deviation_wrapper.setVisibility(View.GONE);
            }
            // End: timestamp of last log entry and requested timestamp must match
            if (Math.abs(lastTimestamp.getTime() - endRequested.getTime()) > TEMPLOG_MAX_DELTA_TO_REQUESTED_TIME_MS) {
                end_deviation_time.setText(dateFormat.format(endRequested));
                end_deviation_wrapper.setVisibility(View.VISIBLE);
            } else {
                end_deviation_wrapper.setVisibility(View.GONE);
            }
            if (mTempLogStart != null)
                mTempLogStart.setText(dateFormat.format(mTemperaturelogFiltered.getLogEntries(idxAsset).get(0).getTimestamp()));
            if (mTempLogEnd != null)
                mTempLogEnd.setText(dateFormat.format(mTemperaturelogFiltered.getLogEntries(idxAsset).get(numEntries - 1).getTimestamp()));
            if (mBtnShowLog != null)
                mBtnShowLog.setEnabled(true);
        } else {
            // With nothing to show, both warnings are hidden and the dates become dashes, so
            // values from an earlier log do not stay on screen.
            start_deviation_wrapper.setVisibility(View.GONE);
            end_deviation_wrapper.setVisibility(View.GONE);
            if (mTempLogStart != null)
                mTempLogStart.setText("-");
            if (mTempLogEnd != null)
                mTempLogEnd.setText("-");
            if (mBtnShowLog != null)
                mBtnShowLog.setEnabled(false);
        }
    }

    /**
     * Entry point for new data. Only asset index 0 or 1 is accepted, and anything else clears the
     * log, so the three update steps below return early.
     */
    public void updateData(TempLog tempLog, int idxAsset) {
        if( tempLog != null && idxAsset >= 0 && idxAsset <= 1 )
            mTemperaturelog = tempLog.getCloudData();
        else
            mTemperaturelog = null;

        // The order matters: the filter has to exist before the controls are built from it, and
        // the preview is filtered with it.
        configureAvailableFilterOptions(idxAsset);
        updateUIFilterOptions(idxAsset);
        updateUIData(idxAsset);

        if( mFocusReqHandler != null ) {
            mFocusReqHandler.requestFocus(TempLogFocusReqHandler.TempLogViews.FILTERS, 0);
        }
    }

    /**
     * Builds a new filter for the asset, which drops any earlier interval or checkbox choice. A
     * slot stays null when no entry ever has a value there, and becomes TRUE as soon as one entry
     * does.
     */
    private void configureAvailableFilterOptions(int idxAsset) {
        if (mTemperaturelog == null)
            return;

        int logEntries = (mTemperaturelog.getLogEntries(idxAsset) != null) ? mTemperaturelog.getLogEntries(idxAsset).size() : 0;
        if (logEntries > 0) {
            mTemperaturelogFilter = new TemperatureLogFilter();
            // The interval is reset to 0, which leaves every entry in place, until the spinner
            // picks another value.
            mTemperaturelogFilter.setIntervalMS(0); // Default = no change

            Boolean[] temperatureEnabled = new Boolean[C_MAX_NUMBER_SENSORS];
            Boolean[] setpointEnabled = new Boolean[C_MAX_NUMBER_SENSORS];
            Boolean[] doorOpenStateEnabled = new Boolean[C_MAX_NUMBER_COMPARTMENTS];

            // Determine which options to enable depending on current value list
            for (TemperatureLogEntry entry : mTemperaturelog.getLogEntries(idxAsset)) {
                Double[] temperatures = entry.getTemperatures();
                Double[] setpoints = entry.getSetpoints();
                Boolean[] doorOpenStates = entry.getDoorOpenStates();
                for (int i = 0; i < C_MAX_NUMBER_SENSORS; i++) {
                    if (temperatures != null && temperatures[i] != null)
                        temperatureEnabled[i] = true;
                    if (setpoints != null && setpoints[i] != null)
                        setpointEnabled[i] = true;
                    // Door slots are fewer than sensor slots, so only the first three indexes of
                    // the shared loop are read for doors.
                    if (i < C_MAX_NUMBER_COMPARTMENTS) {
                        if (doorOpenStates != null && doorOpenStates[i] != null)
                            doorOpenStateEnabled[i] = true;
                    }
                }
            }

            // Initialize filter object
            mTemperaturelogFilter.setTemperatureEnabled(temperatureEnabled);
            mTemperaturelogFilter.setSetpointEnabled(setpointEnabled);
            mTemperaturelogFilter.setDoorOpenStateEnabled(doorOpenStateEnabled);
        } else {
            mTemperaturelogFilter = null;
        }
    }

    /**
     * Shows the filter in the controls. It selects the spinner entry for the filter interval,
     * installs the spinner listener, and rebuilds one checkbox per slot that is not null in each
     * of the three grids.
     */
    private void updateUIFilterOptions(int idxAsset) {
        if (mTemperaturelog == null)
            return;
        if (mTemperaturelogFilter == null)
            return;

        final int[] selectedIntervalIdx = new int[1];     // 0 = no change;

        // Interval
        switch (mTemperaturelogFilter.getIntervalMS()) {
            case 0:
                selectedIntervalIdx[0] = 0;
                break;
            case 1000 * 60 * 5:
                selectedIntervalIdx[0] = 1;
                break;
            case 1000 * 60 * 10:
                selectedIntervalIdx[0] = 2;
                break;
            case 1000 * 60 * 15:
                selectedIntervalIdx[0] = 3;
                break;
            case 1000 * 60 * 20:
                selectedIntervalIdx[0] = 4;
                break;
            case 1000 * 60 * 30:
                selectedIntervalIdx[0] = 5;
                break;
            case 1000 * 60 * 60:
                selectedIntervalIdx[0] = 6;
                break;
            default:
                selectedIntervalIdx[0] = 0; // No Change
                break;
        }
        mFilterInterval.setSelection(selectedIntervalIdx[0]);
        // A selection stores the chosen interval in the filter and clears the listener's results.
        // It then rebuilds these controls and refilters the preview, so the new interval shows up
        // right away.
        mFilterInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int interval;
                // Reverses the mapping above. Position 6, and any position beyond it, gives 60
                // minutes, i.e. 3600000 ms.
                interval = (position == 0) ? 0 : (position == 1) ? 1000 * 60 * 5 : (position == 2) ? 1000 * 60 * 10 : (position == 3) ? 1000 * 60 * 15 : (position == 4) ? 1000 * 60 * 20 : (position == 5) ? 1000 * 60 * 30 : 1000 * 60 * 60;
                if (mTemperaturelogFilter != null) {
                    mTemperaturelogFilter.setIntervalMS(interval);
                    callResultListener();
                    updateUIFilterOptions(idxAsset);
                    updateUIData(idxAsset);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The checkboxes are built only when the selected asset has entries. With none, the grids
        // keep whatever they held before.
        int logEntries = (mTemperaturelog.getLogEntries(idxAsset) != null) ? mTemperaturelog.getLogEntries(idxAsset).size() : 0;
        if (logEntries > 0) {
            // Determine list of colors
            final int[][] states = new int[][]{
                    new int[]{android.R.attr.state_checked}, // checked
                    new int[]{}
            };
            final int[] colors = new int[]{
                    getResources().getColor(R.color.text_primary_light),
                    getResources().getColor(R.color.text_primary_light)
            };

            // Temperature Checkboxes
            boolean bEnabledTemperatures = false;
            // Clears the grid first so that repeated calls do not stack duplicate checkboxes.
            mFilterGridViewTemperatures.removeAllViews();
            Boolean[] temperatureEnabled = mTemperaturelogFilter.getTemperatureEnabled();
            if (temperatureEnabled != null) {
                for (int i = 0; i < C_MAX_NUMBER_SENSORS; i++) {
                    if (temperatureEnabled[i] != null) {
                        View v = LayoutInflater.from(getContext()).inflate(R.layout.item_temperature_log_checkbox, mFilterGridViewTemperatures, false);
                        CheckBox checkBox = v.findViewById(R.id.checkbox);
                        checkBox.setText("Temp " + Integer.toString(i + 1));
                        checkBox.setTextColor(getResources().getColor(R.color.text_default));
                        // Only TRUE shows as checked. A slot the user unchecked holds FALSE, and
                        // it keeps its checkbox because only null hides one.
                        checkBox.setChecked(temperatureEnabled[i] == Boolean.TRUE);
                        final int temperatureIndex = i;
                        // Writes into the array the filter returned, then sets it back. The change
                        // is passed to the report with the filter, but it does not trigger a
                        // refilter, because applyFilterOptions reads only the interval.
                        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            temperatureEnabled[temperatureIndex] = (isChecked) ? Boolean.TRUE : Boolean.FALSE;
                            mTemperaturelogFilter.setTemperatureEnabled(temperatureEnabled);
                            callResultListener();
                        });
                        CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));
                        mFilterGridViewTemperatures.addView(v);
                        bEnabledTemperatures = true;
                    }
                }
            }
            // When no slot has data, the grid is hidden and the not-available text is shown
            // instead.
            if (bEnabledTemperatures == true) {
                mFilterNoTemperatures.setVisibility(View.GONE);
                mFilterGridViewTemperatures.setVisibility(View.VISIBLE);
            } else {
                mFilterNoTemperatures.setVisibility(View.VISIBLE);
                mFilterGridViewTemperatures.setVisibility(View.GONE);
            }

            // Setpoint Checkboxes
            boolean bEnabledSetpoints = false;
            // The setpoint grid is rebuilt the same way as the temperature grid, from the setpoint
            // slots.
            mFilterGridViewSetpoints.removeAllViews();
            Boolean[] setpointEnabled = mTemperaturelogFilter.getSetpointEnabled();
            if (setpointEnabled != null) {
                for (int i = 0; i < C_MAX_NUMBER_SENSORS; i++) {
                    if (setpointEnabled[i] != null) {
                        View v = LayoutInflater.from(getContext()).inflate(R.layout.item_temperature_log_checkbox, mFilterGridViewSetpoints, false);
                        CheckBox checkBox = v.findViewById(R.id.checkbox);
                        checkBox.setText("Setpoint " + Integer.toString(i + 1));
                        checkBox.setChecked(setpointEnabled[i] == Boolean.TRUE);
                        int setpointIndex = i;
                        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            setpointEnabled[setpointIndex] = (isChecked) ? Boolean.TRUE : Boolean.FALSE;
                            mTemperaturelogFilter.setSetpointEnabled(setpointEnabled);
                            callResultListener();
                        });
                        CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));
                        mFilterGridViewSetpoints.addView(v);
                        bEnabledSetpoints = true;
                    }
                }
            }
            if (bEnabledSetpoints == true) {
                mFilterNoSetpoints.setVisibility(View.GONE);
                mFilterGridViewSetpoints.setVisibility(View.VISIBLE);
            } else {
                mFilterNoSetpoints.setVisibility(View.VISIBLE);
                mFilterGridViewSetpoints.setVisibility(View.GONE);
            }

            // Door Open State Checkboxes
            boolean bEnabledDoorOpenStates = false;
            // The door-state grid is rebuilt the same way, limited to three compartments.
            mFilterGridViewDoorOpenStates.removeAllViews();
            Boolean[] doorOpenStateEnabled = mTemperaturelogFilter.getDoorOpenStateEnabled();
            if (doorOpenStateEnabled != null) {
                for (int i = 0; i < C_MAX_NUMBER_COMPARTMENTS; i++) {
                    if (doorOpenStateEnabled[i] != null) {
                        View v = LayoutInflater.from(getContext()).inflate(R.layout.item_temperature_log_checkbox, mFilterGridViewDoorOpenStates, false);
                        CheckBox checkBox = v.findViewById(R.id.checkbox);
                        checkBox.setText("Türstatus " + Integer.toString(i + 1));
                        checkBox.setChecked(doorOpenStateEnabled[i] == Boolean.TRUE);
                        final int doorIndex = i;
                        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            doorOpenStateEnabled[doorIndex] = (isChecked) ? Boolean.TRUE : Boolean.FALSE;
                            mTemperaturelogFilter.setDoorOpenStateEnabled(doorOpenStateEnabled);
                            callResultListener();
                        });
                        mFilterGridViewDoorOpenStates.addView(v);
                        bEnabledDoorOpenStates = true;
                    }
                }
            }
            if (bEnabledDoorOpenStates == true) {
                mFilterNoDoorOpenStates.setVisibility(View.GONE);
                mFilterGridViewDoorOpenStates.setVisibility(View.VISIBLE);
            } else {
                mFilterNoDoorOpenStates.setVisibility(View.VISIBLE);
                mFilterGridViewDoorOpenStates.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds mTemperaturelogFiltered for both assets, whatever asset is shown. mTemperaturelog
     * must not be null, and the callers check that. With interval 0 every entry is copied.
     * Otherwise entries are thinned to about one per interval, gaps are filled with placeholder
     * entries, and entries where a state changes are kept.
     */
    private void applyFilterOptions() {
        // left: Check if there is something to filter...
        int logEntries = 0;
        // Counts the entries of both assets together. The filtered log is built when either asset
        // has entries.
        logEntries += (mTemperaturelog.getLogEntries(0) != null) ? mTemperaturelog.getLogEntries(0).size() : 0;
        logEntries += (mTemperaturelog.getLogEntries(1) != null) ? mTemperaturelog.getLogEntries(1).size() : 0;
        if (logEntries > 0) {
            // Got some data to be processed => re-fill "mTemperaturelogFiltered"
            mTemperaturelogFiltered = TemperatureLog.createInstance(mTemperaturelog.getAssetId(), mTemperaturelog.getIntervalStart(), mTemperaturelog.getIntervalEnd(), TemperatureLog.ResponseType.DATA_RECEIVED);
            // left: for each asset...
            for (int idx = 0; idx < 2; idx++) {
                // An asset with no entries gets a null list in the filtered log instead of an
                // empty one.
                int num = (mTemperaturelog.getLogEntries(idx) != null) ? mTemperaturelog.getLogEntries(idx).size() : 0;
                if (num > 0) {
                    TemperatureLogEntry lastEntry = null;
                    // Starting at 0 makes the first entry's gap as large as its epoch time, so
                    // that entry is always taken once its timestamp lies at least one interval
                    // past the epoch.
                    long lastTimestamp = 0;
                    // get filter interval
                    int interval = (mTemperaturelogFilter != null) ? mTemperaturelogFilter.getIntervalMS() : 0;
                    ArrayList<TemperatureLogEntry> entries = new ArrayList<TemperatureLogEntry>();
                    // left: for each entry "e"...
                    int index = 0;
                    for (TemperatureLogEntry e : mTemperaturelog.getLogEntries(idx)) {
                        boolean bAddEntry = false;
                        if (interval == 0) {
                            entries.add(e);
                        } else {
                            // Example with interval 10 min and entries at 0:00, 0:05, 0:08, 0:10,
                            // 0:30. 0:00 is taken. 0:05 is skipped, because it is under 7.5 min.
                            // 0:08 is only taken if the next entry is over 12.5 min after 0:00,
                            // but 0:10 is not, so 0:08 is skipped. 0:10 is taken.
                            if ((e.getTimestamp().getTime() - lastTimestamp) < interval) {
                                if ((e.getTimestamp().getTime() - lastTimestamp) >= 0.75 * interval) {
                                    // Curr value does not deviate too much from requested interval, check the next entry...
                                    if ((index + 1) < mTemperaturelog.getLogEntries(idx).size()) {
                                        TemperatureLogEntry nextEntry = mTemperaturelog.getLogEntries(idx).get(index + 1);
                                        // An early entry, at 75% of the interval or more, is kept
                                        // only when waiting for the next one would overshoot by
                                        // more than 25%. The last entry has no next one, so it is
                                        // never taken on this path.
                                        if ((nextEntry.getTimestamp().getTime() - lastTimestamp) > 1.25 * interval) {
                                            // Next value is too far away, take curr value...
                                            bAddEntry = true;
                                        }
                                    }
                                }
                            } else {
                                // Curr value is at or beyond requested interval...
                                if (index > 0) {
                                    // if curr entry timestamp deviates too much from last entry timestamp fill in values
                                    while ((e.getTimestamp().getTime() - lastTimestamp) > 1.25 * interval) {
                                        long newEntryTimestampMs = lastTimestamp + interval;
                                        // Placeholders carry only a timestamp. They do not become
                                        // lastEntry, so state changes are still compared with the
                                        // last real entry.
                                        TemperatureLogEntry newEntry = new TemperatureLogEntry();
                                        newEntry.setTimestamp(new Date(newEntryTimestampMs));
                                        entries.add(newEntry);
                                        lastTimestamp = newEntryTimestampMs;
                                    }
                                }
                                bAddEntry = true;
                            }
                            // Check if we need to log state changes (even if interval is set)
                            if (bAddEntry == false) {
                                if( lastEntry != null ) {
                                    // Check if Active CoolingUnit changed or if any door was opened or closed...
                                    boolean bStateChanged = false;
                                    // A change in the cooling-unit value counts as a state change.
                                    if( lastEntry.getCoolunitActive() != e.getCoolunitActive() )         // CoolingUnit State changed!
                                        bStateChanged = true;
                                    else {
                                        Boolean[] curr_door_states = e.getDoorOpenStates();
                                        Boolean[] last_door_states = lastEntry.getDoorOpenStates();
                                        // Door Open State may be unavailable => test if available and if Open States have changed
                                        if( curr_door_states != null || last_door_states != null ) {
                                            if( curr_door_states == null || last_door_states == null )
                                                bStateChanged = true;
                                            else {
                                                // Test each door...
                                                for (int i = 0; i < 3; i++) {
                                                    // Compares the three door slots in order and stops
                                                    // at the first one that differs.
                                                    if (curr_door_states[i] != last_door_states[i] ) {
                                                        bStateChanged = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if( bStateChanged == true ) {
                                        bAddEntry = true;       // State Change to be logged, even if not matching interval...
                                    }
                                }
                            }
                            // Add entry to filtered entry list if everything matched...
                            if( bAddEntry ) {
                                // Only kept real entries move the reference point that the next
                                // gaps are measured from.
                                entries.add(e);
                                lastTimestamp = e.getTimestamp().getTime();
                                lastEntry = e;
                            }
                        }
                        // Tracks the position of e in the source list, so the next entry can be
                        // looked ahead at.
                        index++;
                    }
                    mTemperaturelogFiltered.setLogEntries(entries, idx);
                } else {
                    mTemperaturelogFiltered.setLogEntries(null, idx);
                }
            }
        } else {
            // Neither asset has entries, so there is nothing to preview and the report button will
            // be unwired.
            mTemperaturelogFiltered = null;
        }
    }


    public void setFocusReqHandler( TempLogFocusReqHandler handler ) {
        mFocusReqHandler = handler;
    }

    /**
     * Called on every filter change, so that results built from earlier settings are cleared. It
     * does nothing without a listener.
     */
    public void callResultListener() {
        if( mTempLogResultsListener != null )
            mTempLogResultsListener.clearResults();
    }
}
