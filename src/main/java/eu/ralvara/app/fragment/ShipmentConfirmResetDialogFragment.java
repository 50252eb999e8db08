/*
 * Asks the user to confirm resetting a shipment. Yes sends a CHANGE_SHIPMENT_DATA action with the
 * value "0" for the shipment's id, and No just closes. The shipment is kept in a plain field
 * rather than in the fragment arguments, so a recreated instance has none and Yes then does
 * nothing.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Shipment;

public class ShipmentConfirmResetDialogFragment extends DialogFragment {


    /**
     * Set only through setShipment; it stays null when the no-argument factory was used.
     */
    private Shipment mShipment;

    /**
     * Creates new Instance
     */
    public static ShipmentConfirmResetDialogFragment newInstance() {
        // With a null shipment the dialog still shows, but Yes sends nothing.
        return newInstance(null);
    }

    /**
     * Creates new Instance
     */
    public static ShipmentConfirmResetDialogFragment newInstance(Shipment shipment) {
        ShipmentConfirmResetDialogFragment confirmResetDialog = new ShipmentConfirmResetDialogFragment();
        confirmResetDialog.setShipment(shipment);
        return confirmResetDialog;
    }

    /**
     * Sets shipment to dialog
     * @param shipment
     */
    public void setShipment(Shipment shipment) {
        mShipment = shipment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getContext())
                .setMessage(getContext().getString(R.string.haecker_shipment_state_confirm_reset))
                .setPositiveButton(android.R.string.yes, (dialog1, which) -> {
                    // Guards against the null shipment left by the no-argument factory or by
                    // fragment recreation.
                    if (mShipment == null) {
                        return;
                    }
                    final Driver driver = Application.getInstance().getDriver();
                    ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(driver.getUniqueId(), DriverAction.Type.CHANGE_SHIPMENT_DATA, mShipment.getUniqueId(), "0", null)));
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
    }

}
