/*
 * Builds a RecyclerView menu with one card per task of the current driver. Tapping a card swaps
 * that task's fragment into the activity container. The constructor and invalidate() both rebuild
 * the Action list from the Application's driver, and invalidate() also notifies the RecyclerView
 * so it rebinds every row. onBindViewHolder reads the Action at a position and shows it either as
 * an enabled card with an icon and click handler, or, when the title is null, as a blank disabled
 * card.
 */
package eu.ralvara.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.fragment.DriverTaskFragment;
import eu.ralvara.app.helper.ConfigHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;
import java.util.List;

public class DriverTaskAdapter extends RecyclerView.Adapter<DriverTaskAdapter.ViewHolder> {

    /**
     * Rebuilt wholesale by generateActions(); the RecyclerView sees changes only after
     * notifyDataSetChanged().
     */
    private List<Action> mActions;
    /**
     * Supplies the fragment manager used by each task's click action and the colour resources used
     * while binding.
     */
    private FragmentActivity mActivity;

    public DriverTaskAdapter(FragmentActivity mainActivity) {
        super();
        this.mActivity = mainActivity;
        generateActions();
    }

    @Override
    public DriverTaskAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_drivertask_menu, parent, false);
        // Return a new holder instance
        return new DriverTaskAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Action action = mActions.get(position);
        // A null title marks a placeholder row. Both branches set the text, icon visibility, click
        // listener and background, so a recycled holder keeps nothing from its previous row.
        if (action.title != null) {
            viewHolder.mTitleView.setText(action.title);
            viewHolder.mIconView.setVisibility(View.VISIBLE);
            viewHolder.mIconView.setImageResource(action.iconRes);
            // Only actions with a Runnable get a listener; null clears any listener left over from
            // a recycled row.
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
     * A CardView is tinted through setCardBackgroundColor so it keeps its card background; any
     * other view gets setBackgroundColor.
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
        return mActions.size();
    }

    /**
     * Call after the driver's task list changes: it rebuilds the actions, then notifies so every
     * row rebinds.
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
     * Reads the driver from the Application singleton and dereferences it, so a driver must be set
     * before the adapter is built or invalidated. A null task list yields an empty menu.
     */
    private void generateActions() {
        Driver driver = Application.getInstance().getDriver();
        new ConfigHelper(driver).isDemoToggleEnabled();

        mActions = new ArrayList<>();
        if (null != driver.getTasks()) {
            for (Task task : driver.getTasks()) {
                // Tasks without an icon fall back to the generic task drawable. The lambda
                // captures the task, so a tap opens that task's fragment, replacing the container
                // and pushing a back-stack entry named "driver-task" so Back returns to this menu.
                mActions.add(new Action(task.getName(),
                        task.getIconRes() != null ? task.getIconRes() : R.drawable.ic_drawer_tasks,
                        () -> {
                            mActivity.getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.container, DriverTaskFragment.newInstance(task), "driver-task")
                                    .addToBackStack("driver-task")
                                    .commit();
                        }));
            }
        }
    }

    /**
     * Menu entry: a title (null marks a disabled placeholder), a drawable id and an optional click
     * handler.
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
