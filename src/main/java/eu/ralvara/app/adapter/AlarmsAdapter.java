/*
 * Shows a list of alarms in a RecyclerView, one row per alarm, with date, 24-hour time and a
 * preview filled by AlarmHelper. Each row's styling depends on whether the alarm's state is
 * ALARM_STATE_ACK_SENT. The list arrives through updateAlarms, and until then the adapter reports
 * no rows. setSelectedAlarm stores the position of one alarm, matched by database id, and
 * onBindViewHolder highlights the row at that position. A tap on a row hands that row's alarm to
 * the listener given to the constructor.
 */
package eu.ralvara.app.adapter;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.AlarmHelper;
import eu.ralvara.common.model.Alarm;
import eu.ralvara.common.model.Alarms;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AlarmsAdapter extends RecyclerView.Adapter<AlarmsAdapter.ViewHolder> {

    /**
     * Set only by updateAlarms. It is null before the first call, which getItemCount treats as an
     * empty list.
     */
    private ArrayList<Alarm> mAlarmList;

    public interface OnAlarmClickListener {
        void onAlarmClicked(Alarm item);
    }
    private OnAlarmClickListener mOnAlarmClickListener;
    private FragmentActivity mActivity;
    /**
     * Position in mAlarmList of the highlighted row, or -1 for none. It is a position, not an id,
     * so it is resolved against whichever list is current when setSelectedAlarm runs.
     */
    private int mIdxSelectedAlarm = -1;

    /**
     * Prints day and month with trailing dots, so day 5 of month 3 becomes 05.03.
     */
    private final DateFormat mDateFormat = new SimpleDateFormat("dd.MM.", Locale.US);

    public AlarmsAdapter(FragmentActivity activity, OnAlarmClickListener onAlarmClickListener) {
        mActivity = activity;
        mOnAlarmClickListener = onAlarmClickListener;
    }

    /**
     * Scans the whole list comparing database ids. If several alarms share the id, the last one
     * wins; a null alarm or no match leaves -1. The new index shows up only when rows are bound
     * again.
     */
    public void setSelectedAlarm(Alarm alarm) {
        mIdxSelectedAlarm = -1;
        if(alarm != null) {
            int i = 0;
            for(Alarm a : mAlarmList) {
                if(alarm.getDbId().equals(a.getDbId())) {
                    mIdxSelectedAlarm = i;
                }
                i++;
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_alarmlist_entry, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Alarm alarm = mAlarmList.get(position);

        holder.mDateView.setText(mDateFormat.format(alarm.getTimestamp()));
        String timeString = new SimpleDateFormat("HH:mm", Locale.GERMANY).format(alarm.getTimestamp());
        holder.mTimeView.setText(timeString);
        AlarmHelper.setAlarmPreviewView(mActivity, holder.mTitleView, holder.mContentView, holder.mTypeIcon, alarm);

        // alarm has been checked
        if (alarm.getState() == Alarm.ALARM_STATE_ACK_SENT) {
            holder.mStatusBar.setBackgroundColor(mActivity.getResources().getColor(R.color.content_darkgrey));
            // Typeface.create with NORMAL drops bold carried over from a recycled row that showed
            // an unacknowledged alarm, and the else branch adds it back. Each branch sets bar
            // colour, title weight and icon, so a recycled row never keeps the previous alarm's
            // look.
            holder.mTitleView.setTypeface(Typeface.create(holder.mTitleView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            holder.mStateIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_alarm_new_checked));
        } else {
            holder.mStatusBar.setBackgroundColor(mActivity.getResources().getColor(R.color.content_alarm));
            holder.mTitleView.setTypeface(holder.mTitleView.getTypeface(), Typeface.BOLD);
            holder.mStateIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_alarm_new));
        }

        // Both cases set a background, so a recycled row does not keep the highlight.
        if(mIdxSelectedAlarm == position) {
            holder.itemView.setBackgroundColor(mActivity.getResources().getColor(R.color.highlight_selected_item));
        } else {
            holder.itemView.setBackgroundColor(mActivity.getResources().getColor(R.color.label_bg));
        }

        // The lambda captures this row's alarm, so the listener gets the alarm bound at that time
        // rather than one looked up by position on click.
        holder.itemView.setOnClickListener(view -> mOnAlarmClickListener.onAlarmClicked(alarm));
    }

    @Override
    public int getItemCount() {
        return mAlarmList != null ? mAlarmList.size() : 0;
    }

    /**
     * Keeps the list returned by alarms.getAlarms() and rebinds all rows. The selected position is
     * left as it was.
     */
    public void updateAlarms(Alarms alarms) {
        mAlarmList = alarms.getAlarms();
        notifyDataSetChanged();
    }

    /**
     * Holds the row's views, looked up once per inflated row so binding needs no findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView mTypeIcon;
        TextView mTitleView;
        TextView mContentView;
        TextView mDateView;
        TextView mTimeView;
        ImageView mStateIcon;
        View mStatusBar;
        TextView AssetName;

        public ViewHolder(View view) {
            super(view);
            mTypeIcon = view.findViewById((R.id.alarm_type_icon));
            mTitleView = view.findViewById(R.id.alarm_title);
            AssetName = view.findViewById(R.id.alarm_asset_name);
            mContentView = view.findViewById(R.id.alarm_message);
            mDateView = view.findViewById(R.id.timestamp_date);
            mTimeView = view.findViewById(R.id.timestamp_time);
            mStateIcon = view.findViewById(R.id.alarm_state_icon);
            mStatusBar = view.findViewById(R.id.state_bar);
        }
    }
}
