/*
 * A dialog that asks for an email address and, on OK, sends a temperature-log driver action to the
 * connected service. The action carries the logged-in driver id, the stored file path and that
 * address. newInstance passes the path through the arguments, so it survives recreation. After
 * sending, the dialog shows a confirmation snackbar and pops the back stack twice to leave both
 * the email and export screens.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import com.google.android.material.snackbar.Snackbar;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;

public class ExportPDFEmailDialogFragment extends DialogFragment {

    public static ExportPDFEmailDialogFragment newInstance(String fullFileName) {
        ExportPDFEmailDialogFragment ret = new ExportPDFEmailDialogFragment();

        Bundle args = new Bundle();
        args.putString("path", fullFileName);
        ret.setArguments(args);

        return ret;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = View.inflate(getActivity(), R.layout.dialog_pdf_export_email_address, null);
        final EditText email = (EditText) dialogView.findViewById(R.id.email);

        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
                        // Only non-empty input is sent; an empty field does nothing and the dialog
                        // just closes. The text is not otherwise checked.
                        if (email.length() > 0) {
                            String emailAddress = email.getText().toString();

                            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(Common.getLoggedInDriverId(getActivity()), DriverAction.Type.TEMPERATURE_LOG, null, getArguments().getString("path"), emailAddress)));

                            Common.showIdemColoredSnackbar(
                                    getActivity().findViewById(android.R.id.content),
                                    getContext().getResources().getString(R.string.toast_pdf_email_sent),
                                    Snackbar.LENGTH_SHORT
                            );

                            //Return to Menu overview
                            getFragmentManager().popBackStackImmediate(); //pops email window
                            getFragmentManager().popBackStackImmediate(); //pops export pdf window
                        }
                    } catch (Exception e) {
                        // Any failure while sending, showing the snackbar or popping the back
                        // stack is only logged, so the user sees no message.
                        Log.e("Idem App", "Error sending pdf to proxy", e);
                    }
                }).create();
    }

}
