/*
 * Implements the row binding. The constructor takes the five views out of the layout tree, keeps
 * four of them and marks the binding dirty. setListItem and invalidateAll set bits in mDirtyFlags.
 * executeBindings takes those bits under the lock and clears them, then writes the item's
 * description and the token values stored under keys "166" and "188" into three TextViews. It also
 * hides the "188" text when that value is empty.
 */
package com.solmetor.lib.proxy.common.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.BR;
import com.solmetor.lib.proxy.common.R;

public class ItemListitemLeclercBindingImpl extends ItemListitemLeclercBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Puts stateMarker in slot 4 of the bindings array. mapBindings fills slots 0 to 3 (the
        // root and the three TextViews) from view tags instead of ids.
        sViewsWithIds.put(R.id.stateMarker, 4);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView1;
    @NonNull
    private final android.widget.TextView mboundView2;
    @NonNull
    private final android.widget.TextView mboundView3;

    public ItemListitemLeclercBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 5 is the size of the bindings array, so slots 0 to 4 exist.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ItemListitemLeclercBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count is 0 because nothing observable is watched, which is why
        // onFieldChange always returns false.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[4]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the layout tags once they have been used, so they are not found again as binding
        // markers.
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        // Tags the root with this binding so that bind(view) can return it later.
        setRootTag(root);
        // Forces the first executeBindings to write every view even before any item is set. With
        // no item, all three texts become null.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns instead of ORing. Any pending bits are replaced by 0x2, which still
                // falls inside the 0x3 mask, so the next pass rebinds everything.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any bit is set, including the all-ones value the field starts with.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the listItem variable is recognised. Any other id returns false and changes
        // nothing. A non-ListItem value throws ClassCastException at the cast.
        if (BR.listItem == variableId) {
            setListItem((eu.ralvara.common.model.ListItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setListItem(@Nullable eu.ralvara.common.model.ListItem ListItem) {
        // The field is written before the dirty bit, so a pass triggered by that bit reads the new
        // item.
        this.mListItem = ListItem;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers of the @Bindable listItem property, separately from the view refresh
        // requested next.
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
            // Takes a copy of the flags and clears them under the lock. A setListItem that arrives
            // during the pass sets fresh bits and causes another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String listItemDescription = null;
        java.util.Map<java.lang.String, java.lang.String> listItemTokens = null;
        eu.ralvara.common.model.ListItem listItem = mListItem;
        java.lang.String listItemTokens166 = null;
        java.lang.String listItemTokens188 = null;
        boolean listItemTokens188Empty = false;
        int listItemTokens188Visibility = 0;

        // 0x3 covers both the item bit and the invalidateAll bit.
        if ((dirtyFlags & 0x3L) != 0) {



                // With a null item, the description and tokens stay null, so all three TextViews
                // are cleared.
                if (listItem != null) {
                    // read listItem.description
                    listItemDescription = listItem.getDescription();
                    // read listItem.tokens
                    listItemTokens = listItem.getTokens();
                }


                // A missing key or a null tokens map leaves the matching text null.
                if (listItemTokens != null) {
                    // read listItem.tokens.get("166")
                    listItemTokens166 = listItemTokens.get("166");
                    // read listItem.tokens.get("188")
                    listItemTokens188 = listItemTokens.get("188");
                }


                // read StringUtils.isEmpty(listItem.tokens.get("188"))
                listItemTokens188Empty = StringUtils.isEmpty(listItemTokens188);
            // Null or empty "188" value: the view becomes INVISIBLE and keeps its space in the
            // layout. Any other value: VISIBLE. For example, tokens {"188": ""} give INVISIBLE
            // with empty text, and {"188": "5"} give VISIBLE showing "5".
            if((dirtyFlags & 0x3L) != 0) {
                if(listItemTokens188Empty) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }


                // read StringUtils.isEmpty(listItem.tokens.get("188")) ? View.INVISIBLE : View.VISIBLE
                listItemTokens188Visibility = ((listItemTokens188Empty) ? (android.view.View.INVISIBLE) : (android.view.View.VISIBLE));
        }
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, listItemDescription);
            // Visibility is set first, but the text is still written when the view is hidden.
            this.mboundView2.setVisibility(listItemTokens188Visibility);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, listItemTokens188);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, listItemTokens166);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): listItem
        flag 1 (0x2L): null
        flag 2 (0x4L): StringUtils.isEmpty(listItem.tokens.get("188")) ? View.INVISIBLE : View.VISIBLE
        flag 3 (0x8L): StringUtils.isEmpty(listItem.tokens.get("188")) ? View.INVISIBLE : View.VISIBLE
    flag mapping end*/
}
