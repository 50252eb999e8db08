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

public abstract class ItemListitemDatabindingBinding extends ViewDataBinding {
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

  @NonNull
  public static ItemListitemDatabindingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_listitem_databinding, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ItemListitemDatabindingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemListitemDatabindingBinding>inflateInternal(inflater, R.layout.item_listitem_databinding, root, attachToRoot, component);
  }

  @NonNull
  public static ItemListitemDatabindingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_listitem_databinding, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ItemListitemDatabindingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemListitemDatabindingBinding>inflateInternal(inflater, R.layout.item_listitem_databinding, null, false, component);
  }

  public static ItemListitemDatabindingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ItemListitemDatabindingBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemListitemDatabindingBinding)bind(component, view, R.layout.item_listitem_databinding);
  }
}
