/*
 * Tracks whether an asset's temperature data has gone stale and reports only the step into
 * timeout. Each update recomputes the state from the asset's timestamp and timeout, then returns
 * true only when the state has just become TIMEOUT. A stale asset is therefore reported once,
 * until it becomes up to date again.
 */
package com.solmetor.lib.proxy.common.temperaturenotification;

import eu.ralvara.common.model.TemperatureAsset;

import java.util.Date;

class AssetStateMachine implements IAssetStateMachine {

    private AssetState currentState;

    public AssetStateMachine() {
        currentState = AssetState.ASSET_STATE_UNKNOWN;
    }

    @Override
    public boolean update(final TemperatureAsset asset) {

        final AssetState oldState = currentState;
        currentState = updateState(asset);

        return oldState != currentState && currentState == AssetState.ASSET_STATE_TIMEOUT;
    }

    @Override
    public AssetState getState() {
        return currentState;
    }

    private AssetState updateState(final TemperatureAsset asset) {

        final Date timestamp = asset.getTimestamp();
        final Integer timeout = asset.getTemperaturesTimeout();

        // A missing timestamp, or a missing or non-positive timeout, disables the check and counts
        // as up to date.
        if (timestamp == null || timeout == null || timeout <= 0) {
            return AssetState.ASSET_STATE_UP_TO_DATE;
        }

        // The timeout is in seconds and the multiplication by 1000L is done in long, so large
        // values do not overflow int. For example, a 600 s timeout flags any timestamp more than
        // ten minutes before now.
        final boolean hasOld = timestamp.before(new Date(System.currentTimeMillis() - timeout * 1000L));

        if (hasOld) {
            return AssetState.ASSET_STATE_TIMEOUT;
        } else {
            return AssetState.ASSET_STATE_UP_TO_DATE;
        }
    }
}
