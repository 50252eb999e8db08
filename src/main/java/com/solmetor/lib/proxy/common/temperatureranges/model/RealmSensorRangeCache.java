/*
 * Plain data holder pairing an asset name and a temperature index with temperatureRangeFK.
 */
package com.solmetor.lib.proxy.common.temperatureranges.model;

public class RealmSensorRangeCache{
    public String assetName;
    public int temperatureIndex;
    public int temperatureRangeFK;
}
