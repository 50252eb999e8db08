/*
 * Provides a horizontally scrolling tab row bound to a ViewPager. setViewPager moves the page
 * listener to the new pager, rebuilds one tab per adapter page inside TabStrip and marks the
 * current page. Clicking a tab sets the pager's item, and the pager's scroll and selection
 * callbacks update the strip's selection and scroll the row to that tab. TabStrip draws the
 * indicator bar from the stored position and offset. setCustomTabView only affects tabs built
 * afterwards, because tabs are created only in setViewPager.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A scrollable row of tabs for the pages of a ViewPager. Tapping a tab selects its page, and a
 * bar under the tab strip follows the pager while it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * This is the only direct child of the scroll view. It holds one tab view per page in page
     * order, so a child index equals a page index.
     */
    protected final TabStrip mTabStrip;
    /**
     * A value of 0 selects the built-in padded TextView instead of an inflated layout.
     */
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private ViewPager mViewPager;

    /**
     * A single listener instance is kept so that setViewPager can remove it from the previous
     * pager.
     */
    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // positionOffset runs from 0 to 1 as the pager moves from position towards position +
            // 1. For example, halfway from page 2 to page 3 the strip gets (2, 0.5).
            mTabStrip.setSelection(position, positionOffset);
            scrollToTab(position);
        }

        @Override
        public void onPageSelected(int position) {
            mTabStrip.setSelection(position, 0f);
            scrollToTab(position);
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Filling the viewport lets the strip stretch to the full width when the tabs together are
        // narrower than the view.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Tabs pick their colour by index modulo the array length, so the array must not be empty:
     * onDraw would throw ArithmeticException. The array is stored as passed.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.mIndicatorColors = colors;
        mTabStrip.invalidate();
    }

    /**
     * Tabs are inflated from layoutResId, and the page title goes into its textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    public void setViewPager(ViewPager viewPager) {
        // The old pager is detached first, otherwise it would keep moving this strip.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }
        // The tabs are rebuilt from scratch; passing null leaves an empty strip.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mPageChangeListener);
            populateTabStrip();
            mTabStrip.setSelection(viewPager.getCurrentItem(), 0f);
        }
    }

    /**
     * When the pager has no adapter yet, the strip stays empty until setViewPager is called again.
     */
    protected void populateTabStrip() {
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView titleView;
            // A custom layout must contain textViewId; otherwise titleView is null and setText
            // throws.
            if (mTabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
                titleView = tabView.findViewById(mTabViewTextViewId);
            } else {
                titleView = new TextView(getContext());
                titleView.setGravity(Gravity.CENTER);
                int padding = dp(16);
                titleView.setPadding(padding, padding, padding, padding);
                tabView = titleView;
            }
            titleView.setText(adapter.getPageTitle(i));
            // The index is copied into a final local so the click lambda can capture it.
            final int page = i;
            tabView.setOnClickListener(v -> mViewPager.setCurrentItem(page));
            mTabStrip.addView(tabView);
        }
    }

    private void scrollToTab(int position) {
        // getChildAt returns null for an index outside the children, for example before any tabs
        // exist.
        View tab = mTabStrip.getChildAt(position);
        if (tab != null) {
            // Scrolls until the tab's left edge sits at the left edge of the row.
            smoothScrollTo(tab.getLeft(), 0);
        }
    }

    private int dp(int value) {
        // For example, 16 dp at density 1.5 gives 24 px; the cast truncates any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * The row of tab views. It draws the selection bar under the selected tab, moved part of the
     * way to the next one while the pager scrolls.
     */
    protected class TabStrip extends LinearLayout {
        /**
         * The default is a single colour, used for every tab.
         */
        private int[] mIndicatorColors = {0xFF33B5E5};
        private int mSelectedPosition;
        private float mSelectionOffset;
        private final Paint mPaint = new Paint();

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this call the indicator would not be
            // drawn.
            setWillNotDraw(false);
        }

        void setSelection(int position, float offset) {
            mSelectedPosition = position;
            mSelectionOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(mSelectedPosition);
            if (selected == null) {
                return;
            }
            int left = selected.getLeft();
            int right = selected.getRight();
            View next = getChildAt(mSelectedPosition + 1);
            // Interpolates towards the next tab. With the selected tab spanning 0 to 200, the next
            // spanning 200 to 350 and an offset of 0.5, the bar spans 100 to 275.
            if (next != null && mSelectionOffset > 0f) {
                left = (int) (left + mSelectionOffset * (next.getLeft() - left));
                right = (int) (right + mSelectionOffset * (next.getRight() - right));
            }
            // The colour follows the selected index rather than the next one, so with several
            // colours it changes only when the position changes.
            mPaint.setColor(mIndicatorColors[mSelectedPosition % mIndicatorColors.length]);
            // The bar is 3 dp tall and runs along the strip's bottom edge.
            canvas.drawRect(left, getHeight() - dp(3), right, getHeight(), mPaint);
        }
    }
}
