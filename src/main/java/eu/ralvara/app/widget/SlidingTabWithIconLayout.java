/*
 * Extends the sliding tab strip so each tab can show a per-index icon and background color. After
 * the base class builds the tabs, populateTabStrip walks the children of mTabStrip and asks the
 * providers by tab index. The setters only store the providers, which take effect the next time
 * populateTabStrip runs.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import eu.ralvara.app.R;

public class SlidingTabWithIconLayout extends SlidingTabLayout
{

	public interface IconProvider
	{
		Drawable getIcon(int tabIndex);
	}
	public interface BackgroundColorProvider
	{
		int getBackgroundColor(int tabIndex);
	}

	private IconProvider mIconProvider;
	private BackgroundColorProvider mBackgroundColorProvider;

	public SlidingTabWithIconLayout(Context context)
	{
		super(context);
	}

	public SlidingTabWithIconLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

	}

	public SlidingTabWithIconLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setIconProvider(IconProvider iconProvider)
	{
		mIconProvider = iconProvider;
	}

	public void setBackgroundColorProvider(BackgroundColorProvider backgroundColorProvider)
	{
		mBackgroundColorProvider = backgroundColorProvider;
	}

	@Override
	protected void populateTabStrip()
	{
		super.populateTabStrip();
		// Without an icon provider no tab is changed, and the color provider is then ignored as
		// well.
		if (mIconProvider != null)
		{
			for (int i = 0; i < mTabStrip.getChildCount(); i++)
			{
				View tabView = mTabStrip.getChildAt(i);
				Drawable icon = mIconProvider.getIcon(i);
				if (icon != null)
				{
					ImageView iconView = (ImageView) tabView.findViewById(R.id.icon);
					iconView.setVisibility(View.VISIBLE);
					iconView.setImageDrawable(icon);
				}
				else
				{
					// GONE removes the icon's space from the tab entirely.
					tabView.findViewById(R.id.icon).setVisibility(View.GONE);
				}

				if (mBackgroundColorProvider != null)
				{
					// Each tab layout needs views with the ids icon and root. Without a color
					// provider the root is made transparent.
					tabView.findViewById(R.id.root).setBackgroundColor(mBackgroundColorProvider.getBackgroundColor(i));
				}
				else
				{
					tabView.findViewById(R.id.root).setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}
	}

}
