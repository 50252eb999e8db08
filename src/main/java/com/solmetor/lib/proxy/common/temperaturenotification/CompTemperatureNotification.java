/*
 * Periodically polls current temperatures and uses per-sensor and per-asset state machines to
 * decide when to send notifications. On every tenth tick of timer 1, refreshStateMachines queries
 * all assets. It creates state machines lazily for sensors with both range bounds set and for
 * assets with surveillance active, feeds each current reading into them, and forwards reported
 * transitions to the injected sender. Afterwards it drops state machines whose sensor or asset is
 * gone, or whose sensor lost its range. The two maps are the only state kept between refreshes.
 */
package com.solmetor.lib.proxy.common.temperaturenotification;

import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.msg.ETFMessage;
import com.solmetor.lib.proxy.common.appmgr.handler.IQueryTemperatures;
import com.solmetor.lib.proxy.common.appmgr.handler.TemperaturesHandler;

import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.TemperatureSensor;
import eu.ralvara.common.model.Temperatures;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompTemperatureNotification extends Component {

    private static final String TAG = "TempNotification";

    /**
     * Sensor state machines keyed as displayName_index, e.g. "Tank A_3". Keeping them between
     * refreshes is what lets update detect transitions instead of repeating notifications.
     */
    private final Map<String, ITemperatureStateMachine> stateMachineMap = new HashMap<String, ITemperatureStateMachine>();

    /**
     * Asset state machines keyed by asset display name.
     */
    private final Map<String, IAssetStateMachine> assetStateMachineMap = new HashMap<String, IAssetStateMachine>();

    private final IQueryTemperatures iQueryTemperaturesInterface;

    private final INotificationSender notificationSender;

    public CompTemperatureNotification(final String name, final IQueryTemperatures iQueryTemperaturesInterface, final INotificationSender notificationSender) {
        super(name);
        // Both collaborators are required; a null argument fails construction at once.
        if (notificationSender == null)  {
            throw new NullPointerException("notificationSender must not be null!");
        } else {
            this.notificationSender = notificationSender;
        }
        if (iQueryTemperaturesInterface == null) {
            throw new NullPointerException("IQueryTemperaturesInterface must not be null!");
        } else {
            this.iQueryTemperaturesInterface = iQueryTemperaturesInterface;
        }
    }

    /**
     * Incoming messages are ignored; all work is driven by the timer.
     */
    @Override
    public void trigger(ETFMessage etfMessage) {

    }

    /**
     * Counts ticks of timer 1. A refresh runs when the count is a multiple of 10, that is on the
     * 1st, 11th, 21st tick and so on.
     */
    private int timerCounter;

    @Override
    public void onTimer(final int timerId) {

        switch (timerId) {
            case 1:
                try {
                    // The counter advances only after a successful refresh, so if a refresh
                    // throws, the next tick retries it; the exception is logged and not propagated
                    // from the timer callback.
                    if (timerCounter % 10 == 0) {
                        refreshStateMachines();
                    }
                    ++timerCounter;
                } catch (Exception e) {
                    Trace.e(TAG, "Unexpected exception in onTimer", e);
                }
                break;
            default:
                break;
        }
    }

    public void refreshStateMachines() throws TemperaturesHandler.QueryFailedException {

        Map<String, TemperatureSensor> temperatureSensorMap = new HashMap<String, TemperatureSensor>();
        Map<String, TemperatureAsset> temperatureAssetMap = new HashMap<String, TemperatureAsset>();

        // A null result or a null asset array ends the refresh before any state machine is updated
        // or removed.
        Temperatures temperatures = iQueryTemperaturesInterface.queryTemperatures(null);
        if (temperatures == null) {
            return;
        }
        TemperatureAsset[] temperatureAssets = temperatures.getAssets();
        if (temperatureAssets == null) {
            return;
        }
        for (TemperatureAsset asset : temperatureAssets) {
            if (asset == null) {
                continue;
            }

            // Every non-null asset and sensor recorded in these local maps is what the cleanup
            // below checks against.
            temperatureAssetMap.put(asset.getDisplayName(), asset);

            if (asset.getTemperatureSensors() == null) {
                continue;
            }
            for (TemperatureSensor curSensor : asset.getTemperatureSensors()) {
                if (curSensor == null) {
                    continue;
                }
                final String sensUnqId = asset.getDisplayName() + "_" + curSensor.getIndex();


                temperatureSensorMap.put(sensUnqId, curSensor);

                // A sensor needs both min and max set to get a state machine; sensors with only
                // one bound are skipped.
                if (hasActiveTemperatureRange(curSensor)) {
                    // Check if we already have a state machine
                    ITemperatureStateMachine stateMachine = stateMachineMap.get(sensUnqId);
                    if (stateMachine == null) {
                        Trace.d(TAG, "add statemachine for sensor " + sensUnqId);

                        // Hysteresis of 0.5 degrees on each side: with a max of 8.0, a high alarm
                        // fires above 8.0 and clears only at or below 7.5.
                        stateMachine = TemperatureStateMachineFactory.create(curSensor.getTemperatureRange(), 0.5d, 0.5d);
                        stateMachineMap.put(sensUnqId, stateMachine);
                    }

                    if (stateMachine.update(curSensor)) {
                        Trace.d(TAG, "send notification for sensor " + sensUnqId);
                        // The asset's timestamp is passed as the event time, and getState is LOW
                        // or HIGH here because update returns true only on entering one of them.
                        notificationSender.sendNotification(this, asset.getDisplayName(), curSensor, stateMachine.getState(), asset.getTimestamp());
                    }

                }
            }

            if (asset.isTemperatureSurveillanceActive()) {
                IAssetStateMachine assetStateMachine = assetStateMachineMap.get(asset.getDisplayName());
                if (assetStateMachine == null) {
                    Trace.d(TAG, "add asset statemachine for asset " + asset.getDisplayName());

                    assetStateMachine = new AssetStateMachine();
                    assetStateMachineMap.put(asset.getDisplayName(), assetStateMachine);
                }

                if (assetStateMachine.update(asset)) {
                    Trace.d(TAG, "send asset timeout notification for asset " + asset.getDisplayName());
                    // Here the event time is now, while the asset's own timestamp is passed
                    // separately as the stale time.
                    notificationSender.sendAssetNotification(this, asset.getDisplayName(), asset.getTimestamp(), new Date());
                }
            }
        }

        // remove no more existing state machines
        List<String> remKeys = new ArrayList<String>();
        // Keys are collected first and removed afterwards, because removing from a HashMap while
        // iterating its keySet throws ConcurrentModificationException.
        for (String key : stateMachineMap.keySet()) {
            if (!temperatureSensorMap.containsKey(key)) {
                Trace.d(TAG, "remove statemachine for non existing sensor " + key);
                remKeys.add(key);
            } else {
                TemperatureSensor sensor = temperatureSensorMap.get(key);
                // A sensor that still exists but lost a bound loses its state machine, so if the
                // range returns it starts again from the unknown state.
                if (!hasActiveTemperatureRange(sensor)) {
                    Trace.d(TAG, "remove statemachine for inactive sensor " + key);
                    remKeys.add(key);
                }
            }
        }
        for (final String key : remKeys) {
            stateMachineMap.remove(key);
        }
        remKeys.clear();

        // remove no more existing asset state machines
        for (String key : assetStateMachineMap.keySet()) {
            // Assets are removed only when absent, so an asset whose surveillance was switched off
            // keeps its state machine.
            if (!temperatureAssetMap.containsKey(key)) {
                Trace.d(TAG, "remove statemachine for non existing asset " + key);
                remKeys.add(key);
            }
        }
        for (final String key : remKeys) {
            assetStateMachineMap.remove(key);
        }
    }

    /**
     * Both bounds must be non-null; a null range counts as inactive.
     */
    private static boolean hasActiveTemperatureRange(final TemperatureSensor sensor) {
        return sensor.getTemperatureRange() != null && sensor.getTemperatureRange().getMaxTemperature() != null
                && sensor.getTemperatureRange().getMinTemperature() != null;
    }
}
