/*
 * Builds the tab pages for one trailer in a pager that keeps fragment state. The trailer's tab
 * codes are turned once, in the constructor, into a list of string keys. getItem() and
 * getPageTitle() both switch on those keys to choose a fragment and a title. Chamber pages get a
 * 1-based ordinal counted from their position among the keys. update() swaps in the trailer, but
 * the key list keeps the pages built in the constructor.
 */
package eu.ralvara.app.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import eu.ralvara.app.R;
import eu.ralvara.app.fragment.BrakePadWearFragment;
import eu.ralvara.app.fragment.ChamberFragment;
import eu.ralvara.app.fragment.CoolingFuelFragment;
import eu.ralvara.app.fragment.DoorLockFragment;
import eu.ralvara.app.fragment.EBSFragment;
import eu.ralvara.app.fragment.ElevatingRoofFragment;
import eu.ralvara.app.fragment.NotImplementedFragment;
import eu.ralvara.app.fragment.TPMSFragment;
import eu.ralvara.app.fragment.TemperaturesFragment;
import eu.ralvara.common.helper.Common;
import eu.ralvara.common.model.Trailer;

import java.util.ArrayList;
import java.util.List;

public class TrailerPagerAdapter extends FragmentStatePagerAdapter {

  /**
   * One key per page, in the trailer's tab order. getCount(), getItem() and getPageTitle() all
   * index into this list, so it fixes both the number and the order of pages.
   */
  private List<String> mPageKeys;
  private Trailer mTrailer;
  private Context mContext;

  public TrailerPagerAdapter(Context context, FragmentManager fm, Trailer trailer) {
    super(fm);

    mTrailer = trailer;
    mContext = context;
    mPageKeys = TrailerPagerAdapter.generatePageKeys(trailer);
  }

  /**
   * Tab codes 0 to 8 each add one key, and any other code is skipped, so a page's position can
   * differ from its index in getTabs(). Example: tabs [0, 9, 2] give keys [general, chamber].
   */
  public static List<String> generatePageKeys(Trailer trailer) {
    int temperatureCount = 0;
    List<String> pageKeys = new ArrayList<>();

    for (Integer tab : Common.nonNullIterable(trailer.getTabs())) {
      switch (tab) {
        case 0:
          pageKeys.add("general");
          break;
        case 1:
          pageKeys.add("ebs");
          break;
        case 2:
          pageKeys.add("chamber");
          break;
        case 3:
          pageKeys.add("fuel");
          break;
        case 4:
          pageKeys.add("tpms");
          break;
        case 5:
          pageKeys.add("brakepadwear");
          break;
        case 6:
          pageKeys.add("doorlock");
          break;
        case 7:
          pageKeys.add("elevatingroof");
          break;
        // Example: three temperature tabs produce temperatures_1, temperatures_2 and
        // temperatures_3.
        case 8:
          // each temperature tab gets its own numbered key
          temperatureCount++;
          pageKeys.add(String.format("temperatures_%d", temperatureCount));
          break;
      }
    }
    return pageKeys;
  }

  /**
   * Counts chamber tabs (code 2) in getTabs() up to tabNumber and returns the 1-based ordinal.
   * Example: tabs [0, 2, 4, 2] with tabNumber 3 return 2. Here tabNumber indexes the raw tab list,
   * not the page keys.
   */
  public static int getChamberNumber(Trailer trailer, int tabNumber) {
    int chamberNumber = 0;
    for (int i = 0; i < trailer.getTabs().size(); i++) {
      if (trailer.getTabs().get(i) == 2) {
        chamberNumber++;
        if (i == tabNumber) return chamberNumber;
      }
    }

    // Reached when tabNumber is out of range or not a chamber tab.
    return 1;
  }

  /**
   * Counts chamber keys at positions 0 through position inclusive. For a chamber page this gives
   * its ordinal; keys [general, chamber, tpms, chamber] at position 3 give 2.
   */
  private int getPageChamberNumber(int position) {
    int chamberNumber = 0;
    for (int i = 0; i <= position; i++) {
      if ("chamber".equals(mPageKeys.get(i))) chamberNumber++;
    }
    return chamberNumber;
  }

  /**
   * Only the keys listed here get a dedicated fragment. Any other key, such as "general" or
   * "temperatures_3", falls through to NotImplementedFragment.
   */
  @Override
  public Fragment getItem(int position) {
    switch (mPageKeys.get(position)) {
      case "tpms":
        return TPMSFragment.newInstance(mTrailer);
      case "brakepadwear":
        return BrakePadWearFragment.newInstance(mTrailer);
      case "doorlock":
        return DoorLockFragment.newInstance(mTrailer);
      case "ebs":
        return EBSFragment.newInstance(mTrailer);
      case "chamber":
        return ChamberFragment.newInstance(getPageChamberNumber(position), mTrailer);
      case "fuel":
        return CoolingFuelFragment.newInstance(mTrailer);
      case "elevatingroof":
        return ElevatingRoofFragment.newInstance(mTrailer);
      case "temperatures_1":
        return TemperaturesFragment.newInstance(mTrailer, 1);
      case "temperatures_2":
        return TemperaturesFragment.newInstance(mTrailer, 2);
    }

    return new NotImplementedFragment();
  }

  @Override
  public int getCount() {
    return mPageKeys.size();
  }

  /**
   * A key without a case here gets an empty title. The second temperature page is told apart by
   * the " 2" suffix.
   */
  @Override
  public CharSequence getPageTitle(int position) {
    switch (mPageKeys.get(position)) {
      case "tpms":
        return mContext.getString(R.string.label_tmps);
      case "brakepadwear":
        return mContext.getString(R.string.tab_title_brake_pad_wear);
      case "doorlock":
        return mContext.getString(R.string.tab_title_door_lock);
      case "temperatures":
        return mContext.getString(R.string.tab_title_temperatures);
      case "temperatures_1":
        return mContext.getString(R.string.tab_title_temperatures);
      case "temperatures_2":
        return mContext.getString(R.string.tab_title_temperatures) + " 2";
      case "elevatingroof":
        return mContext.getString(R.string.tab_title_elevating_roof);
      case "chamber":
        // The chamber title resource is formatted with the same ordinal that getItem() passes to
        // ChamberFragment, so title and content agree.
        return mContext.getString(R.string.chamber_tab_title, getPageChamberNumber(position));
      case "ebs":
        return mContext.getString(R.string.ebs);
      case "fuel":
        return mContext.getString(R.string.label_petrol);
    }

    return "";
  }

  /**
   * Only the trailer is replaced; mPageKeys is not rebuilt, so a change in the trailer's tabs does
   * not add or remove pages.
   */
  public void update(Trailer trailer) {
    mTrailer = trailer;
    notifyDataSetChanged();
  }

  /**
   * Returning POSITION_NONE for every fragment makes notifyDataSetChanged() in update() discard
   * and recreate all pages, so they are rebuilt through getItem() with the new trailer.
   */
  @Override
  public int getItemPosition(Object object) {

    return POSITION_NONE;
  }
}
