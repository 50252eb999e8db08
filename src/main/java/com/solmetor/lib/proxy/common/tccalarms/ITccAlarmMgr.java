/*
 * Declares the operations on the TCC temperature alarms of assets: boolean checks, per-sensor
 * lookups that return TemperatureRange values, and calls with no result.
 */
package com.solmetor.lib.proxy.common.tccalarms;

import eu.ralvara.common.model.TemperatureRange;

import java.util.ArrayList;

/**
 * Temperature alarms of the TCC assets, loaded as "CompTccAlarmMgr". Sensor indexes run from 0
 * to 11.
 */
public interface ITccAlarmMgr {

    ArrayList<TemperatureRange> getAlarmList4AssetAndSensor(String assetId, int sensorIndex);

    boolean hasPossibleAlarms(String assetId);

    boolean hasFavoriteAlarms(String assetId);

    boolean hasAlarmStateInfo(String assetId);

    TemperatureRange getSelectedRange4AssetAndSensor(String assetId, int sensorIndex);

    /**
     * Unlike the other methods, this one takes an asset name, not an asset id.
     */
    void updateAlarmList(String strOnDemandAssetName);

    void requestAlarmValidityChange(String assetId, int sensorIndex, String alarmRangeId);

    void requestFavAlarms(String assetId);

    void clearAllActiveAlarms(String assetId);

    void saveSelectionAsFavAlarms(String assetId);
}
