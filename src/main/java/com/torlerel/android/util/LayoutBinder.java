package com.torlerel.android.util;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataLong;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;

import java.util.Iterator;

/**
 * Binds data to a layout prototype. An instance of this class holds references
 * to the current context, the click listeners and the string printer used to
 * resolve values. The aim is to separate the layout and data.
 * 
 * <p>Usage:</p>
 * <ul>
 * 	<li>Call the translateViewBindings method which selects the first 'Bindings'
 * 		list whose condition matches and fills the target view data with the
 * 		resolved values.
 * 	<li>Call the bindLayout method that will bind the view data to the view. This
 * 		method will recursively descend into child views that have no data.
 * 	<li>Call extractLayoutParameters to read the values entered in the UI into a
 * 		'Params' list (FvDataString for EditText/CheckBox, FvDataLong for
 * 		SeekBar/Spinner, named by the resource entry name of the view).
 * </ul>
 * 
 * <p>Data operations between view data and layout elements:</p>
 * <ul>
 * 	<li>'bindLayout' looks up the data item named by the resource entry name of
 * 		a view's id and stores it as the view's tag.
 * 	<li>Attributes of this item determine
 * 		<ul>
 * 			<li>the visibility of the view,
 * 			<li>the image resource of an ImageView,
 * 			<li>the adapter data of a ListView,
 * 			<li>hint and text of a TextView,
 * 			<li>whether the OnClick listener is registered ('OnClicked').
 * 		</ul>
 * </ul>
 */

public class LayoutBinder {
	public static final String	TAG = "LayoutBinder";

	private final Context mContext;
	private final View.OnClickListener mOnViewClicked;
	private final AdapterView.OnItemClickListener mOnItemClicked;
	private final StringPrinter mStringPrinter;

	// Constructors:
	public LayoutBinder(Context context,
			View.OnClickListener onViewClicked,
			AdapterView.OnItemClickListener onItemClicked,
			StringPrinter stringPrinter) {
		super();
		mContext = context;
		mOnViewClicked = onViewClicked;
		mOnItemClicked = onItemClicked;
		mStringPrinter = stringPrinter;
	}

	/**
	 * Generates view data from the first Bindings list whose condition matches.
	 * @param viewData The target view data list to be filled.
	 * @param bindings The list containing the 'Bindings' lists with their
	 *   conditions and values.
	 * @param dataContext The data used to resolve the values.
	 */
	public void translateViewBindings(FvDataList viewData, FvDataList bindings, FvDataList dataContext)
	{
		FvDataList selectedList = null;

		// Only 'Bindings' lists are considered, in list order, and the first whose condition holds
		// wins, so more specific conditions must come before general ones.
		Iterator<FvDataList> itBL = bindings.filterFeatureAndType("Bindings", FvDataList.class).iterator();
		while(itBL.hasNext()) {
			FvDataList bindingList = itBL.next();
			FvDataList cond = bindingList.getItem("Cond", FvDataList.class);
			if(checkCondition(cond, dataContext)) {
				selectedList = bindingList;
				break;
			}
		}
		// With no matching list, viewData is left exactly as it was passed in.
		if(selectedList == null) {
			// Abort if no matching binding list has been found.
			Log.w(TAG, "No matching Binding found. Check conditions!");
			return;
		}
		// Obtain the view values:
		FvDataList values = selectedList.getItem("Values", FvDataList.class);
		if(values == null) {
			return;
		}

		Iterator<IFvData> itV = values.iterator();
		while(itV.hasNext()) {
			IFvData value = itV.next();
			if(value instanceof FvDataString) {
				IFvData viewItem = new FvDataString(value.getFeature(), mStringPrinter.print(value.getValue(), dataContext));
				viewData.insertItem(viewItem);
			}
			else if(value instanceof FvDataList){
				FvDataList sourceList = (FvDataList)value;
				FvDataList targetList = new FvDataList(sourceList.getFeature());
				viewData.insertItem(targetList);

				Iterator<IFvData> itS = sourceList.iterator();
				while(itS.hasNext()) {
					IFvData childData = itS.next();
					if(childData instanceof FvDataList) {
						FvDataList childList = (FvDataList)childData;
						// An 'Adapter' child is expanded into one view data list per row of its
						// BasePath list. All other list children go through the string printer.
						if(childList.getFeature().equals("Adapter")) {
							targetList.insertItem(translateListAdapterBindings(childList, dataContext));
						}
						else {
							// A list child that the printer cannot translate is dropped instead of
							// inserted as null.
							IFvData translated = mStringPrinter.translateData(childList, dataContext);
							if(translated != null) {
								targetList.insertItem(translated);
							}
						}
					}
					else {
						IFvData textFv = new FvDataString(childData.getFeature(), mStringPrinter.print(childData.getValue(), dataContext));
						targetList.insertItem(textFv);
					}
				}
			}
		}
	}

	/**
	 * Checks a (simple) condition node.
	 * @param condition A list whose first item is an 'Equal' list of values to
	 *   compare, or a Null object for implicit true
	 * @param dataContext The data used to resolve the compared values.
	 * @return true, if the condition could be verified, otherwise false
	 */
	private boolean checkCondition(FvDataList condition, FvDataList dataContext)
	{
		// A missing 'Cond' list, or one with no first item, always matches.
		if(condition == null) return true;
		IFvData cmp = condition.getItemAt(0);
		if(cmp == null) return true;
		String cmpName = cmp.getFeature();
		// Only an 'Equal' list is evaluated. Any other first item, or a non-list item, lets the
		// condition pass.
		if(cmpName != null && cmp instanceof FvDataList) {
			if(cmpName.equals("Equal")) {
				// Check the equality of all values in arguments (where null values
				// are skipped):
				String prevArg = null;
				Iterator<IFvData> args = ((FvDataList)cmp).iterator();
				while(args.hasNext()) {
					IFvData arg = args.next();
					// Each argument becomes the reference until one prints to a non-null string.
					// After that, arguments with a null value are skipped and every other argument
					// must print to the same string.
					if(prevArg == null) {
						prevArg = mStringPrinter.print(arg.getValue(), dataContext);
						continue;
					}
					if(arg.getValue() != null) {
						String newArg = mStringPrinter.print(arg.getValue(), dataContext);
						if(!prevArg.equals(newArg)) return false;
						prevArg = newArg;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Each list row under BasePath is copied into the RowVar list of dataContext, so the nested
	 * 'Bindings' values can resolve against it. Non-list rows are skipped. If BasePath is not
	 * found, the 'Adapter' result stays empty. The RowVar list remains in dataContext, empty,
	 * after the call.
	 */
	private FvDataList translateListAdapterBindings(FvDataList adapterList, FvDataList dataContext)
	{
		FvDataList adapterResult = new FvDataList("Adapter");
		String basePath = adapterList.getValueAsString("BasePath", "");
		String rowVar = adapterList.getValueAsString("RowVar", "Row");
		FvDataList parentList = dataContext.findItem(basePath, FvDataList.class);
		if(parentList != null) {
			FvDataList rowList = dataContext.getItem(rowVar, FvDataList.class);
			if(rowList == null) {
				rowList = new FvDataList(rowVar);
				dataContext.insertItem(rowList);
			}
			Iterator<IFvData> itParent = parentList.iterator();
			while(itParent.hasNext()) {
				IFvData rowData = itParent.next();
				if(rowData instanceof FvDataList) {
					FvDataList curRowContent = (FvDataList)rowData;
					// Copy current content into row var:
					rowList.insertAll(curRowContent);
					FvDataList viewData = new FvDataList(rowVar);
					// Fill view rows from adapter list content:
					translateViewBindings(viewData, adapterList, dataContext);
					adapterResult.insertItem(viewData);
					// The row variable is cleared after each row so that fields of one row never
					// show up in the next.
					rowList.clearAll();
				}
			}
		}
		return adapterResult;
	}

	/**
	 * Binds objects found in the view data to the given layout. Does the following:
	 * <ul>
	 * <li>Binds a list to a ListView
	 * <li>Sets visibility, image resource and texts to inner ImageView,
	 * TextView, EditText, etc. objects inside a ViewGroup.
	 * <li>Registers the click listeners.
	 * </ul>
	 * @param layout The view root
	 * @param parentData The view data
	 */
	public void bindLayout(ViewGroup layout, FvDataList parentData)
	{
		for(int idx = 0; idx < layout.getChildCount(); idx++) {
			View view = layout.getChildAt(idx);
			FvDataList data = null;
			
			int viewId = view.getId();
			// Views without an id (NO_ID is -1) are skipped. getResourceEntryName only accepts
			// resource ids.
			if(viewId > 0) { // Rules are valid only for layout resources
				String resName = mContext.getResources().getResourceEntryName(viewId);
				data = parentData.findItem(resName, FvDataList.class);
				if(data != null) {
					// The bound data is kept as the tag so that listeners can find the item
					// belonging to the view.
					view.setTag(data);
					// Visibility ("VISIBLE"/"GONE"/"INVISIBLE")
					FvDataString visi = data.getItem("Visibility", FvDataString.class);
					if(visi != null) {
						if(visi.mValue.equals("VISIBLE")) view.setVisibility(View.VISIBLE);
						else if(visi.mValue.equals("INVISIBLE")) view.setVisibility(View.INVISIBLE);
						else if(visi.mValue.equals("GONE")) view.setVisibility(View.GONE);
					}
					// Click events:
					IFvData clicked = data.getItem("OnClicked");
					if(clicked != null) {
						view.setOnClickListener(mOnViewClicked);
					}
				}
			}

			// Resource selection for ImageView:
			if(view instanceof ImageView && data != null) {
				FvDataString res = data.getItem("ImageResource", FvDataString.class);
				if(res != null) {
					int imgResId = ResourceUtils.findDrawableResId(mContext, res.mValue, 0);
					if(imgResId > 0) {
						((ImageView)view).setImageResource(imgResId);
					}
				}
			}

			boolean iconAdjusted = view instanceof Button;

			// ListView special:
			if(view instanceof ListView) {
				// Data binding:
				ListView listView = (ListView)view;
				if(data != null) {
					FvDataList dataList = data.getItem("Adapter", FvDataList.class);
					if(dataList != null) {
						// A bound ListView must have no adapter or an FvDataAdapter, otherwise the
						// cast throws. An existing adapter is reused and only its data is swapped.
						FvDataAdapter adapter = (FvDataAdapter) listView.getAdapter();
						if(adapter == null) {
							adapter = new FvDataAdapter(mContext);
							listView.setAdapter(adapter);
						}
						adapter.swapData(dataList);
					}

					// Override the scrollable property:
					FvDataString forceExpand = data.getItem("ForceExpand", FvDataString.class);
					// This runs after swapData, so the measured height reflects the new rows.
					if(forceExpand != null && forceExpand.mValue.equals("true")) {
						setListViewHeightBasedOnChildren(listView);
					}
				}
				// Event registration:
				listView.setOnItemClickListener(mOnItemClicked);
			}

			// TextView and EditText special:
			if(view instanceof TextView && data != null) {
				FvDataString hint = data.getItem("Hint", FvDataString.class);
				if(hint != null) {
					((TextView)view).setHint(hint.mValue);
				}
				FvDataString content = data.getItem("Text", FvDataString.class);
				if(content != null && content.mValue != null) {
					// Html.fromHtml treats newlines as whitespace, so they are turned into
					// explicit line breaks.
					String cnt = content.mValue.replace("\n", "<br>");
					((TextView)view).setText(Html.fromHtml(cnt), TextView.BufferType.SPANNABLE);
				}
			}

			// Only groups without their own data are searched further, with the same parentData. A
			// group that has data is not descended into.
			if(view instanceof ViewGroup && data == null) {
				bindLayout((ViewGroup)view, parentData);
			}
		}
	}
	
	/**
	 * Extracts values from a child hierarchy of the given view. 
	 * @return A FvDataList object with FvDataString and FvDataLong
	 *   items representing the obtained values. However, at
	 *   least an empty list is always returned. 
	 */
	public FvDataList extractLayoutParameters(ViewGroup layout)
	{
		FvDataList params = new FvDataList("Params");
		extractLayoutParametersImpl(params, layout);
		return params;
	}
	
	private void extractLayoutParametersImpl(FvDataList params, ViewGroup layout)
	{
		// Every input view read here must have a resource id, or getResourceEntryName throws
		// Resources.NotFoundException.
		for(int idx = 0; idx < layout.getChildCount(); idx++) {
			View view = layout.getChildAt(idx);
			if(view instanceof EditText) {
				String resName = mContext.getResources().getResourceEntryName(view.getId());
				String value = ((EditText)view).getText().toString();
				params.insertItem(new FvDataString(resName, value));
			}
			else if(view instanceof CheckBox) {
				String resName = mContext.getResources().getResourceEntryName(view.getId());
				String value = ((CheckBox)view).isChecked() ? "true" : "false";
				params.insertItem(new FvDataString(resName, value));
			}
			else if(view instanceof SeekBar) {
				String resName = mContext.getResources().getResourceEntryName(view.getId());
				long value = ((SeekBar)view).getProgress();
				params.insertItem(new FvDataLong(resName, value));
			}
			else if(view instanceof Spinner) {
				String resName = mContext.getResources().getResourceEntryName(view.getId());
				// This is -1 (AdapterView.INVALID_POSITION) when nothing is selected.
				long value = ((Spinner)view).getSelectedItemPosition();
				params.insertItem(new FvDataLong(resName, value));
			}
			else if(view instanceof ViewGroup) {
				extractLayoutParametersImpl(params, (ViewGroup)view);
			}
		}
	}
	
	/**
	 * Sets the height of a ListView to the summed height of all its rows.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			// no adapter attached; just return
			return;
		}
		// Rows wrap within the list width. Before the first layout pass getWidth() is 0.
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		int totalHeight = 0;
		View view = null;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			view = listAdapter.getView(i, null, listView);
			view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
			totalHeight += view.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between rows. For example, 3 rows of 40 px with a 2 px divider give
		// 120 + 2*2 = 124 px. An empty adapter gives 0.
		params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
		
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
