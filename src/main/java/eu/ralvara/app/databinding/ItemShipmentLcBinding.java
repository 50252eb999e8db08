package eu.ralvara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import eu.ralvara.app.R;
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

  public abstract void setViewModel(@Nullable ShipmentViewHolder.ViewModelLc viewModel);

  @Nullable
  public ShipmentViewHolder.ViewModelLc getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ItemShipmentLcBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_shipment_lc, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ItemShipmentLcBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemShipmentLcBinding>inflateInternal(inflater, R.layout.item_shipment_lc, root, attachToRoot, component);
  }

  @NonNull
  public static ItemShipmentLcBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_shipment_lc, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ItemShipmentLcBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemShipmentLcBinding>inflateInternal(inflater, R.layout.item_shipment_lc, null, false, component);
  }

  public static ItemShipmentLcBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ItemShipmentLcBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemShipmentLcBinding)bind(component, view, R.layout.item_shipment_lc);
  }
}
