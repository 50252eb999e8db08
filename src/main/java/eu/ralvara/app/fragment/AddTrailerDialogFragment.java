/*
 * Dialog that asks for a new trailer name and works in one of two modes, chosen by the
 * opened-from-dashboard argument. From the dashboard, OK sends a NEW_MANUAL_VEHICLE_OR_TRAILER
 * request to the service, and handleNewTrailer handles the reply: it selects the new trailer, pops
 * the back stack, adds the trailer to the driver's trailer list and, if asked, opens
 * TrailerFragment for it. In the other mode, OK only posts the typed name in a
 * LoginTrailerNameEvent on the default EventBus. mActivity is set in onActivityCreated, and both
 * the dashboard OK handler and the reply handler rely on it.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.LoginTrailerNameEvent;
import eu.ralvara.common.MessageCodes;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Response;
import eu.ralvara.common.model.Trailer;

public class AddTrailerDialogFragment extends DialogFragment {

    private ServiceConnectedActivity mActivity;
    /**
     * Read from the arguments in onCreateDialog each time the dialog is built.
     */
    private boolean mOpenedFromDashboard;
    /**
     * Read only in handleNewTrailer, and false when absent.
     */
    private static final String ARG_OPEN_AFTER_SELECTION = "open-after-selection";
    private static final String ARG_OPENED_FROM_DASHBOARD = "openedFromDashboard";


    /**
     * Stores both flags in the arguments bundle so they survive the fragment being recreated;
     * openAfterSelect matters only in dashboard mode.
     */
    public static AddTrailerDialogFragment newInstance(boolean openAfterSelect, boolean openedFromDashboard) {
        AddTrailerDialogFragment f = new AddTrailerDialogFragment();
        Bundle b = new Bundle();
        b.putBoolean(ARG_OPEN_AFTER_SELECTION, openAfterSelect);
        b.putBoolean(ARG_OPENED_FROM_DASHBOARD, openedFromDashboard);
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

        // Without arguments the flag stays false and the login mode is used.
        if (getArguments() != null)
            mOpenedFromDashboard = getArguments().getBoolean(ARG_OPENED_FROM_DASHBOARD);

        View dialogView = View.inflate(getActivity(), R.layout.dialog_add_trailer, null);

        final EditText name = (EditText)dialogView.findViewById(R.id.name);

        if (mOpenedFromDashboard) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.title_add_new_trailer))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        // An empty name is ignored: the dialog closes and nothing is sent.
                        if (name.length() > 0) {
                            String driverUniqueId = null;
                            // A missing driver throws NullPointerException here; it is swallowed,
                            // driverUniqueId stays null and no request is sent.
                            try {
                                driverUniqueId = Application.getInstance().getDriver().getUniqueId();
                            } catch (NullPointerException e) {
                            }
                            // A null id and an empty id both skip the request.
                            if (driverUniqueId != null && !driverUniqueId.equals("")) {
                                String trailerName = name.getText().toString();
                                DriverAction driverAction = new DriverAction(driverUniqueId, DriverAction.Type.NEW_MANUAL_VEHICLE_OR_TRAILER, null, "trailer", trailerName);
                                // The service's reply is delivered to handleNewTrailer.
                                mActivity.sendMessage(MessageHelper.createMessage(driverAction), this::handleNewTrailer);
                            }
                        }
                    })
                    .setView(dialogView).create();
        }


        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.title_add_new_trailer))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // This mode makes no length check, so an empty name is posted as well.
                    String trailerName = name.getText().toString();
                    LoginTrailerNameEvent event = new LoginTrailerNameEvent();
                    event.mTrailername = trailerName;
                    EventBus.getDefault().post(event);
                })
                .setView(dialogView)
                .create();
    }

    /**
     * selects the newly created trailer and optionally opens it
     * @param msg response to the new trailer request
     */
    private void handleNewTrailer(Message msg) {
        // Only RESPONSE messages are handled; other codes and a null payload are ignored.
        if (msg.what == MessageCodes.RESPONSE) {
            Response res = (Response) MessageHelper.extractData(msg);
            if (res != null) {
                // The value of the response is taken to be the Trailer the service created.
                Trailer trailer = (Trailer) res.getValue();
                Driver driver = Application.getInstance().getDriver();
                if (driver != null && driver.getUniqueId() != null) {
                    // Tells the service that the new trailer is now the selected trailer item,
                    // using its unique id.
                    DriverAction action = new DriverAction(driver.getUniqueId(),
                            DriverAction.Type.SELECTED_DRIVER_ITEM_CHANGED, trailer.getUniqueId(), "trailer", trailer.getUniqueId());
                    mActivity.sendMessage(MessageHelper.createMessage(action));
                    // Pops the top back-stack entry at once, before TrailerFragment may be pushed
                    // below.
                    mActivity.getSupportFragmentManager().popBackStackImmediate();

                    ListItem listItem = new ListItem();
                    listItem.setUniqueId(trailer.getUniqueId());
                    listItem.setDescription(trailer.getName());
                    // Copies the new trailer into the driver's locally held trailer list as an id
                    // and a name.
                    driver.getTrailers().add(listItem);

                    if (getArguments().getBoolean(ARG_OPEN_AFTER_SELECTION, false)) {
                        // Replaces the container's content with TrailerFragment for the new id
                        // under the tag "trailer", added to the back stack so that going back
                        // leaves it.
                        mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.container, TrailerFragment.newInstance(trailer.getUniqueId()), "trailer")
                                .addToBackStack("trailer")
                                .commit();
                    }
                }
            }
        }
    }
}
