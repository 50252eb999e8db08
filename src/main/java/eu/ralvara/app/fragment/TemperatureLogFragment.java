/*
 * Shows one temperature log for either a vehicle or a trailer, with the log and its owner passed
 * in through the fragment arguments that one of the newInstance factories sets. onCreate reads
 * those arguments back, onCreateView looks up the views, and onViewCreated fills the name and
 * label and posts the filling of the header and the entry grid until after layout. The header and
 * grid are filled only when a trailer was given. The sign button swaps in a signature screen, and
 * the menu's export item only shows a please-wait dialog.
 */
package eu.ralvara.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.common.model.TemperatureLog;
import eu.ralvara.common.model.TemperatureLogEntry;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class TemperatureLogFragment extends Fragment {

    /**
     * Exactly one of mVehicle and mTrailer is expected to be non-null; when both are set, the name
     * and label use the vehicle, but the grid is still filled because the trailer is set.
     */
    private Vehicle mVehicle;
    private Trailer mTrailer;

    private TemperatureLog mTemperatureLog;

    /**
     * These view references are assigned in onCreateView, so they are null before it runs.
     */
    public TextView mNameView;
    public TextView mVehicleTrailerLabelView;
    public GridLayout mHeaderView;
    public GridLayout mGridView;
    public TextView mShipmentView;
    public View mShipmentWrapperView;

    public static TemperatureLogFragment newInstance(Trailer trailer, TemperatureLog temperatureLog) {
        return newInstance(trailer, null, temperatureLog);
    }

    public static TemperatureLogFragment newInstance(Vehicle vehicle, TemperatureLog temperatureLog) {
        return newInstance(null, vehicle, temperatureLog);
    }

    /**
     * The values are stored as Serializable arguments rather than fields so that they survive the
     * fragment being recreated; null values are stored as well.
     */
    public static TemperatureLogFragment newInstance(Trailer trailer, Vehicle vehicle, TemperatureLog temperatureLog) {
        TemperatureLogFragment fragment = new TemperatureLogFragment();

        Bundle args = new Bundle();
        args.putSerializable("trailer", trailer);
        args.putSerializable("log", temperatureLog);
        args.putSerializable("vehicle", vehicle);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys must match those used in newInstance; a missing key yields null.
        mTrailer = (Trailer) getArguments().getSerializable("trailer");
        mTemperatureLog = (TemperatureLog) getArguments().getSerializable("log");
        mVehicle = (Vehicle) getArguments().getSerializable("vehicle");

        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_temperature_log, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The export item consumes the event by returning true; every other item falls through to
        // the default handling.
        if (itemId == R.id.export_pdf) {
            PleaseWaitDialogFragment fragment = new PleaseWaitDialogFragment();
            fragment.show(getFragmentManager(), "dialog-export-pdf");

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_temperature_log, container, false);
        mNameView = (TextView) view.findViewById(R.id.name);
        mVehicleTrailerLabelView = (TextView) view.findViewById(R.id.vehicle_trailer);
        mHeaderView = (GridLayout) view.findViewById(R.id.header);
        mGridView = (GridLayout) view.findViewById(R.id.grid);
        mShipmentView = (TextView) view.findViewById(R.id.shipment);
        mShipmentWrapperView = view.findViewById(R.id.shipment_wrapper);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The vehicle is checked first, so a fragment created with both a trailer and a vehicle
        // shows the vehicle's name.
        mNameView.setText(mVehicle != null ? mVehicle.getName() : mTrailer.getName());
        mVehicleTrailerLabelView.setText(mVehicle != null ? R.string.navdrawer_vehicle : R.string.navdrawer_trailer);

        // header width depends on the laid out grid, so populate after layout
        view.post(() -> {
            populateHeader();
            populateChambers();
        });

        String shipment = "";
        mShipmentView.setText(shipment);
        // The wrapper is shown only when the shipment text is non-empty, and it is removed from
        // the layout otherwise.
        mShipmentWrapperView.setVisibility(!TextUtils.isEmpty(shipment) ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.sign).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignClick();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is replaced only on tablet layouts, and the drawer indicator is turned off so
        // that the bar shows navigation for a detail screen.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar appBar = activity.getSupportActionBar();
        if (appBar != null) {
            appBar.setDisplayUseLogoEnabled(false);
            if (getContext().getResources().getBoolean(R.bool.is_tablet)) {
                appBar.setTitle(R.string.ab_title_temperature_log);
            }
        }

        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);

        // The soft keyboard is hidden using the window token of the activity's content view, in
        // case it was left open by the previous screen.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
        }
    }

    private void populateHeader() {
        if (mTrailer != null) {
            mHeaderView.removeAllViews();
            mHeaderView.setColumnCount(2);

            TextView tv = new TextView(getActivity());
            tv.setText(getString(R.string.ebs_label_timestamp));
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(0), GridLayout.spec(0)));
            ((GridLayout.LayoutParams)tv.getLayoutParams()).width = mHeaderView.getWidth() / 2;
            tv.setTextAppearance(getActivity(), R.style.TemperatureHeader);
            mHeaderView.addView(tv);

            tv = new TextView(getActivity());
            tv.setText(R.string.temperature);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setLayoutParams(new GridLayout.LayoutParams(
                    GridLayout.spec(0), GridLayout.spec(1)));
            ((GridLayout.LayoutParams)tv.getLayoutParams()).width = mHeaderView.getWidth() / 2;
            tv.setTextAppearance(getActivity(), R.style.TemperatureHeader);
            mHeaderView.addView(tv);
        }
    }

    private void populateChambers() {
        if (mTrailer != null) {
            mGridView.removeAllViews();

            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
            // one row per log entry: its time, then the temperatures of its channels
            mGridView.setColumnCount(2);
            // The nested lists are flattened into a single run of cells. With two columns,
            // GridLayout wraps each timestamp and temperature pair onto its own row.
            for (ArrayList<TemperatureLogEntry> entries : mTemperatureLog.getLogEntriesList()) {
                for (TemperatureLogEntry entry : entries) {
                    StringBuilder temperatures = new StringBuilder();
                    // Null arrays and null channel values are skipped. Each value is formatted in
                    // the default locale with two decimals and a double-space separator, which
                    // trim then removes from the end; for example, {3.456, null, -18.0} becomes
                    // "3.46 °C  -18.00 °C".
                    for (int i = 0; entry.getTemperatures() != null && i < entry.getTemperatures().length; i++) {
                        if (entry.getTemperatures()[i] != null) {
                            temperatures.append(String.format("%1$.2f °C  ", entry.getTemperatures()[i]));
                        }
                    }
                    addCell(df.format(entry.getTimestamp()));
                    addCell(temperatures.toString().trim());
                }
            }
        }
    }

    /**
     * Cells take default grid positions, so their placement depends entirely on the order of the
     * addCell calls. Each cell is half the grid's width.
     */
    private void addCell(String text) {
        TextView tv = new TextView(getActivity());
        tv.setText(text);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setLayoutParams(new GridLayout.LayoutParams());
        ((GridLayout.LayoutParams)tv.getLayoutParams()).width = mGridView.getWidth() / 2;
        mGridView.addView(tv);
    }

    /**
     * The transaction is added to the back stack so that pressing back returns from the signature
     * screen to this log.
     */
    public void onSignClick() {
        getFragmentManager().beginTransaction()
                .replace(R.id.container, SignatureFragment.newInstance(null, null), "signature")
                .addToBackStack("signature")
                .commit();
    }
}
