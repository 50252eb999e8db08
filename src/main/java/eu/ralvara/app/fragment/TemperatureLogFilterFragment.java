/*
 * Filter screen for requesting a temperature log. It reads the vehicle, trailer, shipments and
 * chamber from its arguments and fills spinners for chamber, shipment, duration, end point and
 * entry count. On Go it sends a TEMPERATURE_LOG RequestData whose filter packs these choices
 * separated by "#--#". The log comes back as a TemperatureLogEvent on the main thread, which
 * replaces the container with TemperatureLogFragment. The view fields are assigned in
 * onCreateView, so onViewCreated, onResume and onGoClick rely on the view already existing.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.TemperatureLogFilterSpinnerAdapter;
import eu.ralvara.app.event.TemperatureLogEvent;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Chamber;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Shipment;
import eu.ralvara.common.model.Trailer;
import eu.ralvara.common.model.Vehicle;

import java.util.ArrayList;

public class TemperatureLogFilterFragment
        extends EventBusFragment
{
    /**
     * These four are restored from the arguments in onCreate, and any of them may be null.
     */
    private Vehicle mVehicle;
    private Trailer mTrailer;
    private ArrayList<Shipment> mShipments;
    private Chamber mChamber;

    /**
     * Assigned in onCreateView and null before it runs.
     */
    public Spinner mChamberView;
    public Spinner mShipmentsView;
    public EditText mShipmentView;
    public Spinner mNumberOfEntriesView;
    public Spinner mDurationView;
    public Spinner mEndView;
    public ContentLoadingProgressBar mProgressView;
    public View mContentView;

    /**
     * The arguments are stored as Serializable so they survive recreation; either vehicle or
     * trailer must be non-null for the chamber count and the request id.
     */
    public static TemperatureLogFilterFragment newInstance(Vehicle vehicle, Trailer trailer, ArrayList<Shipment> shipments, Chamber chamber)
    {
        TemperatureLogFilterFragment fragment = new TemperatureLogFilterFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable("vehicle", vehicle);
        arguments.putSerializable("trailer", trailer);
        arguments.putSerializable("shipments", shipments);
        arguments.putSerializable("chamber", chamber);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public TemperatureLogFilterFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mVehicle = (Vehicle)getArguments().getSerializable("vehicle");
        mTrailer = (Trailer)getArguments().getSerializable("trailer");
        // Unchecked cast; the stored object must be the ArrayList passed to newInstance.
        mShipments = (ArrayList<Shipment>)getArguments().getSerializable("shipments");
        mChamber = (Chamber)getArguments().getSerializable("chamber");
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Undoes the hidden-content, visible-progress state that onGoClick leaves behind.
        mContentView.setVisibility(View.VISIBLE);
        mProgressView.hide();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_temperature_log_filter, vg, false);

        mChamberView = (Spinner)view.findViewById(R.id.chamber);
        mShipmentView = (EditText) view.findViewById(R.id.shipment);
        mShipmentsView = (Spinner)view.findViewById(R.id.shipments);
        mNumberOfEntriesView = (Spinner)view.findViewById(R.id.number_of_entries);
        mDurationView = (Spinner)view.findViewById(R.id.duration);
        mEndView = (Spinner)view.findViewById(R.id.end);
        mProgressView = (ContentLoadingProgressBar)view.findViewById(R.id.progress);
        mContentView = view.findViewById(R.id.content);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The chamber picker is shown only when no fixed chamber was passed in.
        mChamberView.setVisibility(mChamber == null ? View.VISIBLE : View.GONE);
        if (mChamber == null)
        {
            // Subclass of the empty adapter whose items are positions and whose count comes from
            // the trailer or vehicle.
            mChamberView.setAdapter(new TemperatureLogFilterSpinnerAdapter<Integer>(getActivity(), getString(R.string.chamber))
            {
                @Override
                public View getView(int position, View convertView, ViewGroup parent)
                {
                    View view = super.getView(position, convertView, parent);

                    ((TextView)view.findViewById(android.R.id.text1)).setText(String.format(getString(R.string.chamber) + " %1$d", position + 1));

                    return view;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent)
                {
                    View view = super.getDropDownView(position, convertView, parent);

                    ((TextView)view.findViewById(android.R.id.text1)).setText(String.format(getString(R.string.chamber) + " %1$d", position + 1));

                    return view;
                }

                @Override
                public int getCount()
                {
                    // The trailer takes precedence; with no trailer, mVehicle must be non-null.
                    return mTrailer != null ? mTrailer.getChamberCount() : mVehicle.getChamberCount();
                }

                @Override
                public Integer getItem(int position)
                {
                    // The item is the zero-based position, and onGoClick adds 1 to get the chamber
                    // number.
                    return position;
                }
            });
        }

        // With no shipments the list is hidden and the text field is left as it is.
        if (mShipments == null || mShipments.size() == 0)
        {
            mShipmentsView.setVisibility(View.GONE);
        }
        else
        {
            // A single shipment needs no picker; its text is filled in directly as "product -
            // reference".
            if (mShipments.size() == 1)
            {
                mShipmentsView.setVisibility(View.GONE);
                mShipmentView.setText(String.format("%1$s - %2$s", mShipments.get(0).getProductName(), mShipments.get(0).getShipmentRef01()));
            }
            else
            {
                // With several shipments, the spinner's selection is copied into the text field,
                // and onGoClick reads only that field, so manual edits to it are what get sent.
                mShipmentsView.setAdapter(new TemperatureLogFilterSpinnerAdapter<Shipment>(getActivity(), mShipments.toArray(new Shipment[mShipments.size()]), getString(R.string.label_shipments))
                {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        Shipment shipment = getItem(position);
                        View view = super.getView(position, convertView, parent);

                        ((TextView)view.findViewById(android.R.id.text1)).setText(String.format("%1$s - %2$s", shipment.getProductName(), shipment.getShipmentRef01()));

                        return view;
                    }

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent)
                    {
                        Shipment shipment = getItem(position);
                        View view = super.getDropDownView(position, convertView, parent);

                        ((TextView)view.findViewById(android.R.id.text1)).setText(String.format("%1$s - %2$s", shipment.getProductName(), shipment.getShipmentRef01()));

                        return view;
                    }
                });
                mShipmentsView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
                    {
                        Shipment shipment = (Shipment)adapterView.getAdapter().getItem(position);

                        mShipmentView.setText(String.format("%1$s - %2$s", shipment.getProductName(), shipment.getShipmentRef01()));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView)
                    {
                    }
                });
            }
        }
        view.findViewById(R.id.go).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onGoClick();
            }
        });

        // Raw-type adapters; the selected position indexes into the matching key arrays in
        // onGoClick, so each value array and its key array must share order and length.
        mDurationView.setAdapter(new TemperatureLogFilterSpinnerAdapter(getActivity(), getResources().getStringArray(R.array.temperature_duration_values), getString(R.string.duration)));
        mEndView.setAdapter(new TemperatureLogFilterSpinnerAdapter(getActivity(), getResources().getStringArray(R.array.temperature_end_values), getString(R.string.endpoint)));
        mNumberOfEntriesView.setAdapter(new TemperatureLogFilterSpinnerAdapter(getActivity(), getResources().getStringArray(R.array.number_of_entries_values), getString(R.string.number_of_entries)));
    }

    public void onGoClick()
    {
        mProgressView.show();
        mContentView.setVisibility(View.GONE);

        // The key is in hours and becomes minutes here; 24 becomes 1440.
        int duration = getResources().getIntArray(R.array.temperature_duration_hours_keys)[mDurationView.getSelectedItemPosition()] * 60; // minutes
        // Also hours converted to minutes, as with duration.
        int end = getResources().getIntArray(R.array.temperature_end_keys)[mEndView.getSelectedItemPosition()] * 60;
        int numberOfEntries = getResources().getIntArray(R.array.number_of_entries_keys)[mNumberOfEntriesView.getSelectedItemPosition()];

        // Integer division truncates: 1440 minutes over 100 entries gives 14, and a zero entry
        // count would throw ArithmeticException.
        int resampling = duration / numberOfEntries;
        // A fixed chamber uses its own number; otherwise the spinner position becomes one-based.
        int chamber = mChamber != null ? mChamber.getNumber() : mChamberView.getSelectedItemPosition() + 1;

        // The vehicle id is preferred over the trailer's, the opposite of the chamber-count choice
        // above.
        RequestData requestData = new RequestData(RequestData.Type.TEMPERATURE_LOG, mVehicle != null ? mVehicle.getUniqueId() : mTrailer.getUniqueId());
        // Field order is chamber, shipment text, duration, end and resampling, for example
        // "2#--#Milk - R1#--#1440#--#0#--#30". The message is then sent with an empty reply
        // callback and a 30000 ms timeout; the log itself arrives through onEventMainThread.
        requestData.setFilter(String.valueOf(chamber) + "#--#" + mShipmentView.getText().toString() + "#--#" + String.valueOf(duration) + "#--#" + String.valueOf(end) + "#--#" + String.valueOf(resampling));

        ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(requestData),
                message -> {}, 1000L * 30);
    }

    /**
     * Note the argument order, trailer before vehicle. Adding to the back stack lets Back return
     * to this filter, where onResume shows the content again.
     */
    public void onEventMainThread(TemperatureLogEvent event)
    {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, TemperatureLogFragment.newInstance(mTrailer, mVehicle, event.getTemperatureLog()), "temperature-log")
                .addToBackStack("temperature-log")
                .commit();
    }
}
