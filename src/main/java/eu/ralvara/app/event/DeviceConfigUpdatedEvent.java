package eu.ralvara.app.event;

/**
 * Event to communicate that Device config has been updated
 */

public class DeviceConfigUpdatedEvent {
}
