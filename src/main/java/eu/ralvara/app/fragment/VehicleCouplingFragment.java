/*
 * Lets the driver choose a pending couple or decouple action for a truck and a trailer, then sends
 * both as one coupling request. The two action fields hold the pending choice. Every user step
 * changes them through onSelectTruckTrailer or markToDecouple: the selection dialog, a typed name,
 * a scan or a decouple button. Those methods then call updateUI, which redraws names, state texts
 * and the accept button from the current Driver; a DriverUpdatedEvent also triggers a redraw.
 * Accepting builds a DriverAction from both actions and the names on the name buttons, sends it
 * through the host activity and resets both actions to NONE.
 */
package eu.ralvara.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.app.helper.ScanHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.CouplingRequest;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.ListItem;

import java.util.ArrayList;
import java.util.List;

public class VehicleCouplingFragment extends EventBusFragment implements VehicleCouplingCallback {
    public static final String LABEL = "vehicle_coupling_sl";

    TextView mTruckNameLabel;
    TextView mTrailerNameLabel;
    TextView mTruckStateLabel;
    TextView mTrailerStateLabel;
    TextView mTruckState;
    TextView mTrailerState;
    Button mTruckName;
    Button mTrailerName;
    ImageButton mButtonDecoupleTruck;
    ImageButton mButtonDecoupleTrailer;
    Button mButtonAccept;
    Button mButtonBack;
    View progress;
    View content;

    /**
     * Pending action for the truck side; NONE means nothing is sent for it. updateUI reads it to
     * pick the name and state texts and to enable the accept button, and it is reset to NONE after
     * sending.
     */
    private CouplingRequest.CouplingAction mTruckAction = CouplingRequest.CouplingAction.NONE;
    private CouplingRequest.CouplingAction mTrailerAction = CouplingRequest.CouplingAction.NONE;

    View view;

    public static Fragment newInstance() {
        return new VehicleCouplingFragment();
    }

    /**
     * A fresh instance replaces the container only when no fragment tagged "vehicle_coupling" is
     * visible, so repeated calls while the screen shows do nothing. Popping that name inclusively
     * first keeps older coupling entries from piling up on the back stack.
     */
    public static void show(FragmentManager fragmentManager) {

        Fragment currentFrag = fragmentManager.findFragmentByTag("vehicle_coupling");
        if (currentFrag == null || !currentFrag.isVisible()) {
            // Remove all previous entries on backstack, if any
            fragmentManager.popBackStack("vehicle_coupling", FragmentManager.POP_BACK_STACK_INCLUSIVE);

            fragmentManager.beginTransaction()
                    .replace(R.id.container, newInstance(), "vehicle_coupling")
                    .addToBackStack("vehicle_coupling")
                    .commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_vehicle_coupling, container, false);
        progress = view.findViewById(R.id.progress);
        content = view.findViewById(R.id.content);
        mTruckNameLabel = (TextView) view.findViewById(R.id.label_name_truck);
        mTrailerNameLabel = (TextView) view.findViewById(R.id.label_name_trailer);
        mTruckStateLabel = (TextView) view.findViewById(R.id.label_state_truck);
        mTrailerStateLabel = (TextView) view.findViewById(R.id.label_state_trailer);
        mTruckState = (TextView) view.findViewById(R.id.value_state_truck);
        mTrailerState = (TextView) view.findViewById(R.id.value_state_trailer);
        mTruckName = (Button) view.findViewById(R.id.value_name_truck);
        mTrailerName = (Button) view.findViewById(R.id.value_name_trailer);
        mButtonDecoupleTruck = (ImageButton) view.findViewById(R.id.btn_decouple_truck);
        mButtonDecoupleTrailer = (ImageButton) view.findViewById(R.id.btn_decouple_trailer);
        mButtonAccept = (Button) view.findViewById(R.id.btn_accept);
        mButtonBack = (Button) view.findViewById(R.id.btn_back);
        // Accept starts disabled; updateUI enables it once either pending action differs from
        // NONE.
        if (mButtonAccept != null) {
            mButtonAccept.setEnabled(false);
            mButtonAccept.setOnClickListener(this::onSendCouplingReq);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // First draw; updateUI does nothing until a driver is known and the fragment reports
        // itself visible.
        updateUI();
    }

    @Override
    public void onResume() {
        super.onResume();

        AppCompatActivity hostingActivity = null;
        ActionBar ab = null;

        // The host is cast to MainActivity, so this fragment needs that activity; the drawer
        // indicator is switched off while it shows.
        hostingActivity = (AppCompatActivity) getActivity();
        if (hostingActivity != null) {
            ((MainActivity) hostingActivity).setDrawerIndicatorEnabled(false);
            ab = hostingActivity.getSupportActionBar();
        }


        if (ab != null) {

            // Only display actionbar title on tablets
            if (getResources().getBoolean(R.bool.is_tablet)) {
                ab.setTitle(R.string.vehicle_coupling);
            }

            ab.setDisplayUseLogoEnabled(false);
        }
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    /**
     * Rebuilds the screen from the driver held by Application and the two pending actions, and
     * returns without change if there is no driver or the fragment is not visible. Click listeners
     * are set again on every call and capture the driver read at that moment, so later clicks use
     * the latest driver.
     */
    private void updateUI() {
        final Driver driver = Application.getInstance().getDriver();

        if (driver != null && isVisible()) {
            final ConfigHelper cfg = new ConfigHelper(driver);
            if (progress != null && content != null) {
                progress.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
            }
            if (mButtonAccept != null) {
                if (mTruckAction == CouplingRequest.CouplingAction.NONE && mTrailerAction == CouplingRequest.CouplingAction.NONE) {
                    mButtonAccept.setEnabled(false);
                } else {
                    mButtonAccept.setEnabled(true);
                }
            }

            if (mTruckName != null && mButtonDecoupleTruck != null) {
                String txt = "";
                // With NONE the button shows the current vehicle and its requested state. With
                // DECOUPLE it shows the current vehicle; without one the action falls back to
                // NONE, as there is nothing to decouple. Any other action keeps the label that
                // onSelectTruckTrailer put on the button, and only the state text changes.
                if (mTruckAction == CouplingRequest.CouplingAction.NONE) {
                    if (driver.getActualVehicle() != null) {
                        mTruckName.setText(Common.getTruckText2Display(getContext(), driver.getActualVehicle()));
                        txt = Common.translateCouplingReqState(getContext(), driver.getActualVehicle().getRequestedState());
                    } else {
                        // Show "Truck Selection"
                        mTruckName.setText(R.string.select_vehicle);
                    }
                } else if (mTruckAction != CouplingRequest.CouplingAction.DECOUPLE) {
                    // The name button is left untouched here, so it still shows the name picked,
                    // typed or scanned.
                    txt = Common.translateCouplingAction2Request(getContext(), mTruckAction);
                } else {
                    if (driver.getActualVehicle() != null) {
                        mTruckName.setText(Common.getTruckText2Display(getContext(), driver.getActualVehicle()));
                        txt = Common.translateCouplingAction2Request(getContext(), mTruckAction);
                    } else {
                        mTruckName.setText(R.string.select_vehicle);
                        mTruckAction = CouplingRequest.CouplingAction.NONE;
                    }
                }

                // When truck coupling is disabled, the disabled message replaces the state text
                // whatever the pending action is, and both buttons are disabled.
                if (cfg.isTruckCouplingEnabled()) {
                    mTruckName.setEnabled(true);

                    final VehicleCouplingCallback callback = this;
                    mTruckName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the selection dialog in truck mode with this fragment as
                            // callback, so a pick comes back through onSelectTruckTrailer.
                            openSelectDialog(getActivity(), driver, true, callback);
                        }
                    });

                    mButtonDecoupleTruck.setEnabled(true);
                    mButtonDecoupleTruck.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            markToDecouple(true, driver);
                        }
                    });
                } else {
                    mTruckName.setEnabled(false);
                    mButtonDecoupleTruck.setEnabled(false);
                    txt = getResources().getString(R.string.coupling_disabled);
                }

                if (mTruckState != null) {
                    mTruckState.setText(txt);
                }
            }

            if (mTrailerName != null && mButtonDecoupleTrailer != null) {
                String txt = "";
                if (mTrailerAction == CouplingRequest.CouplingAction.NONE) {
                    if (driver.getActualTrailer() != null) {
                        mTrailerName.setText(Common.getTrailerText2Display(getContext(), driver.getActualTrailer()));
                        txt = Common.translateCouplingReqState(getContext(), driver.getActualTrailer().getRequestedState());
                        // Example: trailer action NONE, truck action COUPLE and a current vehicle
                        // named T1 give the remains-coupled text followed by " T1" instead of the
                        // trailer's requested state. The name used is that of the current vehicle,
                        // not the newly picked one.
                        if (mTruckAction == CouplingRequest.CouplingAction.COUPLE && driver.getActualVehicle() != null &&
                                !StringUtils.isEmpty(driver.getActualVehicle().getName())) {
                            txt = getResources().getString(R.string.coupling_state_remains_coupled) + " " + driver.getActualVehicle().getName();
                        }
                    } else {
                        mTrailerName.setText(R.string.select_trailer);
                    }
                } else if (mTrailerAction == CouplingRequest.CouplingAction.DECOUPLE) {
                    if (driver.getActualTrailer() != null) {
                        mTrailerName.setText(Common.getTrailerText2Display(getContext(), driver.getActualTrailer()));
                        txt = Common.translateCouplingAction2Request(getContext(), mTrailerAction);
                    } else {
                        mTrailerName.setText(R.string.select_trailer);
                        mTrailerAction = CouplingRequest.CouplingAction.NONE;
                    }
                } else {
                    txt = Common.translateCouplingAction2Request(getContext(), mTrailerAction);
                }

                // Disabled trailer coupling overrides the state text the same way as on the truck
                // side.
                if (cfg.isTrailerCouplingEnabled()) {
                    mTrailerName.setEnabled(true);

                    final VehicleCouplingCallback callback = this;
                    mTrailerName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openSelectDialog(getActivity(), driver, false, callback);
                        }
                    });
                        mButtonDecoupleTrailer.setEnabled(true);
                        mButtonDecoupleTrailer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                markToDecouple(false, driver);
                            }
                        });
                } else {
                    mTrailerName.setEnabled(false);
                    mButtonDecoupleTrailer.setEnabled(false);
                    txt = getResources().getString(R.string.coupling_disabled);
                }
                if (mTrailerState != null) {
                    mTrailerState.setText(txt);
                }
            }
            if (mButtonBack != null) {
                mButtonBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackClick(getActivity());
                    }
                });
            }

        }
    }

    /**
     * Redraws whenever the driver changes, so current vehicle, trailer and requested states follow
     * the updated Driver.
     */
    public void onEventMainThread(DriverUpdatedEvent event) {
        updateUI();
    }

    /**
     * Names are read from the button texts. For a pending COUPLE they hold the label chosen in the
     * dialog; for DECOUPLE they hold the current vehicle's or trailer's display text. A side whose
     * action is NONE sends a null name, but its action string is still sent.
     */
    private void onSendCouplingReq(final View view) {
        String truck = mTruckName.getText().toString();
        String trailer = mTrailerName.getText().toString();
        sendCouplingDriverAction(mTruckAction == CouplingRequest.CouplingAction.NONE?null:truck, mTruckAction.toString(), mTrailerAction == CouplingRequest.CouplingAction.NONE?null:trailer, mTrailerAction.toString());
        // Both actions are reset right after sending, so the accept button stays disabled until a
        // new choice is made. The name and state texts are only redrawn on the next updateUI, for
        // example after a DriverUpdatedEvent.
        mTruckAction = CouplingRequest.CouplingAction.NONE;
        mTrailerAction = CouplingRequest.CouplingAction.NONE;
        mButtonAccept.setEnabled(false);
    }

    private void sendCouplingDriverAction(String truckName, String truckAction, String trailerName, String trailerAction) {
        Driver driver = Application.getInstance().getDriver();
        // The two action strings are joined with "_" into one field, with the truck first; the
        // names travel as separate fields and may be null.
        DriverAction action = new DriverAction(driver.getUniqueId(), DriverAction.Type.COUPLING_REQ, truckAction+"_"+trailerAction, truckName, trailerName);

        // The cast requires a ServiceConnectedActivity host; if the fragment is detached,
        // getActivity is null and nothing is sent.
        ServiceConnectedActivity hostingActivity = (ServiceConnectedActivity) getActivity();
        if (hostingActivity != null) {
            hostingActivity.sendMessage(MessageHelper.createMessage(action));
        }
    }

    /**
     * Pops only the top back stack entry, and only when one exists, so with an empty stack the
     * click does nothing.
     */
    public static void onBackClick(Activity activity) {
        AppCompatActivity appCompatActivity = (AppCompatActivity)activity;
        if (appCompatActivity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            appCompatActivity.getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onSelectTruckTrailer(boolean truck, CouplingRequest.CouplingAction couplingAction, String label) {
        if (truck) {
            if (couplingAction != null) {
                mTruckAction = couplingAction;
            }
            if (label != null) {
                mTruckName.setText(label);
            }
        } else {
            if (couplingAction != null) {
                mTrailerAction = couplingAction;
            }
            if (label != null) {
                mTrailerName.setText(label);
            }
        }
        updateUI();
    }

    /**
     * Builds the dialog list: position 0 is the "no vehicle" entry and the driver's vehicles or
     * trailers come last. The current vehicle or trailer is inserted at position 1 when its name
     * matches no item description. Example: trailers [A, B] with current trailer C give [none, C,
     * A, B]; with current trailer A they give [none, A, B].
     */
    private static void bindItemList(Driver driver, View dialog, AlertDialog alert, boolean truck, VehicleCouplingCallback callback, Context context) {
        List<ListItem> vehicleList = null;
        if (truck) {
            vehicleList = driver.getVehicles();
        } else {
            vehicleList = driver.getTrailers();
        }

        List<ListItem> items = new ArrayList<>();
        ListItem emptyLI = ListItem.createDummy("none", context.getString(R.string.no_vehicle), null);
        items.add(0, emptyLI);

        String actualTruckName = driver.getActualVehicle() != null ? driver.getActualVehicle().getName() : null;
        String actualTrailerName = driver.getActualTrailer() != null ? driver.getActualTrailer().getName() : null;
        boolean alreadyInList = false;

        // The search runs only when the selected side has a current name; otherwise alreadyInList
        // stays false, and the empty-name check below adds nothing.
        if (((truck && actualTruckName != null) || (!truck && actualTrailerName != null))) {
            for (ListItem li : vehicleList) {
                String s = li.getDescription();
                if (truck) {
                    if (s.equals(actualTruckName)) {
                        alreadyInList = true;
                        break;
                    }
                } else {
                    if (s.equals(actualTrailerName)) {
                        alreadyInList = true;
                        break;
                    }
                }
            }
        }

        if (truck) {
            if (!alreadyInList && !StringUtils.isEmpty(actualTruckName)) {
                items.add(1, ListItem.createDummy(actualTruckName, actualTruckName, null));
            }
        } else {
            if (!alreadyInList && !StringUtils.isEmpty(actualTrailerName)) {
                items.add(1, ListItem.createDummy(actualTrailerName, actualTrailerName, null));
            }
        }

        items.addAll(vehicleList);

        final ListView lv = (ListView) dialog.findViewById(android.R.id.list);

        lv.setAdapter(createTrailerListAdapter(items, context));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For trucks, picking a name other than the current one requests COUPLE with that
                // name. Picking the current truck sets NONE, which clears a pending choice instead
                // of asking again.
                ListItem li = (ListItem) lv.getItemAtPosition(position);
                if (position > 0) {
                    // Is it already coupled?
                    String name = li.getDescription();
                    if (truck) {
                        if (name != null && !name.equals(actualTruckName)) {
                            callback.onSelectTruckTrailer(truck, CouplingRequest.CouplingAction.COUPLE, name);
                        } else if (name != null) {
                            callback.onSelectTruckTrailer(truck, CouplingRequest.CouplingAction.NONE, null);
                        }
                    } else {
                        // Re-selecting the coupled trailer still sends a couple request
                        if (name != null && !name.equals(actualTrailerName)) {
                            callback.onSelectTruckTrailer(truck, CouplingRequest.CouplingAction.COUPLE, name);
                        } else if (name != null) {
                            callback.onSelectTruckTrailer(truck, CouplingRequest.CouplingAction.COUPLE, name);
                        }
                    }
                } else {
                    // Special deselection item
                    if (truck) {
                        // On the deselection entry, a side that has a current name gets DECOUPLE;
                        // a side without one gets NONE, which only drops a pending coupling.
                        if (!StringUtils.isEmpty(actualTruckName)) {
                            callback.onSelectTruckTrailer(truck, CouplingRequest.CouplingAction.DECOUPLE, null);
                        } else {
                            callback.onSelectTruckTrailer(truck, CouplingRequest.CouplingAction.NONE, null);
                        }
                    } else {
                        if (!StringUtils.isEmpty(actualTrailerName)) {
                            callback.onSelectTruckTrailer(truck, CouplingRequest.CouplingAction.DECOUPLE, null);
                        } else {
                            callback.onSelectTruckTrailer(truck, CouplingRequest.CouplingAction.NONE, null);
                        }
                    }
                }
                // Every click closes the selection dialog after the callback has already redrawn
                // the fragment.
                alert.dismiss();
            }
        });
    }

    /**
     * Rows whose ListItem has no unique id show blank text; all others show their description in
     * the trailerName view.
     */
    private static ListAdapter createTrailerListAdapter(final List<ListItem> items, final Context context) {
        return new ArrayAdapter<ListItem>(context, R.layout.item_listitem_trailer, R.id.trailerName, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ListItem li = items.get(position);
                final TextView tw = (TextView) row.findViewById(R.id.trailerName);
                tw.setText(li.getUniqueId() != null ? li.getDescription(): "");

                return row;
            }
        };
    }

    /**
     * Creates and shows the dialog at once and returns the builder it came from. The typed-name
     * button opens a second dialog on top. The headline is changed only in truck mode, so trailer
     * mode keeps the layout's own headline.
     */
    public static AlertDialog.Builder openSelectDialog(final Activity hostingActivity, final Driver driver, final boolean truck, final VehicleCouplingCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(hostingActivity);
        LayoutInflater inflater = (LayoutInflater) hostingActivity.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
        View dialog = inflater.inflate(R.layout.dialog_trailer_selection, null);
        Button editTrailer = (Button) dialog.findViewById(R.id.inputTrailerName);
        Button scanTrailer = (Button) dialog.findViewById(R.id.scanTrailerName);
        builder.setView(dialog);

        final AlertDialog alert = builder.create();
        alert.show();

        if (truck) {
            TextView textView = (TextView) dialog.findViewById(R.id.headline);
            textView.setText(R.string.select_vehicle);
        }

        editTrailer.setOnClickListener(view -> openEditText(hostingActivity, truck, alert, callback));

        // Scanning is offered only for trailers and only when the driver's config enables it.
        // Otherwise the button is INVISIBLE, which keeps its space in the layout.
        if (scanTrailer != null) {
            scanTrailer.setText(R.string.scan);
            if (!truck && new ConfigHelper(Application.getInstance().getDriver()).isTrailerScanEnabled()) {
                scanTrailer.setVisibility(View.VISIBLE);
                scanTrailer.setOnClickListener(view -> {
                    // Adds the ScanHelper as a fragment tagged "scan-helper" and then asks it for
                    // a code under the key "trailerscan", handing on the callback. The host must
                    // therefore be a FragmentActivity, and the selection dialog is closed right
                    // away.
                    FragmentTransaction trans = ((FragmentActivity) hostingActivity).getSupportFragmentManager().beginTransaction();
                    // Instantiate the ScanHelper for this fragment instance and add it as fragment
                    ScanHelper scanHelper = new ScanHelper();
                    trans.add(scanHelper, "scan-helper").commit();
                    scanHelper.requestScancode("trailerscan", hostingActivity, callback);
                    alert.dismiss();
                });
            } else {
                scanTrailer.setVisibility(View.INVISIBLE);
            }
        }

        bindItemList(driver, dialog, alert, truck, callback, hostingActivity);

        return builder;
    }

    /**
     * Asks for a name by hand, with the title chosen by isTruck. OK with non-empty text reports
     * COUPLE with that text and also closes the selection dialog underneath. With empty text only
     * this dialog closes, since an AlertDialog button dismisses its own dialog.
     */
    private static AlertDialog.Builder openEditText(Context hostingActivity, boolean isTruck, AlertDialog baseDialog, VehicleCouplingCallback callback) {

        LayoutInflater inflater = (LayoutInflater) hostingActivity.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
        final View dialog = inflater.inflate(R.layout.dialog_add_trailer, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(dialog.getContext());
        // Same viewlayout for trailer as well as vehicle/transport, but different titles...!
        builder.setTitle(hostingActivity.getString(isTruck?R.string.title_add_new_vehicle:R.string.title_add_new_trailer));
        final EditText trailerNameView = (EditText) dialog.findViewById(R.id.name);

        builder
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                        if (trailerNameView.length() > 0) {
                            callback.onSelectTruckTrailer(isTruck, CouplingRequest.CouplingAction.COUPLE, trailerNameView.getText().toString());
                            baseDialog.dismiss();
                        }
                })
                .setView(dialog)
                .create()
                .show();
        return builder;
    }

    /**
     * Marks a side for decoupling only if it has a non-empty current name; otherwise it sets NONE,
     * which also drops a pending COUPLE. Example: no current trailer and a pending COUPLE give
     * NONE, so the accept button becomes disabled again unless the truck side is pending.
     */
    private void markToDecouple(boolean forTruck, Driver driver) {
        String actualTruckName = driver.getActualVehicle() != null ? driver.getActualVehicle().getName() : null;
        String actualTrailerName = driver.getActualTrailer() != null ? driver.getActualTrailer().getName() : null;

        if (forTruck) {
            if (StringUtils.isEmpty(actualTruckName)) {
                mTruckAction = CouplingRequest.CouplingAction.NONE;
            } else {
                mTruckAction = CouplingRequest.CouplingAction.DECOUPLE;
            }
        } else {
            if (StringUtils.isEmpty(actualTrailerName)) {
                mTrailerAction = CouplingRequest.CouplingAction.NONE;
            } else {
                mTrailerAction = CouplingRequest.CouplingAction.DECOUPLE;
            }
        }

        updateUI();
    }
}
