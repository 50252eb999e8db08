/*
 * Lets the user pick a time window (today, the last 1 to 8 hours, or a custom begin and end), asks
 * the host activity's service to fetch temperature data for one asset, then shows, filters,
 * previews, exports and prints the returned log. loadData sends a request tagged with a random
 * identifier, and onEventMainThread(TempChartEvent) acts only on replies carrying that identifier.
 * On success it asks for the log itself. The resulting TemperatureLogEvent rebuilds the filters,
 * the filter widgets and the data summary, in that order. The log holds up to two assets, each
 * shown by a TempLogAssetViewHolder. The asset fields and any pending request identifier are
 * written into the fragment arguments, so a re-created fragment can request the log again without
 * asking the user.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.CompoundButtonCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torlerel.rt.core.util.StringUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.zendazo.lib_zebra_printer.GenericZebraPrintHelper;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.TempChartEvent;
import eu.ralvara.app.event.TemperatureLogEvent;
import eu.ralvara.app.helper.Base64RequestHandler;
import eu.ralvara.app.helper.TempLogPrintDocHelper;
import eu.ralvara.app.helper.TemperatureLogPreviewHelper;
import eu.ralvara.app.helper.TemperatureLogReportHelper;
import eu.ralvara.app.widget.SignatureView;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogEntry;
import eu.ralvara.common.model.TemperatureLogFilter;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class TemperatureLogDialogFragment extends DialogFragment implements AdapterView.OnItemSelectedListener, GenericZebraPrintHelper.PrinterSelectedCallback {

    /**
     * Set to a fresh random UUID by each loadData call. Incoming TempChartEvents are compared
     * against it, closeDialog sends it with the abort action, and saveFragmentData stores it so
     * that onCreateView can resume waiting (recover mode) after re-creation. It stays null until
     * the first request.
     */
    private String mTemperatureChartCommunicationIdentifier = null;

    private TextView mDialogAssetType;
    private TextView mDialogAssetName;

    private Button mBtnCloseDialog;
    private Button mBtnLoadData;

    private ContentLoadingProgressBar mProgressView;
    private TextView mProgressText;
    private TextView mErrorText;
    private TextView mDialogTitle;
    private TextView mChangeTempBeginningDate;
    private TextView mChangeTempEndDate;

    private TextView mTempBeginDate;
    private TextView mTempEndDate;
    private TextView mTempBeginTime;
    private TextView mTempEndTime;

    private CheckBox mCbToday;
    private CheckBox mCbLastHours;

    /**
     * Raw log from the most recent TemperatureLogEvent. While it is null, toggleAssetVisibility
     * hides both asset panels, and the filter-option and data updates do nothing.
     */
    private TemperatureLog mTemperaturelog = null;
    /**
     * One filter per asset index (0 and 1), rebuilt by configureAvailableFilterOptions on every
     * log event. An entry is null when that asset has no log entries, so every listener that
     * writes into a filter checks its slot for null first.
     */
    private TemperatureLogFilter mTemperaturelogFilter[] = new TemperatureLogFilter[2];
    /**
     * Output of applyFilterOptions, rebuilt on every updateUIData call. It holds the resampled
     * entries, including synthetic filler rows. Preview, PDF export and printing read this copy,
     * not mTemperaturelog; it is null when neither asset has entries.
     */
    private TemperatureLog mTemperaturelogFiltered = null;



    /**
     * Panel holders in the same order as the log's asset indices: slot 0 wraps the first asset
     * panel, slot 1 the second.
     */
    private TempLogAssetViewHolder tempLogAsset[] = new TempLogAssetViewHolder[2];
    /** shared Picasso with Base64RequestHandler registered, built on first use */
    private static Picasso sPicasso;

    /**
     * Shows "hour" or "hours" next to the last-hours spinner, chosen in onItemSelected from
     * countLastHours.
     */
    private TextView mHoursLabel;

    /**
     * The chosen window is kept as separate int fields because checkTempInterval rebuilds
     * mBeginDate and mEndDate from these values. Every path that changes the window
     * (setCurrentdate, the picker dialogs, adaptDate) writes them before the window is validated
     * or sent.
     */
    private int mBeginMonth;
    private int mBeginDay;
    private int mBeginYear;
    private int mBeginHour;
    private int mBeginMinute;
    private int mEndMonth;
    private int mEndDay;
    private int mEndYear;
    private int mEndHour;
    private int mEndMinute;
    /**
     * Snapshot of "now", taken from the calendar field by setCurrentdate. adaptDate measures the
     * last-hours window back from these values, not from the live clock.
     */
    private int mCurrentHour;
    private int mCurrentMinute;
    private int mCurrentYear;
    private int mCurrentMonth;
    private int mCurrentDay;

    /**
     * Pickers belong to the temporary date/time dialogs. They are reassigned each time a dialog
     * opens and read only in that dialog's confirm handler.
     */
    private DatePicker mDPBeginDate;
    private DatePicker mDPEndDate;
    private TimePicker mTPBeginTime;
    private TimePicker mTPEndTime;

    /**
     * Number of hours for the last-hours window, taken from spinner values 1 to 8. It also decides
     * whether the singular or plural hour label is shown.
     */
    private int countLastHours = 1 ;
    private Spinner mHoursSpinner;

    /**
     * mBeginDate and mEndDate are the window that loadData sends as epoch milliseconds.
     * applyFilterOptions also uses them as the bounds for filler rows.
     */
    private Calendar mBeginDate ;
    private Calendar mEndDate;
    private Calendar mCurrentDate;
    /**
     * Created once per onCreateView and not advanced in this class. setCurrentdate,
     * checkTempInterval and adaptDate all treat it as "now", so "now" stays at the moment the view
     * was built.
     */
    private Calendar calendar;
    /**
     * Formatted end time and date set by setCurrentdate. adaptDate reuses them as the displayed
     * end of a last-hours window.
     */
    private String timeNow;
    private String dateToday;

    private LinearLayout mContentWrapper;

    /**
     * Holds the window-selection controls. It is hidden while a request is pending and shown again
     * when an error dialog is confirmed.
     */
    private LinearLayout mIntervalWrapper;
    private LinearLayout mAssetWrapper0;
    private LinearLayout mAssetWrapper1;

    /**
     * Asset details come either from newInstance or, after re-creation, from the fragment
     * arguments. The assetId also goes with every data request.
     */
    private String mAssetType = null;
    private String mAssetName = null;
    private String mObuSerialNumber= null;
    private String mAssetId= null;


    private Boolean bCbLastHoursChecked = false;

    /**
     * Asset index given to newInstance. Printing uses it to choose which filter and which filtered
     * entries to send. The panel holders shadow it with their own index.
     */
    private int idxAsset;
    private boolean dataAlreadyLoaded;

    /**
     * Counts spinner callbacks so that the first one, fired after addSpinnerItems attaches the
     * adapter, does not switch the dialog into last-hours mode.
     */
    private int initialCount = 0;

    /**
     * The fragment framework needs a no-argument constructor to re-create the dialog. The asset
     * state then comes back from the arguments in onCreateView.
     */
    public TemperatureLogDialogFragment() {
        //required constructor
    }

    public static TemperatureLogDialogFragment newInstance() {
        return new TemperatureLogDialogFragment();
    }

    /**
     * Sets the fields directly instead of building arguments. onCreateView sees a non-null
     * mAssetId and copies these values into the arguments through saveFragmentData.
     */
    public static TemperatureLogDialogFragment newInstance(String assetType, String assetName, String assetId, int assetIdx, String obuSerialNumber) {
        TemperatureLogDialogFragment dialogFragment = new TemperatureLogDialogFragment();
        dialogFragment.setAssetType(assetType);
        dialogFragment.setAssetName(assetName);
        dialogFragment.setObuSerialNumber(obuSerialNumber);
        dialogFragment.setAssetId(assetId);
        dialogFragment.idxAsset = assetIdx;
        return dialogFragment;
    }


    public void setAssetType(String assetType) { mAssetType = assetType; }
    public void setAssetName(String assetName) { mAssetName = assetName; }
    public void setObuSerialNumber(String obuSerialNumber) { mObuSerialNumber = obuSerialNumber; }
    public void setAssetId(String assetId) { mAssetId = assetId; }


    /**
     * Registration lasts from onCreate to onDestroy, so both onEventMainThread handlers receive
     * events for the fragment's whole lifetime. They use view fields that onCreateView assigns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE,0);
        // enable event bus
        EventBus.getDefault().register(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregister from event bus
        EventBus.getDefault().unregister(this);
    }


    /**
     * Together with setCancelable(false) in onCreateView, this sends the back key to closeDialog's
     * confirmation instead of dismissing at once.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
// create dialog instance that asks for confirmation on back press
        return new Dialog(getActivity(), 0) {
            @Override
            public void onBackPressed() {
                closeDialog();
            }
        };
    }

    /**
     * Replaces the arguments with a new Bundle holding the asset fields and index. The request
     * identifier is added only when it is set, so its absence later means no request was pending.
     * Callers are onCreateView for a fresh instance and loadData right after a new identifier is
     * made.
     */
    private void saveFragmentData() {
        Bundle b = new Bundle();
        b.putString("mAssetType", mAssetType);
        b.putString("mAssetName", mAssetName);
        b.putString("mObuSerialNumber", mObuSerialNumber);
        b.putString("mAssetId", mAssetId);
        b.putInt("idxAsset", idxAsset);
        if (mTemperatureChartCommunicationIdentifier != null)
            b.putString("mTemperatureChartCommunicationIdentifier", mTemperatureChartCommunicationIdentifier);
        this.setArguments(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.dialog_temperature_log, container, false);
        this.setCancelable(false);


        // A non-null mAssetId means the fields came from newInstance, so they are saved. Otherwise
        // the instance was re-created and the fields are read back from the arguments. Example:
        // after loadData stored an identifier, a re-created fragment finds it non-empty here and
        // enters recover mode.
        boolean bRecoverMode = false;
        if (mAssetId != null) {
            saveFragmentData();
        } else {
            mAssetId = this.getArguments().getString("mAssetId", null);
            mAssetName = this.getArguments().getString("mAssetName", null);
            mObuSerialNumber = this.getArguments().getString("mObuSerialNumber", null);
            mAssetType = this.getArguments().getString("mAssetType", null);
            idxAsset = this.getArguments().getInt("idxAsset", 0);
            mTemperatureChartCommunicationIdentifier = this.getArguments().getString("mTemperatureChartCommunicationIdentifier", null);

            if (!StringUtils.isEmpty(mTemperatureChartCommunicationIdentifier))
                bRecoverMode = true;
        }

        mDialogAssetType =  (TextView) view.findViewById(R.id.asset_type);
        mDialogAssetName =  (TextView) view.findViewById(R.id.asset_name);

        mIntervalWrapper = (LinearLayout) view.findViewById(R.id.temp_log_interval_wrapper);

        mChangeTempBeginningDate =(TextView) view.findViewById(R.id.change_start_date_temp);
        mChangeTempEndDate = (TextView) view.findViewById(R.id.change_end_date_temp);

        mTempBeginDate = (TextView) view.findViewById(R.id.tv_begin_date);
        mTempEndDate = (TextView) view.findViewById(R.id.tv_end_date);
        mTempBeginTime = (TextView) view.findViewById(R.id.tv_begin_time);
        mTempEndTime = (TextView) view.findViewById(R.id.tv_end_time);

        mHoursSpinner = (Spinner) view.findViewById(R.id.spinner_temp_progress);

        mErrorText = (TextView) view.findViewById(R.id.tv_error);

        mCbToday = (CheckBox) view.findViewById(R.id.cb_today);
        mCbLastHours = (CheckBox) view.findViewById(R.id.cb_last_hours);

        mBtnLoadData = (Button) view.findViewById(R.id.btn_load_data);
        mBtnCloseDialog = (Button) view.findViewById(R.id.btn_close_dialog);

        mProgressView = (ContentLoadingProgressBar) view.findViewById(R.id.progress);
        mProgressText = (TextView) view.findViewById(R.id.label_temp_progress);
        mHoursLabel = (TextView) view.findViewById(R.id.tv_hours) ;

        // Progress indicators start hidden. They appear only when loadData sends a request.
        mProgressView.hide();
        mProgressText.setVisibility(View.GONE);

        // Fresh calendars per view. The calendar field captures "now" here, and setCurrentdate,
        // called a few steps later, derives the default window from it.
        mBeginDate = Calendar.getInstance();
        mEndDate = Calendar.getInstance();
        mCurrentDate = Calendar.getInstance();
        calendar = Calendar.getInstance();

        mErrorText.setVisibility(View.GONE);

        // Fills the default window before any checkbox listener is attached, so its
        // mCbLastHours.setChecked(false) call does not reach a listener.
        setCurrentdate();
        mDialogAssetType.setText(mAssetType + " ");
        mDialogAssetName.setText(mAssetName);
        mHoursLabel.setText(getResources().getString(R.string.temperature_label_hour));



        mChangeTempBeginningDate.setOnClickListener(v -> choseBeginningDate());
        mChangeTempEndDate.setOnClickListener(v -> choseEndDate());


        addSpinnerItems();

        // Checked before its listener is attached, so setCurrentdate does not run a second time
        // during setup.
        mCbToday.setChecked(true);

        // Checking "today" resets the window to today's midnight up to now. Unchecking changes
        // nothing but the error state. Either way the error text is cleared and loading is allowed
        // again.
        mCbToday.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mCbToday.isChecked())
                setCurrentdate();
            mErrorText.setVisibility(View.GONE);
            mBtnLoadData.setEnabled(true);
        });

        // Checking "last hours" recomputes the begin time from countLastHours. Picker dialogs and
        // setCurrentdate uncheck it, and that only clears the error text.
        mCbLastHours.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mCbLastHours.isChecked())
                adaptDate();
            mErrorText.setVisibility(View.GONE);
            mBtnLoadData.setEnabled(true);
        });

        mBtnCloseDialog.setOnClickListener(v -> closeDialog());
        mBtnLoadData.setOnClickListener(v -> loadData());


        // init assets

        mAssetWrapper0 = view.findViewById(R.id.tempasset_0);
        mAssetWrapper1 = view.findViewById(R.id.tempasset_1);


        // Each holder wires its own filter, preview, export, print and signature controls inside
        // its wrapper. The holders must exist before toggleAssetVisibility and the event handlers
        // use tempLogAsset.
        tempLogAsset[0] = new TempLogAssetViewHolder(mAssetWrapper0, 0, this.getContext());
        tempLogAsset[1] = new TempLogAssetViewHolder(mAssetWrapper1, 1, this.getContext());


        // With no log yet, this hides both asset panels until a TemperatureLogEvent arrives.
        toggleAssetVisibility();


        // Recover mode skips the request for chart data and asks straight for the temperature log,
        // with a 30 second timeout and a callback that does nothing. The data comes back as a
        // TemperatureLogEvent, handled below.
        if (bRecoverMode) {
            // go into requesting mode again, if this fragment has been create with information that indicating this
            mIntervalWrapper.setVisibility(View.GONE);
            mBtnLoadData.setVisibility(View.INVISIBLE);
            mProgressView.hide();
            mProgressText.setVisibility(View.GONE);

            final ServiceConnectedActivity parentActivity = (ServiceConnectedActivity) getActivity();
            parentActivity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TEMPERATURE_LOG, mAssetId)), message -> {}, 30000L);
        }

        return view;
    }

    /**
     * Loads the data according to the settings on the displayed page.
     */
    private void loadData() {

        // Each load gets a new identifier, so replies to earlier requests no longer match. Begin
        // and end go as epoch-millisecond strings in value1 and value2, and the asset id goes in
        // value3. The window is not checked here; checkTempInterval disables the load button for
        // invalid windows.
        final Driver driver = Application.getInstance().getDriver();
        mTemperatureChartCommunicationIdentifier = UUID.randomUUID().toString();
        DriverAction driverAction = new DriverAction.Builder()
                .uniqueIdDriver(driver.getUniqueId())
                .type(DriverAction.Type.REQUEST_TEMP_CHART)
                .id(mTemperatureChartCommunicationIdentifier)
                .value1(String.valueOf(mBeginDate.getTimeInMillis()))
                .value2(String.valueOf(mEndDate.getTimeInMillis()))
                .value3(mAssetId)
                .build();

        ServiceConnectedActivity parentActivity = (ServiceConnectedActivity) getActivity();
        parentActivity.sendMessage(MessageHelper.createMessage(driverAction));
        // Saving after the identifier is created lets a re-created fragment find it and resume
        // waiting for the log.
        saveFragmentData();
        mIntervalWrapper.setVisibility(View.GONE);
        mBtnLoadData.setVisibility(View.INVISIBLE);
        mProgressView.show();
        mProgressText.setVisibility(View.VISIBLE);
        dataAlreadyLoaded = true;
    }

    /**
     * Shows the message in a modal dialog. Confirming puts the interval controls and the load
     * button back and hides progress, so the user can choose a new window and retry.
     */
    private void showErrorMessage(String errorMsg) {

        View titleView = View.inflate(getActivity(), R.layout.dialog_confirm_close, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(titleView)
                .setMessage(errorMsg)
                .setPositiveButton(R.string.drvtask_cg_dropdown_ok_1, (dialogInterface, which) -> {
                    mIntervalWrapper.setVisibility(View.VISIBLE);
                    mBtnLoadData.setVisibility(View.VISIBLE);
                    mProgressView.hide();
                    mProgressText.setVisibility(View.GONE);
                })
                .show();
    }

    /**
     * Panel 1 is shown only if asset 1 has entries. Panel 0 is shown if asset 0 has entries or
     * asset 1 has none, so once a log exists at least one panel is visible. Example: 0 entries for
     * asset 0 and 5 for asset 1 shows only panel 1; both empty shows panel 0 alone; no log hides
     * both.
     */
    private void toggleAssetVisibility() {
        boolean hasAsset1 = false;

        if (mTemperaturelog != null) {
            if (mTemperaturelog.getLogEntries(1) != null) {
                if (mTemperaturelog.getLogEntries(1).size() > 0) {
                    hasAsset1 = true;
                    mAssetWrapper1.setVisibility((View.VISIBLE));
                } else {
                    mAssetWrapper1.setVisibility((View.GONE));
                }
            } else {
                mAssetWrapper1.setVisibility((View.GONE));
            }

            if (mTemperaturelog.getLogEntries(0) != null) {
                mAssetWrapper0.setVisibility(mTemperaturelog.getLogEntries(0).size() > 0 || !hasAsset1 ? View.VISIBLE : View.GONE);
            } else {
                mAssetWrapper0.setVisibility(hasAsset1 ? View.GONE : View.VISIBLE);
            }
        } else {
            mAssetWrapper0.setVisibility(View.GONE);
            mAssetWrapper1.setVisibility(View.GONE);
        }
    }

    /**
     * Not filtered by request identifier: any log event replaces the current log. The order
     * matters: filters must be rebuilt before their widgets are filled, and updateUIData runs
     * applyFilterOptions, which reads those filters.
     */
    public void onEventMainThread(TemperatureLogEvent event) {
        if (event != null) {
            mTemperaturelog = event.getTemperatureLog();
            toggleAssetVisibility();
            configureAvailableFilterOptions();
            updateUIFilterOptions();
            updateUIData();
        }
    }

    /**
     * Events with another identifier are ignored. DATA_RECEIVED leads to a second request, for the
     * log itself; TIMEOUT shows a timeout error; any other result is treated as "no temperatures
     * in this period". The two error paths bring back the interval controls and the load button.
     */
    public void onEventMainThread(TempChartEvent event) {

        if (event != null) {
            if (event.mIdentifier.equals(mTemperatureChartCommunicationIdentifier)) {
                // Blende Progressbar aus
                mIntervalWrapper.setVisibility(View.GONE);
                mProgressView.hide();
                mProgressText.setVisibility(View.GONE);

                // Sende Anforderung für Template Log - vom Service
                if (event.mResult.equals("DATA_RECEIVED")) {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.temp_log_data_received), Toast.LENGTH_LONG).show();
                    final ServiceConnectedActivity parentActivity = (ServiceConnectedActivity) getActivity();
                    parentActivity.sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TEMPERATURE_LOG, mAssetId)), message -> {}, 30000L);
                } else if (event.mResult.equals("TIMEOUT")) {
                    // Zeitüberschreitung der Anforderung anzeigen
                    showErrorMessage(getString(R.string.request_timed_out));
                    mIntervalWrapper.setVisibility(View.VISIBLE);
                    mBtnLoadData.setVisibility(View.VISIBLE);
                    mProgressView.hide();
                    mProgressText.setVisibility(View.GONE);
                } else {
                    // Keine Daten in dem gewünschten Zeitraum erhalten
                    showErrorMessage(getString(R.string.templog_no_temp) + "!");
                    mIntervalWrapper.setVisibility(View.VISIBLE);
                    mBtnLoadData.setVisibility(View.VISIBLE);

                }
            }
        }
    }



    /**
     * Builds a fresh filter for each asset that has entries and drops any earlier user choices.
     * The defaults are: no resampling, no leading filler rows, trailing filler rows allowed. In
     * each flag array, null means the series never had a value and TRUE means at least one entry
     * had one. Example: if only temps[0] and temps[2] ever appear, tempFlags is {TRUE, null, TRUE,
     * null, null, null}, and only two temperature checkboxes are built later.
     */
    private void configureAvailableFilterOptions() {
        if (mTemperaturelog != null) {
            for (int i = 0; i < 2; i++) {
                int numAssetEntries = (mTemperaturelog.getLogEntries(i) != null ? mTemperaturelog.getLogEntries(i).size() : 0);
                if (numAssetEntries > 0) {
                    mTemperaturelogFilter[i] = new TemperatureLogFilter();
                    // Vorgabewerte für Intervallänge und Filter auf den Anfang der Grafik:
                    mTemperaturelogFilter[i].setIntervalMS(0);
                    mTemperaturelogFilter[i].setFilterEmptyStart(true);
                    mTemperaturelogFilter[i].setFilterEmptyEnd(false);

                    Boolean[] tempFlags = new Boolean[6];
                    Boolean[] setpointFlags = new Boolean[6];
                    Boolean[] doorStateFlags = new Boolean[3];

                    ArrayList<String> listTemps = new ArrayList<String>();

                    // Iteriere alle Datensätze:
                    for (TemperatureLogEntry tle : mTemperaturelog.getLogEntries(i)) {
                        Double[] temps = tle.getTemperatures();
                        Double[] setpoints = tle.getSetpoints();
                        Boolean[] doorStates = tle.getDoorOpenStates();

                        // Iteriere alle Temp/Setpoints:
                        for (int j = 0; j < 6; j++) {
                            // markiere jede Datenserie, die in mindestens einem Datensatz einen Wert besitzt
                            if (temps != null) {
                                if (temps[j] != null)
                                    tempFlags[j] = true;
                            }

                            if (setpoints != null) {
                                if (setpoints[j] != null)
                                    setpointFlags[j] = true;
                            }

                            if (j < 3) {
                                if (doorStates != null) {
                                    if (doorStates[j] != null)
                                        doorStateFlags[j] = true;
                                }
                            }
                        }
                    }

                    // Setze die verfügbaren Datenserien. Nur die können im Filter angezeigt und ewentuell deaktiviert werden
                    mTemperaturelogFilter[i].setTemperatureEnabled(tempFlags);
                    mTemperaturelogFilter[i].setSetpointEnabled(setpointFlags);
                    mTemperaturelogFilter[i].setDoorOpenStateEnabled(doorStateFlags);

                } else {
                    mTemperaturelogFilter[i] = null;
                }
            }
        }
    }

    /**
     * Fills each panel's filter widgets from its filter. The interval in milliseconds maps back to
     * a spinner position using the same table as the holder's spinner listener, and values not in
     * the table fall back to position 0. Example: 300000 ms (5 minutes) selects position 2. A
     * changed selection can fire that listener, which re-runs updateUIData.
     */
    private void updateUIFilterOptions() {
        if (mTemperaturelog != null) {
            for (int i = 0; i < 2; i++) {


                // Re-applies each panel's current expanded or collapsed filter state, which also
                // sets the toggle icon.
                tempLogAsset[i].toggleFilterVisibility();

                if (mTemperaturelogFilter[i] != null) {
                    int selectedInterval = 0;
                    switch (mTemperaturelogFilter[i].getIntervalMS()) {
                        case 0:
                            selectedInterval = 0;
                            break;
                        case 1000 * 60 * 2:
                            selectedInterval = 1;
                            break;
                        case 1000 * 60 * 5:
                            selectedInterval = 2;
                            break;
                        case 1000 * 60 * 10:
                            selectedInterval = 3;
                            break;
                        case 1000 * 60 * 15:
                            selectedInterval = 4;
                            break;
                        case 1000 * 60 * 30:
                            selectedInterval = 5;
                            break;
                        case 1000 * 60 * 60:
                            selectedInterval = 6;
                            break;
                    }

                    tempLogAsset[i].mFilterInterval.setSelection(selectedInterval);

                    int numAssetEntries = (mTemperaturelog.getLogEntries(i) != null ? mTemperaturelog.getLogEntries(i).size() : 0);
                    if (numAssetEntries > 0) {

                        tempLogAsset[i].mFilterEmptyLinesAtEnd.setEnabled(true);
                        tempLogAsset[i].mFilterEmptyLinesAtStart.setEnabled(true);


                        tempLogAsset[i].mFilterEmptyLinesAtStart.setChecked(mTemperaturelogFilter[i].getFilterEmptyStart());
                        tempLogAsset[i].mFilterEmptyLinesAtEnd.setChecked(mTemperaturelogFilter[i].getFilterEmptyEnd());

                        // Both the checked and the default state get the same color, so the
                        // checkbox tint does not change with its state.
                        int[][] states = new int[][]{
                                new int[]{android.R.attr.state_checked}, // checked
                                new int[]{}  // default
                        };

                        int[] colors = new int[]{
                                getResources().getColor(R.color.text_primary_light),
                                getResources().getColor(R.color.text_primary_light)
                        };

                        // The grid is cleared before it is refilled, so repeated log events do not
                        // add duplicate checkboxes.
                        tempLogAsset[i].mFilterGridViewTemperatures.removeAllViews();

                        boolean availableTemps = false;
                        Boolean flags[] = mTemperaturelogFilter[i].getTemperatureEnabled();
                        if (flags != null) {
                            for (int j = 0; j < 6; j++) {
                                // Only series with a non-null flag get a checkbox. After a user
                                // unchecks one, its flag becomes FALSE, not null, so it is rebuilt
                                // unchecked instead of disappearing.
                                if (flags[j] != null) {
                                    View checkbox_view = LayoutInflater.from(getContext()).inflate(R.layout.item_temperature_log_checkbox, tempLogAsset[i].mFilterGridViewTemperatures, false);
                                    CheckBox checkBox = (CheckBox) checkbox_view.findViewById(R.id.checkbox);
                                    checkBox.setText("Temp " + Integer.toString(j + 1));
                                    checkBox.setTextColor(getResources().getColor(R.color.text_default));
                                    checkBox.setChecked(flags[j] == Boolean.TRUE);

                                    final int filterIdx = j;
                                    final int assetIdx = i;
                                    final Boolean tempFlags[] = flags;
                                    // Writes the new state into the same array the filter
                                    // returned, then hands it back to the filter. The data summary
                                    // is not refreshed; the filter is read the next time a
                                    // preview, report or print uses it.
                                    checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                                        tempFlags[filterIdx] = isChecked ? Boolean.TRUE : Boolean.FALSE;
                                        mTemperaturelogFilter[assetIdx].setTemperatureEnabled(tempFlags);
                                    });

                                    CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));

                                    tempLogAsset[i].mFilterGridViewTemperatures.addView(checkbox_view);
                                    availableTemps = true;
                                }
                            }
                        }
                        if (availableTemps) {
                            tempLogAsset[i].mFilterNoTemperatures.setVisibility(View.GONE);
                            tempLogAsset[i].mFilterGridViewTemperatures.setVisibility(View.VISIBLE);
                        } else {
                            tempLogAsset[i].mFilterNoTemperatures.setVisibility(View.VISIBLE);
                            tempLogAsset[i].mFilterGridViewTemperatures.setVisibility(View.GONE);
                        }


                        // Setpoint checkboxes repeat the temperature logic with their own flag
                        // array and grid, and show the "not available" text when no setpoint
                        // series exists.
                        tempLogAsset[i].mFilterGridViewSetpoints.removeAllViews();

                        boolean availableSetpoints = false;
                        flags = mTemperaturelogFilter[i].getSetpointEnabled();

                        if (flags != null) {
                            for (int j = 0; j < 6; j++) {
                                if (flags[j] != null) {
                                    View checkbox_view = LayoutInflater.from(getContext()).inflate(R.layout.item_temperature_log_checkbox, tempLogAsset[i].mFilterGridViewSetpoints, false);
                                    CheckBox checkbox = (CheckBox) checkbox_view.findViewById(R.id.checkbox);
                                    checkbox.setText("Setpoint " + Integer.toString(j + 1));
                                    checkbox.setChecked(flags[j] == Boolean.TRUE);

                                    final int filterIdx = j;
                                    final int assetIdx = i;
                                    final Boolean setpointFlags[] = flags;
                                    checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                                        setpointFlags[filterIdx] = isChecked ? Boolean.TRUE : Boolean.FALSE;
                                        mTemperaturelogFilter[assetIdx].setSetpointEnabled(setpointFlags);
                                    });

                                    CompoundButtonCompat.setButtonTintList(checkbox, new ColorStateList(states, colors));
                                    tempLogAsset[i].mFilterGridViewSetpoints.addView(checkbox_view);
                                    availableSetpoints = true;
                                }
                            }
                        }
                        if (availableSetpoints) {
                            tempLogAsset[i].mFilterNoSetpoints.setVisibility(View.GONE);
                            tempLogAsset[i].mFilterGridViewSetpoints.setVisibility(View.VISIBLE);
                        } else {
                            tempLogAsset[i].mFilterNoSetpoints.setVisibility(View.VISIBLE);
                            tempLogAsset[i].mFilterGridViewSetpoints.setVisibility(View.GONE);
                        }


                        // Door-state checkboxes cover only three series and, unlike the other two
                        // groups, get no tint list.
                        tempLogAsset[i].mFilterGridViewDoorOpenStates.removeAllViews();

                        boolean availableDoorOpenStates = false;
                        flags = mTemperaturelogFilter[i].getDoorOpenStateEnabled();

                        if (flags != null) {
                            for (int j = 0; j < 3; j++) {
                                if (flags[j] != null) {
                                    View checkbox_view = LayoutInflater.from(getContext()).inflate(R.layout.item_temperature_log_checkbox, tempLogAsset[i].mFilterGridViewDoorOpenStates, false);
                                    CheckBox checkbox = (CheckBox) checkbox_view.findViewById(R.id.checkbox);
                                    checkbox.setText("Türstatus " + Integer.toString(j + 1));
                                    checkbox.setChecked(flags[j] == Boolean.TRUE);

                                    final int filterIdx = j;
                                    final int assetIdx = i;
                                    final Boolean doorStateFlags[] = flags;

                                    checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                                        doorStateFlags[filterIdx] = isChecked ? Boolean.TRUE : Boolean.FALSE;
                                        mTemperaturelogFilter[assetIdx].setDoorOpenStateEnabled(doorStateFlags);
                                    });

                                    tempLogAsset[i].mFilterGridViewDoorOpenStates.addView(checkbox_view);
                                    availableDoorOpenStates = true;
                                }
                            }
                        }
                        if (availableDoorOpenStates) {
                            tempLogAsset[i].mFilterNoDoorOpenStates.setVisibility(View.GONE);
                            tempLogAsset[i].mFilterGridViewDoorOpenStates.setVisibility(View.VISIBLE);
                        } else {
                            tempLogAsset[i].mFilterNoDoorOpenStates.setVisibility(View.VISIBLE);
                            tempLogAsset[i].mFilterGridViewDoorOpenStates.setVisibility(View.GONE);
                        }

                    } else {
                        // For an asset with no entries, the empty-line options are turned off and
                        // unchecked, so they cannot be changed there.
                        tempLogAsset[i].mFilterEmptyLinesAtEnd.setEnabled(false);
                        tempLogAsset[i].mFilterEmptyLinesAtStart.setEnabled(false);
                        tempLogAsset[i].mFilterEmptyLinesAtStart.setChecked(false);

                        tempLogAsset[i].mFilterEmptyLinesAtEnd.setChecked(false);

                    }
                }
            }
        }
    }

    /**
     * Resamples each asset's entries to the filter's interval and builds mTemperaturelogFiltered.
     * An interval of 0 copies all entries. Otherwise entries are thinned out, gaps are filled with
     * filler entries that carry only a timestamp, and entries where the cooling unit or door state
     * changed are always kept. Filler rows at the start and end depend on the empty-start and
     * empty-end options.
     */
    private void applyFilterOptions() {

        // Filtering runs only if at least one asset has entries. Otherwise mTemperaturelogFiltered
        // is set to null.
        if ((mTemperaturelog.getLogEntries(0) != null ? mTemperaturelog.getLogEntries(0).size() : 0) +
                (mTemperaturelog.getLogEntries(1) != null ? mTemperaturelog.getLogEntries(1).size() : 0) > 0) {

            // The filtered log keeps the original asset id and request interval. Only the entry
            // lists are replaced.
            mTemperaturelogFiltered = TemperatureLog.createInstance(mTemperaturelog.getAssetId(), mTemperaturelog.getIntervalStart(), mTemperaturelog.getIntervalEnd());

            for (int i = 0; i < 2; i++) {
                int numAssetEntries = (mTemperaturelog.getLogEntries(i) != null ? mTemperaturelog.getLogEntries(i).size() : 0);
                if (numAssetEntries > 0) {

                    // Per-asset state: idx is the position in the raw list, ms_last the timestamp
                    // of the last kept entry (0 before the first), and tle_last that entry. The
                    // begin and end bounds are the window as set now, which may differ from the
                    // window that was requested.
                    int idx = 0;
                    long ms_last = 0;
                    TemperatureLogEntry tle_last = null;
                    boolean interval_start = mTemperaturelogFilter[i].getFilterEmptyStart();
                    boolean interval_end = mTemperaturelogFilter[i].getFilterEmptyEnd();
                    long ms_start = mBeginDate.getTimeInMillis();
                    long ms_end = mEndDate.getTimeInMillis();
                    int sample_interval = 0;
                    if (mTemperaturelogFilter[i] != null) {
                        sample_interval = mTemperaturelogFilter[i].getIntervalMS();
                    }

                    ArrayList<TemperatureLogEntry> list = new ArrayList<TemperatureLogEntry>();

                    // Iteriere alle Datensätze:
                    for (TemperatureLogEntry tle : mTemperaturelog.getLogEntries(i)) {

                        if (sample_interval == 0) {
                            // no filtering
                            list.add(tle);
                        } else {
                            boolean add = false;

                            // Sonderfall: Lücke im Anfang
                            if (idx == 0) {
                                // Leading fill runs only when the empty-start option is off and
                                // the first entry lies more than one interval after the window
                                // start. Example: begin 08:00, interval 5 minutes, first entry
                                // 08:12 gives filler rows at 08:00, 08:05 and 08:10 before it.
                                if (!interval_start && (ms_start + sample_interval) < tle.getTimestamp().getTime()) {
                                    while (ms_start < tle.getTimestamp().getTime()) {
                                        TemperatureLogEntry tle_fake = new TemperatureLogEntry();
                                        tle_fake.setTimestamp( new Date(ms_start ));
                                        // Füllzeilen einfügen, bis ms_start den Zeitstempel des ersten Datensatzes erreicht
                                        list.add(tle_fake);
                                        ms_start = ms_start + sample_interval;
                                    }
                                }
                            }

                            // ms_last is 0 for the first entry, so its forward difference is the
                            // full epoch time, which exceeds any interval, and the first entry is
                            // always kept.
                            long diff_forward = tle.getTimestamp().getTime() - ms_last;

                            if (diff_forward < sample_interval) {
                                // Datenpunkt liegt innerhalb des Sampleintervalls: übernimm ihn nur, wenn er mindestens 75% des
                                // Intervalls entfernt ist und der nächste Datenpunkt mehr als 125% des Intervalls entfernt wäre
                                if (diff_forward >= 0.75 * sample_interval) {
                                    // The last raw entry has no successor, so when it falls under
                                    // a full interval it can be kept only by the state-change
                                    // check below.
                                    if (idx + 1 < mTemperaturelog.getLogEntries(i).size()) {
                                        double diff_next = mTemperaturelog.getLogEntries(i).get(idx + 1).getTimestamp().getTime() - ms_last;
                                        if (diff_next > sample_interval * 1.25) {
                                            add = true;
                                        }
                                    }
                                }
                            } else {
                                // Sonderfall: Lücken treten auf: Füge dummy tle's hinzu:

                                if (idx > 0) {
                                    // Adds filler rows one interval apart while the remaining gap
                                    // exceeds 125% of the interval. Example: interval 5 minutes,
                                    // last kept 08:00, next entry 08:17 gives filler rows at
                                    // 08:05, 08:10 and 08:15, then the 08:17 entry (2 minutes left
                                    // is under 6.25).
                                    while (tle.getTimestamp().getTime() - ms_last > sample_interval * 1.25) {
                                        ms_last = ms_last + sample_interval;
                                        TemperatureLogEntry tle_fake = new TemperatureLogEntry();
                                        tle_fake.setTimestamp( new Date(ms_last ));
                                        // Füllzeilen einfügen, bis die Lücke geschlossen ist
                                        list.add(tle_fake);
                                    }
                                }

                                // Normalfall: Füge Datensatz hinzu
                                add = true;
                            }

                            // An entry thinned out by timing is still kept when the cooling unit's
                            // active state or any of the three door states differs from the last
                            // kept entry. A door array that is null on one side only also counts
                            // as a change.
                            if (!add && tle_last != null) {

                                // hat sich der Zustand des Kühlaggregats oder der Türen geändert?
                                if (tle.getCoolunitActive() != tle_last.getCoolunitActive()) {
                                    add = true;
                                } else {
                                    Boolean[] dsNow = tle.getDoorOpenStates();
                                    Boolean[] dsLast = tle_last.getDoorOpenStates();
                                    if (dsNow != null || dsLast != null) {
                                        if (dsNow == null || dsLast == null) {
                                            add = true;
                                        } else {
                                            for (int j = 0; j < 3; j++) {
                                                if (dsNow[j] != dsLast[j]) {
                                                    add = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Only kept entries advance ms_last and tle_last, so later timing and
                            // state comparisons are always against the last kept entry.
                            if (add) {
                                list.add(tle);
                                ms_last = tle.getTimestamp().getTime();
                                tle_last = tle;
                            }
                        }
                        idx = idx + 1;
                    }
                    // Sonderfall: Lücke am Ende
                    if (!interval_end && sample_interval > 0) {
                        ms_last = ms_last + sample_interval;
                        if (ms_last < ms_end) {
                            while (ms_last < ms_end) {
                                TemperatureLogEntry tle_fake = new TemperatureLogEntry();
                                tle_fake.setTimestamp( new Date(ms_last ));
                                // Füllzeilen einfügen bis zum Ende des gewählten Zeitraums
                                list.add(tle_fake);
                                ms_last = ms_last + sample_interval;
                            }
                        }
                    }
                    // Speichere diese Liste in die Logentries dieses Objektes:
                    mTemperaturelogFiltered.setLogEntries(list, i);

                } else {
                    // Assets without entries get a null list, which updateUIData shows as zero
                    // entries.
                    mTemperaturelogFiltered.setLogEntries(null, i);
                }
            }
        } else {
            // With no entries for either asset, the filtered log is dropped, so printing, preview
            // and export get null.
            mTemperaturelogFiltered = null;
        }
    }

    /**
     * Asks for confirmation. On OK the dialog is dismissed, and if a request was ever sent, an
     * abort action with the same identifier and "ABORT_REQUEST" in value3 is sent. Finally the
     * back-stack entry named "temp-log-dialog" is popped together with everything above it.
     */
    private void closeDialog() {
        View titleView = View.inflate(getActivity(), R.layout.dialog_confirm_close, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(titleView)
                .setMessage(R.string.templog_confirm_close_dialog)
                .setPositiveButton(R.string.drvtask_cg_dropdown_ok_1, (dialogInterface, which) -> {
                    // beende eine eventuell laufende Daten-Anforderung für das Template Log
                    dismiss();
                    if (mTemperatureChartCommunicationIdentifier != null) {
                        final Driver driver = Application.getInstance().getDriver();
                        DriverAction driverAction = new DriverAction.Builder()
                                .uniqueIdDriver(driver.getUniqueId())
                                .type(DriverAction.Type.REQUEST_TEMP_CHART)
                                .id(mTemperatureChartCommunicationIdentifier)
                                .value1("")
                                .value2("")
                                .value3("ABORT_REQUEST")
                                .build();

                        ServiceConnectedActivity parentActivity = (ServiceConnectedActivity) getActivity();
                        parentActivity.sendMessage(MessageHelper.createMessage(driverAction));
                    }
                    getFragmentManager().popBackStack("temp-log-dialog", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                })
                .setNegativeButton(R.string.tourstop_abort_button, (dialogInterface, which) -> dialogInterface.dismiss())
                .show();
    }

    /**
     * Sets the default window from the calendar snapshot: begin at today's 00:00, end at the
     * current minute. Example: a snapshot at 14:37 gives 00:00–14:37. clear() before each set
     * zeroes seconds and milliseconds. Unchecking last-hours at the end only clears the error
     * state through that checkbox's listener.
     */
    private void setCurrentdate() {

        mCurrentYear = calendar.get(Calendar.YEAR);
        mCurrentMonth = calendar.get(Calendar.MONTH);
        mCurrentDay = calendar.get(Calendar.DAY_OF_MONTH);
        mCurrentHour = calendar.get(Calendar.HOUR_OF_DAY);
        mCurrentMinute = calendar.get(Calendar.MINUTE);

        mCurrentDate.clear();
        mCurrentDate.setTimeZone(TimeZone.getDefault());
        mCurrentDate.set(Calendar.YEAR, mCurrentYear);
        mCurrentDate.set(Calendar.MONTH, mCurrentMonth);
        mCurrentDate.set(Calendar.DAY_OF_MONTH, mCurrentDay);
        mCurrentDate.set(Calendar.HOUR_OF_DAY, mCurrentHour);
        mCurrentDate.set(Calendar.MINUTE, mCurrentMinute);

        mBeginYear = mCurrentYear;
        mBeginMonth = mCurrentMonth;
        mBeginDay = mCurrentDay;
        mBeginHour = 0;
        mBeginMinute = 0;
        mBeginDate.clear();
        mBeginDate.setTimeZone(TimeZone.getDefault());
        mBeginDate.set(Calendar.YEAR, mBeginYear);
        mBeginDate.set(Calendar.MONTH, mBeginMonth);
        mBeginDate.set(Calendar.DAY_OF_MONTH, mBeginDay);
        mBeginDate.set(Calendar.HOUR_OF_DAY, mBeginHour); //0
        mBeginDate.set(Calendar.MINUTE, mBeginMinute);    //0

        // Dates and times are shown in fixed German formats (dd.MM.yyyy and HH:mm), whatever the
        // device locale.
        SimpleDateFormat currentDate = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
        dateToday = currentDate.format(mCurrentDate.getTime());
        mTempBeginDate.setText((dateToday));

        SimpleDateFormat currentTime = new SimpleDateFormat("HH:mm", Locale.GERMANY);
        String beginTime = currentTime.format(mBeginDate.getTime());
        mTempBeginTime.setText(beginTime);

        SimpleDateFormat currentTimeNow = new SimpleDateFormat("HH:mm", Locale.GERMANY);
        timeNow = currentTimeNow.format(calendar.getTime());

        mTempEndDate.setText((dateToday));
        mTempEndTime.setText((timeNow));

        mEndYear = mCurrentYear;
        mEndMonth = mCurrentMonth;
        mEndDay = mCurrentDay;
        mEndHour = mCurrentHour;
        mEndMinute = mCurrentMinute;
        mEndDate.clear();
        mEndDate.setTimeZone(TimeZone.getDefault());
        mEndDate.set(Calendar.YEAR, mEndYear);
        mEndDate.set(Calendar.MONTH, mEndMonth);
        mEndDate.set(Calendar.DAY_OF_MONTH, mEndDay);
        mEndDate.set(Calendar.HOUR_OF_DAY, mEndHour);
        mEndDate.set(Calendar.MINUTE, mEndMinute);

        mCbLastHours.setChecked(false);
    }


    private void updateUI() {


        updateUIInterval();
        updateUIFilterOptions();
        updateUIData();
    }

    /**
     * Re-runs the filter on every call, then fills each panel's summary. The entry count includes
     * filler rows; for example, 3 leading fillers plus 10 real entries shows 13. The first and
     * last timestamps come from the filtered list. The show-log button is enabled only when that
     * list is non-empty. The second panel's name gets a " (2)" suffix.
     */
    private void updateUIData() {
        if (mTemperaturelog != null) {
            applyFilterOptions();

            for (int i=0; i < 2; i++) {
                tempLogAsset[i].mTempAssetType.setText((mAssetType + ": "));
                tempLogAsset[i].mTempAssetName.setText((mAssetName + (i == 1 ? " (2)" : "")));
                int numAssetEntries = (mTemperaturelogFiltered != null && mTemperaturelogFiltered.getLogEntries(i) != null ? mTemperaturelogFiltered.getLogEntries(i).size() : 0);
                if (tempLogAsset[i].mTempLogEntries != null)
                    tempLogAsset[i].mTempLogEntries.setText(Integer.toString(numAssetEntries));
                if (numAssetEntries > 0) {
                    DateFormat df = new SimpleDateFormat("dd.MM.yyyy - HH:mm", Locale.GERMANY);

                    if (tempLogAsset[i].mTempLogStart != null)
                        tempLogAsset[i].mTempLogStart.setText(df.format(mTemperaturelogFiltered.getLogEntries(i).get(0).getTimestamp()));

                    if (tempLogAsset[i].mTempLogEnd != null)
                        tempLogAsset[i].mTempLogEnd.setText(df.format(mTemperaturelogFiltered.getLogEntries(i).get(mTemperaturelogFiltered.getLogEntries(i).size() - 1).getTimestamp()));

                    if (tempLogAsset[i].mBtnShowLog != null)
                        tempLogAsset[i].mBtnShowLog.setEnabled(true);
                } else {
                    if (tempLogAsset[i].mTempLogStart != null)
                        tempLogAsset[i].mTempLogStart.setText("-");

                    if (tempLogAsset[i].mTempLogEnd != null)
                        tempLogAsset[i].mTempLogEnd.setText("-");

                    if (tempLogAsset[i].mBtnShowLog != null)
                        tempLogAsset[i].mBtnShowLog.setEnabled(false);
                }
            }
        }
    }

    /**
     * Opens a date/time picker that cannot go past the current moment. On confirm, the date and
     * then the time are stored in the begin int fields, and checkTempInterval rebuilds mBeginDate
     * from them, so the Calendar's state in between only serves to format the displayed text.
     */
    public void choseBeginningDate() {
        View view = View.inflate(getActivity(), R.layout.dialog_temp_date, null);
        mDialogTitle =  (TextView) view.findViewById(R.id.title);
        mDialogTitle.setText(getResources().getString(R.string.label_chose_start_time));
        mDPBeginDate = (DatePicker) view.findViewById(R.id.dp_temp_log);
        mDPBeginDate.setMaxDate(System.currentTimeMillis());

        mTPBeginTime = (TimePicker) view.findViewById(R.id.tp_temp_log);
        mTPBeginTime.setIs24HourView(true);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.haecker_shipment_state_confirm, (dialogInterface, which) -> {
                    mBeginDay = mDPBeginDate.getDayOfMonth();
                    mBeginMonth = mDPBeginDate.getMonth();
                    mBeginYear = mDPBeginDate.getYear();

                    mBeginDate.clear();
                    mBeginDate.setTimeZone(TimeZone.getDefault());
                    mBeginDate.set(Calendar.YEAR, mBeginYear);
                    mBeginDate.set(Calendar.MONTH, mBeginMonth);
                    mBeginDate.set(Calendar.DAY_OF_MONTH, mBeginDay);

                    SimpleDateFormat newDate = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
                    String newBeginDate = newDate.format(mBeginDate.getTime());

                    mTempBeginDate.setText(newBeginDate);

                    mBeginMinute = 0;
                    mBeginHour = 0;
                    // TimePicker.getHour and getMinute exist from API 23; older devices use the
                    // deprecated getters.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                        mBeginHour = mTPBeginTime.getHour();
                        mBeginMinute = mTPBeginTime.getMinute();
                    }
                    else{
                        mBeginHour = mTPBeginTime.getCurrentHour();
                        mBeginMinute = mTPBeginTime.getCurrentMinute();
                    }
                    mBeginDate.clear();
                    mBeginDate.setTimeZone(TimeZone.getDefault());
                    mBeginDate.set(Calendar.HOUR_OF_DAY, mBeginHour);
                    mBeginDate.set(Calendar.MINUTE, mBeginMinute);

                    SimpleDateFormat newTime = new SimpleDateFormat("HH:mm", Locale.GERMANY);
                    String newBeginTime = newTime.format(mBeginDate.getTime());

                    mTempBeginTime.setText(newBeginTime);
                    checkTempInterval();
                })
                .create();
        dialog.show();
        // Both preset checkboxes are unchecked as soon as the dialog opens, before the user
        // confirms. Their listeners then clear the error text and re-enable loading.
        mCbToday.setChecked(false);
        mCbLastHours.setChecked(false);



    }

    /**
     * Same flow as choseBeginningDate, but it fills the end int fields and the end labels, then
     * re-validates the window.
     */
    public void choseEndDate() {
        View view = View.inflate(getActivity(), R.layout.dialog_temp_date, null);

        mDialogTitle =  (TextView) view.findViewById(R.id.title);
        mDialogTitle.setText(getResources().getString(R.string.label_chose_end_time));

        mDPEndDate = (DatePicker) view.findViewById(R.id.dp_temp_log);
        mDPEndDate.setMaxDate(System.currentTimeMillis());

        mTPEndTime = (TimePicker) view.findViewById(R.id.tp_temp_log);
        mTPEndTime.setIs24HourView(true);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.haecker_shipment_state_confirm, (dialogInterface, which) -> {
                    mEndDay = mDPEndDate.getDayOfMonth();
                    mEndMonth = mDPEndDate.getMonth();
                    mEndYear = mDPEndDate.getYear();

                    mEndDate.clear();
                    mEndDate.setTimeZone(TimeZone.getDefault());
                    mEndDate.set(Calendar.YEAR, mEndYear);
                    mEndDate.set(Calendar.MONTH, mEndMonth);
                    mEndDate.set(Calendar.DAY_OF_MONTH, mEndDay);

                    SimpleDateFormat newDate = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
                    String newEndDate = newDate.format(mEndDate.getTime());

                    mTempEndDate.setText(newEndDate);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ) {
                        mEndHour = mTPEndTime.getHour();
                        mEndMinute = mTPEndTime.getMinute();
                    }
                    else{
                        mEndHour = mTPEndTime.getCurrentHour();
                        mEndMinute = mTPEndTime.getCurrentMinute();
                    }
                    mEndDate.clear();
                    mEndDate.setTimeZone(TimeZone.getDefault());
                    mEndDate.set(Calendar.HOUR_OF_DAY, mEndHour);
                    mEndDate.set(Calendar.MINUTE, mEndMinute);

                    SimpleDateFormat newTime = new SimpleDateFormat("HH:mm", Locale.GERMANY);
                    String newEndTime = newTime.format(mEndDate.getTime());

                    mTempEndTime.setText(newEndTime);
                    checkTempInterval();
                })
                .create();
        dialog.show();
        mCbToday.setChecked(false);
        mCbLastHours.setChecked(false);
    }


    /**
     * Rebuilds begin, end and "now" from the int fields and the calendar snapshot, then checks in
     * order, where the first match sets the error and disables loading: begin after end; begin
     * more than 2 minutes in the future; end more than 2 minutes in the future; span under 1
     * second; span over 2 whole days.
     */
    private void checkTempInterval() {
        mErrorText.setVisibility(View.GONE);
        mBtnLoadData.setEnabled(true);
        mBeginDate.clear();
        mBeginDate.setTimeZone(TimeZone.getDefault());
        mBeginDate.set(Calendar.YEAR, mBeginYear);
        mBeginDate.set(Calendar.MONTH, mBeginMonth);
        mBeginDate.set(Calendar.DAY_OF_MONTH, mBeginDay);
        mBeginDate.set(Calendar.HOUR_OF_DAY,mBeginHour);
        mBeginDate.set(Calendar.MINUTE, mBeginMinute);

        mEndDate.clear();
        mEndDate.setTimeZone(TimeZone.getDefault());
        mEndDate.set(Calendar.YEAR, mEndYear);
        mEndDate.set(Calendar.MONTH, mEndMonth);
        mEndDate.set(Calendar.DAY_OF_MONTH, mEndDay);
        mEndDate.set(Calendar.HOUR_OF_DAY, mEndHour);
        mEndDate.set(Calendar.MINUTE, mEndMinute);

        mCurrentDate = Calendar.getInstance();
        mCurrentDate.clear();
        mCurrentDate.setTimeZone(TimeZone.getDefault());
        mCurrentDate.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        mCurrentDate.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        mCurrentDate.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
        mCurrentDate.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
        mCurrentDate.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));

        // Integer division floors the day count. Example: 71 hours gives 2 and passes, while
        // exactly 72 hours gives 3 and is rejected. The minute differences to "now" are floored
        // the same way.
        int diffInDays = (int) ((mEndDate.getTimeInMillis() - mBeginDate.getTimeInMillis()) / (1000 * 60 * 60 * 24));
        int diffToCurrentDateBegin = (int)  ((mBeginDate.getTimeInMillis()-  mCurrentDate.getTimeInMillis())/(1000*60));
        int diffToCurrentDateEnd = (int)  ((mEndDate.getTimeInMillis()-  mCurrentDate.getTimeInMillis())/(1000*60));
        int diffInSeconds = (int) ((mEndDate.getTimeInMillis() - mBeginDate.getTimeInMillis()) / (1000));

        if (mBeginDate.after(mEndDate)) {
            mErrorText.setText(getResources().getString(R.string.templog_error_negative_period));
            mErrorText.setVisibility(View.VISIBLE);
            mBtnLoadData.setEnabled(false);
        }
        else if (mBeginDate.after(mCurrentDate))
        {
            if (diffToCurrentDateBegin>2)
            {
                mErrorText.setText(getResources().getString(R.string.templog_error_begin_future));
                mErrorText.setVisibility(View.VISIBLE);
                mBtnLoadData.setEnabled(false);
            }
        }
        else  if (mEndDate.after(mCurrentDate))
        {
            if (diffToCurrentDateEnd>2) {
                mErrorText.setText(getResources().getString(R.string.templog_error_end_future));
                mErrorText.setVisibility(View.VISIBLE);
                mBtnLoadData.setEnabled(false);
            }
        }
        else if (diffInSeconds<1) {
            mErrorText.setText(getResources().getString(R.string.templog_error_start_is_end));
            mErrorText.setVisibility(View.VISIBLE);
            mBtnLoadData.setEnabled(false);
        }
        else if (diffInDays>2)
        {
            mErrorText.setText(getResources().getString(R.string.templog_error_interval_too_long)+"(max. 2 Tage)");
            mErrorText.setVisibility(View.VISIBLE);
            mBtnLoadData.setEnabled(false);
        }
        else
        {
            mErrorText.setVisibility(View.GONE);
            mBtnLoadData.setEnabled(true);
        }
    }

    /**
     * Offers 1 to 8 hours. The listener is attached before the adapter, so the selection callback
     * fired when the adapter is set also arrives and is skipped through initialCount.
     */
    public void addSpinnerItems(){
        mHoursSpinner.setOnItemSelectedListener(this);
        Integer[] items = new Integer[]{1, 2, 3, 4, 5, 6, 7, 8};

        ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(getContext(), android.R.layout.simple_spinner_item, items);

        // Apply the adapter to the spinner

        mHoursSpinner.setAdapter(adapter);

    }

    /**
     * The first callback only sets the label. Later ones check the last-hours box before updating
     * countLastHours, so if the box was unchecked, its listener runs adaptDate with the old count,
     * and the explicit adaptDate call then applies the new count.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {


        // the initial selection callback after setting the adapter is ignored
        if (initialCount >= 1 ) {
            bCbLastHoursChecked = true;
            mCbLastHours.setChecked(true);
            countLastHours = Integer.parseInt(mHoursSpinner.getItemAtPosition(pos).toString());
            adaptDate();
        }
        initialCount++;
        if (countLastHours == 1) {
            mHoursLabel.setText(getResources().getString(R.string.temperature_label_hour));
        } else mHoursLabel.setText(getResources().getString(R.string.label_temp_hours));
    }

    /**
     * Sets the window to the last countLastHours hours before the snapshot time, keeping the
     * snapshot minute. Example: snapshot 14:37 with 3 hours gives begin 11:37 today; snapshot
     * 02:15 with 5 hours takes the else branch and gives begin 21:15 yesterday (24 - (5 - 2)). The
     * end becomes the snapshot and reuses the strings that setCurrentdate formatted.
     */
    public void adaptDate()
    {

        // Wenn sich die Anzahl der Stunden geändert hat, dann übernehme die letzten x Stunden.
        if (mCurrentHour >= countLastHours) {
            mBeginDate.clear();
            mBeginDate.setTimeZone(TimeZone.getDefault());
            mBeginDate.set(Calendar.YEAR, mCurrentYear);
            mBeginDate.set(Calendar.MONTH, mCurrentMonth);
            mBeginDate.set(Calendar.DAY_OF_MONTH, mCurrentDay);
            mBeginDate.set(Calendar.HOUR_OF_DAY, (mCurrentHour - countLastHours));
            mBeginDate.set(Calendar.MINUTE, mCurrentMinute);

            SimpleDateFormat newDate = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
            SimpleDateFormat newTime = new SimpleDateFormat("HH:mm", Locale.GERMANY);
            String newBeginDate = newDate.format(mBeginDate.getTime());
            String newBeginTime = newTime.format(mBeginDate.getTime());

            mTempBeginDate.setText(newBeginDate);
            mTempBeginTime.setText(newBeginTime);
            mTempEndDate.setText(dateToday);
            mTempEndTime.setText(timeNow);
        }
        // Sonderfall: Restliche Stundenanzahl umspannt 2 Tage
        else
        {
            Calendar yesterday = (Calendar) calendar.clone();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            mBeginDate.clear();
            mBeginDate.setTimeZone(TimeZone.getDefault());
            mBeginDate.set(Calendar.YEAR, yesterday.get(Calendar.YEAR));
            mBeginDate.set(Calendar.MONTH, yesterday.get(Calendar.MONTH));
            mBeginDate.set(Calendar.DAY_OF_MONTH, yesterday.get(Calendar.DAY_OF_MONTH));
            mBeginDate.set(Calendar.HOUR_OF_DAY, (24-(countLastHours-mCurrentHour)));
            mBeginDate.set(Calendar.MINUTE, mCurrentMinute);

            SimpleDateFormat newDate = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
            SimpleDateFormat newTime = new SimpleDateFormat("HH:mm", Locale.GERMANY);
            String newBeginDate = newDate.format(mBeginDate.getTime());
            String newBeginTime = newTime.format(mBeginDate.getTime());

            mTempBeginDate.setText(newBeginDate);
            mTempBeginTime.setText(newBeginTime);
            mTempEndDate.setText(dateToday);
            mTempEndTime.setText(timeNow);

        }

        // The int fields are copied back from the Calendar so that a later checkTempInterval
        // rebuilds the same window.
        mBeginYear = mBeginDate.get(Calendar.YEAR);
        mBeginMonth = mBeginDate.get(Calendar.MONTH);
        mBeginDay = mBeginDate.get(Calendar.DAY_OF_MONTH);
        mBeginHour = mBeginDate.get(Calendar.HOUR_OF_DAY);
        mBeginMinute = mBeginDate.get(Calendar.MINUTE);
        mEndYear = mCurrentYear;
        mEndMonth = mCurrentMonth;
        mEndDay = mCurrentDay;
        mEndHour = mCurrentHour;
        mEndMinute = mCurrentMinute;
        mEndDate.setTimeInMillis(mCurrentDate.getTimeInMillis());

        // Unchecking "today" leaves the computed window in place, because that listener resets the
        // window only when the box is checked.
        mCbToday.setChecked(false);

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        mCbLastHours.setChecked(false);
        bCbLastHoursChecked = false;

    }


    /**
     * Callback from the print helper after printer selection. A null printer means none was
     * chosen. The print uses the fragment's idxAsset filter and the current filtered log.
     */
    @Override
    public void onPrinterSelected(String printer) {
        if (printer != null) {
            TempLogPrintDocHelper.print(printer, getContext(), mTemperaturelogFiltered, mTemperaturelogFilter[idxAsset], mAssetName, mObuSerialNumber, idxAsset);
        }
    }

    /**
     * Needs Bluetooth to be present and on, and filtered entries for the fragment's asset index;
     * otherwise nothing happens beyond the Bluetooth toast. Logs with more than 50 entries ask for
     * confirmation before the printer search starts.
     */
    private void onPrintClick() {
        if (checkBasicBTConditions()) {
            if (mTemperaturelogFiltered!=null && mTemperaturelogFiltered.getLogEntries(idxAsset) != null) {
                if (mTemperaturelogFiltered.getLogEntries(idxAsset).size() > 50) {
                    new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag)
                            .setTitle(getResources().getString(R.string.temp_log_label_print_log))
                            .setMessage(getResources().getString(R.string.temp_log_hint_long_text))
                            .setCancelable(true)
                            .setPositiveButton(R.string.yes, (dialog, which) -> GenericZebraPrintHelper.findAndConnectPrinter(getContext(), TemperatureLogDialogFragment.this))
                            .setNegativeButton(R.string.no, null)
                            .show();
                } else {
                    GenericZebraPrintHelper.findAndConnectPrinter(getContext(), TemperatureLogDialogFragment.this);

                }
            }
        }
    }

    /**
     * Returns true only when a Bluetooth adapter exists and is enabled. Each failure shows its own
     * toast and returns false.
     */
    private Boolean checkBasicBTConditions() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(getContext(), getResources().getString(R.string.temp_log_no_bt), Toast.LENGTH_LONG).show();
            return false;
        } else if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(getContext(), getResources().getString(R.string.temp_log_bt_disabled), Toast.LENGTH_LONG).show();
        } else {
            // Connection possible!
            return true;
        }

        return false;
    }

    private void updateUIInterval() {
    }

    /**
     * One panel per asset. As an inner class it reads the fragment's filter array and filtered log
     * using its own idxAsset, which shadows the fragment field of the same name, so each panel's
     * controls act on their own asset.
     */
    public class TempLogAssetViewHolder {

        // handle the Filter

        public LinearLayout mFilterWrapper;

        public ViewGroup mFilterGridViewTemperatures;
        private TextView mFilterNoTemperatures;

        public ViewGroup mFilterGridViewSetpoints;
        private TextView mFilterNoSetpoints;

        public ViewGroup mFilterGridViewDoorOpenStates;
        private TextView mFilterNoDoorOpenStates;

        public Spinner mFilterInterval;

        public CheckBox mFilterEmptyLinesAtStart;
        public CheckBox mFilterEmptyLinesAtEnd;

        // handle the data

        public LinearLayout mDataWrapper;
        private TextView mTempAssetType;
        private TextView mTempAssetName;
        private TextView mTempLogEntries;
        private TextView mTempLogStart;
        private TextView mTempLogEnd;
        public Button mBtnShowLog;

        private LinearLayout previewWrapper;
        private TableLayout previewTable;
        private TextInputEditText editSignName;
        private LinearLayout sign;
        private ImageView photo;

        private View mPlaceholderView;
        private View signatureView;

        public Button mCreateReport;
        public Button mPrintReportWithZebra;
        private String signatureUri;
        private int idxAsset;

        public View mFilterToggle;
        public ImageView mFilterToggleIcon;
        /**
         * Expanded or collapsed state of the filter section. It starts true, but the layout's
         * initial visibility holds until toggleFilterVisibility first runs.
         */
        private boolean mShowFilter = false;



        /**
         * Looks up and wires all controls of one panel. initSignatureView runs here, before any
         * signature has been saved, so the panel starts with the signature placeholder.
         */
        public TempLogAssetViewHolder(View view, int assetIdx, Context context) {

            this.idxAsset = assetIdx;

            mShowFilter = true;
            mFilterToggle = view.findViewById(R.id.filter_expand);
            mFilterToggleIcon = (ImageView) view.findViewById(R.id.filter_icon_expand);
            mFilterToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TempLogAssetViewHolder.this.onClickFilterToggle();
                }
            });

            mFilterWrapper = (LinearLayout) view.findViewById(R.id.temp_log_filter_wrapper);

            mFilterGridViewTemperatures = (ViewGroup) view.findViewById(R.id.filter_grid_temperatures);
            mFilterNoTemperatures = (TextView) view.findViewById(R.id.filter_temperatures_na);

            mFilterGridViewSetpoints = (ViewGroup) view.findViewById(R.id.filter_grid_setpoints);
            mFilterNoSetpoints = (TextView) view.findViewById(R.id.filter_setpoints_na);

            mFilterGridViewDoorOpenStates = (ViewGroup) view.findViewById(R.id.filter_grid_doorstates);
            mFilterNoDoorOpenStates = (TextView) view.findViewById(R.id.filter_doorstates_na);

            mFilterInterval = (Spinner) view.findViewById(R.id.spinner_filter_intveral);
            mFilterInterval.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Spinner position to interval in milliseconds: 0 means no resampling, then 2,
                    // 5, 10, 15, 30 and 60 minutes. Example: position 3 gives 600000 ms. This
                    // table must stay in the same order as the one in updateUIFilterOptions and
                    // the labels below.
                    int intervallLengthMS =
                            (pos == 0 ? 0 : (
                                    pos == 1 ? (1000 * 60 * 2) : (
                                            pos == 2 ? (1000 * 60 * 5) : (
                                                    pos == 3 ? (1000 * 60 * 10) : (
                                                            pos == 4 ? (1000 * 60 * 15) : (
                                                                    pos == 5 ? (1000 * 60 * 30) : (
                                                                            1000 * 60 * 60
                                                                    )
                                                            )
                                                    )
                                            )
                                    )
                            ));

                    // Referenz erst in den Methode setzen, da erst dann sichergestellt ist, dass die Daten bereits geladen wurden.
                    if (mTemperaturelogFilter[idxAsset] != null) {
                        // Changes take effect only after a log has arrived and this asset's filter
                        // exists; earlier selections are ignored.
                        mTemperaturelogFilter[idxAsset].setIntervalMS(intervallLengthMS);
                        updateUIData();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Label order must match both position-to-interval mappings.
            String[] items = new String[]{"Alle", "2 Minuten", "5 Minuten", "10 Minuten", "15 Minuten", "30 Minuten", "1 Stunde"};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mFilterInterval.setAdapter(adapter);
            // Selecting position 0 before any filter exists fires the listener, which finds a null
            // filter and changes nothing.
            mFilterInterval.setSelection(0);

            mFilterEmptyLinesAtStart = (CheckBox) view.findViewById(R.id.cb_filter_start);
            // When checked, this sets the filter's empty-start flag, which stops
            // applyFilterOptions from adding leading filler rows. The summary is then recomputed.
            mFilterEmptyLinesAtStart.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (mTemperaturelogFilter != null) {
                    if (mTemperaturelogFilter[idxAsset] != null) {
                        // Referenz erst in den Methode setzen, da erst dann sichergestellt ist, dass die Daten bereits geladen wurden.
                        mTemperaturelogFilter[idxAsset].setFilterEmptyStart(mFilterEmptyLinesAtStart.isChecked());
                        updateUIData();
                    }
                }
            });
            mFilterEmptyLinesAtStart.setChecked(false);


            mFilterEmptyLinesAtEnd = (CheckBox) view.findViewById(R.id.cb_filter_end);
            // Same for the end: when checked, no filler rows are added after the last kept entry.
            mFilterEmptyLinesAtEnd.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (mTemperaturelogFilter != null) {
                    if (mTemperaturelogFilter[idxAsset] != null) {
                        mTemperaturelogFilter[idxAsset].setFilterEmptyEnd(mFilterEmptyLinesAtEnd.isChecked());
                        updateUIData();
                    }
                }
            });
            mFilterEmptyLinesAtEnd.setChecked(false);


            mDataWrapper = (LinearLayout) view.findViewById(R.id.temp_log_data_wrapper);
            mTempAssetType = (TextView) view.findViewById(R.id.tempasset_id_label);
            mTempAssetName = (TextView) view.findViewById(R.id.tempasset_id_name);
            mTempLogEntries = (TextView) view.findViewById(R.id.temp_log_num_entries);
            mTempLogStart = (TextView) view.findViewById(R.id.temp_log_start);
            mTempLogEnd = (TextView) view.findViewById(R.id.temp_log_end);
            previewWrapper = view.findViewById(R.id.preview);
            previewTable= view.findViewById(R.id.table);
            editSignName = view.findViewById(R.id.driver_name);
            sign = view.findViewById(R.id.sign);
            photo = view.findViewById(R.id.photo);

            mPlaceholderView = view.findViewById(R.id.placeholder);
            signatureView = view.findViewById(R.id.details);
            initSignatureView(previewWrapper, idxAsset);

            mBtnShowLog = (Button) view.findViewById(R.id.btn_report);
            // The filter and filtered log are read at click time, so the preview reflects the
            // filter settings of that moment.
            mBtnShowLog.setOnClickListener(v -> generateReportPreview(idxAsset, mTemperaturelogFilter[idxAsset], mTemperaturelogFiltered));

            mCreateReport = (Button) view.findViewById(R.id.btn_export_pdf);
            // Exports a PDF of the current filtered log for this panel's asset, with the signature
            // file name from the preview helper and the name typed in the driver-name field.
            mCreateReport.setOnClickListener(v -> TemperatureLogReportHelper.createPDFReport(getContext(), mTemperaturelogFiltered, mTemperaturelogFilter[idxAsset], mAssetName, mObuSerialNumber, idxAsset, TemperatureLogPreviewHelper.getSignatureFile(idxAsset).getName(), editSignName.getText().toString(), null, null));

            mPrintReportWithZebra = (Button) view.findViewById(R.id.btn_print_report);
            mPrintReportWithZebra.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TemperatureLogDialogFragment.this.onPrintClick();
                }
            });

            sign.setOnClickListener(v -> onSignClicked(idxAsset));
        }

        /**
         * Switches the panel to preview mode: hides the fragment's interval controls, collapses
         * the filter, shows the preview area, builds the table when it exists, and hides the
         * show-log button. Reopening the filter hides the preview and brings the button back.
         */
        public void generateReportPreview(int assetIdx, TemperatureLogFilter tempLogFilter, TemperatureLog tempLog ) {

            mIntervalWrapper.setVisibility(View.GONE);
            mShowFilter = false;
            toggleFilterVisibility();

            previewWrapper.setVisibility(View.VISIBLE);

            // Table integrieren
            if (previewTable != null) {
                TemperatureLogPreviewHelper.generatePreview(getContext(), assetIdx,  previewTable, tempLogFilter, tempLog);
            }
            mBtnShowLog.setVisibility(View.GONE);
        }

        /**
         * Opens a signature pad. Save writes it in the background. The negative button gets its
         * own click listener once the dialog is shown, so it clears the pad instead of closing the
         * dialog.
         */
        private void onSignClicked(int assetIdx) {
            View dialogView = View.inflate(getContext(), R.layout.dialog_signature, null);
            final SignatureView signatureView = dialogView.findViewById(R.id.signature);
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setCancelable(true)
                    .setPositiveButton(R.string.save, (dialogInterface, which) -> onPositiveButtonClicked(signatureView, assetIdx))
                    .setNegativeButton(R.string.delete, null)
                    .setView(dialogView)
                    .create();

            dialog.setCanceledOnTouchOutside(false);
            // the negative button clears the signature instead of closing the dialog
            dialog.setOnShowListener(dialogInterface -> {
                Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE);
                if (button != null) {
                    button.setOnClickListener(view -> signatureView.clear());
                }
            });

            dialog.show();
        }

        /**
         * Writes the signature to this asset's file off the main thread. An empty pad or a failed
         * write returns null, and onPostExecute then leaves the stored URI and the image as they
         * were.
         */
        private void onPositiveButtonClicked(SignatureView signatureView, int assetIdx) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    // saves the file
                    if (signatureView.containsData()) {
                        File signatureFile = TemperatureLogPreviewHelper.getSignatureFile(assetIdx);
                        try {
                            signatureView.saveToFile(signatureFile);
                        } catch (Exception e) {
                            // A failed save is logged and null is returned.
                            Log.e("Fleet App", "Error saving signature", e);
                            return null;
                        }
                        return Uri.fromFile(signatureFile).toString();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String signatureFileUri) {
                    if (signatureFileUri == null)
                        return;
                    signatureUri = signatureFileUri;
                    updateImageFromSignature(TemperatureLogPreviewHelper.getSignatureFile(assetIdx).getName());
                }
            }.execute();
        }

        /**
         * With a file name and an output directory it loads the file into the photo view and shows
         * the signature area; otherwise it shows the placeholder. A failed load shows the
         * platform's clear/cancel icon.
         */
        private void updateImageFromSignature(String signatureFileName) {
            boolean bHasSignatureFile = !StringUtils.isEmpty(signatureFileName);

            if (bHasSignatureFile && TemperatureLogPreviewHelper.outDir != null) {
                final String filePathWithName =  "file://" + TemperatureLogPreviewHelper.outDir + "/" + signatureFileName;
                // the file name stays the same for a new signature, so the cached bitmap is skipped
                Picasso.with(photo.getContext())
                        .load(filePathWithName)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .error(android.R.drawable.ic_menu_close_clear_cancel)
                        .into(photo);
                mPlaceholderView.setVisibility(View.GONE);
                signatureView.setVisibility(View.VISIBLE);
            } else {
                mPlaceholderView.setVisibility(View.VISIBLE);
                signatureView.setVisibility(View.GONE);
            }
        }

        /**
         * The delete icon in the preview asks before removing the file. With no stored URI the
         * placeholder is shown and the photo cleared. Otherwise the image is loaded through a
         * shared Picasso instance, built once with a Base64RequestHandler, so the URI may also use
         * that handler's scheme.
         */
        private void initSignatureView(View previewView, int assetIdx) {
            ImageView delete = previewView.findViewById(R.id.delete);
            delete.setOnClickListener(view -> deleteSignature());

            // loads the image
            if (TextUtils.isEmpty(signatureUri)) {
                mPlaceholderView.setVisibility(View.VISIBLE);
                this.signatureView.setVisibility(View.GONE);
                photo.setImageResource(android.R.color.transparent);
            } else {
                mPlaceholderView.setVisibility(View.GONE);
                this.signatureView.setVisibility(View.VISIBLE);
                if (sPicasso == null) {
                    sPicasso = new Picasso.Builder(photo.getContext().getApplicationContext())
                            .addRequestHandler(new Base64RequestHandler())
                            .build();
                }
                sPicasso.load(signatureUri)
                        .error(android.R.drawable.ic_menu_close_clear_cancel)
                        .into(photo);
            }
        }

        /**
         * Asks for confirmation only when the preview helper returns a file for this asset; the
         * name is taken before the dialog opens.
         */
        private void deleteSignature() {
            if (TemperatureLogPreviewHelper.getSignatureFile(idxAsset) != null) {
                final String sigFileName = TemperatureLogPreviewHelper.getSignatureFile(idxAsset).getName();
                new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag)
                        .setMessage(R.string.checklistitem_signature_delete_confirm)
                        .setPositiveButton(R.string.yes, (dialog, which) -> onDeletionConfirmed(sigFileName))
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        }

        /**
         * Shows the placeholder again and has the preview helper delete the named file.
         */
        private void onDeletionConfirmed(String signatureFileName) {
            mPlaceholderView.setVisibility(View.VISIBLE);
            signatureView.setVisibility(View.GONE);
            TemperatureLogPreviewHelper.deleteExistingSignatureFile(signatureFileName);
        }

        /**
         * Flips the expanded state and re-applies it.
         */
        private void onClickFilterToggle() {
            if (mShowFilter)
                mShowFilter = false;
            else mShowFilter = true;
            toggleFilterVisibility();
        }

        /**
         * Applies mShowFilter to the icon, the filter section and both empty-line checkboxes.
         * Opening the filter while the preview is visible also hides the preview and shows the
         * show-log button again; collapsing it leaves the preview as it is.
         */
        public void toggleFilterVisibility() {
            mFilterToggleIcon.setImageDrawable(getResources().getDrawable(mShowFilter ? R.drawable.ic_expand_up : R.drawable.ic_expand_down));
            mFilterWrapper.setVisibility(mShowFilter ? View.VISIBLE : View.GONE);
            mFilterEmptyLinesAtStart.setVisibility(mShowFilter ? View.VISIBLE : View.GONE);

            mFilterEmptyLinesAtEnd.setVisibility(mShowFilter ? View.VISIBLE : View.GONE);
            if (previewWrapper.getVisibility() == View.VISIBLE)
                if (mShowFilter) {
                    previewWrapper.setVisibility(View.GONE);
                    mBtnShowLog.setVisibility(View.VISIBLE);
                }
        }
    }


}
