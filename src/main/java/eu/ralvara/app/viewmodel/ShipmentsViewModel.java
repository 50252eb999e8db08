/*
 * Base for the shipment list shown at a tour stop, and the listener for each shipment's status
 * spinner. The static factory picks a subclass from the first shipment's customer type, and that
 * subclass fills the adapter with status labels and codes. When a spinner selection differs from
 * its shipment's current status, the chosen code goes out through the caller's DriverActionSender.
 * updateShipment writes incoming statuses back into the stop's shipments.
 */
package eu.ralvara.app.viewmodel;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.adapter.StopShipmentSpinnerAdapter;
import eu.ralvara.app.adapter.StopShipmentsAdapter;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.TourStop;

import java.util.List;

public class ShipmentsViewModel implements AdapterView.OnItemSelectedListener {

    public static final int VIEW_TYPE_NA = 0;
    public static final int VIEW_TYPE_LECLERC = 1;
    public static final int VIEW_TYPE_FRIEDSPED = 2;

    protected StopShipmentsAdapter mAdapter;

    /**
     * Subclasses return labels and codes of equal length in the same order; the base versions
     * return null.
     */
    protected List<String> createStatusStrings(Context context){return null;};

    protected int[] createStatusCodes(Context context){return null;};

    public int getStateSpinnerIndexFromStatus(int shipmentStatus) {
        int toReturn = 0;

        return toReturn;
    }

    /**
     * Callback that receives a shipment's unique id and the chosen status code as a decimal
     * string, such as "640".
     */
    public interface DriverActionSender{
        void sendDriverActionShipmentState(String shipmentUniqueId, String status);
    }

    protected TourStop mTourStop;
    protected DriverActionSender mDriverActionSender;


    public static ShipmentsViewModel createShipmentsViewModel(TourStop stop, Context context, DriverActionSender driverActionSender ){
        // Returns null when the stop is null, has no shipments, or its first entry is null. It
        // also returns null when that entry's type is neither Leclerc nor Friedsped. The first
        // shipment alone decides the model for the whole stop.
        if(stop != null && stop.getShipments() != null && stop.getShipments().size()>0 && stop.getShipments().get(0) != null ) {
            Shipment.CustomerShipmentType shipmentType = stop.getShipments().get(0).getCustomerShipmentType();

            if (shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_LECLERC) {
                return new LeclercShipmentsViewModel(stop, context, driverActionSender);
            }else if (shipmentType == Shipment.CustomerShipmentType.VIEW_TYPE_FRIEDSPED) {
                return new FriedspedShipmentsViewModel(stop, context, driverActionSender);
            }
        }
        return null;
    }

    public void updateShipment(Shipment shipment){
        if(mTourStop != null && mTourStop.getShipments() != null && shipment != null  ) {
            for(Shipment shipmentToUpdate : mTourStop.getShipments()){
                // Only the status is copied. Every shipment with the same unique id is updated,
                // because the loop does not stop at the first match.
                if(shipmentToUpdate.getUniqueId().equals(shipment.getUniqueId())){
                    shipmentToUpdate.setStatus(shipment.getStatus());
                }
            }
        }
    }

    public RecyclerView.Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void onItemSelected(AdapterView<?> spinner, View container, int position, long id) {
        StopShipmentSpinnerAdapter adapter = (StopShipmentSpinnerAdapter) spinner.getAdapter();
        if(adapter != null) {
            // mShipmentIndex is the shipment's position in the stop's list. id indexes the
            // adapter's status codes, so spinner items must follow createStatusCodes order; for
            // example, on a delivery stop, id 2 picks 650.
            int currentStatus = mTourStop.getShipments().get(adapter.mShipmentIndex).getStatus();
            int spinnerOrderStatus = mAdapter.getStatusCodes()[(int) id];
            // Sends nothing when the selection equals the current status, for example when the
            // spinner is first set to it.
            if( currentStatus != spinnerOrderStatus)   {
                String shipmentUniqueId = mTourStop.getShipments().get(adapter.mShipmentIndex).getUniqueId();
                Log.d("ItemSelected", "mShipmentUniqueId : " + shipmentUniqueId + " status: " + spinnerOrderStatus);
                mDriverActionSender.sendDriverActionShipmentState(shipmentUniqueId, Integer.toString(spinnerOrderStatus));
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
