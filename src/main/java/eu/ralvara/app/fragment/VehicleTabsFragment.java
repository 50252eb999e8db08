/*
 * Hosts the tabbed detail screen for one vehicle, identified by its unique id. onCreate requests
 * the vehicle from the connected service; the matching VehicleEvent stores it in mVehicle.
 * updateUI then builds or refreshes a ViewPager backed by VehiclePagerAdapter and tints each tab
 * from the vehicle's alerts. The selected tab is saved in the default shared preferences and
 * restored the first time the pager gets its adapter; an initial page passed by the caller
 * overrides it. The options menu offers a vehicle change when the driver has more than one
 * vehicle.
 */
package eu.ralvara.app.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.VehiclePagerAdapter;
import eu.ralvara.app.event.VehicleEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.widget.SlidingTabWithIconLayout;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Alert;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.Vehicle;

import java.util.Iterator;
import java.util.List;

/**
 * Shows all vehicle specific data like tyre pressures, truck temperatures and so on.
 */
public class VehicleTabsFragment extends EventBusFragment {

    public ViewPager mViewPager;

    public SlidingTabWithIconLayout mSlidingTabLayout;

    public ContentLoadingProgressBar mProgressView;

    public View mContentView;

    /**
     * An initial page of -1 means no page is forced, so the saved last tab is used.
     */
    public static VehicleTabsFragment newInstance(String vehicleUniqueId) {
        return newInstance(vehicleUniqueId, -1);
    }

    public static VehicleTabsFragment newInstance(String vehicleUniqueId, int initialPage) {
        Bundle args = new Bundle();
        args.putString("id", vehicleUniqueId);
        args.putInt("initial_page", initialPage);

        VehicleTabsFragment f = new VehicleTabsFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
     */
    public VehicleTabsFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * Null until a VehicleEvent with this fragment's id arrives; updateUI shows the spinner while
     * it is null.
     */
    private Vehicle mVehicle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request the actual data
        RequestData requestData = new RequestData(RequestData.Type.VEHICLE, getArguments().getString("id"));
        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(requestData), message -> {}, 30000L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vehicle_tabs, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mSlidingTabLayout = (SlidingTabWithIconLayout) view.findViewById(R.id.tabs);
        mProgressView = (ContentLoadingProgressBar) view.findViewById(R.id.progress);
        mContentView = view.findViewById(R.id.content);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every selection is written under the single key last.vehicle.tab, which holds no vehicle
        // id, so the remembered position is shared by all vehicles.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("last.vehicle.tab", position).apply();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Make sure we show the correct title in the action bar
        // Because this is only shown on bigger screens
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            // Before the vehicle has loaded, the title falls back to the raw id from the
            // arguments.
            if (getContext().getResources().getBoolean(R.bool.is_tablet)) {
                ab.setTitle(getString(R.string.ab_title_vehicle, mVehicle != null ? mVehicle.getName() : getArguments().getString("id")));
            }

            ab.setDisplayUseLogoEnabled(false);
        }

        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);

        // Redraws from the vehicle already held in the field, so coming back to this fragment
        // shows data without waiting for a new event.
        updateUI();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_vehicle, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Driver driver = Application.getInstance().getDriver();
        // The change item is removed when there is no driver, no vehicle list, or at most one
        // vehicle; e.g. a driver with exactly one vehicle never sees it.
        if (driver == null || driver.getVehicles() == null || driver.getVehicles().size() <= 1) {
            menu.removeItem(R.id.change);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.change) {
            // A null name with POP_BACK_STACK_INCLUSIVE clears the whole back stack before the
            // vehicle picker opens; returning true marks the item as handled.
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            SelectVehicleDialogFragment.newInstance(true).show(getActivity().getSupportFragmentManager(), "dialog-select-vehicle");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onEventMainThread(VehicleEvent event) {
        // Only the vehicle whose id matches the one in the arguments is taken; events for other
        // vehicles are ignored.
        if (event.getVehicle().getUniqueId().equals(getArguments().getString("id"))) {
            mVehicle = event.getVehicle();
            updateUI();

            // Be sure to set the concerning tab as current sub section if its set accordingly and its not set as general preview
            int initialPage = getArguments().getInt("initial_page");
            // Runs after updateUI, so it overrides the restored tab; it is applied on every
            // matching event, not only on the first one.
            if (initialPage != -1) {
                mViewPager.setCurrentItem(initialPage);
            }

            // Make sure we show the correct title in the action bar
            // Because this is only shown on bigger screens
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                if (getContext().getResources().getBoolean(R.bool.is_tablet)) {
                    ab.setTitle(getString(R.string.ab_title_vehicle, mVehicle != null ? mVehicle.getName() : getArguments().getString("id")));
                }
            }

            ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
        }
    }

    private void updateUI() {
        if (mVehicle != null) {
            mContentView.setVisibility(View.VISIBLE);
            mProgressView.hide();

            // Make sure we show the correct title in the action bar
            // Because this is only shown on bigger screens
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                if (getContext().getResources().getBoolean(R.bool.is_tablet)) {
                    ab.setTitle(getString(R.string.ab_title_vehicle, mVehicle.getName()));
                }
            }

            // Update the tab pager view and tab controller
            int currItem = mViewPager.getCurrentItem();
            // On the first data the adapter is created and the saved tab restored, with 0 when
            // nothing was saved; later events hand the new vehicle to the existing adapter
            // instead.
            if (mViewPager.getAdapter() == null) {
                mViewPager.setAdapter(new VehiclePagerAdapter(getActivity(), getChildFragmentManager(), mVehicle));
                int startItem = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("last.vehicle.tab", 0);
                mViewPager.setCurrentItem(startItem, false);
                currItem = startItem;
            } else {
                ((VehiclePagerAdapter) mViewPager.getAdapter()).update(mVehicle);
            }

            // Re-selects the remembered position without animation after the adapter has changed.
            mViewPager.setCurrentItem(currItem, false);
            mSlidingTabLayout.setIconProvider(position -> null);
            // Tints each tab by the alert type matching its page key: vehicle 0, brakepadwear 7,
            // chamber 1, tpms 3, doorlock 5, fuel 6. Any other key returns 0, a fully transparent
            // colour, so the tab gets no tint. The lambda reads mVehicle each time it runs.
            mSlidingTabLayout.setBackgroundColorProvider(position -> {
                List<Alert> alerts = null;
                switch (VehiclePagerAdapter.generatePageKeys(mVehicle).get(position)) {
                    case "vehicle":
                        alerts = Common.getAlertsWithType(mVehicle.getVehicleAlerts(), 0);
                        break;
                    case "brakepadwear":
                        alerts = Common.getAlertsWithType(mVehicle.getVehicleAlerts(), 7);
                        break;
                    case "chamber":
                        alerts = Common.getAlertsWithType(mVehicle.getVehicleAlerts(), 1);
                        for (Iterator<Alert> iterator = alerts.iterator(); iterator.hasNext(); ) {
                            Alert alert = iterator.next();
                            // Chamber tabs keep only the alerts of their own chamber; the chamber
                            // index is the tab position minus one, e.g. tab 2 looks up chamber
                            // index 1.
                            if (alert.getChamber() != VehiclePagerAdapter.getChamberNumber(mVehicle, position - 1)) {
                                iterator.remove();
                            }
                        }
                        break;
                    case "tpms":
                        alerts = Common.getAlertsWithType(mVehicle.getVehicleAlerts(), 3);
                        break;
                    case "doorlock":
                        alerts = Common.getAlertsWithType(mVehicle.getVehicleAlerts(), 5);
                        break;
                    case "fuel":
                        alerts = Common.getAlertsWithType(mVehicle.getVehicleAlerts(), 6);
                        break;
                    default:
                        return 0;
                }


                // An empty or null alert list means no tint.
                if (alerts == null || alerts.size() == 0) {
                    return 0;
                } else {
                    // A critical alert picks content_alarm, otherwise content_warning is used; the
                    // colour is rebuilt with alpha 150 of 255, so the tab is partly see-through.
                    int color = getResources().getColor(Common.containsCricitalAlert(alerts) ? R.color.content_alarm : R.color.content_warning);
                    return Color.argb(150, Color.red(color), Color.green(color), Color.blue(color));
                }
            });
            // The tab view layout, the providers and the pager are passed to the tab layout again
            // on every update.
            mSlidingTabLayout.setCustomTabView(R.layout.tab_with_icon, R.id.title);
            mSlidingTabLayout.setViewPager(mViewPager);
            mSlidingTabLayout.setSelectedIndicatorColors(Color.parseColor("#5e5e5e"));
        } else {
            // Without a vehicle, only the spinner is shown.
            mProgressView.show();
            mContentView.setVisibility(View.GONE);
        }
    }
}
