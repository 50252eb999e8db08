/*
 * Wraps a CoolingFuel object; the constructor sets the field and getCoolingFuel returns that
 * instance unchanged.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.CoolingFuel;

public class CoolingFuelEvent {
    private CoolingFuel coolingFuel;

    public CoolingFuelEvent( CoolingFuel coolingFuel ) {
        this.coolingFuel = coolingFuel;
    }

    public CoolingFuel getCoolingFuel() {
        return coolingFuel;
    }
}
