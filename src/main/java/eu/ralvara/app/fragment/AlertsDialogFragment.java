/*
 * Builds a dialog that lists alerts for one vehicle or trailer. newInstance packs the alerts, the
 * vehicle and the trailer into the argument Bundle as Serializable values. onCreateDialog reads
 * them back, fills a vertical RecyclerView through AlertAdapter and picks the title. Because the
 * values travel in the arguments, the framework can rebuild the dialog from them when it recreates
 * the fragment.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.adapter.AlertAdapter;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.model.Alert;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;

import java.util.ArrayList;

/**
 * Lists alerts, one row each. The title names the trailer, else the vehicle they belong to.
 */
public class AlertsDialogFragment extends DialogFragment {

    public static AlertsDialogFragment newInstance(ArrayList<Alert> alerts, Vehicle vehicle, Trailer trailer) {
        AlertsDialogFragment f = new AlertsDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("alerts", alerts);
        args.putSerializable("vehicle", vehicle);
        args.putSerializable("trailer", trailer);
        f.setArguments(args);
        return f;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The unchecked casts depend on the keys and types written in newInstance. A key that is
        // missing reads as null.
        ArrayList<Alert> alerts = (ArrayList<Alert>) getArguments().getSerializable("alerts");
        Vehicle vehicle = (Vehicle) getArguments().getSerializable("vehicle");
        Trailer trailer = (Trailer) getArguments().getSerializable("trailer");

        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        list.setAdapter(new AlertAdapter(alerts));

        // A trailer takes precedence over a vehicle. With both null, the builder gets a null
        // title.
        String title = trailer != null ? Common.getTrailerText2Display(getActivity(), trailer)
                : vehicle != null ? Common.getTruckText2Display(getActivity(), vehicle) : null;
        // The OK button has a null listener, so pressing it only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(list)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
