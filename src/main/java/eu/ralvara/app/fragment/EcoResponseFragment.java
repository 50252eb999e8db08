/*
 * Shows the driver's eco-driving evaluation: name, rank, ranking score, three category values with
 * status colours, a total, and one expandable accordion per category with a table of actual and
 * target values. onCreate asks the connected activity for eco data for the current driver.
 * onCreateView binds every view and collapses all accordions. Each EcoresponseEvent stores the
 * response, schedules the next request and redraws through updateUI. updateUI reads the shared
 * mEcoresponse and the bound view arrays, so it relies on onCreateView having run first.
 */
package eu.ralvara.app.fragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import eu.ralvara.app.Application;
import eu.ralvara.app.R;
import eu.ralvara.app.activity.MainActivity;
import eu.ralvara.app.activity.ServiceConnectedActivity;
import eu.ralvara.app.event.EcoresponseEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.Driver;
import eu.ralvara.common.model.Ecoresponse;
import eu.ralvara.common.model.EcoresponseParam;
import eu.ralvara.common.model.RequestData;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Index 0 of each three-slot array is the eco drive category, 1 is anticipatory driving and 2 is
 * the engine, as set by the accordion lookups in onCreateView.
 */
public class EcoResponseFragment extends EventBusFragment {

    public TextView mNameView;
    public TextView mRankView;
    public TextView mScoreView;

    public TextView mWidgetTitleView;
    /**
     * These three arrays line up with the top, middle and bottom rows of the summary widget, in
     * the same category order as the accordions.
     */
    public TextView[] mWidgetTmbTitleView = new TextView[3];
    public TextView[] mWidgetValueView = new TextView[3];
    public ImageView[] mWidgetStateView = new ImageView[3];

    public LinearLayout[] mAccordion = new LinearLayout[3];
    public View[] mIndicatorView = new View[3];
    public TextView[] mTitleView = new TextView[3];
    public ImageView[] mTitleSymbol = new ImageView[3];
    public TextView[] mPointsView = new TextView[3];

    public View[] mHeaderView = new View[3];
    public View[] mHeaderTextsView = new View[3];
    ImageView[] mAccordionIconView = new ImageView[3];
    public View[] mDetailsView = new View[3];
    /**
     * True means that accordion's details are hidden; onHeaderClick flips it and
     * setHeaderCollapsed applies it.
     */
    private boolean[] mIsCollapsed = new boolean[3];

    public TextView mTitleTotalPointsView;
    public TextView mValueTotalPointsView;

    /**
     * Latest response from an EcoresponseEvent; stays null until the first event, and updateUI
     * then shows "-" placeholders.
     */
    private Ecoresponse mEcoresponse;

    /**
     * Row arrays hold up to four detail rows per category, matched to a response's detail table by
     * row index.
     */
    TextView[][] mRowTitleView = new TextView[3][4];
    TextView[][] mRowActualView = new TextView[3][4];
    TextView[][] mRowTargetView = new TextView[3][4];
    /**
     * A category has three separators, one between each pair of its four rows.
     */
    View[][] mSeparator = new View[3][3];

    /**
     * Formats with one decimal in the default locale. Once onCreateView sets HALF_UP, 2.25 gives
     * "2.3", where the default HALF_EVEN would give "2.2".
     */
    private DecimalFormat dfEcoFormat = new DecimalFormat("0.0");

    /**
     * Accordions start collapsed; onCreateView sets this again for each new view.
     */
    public EcoResponseFragment() {
        mIsCollapsed[0] = true;
        mIsCollapsed[1] = true;
        mIsCollapsed[2] = true;

        // Without this the framework never calls onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment.
        setHasOptionsMenu(true);
    }

    public static EcoResponseFragment newInstance() {
        EcoResponseFragment fragment = new EcoResponseFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The reply callback is empty, so the display never changes from this call directly; it
        // changes only in onEventMainThread.
        super.onCreate(savedInstanceState);
        ((ServiceConnectedActivity) getActivity()).sendMessage(MessageHelper.createMessage(
                new RequestData(RequestData.Type.ECO_RESPONSE, Application.getInstance().getDriver().getUniqueId())),
                msg -> {

                }, 30000L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ecoresponse, container, false);
        mNameView = (TextView) view.findViewById(R.id.name);
        mRankView = (TextView) view.findViewById(R.id.rank);
        mScoreView = (TextView) view.findViewById(R.id.totalScore);

        mWidgetTitleView = (TextView) view.findViewById(R.id.widget_title);
        mWidgetTmbTitleView[0] = (TextView) view.findViewById(R.id.titleTop);
        mWidgetTmbTitleView[1] = (TextView) view.findViewById(R.id.titleMid);
        mWidgetTmbTitleView[2] = (TextView) view.findViewById(R.id.titleBottom);
        mWidgetValueView[0] = (TextView) view.findViewById(R.id.valueTop);
        mWidgetValueView[1] = (TextView) view.findViewById(R.id.valueMid);
        mWidgetValueView[2] = (TextView) view.findViewById(R.id.valueBottom);
        mWidgetStateView[0] = (ImageView) view.findViewById(R.id.stateTop);
        mWidgetStateView[1] = (ImageView) view.findViewById(R.id.stateMid);
        mWidgetStateView[2] = (ImageView) view.findViewById(R.id.stateBottom);

        mTitleTotalPointsView = (TextView) view.findViewById(R.id.titleTotalPoints);
        mValueTotalPointsView = (TextView) view.findViewById(R.id.valueTotalPoints);

        mAccordion[0] = (LinearLayout) view.findViewById(R.id.eco_drive_accordion);
        mAccordion[1] = (LinearLayout) view.findViewById(R.id.anticipatory_drv_accordion);
        mAccordion[2] = (LinearLayout) view.findViewById(R.id.eco_engine_accordion);

        // The same ids (title, points, header and so on) are searched inside each accordion, so
        // every accordion must include the same child layout.
        for (int i = 0; i <= 2; i++) {
            mTitleView[i] = (TextView) mAccordion[i].findViewById(R.id.title);
            mTitleSymbol[i] = (ImageView) mAccordion[i].findViewById(R.id.title_symbol);
            mIndicatorView[i] = mAccordion[i].findViewById(R.id.indicator);
            mPointsView[i] = (TextView) mAccordion[i].findViewById(R.id.points);

            mHeaderView[i] = mAccordion[i].findViewById(R.id.header);
            // All three headers share onHeaderClick, which finds the clicked one by comparing
            // references with mHeaderView.
            mHeaderView[i].setOnClickListener(v -> onHeaderClick(v));
            mHeaderTextsView[i] = mAccordion[i].findViewById(R.id.header_texts);
            mAccordionIconView[i] = (ImageView) mAccordion[i].findViewById(R.id.accordion_icon_expand);
            mDetailsView[i] = mAccordion[i].findViewById(R.id.details);
            // Separators and row titles are looked up only for accordions 1 and 2. Slot 0 stays
            // null, so code must not touch mRowTitleView[0] or mSeparator[0].
            if (i != 0) {
                mSeparator[i][0] = mAccordion[i].findViewById(R.id.separator_0);
                mSeparator[i][1] = mAccordion[i].findViewById(R.id.separator_1);
                mSeparator[i][2] = mAccordion[i].findViewById(R.id.separator_2);

                mRowTitleView[i][0] = (TextView) mAccordion[i].findViewById(R.id.row_title_0);
                mRowTitleView[i][1] = (TextView) mAccordion[i].findViewById(R.id.row_title_1);
                mRowTitleView[i][2] = (TextView) mAccordion[i].findViewById(R.id.row_title_2);
                mRowTitleView[i][3] = (TextView) mAccordion[i].findViewById(R.id.row_title_3);
            }
            mRowActualView[i][0] = (TextView) mAccordion[i].findViewById(R.id.row_actual_0);
            mRowActualView[i][1] = (TextView) mAccordion[i].findViewById(R.id.row_actual_1);
            mRowActualView[i][2] = (TextView) mAccordion[i].findViewById(R.id.row_actual_2);
            mRowActualView[i][3] = (TextView) mAccordion[i].findViewById(R.id.row_actual_3);

            mRowTargetView[i][0] = (TextView) mAccordion[i].findViewById(R.id.row_target_0);
            mRowTargetView[i][1] = (TextView) mAccordion[i].findViewById(R.id.row_target_1);
            mRowTargetView[i][2] = (TextView) mAccordion[i].findViewById(R.id.row_target_2);
            mRowTargetView[i][3] = (TextView) mAccordion[i].findViewById(R.id.row_target_3);

            // Resets the state and the visuals together, so a recreated view always opens
            // collapsed, whatever the user had toggled before.
            mIsCollapsed[i] = true;
            setHeaderCollapsed(i, true);
        }

        // Runs after the loop because it reads the arrays the loop has just filled.
        configureIncludedViews(view);

        // Must be set before updateUI runs from onViewCreated, or the first values would round
        // with the default mode.
        dfEcoFormat.setRoundingMode(RoundingMode.HALF_UP);
        return view;
    }

    /**
     * Fixes titles, symbols, visible rows and margins for each category once per view. The casts
     * below need the widget title and the state icons' FrameLayouts to sit inside a LinearLayout.
     */
    private void configureIncludedViews(View view) {

        mTitleView[0].setText(R.string.eco_drive);
        mTitleView[1].setText(R.string.eco_anticipatory_drv);
        mTitleView[2].setText(R.string.eco_engine);

        // On tablets the category symbols are hidden and each title is padded by space_4 on the
        // left instead.
        if (getResources().getBoolean(R.bool.is_tablet)) { // is tablet
            mTitleSymbol[0].setVisibility(View.GONE);
            mTitleSymbol[1].setVisibility(View.GONE);
            mTitleSymbol[2].setVisibility(View.GONE);

            mTitleView[0].setPadding((int) getResources().getDimension(R.dimen.space_4), 0, 0, 0);
            mTitleView[1].setPadding((int) getResources().getDimension(R.dimen.space_4), 0, 0, 0);
            mTitleView[2].setPadding((int) getResources().getDimension(R.dimen.space_4), 0, 0, 0);
        }

        // Symbols for categories 1 and 2 are set even on tablets, where they are hidden; category
        // 0 keeps the drawable from its layout.
        if (mTitleSymbol != null && mTitleSymbol[1] != null && mTitleSymbol[2] != null) {
            mTitleSymbol[1].setImageDrawable(getResources().getDrawable(R.drawable.anticipatory_driving_symbol));
            mTitleSymbol[2].setImageDrawable(getResources().getDrawable(R.drawable.engine_parameters));
        }

        // "Anticipatory drv." has only 3 rows! Hide unused views/separators
        mRowTitleView[1][0].setText(R.string.eco_thrust);
        mRowTitleView[1][1].setText(R.string.eco_brake_dist);
        mRowTitleView[1][2].setText(R.string.eco_brake_count);

        // Row index 3 and the last separator are hidden, leaving rows 0 to 2 visible for the three
        // titles above.
        mRowTitleView[1][3].setVisibility(View.GONE);
        mRowActualView[1][3].setVisibility(View.GONE);
        mRowTargetView[1][3].setVisibility(View.GONE);
        mSeparator[1][2].setVisibility(View.GONE);

        // "Engine" has only 1 row! Hide unused views and separators
        mRowTitleView[2][0].setText(R.string.eco_rpm);

        mRowTitleView[2][1].setVisibility(View.GONE);
        mRowTitleView[2][2].setVisibility(View.GONE);
        mRowTitleView[2][3].setVisibility(View.GONE);

        mRowActualView[2][1].setVisibility(View.GONE);
        mRowActualView[2][2].setVisibility(View.GONE);
        mRowActualView[2][3].setVisibility(View.GONE);

        mRowTargetView[2][1].setVisibility(View.GONE);
        mRowTargetView[2][2].setVisibility(View.GONE);
        mRowTargetView[2][3].setVisibility(View.GONE);

        mSeparator[2][0].setVisibility(View.GONE);
        mSeparator[2][1].setVisibility(View.GONE);
        mSeparator[2][2].setVisibility(View.GONE);

        // adjust widget title
        mWidgetTitleView.setText(R.string.eco_current_trip);
        mWidgetTitleView.setGravity(Gravity.CENTER_VERTICAL);

        // Clears the title's own margins, then gives its parent LinearLayout a bottom margin of
        // space_3.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mWidgetTitleView.getLayoutParams();
        param.setMargins(0, 0, 0, 0);
        mWidgetTitleView.setLayoutParams(param);

        LinearLayout ll = (LinearLayout) mWidgetTitleView.getParent();
        param = (LinearLayout.LayoutParams) ll.getLayoutParams();
        param.setMargins(0, 0, 0, (int) view.getContext().getResources().getDimension(R.dimen.space_3));
        ll.setLayoutParams(param);

        // hide page info
        LinearLayout llViewRoot = (LinearLayout) view.findViewById(R.id.widget_pageinfo);
        llViewRoot.setVisibility(View.GONE);

        // configure tmb headers
        for (int i = 0; i <= 2; i++) {
            param = (LinearLayout.LayoutParams) mWidgetTmbTitleView[i].getLayoutParams();
            param.setMargins(0, 0, 0, 0);
            mWidgetTmbTitleView[i].setLayoutParams(param);

            // Each state icon's parent FrameLayout loses its margins and is aligned right and
            // vertically centred within its row.
            FrameLayout fl = (FrameLayout) mWidgetStateView[i].getParent();
            param = (LinearLayout.LayoutParams) fl.getLayoutParams();
            param.setMargins(0, 0, 0, 0);
            param.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            fl.setLayoutParams(param);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the views right away, with placeholders if no event has arrived yet.
        updateUI();
    }

    /**
     * Hides the drawer indicator and the action bar logo; the ecoresponse title is set only on
     * tablets.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            if (getContext().getResources().getBoolean(R.bool.is_tablet)) {
                ab.setTitle(R.string.ab_title_ecoresponse);
            }
            ab.setDisplayUseLogoEnabled(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_profile, menu);
    }

    /**
     * The edit item is handled here and consumed, showing a short not-implemented snackbar. Any
     * other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.edit:
                Common.showIdemColoredSnackbar(getActivity().findViewById(android.R.id.content), getResources().getString(R.string.not_implemented_yet), Snackbar.LENGTH_SHORT);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs for each EcoresponseEvent: stores the response, schedules another ECO_RESPONSE request
     * using the response's update interval, and redraws.
     */
    public void onEventMainThread(EcoresponseEvent evt) {
        mEcoresponse = evt.getEcoresponse();
        // getView() is passed, so the delayed update is tied to this fragment's current view.
        Common.postDelayedUpdate(getView(), new RequestData(RequestData.Type.ECO_RESPONSE, Application.getInstance().getDriver().getUniqueId()), mEcoresponse.getUpdateInterval());
        updateUI();
    }

    private void onHeaderClick(View v)
    {
        // Stays -1 when the clicked view is none of the three headers, and then the click is
        // ignored.
        int pos = -1;
        for (int i = 0; i <= 2; i++) {
            if (v == mHeaderView[i]) {
                pos = i;
                break;
            }
        }
        if (pos == -1) return;

        // toggle view
        mIsCollapsed[pos] = !mIsCollapsed[pos];
        setHeaderCollapsed(pos, mIsCollapsed[pos]);
    }

    /**
     * Both branches set the same header background. Only the details visibility, the arrow icon
     * and the scrolling differ.
     */
    private void setHeaderCollapsed(int pos, boolean collapsed)
    {
        if (collapsed) {
            mHeaderTextsView[pos].setBackgroundColor(getContext().getResources().getColor(R.color.btn_secondary));
            mDetailsView[pos].setVisibility(View.GONE);
            mAccordionIconView[pos].setImageResource(R.drawable.ic_expand_down);
        }
        else {
            mHeaderTextsView[pos].setBackgroundColor(getContext().getResources().getColor(R.color.btn_secondary));
            mDetailsView[pos].setVisibility(View.VISIBLE);
            mAccordionIconView[pos].setImageResource(R.drawable.ic_expand_up);
            final View view = mAccordion[pos];
            // Waits 500 ms so the details have been laid out, then asks the parents to scroll the
            // whole accordion, measured from its own top-left corner, onto the screen.
            view.postDelayed(() -> view.requestRectangleOnScreen(new Rect(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight())), 500);
        }
    }

    /**
     * Draws from the current driver and mEcoresponse. Missing values become "-", but text colours
     * from an earlier response are kept, since no branch resets them.
     */
    private void updateUI() {
        Driver driver = Application.getInstance().getDriver();
        // With no driver the name view keeps its old text.
        if (driver != null) {
            String name = driver.getName();
            if (!TextUtils.isEmpty(name)) {
                mNameView.setText(name);
            } else if (!TextUtils.isEmpty(driver.getDriverCardNumber())) {
                mNameView.setText("#" + driver.getDriverCardNumber());
            } else {
                mNameView.setText("-");
            }
        }

        if (mEcoresponse != null) {
            if (mEcoresponse.getEcoresponseRanking() != null) {
                mRankView.setText(Integer.toString(mEcoresponse.getEcoresponseRanking()));
            } else {
                mRankView.setText("-");
            }
            if (mEcoresponse.getEcoresponseRankingScore() != null) {
                mScoreView.setText(dfEcoFormat.format(mEcoresponse.getEcoresponseRankingScore()));
            } else {
                mScoreView.setText("-");
            }

            List<EcoresponseParam> list = mEcoresponse.getEcoresponseParams();
            if (list != null) {
                // Reads params 0 to 2 by position, so the list needs at least three entries, in
                // the same category order as the accordions.
                for (int i = 0; i <= 2; i++) {
                    // The same formatted value fills both the summary widget row and the accordion
                    // header.
                    EcoresponseParam ecoDrv = list.get(i);

                    String val = dfEcoFormat.format(ecoDrv.getValue());
                    mWidgetValueView[i].setText(val);
                    mPointsView[i].setText(val);

                    mWidgetStateView[i].setImageResource(EcoWidgetBuilder.getResIdForEcoStatus(ecoDrv.getStatus()));
                    int color = mValueTotalPointsView.getContext().getResources().getColor(EcoWidgetBuilder.getResColorIdForEcoStatus(ecoDrv.getStatus()));
                    mIndicatorView[i].setBackgroundColor(color);
                    mPointsView[i].setTextColor(color);

                    // Each detail row holds actual, target and an optional status code. Row count
                    // must not exceed the four bound rows, and cells must be a Double and an
                    // Integer, as the casts require.
                    Number[][] details = ecoDrv.getDetailTable();
                    if (details != null) {
                        for (int row = 0; row < details.length; row++) {
                            // A missing actual or target shows as "-". For example, {3.46, null,
                            // 2} shows "3.5" and "-", with the actual coloured yellow.
                            mRowActualView[i][row].setText(tableValueToString((Double) details[row][0]));
                            mRowTargetView[i][row].setText(tableValueToString((Double) details[row][1]));

                            // A null status leaves the actual value's colour unchanged.
                            if (details[row][2] != null) {
                                int resId = eu.ralvara.app.fragment.EcoWidgetBuilder.getResColorIdForEcoStatus((Integer) details[row][2]);
                                int c = mRowActualView[i][row].getContext().getResources().getColor(resId);
                                mRowActualView[i][row].setTextColor(c);
                            }
                        }
                    }
                }
            } else {
                // Only the headline values are reset here; detail rows keep whatever an earlier
                // response wrote.
                for (int i = 0; i <= 2; i++) {
                    mWidgetValueView[i].setText("-");
                    mPointsView[i].setText("-");
                }
            }

            if (mEcoresponse.getEcoresponsePoints() != null) {
                mValueTotalPointsView.setText(dfEcoFormat.format(mEcoresponse.getEcoresponsePoints()));
                // The total's colour comes from the response's overall evaluation, mapped by the
                // same status rules as the categories.
                int resId = eu.ralvara.app.fragment.EcoWidgetBuilder.getResColorIdForEcoStatus(mEcoresponse.getEvalTotal());
                int c = mValueTotalPointsView.getContext().getResources().getColor(resId);
                mValueTotalPointsView.setTextColor(c);
            } else {
                mValueTotalPointsView.setText("-");
            }

        } else {
            // With no response yet, every headline value shows "-".
            mRankView.setText("-");
            mScoreView.setText("-");
            for (int i = 0; i <= 2; i++) {
                mWidgetValueView[i].setText("-");
                mPointsView[i].setText("-");
            }
            mValueTotalPointsView.setText("-");
        }
    }

    // formats a detail table value, "-" if missing
    String tableValueToString(Double value) {
        // A null cell shows "-"; otherwise, for example, 12.05 formats as "12.1" with HALF_UP.
        if (value == null) {
            return "-";
        }
        return dfEcoFormat.format(value);
    }
}
