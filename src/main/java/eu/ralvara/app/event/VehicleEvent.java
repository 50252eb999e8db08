package eu.ralvara.app.event;

import eu.ralvara.common.model.Vehicle;

/**
 * Carries one Vehicle model object to subscribers, stored as passed.
 */
public class VehicleEvent {

    private Vehicle vehicle;

    public VehicleEvent(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }
}
