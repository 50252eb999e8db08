/*
 * Renders brake pad wear as a vertical list of axle rows, each showing up to two pads at locations
 * 1 and 2. setBrakes groups the pads into a map keyed by axle and then by location. It then either
 * fills gaps in the axle numbering with empty entries, or drops axles whose two sensors are both
 * disconnected and renumbers the axles behind them. Finally it rebuilds one row per axle that has
 * pads. Tapping a pad with details enabled reports its axle, its location and the whole map to the
 * listener.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.ralvara.app.R;
import eu.ralvara.app.helper.BrakePadWearHelper;
import eu.ralvara.common.model.BrakePadWear;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BrakePadWearView extends LinearLayout {

    public interface OnBrakeClickedListener {
        public void onBrakeClicked(int axle, int location, Map<Integer, Map<Integer, BrakePadWear>> allBrakes);
    }

    /**
     * Maps axle number to a map of location to pad. It is rebuilt on every setBrakes call and
     * passed by reference to the listener.
     */
    private Map<Integer, Map<Integer, BrakePadWear>> mBrakes;
    OnBrakeClickedListener mListener;

    public BrakePadWearView(Context context) {
        super(context);
        init();
    }

    public BrakePadWearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BrakePadWearView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Counts map entries rather than the highest axle number, so the result can differ from
     * maxAxle after removals.
     */
    private int getNumAxes() {
        if (mBrakes == null) {
            return 0;
        }
        return mBrakes.size();
    }

    private int getNumBrakesForAxis(int axle) {
        if (mBrakes == null || mBrakes.get(axle) == null) {
            return 0;
        }
        return mBrakes.get(axle).size();
    }

    private BrakePadWear getBrake(int axle, int location) {
        // Returns null when the axle or the location has no pad.
        if (mBrakes == null || mBrakes.get(axle) == null) {
            return null;
        }
        return mBrakes.get(axle).get(location);
    }

    /**
     * The brakes list must not be null. Pads with the same axle and location overwrite each other,
     * and the last one in list order is kept.
     */
    public void setBrakes(List<BrakePadWear> brakes, boolean removeDisconnectedSensors, Date refDate, OnBrakeClickedListener listener) {
        mListener = listener;
        mBrakes = new HashMap<>();
        int maxAxle = 0;
        for (BrakePadWear brake : brakes) {
            if (brake.getAxle() > maxAxle) {
                maxAxle = brake.getAxle();
            }
            if (!mBrakes.containsKey(brake.getAxle())) {
                mBrakes.put(brake.getAxle(), new HashMap<Integer, BrakePadWear>());
            }
            mBrakes.get(brake.getAxle()).put(brake.getLocation(), brake);
        }

        // Example for the fill branch: axles {1, 3} give a size of 2, so the scan finds axle 2
        // missing, adds it and restarts with size 3, then finds no gap. Each added axle raises
        // getNumAxes, which is why the scan restarts after every insert.
        if (!removeDisconnectedSensors) {
            // make sure that there are no holes
            boolean allAxesFilled = false;
            while (!allAxesFilled) {
                allAxesFilled = true;
                for (int i = 1; i <= getNumAxes(); i++) {
                    if (mBrakes.get(i) == null) {
                        mBrakes.put(i, new HashMap<Integer, BrakePadWear>());
                        allAxesFilled = false;
                        break;
                    }
                }
            }
        } else {
            // Remove disconnected sensors. A sensor is counted as disconnected when both pads
            // of an axle are showing "no sensor". In case an axle gets removed, the following axles
            // will "move down".
            if (getNumAxes() > 0) {
                // Walking from the highest axle down means that shifting later axles never moves
                // an axle the loop has yet to check. Example: with axles 1 to 3 and axle 2 fully
                // disconnected, axle 2 is removed, axle 3 moves to key 2 with its pads' axle set
                // to 2, and key 3 is removed.
                for (int i = maxAxle; i >= 1; i--) { // iterate from end
                    Map<Integer, BrakePadWear> axis = mBrakes.get(i);
                    // An axle is removed only when both location 1 and location 2 have pads and
                    // both report no connected sensor, so an axle with only one pad stays.
                    if (axis != null
                            && axis.get(1) != null
                            && BrakePadWearHelper.isSensorNotConnected(axis.get(1))
                            && axis.get(2) != null
                            && BrakePadWearHelper.isSensorNotConnected(axis.get(2))) {
                        // remove the current axle
                        mBrakes.remove(i);
                        // move down the following axles
                        for (int j = i + 1; j <= maxAxle; j++) {
                            Map<Integer, BrakePadWear> axisDown = mBrakes.get(j);
                            if (axisDown != null) {
                                // Only locations 1 and 2 are carried over. An empty axle map is
                                // removed without a replacement, which leaves a gap that rendering
                                // skips.
                                if (axisDown.size() > 0) {
                                    mBrakes.put(j - 1, new HashMap<Integer, BrakePadWear>());
                                    if (axisDown.get(1) != null) {
                                        BrakePadWear padDownLeft = axisDown.get(1);
                                        // The pad objects from the caller's list are renumbered in
                                        // place.
                                        padDownLeft.setAxle(j - 1);
                                        mBrakes.get(j - 1).put(1, padDownLeft);
                                    }
                                    if (axisDown.get(2) != null) {
                                        BrakePadWear padDownRight = axisDown.get(2);
                                        padDownRight.setAxle(j - 1);
                                        mBrakes.get(j - 1).put(2, padDownRight);
                                    }
                                }
                                mBrakes.remove(j);
                            }
                        }
                    }
                }
            }
        }

        // Old rows are discarded on every call, so the rows and their click listeners always match
        // the current map.
        removeAllViews();

        // Iterates up to the original maxAxle. Axles removed above, holes added by the fill branch
        // and shifted-out keys have no pads and get no row.
        for (int i = 1; i <= maxAxle; i++) {
            if (getNumBrakesForAxis(i) > 0) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.view_axle_brakes, this, false);
                LinearLayout.LayoutParams viewParams = new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                // Every row except the last gets a 16dp gap below it, judged by the map size; for
                // example, with axles 1 to 3 filled, rows 1 and 2 get the margin.
                if (i < getNumAxes()) {
                    viewParams.bottomMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
                }
                view.setLayoutParams(viewParams);
                populateAxis(new AxisViewHolder(view), i, refDate);
                addView(view);
            }
        }
    }

    /**
     * A location without a pad leaves its views as inflated, and a pad whose details are disabled
     * has any click listener cleared.
     */
    private void populateAxis(AxisViewHolder holder, final int axis, Date refDate) {
        holder.mAxleTitle.setText(Integer.toString(axis));
        final BrakePadWear pad1 = getBrake(axis, 1);
        if (pad1 != null) {
            BrakePadWearHelper.setBrakeImageView(getContext(), holder.mBrake1ValueView, pad1, refDate);
            BrakePadWearHelper.setBrakeIssueView(getContext(), holder.mBrake1IssueView, pad1, refDate);
            if (BrakePadWearHelper.isBrakeDetailEnabled(pad1)) {
                holder.mBrake1View.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickBrakeDetail(axis, 1, mBrakes);
                    }
                });
            } else {
                holder.mBrake1View.setOnClickListener(null);
            }
        }
        final BrakePadWear pad2 = getBrake(axis, 2);
        if (pad2 != null) {
            BrakePadWearHelper.setBrakeImageView(getContext(), holder.mBrake2ValueView, pad2, refDate);
            BrakePadWearHelper.setBrakeIssueView(getContext(), holder.mBrake2IssueView, pad2, refDate);
            if (BrakePadWearHelper.isBrakeDetailEnabled(pad2)) {
                holder.mBrake2View.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickBrakeDetail(axis, 2, mBrakes);
                    }
                });
            } else {
                holder.mBrake2View.setOnClickListener(null);
            }
        }
    }

    public class AxisViewHolder {
        public TextView mAxleTitle;
        public View mBrake1View;
        public View mBrake2View;
        public ImageView mBrake1ValueView;
        public ImageView mBrake2ValueView;
        public ImageView mBrake1IssueView;
        public ImageView mBrake2IssueView;

        public AxisViewHolder(View view) {
            mAxleTitle = view.findViewById(R.id.bbv_axleTitle);
            mBrake1View = view.findViewById(R.id.bbv_brake1);
            mBrake2View = view.findViewById(R.id.bbv_brake2);
            mBrake1ValueView = view.findViewById(R.id.bbv_pad1_value_img);
            mBrake2ValueView = view.findViewById(R.id.bbv_pad2_value_img);
            mBrake1IssueView = view.findViewById(R.id.bbv_pad1_issue_img);
            mBrake2IssueView = view.findViewById(R.id.bbv_pad2_issue_img);
        }
    }

    /**
     * Does nothing when no listener was given to setBrakes.
     */
    public void onClickBrakeDetail(int axle, int location, Map<Integer, Map<Integer, BrakePadWear>> allBrakes) {
        if (mListener != null) {
            mListener.onBrakeClicked(axle, location, allBrakes);
        }
    }
}
