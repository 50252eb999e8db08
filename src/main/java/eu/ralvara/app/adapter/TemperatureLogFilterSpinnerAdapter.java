/*
 * ArrayAdapter that draws the closed spinner with item_temperature_log_filter_spinner, binds item
 * text to android.R.id.text1 and writes a fixed caption into R.id.label. Dropdown rows use the
 * platform's simple_spinner_dropdown_item layout.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.ralvara.app.R;

public class TemperatureLogFilterSpinnerAdapter<T>
        extends ArrayAdapter<T>
{
    private String mLabel;

    public TemperatureLogFilterSpinnerAdapter(Context context, T[] objects, String label)
    {
        super(context, R.layout.item_temperature_log_filter_spinner, android.R.id.text1, objects);

        mLabel = label;

        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Creates an empty adapter; callers override getCount and getItem to supply items, as the
     * chamber spinner does.
     */
    public TemperatureLogFilterSpinnerAdapter(Context context, String label)
    {
        super(context, R.layout.item_temperature_log_filter_spinner, android.R.id.text1);

        mLabel = label;

        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The caption is set on every call because recycled views may come back from another
        // adapter position.
        View view = super.getView(position, convertView, parent);

        ((TextView)view.findViewById(R.id.label)).setText(mLabel);

        return view;
    }
}
