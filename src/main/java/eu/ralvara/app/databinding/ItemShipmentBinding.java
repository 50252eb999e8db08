/*
 * Declares the binding for a shipment row that exposes the stateMarker view and holds a
 * ShipmentViewHolder.ViewModel. The subclass reads that view model for texts, status resources and
 * click handling.
 */
package eu.ralvara.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import eu.ralvara.app.adapter.ShipmentViewHolder;

public abstract class ItemShipmentBinding extends ViewDataBinding {
  @NonNull
  public final View stateMarker;

  @Bindable
  protected ShipmentViewHolder.ViewModel mViewModel;

  protected ItemShipmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View stateMarker) {
    super(_bindingComponent, _root, _localFieldCount);
    this.stateMarker = stateMarker;
  }

  /**
   * Implemented to store the view model, set the dirty bit and request a rebind; null is accepted.
   */
  public abstract void setViewModel(@Nullable ShipmentViewHolder.ViewModel viewModel);

  @Nullable
  public ShipmentViewHolder.ViewModel getViewModel() {
    return mViewModel;
  }
}
