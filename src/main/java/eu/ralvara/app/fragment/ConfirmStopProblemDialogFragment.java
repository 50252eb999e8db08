/*
 * Confirms reporting a problem at a tour stop. The factory stores the stop and the problem text,
 * and onCreate restores them. OK calls sendProblem, which sends two DriverActions for the stop:
 * first a status change to REPORT_PROBLEM, then a driver remark holding the text. It then shows a
 * snackbar and returns to the tour screen.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import com.google.android.material.snackbar.Snackbar;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.TourStop;

public class ConfirmStopProblemDialogFragment extends DialogFragment {

    private TourStop mTourStop;
    private String mProblemText;

    public static ConfirmStopProblemDialogFragment newInstance(TourStop tourStop, String problemText) {
        ConfirmStopProblemDialogFragment f = new ConfirmStopProblemDialogFragment();

        Bundle b = new Bundle();
        b.putSerializable("stop", tourStop);
        b.putString("problem-text", problemText);
        f.setArguments(b);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null, so the fragment has to be built with newInstance.
        mTourStop = (TourStop) getArguments().getSerializable("stop");
        mProblemText = getArguments().getString("problem-text");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.confirm_stop_aborted_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    sendProblem();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * The status change is sent before the remark, and both use the stop's unique id with the
     * label "Stop".
     */
    private void sendProblem() {
        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(
                new DriverAction(Common.getLoggedInDriverId(getActivity()), DriverAction.Type.CHANGE_OF_STATUS, mTourStop.getUniqueId(), "Stop", TourStop.Action.REPORT_PROBLEM.name())));

        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(
                new DriverAction(Common.getLoggedInDriverId(getActivity()), DriverAction.Type.DRIVER_REMARK, mTourStop.getUniqueId(), "Stop", mProblemText
        )));

        // The snackbar is attached to the activity's content view, so it stays visible after the
        // back-stack pop.
        Common.showIdemColoredSnackbar(getActivity().findViewById(android.R.id.content), getContext().getResources()
                .getString(R.string.tourstop_aborted_toast), Snackbar.LENGTH_SHORT);

        // Flag 0 pops the entries above the back-stack entry named "tour" and keeps that entry, so
        // the tour screen ends up on top.
        getFragmentManager().popBackStack("tour", 0);
    }
}
