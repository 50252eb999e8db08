package eu.ralvara.app.fragment;

import eu.ralvara.common.model.CouplingRequest;

/**
 * Receives the truck or trailer the driver picked for a coupling request. A null label comes with
 * the NONE and DECOUPLE actions.
 */
public interface VehicleCouplingCallback {
    void onSelectTruckTrailer(boolean truck, CouplingRequest.CouplingAction couplingAction, String label);
}
