/*
 * Shows each alert in its own view_alert row. On bind, AlertViewHelper fills the row from a
 * one-element list holding the alert at that position. The holder keeps no view references, since
 * the helper works from itemView.
 */
package eu.ralvara.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.AlertViewHelper;
import eu.ralvara.common.model.Alert;

import java.util.ArrayList;
import java.util.Collections;

public class AlertAdapter  extends RecyclerView.Adapter<AlertAdapter.ViewHolder> {
    private ArrayList<Alert> mAlers;

    /**
     * Stores the given list reference itself, and a null list gives zero rows.
     */
    public AlertAdapter(ArrayList<Alert> alers) {
        this.mAlers = alers;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_alert, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int pos) {
        AlertViewHelper
                .forView(holder.itemView)
                .setAlerts(new ArrayList<>(Collections.singletonList(mAlers.get(pos))));
    }

    @Override
    public int getItemCount() {
        return mAlers == null ? 0 : mAlers.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View view) {
            super(view);
        }

    }
}
