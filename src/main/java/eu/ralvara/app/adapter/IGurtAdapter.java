/*
 * Lists the IGurt entries of an IGurts container as gauge rows. Each row shows target and actual
 * tension, an id with its last two characters in bold, and a state of timeout, alarm or normal.
 * setData swaps the container and refreshes all rows. Row clicks are wired once per holder: they
 * look up the entry at the holder's current adapter position and pass it and its id to the
 * ClickCallback given at construction.
 */
package eu.ralvara.app.adapter;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.app.R;
import eu.ralvara.app.widget.iGurtProgress;
import eu.ralvara.app.widget.iGurtView;
import eu.ralvara.common.model.IGurt;
import eu.ralvara.common.model.IGurts;

import java.util.Date;

public class IGurtAdapter extends RecyclerView.Adapter<IGurtAdapter.ViewHolder> {

    private IGurts mIGurts;
    private ClickCallback mCallback;

    public IGurtAdapter(IGurts igurts, ClickCallback callback) {
        this.mIGurts = igurts;
        this.mCallback = callback;
    }

    public void setData(IGurts igurts) {
        this.mIGurts = igurts;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_igurt, parent, false);

        // Return a new holder instance
        return new ViewHolder(v, mCallback);
    }


    /**
     * Receives the tapped entry and its id.
     */
    public interface ClickCallback {
        void onClick(IGurt gurt, String id);
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        IGurt iGurt = mIGurts.getIGurts().get(position);

        viewHolder.mIgurtView.setSetpoint(iGurt.getTargetTension());
        viewHolder.mIgurtView.setValue(iGurt.getActualTension());
        viewHolder.mIgurtView.setState(iGurtProgress.State.TIMEOUT);

        // A layout may contain the long-id view, the short-id view, both or neither, and each view
        // that is present gets filled.
        if (viewHolder.igurtName != null || viewHolder.igurtNameShort != null) {

            String pName;
            // If the short-id view exists, both views show the short id; otherwise the full id is
            // used.
            if (viewHolder.igurtNameShort != null) {
                pName = iGurt.getShortId();
            } else {
                pName = iGurt.getId();
            }

            Spannable txtId;
            // Ids shorter than two characters show as empty text. For "A1B7" the span covers
            // indices 2 to 4, bolding "B7".
            if (!StringUtils.isEmpty(pName) && pName.length() >= 2) {


                txtId = new SpannableStringBuilder(pName);
                txtId.setSpan(new StyleSpan(Typeface.BOLD), pName.length() - 2, pName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                txtId = null;
            }

            if (viewHolder.igurtName != null) {
                viewHolder.igurtName.setText(txtId != null ? txtId : "");
            }

            if (viewHolder.igurtNameShort != null) {
                viewHolder.igurtNameShort.setText(txtId != null ? txtId : "");
            }
        }

        // The target tension is printed in its plain string form, while the loss percentage
        // arrives already formatted from the model.
        if (viewHolder.soll != null)
            viewHolder.soll.setText(iGurt.getTargetTension() + "");
        if (viewHolder.spannkraft != null)
            viewHolder.spannkraft.setText(iGurt.getTensionLossPercentStr());

        /**
         * Pintem l'estat
         */
        if (iGurt.getTimestamp().getTime() + mIGurts.getTimeoutInterval() < new Date().getTime()) {
            // Timeout takes priority over alarm. An entry times out when its timestamp plus the
            // container's interval is earlier than now; for example, a timestamp of 1000 ms, an
            // interval of 500 ms and a current time of 1600 ms give timeout.
            viewHolder.mIgurtView.setState(iGurtProgress.State.TIMEOUT);
        } else if (iGurt.isAlarmActive()) {
            // Only fresh entries can show an alarm; fresh entries without an alarm are normal.
            viewHolder.mIgurtView.setState(iGurtProgress.State.ALARM);
        } else {
            viewHolder.mIgurtView.setState(iGurtProgress.State.NORMAL);
        }
    }

    @Override
    public int getItemCount() {
        // A null container or a null list yields no rows.
        if (mIGurts == null) return 0;
        return mIGurts.getIGurts() != null ? mIGurts.getIGurts().size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        iGurtView mIgurtView;
        TextView igurtName;
        TextView igurtNameShort;
        TextView soll;
        TextView spannkraft;

        public ViewHolder(View itemView, ClickCallback callback) {
            super(itemView);
            igurtName = (TextView) itemView.findViewById(R.id.tvId);
            igurtNameShort = (TextView) itemView.findViewById(R.id.tvIdShort);
            soll = (TextView) itemView.findViewById(R.id.tvSoll);
            spannkraft = (TextView) itemView.findViewById(R.id.tvSpannkraft);
            mIgurtView = (iGurtView) itemView.findViewById(R.id.iGurtView);
            // The listener is set once when the holder is created. Reading getAdapterPosition at
            // click time keeps it correct after rebinding, and NO_POSITION is ignored.
            itemView.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                callback.onClick(mIGurts.getIGurts().get(pos), mIGurts.getIGurts().get(pos).getId());
            });
        }
    }
}
