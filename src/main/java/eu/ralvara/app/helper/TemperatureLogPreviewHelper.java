/*
 * Builds an on-screen preview table for one temperature log and manages the signature image files
 * kept with it. generatePreview clears the TableLayout, has addRowsAndHeaderTitles add one header
 * row, then calls addLine for each entry at the chosen log index, alternating the row background.
 * Header and data rows walk the filter's temperature, setpoint and door-state flag arrays in the
 * same order, which keeps each value under its label. Only addRowsAndHeaderTitles sets the shared
 * DecimalFormat's HALF_UP rounding, so rows added before any header use the format's default
 * rounding. Signature file paths resolve against the static outDir, which getSignatureFile creates
 * on first use.
 */
package eu.ralvara.app.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solmetor.app.android.core.helper.FileAccessHelper;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogEntry;
import eu.ralvara.common.model.TemperatureLogFilter;

import java.io.File;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TemperatureLogPreviewHelper {

    /**
     * Always shows a sign and one decimal: once HALF_UP is set, 21.25 becomes "+21.3", -3.04
     * becomes "-3.0" and 0 becomes "+0.0".
     */
    private static final DecimalFormat decfTemperatures = new DecimalFormat("+0.0;-0.0");

    /**
     * Folder of the signature images, the app's external "pictures/" folder that
     * TemperatureLogReportHelper reads signature file names from. Null until the first
     * getSignatureFile call.
     */
    public static File outDir;

    /**
     * The driver's signature image for the log of the given asset index; one file per index, so a
     * new signature replaces the last one.
     */
    public static File getSignatureFile(int assetIdx) {
        // Resolved once and cached; mkdirs ensures the folder exists before a signature image is
        // written into it.
        if (outDir == null) {
            outDir = FileAccessHelper.getExternalFile(Application.getInstance(), null, "pictures/");
            outDir.mkdirs();
        }
        // For example, asset index 3 maps to TemperatureLogSignature_3.png inside outDir.
        return FileAccessHelper.getFile(outDir, "TemperatureLogSignature_" + assetIdx + ".png");
    }

    /**
     * Null or empty names are skipped.
     */
    public static void deleteExistingSignatureFile(String signFile) {
        // If getSignatureFile has never run, outDir is still null and nothing is deleted, even for
        // a valid name; the name is resolved inside outDir, not as a full path.
        if (outDir != null && !StringUtils.isEmpty(signFile)) {
            FileAccessHelper.getFile(outDir, signFile).delete();
        }
    }


    /**
     * Rebuilds the whole preview for the log entries stored under indexOfLogEntriesToDisplay.
     */
    public static void generatePreview(Context context, final int indexOfLogEntriesToDisplay,
                                       TableLayout tltemperatureLogPreviewTable, TemperatureLogFilter logFilter,
                                       TemperatureLog temperatureLog) {
        // Clearing first makes repeated calls replace the table instead of appending to it, so a
        // null filter leaves an empty table.
        tltemperatureLogPreviewTable.removeAllViews();

        if(logFilter == null) {
            return;
        }

        // Generate header title row
        addRowsAndHeaderTitles(context, tltemperatureLogPreviewTable, logFilter);

        // Starting with true gives the first data row the bg_level_3 background, the second
        // bg_content, and so on.
        boolean alternateRowColor = true;
        // With no log or no entries at this index, only the header row remains.
        if(temperatureLog != null && temperatureLog.getLogEntries(indexOfLogEntriesToDisplay) != null) {
            for(TemperatureLogEntry logEntry : temperatureLog.getLogEntries(indexOfLogEntriesToDisplay)) {
                addLine(context, tltemperatureLogPreviewTable, logFilter, logEntry, alternateRowColor);
                alternateRowColor = !alternateRowColor;
            }
        }
    }


    private static void setTableCellPropertiesFirstRow(TextView textView, Context context) {
        textView.setTextColor(context.getResources().getColor(R.color.btn_color_idem_blue));
    }


    /**
     * Column set and order here must match addLine exactly; adding or reordering a column in one
     * method without the other shifts every value under the wrong label.
     */
    public static void addRowsAndHeaderTitles(Context context, TableLayout tableToFillUp, TemperatureLogFilter logFilter) {
        // Setting HALF_UP on the shared static format here is what later temperature cells rely
        // on, so the header must be built before addLine formats values.
        decfTemperatures.setRoundingMode(RoundingMode.HALF_UP);
        // Add first row - Headers
        TableRow headerTableRow = new TableRow(context);
        tableToFillUp.addView(headerTableRow);

        // Add field for timestamp
        TextView t = buildNewTextView(context);
        t.setText("  " + context.getResources().getString(R.string.alarms_timestamp_label));
        setTableCellPropertiesFirstRow(t, context);
        headerTableRow.addView(t);

        // Variable fields depending on filter values
        // Add fields for temperatures
        if(logFilter.getTemperatureEnabled() != null) {
            // A false or null flag skips that column; e.g. flags {true, null, true} give two
            // headers numbered 1 and 3, because the number is the array index plus one, not the
            // column count.
            for(int i = 0; i < logFilter.getTemperatureEnabled().length; i++) {
                Boolean tempSensorEnabled = logFilter.getTemperatureEnabled()[i];
                if(tempSensorEnabled != null && tempSensorEnabled == true) {
                    t = buildNewTextView(context);
                    setTableCellPropertiesFirstRow(t, context);
                    t.setText("  " + context.getResources().getString(R.string.temp_log_temp) + (i+1));
                    headerTableRow.addView(t);
                }
            }
        }

        // Add fields for setpoints
        if(logFilter.getSetpointEnabled() != null) {
            for(int i = 0; i < logFilter.getSetpointEnabled().length; i++) {
                Boolean setpointEnabled = logFilter.getSetpointEnabled()[i];
                if(setpointEnabled != null && setpointEnabled == true) {
                    t = buildNewTextView(context);
                    setTableCellPropertiesFirstRow(t, context);
                    t.setText("  " + context.getResources().getString(R.string.temp_log_setpoint) + (i+1));
                    headerTableRow.addView(t);
                }
            }
        }

        // Add fields for door states
        if(logFilter.getDoorOpenStateEnabled() != null) {
            for (int i = 0; i < logFilter.getDoorOpenStateEnabled().length; i++) {
                Boolean doorStateEnabled = logFilter.getDoorOpenStateEnabled()[i];
                if (doorStateEnabled != null && doorStateEnabled == true) {
                    t = buildNewTextView(context);
                    setTableCellPropertiesFirstRow(t, context);
                    t.setText("  " + context.getResources().getString(R.string.temp_log_door) + (i+1));
                    headerTableRow.addView(t);
                }
            }
        }

        // Add fields for cooling state
        t = buildNewTextView(context);
        t.setText("  " + context.getResources().getString(R.string.drvtask_cg_acdc_tz_2));
        setTableCellPropertiesFirstRow(t, context);
        headerTableRow.addView(t);

        // and for position description
        t = buildNewTextView(context);
        t.setText("  " + context.getResources().getString(R.string.drvtask_lc_dr_witness_address));
        setTableCellPropertiesFirstRow(t, context);
        headerTableRow.addView(t);
    }

    private static TextView buildNewTextView(Context context) {
        TextView t = new TextView(context);
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        // Converts 8dp to pixels and adds 0.5 so the int cast rounds to nearest: at density
        // 1.33125, 8dp is 10.65, plus 0.5 is 11.15, giving 11 px.
        int margin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics()) + 0.5f);  // margin in pixels
        params.setMargins(margin, 0, margin, 0);
        t.setLayoutParams(params);
        return t;
    }


    @SuppressLint("SimpleDateFormat")
    private static String formatValueToDisplayText(Context context, Object value) {
        // String.valueOf turns a null value into the text "null", which the check below shows as
        // "-".
        String s = String.valueOf(value);
        if(value instanceof Date) {
            // Uses a fixed day.month.year hour:minute pattern with German locale regardless of
            // device settings; a new formatter is created on every call.
            DateFormat dfTimes = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);
            s = dfTimes.format((Date)value);
        }

        // Empty text and null values both display as "-".
        if(s.isEmpty() || s.equals("null")) {
            s = "-";
        } else if(s.equals("true")) {
            s = context.getResources().getString(R.string.temp_log_cooling_active);
        } else if(s.equals("false")) {
            s = context.getResources().getString(R.string.temp_log_cooling_inactive);
        }

        return s;
    }

    private static String formatTemperatureValue(Double temperature) {
        if(temperature != null) {
            return decfTemperatures.format(temperature);
        } else {
            return "-";
        }
    }

    private static String formatDoorStateToDisplayText(Context context, Boolean doorOpenState) {
        String s = "-";
        // A null state matches neither branch and keeps the "-" default.
        if(doorOpenState == Boolean.TRUE) {
            s = context.getResources().getString(R.string.door_state_short_open);
        } else if(doorOpenState == Boolean.FALSE) {
            s = context.getResources().getString(R.string.door_state_short_closed);
        }

        return s;
    }


    /**
     * Uses the same 8dp rounding as buildNewTextView, here as horizontal padding of the row rather
     * than cell margins.
     */
    private static TableRow buildNewRow(Context context, boolean zebraRowActive) {
        // Add rows with data
        TableRow tableRow = new TableRow(context);
        tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        // Set Padding
        int margin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics()) + 0.5f);  // margin in pixels
        tableRow.setPadding(    margin, 0, margin, 0 );
        // Set background color
        if(zebraRowActive) {
            tableRow.setBackgroundColor(context.getResources().getColor(R.color.bg_level_3));
        } else {
            tableRow.setBackgroundColor(context.getResources().getColor(R.color.bg_content));
        }

        return tableRow;
    }


    /**
     * logFilter and temperatureLogEntry are dereferenced without null checks, so callers must pass
     * non-null values; generatePreview only guards the filter.
     */
    public static void addLine(Context context, TableLayout tableToFillUp, TemperatureLogFilter logFilter, TemperatureLogEntry temperatureLogEntry, boolean zebraRowActive) {
        // Add rows with data
        TableRow tableRow = buildNewRow(context, zebraRowActive);
        tableToFillUp.addView(tableRow);


        // Create textview
        TextView t = buildNewTextView(context);

        // Add field for timestamp
        t.setText(formatValueToDisplayText(context, temperatureLogEntry.getTimestamp()));
        tableRow.addView(t);

        // Variable fields depending on filter values
        // Add fields for temperatures
        if(logFilter.getTemperatureEnabled() != null) {
            for(int i = 0; i < logFilter.getTemperatureEnabled().length; i++) {
                Boolean tempSensorEnabled = logFilter.getTemperatureEnabled()[i];
                if(tempSensorEnabled != null && tempSensorEnabled == true) {
                    // Create textview
                    t = buildNewTextView(context);

                    // A null temperatures array shows "--", an array shorter than index i shows
                    // "-", and a null element shows "-" through formatTemperatureValue.
                    t.setText(temperatureLogEntry.getTemperatures() != null ? (temperatureLogEntry.getTemperatures().length > i ? formatTemperatureValue( temperatureLogEntry.getTemperatures()[i] ) : "-") : "--");
                    tableRow.addView(t);
                }
            }
        }

        // Add fields for setpoints
        if(logFilter.getSetpointEnabled() != null) {
            for(int i = 0; i < logFilter.getSetpointEnabled().length; i++) {
                Boolean setpointEnabled = logFilter.getSetpointEnabled()[i];
                if(setpointEnabled != null && setpointEnabled == true) {
                    // Create textview
                    t = buildNewTextView(context);
                    // Unlike temperatures, a null setpoints array and one that is too short both
                    // show "-".
                    if(temperatureLogEntry.getSetpoints() != null && temperatureLogEntry.getSetpoints().length > i) {
                        t.setText(formatTemperatureValue(temperatureLogEntry.getSetpoints()[i]));
                    } else {
                        t.setText("-");
                    }
                    tableRow.addView(t);
                }
            }
        }

        // Add fields for door states
        if(logFilter.getDoorOpenStateEnabled() != null) {
            for (int i = 0; i < logFilter.getDoorOpenStateEnabled().length; i++) {
                Boolean doorStateEnabled = logFilter.getDoorOpenStateEnabled()[i];
                if (doorStateEnabled != null && doorStateEnabled == true) {
                    // Create textview
                    t = buildNewTextView(context);
                    // Missing or too short door-state arrays show "-", as do null elements through
                    // formatDoorStateToDisplayText.
                    if(temperatureLogEntry.getDoorOpenStates() != null && temperatureLogEntry.getDoorOpenStates().length > i) {
                        t.setText(formatDoorStateToDisplayText(context, temperatureLogEntry.getDoorOpenStates()[i]));
                    } else {
                        t.setText("-");
                    }
                    tableRow.addView(t);
                }
            }
        }

        // Add field for coolunit
        // Create textview
        t = buildNewTextView(context);
        // The cooling flag goes through formatValueToDisplayText, so true and false become the
        // cooling active/inactive strings and null becomes "-".
        t.setText(formatValueToDisplayText(context, temperatureLogEntry.getCoolunitActive()));
        tableRow.addView(t);

        // Position description
        t = buildNewTextView(context);
        // Position description text is shown as is, except that null or empty becomes "-".
        t.setText(formatValueToDisplayText(context, temperatureLogEntry.getPositionDescription()));
        tableRow.addView(t);
    }

}
