/*
 * Fills a small consignment row from a ConsignmentViewHolder.ViewModelFT: name text, an "open /
 * total" shipment count, a stateMarker colour and clicks on the root LinearLayout. setViewModel
 * and invalidateAll mark bits in mDirtyFlags and request a rebind. executeBindings then takes and
 * clears those bits and writes values read from the view model into the views. Both bits re-read
 * everything, while only the full-refresh bit 0x2 attaches the click listener.
 */
package eu.ralvara.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eu.ralvara.app.BR;

public class ItemConsignmentSmallFtBindingImpl extends ItemConsignmentSmallFtBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView2;
    @NonNull
    private final android.widget.TextView mboundView3;
    // listeners
    private final android.view.View.OnClickListener mCallback1 = new android.view.View.OnClickListener() {
        // mViewModel is read on each click, so the listener tracks the current view model, and
        // clicks are ignored while it is null.
        @Override
        public void onClick(android.view.View callbackArg_0) {
            // viewModel.onSelected()
            eu.ralvara.app.adapter.ConsignmentViewHolder.ViewModelFT viewModel = mViewModel;
            if (viewModel != null) {
                viewModel.onSelected();
            }
        }
    };

    public ItemConsignmentSmallFtBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings finds the four tagged views and returns them by binding index; the null
        // tables mean no includes and no views found only by id.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ItemConsignmentSmallFtBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Position 1 holds stateMarker, which the base constructor keeps as a public field.
        super(bindingComponent, root, 0
            , (android.view.View) bindings[1]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clearing the tag removes the binding marker that mapBindings used to find this view.
        this.mboundView0.setTag(null);
        this.stateMarker.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        setRootTag(root);
        // The first pass runs with the full-refresh bit, so the listener is attached and null
        // defaults are shown before any view model exists.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assignment discards a pending 0x1 bit, which is harmless because each 0x3 test
                // also passes on 0x2.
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
        // Ids other than BR.viewModel give false; a value that is not a ViewModelFT fails the cast
        // with ClassCastException.
        if (BR.viewModel == variableId) {
            setViewModel((eu.ralvara.app.adapter.ConsignmentViewHolder.ViewModelFT) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable eu.ralvara.app.adapter.ConsignmentViewHolder.ViewModelFT ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // OR preserves a pending 0x2 bit so listener attachment still happens.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        // The rebind is scheduled rather than run at once, so several setter calls before the next
        // frame collapse into one pass.
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered here (local field count 0), so no change needs
        // handling.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Snapshot and clear share one lock, so a bit set by another thread after the snapshot
            // survives to the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelName = null;
        int viewModelNumShipments = 0;
        int viewModelNumOpenShipments = 0;
        java.lang.String shipmentCounts = null;
        boolean viewModelOpen = false;
        boolean viewModelHasListener = false;
        // A null view model leaves the defaults: no name, "0 / 0", open false and not clickable.
        eu.ralvara.app.adapter.ConsignmentViewHolder.ViewModelFT viewModel = mViewModel;

        // Example: 4 open shipments of 9 give "4 / 9".
        if ((dirtyFlags & 0x3L) != 0) {

                if (viewModel != null) {
                    // read viewModel.name
                    viewModelName = viewModel.getName();
                    // read viewModel.numShipments
                    viewModelNumShipments = viewModel.getNumShipments();
                    // read viewModel.numOpenShipments
                    viewModelNumOpenShipments = viewModel.getNumOpenShipments();
                    // read viewModel.open
                    viewModelOpen = viewModel.isOpen();
                    // read viewModel.hasListener()
                    viewModelHasListener = viewModel.hasListener();
                }
                // read viewModel.numOpenShipments + " / " + viewModel.numShipments
                shipmentCounts = viewModelNumOpenShipments + " / " + viewModelNumShipments;
        }
        // Bit 0x2 (full refresh) sets the listeners.
        if ((dirtyFlags & 0x2L) != 0) {

            this.mboundView0.setOnClickListener(mCallback1);
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // This must run after setOnClickListener, which forces the view clickable; the reverse
            // order would leave the row clickable when hasListener() is false.
            this.mboundView0.setClickable(viewModelHasListener);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, viewModelName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, shipmentCounts);
            // open consignments are marked like open shipments, finished ones like finished shipments
            this.stateMarker.setBackgroundColor(getColorFromResource(this.stateMarker, viewModelOpen ? eu.ralvara.app.R.color.content_darkgrey : eu.ralvara.app.R.color.content_ok));
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
