/*
 * Builds and shows the grid of dashboard action buttons for the current driver. generateActions
 * reads the driver from Application and its settings through ConfigHelper, then fills mActions
 * with Action entries in a fixed order. Each entry pairs a label and icon with a Runnable that
 * opens a dialog or fragment, sends a status message or starts a scan. onBindViewHolder turns each
 * Action into a card, and invalidate rebuilds the list whenever driver state has changed. The list
 * is padded to an even length with a disabled placeholder.
 */
package eu.ralvara.app.adapter;

import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.fragment.AlarmsFragment;
import eu.ralvara.app.fragment.CommunicationFragment;
import eu.ralvara.app.fragment.ConfirmDecoupleTrailerDialogFragment;
import eu.ralvara.app.fragment.DemoDecoupleDialogFragment;
import eu.ralvara.app.fragment.DriverTaskFragment;
import eu.ralvara.app.fragment.DrivingLicenceCheckFragment;
import eu.ralvara.app.fragment.DrivingTimeFragment;
import eu.ralvara.app.fragment.IGurtFragment;
import eu.ralvara.app.fragment.SelectTourDialogFragment;
import eu.ralvara.app.fragment.SelectTrailerDialogFragment;
import eu.ralvara.app.fragment.SelectVehicleDialogFragment;
import eu.ralvara.app.fragment.TailLiftFragment;
import eu.ralvara.app.fragment.TourFragment;
import eu.ralvara.app.fragment.TrailerFragment;
import eu.ralvara.app.fragment.VehicleCouplingFragment;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.app.helper.DrivingLicenceCheckHelper;
import eu.ralvara.app.helper.ScanHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Trailer;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter whose items are a snapshot of the driver state taken at the last call to
 * generateActions; the list does not follow later driver changes on its own.
 */
public class DashboardActionAdapter extends RecyclerView.Adapter<DashboardActionAdapter.ViewHolder> {

    private FragmentActivity mActivity;
    private List<Action> mActions;

    /**
     * The list is built right here, so Application must already hold a driver when the adapter is
     * created.
     */
    public DashboardActionAdapter(FragmentActivity activity) {
        this.mActivity = activity;

        generateActions();
    }


    @Override
    public DashboardActionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the item view itself; attaching here
        // would add it to the parent twice.
        View v = inflater.inflate(R.layout.item_dashboard_action, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position is within mActions, since getItemCount reports mActions.size().
        Action action = mActions.get(position);

        // A null title marks the padding placeholder added at the end of generateActions; any
        // other entry is drawn as an enabled button.
        if (action.title != null){
            holder.mTitleView.setText(action.title);
            holder.mIconView.setVisibility(View.VISIBLE);
            holder.mIconView.setImageResource(action.iconRes);
            // An Action with a null Runnable, which is what demo mode produces, still looks
            // enabled but gets no click listener, so tapping it does nothing.
            holder.itemView.setOnClickListener(action.action != null ? (v) -> action.action.run() : null);

            setCardViewAwareBackgroundColor(holder.mButtonView, mActivity.getResources().getColor(R.color.bg_level_2));
        }
        else{
            // Views are recycled, so the placeholder branch must clear the text, icon and
            // listener; otherwise it would show a previous item's content and respond to its taps.
            holder.mTitleView.setText("");
            holder.mIconView.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);

            setCardViewAwareBackgroundColor(holder.mButtonView, mActivity.getResources().getColor(R.color.bg_lvl_2_disabled));
        }
    }

    /**
     * Applies a background colour whether or not the button is a CardView; a CardView gets
     * setCardBackgroundColor so that its own card background is kept rather than replaced by a
     * flat colour.
     */
    private void setCardViewAwareBackgroundColor(View view, int color){
        if (view instanceof  CardView){
            ((CardView)view).setCardBackgroundColor(color);
        }
        else{
            view.setBackgroundColor(color);
        }
    }

    @Override
    public int getItemCount() {
        return mActions.size();
    }

    /**
     * Call this after the driver's vehicle, tour, trailer or tasks change; it rebuilds the whole
     * list and redraws every item, because entries may appear, disappear or move.
     */
    public void invalidate(){
        generateActions();
        notifyDataSetChanged();
    }


    /**
     * Adds each button only when its settings and the driver state allow it, so the order of the
     * blocks below is the order on screen.
     */
    private void generateActions(){
        // The driver is dereferenced without a null check, so it must be set before the adapter is
        // built or invalidated.
        Driver driver = Application.getInstance().getDriver();
        // A single ConfigHelper serves all checks, and the select-tour Runnable keeps it for a
        // repeated check at tap time.
        ConfigHelper helper = new ConfigHelper(driver);
        // In demo mode several actions get a null Runnable, so their buttons are shown but inert;
        // decoupling opens a demo dialog instead.
        boolean demoToggleEnabled = helper.isDemoToggleEnabled();

        // generate list of action-buttons
        mActions = new ArrayList<>();

        // Vehicle selection is offered only when no vehicle is active and the driver has at least
        // one vehicle to choose from.
        if (driver.getActualVehicle() == null && driver.getVehicles() != null && !driver.getVehicles().isEmpty()){
            mActions.add(
                    new Action(
                            mActivity.getString(R.string.select_vehicle),
                            R.drawable.ic_dashboard_select_vehicle,
                            demoToggleEnabled ? null : () -> SelectVehicleDialogFragment.newInstance(true).show(mActivity.getSupportFragmentManager(), "dialog-select-vehicle")
                    )
            );
        }

        // The scan action below runs through a ScanHelper fragment that has no view of its own.
        if(helper.scanWifiEnabledQuickLaunch()) {
            mActions.add(
                    new Action(
                            mActivity.getString(R.string.action_scan_wifi),
                            R.drawable.ic_dashboard_qr,
                            demoToggleEnabled ? null : () -> {
                                // The ScanHelper is looked up by tag so repeated taps reuse one
                                // instance instead of adding a new fragment each time.
                                ScanHelper scanHelper = (ScanHelper) mActivity.getSupportFragmentManager().findFragmentByTag("scan-helper");
                                if (scanHelper == null) {
                                    FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                                    scanHelper = new ScanHelper();
                                    // commit() runs later, but the local reference is used at once
                                    // below, so the scan request does not wait for the
                                    // transaction.
                                    ft.add(scanHelper, "scan-helper").commit();
                                }
                                // Requests a scan with the key "truckscan" and the activity as
                                // context.
                                scanHelper.requestScancode("truckscan", mActivity);
                            }
                    )
            );
        }

        // The button needs tours enabled, the tour-select button enabled, and a non-empty tour
        // list.
        if(helper.viewToursEnabled() && helper.viewTourSelectActBtnEnabled() && driver.getTours() != null && !driver.getTours().isEmpty()) {
            mActions.add(
                    new Action(
                            mActivity.getString(R.string.select_tour),
                            R.drawable.ic_drawer_tour,
                            () -> {
                                // The tour permission is checked again when tapped and shows a
                                // no-permission snackbar if it fails then, even though it passed
                                // when the list was built.
                                if(!helper.viewToursEnabled()) {
                                    Common.showIdemColoredSnackbar(mActivity.findViewById(R.id.container), mActivity.getResources().getString(R.string.toast_no_permission), Snackbar.LENGTH_SHORT);
                                    return;
                                }
                                SelectTourDialogFragment.newInstance().show(mActivity.getSupportFragmentManager(), "dialog-select-tour");
                            }
                    )
            );
        }

        if( helper.viewToursEnabled()
                && driver.getActualTour() != null
                && driver.getActualTour().getStatus() < 100
                && driver.getActualTour().getStartEarliest() != null
                && (System.currentTimeMillis() + (30 * 60 * 1000) > driver.getActualTour().getStartEarliest().getTime())
        ) {
        }

        // Matches an active tour whose status lies strictly between 100 and 300; statuses of
        // exactly 100 or 300 get no continue button.
        if( helper.viewToursEnabled()
                && driver.getActualTour() != null
                && driver.getActualTour().getStatus() > 100
                && driver.getActualTour().getStatus() < 300
        ) {
            // Continuing sends a status change message and then opens the tour screen.
            mActions.add(
                    new Action(
                            mActivity.getString(R.string.continue_tour),
                            R.drawable.ic_drawer_tour,
                            () -> {
                                // The message sets the tour's status to "100" and uses the tour's
                                // unique id as the action id; the tour is read from the driver
                                // when tapped, not when the list was built.
                                DriverAction action = new DriverAction();
                                action.setId(driver.getActualTour().getUniqueId());
                                action.setType(DriverAction.Type.CHANGE_OF_STATUS);
                                action.setValue1("Tour");
                                // The cast requires the adapter to be used inside a
                                // ServiceConnectedActivity.
                                action.setValue2("100");

                                ((ServiceConnectedActivity)mActivity).sendMessage(MessageHelper.createMessage(action));

                                // view tour
                                mActivity.getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.container, TourFragment.newInstance(driver.getActualTour().getUniqueId()), "tour")
                                        .addToBackStack("tour")
                                        .commit();
                            }
                    )
            );
        }

        // The view-tour button appears once the tour's earliest start time has passed, and it can
        // appear alongside the continue button.
        if( helper.viewToursEnabled()
                && driver.getActualTour() != null
                && driver.getActualTour().getStartEarliest() != null
                && System.currentTimeMillis() > driver.getActualTour().getStartEarliest().getTime()
        ) {
            // Replaces the main container with the tour screen and adds the step to the back
            // stack, so Back returns to the dashboard.
            mActions.add(
                    new Action(
                            mActivity.getString(R.string.view_tour),
                            R.drawable.ic_drawer_tour,
                            () -> {
                                // view tour
                                mActivity.getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.container, TourFragment.newInstance(driver.getActualTour().getUniqueId()), "tour")
                                        .addToBackStack("tour")
                                        .commit();
                            }
                    )
            );
        }

        // Navigation is offered only if it is enabled in the settings and a navigation app is
        // installed on the device.
        if(helper.showNaviActionButton()) {
            if (Common.isNaviInstalledOnDevice(mActivity)) {
                mActions.add(
                        new Action(
                                mActivity.getString(R.string.navdrawer_navigation),
                                R.drawable.ic_drawer_navigation,
                                () -> Common.launchNavigation(mActivity)
                        )
                );
            }
        }

        // Temperature-Monitoring
        Trailer actualTrailer = driver.getActualTrailer();
        // The temperature button and the trailer button below both open TrailerFragment with the
        // same trailer id, or null if there is no trailer; they differ only in the boolean, which
        // is true here and false there.
        if(helper.viewTempMonitorActBtnEnabled()) {
                mActions.add(
                        new Action(
                                mActivity.getString(R.string.label_tempmonitor),
                                R.drawable.ic_temperature_icon,
                                () -> mActivity.getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.container, TrailerFragment.newInstance(actualTrailer != null ? actualTrailer.getUniqueId() : null, true), "trailer")
                                        .addToBackStack("trailer")
                                        .commit()
                        )
                );
        }

        // if trailer has CouplingCtrl-Unit, the select/decouple buttons are hidden
        boolean trailerHasCouplingCtrlUnit = actualTrailer != null && actualTrailer.getUseCouplingCtrl();
        // A trailer with the id "automatic" and no coupling control unit counts as a placeholder;
        // it is treated like having no trailer, so selection stays available and decoupling is
        // hidden.
        boolean trailerHasPlaceholderInstall = !trailerHasCouplingCtrlUnit && actualTrailer != null && actualTrailer.getUniqueId() != null && actualTrailer.getUniqueId().equals("automatic");
        // actualTrailer is captured when the list is built, so a trailer change after that needs
        // invalidate to reach these buttons.
        if(helper.viewTrailerActBtnEnabled()) {
            mActions.add(
                    new Action(
                            mActivity.getString(R.string.navdrawer_trailer),
                            R.drawable.ic_drawer_trailer,
                            () -> mActivity.getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.container, TrailerFragment.newInstance(actualTrailer != null ? actualTrailer.getUniqueId() : null, false), "trailer")
                                    .addToBackStack("trailer")
                                    .commit()
                    )
            );
        }

        // Select and decouple are exclusive: with no trailer or a placeholder only select can
        // appear, and with a real trailer only decouple. A trailer with a coupling control unit
        // gets neither.
        if(helper.viewTrailerSelectBtnEnabled()) {
            if (!trailerHasCouplingCtrlUnit && (actualTrailer == null || trailerHasPlaceholderInstall)) {
                mActions.add(
                        new Action(
                                mActivity.getString(R.string.select_trailer),
                                R.drawable.ic_couple,
                                demoToggleEnabled ? null : () -> SelectTrailerDialogFragment.newInstance(false, true).show(mActivity.getSupportFragmentManager(), "dialog-select-trailer")
                        )
                );
            }
        }

        // Decoupling does not depend on a settings flag, unlike selection; it appears whenever a
        // real trailer without a coupling control unit is attached.
        if (!trailerHasCouplingCtrlUnit && actualTrailer != null){
            if (!trailerHasPlaceholderInstall) {
                mActions.add(
                        new Action(
                                mActivity.getString(R.string.decouple_trailer),
                                R.drawable.ic_decouple,
                                demoToggleEnabled ? () -> DemoDecoupleDialogFragment.newInstance().show(mActivity.getSupportFragmentManager(), "demo-decouple-trailer") : () -> ConfirmDecoupleTrailerDialogFragment.newInstance().show(mActivity.getSupportFragmentManager(), "confirm-decouple-trailer")
                        )
                );
            }

        }

        // Alarms need both the action-button setting and the alarms-view permission.
        if(helper.showAlarmsActionButton() && helper.viewAlarmsEnabled()) {
            // view alarms
            mActions.add(
                    new Action(
                            mActivity.getString(R.string.alarms_menu_label),
                            R.drawable.ic_drawer_alarms,
                            () -> AlarmsFragment.show(mActivity.getSupportFragmentManager())
                    )
            );
        }

        // Messaging needs both the action-button setting and enabled messaging.
        if(helper.showMessagesActionButton() && helper.isMessagingEnabled()) {
            // view messages
            mActions.add(
                    new Action(
                            mActivity.getString(R.string.navdrawer_messages),
                            R.drawable.ic_drawer_messages,
                            () -> CommunicationFragment.show(mActivity.getSupportFragmentManager(), PreferenceManager.getDefaultSharedPreferences(mActivity).getString("last.chat.partner.id", null))
                    )
            );
        }

        // add custom tasks
        if (driver.getTasks() != null){
            // Each driver task gets its own button; a task without an icon uses the damage-report
            // icon, and the Task object itself is passed to the fragment.
            for (Task task : driver.getTasks()){
                mActions.add(
                        new Action(
                                task.getName(),
                                task.getIconRes() != null ? task.getIconRes() : R.drawable.ic_drawer_damage_report,
                                () -> mActivity.getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.container, DriverTaskFragment.newInstance(task), "driver-task")
                                        .addToBackStack("driver-task")
                                        .commit()
                        )
                );
            }
        }

        // Every fragment-opening action uses the same tag for the transaction and its back-stack
        // entry.
        if(helper.viewIGurtEnabled()) {
            mActions.add(
                    new Action(
                            mActivity.getString(R.string.igurt_label),
                            R.drawable.ic_drawer_igurt,
                            () -> mActivity.getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.container, IGurtFragment.newInstance(), "igurt")
                                    .addToBackStack("igurt")
                                    .commit()
                    )
            );
        }

        // The tail lift screen uses the tag "ladebordwand" for both the fragment and its
        // back-stack entry.
        if(helper.viewTailLiftEnabled()) {
            mActions.add(
                    new Action(
                            mActivity.getString(R.string.tail_lift_title),
                            R.drawable.ic_drawer_tail_lift,
                            () -> mActivity.getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(R.id.container, TailLiftFragment.newInstance(), "ladebordwand")
                                    .addToBackStack("ladebordwand")
                                    .commit()
                    )

            );
        }

        // The label and icon of the licence-check button depend on the date of the next check.
        if (helper.isDriverLicenceCheckEnabled()){
            StringBuilder label = new StringBuilder();
            // The helper writes the button text into the StringBuilder passed to it and returns
            // the icon resource.
            int iconRes = DrivingLicenceCheckHelper.getDLCButtonIconAndText(driver.getDateNextDLCheck(), mActivity, label);

            mActions.add(
                    new Action(
                            label.toString(),
                            iconRes,
                            () -> DrivingLicenceCheckFragment.show(mActivity.getSupportFragmentManager())
                    )
            );
        }

        // Shown only when the driving-time setting is enabled.
        if(helper.isDrivingTimeSlEnabled()) {
            mActions.add(
                    new Action(
                            mActivity.getString(R.string.title_rlz),
                            R.drawable.ic_drawer_rlz,
                            () -> DrivingTimeFragment.show(mActivity.getSupportFragmentManager())
                    )
            );
        }

        // In demo mode this button is shown without an action, like the other demo-disabled
        // buttons.
        if (helper.isVehicleCouplingEnabled()){
            mActions.add(
                    new Action(
                            mActivity.getString(R.string.vehicle_coupling),
                            R.drawable.ic_drawer_coupling,
                            demoToggleEnabled ? null : () -> VehicleCouplingFragment.show(mActivity.getSupportFragmentManager())
                    )
            );
        }

        // pad the list to an even count with a disabled placeholder, so the grid has no gap
        if(mActions.size() % 2 != 0) mActions.add(new Action(null, 0, null));
    }

    /**
     * Caches the card, title and icon views of one item layout, so binding does not search the
     * view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public View mButtonView;
        public TextView mTitleView;
        public ImageView mIconView;

        public ViewHolder(View itemView) {
            super(itemView);

            // The title and icon use the platform ids text1 and icon, so the item layout must
            // declare those ids.
            mButtonView = itemView.findViewById(R.id.action_button);
            mTitleView = (TextView) itemView.findViewById(android.R.id.text1);
            mIconView = (ImageView) itemView.findViewById(android.R.id.icon);
        }
    }

    /**
     * One dashboard button: a null title turns it into the disabled placeholder, whose iconRes is
     * ignored, and a null action leaves the button shown but inert.
     */
    public static class Action{
        public String title;
        public int iconRes;
        public Runnable action;

        public Action(String title, int iconRes, Runnable action){
            this.title = title;
            this.iconRes = iconRes;
            this.action = action;
        }
    }
}
