/*
 * Builds a plain-text temperature-log report and sends it over Bluetooth to a Zebra printer on a
 * background thread. print starts a thread that first stores the entries, sensor selection,
 * configs, device and serial number in static fields through setValues. The same thread then
 * builds the text with getPrintText and hands it to GenericZebraPrintHelper.connectAndPrint. Every
 * getter reads those shared static fields, so setValues must run before getPrintText or any of its
 * parts, and whichever call ran setValues last decides what gets printed. The report has a header,
 * a time/temperature table with event and config-change lines, the print date, the place, and two
 * signature blocks.
 */
package eu.ralvara.app.helper;

import android.content.Context;

import com.torlerel.rt.core.util.StringUtils;
import com.zendazo.lib_zebra_printer.GenericZebraPrintHelper;

import eu.ralvara.app.R;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.connect.TempLogConfig;
import eu.ralvara.common.model.connect.TempLogEntry;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TemperatureLogBlePrinterHelper  {
    /**
     * The shared formatters serve different parts: sdfDateAndTime for the log period and the print
     * date, sdfDateShort for the per-day headers in the table, and sdfTimeShort for each row's
     * time.
     */
    static SimpleDateFormat sdfDateAndTime = new SimpleDateFormat("dd.MM.yy HH:mm");
    static SimpleDateFormat sdfDateShort = new SimpleDateFormat("dd.MM");
    static SimpleDateFormat sdfTimeShort = new SimpleDateFormat("HH:mm");
    /**
     * The separate positive and negative subpatterns force an explicit sign and one decimal, so 5
     * prints as "+5.0" and -18 as "-18.0".
     */
    private final static DecimalFormat decfTemperatures = new DecimalFormat("+0.0;-0.0");
    // Attributes
    static String mConnectedSerialNumber;
    /**
     * Entries are read in list order; the first and last elements are taken as the start and end
     * of the log.
     */
    static ArrayList<TempLogEntry> mFilteredEntries;
    static ArrayList<TempLogConfig> mConfigs;
    /**
     * Index i stands for sensor T(i+1); its length sets how many sensor columns are considered. It
     * is read without a null check whenever configs or entries are present.
     */
    static boolean[] mSensorsSelected;
    /**
     * Fallback source for the serial number and licence plate when the explicit values are empty.
     */
    static FleetDev mConnectedDevice;

    /**
     * Only stores references into the static fields; every later getter depends on these values.
     */
    public static void setValues(ArrayList<TempLogEntry> filteredEntries, boolean[] sensorsSelected, ArrayList<TempLogConfig> configs, FleetDev connectedDevice, String connectedSerialNumber) {
        mFilteredEntries = filteredEntries;
        mSensorsSelected = sensorsSelected;
        mConfigs = configs;
        mConnectedDevice = connectedDevice;
        mConnectedSerialNumber = connectedSerialNumber;
    }

    /**
     * Returns at once; the caller gets no result or error from the printing thread.
     */
    public static void print(String printerBtAddress, Context context, ArrayList<TempLogEntry> filteredEntries, boolean[] sensorsSelected, ArrayList<TempLogConfig> configs, FleetDev connectedDevice, String connectedSerialNumber) {
        // Print
        Runnable printRunnable = new Runnable() {
            @Override
            public void run() {
                // The state is set inside run, on the printing thread, right before the text is
                // built from it.
                setValues(filteredEntries, sensorsSelected, configs, connectedDevice, connectedSerialNumber);
                GenericZebraPrintHelper.connectAndPrint(printerBtAddress, getPrintText(context));
            }
        };
        // Start Thread
        Thread printThread = new Thread(printRunnable);
        printThread.start();
    }

    /**
     * A null context gives an empty string. Otherwise sections are joined with CRLF, the location
     * line and the print date share one line, and the text ends with a form feed.
     */
    public static String getPrintText(Context mContext) {
        if (mContext == null)
            return "";

        // Build print string
        return
                mContext.getResources().getString(R.string.temperature_log) + "\r\n\r\n" +
                        getSerialNumber(mContext) + "\r\n" +
                        getInitialConfigID(mContext) + "\r\n" +
                        getLicencePlateString(mContext, 0) + "\r\n" +
                        getSensorIDs(mContext, null) + "\r\n" +
                        getLogDuration() + "\r\n\r\n" +
                        getTempValues(mContext) + "\r\n\r\n" +
                        getHintText(mContext) + "\r\n\r\n\r\n" +
                        getLocationSignatureLine() + getDateAndTime() + "\r\n" +
                        mContext.getResources().getString(R.string.gw_pro_calibration_place) + "\r\n\r\n\r\n\r\n" +
                        getSignatureLine() + "\r\n" +
                        getSignatureLabel(mContext, 1) + "\r\n\r\n\r\n\r\n" +
                        getSignatureLine() + "\r\n" +
                        getSignatureLabel(mContext, 2) + "\r\n\r\n\r\n\f";
    }


    /**
     * Order of preference: the explicit serial number, then the device's serial number, else "--".
     */
    public static String getSerialNumber(Context mContext) {
        String serialNumber;

        // Try to get Serial-Number from... 
        // - the given serial number
        if (!StringUtils.isEmpty(mConnectedSerialNumber)) {
            serialNumber = mConnectedSerialNumber;

        // - the connected device
        } else if (mConnectedDevice != null && !StringUtils.isEmpty(mConnectedDevice.getSerialno())) {
            serialNumber = mConnectedDevice.getSerialno();

        } else {
            serialNumber = "--";
        }
        return mContext.getResources().getString(R.string.connect_sn) + ": " + serialNumber;
    }

    /**
     * Uses the config's plate unless it is empty or "n.a."; a negative or out-of-range index, such
     * as -1 from an unmatched config id, falls through to the device's plate, then its asset name,
     * else "--". The result is never null.
     */
    public static String getLicencePlate(int mConfigIdx) {
        // Get licence-plate
        String licencePlate = "--";
        if (mConfigs != null && mConfigIdx >= 0 && mConfigs.size() > mConfigIdx && !StringUtils.isEmpty(mConfigs.get(mConfigIdx).getLicPlate()) &&
                !mConfigs.get(mConfigIdx).getLicPlate().equals("n.a.")) {
            licencePlate = mConfigs.get(mConfigIdx).getLicPlate();
        } else {
            if (mConnectedDevice != null) {
                if (!StringUtils.isEmpty(mConnectedDevice.getLicplate()))
                    licencePlate = mConnectedDevice.getLicplate();
                else if (!StringUtils.isEmpty(mConnectedDevice.getAssetName()))
                    licencePlate = mConnectedDevice.getAssetName();
            }
        }
        return licencePlate;
    }

    /**
     * The Integer index is unboxed when passed to getLicencePlate, so a null here would throw; the
     * callers pass 0 or an int.
     */
    public static String getLicencePlateString(Context context, Integer configIdx) {
        return context.getResources().getString(R.string.gw_pro_install_vehicle) + ": " + getLicencePlate(configIdx);
    }

    /**
     * Timestamps are in seconds and are multiplied by 1000 for Date. A null or empty list gives an
     * empty string.
     */
    public static String getLogDuration() {
        Date mStartTime, mEndTime;
        String logPeriod = "";

        // Check if filtered entries available
        if (mFilteredEntries != null && mFilteredEntries.size() > 0) {
            // Get first timestamp
            mStartTime = new Date(Long.valueOf(mFilteredEntries.get(0).getTimestamp()) * 1000);
            logPeriod = sdfDateAndTime.format(mStartTime) + " - ";

            // Get last timestamp
            mEndTime = new Date(Long.valueOf(mFilteredEntries.get(mFilteredEntries.size()-1).getTimestamp()) * 1000);
            logPeriod += sdfDateAndTime.format(mEndTime);
        }

        return logPeriod;
    }

    /**
     * Takes the id of the first config, or "---" when there is none.
     */
    public static String getInitialConfigID(Context context) {
        String configId = "---";
        if (mConfigs != null && mConfigs.size() > 0) {
            configId = String.valueOf(mConfigs.get(0).getId());
        }
        return context.getResources().getString(R.string.connect_temp_log_init_config_id) + ": " + configId;
    }

    /**
     * A null configId selects the first config, and an unmatched id gives index -1 and an empty
     * result. Each selected sensor with a non-null id adds a line such as "Sensor T3: <id>" ending
     * in CRLF, so a non-empty result already ends with a line break.
     */
    public static String getSensorIDs(Context mContext, Integer configId) {
        // Get index of config for matching sensor-id
        int configIdx = getConfigIdxFromId(configId);

        String sensorIdString = "";
        // Check if config available
        if (mConfigs != null && mConfigs.size() > configIdx && configIdx >= 0) {
            for (int i=0; i<mSensorsSelected.length; i++) {
                if (mSensorsSelected[i]) {
                    String sensorId = mConfigs.get(configIdx).getSensorId(i);
                    if (sensorId != null) {
                        sensorIdString += mContext.getResources().getString(R.string.connect_label_sensor) + " T" + (i+1) + ": " + sensorId + "\r\n";
                    }
                }
            }
        }
        return sensorIdString;
    }

    /**
     * Linear search in which the first matching id wins. Null entries are skipped but still
     * advance the index, so for configs with ids [7, null, 9] and configId 9 the result is 2.
     * Returns -1 when there are no configs or no match.
     */
    public static int getConfigIdxFromId(Integer configId) {
        int configIdx = -1;
        if (mConfigs != null && mConfigs.size() > 0) {
            if(configId == null) {
                configIdx = 0;
            } else {
                // Find matching config
                int i = 0;
                for(TempLogConfig config: mConfigs) {
                    if(config != null && config.getId() == configId.intValue()) {
                        configIdx = i;
                        break;
                    }
                    i++;
                }
            }
        }
        return configIdx;
    }

    /**
     * Pads up to the cell width and adds nothing when the content is as long or longer: width 7
     * with "+5.0" (length 4) gives 3 spaces.
     */
    public static String getFillerSpaces(int cellwidth, int contentLengt) {
        String fillerSpaces = "";
        if (cellwidth - contentLengt > 0) {
            for (int i=0; i<cellwidth - contentLengt; i++) {
                fillerSpaces += " ";
            }
        }
        return fillerSpaces;
    }

    /**
     * Builds two layouts side by side. tempValues is a one-line-per-record table with a column
     * header and day headers; tempValues2Row puts each sensor on its own line. The return picks
     * one of them at the end.
     */
    public static String getTempValues(Context mContext) {
        String tempValues = mContext.getResources().getString(R.string.temp_label_time) + "  ";
        String tempValues2Row = "";
        String checkDateString = "";

        // Get Licence-plate
        String licencePlate = getLicencePlate(0);
        // Stays null until the first temperature record with values, so that record never triggers
        // a config-change block.
        Integer checkConfigId = null;
        int selectedCount=0;

        Boolean firstRow = true;
        String tempString;
        // Check if records available
        if (mFilteredEntries != null && mFilteredEntries.size() > 0) {
            // Build headline (single row output only)
            for (int i=0; i<mSensorsSelected.length; i++) {
                if (mSensorsSelected[i]) {
                    tempValues += "  T" + (i+1) + "   ";
                    selectedCount++;
                }
            }
            tempValues += "\r\n";

            // Add values
            for (int tableRowIdx=0; tableRowIdx<mFilteredEntries.size(); tableRowIdx++) {
                TempLogEntry record = mFilteredEntries.get(tableRowIdx);
                // Check if record available
                if (record != null) {
                    // Create date
                    Date recordDate = new Date(record.getTimestamp() * 1000);
                    String recordDateString = sdfDateShort.format(recordDate);
                    // Write date (single row output only)
                    if (!recordDateString.equals(checkDateString)) {
                        // A day header is written only when the day changes, and every header
                        // except the first is preceded by a blank line.
                        tempValues += (firstRow ? "" : "\r\n") + recordDateString + "\r\n";
                        checkDateString = recordDateString;
                        firstRow = false;
                    }

                    // Write time
                    if (record.getTimestamp() != 0) {
                        tempString = sdfTimeShort.format(new Date(record.getTimestamp() * 1000)) + "  ";
                        tempValues += tempString;
                        tempValues2Row += tempString;
                    } else {
                        tempString = "--     ";
                        tempValues += tempString;
                        tempValues2Row += tempString;
                    }

                    // Check if temp-rec
                    if (record.getEntryType() == TempLogEntry.TempLogEntryType.TEMPREC) {
                        // Check if values and states available
                        if (record.getValues() != null && record.getStates() != null) {
                            int sensorIdx;
                            String tempValue;
                            boolean firstSensor = true;
                            // Get config-id for temperature-record
                            int recordConfigId = record.getConfigId();
                            // Get Licence-plate
                            String newLicencePlate = getLicencePlate(getConfigIdxFromId(recordConfigId));
                            // Check if config has changed
                            if (checkConfigId != null && checkConfigId != recordConfigId) {
                                String configChangeString = mContext.getResources().getString(R.string.connect_new_config_id_pdf) + " " + recordConfigId + "\r\n";
                                configChangeString += printLicPlateIfChanged(mContext, licencePlate, newLicencePlate, recordConfigId);
                                configChangeString += getSensorIDs(mContext, recordConfigId) + "\r\n" +
                                        sdfTimeShort.format(new Date(record.getTimestamp() * 1000)) + "  ";
                                tempValues += configChangeString;
                                tempValues2Row += configChangeString;
                                licencePlate = newLicencePlate;
                            }
                            checkConfigId = recordConfigId;

                            // Add all sensor-values
                            for (sensorIdx=0; sensorIdx<mSensorsSelected.length; sensorIdx++) {
                                if (mSensorsSelected[sensorIdx]) {
                                    // Check if value available
                                    if (record.getValues().length > sensorIdx && record.getStates().length > sensorIdx && record.getStates()[sensorIdx] == 1) {
                                        tempValue = decfTemperatures.format(((double)record.getValues()[sensorIdx] / 10) - 60);
                                        // Pad value to a 7 char cell
                                        tempValues += tempValue + getFillerSpaces(7, tempValue.length());
                                        // 2 row output (> 3 sensors selected)
                                        String sensorNumber = (firstSensor ? "T" : "       T") + (sensorIdx+1) + ":  ";
                                        tempValues2Row += sensorNumber + tempValue + "\r\n";
                                    } else {
                                        tempValues += "--     ";
                                        // 2 rows
                                        String sensorNumber = (firstSensor ? "T" : "       T") + (sensorIdx+1) + ":  ";
                                        tempValues2Row += sensorNumber + "--\r\n";
                                    }
                                    firstSensor = false;
                                }
                            }
                        } else {
                            // Add all sensor-values
                            String tempString2Row;
                            boolean firstSensor = true;
                            for (int sensorIdx2=0; sensorIdx2<mSensorsSelected.length; sensorIdx2++) {
                                if (mSensorsSelected[sensorIdx2]) {
                                    // Add value padded to a 7 char cell
                                    tempValues += "--"  + getFillerSpaces(7, 2);
                                    // 2 row output (> 3 sensors selected)
                                    String sensorNumber = (firstSensor ? "T" : "       T") + (sensorIdx2+1) + ":  ";
                                    tempString2Row = sensorNumber + "--\r\n";
                                    tempValues2Row += tempString2Row;
                                    firstSensor = false;
                                }
                            }
                        }
                    } else if (record.getEntryType() == TempLogEntry.TempLogEntryType.EVENT) {
                        // Event
                        String valueErrorState = "";
                        // Event code 2 picks one of three strings depending on event state 2, 3 or
                        // any other value, code 1 picks a single fixed string, and any other code
                        // gets the generic data error text.
                        if(record.getEventCode() == 2) {
                            if(record.getEventState() == 2) {
                                valueErrorState += mContext.getResources().getString(R.string.cfc_templog_ignoff);
                            } else if(record.getEventState() == 3) {
                                valueErrorState += mContext.getResources().getString(R.string.cfc_templog_ignon);
                            } else {
                                valueErrorState += mContext.getResources().getString(R.string.cfc_templog_ignerror);
                            }
                        } else if(record.getEventCode() == 1) {
                            valueErrorState += mContext.getResources().getString(R.string.cfc_templog_timeerror);
                        } else {
                            valueErrorState += mContext.getResources().getString(R.string.connect_gen_data_error);
                        }

                        tempValues += valueErrorState;
                        tempValues2Row += valueErrorState;
                    } else {
                        // Generic data error
                        tempValues += mContext.getResources().getString(R.string.connect_gen_data_error);
                        tempValues2Row += mContext.getResources().getString(R.string.connect_gen_data_error);
                    }

                    // Add line-feed
                    tempValues += "\r\n";
                    tempValues2Row += "\r\n";
                }
            }
        }
        // More than three selected sensors switch to the two-row layout, which drops the column
        // header and the day headers.
        return (selectedCount > 3 ?  tempValues2Row : tempValues);
    }

    private static String printLicPlateIfChanged(Context context, String oldLicPlate, String newLicPlate, Integer recordConfigId) {
        String returnString="";
        // oldLicPlate is never null here because getLicencePlate never returns null. The plate
        // line is built again from the config id, so it shows the same value as newLicPlate.
        if(!oldLicPlate.equals(newLicPlate) && (newLicPlate != null && newLicPlate.length()>0)) {
            returnString = getLicencePlateString(context, getConfigIdxFromId(recordConfigId)) + "\r\n";
        }
        return returnString;
    }

    private static String getHintText(Context mContext) {
        return mContext.getResources().getString(R.string.temp_log_temp) + ": " + mContext.getResources().getString(R.string.templog_temp_unit_hint);
    }

    public static String getDateAndTime() {
        Date currDate = new Date();
        // Uses the time at which the text is built, not any time taken from the log.
        return sdfDateAndTime.format(currDate);
    }

    public static String getSignatureLabel(Context mContext, int number) {
        // Any number other than 1 gives the second label.
        if (number == 1) {
            return  mContext.getResources().getString(R.string.connect_signature_supplier);
        } else {
            return mContext.getResources().getString(R.string.connect_signature_recipient); }
    }

    private static String getLocationSignatureLine() {
        // The short line is followed directly by the print date on the same line, with the place
        // label printed below it.
        return "_________________ ";
    }

    public static String getSignatureLine() {
        return "_______________________________";
    }


}
