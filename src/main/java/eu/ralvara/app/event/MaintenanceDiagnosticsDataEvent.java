/*
 * Wraps a GWProDiagnostics object in an event; the constructor stores it, and getGwProDiagnostics
 * returns that same reference unchanged.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.GWProDiagnostics;

public class MaintenanceDiagnosticsDataEvent {
    private GWProDiagnostics gwProDiagnostics;

    public MaintenanceDiagnosticsDataEvent( GWProDiagnostics gwProDiagnostics ) {
        this.gwProDiagnostics = gwProDiagnostics;
    }

    public GWProDiagnostics getGwProDiagnostics() {
        return gwProDiagnostics;
    }
}
