/*
 * Turns JSON replies from a server into driver objects, and builds and reads a small JSON exchange
 * for driving licence checks. getDrivingTimeFromM125Response looks in R[0].D.list for a device
 * entry and for the first entry that has DRIVERSTATE. It can check coupling, the driver and the
 * age of the state before it copies many duration and time fields into a DrivingTimeSL.
 * getDrvDataFromM125Response and getDrvNameFromM125Response read the driver and licence fields
 * under the same R[0].D root. getNextCtx and buildDrvDataM31JsonString make a request string, and
 * getDrvDataM31Response maps the reply's Result text to a DrivingLicenceCheck state. Most parse
 * errors are logged through Trace and end in null or partial results; getDrvDataM31Response
 * instead lets its exceptions escape.
 */
package com.solmetor.lib.proxy.common.drvdata;

import com.torlerel.android.util.DateTimeUtils;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.common.model.DrivingLicenceCheck;
import eu.ralvara.common.model.DrivingTimeSL;

import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrvDataHelper {
    /**
     * Log tag passed to every Trace call in this class.
     */
    private static final String TAG = "CompDrvData";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes. In the age check, the state time plus
     * this margin must reach maxTime, or the data is marked too old.
     */
    private static final long MAX_TIMEOUT_ACCEPT_DRIVING_STATES = 30 * 60 * 1000L;

    /**
     * The three Result strings that getDrvDataM31Response recognises; any other value, including
     * one that differs only in case, becomes UNKNOWN.
     */
    private static final String M31RESULT_CHECK_SUCCESS = "CHECK_SUCCESS";
    private static final String M31RESULT_CHECK_FAILED_WRONG_TAG = "CHECK_FAILED_WRONG_TAG";
    private static final String M31RESULT_CHECK_NOT_POSSIBLE_TAG_NA = "CHECK_NOT_POSSIBLE_TAG_NA";

    /**
     * Returns a new, empty, mutable set on each call. The withDisabled flag has no effect on the
     * result.
     */
    public Set<String> getWhitelistEntries(boolean withDisabled) {
        return new HashSet<>();
    }

    /**
     * Parses an ISO-8601 duration with Duration.parse and returns whole seconds; for example
     * "PT4H30M" gives 16200 and "PT1.5S" gives 1. A null, empty or malformed text throws inside
     * the try, and the method returns null, so callers store null for that field.
     */
    private static Long getSecondsFromDurationString(String text) {
        Long result = null;
        try {
            Duration duration = Duration.parse(text);
            result = duration.getSeconds();
        } catch (Exception e) {
            // invalid or missing duration: return null
        }
        return result;
    }

    /**
     * Builds a DrivingTimeSL from the first list entry that has DRIVERSTATE. With checkCoupling
     * set, it first checks coupling, the driver and the state age against minTime and maxTime,
     * which are epoch milliseconds compared with Date.getTime(). useDriverTime alone returns only
     * name, id and state time, while useTcoTime also fills the duration fields.
     */
    public static DrivingTimeSL getDrivingTimeFromM125Response(JSONObject customDataJson,
                                                               boolean checkCoupling,
                                                               String driverId,
                                                               Long minTime,
                                                               Long maxTime,
                                                               boolean useDriverTime,
                                                               boolean useTcoTime) {
        DrivingTimeSL result = null;
        // With both flags false the method returns null without reading the JSON at all.
        if (!useTcoTime && !useDriverTime) {
            return null;
        }
        if (customDataJson != null) {
            try {
                // A missing R, D or list key makes org.json throw. The catch at the end then
                // returns null, because result is only assigned further down.
                JSONArray rJsonArray = customDataJson.getJSONArray("R");

                JSONObject r0 = rJsonArray.getJSONObject(0);
                JSONObject d = r0.getJSONObject("D");
                JSONArray assets = d.getJSONArray("list");
                String deviceId = null;
                boolean deviceIdFound = false;
                JSONObject driverState = null;
                JSONObject driver = null;
                JSONObject event = null;
                if (assets != null) {
                    // Entry 0 is inspected as a possible device asset. The scan stops at the first
                    // entry that carries DRIVERSTATE, so later entries are ignored.
                    for (int i = 0; i < assets.length(); i++) {
                        JSONObject assetData = assets.getJSONObject(i);
                        if (i == 0) {
                            //first entry should be from the device, everything after are driver informations
                            JSONObject asset = null;
                            if (assetData.has("ASSET")) {
                                asset = assetData.getJSONObject("ASSET");
                            }
                            if (asset != null) {
                                String type = null;
                                if (asset.has("TYPE")) {
                                    type = asset.getString("TYPE");
                                }
                                if (type != null && type.equals("DEVICE")) {
                                    // deviceIdFound is set whenever entry 0 has TYPE "DEVICE",
                                    // even without an ID. The coupling check below also needs a
                                    // non-null deviceId, so such an entry never counts as coupled.
                                    deviceId = null;
                                    if (asset.has("ID")) {
                                        deviceId = asset.getString("ID");
                                    }
                                    deviceIdFound = true;
                                }
                            }
                            // With the coupling check on, entry 0 is never used as the
                            // driver-state source. With it off, entry 0 itself may supply
                            // DRIVERSTATE, DRIVER and EVENT.
                            if(checkCoupling) {
                                continue;
                            }
                        }
                        // DRIVER and EVENT are only taken from the same entry that has
                        // DRIVERSTATE, so their values always describe one entry.
                        if (assetData != null && assetData.has("DRIVERSTATE")) {
                            driverState = assetData.getJSONObject("DRIVERSTATE");
                            if (assetData.has("DRIVER")) {
                                driver = assetData.getJSONObject("DRIVER");
                            }
                            if (assetData.has("EVENT")) {
                                event = assetData.getJSONObject("EVENT");
                            }
                            break;
                        }
                    }
                }

                // From here on, an exception caught below still returns this object, partly filled
                // with whatever was set before the failure.
                result = new DrivingTimeSL();
                String driverName = null;
                String drvId = null;
                Date tcoStateTime = null;
                Date drvStateTime = null;
                boolean childFixedMobileCoupling = false;

                // The coupling flag is only evaluated and stored when all four conditions hold.
                // Otherwise it stays false, and setChildFixedMobileCoupling is never called on the
                // result.
                if (checkCoupling && deviceId != null && deviceIdFound == true && event != null) {
                    if (event.has("BD_TIME")) {
                        String eventTimeStr = event.getString("BD_TIME");
                        if (eventTimeStr != null) {
                            drvStateTime = DateTimeUtils.parseMachineReadableDateTime(eventTimeStr);
                        }
                    }

                    if (event.has("AD_COUPLED_ASSET_TYPES") && event.has("AD_COUPLING_TYPES") && event.has("AD_COUPLED_ASSETS")) {
                        JSONArray assetTypesArr = event.getJSONArray("AD_COUPLED_ASSET_TYPES");
                        JSONArray typesArr = event.getJSONArray("AD_COUPLING_TYPES");
                        JSONArray idsArr = event.getJSONArray("AD_COUPLED_ASSETS");
                        if (assetTypesArr != null && typesArr != null && idsArr != null) {
                            // The three arrays are read in parallel, index by index, up to the
                            // shortest length. For example, lengths 3, 2 and 3 check only indices
                            // 0 and 1.
                            for (int i = 0; i < typesArr.length() && i < assetTypesArr.length() && i < idsArr.length(); i++) {
                                String assetsType = assetTypesArr.getString(i);
                                String couplingType = typesArr.getString(i);
                                String assetId = idsArr.getString(i);
                                if (assetsType != null && couplingType != null && assetId != null) {
                                    // A match needs type DEVICE, coupling type CHILD_FIXED_MOBILE
                                    // and the same ID as the device in entry 0. The first match
                                    // ends the search.
                                    if (assetsType.equals("DEVICE") && couplingType.equals("CHILD_FIXED_MOBILE") && assetId.equals(deviceId)) {
                                        childFixedMobileCoupling = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    result.setChildFixedMobileCoupling(childFixedMobileCoupling);
                }
                if (driver != null) {
                    if (driver.has("FULL_NAME")) {
                        driverName = driver.getString("FULL_NAME");
                    }
                }
                if (driverState != null) {
                    if (driverState.has("BD_DRV_ID")) {
                        drvId = driverState.getString("BD_DRV_ID");
                    }
                    if (driverState.has("BD_TCO_STATE_TIME")) {
                        String tcoStateTimeStr = driverState.getString("BD_TCO_STATE_TIME");
                        if (tcoStateTimeStr != null) {
                            tcoStateTime = DateTimeUtils.parseMachineReadableDateTime(tcoStateTimeStr);
                        }
                    }
                }

                if (checkCoupling) {
                    // Checks run in order, and the first failure sets the error state. When a
                    // coupling is found, the driver ids are not compared. Without a coupling, an
                    // empty driverId or one that differs from BD_DRV_ID (say "A" against "B")
                    // gives ERROR_COUPLING_OR_DRIVER.
                    if (!childFixedMobileCoupling && (StringUtils.isEmpty(driverId) || !driverId.equals(drvId))) {
                        result.setDataReceivedState(DrivingTimeSL.DataReceivedState.ERROR_COUPLING_OR_DRIVER);
                        // Clearing driverState skips the copy block below, so the caller gets only
                        // the error state plus the coupling flag.
                        driverState = null;
                    } else if (minTime == null || maxTime == null) {
                        result.setDataReceivedState(DrivingTimeSL.DataReceivedState.ERROR_NOT_REQ);
                        driverState = null;
                    } else {
                        // the event time is only used when driver times alone are requested
                        if (useTcoTime || !useDriverTime) {
                            drvStateTime = tcoStateTime;
                        }
                        // A missing state time, from either source, counts as too old.
                        Long drvStateTimeLong = drvStateTime != null ? drvStateTime.getTime() : null;
                        // Example: minTime = 1,000,000 and maxTime = 5,000,000. A state time of
                        // 3,000,000 gives 3,000,000 + 1,800,000 = 4,800,000, which is below
                        // maxTime, so it is too old. A state time of 3,500,000 gives 5,300,000 and
                        // is not below minTime, so it is accepted.
                        if (drvStateTimeLong == null || drvStateTimeLong < minTime || drvStateTimeLong + MAX_TIMEOUT_ACCEPT_DRIVING_STATES < maxTime) {
                            result.setDataReceivedState(DrivingTimeSL.DataReceivedState.ERROR_TOO_OLD);
                            driverState = null;
                        }
                    }
                }

                // Reached only when a DRIVERSTATE entry was found and no check cleared it. If no
                // entry had DRIVERSTATE, the result comes back with no DataReceivedState set by
                // this method.
                if (driverState != null) {
                    result.setDriverName(driverName);
                    result.setBdDrvId(drvId);
                    result.setBdTcoStateTime(tcoStateTime);
                    result.setDataReceivedState(DrivingTimeSL.DataReceivedState.OK);

                    // Driver-only mode returns here, so every duration and date field below is
                    // left unset.
                    if (!useTcoTime && useDriverTime) {
                        return result;
                    }

                    // Each key is optional: an absent key leaves its setter uncalled, while a
                    // present but unparsable duration sets null. A value that is not a string can
                    // make getString throw, which ends the copying, and the fields set so far stay
                    // on the result.
                    if (driverState.has("AD_TCO_BLOCK_DRV_LEFT")) {
                        result.setAdTcoBlockDrvLeft(getSecondsFromDurationString(driverState.getString("AD_TCO_BLOCK_DRV_LEFT")));
                    }
                    if (driverState.has("AD_TCO_NEXT_WEEK_DRV_LEFT")) {
                        result.setAdTcoNextWeekDrvLeft(getSecondsFromDurationString(driverState.getString("AD_TCO_NEXT_WEEK_DRV_LEFT")));
                    }
                    if (driverState.has("AD_TCO_BLOCK_WORK_USED")) {
                        result.setAdTcoBlockWorkUsed(getSecondsFromDurationString(driverState.getString("AD_TCO_BLOCK_WORK_USED")));
                    }
                    if (driverState.has("AD_TCO_DAY_WORK_DRV_LEFT")) {
                        result.setAdTcoDayWorkDrvLeft(getSecondsFromDurationString(driverState.getString("AD_TCO_DAY_WORK_DRV_LEFT")));
                    }
                    if (driverState.has("AD_TCO_DAY_REST")) {
                        result.setAdTcoDayRest(getSecondsFromDurationString(driverState.getString("AD_TCO_DAY_REST")));
                    }
                    if (driverState.has("AD_TCO_DAY_STANDBY")) {
                        result.setAdTcoDayStandby(getSecondsFromDurationString(driverState.getString("AD_TCO_DAY_STANDBY")));
                    }
                    if (driverState.has("AD_TCO_BLOCK_DRV_USED")) {
                        result.setAdTcoBlockDrvUsed(getSecondsFromDurationString(driverState.getString("AD_TCO_BLOCK_DRV_USED")));
                    }

                    // Time-stamp keys go through DateTimeUtils.parseMachineReadableDateTime
                    // instead of the duration parser, so they are stored as Date values.
                    if (driverState.has("AD_OBU_UPDATE_TIME")) {
                        String obuUpdateTimeStr = driverState.getString("AD_OBU_UPDATE_TIME");
                        result.setAdObuUpdateTime(obuUpdateTimeStr != null ? DateTimeUtils.parseMachineReadableDateTime(obuUpdateTimeStr) : null);
                    }
                    if (driverState.has("AD_OBU_STATE_SINCE")) {
                        String obuStateSinceTimeStr = driverState.getString("AD_OBU_STATE_SINCE");
                        result.setAdObuStateSince(obuStateSinceTimeStr != null ? DateTimeUtils.parseMachineReadableDateTime(obuStateSinceTimeStr) : null);
                    }
                    if (driverState.has("AD_TCO_BLOCK_BREAK_USED")) {
                        result.setAdTcoBlockBreakUsed(getSecondsFromDurationString(driverState.getString("AD_TCO_BLOCK_BREAK_USED")));
                    }
                    if (driverState.has("AD_LAST_WEEK_DRV")) {
                        result.setAdLastWeekDrv(getSecondsFromDurationString(driverState.getString("AD_LAST_WEEK_DRV")));
                    }
                    if (driverState.has("AD_TCO_2_WEEK_DRV_USED")) {
                        result.setAdTco2weekDrvUsed(getSecondsFromDurationString(driverState.getString("AD_TCO_2_WEEK_DRV_USED")));
                    }
                    if (driverState.has("AD_TCO_2_WEEK_DRV_LEFT")) {
                        result.setAdTco2WeekDrvLeft(getSecondsFromDurationString(driverState.getString("AD_TCO_2_WEEK_DRV_LEFT")));
                    }
                    if (driverState.has("AD_TCO_WEEK_DRV_LEFT_RAW")) {
                        result.setAdTcoWeekDrvLeftRaw(getSecondsFromDurationString(driverState.getString("AD_TCO_WEEK_DRV_LEFT_RAW")));
                    }
                    if (driverState.has("AD_TCO_TIMETO_WEEK_REST")) {
                        result.setAdTcoTimetoWeekRest(getSecondsFromDurationString(driverState.getString("AD_TCO_TIMETO_WEEK_REST")));
                    }
                    if (driverState.has("AD_TCO_BLOCK_DRV_LEFT_RAW")) {
                        result.setAdTcoBlockDrvLeftRaw(getSecondsFromDurationString(driverState.getString("AD_TCO_BLOCK_DRV_LEFT_RAW")));
                    }
                    if (driverState.has("AD_TCO_DAY_WORK")) {
                        result.setAdTcoDayWork(getSecondsFromDurationString(driverState.getString("AD_TCO_DAY_WORK")));
                    }
                    if (driverState.has("AD_TCO_ADD_DRV_USED")) {
                        result.setAdTcoAddDrvUsed(getSecondsFromDurationString(driverState.getString("AD_TCO_ADD_DRV_USED")));
                    }
                    if (driverState.has("AD_TCO_SHIFT_END")) {
                        String tcoShiftEndTimeStr = driverState.getString("AD_TCO_SHIFT_END");
                        result.setAdTcoShiftEnd(tcoShiftEndTimeStr != null ? DateTimeUtils.parseMachineReadableDateTime(tcoShiftEndTimeStr) : null);
                    }
                    if (driverState.has("AD_TCO_DAY_WORK_DRV")) {
                        result.setAdTcoDayWorkDrv(getSecondsFromDurationString(driverState.getString("AD_TCO_DAY_WORK_DRV")));
                    }
                    if (driverState.has("BACKUP_BD_DRV_ID")) {
                        result.setBackupBdDrvId(getSecondsFromDurationString(driverState.getString("BACKUP_BD_DRV_ID")));
                    }
                    if (driverState.has("AD_TCO_BOX_OFFSET")) {
                        result.setAdTcoBoxOffset(getSecondsFromDurationString(driverState.getString("AD_TCO_BOX_OFFSET")));
                    }
                    if (driverState.has("AD_TCO_STATE_SINCE")) {
                        String tcoStateSinceTimeStr = driverState.getString("AD_TCO_STATE_SINCE");
                        result.setAdTcoStateSince(tcoStateSinceTimeStr != null ? DateTimeUtils.parseMachineReadableDateTime(tcoStateSinceTimeStr) : null);
                    }
                    if (driverState.has("AD_TCO_WEEK_DRV_LEFT")) {
                        result.setAdTcoWeekDrvLeft(getSecondsFromDurationString(driverState.getString("AD_TCO_WEEK_DRV_LEFT")));
                    }
                    if (driverState.has("AD_TCO_BLOCK_WORK_DRV")) {
                        result.setAdTcoBlockWorkDrv(getSecondsFromDurationString(driverState.getString("AD_TCO_BLOCK_WORK_DRV")));
                    }
                    if (driverState.has("AD_TCO_BLOCK_WORK_DRV_LEFT")) {
                        result.setAdTcoBlockWorkDrvLeft(getSecondsFromDurationString(driverState.getString("AD_TCO_BLOCK_WORK_DRV_LEFT")));
                    }
                    // BD_TCO_STATE is read as a number. A non-numeric value throws, the remaining
                    // keys are skipped, and the partly filled result is returned through the catch
                    // below.
                    if (driverState.has("BD_TCO_STATE")) {
                        result.setBdTcoState(driverState.getLong("BD_TCO_STATE"));
                    }
                    if (driverState.has("AD_TCO_BLOCK_WORK_LEFT_RAW")) {
                        result.setAdTcoBlockWorkLeftRaw(getSecondsFromDurationString(driverState.getString("AD_TCO_BLOCK_WORK_LEFT_RAW")));
                    }
                    if (driverState.has("AD_TCO_BLOCK_BREAK_LEFT")) {
                        result.setAdTcoBlockBreakLeft(getSecondsFromDurationString(driverState.getString("AD_TCO_BLOCK_BREAK_LEFT")));
                    }
                    if (driverState.has("AD_TCO_REDUCE_REST_USED")) {
                        result.setAdTcoReduceRestUsed(getSecondsFromDurationString(driverState.getString("AD_TCO_REDUCE_REST_USED")));
                    }
                    if (driverState.has("AD_TCO_WEEK_WORK")) {
                        result.setAdTcoWeekWork(getSecondsFromDurationString(driverState.getString("AD_TCO_WEEK_WORK")));
                    }
                    if (driverState.has("AD_TCO_UPDATE_TIME")) {
                        String tcoUpdateTimeStr = driverState.getString("AD_TCO_UPDATE_TIME");
                        result.setAdTcoUpdateTime(tcoUpdateTimeStr != null ? DateTimeUtils.parseMachineReadableDateTime(tcoUpdateTimeStr) : null);
                    }
                    if (driverState.has("AD_TCO_DAY_DRV_USED")) {
                        result.setAdTcoDayDrvUsed(getSecondsFromDurationString(driverState.getString("AD_TCO_DAY_DRV_USED")));
                    }
                    if (driverState.has("AD_TCO_REDUCE_REST_LEFT")) {
                        result.setAdTcoReduceRestLeft(getSecondsFromDurationString(driverState.getString("AD_TCO_REDUCE_REST_LEFT")));
                    }
                    if (driverState.has("AD_TCO_WEEK_DRV_USED")) {
                        result.setAdTcoWeekDrvUsed(getSecondsFromDurationString(driverState.getString("AD_TCO_WEEK_DRV_USED")));
                    }
                    // AD_TCO_STATE is kept as the raw string, without any parsing.
                    if (driverState.has("AD_TCO_STATE")) {
                        result.setAdTcoState(driverState.getString("AD_TCO_STATE"));
                    }
                    if (driverState.has("AD_TCO_DAY_REST_LEFT")) {
                        result.setAdTcoDayRestLeft(getSecondsFromDurationString(driverState.getString("AD_TCO_DAY_REST_LEFT")));
                    }
                    if (driverState.has("AD_TCO_DAY_DRV_LEFT_RAW")) {
                        result.setAdTcoDayDrvLeftRaw(getSecondsFromDurationString(driverState.getString("AD_TCO_DAY_DRV_LEFT_RAW")));
                    }
                    if (driverState.has("AD_TCO_LAST_WEEK_REST")) {
                        result.setAdTcoLastWeekRest(getSecondsFromDurationString(driverState.getString("AD_TCO_LAST_WEEK_REST")));
                    }
                    if (driverState.has("AD_TCO_SHIFT_START")) {
                        String tcoShiftStartTimeStr = driverState.getString("AD_TCO_SHIFT_START");
                        result.setAdTcoShiftStart(tcoShiftStartTimeStr != null ? DateTimeUtils.parseMachineReadableDateTime(tcoShiftStartTimeStr) : null);
                    }
                    if (driverState.has("AD_TCO_DAY_DRV_LEFT")) {
                        result.setAdTcoDayDrvLeft(getSecondsFromDurationString(driverState.getString("AD_TCO_DAY_DRV_LEFT")));
                    }
                    if (driverState.has("AD_TCO_LAST_DOWNLOAD_EVENT_TIME")) {
                        String tcoLastDownloadTimeStr = driverState.getString("AD_TCO_LAST_DOWNLOAD_EVENT_TIME");
                        result.setAdTcoLastDownloadEventTime(tcoLastDownloadTimeStr != null ? DateTimeUtils.parseMachineReadableDateTime(tcoLastDownloadTimeStr) : null);
                    }
                    if (driverState.has("AD_TCO_ADD_DRV_LEFT")) {
                        result.setAdTcoAddDrvLeft(getSecondsFromDurationString(driverState.getString("AD_TCO_ADD_DRV_LEFT")));
                    }
                    if (driverState.has("AD_TCO_LAST_DAY_REST_DATE")) {
                        String tcoLastDayRestDateStr = driverState.getString("AD_TCO_LAST_DAY_REST_DATE");
                        result.setAdTcoLastDayRestDate(tcoLastDayRestDateStr != null ? DateTimeUtils.parseMachineReadableDateTime(tcoLastDayRestDateStr) : null);
                    }
                    if (driverState.has("AD_TCO_LAST_WEEK_REST_DATE")) {
                        String adTcoLastWeekRestDateStr = driverState.getString("AD_TCO_LAST_WEEK_REST_DATE");
                        result.setAdTcoLastWeekRestDate(adTcoLastWeekRestDateStr != null ? DateTimeUtils.parseMachineReadableDateTime(adTcoLastWeekRestDateStr) : null);
                    }
                }
            } catch (Exception e) {
                Trace.e(TAG, "parseRestData: exception trying to parse driving times from restData", e);
            }
        }
        return result;
    }

    /**
     * Reads flat driver and licence fields directly from R[0].D into a DrvData. Unlike the
     * list-based parsers, it does not look at list entries. It returns null for null input or when
     * R, D or the first R entry is missing.
     */
    public static DrvData getDrvDataFromM125Response(JSONObject customDataJson) {
        DrvData result = null;
        if (customDataJson != null) {
            try {
                JSONArray rJsonArray = customDataJson.getJSONArray("R");

                JSONObject r0 = rJsonArray.getJSONObject(0);
                JSONObject d = r0.getJSONObject("D");

                if (d == null) {
                    return null;
                }

                String driverName = null;
                String driverTcoId = null;
                String driverChipId = null;
                String requestedId = null;
                String drivingLicenceTagId = null;
                String licenseLastChecked = null;
                String licenseCheckInterval = null;
                String licenseExpireDate = null;

                if (d.has("driverName")) {
                    driverName = d.getString("driverName");
                }
                if (d.has("tcoId")) {
                    driverTcoId = d.getString("tcoId");
                }
                if (d.has("chipId")) {
                    driverChipId = d.getString("chipId");
                }
                if (d.has("requestedId")) {
                    requestedId = d.getString("requestedId");
                }
                // Logs the identity fields at debug level before the licence fields are read.
                Trace.d(TAG, "requestedId:" + requestedId + " driverTcoId:" + driverTcoId + ", chipId:" + driverChipId + ", driverName:" + driverName);

                if (d != null) {
                    if (d.has("idNfc")) {
                        drivingLicenceTagId = d.getString("idNfc");
                    }
                    if (d.has("licenseLastChecked")) {
                        licenseLastChecked = d.getString("licenseLastChecked");
                    }
                    if (d.has("licenseCheckInterval")) {
                        licenseCheckInterval = d.getString("licenseCheckInterval");
                    }
                    if (d.has("licenseExpireDate")) {
                        licenseExpireDate = d.getString("licenseExpireDate");
                    }
                    Trace.d(TAG, "driving licence TAG:" + drivingLicenceTagId + ", LASTCHECKED:" + licenseLastChecked + ", CHECK_INT:" + licenseCheckInterval + ", VALIDTO:" + licenseExpireDate);
                }

                Date validTo = null;
                Date licLastChecked = null;
                Integer checkInterval = null;

                // The three parses run in order inside one try. If one throws, the values after it
                // stay null even when their own text is valid. Integer.parseInt also throws on a
                // missing or non-numeric interval, which leaves checkInterval null.
                try {
                    validTo = DateTimeUtils.parseMachineReadableDateTime(licenseExpireDate);
                    licLastChecked = DateTimeUtils.parseMachineReadableDateTime(licenseLastChecked);
                    checkInterval = Integer.parseInt(licenseCheckInterval);
                } catch (Exception e) {
                    Trace.e(TAG, "exception trying to parse values from rest data", e);
                }
                // The DrvData is built even when the inner parses failed. requestedId goes in the
                // first argument, and the tag id can still be set when the dates are null.
                result = new DrvData(requestedId, driverName, drivingLicenceTagId, licLastChecked, checkInterval, validTo);
            } catch (Exception e) {
                Trace.e(TAG, "parseRestData: exception trying to parse driver name from restData", e);
            }
        }
        return result;
    }

    /**
     * Makes a new context string on each call: the literal prefix followed by a random UUID in its
     * 36-character text form.
     */
    public static String getNextCtx() {
        return (("dlcr_") + (UUID.randomUUID().toString()));
    }

    /**
     * Serializes a request object with keys Ctx, Driver, DrivingLicenceTagID and Timestamp. It
     * returns null unless all four arguments are non-null and the strings are non-empty. The
     * timestamp is written as a decimal string of epoch milliseconds; a Date at epoch 1000 ms
     * gives "1000".
     */
    public static String buildDrvDataM31JsonString(String ctx, String driverId, String tagId, Date time) {
        String jsonString = null;
        if (ctx != null && !ctx.isEmpty()
                && driverId != null && !driverId.isEmpty()
                && tagId != null && !tagId.isEmpty()
                && time != null) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("Ctx", ctx);
                if (driverId != null && !driverId.isEmpty()) {
                    obj.put("Driver", driverId);
                }
                if (tagId != null && !tagId.isEmpty()) {
                    obj.put("DrivingLicenceTagID", tagId);
                }
                if (time != null) {
                    obj.put("Timestamp", Long.toString(time.getTime()));
                }
                jsonString = obj.toString();
            } catch (JSONException e) {
                // On a JSON error the stack trace is printed and the method returns null, just as
                // for invalid arguments.
                e.printStackTrace();
            }
        }
        return jsonString;
    }

    /**
     * Maps a reply string to a DrvLicCheckResp. It returns null for empty input or when any of
     * Ctx, Driver, Result or Time is missing or empty. Malformed JSON, or a non-numeric Time on
     * the success path, throws to the caller instead of being logged.
     */
    public static DrvLicCheckResp getDrvDataM31Response(String driverData) throws Exception {
        DrvLicCheckResp checkResponse = null;
        if (StringUtils.isEmpty(driverData) == false) {
            JSONObject object = new JSONObject(driverData);

            String responseCtx = null;
            String responseDriverId = null;
            String responseResult = null;
            String responseTime = null;

            if (object.has("Ctx")) {
                responseCtx = object.getString("Ctx");
            }
            if (object.has("Driver")) {
                responseDriverId = object.getString("Driver");
            }
            if (object.has("Result")) {
                responseResult = object.getString("Result");
            }
            if (object.has("Time")) {
                responseTime = object.getString("Time");
            }

            if (!StringUtils.isEmpty(responseCtx) &&
                    !StringUtils.isEmpty(responseDriverId) &&
                    !StringUtils.isEmpty(responseResult) &&
                    !StringUtils.isEmpty(responseTime)) {
                // Only the success case converts Time, read as epoch milliseconds, into a Date.
                // The other outcomes still need a non-empty Time but pass null in its place.
                if (M31RESULT_CHECK_SUCCESS.equals(responseResult)) {
                    checkResponse = new DrvLicCheckResp(responseDriverId, DrivingLicenceCheck.State.CONTROL_SUCCESSFUL,
                            responseCtx, new Date(Long.parseLong(responseTime)));
                } else if (M31RESULT_CHECK_FAILED_WRONG_TAG.equals(responseResult)) {
                    checkResponse = new DrvLicCheckResp(responseDriverId, DrivingLicenceCheck.State.ERROR_WRONG_TAG,
                            responseCtx, null);
                } else if (M31RESULT_CHECK_NOT_POSSIBLE_TAG_NA.equals(responseResult)) {
                    checkResponse = new DrvLicCheckResp(responseDriverId, DrivingLicenceCheck.State.ERROR_NO_DRIVER_TAG_ON_SERVER,
                            responseCtx, null);
                } else {
                    // Any unrecognised Result string still yields a response, with state UNKNOWN,
                    // so the caller gets the context and driver id back.
                    checkResponse = new DrvLicCheckResp(responseDriverId, DrivingLicenceCheck.State.UNKNOWN,
                            responseCtx, null);
                }
            }
        }
        return checkResponse;
    }

    /**
     * Reads only the first list entry, unlike getDrivingTimeFromM125Response, which scans every
     * entry for DRIVERSTATE. It returns null for null input, missing keys or an empty list.
     */
    public static DrvData getDrvNameFromM125Response(JSONObject customDataJson) {
        DrvData result = null;
        if (customDataJson != null) {
            try {
                JSONArray rJsonArray = customDataJson.getJSONArray("R");

                JSONObject r0 = rJsonArray.getJSONObject(0);
                JSONObject d = r0.getJSONObject("D");
                JSONArray assets = d.getJSONArray("list");
                if (assets != null && assets.length() > 0) {
                    JSONObject assetData = assets.getJSONObject(0);
                    JSONObject driver = null;
                    if (assetData.has("DRIVER")) {
                        driver = assetData.getJSONObject("DRIVER");
                    }
                    JSONObject driverState = null;
                    if (assetData.has("DRIVERSTATE")) {
                        driverState = assetData.getJSONObject("DRIVERSTATE");
                    }

                    String driverName = null;
                    String bdDriverId = null;

                    if (driver != null) {
                        if (driver.has("FULL_NAME")) {
                            driverName = driver.getString("FULL_NAME");
                        }
                    }
                    if (driverState != null) {
                        if (driverState.has("BD_DRV_ID")) {
                            bdDriverId = driverState.getString("BD_DRV_ID");
                        }
                    }
                    Trace.d(TAG, "getDrvNameFromM125Response: BD_DRV_ID:" + bdDriverId + ", FULL_NAME:" + driverName);
                    // BD_DRV_ID goes into the first DrvData argument and FULL_NAME into the
                    // second; the licence fields are all null. If the first entry has neither
                    // DRIVER nor DRIVERSTATE, the object still comes back with both values null.
                    result = new DrvData(bdDriverId, driverName, null, null, null, null);
                }
            } catch (Exception e) {
                // Parse errors are logged and null is returned, since result is only assigned on
                // success.
                Trace.e(TAG, "getDrvNameFromM125Response: exception trying to parse driver name from restData", e);
            }
        }
        return result;
    }
}
