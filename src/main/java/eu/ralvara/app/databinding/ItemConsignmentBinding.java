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
import eu.ralvara.app.adapter.ConsignmentViewHolder;

public abstract class ItemConsignmentBinding extends ViewDataBinding {
  @NonNull
  public final View stateMarker;

  @Bindable
  protected ConsignmentViewHolder.ViewModel mViewModel;

  protected ItemConsignmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View stateMarker) {
    super(_bindingComponent, _root, _localFieldCount);
    this.stateMarker = stateMarker;
  }

  public abstract void setViewModel(@Nullable ConsignmentViewHolder.ViewModel viewModel);

  @Nullable
  public ConsignmentViewHolder.ViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ItemConsignmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_consignment, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ItemConsignmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemConsignmentBinding>inflateInternal(inflater, R.layout.item_consignment, root, attachToRoot, component);
  }

  @NonNull
  public static ItemConsignmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_consignment, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ItemConsignmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemConsignmentBinding>inflateInternal(inflater, R.layout.item_consignment, null, false, component);
  }

  public static ItemConsignmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ItemConsignmentBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemConsignmentBinding)bind(component, view, R.layout.item_consignment);
  }
}
