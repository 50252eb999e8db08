/*
 * Declares the binding contract for a list row bound to a ListItem that also exposes a stateMarker
 * view. The implementation supplies stateMarker through the constructor, and getListItem returns
 * the item stored by setListItem.
 */
package eu.ralvara.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import eu.ralvara.common.model.ListItem;

public abstract class ItemListitemDatabindingBinding extends ViewDataBinding {
  /**
   * Assigned once by the constructor from the view the implementation located for it.
   */
  @NonNull
  public final View stateMarker;

  @Bindable
  protected ListItem mListItem;

  protected ItemListitemDatabindingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View stateMarker) {
    super(_bindingComponent, _root, _localFieldCount);
    this.stateMarker = stateMarker;
  }

  public abstract void setListItem(@Nullable ListItem listItem);

  @Nullable
  public ListItem getListItem() {
    return mListItem;
  }
}
