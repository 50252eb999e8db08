/*
 * Lists the driver's vehicles plus an appended "other" entry and reacts to a tap on a row.
 * Choosing "other" opens AddVehicleDialogFragment. Choosing a real vehicle sends three
 * DriverActions to the service in a fixed order: selection changed, new vehicle selected under the
 * logged-in driver id, then selection changed again. It then pops the back stack.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.ListItemArrayAdapter;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.ListItem;

import java.util.ArrayList;

public class SelectVehicleDialogFragment extends DialogFragment {
    public static SelectVehicleDialogFragment newInstance(boolean openTrailerAfterSelection) {
        SelectVehicleDialogFragment dialog = new SelectVehicleDialogFragment();
        Bundle args = new Bundle();
        // The flag is stored under the same "open-after-selection" key as in
        // SelectTrailerDialogFragment.
        args.putBoolean("open-after-selection", openTrailerAfterSelection);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Driver driver = Application.getInstance().getDriver();
        // Copies the driver's vehicle list before the "other" entry is appended below.
        final ArrayList<ListItem> vehicles = new ArrayList<>(driver.getVehicles());
        final ListItem otherVehicle = new ListItem();
        // The id "other" is the marker tested in the click handler, so any vehicle with that id
        // would open the add dialog too.
        otherVehicle.setUniqueId("other");
        otherVehicle.setDescription(getString(R.string.other));
        vehicles.add(otherVehicle);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setAdapter(new ListItemArrayAdapter(getActivity(), vehicles, R.drawable.ic_drawer_vehicle), (dialog1, which) -> {
                    // which indexes the same list given to the adapter, so the appended "other"
                    // entry is always the last index.
                    ListItem selectedVehicle = vehicles.get(which);
                    if ("other".equals(selectedVehicle.getUniqueId())) {
                        // Add vehicle interaction
                        AddVehicleDialogFragment addVehicleDialog = AddVehicleDialogFragment.newInstance();
                        addVehicleDialog.show(getFragmentManager(), "dialog-add-vehicle");
                    } else {
                        // Send selected vehicle to service
                        DriverAction selectedVehicleAction = new DriverAction(driver.getUniqueId(), DriverAction.Type.SELECTED_DRIVER_ITEM_CHANGED, driver.getUniqueId(), "vehicle", selectedVehicle.getUniqueId());
                        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(selectedVehicleAction));

                        // New vehicle selected action
                        DriverAction newVehicleSelectedAction = new DriverAction(Common.getLoggedInDriverId(getActivity()), DriverAction.Type.NEW_VEHICLE_SELECTED, selectedVehicle.getUniqueId(), selectedVehicle.getUniqueId(), null);
                        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(newVehicleSelectedAction));

                        // Send selected vehicle to service again
                        DriverAction triggerRequestDriverAction = new DriverAction(driver.getUniqueId(), DriverAction.Type.SELECTED_DRIVER_ITEM_CHANGED, driver.getUniqueId(), "vehicle", selectedVehicle.getUniqueId());
                        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(triggerRequestDriverAction));

                        // popBackStack is asynchronous; the pop runs after the messages above have
                        // been handed to sendMessage.
                        getFragmentManager().popBackStack();
                    }
                })
                .setTitle(R.string.select_vehicle)
                .setCancelable(true)
                .create();
        // A tap outside the dialog cancels it, and no action is sent.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
