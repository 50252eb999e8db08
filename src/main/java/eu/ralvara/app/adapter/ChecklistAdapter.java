/*
 * Renders checklist items in a RecyclerView, one row per item, in ascending sort order.
 * getItemViewType maps each item's value type to a view-type constant, and onCreateViewHolder
 * inflates the matching layout and holder. onBindViewHolder then calls the holder's onBind with
 * the adapter-wide enabled flag and whether the item is the focused one. Holders report edits
 * through OnValuesChangedListener. For barcodes, the tapped row stores its item and text view on
 * the adapter, and the adapter in a static field, before the scan starts; setScannedBarcode later
 * reads them to apply the result.
 */
package eu.ralvara.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Task;

import java.util.Collections;
import java.util.List;

public class ChecklistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The holders in these files call onValueUpdated first, with the new value as text. They go on
     * to onValuesChanged and then onValueChanged only when it returns true.
     */
    public interface OnValuesChangedListener {
        void onValuesChanged();
        void onValueChanged(ChecklistItem checklistItem, String value);
        void on2ValuesChanged(ChecklistItem checklistItem, String value1, String value2);
        boolean onValueUpdated(ChecklistItem checklistItem, String value);
    }

    /**
     * Set by the barcode row just before a scan starts, so the scan result can be written back to
     * that item and view. The adapter itself is parked for MainActivity, which gets the result.
     */
    public static ChecklistAdapter sAdapterThatRequestedTheBarcode;
    /**
     * Public so the barcode row can fill them in before launching the scan; setScannedBarcode
     * reads both.
     */
    public ChecklistItem mChecklistItemThatRequestedTheBarcode;
    public TextView mTextViewThatRequestedTheBarcode;
    /**
     * When true, dropdown rows use the narrow layout.
     */
    private boolean bForceNarrowLayout = false;

    /**
     * These only need to be distinct as RecyclerView view types. Their numeric order has no
     * meaning, which is why STRING_ML sits at 11.
     */
    private static final int TYPE_OTHER = 0;
    private static final int TYPE_ACTUAL_QUANTITY = 1;
    private static final int TYPE_INTEGER = 2;
    private static final int TYPE_DOUBLE = 3;
    private static final int TYPE_STRING = 4;
    private static final int TYPE_STRING_ML = 11;
    private static final int TYPE_DROPDOWN = 5;
    private static final int TYPE_BARCODE = 6;
    private static final int TYPE_PHOTO = 7;
    private static final int TYPE_SIGNATURE = 8;
    private static final int TYPE_DATE_TIME = 9;
    private static final int TYPE_LHM_UP_DWN = 10;
    private static final int TYPE_LECLERC_VEHICLE_NR = 12;
    private static final int TYPE_DATE_PICKER = 13;

    private List<ChecklistItem> mChecklistItems;
    private boolean mEnabled;
    private OnValuesChangedListener mListener;
    /**
     * Unique id of the item whose row is bound with selected set to true. A null id matches no
     * row.
     */
    private String mFocusedChecklistItemId;
    private Task mTask;

    public ChecklistAdapter(Task task, List<ChecklistItem> items, boolean enabled, OnValuesChangedListener listener, String focusedChecklistItemId, boolean forceNarrowLayout) {
        bForceNarrowLayout = forceNarrowLayout;
        mChecklistItems = items;
        mTask = task;
        mFocusedChecklistItemId = focusedChecklistItemId;
        mEnabled = enabled;

        if(items != null) {
            // Sorts the caller's list in place, so the caller sees the new order too. A null sort
            // order counts as 0, and Collections.sort is stable, so equal orders keep their input
            // order. Example: orders 3, null, 1 sort as null, 1, 3.
            Collections.sort(items, (item1, item2) -> {
                int sortorder1 = item1.getSortOrder() == null ? 0 : item1.getSortOrder();
                int sortorder2 = item2.getSortOrder() == null ? 0 : item2.getSortOrder();
                return sortorder1 - sortorder2;
            });
        }

        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Value types not listed here fall to TYPE_OTHER, which onCreateViewHolder shows as a
        // checkbox row.
        switch (mChecklistItems.get(position).getValueType()) {
            case QUANTITY_ACTUAL:
                return TYPE_ACTUAL_QUANTITY;
            case INTEGER:
                return TYPE_INTEGER;
            case DOUBLE:
                return TYPE_DOUBLE;
            case STRING:
                return TYPE_STRING;
            case STRING_ML:
                return TYPE_STRING_ML;
            case DROPDOWN:
                return TYPE_DROPDOWN;
            case BARCODE:
                return TYPE_BARCODE;
            case PICTURE:
                return TYPE_PHOTO;
            case SIGNATURE:
                return TYPE_SIGNATURE;
            case DATE_TIME:
                return TYPE_DATE_TIME;
            case LHM_UP_DWN:
                return TYPE_LHM_UP_DWN;
            case LECLERC_VEHICLE_NR:
                return TYPE_LECLERC_VEHICLE_NR;
            case DATE_PICKER:
                return TYPE_DATE_PICKER;
            default:
                return TYPE_OTHER;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        Application.getInstance().getDriver();
        switch (viewType) {
            case TYPE_OTHER:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_other, parent, false);
                return new ChecklistItemCheckboxViewHolder(view, mListener, ChecklistAdapter.this);
            case TYPE_ACTUAL_QUANTITY:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_actual_quantity, parent, false);
                return new ChecklistItemActualQuantityViewHolder(view, mListener, ChecklistAdapter.this);
            // The four text value types share one layout and one holder class and differ only in
            // the item passed to onBind.
            case TYPE_INTEGER:
            case TYPE_DOUBLE:
            case TYPE_STRING_ML:
            case TYPE_STRING:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_edittext, parent, false);
                return new ChecklistItemEditTextViewHolder(view, mListener, ChecklistAdapter.this);
            case TYPE_DROPDOWN:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(bForceNarrowLayout ? R.layout.item_checklist_dropdown_narrow :  R.layout.item_checklist_dropdown, parent, false);
                return new ChecklistItemDropdownViewHolder(view, mListener, ChecklistAdapter.this);
            case TYPE_BARCODE:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_barcode, parent, false);
                return new ChecklistItemBarcodeViewHolder(view, mListener, ChecklistAdapter.this);
            case TYPE_PHOTO:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_photo, parent, false);
                return new ChecklistItemPhotoViewHolder(view, mListener, ChecklistAdapter.this);
            case TYPE_SIGNATURE:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_signature, parent, false);
                return new ChecklistItemSignatureViewHolder(view, mListener, ChecklistAdapter.this);
            // DATE_TIME also uses the edit-text layout and holder, unlike DATE_PICKER below.
            case TYPE_DATE_TIME:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_edittext, parent, false);
                return new ChecklistItemEditTextViewHolder(view, mListener, ChecklistAdapter.this);
            case TYPE_LHM_UP_DWN:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_lhm, parent, false);
                return new ChecklistItemLhmUpDwnViewHolder(view, mListener, ChecklistAdapter.this);
            case TYPE_LECLERC_VEHICLE_NR:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_editvehicle_nr, parent, false);
                return new ChecklistItemLeclercVehicleNrViewHolder(view, mListener, ChecklistAdapter.this);
            case TYPE_DATE_PICKER:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_checklist_datepicker, parent, false);
                return new ChecklistItemDatePickerViewHolder(view, mListener, ChecklistAdapter.this);
        }
        // Reached only for a viewType outside the constants above, which getItemViewType never
        // produces.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast relies on each holder from onCreateViewHolder extending
        // ChecklistItemViewHolder. The selected flag is true only for the item whose unique id
        // equals mFocusedChecklistItemId.
        ChecklistItem item = mChecklistItems.get(position);
        ((ChecklistItemViewHolder)holder).onBind(item, mEnabled, item.getUniqueId().equals(mFocusedChecklistItemId));
        // Also sets the enabled state on the row view itself, on top of what onBind does for each
        // control.
        holder.itemView.setEnabled(mEnabled);
    }

    /**
     * The scanned barcode goes to the listener as a typed value does, and the requesting row shows
     * the stored value.
     */
    public void setScannedBarcode(String barcode) {
        // The listener calls follow the same accept-then-notify order as typed input. The text is
        // rewritten even when onValueUpdated returns false, and then it shows the item's value as
        // the listener left it.
        ChecklistItem item = mChecklistItemThatRequestedTheBarcode;
        if (mListener != null && mListener.onValueUpdated(item, barcode)) {
            mListener.onValuesChanged();
            mListener.onValueChanged(item, barcode);
        }
        mTextViewThatRequestedTheBarcode.setText(String.format("%1$s (%2$s)", item.getName(), item.getValue()));
    }

    @Override
    public int getItemCount() {
        return mChecklistItems == null ? 0 : mChecklistItems.size();
    }

    /**
     * Base for every row type. It carries the shared listener and the owning adapter, which the
     * barcode row uses to record itself before a scan.
     */
    public static abstract class ChecklistItemViewHolder extends RecyclerView.ViewHolder {

        protected OnValuesChangedListener mListener;
        protected ChecklistAdapter mAdapter;
        public ChecklistItemViewHolder(View view, OnValuesChangedListener listener, ChecklistAdapter adapter) {
            super(view);
            mListener = listener;
            mAdapter = adapter;
        }
        /**
         * Called on each bind, including for recycled holders, so implementations set all view
         * state from the item passed in.
         */
        public abstract void onBind(ChecklistItem item, boolean enabled, boolean selected);
    }
}
