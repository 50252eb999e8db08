/*
 * Binds ListItem objects into list and drop-down rows through Android data binding, inflating each
 * row from the layout the item names or from a default layout. getView and getDropDownView both go
 * through getViewImpl. It picks the layout, reuses or creates a ViewHolder, sets the listItem and
 * customViewModel binding variables, and colours an optional state marker by the item's app state.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import eu.ralvara.app.BR;
import eu.ralvara.app.R;
import eu.ralvara.common.model.ListItem;

import java.util.ArrayList;

public class DataBindingArrayAdapter extends ArrayAdapter<ListItem> {
    private int mDefaultPicture;
    private String mHighlightedId;
    private ArrayList<ListItem> mListItems;

    public DataBindingArrayAdapter(Context context, ArrayList<ListItem> objects, int defaultPicture, String highlightedId) {
        super(context, android.R.layout.simple_list_item_1, objects);
        mDefaultPicture = defaultPicture;
        mListItems = objects;
        mHighlightedId = highlightedId;
    }

    public DataBindingArrayAdapter(Context context, ArrayList<ListItem> objects, int defaultPicture) {
        this(context, objects, defaultPicture, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewImpl(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getViewImpl(position, convertView, parent);
    }

    private View getViewImpl(int position, View convertView, ViewGroup parent) {
        ListItem listItem = getItem(position);

        // layout named by the item, or the default data binding layout
        int resId;
        if(listItem.getLayoutRes()!=null) {
            // The item's layout name is looked up at runtime in the app package; getIdentifier
            // returns 0 for a name it cannot find.
            resId = getContext().getResources().getIdentifier(listItem.getLayoutRes(), "layout", getContext().getPackageName());
        } else {
            resId = R.layout.item_listitem_databinding;
        }
        ViewHolder holder;
        // A recycled view is reused only when its tag holds a ViewHolder for the same layout,
        // since a row of one layout cannot be rebound as another.
        if (convertView != null && convertView.getTag() instanceof ViewHolder && ((ViewHolder) convertView.getTag()).resId == resId) {
            holder = (ViewHolder)convertView.getTag();
        } else {
            holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(resId, parent, false), resId);
        }
        ViewDataBinding binding = holder.getBinding();
        // binding is null when DataBindingUtil.bind threw; in that case the row is returned
        // without its variables set.
        if (binding != null) {
            binding.setVariable(BR.listItem, listItem);
            binding.setVariable(BR.customViewModel, listItem.getCustomViewModel());
        }
        if(holder!=null && holder.getView()!=null) {
            View v = holder.getView();
            View stateMarker = v.findViewById(R.id.stateMarker);
            if (stateMarker != null) {
                // Null and any unlisted state fall back to grey. STARTED is blue, COMPLETED is
                // green, and COMPLETED_WITH_ERRORS and REJECTED share orange. Layouts without a
                // stateMarker view skip this step.
                if (listItem.getAppState() == null) {
                    stateMarker.setBackgroundColor(getContext().getResources().getColor(R.color.stop_state_grey_dark));
                } else if ("STARTED".equals(listItem.getAppState())) {
                    stateMarker.setBackgroundColor(getContext().getResources().getColor(R.color.stop_state_blue_dark));
                } else if ("COMPLETED".equals(listItem.getAppState())) {
                    stateMarker.setBackgroundColor(getContext().getResources().getColor(R.color.stop_state_green_dark));
                } else if ("COMPLETED_WITH_ERRORS".equals(listItem.getAppState())) {
                    stateMarker.setBackgroundColor(getContext().getResources().getColor(R.color.stop_state_orange_dark));
                } else if ("REJECTED".equals(listItem.getAppState())) {
                    stateMarker.setBackgroundColor(getContext().getResources().getColor(R.color.stop_state_orange_dark));
                } else {
                    stateMarker.setBackgroundColor(getContext().getResources().getColor(R.color.stop_state_grey_dark));
                }
            }
        }
        return holder.getView();
    }

    @Override
    public int getCount() {
        // Counts the list given to the constructor and reports 0 when that list is null.
        return mListItems == null ? 0 : mListItems.size();
    }

    /**
     * Keeps a row's view, its binding and the layout id it was inflated from, which getViewImpl
     * compares before reuse.
     */
    public static class ViewHolder {
        private View view;
        private ViewDataBinding binding;
        private int resId;

        public ViewHolder(View v, int resId) {
            view = v;
            this.resId = resId;
            // A failure to bind is logged rather than thrown, which leaves binding null.
            try {
                binding = DataBindingUtil.bind(v);
            } catch (Exception e) {
                Log.e("DataBinding", "data binding failed", e);
            }
        }

        public View getView() {
            return view;
        }

        public ViewDataBinding getBinding() {
            return binding;
        }
    }
}
