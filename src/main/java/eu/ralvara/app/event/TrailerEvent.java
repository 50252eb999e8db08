/*
 * Carries one Trailer object, set in the constructor and returned as is by getTrailer.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.Trailer;

public class TrailerEvent {

    private Trailer trailer;

    public TrailerEvent(Trailer trailer) {
        this.trailer = trailer;
    }

    public Trailer getTrailer() {
        return trailer;
    }
}
