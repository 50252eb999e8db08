/*
 * Callback for reporting whether a shipment selection was cancelled or checked in.
 */
package eu.ralvara.app.fragment;

public interface ISelectedShipmentResultCallback {
    void onResultSelectedShipment(boolean cancelled, boolean checkIn);
}
