/*
 * Wraps a Chamber object; getChamber returns the same instance passed to the constructor.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.Chamber;

public class ChamberEvent {
    private Chamber chamber;

    public ChamberEvent( Chamber chamber ) {
        this.chamber = chamber;
    }

    public Chamber getChamber() {
        return chamber;
    }
}
