/*
 * Builds the driver task menu. onCreateView inflates the layout, stores its views in public fields
 * and then sets up the driving licence check button, so those fields must be assigned before
 * createUIDrivingLicenceCheck runs. onViewCreated lays the list out as a single vertical column
 * and attaches a fresh task adapter only when the application holds a driver. onResume hides the
 * drawer indicator and adjusts the action bar each time the screen comes back.
 */
package eu.ralvara.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.adapter.DriverTaskAdapter;
import eu.ralvara.app.adapter.GridSpacingItemDecoration;
import eu.ralvara.app.event.TrailerSelectedEvent;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.app.helper.DrivingLicenceCheckHelper;
import eu.ralvara.common.model.Driver;

public class DriverTasksFragment extends EventBusFragment {

    public RecyclerView mRecyclerView;

    public LinearLayout mDrivingLicenceCheckButton;

    public ImageView mDrivingLicenceCheckIcon;

    public TextView mDrivingLicenceCheckTitle;

    public ContentLoadingProgressBar mProgressView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_driver_task_menu, container, false);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.task_list);
        mDrivingLicenceCheckButton = (LinearLayout) v.findViewById(R.id.button_driving_licence_check);
        mDrivingLicenceCheckIcon = (ImageView) v.findViewById(R.id.icon);
        mDrivingLicenceCheckTitle = (TextView) v.findViewById(R.id.title_driving_licence_check);
        createUIDrivingLicenceCheck();
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // One span with vertical orientation gives a plain one-column list.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false));
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(1, 4, false));
        // Nested scrolling is off, so an enclosing scrolling parent moves the list as a whole.
        mRecyclerView.setNestedScrollingEnabled(false);

        Driver driver = Application.getInstance().getDriver();
        if (driver != null) {
            bindDriver(driver, new ConfigHelper(driver));
        }
    }

    public static DriverTasksFragment newInstance() {
        return new DriverTasksFragment();
    }

    private void bindDriver(Driver driver, ConfigHelper cfg) {
        mRecyclerView.setAdapter(new DriverTaskAdapter(getActivity()));
        ((DriverTaskAdapter) mRecyclerView.getAdapter()).invalidate();
        mRecyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // The title is set only on tablets. On other devices the action bar keeps whatever
            // title it already shows.
            if (getContext().getResources().getBoolean(R.bool.is_tablet)) {
                actionBar.setTitle(R.string.ab_title_driver_tasks);
            }
            actionBar.setDisplayUseLogoEnabled(false);
        }
    }

    /**
     * The body is empty, so a trailer selection changes nothing on this screen.
     */
    public void onEventMainThread(@SuppressWarnings("UnusedParameters") TrailerSelectedEvent trailerSelectedEvent) {
    }

    /**
     * The button is shown only when the driver's configuration enables the licence check.
     * Otherwise it is set to GONE and takes no space in the layout.
     */
    private void createUIDrivingLicenceCheck() {
        Driver driver = Application.getInstance().getDriver();
        ConfigHelper cfg = new ConfigHelper(driver);
        if (cfg.isDriverLicenceCheckEnabled()) {
            StringBuilder title = new StringBuilder();

            // The helper returns the drawable id and fills the passed builder with the label,
            // which is read back two lines below. Both come from the driver's next check date.
            int iconId = DrivingLicenceCheckHelper.getDLCButtonIconAndText(driver.getDateNextDLCheck(),
                    getActivity(),
                    title);
            mDrivingLicenceCheckIcon.setImageDrawable(getResources().getDrawable(iconId));
            mDrivingLicenceCheckTitle.setText(title.toString());

            mDrivingLicenceCheckButton.setVisibility(View.VISIBLE);

            // Tapping opens the check screen through its show method, which returns early if that
            // screen is already visible.
            mDrivingLicenceCheckButton.setOnClickListener(v -> DrivingLicenceCheckFragment.show(getFragmentManager()));
        } else {
            mDrivingLicenceCheckButton.setVisibility(View.GONE);
        }
    }
}
