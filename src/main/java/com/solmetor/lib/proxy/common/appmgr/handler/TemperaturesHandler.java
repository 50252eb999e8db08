/*
 * Builds Temperatures results for display from the data manager's "int_temperatures" list signal,
 * which a REST remote-request macro fetches with a JSON reply parser attached. queryTemperatures
 * and getNumTemperatureAssets each reapply the request interval and call update on the macro
 * before reading that signal. createTemperaturesDataFromList turns each temp_asset_N sublist into
 * a TemperatureAsset, merges in local truck sensor signals and BLE-found gateway devices, then
 * attaches temperature ranges and alarm flags. The two static flags set by configure are shared by
 * all instances and gate those merges. invalidateTrailerData prunes or invalidates the same signal
 * on a trailer or truck change, and driver actions are forwarded to the range and alarm
 * components.
 */
package com.solmetor.lib.proxy.common.appmgr.handler;

import android.text.TextUtils;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.android.util.RestRequest;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.Runtime;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.remoterequest.JsonToSignalParserTemperatures;
import com.solmetor.lib.proxy.common.remoterequest.RemoteRequestMacroRest;
import com.solmetor.lib.proxy.common.tccalarms.ITccAlarmMgr;
import com.solmetor.lib.proxy.common.temperatureranges.ITemperatureRanges;
import com.zendazo.lib_devmgr.fleetdevmgr.IFleetDevMgr;

import eu.ralvara.common.model.AssetTccAlarms;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.FleetDev;
import eu.ralvara.common.model.OBU;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.TemperatureRange;
import eu.ralvara.common.model.TemperatureSensor;
import eu.ralvara.common.model.Temperatures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class TemperaturesHandler implements IQueryTemperatures {
    private static final String TAG = "TemperaturesHandler";

    /**
     * Static, so a configure call on any instance changes the behaviour of the static helpers
     * applyLocalTemperatureData and applyLocalBleSearchData for every caller, including direct
     * callers of createTemperaturesDataFromList.
     */
    private static boolean mUseLocalTemperatureDataEnabled =  false;
    private static boolean mIsBleDataConnectionEnabled =  false;
    private final RemoteRequestMacroRest mRemoteReqTemper;
    /**
     * Reapplied to the macro on every query and count call, so this value is the interval in force
     * whenever data is read.
     */
    private final int mRequestInterval;

    /**
     * Checked exception declared by queryTemperatures; the shown code creates and throws none, so
     * callers handle it only because of the signature.
     */
    public static class QueryFailedException extends Exception {
        public QueryFailedException() {
            super();
        }

        public QueryFailedException(String message) {
            super(message);
        }
    }

    public TemperaturesHandler(int requestInterval) {
        mRequestInterval = requestInterval;

        // Setup temperatures remote request macro
        JsonToSignalParserTemperatures tempJsonParser = new JsonToSignalParserTemperatures();
        // Request parameters are fmt=DP plus a comma-joined whitelist taken from the same parser
        // instance that is registered on the macro below, so the requested fields and the parsed
        // fields come from one source.
        String strParamsTemperatures = "?fmt=DP&whitelist=" + TextUtils.join(",", tempJsonParser.getWhitelistEntries(false));
        // The macro is named "TEMP" and wraps a REST request named "ReqTemp" against the assets
        // latestData endpoint with the parameters built above.
        mRemoteReqTemper = new RemoteRequestMacroRest("TEMP", new RestRequest("ReqTemp", "/REST/v1/assets/latestData/" + strParamsTemperatures));
        mRemoteReqTemper.addReplyParser(tempJsonParser);

    }

    /**
     * Writes the static flags: isLocalTemperatureData enables merging the twelve local sensor
     * signals and the local config count, isBleDataConnection enables appending BLE-found devices.
     */
    public void configure(boolean isLocalTemperatureData, boolean isBleDataConnection) {
        mUseLocalTemperatureDataEnabled = isLocalTemperatureData;
        mIsBleDataConnectionEnabled = isBleDataConnection;
    }
    /**
     * Forwards the timer tick to the remote request macro; timing of the requests is left to the
     * macro.
     */
    public void onTimer() {
        mRemoteReqTemper.onTimer();
    }

    /**
     * Two paths. When the signal is valid and the truck has not changed, the asset whose
     * asset_name equals strOldTrailerUniqueId and every asset after it are removed, and the list
     * is written back or invalidated if nothing remains. Otherwise the whole signal is
     * invalidated, and on a truck change the twelve local sensor signals are invalidated too. A
     * null old id removes nothing, so a non-empty list is written back unchanged.
     */
    public void invalidateTrailerData(String strOldTrailerUniqueId, boolean bTruckChange) {
        Trace.d(TAG, "invalidateTrailerData strOldTrailerUniqueId:" + strOldTrailerUniqueId + " truckChange:" + bTruckChange);
        IDataMgr dm = (IDataMgr)Runtime.getComponent("DataMgr");
        if (dm != null) {
            String slotName = "int_temperatures";
            Signal sig = dm.getSignal(slotName);
            int i;
            int newArraySize = 0;
            if (sig.getStatus() == SignalStatus.VALID && !bTruckChange) {
                // Need to remove the trailer temperature info from the list.
                FvDataList currentTempValues = (FvDataList) sig.getValue();
                // Counts only asset entries: a list holding signal_state, temp_asset_0 and
                // temp_asset_1 reports 3 items, giving nNumItems 2. A null list leaves 0, so the
                // loop is skipped and the signal is invalidated below.
                int nNumItems = 0;
                if (currentTempValues != null) {
                    nNumItems = currentTempValues.getNumItems();
                    FvDataString strState = (FvDataString) currentTempValues.getItem("signal_state");
                    if (strState != null) {
                        nNumItems--;
                    }
                }
                newArraySize = nNumItems;
                // Once the old trailer is found, it and all following assets are removed
                boolean bTemperatureAssetFound = false;
                // Entries are looked up by name, so removing one does not shift the later lookups.
                // Example: assets 0, 1, 2 with the old trailer at 1 removes 1 and 2, leaving
                // newArraySize 1 and a list of asset 0 plus signal_state.
                for (i = 0; i < nNumItems; i++) {
                    String assetSignalName = String.format("temp_asset_%d", i);
                    FvDataList fdlAsset = (FvDataList) currentTempValues.getItem(assetSignalName);
                    if (fdlAsset != null) {
                        String strAssetName;
                        if (bTemperatureAssetFound == false) {
                            strAssetName = fdlAsset.getValueAsString("asset_name", null);
                            if (strOldTrailerUniqueId != null) {
                                // If we know only the old trailer Id.
                                if (strOldTrailerUniqueId.equals(strAssetName)) {
                                    bTemperatureAssetFound = true;
                                }
                            }
                        }
                        if (bTemperatureAssetFound == true) {
                            currentTempValues.removeItem(fdlAsset);
                            newArraySize--;
                        }
                    }
                }
                // Any assets left in the array?
                if (newArraySize > 0) {
                    // Writes the pruned list object back to the data manager; a signal_state
                    // entry, if present, is kept in it.
                    dm.setSignals(currentTempValues, "invalidateTrailerData");
                } else {
                    // No assets left in array, invalidate complete list
                    dm.setSignalStatusInvalid(slotName, "invalidateTemperatureData");
                }
            } else {
                // Invalidate temperature signal now
                dm.setSignalStatusInvalid(slotName, "invalidateTemperatureData");
                // Sensors 1 to 6 of both local configs, int_ValueTemperatureSensorN and
                // int_ValueTemperatureSensN_2, belong to the truck and are cleared along with the
                // list.
                if (bTruckChange) {
                    // We should invalidate the local temperature signals as well
                    for (i = 1; i <= 6; i++) {
                        String tempSensorSigSlot = String.format("int_ValueTemperatureSensor%d", i);
                        dm.setSignalStatusInvalid(tempSensorSigSlot, "invalidateTemperatureData");
                        tempSensorSigSlot = String.format("int_ValueTemperatureSens%d_2", i);
                        dm.setSignalStatusInvalid(tempSensorSigSlot, "invalidateTemperatureData");
                    }

                }
            }
        }
    }

    @Override
    public Temperatures queryTemperatures(Integer assetIndex) throws QueryFailedException {
        mRemoteReqTemper.setRequestInterval(mRequestInterval);
        mRemoteReqTemper.update(null);
        IDataMgr dm = (IDataMgr)Runtime.getComponent("DataMgr");
        if (dm == null) {
            return createDataFailureTemperatures();
        }

        return createTemperaturesDataFromSignal(dm.getSignal("int_temperatures"), assetIndex);
    }
    /**
     * Number of assets the display should show: remote list entries, excluding signal_state, plus
     * one per available local config, minus remote entries already marked local whose reader index
     * matches an available config. Reader index and state strings go through Integer.valueOf, so
     * non-numeric text throws NumberFormatException to the caller.
     */
    public int getNumTemperatureAssets() {
        mRemoteReqTemper.setRequestInterval(mRequestInterval);
        mRemoteReqTemper.update(null);
        // ATTENTION: this method has to match createTemperaturesDataFromList() in number of returned assets
        IDataMgr dataMgr = (IDataMgr)Runtime.getComponent("DataMgr");
        if (dataMgr == null) return 0;

        int nResult = 0;
        int nLocalConfigsPresent = 0;
        boolean useLocalTemperatureSensorCfg1 = false;
        boolean useLocalTemperatureSensorCfg2 = false;
        // Each config counts at most once: the loop stops at the first valid sensor signal, so
        // nLocalConfigsPresent is 0, 1 or 2.
        if (mUseLocalTemperatureDataEnabled && dataMgr != null) {
            // Check if the local temperature is valid
            for (int i = 1; i <= 6; i++) {
                String tempSensorSigSlot = String.format("int_ValueTemperatureSensor%d", i);
                Signal sig = dataMgr.getSignal(tempSensorSigSlot);
                if (sig.getStatus() == SignalStatus.VALID) {
                    useLocalTemperatureSensorCfg1 = true;
                    nLocalConfigsPresent++;
                    break;
                }
            }
            for (int i = 1; i <= 6; i++) {
                String tempSensorSigSlot = String.format("int_ValueTemperatureSens%d_2", i);
                Signal sig = dataMgr.getSignal(tempSensorSigSlot);
                if (sig.getStatus() == SignalStatus.VALID) {
                    useLocalTemperatureSensorCfg2 = true;
                    nLocalConfigsPresent++;
                    break;
                }
            }
        }

        Signal sig = dataMgr.getSignal("int_temperatures");
        // With no valid remote list only the local configs are counted, e.g. both configs valid
        // gives 2.
        if (sig.getStatus() != SignalStatus.VALID) return nLocalConfigsPresent;

        int nIndexTemperatures = 0;

        FvDataList fdlTemperatures = (FvDataList)sig.getValue();
        if (fdlTemperatures != null) {
            nIndexTemperatures = fdlTemperatures.getNumItems();
            // There is at least one signal: check if it is 'notatemp' string signal.
            FvDataString strState = (FvDataString) fdlTemperatures.getItem("signal_state");
            if (strState != null) {
                // Found signal_state variable: don't consider this one in the count
                nIndexTemperatures--;

                String strStateVal = strState.getValue();
                // Any state other than 0 or 1 returns only the local count. A missing value is
                // read as 1. A non-numeric state throws NumberFormatException to the caller.
                int nStateVal = (strStateVal != null ? Integer.valueOf(strStateVal) : 1);

                if (nStateVal != 0 && nStateVal != 1) {
                    // Signal not available, return result now.
                    return nResult + nLocalConfigsPresent;
                }
            }
        }

        int nAssetsWithOwnTemp = 0;
        for (int i = 0; i<nIndexTemperatures; i++) {
            String assetSignalName = String.format("temp_asset_%d", i);
            FvDataList fdlAsset = (FvDataList)fdlTemperatures.getItem(assetSignalName);
            if (fdlAsset != null) {
                // Found asset, check if it belongs to the local asset.
                String strIndexFi = fdlAsset.getValueAsString("asset_reader_idx", "0");
                int nIndexFi = 0;
                if (strIndexFi != null) {
                    nIndexFi = Integer.valueOf(strIndexFi).intValue();
                }
                String assetConnection = fdlAsset.getValueAsString("asset_connection", "remote");
                boolean isLocalAsset = false;
                if (assetConnection != null) {
                    isLocalAsset = "local".equals(assetConnection);
                }
                if (isLocalAsset) {
                    // Only a local entry whose reader index matches an available local config is
                    // subtracted, since applyLocalTemperatureData reuses such an entry instead of
                    // adding a new one. Reader indexes other than 0 and 1 are never subtracted.
                    if ((nIndexFi == 0 && useLocalTemperatureSensorCfg1 == true) ||
                            (nIndexFi == 1 && useLocalTemperatureSensorCfg2 == true)) {
                        nAssetsWithOwnTemp++;
                    }
                }
            }
        }
        // Example: 3 remote entries, one local with reader 0, and config 1 valid gives 3 + 1 - 1 =
        // 3.
        nResult = nIndexTemperatures + nLocalConfigsPresent - nAssetsWithOwnTemp;
        return nResult;
    }
    /**
     * Used only when the data manager is missing: data failure is set, update interval is 10, and
     * no assets or ranges are attached.
     */
    private Temperatures createDataFailureTemperatures() {
        Temperatures result = new Temperatures();
        result.setUpdateInterval(10);
        result.setDataFailure(true);
        return result;
    }
    /**
     * Returns null for a null sublist. The temperature index is one-based (assetIndex + 1). Every
     * field is parsed inside one try block, so a bad number or timestamp is logged and the asset
     * is returned with only the fields set before the failure; later fields keep their defaults.
     */
    private static TemperatureAsset createTemperatureAssetDataFromSignal(FvDataList fdlTempAsset, final int assetIndex) {

        TemperatureAsset result = null;

        if (fdlTempAsset != null) {
            // Yes: convert it.
            result = new TemperatureAsset();
            result.setIsTemperatureLocalData(false);
            result.setTemperatureIndex(assetIndex + 1);
            try  {  // powered by NPE!
                // Three door slots; an absent key leaves its slot null, "true" gives TRUE and any
                // other present string gives FALSE.
                Boolean[] dsoBool = new Boolean[3];
                String strDso_1 = fdlTempAsset.getValueAsString("door_open_1", null);
                if (strDso_1 != null) {
                    dsoBool[0] = strDso_1.equals("true");
                }
                String strDso_2 = fdlTempAsset.getValueAsString("door_open_2", null);
                if (strDso_2 != null) {
                    dsoBool[1] = strDso_2.equals("true");
                }
                String strDso_3 = fdlTempAsset.getValueAsString("door_open_3", null);
                if (strDso_3 != null) {
                    dsoBool[2] = strDso_3.equals("true");
                }
                result.setDoorStatusOpen(dsoBool);
                String strTimestamp = fdlTempAsset.getValueAsString("timestamp", null);
                // Absent timestamps stay null; present ones are parsed with
                // DateTimeUtils.parseMachineReadableDateTime, and a parse failure ends conversion
                // through the catch below.
                result.setTimestamp(strTimestamp != null ? DateTimeUtils.parseMachineReadableDateTime(strTimestamp) : null);
                String strTimestampCoolUnit = fdlTempAsset.getValueAsString("timestamp_coolunit", null);
                result.setTimestampCoolUnit(strTimestampCoolUnit != null ? DateTimeUtils.parseMachineReadableDateTime(strTimestampCoolUnit) : null);
                result.setAssetType(fdlTempAsset.getValueAsString("asset_type", null));
                result.setAssetName(fdlTempAsset.getValueAsString("asset_name", null));
                result.setAssetId(fdlTempAsset.getValueAsString("asset_id", null));
                String strIndexFi = fdlTempAsset.getValueAsString("asset_reader_idx", "0");
                // Absent keys fall back to "0" through the default argument, so the reader index
                // defaults to 0.
                result.setAssetReaderIdx((strIndexFi != null ? Integer.valueOf(strIndexFi).intValue() : 0));
                // Defaults to "remote", so only an explicit "local" marks the asset local;
                // applyLocalTemperatureData and getNumTemperatureAssets both rely on this flag.
                String assetConnection = fdlTempAsset.getValueAsString("asset_connection", "remote");
                boolean isLocalAsset = false;
                if (assetConnection != null) {
                    isLocalAsset = "local".equals(assetConnection);
                }
                result.setIsLocalAsset(isLocalAsset);
                result.setObuSerialNumber(fdlTempAsset.getValueAsString("obu_sn", null));
                result.setObuType(fdlTempAsset.getValueAsString("obu_type", null));
                // Create temperature sensors objects.
                ArrayList<TemperatureSensor> tsArray = new ArrayList<TemperatureSensor>();
                // Always six slots, null where Tn is absent, so slot i-1 holds sensor i.
                // addTempRanges2TempAsset and the local merge index this array from 0 to 5.
                for (int i = 1; i <= 6; i++) {
                    String strT = fdlTempAsset.getValueAsString(String.format("T%d", i), null);
                    TemperatureSensor ts = null;
                    if (strT != null) {
                        ts = new TemperatureSensor(i);
                        ts.setTemperature(Double.valueOf(strT));
                    }
                    tsArray.add(ts);
                }
                result.setTemperatureSensors(tsArray.toArray(new TemperatureSensor[tsArray.size()]));

                // SP1...6
                ArrayList<Double> doArray = new ArrayList<Double>();
                // Fixed lengths keep positions stable: six set points, three each for supply air,
                // return air and evaporator, null where a value is absent.
                for (int i = 1; i <= 6; i++) {
                    String strSP = fdlTempAsset.getValueAsString(String.format("SP%d", i), null);
                    doArray.add((strSP != null ? Double.valueOf(strSP) : null));
                }
                result.setSetPoints(doArray.toArray(new Double[doArray.size()]));
                // SA1...3
                doArray = new ArrayList<Double>();
                for (int i = 1; i <= 3; i++) {
                    String strSA = fdlTempAsset.getValueAsString(String.format("SA%d", i), null);
                    doArray.add((strSA != null ? Double.valueOf(strSA) : null));
                }
                result.setSupplyAirTemperatures(doArray.toArray(new Double[doArray.size()]));
                // RA1...3;
                doArray = new ArrayList<Double>();
                for (int i = 1; i <= 3; i++) {
                    String strRA = fdlTempAsset.getValueAsString(String.format("RA%d", i), null);
                    doArray.add((strRA != null ? Double.valueOf(strRA) : null));
                }
                result.setReturnAirTemperatures(doArray.toArray(new Double[doArray.size()]));
                // EC1...3)
                doArray = new ArrayList<Double>();
                for (int i = 1; i <= 3; i++) {
                    String strEC = fdlTempAsset.getValueAsString(String.format("EC%d", i), null);
                    doArray.add((strEC != null ? Double.valueOf(strEC) : null));
                }
                result.setEvaporatorTemperatures(doArray.toArray(new Double[doArray.size()]));
                // OMi (operating mode)
                ArrayList<Integer> ioArray = new ArrayList<Integer>();
                // Operating modes are parsed as integers, so a decimal string such as "2.0" throws
                // and ends conversion here.
                for (int i = 1; i <= 3; i++) {
                    String strOM = fdlTempAsset.getValueAsString(String.format("OM%d", i), null);
                    ioArray.add((strOM != null ? Integer.valueOf(strOM) : null));
                }
                result.setOperatingModes(ioArray.toArray(new Integer[ioArray.size()]));
                // Information about active cool unit
                String pwrOn = fdlTempAsset.getValueAsString("pwron", null);
                // Three-state mapping used for pwron, PE and RC: "true" and "false" map to Boolean
                // values, any other string or an absent key gives null.
                result.setCoolUnitActive(pwrOn != null ? (pwrOn.equals("true") ? Boolean.TRUE : (pwrOn.equals("false") ? Boolean.FALSE : null)) : null);
                // Fields for "electric power" and "run continuous"
                String strPE = fdlTempAsset.getValueAsString("PE", null);
                result.setPowerElectric(strPE != null ? (strPE.equals("true") ? Boolean.TRUE : (strPE.equals("false") ? Boolean.FALSE : null)) : null);
                String strRC = fdlTempAsset.getValueAsString("RC", null);
                result.setRunContinuous(strRC != null ? (strRC.equals("true") ? Boolean.TRUE : (strRC.equals("false") ? Boolean.FALSE : null)) : null);

                String strAmb = fdlTempAsset.getValueAsString("ambient", null);
                result.setAmbientTemperature(strAmb != null ? Double.valueOf(strAmb) : null);
                // Durations
                String strHdiesel = fdlTempAsset.getValueAsString("h_diesel", null);
                // Hour values are parsed as double and truncated, e.g. "12.7" becomes 12; absent
                // keys give null.
                Integer hDiesel = (strHdiesel != null ? Double.valueOf(strHdiesel).intValue() : null);
                String strHswOn = fdlTempAsset.getValueAsString("h_switch_on", null);
                Integer hSwitchOn = (strHswOn != null ? Double.valueOf(strHswOn).intValue() : null);
                String strHstandby = fdlTempAsset.getValueAsString("h_standby", null);
                Integer hStandby = (strHstandby != null ? Double.valueOf(strHstandby).intValue() : null);
                result.setDurations(hDiesel, hSwitchOn, hStandby);
                // Alarms, warnings and infos
                String strAlarm = fdlTempAsset.getValueAsString("alarm_count", null);
                // alarm_count gives how many alarm_i keys to read. An absent count yields a null
                // list, not an empty one, and missing alarm_i entries are skipped, so the list can
                // be shorter than the count. Warnings and infos follow the same scheme.
                Integer alarm_count = strAlarm != null ? Integer.valueOf(strAlarm) : null;
                ArrayList<String> alarmsList = null;
                if (alarm_count != null) {
                    alarmsList  = new ArrayList<>();
                    for (int i = 0; i < alarm_count; i++) {
                        String alarmDesc = fdlTempAsset.getValueAsString(String.format("alarm_%d", i), null);
                        if (alarmDesc != null) alarmsList.add(alarmDesc);
                    }
                }

                String strWarn = fdlTempAsset.getValueAsString("warning_count", null);
                Integer warning_count = strWarn != null ? Integer.valueOf(strWarn) : null;
                ArrayList<String> warningsList = null;
                if (warning_count != null) {
                    warningsList  = new ArrayList<>();
                    for (int i = 0; i < warning_count; i++) {
                        String warningDesc = fdlTempAsset.getValueAsString(String.format("warning_%d", i), null);
                        if (warningDesc != null) warningsList.add(warningDesc);
                    }
                }


                String strInfo = fdlTempAsset.getValueAsString("info_count", null);
                Integer info_count = strInfo != null ? Integer.valueOf(strInfo) : null;
                ArrayList<String> infoList = null;
                if (info_count != null) {
                    infoList  = new ArrayList<>();
                    for (int i = 0; i < info_count; i++) {
                        String infoDesc = fdlTempAsset.getValueAsString(String.format("info_%d", i), null);
                        if (infoDesc != null) infoList.add(infoDesc);
                    }
                }


                result.setErrorMsgs(alarmsList, warningsList, infoList);

                String strFLevel = fdlTempAsset.getValueAsString("fuellevel", null);
                Double fuelLevel = (strFLevel != null ? Double.valueOf(strFLevel) : null);
                String strFAbs = fdlTempAsset.getValueAsString("fuelabsolute", null);
                Double fuelAbsolute = (strFAbs != null ? Double.valueOf(strFAbs) : null);
                String strTankCap = fdlTempAsset.getValueAsString("tankvolume", null);
                Double tankCap = null;
                if (strTankCap != null) {
                    tankCap = Double.valueOf(strTankCap);
                }

                // Level is derived only when none is given and the absolute amount does not exceed
                // capacity, e.g. 150 of 300 gives 50.0; 350 of 300 leaves the level null.
                if (fuelLevel == null && fuelAbsolute != null && tankCap != null && fuelAbsolute <= tankCap) {
                    // Try to calculate the fuel level.
                    fuelLevel = fuelAbsolute * 100. / tankCap;
                }
                result.setFuelLevel(fuelLevel);
                result.setFuelAbsolute(fuelAbsolute);
            } catch (Exception e) {
                Trace.e(TAG, "createTemperatureAssetDataFromSignal: exception trying to parse data", e);
            }
        }

        return result;


    }
    /**
     * An invalid signal passes a null list, so the result has no remote assets but still goes
     * through the local and BLE merges.
     */
    private static Temperatures createTemperaturesDataFromSignal(Signal sig, Integer assetIndex) {

        FvDataList fdlTemperatures = (sig.getStatus() == SignalStatus.VALID ? (FvDataList)sig.getValue() : null);
        return createTemperaturesDataFromList(fdlTemperatures, assetIndex);
    }
    /**
     * Starts from failure defaults: failure set, interval 10, signal state 0. It copies the global
     * ranges, then reads signal_state; a value other than 0 or 1 returns at once with failure
     * cleared, no assets and no local merge. Otherwise it converts temp_asset_0..n-1 in order,
     * merges local and BLE data, narrows to assetIndex, attaches ranges, and clears the failure
     * flag.
     */
    public static Temperatures createTemperaturesDataFromList(FvDataList fdlTemperatures, Integer assetIndex) {

        Temperatures result = new Temperatures();
        result.setDataFailure(true);  // Default is: we have a failure...
        result.setUpdateInterval(10);
        result.setSignalState(0);   // Default: no signal available
        ITemperatureRanges tempRanges = (ITemperatureRanges)Runtime.getComponent("TempRanges");
        if (tempRanges != null) {
            List<TemperatureRange> trList = tempRanges.getRanges();
            result.setTemperatureRanges(trList.toArray(new TemperatureRange[trList.size()]));
        }

        int nIndexTemperatures = 0;
        if (fdlTemperatures != null) {
            nIndexTemperatures = fdlTemperatures.getNumItems();
            // There is at least one signal: check if it is 'notatemp' string signal.
            FvDataString strState = (FvDataString) fdlTemperatures.getItem("signal_state");
            if (strState != null) {
                // Found signal_state variable: don't consider this one in the count
                nIndexTemperatures--;

                String strStateVal = strState.getValue();
                // A missing state value is read as 1; a non-numeric one throws
                // NumberFormatException out of this method, since nothing here catches it.
                int nValue = (strStateVal != null ? Integer.valueOf(strStateVal) : 1);
                result.setSignalState(nValue);
                if (nValue != 0 && nValue != 1) {
                    result.setDataFailure(false);
                    return result;
                }
            }
        }

        // When only signal_state is present the count is 0, so no asset array is set from the
        // signal.
        if (fdlTemperatures != null && nIndexTemperatures > 0) {
            TemperatureAsset[] assetArray = new TemperatureAsset[nIndexTemperatures];
            // Got the index: now iterate over list of assets.
            for (int i = 0; i < nIndexTemperatures; i++) {
                String sigName = String.format("temp_asset_%d", i);
                FvDataList fdlTempAsset = (FvDataList) fdlTemperatures.getItem(sigName);
                // Slot i keeps its position even when temp_asset_i is missing, so such a slot is
                // null.
                assetArray[i] = createTemperatureAssetDataFromSignal(fdlTempAsset, i);
            }
            result.setAssets(assetArray);
        }
        // Order matters: the local merge places truck assets at positions 0 and 1, then the BLE
        // merge appends devices at the end.
        applyLocalTemperatureData(result);
        applyLocalBleSearchData(result);
        // Applied after both merges, so the index refers to the merged array. The array is
        // replaced by a one-element array holding whatever getAsset returns for that index.
        if (assetIndex != null) {
            TemperatureAsset ta = result.getAsset(assetIndex);
            result.setAssets(new TemperatureAsset[]{ta});
        }

        TemperatureAsset[] ta = result.getAssets();
        if (ta != null && ta.length > 0) {
            for (TemperatureAsset temp: ta) {
                addTempRanges2TempAsset(temp);
            }
        }
        addpossibleTemperautreRanges2Assets(result);
        // Every path reaching here clears the failure flag, even when no assets were found.
        result.setDataFailure(false);
        return result;
    }

    /**
     * When the TCC alarm manager exists, each non-null asset is flagged for possible, favorite and
     * state-info alarms and gets six sensor alarm lists. The sensor number passed is zero-based
     * across readers: reader 1, slot 2 gives 2 + 1 * 6 = 8. Without the manager only the flag is
     * cleared.
     */
    private static void addpossibleTemperautreRanges2Assets(Temperatures t){
        if (t == null) return;

         ITccAlarmMgr ta = (ITccAlarmMgr) Runtime.getComponent("CompTccAlarmMgr");
         if (ta != null) {
             t.setUseTccAlarmRanges(true);
             TemperatureAsset[] tas = t.getAssets();
             if (tas != null) {
                 for (int i = 0; i< tas.length; i++) {
                     if (tas[i] == null) continue;
                     tas[i].setAssetHasPossibleAlarms(ta.hasPossibleAlarms(tas[i].getAssetId()));

                     tas[i].setAssetHasFavoriteAlarms(ta.hasFavoriteAlarms(tas[i].getAssetId()));
                     boolean has = ta.hasAlarmStateInfo(tas[i].getAssetId());
                     tas[i].setAssetHasAlarmStateInfo(has);
                     for (int sensorIdx = 0; sensorIdx < 6; sensorIdx++) {
                         ArrayList<TemperatureRange> trList = ta.getAlarmList4AssetAndSensor(tas[i].getAssetId(), sensorIdx + tas[i].getAssetReaderIdx() * 6);
                         tas[i].setPossibleTccAlarmRanges(sensorIdx, trList);
                     }
                 }
             }
         } else {
             t.setUseTccAlarmRanges(false);
         }
    }
    /**
     * The TCC alarm manager takes precedence and uses a zero-based sensor number by asset id.
     * TempRanges is the fallback and uses a one-based number by asset name. For reader 1, sensor 1
     * these are 6 and 7. With neither component each present sensor's range is cleared. Null
     * sensor slots are skipped.
     */
    private static void addTempRanges2TempAsset(TemperatureAsset ta) {
        if (ta == null ) return;
        ITemperatureRanges tempRanges = (ITemperatureRanges)Runtime.getComponent("TempRanges");
        ITccAlarmMgr  tccAlarmMgr = (ITccAlarmMgr) Runtime.getComponent("CompTccAlarmMgr");
        TemperatureSensor[] tsa = ta.getTemperatureSensors();
        if (tsa != null) {
            for (int i = 1; i <= 6; i++) {
                if (tsa[i - 1] != null) {
                    // if we have tempRange run with this data
                    if (tccAlarmMgr != null) {
                        TemperatureRange tr = tccAlarmMgr.getSelectedRange4AssetAndSensor(ta.getAssetId(), i - 1 + ta.getAssetReaderIdx() * 6);
                        tsa[i - 1].setTemperatureRange(tr);
                    } else if (tempRanges != null) {
                        TemperatureRange tr = tempRanges.getTemperatureRange(ta.getAssetName(), i + ta.getAssetReaderIdx() * 6);
                        tsa[i - 1].setTemperatureRange(tr);
                    } else {
                        tsa[i - 1].setTemperatureRange(null);
                    }
                }
            }
        }
        if (tccAlarmMgr != null) {
            // With the TCC manager present the asset's temperatures timeout is cleared.
            ta.setTemperaturesTimeout(null);
        }
    }
    /**
     * Does nothing unless the local flag is set, a data manager exists, int_truck_asset_name is
     * valid and non-empty, and at least one of the twelve sensor signals is valid. It then makes
     * sure one local truck asset per available config sits at positions 0 and 1, reusing matching
     * remote local entries, and fills in sensor values when local readings are newer.
     */
    private static void applyLocalTemperatureData(Temperatures resultTemp) {
        if (mUseLocalTemperatureDataEnabled == false) return;
        IDataMgr dm = (IDataMgr)Runtime.getComponent("DataMgr");
        if (dm == null) return;
        Signal nameSignal = dm.getSignal("int_truck_asset_name");
        String truckName = null;
        if (nameSignal.getStatus() == SignalStatus.VALID) {
            truckName = nameSignal.getValue().getValue();
        }
        if (StringUtils.isEmpty(truckName)) return;
        boolean bTempSensorValuesCfg1available = false;
        boolean bTempSensorValuesCfg2available = false;
        // Slots 0 to 5 hold config 1 (int_ValueTemperatureSensorN) and slots 6 to 11 hold config 2
        // (int_ValueTemperatureSensN_2); the fill loop below indexes assetConfigNr * 6 + i.
        Signal[] tempSensSignalArr = new Signal[12];
        int i;
        for (i = 0; i < 6; i++) {
            String tempSensorSigSlot = String.format("int_ValueTemperatureSensor%d", i+1);
            tempSensSignalArr[i] = dm.getSignal(tempSensorSigSlot);
            if (tempSensSignalArr[i] != null && tempSensSignalArr[i].getStatus() == SignalStatus.VALID) {
                bTempSensorValuesCfg1available = true;
            }
        }
        for (i = 0; i < 6; i++) {
            String tempSensorSigSlot = String.format("int_ValueTemperatureSens%d_2", i+1);
            tempSensSignalArr[i+6] = dm.getSignal(tempSensorSigSlot);
            if (tempSensSignalArr[i+6] != null && tempSensSignalArr[i+6].getStatus() == SignalStatus.VALID) {
                bTempSensorValuesCfg2available = true;
            }
        }
        if (bTempSensorValuesCfg1available == false && bTempSensorValuesCfg2available == false) return;
        // 1 or 2, one per config with at least one valid sensor signal.
        int iTemperatureAssetConfig = (bTempSensorValuesCfg1available == true?  1 : 0) +
                (bTempSensorValuesCfg2available == true?  1 : 0);
        // Check, if we already have elements
        TemperatureAsset assets[] = resultTemp.getAssets();
        int origAssetsLength =  0;

        if (assets != null) {
            origAssetsLength = assets.length;
        }

        // localSize is how many new slots are needed: one per available config, minus one for each
        // existing local asset at position 0 or 1 whose reader index matches an available config.
        // Example: both configs, assets[0] local reader 0 and assets[1] local reader 1 give 0, so
        // no new array is built and both are filled in place.
        int localSize = iTemperatureAssetConfig;
        if (assets == null) {
            //Nothing local is in this array of assets, need to create new one.
            localSize = iTemperatureAssetConfig;
        } else {
            // need to find out if we need space for one or two local....
            //Reduce iTemperatureAssetConfig is local is set and cfg is equals available data.
            if ((assets.length >= 1 )&&
                    (assets[0].getIsLocalAsset())) {
                if (assets[0].getAssetReaderIdx() == 0 && bTempSensorValuesCfg1available == true) {
                    localSize = iTemperatureAssetConfig -1;
                } else if (assets[0].getAssetReaderIdx() == 1  && bTempSensorValuesCfg2available == true) {
                    localSize = iTemperatureAssetConfig -1;
                }
            } else {
                localSize = iTemperatureAssetConfig;
            }
            //Reduce iTemperatureAssetConfig is local is set and cfg is equals available data.
            if ((assets.length >= 2) &&
                    (assets[1].getIsLocalAsset())) {
                if (assets[1].getAssetReaderIdx() == 1 && bTempSensorValuesCfg2available == true) {
                    localSize--;
                }
            }
        }
        int sizeOfTotalAssetArray = origAssetsLength;
        TemperatureAsset[] newAssets = null;
        // With localSize 0 newAssets stays null and the existing array is reused unchanged in
        // layout.
        if (localSize > 0) {
            sizeOfTotalAssetArray += localSize;
            newAssets = new TemperatureAsset[sizeOfTotalAssetArray];
        }
        if (newAssets != null) {  //This is only true, when there was a change in the temperatures array.
            // The first iTemperatureAssetConfig slots get fresh local truck assets; when only
            // config 2 is available, slot 0 takes reader index 1 so it matches that config.
            for (i = 0; i < iTemperatureAssetConfig; i++) {
                newAssets[i] = new TemperatureAsset();
                newAssets[i].setIsLocalAsset(true);
                newAssets[i].setAssetName(truckName);
                newAssets[i].setAssetType("Truck");
                if (bTempSensorValuesCfg1available == false && bTempSensorValuesCfg2available == true && i == 0) {
                    newAssets[i].setAssetReaderIdx(1);
                } else {
                    newAssets[i].setAssetReaderIdx(i);
                }

            }
            // Existing local assets replace the new local entry with the same reader index, all others are appended.
            int rsIdx = iTemperatureAssetConfig;
            if (assets != null) {
                for (i = 0; i < origAssetsLength; i++) {
                    if (assets[i].getIsLocalAsset() == true) {
                        int aRI = assets[i].getAssetReaderIdx();
                        if (iTemperatureAssetConfig > 1 && newAssets[1] != null && newAssets[1].getAssetReaderIdx() == aRI) {
                            newAssets[1] = assets[i];
                        } else if (newAssets[0] != null && newAssets[0].getAssetReaderIdx() == aRI) {
                            newAssets[0] = assets[i];
                        } else {
                            newAssets[rsIdx] = assets[i];
                            rsIdx++;

                        }
                    } else {
                        newAssets[rsIdx] = assets[i];
                        rsIdx++;
                    }
                }
            }
            // Replacing fresh slots leaves unused tail positions, so the array is cut to the
            // filled length.
            if (rsIdx < sizeOfTotalAssetArray) {
                newAssets = Arrays.copyOf(newAssets, rsIdx);
                sizeOfTotalAssetArray = rsIdx;
            }
            resultTemp.setAssets(newAssets);
            assets = newAssets;
        }

        // For each available config it takes the newest timestamp among its valid signals and
        // builds six sensor slots, null for signals that are not valid.
        for (int assetConfigNr = 0; assetConfigNr < 2; assetConfigNr++) {
            if ((assetConfigNr == 0 && bTempSensorValuesCfg1available == true)||
                    (assetConfigNr == 1 && bTempSensorValuesCfg2available == true) ) {
                long newestTimeStamp = 0;
                for (i = 0; i < 6; i++) {
                    Signal tempSensorSignal = tempSensSignalArr[assetConfigNr * 6 + i];
                    if (tempSensorSignal != null && tempSensorSignal.getStatus() == SignalStatus.VALID) {
                        if (tempSensorSignal.getTimestamp() > newestTimeStamp) {
                            newestTimeStamp = tempSensorSignal.getTimestamp();
                        }
                    }
                }
                ArrayList<TemperatureSensor> tsArray = new ArrayList<TemperatureSensor>();
                for (i = 0; i < 6; i++) {
                    Signal tempSensorSignal = tempSensSignalArr[assetConfigNr * 6 + i];
                    TemperatureSensor ts = null;
                    if (tempSensorSignal != null && tempSensorSignal.getStatus() == SignalStatus.VALID) {
                        IFvData temp = tempSensorSignal.getValue();
                        if (temp != null) {
                            ts = new TemperatureSensor(i + 1);
                            String strLTR_name = tempSensorSignal.getName();
                            FvDataLong fvdlTemp = (FvDataLong) temp;
                            Trace.d(TAG, "localTempReader " + strLTR_name + " value:" + ((FvDataLong) temp).getValue());
                            // The long value is cast to int and divided by 10, e.g. 235 becomes
                            // 23.5 and -50 becomes -5.0.
                            ts.setTemperature(((int) fvdlTemp.mValue) / 10.0);
                        }
                    } else {
                        String statusStr = "-";
                        // Logging only: "invalid", "n/a", or "-" for any other non-valid status.
                        if (tempSensorSignal.getStatus() == SignalStatus.INVALID) {
                            statusStr = "invalid";
                        } else if (tempSensorSignal.getStatus() == SignalStatus.NOT_AVAILABLE) {
                            statusStr = "n/a";
                        }
                        Trace.d(TAG, "localTempReader " + tempSensorSignal.getName() + " status:" + statusStr);
                    }
                    tsArray.add(ts);
                }
                //get temperatureAsset to write in.
                int localAssetArrayIndex = 0;
                // Config 2 goes to slot 1 only when that slot exists and has reader index 1;
                // otherwise it writes to slot 0, which is where a config-2-only merge put its
                // asset.
                if (assetConfigNr == 1 && sizeOfTotalAssetArray > 1
                        && assets[1] != null && assets[1].getAssetReaderIdx() == 1) {
                    localAssetArrayIndex = 1;
                }
                long oldTimestap = 0;
                if (assets[localAssetArrayIndex] != null &&
                        assets[localAssetArrayIndex].getTimestamp() != null) {
                    oldTimestap = assets[localAssetArrayIndex].getTimestamp().getTime();
                }
                // Local readings replace the sensors only when strictly newer than the asset's
                // timestamp, which is 0 when absent, so newer remote data is kept. The asset is
                // also marked as holding local data.
                if (newestTimeStamp > 0 && newestTimeStamp > oldTimestap) {
                    assets[localAssetArrayIndex].setTimestamp(new Date(newestTimeStamp));
                    assets[localAssetArrayIndex].setIsTemperatureLocalData(true);
                    assets[localAssetArrayIndex].setTemperatureSensors(tsArray.toArray(new TemperatureSensor[tsArray.size()]));
                }
            }
        }
        if (resultTemp.getSignalState() == 1 && iTemperatureAssetConfig > 0) {
            // This is true, when we only have local values ==> decrease the signal state.
            resultTemp.setSignalState(0);
        }
    }

    /**
     * DriverAction carries the TCC name in id, the asset id in value1, a range number in value2
     * and text in value3. The TCC path subtracts one from value2 while TempRanges receives it as
     * is, so "3" becomes 2 or 3. A non-numeric value2 throws out of this method.
     */
    public void handleSetTemperatureRange(DriverAction driverAction) {
        String tccName = driverAction.getId();
        String assetId = driverAction.getValue1();
        String actionValue = driverAction.getValue2();
        String actionText = driverAction.getValue3();
        ITemperatureRanges tempRanges = (ITemperatureRanges)Runtime.getComponent("TempRanges");
        ITccAlarmMgr tccAlarmMgr =  (ITccAlarmMgr) Runtime.getComponent("CompTccAlarmMgr");
        if (tccAlarmMgr != null) {
            tccAlarmMgr.requestAlarmValidityChange(actionText, Integer.parseInt(actionValue) - 1, tccName);
        } else if (tempRanges != null) {
            tempRanges.setTemperatureRange(assetId, Integer.valueOf(actionValue), tccName);
        }
    }

    /**
     * The action id must name a FavoriteCmds constant. An unknown name throws
     * IllegalArgumentException, which the catch below swallows along with any exception from the
     * manager calls. Without the TCC manager nothing happens.
     */
    public void handleRequestTemperatureRangeFavs(DriverAction driverAction) {
        try {
            AssetTccAlarms.FavoriteCmds favoriteCmds = AssetTccAlarms.FavoriteCmds.valueOf(driverAction.getId());
            String assetId = driverAction.getValue1();

            ITccAlarmMgr  tccAlarmMgr = (ITccAlarmMgr) Runtime.getComponent("CompTccAlarmMgr");
            if (tccAlarmMgr != null) {
                switch (favoriteCmds) {
                    case SAVE_CUR:
                        //Need the current state.
                        tccAlarmMgr.saveSelectionAsFavAlarms(assetId);
                        break;
                    case SET_FAVS:
                        //Need the favorites
                        tccAlarmMgr.requestFavAlarms(assetId);
                        break;
                    case CLEAR_ALL:
                        //Need to clear all
                        tccAlarmMgr.clearAllActiveAlarms(assetId);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // just ignore
        }
    }


    /**
     * Gets the Latest Data from connected Bluetooth devices,
     * creating new temperature assets or extending the data of existing ones.
     */
    private static void applyLocalBleSearchData(Temperatures resultTemp) {

        // Runs only when BLE data connection is enabled through configure.
        if (mIsBleDataConnectionEnabled == false) return;

        TemperatureAsset[] assets = null;
        if (resultTemp != null) {
            assets = resultTemp.getAssets();
        }

        ArrayList<FleetDev> btFoundDevList = null;
        IFleetDevMgr fleetDevMgr = (IFleetDevMgr) Runtime.getComponent("FleetDevMgr");
        if (fleetDevMgr != null) {
            btFoundDevList = fleetDevMgr.getFoundDevices();
        }
        // add and update connection type
            if (assets != null) {
                for (TemperatureAsset asset : assets) {
                    if (asset == null) continue;
                    if ("GW_PRO".equals(asset.getObuType())) {
                        asset.setConnType(TemperatureAsset.AssetConnectionType.BOTH);
                    } else {
                        asset.setConnType(TemperatureAsset.AssetConnectionType.LATEST_DATA);
                    }
                }
            }

            ArrayList<TemperatureAsset> extraAsset = new ArrayList<>();
            if (btFoundDevList != null && btFoundDevList.size() > 0) {

                // Only GW_PRO devices are used. A device matches every asset with the same asset
                // name, and all matches are updated. An unmatched device, or one without an asset
                // name, becomes a new BLE_DATA asset named by asset name or else serial number,
                // with its timestamp taken from the device update time.
                for (FleetDev device : btFoundDevList) {
                    if (device.getObuType() == OBU.OBUType.GW_PRO) {
                        boolean bUpdated = false;
                        if (device.getAssetName() != null && assets != null) {
                            for (TemperatureAsset asset : assets) {
                                if (asset != null && device.getAssetName().equals(asset.getAssetName())) {
                                    asset.setConnType(TemperatureAsset.AssetConnectionType.BOTH);
                                    asset.setBtAddress(device.getAddress());
                                    bUpdated = true;
                                }
                            }
                        }
                        if (!bUpdated) {
                            TemperatureAsset foundTemp = new TemperatureAsset();
                            foundTemp.setConnType(TemperatureAsset.AssetConnectionType.BLE_DATA);
                            foundTemp.setAssetName(!StringUtils.isEmpty(device.getAssetName()) ? device.getAssetName() : device.getSerialno());
                            foundTemp.setObuSerialNumber(device.getSerialno());
                            foundTemp.setObuType("GW_PRO");
                            foundTemp.setTimestamp(new Date(device.getUpdatedTS()));
                            foundTemp.setBtAddress(device.getAddress());
                            foundTemp.setAssetType("BLE_DEV");
                            extraAsset.add(foundTemp);
                        }
                    }
                }
            }

            // New device assets are appended after the existing ones in found order, so local and
            // remote positions stay unchanged.
            if (extraAsset.size() > 0) {
                int assetsLength = 0;
                if (assets  != null) {
                    assetsLength = assets.length;
                }
                int sizeOfTotalAssetArray = assetsLength + extraAsset.size();
                TemperatureAsset[] newTemperatureAssets = new TemperatureAsset[sizeOfTotalAssetArray];
                int foundIndex = 0;
                for (int i = 0; i < sizeOfTotalAssetArray; i++) {
                    if (i < assetsLength) {
                        newTemperatureAssets[i] = assets[i];
                    } else {
                        newTemperatureAssets[i] = extraAsset.get(foundIndex);
                        foundIndex++;
                    }
                }
                if (resultTemp == null) {
                    resultTemp = new Temperatures();
                    resultTemp.setDataFailure(true);  // Default is: we have a failure...
                    resultTemp.setUpdateInterval(10);
                    resultTemp.setSignalState(0);   // Default: no signal available
                }
                resultTemp.setAssets(newTemperatureAssets);
            }
    }
}
