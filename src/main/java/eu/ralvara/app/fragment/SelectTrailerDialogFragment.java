/*
 * Shows a trailer-selection dialog in one of two modes, chosen by the "opened from dashboard"
 * argument. In dashboard mode the list holds the driver's trailers. A tap sends a
 * selection-changed action to the service, posts a TrailerSelectedEvent, can swap in a
 * TrailerFragment, and asks the service for the driver data again. In the other mode the list is
 * an "automatic" entry followed by trailer ids read as a JSON string list from the default shared
 * preferences, and a tap only posts the event. Two optional buttons hand off to a manual-entry
 * dialog or to a scan helper, and each dismisses this dialog.
 */
package eu.ralvara.app.fragment;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.TrailerSelectedEvent;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.app.helper.ScanHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.RequestData;

import java.util.ArrayList;
import java.util.List;

public class SelectTrailerDialogFragment extends DialogFragment {
    private static final String ARG_OPEN_AFTER_SELECTION = "open-after-selection";
    private static final String ARG_OPENED_FROM_DASHBOARD = "openedFromDashboard";
    /**
     * Preference key for a JSON array of trailer id strings; this class only reads it.
     */
    private static final String PREF_TRAILERS_MRU = "p_mru_trailers";

    /**
     * Defaults openedFromDashboard to true, so callers of this overload get the driver's own
     * trailer list.
     */
    public static SelectTrailerDialogFragment newInstance(boolean openTrailerAfterSelection) {
        return newInstance(openTrailerAfterSelection, true);
    }

    /**
     * Both flags go into the argument Bundle, so they survive recreation of the fragment;
     * onCreateDialog and the click listeners read them back through getArguments().
     */
    public static SelectTrailerDialogFragment newInstance(boolean openTrailerAfterSelection, boolean openedFromDashboard) {
        SelectTrailerDialogFragment dialog = new SelectTrailerDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_OPEN_AFTER_SELECTION, openTrailerAfterSelection);
        args.putBoolean(ARG_OPENED_FROM_DASHBOARD, openedFromDashboard);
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
        // Only the dashboard list uses this driver.
        final Driver driver = Application.getInstance().getDriver();

        View layout = View.inflate(getContext(), R.layout.dialog_trailer_selection, null);

        // The positive "back" button has no listener, so pressing it just closes the dialog.
        final Dialog dialog = new AlertDialog.Builder(getContext())
                .setView(layout)
                .setPositiveButton(R.string.back, null)
                .create();

        Button inputTrailerButton = (Button) layout.findViewById(R.id.inputTrailerName);
        // Each button is null-checked, so the inflated layout may leave it out without a crash.
        if (inputTrailerButton != null) {
            inputTrailerButton.setOnClickListener(v -> {
                // Passes both flags through, so the add dialog runs in the same mode as this one.
                final AddTrailerDialogFragment dialogAddTrailer = AddTrailerDialogFragment.newInstance(
                        getArguments().getBoolean(ARG_OPEN_AFTER_SELECTION),
                        getArguments().getBoolean(ARG_OPENED_FROM_DASHBOARD));
                dialogAddTrailer.show(getFragmentManager(), "dialog-add-trailer");
                dialog.dismiss();
            });
        }

        Button trailerScanButton = (Button) layout.findViewById(R.id.scanTrailerName);
        if (trailerScanButton != null) {
            ConfigHelper ch = new ConfigHelper(Application.getInstance().getDriver());
            if (ch.isTrailerScanEnabled()) {
                trailerScanButton.setVisibility(View.VISIBLE);
                trailerScanButton.setOnClickListener(v -> {
                    // The scan helper is added to the activity's fragment manager before the scan
                    // is requested with the "trailerscan" key, so it stays attached after this
                    // dialog is dismissed.
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ScanHelper scanHelper = new ScanHelper();
                    ft.add(scanHelper, "scan-helper").commit();
                    scanHelper.requestScancode("trailerscan", getActivity());
                    dialog.dismiss();
                });
            } else {
                // INVISIBLE rather than GONE keeps the button's space in the layout when trailer
                // scanning is off.
                trailerScanButton.setVisibility(View.INVISIBLE);
            }
        }

        if (getArguments().getBoolean(ARG_OPENED_FROM_DASHBOARD)) {
            bindDashboardTrailerList(layout, driver, dialog);
        } else {
            bindLoginTrailerList(layout, dialog);
        }

        return dialog;
    }

    private void bindDashboardTrailerList(View layout, Driver driver, Dialog dialog) {
        ListView lv = (ListView) layout.findViewById(android.R.id.list);
        // Copies the driver's trailers into a new list for the adapter.
        final ArrayList<ListItem> trailers = new ArrayList<>(driver.getTrailers());
        lv.setAdapter(createTrailerListAdapter(trailers));
        lv.setOnItemClickListener((parent, view1, position, id) -> {
            final ListItem listItemTrailer = (ListItem) lv.getItemAtPosition(position);
            // Same action type and argument order as the vehicle selection in
            // SelectVehicleDialogFragment, with "trailer" in place of "vehicle".
            DriverAction action = new DriverAction(driver.getUniqueId(), DriverAction.Type.SELECTED_DRIVER_ITEM_CHANGED, driver.getUniqueId(), "trailer", listItemTrailer.getUniqueId());
            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(action));

            EventBus.getDefault().post(new TrailerSelectedEvent(listItemTrailer.getUniqueId()));

            // The flag defaults to false when absent. When it is set, the top back-stack entry is
            // popped synchronously, then the container is replaced by a TrailerFragment for the
            // chosen id under the back-stack name "trailer".
            if (getArguments().getBoolean(ARG_OPEN_AFTER_SELECTION, false)) {
                getFragmentManager().popBackStackImmediate();
                TrailerFragment fragment = TrailerFragment.newInstance(listItemTrailer.getUniqueId());
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, fragment, "trailer")
                        .addToBackStack("trailer")
                        .commit();
            }
            // Request the driver data again
            ((ServiceConnectedActivity) getActivity()).sendMessage(
                    MessageHelper.createMessage(new RequestData(RequestData.Type.DRIVER, driver.getUniqueId())), message -> {
                    }, 30 * 1000);
            // Dismissal comes last because the steps above still need getActivity() and
            // getArguments().
            dialog.dismiss();
        });
    }

    private void bindLoginTrailerList(View layout, Dialog dialog) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing preference falls back to "[]", which gives an empty list, so only the
        // "automatic" entry is shown. A stored value of ["T1","T2"] gives the rows automatic, T1,
        // T2.
        List<String> mruTrailers = getGson().fromJson(prefs.getString(PREF_TRAILERS_MRU, "[]"), new TypeToken<List<String>>() {
        }.getType());
        List<ListItem> trailers = new ArrayList<>();
        // The first row has id "automatic" and a localized label; tapping it posts
        // TrailerSelectedEvent("automatic").
        trailers.add(0, ListItem.createDummy("automatic", getString(R.string.automatic), null));
        for (String mruTrailerId : mruTrailers) {
            // Remembered trailers have no separate name, so the id serves as both id and label.
            trailers.add(ListItem.createDummy(mruTrailerId, mruTrailerId, null));
        }

        ListView lv = layout.findViewById(android.R.id.list);
        lv.setAdapter(createTrailerListAdapter(trailers));
        // In this mode nothing is sent to the service; the selection goes out only as an EventBus
        // event.
        lv.setOnItemClickListener((parent, view, position, id) -> {
            ListItem selectedTrailer = (ListItem) lv.getItemAtPosition(position);
            EventBus.getDefault().post(new TrailerSelectedEvent(selectedTrailer.getUniqueId()));
            dialog.dismiss();
        });
    }

    /**
     * getView is overridden so each row shows the item's description instead of what ArrayAdapter
     * would render by default.
     */
    private ListAdapter createTrailerListAdapter(List<ListItem> listItems) {
        return new ArrayAdapter<ListItem>(getContext(), R.layout.item_listitem_trailer, R.id.trailerName,
                listItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                ListItem listItem = listItems.get(position);
                TextView trailerName = (TextView) view.findViewById(R.id.trailerName);
                // Rows whose id is null show an empty name. An item with id "T1" and description
                // "Reefer" shows "Reefer".
                trailerName.setText(listItem.getUniqueId() != null ? listItem.getDescription() : "");

                return view;
            }
        };
    }

    /**
     * Builds a new Gson on each call; pretty printing has no effect when parsing.
     */
    private Gson getGson() {
        return new GsonBuilder()
                .setPrettyPrinting()
                .serializeSpecialFloatingPointValues()
                .create();
    }


}
