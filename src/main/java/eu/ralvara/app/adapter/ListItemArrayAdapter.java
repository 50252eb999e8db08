/*
 * Adapter for ListItem objects that shows each item's description beside a picture. Picasso loads
 * the picture from the item's URL, or the default drawable when the URL is empty. getView bolds
 * the whole description of the item whose unique id equals the highlighted id, while
 * getDropDownView renders the same layout without highlighting. Both build a ViewHolder over a new
 * or recycled view, bind it and return the holder's view.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import eu.ralvara.app.R;
import eu.ralvara.common.model.ListItem;

import java.util.ArrayList;

public class ListItemArrayAdapter extends ArrayAdapter<ListItem> {

    /**
     * Drawable resource loaded for items without a picture URL.
     */
    private int mDefaultPicture;
    /**
     * The same list that is passed to ArrayAdapter; getCount reads its size directly.
     */
    private ArrayList<ListItem> mListItems;
    /**
     * May be null, in which case no item is bolded.
     */
    private String mHighlightedId;

    public ListItemArrayAdapter(Context context, ArrayList<ListItem> listItems, int defaultPicture) {
        // Convenience form with no highlighted item.
        this(context, listItems, defaultPicture, null);
    }

    public ListItemArrayAdapter(Context context, ArrayList<ListItem> listItems, int defaultPicture, String highlightedId) {
        // simple_list_item_1 is only the base resource; both view methods inflate item_listitem
        // themselves.
        super(context, android.R.layout.simple_list_item_1, listItems);
        this.mDefaultPicture = defaultPicture;
        this.mListItems = listItems;
        this.mHighlightedId = highlightedId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = getItem(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_listitem, parent, false));
        } else {
            viewHolder = new ViewHolder(convertView);
        }

        Spannable text = new SpannableString(item.getDescription());
        if (item.getUniqueId().equals(mHighlightedId)) {
            // The bold span covers the full text; for example, a 10-character description gets a
            // span from 0 to 10.
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);
        }
        viewHolder.textView.setText(text);

        // An empty or null URL loads the default drawable; otherwise the URL is loaded. Loading
        // into the ImageView replaces any request still pending on that recycled view.
        RequestCreator request = TextUtils.isEmpty(item.getPictureUrl())
                ? Picasso.with(viewHolder.pictureView.getContext()).load(mDefaultPicture)
                : Picasso.with(viewHolder.pictureView.getContext()).load(item.getPictureUrl());
        // The gallery icon shows while loading, and the close icon shows if loading fails.
        request
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_menu_close_clear_cancel)
                .into(viewHolder.pictureView);
        // Return the completed view to render on screen
        return viewHolder.view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ListItem item = getItem(position);
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_listitem, parent, false));
        } else {
            viewHolder = new ViewHolder(convertView);
        }

        // Dropdown rows show the plain description, never bolded.
        viewHolder.textView.setText(item.getDescription());
        RequestCreator request = TextUtils.isEmpty(item.getPictureUrl())
                ? Picasso.with(viewHolder.pictureView.getContext()).load(mDefaultPicture)
                : Picasso.with(viewHolder.pictureView.getContext()).load(item.getPictureUrl());
        request
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_menu_close_clear_cancel)
                .into(viewHolder.pictureView);
        // Return the completed view to render on screen
        return viewHolder.view;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return mListItems == null ? 0 : mListItems.size();
    }

    public class ViewHolder {

        public View view;
        public TextView textView;
        public ImageView pictureView;

        public ViewHolder(View view) {
            this.view = view;
            this.textView = (TextView) view.findViewById(android.R.id.text1);
            this.pictureView = (ImageView) view.findViewById(R.id.picture);
        }

    }

}
