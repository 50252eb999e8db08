/*
 * Shows a compact, non-interactive list of an Ecoresponse's parameters, with each row giving the
 * name, the value with its unit and a status colour swatch. The response is fixed at construction
 * and must not be null, since both getItemCount and onBindViewHolder dereference it. There is no
 * update method, so showing another response needs a new adapter.
 */
package eu.ralvara.app.adapter;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.ralvara.app.R;
import eu.ralvara.common.helper.Common;
import eu.ralvara.common.model.Ecoresponse;
import eu.ralvara.common.model.EcoresponseParam;

public class EcoSmallAdapter extends RecyclerView.Adapter<EcoSmallAdapter.ViewHolder> {

    private Ecoresponse mEcoresponse;

    public EcoSmallAdapter(Ecoresponse ecoresponse) {
        this.mEcoresponse = ecoresponse;
    }

    @Override
    public EcoSmallAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_eco_small, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(EcoSmallAdapter.ViewHolder viewHolder, int position) {
        // Positions index the parameter list directly; this list has no footer row.
        EcoresponseParam param = mEcoresponse.getEcoresponseParams().get(position);
        viewHolder.mTitleView.setText(param.getName());
        // Shows the value rounded to one decimal in the default locale, then the unit; for
        // example, 7.26 and "l" become "7.3 l".
        viewHolder.mValueView.setText(String.format("%1$.1f %2$s", param.getValue(), param.getUnit()));
        int color;
        // Status 2 is yellow, 3 is red and anything else is green.
        if (param.getStatus() == 2) {
            color = viewHolder.itemView.getResources().getColor(R.color.eco_state_yellow);
        } else if (param.getStatus() == 3) {
            color = viewHolder.itemView.getResources().getColor(R.color.eco_state_red);
        } else {
            color = viewHolder.itemView.getResources().getColor(R.color.eco_state_green);
        }
        viewHolder.mStateView.setImageDrawable(new ColorDrawable(color));
    }

    @Override
    public int getItemCount() {
        return Common.nonNullCollection(mEcoresponse.getEcoresponseParams()).size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView mTitleView;
        public TextView mValueView;
        public ImageView mStateView;

        public ViewHolder(View itemView) {
            super(itemView);
            mTitleView = (TextView) itemView.findViewById(R.id.title);
            mValueView = (TextView) itemView.findViewById(R.id.value);
            mStateView = (ImageView) itemView.findViewById(R.id.state);
        }
    }
}
