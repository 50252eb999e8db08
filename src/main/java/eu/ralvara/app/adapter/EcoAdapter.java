/*
 * Lists the parameters of an Ecoresponse as expandable rows, followed by an optional footer that
 * shows the response's HTML message. update() swaps in a new response and refreshes everything.
 * getItemCount and getItemViewType both depend on hasFooter(), so a footer, when present, takes
 * the single extra last position, and parameter rows map one-to-one onto getEcoresponseParams().
 * Each row shows a name, a value and a status colour, and tapping its header toggles a WebView
 * with the parameter's HTML details.
 */
package eu.ralvara.app.adapter;

import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.common.helper.Common;
import eu.ralvara.common.model.Ecoresponse;
import eu.ralvara.common.model.EcoresponseParam;

import java.text.DateFormat;

public class EcoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_FOOTER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    /**
     * Null until update() is called; while null, getItemCount reports zero rows and there is no
     * footer.
     */
    private Ecoresponse mEcoresponse;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_ecoresponse_footer, parent, false);
            return new FooterViewHolder(v);
        } else if (viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_eco, parent, false);
            return new ItemViewHolder(v);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_FOOTER) {
            FooterViewHolder viewHolder = (FooterViewHolder) holder;
            // The message is parsed as HTML, so markup in it renders as styled text.
            viewHolder.mMessageView.setText(Html.fromHtml(mEcoresponse.getEcoresponseMessage()));
        } else if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            // Parameter rows come before the footer, so the position indexes the list directly.
            // For example, with 3 params and a message, positions 0 to 2 are params and position 3
            // is the footer.
            final EcoresponseParam param = mEcoresponse.getEcoresponseParams().get(position);
            viewHolder.mTitleView.setText(param.getName());
            // Prints the value to one decimal in the default locale, then the unit; for example,
            // 12.36 and "bar" show as "12.4 bar".
            viewHolder.mValueView.setText(String.format("%1$.1f %2$s", param.getValue(), param.getUnit()));
            int color;
            // Status 2 maps to yellow, 3 to red, and any other value to green.
            if (param.getStatus() == 2) {
                color = viewHolder.itemView.getResources().getColor(R.color.eco_state_yellow);
            } else if (param.getStatus() == 3) {
                color = viewHolder.itemView.getResources().getColor(R.color.eco_state_red);
            } else {
                color = viewHolder.itemView.getResources().getColor(R.color.eco_state_green);
            }
            viewHolder.mStateView.setImageDrawable(new ColorDrawable(color));
            // Each bind starts collapsed with the expand-more arrow, so a recycled holder never
            // shows another row's open notes.
            viewHolder.mNotesView.setVisibility(View.GONE);
            viewHolder.mDropArrowView.setImageResource(R.drawable.ic_navigation_expand_more);

            if (param.getDetails() != null) {
                // Details load as HTML with a null base URL while the WebView is still hidden, so
                // they are ready when the row is expanded.
                viewHolder.mNotesView.loadDataWithBaseURL(null, param.getDetails(), "text/html", "utf-8", null);
            } else {
                // clear content left from a previous binding
                viewHolder.mNotesView.loadData("", "text/html", "utf-8");
                viewHolder.mTopWrapperView.setOnClickListener(null);
            }
            // The timestamp line is hidden when there is no timestamp; otherwise it is formatted
            // in the default date-time style.
            if (param.getTimestamp() == null) {
                viewHolder.mTimestampView.setVisibility(View.GONE);
            } else {
                viewHolder.mTimestampView.setVisibility(View.VISIBLE);
                viewHolder.mTimestampView.setText(DateFormat.getDateTimeInstance().format(param.getTimestamp()));
            }
            // Rows without details get no toggle. A click flips the notes' visibility, then sets
            // the arrow from the new state: expand-less when open, expand-more when closed.
            viewHolder.mTopWrapperView.setOnClickListener(param.getDetails() == null ? null : v -> {
                viewHolder.mNotesView.setVisibility(viewHolder.mNotesView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                // re-layout the notes once their content height is known
                viewHolder.mNotesView.postDelayed(viewHolder.mNotesView::requestLayout, 500);
                viewHolder.mDropArrowView.setImageResource(viewHolder.mNotesView.getVisibility() == View.VISIBLE ? R.drawable.ic_navigation_expand_less : R.drawable.ic_navigation_expand_more);
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position can be the footer, and only when hasFooter() holds.
        if (position == getItemCount() -1 && hasFooter()) {
            return VIEW_TYPE_FOOTER;
        }
        return VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // A missing response gives zero parameter rows, and the footer adds one; for example, 4
        // params plus a message gives 5.
        int count = mEcoresponse == null ? 0 : Common.nonNullCollection(mEcoresponse.getEcoresponseParams()).size();
        return hasFooter() ? count + 1: count;
    }

    /**
     * Replaces the response (null empties the list) and redraws every row.
     */
    public void update(Ecoresponse ecoresponse) {
        this.mEcoresponse = ecoresponse;
        notifyDataSetChanged();
    }

    /**
     * Holds the views of one parameter row; mTopWrapperView is the tap target that expands
     * mNotesView.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public TextView mTitleView;
        public TextView mValueView;
        public ImageView mStateView;
        public View mTopWrapperView;
        public WebView mNotesView;
        public TextView mTimestampView;
        public ImageView mDropArrowView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            mTitleView = (TextView) itemView.findViewById(R.id.title);
            mValueView = (TextView) itemView.findViewById(R.id.value);
            mStateView = (ImageView) itemView.findViewById(R.id.state);
            mTopWrapperView = itemView.findViewById(R.id.eco_wrapper);
            mNotesView = (WebView) itemView.findViewById(R.id.notes);
            mTimestampView = (TextView) itemView.findViewById(R.id.timestamp);
            mDropArrowView = (ImageView) itemView.findViewById(R.id.drop_arrow);
        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {

        public TextView mMessageView;

        public FooterViewHolder(View itemView) {
            super(itemView);
            mMessageView = (TextView) itemView.findViewById(R.id.message);
        }
    }

    /**
     * The footer is only shown when the response carries a message
     */
    private boolean hasFooter() {
        return null != mEcoresponse && !TextUtils.isEmpty(mEcoresponse.getEcoresponseMessage());
    }

}
