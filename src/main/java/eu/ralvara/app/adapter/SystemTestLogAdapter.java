/*
 * Shows system-test log lines in a RecyclerView, one string per row, and can follow the newest
 * line. addLogItems appends lines and clearLogItems removes them all, and both refresh the whole
 * list. While attached, the adapter keeps a reference to its RecyclerView so it can scroll to the
 * last row after new lines arrive, unless auto scrolling has been turned off.
 */
package eu.ralvara.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;

import java.util.ArrayList;

/**
 * Adapter for [system test] logger.
 */
@SuppressWarnings("FieldCanBeLocal")
public class SystemTestLogAdapter extends RecyclerView.Adapter<SystemTestLogAdapter.SystemTestLogViewHolder> {

    // log entries
    private ArrayList<String> mEntries = new ArrayList<>();
    // recycler view
    private RecyclerView mRecyclerView = null;
    // auto scroll state
    private boolean mAutoScrollState = true;



    public SystemTestLogAdapter() {
        mAutoScrollState = true;
    }

    /**
     * Set the auto scrolling state.
     * @param autoScroll	true enables auto scrolling, else disables it
     */
    @SuppressWarnings("unused")
    public void setAutoScrollState(boolean autoScroll) {
        mAutoScrollState = autoScroll;
    }

    @Override
    public SystemTestLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_systest_logline, parent, false);

        return new SystemTestLogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SystemTestLogViewHolder holder, int position) {
        String entry = mEntries.get(position);

        holder.bind(entry);
    }

    @Override
    public int getItemCount() {
        return mEntries.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // The view is kept only while the adapter is attached, so that addLogItems can scroll it.
        // It is cleared on detach so that no scroll is attempted on a view this adapter no longer
        // serves.
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        mRecyclerView = null;
    }


    /**
     * Add log lines.
     * @param logLines	Log lines.
     */
    @SuppressWarnings("WeakerAccess")
    public void addLogItems(ArrayList<String> logLines) {
        // A null or empty list changes nothing and triggers no refresh.
        if (logLines != null) {
            boolean itemsAdded = false;

            for (String line : logLines) {
                // add to our entries
                mEntries.add(line);
                itemsAdded = true;
            }

            if (itemsAdded) {
                // The whole list is refreshed. It then scrolls to getItemCount() - 1, which is the
                // last line just added, because at least one line was added.
                notifyDataSetChanged();

                if ( (mRecyclerView != null) && mAutoScrollState ) {
                    // scroll to bottom
                    mRecyclerView.smoothScrollToPosition(getItemCount() - 1);
                }
            }
        }

    }

    /**
     * Returns the live list, so changes made through it are not displayed until the adapter is
     * notified.
     */
    public ArrayList<String> getLogEntries() {
        return mEntries;
    }

    /**
     * Clear displayed log lines.
     */
    public void clearLogItems() {
        mEntries.clear();
        notifyDataSetChanged();
    }

    /**
     * SystemTestLogAdapter view holder.
     */
    public class SystemTestLogViewHolder extends RecyclerView.ViewHolder {

        public SystemTestLogViewHolder(View view) {
            super(view);
        }

        /**
         * The root of the row layout must be a TextView, because itemView is cast to one here.
         */
        public void bind(String logLine) {
            ((TextView) itemView).setText(logLine);
        }

    }

}
