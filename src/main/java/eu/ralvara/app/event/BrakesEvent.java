/*
 * Wraps a Brakes object; the constructor stores it and getBrakes returns that reference.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.Brakes;

public class BrakesEvent {
    private Brakes brakes;

    public BrakesEvent( Brakes brakes) {
        this.brakes = brakes;
    }

    public Brakes getBrakes() {
        return brakes;
    }
}
