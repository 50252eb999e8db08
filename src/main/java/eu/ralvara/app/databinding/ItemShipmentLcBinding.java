/*
 * Declares the binding for a shipment row variant that exposes stateMarker and holds a
 * ShipmentViewHolder.ViewModelLc. The subclass reads that view model for its texts, status colours
 * and click handling.
 */
package eu.ralvara.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import eu.ralvara.app.adapter.ShipmentViewHolder;

public abstract class ItemShipmentLcBinding extends ViewDataBinding {
  @NonNull
  public final View stateMarker;

  @Bindable
  protected ShipmentViewHolder.ViewModelLc mViewModel;

  protected ItemShipmentLcBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View stateMarker) {
    super(_bindingComponent, _root, _localFieldCount);
    this.stateMarker = stateMarker;
  }

  /**
   * Implementations keep the value, flag it dirty and request a rebind. Null is permitted.
   */
  public abstract void setViewModel(@Nullable ShipmentViewHolder.ViewModelLc viewModel);

  @Nullable
  public ShipmentViewHolder.ViewModelLc getViewModel() {
    return mViewModel;
  }
}
