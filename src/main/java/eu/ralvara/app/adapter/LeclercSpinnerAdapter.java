/*
 * Spinner ArrayAdapter of status strings that also carries a public, externally set row index,
 * mShipmentIndex, for its row.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import androidx.annotation.NonNull;
import android.widget.ArrayAdapter;

import java.util.List;

public class LeclercSpinnerAdapter extends ArrayAdapter<String>
{
	public int mShipmentIndex;
	
	public LeclercSpinnerAdapter(@NonNull Context context, int resource, @NonNull List<String> objects) 
	{
		super(context, resource, objects);
	}
}
