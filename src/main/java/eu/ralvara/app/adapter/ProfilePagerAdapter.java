/*
 * Supplies the three tabs of the profile pager, pairing each position with a fresh fragment in
 * getItem and a localized title in getPageTitle. Both methods use the same order: 0 is general, 1
 * is the day's driving times and 2 is the week's. Positions outside 0–2 get a ColorFragment and an
 * empty title.
 */
package eu.ralvara.app.adapter;

import android.content.Context;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.ColorFragment;
import eu.ralvara.app.fragment.ProfileDrivingTimesDayFragment;
import eu.ralvara.app.fragment.ProfileDrivingTimesWeekFragment;
import eu.ralvara.app.fragment.ProfileGeneralFragment;

public class ProfilePagerAdapter extends FragmentPagerAdapter {

    /**
     * Held only to resolve the tab title strings in getPageTitle.
     */
    private Context mContext;

    public ProfilePagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public int getCount() {
        // Must stay equal to the number of explicit cases in getItem and getPageTitle, or tabs
        // would show the fallback fragment with no title.
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = ProfileGeneralFragment.newInstance();
                break;
            case 1:
                fragment = ProfileDrivingTimesDayFragment.newInstance();
                break;
            case 2:
                fragment = ProfileDrivingTimesWeekFragment.newInstance();
                break;
            default:
                // Fallback for any position other than 0, 1 or 2, so getItem never returns null.
                fragment = new ColorFragment();
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Stays empty for positions with no case below.
        String title = "";
        switch (position) {
            case 0:
                title = mContext.getString(R.string.profile_tab_general);
                break;
            case 1:
                title = mContext.getString(R.string.profile_tab_driving_time_actual);
                break;
            case 2:
                title = mContext.getString(R.string.profile_tab_driving_time_week);
                break;
        }
        return title;
    }
}
