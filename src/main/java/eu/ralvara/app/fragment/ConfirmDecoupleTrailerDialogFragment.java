/*
 * Asks the driver to confirm decoupling the trailer. On OK it sends a TRAILER_DECOUPLED
 * DriverAction with the logged-in driver id as both actor and target. It then requests fresh
 * driver data with an empty reply callback and, one second later, pops the back stack if the
 * container still shows a TrailerFragment. Cancel only closes the dialog.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;

public class ConfirmDecoupleTrailerDialogFragment extends DialogFragment {

    public static ConfirmDecoupleTrailerDialogFragment newInstance() {
        return new ConfirmDecoupleTrailerDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.confirm_decouble_trailer_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    ((ServiceConnectedActivity) getActivity()).sendMessage(
                            MessageHelper.createMessage(new DriverAction(
                                    Common.getLoggedInDriverId(getActivity()),
                                    DriverAction.Type.TRAILER_DECOUPLED,
                                    Common.getLoggedInDriverId(getActivity()),
                                    null, null)));

                    ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVER, Common.getLoggedInDriverId(getActivity()))),
                            message -> {

                            },
                            DateUtils.SECOND_IN_MILLIS * 30);
                    // The activity is captured now because getActivity() returns null once the
                    // dialog fragment is detached, which can happen before the delayed task runs.
                    FragmentActivity activity = getActivity();
                    new Handler().postDelayed(() -> {
                        Fragment currentFragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
                        // Leaves the trailer screen only if it is still on top after the delay;
                        // any other fragment is left alone.
                        if(currentFragment != null && currentFragment instanceof TrailerFragment)
                            activity.getSupportFragmentManager().popBackStack();
                    }, DateUtils.SECOND_IN_MILLIS);
                })

                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
