/*
 * Wraps a GWProSignals object; the constructor stores it, and getGwProSignals returns that
 * reference unchanged.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.GWProSignals;

public class MaintenanceSignalsDataEvent {
    private GWProSignals gwProSignals;

    public MaintenanceSignalsDataEvent( GWProSignals gwProSignals ) {
        this.gwProSignals = gwProSignals;
    }

    public GWProSignals getGwProSignals() {
        return gwProSignals;
    }
}
