/*
 * Builds a plain-text temperature log printout for one asset and sends it to a printer at a given
 * device address. print starts a new thread that first copies its arguments into the static fields
 * through setValues and then assembles the text with getPrintText. getPrintText joins the header,
 * start position, value table, end position, hint and signature sections in that order. Every
 * section builder reads those static fields and mContext, so setValues must run before any of
 * them. Lines end in CRLF, and the value table switches between a column layout and a
 * one-value-per-line layout depending on how many sensors are enabled.
 */
package eu.ralvara.app.helper;

import android.content.Context;

import com.zendazo.lib_zebra_printer.GenericZebraPrintHelper;

import eu.ralvara.app.R;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogFilter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TempLogPrintDocHelper {

    /**
     * Used for every string resource lookup; the section builders dereference it without a check,
     * so it must be set first.
     */
    private static Context mContext;
    /**
     * Static state read by all section builders and written only through setValues.
     */
    static TemperatureLog mTemperatureLog;
    static TemperatureLogFilter mTemperatureLogFilter;
    static String mAssetName;
    static String mObuSerialNumber;
    static Integer mAssetIndex;
    //Date and time formats
    static SimpleDateFormat sdfDateAndTime = new SimpleDateFormat("dd.MM.yy HH:mm");
    static SimpleDateFormat sdfDateLong = new SimpleDateFormat("dd.MM.yy");
    static SimpleDateFormat sdfTimeShort = new SimpleDateFormat("HH:mm");
    /**
     * Prints a sign and one decimal: 4 gives "+4.0" and -18.3 gives "-18.3".
     */
    private static final DecimalFormat decfTemperatures = new DecimalFormat("+0.0;-0.0");

    /**
     * Sets all values that are needed to create the print
     */
    public static void setValues(Context context, TemperatureLog temperatureLog, TemperatureLogFilter temperatureLogFilter, String assetName, String obuSerialNumber, Integer assetIndex) {
        // Each call replaces all values from any earlier call, since the fields are shared by
        // every print.
        mContext = context;
        mTemperatureLog = temperatureLog;
        mTemperatureLogFilter = temperatureLogFilter;
        mAssetName = assetName;
        mObuSerialNumber = obuSerialNumber;
        mAssetIndex = assetIndex;
    }

    /**
     * Builds the print text and sends it to the printer on a background thread.
     */
    public static void print(final String deviceAdress,final Context context, final TemperatureLog temperatureLog, final TemperatureLogFilter temperatureLogFilter, final String assetName, final String obuSerialNumber, final Integer assetIndex) {
        // Setting the static fields and building the text both happen inside the runnable, so all
        // the work, including the printer connection, runs off the calling thread.
        Runnable printRunnable = new Runnable() {
            @Override
            public void run() {
                setValues(context,temperatureLog,temperatureLogFilter,assetName,obuSerialNumber,assetIndex);
                GenericZebraPrintHelper.connectAndPrint(deviceAdress,getPrintText());
            }
        };
        // The thread is neither kept nor joined; print returns at once and reports no outcome to
        // its caller.
        Thread t = new Thread(printRunnable);
        t.start();
    }

    public static String getPrintText() {
        String printString;
        // Sections follow a fixed order separated by blank lines. getTempValues supplies its own
        // trailing line break, so the single CRLF after it yields the blank line.
        printString = getHeader() + "\r\n";
        printString += "\r\n";
        printString += getGeoPosStart() + "\r\n";
        printString += "\r\n";
        printString += getTempValues();
        printString += "\r\n";
        printString += getGeoPosEnd() + "\r\n";
        printString += "\r\n";
        printString += getHintText() + "\r\n";

        printString += "\r\n";//Blank line above the signature section
        printString += "\r\n";
        // The short underscore line leaves room to write the place, and the time of printing
        // follows on the same line.
        printString += getLocationSignatureLine() + getDateAndTime() + "\r\n";
        printString += mContext.getResources().getString(R.string.gw_pro_calibration_place) + "\r\n";
        printString += "\r\n";//Blank line above the signature line
        printString += "\r\n";
        printString += "\r\n";
        printString += getSignatureLine() + "\r\n";
        printString += getSignatureLabel(1) + "\r\n";
        printString += "\r\n";//Blank line above the signature section
        printString += "\r\n";
        printString += "\r\n";
        printString += getSignatureLine() + "\r\n";
        printString += getSignatureLabel(2) + "\r\n";
        printString += "\r\n";
        printString += "\r\n";
        printString += "\f"; //Eject the page and start a new one Important!!

        return printString;
    }

    public static String getHeader() {
        String header = "";

        //Get interval
        String interval = "";
        // Without a log or either interval bound the interval stays empty, so the header ends
        // right after its second blank line.
        if (mTemperatureLog != null && mTemperatureLog.getIntervalStart() != null && mTemperatureLog.getIntervalEnd() != null) {
            interval = sdfDateAndTime.format(mTemperatureLog.getIntervalStart()) + " - " + sdfDateAndTime.format(mTemperatureLog.getIntervalEnd());
        }
        // The header has the title, a blank line, the serial number, the asset name and another
        // blank line, then the interval without a line break; getPrintText adds that.
        header += mContext.getResources().getString(R.string.ab_title_temperature_log) + "\r\n";
        header += "\r\n";
        header += mContext.getResources().getString(R.string.connect_sn) + ":" + mObuSerialNumber + "\r\n";
        header += mContext.getResources().getString(R.string.selected_asset) + ": " + mAssetName + "\r\n";
        header += "\r\n";
        header += interval;

        return header;
    }

    public static String getGeoPosStart() {

        //Check if there is data for the start position
        String posStart = "";
        // Uses the first entry's position description and falls back to "---" when the log, its
        // entries or that description is missing.
        if (mTemperatureLog != null && mTemperatureLog.getLogEntries(mAssetIndex) != null && mTemperatureLog.getLogEntries(mAssetIndex).get(0) != null && mTemperatureLog.getLogEntries(mAssetIndex).get(0).getPositionDescription() != null) {
            posStart = mTemperatureLog.getLogEntries(mAssetIndex).get(0).getPositionDescription();
        } else {
            posStart = "---";
        }
        // Escaping turns umlauts into ASCII pairs and a null description into "---".
        return mContext.getResources().getString(R.string.temp_position_start) + ": " + escapeSpecialChars(posStart);
    }

    public static String getTempValues(){
        // Without a filter or a log, the whole table is reduced to a single line break.
        if (mTemperatureLogFilter != null && mTemperatureLog != null) {
            String[] setPoint = {null, null, null, null, null, null};
            Boolean[] doorOpenStates = {null, null, null};

            int countActiveSensors = 0;
            boolean singleLine = false;
            // Counts enabled sensors among the six slots; a null flag counts as disabled.
            for (int i = 0; i < 6; i++) {
                if (mTemperatureLogFilter != null && mTemperatureLogFilter.getTemperatureEnabled()[i] != null && mTemperatureLogFilter.getTemperatureEnabled()[i]) {
                    countActiveSensors++;
                }
            }

            if (countActiveSensors <= 3) {//If 3 or less sensor temp datasets are to be shown all 3 can be shown next to each other in a single line
                singleLine = true;
            } else {
                singleLine = false;
            }

            String retVal = "";
            String tempValues = "";
            String tempLine = "";

            //define max number of characters
            int numberTimeColumn = 6;
            int numberValueColumn = 7;

            String header = "";
            header += getStringWithFiller(numberTimeColumn, mContext.getResources().getString(R.string.temp_label_time));
            for (int i = 0; i < 6; i++) {
                if (mTemperatureLogFilter.getTemperatureEnabled()[i] == Boolean.TRUE) {
                    // Each enabled sensor adds two spaces, the temperature label with its slot
                    // number starting at 1, and three spaces.
                    header += "  " + mContext.getResources().getString(R.string.temp_log_temp) + (i + 1) + "   ";
                }
            }
            //Add NewLine/LineBreak to the table header
            header += "\r\n";

            // The column header survives only in single-line mode; in the other mode retVal is
            // replaced by tempValues at the end.
            retVal = header;

            //Prepare the output format which is needed if the values do not fit in a single line
            if (!singleLine) {
                // The other layout starts with the time label on its own line, then lists each
                // entry's time followed by one indented line per enabled sensor.
                tempValues = mContext.getResources().getString(R.string.temp_label_time) + "  " + "\r\n";
            }
            //Go through all the entries
            if (mTemperatureLog != null && mTemperatureLog.getLogEntries(mAssetIndex) != null) {

                // Starts as null, so the first entry with a known cooling state is always printed.
                Boolean lastKnownCoolingUnitState = null;

                // An empty lastDate suppresses a date heading before the first entry. After that,
                // a heading appears only when an entry's date differs from the previous entry's,
                // as when a log runs past midnight.
                String lastDate = "";

                for (int j = 0; j < mTemperatureLog.getLogEntries(mAssetIndex).size(); j++) {
                    //Take each temperature value from single row
                    String time = "";
                    String date = "";
                    //Add Date and time value -----------------------------------
                    //Get time
                    if (mTemperatureLog.getLogEntries(mAssetIndex).get(j).getTimestamp() != null) {
                        time = sdfTimeShort.format(mTemperatureLog.getLogEntries(mAssetIndex).get(j).getTimestamp());
                    }
                    String timeString = getStringWithFiller(numberValueColumn, time);
                    //Get date
                    if (mTemperatureLog.getLogEntries(mAssetIndex).get(j).getTimestamp() != null) {
                        date = sdfDateLong.format(mTemperatureLog.getLogEntries(mAssetIndex).get(j).getTimestamp());
                    }
                    // Date headings are added to tempLine only, so they appear in the single-line
                    // layout alone.
                    if (!lastDate.equals("") && !lastDate.equals(date)){
                        //New date. We have to add a line to print
                        String dateHeading = mContext.getResources().getString(R.string.temp_label_change_date) + ": " + date + "\r\n";
                        tempLine += dateHeading;
                    }
                    tempLine += timeString;
                    // The other layout uses the unpadded time.
                    tempValues += time;
                    //Go through all temperatures in this row
                    for (int i = 0; i < 6; i++) {
                        if (mTemperatureLogFilter.getTemperatureEnabled()[i] == Boolean.TRUE) {
                            Double tempValue = null;
                            // A missing temperatures array, or one with fewer than i + 1 values,
                            // prints the "  ----" placeholder for that sensor.
                            if (mTemperatureLog.getLogEntries(mAssetIndex).get(j).getTemperatures() != null
                                    && mTemperatureLog.getLogEntries(mAssetIndex).get(j).getTemperatures().length > i) {
                                tempValue = mTemperatureLog.getLogEntries(mAssetIndex).get(j).getTemperatures()[i];
                            }
                            String temp = formatTemperatureValue(tempValue, singleLine);
                            if (singleLine) {
                                tempLine += temp;
                            } else {
                                tempValues += ("   " + mContext.getResources().getString(R.string.temp_log_temp) + (i + 1) + ": " + temp + "\r\n");
                            }
                        }
                    }
                    if (singleLine) {
                        tempLine += "\r\n";
                    }
                    //Check if there was a change in the set points data---------------------------------------------------------------------
                    String posDesc = "";
                    // A setpoint is printed only when its formatted value differs from the last
                    // printed value for that slot. setPoint starts as nulls, so the first non-null
                    // value of each enabled slot is printed. A null setpoint is skipped and does
                    // not reset the stored value.
                    if (mTemperatureLog.getLogEntries(mAssetIndex).get(j).getSetpoints() != null) {
                        for (int i = 0; i < 6; i++) {
                            if (mTemperatureLogFilter.getSetpointEnabled()[i] == Boolean.TRUE) {
                                String set = formatSetpointValue(mTemperatureLog.getLogEntries(mAssetIndex).get(j).getSetpoints()[i]);
                                if (set != null && !set.isEmpty() && !set.equals(setPoint[i])) {
                                    //Get the position description for that log entry
                                    posDesc = escapeSpecialChars(mTemperatureLog.getLogEntries(mAssetIndex).get(j).getPositionDescription());
                                    if (singleLine) {
                                        tempLine += timeString + mContext.getResources().getString(R.string.alarm_tcc_setpoint) + " " + (i + 1) + ": " + set + ", " + escapeSpecialChars(posDesc) + "\r\n";
                                    } else {
                                        tempValues += time + "   " + mContext.getResources().getString(R.string.alarm_tcc_setpoint) + " " + (i + 1) + ": " + set + ", " + escapeSpecialChars(posDesc) + "\r\n";
                                    }
                                    setPoint[i] = set;
                                }
                            }
                        }
                    }
                    //Check if there was a change in the door sensor data-------------------------------------------------------------------------------
                    if (mTemperatureLog.getLogEntries(mAssetIndex).get(j).getDoorOpenStates() != null) {
                        for (int i = 0; i < 3; i++) {
                            if (mTemperatureLogFilter.getDoorOpenStateEnabled()[i] == Boolean.TRUE) {
                                Boolean state = mTemperatureLog.getLogEntries(mAssetIndex).get(j).getDoorOpenStates()[i];
                                if (state != null && !state.equals(doorOpenStates[i])) {
                                    //Get the position description for that log entry
                                    posDesc = escapeSpecialChars(mTemperatureLog.getLogEntries(mAssetIndex).get(j).getPositionDescription());
                                    String singleStatePrefix = "";
                                    // Slots 0 and 1 have their own labels; the loop ends at slot
                                    // 2, which takes the third door label.
                                    if (i == 0) {
                                        singleStatePrefix = mContext.getResources().getString(R.string.temp_log_label_door1);
                                    } else if (i == 1) {
                                        singleStatePrefix = mContext.getResources().getString(R.string.temp_log_label_door2);
                                    } else {
                                        singleStatePrefix = mContext.getResources().getString(R.string.temp_log_label_door3);
                                    }
                                    if (singleLine) {
                                        tempLine += timeString + escapeSpecialChars(singleStatePrefix) + ": " + getDoorOpenTextFromBoolean(state) + ", " + escapeSpecialChars(posDesc) + "\r\n";
                                    } else {
                                        tempValues += time + "   " + escapeSpecialChars(singleStatePrefix) + ": " + getDoorOpenTextFromBoolean(state) + ", " + escapeSpecialChars(posDesc) + "\r\n";
                                    }
                                }
                                // Updated for every enabled slot even when the state is null. A
                                // null entry therefore clears the memory and the next known state
                                // is printed again, unlike setpoints and the cooling unit, which
                                // keep their last value.
                                doorOpenStates[i] = state;
                            }
                        }
                    }
                    //Check if there was a change in the cooling unit data-------------------------------------------------------------------------------
                    Boolean currentCoolingUnitState = mTemperatureLog.getLogEntries(mAssetIndex).get(j).getCoolunitActive();
                    // A null cooling state is skipped and leaves the last known state in place, so
                    // only changes between known states are printed.
                    if (currentCoolingUnitState != null && !currentCoolingUnitState.equals(lastKnownCoolingUnitState)) {
                        //Get the position description for that log entry
                        posDesc = escapeSpecialChars(mTemperatureLog.getLogEntries(mAssetIndex).get(j).getPositionDescription());
                        String unitStatePrefix = mContext.getResources().getString(R.string.drvtask_cg_acdc_tz_2);
                        if (singleLine) {
                            tempLine += timeString + escapeSpecialChars(unitStatePrefix) + ": " + getCoolingTextFromBoolean(currentCoolingUnitState) + ", " + escapeSpecialChars(posDesc) + "\r\n";
                        } else {
                            tempValues += time + "   " + escapeSpecialChars(unitStatePrefix) + ": " + getCoolingTextFromBoolean(currentCoolingUnitState) + ", " + escapeSpecialChars(posDesc) + "\r\n";
                        }
                        lastKnownCoolingUnitState = currentCoolingUnitState;
                    }
                    // An entry without a timestamp sets lastDate to "", which suppresses the date
                    // heading for the following entry.
                    lastDate = date;
                }
            }

            // Single-line output is the column header plus the rows; the other layout returns
            // tempValues alone, without the column header.
            if (singleLine) {
                retVal += tempLine;
            } else {
                retVal = tempValues;
            }

            return retVal;
        } else {
            return "\r\n";
        }
    }

    public static String getGeoPosEnd(){

        //Check if there is data for the end position
        String posEnd = "";
        // The end position is the last entry's description, but only when the first entry has one;
        // otherwise it is "--", and "---" when the log or its entries are missing. A null
        // description on the last entry still prints "---" through escapeSpecialChars.
        if (mTemperatureLog != null && mTemperatureLog.getLogEntries(mAssetIndex) != null && mTemperatureLog.getLogEntries(mAssetIndex).get(0) != null) {
            if (mTemperatureLog.getLogEntries(mAssetIndex).get(0).getPositionDescription() != null) {
                posEnd = mTemperatureLog.getLogEntries(mAssetIndex).get(mTemperatureLog.getLogEntries(mAssetIndex).size() - 1).getPositionDescription();
            } else {
                posEnd = "--";
            }
        } else {
            posEnd = "---";
        }
        return mContext.getResources().getString(R.string.temp_position_end) + ": " + escapeSpecialChars(posEnd);
    }

    /**
     * Returns the hint text for the temperature values in the log
     */
    private static String getHintText() {
        return mContext.getResources().getString(R.string.temp_log_temp) + ": " + mContext.getResources().getString(R.string.templog_temp_unit_hint);
    }

    /**
     * Get current date and time. Which represents the date and time when the print is started.
     */
    public static String getDateAndTime() {
        // Uses the time the text is built, not any time taken from the log.
        return sdfDateAndTime.format(new Date());
    }

    public static String getSignatureLabel(int lineNumber){
        // A lineNumber of 1 selects the supplier label; any other value gives the recipient label.
        if (lineNumber == 1){
            return  mContext.getResources().getString(R.string.connect_signature_supplier);
        } else  {
            return  mContext.getResources().getString(R.string.connect_signature_recipient);
        }
    }

    /**
     * With singleLine the value is padded to the 7-character column, so 4.0 becomes "+4.0" plus
     * three spaces; otherwise it gets one leading space, as in " +4.0". A null value becomes "
     * ----" in both layouts.
     */
    private static String formatTemperatureValue(Double temperature, boolean singleLine) {
        String value;
        if (temperature != null) {
            value = decfTemperatures.format(temperature);
            if (singleLine) {
                value = getStringWithFiller(7, value);
            } else {
                value = " " + value;
            }
        } else {
            value = "  ----";
        }
        return value;
    }

    private static String formatSetpointValue(Double set) {
        String value = null;
        if (set != null) {
            // Values shorter than 6 characters get a leading space, so "+4.0" becomes " +4.0" and
            // "-18.3" becomes " -18.3", while "+100.5" stays as is. A null setpoint returns null,
            // which the caller skips.
            if (decfTemperatures.format(set).length()<6){
                value = " " + decfTemperatures.format(set);
            }  else {
                value = decfTemperatures.format(set);
            }
        }
        return value;
    }

    private static String getDoorOpenTextFromBoolean(Boolean doorOpen) {
        // A null state keeps the "---" placeholder; the cooling text below follows the same rule.
        String result = "---";
        if (doorOpen == Boolean.TRUE) {
            result = mContext.getResources().getString(R.string.door_state_short_open);
        } else if (doorOpen == Boolean.FALSE) {
            result = mContext.getResources().getString(R.string.door_state_short_closed);
        }
        return result;
    }

    private static String getCoolingTextFromBoolean(Boolean coolingActive) {
        String result = "---";
        if (coolingActive == Boolean.TRUE) {
            result = mContext.getResources().getString(R.string.temp_log_cooling_active);
        } else if (coolingActive == Boolean.FALSE) {
            result = mContext.getResources().getString(R.string.temp_log_cooling_inactive);
        }
        return result;
    }

    /**
     * Replaces lowercase ä, ö, ü and ß with two-letter forms, so "Straße" becomes "Strasse".
     * Uppercase umlauts pass through unchanged, and null becomes "---".
     */
    private static String escapeSpecialChars(String value) {
        String retVal = "";
        if (value != null) {
            retVal = value;
            if (retVal.contains("ä")) {
                retVal = retVal.replace("ä", "ae");
            }
            if (retVal.contains("ö")) {
                retVal = retVal.replace("ö", "oe");
            }
            if (retVal.contains("ü")) {
                retVal = retVal.replace("ü", "ue");
            }
            if (retVal.contains("ß")) {
                retVal = retVal.replace("ß", "ss");
            }
        } else {
            retVal = "---";
        }

        return retVal;
    }

    /**
     * Returns exactly width characters: longer text is cut and shorter text is padded with spaces.
     * Width 7 turns "14:05" into "14:05" plus two spaces, and width 6 turns "Timestamp" into
     * "Timest". Null text yields width spaces, and a negative width yields an empty string.
     */
    public static String getStringWithFiller(int width, String text) {
        //Ensure value for width is not lower then 0
        if (width < 0) {
            width = 0;
        }
        if (text != null) {//Cut the string down to at most the given number of characters
            if (text.length() > width) {
                text = text.substring(0, width);
            }
        } else {
            text = "";//default value is an empty string
        }
        int diff = width - text.length();
        if (diff > 0) {
            for (int i = 0; i < diff; i++) {
                text += " ";
            }
        }
        return text;
    }

    private static String getLocationSignatureLine(){
        // The trailing space separates this line from the date appended after it.
        return "_________________ ";
    }

    public static String getSignatureLine() {
        return "_______________________";
    }

}
