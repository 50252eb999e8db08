/*
 * Builds the tab pages for one vehicle in a pager that keeps fragment state. The vehicle's tab
 * codes are turned once, in the constructor, into string keys, and getItem() and getPageTitle()
 * switch on them to choose a fragment and a title. Chamber pages are numbered by counting earlier
 * chamber keys. update() swaps the vehicle and forces every page to be recreated.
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
import eu.ralvara.app.fragment.ElevatingRoofFragment;
import eu.ralvara.app.fragment.NotImplementedFragment;
import eu.ralvara.app.fragment.TPMSFragment;
import eu.ralvara.app.fragment.TemperaturesFragment;
import eu.ralvara.app.fragment.VehicleFragment;
import eu.ralvara.common.helper.Common;
import eu.ralvara.common.model.Vehicle;

import java.util.ArrayList;
import java.util.List;

public class VehiclePagerAdapter extends FragmentStatePagerAdapter {

  /**
   * Page keys in tab order; their size is the page count, and every lookup by position goes
   * through this list.
   */
  private List<String> mPageKeys;
  private Vehicle mVehicle;
  private Context mContext;

  public VehiclePagerAdapter(Context context, FragmentManager fm, Vehicle vehicle) {
    super(fm);
    mVehicle = vehicle;
    mContext = context;
    mPageKeys = VehiclePagerAdapter.generatePageKeys(vehicle);
  }

  /**
   * Codes 0 to 8 each add one key and unknown codes are skipped. Each temperature tab (code 8)
   * adds the same unnumbered "temperatures" key, so two of them give two identical pages.
   */
  public static List<String> generatePageKeys(Vehicle vehicle) {
    List<String> pageKeys = new ArrayList<>();
    for (Integer tab : Common.nonNullIterable(vehicle.getTabs())) {
      switch (tab) {
        case 0:
          pageKeys.add("vehicle");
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
        case 8:
          pageKeys.add("temperatures");
          break;
      }
    }
    return pageKeys;
  }

  /**
   * Returns the 1-based ordinal of the chamber tab (code 2) at tabNumber within getTabs(), or 1 if
   * that index is not a chamber tab. Example: tabs [2, 0, 2] with tabNumber 2 return 2.
   */
  public static int getChamberNumber(Vehicle vehicle, int tabNumber) {
    int chamberNumber = 0;
    for (int i = 0; i < vehicle.getTabs().size(); i++) {
      if (vehicle.getTabs().get(i) == 2) {
        chamberNumber++;
        if (i == tabNumber) return chamberNumber;
      }
    }

    return 1;
  }

  /**
   * Counts chamber keys from position 0 through position; keys [vehicle, chamber, chamber] at
   * position 2 give 2.
   */
  private int getPageChamberNumber(int position) {
    int chamberNumber = 0;
    for (int i = 0; i <= position; i++) {
      if ("chamber".equals(mPageKeys.get(i))) chamberNumber++;
    }
    return chamberNumber;
  }

  /**
   * Every "temperatures" key opens TemperaturesFragment with index 1, and "ebs" has no case here,
   * so it gets NotImplementedFragment.
   */
  @Override
  public Fragment getItem(int position) {
    switch (mPageKeys.get(position)) {
      case "vehicle":
        return VehicleFragment.newInstance(mVehicle);
      case "tpms":
        return TPMSFragment.newInstance(mVehicle);
      case "brakepadwear":
        return BrakePadWearFragment.newInstance(mVehicle);
      case "doorlock":
        return DoorLockFragment.newInstance(mVehicle);
      case "chamber":
        return ChamberFragment.newInstance(getPageChamberNumber(position), mVehicle);
      case "fuel":
        return CoolingFuelFragment.newInstance(mVehicle);
      case "elevatingroof":
        return ElevatingRoofFragment.newInstance(mVehicle);
      case "temperatures":
        return TemperaturesFragment.newInstance(mVehicle, 1);
    }

    return new NotImplementedFragment();
  }

  @Override
  public int getCount() {
    return mPageKeys.size();
  }

  @Override
  public CharSequence getPageTitle(int position) {
    switch (mPageKeys.get(position)) {
      case "vehicle":
        return mContext.getString(R.string.tab_title_general);
      case "tpms":
        return mContext.getString(R.string.label_tmps);
      case "brakepadwear":
        return mContext.getString(R.string.tab_title_brake_pad_wear);
      case "doorlock":
        return mContext.getString(R.string.tab_title_door_lock);
      case "temperatures":
        return mContext.getString(R.string.tab_title_temperatures);
      case "elevatingroof":
        return mContext.getString(R.string.tab_title_elevating_roof);
      case "chamber":
        return mContext.getString(R.string.chamber_tab_title, getPageChamberNumber(position));
      case "fuel":
        // Any key without a case, such as "ebs", falls through to an empty title.
        return mContext.getString(R.string.tab_title_fuel);
    }

    return "";
  }

  /**
   * The page keys stay as built in the constructor; only the vehicle passed to the recreated
   * fragments changes.
   */
  public void update(Vehicle vehicle) {
    mVehicle = vehicle;
    notifyDataSetChanged();
  }

  /**
   * POSITION_NONE makes notifyDataSetChanged() drop every existing fragment, so each page is
   * rebuilt through getItem() with the new vehicle.
   */
  @Override
  public int getItemPosition(Object object) {
    return POSITION_NONE;
  }


}
