/*
 * ArrayAdapter over DigInKeyValue entries whose rows show the localized label of each entry's
 * mValue instead of the object's toString, with the checklist layout for drop-down rows.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import eu.ralvara.app.R;

import java.util.ArrayList;
import java.util.List;

public class DevConfigArrayAdapter extends ArrayAdapter {

    List<DigInViewModel.DigInKeyValue> mList;

    public DevConfigArrayAdapter(Context context, int resource, List<DigInViewModel.DigInKeyValue> mList) {
        super(context, resource, mList);
        setDropDownViewResource(R.layout.item_checklist_dropdown_item);
        this.mList = mList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (parent != null) {
            // Stores the key-value of the row being drawn as the parent's tag, so that tag holds
            // whichever row was drawn last.
            parent.setTag(mList.get(position));
        }
        return super.getView(position, convertView, parent);
    }

    @Override
    public String getItem(int position) {
        // ArrayAdapter's default row views display getItem, so this string is the text shown in
        // both the closed spinner and its drop-down.
        return getContext().getString(DigInViewModel.findMatchingRessourceId((mList.get(position).mValue)));
    }

    @Override
    public void addAll(Object[] item) {
        List<DigInViewModel.DigInKeyValue> list = new ArrayList<>();
        mList.addAll(list);
    }

}
