/*
 * Shows a cloud temperature-log panel with two parallel asset sections, index 0 and 1. Each
 * section chains a filter view into a result view, and the result view into a PDF view. updateData
 * stores the log and rebuilds visibility: the whole panel is hidden unless the interval's request
 * state is a cloud state. Both sections are also hidden when the status view reports a message;
 * otherwise each section appears only if the cloud data has log entries for its index. Per-section
 * expand flags, flipped by toggle clicks, decide whether a section's wrapper is open, and
 * getScrollOffset reports child positions for scrolling.
 */
package eu.ralvara.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import eu.ralvara.app.R;
import eu.ralvara.common.model.templog.TempLog;
import eu.ralvara.common.model.templog.TempLogFocusReqHandler;
import eu.ralvara.common.model.templog.TempLogInterval;

/**
 * Implements TempLogFocusReqHandler so a caller can ask for the vertical offset of the state,
 * filter, result or PDF part of either section.
 */
public class TempLogCloudWrapper extends LinearLayout implements TempLogFocusReqHandler {
    public static final String TAG = "TempLogCloudWrapper";

    /**
     * Stays null until updateData; while null, updateUi hides the whole panel.
     */
    private TempLog mTempLog = null;
    /**
     * Expand flags for sections 0 and 1; true means the section's wrapper is visible and its icon
     * shows the up arrow.
     */
    private boolean mShowFilter0 = false;
    private boolean mShowFilter1 = false;
    /**
     * Fields ending in 0 or 1 map to layout ids ending in 1 or 2, e.g. mTempLogCloudFilterView0 is
     * temp_log_cloud_filter_view1.
     */
    private TempLogCloudFilterView mTempLogCloudFilterView0 = null;
    private TempLogCloudFilterView mTempLogCloudFilterView1 = null;
    private TempLogCloudResultView mTempLogResultView0 = null;
    private TempLogCloudResultView mTempLogResultView1 = null;
    private TempLogCreatePDFView mTempLogCreatePDFView0 = null;
    private TempLogCreatePDFView mTempLogCreatePDFView1 = null;
    private TempLogCloudStatusView mTempLogCloudStatusView;
    public View mFilterToggle0;
    public View mFilterToggle1;
    public ImageView mFilterToggleIcon0;
    public ImageView mFilterToggleIcon1;
    private TextView mTitleAsset0 = null;
    private TextView mTitleAsset1 = null;
    private LinearLayout wrapperAsset0;
    private LinearLayout wrapperAsset1;
    private LinearLayout headerAsset0;
    private LinearLayout headerAsset1;
    /**
     * inflate with this as the parent attaches the layout and returns this view itself, so hiding
     * this field hides the entire widget.
     */
    private View tempLogCloudWrapper;

    /**
     * Every constructor runs init, so children are found and wired whichever constructor the
     * framework picks.
     */
    public TempLogCloudWrapper(Context context) {
        super(context);
        init(context);
    }

    public TempLogCloudWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TempLogCloudWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    /**
     * Looks up the children, wires the listener chains and toggles, and ends with updateUi, which
     * hides the panel because no log is set yet.
     */
    public void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        this.tempLogCloudWrapper = inflater.inflate(R.layout.temp_log_cloud_wrapper, this);

        mTempLogCloudStatusView = tempLogCloudWrapper.findViewById(R.id.cloud_state_view);

        mTempLogCloudFilterView0 = tempLogCloudWrapper.findViewById(R.id.temp_log_cloud_filter_view1);
        // Filter views start hidden and are only made visible by updateUi once their index has log
        // entries.
        mTempLogCloudFilterView0.setVisibility((GONE));
        mTempLogCloudFilterView1 = tempLogCloudWrapper.findViewById(R.id.temp_log_cloud_filter_view2);
        mTempLogCloudFilterView1.setVisibility((GONE));

        mTempLogResultView0 = tempLogCloudWrapper.findViewById(R.id.temp_log_cloud_result_view1);
        mTempLogResultView1 = tempLogCloudWrapper.findViewById(R.id.temp_log_cloud_result_view2);

        headerAsset0 = tempLogCloudWrapper.findViewById(R.id.header_asset1);
        headerAsset1= tempLogCloudWrapper.findViewById(R.id.header_asset2);

        wrapperAsset0 = tempLogCloudWrapper.findViewById(R.id.wrapper_asset1);
        wrapperAsset1= tempLogCloudWrapper.findViewById(R.id.wrapper_asset2);

        mTempLogCreatePDFView0 = tempLogCloudWrapper.findViewById(R.id.temp_log_create_pdf_view1);
        mTempLogCreatePDFView1 = tempLogCloudWrapper.findViewById(R.id.temp_log_create_pdf_view2);

        mTitleAsset0 = tempLogCloudWrapper.findViewById(R.id.title_asset1);
        mTitleAsset1 = tempLogCloudWrapper.findViewById(R.id.title_asset2);

        // Filter results for a section flow into that same section's result view, so the two
        // sections never share results.
        if( mTempLogCloudFilterView0 != null ) {
            mTempLogCloudFilterView0.setTempLogResultsListener(mTempLogResultView0);
        }
        if( mTempLogCloudFilterView1 != null ) {
            mTempLogCloudFilterView1.setTempLogResultsListener(mTempLogResultView1);
        }

        if( mTempLogResultView0 != null ) {
            // Result data for PDF creation goes to the PDF view of the same section.
            mTempLogResultView0.setPDFDataListener(mTempLogCreatePDFView0);
        }
        if( mTempLogResultView1 != null ) {
            mTempLogResultView1.setPDFDataListener(mTempLogCreatePDFView1);
        }

        mFilterToggle0 = tempLogCloudWrapper.findViewById(R.id.filter_expand1);
        mFilterToggle1 = tempLogCloudWrapper.findViewById(R.id.filter_expand2);
        mFilterToggleIcon0 = tempLogCloudWrapper.findViewById(R.id.filter_icon_expand1);
        mFilterToggleIcon1 = tempLogCloudWrapper.findViewById(R.id.filter_icon_expand2);

        // Both sections start expanded, which matches the up-arrow icon set just below.
        mShowFilter0 = true;
        mShowFilter1 = true;
        mFilterToggleIcon0.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));
        mFilterToggleIcon1.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));

        // Section 0's toggle flips only mShowFilter0; section 1's toggle flips only mShowFilter1.
        mFilterToggle0.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickFilterToggle(wrapperAsset0, mFilterToggleIcon0, 0);
            }
        });

        mFilterToggle1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickFilterToggle(wrapperAsset1, mFilterToggleIcon1, 1);
            }
        });
        // mTempLog is still null here, so tempLogHasCloudState returns false and the panel is set
        // to GONE.
        updateUi();
    }

    /**
     * Both result views get the same asset; only the second title is marked, e.g. "Truck A"
     * becomes "Truck A (2)".
     */
    public void initAsset(String assetId, String assetName, String obuSerialNumber) {
        if (mTempLogResultView0 != null) {
            mTempLogResultView0.initAsset(assetId, assetName, obuSerialNumber);
        }
        if (mTempLogResultView1 != null) {
            mTempLogResultView1.initAsset(assetId, assetName, obuSerialNumber);
        }

        if (mTitleAsset0 != null) {
            mTitleAsset0.setText(assetName);
        }

        if (mTitleAsset1 != null) {
            mTitleAsset1.setText(assetName + " (2)");
        }
    }

    /**
     * Order matters: the cloud-state check decides whether anything is shown, then the status view
     * decides between a message and the two result sections.
     */
    private void updateUi() {
        if (tempLogHasCloudState(mTempLog)) {
            this.tempLogCloudWrapper.setVisibility(VISIBLE);
        } else {
            this.tempLogCloudWrapper.setVisibility(GONE);
            return;
        }
        // check if we should show a temp log message, otherwise we show the results!!
        boolean showTempLogStatus = mTempLogCloudStatusView.update(mTempLog);
        // While a status message shows, the headers and wrappers of both sections are hidden and
        // the icons reset to the up arrow; the expand flags keep their values.
        if( showTempLogStatus ) {
            headerAsset0.setVisibility(GONE);
            headerAsset1.setVisibility(GONE);
            wrapperAsset0.setVisibility(GONE);
            wrapperAsset1.setVisibility(GONE);

            mFilterToggleIcon0.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));
            mFilterToggleIcon1.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_expand_up, null));

            return;
        } else {
            // Runs once for index 0 and once for index 1, picking the matching views for each
            // section.
            for (int index = 0; index <= 1; index++ ) {
                TempLogCloudFilterView filterView = index == 0 ? mTempLogCloudFilterView0 : mTempLogCloudFilterView1;
                LinearLayout wrapper = index == 0 ? wrapperAsset0 : wrapperAsset1;
                LinearLayout header = index == 0 ? headerAsset0 : headerAsset1;
                ImageView filterToggleIcon = index == 0 ? mFilterToggleIcon0 : mFilterToggleIcon1;

                // A section is shown when there are log entries for its index, with its wrapper
                // following the filter flag. Without log entries for its index, it is hidden.
                if (filterView != null && mTempLog != null && mTempLog.getCloudData() != null && mTempLog.getCloudData().getLogEntries(index) != null) {
                    // Reapplies the stored expand flag, so a section the user collapsed stays
                    // collapsed across data updates.
                    toggleFilterVisibility(wrapper, filterToggleIcon, index);
                    header.setVisibility(VISIBLE);
                    this.tempLogCloudWrapper.setVisibility(VISIBLE);
                    filterView.setVisibility(VISIBLE);
                    // Passes the section index so the filter view reads the log entries for its
                    // own section.
                    filterView.updateData(mTempLog, index);
                } else {
                    wrapper.setVisibility(GONE);
                    header.setVisibility(GONE);
                }
            }

            // Result views are set visible for any non-null log; since they sit inside the
            // wrappers, the wrapper's visibility still decides what is seen.
            if (mTempLogResultView0 != null && mTempLog != null) {
                mTempLogResultView0.setVisibility(VISIBLE);
            }
            if (mTempLogResultView1 != null && mTempLog != null) {
                mTempLogResultView1.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void requestFocus(TempLogViews tempLogView, int assetIndex) {
    }

    /**
     * Replaces the stored log, rebuilds the UI, and returns true on every call.
     */
    public boolean updateData(TempLog tempLog) {
        mTempLog = tempLog;
        updateUi();
        return true;
    }


    /**
     * Maps the section's flag to the UI: true gives the up arrow and a visible wrapper, false
     * gives the down arrow and GONE.
     */
    public void toggleFilterVisibility(LinearLayout wrapper, ImageView filterToggleIcon, int index) {
        boolean showFilter = index == 0? mShowFilter0 : mShowFilter1;
        int filterDrawable = showFilter ? R.drawable.ic_expand_up: R.drawable.ic_expand_down;

        filterToggleIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), filterDrawable, null));
        wrapper.setVisibility(showFilter ? VISIBLE : GONE);
    }

    /**
     * Flips the flag first, then applies it, so one click moves a section from open to closed or
     * back.
     */
    private void onClickFilterToggle(LinearLayout wrapper, ImageView filterToggleIcon, int index) {
        if (index == 0) {
            mShowFilter0 = !mShowFilter0;
        } else {
            mShowFilter1 = !mShowFilter1;
        }
        toggleFilterVisibility(wrapper, filterToggleIcon, index);
    }

    /**
     * Sums getTop values; a null view type yields 0, and any index other than 0 selects section 1.
     */
    @Override
    public int getScrollOffset(TempLogViews tempLogView, int index) {
        int yOffset = 0;

        if (tempLogView != null) {
            switch( tempLogView ) {
                case STATE: {
                    yOffset += mTempLogCloudStatusView.getTop();
                } break;
                case FILTERS: {
                    // The filter view's own top is used alone, with no wrapper offset added.
                    TempLogCloudFilterView view = index == 0 ? mTempLogCloudFilterView0 : mTempLogCloudFilterView1;
                    yOffset += view.getTop();
                } break;
                case RESULT: {
                    if (index == 0) {
                        // Result and PDF views sit inside the wrapper, so the wrapper's top is
                        // added to the child's, e.g. 400 + 120 gives 520.
                        yOffset += wrapperAsset0.getTop();
                        yOffset += mTempLogResultView0.getTop();
                    } else {
                        yOffset += wrapperAsset1.getTop();
                        yOffset += mTempLogResultView1.getTop();
                    }
                } break;
                case PDF: {
                    if (index == 0) {
                        yOffset += wrapperAsset0.getTop();
                        yOffset += mTempLogCreatePDFView0.getTop();
                    } else {
                        yOffset += wrapperAsset1.getTop();
                        yOffset += mTempLogCreatePDFView1.getTop();
                    }
                }break;
            }
        }

        return yOffset;
    }

    /**
     * Passes the handler to the filter and result views of both sections; the PDF views do not
     * receive it.
     */
    public void setFocusReqHandler(TempLogFocusReqHandler focusReqHandler) {
        if( mTempLogCloudFilterView0 != null ) {
            mTempLogCloudFilterView0.setFocusReqHandler(focusReqHandler);
        }
        if( mTempLogCloudFilterView1 != null ) {
            mTempLogCloudFilterView1.setFocusReqHandler(focusReqHandler);
        }
        if( mTempLogResultView0 != null ) {
            mTempLogResultView0.setFocusReqHandler(focusReqHandler);
        }
        if( mTempLogResultView1 != null ) {
            mTempLogResultView1.setFocusReqHandler(focusReqHandler);
        }
    }

    /**
     * Clears only the results; the stored log, filters and expand flags are left as they are.
     */
    public void clearData() {
        if( mTempLogResultView0 != null ) {
            mTempLogResultView0.clearResults();
        }
        if( mTempLogResultView1 != null ) {
            mTempLogResultView1.clearResults();
        }
    }

    /**
     * A null log or a null interval counts as not in a cloud state, which keeps the panel hidden.
     */
    static private boolean tempLogHasCloudState( TempLog tempLog ) {
        return (tempLog != null && tempLog.getInterval() != null) && isCloudState( tempLog.getInterval().getReqState() );
    }

    static private boolean isCloudState( TempLogInterval.TempLogReqState reqState ) {
        // Only these four request states show the panel; every other state hides it in updateUi.
        return (reqState == TempLogInterval.TempLogReqState.CLOUD_REQUESTED || reqState == TempLogInterval.TempLogReqState.CLOUD_SUCCESS || reqState == TempLogInterval.TempLogReqState.CLOUD_ERROR || reqState == TempLogInterval.TempLogReqState.CLOUD_TIMEOUT );
    }
}
