/*
 * Lists the driver's alarms and opens the details of a tapped alarm in an AlarmFragment. The
 * layout decides the mode: when it contains the selected_alarm pane (tablet), the detail is a
 * child fragment in that pane; otherwise (phone) it replaces the main container. On resume and on
 * each NewAlarmEvent, the fragment requests the full list from the service. An AlarmsEvent then
 * stores the list, and updateUI refreshes the adapter, the no-data text and the delete-all button,
 * and on tablets rebuilds the detail pane.
 */
package eu.ralvara.app.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.AlarmsAdapter;
import eu.ralvara.app.event.AlarmsEvent;
import eu.ralvara.app.event.NewAlarmEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Alarm;
import eu.ralvara.common.model.Alarms;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.RequestData;

public class AlarmsFragment extends EventBusFragment {
    private RecyclerView mAlarmsRecyclerView;
    public View mSelectedAlarmView;
    private View mAlarmsListMenuView;
    private TextView mNoDataTextView;
    private Button mButtonDeleteAllAlarms;
    private AlarmsAdapter mAlarmsAdapter;

    private Alarms mAlarms;
    private Alarm mSelectedAlarm;

    /**
     * Does nothing while the alarms screen is already visible. Otherwise it pops back through the
     * newest "alarms" entry and everything above it before adding a fresh one, so repeated calls
     * do not pile up copies on the back stack.
     */
    public static void show(FragmentManager fm) {
        Fragment fragment = fm.findFragmentByTag("alarms");
        if (fragment == null || !fragment.isVisible()) {
            // drop earlier alarms entries from the back stack
            fm.popBackStack("alarms", FragmentManager.POP_BACK_STACK_INCLUSIVE);

            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.container, AlarmsFragment.newInstance(), "alarms");
            fragmentTransaction.addToBackStack("alarms");
            fragmentTransaction.commit();
        }
    }

    private static AlarmsFragment newInstance() {
        AlarmsFragment fragment = new AlarmsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Options menu participation is requested in the constructor, since the fragment has no
     * onCreate.
     */
    public AlarmsFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarms, container, false);

        mAlarmsRecyclerView = (RecyclerView)view.findViewById(R.id.alarms_list);
        // Null on phone layouts; this field switches all tablet/phone behaviour in the fragment.
        mSelectedAlarmView = view.findViewById(R.id.selected_alarm);
        mAlarmsListMenuView = view.findViewById(R.id.alarmlist_menu);
        // These lookups may return null for layout variants that lack the view, which is why
        // updateUI checks each one.
        mNoDataTextView = (TextView)view.findViewById(R.id.noData);
        mButtonDeleteAllAlarms = (Button)view.findViewById(R.id.delete);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAlarmsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // On tablets the selection is remembered and highlighted. On phones it is not stored, and
        // the detail is pushed onto the back stack under "alarm".
        mAlarmsAdapter = new AlarmsAdapter(getActivity(), selectedAlarm -> {
            if (mSelectedAlarmView != null) {
                // tablet
                mSelectedAlarm = selectedAlarm;
                if (mSelectedAlarm != null) {
                    // The child receives the current list together with the alarm, so it can tell
                    // "no alarms" apart from "none selected".
                    getChildFragmentManager().beginTransaction().replace(R.id.selected_alarm, AlarmFragment.newInstance(mAlarms, mSelectedAlarm), "alarm").commit();

                    mAlarmsAdapter.setSelectedAlarm(mSelectedAlarm);
                    // Forces a full rebind so that the highlight moves to the new row.
                    mAlarmsRecyclerView.getAdapter().notifyDataSetChanged();
                }
            } else {
                // smartphone
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, AlarmFragment.newInstance(mAlarms, selectedAlarm), "alarm").addToBackStack("alarm").commit();
            }
        });
        mAlarmsRecyclerView.setAdapter(mAlarmsAdapter);
        if (mSelectedAlarmView != null) {
            // Starts the tablet pane empty; with both arguments null, AlarmFragment hides its hint
            // and content.
            getChildFragmentManager().beginTransaction().replace(R.id.selected_alarm, AlarmFragment.newInstance(null, null), "alarm").commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
        Common.updateActionbarTitle(getActivity(), R.string.alarms_title_label);

        // make sure we're up to date
        ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.ALARMS, Application.getInstance().getDriver().getUniqueId())), message -> {}, 30000L);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void onEventMainThread(AlarmsEvent event) {
        mAlarms = event.getAlarms();
        updateUI();
    }

    /**
     * A new alarm triggers a request for the whole list rather than inserting the single alarm.
     */
    public void onEventMainThread(NewAlarmEvent e) {
        // make sure we're up to date
        ((ServiceConnectedActivity)getActivity()).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.ALARMS, Application.getInstance().getDriver().getUniqueId())), message -> {}, 30000L);
    }

    private void updateUI() {
        // On an empty or missing list, the method returns early, so the adapter keeps its previous
        // items behind the hidden list and the tablet pane is not rebuilt.
        if (mAlarms == null || mAlarms.getAlarms() == null || mAlarms.getAlarms().size() == 0) {
            if(mNoDataTextView != null && mAlarmsRecyclerView !=null) {
                mNoDataTextView.setVisibility(View.VISIBLE);
                mAlarmsRecyclerView.setVisibility(View.GONE);
            }
            if (mButtonDeleteAllAlarms != null) {
                mButtonDeleteAllAlarms.setVisibility(View.GONE);
            }
            return;
        }else if (mNoDataTextView != null && mAlarmsRecyclerView != null){
            mNoDataTextView.setVisibility(View.GONE);
            mAlarmsRecyclerView.setVisibility(View.VISIBLE);
        }

        checkAndUpdateDeleteAllAlarmsButtonVisibility();

        if (mAlarmsAdapter != null) {
            mAlarmsAdapter.updateAlarms(mAlarms);
        }

        // Tablet only: the selection is found again by database id, because the event carries new
        // Alarm instances. If the id is gone, the selection becomes null and the highlight is
        // cleared.
        if (mSelectedAlarmView != null) {
            // update the selected alarm
            Alarm tmpAlarmSelected = mSelectedAlarm;
            if (tmpAlarmSelected != null) {
                String id = tmpAlarmSelected.getDbId();
                mSelectedAlarm = null;
                if (!StringUtils.isEmpty(id) && mAlarms != null && mAlarms.getAlarms() != null) {
                    for (Alarm alarm : mAlarms.getAlarms()) {
                        if (id.equals(alarm.getDbId())) {
                            mSelectedAlarm = alarm;
                            break;
                        }
                    }
                }
                mAlarmsAdapter.setSelectedAlarm(mSelectedAlarm);
            }

            // The detail pane is replaced on every update, even with no selection, so the child
            // always starts from the newest list.
            getChildFragmentManager().beginTransaction().replace(R.id.selected_alarm, AlarmFragment.newInstance(mAlarms, mSelectedAlarm), "alarm").commit();
        }
    }

    /**
     * Shows the button only when the driver's config allows deleting all alarms and the list is
     * not empty. The click listener is attached again on each call.
     */
    private void checkAndUpdateDeleteAllAlarmsButtonVisibility() {
        if (mButtonDeleteAllAlarms != null) {
            Driver driver = Application.getInstance().getDriver();
            ConfigHelper configHelper = new ConfigHelper(driver);
            if (!configHelper.allowDeleteAllAlarms()) {
                mButtonDeleteAllAlarms.setVisibility(View.GONE);
                return;
            }
            if (mAlarms == null || mAlarms.getAlarms() == null || mAlarms.getAlarms().size() <= 0) {
                mButtonDeleteAllAlarms.setVisibility(View.GONE);
            } else {
                mButtonDeleteAllAlarms.setVisibility(View.VISIBLE);
                mButtonDeleteAllAlarms.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(getContext())
                                .setMessage(R.string.alarms_delete_all_confirm)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The button is hidden right away on confirmation; it
                                        // reappears on a later update if alarms remain.
                                        mButtonDeleteAllAlarms.setVisibility(View.GONE);
                                        DriverAction req = new DriverAction();
                                        req.setType(DriverAction.Type.ALARM_REQ);
                                        // Carries no alarm id, only value1 "deleteAll".
                                        req.setValue1("deleteAll");
                                        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(req));
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null)
                                .show();
                    }
                });

            }
        }
    }
}
