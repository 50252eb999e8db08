package com.solmetor.lib.proxy.common.temperaturenotification;

import eu.ralvara.common.model.TemperatureAsset;

/**
 * Freshness of one asset's data. update is called on each refresh while surveillance is active.
 */
public interface IAssetStateMachine {

    enum AssetState {
        ASSET_STATE_UNKNOWN,        // Initial state
        ASSET_STATE_UP_TO_DATE,     // The asset's sensor(s) is/are up to date
        ASSET_STATE_TIMEOUT         // The asset's sensor(s) is/are outdated
    }

    /*
    Updates the state from the given asset and returns true if the state has changed to timeout
     */
    boolean update(TemperatureAsset asset);

    /**
     * Returns the state after the last update, which is UNKNOWN before the first one.
     */
    AssetState getState();
}
