/*
 * Declares the binding contract for an action list row bound to a ListItem. It holds no view
 * references, and getListItem returns whatever item the subclass's setListItem stored.
 */
package eu.ralvara.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import eu.ralvara.common.model.ListItem;

public abstract class ItemListitemActionBinding extends ViewDataBinding {

  /**
   * This field is null until setListItem runs.
   */
  @Bindable
  protected ListItem mListItem;

  protected ItemListitemActionBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setListItem(@Nullable ListItem listItem);

  @Nullable
  public ListItem getListItem() {
    return mListItem;
  }
}
