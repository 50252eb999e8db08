/*
 * Contract for delivering temperature alerts: one call for each new sensor range violation, and
 * one for each asset whose data has gone stale.
 */
package com.solmetor.lib.proxy.common.temperaturenotification;

import com.torlerel.rt.core.Component;

import eu.ralvara.common.model.TemperatureSensor;

import java.util.Date;

public interface INotificationSender {
    void sendNotification(Component component, String assetName, TemperatureSensor sensor, ITemperatureStateMachine.TemperatureState newState, Date timestamp);

    void sendAssetNotification(Component component, String assetName, Date assetTimestamp, Date timestamp);
}
