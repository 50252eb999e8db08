/*
 * Wraps an Ecoresponse object; the constructor stores it and getEcoresponse returns that same
 * instance.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.Ecoresponse;

public class EcoresponseEvent {
    private Ecoresponse ecoresponse;

    public EcoresponseEvent( Ecoresponse ecoresponse ) {
        this.ecoresponse = ecoresponse;
    }

    public Ecoresponse getEcoresponse() {
        return ecoresponse;
    }
}
