/*
 * Shows a fixed three-entry garage menu as cards, each opening a configuration-related fragment in
 * the activity container: documentation help, configuration, and configuration report. The
 * constructor builds the Action list from string resources of the given context, and invalidate()
 * rebuilds it and tells the RecyclerView to rebind. Binding treats a null-titled action as a
 * disabled blank card, although generateActions here supplies a title for every entry.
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
import eu.ralvara.app.fragment.TruckBoxConfigFragment;
import eu.ralvara.app.fragment.TruckBoxConfigHelpFragment;
import eu.ralvara.app.fragment.TruckBoxConfigReportFragment;

import java.util.ArrayList;
import java.util.List;

public class GarageMenuAdapter extends RecyclerView.Adapter<GarageMenuAdapter.ViewHolder> {

    private List<Action> mActions;
    private FragmentActivity mActivity;
    /**
     * Source of the menu titles; it must be set before generateActions runs, which the
     * constructor's order ensures.
     */
    Context mContext;

    public GarageMenuAdapter(FragmentActivity mainActivity, Context context) {
        super();
        this.mActivity = mainActivity;
        this.mContext = context;
        generateActions();
    }

    @Override
    public GarageMenuAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_garage_menu, parent, false);
        // Return a new holder instance
        return new GarageMenuAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Action action = mActions.get(position);
        // A null title means a placeholder with cleared text, a hidden icon, no click handler and
        // the disabled colour. Each branch resets all holder views so recycled rows start clean.
        if (action.title != null) {
            viewHolder.mTitleView.setText(action.title);
            viewHolder.mIconView.setVisibility(View.VISIBLE);
            viewHolder.mIconView.setImageResource(action.iconRes);
            // A tap runs the action's Runnable; a null Runnable clears any listener from a
            // previous binding.
            viewHolder.itemView.setOnClickListener(
                    action.action != null
                            ? v -> action.action.run()
                            : null
            );
            setCardViewAwareBackgroundColor(viewHolder.mButtonView, mActivity.getResources().getColor(R.color.bg_level_2));
        } else {
            viewHolder.mTitleView.setText("");
            viewHolder.mIconView.setVisibility(View.GONE);
            viewHolder.itemView.setOnClickListener(null);
            setCardViewAwareBackgroundColor(viewHolder.mButtonView, mActivity.getResources().getColor(R.color.bg_lvl_2_disabled));
        }
    }

    /**
     * A CardView needs setCardBackgroundColor to tint its card; other views use the plain
     * background.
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
        return mActions != null ? mActions.size() : 0;
    }

    /**
     * Re-reads the titles from resources and redraws every card.
     */
    public void invalidate() {
        generateActions();
        notifyDataSetChanged();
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

    /**
     * The order here is the display order: help, configuration, report. Each entry replaces the
     * container with a fresh fragment and pushes a back-stack entry so Back returns to this menu.
     * The fragment tags (tc_...) and back-stack names (truckbox_...) are separate strings, so
     * lookups by tag must use the tc_ forms.
     */
    private void generateActions() {

        mActions = new ArrayList<>();

        mActions.add(new Action(mContext.getString(R.string.devconfig_button_docu), R.drawable.ic_info,
                () -> {
                    mActivity.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, TruckBoxConfigHelpFragment.newInstance(), "tc_config_documentation_help")
                            .addToBackStack("truckbox_config_documentation_help")
                            .commit();
                }));

        mActions.add(new Action(mContext.getString(R.string.devcfg_config_button), R.drawable.ic_drawer_settings,
                () -> {
                    mActivity.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, TruckBoxConfigFragment.newInstance(), "tc_config")
                            .addToBackStack("truckbox_config")
                            .commit();
                }));

        mActions.add(new Action(mContext.getString(R.string.devconfig_button_config_report), R.drawable.ic_drawer_tasks,
                () -> {
                    mActivity.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, TruckBoxConfigReportFragment.newInstance(), "tc_config_report")
                            .addToBackStack("truckbox_config_report")
                            .commit();
                }));

    }

    /**
     * Menu entry: a title, a drawable id and an optional click handler.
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
