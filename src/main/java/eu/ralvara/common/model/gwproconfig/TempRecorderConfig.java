/*
 * Models the temperature-recorder part of a gateway configuration. It keeps a fixed-length list of
 * configured sensor slots (eight for GW_PRO, six for GW_BASIC, none for other unit types) and
 * separate lists of Bluetooth and 1-Wire sensors reported by the unit's scans. init must run
 * before the lookups that index by slot, because it sets the slot numbers and the list sizes they
 * rely on. setConfigFromOBU first rebuilds the reported lists from scan signals, then parses the
 * numbered sensor parameters into the slots and cross-checks them against those lists. User edits
 * arrive through the applyParamChange overloads, and the change and completeness checks compare
 * slots by index with another instance.
 */
package eu.ralvara.common.model.gwproconfig;

import eu.ralvara.common.helper.BleSignalsHelper;
import eu.ralvara.common.model.GWProParams;
import eu.ralvara.common.model.GWProSignals;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.OBU.OBUType;
import eu.ralvara.common.model.OBUParam;
import eu.ralvara.common.model.OBUSignal;
import eu.ralvara.common.model.gwproconfig.GWProConfigCategories.UserInputFields;
import eu.ralvara.common.model.gwproconfig.TempSensor.Position;
import eu.ralvara.common.model.gwproconfig.TempSensor.SensorType;
import eu.ralvara.common.model.gwproconfig.TempSensor.TempNr;

import java.util.ArrayList;

/**
 * isActivated and mObu come from GWProConfigCategoryBase; isActivated is a Boolean tested by
 * identity against Boolean.TRUE and Boolean.FALSE, so null counts as neither, and autoboxed
 * assignments yield those cached instances.
 */
public class TempRecorderConfig extends GWProConfigCategoryBase {
    /**
     * Maps slot index to channel number, so index i of sensorList belongs to
     * availableTempNumbers[i]; it stays null until init sees a GW_PRO or GW_BASIC unit.
     */
    private TempNr[] availableTempNumbers = null;

    /**
     * Sensors reported by the Bluetooth scan signal, rebuilt by initBtSensorsFromObuSignal and
     * used to match configured sensors by ID or signal name.
     */
    private ArrayList<TempSensor> bt_sensors = new ArrayList<>();
    /**
     * Sensors reported by the 1-Wire scan signal, which is only read for GW_PRO units.
     */
    private ArrayList<TempSensor> ow_sensors = new ArrayList<>();
    /**
     * Configured slots, one per channel number; an empty channel is a null entry rather than a
     * missing one, so indices stay aligned.
     */
    private ArrayList<TempSensor> sensorList = new ArrayList<>();

    /**
     * Returns the live list, so callers that change it change this configuration.
     */
    public ArrayList<TempSensor> getSensorList() {
        return sensorList;
    }

    /**
     * With src the three lists become deep copies of src's lists; without src they are reset and
     * sensorList is filled with empty slots for the unit type. For any other or missing unit type,
     * availableTempNumbers keeps its earlier value and, without src, sensorList stays empty.
     */
    public void init(TempRecorderConfig src, OBU obu) {
        super.init(src, obu);
        OBUType obuType = obu != null ? obu.getType() : null;
        if (obuType == OBU.OBUType.GW_PRO) {
            availableTempNumbers = new TempNr[]{TempNr.TEMP1, TempNr.TEMP2, TempNr.TEMP3, TempNr.TEMP4,
                    TempNr.TEMP5, TempNr.TEMP6, TempNr.TEMP7, TempNr.TEMP8};
        } else if (obuType == OBU.OBUType.GW_BASIC) {
            availableTempNumbers = new TempNr[]{TempNr.TEMP1, TempNr.TEMP2, TempNr.TEMP3, TempNr.TEMP4, TempNr.TEMP5, TempNr.TEMP6};
        }

        // The copied slot list keeps src's length even if it does not match this unit type's
        // channel count.
        if (src != null) {
            // create independent copies
            bt_sensors = getSensorListCopy(src.getBtSensors());
            ow_sensors = getSensorListCopy(src.getOWSensors());
            sensorList = getSensorListCopy(src.getSensorList());
        } else {
            bt_sensors = new ArrayList<>();
            ow_sensors = new ArrayList<>();
            sensorList = new ArrayList<>();

            // initialize sensor-array
            if (obuType == OBUType.GW_PRO) {
                // Null placeholders give the list its full size so later set calls by index work
                // and the parameter loop in initConfiguredSensorsFromObuConfig knows how many
                // slots to read.
                sensorList.add(null);
                sensorList.add(null);
                sensorList.add(null);
                sensorList.add(null);
                sensorList.add(null);
                sensorList.add(null);
                sensorList.add(null);
                sensorList.add(null);
            } else if (obuType == OBUType.GW_BASIC) {
                sensorList.add(null);
                sensorList.add(null);
                sensorList.add(null);
                sensorList.add(null);
                sensorList.add(null);
                sensorList.add(null);
            }
        }
    }

    /**
     * Produces a deep copy of the sensor lists that shares the same mObu.
     */
    public TempRecorderConfig getCopy() {
        TempRecorderConfig copy = new TempRecorderConfig();
        copy.init(this, this.mObu);
        return copy;
    }

    /**
     * A null or empty group name, or either of the two listed groups, clears the category; any
     * other group leaves it untouched. The base values are cleared first, then init(null) rebuilds
     * empty slots for the current unit type.
     */
    public void clearValues(String groupName) {
        if (groupName == null || groupName.length() == 0 ||
                UserInputFields.GROUP_TEMP_REC.toString().equals(groupName) ||
                UserInputFields.GROUP_ALL.toString().equals(groupName)) {
            super.clearValues();
            this.init(null, this.mObu);
        }
    }

    public ArrayList<TempSensor> getBtSensors() {
        return bt_sensors;
    }

    public ArrayList<TempSensor> getOWSensors() {
        return ow_sensors;
    }

    /**
     * Each non-null sensor is copied through getCopy and null placeholders are kept, so slot
     * indices in the copy match the source; a null source yields an empty list.
     */
    private ArrayList<TempSensor> getSensorListCopy(ArrayList<TempSensor> srcList) {
        if (srcList != null) {
            ArrayList<TempSensor> copy = new ArrayList<>(srcList.size());
            for (TempSensor item : srcList) {
                if (item != null) {
                    copy.add(item.getCopy());
                } else {
                    copy.add(null);
                }
            }
            return copy;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Only a slot with a non-empty sensor ID counts; a slot with just a position set does not.
     */
    public boolean isAtLeastOneSensorInUse() {
        if (isActivated == Boolean.TRUE && sensorList != null) {
            // TempRecorder is active
            // checking if at least 1 sensor is configured
            // we count every sensor with an id who is configured in the config object.
            for (TempSensor entry : sensorList) {
                if (entry != null && entry.getSensorID() != null && entry.getSensorID().length() > 0) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isChangeDetectedSubItems(GWProConfigCategoryBase original) {
        // The check runs when the original is TRUE, or when the original is null and this one is
        // TRUE; for example original FALSE with this TRUE skips the comparison and reports no
        // sub-item change.
        if (original.isActivated == Boolean.TRUE ||
                (original.isActivated != Boolean.FALSE && this.isActivated == Boolean.TRUE)) {
            // if one is true the TempRecorder is considered active
            TempRecorderConfig originalTempRec = (TempRecorderConfig)original;
            if (originalTempRec.getSensorList() != null) {
                // comparing Sensor Position and Sensor ID
                int index = 0;
                // Walks the original's slots and looks up this instance's slot at the same index;
                // slots that are null in the original are skipped.
                for (TempSensor originalSensor : originalTempRec.getSensorList()) {
                    if (originalSensor != null) {
                        TempSensor currentSensor = this.getSensorByIndex(index);
                        if (currentSensor == null) {
                            return true;
                        }
                        // The position is compared only when the original has one, so a position
                        // added where the original had none is not reported here.
                        if (originalSensor.getSensorPosition() != null && currentSensor.getSensorPosition() != originalSensor.getSensorPosition()) {
                            return true;
                        }
                        if (originalSensor.getSensorID() != null && !originalSensor.getSensorID().equals(currentSensor.getSensorID())) {
                            return true;
                        }
                    }
                    index++;
                }
            }
        }

        return false;
    }

    @Override
    public boolean isConfigCompleteSubItmes(GWProConfigCategoryBase config) {
        // The category counts as active when config is TRUE, or when config is null and this
        // instance is TRUE; otherwise the configuration is reported as not complete.
        if (config.isActivated != Boolean.TRUE && (config.isActivated != null || isActivated != Boolean.TRUE)) {
            // the TempRecorder is not considered active
            return false;
        }

        boolean atLeastOneSensorActive = false;
        // Iterates over this instance's slot count; getSensorByIndex returns null for indices
        // beyond config's list, so those slots fall back to this instance's values.
        for (int i = 0; i < sensorList.size(); i++) { // round 6 or 8 times
            Position position = null;
            // Starts empty so that a slot with no ID in either instance fails the length check
            // below.
            String id = "";

            TempRecorderConfig subConfigUpdated = (TempRecorderConfig)config;

            TempSensor sensorUpdated = subConfigUpdated.getSensorByIndex(i);
            TempSensor sensorCurrent = this.getSensorByIndex(i);

            // Values from config take priority and this instance's values fill gaps. For example,
            // config slot 0 with KAMMER1 and no ID, and this slot 0 with ID "X", passes; if
            // neither has an ID it returns false.
            if (sensorUpdated != null && sensorUpdated.getSensorPosition() != null) {
                position = sensorUpdated.getSensorPosition();
            } else if (sensorCurrent != null) {
                position = sensorCurrent.getSensorPosition();
            }

            if (position != null && position != Position.NONE) {
                // position was set, so we require an ID
                atLeastOneSensorActive = true;
                if (sensorUpdated != null && sensorUpdated.getSensorID() != null) {
                    id = sensorUpdated.getSensorID();
                } else if (sensorCurrent != null && sensorCurrent.getSensorID() != null) {
                    id = sensorCurrent.getSensorID();
                }
                if (id.length() == 0) {
                    // Now, we must have an ID!!!
                    return false;
                }
            }
        }
        // True only if at least one slot has a position other than NONE and every such slot has an
        // ID.
        return atLeastOneSensorActive;
    }

    /**
     * Returns true only for the category toggle; turning on TPMS_STANDALONE switches the recorder
     * off but still returns false.
     */
    public boolean applyParamChange(String paramKey, String paramValue, TempRecorderConfig oldConfig) {
        if (UserInputFields.GROUP_TEMP_REC.toString().equals(paramKey)) {
            // user selected or deselected the category "Temperature"
            // it must be updated to reflect a change in the isActivated flag
            this.isActivated = "true".equals(paramValue);
            return true;
        } else if (UserInputFields.TPMS_STANDALONE.toString().equals(paramKey) && "true".equals(paramValue)) {
            // TempRecorder must be disabled when TPMS is activated
            this.isActivated = false;
        }

        return false;
    }

    /**
     * paramOption names a TempNr constant; in the ID branch an unknown or null name makes
     * TempNr.valueOf throw, and that exception is not caught here.
     */
    public boolean applyParamChange(String paramKey, String paramValue, String paramOption, TempRecorderConfig oldConfig) {
        if (UserInputFields.TEMP_REC_SENSOR_ID.toString().equals(paramKey)) {
            // Returns null when the channel number is not among this unit's channels, in which
            // case nothing is changed.
            TempSensor sensor = getOrCreateSensorFromTempNr(TempNr.valueOf(paramOption));
            if (sensor != null) {
                sensor.setSensorID(paramValue);
                // The entered ID is looked up in oldConfig's reported Bluetooth sensors, then in
                // its 1-Wire sensors, and the found sensor's signal name, MAC and type are copied
                // in; without a match these fields are cleared and the sensor is marked as not
                // detected.
                TempSensor systemSensor = getSensorByIDInternal(paramValue, oldConfig.getBtSensors());
                if (systemSensor == null) {
                    systemSensor = getSensorByIDInternal(paramValue, oldConfig.getOWSensors());
                }
                if (systemSensor != null) {
                    sensor.setSignalName(systemSensor.getSignalName());
                    sensor.setSensorDetected(true);
                    sensor.setMacAdress(systemSensor.getMacAdress());
                    sensor.setSensorType(systemSensor.getSensorType());
                } else {
                    sensor.setSignalName("");
                    sensor.setSensorDetected(false);
                    sensor.setMacAdress("");
                    sensor.setSensorType(SensorType.NONE);
                }
            }
            // Returns true whenever the key matched, even if no slot was found.
            return true;
        } else if (UserInputFields.TEMP_REC_SENSOR_POS.toString().equals(paramKey)) {
            try {
                // The slot is created before the position is parsed, so an invalid position value
                // can still leave a new empty sensor in the slot; that exception and an invalid
                // channel name are swallowed.
                TempSensor sensor = getOrCreateSensorFromTempNr(TempNr.valueOf(paramOption));
                Position pos = Position.valueOf(paramValue);
                if (sensor != null) {
                    sensor.setSensorPosition(pos);
                }
            } catch (Exception e) {
                // nothing to do
            }
            return true;
        }

        return false;
    }

    /**
     * Returns the TempSensor object currently used with one of the temp channels
     * @param sensorId value to be matched with the sensors
     * @return matching entry or null
     */
    public TempSensor getUsedSensorById(String sensorId) {
        // Null or empty IDs never match; otherwise the first slot in channel order with an equal
        // ID wins.
        if (sensorId != null && sensorId.length() > 0) {
            for (TempSensor entry : sensorList) {
                if (entry != null && sensorId.equals(entry.getSensorID())) {
                    return entry;
                }
            }
        }
        return null;
    }

    public TempNr getTempNrFromIndex(int index) {
        // Out-of-range indices and an uninitialised channel table both give TempNr.NONE; for
        // example index 6 on GW_BASIC, whose table has six entries, gives NONE.
        if (availableTempNumbers == null || availableTempNumbers.length <= index || index < 0) {
            return TempNr.NONE;
        }
        return availableTempNumbers[index];
    }

    public int getSensorIndexFromTempNr(TempNr tempNr) {
        // Linear search over the channel table; -1 means the number is not one of this unit's
        // channels.
        for (int i = 0; i < availableTempNumbers.length; i++) {
            if (tempNr == availableTempNumbers[i]) {
                // we found this temp nr
                return i;
            }
        }
        // temp nr not found!
        return -1;
    }

    public TempSensor getSensorByIndex(int sensorIndex) {
        // Indices outside the list give null, as do empty slots.
        return sensorList != null && sensorIndex >= 0 && sensorIndex < sensorList.size() ? sensorList.get(sensorIndex) : null;
    }

    public TempSensor getSensorByNr(TempNr nr) {
        int sensorIndex = 0;
        if (nr != null) {
            // an unknown nr leaves the index behind the last available temp number
            while (sensorIndex < availableTempNumbers.length && nr != availableTempNumbers[sensorIndex]) {
                sensorIndex++;
            }
            if (sensorIndex >= 0 && sensorIndex < sensorList.size()) {
                TempSensor outVal = sensorList.get(sensorIndex);
                // A slot whose sensor has a null ID is reported as absent, but an empty ID is
                // still returned.
                return outVal != null && outVal.getSensorID() != null ? outVal : null;
            }
        }
        return null;
    }

    /**
     * Uses the same index search as getSensorByNr, but fills an empty slot with a sensor that has
     * only its channel number set and stores it, so later setter calls persist in sensorList.
     */
    private TempSensor getOrCreateSensorFromTempNr(TempNr tempNr) {
        int sensorIndex = 0;
        if (tempNr != null) {
            // an unknown nr leaves the index behind the last available temp number
            while (sensorIndex < availableTempNumbers.length && tempNr != availableTempNumbers[sensorIndex]) {
                sensorIndex++;
            }
            if (sensorIndex >= 0 && sensorIndex < sensorList.size()) {
                TempSensor outVal = sensorList.get(sensorIndex);
                // if there's no current sensor, we need to create
                if (outVal == null) {
                    outVal = new TempSensor(tempNr, null, null, null, null, null, null, null, null, null);
                    sensorList.set(sensorIndex, outVal);
                }
                return outVal;
            }
        }
        return null;
    }

    public boolean supports1WireSensors() {
        // 1-Wire support is tied to the GW_PRO unit type only.
        return (this.mObu != null && mObu.getType() == OBUType.GW_PRO);
    }

    public void setConfigFromOBU(GWProParams obuConfig, GWProSignals obuSignals, boolean useOldParamsIfNotFound, boolean apply1WireSensors) {
        OBUType obuType = mObu != null ? mObu.getType() : null;

        // 1st: we read all detected/available BT sensors from the ObuSignals
        if (obuSignals != null) {
            // Scans are read before the parameters so that setValuesForConfiguredSensor can match
            // configured sensors against current reported lists.
            initBtSensorsFromObuSignal(obuSignals.getSignal("ble_Scan", "ble_Scan"));
            if (obuType == OBUType.GW_PRO) {
                init1WireSensorsFromObuSignal(obuSignals.getSignal("ow_Scan", "ow_Scan"));
            }
        }

        // 2nd. we read/parse the config params and apply them to the TempRecorder config
        if (obuConfig != null) {
            initConfiguredSensorsFromObuConfig(obuConfig, obuType);
        }
    }

    public void initBtSensorsFromObuSignal(OBUSignal sig) {
        // The list is cleared only when the signal has a value; a missing signal keeps the
        // previously reported sensors.
        if (sig != null && sig.getValue() != null) {
            // clean up list
            bt_sensors.clear();
            // read the broadcast ble signal and extract information
            ArrayList<String[]> list = BleSignalsHelper.getBleSensorsFieldsFromBleScan(sig);
            if (list != null && list.size() > 0) {
                for (String[] item : list) {
                    try {
                        // Field 3 holds the sensor type code, and only accepted types are kept;
                        // fields 0 to 2 and 4 go into the new sensor, and any exception, such as a
                        // short field array, skips only that entry.
                        if (isAccteptedBtSensorType(item[3])) {
                            TempSensor s = new TempSensor(null, item[0], item[1], item[2],
                                    SensorType.BLUETOOTH, item[4], null,
                                    null, null, true);
                            this.bt_sensors.add(s);
                        }
                    } catch (Exception e) {
                        // nothing to do...
                    }
                }
            }
        }
    }

    /**
     * Splits the value at semicolons into entries and each entry at commas, ignoring whitespace
     * around the commas; only entries with exactly three parts become 1-Wire sensors. For example
     * "a,b,c;d,e,f" yields two sensors and the loop ends after the second entry with startPos 12
     * past length 11.
     */
    public void init1WireSensorsFromObuSignal(OBUSignal sig) {
        if (sig != null && sig.getValue() != null) {
            // clean up list
            ow_sensors.clear();
            // tokenize the values
            String allSensors = sig.getValue();
            int startPos = 0;
            do {
                int osPos = allSensors.indexOf(";", startPos);
                String sensorInfo;
                if (osPos != -1) {
                    sensorInfo = allSensors.substring(startPos, osPos);
                } else {
                    sensorInfo = allSensors.substring(startPos);
                    // Setting osPos to the length makes startPos step past the end, which ends the
                    // loop after the last entry.
                    osPos = allSensors.length();
                }
                startPos = osPos + 1;
                try {
                    // we read a new element
                    String[] parts = sensorInfo.split("\\s*,\\s*");
                    if (parts != null && parts.length == 3) {
                        TempSensor ts = new TempSensor(null, parts[0], parts[1], parts[2], SensorType.ONEWIRE, null, null,
                                null, null, true);
                        this.ow_sensors.add(ts);
                    }
                } catch (Exception e) {
                    // nothing to do
                }
            } while (startPos < allSensors.length());
        }
    }

    /**
     * GW_PRO uses the alternative parameter set and GW_BASIC the regular one; for other unit types
     * no parameters are read and isActivated ends up false.
     */
    private void initConfiguredSensorsFromObuConfig(GWProParams obuConfig, OBUType obuType) {
        boolean detectedParamExists = false;
        ArrayList<OBUParam> configParams = null;

        // The parameters differ between the OBU types.
        // So we check this here:
        if (obuConfig != null) {
            if (obuType == OBUType.GW_PRO) {
                configParams = obuConfig.getParamsAlt();
            } else if (obuType == OBUType.GW_BASIC) {
                configParams = obuConfig.getParams();
            }
        }

        boolean atLeastOneFwSensorConfigured = false;
        if (configParams != null && configParams.size() > 0) {
            // 1st we check if the FW configured to detect temp sensors at all
            // this parameter is only checked for GW_PRO
            if (obuType == OBUType.GW_PRO) {
                OBUParam tempRecActiveParam = obuConfig.getParam("p_TempRecEnabled", configParams);
                // Only the exact value "1" counts as enabled.
                if (tempRecActiveParam != null && tempRecActiveParam.getValue() != null && "1".equals(tempRecActiveParam.getValue())) {
                    detectedParamExists = true;
                }
            }

            // 2nd we try to read the configured temp sensors from the FW
            String searchPattern = (obuType == OBUType.GW_BASIC ? "p_TempSensor" : "p_TempRecTempSensor");
            int paramEnd = sensorList != null ? sensorList.size() : 0;
            for (int paramNr = 1; paramNr <= paramEnd; paramNr++) {
                String paramKey = searchPattern + paramNr;
                OBUParam param = obuConfig.getParam(paramKey, configParams);
                try {
                    // A missing parameter or value passes null, which resets the slot to an
                    // unconfigured sensor.
                    String[] paramFields = param != null && param.getValue() != null ? splitTempParamString(param.getValue()) : null;
                    // we set all corresponding values for this temperature entry
                    boolean valuesSet = setValuesForConfiguredSensor(paramFields, paramNr, obuType);
                    if (valuesSet) {
                        atLeastOneFwSensorConfigured = true;
                    }
                } catch (Exception e) {
                    // we set all corresponding values to empty values
                    if (setValuesForConfiguredSensor(null, paramNr, obuType)) {
                        atLeastOneFwSensorConfigured = true;
                    }
                }
            }
        }
        // Replaces any previous activation state; either the enabled flag or one configured slot
        // turns the category on.
        this.isActivated = detectedParamExists || atLeastOneFwSensorConfigured;
    }

    private String[] splitTempParamString(String tempCfgParamValue) {
        // max 6 Parts: Name,MAC,Typ,ID,Kalibrierdatum,Korrekturwert
        return tempCfgParamValue.split(",", 6);
    }

    private boolean setValuesForConfiguredSensor(String[] sensorValues, int paramNr, OBUType obuType) {
        // we set all corresponding values for this temperature entry
        TempSensor sensor = sensorList.get(paramNr - 1);
        if (sensor == null) {
            // if there's no sensor yet, we create a new one
            sensor = new TempSensor(availableTempNumbers[paramNr - 1], null, null, null, null, null, null, null, null, null);
            sensorList.set(paramNr - 1, sensor);
        }

        // The entry is treated as unconfigured when there are fewer than four fields, the name or
        // MAC is empty or "NONE", or the type is neither "1Wire" nor "BLE"; the signal name is
        // left as it was in this branch.
        if (sensorValues == null || sensorValues.length < 4 ||
                sensorValues[0] == null || sensorValues[0].length() == 0 ||
                "NONE".equals(sensorValues[0]) ||
                sensorValues[1] == null || sensorValues[1].length() == 0 ||
                "NONE".equals(sensorValues[1]) ||
                getSensorType(sensorValues[2]) == SensorType.NONE) {
            // Name/MAC/Type is missing or invalid, so we have to set the ID to nothing
            sensor.setSensorID("");
            sensor.setMacAdress("");
            sensor.setSensorType(SensorType.NONE);
            // A position in field 3 is still kept, so "ABC_Kammer2" with an invalid type gives
            // KAMMER2 and the slot still counts as configured.
            Position pos = sensorValues != null && sensorValues.length > 3 && sensorValues[3] != null ? getSensorPositionFromConfigParamValue(sensorValues[3]) : Position.NONE;
            sensor.setSensorPosition(pos);
            sensor.setCalibrationTime("");
            sensor.setSensorCalibration("");
            // returns true when configured, false when no temp sensor is configured for the FW
            return pos != Position.NONE;
        } else {
            // Name/MAC/Type is valid, so the sensor seems to be actually configured.
            sensor.setSensorID(sensorValues[3] != null ? getSensorIdFromConfigParamValue(sensorValues[3]) : null);
            sensor.setSignalName(sensorValues[0]);
            sensor.setMacAdress(sensorValues[1] != null && sensorValues[1].length() > 0 ? sensorValues[1] : "NONE");
            sensor.setSensorType(sensorValues[2] != null ? getSensorType(sensorValues[2]) : SensorType.NONE);
            sensor.setSensorPosition(sensorValues[3] != null ? getSensorPositionFromConfigParamValue(sensorValues[3]) : Position.NONE);
            if (obuType == OBUType.GW_PRO) {
                // is needed for FW Pro
                sensor.setCalibrationTime(sensorValues.length > 4 && sensorValues[4] != null ? sensorValues[4] : "");
                sensor.setSensorCalibration(sensorValues.length > 5 && sensorValues[5] != null ? sensorValues[5] : "");
            } else {
                sensor.setCalibrationTime("");
                sensor.setSensorCalibration("");
            }

            // now we try to verify this status with the reported SensorValues
            TempSensor reportedSensor = getSensorBySignalInternal(sensor.getSignalName(), this.getBtSensors());
            if (reportedSensor == null) {
                reportedSensor = getSensorBySignalInternal(sensor.getSignalName(), this.getOWSensors());
            }
            if (reportedSensor != null) {
                if (sensor.getSensorID() == null) {
                    // If the ID is missing from the config, we add it from the signal
                    sensor.setSensorID(reportedSensor.getSensorID());
                }
                sensor.setSignalStrength(reportedSensor.getSignalStrength());
                sensor.setSensorDetected(true);
            } else {
                // If the ID is missing from the config, we add the MAC to ensure to keep the
                // assignement to this sensor, when we may write a new config ob OBU
                if (sensor.getSensorID() == null) {
                    // For example MAC "AA" with no ID and no reported sensor gives the ID
                    // "MAC:AA".
                    sensor.setSensorID("MAC:" + sensor.getMacAdress());
                }
                sensor.setSensorDetected(false);
            }
            // returns true when configured, false when no temp sensor is configured for the FW
            return true;
        }
    }

    /**
     * Case-sensitive: "1Wire" maps to ONEWIRE, "BLE" to BLUETOOTH, and anything else or null to
     * NONE.
     */
    private TempSensor.SensorType getSensorType(String value) {
        SensorType output = TempSensor.SensorType.NONE;
        if (value != null) {
            if (value.equals("1Wire")) {
                output = TempSensor.SensorType.ONEWIRE;
            } else if (value.equals("BLE")) {
                output = TempSensor.SensorType.BLUETOOTH;
            }
        }
        return output;
    }

    /**
     * Returns the text before the last underscore, for example "A_B_Kammer1" gives "A_B"; a
     * leading underscore gives an empty string and no underscore gives null.
     */
    private String getSensorIdFromConfigParamValue(String configValue) {
        if (configValue != null) {
            int underScore_pos = configValue.lastIndexOf("_");
            if (underScore_pos >= 0 && underScore_pos < configValue.length()) {
                return configValue.substring(0, underScore_pos);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    private TempSensor.Position getSensorPositionFromConfigParamValue(String configValue) {
        if (configValue != null) {
            int underScore_pos = configValue.lastIndexOf("_");
            // Takes the text after the last underscore; if there is none, or the underscore is the
            // last character, the whole value is compared instead.
            if (underScore_pos >= 0 && underScore_pos + 1 < configValue.length()) {
                configValue = configValue.substring(underScore_pos + 1);
            }
        }

        Position pos = TempSensor.Position.NONE;
        if (configValue != null) {
            // Only "Kammer1" to "Kammer6" map to a position; for example "X_Kammer7" gives NONE.
            if (configValue.equals("Kammer1")) {
                pos = TempSensor.Position.KAMMER1;
            } else if (configValue.equals("Kammer2")) {
                pos = TempSensor.Position.KAMMER2;
            } else if (configValue.equals("Kammer3")) {
                pos = TempSensor.Position.KAMMER3;
            } else if (configValue.equals("Kammer4")) {
                pos = TempSensor.Position.KAMMER4;
            } else if (configValue.equals("Kammer5")) {
                pos = TempSensor.Position.KAMMER5;
            } else if (configValue.equals("Kammer6")) {
                pos = TempSensor.Position.KAMMER6;
            }
        }
        return pos;
    }

    /**
     * Accepts the type codes "T", "RHT" and "TEN"; null is not accepted.
     */
    public boolean isAccteptedBtSensorType(String item) {
        return (item != null && "T".equals(item)) || "RHT".equals(item) || "TEN".equals(item);
    }

    /**
     * Returns the first sensor in list order whose ID equals the given one, or null when there is
     * no match or the ID or list is missing.
     */
    private TempSensor getSensorByIDInternal(String id, ArrayList<TempSensor> lst) {
        if (id != null && lst != null && lst.size() > 0) {
            for (TempSensor s : lst) {
                if (s != null && s.getSensorID().equals(id)) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first sensor in list order with an equal signal name, or null.
     */
    private TempSensor getSensorBySignalInternal(String signal, ArrayList<TempSensor> lst) {
        if (signal != null && lst != null && lst.size() > 0) {
            for (TempSensor s : lst) {
                if (s != null && s.getSignalName().equals(signal)) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first sensor in list order with an equal MAC address, or null.
     */
    private TempSensor getSensorByMacInternal(String mac, ArrayList<TempSensor> lst) {
        if (mac != null && lst != null && lst.size() > 0) {
            for (TempSensor s : lst) {
                if (s != null && s.getMacAdress().equals(mac)) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Always true; the reported sensor lists can only be filled from the scan signals.
     */
    @Override
    public boolean requiresSignalUpdates() {
        return true;
    }
}
