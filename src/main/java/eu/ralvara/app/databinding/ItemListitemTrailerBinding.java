package eu.ralvara.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import eu.ralvara.app.R;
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

  public abstract void setListItem(@Nullable ListItem listItem);

  @Nullable
  public ListItem getListItem() {
    return mListItem;
  }

  @NonNull
  public static ItemListitemTrailerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_listitem_trailer, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ItemListitemTrailerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemListitemTrailerBinding>inflateInternal(inflater, R.layout.item_listitem_trailer, root, attachToRoot, component);
  }

  @NonNull
  public static ItemListitemTrailerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_listitem_trailer, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ItemListitemTrailerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemListitemTrailerBinding>inflateInternal(inflater, R.layout.item_listitem_trailer, null, false, component);
  }

  public static ItemListitemTrailerBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ItemListitemTrailerBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemListitemTrailerBinding)bind(component, view, R.layout.item_listitem_trailer);
  }
}
