/*
 * Feeds diagnose values into a RecyclerView. update swaps in the Diagnose's list and redraws every
 * row. Each bind splits one entry into the two text views of a holder inflated from
 * item_diagnostics.
 */
package eu.ralvara.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.common.model.Diagnose;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per diagnose value. A value reads "label##value"; the row shows the label and the value,
 * which may be empty.
 */
public class DiagnosticsAdapter extends RecyclerView.Adapter<DiagnosticsAdapter.ViewHolder> {

    private List<String> mValues = new ArrayList<>();

    public void update(Diagnose diagnose) {
        // A null list from the Diagnose becomes an empty one, so getItemCount never sees null; a
        // non-null list is kept as given, without a copy.
        mValues = diagnose.getValues() != null ? diagnose.getValues() : new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_diagnostics, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The limit 2 splits only at the first "##": "Oil##ok##2" gives label "Oil" and state
        // "ok##2".
        String[] parts = mValues.get(position).split("##", 2);
        holder.mLabelView.setText(parts[0]);
        // A value without "##" yields one part, so the state view is cleared rather than keeping a
        // recycled row's text.
        holder.mStateView.setText(parts.length > 1 ? parts[1] : "");
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mLabelView;
        public TextView mStateView;

        public ViewHolder(View v) {
            super(v);
            // The row layout must carry the platform ids text1 and text2, or these fields are null
            // and binding fails.
            mLabelView = v.findViewById(android.R.id.text1);
            mStateView = v.findViewById(android.R.id.text2);
        }
    }
}
