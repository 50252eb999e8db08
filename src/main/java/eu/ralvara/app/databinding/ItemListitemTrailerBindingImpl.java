/*
 * Shows a ListItem's description in the row's trailerName view. Changes go through setListItem or
 * invalidateAll, which set bits in mDirtyFlags under the instance lock and request a rebind.
 * executeBindings then takes and clears those bits and, if any relevant bit was set, writes the
 * text. The views are found once in the constructor and kept in final fields.
 */
package eu.ralvara.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eu.ralvara.app.BR;

public class ItemListitemTrailerBindingImpl extends ItemListitemTrailerBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ItemListitemTrailerBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills a two-slot array: root layout in slot 0, trailerName in slot 1.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private ItemListitemTrailerBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.trailerName.setTag(null);
        setRootTag(root);
        // Forces a first full pass (flag 0x2), so the view is written once even without an item.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only BR.listItem is handled; other ids give false. A non-ListItem value makes the cast
        // throw ClassCastException.
        if (BR.listItem == variableId) {
            setListItem((eu.ralvara.common.model.ListItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setListItem(@Nullable eu.ralvara.common.model.ListItem ListItem) {
        this.mListItem = ListItem;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.listItem);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Reading and zeroing the flags together under the lock keeps a concurrent setListItem
            // from being lost: its bit lands after the clear and triggers another pass.
            mDirtyFlags = 0;
        }
        java.lang.String listItemDescription = null;
        eu.ralvara.common.model.ListItem listItem = mListItem;

        // Example: flags 0x1 (item set) or 0x2 (full refresh) both give a nonzero result with 0x3,
        // so the description is read. With no item it remains null and null is written below.
        if ((dirtyFlags & 0x3L) != 0) {

                if (listItem != null) {
                    // read listItem.description
                    listItemDescription = listItem.getDescription();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.trailerName, listItemDescription);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): listItem
        flag 1 (0x2L): null
    flag mapping end*/
}
