/*
 * Connects one list-row layout (R.layout.item_listitem_leclerc) to a ListItem. The static inflate
 * and bind factories create the concrete binding through the data-binding runtime, using the
 * default component when none is given. The subclass implements setListItem: it stores the item in
 * mListItem and schedules a rebind, which copies the item into the row's views.
 */
package com.solmetor.lib.proxy.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solmetor.lib.proxy.common.R;

import eu.ralvara.common.model.ListItem;

public abstract class ItemListitemLeclercBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout stateMarker;

  @Bindable
  protected ListItem mListItem;

  protected ItemListitemLeclercBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout stateMarker) {
    super(_bindingComponent, _root, _localFieldCount);
    this.stateMarker = stateMarker;
  }

  public abstract void setListItem(@Nullable ListItem listItem);

  @Nullable
  public ListItem getListItem() {
    return mListItem;
  }

  @NonNull
  public static ItemListitemLeclercBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Same as the four-argument form, using DataBindingUtil's default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_listitem_leclerc, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ItemListitemLeclercBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemListitemLeclercBinding>inflateInternal(inflater, R.layout.item_listitem_leclerc, root, attachToRoot, component);
  }

  @NonNull
  public static ItemListitemLeclercBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates the row without a parent and without attaching it. The caller must add the returned
    // root view to a container itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_listitem_leclerc, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ItemListitemLeclercBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemListitemLeclercBinding>inflateInternal(inflater, R.layout.item_listitem_leclerc, null, false, component);
  }

  /**
   * The view must be the root of this layout, otherwise there is no binding for it to return.
   */
  public static ItemListitemLeclercBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ItemListitemLeclercBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemListitemLeclercBinding)bind(component, view, R.layout.item_listitem_leclerc);
  }
}
