/*
 * Wraps a Diagnose object; the constructor stores it and getDiagnose returns that same reference.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.Diagnose;

public class DiagnosticsEvent {
    private Diagnose diagnose;

    public DiagnosticsEvent( Diagnose diagnose ) {
        this.diagnose = diagnose;
    }

    public Diagnose getDiagnose() {
        return diagnose;
    }
}
