/*
 * Shipment view model for stops whose first shipment has the Leclerc customer type. It builds the
 * stop's adapter the same way as the Friedsped model, using three status labels and three matching
 * codes that depend on whether the stop is a collection stop. It adds a static lookup from a
 * status code back to its spinner position.
 */
package eu.ralvara.app.viewmodel;

import android.content.Context;

import eu.ralvara.app.R;
import eu.ralvara.app.adapter.StopShipmentsAdapter;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.List;

public class LeclercShipmentsViewModel extends ShipmentsViewModel {


    public LeclercShipmentsViewModel(TourStop stop, Context context, DriverActionSender driverActionSender) {
        // mTourStop is assigned first because createStatusStrings and createStatusCodes read it
        // while the adapter is built.
        super.mTourStop = stop;
        mDriverActionSender = driverActionSender;
       mAdapter = new StopShipmentsAdapter(mTourStop.getShipments(), this, context, createStatusStrings(context), createStatusCodes(context), mTourStop.getState());
    }

    @Override
    protected List<String> createStatusStrings(Context context) {
        List statusStrings = null;
        if (mTourStop != null) {
            statusStrings = new ArrayList();
            // The stop type is compared with the localized job_collect string, so a null type
            // falls to the delivery labels.
            if (mTourStop.getStopType() != null && mTourStop.getStopType().equals(context.getString(R.string.job_collect))) {

                statusStrings.add(context.getResources().getString(R.string.shipments_lc_state_verladen));
                statusStrings.add(context.getResources().getString(R.string.shipments_lc_state_teilverl));
                statusStrings.add(context.getResources().getString(R.string.shipments_lc_state_nichtverl));

            } else {

                statusStrings.add(context.getResources().getString(R.string.shipments_lc_state_zugest));
                statusStrings.add(context.getResources().getString(R.string.shipments_lc_state_teilzug));
                statusStrings.add(context.getResources().getString(R.string.shipments_lc_state_nichtzug));
            }
        }

        return statusStrings;
    }

    @Override
    protected int[] createStatusCodes(Context context) {
        int[] statusCodes = null;
        if (mTourStop != null) {
            // Example: a collection stop gets 530, 535, 540 and any other stop gets 600, 640, 650.
            // A null stop returns null instead of an array.
            statusCodes = new int[3];
            if (mTourStop.getStopType() != null && mTourStop.getStopType().equals(context.getString(R.string.job_collect))) {

                statusCodes[0] = 530; // Verladen
                statusCodes[1] = 535; // Teilverladen
                statusCodes[2] = 540; // Nicht verladen

            }else{

                statusCodes[0] = 600; // Zugestellt
                statusCodes[1] = 640; // Teilweise zugestellt
                statusCodes[2] = 650; // Nicht zugestellt
            }
        }

        return statusCodes;
    }

    /**
     * Spinner position of a status code from createStatusCodes. Loading and delivery codes share
     * positions 0 to 2; an unknown code gives 0.
     */
    public static int getLeclercStateSpinnerIndexFromStatus(int status) {
        // Example: 650 gives 2 and 535 gives 1. 530 and 600 fall through to the default, which is
        // also their position 0.
        switch (status) {
            case 535: case 640: return 1;
            case 540: case 650: return 2;
            default: return 0;
        }
    }
}
