/*
 * Asks the driver to confirm cancelling the navigation route. Only "yes" sends a
 * NAVI_CANCEL_ROUTE_CONFIRMED driver action for the logged-in driver, while "no" just closes the
 * dialog.
 */
package eu.ralvara.app.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;

public class NaviCancelRouteDialogFragment extends DialogFragment {

    public final static String TAG = "NaviCancelRoute";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent because the AlertDialog supplies the container.
        @SuppressLint("InflateParams") View dialogRoot = inflater.inflate(R.layout.dialog_info, null, false);
        ((TextView)dialogRoot.findViewById(R.id.title)).setText(R.string.navi_cancel_title);
        ((TextView)dialogRoot.findViewById(R.id.infotext)).setText(R.string.navi_cancel_info);
        return new AlertDialog.Builder(getActivity())
                .setView(dialogRoot)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    ServiceConnectedActivity activity = (ServiceConnectedActivity) getActivity();
                    // The fragment can be detached when the click arrives, so nothing is sent
                    // without an activity.
                    if (activity != null) {
                        // The three trailing values of the action stay null for a route cancel.
                        activity.sendMessage(MessageHelper.createMessage(new DriverAction(Common.getLoggedInDriverId(activity), DriverAction.Type.NAVI_CANCEL_ROUTE_CONFIRMED, null, null, null)));
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
    }
}
