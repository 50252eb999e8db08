/*
 * Draws a vehicle's tires as a vertical list of axle rows for a tire-pressure display. setTires
 * groups the tires into mTires by axle and location, fills missing axle indices with empty maps,
 * removes all existing rows and inflates one view_axle row for each non-empty axle whose spare
 * status matches isSpares. populateAxis fills up to four tire slots through TPMSViewHelper and
 * wires their clicks to onClickTireDetail. That method forwards the axle, the location and a
 * selector axle count to the listener. setSpares has no effect until the next setTires call.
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
import eu.ralvara.app.helper.TPMSViewHelper;
import eu.ralvara.common.helper.Common;
import eu.ralvara.common.model.Tire;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TPMSView extends LinearLayout
{
	/**
	 * Axle number to (tire location to Tire). It is built by setTires and is null until then.
	 */
	private Map<Integer, Map<Integer, Tire>> mTires;
	private boolean isSpares = false;

	public interface OnTireClickedListener
	{
		void onTireClicked(int axle, int location, int numAxes);
	}

	OnTireClickedListener mListener;

	public TPMSView(Context context)
	{
		super(context);
		init();
	}

	public TPMSView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public TPMSView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		setOrientation(LinearLayout.VERTICAL);
	}

	public void setSpares(boolean spares)
	{
		isSpares = spares;
	}

	public class AxisViewHolder
	{
		public TextView mAxleTitle;

		public TextView mTire1PressureView;
		public TextView mTire1PressureLabel;
		public View mTire1View;
		public ImageView mTire1IssueView;

		public TextView mTire2PressureView;
		public TextView mTire2PressureLabel;
		public View mTire2View;
		public ImageView mTire2IssueView;

		public TextView mTire3PressureView;
		public TextView mTire3PressureLabel;
		public View mTire3View;
		public ImageView mTire3IssueView;

		public TextView mTire4PressureView;
		public TextView mTire4PressureLabel;
		public View mTire4View;
		public ImageView mTire4IssueView;

		/**
		 * Only the outer connectors are hidden: left on tire 1, right on tire 4. INVISIBLE keeps
		 * their space and GONE removes it.
		 */
		public AxisViewHolder(View axleView, boolean keepConnectorSpace)
		{
			mAxleTitle = (TextView) axleView.findViewById(R.id.axleTitle);

			View tire1View = axleView.findViewById(R.id.tire1);
			tire1View.findViewById(R.id.tire_connector_left).setVisibility(keepConnectorSpace ? View.INVISIBLE : View.GONE);
			mTire1PressureView = (TextView) tire1View.findViewById(R.id.tire_pressure);
			mTire1PressureLabel = (TextView) tire1View.findViewById(R.id.tire_pressure_label);
			mTire1View = tire1View.findViewById(R.id.tire_wrapper);
			mTire1IssueView = (ImageView) tire1View.findViewById(R.id.tire_issue);

			View tire2View = axleView.findViewById(R.id.tire2);
			mTire2PressureView = (TextView) tire2View.findViewById(R.id.tire_pressure);
			mTire2PressureLabel = (TextView) tire2View.findViewById(R.id.tire_pressure_label);
			mTire2View = tire2View.findViewById(R.id.tire_wrapper);
			mTire2IssueView = (ImageView) tire2View.findViewById(R.id.tire_issue);

			View tire3View = axleView.findViewById(R.id.tire3);
			mTire3PressureView = (TextView) tire3View.findViewById(R.id.tire_pressure);
			mTire3PressureLabel = (TextView) tire3View.findViewById(R.id.tire_pressure_label);
			mTire3View = tire3View.findViewById(R.id.tire_wrapper);
			mTire3IssueView = (ImageView) tire3View.findViewById(R.id.tire_issue);

			View tire4View = axleView.findViewById(R.id.tire4);
			tire4View.findViewById(R.id.tire_connector_right).setVisibility(keepConnectorSpace ? View.INVISIBLE : View.GONE);
			mTire4PressureView = (TextView) tire4View.findViewById(R.id.tire_pressure);
			mTire4PressureLabel = (TextView) tire4View.findViewById(R.id.tire_pressure_label);
			mTire4View = tire4View.findViewById(R.id.tire_wrapper);
			mTire4IssueView = (ImageView) tire4View.findViewById(R.id.tire_issue);
		}
	}

	private int getNumAxes()
	{
		return (mTires == null) ? 0 : mTires.size();
	}

	/**
	 * Returns 6 when axle 4 or 5 exists, else 3. For example, tires on axles 0..2 give 3, and a
	 * tire on axle 4 gives 6. It is called only from click handlers, so mTires is already set.
	 */
	private int getNumAxles4Selector()
	{
		return (mTires.containsKey(4) || mTires.containsKey(5)
				? 6
				: 3);
	}

	private int getNumTiresForAxis(int axis)
	{
		return (mTires == null || mTires.get(axis) == null)
				? 0
				: mTires.get(axis).size();
	}

	private Tire getTire(int axis, int nr)
	{
		// Null for an axle index past size - 1, for an absent axle, or for a location missing from
		// that axle's map.
		return (mTires == null || axis > (mTires.size() - 1) || mTires.get(axis) == null)
				? null
				: mTires.get(axis).get(nr);
	}

	public void setTires(List<Tire> tires, boolean keepConnectorSpace, boolean keepMissingSpace, boolean showAlertIcon, boolean showAlertBackground, OnTireClickedListener mListener)
	{
		this.mListener = mListener;
		mTires = new HashMap<Integer, Map<Integer, Tire>>();
		// tires must not be null. A later tire with the same axle and location replaces the
		// earlier one.
		for (Tire t : tires)
		{
			if (!mTires.containsKey(t.getAxle()))
			{
				mTires.put(t.getAxle(), new HashMap<Integer, Tire>());
			}

			mTires.get(t.getAxle()).put(t.getLocation(), t);
		}


		// fill gaps in the axle numbering with empty axles
		boolean bAllLoopedTru = false;
		int iAxle = 0;
		// Each pass scans 0..size-1, inserts an empty map at the first missing index and restarts,
		// because the insert grows size. With tires on axles 1 and 3: size 2, add 0 (size 3), add
		// 2 (size 4), then 0..3 all exist and the loop ends.
		do
		{
			bAllLoopedTru = true;
			for (iAxle = 0; iAxle < getNumAxes(); iAxle++)
			{
				if (mTires.get(iAxle) == null)
				{
					mTires.put(iAxle, new HashMap<Integer, Tire>());
					bAllLoopedTru = false;
					break;
				}
			}
		} while (!bAllLoopedTru);

		// Removes the rows of any earlier call, so repeated calls replace the rows rather than
		// append to them.
		removeAllViews();

		for (int a = 0; a < getNumAxes(); a++)
		{
			// Axles added as gap fillers have no tires and produce no row.
			if (getNumTiresForAxis(a) <= 0)
				continue;

			// An axle holding any spare tire is skipped. With isSpares set, only such axles are
			// shown.
			if (containsSpareTires(a) != isSpares)
				continue;

			// inflate new axle view
			View axleView = LayoutInflater.from(getContext()).inflate(R.layout.view_axle, this, false);

			Map<Integer, Tire> tiresForAxis = mTires.get(a);

			// A missing location keeps its slot width with INVISIBLE when keepMissingSpace is set,
			// and collapses with GONE otherwise.
			if (!tiresForAxis.containsKey(1))
			{
				axleView.findViewById(R.id.tire1).setVisibility(keepMissingSpace ? View.INVISIBLE : View.GONE);
			}

			if (!tiresForAxis.containsKey(2))
			{
				axleView.findViewById(R.id.tire2).setVisibility(keepMissingSpace ? View.INVISIBLE : View.GONE);
			}

			if (!tiresForAxis.containsKey(3))
			{
				axleView.findViewById(R.id.tire3).setVisibility(keepMissingSpace ? View.INVISIBLE : View.GONE);
			}

			if (!tiresForAxis.containsKey(4))
			{
				axleView.findViewById(R.id.tire4).setVisibility(keepMissingSpace ? View.INVISIBLE : View.GONE);
			}

			// Inflating with this as parent and attachToRoot false makes the inflater generate
			// LinearLayout.LayoutParams, which makes this cast valid.
			LayoutParams params = (LayoutParams) axleView.getLayoutParams();

			// last axle gets no bottom margin
			if (a == getNumAxes() - 1)
			{
				// The check compares against the highest axle index, whether or not that axle
				// passed the filters above. 0 dip converts to 0 px.
				params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
			}

			axleView.setLayoutParams(params);

			populateAxis(new AxisViewHolder(axleView, keepConnectorSpace), a, showAlertIcon, showAlertBackground);

			// add axle view
			addView(axleView);
		}
	}

	private boolean containsSpareTires(int axis)
	{
		// A null isSpareTire counts as not spare.
		for (Map.Entry<Integer, Tire> t : Common.nonNullIterable(mTires.get(axis).entrySet()))
		{
			if (t.getValue().isSpareTire() != null && t.getValue().isSpareTire())
			{
				return true;
			}
		}
		return false;
	}

	private void populateAxis(AxisViewHolder holder, final int axle, final boolean showAlertIcon, final boolean showAlertBackground)
	{
		// The title is the axle index itself.
		holder.mAxleTitle.setText(Integer.toString(axle));
		Tire tire = getTire(axle, 1);
		// A slot without a tire gets no text and no click listener, and setTires has already
		// hidden it.
		if (tire != null)
		{
			TPMSViewHelper.setTPMSPressureText(getContext(), holder.mTire1PressureView, holder.mTire1PressureLabel, tire, showAlertIcon, showAlertBackground);
			TPMSViewHelper.setTPMSImageView(getContext(), holder.mTire1View, tire, showAlertIcon, showAlertBackground);
			TPMSViewHelper.setTPMSIssueView(getContext(), holder.mTire1IssueView, tire, showAlertIcon, showAlertBackground);
			// The lambda captures axle, and the selector count is computed from mTires at click
			// time.
			holder.mTire1View.setOnClickListener(v -> onClickTireDetail(axle, 1, getNumAxles4Selector()));
		}

		tire = getTire(axle, 2);
		if (tire != null)
		{
			TPMSViewHelper.setTPMSPressureText(getContext(), holder.mTire2PressureView, holder.mTire2PressureLabel, tire, showAlertIcon, showAlertBackground);
			TPMSViewHelper.setTPMSImageView(getContext(), holder.mTire2View, tire, showAlertIcon, showAlertBackground);
			TPMSViewHelper.setTPMSIssueView(getContext(), holder.mTire2IssueView, tire, showAlertIcon, showAlertBackground);
			holder.mTire2View.setOnClickListener(v -> onClickTireDetail(axle, 2, getNumAxles4Selector()));
		}

		tire = getTire(axle, 3);
		if (tire != null)
		{
			TPMSViewHelper.setTPMSPressureText(getContext(), holder.mTire3PressureView, holder.mTire3PressureLabel, tire, showAlertIcon, showAlertBackground);
			TPMSViewHelper.setTPMSImageView(getContext(), holder.mTire3View, tire, showAlertIcon, showAlertBackground);
			TPMSViewHelper.setTPMSIssueView(getContext(), holder.mTire3IssueView, tire, showAlertIcon, showAlertBackground);
			holder.mTire3View.setOnClickListener(v -> onClickTireDetail(axle, 3, getNumAxles4Selector()));
		}

		tire = getTire(axle, 4);
		if (tire != null)
		{
			TPMSViewHelper.setTPMSPressureText(getContext(), holder.mTire4PressureView, holder.mTire4PressureLabel, tire, showAlertIcon, showAlertBackground);
			TPMSViewHelper.setTPMSImageView(getContext(), holder.mTire4View, tire, showAlertIcon, showAlertBackground);
			TPMSViewHelper.setTPMSIssueView(getContext(), holder.mTire4IssueView, tire, showAlertIcon, showAlertBackground);
			holder.mTire4View.setOnClickListener(v -> onClickTireDetail(axle, 4, getNumAxles4Selector()));
		}
	}

	public void onClickTireDetail(int axle, int nr, int numAxes)
	{
		// Clicks are dropped when setTires was given a null listener.
		if (mListener != null)
		{
			mListener.onTireClicked(axle, nr, numAxes);
		}
	}

}
