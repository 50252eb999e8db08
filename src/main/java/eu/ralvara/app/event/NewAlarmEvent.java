/*
 * Carries no data; its type alone signals a new alarm.
 */
package eu.ralvara.app.event;

public class NewAlarmEvent {
    public NewAlarmEvent() {
    }

}
