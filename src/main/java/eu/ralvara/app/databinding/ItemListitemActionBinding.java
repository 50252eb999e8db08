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
import eu.ralvara.common.model.ListItem;

public abstract class ItemListitemActionBinding extends ViewDataBinding {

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

  @NonNull
  public static ItemListitemActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_listitem_action, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ItemListitemActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemListitemActionBinding>inflateInternal(inflater, R.layout.item_listitem_action, root, attachToRoot, component);
  }

  @NonNull
  public static ItemListitemActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_listitem_action, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ItemListitemActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemListitemActionBinding>inflateInternal(inflater, R.layout.item_listitem_action, null, false, component);
  }

  public static ItemListitemActionBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ItemListitemActionBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemListitemActionBinding)bind(component, view, R.layout.item_listitem_action);
  }
}
