/*
 * Shows the driver's event history as a dashboard list, optionally capped to a fixed number of
 * rows. The constructors and invalidate read the history from the application's current driver.
 * getItemCount and getItemViewType decide how many rows exist and whether the last one is an
 * overflow row, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it.
 * Event rows get a typed title, date and time, bold text and an icon for highlighted events, and a
 * click handler that opens the screen for that event type. The overflow row counts the highlighted
 * events it hides and opens the full recent events screen.
 */
package eu.ralvara.app.adapter;

import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.fragment.AlarmsFragment;
import eu.ralvara.app.fragment.CommunicationFragment;
import eu.ralvara.app.fragment.DrivingLicenceCheckFragment;
import eu.ralvara.app.fragment.NotificationsFragment;
import eu.ralvara.app.fragment.RecentEventsFragment;
import eu.ralvara.app.fragment.SelectTourDialogFragment;
import eu.ralvara.app.fragment.TrailerFragment;
import eu.ralvara.app.helper.Common;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.HistoryItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DashboardEventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    /**
     * Holds the views of one event row, looked up once so that binding does not search the layout
     * again.
     */
    public class EventViewHolder extends RecyclerView.ViewHolder {
        public TextView mDateView;
        public TextView mTimeView;
        public TextView mTitleView;
        public TextView mContentView;
        public ImageView mIconView;

        public EventViewHolder(View view) {
            super(view);
            mDateView = view.findViewById(R.id.timestamp_date);
            mTimeView = view.findViewById(R.id.timestamp_time);
            mTitleView = view.findViewById(android.R.id.text1);
            mContentView = view.findViewById(android.R.id.text2);
            mIconView = view.findViewById(android.R.id.icon);
        }
    }

    /**
     * Holds the views of the overflow row, which has only a content text and an icon;
     * onBindViewHolder never changes the icon.
     */
    public class OverflowViewHolder extends RecyclerView.ViewHolder {
        public TextView mContentView;
        public ImageView mIconView;

        public OverflowViewHolder(View view) {
            super(view);
            mContentView = view.findViewById(android.R.id.text2);
            mIconView = view.findViewById(android.R.id.icon);
        }
    }

    /**
     * Event list as returned by the driver and read again by invalidate; null makes the adapter
     * empty.
     */
    private ArrayList<HistoryItem> mRecentEvents;

    private FragmentActivity mActivity;

    /**
     * Row cap, where null means every event is shown. When the history is longer than the cap, the
     * last of the capped rows becomes the overflow row.
     */
    private Integer iNumItems2Show = null;

    /**
     * Fixed day.month and 24-hour patterns with a German locale, so the row format does not follow
     * the device locale.
     */
    private final DateFormat mDateFormat = new SimpleDateFormat("dd.MM.", Locale.GERMANY);
    private final DateFormat mTimeFormat = new SimpleDateFormat("HH:mm", Locale.GERMANY);

    /**
     * Loads the history right away, so getItemCount is correct before the first layout pass.
     */
    public DashboardEventsAdapter(FragmentActivity activity, Integer numItems2Show) {
        super();
        mActivity = activity;
        iNumItems2Show = numItems2Show;

        loadEvents();
    }
    public DashboardEventsAdapter(FragmentActivity activity) {
        super();
        mActivity = activity;
        iNumItems2Show = null;

        loadEvents();
    }

    /**
     * View type 0 inflates an event row and 1 the overflow row; getItemViewType returns only these
     * two values.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        View view;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dashboard_events, parent, false);
                holder = new EventViewHolder(view);
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dashboard_events_overflow, parent, false);
                holder = new OverflowViewHolder(view);
                break;
        }
        return holder;    }

    /**
     * Returns 1 only for the last capped position, and only when the history exceeds the cap.
     * Example: 10 events with a cap of 5 give positions 0 to 3 as events and position 4 as
     * overflow, while 5 events with a cap of 5 give five event rows.
     */
    @Override
    public int getItemViewType(int position) {
        if(mRecentEvents!=null && iNumItems2Show !=null) {
            if (mRecentEvents.size() > iNumItems2Show && position == iNumItems2Show -1) return 1;
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder == null) return;

        // Dispatches on the holder's view type, so the cast in each branch matches the holder that
        // onCreateViewHolder created for that type.
        switch (holder.getItemViewType()) {
            case 0:
                EventViewHolder eventHolder = (EventViewHolder) holder;
                // position indexes the history directly, which holds because event rows always
                // come before the overflow row.
                HistoryItem event = mRecentEvents.get(position);
                eventHolder.mDateView.setText(mDateFormat.format(event.getDateTime()));
                eventHolder.mTimeView.setText(mTimeFormat.format(event.getDateTime()));
                // Each of these types sets a localized label plus a colon as the title and the
                // event content as the text.
                if(event.getType()==HistoryItem.MESSAGE) {
                    eventHolder.mTitleView.setText(mActivity.getString(R.string.message) + ":");
                    eventHolder.mContentView.setText(event.getContent());
                } else if(event.getType()==HistoryItem.TOUR) {
                    eventHolder.mTitleView.setText(mActivity.getString(R.string.tour) + ":");
                    eventHolder.mContentView.setText(event.getContent());
                } else if(event.getType()==HistoryItem.JOB) {
                    eventHolder.mTitleView.setText(mActivity.getString(R.string.job) + ":");
                    eventHolder.mContentView.setText(event.getContent());
                } else if(event.getType()==HistoryItem.ALARM_UNKNOWN) {
                    eventHolder.mTitleView.setText(mActivity.getString(R.string.alarms_type_unknown) + ":");
                    eventHolder.mContentView.setText(event.getContent());
                } else if(event.getType()==HistoryItem.ALARM_COOLUNIT) {
                    eventHolder.mTitleView.setText(mActivity.getString(R.string.alarms_type_coolunit) + ":");
                    eventHolder.mContentView.setText(event.getContent());
                } else if(event.getType()==HistoryItem.ALARM_TEMPERATURE_APP) {
                    eventHolder.mTitleView.setText(mActivity.getString(R.string.alarms_type_temprange) + ":");
                    eventHolder.mContentView.setText(event.getContent());
                } else if(event.getType()==HistoryItem.SYSNOTE_UNKNOWN) {
                    eventHolder.mTitleView.setText(mActivity.getString(R.string.sysnote_type_unkown) + ":");
                    eventHolder.mContentView.setText(event.getContent());
                } else if(event.getType()==HistoryItem.SYSNOTE_DLC) {
                    eventHolder.mTitleView.setText(mActivity.getString(R.string.title_driving_licence_check) + ":");
                    eventHolder.mContentView.setText(event.getContent());
                } else if(event.getType()==HistoryItem.SYSNOTE_ORDERS) {
                    eventHolder.mTitleView.setText(mActivity.getString(R.string.sysnote_type_orders) + ":");
                    eventHolder.mContentView.setText(event.getContent());
                }  else if(event.getType()==HistoryItem.ALARM_IGURT) {
                    eventHolder.mTitleView.setText(mActivity.getString(R.string.igurt_alarm_type_label)+":");
                    eventHolder.mContentView.setText(event.getContent());
                } else if(event.getType()==HistoryItem.ALARM_TCC_TEXT) {
                    // ALARM_TCC_TEXT sets the resource as the title directly, without the colon the
                    // other types append.
                    eventHolder.mTitleView.setText(R.string.alarm_tcc_message);
                    eventHolder.mContentView.setText(event.getContent());
                } else if(event.getType() == HistoryItem.SYSNOTE_TEMPALARM){
                    eventHolder.mTitleView.setText(mActivity.getString(R.string.tccalarm_sysnote_title)+ ":");
                    eventHolder.mContentView.setText(event.getContent());
                }

                // Style and icon are set on every bind, in both directions, because a recycled row
                // may still carry a highlighted event's state; INVISIBLE keeps the icon's space so
                // rows stay aligned.
                eventHolder.mTitleView.setTypeface(Typeface.create(eventHolder.mTitleView.getTypeface(), event.isHighlight() ? Typeface.BOLD : Typeface.NORMAL));
                eventHolder.mIconView.setVisibility(event.isHighlight() ? View.VISIBLE : View.INVISIBLE);

                // JOB and TOUR share the tour dialog. The ALARM_ types share the alarms list, and
                // SYSNOTE_UNKNOWN and SYSNOTE_ORDERS share the notifications list. Apart from
                // MESSAGE and SYSNOTE_TEMPALARM, the target opens only when the driver's
                // configuration allows it; otherwise a no-permission snackbar is shown.
                if (event.getType() == HistoryItem.MESSAGE) {
                    eventHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the conversation with the partner id stored in default shared
                            // preferences under last.chat.partner.id, or with null when none was
                            // stored.
                            CommunicationFragment.show(mActivity.getSupportFragmentManager(), PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext()).getString("last.chat.partner.id", null));
                        }
                    });
                } else if(event.getType() == HistoryItem.TOUR || event.getType() == HistoryItem.JOB) {
                    eventHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Driver driver = Application.getInstance().getDriver();
                            // The permission is read from the driver at click time, not at bind
                            // time, so a configuration change takes effect without rebinding.
                            if (new ConfigHelper(driver).viewToursEnabled()) {
                                SelectTourDialogFragment dialog = SelectTourDialogFragment.newInstance();
                                dialog.show(mActivity.getSupportFragmentManager(), "dialog-select-tour");
                            } else {
                                Common.showIdemColoredSnackbar(mActivity.findViewById(R.id.container),mActivity.getResources().getString(R.string.toast_no_permission), Snackbar.LENGTH_SHORT);
                            }
                        }
                    });
                } else if(event.getType() == HistoryItem.ALARM_UNKNOWN || event.getType() == HistoryItem.ALARM_COOLUNIT || event.getType() == HistoryItem.ALARM_TEMPERATURE_APP || event.getType() == HistoryItem.ALARM_IGURT || event.getType() == HistoryItem.ALARM_TCC_TEXT) {
                    eventHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Driver driver = Application.getInstance().getDriver();
                            if (new ConfigHelper(driver).viewAlarmsEnabled()) {
                                AlarmsFragment.show(mActivity.getSupportFragmentManager());
                            } else {
                                Common.showIdemColoredSnackbar(mActivity.findViewById(R.id.container),mActivity.getResources().getString(R.string.toast_no_permission), Snackbar.LENGTH_SHORT);
                            }
                        }
                    });
                } else if(event.getType() == HistoryItem.SYSNOTE_TEMPALARM) {
                    eventHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Driver driver = Application.getInstance().getDriver();
                            // Clears the whole back stack before showing the trailer screen, so
                            // going back from it does not return to screens stacked earlier. An
                            // empty id is passed when the driver has no current trailer.
                            mActivity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.container, TrailerFragment.newInstance(driver.getActualTrailer()!=null?driver.getActualTrailer().getUniqueId():"", true), "trailer").addToBackStack("trailer").commit();
                        }
                    });
                } else if(event.getType() == HistoryItem.SYSNOTE_UNKNOWN || event.getType() == HistoryItem.SYSNOTE_ORDERS) {
                    eventHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Driver driver = Application.getInstance().getDriver();
                            if (new ConfigHelper(driver).viewSysNotificationsEnabled()) {
                                NotificationsFragment.show(mActivity.getSupportFragmentManager());
                            } else {
                                Common.showIdemColoredSnackbar(mActivity.findViewById(R.id.container),mActivity.getResources().getString(R.string.toast_no_permission), Snackbar.LENGTH_SHORT);
                            }
                        }
                    });
                } else if(event.getType() == HistoryItem.SYSNOTE_DLC) {
                    eventHolder.itemView.setOnClickListener( v -> {
                        Driver driver = Application.getInstance().getDriver();
                        // The driving licence check uses the same system notification permission
                        // as SYSNOTE_UNKNOWN and SYSNOTE_ORDERS.
                        if (new ConfigHelper(driver).viewSysNotificationsEnabled()) {
                            DrivingLicenceCheckFragment.show(mActivity.getSupportFragmentManager());
                        } else {
                            Common.showIdemColoredSnackbar(mActivity.findViewById(R.id.container),mActivity.getResources().getString(R.string.toast_no_permission), Snackbar.LENGTH_SHORT);
                        }
                    }  );
                }
                break;
            case 1:
                OverflowViewHolder overflowHolder =(OverflowViewHolder) holder;

                // Hidden items include the event whose slot the overflow row takes. Example: 10
                // events with a cap of 5 give 10 - 5 + 1 = 6 hidden items at indexes 4 to 9, which
                // the loop scans for highlights.
                int nHiddenItems = 0;
                int nHiddenHighlightedItems = 0;
                if(mRecentEvents!=null && iNumItems2Show !=null) {
                    nHiddenItems = mRecentEvents.size() - iNumItems2Show + 1;
                    if(nHiddenItems>0) {
                        for (int ii = iNumItems2Show -1; ii < mRecentEvents.size(); ii++) {
                            if(mRecentEvents.get(ii).isHighlight()) nHiddenHighlightedItems++;
                        }
                    }
                }
                // With no highlighted hidden events, the text is taken out of the layout with GONE
                // rather than left blank.
                if (nHiddenHighlightedItems > 0) {
                    overflowHolder.mContentView.setText(String.format("(%d %s)", nHiddenHighlightedItems, mActivity.getString(R.string.recent_events_new)));
                    overflowHolder.mContentView.setVisibility(View.VISIBLE);
                } else {
                    overflowHolder.mContentView.setVisibility(View.GONE);
                }
                // Otherwise the listener is cleared, so a reused row does not keep an earlier
                // click action.
                if (nHiddenItems > 0) {
                    overflowHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Replaces the main container with the full event list and adds the
                            // transaction to the back stack, so back undoes the replacement.
                            mActivity.getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.container, new RecentEventsFragment(), "recentEvents")
                                    .addToBackStack(null)
                                    .commit();
                        }
                    });
                } else {
                    overflowHolder.itemView.setOnClickListener(null);
                }
                break;
        }
    }

    /**
     * Caps the count at the row limit. When the history is shorter, every event gets a row and no
     * overflow row appears.
     */
    @Override
    public int getItemCount() {
        if(mRecentEvents==null) return 0;
        if(iNumItems2Show!=null && mRecentEvents.size()> iNumItems2Show) return iNumItems2Show;
        return mRecentEvents.size();
    }

    /**
     * Re-reads the history from the driver and redraws all rows. Nothing in this adapter watches
     * the list, so callers must use this after the history changes.
     */
    public void invalidate() {
        loadEvents();
        notifyDataSetChanged();
    }

    /**
     * Takes the list reference from the current driver, so a driver must be set on the application
     * before the adapter is built or invalidated.
     */
    private void loadEvents() {
        Driver driver = Application.getInstance().getDriver();
        mRecentEvents = driver.getEventHistory();

    }


}
