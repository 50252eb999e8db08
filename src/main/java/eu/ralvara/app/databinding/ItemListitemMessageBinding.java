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

public abstract class ItemListitemMessageBinding extends ViewDataBinding {
  @NonNull
  public final TextView messageContent;

  @Bindable
  protected ListItem mListItem;

  protected ItemListitemMessageBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView messageContent) {
    super(_bindingComponent, _root, _localFieldCount);
    this.messageContent = messageContent;
  }

  public abstract void setListItem(@Nullable ListItem listItem);

  @Nullable
  public ListItem getListItem() {
    return mListItem;
  }

  @NonNull
  public static ItemListitemMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_listitem_message, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ItemListitemMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemListitemMessageBinding>inflateInternal(inflater, R.layout.item_listitem_message, root, attachToRoot, component);
  }

  @NonNull
  public static ItemListitemMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_listitem_message, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ItemListitemMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemListitemMessageBinding>inflateInternal(inflater, R.layout.item_listitem_message, null, false, component);
  }

  public static ItemListitemMessageBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ItemListitemMessageBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemListitemMessageBinding)bind(component, view, R.layout.item_listitem_message);
  }
}
