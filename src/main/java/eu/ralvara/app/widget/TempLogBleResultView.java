/*
 * Renders filtered temperature log entries as a table inside a collapsible panel, and offers
 * printing to a Zebra Bluetooth printer and a PDF report. Results arrive through
 * OnUpdateFilteredResults. It stores the entries, sensor mask, configs and device data in fields,
 * rebuilds the table (a header row from setTableFirstRow, then the body from setTableContent) and
 * passes the same data on to the PDF data listener. The print button runs onPrintClicked, then an
 * optional confirmation, then startPrinterSearch, and finally the onPrinterSelected callback,
 * which prints from the stored fields. clearResults and collapsing the panel both clear and hide
 * the PDF listener's data.
 */
package eu.ralvara.app.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.torlerel.rt.core.util.StringUtils;
import com.zendazo.lib_zebra_printer.GenericZebraPrintHelper;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.TemperatureLogBlePrinterHelper;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogFilter;
import eu.ralvara.common.model.connect.TempLogConfig;
import eu.ralvara.common.model.connect.TempLogEntry;
import eu.ralvara.common.model.templog.TempLogFocusReqHandler;
import eu.ralvara.common.model.templog.TempLogPDFDataListener;
import eu.ralvara.common.model.templog.TempLogResultsListener;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Shows Temperature log entries in a readable table
 */
public class TempLogBleResultView extends LinearLayout implements TempLogResultsListener, GenericZebraPrintHelper.PrinterSelectedCallback {

    public static String TAG = "TempLogResultView";
    /**
     * Shared by all instances. The pattern always shows a sign and one decimal, so 25.3 becomes
     * "+25.3" and -5 becomes "-5.0"; the rounding mode is set in the static block below.
     */
    private static final DecimalFormat decf = new DecimalFormat("+0.0;-0.0");

    /**
     * Outer container of the whole result section; it is hidden in init and shown again only when
     * non-empty results arrive.
     */
    View                temp_log_result_wrapper = null;

    TableLayout table;
    View temp_log_result_content;
    Button printWithBTZebra;
    Button pdfReport;
    ImageView ic_expand;

    TempLogPDFDataListener mPDFDataListener = null;
    TempLogFocusReqHandler mFocusReqHandler = null;

    // used to save filtered entries
    ArrayList<TempLogEntry> mFilteredEntries;
    /**
     * Sensor mask indexed like each entry's values and states arrays: slot i decides whether the
     * column "T(i+1)" is shown in the table.
     */
    boolean[] mSensorsSelected;
    ArrayList<TempLogConfig> mConfigs;
    //needed if printing with found device
    FleetDev mConnectedDevice = null;
    /**
     * Serial number reported with the results. For the label it takes priority over
     * mConnectedDevice's serial number, and it is passed on to printing.
     */
    String mConnectedSerialNumber = null;

    TextView resultSerialNumber;

    static {
        // round temperature values half up
        decf.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * Like the two XML constructors, this one calls init, which inflates the child views and sets
     * the view fields.
     */
    public TempLogBleResultView(Context context) {
        super(context);
        init(context);
    }

    public TempLogBleResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TempLogBleResultView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Inflating with this as root attaches the layout to this view, so v is this view itself
        // and every lookup runs on its children.
        View v = LayoutInflater.from(context).inflate(R.layout.view_templog_ble_result, this);
        //set base views fields
        temp_log_result_wrapper = v.findViewById(R.id.temp_log_result_wrapper);
        table = (TableLayout) v.findViewById(R.id.temp_entries);
        temp_log_result_content = v.findViewById(R.id.content_result);

        // The null check lets the layout leave out this hint without a crash.
        TextView tv = (TextView)v.findViewById(R.id.temp_hint);
        if (tv != null) {
            tv.setText(getResources().getString(R.string.temp_log_temp) + ": " + getResources().getString(R.string.templog_temp_unit_hint));
        }

        ic_expand = (ImageView) v.findViewById(R.id.ic_expand_result_view);
        printWithBTZebra = (Button)v.findViewById(R.id.btn_print_zebra);
        pdfReport = (Button)v.findViewById(R.id.btn_pdf_report);
        resultSerialNumber = (TextView)v.findViewById(R.id.result_serial_number);

        //set coll icon for collapsible view
        ic_expand.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));

        // Tapping the arrow toggles the content area; collapsing it also clears and hides the PDF
        // data (see setViewVisibilityExpandIcon).
        ic_expand.setOnClickListener((View view) -> {
            // on Click close/open fields
            setViewVisibilityExpandIcon(temp_log_result_content, ic_expand, false);
        });

        printWithBTZebra.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onPrintClicked();
            }
        });

        pdfReport.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onPDFClicked();
                // After the PDF data is shown, the focus handler is asked to bring the PDF section
                // into view, with position 0.
                if(mFocusReqHandler != null) {
                    mFocusReqHandler.requestFocus(TempLogFocusReqHandler.TempLogViews.PDF, 0);
                }
            }
        });
        //at default, the whole view shouldnt be visible
        temp_log_result_wrapper.setVisibility(GONE);
    }

    @Override
    public void onPrinterSelected(String printerAdress) {
        if(printerAdress != null) {
            TemperatureLogBlePrinterHelper.print(printerAdress, getContext(), mFilteredEntries, mSensorsSelected, mConfigs, mConnectedDevice, mConnectedSerialNumber);
        }
        printWithBTZebra.setEnabled(true);
    }

    private void onPrintClicked() {
        // ask for confirmation before printing many entries
        if(mFilteredEntries != null && mFilteredEntries.size() >= 50) {
            // The threshold is 50: with 50 or more entries the message reads part one, the count,
            // then part two, and only Yes starts the search; No does nothing. With 49 entries the
            // search starts at once.
            String hint = getResources().getString(R.string.connect_hint_many_entries_part_one)  + " " + mFilteredEntries.size() + " " + getResources().getString(R.string.connect_hint_many_entries_part_two);
            new AlertDialog.Builder(getContext(), R.style.AlertDialogStyleDiag)
                    .setMessage(hint)
                    .setPositiveButton(getResources().getString(R.string.yes), (dialog, id) -> startPrinterSearch())
                    .setNegativeButton(getResources().getString(R.string.no), null)
                    .show();
        } else {
            startPrinterSearch();
        }
    }
    private void startPrinterSearch() {
        // The button stays disabled until onPrinterSelected runs, which stops a second tap from
        // starting a parallel printer search.
        printWithBTZebra.setEnabled(false);
        GenericZebraPrintHelper.findAndConnectPrinter(getContext(), this);
    }

    private void onPDFClicked() {
        if(mPDFDataListener != null) {
            mPDFDataListener.ShowPDFData();
        }
    }

    @Override
    public void OnUpdateFilteredResults(long intervalSeconds, boolean[] sensorsSelected, ArrayList<TempLogEntry> filteredEntries, ArrayList<TempLogConfig> configs, FleetDev connectedDevice, String connectedSerialNumber) {

        // Non-empty input replaces every stored field and redraws the table. Null or empty input
        // hides the section and nulls the fields, so a later print cannot use stale data. In both
        // cases the PDF listener then receives the fields, which means it gets nulls after an
        // empty update.
        if(filteredEntries != null && filteredEntries.size() > 0) {
            mFilteredEntries = filteredEntries;
            mSensorsSelected = sensorsSelected;
            mConfigs = configs;
            mConnectedDevice = connectedDevice;
            mConnectedSerialNumber = connectedSerialNumber;
            // The serial label is taken from the explicit serial number first, then from the
            // device's serial number, and otherwise shows "--".
            if(!StringUtils.isEmpty(mConnectedSerialNumber)) {
                resultSerialNumber.setText(mConnectedSerialNumber);
            } else if(mConnectedDevice != null && !StringUtils.isEmpty(mConnectedDevice.getSerialno())) {
                resultSerialNumber.setText(mConnectedDevice.getSerialno());
            } else {
                //no serial number known
                resultSerialNumber.setText("--");
            }
            // Old rows are removed first, because setTableFirstRow and setTableContent only append
            // rows.
            table.removeAllViews();
            setTableFirstRow(sensorsSelected);
            setTableContent(sensorsSelected, filteredEntries);
            temp_log_result_wrapper.setVisibility(VISIBLE);
            // A new result always opens expanded with the up arrow, even if the user had collapsed
            // the panel before.
            temp_log_result_content.setVisibility(VISIBLE);
            ic_expand.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));
        } else {
            temp_log_result_wrapper.setVisibility(GONE);
            mFilteredEntries = null;
            mSensorsSelected = null;
            mConfigs = null;
            mConnectedDevice = null;
            mConnectedSerialNumber = null;
        }

        if(mPDFDataListener != null) {
            mPDFDataListener.OnUpdateData(mSensorsSelected, mFilteredEntries, mConfigs, mConnectedDevice, mConnectedSerialNumber);
        }
    }
    @Override
    public void OnUpdateFilteredResultsCloud(TemperatureLog temperatureLog, Integer assetIdx,
                                             TemperatureLogFilter filter, TemperatureLog tempLogLocal) {
        //currently nothing to do here
    }
    @Override
    public void clearResults() {
        table.removeAllViews();
        temp_log_result_wrapper.setVisibility(GONE);
        if(mPDFDataListener != null) {
            mPDFDataListener.Clear();
            mPDFDataListener.HidePDFData();
        }
    }

    /**
     * Header columns must follow the body's cell order: timestamp, one "T" column per selected
     * sensor, then the event column. The loop starts at -1 so the timestamp cell comes first.
     * Unselected indexes are skipped, so a mask of true,false,true gives Timestamp, T1, T3, Event.
     */
    private void setTableFirstRow(boolean[] sensorsSelected) {
        Context c = getContext();
        //create row for head
        TableRow trHead = new TableRow(c);
        trHead.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        // 8dp is converted to pixels and rounded by adding 0.5 before the cast: at density 1.5
        // this is 12.5, giving 12; at density 2.0 it is 16.5, giving 16.
        int pxL = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getContext().getResources().getDisplayMetrics())+0.5f);
        trHead.setPadding(pxL, 0, pxL, 0);

        //filter the selected sensors
        for(int i = -1; i< sensorsSelected.length; i++) {
            if(i == -1) {
                TextView textSpace = new TextView(c);
                // The four trailing spaces on each label act as the gap between columns, both here
                // and in the body cells.
                textSpace.setText(getContext().getString(R.string.alarms_timestamp_label) + "    ");
                setTableCellPropertiesFirstRow(textSpace, c);
                trHead.addView(textSpace);
            }
            else if(sensorsSelected[i]) {
                TextView textSpace = new TextView(c);
                textSpace.setText("T"+(i+1) + "    ");
                setTableCellPropertiesFirstRow(textSpace, c);
                trHead.addView(textSpace);
            }
        }

        TextView textSpace = new TextView(c);
        textSpace.setText(getContext().getResources().getString(R.string.cfc_templog_event) + "    ");
        setTableCellPropertiesFirstRow(textSpace, c);
        trHead.addView(textSpace);
        //add row to table
        table.addView(trHead);
    }

    /**
     * Used for every body row. The caller flips isDimmed after each call, which gives alternating
     * backgrounds starting with bg_level_3 on the first row.
     */
    private static TableRow buildNewRow(Context c, boolean isDimmed) {
        TableRow tr = new TableRow(c);
        tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        int pxL = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, c.getResources().getDisplayMetrics())+0.5f);
        tr.setPadding(pxL, 0, pxL, 0);
        tr.setBackgroundColor(c.getResources().getColor(isDimmed ? R.color.bg_level_3 : R.color.bg_content ));
        return tr;
    }
    /**
     * Adds one row per non-null entry; null entries get no row. A TEMPREC entry whose config id
     * differs from the previous one gets an extra marker row first. Each row starts with the
     * timestamp. TEMPREC rows then get one value cell per selected sensor, while event and unknown
     * rows get blank sensor cells plus a text in the event column.
     */
    private void setTableContent(boolean[] sensorsSelected, ArrayList<TempLogEntry> filteredEntries) {
        Context c = getContext();

        // Both formats use the default time zone. The HH:mm time appears on every timestamped row,
        // while the day part appears only as described below.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.GERMANY);
        SimpleDateFormat sdfLong = new SimpleDateFormat("dd.MM.", Locale.GERMANY);
        boolean isDimmed = true;

        //keep track last config id to print out if changed
        Integer configId = null;
        // Remembers the last day shown, so the "dd.MM." line is printed only on the first row of
        // each day and later rows of that day show the time alone. Starting from an empty string
        // makes the first timestamped row always show its day.
        String lastPrintedDateString = "";
        if(filteredEntries != null && filteredEntries.size() > 0) {
            for(int i = 0; i< filteredEntries.size(); i++) {
                TempLogEntry entry = filteredEntries.get(i);
                if(entry != null){
                    TableRow tr = buildNewRow(c, isDimmed);
                    isDimmed = !isDimmed;
                    //start adding columns to row
                    TextView textCellTemp = new TextView(c);
                    //add timestamp if set
                    if (entry.getTimestamp() != 0) {
                        // The stored timestamp is multiplied by 1000 because Date takes
                        // milliseconds, so it is treated as seconds.
                        Date timestamp = new Date(entry.getTimestamp()*1000);
                        String dateString = sdfLong.format(timestamp);
                        if (!dateString.equals(lastPrintedDateString)) {
                            //add extra newline if date changed
                            textCellTemp.setText(dateString + "\n" + sdf.format(timestamp)+"    ");
                            lastPrintedDateString = dateString;
                        } else {
                            textCellTemp.setText(sdf.format(timestamp)+"    ");
                        }
                    } else {
                        // A zero timestamp is shown as "--" and leaves lastPrintedDateString
                        // unchanged.
                        textCellTemp.setText("--");
                    }
                    tr.addView(textCellTemp);

                    if(entry.getEntryType() == TempLogEntry.TempLogEntryType.TEMPREC){
                        if(entry.getValues() != null) {
                            // configId stays null until the first TEMPREC entry with values, so
                            // that entry never gets a marker. Entries without values keep the
                            // previous id.
                            int newConfigId = entry.getConfigId();
                            // The comparison unboxes configId to int, so it compares the numbers
                            // and not Integer identity.
                            if(configId != null && configId != newConfigId) {
                                // The marker row gets blank sensor cells so that the hint lands in
                                // the event column, and it is then added to the table. The values
                                // follow on a fresh row that repeats this entry's timestamp.
                                for(int ii = 0; ii< sensorsSelected.length; ii++) {
                                    if(sensorsSelected[ii]) {
                                        TextView textCellTempVal = new TextView(c);
                                        textCellTempVal.setText("");
                                        tr.addView(textCellTempVal);
                                    }
                                }
                                TextView textCellTempNew = new TextView(c);
                                //add text hint for changed config id
                                textCellTempNew.setText(getContext().getResources().getString(R.string.connect_new_config_id_app) + "    ");
                                tr.addView(textCellTempNew);
                                //add this row as new row
                                table.addView(tr);
                                //create new row for values
                                tr = buildNewRow(c, isDimmed);
                                isDimmed = !isDimmed;

                                TextView newConfigTextCellTemp = new TextView(c);
                                //add timestamp if set
                                if (entry.getTimestamp() != 0) {
                                    Date timestamp = new Date(entry.getTimestamp() * 1000);
                                    String dateString = sdfLong.format(timestamp);
                                    // The day line was already used on the marker row, so this
                                    // repeated timestamp shows the time only.
                                    if (!dateString.equals(lastPrintedDateString)) {
                                        //add extra newline if date changed
                                        newConfigTextCellTemp.setText(dateString + "\n" + sdf.format(timestamp) + "    ");
                                        lastPrintedDateString = dateString;
                                    } else {
                                        newConfigTextCellTemp.setText(sdf.format(timestamp) + "    ");
                                    }
                                } else {
                                    newConfigTextCellTemp.setText("--");
                                }
                                tr.addView(newConfigTextCellTemp);
                            }
                            configId = newConfigId;
                        }

                        for(int ii = 0; ii< sensorsSelected.length; ii++) {
                            if(sensorsSelected[ii]) {

                                TextView textCellTempVal = new TextView(c);
                                // A value is shown only when both arrays reach index ii and the
                                // state at ii is 1; in every other case the cell shows "--".
                                if(entry.getValues() != null && entry.getStates() != null && entry.getValues().length > ii && entry.getStates().length > ii && entry.getStates()[ii] == 1) {
                                    // The raw value is divided by 10 and 60 is subtracted: raw 853
                                    // gives 85.3 - 60 = 25.3, printed "+25.3"; raw 500 gives
                                    // -10.0, printed "-10.0".
                                    double temp = entry.getValues()[ii]/10.0 - 60;
                                    textCellTempVal.setText(decf.format(temp) + "    ");
                                } else {
                                    textCellTempVal.setText("--");
                                }
                                tr.addView(textCellTempVal);
                            }
                        }
                    }
                    else if(entry.getEntryType() == TempLogEntry.TempLogEntryType.EVENT) {
                        // Blank sensor cells keep the event text aligned under the header's event
                        // column.
                        for(int ii = 0; ii< sensorsSelected.length; ii++) {
                            if(sensorsSelected[ii]) {
                                TextView textCellTempVal = new TextView(c);
                                textCellTempVal.setText("");
                                tr.addView(textCellTempVal);
                            }
                        }
                        TextView textCellEvent = new TextView(c);
                        // Event code 2 picks one of three texts by its state (2, 3 or any other).
                        // Code 1 has a single text, and every other code falls back to the general
                        // error text.
                        if(entry.getEventCode() == 2) {
                            if(entry.getEventState() == 2) {
                                textCellEvent.setText(getContext().getResources().getString(R.string.cfc_templog_ignoff));
                            } else if(entry.getEventState() == 3) {
                                textCellEvent.setText(getContext().getResources().getString(R.string.cfc_templog_ignon));
                            } else {
                                textCellEvent.setText(getContext().getResources().getString(R.string.cfc_templog_ignerror));
                            }
                        } else if(entry.getEventCode() == 1) {
                            textCellEvent.setText(getContext().getResources().getString(R.string.cfc_templog_timeerror));
                        } else {
                            textCellEvent.setText(getContext().getResources().getString(R.string.cfc_templog_generror));
                        }
                        tr.addView(textCellEvent);

                    } else {
                        // Entry types other than TEMPREC and EVENT still get a row, with blank
                        // sensor cells and a generic data error text.
                        for(int ii = 0; ii< sensorsSelected.length; ii++) {
                            if(sensorsSelected[ii]) {

                                TextView textCellTempVal = new TextView(c);
                                textCellTempVal.setText("");
                                tr.addView(textCellTempVal);
                            }
                        }
                        TextView textCellEvent = new TextView(c);
                        textCellEvent.setText(getContext().getResources().getString(R.string.connect_gen_data_error));
                        tr.addView(textCellEvent);
                    }
                    table.addView(tr);
                }
            }
        }
    }

    private static void setTableCellPropertiesFirstRow(TextView tv, Context c) {
        // Header cells differ from body cells only by this text colour.
        tv.setTextColor(c.getResources().getColor(R.color.btn_color_idem_blue));
    }

    /**
     * Toggles on the current visibility. A visible or force-hidden content area is hidden, shows
     * the down arrow and clears and hides the PDF listener's data; otherwise the area is shown
     * with the up arrow.
     */
    private void setViewVisibilityExpandIcon(View expandedView, ImageView expandIcon, boolean forceHide) {
        if (forceHide || expandedView.getVisibility() == View.VISIBLE) {
            expandedView.setVisibility(View.GONE);
            expandIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_down, null));
            if(mPDFDataListener != null) {
                mPDFDataListener.Clear();
                mPDFDataListener.HidePDFData();
            }
        } else {
            expandedView.setVisibility(View.VISIBLE);
            expandIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));
        }
    }

    /**
     * The listener receives every result update and clear; it may stay null, since every call to
     * it is guarded.
     */
    public void setPDFDataListener(TempLogPDFDataListener listener) {
        mPDFDataListener = listener;
    }

    public void setFocusReqHandler(TempLogFocusReqHandler handler) {
        mFocusReqHandler = handler;
    }
}
