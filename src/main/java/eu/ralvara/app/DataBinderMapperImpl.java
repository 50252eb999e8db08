/*
 * Maps layout resource ids to the generated ViewDataBinding classes of twelve list-item layouts.
 * getDataBinder turns a resource id into a small local code through INTERNAL_LAYOUT_ID_LOOKUP,
 * then requires the root view's tag to equal that layout's "layout/<name>_0" string before it
 * builds the matching binding. getLayoutId goes the other way, from tag string to resource id, and
 * convertBrIdToString turns BR variable ids into their names. Layouts not listed here yield null
 * or 0, and collectDependencies adds the base-adapters mapper alongside this one.
 */
package eu.ralvara.app;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import eu.ralvara.app.databinding.ItemConsignmentBindingImpl;
import eu.ralvara.app.databinding.ItemConsignmentFtBindingImpl;
import eu.ralvara.app.databinding.ItemConsignmentSmallBindingImpl;
import eu.ralvara.app.databinding.ItemConsignmentSmallFtBindingImpl;
import eu.ralvara.app.databinding.ItemListitemActionBindingImpl;
import eu.ralvara.app.databinding.ItemListitemDatabindingBindingImpl;
import eu.ralvara.app.databinding.ItemListitemMessageBindingImpl;
import eu.ralvara.app.databinding.ItemListitemTrailerBindingImpl;
import eu.ralvara.app.databinding.ItemShipmentBindingImpl;
import eu.ralvara.app.databinding.ItemShipmentFtBindingImpl;
import eu.ralvara.app.databinding.ItemShipmentLcBindingImpl;
import eu.ralvara.app.databinding.ItemShipmentStateBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local codes start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 means that
   * this mapper does not handle the layout.
   */
  private static final int LAYOUT_ITEMCONSIGNMENT = 1;

  private static final int LAYOUT_ITEMCONSIGNMENTFT = 2;

  private static final int LAYOUT_ITEMCONSIGNMENTSMALL = 3;

  private static final int LAYOUT_ITEMCONSIGNMENTSMALLFT = 4;

  private static final int LAYOUT_ITEMLISTITEMACTION = 5;

  private static final int LAYOUT_ITEMLISTITEMDATABINDING = 6;

  private static final int LAYOUT_ITEMLISTITEMMESSAGE = 7;

  private static final int LAYOUT_ITEMLISTITEMTRAILER = 8;

  private static final int LAYOUT_ITEMSHIPMENT = 9;

  private static final int LAYOUT_ITEMSHIPMENTFT = 10;

  private static final int LAYOUT_ITEMSHIPMENTLC = 11;

  private static final int LAYOUT_ITEMSHIPMENTSTATE = 12;

  /**
   * The initial capacity of 12 matches the twelve entries put in below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(12);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_consignment, LAYOUT_ITEMCONSIGNMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_consignment_ft, LAYOUT_ITEMCONSIGNMENTFT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_consignment_small, LAYOUT_ITEMCONSIGNMENTSMALL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_consignment_small_ft, LAYOUT_ITEMCONSIGNMENTSMALLFT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_listitem_action, LAYOUT_ITEMLISTITEMACTION);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_listitem_databinding, LAYOUT_ITEMLISTITEMDATABINDING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_listitem_message, LAYOUT_ITEMLISTITEMMESSAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_listitem_trailer, LAYOUT_ITEMLISTITEMTRAILER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_shipment, LAYOUT_ITEMSHIPMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_shipment_ft, LAYOUT_ITEMSHIPMENTFT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_shipment_lc, LAYOUT_ITEMSHIPMENTLC);
    INTERNAL_LAYOUT_ID_LOOKUP.put(eu.ralvara.app.R.layout.item_shipment_state, LAYOUT_ITEMSHIPMENTSTATE);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For R.layout.item_shipment this gives 9; for a layout that is not in the table it gives 0,
    // and the method ends at return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A null tag on a listed layout is an error, while an unlisted layout id returns null
      // without reading the tag.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // The cases cover every code the table can return, and each one either returns a binding or
      // throws.
      switch(localizedLayoutId) {
        case  LAYOUT_ITEMCONSIGNMENT: {
          // The tag must name the same layout; for example, a view tagged layout/item_shipment_0
          // but passed with item_consignment's id throws instead of getting the wrong binding.
          if ("layout/item_consignment_0".equals(tag)) {
            return new ItemConsignmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_consignment is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMCONSIGNMENTFT: {
          if ("layout/item_consignment_ft_0".equals(tag)) {
            return new ItemConsignmentFtBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_consignment_ft is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMCONSIGNMENTSMALL: {
          if ("layout/item_consignment_small_0".equals(tag)) {
            return new ItemConsignmentSmallBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_consignment_small is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMCONSIGNMENTSMALLFT: {
          if ("layout/item_consignment_small_ft_0".equals(tag)) {
            return new ItemConsignmentSmallFtBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_consignment_small_ft is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMLISTITEMACTION: {
          if ("layout/item_listitem_action_0".equals(tag)) {
            return new ItemListitemActionBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_listitem_action is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMLISTITEMDATABINDING: {
          if ("layout/item_listitem_databinding_0".equals(tag)) {
            return new ItemListitemDatabindingBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_listitem_databinding is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMLISTITEMMESSAGE: {
          if ("layout/item_listitem_message_0".equals(tag)) {
            return new ItemListitemMessageBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_listitem_message is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMLISTITEMTRAILER: {
          if ("layout/item_listitem_trailer_0".equals(tag)) {
            return new ItemListitemTrailerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_listitem_trailer is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSHIPMENT: {
          if ("layout/item_shipment_0".equals(tag)) {
            return new ItemShipmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_shipment is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSHIPMENTFT: {
          if ("layout/item_shipment_ft_0".equals(tag)) {
            return new ItemShipmentFtBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_shipment_ft is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSHIPMENTLC: {
          if ("layout/item_shipment_lc_0".equals(tag)) {
            return new ItemShipmentLcBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_shipment_lc is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMSHIPMENTSTATE: {
          if ("layout/item_shipment_state_0".equals(tag)) {
            return new ItemShipmentStateBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_shipment_state is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids that are not in the table.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked; none of the listed layouts gets a binding from this
      // overload, so every path returns null after this check.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag gives 0, the same value as an unknown tag.
    if (tag == null) {
      return 0;
    }
    // Example: "layout/item_shipment_state_0" gives R.layout.item_shipment_state; any other string
    // finds nothing in the map and so gives 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns null for ids outside 0 to 3, because SparseArray.get yields null for a missing key.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Returned so that the runtime can also consult the base-adapters mapper.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * A nested holder whose table is built only when convertBrIdToString first uses it, since Java
   * initialises a class on first use.
   */
  private static class InnerBrLookup {
    /**
     * Keys 0 to 3 hold the same values as the fields of BR, which is why the capacity is 4.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(4);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "customViewModel");
      sKeys.put(2, "listItem");
      sKeys.put(3, "viewModel");
    }
  }

  /**
   * A nested holder that is initialised the first time getLayoutId receives a non-null tag.
   */
  private static class InnerLayoutIdLookup {
    /**
     * The reverse of the tag checks in getDataBinder: each tag string maps to the resource id
     * whose INTERNAL_LAYOUT_ID_LOOKUP entry leads to that same check.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(12);

    static {
      sKeys.put("layout/item_consignment_0", eu.ralvara.app.R.layout.item_consignment);
      sKeys.put("layout/item_consignment_ft_0", eu.ralvara.app.R.layout.item_consignment_ft);
      sKeys.put("layout/item_consignment_small_0", eu.ralvara.app.R.layout.item_consignment_small);
      sKeys.put("layout/item_consignment_small_ft_0", eu.ralvara.app.R.layout.item_consignment_small_ft);
      sKeys.put("layout/item_listitem_action_0", eu.ralvara.app.R.layout.item_listitem_action);
      sKeys.put("layout/item_listitem_databinding_0", eu.ralvara.app.R.layout.item_listitem_databinding);
      sKeys.put("layout/item_listitem_message_0", eu.ralvara.app.R.layout.item_listitem_message);
      sKeys.put("layout/item_listitem_trailer_0", eu.ralvara.app.R.layout.item_listitem_trailer);
      sKeys.put("layout/item_shipment_0", eu.ralvara.app.R.layout.item_shipment);
      sKeys.put("layout/item_shipment_ft_0", eu.ralvara.app.R.layout.item_shipment_ft);
      sKeys.put("layout/item_shipment_lc_0", eu.ralvara.app.R.layout.item_shipment_lc);
      sKeys.put("layout/item_shipment_state_0", eu.ralvara.app.R.layout.item_shipment_state);
    }
  }
}
