/*
 * Lists temperature log entries in a RecyclerView, one row per entry, showing a position
 * description, a timestamp and a varying number of temperature and setpoint readings. Every row
 * uses the same list layout. The reading lines are TextViews that are added to or removed from two
 * LinearLayouts so their count matches each entry's arrays. Item view types are not overridden, so
 * RecyclerView reports type 0 for every row, which matches TYPE_LIST in onBindViewHolder.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.common.model.TemperatureLogEntry;

import java.util.List;

public class TemperatureReportDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<TemperatureLogEntry> mData;
    private Context mContext;


    private final static int TYPE_LIST = 0;
    private final static int TYPE_GRID_HEADER = 1;
    private final static int TYPE_GRID_ITEM = 2;


    public class ViewHolderMobile extends RecyclerView.ViewHolder {
       public TextView adress;
       public TextView timestamp;
       private LinearLayout temperatures;
       private LinearLayout setpoints;

        /**
         * Makes layout hold exactly one TextView per value in sensorData, then labels each one by
         * its index. For example, 2 children and 4 values add 2 new TextViews, and 5 children and
         * 3 values remove the views at indices 4 and 3. Removal works from the end so earlier
         * indices stay valid. If both flags are true, the setpoint text is written last and wins.
         */
        public void setValues(Double[] sensorData, Context context, LinearLayout layout, Boolean setpoint, Boolean temperature) {
            int childCount = layout.getChildCount();
            int lengthDiff = sensorData.length - childCount;

            if ( lengthDiff > 0) {
                for (int i=0; i<lengthDiff; i++) {
                    TextView tv_temperatures =  new  TextView(context);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    tv_temperatures.setLayoutParams(params);
                    layout.addView(tv_temperatures);
                }
            }
            if (lengthDiff < 0 ){
                // remove surplus views from the end
                for (int i = childCount - 1; i >= sensorData.length; i--) {
                    layout.removeViewAt(i);
                }
            }
            // Labels look like "*T 0: 21.5 °C" or "*Set 1: 4.0 °C", where the number after the
            // prefix is the reading's index.
            for (int n = 0; n < layout.getChildCount(); n++){
                if (null != temperature && temperature) {
                    ((TextView) layout.getChildAt(n)).setText("*T " + String.valueOf(n) + ": " + sensorData[n] + " \u00b0C");
                }
                if (setpoint != null && setpoint) {
                    ((TextView) layout.getChildAt(n)).setText("*Set " + String.valueOf(n) + ": " + sensorData[n] + " \u00b0C");
                }
            }

        }

        public ViewHolderMobile(View v) {
            super(v);
            this.temperatures = (LinearLayout) v.findViewById(R.id.temperatures);
            this.setpoints = (LinearLayout) v.findViewById(R.id.setpoints);
            this.adress = (TextView) v.findViewById(R.id.adress);
            this.timestamp  = (TextView) v.findViewById(R.id.timestamp);

        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public TemperatureReportDataAdapter(List<TemperatureLogEntry> datalist, Context context) {
        mData = datalist;
        mContext = context;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        // viewType is ignored; every row gets the list layout and a ViewHolderMobile.
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_temperaturelog_list, parent, false);

        return new ViewHolderMobile(v);

    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        // Only TYPE_LIST is handled; a holder of any other type would be left unbound.
        switch(holder.getItemViewType()){
            case TYPE_LIST:
                ViewHolderMobile viewHolderMobile = (ViewHolderMobile) holder;
                Double[] sensorData = mData.get(position).getTemperatures();
                // Temperatures and setpoints each fill their own LinearLayout, and the two Boolean
                // flags choose the label prefix.
                viewHolderMobile.setValues(sensorData, mContext, viewHolderMobile.temperatures, null, true);
                Double[] setpointData = mData.get(position).getSetpoints();
                viewHolderMobile.setValues(setpointData, mContext, viewHolderMobile.setpoints, true, null);

                // A null description falls back to a placeholder text, so a reused row never keeps
                // an earlier address.
                String adress = mData.get(position).getPositionDescription();
                if (adress != null) {
                    viewHolderMobile.adress.setText(adress);
                } else {viewHolderMobile.adress.setText("*No adress available");}

                // The timestamp is shown in its toString form; null falls back to a placeholder
                // text.
                String timestamp = mData.get(position).getTimestamp() != null ? mData.get(position).getTimestamp().toString() : null;
                if (timestamp != null) {
                    viewHolderMobile.timestamp.setText(timestamp);
                } else {viewHolderMobile.timestamp.setText("*No Timestamp");}



                break;


        }

    }

    @Override
    public int getItemCount() {

        return mData.size();

    }

    // Provide a reference to the views for each data item

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView text;

        public ViewHolder(View v) {
            super(v);
            text = (TextView) v.findViewById(R.id.text);
        }
    }



}
