package eu.ralvara.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Temperature alarm selection for one asset, with one slot per sensor index 0..11. All per-sensor
 * arrays are null until init() runs. Most getters then return UNKNOWN or null, but
 * addPossibleRange and the favorite setters that copy the selection do not guard against that.
 */
public class AssetTccAlarms implements Serializable {

    /**
     * 10 min * 60 * 1000 = 600000 ms. A REQUESTED_* state is kept at least this long after the
     * last request before updateAlarmStates replaces it with the remote value.
     */
    public static final long TCC_ALARM_MGR_REQUEST_CONFIRMATION_TIMEOUT =
            (10 /* min */ * 60 * 1000);

    /**
     * Sensor numbers reported in the changed and missing lists are index + 1, so 1..12.
     */
    public static final int MAX_NUM_TEMPERATURE_SENSORS = 12;

    private String mAssetId;

    private String mAssetName;

    /**
     * After init the outer list holds exactly MAX_NUM_TEMPERATURE_SENSORS lists, one per sensor
     * index. Each list may be empty.
     */
    private ArrayList<ArrayList<TemperatureRange>> mTemperatureRangesAvailable = null;

    private String[] mSelectedTemperatureRangeIds = null;

    public enum FavoriteCmds {
        CLEAR_ALL,
        SET_FAVS,
        SAVE_CUR
    }
    private String[]                   mFavoriteAlarms = null;

    public enum TccAlarmState {
        UNKNOWN,
        ERROR,
        REQUESTED_ACTIVE,
        REQUESTED_INACTIVE,
        ACTIVE,
        INACTIVE,
        ACTIVE_REMOTE,
        INACTIVE_REMOTE,
        RANGE_REMOVED,
        WAITING
    }

    private TccAlarmState[] mTccAlarmStatesTemperatures = null;

    /**
     * One timestamp shared by all sensors: a new request on any sensor restarts the timeout for
     * every pending sensor. It is cleared by resetTimeout and by isConfirmationPending when
     * nothing is pending.
     */
    private Date lastPendingRequest = null;

    public AssetTccAlarms() {
    }

    /**
     * Must run before any other use. It discards all ranges, selections, favorites and the pending
     * timestamp, and sets every sensor to UNKNOWN.
     */
    public void init(String assetId) {
        mAssetId = assetId;
        mAssetName = null;
        lastPendingRequest = null;
        mTemperatureRangesAvailable = new ArrayList<ArrayList<TemperatureRange>>();
        mSelectedTemperatureRangeIds = new String[MAX_NUM_TEMPERATURE_SENSORS];
        mFavoriteAlarms = new String[MAX_NUM_TEMPERATURE_SENSORS];
        mTccAlarmStatesTemperatures = new TccAlarmState[MAX_NUM_TEMPERATURE_SENSORS];
        for (int sensorIndex = 0; sensorIndex < MAX_NUM_TEMPERATURE_SENSORS; sensorIndex++) {
            mTemperatureRangesAvailable.add(new ArrayList<TemperatureRange>());
            mSelectedTemperatureRangeIds[sensorIndex] = null;
            mFavoriteAlarms[sensorIndex] = null;
            mTccAlarmStatesTemperatures[sensorIndex] = TccAlarmState.UNKNOWN;
        }
    }

    /**
     * An index outside 0..11 or an uninitialized object yields UNKNOWN instead of throwing.
     */
    public TccAlarmState getTemperatureAlarmState(int sensorIndex) {
        TccAlarmState resAlarmState;
        if ((sensorIndex >= 0) && (sensorIndex < MAX_NUM_TEMPERATURE_SENSORS)
                && (mTccAlarmStatesTemperatures != null)) {
            resAlarmState = mTccAlarmStatesTemperatures[sensorIndex];
        } else {
            resAlarmState = TccAlarmState.UNKNOWN;
        }
        return resAlarmState;
    }

    public void setTemperaturealarmTccState(int sensorIndex, TccAlarmState alarmState) {
        if ((sensorIndex >= 0) && (sensorIndex < MAX_NUM_TEMPERATURE_SENSORS)
                && (mTccAlarmStatesTemperatures != null)) {
            mTccAlarmStatesTemperatures[sensorIndex] = alarmState;
        }
    }

    /**
     * Never returns null. If the selected id is found, the result is a copy carrying the sensor's
     * current state. Otherwise it is a placeholder with an empty id. The placeholder is NONE when
     * a range list exists and the state is not UNKNOWN. It is LOADING with state WAITING when the
     * index is out of range, before init, or while the state is UNKNOWN.
     */
    public TemperatureRange getSelectedTemperatureRange(int sensorIndex) {
        TemperatureRange resRange = null;
        String selRangeId = null;
        TccAlarmState sensorState = null;

        if ((sensorIndex >= 0) && (sensorIndex < MAX_NUM_TEMPERATURE_SENSORS)
                && (mSelectedTemperatureRangeIds != null)
                && (mTemperatureRangesAvailable != null)) {
            selRangeId = mSelectedTemperatureRangeIds[sensorIndex];
            ArrayList<TemperatureRange> sensorRangesList =
                    mTemperatureRangesAvailable.get(sensorIndex);
            if ((sensorRangesList != null) && (selRangeId != null) && (selRangeId.length() > 0)) {
                for (TemperatureRange currRange : sensorRangesList) {
                    if (selRangeId.equals(currRange.getId())) {
                        // Copy, so setting the range state does not alter the stored range
                        // definition.
                        resRange = currRange.getCopy();
                        resRange.setRangeState(getTemperatureAlarmState(sensorIndex));
                        break;
                    }
                }
            }
        }

        // if there is currently no valid alarm range then return a placeholder range:
        if (resRange == null) {
            sensorState = getTemperatureAlarmState(sensorIndex);

            // return different descriptions (LOADING / NONE) depending on waiting state
            // (for GUI)
            if ((getPossibleRanges(sensorIndex) != null)
                    && (sensorState != TccAlarmState.UNKNOWN)) {
                // return DummyRange (which will be displayed as "undefined"):
                resRange = new TemperatureRange("");
                resRange.setType(TemperatureRange.RangeType.NONE);
                resRange.setRangeState(getTemperatureAlarmState(sensorIndex));
            } else {
                // return loading instead:
                //        no getPossibleRanges available or sensorState is Unknown:
                resRange = new TemperatureRange("");
                resRange.setType(TemperatureRange.RangeType.LOADING);
                resRange.setRangeState(TccAlarmState.WAITING);
            }
        }

        return resRange;
    }

    public String getSelectedTemperatureRangeId(int sensorIndex) {
        String resRangeId = null;
        if ((sensorIndex >= 0) && (sensorIndex < MAX_NUM_TEMPERATURE_SENSORS)
                && (mSelectedTemperatureRangeIds != null)) {
            resRangeId = mSelectedTemperatureRangeIds[sensorIndex];
        }
        return resRangeId;
    }

    // HINT: only update "local" value, confirmed state etc is wanted from remote value here!
    public void setSelectedRangeAndState(
            int sensorIndex,
            String curSelectedId,
            TccAlarmState curAssetStateTmp) {
        // Overwrites id and state as given, with no comparison. It does not touch the pending
        // timestamp, so it never starts a confirmation timeout.
        if ((sensorIndex >= 0) && (sensorIndex < MAX_NUM_TEMPERATURE_SENSORS)
                && (mSelectedTemperatureRangeIds != null) && (mTccAlarmStatesTemperatures != null)) {
            mSelectedTemperatureRangeIds[sensorIndex] = curSelectedId;
            mTccAlarmStatesTemperatures[sensorIndex] = curAssetStateTmp;
        }
    }

    /**
     * A null requestRangeId requests deactivation (REQUESTED_INACTIVE), any other id activation.
     * Returns true and restarts the pending timestamp only when the selection or state was
     * changed. Example: selection "A" in state ACTIVE, request "A" gives false and no change.
     * Selection null in state UNKNOWN, request null gives REQUESTED_INACTIVE and true.
     */
    public boolean requestSelectedTemperatureRangeId(
            int sensorIndex,
            String requestRangeId) {
        boolean changed = false;
        if ((sensorIndex >= 0) && (sensorIndex < MAX_NUM_TEMPERATURE_SENSORS)
                && (mSelectedTemperatureRangeIds != null) && (mTccAlarmStatesTemperatures != null)) {
            TccAlarmState newAssetState = (requestRangeId == null ?
                    TccAlarmState.REQUESTED_INACTIVE :
                    TccAlarmState.REQUESTED_ACTIVE);
            // True when exactly one id is null, or both are set and differ. Null against null, or
            // equal ids, falls to the else branch.
            if (((mSelectedTemperatureRangeIds[sensorIndex] != null) || (requestRangeId != null))
                    && ((mSelectedTemperatureRangeIds[sensorIndex] == null) || (!mSelectedTemperatureRangeIds[sensorIndex].equals(
                        requestRangeId)))) {
                // active range is different: change local range settings (request initiated by
                // user!)
                mSelectedTemperatureRangeIds[sensorIndex] = requestRangeId;
                // state might need to be changed too:
                if (mTccAlarmStatesTemperatures[sensorIndex] != newAssetState) {
                    mTccAlarmStatesTemperatures[sensorIndex] = newAssetState;
                }
                lastPendingRequest = new Date();
                changed = true;
            } else {
                // same range requested again (or still none): just set state
                if (mTccAlarmStatesTemperatures[sensorIndex] != newAssetState) {
                    // Only ACTIVE and INACTIVE count as already confirmed here. Other states with
                    // the same id are set back to pending.
                    if ((newAssetState == TccAlarmState.REQUESTED_ACTIVE)
                            && (mTccAlarmStatesTemperatures[sensorIndex]
                            == TccAlarmState.ACTIVE)) {
                        // same range selected but already active on other side: do nothing for
                        // updating state (would reset to
                        //  pending!!)
                        changed = false;
                    } else if ((newAssetState == TccAlarmState.REQUESTED_INACTIVE)
                            && (mTccAlarmStatesTemperatures[sensorIndex]
                            == TccAlarmState.INACTIVE)) {
                        // same range selected but already inactive on other side: do nothing
                        // for updating state (would reset
                        //  to pending!!)
                        changed = false;
                    } else {
                        // set local state:
                        mTccAlarmStatesTemperatures[sensorIndex] = newAssetState;
                        changed = true;
                        lastPendingRequest = new Date();
                    }
                }
            }
        }
        return changed;
    }

    public String getmAssetId() {
        return mAssetId;
    }

    /**
     * No index or null check. An index outside 0..11 throws, and so does any call before init.
     */
    public void addPossibleRange(int sensorIndex, TemperatureRange range) {
        mTemperatureRangesAvailable.get(sensorIndex).add(range);
    }

    /**
     * Returns the stored list itself, so changes to it alter this object. Null only for an index
     * outside 0..11 or before init.
     */
    public ArrayList<TemperatureRange> getPossibleRanges(int sensorIndex) {
        ArrayList<TemperatureRange> resSensorRanges = null;
        if ((sensorIndex >= 0) && (sensorIndex < MAX_NUM_TEMPERATURE_SENSORS)
                && (mTemperatureRangesAvailable != null)) {
            resSensorRanges = mTemperatureRangesAvailable.get(sensorIndex);
        }
        return resSensorRanges;
    }

    /**
     * Looks only at selected ids, not at states. An empty-string id counts as no selection.
     */
    public boolean hasActiveAlarm() {
        boolean resActive = false;
        String curSelId;
        if (mSelectedTemperatureRangeIds != null) {
            for (int sensorIndex = 0; sensorIndex < MAX_NUM_TEMPERATURE_SENSORS; sensorIndex++) {
                curSelId = mSelectedTemperatureRangeIds[sensorIndex];
                if ((curSelId != null) && (curSelId.length() > 0)) {
                    resActive = true;
                    break;
                }
            }
        }

        return resActive;
    }

    // "merges" the alarms of this object into the passed Alarm object - but only those selected
    // for actively pushing them to server
    public String mergeAlarmsAndGetListMissingOfSensors(AssetTccAlarms alarmsToUpdate) {
        // Returns the 1-based numbers of sensors whose selected range is unknown to the target,
        // e.g. "2, 5". Returns null when none are missing or the target is null. Every sensor of
        // the target is overwritten: known ids with this object's state, unknown ids cleared with
        // RANGE_REMOVED, and no selection cleared while keeping this object's state.
        String listSensorsMissing = null;
        ArrayList<TemperatureRange> sensorRangesList;
        String alarmSelId;
        int sensorIndex = 0;

        if (alarmsToUpdate != null) {
            for (sensorIndex = 0; sensorIndex < MAX_NUM_TEMPERATURE_SENSORS; sensorIndex++) {
                alarmSelId = getSelectedTemperatureRangeId(sensorIndex);
                // check if alarm is currently selected:
                if ((alarmSelId != null) && (alarmSelId.length() > 0)) {
                    boolean found = false;
                    // search alarm by id in available ranges of the other instance:
                    sensorRangesList = alarmsToUpdate.getPossibleRanges(sensorIndex);
                    if ((sensorRangesList != null) && (sensorRangesList.size() > 0)) {
                        for (TemperatureRange currTempRange : sensorRangesList) {
                            if (alarmSelId.equals(currTempRange.getId())) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (found) {
                        // selected range is available - just set it on merge target ("master")
                        // alarm-list:
                        alarmsToUpdate.setSelectedRangeAndState(
                                sensorIndex, alarmSelId, getTemperatureAlarmState(sensorIndex));
                    } else {
                        // selected range not available on target: add to missing list and mark
                        // as removed
                        if (listSensorsMissing == null) {
                            // Sensor numbers are reported 1-based: index 0 is "1".
                            listSensorsMissing = Integer.toString(sensorIndex + 1);
                        } else {
                            listSensorsMissing += ", " + Integer.toString(sensorIndex + 1);
                        }
                        alarmsToUpdate.setSelectedRangeAndState(
                                sensorIndex, null, TccAlarmState.RANGE_REMOVED);
                    }
                } else {
                    // no alarm selected here: clear the selection on the target, keep the state
                    alarmsToUpdate.setSelectedRangeAndState(
                            sensorIndex, null, getTemperatureAlarmState(sensorIndex));
                }
            }
        }
        return listSensorsMissing;
    }

    /**
     * Reconciles this object with the values read from the asset. If both ids match, or both are
     * null, only the real state is taken over and the sensor is not listed. If the real id is set
     * and differs from the local one, it becomes ACTIVE_REMOTE when found in this object's
     * possible ranges, otherwise ERROR. A real id that is null or empty clears the selection: from
     * REQUESTED_INACTIVE it becomes INACTIVE and is not listed; from any other state it becomes
     * INACTIVE_REMOTE. Pending REQUESTED_* states are only replaced once the timeout is reached.
     * Returns the 1-based numbers of changed sensors, or null.
     */
    public String updateAlarmStates(AssetTccAlarms realAssetAlarms) {
        String listSensorsChanged = null;
        String alarmIdCur;
        String alarmIdReal;
        TccAlarmState stateOld;
        TccAlarmState stateReal;
        boolean changed = false;

        if (realAssetAlarms != null) {
            for (int sensorIndex = 0; sensorIndex < MAX_NUM_TEMPERATURE_SENSORS; sensorIndex++) {
                changed = false;
                alarmIdCur = getSelectedTemperatureRangeId(sensorIndex);
                alarmIdReal = realAssetAlarms.getSelectedTemperatureRangeId(sensorIndex);
                stateOld = getTemperatureAlarmState(sensorIndex);
                stateReal = realAssetAlarms.getTemperatureAlarmState(sensorIndex);

                // check if state changed and alarm actually configured on asset is still existing /
                // matching on our local end
                if (((alarmIdCur != null) || (alarmIdReal != null)) // some alarm is/was set
                        && (alarmIdCur == null || !alarmIdCur.equals(alarmIdReal))) {
                    // alarm set is different, specific handle/store select range:
                    if ((alarmIdReal != null) && (alarmIdReal.length() > 0)) {
                        // alarm selected: check if the new selection exists in the
                        // "master" alarm list sensor ranges:
                        boolean realSensorAlarmFound = false;
                        ArrayList<TemperatureRange> sensorRangesList =
                                getPossibleRanges(sensorIndex);
                        if ((sensorRangesList != null) && (sensorRangesList.size() > 0)) {
                            for (TemperatureRange currRange : sensorRangesList) {
                                if (alarmIdReal.equals(currRange.getId())) {
                                    // new real alarm selected is found in this Asset instance:
                                    // make it the new active alarm:
                                    realSensorAlarmFound = true;
                                    // The duration is -1 when no pending timestamp exists, for
                                    // example after resetTimeout. A pending state then stays until
                                    // a new request sets the timestamp again.
                                    if ((stateOld == TccAlarmState.REQUESTED_ACTIVE)
                                            || (stateOld == TccAlarmState.REQUESTED_INACTIVE)) {
                                        // state was pending: leave it until the timeout is
                                        // reached
                                        if (getLastPendingRequestDuration()
                                                >= TCC_ALARM_MGR_REQUEST_CONFIRMATION_TIMEOUT) {
                                            // we are still pending but timeout is reached:
                                            // use new alarm:
                                            setSelectedRangeAndState(
                                                    sensorIndex, alarmIdReal,
                                                    TccAlarmState.ACTIVE_REMOTE);
                                            changed = true;
                                        }
                                    } else {
                                        // state was NOT pending: use the new alarm and set state
                                        // accordingly
                                        setSelectedRangeAndState(
                                                sensorIndex, alarmIdReal,
                                                TccAlarmState.ACTIVE_REMOTE);
                                        changed = true;
                                    }
                                    break;
                                }
                            }
                        }
                        if (!realSensorAlarmFound) {
                            // check how long ago the last alarm change has been requested:
                            if ((stateOld == TccAlarmState.REQUESTED_ACTIVE)
                                    || (stateOld == TccAlarmState.REQUESTED_INACTIVE)) {
                                if (getLastPendingRequestDuration()
                                        >= TCC_ALARM_MGR_REQUEST_CONFIRMATION_TIMEOUT)
                                {
                                    // map to error as no valid range is in the range list:
                                    setSelectedRangeAndState(
                                            sensorIndex,
                                            alarmIdReal,
                                            TccAlarmState.ERROR);
                                    changed = true;
                                }
                            } else {
                                // map to error as no valid range is in the range list:
                                setSelectedRangeAndState(sensorIndex, alarmIdReal,
                                        TccAlarmState.ERROR);
                                changed = true;
                            }
                        }
                    } else {
                        // entry not available on trucklogs (reset and not set or removed) -> update
                        // state depending on previous state:
                        if (stateOld == TccAlarmState.REQUESTED_ACTIVE) {
                            // was set to waiting before: update to reset value after confirmation
                            // timeout reached to have minimum
                            // time of pending state in GUI:
                            if (getLastPendingRequestDuration()
                                    >= TCC_ALARM_MGR_REQUEST_CONFIRMATION_TIMEOUT)
                            {
                                // we are still pending but timeout is reached:
                                setSelectedRangeAndState(
                                        sensorIndex, null,
                                        TccAlarmState.INACTIVE_REMOTE);
                                changed = true;
                            }
                        } else if (stateOld != TccAlarmState.REQUESTED_INACTIVE) {
                            // update local state:ALARM_STATE_INACTIVE_REMOTE -> configured remote
                            setSelectedRangeAndState(
                                    sensorIndex, null,
                                    TccAlarmState.INACTIVE_REMOTE);
                            changed = true;
                        } else {
                            // old state was "REQUESTED_INACTIVE" already: request confirmed,
                            // set inactive
                            setSelectedRangeAndState(sensorIndex, null, TccAlarmState.INACTIVE);
                        }
                    }
                } else {
                    // nothing changed in local/real selection: take over the real state
                    setTemperaturealarmTccState(sensorIndex, stateReal);
                }

                // add to changed list if local alarm-state changed for this sensor:
                if (changed) {
                    if (listSensorsChanged == null) {
                        listSensorsChanged = Integer.toString(sensorIndex + 1);
                    } else {
                        // For example, changes on indexes 0 and 2 give "1, 3".
                        listSensorsChanged += ", " + Integer.toString(sensorIndex + 1);
                    }
                }
            }
        }

        return listSensorsChanged;
    }

    // setAssetName - setter
    public void setAssetName(String assetName) {
        // A null name is ignored and the previous name kept.
        if (assetName != null) {
            mAssetName = assetName;
        }
    }

    // getAssetName - getter
    public String getAssetName() {
        return mAssetName;
    }

    // isConfirmationPending - checks if a temperature alarm state change is currently pending to
    // receive confirmation for:
    public boolean isConfirmationPending() {
        // Side effect: when no sensor is pending, the pending timestamp is cleared, so later
        // duration queries return -1.
        boolean resPending = false;
        int sensorIndex = 0;
        if (mTccAlarmStatesTemperatures != null) {
            while ((sensorIndex < MAX_NUM_TEMPERATURE_SENSORS) && !resPending) {
                if ((mTccAlarmStatesTemperatures[sensorIndex] != null) &&
                        ((mTccAlarmStatesTemperatures[sensorIndex]
                                == TccAlarmState.REQUESTED_ACTIVE)
                                || (mTccAlarmStatesTemperatures[sensorIndex]
                                == TccAlarmState.REQUESTED_INACTIVE)))
                {
                    // pending detected: break outer loop
                    resPending = true;
                    break;
                }
                sensorIndex++;
            }

            if (!resPending) {
                lastPendingRequest = null;
            }
        }
        return resPending;
    }

    /**
     * Milliseconds since the last pending request, or -1 if there is none. Example: a request 11
     * min ago gives 660000, which is at least the 600000 timeout.
     */
    public long getLastPendingRequestDuration() {
        long diff = -1;
        if (lastPendingRequest != null) {
            diff = (new Date().getTime()) - lastPendingRequest.getTime();
        }
        return diff;
    }

    public void resetTimeout() {
        lastPendingRequest = null;
    }

    /**
     * Null and empty-string entries count as unset.
     */
    public boolean hasFavoriteAlarms() {
        boolean anyFavSet = false;

        if ((mFavoriteAlarms != null) && (mFavoriteAlarms.length > 0)) {
            // check the favorite alarms:
            for (String curSensorFavAlarmId : mFavoriteAlarms) {
                if ((curSensorFavAlarmId != null) && (curSensorFavAlarmId.length() > 0)) {
                    anyFavSet = true;
                    break;
                }
            }
        }

        return anyFavSet;
    }

    /**
     * Copies the current selection slot by slot, including nulls, so it replaces every favorite.
     * Requires init.
     */
    public synchronized void setCurrentSelectionAsFavorites() {
        for (int sensorIndex = 0; sensorIndex < MAX_NUM_TEMPERATURE_SENSORS; sensorIndex++) {
            // set sensor's favorite alarm id to the current selection:
            mFavoriteAlarms[sensorIndex] = mSelectedTemperatureRangeIds[sensorIndex];
        }
    }

    /**
     * Returns a new array, or null when no favorite is set at all, never an all-null array.
     */
    public synchronized String[] getFavoriteAlarms() {
        String[] resFavAlarms = null;
        // check if any favorite is selected at all:
        if (hasFavoriteAlarms()) {
            resFavAlarms = new String[MAX_NUM_TEMPERATURE_SENSORS];
            for (int sensorIndex = 0; sensorIndex < MAX_NUM_TEMPERATURE_SENSORS; sensorIndex++) {
                resFavAlarms[sensorIndex] = mFavoriteAlarms[sensorIndex];
            }
        }
        return resFavAlarms;
    }

    public void setFavoriteRangeId(int sensorIndex, String favoriteRangeId) {
        if ((sensorIndex >= 0) && (sensorIndex < MAX_NUM_TEMPERATURE_SENSORS)
                && (mFavoriteAlarms != null)) {
            if (mFavoriteAlarms != null) {
                // set the passed favorite alarm:
                mFavoriteAlarms[sensorIndex] = favoriteRangeId;
            }
        }
    }

    /**
     * Ignored unless prefFavArray has exactly 12 entries. Null or empty entries leave that
     * sensor's favorite untouched. Ids found in the possible ranges are stored. Unknown ids are
     * removed when deleteIfInvalid is set and stored unchecked otherwise. Returns true only if at
     * least one entry was removed.
     */
    public boolean checkAndUpdateFavoriteList(String[] prefFavArray, boolean deleteIfInvalid) {
        boolean changed = false;

        if ((prefFavArray != null) && (prefFavArray.length == MAX_NUM_TEMPERATURE_SENSORS)) {
            for (int sensorIndex = 0; sensorIndex < MAX_NUM_TEMPERATURE_SENSORS; sensorIndex++) {
                // only check the range defs that are actually available for the current favorite:
                String curPrefFav = prefFavArray[sensorIndex];
                if ((curPrefFav != null) && (curPrefFav.length() > 0)) {
                    // are the ranges available?
                    boolean found = false;
                    ArrayList<TemperatureRange> possibleTempRanges =
                            getPossibleRanges(sensorIndex);
                    if ((possibleTempRanges != null) && (possibleTempRanges.size() > 0)) {
                        for (TemperatureRange currTempRange : possibleTempRanges) {
                            if (curPrefFav.equals(currTempRange.getId())) {
                                found = true;
                                break;
                            }
                        }
                    }

                    if ((!found) && deleteIfInvalid) {
                        // range-definition not available: remove from this "private" favorite list:
                        setFavoriteRangeId(sensorIndex, null);
                        changed = true;
                    } else {
                        // store alarm-id to favorites:
                        setFavoriteRangeId(sensorIndex, curPrefFav);
                    }
                }
            }
        }

        return changed;
    }
}
