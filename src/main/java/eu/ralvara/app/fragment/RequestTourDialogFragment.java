/*
 * Sends a tour request to the server as soon as the dialog is built, then shows a progress spinner
 * under a "request running" title, with no buttons. The request subtype comes from the arguments
 * and defaults to "TOUR_REQ_ALL".
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;

public class RequestTourDialogFragment extends DialogFragment {
    public static final String TAG = "RTDF";

    public RequestTourDialogFragment() {
    }

    /**
     * requestType is the request subtype, for example "TOUR_REQ_ALL" or "TOUR_REQ_MINE" as passed
     * by SelectTourDialogFragment.
     */
    public static RequestTourDialogFragment newInstance(String requestType) {
        RequestTourDialogFragment f = new RequestTourDialogFragment();

        Bundle args = new Bundle();
        args.putString("requestType", requestType);
        f.setArguments(args);

        return f;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message goes out from onCreateDialog, so every time the dialog is created the
        // request is sent again; the application must hold a non-null driver.
        Driver driver = Application.getInstance().getDriver();
        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(driver.getUniqueId(), DriverAction.Type.REQUEST_TOURS_FROM_SERVER, driver.getUniqueId(), getArguments().getString("requestType", "TOUR_REQ_ALL"), null)));

        // With this view we show a message a progress bar is running
        final FragmentActivity a = getActivity();
        // The spinner gets 20 pixels of spacing on each side.
        return new AlertDialog.Builder(a)
                .setTitle(R.string.tour_request_running)
                .setView(new ProgressBar(a), 20, 20, 20, 20)
                .create();
    }
}
