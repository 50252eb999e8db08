/*
 * Wraps an Alarms object in an event; the getter returns the same instance the constructor
 * received.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.Alarms;

public class AlarmsEvent {
    private Alarms mAlarms;

    public AlarmsEvent( Alarms alarms ) {
        mAlarms = alarms;
    }

    public Alarms getAlarms() {
        return mAlarms;
    }

}
