/*
 * Wraps an ElevatingRoof object in an event; the field is set by the constructor and read only
 * through getElevatingRoof.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.ElevatingRoof;

public class ElevatingRoofEvent {
    private ElevatingRoof elevatingRoof;

    public ElevatingRoofEvent( ElevatingRoof elevatingRoof ) {
        this.elevatingRoof = elevatingRoof;
    }

    public ElevatingRoof getElevatingRoof() {
        return elevatingRoof;
    }

}
