/*
 * Shows the logged-in driver's vehicles as a list and lets the driver pick one. onViewCreated sets
 * up the list, shows a progress bar until the Application holds a driver, and sends a DRIVER
 * request through the hosting ServiceConnectedActivity. The DriverUpdatedEvent handler builds the
 * adapter from that driver's vehicles. Tapping a vehicle makes it the actual vehicle, sends two
 * DriverAction messages and swaps this list for the vehicle's tabs. VehicleEvent handlers refresh
 * single vehicles once the adapter exists.
 */
package eu.ralvara.app.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.VehiclesAdapter;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.app.event.VehicleEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;

public class VehiclesFragment extends EventBusFragment
{
    // Layout
    public ContentLoadingProgressBar mProgressVehiclesView;
    public RecyclerView mVehiclesRecyclerView;

    // Adapter
    private VehiclesAdapter mVehicleAdapter;

    /**
     * The view fields are looked up here because onViewCreated and the event handlers use them
     * without null checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_vehicles, container, false);

        // Layout
        mVehiclesRecyclerView = root.findViewById(android.R.id.list);
        mProgressVehiclesView = root.findViewById(R.id.progress_vehicles);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // List of vehicles
        mVehiclesRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // Adds 8dp of space on every side of each row, so neighbouring rows end up 16dp apart.
        mVehiclesRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect, View v, RecyclerView parent, RecyclerView.State state)
            {
                // Converts 8dp to pixels with the screen density and truncates toward zero, for
                // example 8 × 2.625 = 21.0 gives 21px. The value is recomputed on every call.
                int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                outRect.set(px, px, px, px);
            }
        });

        // Set UI
        updateUI();

        // Send driver request
        RequestData requestData = new RequestData();
        // The reply to this request is expected as a DriverUpdatedEvent, which fills the list.
        requestData.setType(RequestData.Type.DRIVER);
        requestData.setId(Common.getLoggedInDriverId(getActivity()));

        ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(requestData));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // ActionBar title and indicator
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The title is changed only on tablets. The logo is turned off on every device that has an
        // action bar.
        if (actionBar != null)
        {
            if (getContext().getResources().getBoolean(R.bool.is_tablet))
            {
                actionBar.setTitle(R.string.ab_title_change_vehicle);
            }
            actionBar.setDisplayUseLogoEnabled(false);
        }
        ((MainActivity)getActivity()).setDrawerIndicatorEnabled(false);
    }

    private void updateUI()
    {
        // The list is shown only once a driver is stored in the Application. Until then the
        // progress bar stands in for it.
        if (Application.getInstance().getDriver() != null)
        {
            // Layout
            mProgressVehiclesView.hide();
            mVehiclesRecyclerView.setVisibility(View.VISIBLE);
        }
        else
        {
            // Layout
            mProgressVehiclesView.show();
            mVehiclesRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Driver response with vehicle data
     * @param event Driver updated event
     */
    public void onEventMainThread(DriverUpdatedEvent event)
    {
        // Get data
        Common.getLoggedInDriverId(getActivity());
        // The driver is read from the Application rather than from the event. The lambda below
        // captures this instance, so later taps change this driver object.
        final Driver driver = Application.getInstance().getDriver();

        // Update UI
        updateUI();

        // Adapter
        mVehicleAdapter = new VehiclesAdapter(driver.getVehicles(), (vehicle) -> {

            // Set actual vehicle
            driver.setActualVehicle(vehicle);

            // Send new vehicle selected
            ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(Common.getLoggedInDriverId(getActivity()), DriverAction.Type.NEW_VEHICLE_SELECTED, vehicle.getUniqueId(), vehicle.getUniqueId(), null)));

            // Send selected vehicle item changed
            ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(new DriverAction(driver.getUniqueId(), DriverAction.Type.SELECTED_DRIVER_ITEM_CHANGED, driver.getUniqueId(), "vehicle", vehicle.getUniqueId())));

            // Remove vehicles fragment and show the selected vehicle
            getFragmentManager().popBackStack();
            // popBackStack first removes the top back-stack entry. The vehicle tabs then replace
            // the container content under the tag and back-stack name "vehicle".
            getFragmentManager().beginTransaction().replace(R.id.container, VehicleTabsFragment.newInstance(vehicle.getUniqueId()), "vehicle").addToBackStack("vehicle").commit();
        });

        // Set adapter
        mVehiclesRecyclerView.setAdapter(mVehicleAdapter);

    }

    /**
     * Update event for a vehicle
     * @param event Vehicle event
     */
    public void onEventMainThread(VehicleEvent event)
    {
        // The adapter only exists after the first DriverUpdatedEvent. Vehicle events that arrive
        // earlier leave the list untouched, but they still refresh visibility.
        if(mVehicleAdapter != null)
        {
            mVehicleAdapter.updateVehicle(event.getVehicle());
        }
        updateUI();
    }
}
