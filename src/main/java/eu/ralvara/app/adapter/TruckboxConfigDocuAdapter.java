/*
 * Lists six fixed documentation entries as cards, each with a title, an info icon and a click
 * action. A tap replaces the activity's container with a TruckboxConfigHelpContentFragment for
 * that entry's topic key and puts the transaction on the back stack, so Back returns to this list.
 * The entries are built in the constructor and rebuilt by invalidate. Rows whose title is null are
 * drawn as disabled, with no icon and no click handler.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.TruckboxConfigHelpContentFragment;

import java.util.ArrayList;
import java.util.List;

public class TruckboxConfigDocuAdapter extends RecyclerView.Adapter<TruckboxConfigDocuAdapter.ViewHolder> {

    /**
     * mContext resolves entry titles, while mActivity supplies the fragment manager and the card
     * colours.
     */
    Context mContext;
    private List<Action> mActions;
    private FragmentActivity mActivity;

    public TruckboxConfigDocuAdapter(FragmentActivity activity, Context context) {
        mActivity = activity;
        mContext = context;
        // Built here so that getItemCount has the entries before the first layout pass.
        generateActions();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mButtonView;
        public TextView mTitleView;
        public ImageView mIconView;

        public ViewHolder(View itemView) {
            super(itemView);
            mButtonView = itemView.findViewById(R.id.action_button);
            mTitleView = (TextView) itemView.findViewById(android.R.id.text1);
            mIconView = (ImageView) itemView.findViewById(android.R.id.icon);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_garage_menu, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Action action = mActions.get(position);

        // A null title marks a disabled row: empty text, hidden icon, no click handler and the
        // disabled background.
        if (action.title != null) {
            holder.mTitleView.setText(action.title);
            holder.mIconView.setVisibility(View.VISIBLE);
            holder.mIconView.setImageResource(action.iconRes);
            // A null action leaves the row without a click listener instead of installing one that
            // does nothing.
            holder.itemView.setOnClickListener(action.action == null ? null : v -> action.action.run());
            setCardViewAwareBackgroundColor(holder.mButtonView, mActivity.getResources().getColor(R.color.bg_level_2));
        } else {
            holder.mTitleView.setText("");
            holder.mIconView.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
            setCardViewAwareBackgroundColor(holder.mButtonView, mActivity.getResources().getColor(R.color.bg_lvl_2_disabled));
        }
    }

    /**
     * A CardView gets its colour through setCardBackgroundColor so it keeps its own card
     * background shape, while other views take a plain background colour.
     */
    private void setCardViewAwareBackgroundColor(View view, int color) {
        if (view instanceof CardView) {
            ((CardView) view).setCardBackgroundColor(color);
        } else {
            view.setBackgroundColor(color);
        }
    }

    @Override
    public int getItemCount() {
        if (mActions != null) {
            return mActions.size();
        }
        return 0;
    }

    /**
     * Rebuilds every entry, re-reading titles from mContext, and then redraws all rows.
     */
    public void invalidate() {
        generateActions();
        notifyDataSetChanged();
    }

    private void generateActions() {
        mActions = new ArrayList<>();

        // Each entry passes its own topic key to the help fragment and uses its own fragment tag
        // and back-stack name; the order of these additions is the order shown.
        mActions.add(new Action(mContext.getString(R.string.devconfig_help_temp1_2), R.drawable.ic_info, () -> {
            mActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, TruckboxConfigHelpContentFragment.newInstance("Temp"), "tc_config_documentation_help_temp")
                    .addToBackStack("tbc_help_temp")
                    .commit();
        }));
        mActions.add(new Action(mContext.getString(R.string.devcfg_tco_d8), R.drawable.ic_info, () -> {
            mActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, TruckboxConfigHelpContentFragment.newInstance("D8"), "tc_config_documentation_help_d8")
                    .addToBackStack("tbc_help_d8")
                    .commit();
        }));
        mActions.add(new Action(mContext.getString(R.string.devcfg_tco_download), R.drawable.ic_info, () -> {
            mActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, TruckboxConfigHelpContentFragment.newInstance("TCO_DL"), "tc_config_documentation_help_tco")
                    .addToBackStack("tbc_help_tco")
                    .commit();
        }));
        mActions.add(new Action(mContext.getString(R.string.devcfg_fms), R.drawable.ic_info, () -> {
            mActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, TruckboxConfigHelpContentFragment.newInstance("FMS"), "tc_config_documentation_help_fms")
                    .addToBackStack("tbc_help_fms")
                    .commit();
        }));
        mActions.add(new Action(mContext.getString(R.string.devconfig_help_digin1_2), R.drawable.ic_info, () -> {
            mActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, TruckboxConfigHelpContentFragment.newInstance("Digin1_2"), "tc_config_documentation_help_digin_1_2")
                    .addToBackStack("tbc_help_digin_1_2")
                    .commit();
        }));
        mActions.add(new Action(mContext.getString(R.string.devconfig_help_digin3_4), R.drawable.ic_info, () -> {
            mActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, TruckboxConfigHelpContentFragment.newInstance("Digin3_4"), "tc_config_documentation_help_digin_3_4")
                    .addToBackStack("tbc_help_digin_3_4")
                    .commit();
        }));
    }

    /**
     * One list row: the title is shown as text (null makes the row disabled), iconRes is the image
     * resource, and action runs on tap (null means the row is not clickable).
     */
    public static class Action {
        public String title;
        public int iconRes;
        public Runnable action;

        public Action(String title, int iconRes, Runnable action) {
            this.title = title;
            this.iconRes = iconRes;
            this.action = action;
        }
    }
}
