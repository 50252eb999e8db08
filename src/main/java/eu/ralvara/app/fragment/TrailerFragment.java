/*
 * Shows one trailer's data as a row of tabs, each with its own content fragment. onCreate asks the
 * host activity to request the trailer whose id is in the arguments. When a TrailerEvent with a
 * matching id arrives, onEventMainThread stores it, rebuilds the UI and can jump to a requested
 * page. The trailer's list of integer tab types is turned into string page keys by
 * generatePageKeys, and the position in that list decides each tab's title, icon and content. A
 * clicked tab position is saved in default shared preferences and restored on the next rebuild.
 * Temperature pages report detail clicks back here, and a details page is pushed onto the child
 * back stack.
 */
package eu.ralvara.app.fragment;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;

import eu.ralvara.app.R;
import eu.ralvara.app.activity.FragmentInteraction;
import eu.ralvara.app.event.TrailerEvent;
import eu.ralvara.app.helper.Common;
import eu.ralvara.common.android.helper.MessageHelper;
import eu.ralvara.common.model.RequestData;
import eu.ralvara.common.model.TemperatureAsset;
import eu.ralvara.common.model.Trailer;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the details listener for temperature pages and as the gone listener for the details
 * page, so both child fragments call back into this one.
 */
public class TrailerFragment extends EventBusFragment implements TemperaturesFragment.OnDetailsClickedListener,
        TemperatureDetailsFragment.OnTemperatureAssetGoneListener {

    /**
     * Null until a matching TrailerEvent arrives; while it is null, updateUI shows the progress
     * bar instead of the content.
     */
    private Trailer mTrailer;
    /**
     * Holds the details page most recently created by onDetailsClicked.
     */
    private TemperatureDetailsFragment mTemperatureDetailsFragment;
    /**
     * Set by newInstance(String, Boolean), or by a caller right before another newInstance. The
     * next newInstance copies it into the "opened_from_menu" argument and clears it, so it does not
     * carry over to later instances. When that argument is true, updateUI hides the tabs and shows
     * only temperatures page 1.
     */
    public static Boolean mOpenedFromMenu = false;

    /**
     * Child index of the tab view currently marked selected, or -1 before the first switch;
     * switchToTab uses it to clear the old selection.
     */
    private int mSelectedTab = -1;

    private ActionBar mActionBar;
    public ViewGroup mTabs;
    public View mContentView;
    public ViewGroup mTabContent;
    public ContentLoadingProgressBar mProgressView;

    /**
     * Options menu reporting is turned on here, so the fragment's menu is inflated through
     * onCreateOptionsMenu.
     */
    public TrailerFragment() {
        super();
        setHasOptionsMenu(true);
    }

    /**
     * An initial page of -1 means onEventMainThread makes no explicit switch, and the saved tab
     * from updateUI stays shown.
     */
    public static TrailerFragment newInstance(String trailerId) {
        return newInstance(trailerId, -1);
    }

    /**
     * Sets the static flag first, so the final overload copies it into the arguments and then
     * resets it.
     */
    public static TrailerFragment newInstance(String trailerId, Boolean openedFromMenu) {
        mOpenedFromMenu = openedFromMenu;
        return newInstance(trailerId, -1);
    }

    public static TrailerFragment newInstance(String trailerId, int initialPage) {
        return newInstance(trailerId, initialPage, false);
    }

    /**
     * Java picks this overload only for an Integer object; an int argument picks the (String, int)
     * overload, which treats the number as a page position instead of a tab type.
     */
    public static TrailerFragment newInstance(String trailerId, Integer initialPageType) {
        return newInstance(trailerId, -1, false, initialPageType);
    }

    public static TrailerFragment newInstance(String trailerId, int initialPage, boolean showBurger) {
        return newInstance(trailerId, initialPage, showBurger, null);
    }

    /**
     * Every other factory ends here, so each instance gets the id, initial_page, show_burger and
     * opened_from_menu arguments.
     */
    public static TrailerFragment newInstance(String trailerId, int initialPage, boolean showBurger, Integer initialPageType) {
        final Bundle args = new Bundle();
        args.putString("id", trailerId);
        args.putInt("initial_page", initialPage);
        // The key is written only for a non-null type, so onEventMainThread can test for its
        // absence with get() != null.
        if (initialPageType != null) {
            args.putInt("initial_page_type", initialPageType);
        }
        args.putBoolean("show_burger", showBurger);
        // Boolean.TRUE.equals treats a null flag as false.
        args.putBoolean("opened_from_menu", Boolean.TRUE.equals(mOpenedFromMenu));
        mOpenedFromMenu = false;
        TrailerFragment f = new TrailerFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getArguments() is read without a null check, so instances must be built through
        // newInstance.
        super.onCreate(savedInstanceState);
        ((FragmentInteraction) (getActivity())).sendMessage(MessageHelper.createMessage(new RequestData(RequestData.Type.TRAILER, getArguments().getString("id"))), (msg) -> {
        }, 30000L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The looked-up views are kept in fields for updateUI, refreshTabs and switchToTab.
        View v = inflater.inflate(R.layout.fragment_trailer, container, false);
        mTabContent = v.findViewById(R.id.tab_content);
        mTabs = v.findViewById(R.id.tabs);
        mContentView = v.findViewById(R.id.content);
        mProgressView = v.findViewById(R.id.progress);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        mActionBar = activity.getSupportActionBar();
        if( mActionBar != null ) {
            // Tablets keep the trailer title in the action bar; on phones removeActionBarTitle
            // hides it.
            if( getContext().getResources().getBoolean( R.bool.is_tablet ) ) {

                mActionBar.setTitle( getString( R.string.ab_title_trailer, Common.getTrailerText2Display(getContext(), mTrailer) ) );
            }
            mActionBar.setDisplayUseLogoEnabled(false);
            removeActionBarTitle();
        }
        // show "burger icon" only when requested by the arguments
        ((FragmentInteraction) getActivity()).setDrawerIndicatorEnabled(getArguments().getBoolean("show_burger", false));
        // Called on every resume, so the progress bar shows while the trailer is still null, and
        // tabs are rebuilt once it is loaded.
        updateUI();
    }

    /**
     * Tablets return early because their title is set elsewhere. Only phones turn off the title
     * display.
     */
    private void removeActionBarTitle() {
        if( mActionBar == null || getContext().getResources().getBoolean( R.bool.is_tablet ) ) {
            return;
        }
        try {
            mActionBar.setDisplayShowTitleEnabled(false);
        } catch( NullPointerException npe ) {
            npe.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_trailer, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * A trailer matches when its unique id equals the id argument, or when both are null; events
     * for other trailers are ignored.
     */
    public void onEventMainThread(TrailerEvent event) {
        String trailerId = null;
        if( getArguments() != null ) {
            trailerId = getArguments().getString("id");
        }
        if (event.getTrailer() != null && ((event.getTrailer().getUniqueId() != null && event.getTrailer().getUniqueId().equals(trailerId))
                || ((event.getTrailer().getUniqueId() == null) && trailerId == null))) {
            mTrailer = event.getTrailer();
            // The UI is rebuilt only while visible; otherwise onResume calls updateUI later. In
            // that case the tab row may still be empty, and the switch below is ignored by
            // switchToTab's range check.
            if ( isVisible() ) {
                updateUI();
            }

            // updateUI has already switched to the saved tab, so a requested page below overrides
            // it.
            int initialPage = getArguments().getInt("initial_page");
            if (getArguments().get("initial_page_type") != null) {
                int initialPageType = getArguments().getInt("initial_page_type");
                //find the position of the requested tab type
                if (mTrailer.getTabs() != null && mTrailer.getTabs().size() > 0) {
                    final List<Integer> trailerTabs = mTrailer.getTabs();
                    int currentPageCounter = 0;
                    for (int trailerTab : trailerTabs) {
                        if (trailerTab == initialPageType) {
                            initialPage = currentPageCounter;
                            break;
                        }
                        currentPageCounter++;
                    }
                }
            }

            if (initialPage != -1) {
                switchToTab(initialPage);
            }
        }
    }

    /**
     * Has two modes. Opened from the menu, the tab row is hidden and temperatures page 1 replaces
     * the content on each call, even before the trailer is loaded. Otherwise the tabs are rebuilt
     * and the saved tab is selected once the trailer is loaded.
     */
    private void updateUI() {
        if (getArguments() != null && getArguments().getBoolean("opened_from_menu", false)) {
            mTabs.setVisibility(View.GONE);
            TemperaturesFragment temperaturesFragment = TemperaturesFragment.newInstance(mTrailer, 1);
            temperaturesFragment.setDetailsListener(TrailerFragment.this);
            getChildFragmentManager().beginTransaction().replace(R.id.tab_content, temperaturesFragment).commitAllowingStateLoss();
            if (mTrailer != null) {
                mProgressView.hide();
                mContentView.setVisibility(View.VISIBLE);
            } else {
                mProgressView.show();
                mContentView.setVisibility(View.GONE);
            }
        } else {
            mTabs.setVisibility(View.VISIBLE);

            if (mTrailer != null) {
                mProgressView.hide();
                mContentView.setVisibility(View.VISIBLE);
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                mActionBar = activity != null ? activity.getSupportActionBar() : null;

                if (getResources().getBoolean(R.bool.is_tablet) && mActionBar != null) {
                    mActionBar.setTitle(getString(R.string.ab_title_trailer, Common.getTrailerText2Display(getContext(), mTrailer)));
                }
                refreshTabs();
                // The saved position is a single preference shared by all trailers, default 0. A
                // position past this trailer's tab count is ignored by switchToTab.
                int defaultTab = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("last.trailer.tab", 0);
                switchToTab(defaultTab);
                removeActionBarTitle();
            } else {
                mProgressView.show();
                mContentView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Position i indexes both getTabs() and the page keys. The two lists line up only while every
     * tab type has a key in generatePageKeys. A null getTabs() builds no tabs.
     */
    private void refreshTabs() {
        // Clearing first keeps repeated updateUI calls from stacking duplicate tabs.
        mTabs.removeAllViews();

        List<String> pageKeys = generatePageKeys(mTrailer);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final int count = mTrailer.getTabs() != null ? mTrailer.getTabs().size() : 0;
        for (int i = 0; i < count; i++) {
            LinearLayout tabLayout = (LinearLayout) inflater.inflate(R.layout.tab_with_icon, mTabs, false);
            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
            final int marginBottom = (int) getActivity().getResources().getDimension(R.dimen.temp_monitor_header_button_margin_bottom);
            final int marginLeftAndRight = (int) getActivity().getResources().getDimension(R.dimen.temp_monitor_header_button_margin_left_and_right);
            //left position
            if (i == 0 || i == 3) {
                linearLayoutParams.setMargins(0, 0, 0, marginBottom);
            }
            if (i == 1) {
                linearLayoutParams.setMargins(marginLeftAndRight, 0, 0, marginBottom);
            }
            if (i == 2) {
                linearLayoutParams.setMargins(marginLeftAndRight, 0, marginLeftAndRight, marginBottom);
            }
            tabLayout.setLayoutParams(linearLayoutParams);
            ImageView iconImage = tabLayout.findViewById(R.id.icon);
            // With six or more tabs, icons are hidden and only titles show.
            if (count > 5) {
                iconImage.setVisibility(View.GONE);
            } else {
                iconImage.setImageDrawable(getTabIconDrawable(pageKeys, i));
            }
            // Copied into a final local so each click listener keeps its own position.
            final int currentPosition = i;
            TextView tabTitle = null;
            try {
                tabTitle = tabLayout.findViewById(R.id.title);
            } catch (Resources.NotFoundException ex) {
                // the title view is optional
            }
            if (tabTitle != null) {
                tabTitle.setText(getTabTitle(pageKeys, i));
            }
            mTabs.addView(tabLayout);
            tabLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only a click is saved as the last tab; switches made in code are not saved.
                    switchToTab(currentPosition);
                    onTabSelected(currentPosition);
                }
            });
        }
    }

    /**
     * Positions outside 0 to childCount - 1 are ignored, including any switch made while no tabs
     * are built. A fresh content fragment is created on every switch.
     */
    private void switchToTab(int newTab) {
        final int maxTabs = mTabs.getChildCount();

        if (maxTabs <= 0 || newTab < 0 || newTab >= maxTabs) {
            return;
        }
        if (mSelectedTab >= 0) {
            mTabs.getChildAt(mSelectedTab).setSelected(false);
        }
        mTabs.getChildAt(newTab).setSelected(true);

        Fragment fragment = getContentFragment(newTab);
        if (!fragment.getClass().getName().equals(TemperatureDetailsFragment.class.getName())) {
            // Pops the top child back-stack entry, such as a details page added by
            // onDetailsClicked, before the new tab replaces the container.
            getChildFragmentManager().popBackStackImmediate();
        }
        getChildFragmentManager().beginTransaction()
                .replace(R.id.tab_content, fragment)
                .commitAllowingStateLoss();

        mSelectedTab = newTab;
    }

    private void onTabSelected(int currentPosition) {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("last.trailer.tab", currentPosition).apply();
    }

    /**
     * Types not listed add no key. Temperature tabs are numbered in their order: types [8, 0, 8]
     * give temperatures_1, general, temperatures_2.
     */
    private static List<String> generatePageKeys(final Trailer t) {
        List<String> keys = new ArrayList<>();
        int temperaturesKeyCount = 0;
        for (Integer tabType : eu.ralvara.common.helper.Common.nonNullIterable(t.getTabs())) {
            switch (tabType) {
                case 0:
                    keys.add("general");
                    break;
                case 4:
                    keys.add("tpms");
                    break;
                case 5:
                    keys.add("brakepadwear");
                    break;
                case 3:
                    keys.add("fuel");
                    break;
                case 6:
                    keys.add("doorlock");
                    break;
                case 42:
                    keys.add("navigation");
                    break;
                case 1:
                    keys.add("ebs");
                    break;
                case 2:
                    keys.add("chamber");
                    break;
                case 7:
                    keys.add("elevatingroof");
                    break;
                case 8:
                    temperaturesKeyCount++;
                    keys.add(String.format("temperatures_%d", temperaturesKeyCount));
                    break;
            }
        }
        return keys;
    }

    /**
     * position is a tab position. This returns the 1-based count of chamber tabs up to and
     * including it: tabs [2, 0, 2] with position 2 give 2. It returns 1 when that position is not
     * a chamber tab.
     */
    private static int getChamberNumber(final Trailer t, final int position) {
        int chamberNumber = 0;
        // Expects getTabs() to be non-null; the comparison unboxes each Integer.
        for (int tab = 0; tab < t.getTabs().size(); tab++) {
            // 2 is the chamber tab type
            if (t.getTabs().get(tab) == 2) {
                chamberNumber++;
                if (tab == position) {
                    return chamberNumber;
                }
            }
        }
        // Default 1
        return 1;
    }

    /**
     * Keys without a case, such as general or temperatures_3, get an empty title.
     */
    private SpannableString getTabTitle(List<String> pageKeys, int position) {
        String key = pageKeys.get(position);
        switch (key) {
            case "doorlock":
                return new SpannableString(getString(R.string.tab_title_door_lock));
            case "fuel":
                return new SpannableString(getString(R.string.label_petrol));
            case "navigation":
                SpannableString mapTitle = new SpannableString(getString(R.string.map));
                //text in primary_light color
                mapTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_light)), 0, mapTitle.length(), 0);
                return mapTitle;
            case "tpms":
                SpannableString tpmsTitle = new SpannableString("TireMonitor");
                //prefix in primary_light color
                tpmsTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_light)), 0, 4, 0);
                return tpmsTitle;
            case "brakepadwear":
                SpannableString brakePadWearTitle = new SpannableString("BrakePadMonitor");
                //prefix in primary_light color
                brakePadWearTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_light)), 0, 8, 0);
                return brakePadWearTitle;
            case "elevatingroof":
                return new SpannableString(getString(R.string.tab_title_elevating_roof));
            case "temperatures":
            case "temperatures_1":
                SpannableString temperatures_1_Title = new SpannableString("TempMonitor");
                //prefix in primary_light color
                temperatures_1_Title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_light)), 0, 4, 0);
                return temperatures_1_Title;
            case "temperatures_2":
                SpannableString temperatures_2_Title = new SpannableString("TempMonitor 2");
                //prefix in primary_light color
                temperatures_2_Title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_light)), 0, 4, 0);
                return temperatures_2_Title;
            case "ebs":
                SpannableString ebsTitle = new SpannableString("EBSData");
                //prefix in primary_light color
                ebsTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.primary_light)), 0, 3, 0);
                return ebsTitle;
            case "chamber":
                // The title format gets the chamber's 1-based count among chamber tabs.
                return new SpannableString(getString(R.string.chamber_tab_title, getChamberNumber(mTrailer, position)));
        }
        return new SpannableString("");
    }

    /**
     * Maps a page key to the tab icon; keys without a case fall through to the default drawable at
     * the end.
     */
    private Drawable getTabIconDrawable(List<String> pageKeys, int position) {
        String key = pageKeys.get(position);
        switch (key) {
            case "doorlock":

                return getResources().getDrawable(R.drawable.ic_brakepad_monitor);

            case "fuel": {
                //TODO: Check other icon
                return getResources().getDrawable(R.drawable.ic_brakepad_monitor);
            }

            case "general":
                return getResources().getDrawable(R.drawable.ic_brakepad_monitor);

            case "navigation":
                return getResources().getDrawable(R.drawable.ic_trailermenu_navigation);

            case "tpms": {
                return getResources().getDrawable(R.drawable.ic_tire_monitor);
            }

            case "brakepadwear":
                return getResources().getDrawable(R.drawable.ic_brakepad_monitor);

            case "elevatingroof":
                //TODO: Check other icon
                return getResources().getDrawable(R.drawable.ic_brakepad_monitor);

            case "temperatures":
            case "temperatures_1":
            case "temperatures_2":
                return getResources().getDrawable(R.drawable.ic_temp_monitor);
            case "ebs": {
                return getResources().getDrawable(R.drawable.ic_ebs_data);
            }

            case "chamber": {
                return getResources().getDrawable(R.drawable.ic_temp_monitor);
            }
        }

        //TODO: Check other icon
        return getResources().getDrawable(R.drawable.ic_brakepad_monitor);
    }

    /**
     * Keys are regenerated from the current trailer, so positions line up with the tabs built by
     * refreshTabs as long as mTrailer has not changed since.
     */
    private Fragment getContentFragment(int position) {
        List<String> pageKeys = generatePageKeys(mTrailer);
        String key = pageKeys.get(position);
        switch (key) {
            case "navigation":
                return MapsFragment.newInstance(mTrailer);
            case "brakepadwear":
                return BrakePadWearFragment.newInstance(mTrailer);
            case "fuel":
                return CoolingFuelFragment.newInstance(mTrailer);
            case "tpms":
                return TPMSFragment.newInstance(mTrailer);
            case "doorlock":
                return DoorLockFragment.newInstance(mTrailer);
            case "elevatingroof":
                return ElevatingRoofFragment.newInstance(mTrailer);
            // Temperature pages get this fragment as their listener, so detail clicks reach
            // onDetailsClicked.
            case "temperatures_1": {
                TemperaturesFragment temperaturesFragment = TemperaturesFragment.newInstance(mTrailer, 1);
                temperaturesFragment.setDetailsListener(TrailerFragment.this);
                return temperaturesFragment;
            }
            case "temperatures_2": {
                TemperaturesFragment temperaturesFragment = TemperaturesFragment.newInstance(mTrailer, 2);
                temperaturesFragment.setDetailsListener(TrailerFragment.this);
                return temperaturesFragment;
            }
            case "ebs":
                return EBSFragment.newInstance(mTrailer);
            // Chamber, general and any key without a case end at NotImplementedFragment.
            case "chamber":
                break;
        }
        return new NotImplementedFragment();
    }

    @Override
    public void onDetailsClicked( TemperatureAsset asset ) {

        mTemperatureDetailsFragment = TemperatureDetailsFragment.newInstance( asset );
        mTemperatureDetailsFragment.setTemperatureGoneListener(this);
        // Added to the back stack, so back navigation or the next switchToTab pops it and returns
        // to the list below.
        getChildFragmentManager().beginTransaction().replace(R.id.tab_content, mTemperatureDetailsFragment).addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public void onTempsGone() {
        // Returns to the first tab; switchToTab pops the details entry before showing that tab.
        switchToTab(0);
    }
}
