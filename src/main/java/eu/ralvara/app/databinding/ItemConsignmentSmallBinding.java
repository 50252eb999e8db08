/*
 * Declares the binding contract for a consignment row backed by ConsignmentViewHolder.ViewModel.
 * The implementation passes in the state marker view through the constructor and stores the view
 * model through setViewModel, and getViewModel returns that stored model.
 */
package eu.ralvara.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import eu.ralvara.app.adapter.ConsignmentViewHolder;

public abstract class ItemConsignmentSmallBinding extends ViewDataBinding {
  @NonNull
  public final View stateMarker;

  /**
   * The subclass setter is the only writer, so this field is null until a view model is set and
   * getViewModel may return null.
   */
  @Bindable
  protected ConsignmentViewHolder.ViewModel mViewModel;

  protected ItemConsignmentSmallBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View stateMarker) {
    super(_bindingComponent, _root, _localFieldCount);
    this.stateMarker = stateMarker;
  }

  public abstract void setViewModel(@Nullable ConsignmentViewHolder.ViewModel viewModel);

  @Nullable
  public ConsignmentViewHolder.ViewModel getViewModel() {
    return mViewModel;
  }
}
