/*
 * Asks the driver for a tour number and, on OK, sends a REQUEST_TOURS_FROM_SERVER driver action
 * with the subtype "TOUR_REQ_BY_NO" and the entered number through the host activity. The host is
 * cast to ServiceConnectedActivity in onActivityCreated, before any button can be pressed.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.DriverAction;

public class RequestTourByNoDialogFragment extends DialogFragment {

    /**
     * Cached host through which the request is sent.
     */
    private ServiceConnectedActivity mActivity;

    /**
     * Fragment manager tag under which SelectTourDialogFragment shows this dialog.
     */
    public static final String TAG = "RTBNDF";

    public RequestTourByNoDialogFragment() {
    }

    public static RequestTourByNoDialogFragment newInstance() {
        return new RequestTourByNoDialogFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = (ServiceConnectedActivity) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = View.inflate(getActivity(), R.layout.dialog_enter_tourno, null);
        final EditText numbertext = view.findViewById(R.id.tournumber);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.tourreq_by_number))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                    String tourNumber;

                    // Empty input sends nothing, and the dialog simply closes.
                    if(numbertext.length() > 0) {
                        String id = null;
                        // A missing driver raises a NullPointerException, which is caught here so
                        // that id stays null.
                        try {
                            id = Application.getInstance().getDriver().getUniqueId();
                        }
                        catch (NullPointerException e) {
                            //id=null
                        }

                        // The request is sent only with a non-null, non-empty driver id; otherwise
                        // it is dropped without any notice to the user.
                        if( id != null && !(id.equals("")) ) {
                            tourNumber = numbertext.getText().toString();
                            mActivity.sendMessage(
                                    MessageHelper.createMessage(
                                            new DriverAction(id, DriverAction.Type.REQUEST_TOURS_FROM_SERVER,
                                                    id, "TOUR_REQ_BY_NO", tourNumber)
                                    )
                                    , null
                            );
                        }
                    }
                })
                .setView(view)
                .create();
    }
}
