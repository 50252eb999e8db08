/*
 * Fills a row of a root layout, a state marker and five text views from a
 * ShipmentViewHolder.ViewModelFT. setViewModel and invalidateAll only record dirty bits in
 * mDirtyFlags and request a rebind. The actual view writes happen later in executeBindings, which
 * reads nveOrCustomer, product name, position, consignment and the status resources in one go. The
 * root's click listener is attached once and forwards each click to the current view model.
 */
package eu.ralvara.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eu.ralvara.app.BR;

public class ItemShipmentFtBindingImpl extends ItemShipmentFtBinding {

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
    @NonNull
    private final android.widget.TextView mboundView4;
    @NonNull
    private final android.widget.TextView mboundView5;
    @NonNull
    private final android.widget.TextView mboundView6;
    // listeners
    private final android.view.View.OnClickListener mCallback1 = new android.view.View.OnClickListener() {
        // The view model is read at click time, so a later setViewModel takes effect for clicks at
        // once. A null view model makes the click a no-op.
        @Override
        public void onClick(android.view.View callbackArg_0) {
            // viewModel.onSelected()
            eu.ralvara.app.adapter.ShipmentViewHolder.ViewModelFT viewModel = mViewModel;
            if (viewModel != null) {
                viewModel.onSelected();
            }
        }
    };

    public ItemShipmentFtBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Seven slots: root layout at 0, state marker at 1, then the text views for nveOrCustomer,
        // product name, position, consignment and status at 2 to 6.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ItemShipmentFtBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.view.View) bindings[1]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.stateMarker.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (android.widget.TextView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (android.widget.TextView) bindings[6];
        this.mboundView6.setTag(null);
        setRootTag(root);
        // Flag 0x2 makes the first pass do everything, including attaching the click listener.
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
        // Returns false for any other id. A value of the wrong type makes the cast throw
        // ClassCastException.
        if (BR.viewModel == variableId) {
            setViewModel((eu.ralvara.app.adapter.ShipmentViewHolder.ViewModelFT) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable eu.ralvara.app.adapter.ShipmentViewHolder.ViewModelFT ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x1 alone refreshes the data views; the listener set on the first pass stays as
            // it is.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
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
            // The copy-and-clear under the lock pairs with the locked bit setting in the setters,
            // so no update made during binding is dropped.
            mDirtyFlags = 0;
        }
        java.lang.String viewModelNveOrCustomer = null;
        java.lang.String viewModelProductName = null;
        java.lang.String viewModelPosition = null;
        java.lang.String viewModelConsignment = null;
        int viewModelStatusText = 0;
        int viewModelStatusTextColor = 0;
        int viewModelStatusColor = 0;
        eu.ralvara.app.adapter.ShipmentViewHolder.ViewModelFT viewModel = mViewModel;

        // Either bit triggers the reads. Example: flags 0x1 & 0x3 = 0x1, so the values are read;
        // but 0x1 & 0x2 = 0, so the listener block below is skipped. A null view model leaves the
        // strings null and the resource ids 0.
        if ((dirtyFlags & 0x3L) != 0) {

                if (viewModel != null) {
                    // read viewModel.nveOrCustomer
                    viewModelNveOrCustomer = viewModel.getNveOrCustomer();
                    // read viewModel.productName
                    viewModelProductName = viewModel.getProductName();
                    // read viewModel.position
                    viewModelPosition = viewModel.getPosition();
                    // read viewModel.consignment
                    viewModelConsignment = viewModel.getConsignment();
                    // read viewModel.statusText
                    viewModelStatusText = viewModel.getStatusText();
                    // read viewModel.statusTextColor
                    viewModelStatusTextColor = viewModel.getStatusTextColor();
                    // read viewModel.statusColor
                    viewModelStatusColor = viewModel.getStatusColor();
                }
        }
        // Bit 0x2 (full refresh) sets the listeners.
        if ((dirtyFlags & 0x2L) != 0) {

            this.mboundView0.setOnClickListener(mCallback1);
        }
        // With a null view model the four text views receive null text.
        if ((dirtyFlags & 0x3L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, viewModelNveOrCustomer);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView3, viewModelProductName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView4, viewModelPosition);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView5, viewModelConsignment);
            // This skip keeps 0 from being passed as a resource id, but it also means the last
            // status text and colours remain when the view model becomes null.
            if (viewModel != null) {
                // the status text and colours are resource ids, which a missing view model does not give
                this.mboundView6.setText(viewModelStatusText);
                // The text colour and the marker background are each resolved from their resource
                // id using the view's own context.
                this.mboundView6.setTextColor(getColorFromResource(this.mboundView6, viewModelStatusTextColor));
                this.stateMarker.setBackgroundColor(getColorFromResource(this.stateMarker, viewModelStatusColor));
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
