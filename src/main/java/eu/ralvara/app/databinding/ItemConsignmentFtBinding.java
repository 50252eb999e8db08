/*
 * Declares the binding contract for a consignment row backed by ConsignmentViewHolder.ViewModelFT.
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

public abstract class ItemConsignmentFtBinding extends ViewDataBinding {
  @NonNull
  public final View stateMarker;

  /**
   * Only the subclass setter writes this field, and it stays null until a view model is set, so
   * getViewModel may return null.
   */
  @Bindable
  protected ConsignmentViewHolder.ViewModelFT mViewModel;

  protected ItemConsignmentFtBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View stateMarker) {
    super(_bindingComponent, _root, _localFieldCount);
    this.stateMarker = stateMarker;
  }

  public abstract void setViewModel(@Nullable ConsignmentViewHolder.ViewModelFT viewModel);

  @Nullable
  public ConsignmentViewHolder.ViewModelFT getViewModel() {
    return mViewModel;
  }
}
