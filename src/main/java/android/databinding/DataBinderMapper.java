/*
 * Maps data-binding layout resources to their binding classes in both directions. getLayoutId
 * turns a root view tag string into a layout resource id. getDataBinder takes that id and an
 * inflated root view and calls the matching binding class's static bind method.
 * convertBrIdToString turns a numeric binding variable id into its name through a fixed table. The
 * methods keep no state apart from that table, so they can be called in any order.
 */
package android.databinding;

import android.view.View;

import com.solmetor.lib.proxy.common.R;
import com.solmetor.lib.proxy.common.databinding.ItemListitemLeclercBinding;

import eu.ralvara.app.databinding.ItemConsignmentBinding;
import eu.ralvara.app.databinding.ItemConsignmentSmallBinding;
import eu.ralvara.app.databinding.ItemListitemActionBinding;
import eu.ralvara.app.databinding.ItemListitemDatabindingBinding;
import eu.ralvara.app.databinding.ItemListitemMessageBinding;
import eu.ralvara.app.databinding.ItemListitemTrailerBinding;
import eu.ralvara.app.databinding.ItemShipmentBinding;
import eu.ralvara.app.databinding.ItemShipmentStateBinding;

/**
 * This class is a generated mapper from layout IDs to the generated
 * concrete subclasses of DataBinders.
 */
class DataBinderMapper {

    // The minimum SDK version of every item in this APK
    static final int TARGET_MIN_SDK = 15;

  public DataBinderMapper() {
  }

  /**
   * Multi-root form, for layouts inflated into several root views. It returns null for every
   * layout id, so none of the mapped layouts is bound this way.
   */
  ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] roots,
int layoutId) {
    return null;
  }

  /**
   * Binds a single root view. The layout ids come from two R classes: item_listitem_action uses
   * the app's R, and every other case uses the common library's R. An id not listed here falls
   * through the switch and returns null.
   */
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View root, int layoutId) {
    switch(layoutId) {
      case R.layout.item_consignment :
        return ItemConsignmentBinding.bind(root, bindingComponent);
      case R.layout.item_consignment_small :
        return ItemConsignmentSmallBinding.bind(root, bindingComponent);
      case eu.ralvara.app.R.layout.item_listitem_action :
        return ItemListitemActionBinding.bind(root, bindingComponent);
      case R.layout.item_listitem_databinding :
        return ItemListitemDatabindingBinding.bind(root, bindingComponent);
      case R.layout.item_listitem_leclerc :
        return ItemListitemLeclercBinding.bind(root, bindingComponent);
      case R.layout.item_listitem_message :
        return ItemListitemMessageBinding.bind(root, bindingComponent);
      case R.layout.item_listitem_trailer :
        return ItemListitemTrailerBinding.bind(root, bindingComponent);
      case R.layout.item_shipment :
        return ItemShipmentBinding.bind(root, bindingComponent);
      case R.layout.item_shipment_state :
        return ItemShipmentStateBinding.bind(root, bindingComponent);
    }
    return null;
  }

  /**
   * Tags have the form "layout/<layout name>_0". The switch first matches the String hash and then
   * confirms with equals, so an unrelated tag with the same hash breaks out and ends at 0 instead
   * of returning a wrong layout. For example, "layout/item_shipment_0" yields
   * R.layout.item_shipment.
   */
  int getLayoutId(String tag) {
    // Null is handled first because hashCode would throw on it; like an unknown tag, it gives 0.
    if (tag == null) {
      return 0;
    }
    final int code = tag.hashCode();
    switch(code) {
      case -1085319321: {
        if(tag.equals("layout/item_consignment_0")) {
          return R.layout.item_consignment;
        }
        break;
      }
      case -425767697: {
        if(tag.equals("layout/item_consignment_small_0")) {
          return R.layout.item_consignment_small;
        }
        break;
      }
      case -1962922354: {
        if(tag.equals("layout/item_listitem_action_0")) {
          return eu.ralvara.app.R.layout.item_listitem_action;
        }
        break;
      }
      case -915660091: {
        if(tag.equals("layout/item_listitem_databinding_0")) {
          return R.layout.item_listitem_databinding;
        }
        break;
      }
      case -2063444002: {
        if(tag.equals("layout/item_listitem_leclerc_0")) {
          return R.layout.item_listitem_leclerc;
        }
        break;
      }
      case 1935610033: {
        if(tag.equals("layout/item_listitem_message_0")) {
          return R.layout.item_listitem_message;
        }
        break;
      }
      case -16315683: {
        if(tag.equals("layout/item_listitem_trailer_0")) {
          return R.layout.item_listitem_trailer;
        }
        break;
      }
      case 1233117842: {
        if(tag.equals("layout/item_shipment_0")) {
          return R.layout.item_shipment;
        }
        break;
      }
      case -40042268: {
        if(tag.equals("layout/item_shipment_state_0")) {
          return R.layout.item_shipment_state;
        }
        break;
      }
    }
    return 0;
  }

  /**
   * Indexes into sKeys: 2 gives "listItem" and 0 gives "_all". Any id below 0, or at or past the
   * table length of 4, gives null instead of an exception.
   */
  String convertBrIdToString(int localId) {
    if (localId < 0 || localId >= InnerBrLookup.sKeys.length) {
        return null;
    }
    return InnerBrLookup.sKeys[localId];
  }

    private static class InnerBrLookup {
        static String[] sKeys = new String[] {
            "_all",
            "customViewModel",
            "listItem",
            "viewModel"};
    }
}
