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

public abstract class ItemConsignmentSmallFtBinding extends ViewDataBinding {
  @NonNull
  public final View stateMarker;

  @Bindable
  protected ConsignmentViewHolder.ViewModelFT mViewModel;

  protected ItemConsignmentSmallFtBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View stateMarker) {
    super(_bindingComponent, _root, _localFieldCount);
    this.stateMarker = stateMarker;
  }

  public abstract void setViewModel(@Nullable ConsignmentViewHolder.ViewModelFT viewModel);

  @Nullable
  public ConsignmentViewHolder.ViewModelFT getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ItemConsignmentSmallFtBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_consignment_small_ft, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ItemConsignmentSmallFtBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemConsignmentSmallFtBinding>inflateInternal(inflater, R.layout.item_consignment_small_ft, root, attachToRoot, component);
  }

  @NonNull
  public static ItemConsignmentSmallFtBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_consignment_small_ft, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ItemConsignmentSmallFtBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemConsignmentSmallFtBinding>inflateInternal(inflater, R.layout.item_consignment_small_ft, null, false, component);
  }

  public static ItemConsignmentSmallFtBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ItemConsignmentSmallFtBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemConsignmentSmallFtBinding)bind(component, view, R.layout.item_consignment_small_ft);
  }
}
