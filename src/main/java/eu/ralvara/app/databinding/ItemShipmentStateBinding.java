package eu.ralvara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import eu.ralvara.app.R;

public abstract class ItemShipmentStateBinding extends ViewDataBinding {
  @NonNull
  public final View stateMarker;

  @NonNull
  public final TextView label;

  protected ItemShipmentStateBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View stateMarker,
      TextView label) {
    super(_bindingComponent, _root, _localFieldCount);
    this.stateMarker = stateMarker;
    this.label = label;
  }

  @NonNull
  public static ItemShipmentStateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_shipment_state, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ItemShipmentStateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemShipmentStateBinding>inflateInternal(inflater, R.layout.item_shipment_state, root, attachToRoot, component);
  }

  @NonNull
  public static ItemShipmentStateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_shipment_state, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ItemShipmentStateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemShipmentStateBinding>inflateInternal(inflater, R.layout.item_shipment_state, null, false, component);
  }

  public static ItemShipmentStateBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ItemShipmentStateBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemShipmentStateBinding)bind(component, view, R.layout.item_shipment_state);
  }
}
