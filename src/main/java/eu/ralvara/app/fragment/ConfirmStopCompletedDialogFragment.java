/*
 * Asks the driver to confirm that a tour stop is completed and reports the confirmation to the
 * server side. newInstance stores the stop in the arguments under "stop", and onCreate reads it
 * back into mTourStop before the dialog is built. Pressing OK builds a status-change DriverAction
 * and sends it through the hosting activity, which must be a ServiceConnectedActivity or the cast
 * fails. It then shows a snackbar and returns to the "tour" back-stack entry. Cancel only
 * dismisses the dialog.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.annotation.NonNull;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.TourStop;

public class ConfirmStopCompletedDialogFragment extends DialogFragment {

    private TourStop mTourStop;

    /**
     * Use this instead of the constructor: onCreate reads the "stop" argument, and without
     * arguments getArguments() returns null and onCreate throws.
     */
    public static ConfirmStopCompletedDialogFragment newInstance(TourStop stop) {
        ConfirmStopCompletedDialogFragment fragment = new ConfirmStopCompletedDialogFragment();
        Bundle data = new Bundle();
        data.putSerializable("stop", stop);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the arguments rather than saved state, because the framework hands the same
        // arguments back when it recreates the fragment.
        mTourStop = (TourStop) getArguments().getSerializable("stop");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.confirm_stop_completed_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The action carries the logged-in driver's id and the stop's unique id,
                        // with "Stop" and the COMPLETE action name as its two values.
                        DriverAction driverAction = new DriverAction();
                        driverAction.setUniqueIdDriver(Common.getLoggedInDriverId(getActivity()));
                        driverAction.setId(mTourStop.getUniqueId());
                        driverAction.setType(DriverAction.Type.CHANGE_OF_STATUS);
                        driverAction.setValue1("Stop");
                        driverAction.setValue2(TourStop.Action.COMPLETE.name());
                        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(driverAction));

                        Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.toast_stop_completed, Snackbar.LENGTH_SHORT).show();
                        // With flags 0, entries above the one named "tour" are popped and "tour"
                        // itself stays on top.
                        getFragmentManager().popBackStack("tour", 0);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

}
