/*
 * Declares the binding for a list row whose only bound view is the text view trailerName. It keeps
 * the ListItem that the concrete subclass uses to fill that view.
 */
package eu.ralvara.app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import eu.ralvara.common.model.ListItem;

public abstract class ItemListitemTrailerBinding extends ViewDataBinding {
  @NonNull
  public final TextView trailerName;

  @Bindable
  protected ListItem mListItem;

  protected ItemListitemTrailerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView trailerName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.trailerName = trailerName;
  }

  /**
   * The implementation stores the item, sets a dirty bit and requests a rebind. Null is allowed
   * and leads to null text being written.
   */
  public abstract void setListItem(@Nullable ListItem listItem);

  @Nullable
  public ListItem getListItem() {
    return mListItem;
  }
}
