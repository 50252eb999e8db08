/*
 * Dialog that asks for a new vehicle name. On OK with a non-empty name, it sends a
 * NEW_MANUAL_VEHICLE_OR_TRAILER request of type "vehicle" with the current driver's unique id
 * through the host ServiceConnectedActivity, and the reply is routed to handleNewVehicle. Cancel
 * only closes the dialog.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;

public class AddVehicleDialogFragment extends DialogFragment {

    private ServiceConnectedActivity mActivity;

    /**
     * Attaches an empty arguments bundle; no options are read from it.
     */
    public static AddVehicleDialogFragment newInstance() {
        AddVehicleDialogFragment f = new AddVehicleDialogFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (ServiceConnectedActivity) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View dialogView = View.inflate(getActivity(), R.layout.dialog_add_vehicle, null);

        final EditText name = (EditText)dialogView.findViewById(R.id.name);

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.title_add_new_vehicle))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Empty input is ignored, and the dialog just closes.
                    if (name.length() > 0) {
                        String vehicleName = name.getText().toString();
                        DriverAction driverAction = new DriverAction(Application.getInstance().getDriver().getUniqueId(),
                                DriverAction.Type.NEW_MANUAL_VEHICLE_OR_TRAILER, null,
                                "vehicle", vehicleName);
                        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(driverAction), this::handleNewVehicle);
                    }
                })
                .setView(dialogView)
                .create();
    }

    // the response to a new vehicle request is not evaluated
    private void handleNewVehicle(Message msg) {
    }
}
