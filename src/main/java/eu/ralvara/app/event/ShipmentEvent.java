/*
 * Wraps a Shipment object; the constructor stores it and getShipment returns that reference.
 */
package eu.ralvara.app.event;

import eu.ralvara.common.model.Shipment;

public class ShipmentEvent {
    private Shipment shipment;

    public ShipmentEvent( Shipment shipment) {
        this.shipment = shipment;
    }

    public Shipment getShipment() {
        return shipment;
    }
}
