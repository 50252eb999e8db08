/*
 * Reports whether any shipment in a list of consignments is still open.
 */
package eu.ralvara.app.helper;

import eu.ralvara.common.model.Consignment;
import eu.ralvara.common.model.Shipment;

import java.util.List;

public class ShipmentsHelper {
    /**
     * Returns true at the first shipment with status 0; a null list, consignments with null
     * shipment lists and empty lists all give false.
     */
    public static boolean areShipmentsOpen(List<Consignment> consignmentList) {
        if (consignmentList != null) {
            for (Consignment consignment: consignmentList) {
                List<Shipment> shipments = consignment.getShipments();
                if (shipments != null) {
                    for (Shipment shipment: shipments) {
                        // status 0 means open
                        if (0 == shipment.getStatus()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
