/*
 * Shows the details of one alarm and lets the driver acknowledge it, delete it, or do both in one
 * step, each after a confirmation dialog. The alarm list and the selected alarm come in through
 * the fragment arguments. Each confirmed action is sent as a DriverAction message through the
 * hosting ServiceConnectedActivity. An AlarmsEvent replaces the list, finds the selected alarm
 * again by its database id and redraws. updateUI decides which panel and buttons appear from the
 * selection, the driver's config and the alarm state. Link callbacks open trailer or iGurt
 * fragments in the main container, and onResume casts the host to MainActivity.
 */
package eu.ralvara.app.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.adapter.AlarmDetailAdapter;
import eu.ralvara.app.event.AlarmsEvent;
import eu.ralvara.app.event.DriverUpdatedEvent;
import eu.ralvara.app.helper.AlarmHelper;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Alarm;
import eu.ralvara.common.model.Alarms;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.DriverAction;
import eu.ralvara.common.model.TccAlarm;

public class AlarmFragment extends EventBusFragment {
    private TextView mSelectAlarmHint;
    private TextView mTimestamp;
    /**
     * Holds the alarm header and detail views; updateUI shows it only while an alarm is selected.
     */
    public View mContentView;
    private Button mSendAckButtonView;
    private Button mDeleteButtonView;
    private Button mSendAckAndDeleteButtonView;
    /**
     * Root of the inflated layout, which AlarmHelper fills with the header and detail views of the
     * selected alarm.
     */
    private View mAlarmView = null;

    /**
     * Current list, used only to tell apart "no alarms at all" (hint hidden) from "alarms but none
     * selected" (hint shown).
     */
    private Alarms mAlarms;
    private Alarm mSelectedAlarm;

    /**
     * Either argument may be null; AlarmsFragment passes null for both to get an empty detail
     * pane, and updateUI then hides both the hint and the content.
     */
    public static AlarmFragment newInstance(Alarms alarms, Alarm alarm) {
        AlarmFragment fragment = new AlarmFragment();
        Bundle args = new Bundle();
        args.putSerializable("alarms", alarms);
        args.putSerializable("alarm", alarm);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // getArguments() is dereferenced directly, so the fragment must be created through
        // newInstance.
        mAlarms = (Alarms) getArguments().getSerializable("alarms");
        mSelectedAlarm = (Alarm) getArguments().getSerializable("alarm");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mAlarmView = inflater.inflate(R.layout.fragment_alarm, container, false);

        mSelectAlarmHint = (TextView)mAlarmView.findViewById(R.id.select_alarm_hint);
        mTimestamp = (TextView) mAlarmView.findViewById(R.id.timestamp_header);

        mContentView = mAlarmView.findViewById(R.id.content);

        mSendAckButtonView = (Button) mAlarmView.findViewById(R.id.alarm_send_ack);
        mSendAckButtonView.setOnClickListener(v -> onSendAckClick());

        mDeleteButtonView = (Button) mAlarmView.findViewById(R.id.alarm_delete);
        mDeleteButtonView.setOnClickListener(v -> onDeleteClick());

        mSendAckAndDeleteButtonView = (Button) mAlarmView.findViewById(R.id.alarm_send_ack_and_delete);
        mSendAckAndDeleteButtonView.setOnClickListener(v -> onSendAckAndDeleteClick());
        // Hidden until updateUI has read the driver's config, which decides whether this combined
        // button or the two separate buttons are shown.
        mSendAckAndDeleteButtonView.setVisibility(View.GONE);

        return mAlarmView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView, because updateUI uses every view field set there.
        updateUI();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
    }

    // opens the trailer view matching the given TCC alarm type
    public void onLinkTccAlarmClick(TccAlarm.tccAlarmType alarmType) {
        // open the trailer detail view
        Integer id = 0;
        // TEMPERATURE and COOL_UNIT map to view 8, EBS to 1, TPMS to 4 and BPW to 5; any other
        // type keeps 0.
        if(alarmType == TccAlarm.tccAlarmType.TEMPERATURE || alarmType == TccAlarm.tccAlarmType.COOL_UNIT)
            id = 8;
        else if(alarmType == TccAlarm.tccAlarmType.EBS)
            id = 1;
        else if(alarmType == TccAlarm.tccAlarmType.TPMS)
            id = 4;
        else if(alarmType == TccAlarm.tccAlarmType.BPW)
            id = 5;
        // An id of 0 means the type has no trailer view, so the click does nothing.
        if(id > 0) {
            Driver driver = Application.getInstance().getDriver();
            // The flag is written only for view 8 with a known driver; it becomes true when
            // trailers are disabled in the config. In every other case it stays false, as
            // TrailerFragment.newInstance clears it after each use.
            if(id==8 && driver != null)
                TrailerFragment.mOpenedFromMenu = !new ConfigHelper(driver).trailersEnabled();
            // The trailer's unique id falls back to "" when there is no driver or no current
            // trailer; the back stack entry lets Back return to this alarm.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container,
                    TrailerFragment.newInstance(driver != null && driver.getActualTrailer() != null ? driver.getActualTrailer().getUniqueId() : "", id)).addToBackStack("trailer").commit();
        }
    }

    /**
     * This always opens view 8. Unlike onLinkTccAlarmClick, it does not set
     * TrailerFragment.mOpenedFromMenu.
     */
    public void onLinkTemperatureClick() {
        Driver driver = Application.getInstance().getDriver();
        // Uses the same "" fallback for a missing driver or trailer as onLinkTccAlarmClick.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container,
                TrailerFragment.newInstance(driver != null && driver.getActualTrailer() != null ? driver.getActualTrailer().getUniqueId() : "", 8)).addToBackStack("trailer").commit();
    }

    /**
     * Pushed under the back stack name "trailer", like the trailer links, so Back returns to the
     * alarm.
     */
    public void onLinkIGurtClick() {
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container,
                IGurtFragment.newInstance()).addToBackStack("trailer").commit();
    }

    /**
     * With no alarm selected, no dialog is shown and nothing is sent.
     */
    public void onSendAckClick() {
        if (mSelectedAlarm != null) {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.alarms_ack_confirm)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // mSelectedAlarm is read when the user confirms, not when the dialog
                            // opened. An AlarmsEvent in between may have replaced it with a
                            // refreshed instance or cleared it.
                            if (mSelectedAlarm == null) {
                                return;
                            }
                            // Each alarm request carries the alarm's database id, the operation in
                            // value1 and, for the ack operations, the target state "AckSent" in
                            // value2.
                            DriverAction req = new DriverAction();
                            req.setType(DriverAction.Type.ALARM_REQ);
                            req.setId(mSelectedAlarm.getDbId());
                            req.setValue1("setState");
                            req.setValue2("AckSent");

                            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(req));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Acknowledges and deletes in one request; updateUI shows this button instead of the separate
     * pair when the 1-click config flag is set.
     */
    public void onSendAckAndDeleteClick() {
        if (mSelectedAlarm != null) {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.alarms_confirm_and_delete)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (mSelectedAlarm == null) {
                                return;
                            }
                            DriverAction req = new DriverAction();
                            req.setType(DriverAction.Type.ALARM_REQ);
                            req.setId(mSelectedAlarm.getDbId());
                            req.setValue1("setStateAndDelete");
                            req.setValue2("AckSent");

                            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(req));

                            // On a phone this fragment fills the main container on its own, so
                            // Back returns to the list. On a tablet it is a child pane beside the
                            // list in AlarmsFragment, so it stays in place.
                            if (!(getResources().getBoolean(R.bool.is_tablet))) {
                                getActivity().onBackPressed();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Sends only value1 "delete", with no target state.
     */
    public void onDeleteClick() {
        if (mSelectedAlarm != null) {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.alarms_delete_confirm)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (mSelectedAlarm == null) {
                                return;
                            }
                            DriverAction req = new DriverAction();
                            req.setType(DriverAction.Type.ALARM_REQ);
                            req.setId(mSelectedAlarm.getDbId());
                            req.setValue1("delete");

                            ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(req));

                            // Same phone-only return to the list as after ack-and-delete.
                            if (!(getResources().getBoolean(R.bool.is_tablet))) {
                                getActivity().onBackPressed();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }
    }

    public void onEventMainThread(DriverUpdatedEvent e) {
        Application.getInstance().getDriver();
    }

    /**
     * The event carries new Alarm instances, so the selection is looked up again by database id
     * instead of keeping the old object.
     */
    public void onEventMainThread(AlarmsEvent e) {
        mAlarms = e.getAlarms();

        // update the selected alarm
        Alarm tmpAlarmSelected = mSelectedAlarm;
        if (tmpAlarmSelected != null) {
            String id = tmpAlarmSelected.getDbId();
            // The selection is cleared first, so an empty id or an id missing from the new list,
            // for example an alarm just deleted, leaves nothing selected. With list [B, C] and "A"
            // selected, mSelectedAlarm becomes null and updateUI shows the hint.
            mSelectedAlarm = null;
            if (!StringUtils.isEmpty(id) && mAlarms != null && mAlarms.getAlarms() != null) {
                for (Alarm alarm : mAlarms.getAlarms()) {
                    if (id.equals(alarm.getDbId())) {
                        mSelectedAlarm = alarm;
                        break;
                    }
                }
            }

            // When nothing was selected before the event, only mAlarms changes and the view is not
            // redrawn here.
            updateUI();
        }
    }

    /**
     * Chooses one of three states: no alarms (hint and content hidden), alarms but no selection
     * (hint only), or a selected alarm (content and action buttons).
     */
    private void updateUI() {
        if (mSelectedAlarm == null) {
            if (mAlarms == null || mAlarms.getAlarms() == null || mAlarms.getAlarms().size() == 0) {
                mSelectAlarmHint.setVisibility(View.GONE);
                mContentView.setVisibility(View.GONE);
            } else {
                mSelectAlarmHint.setVisibility(View.VISIBLE);
                mContentView.setVisibility(View.GONE);
            }
            // Without a selection, the ack and delete buttons are disabled so their dialogs cannot
            // open.
            mSendAckButtonView.setEnabled(false);
            mDeleteButtonView.setEnabled(false);
        } else {
            mSelectAlarmHint.setVisibility(View.GONE);
            mContentView.setVisibility(View.VISIBLE);

            AlarmHelper.setAlarmHeaderView(getContext(), mAlarmView, mSelectedAlarm);

            Driver driver = Application.getInstance().getDriver();
            // With no driver, the buttons keep whatever visibility they already had.
            if (driver != null) {
                if (new ConfigHelper(driver).isEnabled1ClickAckAndDeleteAlarmMsgs()) {
                    // INVISIBLE rather than GONE keeps the delete button's space in the layout.
                    mDeleteButtonView.setVisibility(View.INVISIBLE);
                    mSendAckButtonView.setVisibility(View.GONE);
                    mSendAckAndDeleteButtonView.setVisibility(View.VISIBLE);
                } else {
                    mDeleteButtonView.setVisibility(View.VISIBLE);
                    mSendAckButtonView.setVisibility(View.VISIBLE);
                    mSendAckAndDeleteButtonView.setVisibility(View.GONE);
                }
            }

            // Cool unit and temperature alarms link to the trailer temperature view, iGurt alarms
            // to the iGurt view, and TCC alarms to the view for each TCC type. Other types get no
            // detail view set here.
            if(mSelectedAlarm.getType() == Alarm.ALARM_TYPE_COOLUNIT || mSelectedAlarm.getType() == Alarm.ALARM_TYPE_TEMPERATURE_APP) {
                // temperature alarm
                AlarmHelper.setAlarmDetailView(getContext(), mAlarmView, mSelectedAlarm, v -> onLinkTemperatureClick(), null);
            } else if(mSelectedAlarm.getType() == Alarm.ALARM_TYPE_IGURT) {
                // igurt alarm
                AlarmHelper.setAlarmDetailView(getContext(), mAlarmView, mSelectedAlarm, v -> onLinkIGurtClick(), null);
            } else if(mSelectedAlarm.getType() == Alarm.ALARM_TYPE_TCC_TEXT) {
                // TCC alarm
                AlarmHelper.setAlarmDetailView(getContext(), mAlarmView, mSelectedAlarm, null, new AlarmDetailAdapter.OnLinkButtonClickedListener() {
                    @Override
                    public void onLinkButtonClicked(TccAlarm.tccAlarmType alarmType) {
                        onLinkTccAlarmClick(alarmType);
                    }
                });
            }

            // Acknowledging is allowed only until the ack is sent, and deleting only after. The
            // two are never enabled together.
            mSendAckButtonView.setEnabled(mSelectedAlarm.getState() != Alarm.ALARM_STATE_ACK_SENT);
            mDeleteButtonView.setEnabled(mSelectedAlarm.getState() == Alarm.ALARM_STATE_ACK_SENT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public interface OnLinkClickedListener {
        void onLinkClicked(TccAlarm.tccAlarmType alarmType);
    }
}
