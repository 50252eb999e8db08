/*
 * Declares the binding for a shipment row variant that exposes stateMarker and holds a
 * ShipmentViewHolder.ViewModelFT. The subclass turns that view model into text, status colours and
 * a click target.
 */
package eu.ralvara.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import eu.ralvara.app.adapter.ShipmentViewHolder;

public abstract class ItemShipmentFtBinding extends ViewDataBinding {
  @NonNull
  public final View stateMarker;

  @Bindable
  protected ShipmentViewHolder.ViewModelFT mViewModel;

  protected ItemShipmentFtBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View stateMarker) {
    super(_bindingComponent, _root, _localFieldCount);
    this.stateMarker = stateMarker;
  }

  /**
   * The subclass stores the value, marks it dirty and schedules a rebind. Passing null is allowed.
   */
  public abstract void setViewModel(@Nullable ShipmentViewHolder.ViewModelFT viewModel);

  @Nullable
  public ShipmentViewHolder.ViewModelFT getViewModel() {
    return mViewModel;
  }
}
