/*
 * Backs an Android list with an FvDataList whose items are themselves FvDataList entries. swapData
 * installs a list and resets a per-position view cache sized to its item count. getCount, getItem
 * and getItemId report the list only while data is valid. getView inflates the layout named by
 * each entry's "LayoutResId" value, binds it once through LayoutBinder and stores it in the cache,
 * so later calls for that position return the same view and ignore convertView.
 */
package com.torlerel.android.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.torlerel.lib.fleet.R;
import com.torlerel.rt.core.fvdata.FvDataList;

public class FvDataAdapter extends BaseAdapter {

    final static public String TAG = "FvDataAdapter";

    protected Context mContext;
    protected LayoutInflater mInflater;
    protected LayoutBinder mLayoutBinder;

    protected FvDataList mData = null;
    protected boolean mIsDataValid = false;

    protected ViewGroup[] mViewCache;

    public FvDataAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayoutBinder = new LayoutBinder(context, mOnViewClicked, mOnItemClicked, null);
    }

    private final View.OnClickListener mOnViewClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };

    private AdapterView.OnItemClickListener mOnItemClicked = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };

    /**
     * Returns the previous list so the caller can dispose of it, or null when the same instance is
     * passed again, in which case the cache and observers are left alone. Passing null clears the
     * cache and sends notifyDataSetInvalidated instead of notifyDataSetChanged.
     */
    public FvDataList swapData(FvDataList data) {
        FvDataList oldData;

        if (data == mData) {
            return null;
        }

        oldData = mData;
        mData = data;

        if (data != null) {
            mIsDataValid = true;
            // The cache length is fixed to the item count at swap time, and getView indexes it by
            // position, so a list that gains items needs another swapData before those positions
            // are shown.
            mViewCache = new ViewGroup[data.getNumItems()];

            notifyDataSetChanged();
        } else {
            mIsDataValid = false;
            mViewCache = null;

            notifyDataSetInvalidated();
        }

        return oldData;
    }

    @Override
    public int getCount() {
        if (mIsDataValid && mData != null) {
            return mData.getNumItems();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (mIsDataValid && mData != null) {
            return mData.getItemAt(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (mIsDataValid && mData != null) {
            // The id is simply the position, so ids change when items move.
            return position;
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each entry is cast to FvDataList, so every item must be a list carrying the layout name
        // and the values LayoutBinder binds.
        FvDataList listEntry = (FvDataList)mData.getItemAt(position);


        String layoutName = listEntry.getValueAsString("LayoutResId", null);
        // R.layout.main is the fallback both when the entry has no "LayoutResId" and when
        // findLayoutResId cannot resolve the name, since it is passed as the default.
        int layoutResId = R.layout.main;
        if (layoutName != null) {
            layoutResId = ResourceUtils.findLayoutResId(mContext, layoutName, R.layout.main);
        }

        // The layout id computed above matters only on first inflation; once a position is cached,
        // its view and bound values stay as they are until the next swap.
        ViewGroup view = mViewCache[position];
        if (view == null) {
            view = (ViewGroup)mInflater.inflate(layoutResId, parent, false);

            mLayoutBinder.bindLayout(view, listEntry);

            mViewCache[position] = view;
        }

        return view;
    }
}
