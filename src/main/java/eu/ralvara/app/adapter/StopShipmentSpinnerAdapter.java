/*
 * String spinner adapter built on ArrayAdapter with the caller's item layout; it adds only a
 * public int field, mShipmentIndex, which defaults to 0.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class StopShipmentSpinnerAdapter extends ArrayAdapter<String> {
	
	public int mShipmentIndex;
	
	public StopShipmentSpinnerAdapter(Context context, int resource, List<String> strShipmentSpinner) {
		super(context, resource, strShipmentSpinner);
	}
}
