/*
 * Shows a tour's stops, and optionally its tasks, as one RecyclerView list that begins with an
 * empty spacer row of fixed height. The constructor sorts the tour's stops and then builds a
 * single merged list of stops and tasks ordered by sort order. Every position-based method
 * subtracts one from the position to skip the spacer before reading that list. Stop rows are
 * filled directly from TourStop fields and report taps to an OnStopClickListener, while task rows
 * are handed to a TaskViewHolder. When the tour has no stop list, the merged list is null and the
 * adapter reports zero rows, so no other method runs.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.common.helper.Common;
import eu.ralvara.common.model.Task;
import eu.ralvara.common.model.Tour;
import eu.ralvara.common.model.TourStop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TourStopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Define view types
    private static final int VIEW_TYPE_HEADER = 0;
    /**
     * Row types returned by getItemViewType and switched on in onCreateViewHolder; header is
     * always position 0, stops and tasks follow in merged order.
     */
    private static final int VIEW_TYPE_STOP = 1;
    private static final int VIEW_TYPE_TASK = 2;

    /**
     * Null only when the tour had no stop list; in that case getItemCount returns 0, so bind and
     * lookup code never dereference it.
     */
    private final Tour mTour;
    private OnStopClickListener mOnStopClickListener;
    private int mHeaderHeight;
    private boolean mOnlyShowActiveStops;

    /**
     * Mixed TourStop and Task objects; list index i is shown at adapter position i + 1 because of
     * the spacer row.
     */
    private final List<Object> mCombinedList;

    public TourStopAdapter(Tour tour, OnStopClickListener onStopClickListener, int headerHeight, boolean onlyShowActiveStops) {
        // The tour itself must be non-null; only its stop list may be missing.
        if(tour.getStops() != null) {
            mTour = tour;
            // sort stops ascending with SortOrder
            Collections.sort(mTour.getStops(), (tourStop, otherStop) -> Integer.valueOf(tourStop.getSortOrder() == null ? 0 : tourStop.getSortOrder()).compareTo(otherStop.getSortOrder() != null ? otherStop.getSortOrder() : 0));
            mOnStopClickListener = onStopClickListener;
            mHeaderHeight = headerHeight;
            mOnlyShowActiveStops = onlyShowActiveStops;
            // combine stops and tasks and sort by SortOrder, once
            mCombinedList = generateCombinedItemList();
        } else {
            mTour = null;
            mCombinedList = null;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: position 0 is the spacer, and position 3 reads mCombinedList index 2.
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        } else {
            // Anything in the merged list that is not a TourStop is treated as a Task.
            if ( mCombinedList.get(position -1 ) instanceof TourStop) {
                return VIEW_TYPE_STOP;
            } else {
                return VIEW_TYPE_TASK;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            // The spacer is a bare View with no content; its height mHeaderHeight is in pixels, as
            // LayoutParams expects.
            View view = new View(parent.getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight));
            return new HeaderViewHolder(view);
        } else if (viewType == VIEW_TYPE_STOP) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tour_stop, parent, false);
            return new StopViewHolder(view);
        } else if (viewType == VIEW_TYPE_TASK){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task, parent, false);
            return new TaskViewHolderRV(view);
        }
        // Reached only for an unknown view type, which getItemViewType never returns.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Header holders match neither branch, so the spacer gets no binding.
        if ( viewHolder instanceof StopViewHolder ) {
            TourStop stop = (TourStop) mCombinedList.get(position - 1);
            final StopViewHolder holder = (StopViewHolder) viewHolder;
            if (stop != null) {
                holder.titleView.setText(stop.getItemNo());
                holder.nameView.setText(stop.getName());
                holder.locationView.setText(StringUtils.formatAddress2(stop.getCountry(), stop.getPostcode(), stop.getCity(), stop.getStreet()));
                // findViewById returns null when the layout lacks the id, so these optional views
                // are checked before use and hidden when their value is empty.
                if ( holder.timePlannedInfoTextView != null ) {
                    if ( !StringUtils.isEmpty(stop.getTimePlannedInfoText()) ) {
                        holder.timePlannedInfoTextView.setVisibility(View.VISIBLE);
                        holder.timePlannedInfoTextView.setText(stop.getTimePlannedInfoText());
                    } else {
                        holder.timePlannedInfoTextView.setVisibility(View.GONE);
                    }
                }
                holder.stopTypeView.setText(stop.getStopType());
                if (holder.stopSubTypeView != null) {
                    if (stop.getStopSubType() != null) {
                        holder.stopSubTypeView.setVisibility(View.VISIBLE);
                        holder.stopSubTypeView.setText(stop.getStopSubType());
                    } else {
                        holder.stopSubTypeView.setVisibility(View.GONE);
                    }
                }
                if (holder.mPriorityIconView != null) {
                    // A resource id of 0 means the stop has no icon, and the view is hidden
                    // instead of loading a drawable.
                    if(stop.getPriorityIconResId() != 0) {
                        holder.mPriorityIconView.setVisibility(View.VISIBLE);
                        holder.mPriorityIconView.setImageDrawable(holder.itemView.getResources().getDrawable(stop.getPriorityIconResId()));
                    } else {
                        holder.mPriorityIconView.setVisibility(View.GONE);
                    }
                }
                if (holder.mPriorityIconView2 != null) {
                    if(stop.getPriorityIcon2ResId() != 0) {
                        holder.mPriorityIconView2.setVisibility(View.VISIBLE);
                        holder.mPriorityIconView2.setImageDrawable(holder.itemView.getResources().getDrawable(stop.getPriorityIcon2ResId()));
                    } else {
                        holder.mPriorityIconView2.setVisibility(View.GONE);
                    }
                }
                // The status text uses the light colour and the indicator bar uses the dark one;
                // they differ only for states outside STARTED, COMPLETED, REJECTED and ERRORS.
                holder.stopStatusView.setText(stop.getStateText());
                holder.stopStatusView.setTextColor(getStatusColorLight(holder.itemView.getContext(), stop));
                if ( stop.getState() == TourStop.State.PAUSED) {
                    holder.stopPausedView.setVisibility(View.VISIBLE);
                    // Falls back to label_stop_paused when the stop supplies no pause text
                    // resource (0).
                    holder.stopPausedView.setText(stop.getPauseStatusTxtStrRes() != 0 ? stop.getPauseStatusTxtStrRes() : R.string.label_stop_paused);
                } else {
                    holder.stopPausedView.setVisibility(View.GONE);
                }
                // The lambda captures this row's stop, and each rebind replaces the listener, so
                // recycled rows report the stop they currently show.
                viewHolder.itemView.setOnClickListener(view -> mOnStopClickListener.onStopClicked(stop));
                holder.mIndicatorView.setBackgroundColor(getStatusColorDark(holder.itemView.getContext(), stop));
            }
        } else if ( viewHolder instanceof TaskViewHolderRV ) {
            Task task = (Task) mCombinedList.get(position - 1);
            ViewGroup taskViewGroup = (ViewGroup) viewHolder.itemView;
            TaskViewHolder taskViewHolder = ((TaskViewHolderRV)viewHolder).taskViewHolder;
            // Task rows are drawn by TaskViewHolder from the tour's full task list; the callback
            // re-binds this row through notifyItemChanged, using the position captured when this
            // bind ran.
            taskViewHolder.updateTaskViewholder(
                    mTour.getTasks(),
                    taskViewGroup,
                    task,
                    mTour,
                    null,
                    mTour.getStatus() == 100,
                    false,
                    false,
                    null,
                    false,
                    () -> notifyItemChanged(position),
                    true
            );
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the spacer, e.g. 4 stops and tasks give a count of 5.
        if (mCombinedList != null) { // extra header item
            return mCombinedList.size()+1;
        }
        return 0;
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Creates the TaskViewHolder once per inflated view, so recycled task rows reuse it on every
     * bind.
     */
    public class TaskViewHolderRV extends RecyclerView.ViewHolder {
        public TaskViewHolder taskViewHolder;

        public TaskViewHolderRV(View itemView) {
            super(itemView);
            taskViewHolder = new TaskViewHolder(itemView);
        }
    }

    public class StopViewHolder extends RecyclerView.ViewHolder {
        // Define individual views of the layout
        public TextView titleView;
        public TextView nameView;
        public TextView locationView;
        public TextView stopTypeView;
        public TextView stopSubTypeView;
        public ImageView mPriorityIconView;
        public ImageView mPriorityIconView2;
        public TextView stopStatusView;
        public TextView stopPausedView;
        public TextView timePlannedInfoTextView;

        public ImageView mIconView;
        public View mIndicatorView;

        /**
         * Looks up every child view once per inflated row; onBindViewHolder only sets their
         * content.
         */
        public StopViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            nameView = (TextView) itemView.findViewById(R.id.name);
            locationView = (TextView) itemView.findViewById(R.id.location);
            mIndicatorView = itemView.findViewById(R.id.indicator);
            stopTypeView = (TextView) itemView.findViewById(R.id.stop_type);
            stopSubTypeView = (TextView) itemView.findViewById(R.id.stop_subtype);
            mPriorityIconView = (ImageView) itemView.findViewById(R.id.stop_priority_icon);
            mPriorityIconView2 = (ImageView) itemView.findViewById(R.id.stop_priority_icon_2);
            stopStatusView = (TextView) itemView.findViewById(R.id.stop_status);
            stopPausedView = (TextView) itemView.findViewById(R.id.stop_paused_status);
            timePlannedInfoTextView = (TextView) itemView.findViewById(R.id.timeInfoText);
        }
    }

    /**
     * Colour for the indicator bar: blue, green or orange for the listed states, and dark grey for
     * any other state.
     */
    private int getStatusColorDark(Context context, TourStop stop) {
        return switch (stop.getState()) {
            case STARTED -> context.getResources().getColor(R.color.stop_state_blue_dark);
            case COMPLETED -> context.getResources().getColor(R.color.stop_state_green_dark);
            case REJECTED, ERRORS -> context.getResources().getColor(R.color.stop_state_orange_dark);
            default -> context.getResources().getColor(R.color.stop_state_grey_dark);
        };
    }

    /**
     * Same mapping as getStatusColorDark except that any other state falls back to the default
     * text colour, since this colour is applied to text.
     */
    private int getStatusColorLight(Context context, TourStop stop) {
        return switch (stop.getState()) {
            case STARTED -> context.getResources().getColor(R.color.stop_state_blue_dark);
            case COMPLETED -> context.getResources().getColor(R.color.stop_state_green_dark);
            case REJECTED, ERRORS -> context.getResources().getColor(R.color.stop_state_orange_dark);
            default -> context.getResources().getColor(R.color.text_default);
        };
    }

    public interface OnStopClickListener {
        void onStopClicked(TourStop stop);
    }

    /**
     * Collects the stops, adds the tasks only when the driver's config enables tasks in stops,
     * then sorts everything together by sort order.
     */
    private List<Object> generateCombinedItemList() {
        List<Object> combinedList = new ArrayList<>();
        for (TourStop tourStop : Common.nonNullIterable(mTour.getStops())) {
            // With only active items requested, stops in a final state are dropped and tasks are
            // kept only when open or started.
            if (mOnlyShowActiveStops && tourStop.isInFinalState()) {
                continue;
            }
            combinedList.add(tourStop);
        }
        // The config is read when the list is built, which happens once in the constructor, so
        // later config changes need a new adapter.
        ConfigHelper configHelper = new ConfigHelper(Application.getInstance().getDriver());
        if(configHelper.showTasksInStopEnabled()) {
            for (Task task : Common.nonNullIterable(mTour.getTasks())) {
                if (mOnlyShowActiveStops && !task.isStateOpenOrStarted()) {
                    continue;
                }
                combinedList.add(task);
            }
        }
        // sort items
        Collections.sort(
                combinedList,
                (Object o1, Object o2) -> {
                    // Reads the sort order from either type, treating null as 0. Collections.sort
                    // is stable, so on equal orders stops stay ahead of tasks because they were
                    // added first; e.g. stop(2), task(2), stop(1) sorts to stop(1), stop(2),
                    // task(2).
                    int sortAsc1;
                    int sortAsc2;
                    if (o1 instanceof TourStop) {
                        TourStop stop1 = (TourStop) o1;
                        sortAsc1 = stop1.getSortOrder() != null ? stop1.getSortOrder() : 0;
                    } else {
                        Task task1 = (Task) o1;
                        sortAsc1 = task1.getSortOrder() != null ? task1.getSortOrder() : 0;
                    }
                    if (o2 instanceof TourStop) {
                        TourStop stop2 = (TourStop) o2;
                        sortAsc2 = stop2.getSortOrder() != null ? stop2.getSortOrder() : 0;
                    } else {
                        Task task2 = (Task) o2;
                        sortAsc2 = task2.getSortOrder() != null ? task2.getSortOrder() : 0;
                    }
                    return Integer.valueOf(sortAsc1).compareTo(sortAsc2);
                }
        );

        return combinedList;
    }

    @Override
    public long getItemId(int position) {
        // The spacer gets -1; stop and task rows use the int hash of their unique id, widened to
        // long.
        if ( position <= 0 ) {
            return -1;
        } else if ( mCombinedList.get(position - 1) instanceof Task) {
            return ((Task) mCombinedList.get(position - 1)).getUniqueId().hashCode();
        } else if ( mCombinedList.get(position - 1) instanceof TourStop) {
            return ((TourStop) mCombinedList.get(position - 1)).getUniqueId().hashCode();
        }
        return -1;
    }
}
