/*
 * Carries no data; its type alone is the whole message.
 */
package eu.ralvara.app.event;

public class DeviceConfigReportUpdatedEvent {

}
